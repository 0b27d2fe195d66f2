/*
 * Shows the outcome of a registration attempt from intent extras and decides where the "next"
 * button leads. A result equal to the register_fails string returns to Home (type "N") or
 * MainActivity and finishes the task's activities. An empty register_app goes to the same targets
 * with different flags. Otherwise RegisterDataLoader is started with that app value and this
 * screen stays open. Back is disabled, so the button is the only way out.
 */
package com.zaltefen.rtap.rommobile.Register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MainActivity;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.AppConfig;
import unnamed.RegisterDataLoader;
import unnamed.TextFormatter;

public class RegisterResult extends MasterActivity {

    public TextFormatter fontHelper;
    public String resultStatus;
    public String messageText;
    public String registerApp;
    public String regisType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_result);
        Bundle extras = getIntent().getExtras();
        // Extras must be present. result becomes both the title and the text compared against
        // register_fails. register_app is copied into AppConfig.registerApp even when it is null.
        resultStatus = extras.getString("result");
        messageText = extras.getString("message");
        regisType = extras.getString("regis_type");
        registerApp = extras.getString("register_app");
        AppConfig.registerApp = registerApp;

        setActionBarTitleText(resultStatus);
        setupViews();
    }

    public final void setupViews() {

        fontHelper = new TextFormatter(this);

        TextView labelResult = (TextView) findViewById(R.id.tv_result);
        labelResult.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        labelResult.setText(resultStatus);

        TextView labelMessage = (TextView) findViewById(R.id.tv_message);
        labelMessage.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        labelMessage.setText(messageText);

        Button btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setText(R.string.next);

        btnClose.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Compared ignoring case with a string resource, so this depends on the sender
                // passing exactly that resource's text. regisType must be non-null for the equals
                // calls below.
                if (resultStatus.equalsIgnoreCase(getString(R.string.register_fails))) {

                    Intent intent;

                    if (regisType.equals("N")) {
                        intent = new Intent(RegisterResult.this, Home.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        intent = new Intent(RegisterResult.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }
                    startActivity(intent);
                    // finishAffinity finishes this activity and the ones below it with the same
                    // affinity in the task.
                    finishAffinity();

                }else if(registerApp == null || registerApp.equals("")) {

                    Intent intent;
                    // Flags end up as NO_HISTORY | CLEAR_TOP | CLEAR_TASK for type "N", and
                    // NO_HISTORY | CLEAR_TOP for any other type.
                    int flag = Intent.FLAG_ACTIVITY_NO_HISTORY;

                    if (regisType.equals("N")) {
                        intent = new Intent(RegisterResult.this, Home.class);
                        flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
                    } else {
                        intent = new Intent(RegisterResult.this, MainActivity.class);
                        flag |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
                    }

                    intent.setFlags(flag);
                    startActivity(intent);
                    finishAffinity();
                } else {
                    // The flag is reset before the loader runs, and the stored register app value
                    // is sent to it. This activity does not finish here.
                    AppConfig.registerAppLoaded = false;
                    new RegisterDataLoader(RegisterResult.this, regisType).execute(new String[]{registerApp});
                }
            }
        });
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }
}
