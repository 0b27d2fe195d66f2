/*
 * Confirms a mobile top-up: it shows the target number and amount passed in the intent, gets a
 * PIN, and posts the top-up request in the background. The PIN is either typed (at least four
 * characters) or released by fingerprint authentication. createFingerprintKey makes an AES key in
 * the Android keystore, initCipher binds a cipher to it, and FingerprintCallback listens for a
 * finger; on success it submits the PIN kept in AppConfig.fingerprintPin. The activity and its
 * inner classes share the keyStore, cipher, cancellationSignal and progressDialog fields, so
 * createFingerprintKey must run before initCipher. TopupTask sends the JSON request and turns the
 * reply into either the TopupResult screen or a dialog.
 */
package com.zaltefen.rtap.rommobile.Topup;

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
import android.telephony.TelephonyManager;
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

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import unnamed.CryptoHelper;
import unnamed.PreferenceStore;
import unnamed.TextFormatter;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.StringCodec;
import unnamed.InputValidator;

/**
 * Only the confirm button uses this class as its click listener; the use-PIN button has its own
 * anonymous listener set in initViews.
 */
public class TopupConfirm extends MasterActivity implements View.OnClickListener  {
    TextFormatter typefaceHelper;

    EditText agentCodeField;
    LinearLayout pinLayout,fingerprintLayout ;
    /**
     * Filled from the "topup_number" and "face_value" extras; faceValue must be a numeric string
     * because initViews parses it and TopupTask sends it as the amount.
     */
    String phoneNumber = "" ,faceValue = "";
    private ProgressDialog progressDialog;
    /**
     * Assigned in createFingerprintKey and read in initCipher, so initCipher needs
     * createFingerprintKey to have run first.
     */
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Replaced each time authentication starts; cancelled when the activity is destroyed or the
     * user switches to PIN entry.
     */
    private CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_confirm);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, or getExtras returns null and this line throws;
        // a missing key leaves the field null.
        phoneNumber = extras.getString("topup_number", null);
        faceValue = extras.getString("face_value", null);
        setActionBarTitle(R.string.one_2_call_topup);
        initActionBar();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops any fingerprint listening that is still running so the sensor is not held after
        // the screen is gone.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        super.onDestroy();
    }

    private void initViews() {
        typefaceHelper = new TextFormatter(this);

        ((TextView) findViewById(R.id.tv_label_phone_number)).setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        ((TextView) findViewById(R.id.tv_phone_number)).setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        ((TextView) findViewById(R.id.tv_phone_number)).setText(phoneNumber);

        ((TextView) findViewById(R.id.tv_label_choose_amount)).setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        ((TextView) findViewById(R.id.tv_topup_amount)).setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The pattern groups thousands and shows no decimals, e.g. "1500" is shown as "1,500"; a
        // null or non-numeric faceValue makes Double.valueOf throw.
        DecimalFormat formatter = new DecimalFormat("#,###");
        ((TextView) findViewById(R.id.tv_topup_amount)).setText(formatter.format(Double.valueOf(faceValue)));

        ((TextView) findViewById(R.id.tv_currency)).setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        ((TextView) findViewById(R.id.tv_label_agent_code)).setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        agentCodeField = ((EditText) findViewById(R.id.edt_agent_code));
        agentCodeField.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        confirmButton.setOnClickListener(this);

        fingerprintLayout = (LinearLayout) findViewById(R.id.lay_confirm_fingerprint);
        pinLayout = (LinearLayout) findViewById(R.id.lay_confirm_pin);

        // PIN entry is the default; the fingerprint block below may switch to the fingerprint
        // layout.
        fingerprintLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.tv_header)).setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button usePinButton = (Button) findViewById(R.id.btn_use_pin);
        usePinButton.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        usePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops listening for a finger, so a later touch cannot submit the stored PIN
                // while the user types one instead.
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                }
                fingerprintLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            }
        });

        //fingerprint
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppConfig.fingerprintEnabled){
            // The preference is read as "flag,encodedPin": parts[0] must be exactly "use" and
            // parts[1] must decode to a non-empty PIN, otherwise the PIN layout stays visible.
            String fingerprintSetting =  "";
            fingerprintSetting = PreferenceStore.getString(this,AppConfig.fingerprintPrefKey);
            String[] parts = fingerprintSetting.split(",");
            // With no comma there is only one part, so the PIN is empty and the fingerprint path
            // is skipped.
            String pin =  parts.length > 1 ? StringCodec.decode(parts[1]) : "";
            if(!pin.equals("") && parts[0].equals("use") ) {
                fingerprintLayout.setVisibility(View.VISIBLE);
                pinLayout.setVisibility(View.GONE);
                // Kept here so onAuthenticationSucceeded can submit it without the user typing
                // anything.
                AppConfig.fingerprintPin = pin;
                showFingerprintAndAuth();


            }else{
                fingerprintLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showFingerprintAndAuth()  {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 matches the case in onRequestPermissionsResult, which starts
            // authentication once the permission is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                fingerprintLayout.setVisibility(View.VISIBLE);
                pinLayout.setVisibility(View.GONE);
                try {
                    startFingerprintAuth();
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 1);
                fingerprintLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startFingerprintAuth() throws CertificateException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 1);
            } else if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                // Generates a key under the alias on every start, so each attempt uses a newly
                // made key.
                createFingerprintKey();
                // In the code shown, initCipher returns true or throws; it never returns false.
                if (initCipher()) {
                    // Wrapping the cipher ties the authentication to the key that needs the user,
                    // so the framework unlocks that cipher only after a matching finger.
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    FingerprintCallback helper = new FingerprintCallback(this);
                    helper.startAuthentication(fingerprintManager, cryptoObject);
                }
            }
        }
    }

    private boolean initCipher() throws CertificateException {
        try {
            // The transformation must match the CBC mode and PKCS7 padding declared in
            // createFingerprintKey, or cipher.init rejects the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"+ KeyProperties.BLOCK_MODE_CBC + "/"+KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        try {
            // The Android keystore must be loaded before getKey; keyStore is null if
            // createFingerprintKey has not set it.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("keyStoreAIS", null);
            // No IV is passed in encrypt mode, so the cipher makes its own random IV.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            // The RuntimeException is unchecked and passes through callers, which catch only
            // CertificateException.
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        private final Context context;
        public FingerprintCallback(Context context) {
            this.context = context;
        }

        public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
            // Cancelling the previous signal keeps at most one authentication listening; the new
            // signal is the one onDestroy and the use-PIN button cancel.
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
            cancellationSignal = new CancellationSignal();
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }else {
                // Flags are 0 and the handler is null, so the framework sends the callbacks on the
                // main thread, where the UI updates in handleAuthResult can run.
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // The built text is not shown, because the false branch of handleAuthResult sets a
            // fixed failure string.
            String msg= "Fingerprint Authentication error\n"+errString;
            handleAuthResult(msg,false);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Help hints such as a partial touch are shown the same way as a failure, although the
            // sensor keeps listening.
            String msg= "Fingerprint Authentication help\n"+helpString;
            handleAuthResult(msg, false);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // Here the first argument is the stored PIN, not a message, because the true branch
            // sends it as the request PIN.
            String msg= AppConfig.fingerprintPin;
            handleAuthResult(msg, true);
        }

        @Override
        public void onAuthenticationFailed() {
            String msg= context.getString( R.string.finger_print_fails);
            handleAuthResult(msg, false);
        }

        /**
         * The first parameter is used only when status is true; on false only the fixed failure
         * text and icon tint change.
         */
        public void handleAuthResult(String pin , Boolean status){
            if (status){

                progressDialog = new ProgressDialog(TopupConfirm.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();

                TopupTask topupTask = new TopupTask();
                // The array order is caller number, target number, PIN and amount, matching
                // param[0] to param[3] in doInBackground; for example "081-234-5678" becomes
                // "0812345678".
                topupTask.execute( new String[] { AppConfig.mobileNumber.replace("-","") , InputValidator.cleanNumber(phoneNumber) , pin,  faceValue});

            }else{
                // Only the view changes, so a rejected finger leaves authentication running and
                // the user can try again.
                ImageView imagePhone = (ImageView) fingerprintLayout.findViewById(R.id.img_fingerprint);
                ((TextView) fingerprintLayout.findViewById(R.id.tv_header)).setText(R.string.finger_print_fails);
                imagePhone.setColorFilter(ContextCompat.getColor(context, R.color.badge_color));
            }
        }
    }

    public void createFingerprintKey() throws CertificateException {
        try {
            // A failure here is only logged, and keyStore keeps its previous value for the load
            // below.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try {
            keyStore.load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The alias must match the one initCipher reads, and both purposes are declared
                // although only encryption is used.
                keyGenerator.init(new KeyGenParameterSpec.Builder("keyStoreAIS",KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC) // Require the user to authenticate with a fingerprint to authorize every use
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
            }
            // Stores the new key in the Android keystore under the alias and replaces any key with
            // the same name.
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {

            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The network operator name decides whether to send; either config flag lets any
            // operator through, otherwise the transaction dialog is shown and nothing is sent.
            String carrierName = manager.getNetworkOperatorName();
            if(InputValidator.isValidOperator(carrierName) || AppConfig.allowAnyOperator || AppConfig.operatorCheckOverride){
                // Only the length is checked: "123" is rejected and "1234" is sent as typed, with
                // no upper limit and no digit check here.
                if(agentCodeField.getText().length() < 4)
                {
                    showErrorDialog(getString(R.string.warning_wrong_pin));
                }
                else
                {
                    // The dialog is kept in a field because onPostExecute dismisses it after the
                    // task ends.
                    progressDialog = new ProgressDialog(TopupConfirm.this, R.style.full_screen_dialog);
                    progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                    progressDialog.show();

                    TopupTask topupTask = new TopupTask();
                    topupTask.execute(new String[]{AppConfig.mobileNumber.replace("-", ""), InputValidator.cleanNumber(phoneNumber), agentCodeField.getText().toString(), faceValue});
                }
            } else {
                showTransactionDialog();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Case 1 is the request code used by both permission requests in this class.
            case 1: {
                // If response is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        fingerprintLayout.setVisibility(View.VISIBLE);
                        pinLayout.setVisibility(View.GONE);
                        startFingerprintAuth();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A denied or cancelled request leaves the layouts as they were when the request
                // was made, which is PIN entry.
                return;
            }
        }
    }

    /**
     * doInBackground returns the raw reply body, or null on any failure; onPostExecute runs on the
     * UI thread and acts on that string.
     */
    private class TopupTask extends AsyncTask<String, Void, String> {
        private URL url;
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... param) {
            // The body is built by string concatenation, and JSONObject.quote adds quotes and
            // escapes each value, giving for example {"data":{"mobileno_a":"0812345678",...}}.
            String urlParameters = "{ \"data\":{\"mobileno_a\":"+JSONObject.quote(param[0])+",\"mobileno_b\":"+JSONObject.quote(param[1])+",\"pin\":"+JSONObject.quote(param[2])+",\"amount\":"+JSONObject.quote(param[3])+"}}";
            HttpsURLConnection connection = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.topupPath));
                // In encrypted mode a different base URL is used, and the flat object without the
                // "data" wrapper is encrypted and sent as {"input":"..."}; the reply is then
                // expected under "output".
                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.topupPath));
                    urlParameters = "{\"mobileno_a\":" + JSONObject.quote(param[0]) + ",\"mobileno_b\":" + JSONObject.quote(param[1]) + ",\"pin\":" + JSONObject.quote(param[2]) + ",\"amount\":" + JSONObject.quote(param[3]) + "}";
                    urlParameters = "{\"input\":\"" + new CryptoHelper().encrypt(urlParameters) + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.topupPath));
                }

                // Three certificates are read from the app assets; the finally block closes every
                // stream that was opened, even if parsing fails partway.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                android.content.res.AssetManager assetManager = getAssets();

                InputStream caInput1 = null;
                InputStream caInput2 = null;
                InputStream caInput3 = null;
                Certificate ca;
                Certificate ca2;
                Certificate ca3;
                try {
                    caInput1 = new BufferedInputStream(assetManager.open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput1);

                    caInput2 = new BufferedInputStream(assetManager.open("root.cer"));
                    ca2 = cf.generateCertificate(caInput2);

                    caInput3 = new BufferedInputStream(assetManager.open("intermediate.cer"));
                    ca3 = cf.generateCertificate(caInput3);



                    System.out.println("testCert="+((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput1 != null) caInput1.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                // An in-memory keystore holds only these three certificate entries and no private
                // key.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", ca2);
                keyStore.setCertificateEntry("intermediateCert", ca3);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();


                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The trust managers accept exactly the certificates stored in the keystore above.
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // The context's socket factory is used only when useCertificatePinning is set;
                // otherwise the connection keeps the platform's default trust.
                context.init(keyManagers, tmf.getTrustManagers(), null);


                StringBuilder response = new StringBuilder();
                // The two branches differ only in whether the custom hostname verifier is
                // installed; headers, body and reading the reply are the same.
                if (AppConfig.useHostnameVerifier) {
                    connection = (HttpsURLConnection) url.openConnection();

                    if (AppConfig.useCertificatePinning){
                        connection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    connection.setHostnameVerifier(hostnameVerifier);


                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    // AppConfig.accessToken must be non-null, because String.concat throws on a
                    // null argument.
                    connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.useCertificatePinning){
                        connection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    // The body is written after connect, and getResponseCode below waits for the
                    // server's reply.
                    connection.connect();
                    OutputStream os = connection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are removed before sending; the values themselves are already
                    // escaped by JSONObject.quote.
                    osw.write(urlParameters.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    // Only HTTP 200 returns a body; any other status is logged and the method
                    // falls through to return null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                        BufferedReader in = new BufferedReader(isr);

                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            // readLine strips line endings, so each line gets a newline added
                            // back; for a JSON reply this does not change the parsed result.
                            response.append(inputLine + "\n");
                        }
                        in.close();
                        return response.toString();
                    } else {
                        Log.e("TOPUP", connection.getResponseMessage());
                    }
                } else {
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.useCertificatePinning){
                        connection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    connection.connect();
                    OutputStream os = connection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(urlParameters.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    // Same status rule as the branch with the custom verifier: only 200 returns
                    // the body.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                        BufferedReader in = new BufferedReader(isr);

                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine + "\n");
                        }
                        in.close();
                        return response.toString();

                    } else {
                        Log.e("TOPUP", connection.getResponseMessage());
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
            // null tells onPostExecute the request failed, which shows the general error and
            // rebuilds the views.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    // The reply is parsed first as it came; in encrypted mode the "output" string
                    // is decrypted and parsed again to replace it.
                    JSONObject jsonObj = new JSONObject(result);
                    if (AppConfig.encryptionEnabled) {
                        result = new JSONObject(result).getString("output");
                        result = new CryptoHelper().decrypt(result);
                        jsonObj = new JSONObject(result);
                    }
                    
                    // A missing "status", "datetime", "transactionid" or "package_benefit" throws
                    // JSONException, which shows its message in an error dialog.
                    if (jsonObj.getString("status").equals("success")) {

                        String resultMsg = getString(R.string.topup_success);

                        Intent intent = new Intent(TopupConfirm.this, TopupResult.class);

                        intent.putExtra("result", resultMsg);

                        intent.putExtra("b_number", phoneNumber);
                        intent.putExtra("transaction_date", jsonObj.getString("datetime"));
                        intent.putExtra("transaction_id", jsonObj.getString("transactionid"));
                        intent.putExtra("sell_package_benefit", jsonObj.getString("package_benefit"));
                        intent.putExtra("topup_amount",faceValue);

                        // CLEAR_TOP together with finish removes this confirm screen, so Back from
                        // the result screen does not return to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                        finish();
                    } else {
                        // Response codes are mapped to actions: BTWS070 and BTWS034 show the
                        // message, BTWS400 leads to login, BTWS137 (any case) exits the app, and
                        // any other code goes back home.
                        String resonseCode = jsonObj.getString("response_code");
                        if (resonseCode.equals("BTWS070") || resonseCode.equals("BTWS034")) {
                            showErrorDialog(jsonObj.getString("message"));
                        } else if( resonseCode.equals("BTWS400")){
                            showActionDialog(jsonObj.getString("message"), ACTION_LOGIN);
                        } else {
                            if (jsonObj.getString("response_code").equalsIgnoreCase("BTWS137")){
                                showActionDialog(jsonObj.getString("message"), ACTION_EXIT_APP);
                            }else{
                                showActionDialog(jsonObj.getString("message"), ACTION_BACK_TO_HOME);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDialog(e.getMessage());
                }
                // The dialog field was set by whichever path started this task, either the confirm
                // button or fingerprint success.
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                // Rebuilding the views resets to PIN entry, or starts fingerprint authentication
                // again if that setting is on.
                initViews();
                showErrorDialog(getString(R.string.some_problem));
            }
        }
    }

    /**
     * Installed only in the useHostnameVerifier branch of TopupTask; the other branch keeps the
     * connection's default verifier.
     */
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {

        // Checks the server certificate against the configured host name rather than the requested one
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // The host name comes from CryptoHelper on each check, and the platform's default
            // verifier gives the answer.
            CryptoHelper cryptoHelper = new CryptoHelper();
            String expectedHost = cryptoHelper.getHostName();
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(expectedHost, sslSession);
        }
    };
}
