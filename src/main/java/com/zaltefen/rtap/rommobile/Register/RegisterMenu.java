/*
 * Shows a two-item registration menu. The first item opens RegisterCheckValidation with regis_type
 * "N". The second sets AppConfig.precheckRegisType to "N" and opens PrecheckReuploadProfile.
 * setupButtons creates fontHelper before styleMenuItem uses it for both items.
 */
package com.zaltefen.rtap.rommobile.Register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;
import com.zaltefen.rtap.rommobile.RegisterProfile.PrecheckReuploadProfile;

import unnamed.AppConfig;
import unnamed.TextFormatter;

public class RegisterMenu extends MasterActivity {

	public TextFormatter fontHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_menu);
		setActionBarTitle(R.string.register_agent);
		setupButtons();
		initActionBar();
	}

	public final void setupButtons() {

		// Must be assigned before the styleMenuItem calls below, which load typefaces through it.
		fontHelper = new TextFormatter(this);

		LinearLayout btnRegister = (LinearLayout) findViewById(R.id.btn_register);
		styleMenuItem(btnRegister, R.string.register_agent, R.drawable.regis_service);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterMenu.this, RegisterCheckValidation.class);
				// "N" sets the phone field on the validation screen to be editable.
				intent.putExtra("regis_type", "N");
				startActivity(intent);
			}
		});

		LinearLayout btnEdit = (LinearLayout) findViewById(R.id.btn_edit_profile);
		styleMenuItem(btnEdit, R.string.edit_register_info, R.drawable.regis_service);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterMenu.this, PrecheckReuploadProfile.class);
				// The mode is handed over through shared AppConfig state rather than an intent
				// extra, so it must be set before startActivity.
				AppConfig.precheckRegisType = "N";
				startActivity(intent);
			}
		});
	}

	/**
	 * The item must contain the child views tv_service_name and img_service_icon. The title fills
	 * the width with weight 1 and margins of 35 (left) and 20 (top and bottom) pixels. The icon is
	 * set and then hidden with GONE, so it takes no space.
	 */
	public final void styleMenuItem(LinearLayout item, int title, int icon) {

		TextView tvServiceName;
		LinearLayout.LayoutParams tvServiceNameLayoutParams;
		ImageView imgServiceIcon;

		tvServiceName = (TextView) item.findViewById(R.id.tv_service_name);
		tvServiceNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tvServiceNameLayoutParams.setMargins(35, 20, 0, 20);
		tvServiceNameLayoutParams.weight = 1;
		tvServiceName.setLayoutParams(tvServiceNameLayoutParams);
		tvServiceName.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		tvServiceName.setText(title);

		imgServiceIcon = (ImageView) item.findViewById(R.id.img_service_icon);
		imgServiceIcon.setImageResource(icon);
		imgServiceIcon.setVisibility(View.GONE);


		// increase title font size
		tvServiceName.setTextSize(28.0F);
	}
}
