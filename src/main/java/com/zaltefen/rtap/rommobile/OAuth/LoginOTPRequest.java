/*
 * Runs a phone-number login screen that asks a server to send a one-time password and then opens
 * the OTP confirmation screen. A button click checks the typed number, shows a progress dialog and
 * starts a background task. The task builds a JSON body, which is encrypted when
 * AppConfig.useEncryption is set, and POSTs it over HTTPS with a bearer token. It uses a TLS
 * context built from three certificates bundled in the app's assets. On the UI thread the reply is
 * parsed, decrypted when needed, and either leads to LoginConfirmOTP or is shown in a dialog.
 */
package com.zaltefen.rtap.rommobile.OAuth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.ContactNumberWatcher;
import unnamed.CryptoHelper;
import unnamed.TextFormatter;

public class LoginOTPRequest extends MasterActivity {
    public TextView registerLabel;
    public EditText phoneNumberInput;
    public Button requestOtpButton;
    public TextFormatter fontManager;
    /**
     * Shared by the click handler, which creates and shows it, and OtpRequestTask.onPostExecute,
     * which dismisses it; each valid click replaces it with a new dialog.
     */
    public ProgressDialog progressDialog;

    // Verifies the session against the app's fixed host instead of the requested one
    public HostnameVerifier sslHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The hostname argument is not used: the platform's default verifier checks the
            // session's certificate against CryptoHelper's host name, so any requested host passes
            // only when the server certificate matches that one name.
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), session);
        }
    };

    public final void setupViews() {
        fontManager = new TextFormatter(LoginOTPRequest.this);

        registerLabel = (TextView) findViewById(R.id.tv_label_register);
        registerLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        phoneNumberInput = (EditText) findViewById(R.id.edt_phone_number);
        phoneNumberInput.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        // The watcher reformats the field as the user types; the length check and the dash
        // stripping in the click handler both work on the text as it looks after that formatting.
        phoneNumberInput.addTextChangedListener(new ContactNumberWatcher(phoneNumberInput));

        requestOtpButton = (Button) findViewById(R.id.btn_reg_otp);
        requestOtpButton.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        requestOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length counts dashes, so "081-234-5678" is 12 characters and passes, while
                // the number actually sent has them removed ("0812345678").
                if (phoneNumberInput.getText().length() >= 12) {
                    progressDialog = new ProgressDialog(LoginOTPRequest.this, R.style.full_screen_dialog);
                    progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                    progressDialog.show();
                    OtpRequestTask otpRequestTask = new OtpRequestTask();
                    // The progress dialog is shown before the task starts so that onPostExecute
                    // always finds a dialog to dismiss.
                    otpRequestTask.execute(phoneNumberInput.getText().toString().replace("-", ""));
                } else showErrorDialog(getString(R.string.phone_number_invalid));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and flags are set before setContentView, as Android requires feature
        // requests to come before content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login_otprequest);
        // Runs after setContentView because the findViewById calls need the inflated layout.
        setupViews();
    }

    /**
     * This is an inner, non-static class so the task can reach the activity's assets, dialogs and
     * fields; the single argument is the phone number without dashes.
     */
    public class OtpRequestTask extends AsyncTask<String, Void, String> {
        public URL requestUrl;

        @Override
        public String doInBackground(String... args) {
            // JSONObject.quote escapes the number, so "0812345678" gives
            // {"data":{"mobile_no":"0812345678"}} for the plain endpoint.
            String body = "{ \"data\":{\"mobile_no\":" + JSONObject.quote(args[0]) + "}}";

            HttpsURLConnection urlConnection = null;
            try {
                requestUrl = new URL(AppConstants.baseUrl.concat(AppConstants.otpWifiPath));

                if (AppConfig.useEncryption) {
                    // In encrypted mode the URL base changes but the path stays otpWifiPath, and
                    // the body becomes {"input":"<ciphertext of {\"mobile_no\":...}>"} with no
                    // "data" wrapper.
                    requestUrl = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.otpWifiPath));
                    String realBody = "{\"mobile_no\":" + JSONObject.quote(args[0]) + "}";
                    Log.d("OTP", realBody);
                    body = "{\"input\":\"" + new CryptoHelper().encrypt(realBody) + "\"}";
                } else requestUrl = new URL(AppConstants.baseUrl.concat(AppConstants.otpWifiPath));

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream testIn = null;
                InputStream caInput = null;
                InputStream interIn = null;
                Certificate testCert;
                Certificate ca;
                Certificate inter;
                try {
                    // If any of the three asset files is missing or unreadable, the IOException or
                    // CertificateException reaches the outer catches and the task returns null.
                    testIn = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(testIn);

                    caInput = new BufferedInputStream(getAssets().open("root.cer"));
                    ca = cf.generateCertificate(caInput);

                    interIn = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    inter = cf.generateCertificate(interIn);
                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                } finally {
                    if (testIn != null) testIn.close();
                    if (caInput != null) caInput.close();
                    if (interIn != null) interIn.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory store, which must happen before
                // certificate entries can be added.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", ca);
                keyStore.setCertificateEntry("intermediateCert", inter);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store holds only certificate entries and no private keys, so these key
                // managers give the client no key to present.
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The trust managers accept only chains that lead to one of the three bundled
                // certificates, but the connection uses them only if useSslSocketFactory is set.
                tmf.init(keyStore);


                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, tmf.getTrustManagers(), null);

                // The two branches send the same request; only this branch installs the fixed-host
                // verifier, while the other keeps the connection's default hostname check.
                if (AppConfig.useCustomSsl) {
                    urlConnection = (HttpsURLConnection) requestUrl.openConnection();

                    if (AppConfig.useSslSocketFactory)
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    urlConnection.setHostnameVerifier(sslHostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslSocketFactory)
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    urlConnection.connect();

                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter out = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    // Removes line breaks from the body before writing, so it goes out as a single
                    // line.
                    body = body.replace("\n", "");
                    out.write(body);
                    out.flush();
                    out.close();

                    StringBuilder response = new StringBuilder();
                    // Any status other than 200 logs the reason and returns null, which
                    // onPostExecute shows as a generic error.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader rd = new BufferedReader(in);
                        String line;
                        while ((line = rd.readLine()) != null)
                            response.append(line + "\n");
                        rd.close();
                        return response.toString();
                    } else {
                        Log.e("GET PROFILE", urlConnection.getResponseMessage());
                        return null;
                    }
                } else {
                    urlConnection = (HttpsURLConnection) requestUrl.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslSocketFactory)
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    urlConnection.connect();

                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter out = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    body = body.replace("\n", "");
                    out.write(body);
                    out.flush();
                    out.close();

                    StringBuilder response = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader rd = new BufferedReader(in);
                        String line;
                        while ((line = rd.readLine()) != null)
                            response.append(line + "\n");
                        rd.close();
                        return response.toString();
                    } else {
                        Log.e("GetOTPLogin", urlConnection.getResponseMessage());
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
                // This runs after the return statements as well, so the connection is released on
                // success, on a non-200 reply and on exceptions.
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Reached only when one of the caught exceptions occurred, so every failure ends as a
            // null result.
            return null;
        }

        @Override
        public void onPostExecute(String res) {
            // Runs on the UI thread after doInBackground; the dialog is dismissed first so that
            // every outcome below leaves the screen usable.
            progressDialog.dismiss();
            if (res != null) {

                try {
                    JSONObject root = new JSONObject(res);
                    if (AppConfig.useEncryption) {
                        // In encrypted mode the outer reply must hold an "output" string whose
                        // decrypted text is itself the JSON that carries status and messages.
                        String output = new JSONObject(res).getString("output");
                        String rawJsonOutput = new CryptoHelper().decrypt(output);
                        Log.d("OTP", rawJsonOutput);
                        root = new JSONObject(rawJsonOutput);
                    }
                    String status = root.getString("status");

                    if (status.equals("success")) {
                        Intent i = new Intent(LoginOTPRequest.this, LoginConfirmOTP.class);
                        // The stored number comes from the field again with dashes stripped,
                        // matching what was sent, so the confirmation screen can read it from
                        // AppConfig.
                        AppConfig.mobileNumber = phoneNumberInput.getText().toString().replace("-", "");
                        // finish removes this screen from the back stack, so going back from
                        // LoginConfirmOTP does not return here.
                        finish();
                        startActivity(i);
                    } else
                        showActionDialog(root.getString("message") + "\n" + root.getString("response_code") + ":" + root.getString("response_message"), ACTION_DISMISS);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDialog("ไม่สามารถทำรายการได้ กรุณาลองใหม่อีกครั้ง");
                }
            } else showErrorDialog("ไม่สามารถทำรายการได้ กรุณาลองใหม่อีกครั้ง");
        }
    }
}
