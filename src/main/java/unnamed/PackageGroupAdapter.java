/*
 * Lists package group names as row_package_group views, one string per row, each in the medium
 * font from a formatter made once in the constructor. Positions index straight into the names
 * array, and the position also serves as the item id.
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
 * One row per package group name.
 */
public class PackageGroupAdapter extends BaseAdapter {

    public final Context context;
    public final String[] names;
    public final TextFormatter fonts;

    public PackageGroupAdapter(Context context, String[] names) {
        this.context = context;
        this.names = names;
        this.fonts = new TextFormatter(context);
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_package_group, parent, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_row_group_name);
        tvName.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // A recycled view still carries the previous row's text, so the name is set on every call.
        tvName.setText(names[position]);
        return convertView;
    }
}
