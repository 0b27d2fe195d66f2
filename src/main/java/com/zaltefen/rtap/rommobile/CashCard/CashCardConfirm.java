/*
 * Confirms a cash-card sale: it shows the recipient number and price passed in from the previous
 * screen, then lets the seller authorize with a typed code of at least four characters or, when
 * enabled and a stored code exists, with a fingerprint. Both paths end the same way: a progress
 * dialog is shown and EpinSellTask runs with the seller number, recipient number, code and price.
 * The fingerprint path first generates an AES key in the Android keystore, initializes a cipher
 * with it and hands that cipher to FingerprintManager; on success the stored code is sent instead
 * of typed input. EpinSellTask posts JSON over HTTPS, optionally encrypted, and onPostExecute
 * either opens the result screen or shows a dialog chosen by response code. The progressDialog
 * field is shared between the click or callback that opens it and onPostExecute, which dismisses
 * it.
 */
package com.zaltefen.rtap.rommobile.CashCard;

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

import unnamed.CryptoHelper;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import unnamed.PreferenceStore;
import unnamed.TextFormatter;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.StringCodec;
import unnamed.InputValidator;

public class CashCardConfirm extends MasterActivity implements View.OnClickListener {
    /**
     * phoneNumber is the recipient number and price the amount, both read from intent extras in
     * onCreate; price must parse as a Double for setupViews.
     */
    public String phoneNumber, price;
    public EditText agentCodeInput;
    public ProgressDialog progressDialog;
    public LinearLayout fingerprintLayout, pinLayout;
    /**
     * Assigned by createKey and loaded again by initCipher, so createKey must run before
     * initCipher or the field is still null there.
     */
    public KeyStore keyStore;
    public Cipher cipher;
    /**
     * Signal for the scan in progress; it is cancelled before a new scan starts, when the PIN
     * button is pressed and in onDestroy, so only the latest scan can deliver callbacks.
     */
    private CancellationSignal fingerprintCancel;

