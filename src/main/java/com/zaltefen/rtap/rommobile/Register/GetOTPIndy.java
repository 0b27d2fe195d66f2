/*
 * Lets the user request a one-time password for the stored mobile number, then moves on according
 * to the network and the server's answer. setupLayout runs from onCreate after the content view is
 * set. It shows the number and wires the register button, which either opens
 * RegisterCheckValidation directly or shows progressDialog and starts GetOtpTask. GetOtpTask posts
 * the number as JSON over HTTPS, optionally encrypted through CryptoHelper, with a TLS context
 * built from three certificates bundled in assets, and returns the raw body or null. onPostExecute
 * dismisses the shared progressDialog, decodes the reply, and opens ConfirmOTPIndy on success or
 * shows a dialog otherwise.
 */
package com.zaltefen.rtap.rommobile.Register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CryptoHelper;
import unnamed.TextFormatter;

/**
 *  Page GetOTP
 */

public class GetOTPIndy extends MasterActivity {

    /**
     * Created in setupLayout and supplies the typefaces and number formatting used on this screen.
     */
    public TextFormatter uiHelper;
    /**
     * Assigned in the click handler just before each GetOtpTask starts and dismissed in
     * onPostExecute, so a task must not be started without first assigning it.
     */
    public ProgressDialog progressDialog;


