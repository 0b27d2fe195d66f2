/*
 * Shows one row per TransferRecord: recipient reference, mobile number, amount with the currency
 * label, and the server message. The message text turns the success colour when status is exactly
 * "success", and the failure colour otherwise. Rows are recycled through convertView, and each
 * field, including the colour, is set again every time. Typefaces come from one TextFormatter made
 * per adapter.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.R;

import java.util.ArrayList;

/**
 * One row per TransferRecord: recipient, number, amount and the server's message; failed
 * transfers are shown in the failure colour.
 */
public class TransferResultAdapter extends BaseAdapter {

    public final Context context;
    /**
     * Raw list. getView casts each element to TransferRecord, so any other type fails only when
     * its row is drawn.
     */
    public final ArrayList records;
    public final TextFormatter fonts;

    public TransferResultAdapter(Context context, ArrayList records) {
        this.context = context;
        this.records = records;
        this.fonts = new TextFormatter(context);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_transfer_result, parent, false);
        }
        TransferRecord record = (TransferRecord) records.get(position);

        TextView tvName = (TextView) convertView.findViewById(R.id.tv_row_transfer_name);
        tvName.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvName.setText(record.getReference());

        TextView tvMobile = (TextView) convertView.findViewById(R.id.tv_row_transfer_mobile);
        tvMobile.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tvMobile.setText(record.getMobile());

        TextView tvAmount = (TextView) convertView.findViewById(R.id.tv_row_transfer_amount);
        tvAmount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The amount is shown as the record holds it, with the currency label appended after a
        // space.
        tvAmount.setText(record.getAmount() + " " + context.getString(R.string.currency_thb));

        TextView tvStatus = (TextView) convertView.findViewById(R.id.tv_row_transfer_status);
        tvStatus.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // The server's message, not the status code, is what the user reads in this field.
        tvStatus.setText(record.getMessage());
        // The constant goes on the left, so a null status gives false instead of throwing. The
        // match is exact, so "Success" or "SUCCESS" also get the failure colour. Both branches set
        // a colour, so a recycled row never keeps the previous row's colour.
        if ("success".equals(record.getStatus())) {
            tvStatus.setTextColor(ContextCompat.getColor(context, R.color.money_transfer_success_text));
        } else {
            tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorContactExandTransactionFailDescText));
        }
        return convertView;
    }
}