    //Hostname Verifier
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {

            // The hostname argument is not used; the platform default verifier checks the
            // session's certificate against the name that CryptoHelper.getHostName returns.
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper crypt = new CryptoHelper();
            String fingerPrint = crypt.getHostName();
            return hv.verify(fingerPrint, session);
        }
    };

    /**
     * Builds an AES/CBC/PKCS7 cipher and initializes it for encryption with the keystore entry
     * keyStoreAIS that createKey generated. It returns true or throws a RuntimeException and never
     * returns false, so the caller's if goes ahead whenever no exception occurs.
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
            // The keystore has to be loaded, with null parameters for AndroidKeyStore, before
            // getKey can read its entries.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("keyStoreAIS", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Acts only on API 23 and up. Without the permission it requests it with request code 1, and
     * onRequestPermissionsResult calls this method again on grant. With hardware and at least one
     * enrolled finger it generates the key, initializes the cipher and starts listening. With no
     * hardware or no enrolled finger it does nothing, and the layout chosen by the caller stays as
     * it is.
     */
    public final void startFingerprintAuth() throws CertificateException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        1);
            }
            else if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                // createKey also assigns the keyStore field that initCipher reads, so this order
                // is required.
                createKey();
                if (initCipher()) {
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    FingerprintCallback fingerPrintCallback = new FingerprintCallback(this);
                    fingerPrintCallback.authenticate(fingerprintManager, cryptoObject);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        public final Context context;

        public FingerprintCallback(Context con) {
            context = con;
        }

        /**
         * Cancels any earlier scan and stores a new CancellationSignal in the activity field, so
         * the PIN button and onDestroy can stop this scan. The permission check repeats the
         * caller's check and returns without scanning when permission is missing.
         */
        public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
            // Start listening for authentication events
            if (fingerprintCancel != null) fingerprintCancel.cancel();
            fingerprintCancel = new CancellationSignal();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                fingerprintManager.authenticate(cryptoObject, fingerprintCancel, 0 /* flags */, this, null);
        }

        /**
         * When result is true, text is the stored PIN and is sent as the sale code, the same way
         * onClick sends the typed code. When result is false, text is ignored: the header shows
         * the generic failure string and the fingerprint icon is tinted with badge_color, whatever
         * error or help message arrived.
         */
        public void showFingerprintResult(final String text, Boolean result){


            if (result) {
                progressDialog = new ProgressDialog(CashCardConfirm.this, R.style.full_screen_dialog);
                progressDialog.setMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a\u0e01\u0e33\u0e25\u0e31\u0e07\u0e17\u0e33\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23");
                progressDialog.show();
                // Dashes are removed from both numbers before the task runs, since the encrypted
                // request path in EpinSellTask does not strip them again.
                new EpinSellTask().execute(AppConfig.mobileNumber.replace("-", ""), phoneNumber.replace("-", ""), text, price);
            } else {

                ImageView imgFinger = (ImageView) fingerprintLayout.findViewById(R.id.img_fingerprint);
                TextView tvTopic = (TextView) fingerprintLayout.findViewById(R.id.tv_header);

                tvTopic.setText(R.string.finger_print_fails);
                int color = ContextCompat.getColor(context, R.color.badge_color);
                imgFinger.setColorFilter(color);
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, final CharSequence errString) {
            // Cancellation through the CancellationSignal also arrives here, so a scan stopped by
            // the PIN button or onDestroy is treated as a failure on the fingerprint view.
            showFingerprintResult("Fingerprint Authentication error\n" + errString, false);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {

            showFingerprintResult("Fingerprint Authentication help\n" + helpString, false);
        }

        @Override
        public void onAuthenticationFailed() {
            showFingerprintResult(context.getString(R.string.finger_print_fails), false);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // The AuthenticationResult and its crypto object are not used; the PIN decoded from
            // preferences in setupViews is what gets sent.
            showFingerprintResult(AppConfig.fingerprintPin, true);
        }
    }

    /**
     * Obtains the AndroidKeyStore into the keyStore field and generates an AES key under alias
     * keyStoreAIS for CBC mode with PKCS7 padding that requires user authentication. Key
     * generation and keystore load failures are rethrown as RuntimeException.
     */
    public void createKey() throws CertificateException {
        KeyGenerator keyGenerator = null;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        }  catch (Exception e) {
            e.printStackTrace();
        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            keyStore.load(null);
            // The parameter spec is applied only on API 23 and up; every caller in this class
            // reaches this point only on API 23 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGenerator.init(new
                        KeyGenParameterSpec.Builder("keyStoreAIS",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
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
     * Sets fonts, fills in the formatted number and price, wires the confirm and PIN buttons, and
     * chooses the confirm layout. The PIN layout is the default; the fingerprint layout is used
     * only on API 23 and up, with fingerprint enabled and a stored entry whose status is use and
     * whose decoded PIN is non-empty. onPostExecute also calls this after a failed request, which
     * resets the layouts and restarts the scan when those conditions hold.
     */
    public void setupViews() {
        fonts = new TextFormatter(this);

        TextView tvPhoneLabel = (TextView) findViewById(R.id.tv_label_phone_number);
        tvPhoneLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView tvPhone = (TextView) findViewById(R.id.tv_phone_number);
        tvPhone.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvPhone.setText(fonts.formatGroupsOf3(phoneNumber));

        TextView tvPackageNameLabel = (TextView) findViewById(R.id.tv_label_package_name);
        tvPackageNameLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView tvPackageName = (TextView) findViewById(R.id.tv_cash_card_amount);
        tvPackageName.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The pattern groups thousands and shows no decimals, so a price of 1500 displays as 1,500
        // followed by the currency string. A price that is not numeric makes Double.valueOf throw.
        DecimalFormat myFormatter = new DecimalFormat("#,###");
        String sbPrice = myFormatter.format(Double.valueOf(price)) + " " + getResources().getString(R.string.currency_thb);
        tvPackageName.setText(sbPrice);

        TextView tvAgentCode = (TextView) findViewById(R.id.tv_label_agent_code);
        tvAgentCode.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        agentCodeInput = (EditText) findViewById(R.id.edt_agent_code);
        agentCodeInput.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button okBtn = (Button) findViewById(R.id.btn_confirm);
        okBtn.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        okBtn.setOnClickListener(this);

        fingerprintLayout = (LinearLayout) findViewById(R.id.lay_confirm_fingerprint);
        pinLayout = (LinearLayout) findViewById(R.id.lay_confirm_pin);
        fingerprintLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.VISIBLE);

        TextView tvTopic = (TextView) findViewById(R.id.tv_header);
        tvTopic.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button usePinBtn = (Button) findViewById(R.id.btn_use_pin);
        usePinBtn.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        usePinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the running scan before swapping layouts so the fingerprint callback no
                // longer drives the hidden view.
                if (fingerprintCancel != null) fingerprintCancel.cancel();
                fingerprintLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            }
        });

        //Check fingerprint support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppConfig.fingerprintEnabled) {
                // Example: a stored value of use,X splits into status use and encoded PIN X and
                // shows the fingerprint layout; a value without a comma gives an empty PIN and
                // keeps the PIN layout.
                String fpKeyStore = PreferenceStore.getString(this, AppConfig.fingerprintPrefKey);
                // stored as "status,encoded pin"
                String[] fpArray = fpKeyStore.split(",");
                String pin = fpArray.length > 1 ? StringCodec.decode(fpArray[1]) : "";
                if (pin.equals("") || !fpArray[0].equals("use") ) {
                    fingerprintLayout.setVisibility(View.GONE);
                    pinLayout.setVisibility(View.VISIBLE);
                }
                else {
                    fingerprintLayout.setVisibility(View.VISIBLE);
                    pinLayout.setVisibility(View.GONE);
                    // The decoded PIN is kept in AppConfig so that onAuthenticationSucceeded can
                    // send it.
                    AppConfig.fingerprintPin = pin;
                    showFingerprintLayout();
                }
            }
        }
    }

    // start listening for authentication events
    public final void showFingerprintLayout(){
        // Without the permission it requests it and falls back to the PIN layout until
        // onRequestPermissionsResult grants it and switches back; with the permission it shows the
        // fingerprint layout and starts the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        1);
                fingerprintLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            }
            else {
                fingerprintLayout.setVisibility(View.VISIBLE);
                pinLayout.setVisibility(View.GONE);
                try {
                    startFingerprintAuth();
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                //Check network type
                TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // The SIM network operator name decides whether the sale may go ahead. Sellers
                // with pass or special privilege skip this check; everyone else who fails it gets
                // showTransactionDialog instead of a sale.
                String networkOperator = telManager.getNetworkOperatorName();

                boolean isPassPrivilege = AppConfig.passPrivilege || AppConfig.specialPrivilege;

                if(InputValidator.isValidOperator(networkOperator) || isPassPrivilege){
                    // Codes shorter than four characters are rejected locally with the wrong-PIN
                    // dialog, and no request is sent.
                    if (agentCodeInput.getText().length() >= 4) {
                        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                        progressDialog.setMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a\u0e01\u0e33\u0e25\u0e31\u0e07\u0e17\u0e33\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23");
                        progressDialog.show();
                        new EpinSellTask().execute(AppConfig.mobileNumber.replace("-", ""), phoneNumber.replace("-", ""), agentCodeInput.getText().toString(), price);
                    }
                    else{
                        showErrorDialog(getString(R.string.warning_wrong_pin));
                    }
                }
                else {
                    showTransactionDialog();
                }
        }
    }

    /**
     * Takes four strings in this order: seller number, recipient number, PIN and amount.
     * doInBackground returns the response body on HTTP 200, and null on any other status or on any
     * caught exception. onPostExecute runs on the UI thread and turns that result into navigation
     * or a dialog.
     */
    public class EpinSellTask extends AsyncTask<String, Void, String> {
        public URL url;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            String urlParameters;
            try {
                // In the plain form the four fields are nested under a data key.
                urlParameters = new JSONObject().put("data", buildSellData(params[0].replace("-", ""), params[1].replace("-", ""), params[2], params[3])).toString();
                url = new URL(AppConstants.baseUrl.concat(AppConstants.epinSellPath));
                // With encryption on, the URL switches to the encrypted base and the body becomes
                // the four fields without the data wrapper, encrypted by CryptoHelper and placed
                // in an input property. Dashes are not stripped on this path, so it depends on the
                // callers having removed them, as both do.
                if(AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.epinSellPath));
                    urlParameters = buildSellData(params[0], params[1], params[2], params[3]).toString();
                    CryptoHelper crypt = new CryptoHelper();
                    urlParameters = "{\"input\":\"" + crypt.encrypt(urlParameters) + "\"}";
                }
                else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.epinSellPath));
                }

                // Reads three certificates from the app assets into an empty in-memory keystore.
                // That keystore seeds both the trust managers and the key managers of a TLS
                // context, whose socket factory is installed only when sslPinningEnabled is set.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream caInputRoot = null;
                InputStream caInputInter = null;
                Certificate ca ;
                Certificate caRoot;
                Certificate caInter ;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);
                    caInputRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    caRoot = cf.generateCertificate(caInputRoot);
                    caInputInter = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caInter = cf.generateCertificate(caInputInter);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInputRoot != null) caInputRoot.close();
                    if (caInputInter != null) caInputInter.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caRoot);
                keyStore.setCertificateEntry("intermediateCert", caInter);


                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The keystore holds only certificate entries, so the key managers have no private
                // key to offer as a client certificate.
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // When this context's socket factory is used, trust comes only from the three
                // bundled certificates.
                tmf.init(keyStore);

                SSLContext sslContext = null;
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // Both branches send the same request; this branch differs only by installing the
                // custom hostnameVerifier.
                if(AppConfig.hostnameCheckEnabled) {
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    if(AppConfig.sslPinningEnabled) {
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    connection.setHostnameVerifier(hostnameVerifier);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    String authen = "Bearer ".concat(AppConfig.accessToken);
                    connection.setRequestProperty("Authorization", authen);
                    if(AppConfig.sslPinningEnabled) {
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    try {
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    OutputStreamWriter out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    String body = urlParameters.replace("\n", "");
                    out.write(body);
                    out.flush();
                    out.close();

                    StringBuilder sb = new StringBuilder();
                    // Only status 200 counts as success. The body is read line by line and
                    // rejoined with a newline after each line, which the JSONObject parsing in
                    // onPostExecute accepts.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Success
                        InputStreamReader in = new InputStreamReader(connection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        bufferedReader.close();
                        return sb.toString();
                    }
                    else {
                        Log.e("SEND EPIN SELL ", connection.getResponseMessage());
                        return null;
                    }
                    } finally {
                        // disconnect runs in finally, after the return value has been built or an
                        // exception has been thrown.
                        connection.disconnect();
                    }
                }
                else {
                    // Same request without the custom hostname verifier, so the connection keeps
                    // its default hostname check.
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    String authen = "Bearer ".concat(AppConfig.accessToken);
                    connection.setRequestProperty("Authorization", authen);
                    if(AppConfig.sslPinningEnabled) {
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    try {
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    OutputStreamWriter out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    String body = urlParameters.replace("\n", "");
                    out.write(body);
                    out.flush();
                    out.close();

                    StringBuilder sb = new StringBuilder();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Success
                        InputStreamReader in = new InputStreamReader(connection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        bufferedReader.close();
                        return sb.toString();
                    }
                    else {
                        Log.e("SEND EPIN SELL ", connection.getResponseMessage());
                        return null;
                    }
                    } finally {
                        connection.disconnect();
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
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached only after an exception has been caught and printed; null tells
            // onPostExecute to show the generic error.
            return null;
        }

        /**
         * Given the callers' argument order, mobileA is the seller number taken from
         * AppConfig.mobileNumber and mobileB is the recipient number.
         */
        private JSONObject buildSellData(String mobileA, String mobileB, String pin, String amount) throws JSONException {
            JSONObject data = new JSONObject();
            data.put("mobileno_a", mobileA);
            data.put("mobileno_b", mobileB);
            data.put("pin", pin);
            data.put("amount", amount);
            return data;
        }

        @Override
        public void onPostExecute(String result) {

            // A null result means a non-200 status or a caught exception; in that case the dialog
            // is dismissed, the views are rebuilt and a generic error is shown.
            if (result != null) {
                try {
                    JSONObject object = new JSONObject(result);
                    // With encryption on, the response is read as an object whose output property
                    // holds encrypted JSON, and the decrypted object replaces the one parsed just
                    // above.
                    if(AppConfig.encryptionEnabled) {
                        JSONObject jsonObject = new JSONObject(result);
                        String encryptedOutput = jsonObject.getString("output");
                        CryptoHelper crypt = new CryptoHelper();
                        String decrypted = crypt.decrypt(encryptedOutput);
                        object = new JSONObject(decrypted);
                    }

                    // On success the result screen receives the recipient, the price, and the
                    // server's datetime and transactionid; finish closes this confirm screen.
                    if (object.getString("status").equals("success")) {
                        Intent epinResultIntent = new Intent(CashCardConfirm.this, CashCardResult.class);
                        String success = getString(R.string.epin_success);
                        epinResultIntent.putExtra("result", success);
                        epinResultIntent.putExtra("b_number", phoneNumber);
                        epinResultIntent.putExtra("price", price);
                        epinResultIntent.putExtra("transaction_date", object.getString("datetime"));
                        epinResultIntent.putExtra("transactionid", object.getString("transactionid"));
                        epinResultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(epinResultIntent);
                        finish();
                    } else {
                        // Example: response_code BTWS070 or BTWS034 only shows the server message;
                        // BTWS400 shows it with a login action; BTWS137, compared ignoring case,
                        // shows it with an exit-app action; any other code shows it with a
                        // return-home action.
                        String response_code = object.getString("response_code");
                        if (response_code.equals("BTWS070") || response_code.equals("BTWS034")) {
                            showErrorDialog(object.getString("message"));
                        } else if (response_code.equals("BTWS400")) {
                            showActionDialog(object.getString("message"), ACTION_LOGIN);
                        } else if (object.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            showActionDialog(object.getString("message"), ACTION_EXIT_APP);
                        } else {
                            showActionDialog(object.getString("message"), ACTION_BACK_TO_HOME);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing key or a malformed body, including a missing status or
                    // response_code, shows the parse error message; the progress dialog is still
                    // dismissed below.
                    showErrorDialog(e.getMessage());
                }
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                setupViews();
                showErrorDialog(getString(R.string.some_problem));
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_cash_card_confirm);

        // The previous screen must supply the extras b_number and price; if there are no extras at
        // all, the getString call throws.
        Bundle extras = getIntent().getExtras();
        phoneNumber = extras.getString("b_number");
        price = extras.getString("price");
        setActionBarTitle(R.string.main_menu_sell_cash_card);
        initActionBar();
        // setupViews runs after the extras are read because it formats phoneNumber and price.
        setupViews();
    }

    @Override
    public void onDestroy() {
        // Stops any running scan so its callback cannot fire after the activity is gone.
        if (fingerprintCancel != null) fingerprintCancel.cancel();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 comes from the permission requests in startFingerprintAuth and
            // showFingerprintLayout. On grant, the fingerprint layout is shown and the scan
            // starts; on denial or an empty result, whichever layout is showing stays.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        fingerprintLayout.setVisibility(View.VISIBLE);
                        pinLayout.setVisibility(View.GONE);
                        startFingerprintAuth();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
