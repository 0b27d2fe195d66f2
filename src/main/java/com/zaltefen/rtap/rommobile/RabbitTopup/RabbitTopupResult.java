/*
 * Last step of the top-up flow. It reads the extras set by RabbitTopupConfirm: the code under
 * "rabbie_code", the amount, the transaction time and the id. It shows them beneath a success
 * message and returns to Home when OK is pressed. onCreate fills the fields before initViews reads
 * them, and initViews depends on that order.
 */
package com.zaltefen.rtap.rommobile.RabbitTopup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.text.DecimalFormat;

import unnamed.TextFormatter;

public class RabbitTopupResult extends MasterActivity implements View.OnClickListener
{
    public String phoneNumber;
    public int    topupAmount;
    public String transactionId;
    public String transactionDate;
    /**
     * Always the topup_success string resource, set in onCreate.
     */
    public String resultMessage;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rabbit_topup_result);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // Must use the same key the confirm screen writes. If the value is null, the replace call
        // in initViews cannot run on it.
        phoneNumber     = b.getString("rabbie_code", null);
        topupAmount     = b.getInt("rabbit_amount", 0);
        transactionDate = b.getString("rabbit_transaction", null);
        transactionId   = b.getString("rabbit_transaction_id", null);
        resultMessage   = getString(R.string.topup_success);

        setActionBarTitle(R.string.rabbitlinetopup);

        initViews();
    }

    public final void initViews()
    {
        // fonts is the formatter held by MasterActivity
        fonts = new TextFormatter(this);

        final TextView tv_topup_result = (TextView) findViewById(R.id.tv_topup_result);
        tv_topup_result.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv_topup_result.setText(resultMessage);

        final TextView tv_label_phone_number = (TextView) findViewById(R.id.tv_label_phone_number);
        tv_label_phone_number.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        final TextView tv_phone_number = (TextView) findViewById(R.id.tv_phone_number);
        tv_phone_number.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // Dashes are removed before the text is handed to formatGroupsOf3, so "12-34" is passed as
        // "1234".
        tv_phone_number.setText(fonts.formatGroupsOf3(phoneNumber.replace("-","")));

        final TextView tv_label_topup_amount = (TextView) findViewById(R.id.tv_label_topup_amount);
        tv_label_topup_amount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        final TextView tv_topup_amount = (TextView) findViewById(R.id.tv_topup_amount);
        tv_topup_amount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The pattern "#,##0" always prints at least one digit, so 0 shows as "0" and 25000 shows
        // as "25,000".
        DecimalFormat decimalFormat = new DecimalFormat("#,##0");
        tv_topup_amount.setText(decimalFormat.format(Double.valueOf(topupAmount)));

        final TextView tv_currency = (TextView) findViewById(R.id.tv_currency);
        tv_currency.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        final TextView tv_label_transaction_date = (TextView) findViewById(R.id.tv_label_transaction_date);
        tv_label_transaction_date.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        final TextView tv_transaction_date = (TextView) findViewById(R.id.tv_transaction_date);
        tv_transaction_date.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_transaction_date.setText(transactionDate);

        final TextView tv_label_transaction_id = (TextView) findViewById(R.id.tv_label_transaction_id);
        tv_label_transaction_id.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        final TextView tv_transaction_id = (TextView) findViewById(R.id.tv_transaction_id);
        tv_transaction_id.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_transaction_id.setText(transactionId);

        final Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn_ok.setOnClickListener(this);
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_ok:
                Intent intent = new Intent(this, Home.class);

                // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing Home in the
                // task, which drops the top-up screens from the back stack. If no Home is in the
                // task, a new one starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
        }
    }
}
