/*
 * Shows the image passed in the register_app extra and, when the button is pressed, starts the
 * next screen and finishes the activities in this task. onCreate reads the extras before calling
 * setupLayout, which depends on them, and Back is ignored, so the button is the only way on.
 */
package com.zaltefen.rtap.rommobile.Register;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MainActivity;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.AppConfig;
import unnamed.ImageUtil;
import unnamed.PreferenceStore;
import unnamed.TextFormatter;

/**
 * ใบสมัครสำเร็จ
 */

public class RegisterApplication extends MasterActivity {

    public TextFormatter uiHelper;
    public ImageView appImage;
    /**
     * Both fields are filled from the register_app and regis_type extras in onCreate before
     * setupLayout uses them.
     */
    public String registerApp = "";
    public String regisType = "";


    public final void setupLayout() {
        uiHelper = new TextFormatter(this);

        appImage = findViewById(R.id.img_register_app);

        // register_app holds the image as a Base64 string, which ImageUtil decodes into the bitmap
        // shown.
        Bitmap imgBitmap = ImageUtil.decodeBase64(registerApp);
        appImage.setImageBitmap(imgBitmap);

        Button btnSuccess = findViewById(R.id.btn_close);
        btnSuccess.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If regis_type was missing, regisType is null here, so the call throws and
                    // the empty catch leaves the user on this screen.
                    if (regisType.equalsIgnoreCase("I")) {
                        Intent intent;
                        // Type "I" goes to Home or MainActivity depending on
                        // AppConfig.useHomeScreen, while any other type goes to Home.
                        if (AppConfig.useHomeScreen) {
                            intent = new Intent(RegisterApplication.this, Home.class);
                        } else {
                            intent = new Intent(RegisterApplication.this, MainActivity.class);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        // The registered-flag preference is overwritten with an empty string after
                        // the next screen has been started.
                        PreferenceStore.putString(RegisterApplication.this, AppConfig.registeredFlagKey, ""); // clear the registered flag
                    } else {
                        Intent intent = new Intent(RegisterApplication.this, Home.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                    }
                    // Finishes this activity and those below it in the task, so the newly started
                    // screen is not stacked on old ones.
                    finishAffinity();
                } catch (Exception ex) {

                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_application);

        // rename label
        setActionBarTitle(R.string.register_success);

        // get params
        Bundle bundle = getIntent().getExtras();
        // getExtras() returns null if no extras were sent, which would fail here before the layout
        // is built.
        registerApp = bundle.getString("register_app");
        regisType = bundle.getString("regis_type");

        setupLayout();
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }
}
