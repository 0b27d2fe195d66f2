/*
 * Binds a list of HistoryHeader objects to rows inflated from row_history_summary, reusing a
 * recycled row when the list view supplies one. Each row shows the transaction name and two money
 * values. Both values go through formatMoney with the currency label appended. formatMoney is
 * static, and HistoryItemAdapter uses it too.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Rows of the history summary: one transaction type a row, with its total amount and commission.
 */
public class HistoryAdapter extends BaseAdapter {

    public final Context context;
    public final ArrayList<HistoryHeader> headers;
    public final TextFormatter fonts;

    public HistoryAdapter(Context context, ArrayList<HistoryHeader> headers) {
        this.context = context;
        // The list is kept by reference, so after changing it the caller must call
        // notifyDataSetChanged for the rows to update.
        this.headers = headers;
        this.fonts = new TextFormatter(context);
    }

    @Override
    public int getCount() {
        return headers.size();
    }

    @Override
    public Object getItem(int position) {
        return headers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false so the list view adds the row itself. A recycled row keeps its
            // views and only has its typefaces and texts set again below.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_history_summary, parent, false);
        }
        HistoryHeader header = headers.get(position);

        TextView name = (TextView) convertView.findViewById(R.id.tv_row_trans_name);
        name.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        name.setText(header.getTransName());

        TextView amount = (TextView) convertView.findViewById(R.id.tv_row_total_amount);
        amount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        amount.setText(formatMoney(header.getTotalAmount()) + " " + context.getString(R.string.currency_thb));

        TextView commission = (TextView) convertView.findViewById(R.id.tv_row_commission);
        commission.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        commission.setText(context.getString(R.string.label_commission) + " "
                + formatMoney(header.getTotalCommission()) + " " + context.getString(R.string.currency_thb));
        return convertView;
    }

    /** "1234.5" becomes "1,234.50"; text that is not a number is shown as it is. */
    public static String formatMoney(String value) {
        try {
            // Double.valueOf ignores surrounding spaces and also accepts forms like "1e3", which
            // shows as "1,000.00". The separators follow the default locale.
            return new DecimalFormat("#,##0.00").format(Double.valueOf(value));
        } catch (NumberFormatException e) {
            return value;
        } catch (NullPointerException e) {
            // A null value makes Double.valueOf throw NullPointerException, so null is shown as
            // empty text.
            return "";
        }
    }
}
