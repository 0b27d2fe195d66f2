/*
 * Activity screen that confirms selling a package to a phone number. It reads the number, package
 * key, name and price from the launching intent and shows them, then takes authorization either as
 * a typed PIN or as a fingerprint that unlocks a PIN stored in preferences. Both paths start
 * SellPackageTask, which builds a JSON body (optionally encrypted through CryptoHelper), posts it
 * over HTTPS and, on the UI thread, opens PackageResult or shows a dialog. The fingerprint chain
 * runs setupViews, showFingerprintLayout, authenticateFingerprint, createFingerprintKey,
 * initCipher and FingerprintCallback.authenticate. The shared fingerprintCancellationSignal is
 * cancelled by a new request, by the "use PIN" button and in onDestroy, and permission request
 * code 1 restarts the chain in onRequestPermissionsResult.
 */
package com.zaltefen.rtap.rommobile.Package;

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
 * The activity itself is the click listener for the confirm button only; the "use PIN" button has
 * its own anonymous listener.
 */
public class PackageConfirm extends MasterActivity implements View.OnClickListener {

    /**
     * Created in setupViews and used for every typeface and for formatting the displayed phone
     * number.
     */
    public TextFormatter viewStyler;
    /**
     * Created just before each SellPackageTask starts, from either the PIN or the fingerprint
     * path, and dismissed in onPostExecute.
     */
    public ProgressDialog progressDialog;

    /**
     * Filled from intent extras in onCreate; phoneNumber is passed through
     * InputValidator.cleanNumber before it is sent, and packagePrice is only forwarded to the
     * result screen as "amount".
     */
    public String phoneNumber;
    public String packageKey;
    public String packageName;
    public String packagePrice;

    /**
     * In every branch of this class exactly one of these two layouts is set visible and the other
     * gone.
     */
    public LinearLayout fingerprintLayout;
    public LinearLayout pinLayout;
    /**
     * Its text is sent as the PIN from onClick and must be at least 4 characters long.
     */
    public EditText agentCodeInput;
    /**
     * Signal of the fingerprint request that is currently pending; null means none has been
     * started or the user switched to PIN entry.
     */
    private CancellationSignal fingerprintCancellationSignal;

