/*
 * Runs the one-time-password step of sign-in: the user types a four-digit code for the number in
 * AppConfig.mobileNumber, the server checks it, and on success the user's profile is fetched
 * before the app moves on. The three inner AsyncTask classes build requests the same way. Each
 * builds a JSON body, wraps it as an encrypted "input" field when AppConfig.encryptedPayload is
 * set, loads three certificate assets into an in-memory KeyStore for a TLS context, and POSTs with
 * a bearer token. Each onPostExecute decrypts and parses the reply on the UI thread. A successful
 * VerifyOtpTask starts GetProfileTask, whose reply fills static AppConfig fields and picks the
 * next screen.
 */
package com.zaltefen.rtap.rommobile.OAuth;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import com.zaltefen.rtap.rommobile.Register.GetOTPIndy;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AgreementItem;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CryptoHelper;
import unnamed.TextFormatter;

/**
 * Relies on MasterActivity for showErrorDialog, showActionDialog, showUpdateDialog and the ACTION_
 * constants. This class declares none of them and has no static imports, so they must be
 * inherited.
 */
public class LoginConfirmOTP extends MasterActivity {

    //Views
    public TextView tvMobileNumber, tvEnterPin, tvResentOtp;
    /**
     * Holds the typed code. The confirm handler reads it, and a successful resend clears it.
     */
    public EditText edtOtp;
    public Button btnConfirm;

    //Helpers
    public TextFormatter fontHelper;

