/*
 * Shows packages as row_package views, one String array per row holding the display name,
 * description and price at indexes 0 to 2. One TextFormatter, made in the constructor, supplies
 * the fonts for every row. getView reuses recycled views and rewrites all three texts on each
 * call.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.R;

/**
 * One row per package: display name, description ("|" separates its lines) and price.
 */
public class PackageAdapter extends BaseAdapter {

    public final Context context;
    public final String[][] rows;
    /**
     * Made once per adapter, so getView reuses the same formatter for every row.
     */
    public final TextFormatter fonts;

    public PackageAdapter(Context context, String[][] rows) {
        this.context = context;
        this.rows = rows;
        this.fonts = new TextFormatter(context);
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(int position) {
        return rows[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_package, parent, false);
        }
        String[] row = rows[position];

        TextView tvName = (TextView) convertView.findViewById(R.id.tv_row_package_name);
        tvName.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvName.setText(row[0]);

        TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_row_package_description);
        tvDescription.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // Each "|" becomes a line break, so "Calls|Data" shows on two lines. A null description
        // shows as empty text.
        tvDescription.setText(row[1] == null ? "" : row[1].replace("|", "\n"));

        TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_row_package_price);
        tvPrice.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The price text is used as received, followed by a space and the currency label. A null
        // price prints as the text null, by string concatenation.
        tvPrice.setText(row[2] + " " + context.getString(R.string.currency_thb));
        return convertView;
    }
}
