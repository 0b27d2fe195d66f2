/*
 * Shows the outcome of a package sale from values passed in the launching Intent and returns to
 * Home when OK is pressed. onCreate copies the extras into fields before initViews reads, formats
 * and displays them, and with the back key disabled the OK button is the way off this screen.
 */
package com.zaltefen.rtap.rommobile.Package;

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

public class PackageResult extends MasterActivity implements View.OnClickListener {

	/**
	 * Fields
	 */
	public TextFormatter viewHelper;

	/**
	 * Set only from the Intent extras in onCreate; a missing key leaves the field null.
	 */
	public String resultMessage;
	public String phoneNumber;
	public String amount;
	public String transactionDate;
	public String transactionId;

	/**
	 * Default constructor
	 */
	public PackageResult() {

	}

	/**
	 * Left empty so Back does nothing.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Initialize all views
	 */
	public final void initViews() {
		viewHelper = new TextFormatter(this);

		TextView tvResult = (TextView) findViewById(R.id.tv_topup_result);
		tvResult.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		tvResult.setText(resultMessage);

		TextView tvPhoneNumberLabel = (TextView) findViewById(R.id.tv_label_phone_number);
		tvPhoneNumberLabel.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX));

		TextView tvPhoneNumber = (TextView) findViewById(R.id.tv_phone_number);
		tvPhoneNumber.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX));
		tvPhoneNumber.setText(viewHelper.formatGroupsOf3(phoneNumber));

		TextView tvPackageAmountLabel = (TextView) findViewById(R.id.tv_label_topup_amount);
		tvPackageAmountLabel.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX));

		TextView tvPackageAmount = (TextView) findViewById(R.id.tv_topup_amount);
		tvPackageAmount.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		// Parsed as a double and shown with two decimals and grouping, so "1234.5" becomes
		// "1,234.50" in a locale that uses a comma for grouping; a null or non-numeric amount
		// throws.
		tvPackageAmount.setText((new DecimalFormat("#,##0.00")).format(Double.valueOf(amount)));

		TextView tvCurrency = (TextView) findViewById(R.id.tv_currency);
		tvCurrency.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

		TextView tvTransactionDateLabel = (TextView) findViewById(R.id.tv_label_transaction_date);
		tvTransactionDateLabel.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX));

		TextView tvTransactionDate = (TextView) findViewById(R.id.tv_transaction_date);
		tvTransactionDate.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX));
		tvTransactionDate.setText(transactionDate);

		TextView tvTransactionIdLabel = (TextView) findViewById(R.id.tv_label_transaction_id);
		tvTransactionIdLabel.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX));

		TextView tvTransactionId = (TextView) findViewById(R.id.tv_transaction_id);
		tvTransactionId.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX));
		tvTransactionId.setText(transactionId);

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setTypeface(viewHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		btnOk.setOnClickListener(this);
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_result);

		// The launching Intent must carry extras, because getExtras returns null when there are
		// none and the next line would then throw.
		Bundle extras = getIntent().getExtras();

		resultMessage = extras.getString("result");
		phoneNumber = extras.getString("b_number");
		amount = extras.getString("amount");
		transactionDate = extras.getString("trans_date");
		transactionId = extras.getString("trans_id");

		setActionBarTitle(R.string.main_menu_sell_package);

		// Called after the fields are filled, because initViews reads them.
		initViews();
	}


	@Override
	public void onClick(View v) {
		Intent intent = new Intent(PackageResult.this, Home.class);
		// CLEAR_TOP returns to the Home instance already on the back stack and removes the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PackageResult.this.startActivity(intent);

		// Finishing also removes this result screen in case Home is started as a new instance.
		finish();
	}
}
