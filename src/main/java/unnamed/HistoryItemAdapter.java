/*
 * Shows a filterable list of HistoryItem rows. allItems keeps the full list handed in, while items
 * is what getCount, getItem and getView read. The filter builds a new list from allItems off the
 * UI thread, and publishResults swaps it into items on the UI thread. Because of this, each search
 * starts again from the full list rather than from the previous result.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.R;

import java.util.ArrayList;

/**
 * Rows of the transaction list of one transaction type: number, amount, date and status. The
 * filter keeps the rows whose number, transaction id or date contains the search text.
 */
public class HistoryItemAdapter extends BaseAdapter implements Filterable {

    public final Context context;
    public final ArrayList<HistoryItem> allItems;
    public ArrayList<HistoryItem> items;
    public final String transType;
    public final TextFormatter fonts;

    public HistoryItemAdapter(Context context, ArrayList<HistoryItem> items, String transType) {
        this.context = context;
        // Both fields start as the same list. Filtering replaces items with a new list but never
        // changes allItems, so clearing the search brings every row back.
        this.allItems = items;
        this.items = items;
        this.transType = transType;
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
            convertView = LayoutInflater.from(context).inflate(R.layout.row_history_item, parent, false);
        }
        HistoryItem item = items.get(position);

        TextView number = (TextView) convertView.findViewById(R.id.tv_row_phone_number);
        number.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Dashes are removed before grouping, so numbers stored with or without dashes look the
        // same.
        number.setText(fonts.formatGroupsOf3(item.getPhoneNumber().replace("-", "")));

        TextView amount = (TextView) convertView.findViewById(R.id.tv_row_amount);
        amount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Reuses HistoryAdapter.formatMoney so amounts match the summary rows, e.g. "50" shows as
        // "50.00" followed by the currency label.
        amount.setText(HistoryAdapter.formatMoney(item.getAmount()) + " " + context.getString(R.string.currency_thb));

        TextView date = (TextView) convertView.findViewById(R.id.tv_row_date);
        date.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        date.setText(item.getDate());

        TextView status = (TextView) convertView.findViewById(R.id.tv_row_status);
        status.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        status.setText(item.getStatus());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<HistoryItem> found = new ArrayList<HistoryItem>();
                // The search text loses its dashes and is lower-cased. Phone numbers are compared
                // without dashes, while id and date are lower-cased. For example, "0812" matches
                // "081-234-5678", and case does not matter for ids and dates.
                String text = constraint == null ? "" : constraint.toString().replace("-", "").toLowerCase();
                for (HistoryItem item : allItems) {
                    // An empty or null search keeps every item, giving a new list with all of
                    // allItems.
                    if (text.length() == 0
                            || item.getPhoneNumber().replace("-", "").contains(text)
                            || item.getTransactionId().toLowerCase().contains(text)
                            || item.getDate().toLowerCase().contains(text)) {
                        found.add(item);
                    }
                }
                // The list is only built here; the adapter does not see it until publishResults
                // runs.
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After the swap, positions in getItem and getView refer to the filtered list, and
                // notifyDataSetChanged makes the list view redraw from it.
                items = (ArrayList<HistoryItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
