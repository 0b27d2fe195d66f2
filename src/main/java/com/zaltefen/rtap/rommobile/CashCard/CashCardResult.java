/*
 * Shows the result of a cash card sale. onCreate copies the result text, phone number, price,
 * transaction date and transaction id from the intent extras into public fields, then initViews
 * sets fonts on the labels and writes those fields into them. The OK button returns to Home, and
 * the back key does nothing on this screen.
 */
package com.zaltefen.rtap.rommobile.CashCard;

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

public class CashCardResult extends MasterActivity  implements View.OnClickListener {

    /**
     * Created in initViews. It supplies every typeface on the screen and the phone number
     * grouping.
     */
    public TextFormatter uiHelper;

    /**
     * These fields are filled from the extras in onCreate and must be set before initViews reads
     * them.
     */
    public String phoneNumber;
    public String price;
    public String transactionId;
    public String transactionDate;
    public String result;


    /**
     * Needs setContentView to have run already, since every view is looked up by id in the
     * inflated layout.
     */
    public final void initViews(){
        uiHelper = new TextFormatter(this);


        TextView textViewResult =(TextView)findViewById(R.id.tv_topup_result);
        textViewResult.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        textViewResult.setText(result);

        TextView labelAmount =(TextView)findViewById(R.id.tv_label_phone_number);
        labelAmount.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView textViewPhoneNumber =(TextView)findViewById(R.id.tv_phone_number);
        textViewPhoneNumber.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // Hyphens are removed before the digits are passed to formatGroupsOf3. A missing b_number
        // extra defaults to "", so an empty string is formatted.
        textViewPhoneNumber.setText(uiHelper.formatGroupsOf3(phoneNumber.replace("-","")));


        TextView labelTransactionAmount =(TextView)findViewById(R.id.tv_label_topup_amount);
        labelTransactionAmount.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView textViewAmount =(TextView)findViewById(R.id.tv_topup_amount);
        textViewAmount.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The price string is parsed as a double and shown with grouping and two decimals, so
        // "1500" becomes "1,500.00" and "50.5" becomes "50.50". An empty or non-numeric price
        // makes Double.valueOf throw NumberFormatException.
        textViewAmount.setText(new DecimalFormat("#,##0.00").format(Double.valueOf(price)));

        TextView textViewCurrency =(TextView)findViewById(R.id.tv_currency);
        textViewCurrency.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelTransactionDate =(TextView)findViewById(R.id.tv_label_transaction_date);
        labelTransactionDate.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView textViewTransactionDate =(TextView)findViewById(R.id.tv_transaction_date);
        textViewTransactionDate.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        textViewTransactionDate.setText(transactionDate);

        TextView textViewTransactionId =(TextView)findViewById(R.id.tv_label_transaction_id);
        textViewTransactionId.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        // The id is written into the view tv_transaction_id, which this local variable holds. The
        // variable above holds the label view.
        TextView labelTransactionId =(TextView)findViewById(R.id.tv_transaction_id);
        labelTransactionId.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        labelTransactionId.setText(transactionId);


        Button buttonOK =(Button)findViewById(R.id.btn_ok);
        buttonOK.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        buttonOK.setOnClickListener(this);

    }
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on the result screen
        return;
    }
    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.btn_ok){
            Intent intent = new Intent(this, Home.class);
            // return to Home and clear the activities above it
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    @Override
    public  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_card_result);

        // Assumes the starting intent carries extras. transaction_date and transactionid have no
        // default and may be null.
        Bundle b = getIntent().getExtras();
        result = b.getString("result","");
        phoneNumber = b.getString("b_number","");
        price = b.getString("price","");
        transactionDate = b.getString("transaction_date");
        transactionId = b.getString("transactionid");

        setActionBarTitle(R.string.main_menu_sell_cash_card);

        // Runs last, so the extracted fields are already set when the views are filled.
        initViews();
    }
}
