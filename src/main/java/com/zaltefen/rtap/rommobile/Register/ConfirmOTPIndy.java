/*
 * Drives the screen where a user enters an SMS one-time code for an individual registration, sends
 * it to a remote service and can ask for a new code. Button clicks in initViews show a progress
 * dialog and start ConfirmOtpTask or RequestOtpTask, which POST JSON over HTTPS on a background
 * thread and hand the raw body to onPostExecute on the UI thread. Both tasks read shared static
 * settings from AppConfig, which decide the target URL, whether the payload is encrypted with
 * CryptoHelper, and how the TLS connection is set up. Each task dismisses whatever dialog the
 * progressDialog field holds when it finishes.
 */
package com.zaltefen.rtap.rommobile.Register;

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
import unnamed.CryptoHelper;
import unnamed.TextFormatter;

public class ConfirmOTPIndy extends MasterActivity {
    public TextFormatter uiHelper;
    /**
     * Overwritten on every confirm or resend click, so it holds only the most recently created
     * dialog, and a task that finishes later dismisses that one rather than the dialog shown when
     * it started.
     */
    public ProgressDialog progressDialog;

    // Verifies the session against the configured host name instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(new CryptoHelper().getHostName(), session);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView because Android rejects feature
        // requests once content has been set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        //hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_confirm_otpindy);

