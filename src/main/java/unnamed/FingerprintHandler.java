/*
 * Receives fingerprint results from FingerprintManager and shows each one in a dialog's status
 * text and icon. The caller passes the dialog with setDialog and the views with setViews, then
 * calls authenticate. All four framework callbacks route through showStatus. A success sets
 * Login.fingerprintSucceeded and dismisses the dialog, and the dismissal detaches the dialog's
 * window, which cancels the listening.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.OAuth.Login;
import com.zaltefen.rtap.rommobile.R;

/**
 * Handler to call the fingerPrint Manager classes in order to do the authentication
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Used for the permission check and to look up colours and strings.
     */
    public final Context context;
    public TextView statusView;
    public ImageView iconView;
    public Dialog dialog;
    /**
     * Created by each authenticate call and cancelled and cleared when the dialog window detaches.
     */
    private CancellationSignal mCancellationSignal;

    public FingerprintHandler(Context context) {
        this.context = context;
    }

    /**
     * Call before authenticate, so that a later dismissal can cancel the listening that
     * authenticate starts.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
        // The caller keeps the dialog's one dismiss listener (Login starts the login, FingerprintFragment
        // stores the PIN), so the window's detach, which every dismiss brings, stops the listening.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (mCancellationSignal != null) {
                        mCancellationSignal.cancel();
                        mCancellationSignal = null;
                    }
                }
            });
        }
    }

    public void setViews(TextView textView, ImageView imageView) {
        this.statusView = textView;
        this.iconView = imageView;
    }

    /**
     * Passes flags 0 and a null Handler, so the framework delivers the callbacks on the main
     * thread's looper.
     */
    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        // The signal is created before the permission check, so it exists even when the method
        // returns without listening.
        mCancellationSignal = new CancellationSignal();

        // Without USE_FINGERPRINT granted, nothing listens and no callback arrives, so the status
        // view is never updated.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Start listening for fingerprint events
        manager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
    }

    /**
     * Does nothing when statusView is null. A success sets the flag and dismisses the dialog only
     * when iconView is also set; a failure uses badge_color.
     */
    public void showStatus(String message, Boolean isSuccess) {
        if (statusView != null) {
            statusView.setText(message);
            if (isSuccess) {
                statusView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                if (iconView != null) {
                    iconView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
                    Login.fingerprintSucceeded = true;
                    dialog.dismiss();
                }
            } else {
                statusView.setTextColor(ContextCompat.getColor(context, R.color.badge_color));
                if (iconView != null) {
                    iconView.setColorFilter(ContextCompat.getColor(context, R.color.badge_color));
                }
            }
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId,
                                      CharSequence errString) {
        // Error and help callbacks show the framework's text after a fixed English prefix.
        showStatus("Fingerprint Authentication error\n" + errString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        showStatus(context.getString(R.string.finger_print_fails), false);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showStatus("Fingerprint Authentication help\n" + helpString, false);
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        // The text is String.valueOf the CryptoObject passed to authenticate, so a null
        // CryptoObject shows "null".
        showStatus(String.valueOf(result.getCryptoObject()), true);
    }
}
