/*
 * Shows a confirmation screen for sending one amount to each contact in a list, then makes the
 * transfers one at a time over HTTPS. onCreate reads the amount and contacts from the intent, and
 * setupViews fills in the summary and picks PIN entry or fingerprint. Either a typed PIN or, after
 * a fingerprint match, a stored PIN starts a TransferTask for the first contact. Each task's
 * onPostExecute adds a record to transferRecords, advances the shared currentIndex and starts the
 * next task, so contacts are handled strictly in order; after the last one, the records and
 * overall status go to TransferResult. Fingerprint use needs createKey to fill the Android
 * keystore before initCipher reads that key.
 */
package com.zaltefen.rtap.rommobile.Transfer;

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
import java.text.NumberFormat;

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

import unnamed.TransferRecord;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import unnamed.CryptoHelper;
import unnamed.PreferenceStore;
import unnamed.TextFormatter;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.Contact;
import unnamed.CategoryList;
import unnamed.StringCodec;
import unnamed.InputValidator;


public class TransferConfirm extends MasterActivity implements View.OnClickListener{

    /**
     * Amount as received in the extras. It goes through InputValidator.cleanNumber before it is
     * parsed for the total or sent to the server.
     */
    public String transferAmount;
    public EditText agentCodeField;
    /**
     * Recipient list from the intent. Its size is the displayed member count, the multiplier for
     * the total and the index range walked by the transfer chain.
     */
    public CategoryList contacts;
    public LinearLayout fingerprintLayout;
    public LinearLayout pinLayout;
    public TextFormatter fontHelper;
    public ProgressDialog progressDialog;
    public KeyStore keyStore;
    public Cipher cipher;
    /**
     * Signal for the fingerprint listen in progress. authenticate replaces it each time, and it is
     * cancelled when the user switches to PIN or the activity is destroyed.
     */
    private CancellationSignal fingerprintCancel;

    /**
     * Position in contacts of the transfer in progress. It is reset to 0 at each start and
     * advanced in onPostExecute.
     */
    public int currentIndex = 0;
    /**
     * Results gathered per contact. It is recreated at each start and handed to TransferResult
     * when the chain ends.
     */
    public CategoryList transferRecords;

    // Checks the server certificate against the expected host name instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier()
    {
        @Override
        public boolean verify(String s, SSLSession sslSession)
        {
            // The requested host name s is ignored, so a connection passes whenever the session's
            // certificate is valid for that single host, under the platform default verifier's
            // rules.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(new CryptoHelper().getHostName(), sslSession);
        }
    };

    /**
     * Reads the "keyStoreAIS" key and initialises AES/CBC/PKCS7 for encryption. It returns true or
     * throws and never returns false. keyStore must already have been assigned by createKey.
     */
    public boolean initCipher() throws CertificateException {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // AndroidKeyStore takes no stream, but load must still be called before getKey.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore
                    .getKey("keyStoreAIS", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }

    }

