/*
 * MasterActivity gives every screen one message dialog with a single OK button, and closing that
 * dialog runs a follow-up step. showActionDialog pairs a message with an ACTION_* code, which
 * doAction turns into a navigation step. The update and risk-warning dialogs carry their own
 * follow-ups instead. Subclasses call initActionBar to show the Up arrow, and this class turns a
 * press on it into a back press.
 */
package com.zaltefen.rtap.rommobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.OAuth.LoginOTPRequest;

import unnamed.AppConfig;
import unnamed.TextFormatter;

/**
 * Base of every screen: the shared message dialogs (layout dialog_wrong_pin), what happens when
 * they close (ACTION_*), and the action bar with title and back arrow.
 * onCreate does not touch the window, so subclasses may still request window features.
 */
public class MasterActivity extends AppCompatActivity {

    /**
     * These codes are read by doAction. ACTION_DISMISS and any value not listed fall to its
     * default case, so the dialog simply closes and nothing else happens.
     */
    public static final int ACTION_DISMISS = 0;
    public static final int ACTION_EXIT_APP = 1;
    public static final int ACTION_LOGIN = 2;
    public static final int ACTION_BACK_TO_HOME = 3;
    public static final int ACTION_FINISH = 4;
    public static final int ACTION_GET_OTP = 5;

    public TextFormatter fonts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Action bar with the title and the back arrow. Screens without a title bar have none, so the
     * call is then skipped.
     */
    public void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    public void setActionBarTitle(int resId) {
        setTitle(resId);
    }

    public void setActionBarTitleText(String title) {
        setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow shown by initActionBar. Treating it as back returns to
        // the previous screen or the previous fragment, not to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Message dialog; when it closes (OK or back key) the given ACTION_* is carried out.
     */
    public void showActionDialog(String message, final int action) {
        // The listener runs on every dismissal, whether it comes from the OK button, the back key
        // or a dismiss call in code, so the action follows each of them.
        showDialog(message, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                doAction(action);
            }
        });
    }

    public void showErrorDialog(String message) {
        showActionDialog(message, ACTION_DISMISS);
    }

    public void showMessageDialog(String message) {
        showActionDialog(message, ACTION_DISMISS);
    }

    public void showTransactionDialog() {
        showActionDialog(getString(R.string.transaction_need_operator), ACTION_DISMISS);
    }

    public void showWifiWarningDialog() {
        // This dialog and the no-network dialog both end with ACTION_EXIT_APP, which calls
        // finishAffinity once the user presses OK.
        showActionDialog(getString(R.string.wifi_not_allowed), ACTION_EXIT_APP);
    }

    public void showNoNetworkDialog() {
        showActionDialog(getString(R.string.no_network), ACTION_EXIT_APP);
    }

    /**
     * A newer version is required: the OK button opens the download link and the app closes.
     */
    public void showUpdateDialog() {
        showDialog(getString(R.string.new_version_available), new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // With a null or empty link no browser is opened, but finishAffinity still runs,
                // so the app closes in both cases.
                if (AppConfig.applDownloadLink != null && !AppConfig.applDownloadLink.isEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.applDownloadLink)));
                }
                finishAffinity();
            }
        });
    }

    /**
     * Once the risk warning is acknowledged it is not shown again, and Home opens.
     */
    public void showRiskWarningDialog(String message) {
        showDialog(message, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // The flag is a static field, so it holds only while the process lives. It is set
                // before doAction starts Home.
                AppConfig.riskAcknowledged = true;
                doAction(ACTION_BACK_TO_HOME);
            }
        });
    }

    /**
     * ACTION_EXIT_APP and ACTION_LOGIN end with finishAffinity, while ACTION_BACK_TO_HOME,
     * ACTION_FINISH and ACTION_GET_OTP finish only this activity. FLAG_ACTIVITY_CLEAR_TOP brings
     * an existing instance of the target in the task to the top and removes the activities above
     * it.
     */
    private void doAction(int action) {
        Intent intent;
        switch (action) {
            case ACTION_EXIT_APP:
                finishAffinity();
                break;
            case ACTION_LOGIN:
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finishAffinity();
                break;
            case ACTION_BACK_TO_HOME:
                intent = new Intent(this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case ACTION_FINISH:
                finish();
                break;
            case ACTION_GET_OTP:
                startActivity(new Intent(this, LoginOTPRequest.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * A new Dialog is built on each call. requestWindowFeature has to come before setContentView,
     * or the platform throws.
     */
    private void showDialog(String message, DialogInterface.OnDismissListener onDismiss) {
        TextFormatter dialogFonts = new TextFormatter(this);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wrong_pin);

        TextView messageText = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        // The message and the button get the same font, which TextFormatter looks up by a name
        // held in a string resource.
        messageText.setTypeface(dialogFonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        messageText.setText(message);

        Button dismissButton = (Button) dialog.findViewById(R.id.btn_dismiss);
        dismissButton.setTypeface(dialogFonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        dismissButton.setText(R.string.button_ok);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The OK button only dismisses, and all follow-up work sits in this listener, so OK and
        // the back key lead to the same result.
        dialog.setOnDismissListener(onDismiss);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // setLayout runs after the attributes are applied: the dialog is full screen width, its
        // height fits the message, and it is centred.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // A touch outside does not close the dialog, but the back key still cancels it, and a
        // cancel also fires the dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
