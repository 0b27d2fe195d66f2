package com.zaltefen.rtap.rommobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.OAuth.Login;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.AndroidKeyStoreStandIn;
import standin.StandInServer;
import unnamed.AppConstants;

/** Drives the app as a user does: starts it from MainActivity, types, clicks and waits for the server. */
public class AppDriver {

    private static StandInServer server;

    /** The stand-in server, started once and reset to its seed data for each test. */
    public static StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.startDefault();
        }
        server.reset();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        return server;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device as the stand-in knows it (ANDROID_ID), its network (TYPE_WIFI, TYPE_MOBILE or -1 for none) and operator. */
    public static void device(String androidId, int networkType, String operator) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkType < 0) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    networkType, 0, true, NetworkInfo.State.CONNECTED));
        }
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName(operator);
    }

    /** Starts the program as the launcher does. */
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads meanwhile). */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
        return null;
    }

    /** Waits until no background task of the app is running or queued, then delivers their results. */
    public static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until `from` starts an activity of the given class, then creates and shows it. */
    public static <A extends Activity> A next(Activity from, Class<A> type) throws Exception {
        Intent intent = await(() -> {
            Intent started = shadowOf(from).peekNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && !started.getComponent().getClassName().equals(type.getName())) {
                shadowOf(from).getNextStartedActivity();
                return null;
            }
            return started;
        });
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for one of the app's message dialogs (other than `previous`) and returns its text (tv_dialog_message). */
    public static String dialogText(Dialog previous) throws Exception {
        TextView text = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing() ? (TextView) d.findViewById(R.id.tv_dialog_message) : null;
        });
        return text.getText().toString();
    }

    /** Takes the step with the server out of reach (its requests cannot connect) and returns the message shown. */
    public static String unreachable(Runnable step) throws Exception {
        String base = AppConstants.baseUrl, encrypted = AppConstants.encryptedBaseUrl;
        AppConstants.baseUrl = "https://localhost:1/btws/";
        AppConstants.encryptedBaseUrl = "https://localhost:1/btws/enc/";
        try {
            Dialog before = ShadowDialog.getLatestDialog();
            step.run();
            return dialogText(before);
        } finally {
            AppConstants.baseUrl = base;
            AppConstants.encryptedBaseUrl = encrypted;
        }
    }

    /** The agent of this device logs in with the PIN (declining the fingerprint offer) and reaches Home. */
    public static Home login(String androidId, String pin) throws Exception {
        return pin(loginScreen(androidId), pin);
    }

    /** The PIN typed on the PIN screen, the fingerprint offer declined, up to Home. */
    public static Home pin(Login login, String pin) throws Exception {
        type(login, R.id.edt_pin, pin);
        click(login, R.id.btn_confirm);
        Dialog offer = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.btn_cancel) != null ? d : null;
        });
        offer.findViewById(R.id.btn_cancel).performClick();
        return next(login, Home.class);
    }

    /** The program started on mobile data with a known operator, on a device the stand-in knows, up to the PIN screen. */
    public static Login loginScreen(String androidId) throws Exception {
        permissions();
        device(androidId, ConnectivityManager.TYPE_MOBILE, "AIS");
        return next(start(), Login.class);
    }

    /** The permissions the agent grants when the app asks. */
    public static void permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.USE_FINGERPRINT, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
    }

    /** The device has a fingerprint sensor with an enrolled finger; the app's key store calls run on the stand-in provider. */
    public static ShadowFingerprintManager fingerprintScanner() {
        java.security.Security.addProvider(new AndroidKeyStoreStandIn());
        ShadowFingerprintManager scanner = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        scanner.setIsHardwareDetected(true);
        scanner.setHasEnrolledFingerprints(true);
        return scanner;
    }

    /** The sensor is touched and must find no screen listening any more. */
    public static void touchIgnored(ShadowFingerprintManager scanner) {
        try {
            scanner.authenticationSucceeds();
            fail("the fingerprint sensor was still listening");
        } catch (IllegalStateException expected) {
            // no authentication request is active
        }
    }

    public static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