    /**
     * Works only on API 23 and above. If the permission is missing, it requests it with code 1 and
     * the answer arrives in onRequestPermissionsResult. Otherwise it starts listening only when
     * fingerprint hardware exists and at least one finger is enrolled; if not, nothing happens and
     * the user can switch with the PIN button.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void startFingerprintAuth() throws CertificateException {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.USE_FINGERPRINT},1);
            } else if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                // A new key is generated under the same alias on every attempt, before the cipher
                // is built from it.
                createKey();
                if (initCipher()) {
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    FingerprintCallback helper = new FingerprintCallback(TransferConfirm.this);
                    helper.authenticate(fingerprintManager, cryptoObject);
                }

            }
        }
    }

    /**
     * Assigns the AndroidKeyStore instance to the keyStore field and generates an AES key for CBC
     * with PKCS7 padding. If getInstance fails, the exception is only printed and keyStore keeps
     * its earlier value.
     */
    @TargetApi(21)
    public void createKey() throws CertificateException {

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            keyStore.load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Requiring user authentication means the key is usable only through the
                // CryptoObject passed to FingerprintManager.authenticate, which ties the cipher to
                // a fingerprint match.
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
                | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Android creates activities through a public no-argument constructor.
     */
    public TransferConfirm() {
    }

    /**
     * Sets fonts and texts, computes the total, wires click listeners and chooses the
     * authentication mode. onPostExecute calls it again after a failed request, which rebinds the
     * listeners and may restart fingerprint listening.
     */
    public final void setupViews() {

        fontHelper = new TextFormatter(this);

        TextView tvAmountLabel = (TextView) findViewById(R.id.tv_label_amount);
        tvAmountLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvTransferAmount = (TextView) findViewById(R.id.tv_transfer_amount);
        tvTransferAmount.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvTransferAmount.setText(transferAmount);

        TextView tvCurrencyUnitLabel = (TextView) findViewById(R.id.tv_label_currency);
        tvCurrencyUnitLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvMemberLabel = (TextView) findViewById(R.id.tv_label_member);
        tvMemberLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvMembers = (TextView) findViewById(R.id.tv_members);
        tvMembers.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvMembers.setText(String.valueOf(contacts.getItems().size()));

        TextView tvPersonUnitLabel = (TextView) findViewById(R.id.tv_person);
        tvPersonUnitLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvTotalAmountLabel = (TextView) findViewById(R.id.tv_label_total_amount);
        tvTotalAmountLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvCurrencyUnit = (TextView) findViewById(R.id.tv_currency);
        tvCurrencyUnit.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvTotalAmount = (TextView) findViewById(R.id.tv_total_amount);
        tvTotalAmount.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Total is the per-person amount times the number of recipients, in int arithmetic. For
        // example, 1500 with 3 contacts gives 4500, which the #,### pattern shows as "4,500". A
        // cleaned amount that is not an integer makes Integer.valueOf throw.
        int amount = Integer.valueOf(InputValidator.cleanNumber(transferAmount)) * contacts.getItems().size();
        NumberFormat formatter = new DecimalFormat("#,###");
        tvTotalAmount.setText(formatter.format(amount));

        TextView tvAgentCodeLabel = (TextView) findViewById(R.id.tv_label_agent_code);
        tvAgentCodeLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        agentCodeField = (EditText) findViewById(R.id.edt_agent_code);
        agentCodeField.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnConfirm.setOnClickListener(this);

        LinearLayout layTransferPeople = (LinearLayout) findViewById(R.id.lay_transfer_people);
        layTransferPeople.setOnClickListener(this);

        fingerprintLayout = (LinearLayout) findViewById(R.id.lay_confirm_fingerprint);
        pinLayout = (LinearLayout) findViewById(R.id.lay_confirm_pin);
        // PIN entry is the default. The saved preference below can switch to fingerprint.
        fingerprintLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.VISIBLE);

        TextView tvFingerprintTopic = (TextView) findViewById(R.id.tv_header);
        tvFingerprintTopic.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button btnUsePin = (Button) findViewById(R.id.btn_use_pin);
        btnUsePin.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnUsePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the listen so a later finger match cannot start transfers after the user
                // has chosen PIN.
                if (fingerprintCancel != null) fingerprintCancel.cancel();
                fingerprintLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            }
        });

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (AppConfig.fingerprintEnabled) {
                // Saved value holds the fingerprint usage flag and the encoded PIN, separated by a comma
                String savedParsData = PreferenceStore.getString(this, AppConfig.fingerprintPrefKey);
                // For example, "use,XYZ" gives the flag "use" and the encoded PIN "XYZ". A value
                // with no comma leaves the encoded PIN empty, and PIN entry stays.
                String []savedPinValues = savedParsData.split(",");
                String savedEncodedPin = savedPinValues.length > 1 ? savedPinValues[1] : "";
                String savedThumbStat = savedPinValues[0];
                String decodedPin = StringCodec.decode(savedEncodedPin);
                // Fingerprint is offered only when the decoded PIN is non-empty and the flag is
                // exactly "use". Every other combination keeps the PIN layout.
                if(!decodedPin.equals("")){
                    if(savedThumbStat.equals("use")){
                        fingerprintLayout.setVisibility(View.VISIBLE);
                        pinLayout.setVisibility(View.GONE);
                        // This stored PIN is what onAuthenticationSucceeded later sends with each
                        // transfer.
                        AppConfig.pinValue = decodedPin;
                        startFingerprintFlow();
                    }else{
                        fingerprintLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    fingerprintLayout.setVisibility(View.GONE);
                    pinLayout.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * On API 23 and above, a missing permission triggers a request with code 1 and falls back to
     * the PIN layout until onRequestPermissionsResult. With the permission, it shows the
     * fingerprint layout and starts authentication, and a CertificateException is only printed.
     */
    public final void startFingerprintFlow() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.USE_FINGERPRINT},1);
                fingerprintLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            }else{
                fingerprintLayout.setVisibility(View.VISIBLE);
                pinLayout.setVisibility(View.GONE);
                try {
                    this.startFingerprintAuth();
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.lay_transfer_people:
                Intent intent = new Intent(this, TransferPeople.class);
                intent.putExtra("amount", transferAmount);
                intent.putExtra("contacts", contacts);
                startActivity(intent);
                break;
            case R.id.btn_confirm:
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // showTransactionDialog appears only when the operator name fails validation and
                // neither AppConfig.isEmulator nor AppConfig.isRooted is set. In every other case
                // the PIN is checked and transfers may start.
                if(!InputValidator.isValidOperator(manager.getNetworkOperatorName()) && !AppConfig.isEmulator && !AppConfig.isRooted){
                    showTransactionDialog();
                }else{
                    // The PIN must have at least 4 characters, with no upper limit. A shorter
                    // entry shows the wrong-PIN warning and sends nothing.
                    if (agentCodeField.getText().length() >= 4) {

                        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                        progressDialog.show();

                        // Shared chain state is reset before the first task. get(0) needs at least
                        // one contact in the list.
                        currentIndex = 0;
                        transferRecords = new CategoryList();
                        Contact contact = (Contact) contacts.getItems().get(currentIndex);
                        String amount = InputValidator.cleanNumber(transferAmount);
                        // The argument order is what doInBackground reads: payer mobile, payee
                        // mobile, PIN, amount, then the contact reference. Dashes are removed from
                        // both numbers.
                        new TransferTask().execute(
                                AppConfig.mobileNumber.replace("-",""),
                                contact.getMobile().replace("-",""),
                                agentCodeField.getText().toString(),
                                amount,
                                contact.getReference()
                        );
                    } else {
                        showErrorDialog(getString(R.string.warning_wrong_pin));
                    }
                }
                break;
        }
    }



    /**
     * The extras must hold "transfer_amount" and "contacts", and both are read before setupViews,
     * which uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_confirm);

        Bundle data = getIntent().getExtras();
        transferAmount = data.getString("transfer_amount");
        contacts = (CategoryList) data.getSerializable("contacts");

        this.setActionBarTitle(R.string.main_menu_transfer);
        this.initActionBar();

        this.setupViews();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending listen so no fingerprint callback reaches a destroyed activity.
        if (fingerprintCancel != null) fingerprintCancel.cancel();
        super.onDestroy();
    }

    /**
     * Both permission requests in this class use code 1. Only a non-empty result whose first entry
     * is granted switches to fingerprint and starts authentication; a denial leaves the screen as
     * it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try{
                        fingerprintLayout.setVisibility(View.VISIBLE);
                        pinLayout.setVisibility(View.GONE);
                        this.startFingerprintAuth();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                return;
            }
        }
    }

    /**
     * Sends one transfer for one contact. The parameters are copied into fields so that
     * onPostExecute can build that contact's record, and it then starts the task for the next
     * contact.
     */
    public class TransferTask extends AsyncTask<String, Void, String> {

        String payeeMobile;
        String amount;
        String recipientRef;
        /**
         * False for the first task. Each later task gets it from the previous one and carries
         * whether any earlier transfer in the chain did not succeed.
         */
        boolean priorFailed;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... strings) {

            try {
                // JSONObject.quote adds quotes and escapes each value. The contact reference,
                // strings[4], is not sent and is kept only for the record.
                String jsonString = "{ \"data\":{" +
                        "\"mobileno_a\":" + JSONObject.quote(strings[0]) + "," +
                        "\"mobileno_b\":" + JSONObject.quote(strings[1]) + "," +
                        "\"pin\":" + JSONObject.quote(strings[2]) + "," +
                        "\"amount\":" + JSONObject.quote(strings[3]) + "}" +
                        "}";

                URL url ;
                // With gateway encryption, the encrypted base URL is used, and the inner object
                // without the "data" wrapper is encrypted by CryptoHelper and sent as the value of
                // "input".
                if(!AppConfig.useGatewayEncryption) {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.transferPath));
                }else{
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.transferPath));
                    String jsonString_org = "{" +
                            "\"mobileno_a\":" + JSONObject.quote(strings[0]) + "," +
                            "\"mobileno_b\":" + JSONObject.quote(strings[1]) + "," +
                            "\"pin\":" + JSONObject.quote(strings[2]) + "," +
                            "\"amount\":" + JSONObject.quote(strings[3]) + "}";

                    CryptoHelper helper = new CryptoHelper();
                    String encryptedBody = helper.encrypt(jsonString_org);
                    jsonString = "{\"input\":\"" + encryptedBody + "\"}";

                }

                payeeMobile = strings[1];
                amount = strings[3];
                recipientRef = strings[4];

                // Parses the three certificates bundled as assets. The finally block closes every
                // stream that was opened, even when parsing fails partway.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream caInput2 = null;
                InputStream caInput3 = null;
                Certificate ca = null;
                Certificate ca2 = null;
                Certificate ca3 = null;

                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);
                    caInput2 = new BufferedInputStream(getAssets().open("root.cer"));
                    ca2 = cf.generateCertificate(caInput2);
                    caInput3 = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    ca3 = cf.generateCertificate(caInput3);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }
                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                // An empty in-memory store that holds only these three certificate entries.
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
                // Trust managers built from this store trust only the three bundled certificates.
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // This context takes effect only when AppConfig.useCustomSslFactory is set.
                // Otherwise the connection uses the platform's default trust.
                context.init(keyManagers, tmf.getTrustManagers(), null);
                HttpsURLConnection urlConnection;

                StringBuilder result = null;
                // The two branches send the same request. The only difference is that this one
                // installs the custom hostnameVerifier.
                if(AppConfig.useSslClient) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if(AppConfig.useCustomSslFactory)
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    urlConnection.setHostnameVerifier(hostnameVerifier);

                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");

                    // AppConfig.accessToken must be non-null, or concat throws before the request
                    // is sent.
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if(AppConfig.useCustomSslFactory)
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are removed before the body is written as UTF-8.
                    wr.write(jsonString.replace("\n", ""));
                    wr.flush();
                    wr.close();

                    //reading data from server
                    int responseCode = -1;
                    String responseMessage = null;

                    result = new StringBuilder();
                    responseCode = urlConnection.getResponseCode();
                    // The body is read only for HTTP 200, with its lines joined by "\n". Any other
                    // code is logged and null is returned, which onPostExecute treats as a general
                    // failure.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(in);
                        try {
                        String line;
                        while ((line = reader.readLine()) != null)
                        result.append(line).append("\n");
                        } finally {
                            reader.close();
                            urlConnection.disconnect();
                        }
                    }else{
                        responseMessage = urlConnection.getResponseMessage();
                        Log.e("GET PROFILE", responseMessage);
                        return null;
                    }
                }else{
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if(AppConfig.useCustomSslFactory)
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    wr.write(jsonString.replace("\n", ""));
                    wr.flush();
                    wr.close();

                    //reading data from server
                    int responseCode = -1;
                    String responseMessage = null;

                    result = new StringBuilder();
                    responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(in);
                        try {
                        String line;
                        while ((line = reader.readLine()) != null)
                            result.append(line).append("\n");
                        } finally {
                            reader.close();
                            urlConnection.disconnect();
                        }
                    }else{
                        responseMessage = urlConnection.getResponseMessage();
                        Log.e("GET PROFILE", responseMessage);
                        return null;
                    }
                }


                // Each checked exception caught below is only printed, and the method then returns
                // null.
                return result.toString();

            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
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

            return null;
        }


        @Override
        public void onPostExecute(String response) {


            // The status stays at not-success unless the server reports "success".
            String status = getString(R.string.transfer_not_success);
            if (response != null) {

                try {
                    TransferRecord transferRecord;
                    JSONObject responseJson = new JSONObject(response);
                    // An encrypted response carries its real JSON in "output", which is decrypted
                    // and parsed again.
                    if(AppConfig.useGatewayEncryption){
                        JSONObject jsonResponse = new JSONObject(response);
                        String encryptedString = jsonResponse.getString("output");
                        CryptoHelper helper = new CryptoHelper();
                        String finalString = helper.decrypt(encryptedString);
                        jsonResponse = new JSONObject(finalString);
                        responseJson = jsonResponse;
                    }

                    if (responseJson.getString("status").equals("success")) {
                        status = getString(R.string.transfer_success);
                    } else {
                        String responseCode = responseJson.getString("response_code");
                        // These two codes stop the whole chain. The message is shown, the progress
                        // dialog is dismissed and the method returns before recording or starting
                        // the next contact, so the screen stays open.
                        if(responseCode.equals("BTWS070") || responseCode.equals("BTWS034")){
                            showErrorDialog(responseJson.getString("message"));

                            if(currentIndex<= 0){
                                currentIndex = contacts.getItems().size() + 1; // fake the minimum size to force it to the end
                            }
                            progressDialog.dismiss();
                            return;
                        }else if(responseCode.equalsIgnoreCase("BTWS400")){
                            showActionDialog(responseJson.getString("message"),ACTION_LOGIN);
                        }else if (responseJson.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            // Returns before recording, so no further contacts are processed.
                            showActionDialog(responseJson.getString("message"),ACTION_EXIT_APP);
                            return;
                        }
                    }

                    // optString gives "" for missing keys, so a record is built even from a
                    // partial response.
                    String recipientStatus = responseJson.optString("status");
                    String recipientResponseMessage = responseJson.optString("message");
                    String recipientTransId = responseJson.optString("transactionid");
                    String recipientDateTime = responseJson.optString("datetime");

                    transferRecord = new TransferRecord(this.payeeMobile, this.recipientRef, this.amount, recipientStatus, recipientDateTime, recipientTransId, recipientResponseMessage);
                    transferRecords.add(transferRecord);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // With 3 contacts, the first result moves the index to 1 and starts the second
                // task. After the third result the index is 3, so the result screen opens.
                currentIndex++;
                if (currentIndex < contacts.getItems().size()) {
                    Contact contact = (Contact) contacts.getItems().get(currentIndex);
                    String amount = InputValidator.cleanNumber(transferAmount);
                    TransferTask nextTask = new TransferTask();
                    // Once any transfer so far has not succeeded, every later task carries
                    // priorFailed as true.
                    nextTask.priorFailed = priorFailed || !status.equals(getString(R.string.transfer_success));
                    nextTask.execute(
                            AppConfig.mobileNumber.replace("-",""),
                            contact.getMobile().replace("-",""),
                            agentCodeField.getText().toString(),
                            amount,
                            contact.getReference()
                    );
                } else {
                    progressDialog.dismiss();
                    // The final status is the last transfer's status unless an earlier one failed.
                    // For example, fail, success, success ends as not-success.
                    if (priorFailed) {
                        status = getString(R.string.transfer_not_success);
                    }
                    Intent intent = new Intent(TransferConfirm.this, TransferResult.class);
                    intent.putExtra("status", status);
                    intent.putExtra("transfer_data", transferRecords);
                    // CLEAR_TOP together with finish removes this screen, so back does not return
                    // to a finished confirmation.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

            } else {
                // A null response ends the chain. Views are rebuilt, which may restart fingerprint
                // listening, and records gathered so far are replaced at the next start.
                progressDialog.dismiss();
                setupViews();
                showErrorDialog(getString(R.string.some_problem));
            }


        }
    }

    /**
     * Turns system fingerprint events into showResult calls. Only a successful match starts
     * transfers, using the PIN stored in AppConfig.pinValue.
     */
    @TargetApi(23)
    public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

        public final Context context;
        public FingerprintCallback(Context context) {
            this.context = context;
        }

        public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
            // Cancelling the earlier signal keeps only one listen active. The new signal goes into
            // the activity field so the PIN button and onDestroy can cancel it.
            if (fingerprintCancel != null) fingerprintCancel.cancel();
            fingerprintCancel = new CancellationSignal();
            // Without the permission it does nothing and no callback arrives.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
            } else {
                // Flags are 0 and the handler is null, so callbacks run on the main thread, where
                // views and dialogs can be touched.
                manager.authenticate(cryptoObject, fingerprintCancel, 0, this, null);
            }
        }



        /**
         * The success path starts the chain the same way as the confirm button, without the
         * operator or length checks.
         */
        public void showResult(final String result, Boolean status) {
            if(status) {
                progressDialog = new ProgressDialog(TransferConfirm.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();

                currentIndex = 0;
                transferRecords = new CategoryList();
                Contact contact = (Contact) contacts.getItems().get(currentIndex);
                String amount = InputValidator.cleanNumber(transferAmount);

                // The PIN is written into the field because onPostExecute reads the PIN for later
                // contacts from agentCodeField.
                agentCodeField.setText(result);
                new TransferTask().execute(
                        AppConfig.mobileNumber.replace("-",""),
                        contact.getMobile().replace("-",""),
                        result,
                        amount,
                        contact.getReference()
                );

            }else{
                // The result text is not shown. The header gets a fixed failure message and the
                // icon is tinted, while listening continues until the system ends it.
                ImageView iconFingerprint = (ImageView) fingerprintLayout.findViewById(R.id.img_fingerprint);
                TextView tvMsg = (TextView) fingerprintLayout.findViewById(R.id.tv_header);
                tvMsg.setText(R.string.finger_print_fails);
                iconFingerprint.setColorFilter(ContextCompat.getColor(context, R.color.badge_color));
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, final CharSequence errString) {
            // Errors, help hints and failed matches all take the failure branch of showResult.
            this.showResult("Fingerprint Authentication error\n" + errString, false);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
            this.showResult("Fingerprint Authentication help\n" + helpString, false);
        }

        @Override
        public void onAuthenticationFailed() {
            this.showResult(this.context.getString(R.string.finger_print_fails), false);
        }

        @Override
        public void onAuthenticationSucceeded(
                FingerprintManager.AuthenticationResult result) {
            // Sends the PIN that setupViews decoded from preferences.
            this.showResult(AppConfig.pinValue, true);
        }

    }
}
