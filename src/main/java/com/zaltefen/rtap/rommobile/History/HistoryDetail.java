/*
 * Shows one top-up history entry passed in the launching intent and lets the user reverse it,
 * either with a PIN typed into the agent code field or by fingerprint using a PIN kept in
 * preferences. setupViews fills the labels and wires the two buttons, and onClick moves
 * reverseState between closing, manual reversal and fingerprint reversal, showing or hiding the
 * PIN panel and fingerprint panel to match. The fingerprint path runs prepareFingerprint,
 * startFingerprintAuth, createKey and initCipher, then FingerprintCallback waits for the sensor.
 * Both paths end in ReverseTask, which posts the request over HTTPS on a background thread and, in
 * onPostExecute, opens ReverseResult on success or shows a dialog otherwise.
 */
package com.zaltefen.rtap.rommobile.History;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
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
import java.text.DecimalFormat;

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
import unnamed.HistoryItem;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import unnamed.PreferenceStore;
import unnamed.StringCodec;
import unnamed.TextFormatter;

/**
 * Acts as its own click listener for btn_ok and btn_reverse, so onClick dispatches on the view id;
 * the fields below are shared between the UI callbacks, the inner fingerprint callback and the
 * inner request task.
 */
public class HistoryDetail extends MasterActivity implements View.OnClickListener{

    /**
     * Decides what the OK button does: WILL_CLOSE finishes the screen, WILL_REVERSE sends the
     * typed code, and WILL_REVERSE_WITH_FINGERPRINT waits for the sensor while the OK button
     * offers a switch to manual entry.
     */
    public enum ReverseState {
        WILL_CLOSE, WILL_REVERSE, WILL_REVERSE_WITH_FINGERPRINT
    }


    public TextView reverseText;
    public LinearLayout reverseButton;
    /**
     * Panel holding the code field, shown for manual reversal and hidden while the fingerprint
     * panel is up; the two panels are toggled together throughout the class.
     */
    public LinearLayout reverseLayout;
    public EditText agentCodeInput;
    public Button okButton;

    public TextFormatter fontHelper;
    /**
     * Read from the "history" extra in onCreate and passed on under the same key to ReverseResult
     * after a successful reversal.
     */
    public HistoryItem transaction;
    public ReverseState reverseState;

    public ProgressDialog progressDialog;

    /**
     * Reference number sent as the last request parameter; set once in setupViews and reused by
     * both reversal paths.
     */
    public String shortTransactionId;

    /**
     * Filled by createKey and read again by initCipher, which needs the key generated just before
     * under the same alias.
     */
    public KeyStore keyStore;
    public Cipher cipher;

    //Fingerprint
    public LinearLayout fingerprintLayout;
    /**
     * Set by FingerprintCallback.authenticate; cancelled when the user switches to manual entry
     * and in onDestroy, so a pending scan does not keep running.
     */
    public CancellationSignal fingerprintCancellation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        // Needs the launching intent to carry extras with a serializable HistoryItem under
        // "history"; without any extras getExtras() returns null and this line throws.
        transaction = (HistoryItem) getIntent().getExtras().getSerializable("history");

        setActionBarTitle(R.string.menu_history);
        initActionBar();

