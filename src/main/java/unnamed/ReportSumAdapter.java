/*
 * Turns a list of ReportSum objects into row_report_sum views, one transaction code per row. Each
 * row shows the transaction name, the count with the record label, and the amount and commission.
 * Both money values pass through HistoryAdapter.formatMoney and get the currency label appended.
 * Fonts come from one formatter built in the constructor, and recycled views are reused with every
 * text rewritten.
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
 * Rows of the monthly report: one transaction code a row, with its count, amount and commission.
 */
public class ReportSumAdapter extends BaseAdapter {

    public final Context context;
    /**
     * The constructor assigns the caller's list directly, so later changes to it show here after
     * notifyDataSetChanged.
     */
    public final ArrayList<ReportSum> items;
    public final TextFormatter fonts;

    public ReportSumAdapter(Context context, ArrayList<ReportSum> items) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.row_report_sum, parent, false);
        }
        ReportSum item = items.get(position);

        TextView name = (TextView) convertView.findViewById(R.id.tv_row_trans_name);
        name.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        name.setText(item.getTransName());

        TextView count = (TextView) convertView.findViewById(R.id.tv_row_trans_count);
        count.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // The summed count string is shown as received, followed by a space and the record label.
        count.setText(item.getSumTrans() + " " + context.getString(R.string.reccord));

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