        // Runs after setContentView so that each findViewById call inside it finds a view from the
        // inflated layout.
        initViews();
    }

    public final void initViews() {
        uiHelper = new TextFormatter(this);
        TextView tv_mobile_number = (TextView) findViewById(R.id.tv_mobile_number);
        tv_mobile_number.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Dashes are removed before formatting, so a stored value such as "081-234-5678" becomes
        // "0812345678" before being passed to formatGroupsOf3.
        tv_mobile_number.setText(uiHelper.formatGroupsOf3(AppConfig.mobileNumber.replace("-", "")));

        TextView tv_enter_pin = (TextView) findViewById(R.id.tv_enter_pin);
        tv_enter_pin.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        final EditText edt_otp = (EditText) findViewById(R.id.edt_otp);
        edt_otp.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        Button btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a code of at least four characters is sent; an empty field gets the
                // wrong_otp message and one to three characters, for example "12", get wrong_otp2.
                if (edt_otp.getText().length() >= 4) {
                    progressDialog = new ProgressDialog(ConfirmOTPIndy.this, R.style.full_screen_dialog);
                    progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                    progressDialog.show();
                    // The entered code is kept in shared static state before the request starts,
                    // so other screens can read it whether or not verification succeeds.
                    AppConfig.otpCode = edt_otp.getText().toString();
                    // Argument order matters: the task reads params[0] as the dash-free mobile
                    // number and params[1] as the code.
                    new ConfirmOtpTask().execute(AppConfig.mobileNumber.replace("-", ""), edt_otp.getText().toString());
                } else {
                    if (edt_otp.getText().length() <= 0)
                        showErrorDialog(getString(R.string.wrong_otp));
                    else
                        showErrorDialog(getString(R.string.wrong_otp2));
                }
            }
        });

        TextView tv_resent_otp = (TextView) findViewById(R.id.tv_resent_otp);
        tv_resent_otp.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_resent_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = new ProgressDialog(ConfirmOTPIndy.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();
                // Resending needs no input check; it sends only the dash-free mobile number and
                // reuses the same progressDialog field.
                new RequestOtpTask().execute(AppConfig.mobileNumber.replace("-", ""));
            }
        });
    }


    /**
     * Sends the mobile number and code to the verify endpoint; doInBackground returns the response
     * body on HTTP 200 and null in every other case, and onPostExecute turns that into navigation
     * or an error dialog.
     */
    public class ConfirmOtpTask extends AsyncTask<String, Void, String> {
        public URL url;

        @Override
        public String doInBackground(String... params) {
            // Plain-mode body built by concatenation, for example params "0812345678" and "1234"
            // give { "data":{"mobile_no":"0812345678","otp":"1234"}}; values are inserted without
            // JSON escaping.
            String requestBody = "{ \"data\":{\"mobile_no\":\"" + params[0] + "\",\"otp\":\"" + params[1] + "\"}}";
            // Records the number being verified in shared state before any network work, so it is
            // set even if the request then fails.
            AppConfig.verifyMobileNo = params[0];
            HttpsURLConnection conn = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.verifyOtpPath));

                // In encrypted mode the URL uses the encrypted base, and the body becomes
                // {"input":"<ciphertext>"} where the ciphertext covers only the inner object,
                // without the "data" wrapper used in plain mode.
                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.verifyOtpPath));

                    String encodeData = "{\"mobile_no\":\"" + params[0] + "\",\"otp\":\"" + params[1] + "\"}";
                    encodeData = new CryptoHelper().encrypt(encodeData);
                    requestBody = "{\"input\":\"" + encodeData + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.verifyOtpPath));
                }
                // Three certificates are read from the app's assets and parsed as X.509; a missing
                // asset surfaces as IOException and a malformed one as CertificateException, both
                // handled by the outer catches.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caInputRoot = null;
                InputStream caInputIntermedial = null;

                Certificate ca;
                Certificate caRoot;
                Certificate caIntermediat;

                // The finally block closes each stream that was opened, even when a later open or
                // parse throws, and leaves unopened ones untouched because they are still null.
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));

                    ca = cf.generateCertificate(caInput);
                    caInputRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    caRoot = cf.generateCertificate(caInputRoot);
                    caInputIntermedial = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caIntermediat = cf.generateCertificate(caInputIntermedial);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInputRoot != null) caInputRoot.close();
                    if (caInputIntermedial != null) caInputIntermedial.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null arguments creates an empty in-memory store;
                // setCertificateEntry would throw KeyStoreException on a store that was never
                // loaded.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caRoot);
                keyStore.setCertificateEntry("intermediateCert", caIntermediat);

                // Create a KeyManager for the SSLContext
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The trust managers accept server chains that lead to the three asset
                // certificates, but they take effect only if the socket factory is actually set on
                // the connection below.
                tmf.init(keyStore);

                // Create an SSLContext that uses the KeyManager and TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // The two branches send the same request; they differ only in whether the custom
                // hostnameVerifier is installed, and both apply the pinned socket factory only
                // when AppConfig.useSslSocketFactory is set.
                if (AppConfig.useHostnameVerifier) {
                    conn = (HttpsURLConnection) url.openConnection();

                    if (AppConfig.useSslSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    // Replaces the connection's verifier, so the handshake is accepted or rejected
                    // by the field defined above rather than by the default check against the
                    // URL's host.
                    conn.setHostnameVerifier(hostnameVerifier);

                    // Output mode, method and headers must all be set before connect, because
                    // HttpsURLConnection refuses changes to the request once it is connected.
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken)); // header

                    if (AppConfig.useSslSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newline characters are stripped so the body is sent as a single line, and
                    // closing the writer completes the body before getResponseCode waits for the
                    // reply.
                    wr.write(requestBody.replace("\n", ""));
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    // Only HTTP 200 returns a body, read line by line with a newline re-added
                    // after each line; any other status is logged and control falls through to
                    // return null.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Success
                        InputStreamReader in = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output = "";
                        while ((output = br.readLine()) != null) {
                            sb.append(output + "\n");
                        }
                        br.close();
                        return sb.toString();
                    } else {
                        //Error
                        Log.e("ROM-GETOTP", conn.getResponseMessage());
                    }
                } else {


                    // Without the hostname flag the connection keeps the default verifier, which
                    // checks the certificate against the host in the URL.
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setDoOutput(true);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken)); // header

                    if (AppConfig.useSslSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    wr.write(requestBody.replace("\n", ""));
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Success
                        InputStreamReader in = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output = "";
                        while ((output = br.readLine()) != null) {
                            sb.append(output + "\n");
                        }
                        br.close();
                        return sb.toString();
                    } else {
                        //Error
                        Log.e("ROM-GETOTP", conn.getResponseMessage());
                    }

                }

            } catch (MalformedURLException e) {
                // Each checked failure is printed and swallowed, so the method ends at return null
                // and onPostExecute shows the generic problem dialog.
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
                // Disconnect runs on every path, including the early return of a successful body,
                // and is skipped only if the connection was never opened.
                if (conn != null) conn.disconnect();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            JSONObject jsonResObj = null;
            try {
                // A null result means no usable HTTP 200 body; throwing here routes it through the
                // same catch as a parsing failure.
                if (result == null) throw new JSONException("No response");
                jsonResObj = new JSONObject(result);
                // In encrypted mode the outer object is only a carrier: its "output" string is
                // decrypted and parsed again, and that inner object replaces the first parse.
                if (AppConfig.encryptionEnabled) {
                    JSONObject jsonMain = new JSONObject(result);
                    String encodeData = jsonMain.getString("output");
                    encodeData = new CryptoHelper().decrypt(encodeData);
                    jsonResObj = new JSONObject(encodeData);
                }

                // Only a status of exactly "success" moves on; the next screen gets regis_type
                // "I", CLEAR_TOP removes activities above it if it is already in the stack, and
                // finish closes this screen.
                if (jsonResObj.getString("status").equals("success")) {
                    progressDialog.dismiss();
                    Intent intent = new Intent(ConfirmOTPIndy.this, RegisterCheckValidation.class);
                    intent.putExtra("regis_type", "I");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    progressDialog.dismiss();
                    // The response code is compared case-insensitively with a fixed value; on a
                    // match the server message is shown with the exit-app action, otherwise as a
                    // plain error, and a missing "response_code" or "message" key raises
                    // JSONException.
                    if (jsonResObj.getString("response_code").equalsIgnoreCase("BTWS137"))
                        showActionDialog(jsonResObj.getString("message"), ACTION_EXIT_APP);
                    else
                        showErrorDialog(jsonResObj.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Parsing errors, a missing "status" key and the null result above all end here
                // with the generic some_problem message.
                showErrorDialog(getString(R.string.some_problem));
            }
            // This runs after the catch, so the dialog is closed even when parsing fails.
            progressDialog.dismiss();
        }
    }

    /**
     * Asks the generate endpoint to send a new code to the mobile number; it follows the same URL,
     * encryption, TLS and response rules as ConfirmOtpTask, but takes only one parameter and
     * changes no shared state in doInBackground.
     */
    public class RequestOtpTask extends AsyncTask<String, Void, String> {
        public URL url;

        @Override
        public String doInBackground(String... params) {
            // With params[0] "0812345678" the plain body is { "data":{"mobile_no":"0812345678"}};
            // in encrypted mode only {"mobile_no":"0812345678"} is encrypted and wrapped under
            // "input".
            String requestBody = "{ \"data\":{\"mobile_no\":\"" + params[0] + "\"}}";
            HttpsURLConnection conn = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.generateOtpPath));
                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.generateOtpPath));

                    String encodeData = "{\"mobile_no\":\"" + params[0] + "\"}";
                    encodeData = new CryptoHelper().encrypt(encodeData);
                    requestBody = "{\"input\":\"" + encodeData + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.generateOtpPath));
                }
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caInputRoot = null;
                InputStream caInputIntermedial = null;

                Certificate ca;
                Certificate caRoot;
                Certificate caIntermediat;

                KeyManager[] keyManagers;

                // Streams are closed in finally exactly as in ConfirmOtpTask, so a failed asset
                // open still releases the streams opened before it.
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));

                    ca = cf.generateCertificate(caInput);
                    caInputRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    caRoot = cf.generateCertificate(caInputRoot);
                    caInputIntermedial = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caIntermediat = cf.generateCertificate(caInputIntermedial);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInputRoot != null) caInputRoot.close();
                    if (caInputIntermedial != null) caInputIntermedial.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caRoot);
                keyStore.setCertificateEntry("intermediateCert", caIntermediat);

                // Create a KeyManager for the SSLContext
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses the KeyManager and TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // As in ConfirmOtpTask, the flag only decides whether hostnameVerifier is
                // installed; the socket factory depends on AppConfig.useSslSocketFactory in both
                // branches.
                if (AppConfig.useHostnameVerifier) {
                    conn = (HttpsURLConnection) url.openConnection();

                    if (AppConfig.useSslSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.setHostnameVerifier(hostnameVerifier);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken)); // header

                    if (AppConfig.useSslSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    wr.write(requestBody.replace("\n", ""));
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    // A non-200 reply is only logged, so the user sees the generic problem dialog
                    // rather than the server's own message.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Success
                        InputStreamReader in = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output = "";
                        while ((output = br.readLine()) != null) {
                            sb.append(output + "\n");
                        }
                        br.close();
                        return sb.toString();
                    } else {
                        //Error
                        Log.e("ROM-GETOTP", conn.getResponseMessage());
                    }
                } else {


                    // This branch keeps the default hostname verifier while still POSTing the same
                    // body and headers.
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setDoOutput(true);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken)); // header

                    if (AppConfig.useSslSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    wr.write(requestBody.replace("\n", ""));
                    wr.flush();
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Success
                        InputStreamReader in = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output = "";
                        while ((output = br.readLine()) != null) {
                            sb.append(output + "\n");
                        }
                        br.close();
                        return sb.toString();
                    } else {
                        //Error
                        Log.e("ROM-GETOTP", conn.getResponseMessage());
                    }

                }

            } catch (MalformedURLException e) {
                // As in ConfirmOtpTask, every checked exception is printed and the method returns
                // null.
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
                // The connection is released on every path once it has been opened, including
                // after a successful read.
                if (conn != null) conn.disconnect();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            JSONObject jsonResObj = null;
            try {
                // A null body is turned into a JSONException so it shares the generic error dialog
                // with unparsable responses.
                if (result == null) throw new JSONException("No response");
                jsonResObj = new JSONObject(result);
                // The encrypted response is unwrapped the same way as in ConfirmOtpTask: decrypt
                // the "output" string, then parse it as the real reply.
                if (AppConfig.encryptionEnabled) {
                    JSONObject jsonMain = new JSONObject(result);
                    String encodeData = jsonMain.getString("output");
                    encodeData = new CryptoHelper().decrypt(encodeData);
                    jsonResObj = new JSONObject(encodeData);
                }
                // A successful resend shows nothing and only closes the dialog; failures use the
                // same response_code check as ConfirmOtpTask to choose between the exit-app dialog
                // and a plain error.
                if (!jsonResObj.getString("status").equals("success")) {
                    if (jsonResObj.getString("response_code").equalsIgnoreCase("BTWS137"))
                        showActionDialog(jsonResObj.getString("message"), ACTION_EXIT_APP);
                    else
                        showErrorDialog(jsonResObj.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Covers a null result, invalid JSON, a failed decryption result that is not JSON,
                // and missing keys.
                showErrorDialog(getString(R.string.some_problem));
            }
            // dismiss() sits after the catch, so it runs even when the response fails to parse.
            progressDialog.dismiss();
        }
    }
}
