/*
 * Runs the PIN and fingerprint login screen. It posts the mobile number, PIN and device id over
 * HTTPS from a background task, then sends a successful user to the agreement screen, a risk
 * warning or Home. State is shared through static AppConfig fields: pin, accessToken,
 * mobileNumber, deviceId and several feature flags. On creation, a stored preference of the form
 * "use,<encoded pin>" loads the PIN into AppConfig.pin and opens the fingerprint popup. When that
 * popup is dismissed it starts the same LoginTask, but only if fingerprintSucceeded is true at
 * that moment. After a successful typed-PIN login, a setup dialog can store the PIN for later
 * fingerprint use, and its dismissal continues the navigation.
 */
package com.zaltefen.rtap.rommobile.OAuth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.MultiAgreement.MultiAgreement;
import com.zaltefen.rtap.rommobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CryptoHelper;
import unnamed.FingerprintHandler;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import unnamed.PreferenceStore;
import unnamed.StringCodec;
import unnamed.TextFormatter;
import unnamed.InputValidator;

/**
 * Handles clicks on the confirm button and the forgot-PIN text through one switch in onClick;
 * fingerprint dialogs are built on demand and reached through the static helpers below.
 */
public class Login extends MasterActivity implements View.OnClickListener  {

    /**
     * Android key store that initFingerprintKey opens and fills, and initCipher reads, so
     * initFingerprintKey must run first.
     */
    public KeyStore keyStore;
    /**
     * AES/CBC cipher that initCipher leaves in encrypt mode; showFingerprintPopup wraps it in a
     * CryptoObject for the scan.
     */
    public Cipher cipher;

    /**
     * Static so it can be read and set without an instance; showFingerprintPopup resets it to
     * false each time the popup is shown, and the popup's dismiss listener reads it.
     */
    public static boolean fingerprintSucceeded;
    /**
     * Built fresh by each call to showFingerprintSetupDialog and exposed through
     * getFingerprintSetupDialog.
     */
    public Dialog fingerprintSetupDialog;
    /**
     * Built fresh by each call to showFingerprintPopup and exposed through getFingerprintPopup,
     * which the use-PIN button relies on.
     */
    public Dialog fingerprintPopup;

    public TextFormatter fontHelper;
    public TextView mobileNumberText;
    public TextView enterPinText;
    public EditText pinInput;
    public Button confirmButton;
    public TextView forgotPinText;

