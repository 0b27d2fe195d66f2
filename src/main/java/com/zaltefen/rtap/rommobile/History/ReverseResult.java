/*
 * Shows the outcome of a reverse request for one transaction. onCreate reads a serialized
 * HistoryItem under "history" and a message under "response" from the launching intent, then
 * populateViews sets typefaces and fills the phone number, amount, date, transaction id, status
 * and message; the close button finishes the activity.
 */
package com.zaltefen.rtap.rommobile.History;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.text.DecimalFormat;

import unnamed.HistoryItem;
import unnamed.TextFormatter;

public class ReverseResult extends MasterActivity {
    public HistoryItem transaction;
    public String responseMessage;
    public TextFormatter typefaceHelper;

    /**
     * Requires transaction to be set first; a null history extra makes the first getter call throw
     * NullPointerException.
     */
    public final void populateViews(){
        typefaceHelper = new TextFormatter(this);

        TextView tv = (TextView) findViewById(R.id.tv_label_phone_number);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tv = (TextView) findViewById(R.id.tv_phone_number);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // Dashes are removed before formatGroupsOf3 regroups the digits.
        tv.setText(typefaceHelper.formatGroupsOf3(transaction.getPhoneNumber().replace("-", "")));

        tv = (TextView) findViewById(R.id.tv_label_topup_amount);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tv = (TextView) findViewById(R.id.tv_topup_amount);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The amount string is parsed as a double and shown with grouping and two decimals:
        // "1234.5" becomes 1,234.50, and "0.5" becomes .50, since the pattern requires no integer
        // digit. A non-numeric amount throws NumberFormatException.
        tv.setText(new DecimalFormat("#,###.00").format(Double.valueOf(transaction.getAmount())));

        tv = (TextView) findViewById(R.id.tv_currency);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        tv = (TextView) findViewById(R.id.tv_label_transaction_date);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tv = (TextView) findViewById(R.id.tv_transaction_date);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(transaction.getDate());

        tv = (TextView) findViewById(R.id.tv_label_transaction_id);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tv = (TextView) findViewById(R.id.tv_transaction_id);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(transaction.getTransactionId());

        tv = (TextView) findViewById(R.id.tv_label_status);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tv = (TextView) findViewById(R.id.tv_status);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(transaction.getStatus());

        tv = (TextView) findViewById(R.id.tv_reverse_result);
        tv.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv.setText(responseMessage);

        /* Close button. */
        Button btn = (Button) findViewById(R.id.btn_close);
        btn.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverse_result);

        // getExtras returns null when the intent carries no extras, which would throw on the next
        // line, so the caller must always pass history.
        Bundle extras = getIntent().getExtras();
        transaction = (HistoryItem) extras.getSerializable("history");
        // Defaults to an empty string, so the result text is blank rather than null when no
        // response is passed.
        responseMessage = extras.getString("response", "");

        setActionBarTitle(R.string.menu_history);

        // Runs last because it needs the layout, transaction and responseMessage all in place.
        populateViews();
    }
}
