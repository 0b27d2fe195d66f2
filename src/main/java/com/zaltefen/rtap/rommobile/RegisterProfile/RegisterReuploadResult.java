/*
 * Shows the outcome of the reupload from intent extras and decides where the single button leads.
 * onCreate reads the extras before setting the action bar title and the views, because both use
 * resultText. With a non-empty register_app the button reloads the profile through
 * RegisterDataLoader. Otherwise app mode "I" closes the whole task, and any other mode returns to
 * Home.
 */
package com.zaltefen.rtap.rommobile.RegisterProfile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.AppConfig;
import unnamed.RegisterDataLoader;
import unnamed.TextFormatter;

public class RegisterReuploadResult extends MasterActivity {

    public String resultText = "";
    public String messageText = "";
    public String registerType = "I";
    public String registerApp = "";

    /**
     * Back is ignored, so the close button is the only way to leave this screen.
     */
    @Override
    public void onBackPressed() {

    }

    public final void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        resultText = bundle.getString("result");
        messageText = bundle.getString("message");
        registerType = bundle.getString("regis_type");
        registerApp = bundle.getString("register_app");

        String status = bundle.getString("status");
        // The "status" extra decides the title: "success", in any letter case, picks the success
        // string, and anything else picks the failure string. This replaces the "result" extra
        // read above.
        resultText = getString(status.equalsIgnoreCase("success") ? R.string.register_success : R.string.register_fails);
    }

    public final void setupViews() {

        fonts = new TextFormatter(this);

        TextView tv_result = (TextView) findViewById(R.id.tv_result);
        tv_result.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv_result.setText(resultText);

        TextView tv_msg = (TextView) findViewById(R.id.tv_message);
        tv_msg.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_msg.setText(messageText);

        Button btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn_close.setText(R.string.next);

        // The button reads "next" when a register app is given. Otherwise it shows close in mode
        // "I" or back-to-main-menu in any other mode, which matches what the click does below.
        if (registerApp.equalsIgnoreCase("")) {
            btn_close.setText(AppConfig.appMode.equals("I") ? R.string.button_close : R.string.back_to_main_menu);
        }

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reload the profile data when a register app is given

                if ((registerApp != null) && !registerApp.equals("")) {
                    // Sets the global flag before RegisterDataLoader runs with the given register
                    // app and register type.
                    AppConfig.reloadProfile = true;
                    RegisterDataLoader registerDataLoader = new RegisterDataLoader(RegisterReuploadResult.this, registerType);
                    registerDataLoader.execute(registerApp);
                } else {
                    if (AppConfig.appMode.equals("I")) {
                        finishAffinity();
                        return;
                    }

                    Intent intent = new Intent(RegisterReuploadResult.this, Home.class);
                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing Home, so
                    // this screen and the ones before it are not left on the stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_reupload_result);
        readIntentExtras();
        setActionBarTitleText(resultText);
        initActionBar();
        setupViews();
    }

}
