/*
 * Backs a list of the people who will receive a transfer. Each row shows a Contact's reference and
 * mobile number, plus the single amount string given to the constructor followed by the currency
 * label, so every row shows the same amount. Rows are recycled through convertView, and all three
 * texts are set again on each call. One TextFormatter is created per adapter and supplies the
 * typefaces.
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
 * One row per Contact who will receive the transfer: name, number and the amount each one gets.
 */
public class TransferPeopleAdapter extends BaseAdapter {

    public final Context context;
    /**
     * Raw list. getView casts each element to Contact, so an element of any other type throws
     * ClassCastException only when its row is drawn.
     */
    public final ArrayList contacts;
    /**
     * The per-person amount, shown as given on every row. It is neither formatted nor split across
     * the contacts.
     */
    public final String amount;
    public final TextFormatter fonts;

    public TransferPeopleAdapter(Context context, ArrayList contacts, String amount) {
        this.context = context;
        this.contacts = contacts;
        this.amount = amount;
        this.fonts = new TextFormatter(context);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled view; reused rows get every field
        // overwritten below, so no old text remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_transfer_people, parent, false);
        }
        Contact contact = (Contact) contacts.get(position);

        TextView tvName = (TextView) convertView.findViewById(R.id.tv_row_people_name);
        tvName.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvName.setText(contact.getReference());

        TextView tvMobile = (TextView) convertView.findViewById(R.id.tv_row_people_mobile);
        tvMobile.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tvMobile.setText(contact.getMobile());

        TextView tvAmount = (TextView) convertView.findViewById(R.id.tv_row_people_amount);
        tvAmount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvAmount.setText(amount + " " + context.getString(R.string.currency_thb));
        return convertView;
    }
}
