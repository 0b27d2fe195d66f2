/*
 * Second step of the top-up flow. It takes the code chosen on the previous screen from the
 * "rabbit_code" extra and lets the user type an amount, which starts at 100. When the next button
 * is pressed, it sends the code and the parsed amount on to RabbitTopupConfirm. onClick reads the
 * amount from edt_input_amount, so initViews must have run before any click.
 */
package com.zaltefen.rtap.rommobile.RabbitTopup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.text.DecimalFormat;

import unnamed.TextFormatter;
import unnamed.ThousandsSeparatorWatcher;

public class RabbitTopupAmount extends MasterActivity implements View.OnClickListener
{
    public TextFormatter typefaces;

    /**
     * Holds the "rabbit_code" extra exactly as received, and it is forwarded unchanged to the
     * confirm screen.
     */
    public String code = "";
    public EditText edt_input_amount;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rabbit_topup_amount);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The launching intent must carry extras, because getExtras returns null otherwise and
        // this call would throw. If the key is absent, code becomes null and is still forwarded.
        code = b.getString("rabbit_code", null);


        setActionBarTitle(R.string.rabbitlinetopup);
        initActionBar();

        initViews();
    }


    public final void initViews()
    {
        typefaces = new TextFormatter(this);

        final TextView tv_label_input_transfer_amount = (TextView) findViewById(R.id.tv_label_input_transfer_amount);
        tv_label_input_transfer_amount.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv_label_input_transfer_amount.setText(R.string.please_enter_rlp_topup_amount);

        edt_input_amount = (EditText) findViewById(R.id.edt_input_amount);
        edt_input_amount.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        // The pattern groups digits in thousands, so 1500 would show as "1,500". Any commas in the
        // field are stripped again in onClick before parsing.
        DecimalFormat decimalFormat = new DecimalFormat("#,###");
        edt_input_amount.setText(decimalFormat.format(100));
        edt_input_amount.addTextChangedListener(new ThousandsSeparatorWatcher(edt_input_amount));

        final TextView tv_remark = (TextView) findViewById(R.id.tv_remark);
        tv_remark.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv_remark.setText(
                Html.fromHtml("<font color ='#A1A1A1'>" + getResources().getString(R.string.remark) + "</font>" +
                        "<font color='#FB2835'>*</font>" +
                        "<font color='#A1A1A1'>" + getResources().getString(R.string.input_rabbit_amount_remark_text) + "</font>"));

        final Button btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn_next.setOnClickListener(this);
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_next:
                Intent intent = new Intent(this, RabbitTopupConfirm.class);
                intent.putExtra("rabbit_code", code);
                int amount;
                try
                {
                    // Commas are removed before parsing, so "1,500" becomes 1500. Empty text, or a
                    // value above Integer.MAX_VALUE, throws NumberFormatException, and the break
                    // then leaves the click with no effect and no message.
                    amount = Integer.parseInt(edt_input_amount.getText().toString().replace(",", ""));
                }
                catch (NumberFormatException e)
                {
                    break;
                }
                // Sent as an int extra, which RabbitTopupConfirm reads with getInt and a default
                // of 0.
                intent.putExtra("rabbit_amount", amount);
                startActivity(intent);
                break;
        }
    }
}
