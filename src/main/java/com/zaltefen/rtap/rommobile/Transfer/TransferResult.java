/*
 * Shows the outcome of a transfer batch, using the status text and the list of records passed in
 * by the launching intent. initViews styles the screen and sums the amounts of records whose
 * status is "success". It shows that total with thousands separators. onCreate must set status and
 * transferData before it calls initViews, which reads both. The back key is disabled, so the OK
 * button, which returns to Home with FLAG_ACTIVITY_CLEAR_TOP, is the way out that this code
 * offers.
 */
package com.zaltefen.rtap.rommobile.Transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.text.DecimalFormat;

import unnamed.CategoryList;
import android.support.v4.content.ContextCompat;
import unnamed.TextFormatter;
import unnamed.TransferRecord;
import unnamed.TransferResultAdapter;

public class TransferResult extends MasterActivity {

    public ListView transferList;
    public CategoryList transferData;
    /**
     * Result text shown at the top; it is compared against the transfer_not_success string to
     * decide whether the failure color applies.
     */
    public String status;

    public final void initViews() {
        fonts=new TextFormatter(this);

        transferList = (ListView) findViewById(R.id.list_transfer_data);

        // With no records the list gets no adapter and stays empty.
        if ( transferData.getItems().size() > 0 ){
            TransferResultAdapter adapter = new TransferResultAdapter(TransferResult.this, transferData.getItems());
            transferList.setAdapter(adapter);
        }
        transferList.setDivider(null);


        TextView tvStatus = (TextView) findViewById(R.id.tv_transfer_result);
        tvStatus.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvStatus.setText(status);

        // Only an exact match with the not-success string switches to the failure color; any other
        // status keeps the layout's text color.
        if ( status.equals(getString(R.string.transfer_not_success))){
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorContactExandTransactionFailDescText));
        }

        TextView tvLablTotal = (TextView) findViewById(R.id.tv_label_total_amount);
        tvLablTotal.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView tvTotal = (TextView) findViewById(R.id.tv_total_amount);
        tvTotal.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        // Failed records are left out, and each counted amount must parse as an int. Example:
        // records success 1500, failed 200, success 2500 give 1500 + 2500 = 4000, which the
        // formatter shows as "4,000".
        int total = 0;
        for (int i = 0 ; i < transferData.getItems().size() ; i++){
            TransferRecord record = (TransferRecord) transferData.getItems().get(i);
            if( record.getStatus().equals("success") ) {
                total += Integer.valueOf(record.getAmount());
            }
        }

        DecimalFormat formatter = new DecimalFormat("#,###");

        tvTotal.setText(formatter.format(total));

        TextView tvCurrency = (TextView) findViewById(R.id.tv_currency);
        tvCurrency.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvLabelMember = (TextView) findViewById(R.id.tv_label_transfer_member);
        tvLabelMember.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        CheckBox ckSendEmail = (CheckBox) findViewById(R.id.ck_send_email);
        ckSendEmail.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));


        EditText edtEmail = (EditText) findViewById(R.id.edt_email);
        edtEmail.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        // Hide the email sending options
        ckSendEmail.setVisibility(View.GONE);
        edtEmail.setVisibility(View.GONE);

        Button btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent(TransferResult.this, Home.class);
                // If Home is already in the task, CLEAR_TOP closes the activities above it instead
                // of stacking a new Home over this screen.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(resultIntent);
            }
        });


    }


    @Override
    public void onBackPressed() {
        // do nothing to disable back key press
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_result);
        Bundle b = getIntent().getExtras();
        // A missing status falls back to "fails"; transfer_data must hold a CategoryList of
        // TransferRecord items, because initViews casts each item to that type.
        status = b.getString("status", "fails");
        transferData = (CategoryList) b.getSerializable("transfer_data");
        setActionBarTitle(R.string.main_menu_transfer);

        // Runs after both extras are read, since initViews uses status and transferData.
        initViews();

    }

}