    public final void setupLayout() {

        uiHelper = new TextFormatter(this);

        TextView tvMobile = (TextView) findViewById(R.id.tv_mobile_number);
        tvMobile.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Dashes are stripped first, so a stored 081-234-5678 reaches formatGroupsOf3 as
        // 0812345678.
        String limitedNumber = uiHelper.formatGroupsOf3(AppConfig.mobileNumber.replace("-",""));
        tvMobile.setText(limitedNumber);

        TextView tvLabel = (TextView) findViewById(R.id.tv_label_register);
        tvLabel.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        // check connectivity
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Network state is read once, when the layout is built, and is null when no network is
        // active. Later clicks use this snapshot rather than querying again.
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        Button btnRegister = findViewById(R.id.btn_register);
        btnRegister.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With checkNetwork off, the OTP request is skipped and the user goes straight to
                // the validation screen as an individual registration.
                if (AppConfig.checkNetwork) {
                    // Traced through both branches: a null snapshot returns without doing
                    // anything, a Wi-Fi snapshot opens the validation screen, and any other
                    // network type starts the OTP request. bypassWifiCheck does not change which
                    // of these three outcomes happens.
                    if (AppConfig.bypassWifiCheck || networkInfo == null || (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                        if (networkInfo == null) {
                            return;
                        }

                        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {

                            progressDialog = new ProgressDialog(GetOTPIndy.this, R.style.full_screen_dialog);
                            progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                            progressDialog.show();
                            new GetOtpTask().execute(AppConfig.mobileNumber.replace("-",""));

                        } else {

                            // regis_type "I" tells RegisterCheckValidation that this is the
                            // individual flow, and finish() removes this screen so Back does not
                            // return to it.
                            Intent intent = new Intent(GetOTPIndy.this, RegisterCheckValidation.class);
                            intent.putExtra("regis_type", "I");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                        }
                    } else {

                        progressDialog = new ProgressDialog(GetOTPIndy.this, R.style.full_screen_dialog);
                        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                        progressDialog.show();
                        new GetOtpTask().execute(AppConfig.mobileNumber.replace("-",""));

                    }
                } else
                {

                    Intent intent = new Intent(GetOTPIndy.this, RegisterCheckValidation.class);
                    intent.putExtra("regis_type", "I");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                }

            }
        });

        Button btnClose = findViewById(R.id.btn_close);
        btnClose.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Terminates the whole process rather than just finishing this activity.
                System.exit(0);
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature and fullscreen flags are applied before setContentView, which is the
        // order the window requires for window features.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_get_otpindy);

        setupLayout();

    }

    /**
     * Ignores the hostname argument and instead asks the platform default verifier whether the
     * session matches the host name from CryptoHelper.getHostName(). It is installed on a
     * connection only when AppConfig.verifyHostname is set.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv =
                HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), session);
        }
    };

    /**
     * Runs the OTP request off the UI thread. args[0] must be the dash-free mobile number, and the
     * result is the response body, or null on any failure.
     */
    public class GetOtpTask extends AsyncTask<String, Void, String> {

        public URL url;
        @Override
        public String doInBackground(String... args) {
            // The number is inserted into the JSON as-is, so 0812345678 gives
            // {"data":{"mobile_no":"0812345678"}}.
            String jsonString = "{ \"data\":{\"mobile_no\":\""+args[0]+"\"}}";
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.getOtpPath));
                // In encrypted mode the request goes to encryptedBaseUrl. The body is a bare
                // mobile_no object, encrypted by CryptoHelper and wrapped as an "input" string,
                // and onPostExecute must then expect an "output" field.
                if (AppConfig.encryptPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.getOtpPath));
                    jsonString = "{\"mobile_no\":\""+args[0]+"\"}";
                    jsonString = new CryptoHelper().encrypt(jsonString);
                    jsonString = "{\"input\":\""+jsonString+"\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.getOtpPath));
                }

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream testCAInput = null;
                InputStream caInput = null;
                InputStream interInput = null;
                Certificate testCa;
                Certificate ca;
                Certificate inter;

                try {
                    // Three certificates are read from the app's assets. A missing asset raises
                    // IOException, which skips the request so the task returns null, and the
                    // finally block closes whichever streams were opened.
                    testCAInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCa = cf.generateCertificate(testCAInput);

                    caInput = new BufferedInputStream(getAssets().open("root.cer"));
                    ca = cf.generateCertificate(caInput);

                    interInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    inter = cf.generateCertificate(interInput);

                    System.out.println("testCert=" + ((X509Certificate) testCa).getSubjectDN());
                } finally {
                    if (testCAInput != null) testCAInput.close();
                    if (caInput != null) caInput.close();
                    if (interInput != null) interInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory store, which then holds only the
                // three bundled certificates under fixed aliases.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCa);
                keyStore.setCertificateEntry("rootCert", ca);
                keyStore.setCertificateEntry("intermediateCert", inter);
                final String algorithm = "X509";
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
                // The same store also feeds the key manager factory, with no password; it contains
                // certificate entries only.
                kmf.init(keyStore,null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // Trust decisions for the custom context come solely from the three bundled
                // certificates.
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // This context affects a connection only when its socket factory is replaced
                // below, which happens only when AppConfig.useCustomSocketFactory is true;
                // otherwise the platform's default TLS setup applies.
                context.init(keyManagers, tmf.getTrustManagers(), null);

                // Both branches send the same POST; this one also installs hostnameVerifier on the
                // connection.
                if (AppConfig.verifyHostname) {
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    try {
                    if (AppConfig.useCustomSocketFactory) {
                        final SSLSocketFactory sslSocketFactory = context.getSocketFactory();
                        https.setSSLSocketFactory(sslSocketFactory);
                    }

                    https.setHostnameVerifier(hostnameVerifier);
                    https.setDoOutput(true);
                    https.setRequestMethod("POST");
                    https.setRequestProperty("Content-Type", "application/json");
                    https.setRequestProperty("Accept", "application/json");
                    https.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        final SSLSocketFactory sslSocketFactory = context.getSocketFactory();
                        https.setSSLSocketFactory(sslSocketFactory);
                    }

                    https.connect();

                    OutputStream os = https.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Any newline in the body, such as one inside the encrypted text, is removed
                    // before writing.
                    jsonString = jsonString.replace("\n", "");
                    writer.write(jsonString);
                    writer.flush();
                    writer.close();

                    StringBuilder sb = new StringBuilder();
                    // Only HTTP 200 yields a result. Any other status logs the server's message
                    // and falls through to return null once the finally block disconnects.
                    if (https.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Success
                        InputStreamReader in = new InputStreamReader(https.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String text = "";
                        while ((text = br.readLine()) != null) {
                            // Each line is re-terminated with a newline, so the returned body
                            // always ends with one, which the JSON parsing in onPostExecute
                            // tolerates.
                            sb.append(text + "\n");
                        }
                        br.close();
                        return sb.toString();
                    } else Log.e("ROM-GETOTP", https.getResponseMessage());
                    } finally {
                        https.disconnect();
                    }

                } else {
                    // Sends the same request as above, but leaves the connection's default
                    // hostname verification in place.
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    try {
                    https.setDoOutput(true);
                    https.setRequestMethod("POST");
                    https.setRequestProperty("Content-Type", "application/json");
                    https.setRequestProperty("Accept", "application/json");
                    https.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        final SSLSocketFactory sslSocketFactory = context.getSocketFactory();
                        https.setSSLSocketFactory(sslSocketFactory);
                    }

                    https.connect();

                    OutputStream os = https.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    jsonString = jsonString.replace("\n", "");
                    writer.write(jsonString);
                    writer.flush();
                    writer.close();

                    StringBuilder sb = new StringBuilder();
                    if (https.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Success
                        InputStreamReader in = new InputStreamReader(https.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String text = "";
                        while ((text = br.readLine()) != null) {
                            sb.append(text + "\n");
                        }
                        br.close();
                        return sb.toString();
                    } else Log.e("ROM-GETOTP", https.getResponseMessage());
                    } finally {
                        https.disconnect();
                    }
                }


            }
            catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }catch (CertificateException e) {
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

            // Reached on a non-200 status or after any caught exception, which is only printed;
            // onPostExecute treats null as a generic failure.
            return null;
        }

        @Override
        public void onPostExecute(String content) {
            JSONObject object;
            // The dialog is dismissed first so it closes on every outcome, including null and
            // unparsable replies.
            progressDialog.dismiss();
            if (content == null) {
                showErrorDialog(getString(R.string.some_problem));
                return;
            }
            try {
                object = new JSONObject(content);

                // In encrypted mode the outer reply must be JSON with an "output" string, and the
                // decryption of that string is the real status object.
                if (AppConfig.encryptPayload) {

                        // decrypt content
                        JSONObject outputJson = new JSONObject(content);
                        String output = outputJson.getString("output");

                        String decrypted = new CryptoHelper().decrypt(output);
                        object = new JSONObject(decrypted);
                }

                // check status
                if (object.getString("status").equals("success")) {
                    // Only status "success" moves on to ConfirmOTPIndy, and this screen is
                    // finished so Back does not return here.
                    Intent intent = new Intent(GetOTPIndy.this, ConfirmOTPIndy.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (object.getString("response_code").equalsIgnoreCase("BTWS137")) {
                    // Response code BTWS137 gets a dialog whose action is ACTION_EXIT_APP, and any
                    // other non-success shows the server message in an error dialog. Both paths
                    // read fields that must exist, or a JSONException ends the method.
                    showActionDialog(object.getString("message"), ACTION_EXIT_APP);
                } else  {
                    showErrorDialog(object.getString("message"));
                }

            } catch (JSONException e) {
                // A JSON error is only printed; the progress dialog is already gone and no message
                // is shown to the user.
                e.printStackTrace();
            }

        }
    }
}
