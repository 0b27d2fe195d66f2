/*
 * AmountListAdapter backs a list with one row per string in faceValues. Each row shows the value
 * as a grouped whole number followed by the currency text.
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

/**
 * One row per cash card face value, shown as "1,000 บาท".
 */
public class AmountListAdapter extends BaseAdapter {

    public final Context context;
    public final String[] faceValues;
    public final TextFormatter fonts;

    public AmountListAdapter(Context context, String[] faceValues) {
        this.context = context;
        this.faceValues = faceValues;
        this.fonts = new TextFormatter(context);
    }

    @Override
    public int getCount() {
        return faceValues.length;
    }

    @Override
    public Object getItem(int position) {
        return faceValues[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since the array has no ids of its own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is filled again, and only a missing one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_amount, parent, false);
        }
        TextView tvAmount = (TextView) convertView.findViewById(R.id.tv_row_amount);
        tvAmount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The value is trimmed and then parsed as a long, e.g. " 1000000" becomes "1,000,000".
        // Text that is not a whole number, such as "1.5", throws; the error is logged and the
        // trimmed text is shown as it is.
        String value = faceValues[position].trim();
        try {
            value = new DecimalFormat("#,###").format(Long.parseLong(value));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        tvAmount.setText(value + " " + context.getString(R.string.currency_thb));
        return convertView;
    }
}
