/*
 * Binds news rows to row_news views for a list, each row a String array indexed as the class
 * comment lists. getView reuses a recycled view when it gets one and writes the title in the
 * medium font, bold only while the read flag is the string "0". It fills the thumbnail through
 * Picasso, or with the bundled news_thumb image when the address is missing.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zaltefen.rtap.rommobile.R;

/**
 * Rows of the news list. Columns of each row: 0 thumbimage, 1 title, 2 newsurl, 3 id,
 * 4 isread ("0" = unread, shown in bold), 5 downloadlink.
 */
public class NewsAdapter extends BaseAdapter {

    public final Activity activity;
    /**
     * Kept by reference, and positions index straight into it. getView reads indexes 0, 1 and 4,
     * so each row needs at least five entries.
     */
    public final String[][] rows;

    public NewsAdapter(Activity activity, String[][] rows) {
        this.activity = activity;
        this.rows = rows;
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
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.row_news, parent, false);
        }
        TextView title = (TextView) view.findViewById(R.id.tv_news_title);
        title.setText(rows[position][1]);
        // Writing "0".equals(...) rather than the reverse means a null read flag gives NORMAL
        // instead of throwing.
        title.setTypeface(new TextFormatter(activity).loadTypeface(R.string.DBHelvethaicaMonX_Med),
                "0".equals(rows[position][4]) ? Typeface.BOLD : Typeface.NORMAL);

        ImageView thumb = (ImageView) view.findViewById(R.id.img_news_thumb);
        // An empty address is treated like null. While Picasso loads, it shows news_thumb in the
        // image.
        if (rows[position][0] != null && !rows[position][0].isEmpty()) {
            Picasso.with(activity).load(rows[position][0]).placeholder(R.drawable.news_thumb).into(thumb);
        } else {
            thumb.setImageResource(R.drawable.news_thumb);
        }
        return view;
    }
}