    // Checks the server certificate against the expected host instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), session);
        }
    };

    /**
     * Set to the AndroidKeyStore instance by createFingerprintKey, so initCipher can only run
     * after that method.
     */
    public KeyStore keyStore;
    /**
     * AES/CBC/PKCS7 cipher that is wrapped in the CryptoObject handed to the fingerprint request.
     */
    public Cipher cipher;

    /**
     * Either returns true or throws: every failure becomes a RuntimeException, and a
     * CertificateException from loading the key store propagates, so callers see no false result.
     */
    public boolean initCipher() throws CertificateException {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // An AndroidKeyStore is loaded with a null parameter, and this must happen before
            // getKey.
            keyStore.load(null);

            // The alias must match the one used in createFingerprintKey; the key has no password.
            SecretKey key = (SecretKey) keyStore.getKey("keyStoreAIS", null);
            // The key was generated with user authentication required, so this cipher can only be
            // used for encryption after the fingerprint request it is wrapped in succeeds.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_confirm);

        Bundle bundle = getIntent().getExtras();
        phoneNumber = bundle.getString("b_number");
        packageKey = bundle.getString("pack_key");
        packageName = bundle.getString("pack_name");
        packagePrice = bundle.getString("pack_price");

        setActionBarTitle(R.string.main_menu_sell_package);
        initActionBar();
        // Runs after the fields are set because it displays phoneNumber and packageName and may
        // start fingerprint authentication.
        setupViews();
    }

    @Override
    public void onDestroy() {
        // Stops any pending fingerprint request so the sensor is not left listening after the
        // screen is destroyed.
        if (fingerprintCancellationSignal != null) fingerprintCancellationSignal.cancel();
        super.onDestroy();
    }

    /**
     * Does nothing below API 23. Without permission it asks with request code 1 and returns, and
     * onRequestPermissionsResult calls back here once it is granted. With no sensor or no enrolled
     * fingerprints it also returns quietly, leaving the layouts as the caller set them.
     */
    public final void authenticateFingerprint() throws CertificateException {
        FingerprintCallback fingerprintCallback;
        FingerprintManager fingerprintManager;
        KeyguardManager keyguardManager;
        FingerprintManager.CryptoObject cryptoObject;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            int permissionCheck = ContextCompat.checkSelfPermission(PackageConfirm.this,
                    Manifest.permission.USE_FINGERPRINT);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT},
                        1);
            else if (fingerprintManager.isHardwareDetected()) {
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    // A new key is generated under the same alias on every attempt, and this also
                    // sets keyStore, which initCipher needs.
                    createFingerprintKey();
                    if (initCipher()) {
                        cryptoObject = new FingerprintManager.CryptoObject(cipher);
                        fingerprintCallback = new FingerprintCallback(this);
                        fingerprintCallback.authenticate(fingerprintManager, cryptoObject);
                    }
                }

            }
        }

    }

    /**
     * Creates the AES key under alias "keyStoreAIS" that initCipher later reads. Its only caller
     * runs on API 23 and above, which the KeyGenParameterSpec builder requires.
     */
    public void createFingerprintKey() throws CertificateException {

        try {
            // A failure here is only printed, so the load below then runs on whatever keyStore
            // already held.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {

            e.printStackTrace();
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }


        try {
            keyStore.load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Purposes, block mode and padding here must match the transformation requested in
                // initCipher, or cipher.init rejects the key.
                keyGenerator.init(new KeyGenParameterSpec.Builder("keyStoreAIS",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        // Require a user to authenticate with a fingerprint to authorize every use
                        // of the key
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
            }
            // Stores the generated key in the AndroidKeyStore under the alias given above.
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Styles and fills the views and shows PIN entry by default. It switches to fingerprint entry
     * only on API 23 and above, with AppConfig.fingerprintEnabled set and a stored preference of
     * the form "use,<encoded PIN>". onPostExecute calls it again after a failed request, so it can
     * restart fingerprint authentication.
     */
    public final void setupViews() {

        // use typeface
        viewStyler = new TextFormatter(this);

        TextView tvPhoneNumber = (TextView) this.findViewById(R.id.tv_label_phone_number);
        tvPhoneNumber.setTypeface(viewStyler.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        tvPhoneNumber = (TextView) this.findViewById(R.id.tv_phone_number);
        tvPhoneNumber.setTypeface(viewStyler.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The raw number is stored in the field; only the displayed text goes through the
        // formatter.
        tvPhoneNumber.setText(viewStyler.formatGroupsOf3(phoneNumber));

        TextView tvPackageName = (TextView) this.findViewById(R.id.tv_label_package_name);
        tvPackageName.setTypeface(viewStyler.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        tvPackageName = (TextView) this.findViewById(R.id.tv_package_name);
        tvPackageName.setTypeface(viewStyler.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvPackageName.setText(packageName);

        TextView tvAgentCode = (TextView) this.findViewById(R.id.tv_label_agent_code);
        tvAgentCode.setTypeface(viewStyler.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        agentCodeInput = (EditText) this.findViewById(R.id.edt_agent_code);
        agentCodeInput.setTypeface(viewStyler.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button btn_con = (Button) this.findViewById(R.id.btn_confirm);
        btn_con.setTypeface(viewStyler.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Routes the confirm button to this activity's onClick.
        btn_con.setOnClickListener(this);

        fingerprintLayout = (LinearLayout) findViewById(R.id.lay_confirm_fingerprint);
        pinLayout = (LinearLayout) findViewById(R.id.lay_confirm_pin);

        // PIN entry is the default until the fingerprint preference is checked below.
        fingerprintLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.VISIBLE);
        TextView tv_header = (TextView) findViewById(R.id.tv_header);
        tv_header.setTypeface(
                viewStyler.loadTypeface(R.string.DBHelvethaicaMonX_Med));


        Button btn_use_pin = (Button) this.findViewById(R.id.btn_use_pin);
        btn_use_pin.setTypeface(viewStyler.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Cancels the pending fingerprint request and clears the field, so a later authenticate or
        // onDestroy does not cancel the same signal again.
        btn_use_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fingerprintCancellationSignal != null) {
                    fingerprintCancellationSignal.cancel();
                    fingerprintCancellationSignal = null;
                }
                fingerprintLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            }
        });


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppConfig.fingerprintEnabled) {
                String fingerprintPref =
                        PreferenceStore.getString(PackageConfirm.this, AppConfig.fingerprintPrefKey);

                // The preference is split on commas. For example, "use,X" gives pref[0] "use" and
                // a PIN of StringCodec.decode("X"), while a value with no comma gives an empty PIN
                // and keeps PIN entry.
                String[] pref = fingerprintPref.split(",");

                String pin = pref.length > 1 ? StringCodec.decode(pref[1]) : "";
                // Both a non-empty decoded PIN and the "use" flag are required.
                if ((!pin.equals("")) && pref[0].equals("use")) {
                    fingerprintLayout.setVisibility(View.VISIBLE);
                    pinLayout.setVisibility(View.GONE);
                    // Kept in AppConfig so onAuthenticationSucceeded can send it as the PIN.
                    AppConfig.fingerprintPin = pin;
                    showFingerprintLayout();
                } else {
                    fingerprintLayout.setVisibility(View.GONE);
                    pinLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Without permission it requests it (code 1) and falls back to PIN entry;
     * onRequestPermissionsResult switches back to fingerprint entry if the user grants it. A
     * CertificateException from authentication is only printed, and the fingerprint layout stays
     * visible.
     */
    public final void showFingerprintLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(PackageConfirm.this,
                    Manifest.permission.USE_FINGERPRINT);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PackageConfirm.this,
                        new String[]{Manifest.permission.USE_FINGERPRINT}, 1);
                fingerprintLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            } else {
                fingerprintLayout.setVisibility(View.VISIBLE);
                pinLayout.setVisibility(View.GONE);
                try {
                    authenticateFingerprint();
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Inner (non-static) class so it can reach the activity's cancellation signal, progress
     * dialog, layouts and package fields.
     */
    @TargetApi(23)
    public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        public final Context context;


        public FingerprintCallback(Context context) {
            this.context = context;
        }


        public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

            // Only one request stays outstanding; the new signal is stored so the "use PIN" button
            // and onDestroy can cancel it.
            if (fingerprintCancellationSignal != null) fingerprintCancellationSignal.cancel();
            CancellationSignal cancellationSignal = new CancellationSignal();
            fingerprintCancellationSignal = cancellationSignal;

            int permissionCheck = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.USE_FINGERPRINT);
            // If the permission is missing the request is never started, yet the new signal stays
            // stored.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) return;

            // With flags 0 and a null handler, the framework delivers these callbacks on the main
            // looper.
            manager.authenticate(cryptoObject, cancellationSignal,
                    0 /* flags */, this, null);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Errors, including the cancellation caused by CancellationSignal.cancel, take the
            // failure display branch.
            showResult("Fingerprint Authentication error\n" + errString, false);
        }

        @Override
        public void onAuthenticationFailed() {
            // Each rejected finger only updates the failure display; the request keeps running
            // until it succeeds, errors or is cancelled.
            showResult(context.getString(R.string.finger_print_fails), false);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Help hints are treated like failures, so the help text itself is never shown.
            showResult("Fingerprint Authentication help\n" + helpString, false);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // The stored PIN is passed as the message, and the success branch of showResult sends
            // it as the PIN parameter.
            showResult(AppConfig.fingerprintPin, true);
        }

        /**
         * On success, message must be the PIN. On failure, message is ignored: the header gets a
         * fixed string and the fingerprint image is tinted.
         */
        public void showResult(String message, Boolean success) {
            if (success) {

                progressDialog = new ProgressDialog(PackageConfirm.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();
                // Argument order must match doInBackground: param[0] becomes mobileno_a, param[1]
                // mobileno_b, param[2] the PIN and param[3] package_key.
                new SellPackageTask().execute(
                        AppConfig.mobileNumber.replace("-", ""),
                        InputValidator.cleanNumber(phoneNumber),
                        message,
                        packageKey);
            } else {
                ImageView imageView =
                        (ImageView) fingerprintLayout.findViewById(R.id.img_fingerprint);
                TextView tv_header = (TextView) fingerprintLayout.findViewById(R.id.tv_header);
                tv_header.setText(R.string.finger_print_fails);
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.badge_color));
            }
        }

    }


    /**
     * Posts the sale on a background thread and returns the response body, or null for any non-200
     * status or caught exception; onPostExecute then handles either case on the UI thread.
     */
    public class SellPackageTask extends AsyncTask<String, Void, String> {
        public URL url;

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(String... param) {

            // Values are escaped and wrapped in quotes by JSONObject.quote. For example, "12-34"
            // becomes "\"1234\"" once the dashes are removed.
            String data = "{ \"data\":" +
                    "{\"mobileno_a\":" + JSONObject.quote(param[0].replace("-", "")) + "," +
                    "\"mobileno_b\":" + JSONObject.quote(param[1].replace("-", "")) + "," +
                    "\"pin\":" + JSONObject.quote(param[2]) + "," +
                    "\"package_key\":" + JSONObject.quote(param[3]) + "}}";

            try {
                // This URL is replaced in both branches below.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.sellPackagePath));

                // In encrypted mode, only the inner object (without the "data" wrapper) is
                // encrypted, and it is sent to the encrypted base URL as {"input": cipherText}.
                // cipherText is inserted unquoted, so it must contain no quote or backslash
                // characters.
                if (AppConfig.useEncryptedPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.sellPackagePath));
                    String plainText = "{\"mobileno_a\":" + JSONObject.quote(param[0].replace("-", "")) + "," +
                            "\"mobileno_b\":" + JSONObject.quote(param[1].replace("-", "")) + "," +
                            "\"pin\":" + JSONObject.quote(param[2]) + "," +
                            "\"package_key\":" + JSONObject.quote(param[3]) + "}";

                    CryptoHelper crypto = new CryptoHelper();
                    String cipherText = crypto.encrypt(plainText);

                    data = "{\"input\":\"" + cipherText + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.sellPackagePath));
                }

                // All three certificates are read from the app assets; a missing asset throws
                // IOException, which is caught below, and null is returned.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream caInput2 = null;
                InputStream caInput3 = null;
                Certificate ca;
                Certificate cab;
                Certificate cat;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);

                    caInput2 = new BufferedInputStream(getAssets().open("root.cer"));
                    cab = cf.generateCertificate(caInput2);

                    caInput3 = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    cat = cf.generateCertificate(caInput3);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }

                // In-memory store with no backing file, holding only the three certificate entries
                // below.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);

                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", cab);
                keyStore.setCertificateEntry("intermediateCert", cat);


                // The key managers come from the same certificate-only store, with a null
                // password.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] km = kmf.getKeyManagers();

                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust managers use the three bundled certificates as their only anchors.
                // This context is applied only when AppConfig.useClientCertificate is set.
                trustManagerFactory.init(keyStore);

                SSLContext context = SSLContext.getInstance("TLS");
                context.init(km, trustManagerFactory.getTrustManagers(), null);
                HttpsURLConnection urlConnection;
                // Both branches set the same method and headers; only the first also installs
                // hostnameVerifier. The cast requires the configured URL to use https.
                if (AppConfig.useHttpsConnection) {

                    urlConnection = (HttpsURLConnection) url.openConnection();

                    if (AppConfig.useClientCertificate) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);


                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(
                            AppConfig.accessToken));
                    if (AppConfig.useClientCertificate) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                } else {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(
                            AppConfig.accessToken));
                    if (AppConfig.useClientCertificate) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                }

                // Opens the connection after every request property is set, since headers cannot
                // be changed once it is connected.
                urlConnection.connect();

                try {
                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    // Newlines are stripped from the body before it is written as UTF-8.
                    data = data.replace("\n", "");
                    writer.write(data);
                    writer.flush();
                    writer.close();
                    StringBuilder builder = new StringBuilder();
                    // Only HTTP 200 yields a body; any other status logs the response message and
                    // falls through to the null return.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader reader = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader buffreader = new BufferedReader(reader);
                        String line;
                        while ((line = buffreader.readLine()) != null) {
                            // A "\n" is appended after every line, so the result always ends with
                            // a newline when the body is not empty.
                            builder.append(line + "\n");
                        }
                        buffreader.close();
                        return builder.toString();
                    } else {
                        Log.e("SELL PACKAGE", urlConnection.getResponseMessage());
                    }
                } finally {
                    // Runs after the return above as well, so the connection is released on every
                    // path.
                    urlConnection.disconnect();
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
            }

            // Null tells onPostExecute that the request failed.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // An encrypted reply is expected as {"output": ciphertext}, and the decrypted
                    // text replaces json as the object read below.
                    if (AppConfig.useEncryptedPayload) {
                        json = new JSONObject(result);
                        String output = json.getString("output");

                        CryptoHelper cryptoHelper = new CryptoHelper();
                        String decryptedData = cryptoHelper.decrypt(output);
                        json = new JSONObject(decryptedData);
                    }
                    // Success requires status "success"; the datetime and transactionid keys must
                    // then exist, or a JSONException is thrown before the result screen starts.
                    if (json.getString("status").equals("success")) {

                        String resultMessage = getString(R.string.payment_success_new);

                        Intent intent = new Intent(PackageConfirm.this,
                                PackageResult.class);
                        intent.putExtra("result", resultMessage);
                        intent.putExtra("b_number", phoneNumber);
                        intent.putExtra("amount", packagePrice);
                        intent.putExtra("trans_date", json.getString("datetime"));
                        intent.putExtra("trans_id", json.getString("transactionid"));
                        // CLEAR_TOP removes activities above an existing PackageResult in the
                        // task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        // Finishing keeps the user from returning to this confirmation after a
                        // completed sale.
                        finish();
                    } else {

                        // Two codes show a plain error dialog, one sends the user to login, one
                        // (matched case-insensitively) exits the app, and every other code goes
                        // back to home, each showing the server's message.
                        String responseCode = json.getString("response_code");
                        if (responseCode.equals("BTWS070") || responseCode.equals("BTWS034")) {
                            showErrorDialog(json.getString("message"));
                        } else if (responseCode.equals("BTWS400")) {
                            showActionDialog(json.getString("message"), ACTION_LOGIN);
                        } else if (json.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            showActionDialog(json.getString("message"), ACTION_EXIT_APP);
                        } else {
                            showActionDialog(json.getString("message"), ACTION_BACK_TO_HOME);
                        }
                    }
                } catch (JSONException e) {
                    // Bad JSON, a missing key or a failed decryption path that yields non-JSON all
                    // show the exception message.
                    e.printStackTrace();
                    showErrorDialog(e.getMessage());
                }

                // Dismissed after either branch, including after finish on success.
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                setupViews();
                showErrorDialog(getString(R.string.some_problem));
            }
        }
    }

    @Override
    public void onClick(View v) {

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String opName = telephonyManager.getNetworkOperatorName();

        if (!InputValidator.isValidOperator(opName)
                && !AppConfig.skipOperatorCheck
                && !AppConfig.skipSellCheck) {

            showTransactionDialog();
        } else {

            if (agentCodeInput.getText().length() >= 4) {
                progressDialog = new ProgressDialog(PackageConfirm.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();
                new SellPackageTask()
                        .execute(AppConfig.mobileNumber.replace("-", ""),
                                InputValidator.cleanNumber(phoneNumber).replace("-", ""),
                                agentCodeInput.getText().toString(),
                                packageKey);

            } else {
                showErrorDialog(getString(R.string.warning_wrong_pin));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        fingerprintLayout.setVisibility(View.VISIBLE);
                        pinLayout.setVisibility(View.GONE);
                        authenticateFingerprint();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }
                return;
            }

        }
    }
}