    /**
     * Must run after setContentView. findViewById searches the inflated layout and returns null
     * before it exists, so the first setTypeface call would then throw NullPointerException.
     */
    public final void initViews() {
        fontHelper = new TextFormatter(LoginConfirmOTP.this);
        tvMobileNumber = (TextView) findViewById(R.id.tv_mobile_number);
        tvMobileNumber.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Dashes are stripped before grouping, so "12-345" reaches formatGroupsOf3 as "12345". The
        // same stripped form is sent in every request below.
        tvMobileNumber.setText(fontHelper.formatGroupsOf3(AppConfig.mobileNumber.replace("-", "")));
        tvEnterPin = (TextView) findViewById(R.id.tv_enter_pin);
        tvEnterPin.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        edtOtp = (EditText) findViewById(R.id.edt_otp);
        edtOtp.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a length of exactly four characters is accepted. Three or five characters
                // show the wrong-code dialog, and no request is sent.
                if (edtOtp.getText().length() == 4) {
                    // The number and code are stored in AppConfig before the request goes out, so
                    // they stay set even when the server rejects the code.
                    AppConfig.savedMobileNumber = AppConfig.mobileNumber.replace("-", "");
                    AppConfig.savedOtp = edtOtp.getText().toString();
                    // Argument order matters: doInBackground reads params[0] as the number and
                    // params[1] as the code.
                    new VerifyOtpTask().execute(AppConfig.mobileNumber.replace("-", ""), edtOtp.getText().toString());
                } else {
                    showErrorDialog(getString(R.string.wrong_otp2));
                }
            }
        });
        tvResentOtp = (TextView) findViewById(R.id.tv_resent_otp);
        tvResentOtp.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvResentOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend needs only the number. On success, ResendOtpTask.onPostExecute empties
                // the code field so a fresh code can be typed.
                new ResendOtpTask().execute(AppConfig.mobileNumber.replace("-", ""));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws
        // AndroidRuntimeException if content is already set. That is why this call sits between
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login_confirm_otp);
        // Runs last because initViews looks up views in the layout inflated just above.
        initViews();
    }

    /**
     * Sends the number and code to the verify endpoint. doInBackground returns the raw response
     * text or null, and onPostExecute branches on the server's "status" field.
     */
    public class VerifyOtpTask extends AsyncTask<String, Void, String> {
        /**
         * Assigned in doInBackground and then reused only within that call.
         */
        public URL url;

        /**
         * The values are concatenated into the JSON without escaping. A quote or backslash in
         * either parameter would therefore produce malformed JSON.
         */
        @Override
        public String doInBackground(String... params) {

            //Initializing json string
            String jsonStringRequest = "{ \"data\":{" +
                    "\"mobile_no\":\"" + params[0] + "\"" +
                    ",\"otp\":\"" + params[1] + "\"}}";

            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.verifyOtpPath));
                // In encrypted mode the endpoint moves to encryptedBaseUrl and the body drops its
                // "data" wrapper. The flat object, such as {"mobile_no":"12345","otp":"6789"}, is
                // encrypted and sent as {"input":"<ciphertext>"}.
                if (AppConfig.encryptedPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.verifyOtpPath));
                    jsonStringRequest = "{" +
                            "\"mobile_no\":\"" + params[0] + "\"" +
                            ",\"otp\":\"" + params[1] + "\"}";

                    jsonStringRequest = "{\"input\":\"" + new CryptoHelper().encrypt(jsonStringRequest) + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.verifyOtpPath));
                }

                // Certificates are read on every request from three asset files. If an asset is
                // missing, open throws IOException; the finally closes whichever streams did open,
                // and the outer catch turns the error into a null result.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream rootInput = null;
                InputStream intInput = null;
                Certificate ca;
                Certificate root;
                Certificate intermediate;
                try {

                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);

                    rootInput = new BufferedInputStream(getAssets().open("root.cer"));
                    root = cf.generateCertificate(rootInput);

                    intInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediate = cf.generateCertificate(intInput);

                    // Writes the subject name of the first certificate to standard output on each
                    // call.
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());

                } finally {
                    if (caInput != null) caInput.close();
                    if (rootInput != null) rootInput.close();
                    if (intInput != null) intInput.close();
                }


                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream and password creates an empty store in memory,
                // without reading any file.
                keyStore.load(null, null);
                // The three aliases are distinct. Adding a certificate under an existing alias
                // would replace the earlier entry.
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", root);
                keyStore.setCertificateEntry("intermediateCert", intermediate);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store holds only certificate entries and no private keys, so no client key
                // is available from it and no password is given.
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our keyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // Trust anchors are exactly the three certificates above, not the device's system
                // store. This applies only when the resulting socket factory is installed.
                tmf.init(keyStore);


                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // The context is built on every call but is used only when
                // AppConfig.customSslFactory is true; otherwise the connection keeps its default
                // socket factory.
                context.init(keyManagers, tmf.getTrustManagers(), null);


                // The two branches differ only in that this one installs the custom
                // hostnameVerifier. Both cast the connection to HttpsURLConnection, so the
                // configured URL must use https. An http URL would throw ClassCastException, which
                // none of the catch clauses handle.
                if (AppConfig.sslEnabled) {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.customSslFactory) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // AppConfig.accessToken must be set before this runs. String.concat(null)
                    // throws NullPointerException, and nothing here catches it.
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.customSslFactory) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.connect();
                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    // Any newline, for instance one inside the encrypted text, is removed so the
                    // body is written as a single line.
                    outputStreamWriter.write(jsonStringRequest.replace("\n", ""));
                    outputStreamWriter.flush();
                    // Closing the writer also closes the request stream, which completes the body
                    // before getResponseCode reads the reply.
                    outputStreamWriter.close();

                    StringBuilder sb = new StringBuilder();
                    try {
                        // Only status 200 yields a body. Every other code, including other 2xx
                        // codes, logs the status message and returns null, which onPostExecute
                        // ignores without telling the user.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStreamReader responseStream = new InputStreamReader(urlConnection.getInputStream());
                            BufferedReader reader = new BufferedReader(responseStream);
                            try {
                                String line = "";
                                while ((line = reader.readLine()) != null) {
                                    // Each line gets "\n" appended, so the text ends with a
                                    // newline. The JSON parser accepts this as trailing
                                    // whitespace.
                                    sb.append(line + "\n");
                                }
                            } finally {
                                reader.close();
                            }
                            return sb.toString();
                        } else {
                            Log.e("GET PROFILE", urlConnection.getResponseMessage());
                            return null;
                        }
                    } finally {
                        // Runs after either return in the block above, so the connection is
                        // released once the body has been read. It does not run if an exception is
                        // thrown before this try.
                        urlConnection.disconnect();
                    }
                } else {
                    // Without the custom verifier, this branch falls back to the platform's
                    // default hostname check against the requested host.
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.customSslFactory) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.connect();
                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    outputStreamWriter.write(jsonStringRequest.replace("\n", ""));
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    StringBuilder sb = new StringBuilder();
                    try {
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStreamReader responseStream = new InputStreamReader(urlConnection.getInputStream());
                            BufferedReader reader = new BufferedReader(responseStream);
                            try {
                                String line = "";
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                            } finally {
                                reader.close();
                            }
                            return sb.toString();
                        } else {
                            Log.e("GET PROFILE", urlConnection.getResponseMessage());
                            return null;
                        }
                    } finally {
                        urlConnection.disconnect();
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
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            // A null result, from a non-200 status or a caught exception, ends the task with no
            // dialog or navigation.
            if (s != null) {
                try {
                    //Parsing
                    JSONObject jsonObjectResponse = new JSONObject(s);
                    // In encrypted mode the outer reply carries only "output". Its decrypted text
                    // replaces the parsed response, so all later keys are read from the plaintext
                    // object.
                    if (AppConfig.encryptedPayload) {
                        //Parsing
                        String encryptedOutput = new JSONObject(s).getString("output");
                        String decrypted = new CryptoHelper().decrypt(encryptedOutput);
                        jsonObjectResponse = new JSONObject(decrypted);
                    }

                    // A missing "status", "message" or "response_code" makes getString throw
                    // JSONException. The catch below prints it, and the screen stays as it is.
                    String status = jsonObjectResponse.getString("status");
                    if (status.equals("success")) {

                        //Initializing packageVersion variable
                        String packageVersion = "0";

                        //Fetching current android app version from the properties of the application
                        try {
                            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            // String.valueOf turns a null versionName into the text "null".
                            // GetProfileTask would then fail on Integer.valueOf when it compares
                            // versions.
                            packageVersion = String.valueOf(pinfo.versionName);
                        } catch (PackageManager.NameNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        // Parameter order matches GetProfileTask: number, app name, device id,
                        // version. Only the first three go into the request; the version is kept
                        // for the update check.
                        new GetProfileTask().execute(AppConfig.mobileNumber.replace("-", ""),
                                AppConstants.mobileAppName,
                                AppConfig.deviceId,
                                packageVersion);
                    } else {
                        // Only response_code "BTWS188", compared ignoring case, gets
                        // ACTION_GET_OTP. Any other failure shows the server message with
                        // ACTION_DISMISS.
                        if (jsonObjectResponse.getString("response_code").equalsIgnoreCase("BTWS188")) {
                            showActionDialog(jsonObjectResponse.getString("message"), ACTION_GET_OTP);
                        } else {
                            showActionDialog(jsonObjectResponse.getString("message"), ACTION_DISMISS);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Checks the session against the configured host instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The platform's default verifier does the matching, so verify returns true only when
            // the session's peer certificate matches the name from CryptoHelper.getHostName. The
            // hostname argument is never read.
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), session);
        }
    };

    /**
     * Asks the server to send a new code to the given number, using the otpWifiPath endpoint. It
     * uses the same body, encryption and TLS setup as VerifyOtpTask, with a single parameter.
     */
    public class ResendOtpTask extends AsyncTask<String, Void, String> {
        public URL url;

        @Override
        public String doInBackground(String... params) {

            //Initializing json string
            String jsonStringRequest = "{ \"data\":{" +
                    "\"mobile_no\":\"" + params[0] + "\"" +
                    "}}";

            // Declared outside the try so the outer finally can disconnect even when an exception
            // is thrown after openConnection.
            HttpsURLConnection urlConnection = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.otpWifiPath));
                if (AppConfig.encryptedPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.otpWifiPath));
                    jsonStringRequest = "{" +
                            "\"mobile_no\":\"" + params[0] + "\"" +
                            "}";
                    // As in VerifyOtpTask, the encrypted form sends the flat {"mobile_no":...}
                    // object as the ciphertext inside {"input":...}.
                    jsonStringRequest = "{\"input\":\"" + new CryptoHelper().encrypt(jsonStringRequest) + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.otpWifiPath));
                }

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream rootInput = null;
                InputStream intInput = null;
                Certificate ca;
                Certificate root;
                Certificate intermediate;
                try {

                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);

                    rootInput = new BufferedInputStream(getAssets().open("root.cer"));
                    root = cf.generateCertificate(rootInput);

                    intInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediate = cf.generateCertificate(intInput);

                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());

                } finally {
                    if (caInput != null) caInput.close();
                    if (rootInput != null) rootInput.close();
                    if (intInput != null) intInput.close();
                }


                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", root);
                keyStore.setCertificateEntry("intermediateCert", intermediate);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our keyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);


                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, tmf.getTrustManagers(), null);

                // The branches differ only in installing the custom hostname verifier. Both
                // require an https URL for the cast to succeed.
                if (AppConfig.sslEnabled) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.customSslFactory) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.customSslFactory) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.connect();
                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    outputStreamWriter.write(jsonStringRequest.replace("\n", ""));
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    StringBuilder sb = new StringBuilder();
                    // Any status other than 200 returns null, and onPostExecute then does nothing.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader responseStream = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(responseStream);
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        return sb.toString();
                    } else {
                        Log.e("GET OTP", urlConnection.getResponseMessage());
                        return null;
                    }
                } else {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.customSslFactory) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.connect();
                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    outputStreamWriter.write(jsonStringRequest.replace("\n", ""));
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    StringBuilder sb = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader responseStream = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(responseStream);
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        return sb.toString();
                    } else {
                        Log.e("GET PROFILE", urlConnection.getResponseMessage());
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
                // A finally also runs after the return statements in the try, so the connection is
                // always released, whether the call succeeded, returned null or hit a caught
                // exception.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            if (s != null) {
                try {
                    //Parsing
                    JSONObject jsonObjectResponse = new JSONObject(s);
                    if (AppConfig.encryptedPayload) {
                        //Parsing
                        String encryptedOutput = new JSONObject(s).getString("output");
                        String decrypted = new CryptoHelper().decrypt(encryptedOutput);
                        jsonObjectResponse = new JSONObject(decrypted);
                    }
                    String status = jsonObjectResponse.getString("status");
                    if (status.equals("success")) {
                        // On success only the typed code is cleared; no message is shown. On
                        // failure the server's "message" appears with ACTION_DISMISS.
                        edtOtp.setText("");
                    } else {
                        showActionDialog(jsonObjectResponse.getString("message"), ACTION_DISMISS);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the profile for the number, app name and device id. doInBackground returns raw text,
     * and onPostExecute stores agreement and agent data in AppConfig and chooses the next screen.
     */
    public class GetProfileTask extends AsyncTask<String, Void, String> {
        public URL url;
        /**
         * Carries the installed version from doInBackground to onPostExecute. AsyncTask guarantees
         * that writes in doInBackground are visible in onPostExecute.
         */
        public String appVersion = "";

        @Override
        public String doInBackground(String... params) {

            //Initializing json string
            String jsonStringRequest = "{ \"data\":{" +
                    "\"mobile_no\":\"" + params[0] + "\"" +
                    ",\"Application_name\":\"" + params[1] + "\"" +
                    ",\"device_id\":\"" + params[2] + "\"" +
                    "}}";

            HttpsURLConnection urlConnection = null;
            try {
                // params[3] is never sent; it is kept only for the version comparison after the
                // reply.
                appVersion = params[3];
                url = new URL(AppConstants.baseUrl.concat(AppConstants.profilePath));
                if (AppConfig.encryptedPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.profilePath));
                    jsonStringRequest = "{" +
                            "\"mobile_no\":\"" + params[0] + "\"" +
                            ",\"Application_name\":\"" + params[1] + "\"" +
                            ",\"device_id\":\"" + params[2] + "\"" +
                            "}";
                    jsonStringRequest = "{\"input\":\"" + new CryptoHelper().encrypt(jsonStringRequest) + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.profilePath));
                }

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream rootInput = null;
                InputStream intInput = null;
                Certificate ca;
                Certificate root;
                Certificate intermediate;
                try {

                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);

                    rootInput = new BufferedInputStream(getAssets().open("root.cer"));
                    root = cf.generateCertificate(rootInput);

                    intInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediate = cf.generateCertificate(intInput);

                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());

                } finally {
                    if (caInput != null) caInput.close();
                    if (rootInput != null) rootInput.close();
                    if (intInput != null) intInput.close();
                }


                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", root);
                keyStore.setCertificateEntry("intermediateCert", intermediate);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our keyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);


                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, tmf.getTrustManagers(), null);

                // Unlike the other two tasks, this one never calls connect. getOutputStream
                // connects implicitly, so the configuration must be finished before that call.
                if (AppConfig.sslEnabled) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.customSslFactory) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    // The first getOutputStream call opens the connection, which makes any later
                    // change to headers or the socket factory too late.
                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    outputStreamWriter.write(jsonStringRequest.replace("\n", ""));
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    StringBuilder sb = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader responseStream = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(responseStream);
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        return sb.toString();
                    } else {
                        Log.e("GET PROFILE", urlConnection.getResponseMessage());
                        return null;
                    }
                } else {
                    // Same request as above, but without the custom hostname verifier.
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.customSslFactory) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    outputStreamWriter.write(jsonStringRequest.replace("\n", ""));
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    StringBuilder sb = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader responseStream = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(responseStream);
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        return sb.toString();
                    } else {
                        Log.e("GET PROFILE", urlConnection.getResponseMessage());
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
                // Releases the connection after a return or a caught exception alike.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            // Unlike the other tasks, a null result is not ignored. It sends the user to
            // LoginOTPRequest, as the else branch at the end shows.
            if (s != null) {
                try {
                    //Parsing
                    JSONObject jsonObjectResponse = new JSONObject(s);
                    if (AppConfig.encryptedPayload) {
                        //Parsing
                        String encryptedOutput = new JSONObject(s).getString("output");
                        String decrypted = new CryptoHelper().decrypt(encryptedOutput);
                        jsonObjectResponse = new JSONObject(decrypted);
                        // Logs only that decryption happened, not the content.
                        Log.d("ROM-GETPROFILE", "decrypted");
                    }

                    JSONObject jsonObject;
                    String status = jsonObjectResponse.getString("status");
                    // "agreement" is read before the status check, so even failure replies need
                    // this array. If it is missing, getJSONArray throws JSONException and no
                    // navigation or dialog follows.
                    JSONArray jsonArrayAgreements = jsonObjectResponse.getJSONArray("agreement");
                    for (int i = 0; i < jsonArrayAgreements.length(); i++) {
                        jsonObject = jsonArrayAgreements.getJSONObject(i);
                        // Elements are matched on the code string "1" to "7"; any other code is
                        // skipped. With duplicate codes, the later element overwrites the earlier
                        // fields.
                        if (jsonObject.getString("code").equals("1")) {
                            AppConfig.agreementCode1Message = jsonObject.getString("message");
                        }

                        if (jsonObject.getString("code").equals("2")) {
                            AppConfig.agreementCode2Message = jsonObject.getString("message");
                            // True for "y" or "Y", false for any other value. Elements with codes
                            // 2, 3, 6 and 7 must contain "mobile_accept"; otherwise the loop stops
                            // with JSONException and earlier elements stay stored.
                            AppConfig.agreementCode2Accepted = jsonObject.getString("mobile_accept").equalsIgnoreCase("y");
                            AppConfig.agreementCode2 = jsonObject.getString("code");
                        }

                        if (jsonObject.getString("code").equals("3")) {
                            AppConfig.agreementCode3Message = jsonObject.getString("message");
                            AppConfig.agreementCode3Accepted = jsonObject.getString("mobile_accept").equalsIgnoreCase("y");
                            AppConfig.agreementCode3 = jsonObject.getString("code");
                            // Code 3 is stored twice: as the separate fields above and as this
                            // AgreementItem built from the same three values.
                            AppConfig.agreementCode3Item = new AgreementItem(
                                    jsonObject.getString("code"),
                                    jsonObject.getString("mobile_accept"),
                                    jsonObject.getString("message")
                            );
                        }

                        if (jsonObject.getString("code").equals("4")) {
                            AppConfig.agreementCode4Message = jsonObject.getString("message");
                        }

                        if (jsonObject.getString("code").equals("5")) {
                            AppConfig.agreementCode5Message = jsonObject.getString("message");
                        }

                        if (jsonObject.getString("code").equals("6")) {
                            AppConfig.agreementCode6Item = new AgreementItem(
                                    jsonObject.getString("code"),
                                    jsonObject.getString("mobile_accept"),
                                    jsonObject.getString("message")
                            );
                        }

                        if (jsonObject.getString("code").equals("7")) {
                            AppConfig.agreementCode7Item = new AgreementItem(
                                    jsonObject.getString("code"),
                                    jsonObject.getString("mobile_accept"),
                                    jsonObject.getString("message")
                            );
                        }
                    }
                    // Agreement data is saved before this check, so it is kept in AppConfig even
                    // when status is not "success".
                    if (status.equals("success")) {
                        AppConfig.agentId = jsonObjectResponse.getString("agent_id");
                        // A non-numeric "level" makes Integer.valueOf throw NumberFormatException.
                        // That is not a JSONException, so the catch below does not handle it.
                        AppConfig.agentLevel = Integer.valueOf(jsonObjectResponse.getString("level"));
                        AppConfig.internalCode = jsonObjectResponse.getString("internal_code");

                        // "agent_type" is optional. When it is absent or JSON null,
                        // AppConfig.agentType keeps whatever value it already had.
                        if (jsonObjectResponse.has("agent_type")) {
                            if (!jsonObjectResponse.isNull("agent_type")) {
                                AppConfig.agentType = jsonObjectResponse.getString("agent_type");
                            }
                        }

                        AppConfig.applDownloadLink = jsonObjectResponse.getString("appl_download_link");
                        AppConfig.docCompleteFlag = jsonObjectResponse.getString("doc_completeflag");
                        AppConfig.agentStatus = jsonObjectResponse.getString("agent_status");

                        // The comparison splits on dots and compares the parts as numbers. Local
                        // "1.2.3" against remote "1.3.0" forces an update, because the minor part
                        // is higher. Local "1.2.10" against remote "1.2.3" does not, because 3 is
                        // less than 10.
                        String[] localVersion = appVersion.split("\\.");
                        String[] remoteVersion = jsonObjectResponse.getString("appl_version").split("\\.");

                        boolean mustUpdate = false;

                        // The equality checks use equals rather than ==, because == on Integer
                        // objects compares references and can be false for equal values outside
                        // the cached range of -128 to 127. When the leading parts are equal, each
                        // version needs three parts; "1.2" against "1.2" would throw
                        // ArrayIndexOutOfBoundsException.
                        if (Integer.valueOf(remoteVersion[0]) > Integer.valueOf(localVersion[0])) {
                            mustUpdate = true;
                        } else if (Integer.valueOf(remoteVersion[0]).equals(Integer.valueOf(localVersion[0]))
                                && Integer.valueOf(remoteVersion[1]) > Integer.valueOf(localVersion[1])) {
                            mustUpdate = true;
                        } else if (Integer.valueOf(remoteVersion[0]).equals(Integer.valueOf(localVersion[0]))
                                && Integer.valueOf(remoteVersion[1]).equals(Integer.valueOf(localVersion[1]))
                                && Integer.valueOf(remoteVersion[2]) > Integer.valueOf(localVersion[2])) {
                            mustUpdate = true;
                        } else {
                            // A remote version that is equal to or lower than the local one never
                            // forces an update.
                            mustUpdate = false;
                        }

                        // When an update is required, the dialog is shown and this activity stays
                        // open. Otherwise Login starts with CLEAR_TOP and this screen finishes.
                        if (mustUpdate) {
                            showUpdateDialog();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), Login.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Only response_code "BTWS034", compared ignoring case, leads to
                        // GetOTPIndy with AppConfig.needsRegistration set to false. The return
                        // skips the exit dialog below.
                        if (jsonObjectResponse.getString("response_code").equalsIgnoreCase("BTWS034")) {
                            Intent intent = new Intent(LoginConfirmOTP.this, GetOTPIndy.class);
                            AppConfig.needsRegistration = false;
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        // Every other failure shows the server message with ACTION_EXIT_APP.
                        showActionDialog(jsonObjectResponse.getString("message"), ACTION_EXIT_APP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached when doInBackground returned null. CLEAR_TOP brings LoginOTPRequest
                // forward; finish is not called here.
                Intent intent = new Intent(getApplicationContext(), LoginOTPRequest.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }
}
