/*
 * Turns a list of ReportDetailItem objects into row_report_detail views, one day per row. Each row
 * shows the date from getDate, the transaction count with the record label, and the amount and
 * commission. Both money values pass through HistoryAdapter.formatMoney and get the currency label
 * appended. Fonts come from one formatter built in the constructor, and recycled views are reused
 * with every text rewritten.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.R;

import java.util.ArrayList;

/**
 * Rows of the daily report: one day a row, with its count, amount and commission.
 */
public class ReportDetailAdapter extends BaseAdapter {

    public final Context context;
    /**
     * The constructor assigns the caller's list directly, so later changes to it show here after
     * notifyDataSetChanged.
     */
    public final ArrayList<ReportDetailItem> items;
    public final TextFormatter fonts;

    public ReportDetailAdapter(Context context, ArrayList<ReportDetailItem> items) {
        this.context = context;
        this.items = items;
        this.fonts = new TextFormatter(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_report_detail, parent, false);
        }
        ReportDetailItem item = items.get(position);

        TextView date = (TextView) convertView.findViewById(R.id.tv_row_date);
        date.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        date.setText(item.getDate());

        TextView count = (TextView) convertView.findViewById(R.id.tv_row_trans_count);
        count.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // The count string is shown as received, followed by a space and the record label.
        count.setText(item.getTotalTrans() + " " + context.getString(R.string.reccord));

        TextView amount = (TextView) convertView.findViewById(R.id.tv_row_total_amount);
        amount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        amount.setText(HistoryAdapter.formatMoney(item.getTotalAmount()) + " " + context.getString(R.string.currency_thb));

        TextView commission = (TextView) convertView.findViewById(R.id.tv_row_commission);
        commission.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // Builds the commission label, the formatted commission and the currency label, separated
        // by single spaces.
        commission.setText(context.getString(R.string.label_commission) + " "
                + HistoryAdapter.formatMoney(item.getTotalCommission()) + " " + context.getString(R.string.currency_thb));
        return convertView;
    }
}