    /**
     * Created right before every LoginTask launch; onPostExecute dismisses it unconditionally, so
     * each task start must create it first.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        // Clears the logged-in flag each time this screen is created, so later screens see a fresh
        // session until login succeeds.
        AppConfig.isLoggedIn = false;
        // Must run before the fingerprint branch, because showFingerprintPopup uses fontHelper,
        // which is created here.
        initViews();

        // Check Fingerprint
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            if ( AppConfig.fingerprintEnabled ) {

                // The stored value is "use,<encoded pin>" or "notuse,<encoded pin>", written by
                // the setup dialog buttons.
                String storedValue = PreferenceStore.getString(this, AppConfig.fingerprintPrefKey);

                if ( storedValue != null ) {
                    // Splitting on the comma separates the choice from the encoded PIN; for
                    // "notuse,abc" val[0] is "notuse", so no automatic scan starts.
                    String[] val = storedValue.split(",");
                    if ( val.length >= 2 ) {
                        // Decodes the PIN part; an empty result skips the fingerprint flow,
                        // leaving the user on manual PIN entry.
                        String value = StringCodec.decode(val[1]);

                        if (!value.equals("")) {
                            if (val[0].equals("use")) {
                                // Set before the scan starts so that the popup's dismiss listener
                                // has a PIN to send.
                                AppConfig.pin = value;
                                try {
                                    startFingerprintAuth();
                                } catch (CertificateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // The carrier name comes from the telephony service; a carrier that fails
                // isValidOperator is only allowed through when one of the two bypass flags is set.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = telephonyManager.getNetworkOperatorName();

                if( InputValidator.isValidOperator(carrierName) || AppConfig.bypassOperatorCheck || AppConfig.bypassNetworkCheck ) {
                    // Rejects PINs shorter than four characters; for example "123" gets the
                    // wrong-PIN warning and no request is sent.
                    if(pinInput.getText().length() >= 4) {

                        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                        progressDialog.setMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a\u0e01\u0e33\u0e25\u0e31\u0e07\u0e17\u0e33\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23");
                        progressDialog.show();
                        // Hyphens are stripped so "081-234-5678" is sent as "0812345678"; the
                        // argument order (number, PIN, device id) matches params[0..2] in
                        // doInBackground.
                        new LoginTask().execute(AppConfig.mobileNumber.replace("-", ""), pinInput.getText().toString(), AppConfig.deviceId);
                    } else {
                        showErrorDialog(getString(R.string.warning_wrong_pin));
                    }
                } else {
                    // Reached when the carrier check fails and neither bypass flag is set; no
                    // login request is made.
                    showTransactionDialog();
                }
                break;
            case R.id.tv_forgot_pin:
                showMessageDialog(AppConfig.forgotPinMessage);
                break;
        }
    }

    /**
     * Creates the AES key in the Android key store used for fingerprint authentication.
     * @throws CertificateException
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void initFingerprintKey() throws CertificateException {
        try {
            // A failure here is only printed, which leaves keyStore unset for the load call below.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // A missing algorithm or provider is rethrown unchecked, so callers'
            // CertificateException handlers do not catch it.
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // Loading with a null parameter initialises the Android key store before the generator
            // writes into it.
            keyStore.load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Block mode and padding here must match the "AES/CBC/PKCS7Padding" transformation
                // in initCipher, or cipher.init rejects the key.
                keyGenerator.init(new KeyGenParameterSpec.Builder("keyStoreAIS", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
            }
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true on success; every failure is rethrown as a RuntimeException.
     */
    public boolean initCipher() throws CertificateException {
        try {
            // Builds the transformation string "AES/CBC/PKCS7Padding" from the same constants used
            // when the key was generated.
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }


        try {
            // The key store is reloaded here because this method only reads the field and does not
            // assume it was loaded before.
            keyStore.load(null);
            // Android key store entries carry no password, so null is passed; the alias must match
            // the one used in initFingerprintKey.
            SecretKey key = (SecretKey) keyStore.getKey("keyStoreAIS", null);
            // Encrypt mode is chosen without an IV, so the provider generates one; the key's
            // authentication requirement is met later by the fingerprint scan.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Caches every view reference and applies fonts; both clickable views share this activity as
     * their listener.
     */
    public final void initViews() {

        // Set font type
        fontHelper = new TextFormatter(this);

        // Mobile number text
        mobileNumberText = (TextView) findViewById(R.id.tv_mobile_number);
        mobileNumberText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Removes hyphens before grouping, so "081-234-5678" becomes "0812345678" before
        // formatGroupsOf3 formats it for display.
        String formatedNumber = AppConfig.mobileNumber.replace("-", "");
        formatedNumber = fontHelper.formatGroupsOf3(formatedNumber);
        mobileNumberText.setText(formatedNumber);

        // Enter pin text
        enterPinText = (TextView) findViewById(R.id.tv_enter_pin);
        enterPinText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        // Pin input
        pinInput = (EditText) findViewById(R.id.edt_pin);
        pinInput.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        // Confirm button
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        confirmButton.setOnClickListener(this);

        // Forget pin text
        forgotPinText = (TextView) findViewById(R.id.tv_forgot_pin);
        // Wrapping the label in <u> and passing it through Html.fromHtml shows the forgot-PIN text
        // underlined.
        String htmlString = "<u>"+getResources().getString(R.string.label_forgot_pin)+"</u>";
        forgotPinText.setText(Html.fromHtml(htmlString));
        forgotPinText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        forgotPinText.setOnClickListener(this);
    }

    /**
     * Asks whether to use fingerprint login next time; both buttons store the current
     * AppConfig.pin and differ only in the "use" or "notuse" prefix.
     */
    public final void showFingerprintSetupDialog() {

        fingerprintSetupDialog = new Dialog(Login.this);
        fingerprintSetupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fingerprintSetupDialog.setContentView(R.layout.dialog_setup_fingerprint);

        // Header text
        TextView header_text = (TextView) fingerprintSetupDialog.findViewById(R.id.tv_header);
        header_text.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        header_text.setText(R.string.scan_your_finger_login);

        // Direction text
        TextView direction_text = (TextView) fingerprintSetupDialog.findViewById(R.id.tv_direction);
        direction_text.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        // OK Button
        Button okButton = (Button) fingerprintSetupDialog.findViewById(R.id.btn_ok);
        okButton.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        // Cancel Button
        Button cancelButton = (Button) fingerprintSetupDialog.findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stored with the "use," prefix so that the next onCreate reads it and starts the
                // fingerprint popup automatically.
                String encrypted = StringCodec.encode(AppConfig.pin);

                PreferenceStore.putString(Login.this, AppConfig.fingerprintPrefKey, "use," + encrypted);
                fingerprintSetupDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String encrypted = StringCodec.encode(AppConfig.pin);
                // The PIN is stored even on cancel; onCreate then skips the automatic scan, and
                // onPostExecute sees a matching stored PIN and does not offer this dialog again
                // for the same PIN.
                PreferenceStore.putString( Login.this, AppConfig.fingerprintPrefKey, "notuse," + encrypted);
                fingerprintSetupDialog.dismiss();

            }
        });
        // Runs after either button, and also after the dialog is closed in any other way, so
        // navigation always continues here, with or without a saved preference.
        fingerprintSetupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Uses the same order as onPostExecute: unaccepted agreements first, then an
                // unacknowledged risk warning, and Home otherwise.
                if ( AppConfig.agreementCode3Item.getStatus().equalsIgnoreCase("N") || AppConfig.agreementCode6Item.getStatus().equalsIgnoreCase("N") ) {
                    goToMultiAgreement(Login.this);
                } else if ( InputValidator.isRiskWarningRequired() && AppConfig.riskAcknowledged == false ) {
                    showRiskWarningDialog(AppConfig.riskWarningMessage);
                } else {
                    Intent intent = new Intent(getApplicationContext(), Home.class);
                    // Clearing the top and finishing keeps the back button from returning to the
                    // login screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    finish();
                }

            }
        });

        fingerprintSetupDialog.show();
    }

    /**
     * Shows the scan prompt and starts fingerprint authentication when permission, hardware and
     * enrolled fingerprints allow it; otherwise the user stays on PIN entry.
     */
    public final void showFingerprintPopup() throws CertificateException {

        fingerprintPopup = new Dialog(Login.this);
        fingerprintPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fingerprintPopup.setContentView(R.layout.fingerprint_popup);
        // Outside touches cannot close the popup; the use-PIN button, the back key or the
        // fingerprint handler must dismiss it.
        fingerprintPopup.setCanceledOnTouchOutside(false);

        // Header text
        TextView header_text = (TextView) fingerprintPopup.findViewById(R.id.tv_header);
        header_text.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        header_text.setText(R.string.scan_your_finger_login);

        // Direction text
        TextView direction_text = (TextView) fingerprintPopup.findViewById(R.id.tv_direction);
        direction_text.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        // Fingerprint image
        ImageView img_fingerprint = (ImageView) fingerprintPopup.findViewById(R.id.img_fingerprint);

        // Use Pin button
        Button use_pin_btn = (Button) fingerprintPopup.findViewById(R.id.btn_use_pin);
        use_pin_btn.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        use_pin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing while fingerprintSucceeded is still false makes the dismiss listener
                // skip the login, leaving the user to type the PIN.
                getFingerprintPopup(Login.this).dismiss();
            }
        });

        Window window = fingerprintPopup.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // The popup is centred and stretched to full width with height fitted to its content.
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        fingerprintPopup.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            //Check the fingerprint permission, then whether the device has a fingerprint sensor.
            if (ContextCompat.checkSelfPermission(Login.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                // Requests permission with code 1, which onRequestPermissionsResult handles by
                // showing the setup dialog or this popup again.
                ActivityCompat.requestPermissions(Login.this, new String[] {Manifest.permission.USE_FINGERPRINT}, 1);
                fingerprintPopup.dismiss();
                return;
            } else if (!fingerprintManager.isHardwareDetected()) {
                // Without a sensor the popup is never shown, so nothing further happens and PIN
                // entry remains.
                return;
            } else {
                fingerprintPopup.show();
                // The flag is cleared after showing, so a result left over from an earlier scan
                // cannot trigger a login on dismissal.
                fingerprintSucceeded = false;

                fingerprintPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Sends AppConfig.pin, not the text field, and only when that PIN is
                        // non-empty and the scan was marked successful.
                        if( !AppConfig.pin.equals("") && fingerprintSucceeded) {
                            progressDialog = new ProgressDialog(Login.this, R.style.full_screen_dialog);
                            progressDialog.setMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a\u0e01\u0e33\u0e25\u0e31\u0e07\u0e17\u0e33\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23");
                            progressDialog.show();

                            new LoginTask().execute(AppConfig.mobileNumber.replace("-", ""), AppConfig.pin, AppConfig.deviceId);
                        }
                    }
                });

                //Check whether at least one fingerprint is registered
                if( !fingerprintManager.hasEnrolledFingerprints() ) {
                    // With no enrolled fingerprint the popup stays open showing this hint until
                    // the user chooses to use the PIN.
                    direction_text.setText("Register at least one fingerprint in Settings");

                } else {

                    // Key generation must come before initCipher, which reads the key under the
                    // same alias from keyStore.
                    initFingerprintKey();
                    if (initCipher()) {

                        //If the cipher is initialized successfully, then create a CryptoObject instance
                        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

                        // The handler receives the direction text, image and dialog so it can
                        // update the popup and dismiss it as the scan proceeds.
                        FingerprintHandler fingerprintHandler = new FingerprintHandler(Login.this);
                        fingerprintHandler.setViews(direction_text, img_fingerprint);
                        fingerprintHandler.setDialog(fingerprintPopup);
                        fingerprintHandler.authenticate(fingerprintManager, cryptoObject);
                    } else {
                        fingerprintPopup.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Static accessors let code that only holds a Login reference reach its dialogs and
     * navigation.
     */
    public static Dialog getFingerprintPopup(Login activity) {
        return activity.fingerprintPopup;
    }

    public static Dialog getFingerprintSetupDialog(Login activity) {
        return activity.fingerprintSetupDialog;
    }

    public static void showFingerprintSetupFromLogin(Login activity) {
        activity.showFingerprintSetupDialog();
    }

    public static void goToMultiAgreement(Login activity) {
        activity.openMultiAgreement();
    }

    public final void openMultiAgreement() {
        Intent intent = new Intent(this, MultiAgreement.class);
        // Passes "parent" set to 0 to the agreement screen, which reads it as an extra.
        intent.putExtra("parent", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Finishing removes the login screen, so the agreement screen becomes the back-stack root.
        finish();
    }

    /**
     * Does nothing below API 23; with permission it goes straight to the popup, and otherwise it
     * requests permission with code 1.
     */
    public final void startFingerprintAuth() throws CertificateException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){

            //check Permission ของ fingerprint
            if (ContextCompat.checkSelfPermission(Login.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Login.this, new String[]{Manifest.permission.USE_FINGERPRINT}, 1);
            } else {
                showFingerprintPopup();
            }
        }
    }

    /*
    Task:

       # Log in
       Passing: mobileNumber, pin, device id
       Return: raw response body, or null on failure
    */

    public class LoginTask  extends AsyncTask<String, Void, String> {

        /**
         * Set on each run to either the encrypted or the plain base URL plus the login path.
         */
        public URL url;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {

            // JSONObject.quote escapes and wraps each value, so a number 0812345678 is sent as
            // {"data":{"mobilenumber":"0812345678",...}}.
            String jsonInputString= "{ \"data\":{\"mobilenumber\":" + JSONObject.quote(params[0]) + ",\"pin\":" + JSONObject.quote(params[1]) + ",\"deviceid\":" + JSONObject.quote(params[2]) + "}}";

            HttpsURLConnection myConnection = null;
            try {

                if( AppConfig.encryptionEnabled ) {
                    url = new URL( AppConstants.encryptedBaseUrl.concat(AppConstants.loginPath) );

                    // In encrypted mode the same fields go without the "data" wrapper, are
                    // encrypted as one string and sent as {"input":"<ciphertext>"}, with the
                    // ciphertext inserted as is.
                    String originalInput = "{\"mobilenumber\":" + JSONObject.quote(params[0]) + ",\"pin\":" + JSONObject.quote(params[1]) + ",\"deviceid\":" + JSONObject.quote(params[2]) + "}";
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String encryptedString = cryptoHelper.encrypt( originalInput );
                    jsonInputString = "{\"input\":\"" + encryptedString + "\"}";

                } else {
                    url = new URL( AppConstants.baseUrl.concat(AppConstants.loginPath) );
                }

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                Certificate ca;
                Certificate cafile1;
                Certificate cafile2;
                InputStream caInput = null;
                InputStream caInput2 = null;
                InputStream caInput3 = null;

                // The finally block closes each stream that was opened, even when a later asset
                // fails to open or parse.
                try {
                    caInput = new BufferedInputStream( getAssets().open("rom_production.cer") );
                    ca = cf.generateCertificate(caInput);

                    caInput2 = new BufferedInputStream( getAssets().open("root.cer") );
                    cafile1 = cf.generateCertificate(caInput2);

                    caInput3 = new BufferedInputStream( getAssets().open("intermediate.cer") );
                    cafile2 = cf.generateCertificate(caInput3);

                    // Prints the subject name of the first certificate to standard output.
                    System.out.println("testCert=" + ( (X509Certificate) ca ).getSubjectDN() );
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory store that then holds only the
                // three asset certificates.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", cafile1);
                keyStore.setCertificateEntry("intermediateCert", cafile2);

                // Create a KeyManager from our KeyStore
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);

                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                // The trust manager accepts only chains that lead to the three stored
                // certificates; this context is applied only when certificatePinningEnabled is
                // set.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, tmf.getTrustManagers(), null);

                // The two branches differ only in whether the custom hostnameVerifier is
                // installed; otherwise they send and read the request the same way.
                if( AppConfig.hostnameVerificationEnabled ) {

                    myConnection = (HttpsURLConnection) url.openConnection();
                    if( AppConfig.certificatePinningEnabled ){
                        myConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    // Replaces the default check with hostnameVerifier, which compares the session
                    // against the host name from CryptoHelper.
                    myConnection.setHostnameVerifier(hostnameVerifier);
                    myConnection.setDoOutput(true);
                    myConnection.setRequestMethod("POST");

                    myConnection.setRequestProperty("Content-Type", "application/json");
                    myConnection.setRequestProperty("Accept", "application/json");
                    // Sends whatever token AppConfig.accessToken holds at this point; a successful
                    // login replaces it in onPostExecute.
                    myConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if( AppConfig.certificatePinningEnabled ) {
                        myConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    // The output stream is opened after connect, and writing the body makes this a
                    // POST with the JSON payload.
                    myConnection.connect();

                    //Write
                    OutputStream os = myConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are stripped from the payload before it is written as UTF-8.
                    osw.write( jsonInputString.replace("\n", "") );
                    osw.flush();
                    osw.close();

                    StringBuilder result = new StringBuilder();
                    // Only HTTP 200 is read; each line is appended with "\n", so the result ends
                    // with a newline, and any other status logs the message and returns null.
                    if (myConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseBody = myConnection.getInputStream();

                        // The reader uses the platform default charset, while the request body is
                        // written as UTF-8.
                        InputStreamReader responseBodyReader =
                                new InputStreamReader(responseBody);

                        BufferedReader reader = new BufferedReader(responseBodyReader);
                        String inputLine;

                        while ((inputLine = reader.readLine()) != null) {
                            result.append(inputLine + "\n");
                        }

                        reader.close();

                        return result.toString();

                    } else {
                        Log.e("ROM-SERIVCE", myConnection.getResponseMessage());
                        return null;
                    }
                } else {
                    myConnection = (HttpsURLConnection) url.openConnection();
                    myConnection.setDoOutput(true);

                    myConnection.setRequestMethod("POST");

                    myConnection.setRequestProperty("Content-Type", "application/json");
                    myConnection.setRequestProperty("Accept", "application/json");
                    myConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    // Without pinning the connection keeps the default system trust and the
                    // default hostname check.
                    if( AppConfig.certificatePinningEnabled ) {
                        myConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    myConnection.connect();

                    //Write
                    OutputStream os = myConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write( jsonInputString.replace("\n", "") );
                    osw.flush();
                    osw.close();

                    StringBuilder result = new StringBuilder();
                    if (myConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseBody = myConnection.getInputStream();

                        InputStreamReader responseBodyReader =
                                new InputStreamReader(responseBody);

                        BufferedReader reader = new BufferedReader(responseBodyReader);
                        String inputLine;

                        while ((inputLine = reader.readLine()) != null) {
                            result.append(inputLine + "\n");
                        }

                        reader.close();

                        return result.toString();

                    } else {
                        Log.e("ROM-SERIVCE", myConnection.getResponseMessage());
                        return null;
                    }


                }
            } catch (MalformedURLException e) {
                // Every caught exception only logs, and execution falls through to the final
                // return null, which onPostExecute shows as a general error.
                e.printStackTrace();
                Log.e("ROM-MalformedURL", e.getMessage());
            } catch (IOException e) {
                Log.e("ROM-IOException ", e.getMessage());
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                if (myConnection != null) myConnection.disconnect();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(String result) {

            // Dismissed first, so the progress overlay closes whatever the outcome.
            progressDialog.dismiss();

            // No response body (request failed)
            if (result == null) {
                showErrorDialog(getString(R.string.some_problem));
                return;
            }

            try {
                // Parsed as plain JSON first; in encrypted mode the "output" field is decrypted
                // and its text replaces jsonObject before any status check.
                JSONObject jsonObject = new JSONObject(result);

                if ( AppConfig.encryptionEnabled ) {
                    JSONObject encryptedString = new JSONObject(result);
                    String s = encryptedString.getString("output");
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String decrypted = cryptoHelper.decrypt( s );
                    jsonObject = new JSONObject( decrypted );
                }

                // Only the exact status "success" counts; anything else takes the response-code
                // branch below.
                if( jsonObject.getString("status").equals("success") ) {

                    // The new token replaces the previous one and is sent as the Bearer header on
                    // later requests.
                    AppConfig.accessToken = jsonObject.getString("access_token");

                    String pinText = "";

                    // Fingerprint login leaves the PIN field empty; use the stored PIN instead
                    if( pinInput.getText().toString().equals("")) {
                        String fpVal = PreferenceStore.getString(Login.this, AppConfig.fingerprintPrefKey);
                        String[] fpValArr = fpVal != null ? fpVal.split(",") : new String[0];
                        pinText = fpValArr.length > 1 ? StringCodec.decode(fpValArr[1]) : "";

                    }else
                        pinText = pinInput.getText().toString();

                    AppConfig.pin = pinText;

                    // Offers fingerprint setup only with API 23+, the feature enabled and
                    // permission already granted.
                    if( AppConfig.fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//fingerprint
                        if ( ContextCompat.checkSelfPermission(Login.this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED ) {
                            String[] fpVal = PreferenceStore.getString(Login.this, AppConfig.fingerprintPrefKey).split(",");
                            String fpPin = (fpVal.length > 1) ? fpVal[1] : "";
                            // The stored encoded PIN is compared with the encoding of the typed
                            // PIN; an empty or different value triggers the offer, and a
                            // fingerprint login (empty field, length 0) never does.
                            if((fpPin.equals("") || fpPin.equals(null) || !fpPin.equals(StringCodec.encode(pinInput.getText().toString()))) && pinInput.getText().length() >= 4 ) {
                                showFingerprintSetupFromLogin(Login.this);
                                // Returning here defers navigation to the setup dialog's dismiss
                                // listener, which applies the same routing as below.
                                return;
                            }
                        }
                    }

                    // A status of "N" on either agreement item sends the user to the agreement
                    // screen before any risk warning or Home.
                    if( AppConfig.agreementCode3Item.getStatus().equalsIgnoreCase("N") || AppConfig.agreementCode6Item.getStatus().equalsIgnoreCase("N") ) {
                        goToMultiAgreement(Login.this);
                    } else {

                        // The risk warning is shown only when it is required and not yet
                        // acknowledged; every other case goes to Home.
                        if ( InputValidator.isRiskWarningRequired() ) {
                            if (AppConfig.riskAcknowledged == false) {
                                showRiskWarningDialog(AppConfig.riskWarningMessage);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), Home.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                finish();
                            }
                        } else {
                            Intent intent = new Intent(getApplicationContext(), Home.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                            finish();
                        }
                    }
                } else {
                    // Codes BTWS070 and BTWS034 show the server message and keep the user on this
                    // screen; any other failure code shows a dialog with the exit-app action.
                    String response_code = jsonObject.getString("response_code");
                    if ( response_code.equals("BTWS070") || response_code.equals("BTWS034") ) {
                        showErrorDialog( jsonObject.getString("message") );
                    } else {
                        showActionDialog( jsonObject.getString("message"), MasterActivity.ACTION_EXIT_APP );
                    }
                }
            } catch (JSONException e) {

                e.printStackTrace();
                // Malformed or unexpected JSON, including a missing field, ends in the general
                // error dialog.
                showErrorDialog(getString(R.string.some_problem));
            }
        }
    }

    /**
     * Code 1 comes from the fingerprint permission requests in this class; code 2 leads straight
     * to the setup dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    try {
                        String useTouchIdText = PreferenceStore.getString(Login.this, AppConfig.fingerprintPrefKey);

                        // An empty stored value means no choice has been saved yet, so setup is
                        // offered; otherwise the scan popup is shown.
                        if ( useTouchIdText.equals("") ) {
                            showFingerprintSetupDialog();
                        } else {
                            showFingerprintPopup();
                        }

                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            case 2: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    showFingerprintSetupDialog();
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Ignores the hostname argument and asks the default verifier to match the session against the
     * host name returned by CryptoHelper.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(new CryptoHelper().getHostName(), session);
        }
    };
}