        // setupViews reads transaction, so it must run after the intent has been read above.
        setupViews();
    }

    public final void setupViews() {
        fontHelper = new TextFormatter(this);
        // Every screen starts collapsed, with the OK button acting as Close.
        reverseState = ReverseState.WILL_CLOSE;

        TextView tvTopUpLabel = (TextView)findViewById(R.id.tv_label_phone_number);
        tvTopUpLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvTopUp = (TextView)findViewById(R.id.tv_phone_number);
        tvTopUp.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // Dashes are stripped before grouping, so a number such as "081-234-5678" reaches
        // formatGroupsOf3 as "0812345678".
        String formatedTopUpNumber = transaction.getPhoneNumber().replace("-", "");
        formatedTopUpNumber = fontHelper.formatGroupsOf3(formatedTopUpNumber);
        tvTopUp.setText(formatedTopUpNumber);

        TextView tvTopUpAmountLabel = (TextView)findViewById(R.id.tv_label_topup_amount);
        tvTopUpAmountLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvTopUpAmount = (TextView)findViewById(R.id.tv_topup_amount);
        tvTopUpAmount.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The pattern has no required integer digit, so 1234.5 shows as "1,234.50" while 0.5 shows
        // as ".50".
        DecimalFormat formatter = new DecimalFormat("#,###.00");
        String orderTotalStr = formatter.format(Double.valueOf(transaction.getAmount()));
        tvTopUpAmount.setText(orderTotalStr);

        TextView tvTopUpCurrency = (TextView)findViewById(R.id.tv_currency);
        tvTopUpCurrency.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));


        TextView tvTopDateLabel = (TextView)findViewById(R.id.tv_label_transaction_date);
        tvTopDateLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvTopDate = (TextView)findViewById(R.id.tv_transaction_date);
        tvTopDate.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvTopDate.setText(transaction.getDate());

        TextView tvTransactionIdLabel = (TextView)findViewById(R.id.tv_label_transaction_id);
        tvTransactionIdLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvTransactionId = (TextView)findViewById(R.id.tv_transaction_id);
        tvTransactionId.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvTransactionId.setText(transaction.getTransactionId());

        // the reference no for the API call is the last 9 digits of the transaction id
        shortTransactionId = transaction.getTransactionId();
        // Ids shorter than 9 characters are sent whole; for "AB123456789012" (14 characters)
        // substring(5) gives "456789012".
        if (transaction.getTransactionId().length() >= 9) {
            shortTransactionId = transaction.getTransactionId().substring(transaction.getTransactionId().length() - 9);
        }

        TextView tvStatusLabel = (TextView) findViewById(R.id.tv_label_status);
        tvStatusLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvStatus = (TextView) findViewById(R.id.tv_status);
        tvStatus.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvStatus.setText(transaction.getStatus());

        reverseButton = (LinearLayout)findViewById(R.id.btn_reverse);
        reverseText = (TextView)findViewById(R.id.tv_reverse);
        reverseText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Wrapping the label in u tags and passing it through Html.fromHtml underlines the text in
        // the view.
        String orig = "<u>" + getString(R.string.reverse_this_transaction) + "</u>";
        reverseText.setText(Html.fromHtml(orig));
        ImageView iconReverse = (ImageView)findViewById(R.id.ico_reverse);

        //Fingerprint view
        fingerprintLayout = (LinearLayout) findViewById(R.id.lay_fingerprint);
        // Both optional panels start hidden; only a tap on the reverse button opens one of them.
        fingerprintLayout.setVisibility(View.GONE);

        // hide the reverse button for transactions that cannot be reversed
        if (transaction.isReversible()) {
            // Only reversible entries get a click listener; for the others the button is gone, so
            // onClick never receives btn_reverse for them.
            reverseButton.setOnClickListener(this);
        } else {
            reverseButton.setVisibility(View.GONE);
        }

        reverseLayout = (LinearLayout)findViewById(R.id.lin_reverse);
        reverseLayout.setVisibility(View.GONE);

        TextView tvAgentCodeLabel = (TextView)findViewById(R.id.tv_label_agent_code);
        tvAgentCodeLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        agentCodeInput = (EditText)findViewById(R.id.edt_agent_code);
        agentCodeInput.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        okButton = (Button)findViewById(R.id.btn_ok);
        okButton.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView tvTransactionHistoryHeader = (TextView) findViewById(R.id.tv_header);
        tvTransactionHistoryHeader.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button usePinButton = (Button)findViewById(R.id.btn_use_pin);
        usePinButton.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        //hide usePinButton;
        usePinButton.setVisibility(View.GONE);

        if (reverseState == ReverseState.WILL_CLOSE) {
            okButton.setText(R.string.button_close);
        } else if (reverseState == ReverseState.WILL_REVERSE) {
            okButton.setText(R.string.button_confirm);

            if (AppConfig.fingerprintEnabled &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String value = PreferenceStore.getString(this, AppConfig.fingerprintPrefKey);
                String hiddenPin = value.split(",").length > 1 ? StringCodec.decode(value.split(",")[1]) : "";

                if (!hiddenPin.equals("") && value.split(",")[0].equals("use")) {
                    fingerprintLayout.setVisibility(View.VISIBLE);
                    reverseLayout.setVisibility(View.GONE);

                    // set the fingerprint pin here
                    AppConfig.fingerprintPin = hiddenPin;
                    reverseState = ReverseState.WILL_REVERSE_WITH_FINGERPRINT;
                    okButton.setText(R.string.button_use_pin);

                    // setup fingerprint reader here
                    prepareFingerprint();
                } else {
                    fingerprintLayout.setVisibility(View.GONE);
                    reverseLayout.setVisibility(View.VISIBLE);
                    okButton.setText(R.string.button_confirm);
                }
            } else {
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(R.string.button_confirm);
            }
        }

        // Attached whatever the state, since OK also closes the screen in the initial WILL_CLOSE
        // state.
        okButton.setOnClickListener(this);
    }

    /**
     * Asks for USE_FINGERPRINT with request code 1 when it is missing and falls back to the PIN
     * panel until onRequestPermissionsResult reports a grant; with the permission already held it
     * shows the fingerprint panel and starts the scan. Below Android M it does nothing.
     */
    public final void prepareFingerprint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int fingerRes = ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT);
            if (fingerRes != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 1);
                fingerprintLayout.setVisibility(View.GONE);
                reverseLayout.setVisibility(View.VISIBLE);
            } else {
                fingerprintLayout.setVisibility(View.VISIBLE);
                reverseLayout.setVisibility(View.GONE);

               try {
                    startFingerprintAuth();
               } catch (CertificateException e) {
                    e.printStackTrace();
               }
            }
        }
    }

    /**
     * Checks the permission again because it is also reached from onRequestPermissionsResult. On a
     * device without a sensor or without enrolled fingerprints it returns quietly, leaving the
     * panels as they are. Otherwise it generates a key, initialises an AES cipher with it and
     * hands the cipher, wrapped in a CryptoObject, to a new FingerprintCallback so the scan is
     * tied to that key.
     */
    public final void startFingerprintAuth() throws CertificateException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager)
                    getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager)
                    getSystemService(FINGERPRINT_SERVICE);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 1);
            } else {
                //Check whether the device has a fingerprint sensor with enrolled fingerprints//
                if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                    // A new key is generated on every call, just before initCipher reads it back
                    // by alias.
                    createKey();
                    if (initCipher()) {
                        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                        FingerprintCallback helper = new FingerprintCallback(this);
                        helper.authenticate(fingerprintManager, cryptoObject);
                    }
                }
            }
        }
    }

    /**
     * Creates an AES key in AndroidKeyStore under the alias "keyStoreAIS" for encryption and
     * decryption in CBC mode with PKCS7 padding. Failure to obtain the generator or to generate
     * the key is rethrown as RuntimeException.
     */
    public void createKey() throws CertificateException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }


        try {
            // load(null) is the required initialisation of AndroidKeyStore before keys can be
            // generated or read.
            keyStore.load(null);

            // KeyGenParameterSpec needs Android M (version 23)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setUserAuthenticationRequired(true) means a cipher built on this key can only
                // operate after the user authenticates, which is why it travels to the sensor
                // inside the CryptoObject.
                keyGenerator.init(new KeyGenParameterSpec.Builder("keyStoreAIS",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
            }

            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds "AES/CBC/PKCS7Padding", the same block mode and padding the key was created with; a
     * mismatch would make init fail with InvalidKeyException. Any failure is rethrown as
     * RuntimeException rather than returned.
     */
    public boolean initCipher()throws CertificateException {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);

            // The password argument is null because AndroidKeyStore keys carry none; the alias
            // must match the one used in createKey.
            SecretKey key = (SecretKey) keyStore.getKey("keyStoreAIS", null);
            // In ENCRYPT_MODE with no IV given, the cipher picks its own random IV.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;

        } catch (KeyStoreException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }


    /**
     * Receives sensor events from FingerprintManager and funnels all of them into showResult:
     * success starts the reversal, while errors, help hints and failed attempts mark the
     * fingerprint panel as failed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        /**
         * Used for the permission check and resource lookups; the activity passes itself.
         */
        public final Context context;
        public FingerprintCallback(Context context) {
            this.context = context;
        }

        public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
            // A fresh signal per scan, stored in the outer field so onClick and onDestroy can stop
            // this scan.
            CancellationSignal cancellationSignal = new CancellationSignal();
            fingerprintCancellation = cancellationSignal;
            // Initiate biometric authentication

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission no scan starts and none of the callbacks below fire.
                return;
            }

            // Callbacks arrive on this object until the scan ends or the signal is cancelled.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal,
                    0, this, null);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // The platform reports fatal conditions here, including a cancelled scan, and all of
            // them take the failure branch.
            showResult("Fingerprint Authentication error\n" + errString, false);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Hints such as a partial touch are shown the same way as a failed attempt.
            showResult("Fingerprint Authentication help\n" + helpString, false);
        }

        @Override
        public void onAuthenticationFailed() {
            // alert the user that authentication failed
            showResult(context.getString(R.string.finger_print_fails), false);
        }

        @Override
        public void onAuthenticationSucceeded(
                FingerprintManager.AuthenticationResult result) {
            // The PIN loaded from preferences when the fingerprint panel was opened is what gets
            // sent.
            showResult(AppConfig.fingerprintPin, true);
        }

        // On success sends the reverse request with the stored pin, otherwise marks the fingerprint view as failed
        public void showResult(String result, Boolean success) {
            if (success) {
                // Kept in the outer field so ReverseTask.onPostExecute can dismiss it.
                progressDialog = new ProgressDialog(HistoryDetail.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();

                // Same argument order as the manual path: own number without dashes, the
                // transaction's number, the PIN and the short reference.
                new ReverseTask().execute(AppConfig.mobileNumber.replace("-", ""), transaction.getPhoneNumber(), AppConfig.fingerprintPin, shortTransactionId);
            } else {
                ImageView fingIcon = (ImageView)HistoryDetail.this.fingerprintLayout.findViewById(R.id.img_fingerprint);
                TextView tvTitleLabel = (TextView) HistoryDetail.this.fingerprintLayout.findViewById(R.id.tv_header);
                // Only the header text and the icon tint change on failure.
                tvTitleLabel.setText(R.string.finger_print_fails);

                fingIcon.setColorFilter(ContextCompat.getColor(context, R.color.badge_color));
            }
        }
    }



    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Clears the shared AppConfig.selectedHistoryPosition to -1, the same reset done on Close
        // and on a failed reversal.
        AppConfig.selectedHistoryPosition = -1;
    }

    @Override
    public void onDestroy() {
        if (fingerprintCancellation != null) {
            // Stops any pending scan so sensor callbacks do not reach a destroyed activity.
            fingerprintCancellation.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The OK button's action depends on reverseState, and the reverse button moves between the
        // states.
        switch (v.getId()) {
            case R.id.btn_ok:
            {
                if (reverseState == ReverseState.WILL_CLOSE) {
                    AppConfig.selectedHistoryPosition = -1;
                    finish();
                } else if (reverseState == ReverseState.WILL_REVERSE) {
                    // An empty code does nothing: no request and no message.
                    if (agentCodeInput.getText().length() > 0) {
                        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                        progressDialog.show();

                        // The code typed here goes into the PIN slot of the request.
                        new ReverseTask().execute(AppConfig.mobileNumber.replace("-", ""), transaction.getPhoneNumber(), agentCodeInput.getText().toString(), shortTransactionId);
                    }
                } else if (reverseState == ReverseState.WILL_REVERSE_WITH_FINGERPRINT) {

                    // Switching to manual entry cancels the running scan before the PIN panel is
                    // shown.
                    if (fingerprintCancellation != null) {
                        fingerprintCancellation.cancel();
                    }
                    fingerprintLayout.setVisibility(View.GONE);
                    reverseLayout.setVisibility(View.VISIBLE);

                    okButton.setText(R.string.button_confirm);
                    reverseState = ReverseState.WILL_REVERSE;
                }
                break;
            }
            case R.id.btn_reverse:
            {
                // From the closed state this opens reversal; with fingerprint enabled on Android M
                // or later, a stored PIN and the "use" flag, the fingerprint panel replaces the
                // PIN panel.
                if (reverseState == ReverseState.WILL_CLOSE) {
                    reverseLayout.setVisibility(View.VISIBLE);
                    reverseState = ReverseState.WILL_REVERSE;
                    okButton.setText(R.string.button_confirm);

                    if (AppConfig.fingerprintEnabled &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        String value = PreferenceStore.getString(this, AppConfig.fingerprintPrefKey);
                        // The preference holds comma-separated fields: the first must equal "use"
                        // and the second is decoded by StringCodec. A value with no comma splits
                        // into one element, so hiddenPin is "" and the PIN panel stays.
                        String hiddenPin = value.split(",").length > 1 ? StringCodec.decode(value.split(",")[1]) : "";

                        if (!hiddenPin.equals("") && value.split(",")[0].equals("use")) {
                            fingerprintLayout.setVisibility(View.VISIBLE);
                            reverseLayout.setVisibility(View.GONE);

                            // Kept in AppConfig so FingerprintCallback can send it after a
                            // successful scan.
                            AppConfig.fingerprintPin = hiddenPin;

                            reverseState = ReverseState.WILL_REVERSE_WITH_FINGERPRINT;
                            okButton.setText(R.string.button_use_pin);

                            prepareFingerprint();
                        } else {
                            fingerprintLayout.setVisibility(View.GONE);
                            reverseLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        okButton.setVisibility(View.VISIBLE);
                        okButton.setText(R.string.button_confirm);
                    }
                } else if (reverseState ==  ReverseState.WILL_REVERSE) {
                    // Tapping reverse again while the PIN panel is open collapses it and returns
                    // the OK button to Close.
                    reverseLayout.setVisibility(View.GONE);
                    reverseState = ReverseState.WILL_CLOSE;
                    okButton.setText(R.string.button_close);
                } else if (reverseState == ReverseState.WILL_REVERSE_WITH_FINGERPRINT) {
                    // In fingerprint mode this only refreshes the label; switching to manual entry
                    // goes through the OK button.
                    okButton.setText(R.string.button_use_pin);
                }
                break;
            }
        }
    }

    /**
     * Runs the reversal request off the main thread; doInBackground returns the response body or
     * null, and onPostExecute interprets it on the main thread. Parameters in order: own number,
     * transaction number, PIN, reference.
     */
    public class ReverseTask extends AsyncTask<String, Void, String> {
        public URL url;
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... item) {
            // JSONObject.quote escapes each value and adds the surrounding quotes, so
            // quote("0812") gives "\"0812\"" and the body reads
            // {"data":{"mobileno_a":"0812",...}}.
            String jsonToPost = "{ \"data\":{\"mobileno_a\":" + JSONObject.quote(item[0]) + ",\"mobileno_b\":" + JSONObject.quote(item[1]) + ",\"pin\":" + JSONObject.quote(item[2]) + ",\"refno\":" + JSONObject.quote(item[3]) + "}}";
            HttpsURLConnection connection = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.reverseEndPoint));

                // With encryptedPayload the four fields are sent flat, without the data wrapper,
                // encrypted by CryptoHelper and posted to the encrypted base URL under "input".
                // The encrypted text is inserted without escaping, so it must not contain quotes
                // or backslashes.
                if (AppConfig.encryptedPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.reverseEndPoint));
                    String unecryptedPayload = "{" +
                            "\"mobileno_a\":" + JSONObject.quote(item[0]) + "," +
                            "\"mobileno_b\":" + JSONObject.quote(item[1]) + "," +
                            "\"pin\":" + JSONObject.quote(item[2]) + "," +
                            "\"refno\":" + JSONObject.quote(item[3]) +
                            "}";
                    String encrypted = new CryptoHelper().encrypt(unecryptedPayload);
                    jsonToPost = "{" +
                            "\"input\":\"" + encrypted + "\"" +
                            "}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.reverseEndPoint));
            }

            /**
             * Add local cert to trusted store
             */
                CertificateFactory cf = null;

                cf = CertificateFactory.getInstance("X.509");
                InputStream caInput1 = null;
                InputStream caInput2 = null;
                InputStream caInput3 = null;
                Certificate ca1;
                Certificate ca2;
                Certificate ca3;

                try {
                    // Three certificates are read from the app's assets; the finally block closes
                    // whichever streams were opened even if a file is missing or cannot be parsed.
                    caInput1 = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca1 = cf.generateCertificate(caInput1);

                    caInput2 = new BufferedInputStream(getAssets().open("root.cer"));
                    ca2 = cf.generateCertificate(caInput2);

                    caInput3 = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    ca3 = cf.generateCertificate(caInput3);

                    System.out.println("testCert=" + ((X509Certificate) ca1).getSubjectDN());

                } finally {
                    if (caInput1 != null) caInput1.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }




            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = null;

            keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty in-memory keystore that then holds the three
            // certificates under their aliases.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("testCert", ca1);
            keyStore.setCertificateEntry("rootCert", ca2);
            keyStore.setCertificateEntry("intermediateCert", ca3);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(keyStore, null);
            KeyManager[] keyManagers = kmf.getKeyManagers();

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The trust factory is built from this keystore alone, so connections using sslContext
            // check server chains against these three certificates instead of the system set.
            tmf.init(keyStore);

            SSLContext sslContext = null;
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, tmf.getTrustManagers(), null);

            /**
             * End cert handling
             */

            if (AppConfig.sslPinning) {
                // With sslPinning the custom hostnameVerifier is set on the connection; the socket
                // factory is applied only when useSocketFactory is on.
                connection = (HttpsURLConnection) url.openConnection();
                if (AppConfig.useSocketFactory) {
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
                connection.setHostnameVerifier(hostnameVerifier);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // AppConfig.accessToken must be set before this runs; a null token makes concat
                // throw.
                connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                if (AppConfig.useSocketFactory) {
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                }

                connection.connect();

                OutputStream outputStream = connection.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                // Newlines are stripped from the body before it is written as UTF-8.
                outputStreamWriter.write(jsonToPost.replace("\n", ""));
                outputStreamWriter.flush();
                outputStreamWriter.close();

                StringBuilder stringBuilder = new StringBuilder();
                // Only status 200 counts; any other status logs the response message and returns
                // null, which onPostExecute treats as no response.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line gets "\n" back, so the returned text is the body with
                        // normalised line breaks, which JSON parsing ignores.
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                }
                else {
                    Log.e("REVERSE", connection.getResponseMessage());
                    return null;
                }
            } else {

                // Without sslPinning no custom hostname verifier is set, so the connection's
                // default one applies.
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                if (AppConfig.useSocketFactory) {
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                }

                connection.connect();

                OutputStream outputStream = connection.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                outputStreamWriter.write(jsonToPost.replace("\n", ""));
                outputStreamWriter.flush();
                outputStreamWriter.close();

                StringBuilder stringBuilder = new StringBuilder();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                }
                else {
                    Log.e("REVERSE", connection.getResponseMessage());
                    return null;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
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
            if (connection != null) connection.disconnect();
        }

            return null;
        }

        /**
         * A null response skips parsing, but the progress dialog is dismissed either way.
         */
        @Override
        public void onPostExecute(String response) {
            if(response != null) {
                try {
                    // The raw response must be JSON even in encrypted mode; there it carries the
                    // encrypted text under "output", which is decrypted and parsed again.
                    JSONObject jsonObj = new JSONObject(response);

                    if (AppConfig.encryptedPayload) {
                        String encryputedResponse = new JSONObject(response).getString("output");
                        String decryptedResponse = new CryptoHelper().decrypt(encryputedResponse);
                        jsonObj = new JSONObject(decryptedResponse);
                    }

                    // Case-insensitive match on "status"; any other value is handled as a failure.
                    if (jsonObj.getString("status").equalsIgnoreCase("success")) {
                        String message = jsonObj.getString("message");

                        Intent in = new Intent(HistoryDetail.this, ReverseResult.class);
                        in.putExtra("history", transaction);
                        in.putExtra("response", message);
                        // finish() right after starting ReverseResult removes this detail screen
                        // from the back stack.
                        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(in);
                        finish();
                    }
                    else {
                        AppConfig.selectedHistoryPosition = -1;
                        String msg = jsonObj.getString("message");
                        // Falls back to "response_message" when "message" is empty; a missing key
                        // throws JSONException, which is only printed, so no dialog appears.
                        if (msg.equalsIgnoreCase("")) {
                            msg = jsonObj.getString("response_message");
                        }

                        // BTWS137 leads to exiting the app, BTWS400 to logging in again
                        if (jsonObj.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            showActionDialog(msg, ACTION_EXIT_APP);
                        }
                        else if (jsonObj.getString("response_code").equalsIgnoreCase("BTWS400")) {
                            showActionDialog(msg, ACTION_LOGIN);
                        }
                        else {
                            // Any other response code shows a plain error dialog with the message.
                            showErrorDialog(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // progressDialog is assigned just before every execute call, so it is non-null here.
            progressDialog.dismiss();
        }
    }

    /**
     * Ignores the hostname passed in and asks the platform default verifier whether the session's
     * certificate matches the host name returned by CryptoHelper.getHostName().
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), session);

        }
    };

    /**
     * Handles request code 1, the code used by both permission requests above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // On a grant it shows the fingerprint panel again and starts the scan; a
                        // denial leaves the PIN panel that prepareFingerprint made visible.
                        fingerprintLayout.setVisibility(View.VISIBLE);
                        reverseLayout.setVisibility(View.GONE);
                        startFingerprintAuth();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
