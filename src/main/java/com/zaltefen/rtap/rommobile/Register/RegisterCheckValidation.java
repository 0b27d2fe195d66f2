/*
 * Collects a mobile number and ID card number, checks them on the device, then posts them to a
 * pre-check registration endpoint on a background task, and opens the basic-info screen when the
 * server reports success. onCreate reads the registration type, and setupViews uses it to decide
 * whether the phone field is locked or editable. onClick validates the input, shows the shared
 * progressDialog and starts ValidationTask. The task builds an SSL context from bundled
 * certificates and returns the raw response text, or null on any failure. onPostExecute, on the UI
 * thread, decrypts the response when needed and chooses between navigation, an exit dialog and an
 * error dialog.
 */
package com.zaltefen.rtap.rommobile.Register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import unnamed.ContactNumberWatcher;
import unnamed.IdCardValidator;
import unnamed.InputValidator;
import unnamed.PhoneFormatWatcher;
import unnamed.TextFormatter;

public class RegisterCheckValidation extends MasterActivity implements View.OnClickListener{

    public TextFormatter fontHelper;
    public EditText phoneNumberInput;
    public EditText idCardInput;
    public ProgressDialog progressDialog;
    /**
     * Registration type. It defaults to "N" and onCreate replaces it with the intent extra. "I"
     * locks the phone field to the stored number. The value is passed on unchanged to
     * RegisterBasicInfo.
     */
    public String regisType = "N";
    /**
     * Ensures the ID card warning dialog is shown at most once per activity instance, on the first
     * focus change of the phone field.
     */
    public boolean warningShown = false;

    // Verifies the session against the configured API host
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The platform default verifier is given the host from CryptoHelper().getHostName(),
            // not the hostname parameter. The outcome therefore depends on whether the session's
            // certificate matches that configured host.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(new CryptoHelper().getHostName(), session);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_check_validation);
        Bundle extras = this.getIntent().getExtras();
        regisType = extras.getString("regis_type", "N");
        setActionBarTitle(R.string.register_agent);
        initActionBar();
        // Must run after setContentView, because setupViews looks up views from that layout.
        setupViews();
    }

    public final void setupViews() {

        fontHelper = new TextFormatter(this);

        TextView labelPhone = (TextView) findViewById(R.id.tv_label_please_enter_number);
        labelPhone.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelPhoneNumber = (TextView) findViewById(R.id.tv_label_phone_number);
        labelPhoneNumber.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelIDCard = (TextView) findViewById(R.id.tv_label_idcard);
        labelIDCard.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        phoneNumberInput = (EditText) findViewById(R.id.edt_phone_number);
        phoneNumberInput.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        // Set input format
        if (regisType.equalsIgnoreCase("I")) {
            phoneNumberInput.setEnabled(false);
            phoneNumberInput.setText(fontHelper.formatGroupsOf3(AppConfig.mobileNumber.replace("-", "")));
        }else {
            phoneNumberInput.addTextChangedListener(new ContactNumberWatcher(phoneNumberInput));
        }

        TextView labelRemark = (TextView) findViewById(R.id.tv_remark);
        labelRemark.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        final TextView labelVerifyIDCardWarn = (TextView) findViewById(R.id.tvValidIDCardWarning);
        labelVerifyIDCardWarn.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // The same warning string appears twice: as a dash-prefixed remark here, and again in the
        // one-time dialog on phone focus change.
        String remarkText = "- " + getString(R.string.valide_id_card_warning);
        labelVerifyIDCardWarn.setText(remarkText);


        idCardInput = (EditText) findViewById(R.id.edt_idcard);
        idCardInput.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        idCardInput.addTextChangedListener(new PhoneFormatWatcher(idCardInput));

        Button btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnOK.setOnClickListener(this);

        // onFocusChange fires both when the field gains focus and when it loses it, so the first
        // change in either direction shows the dialog.
        phoneNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!warningShown) {
                    showMessageDialog(getString(R.string.valide_id_card_warning));
                    warningShown = true;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int errorMessageId;
        if (view.getId() == R.id.btn_ok) {
            // The ID card is checked only after the phone number passes, so at most one error is
            // shown per click. For example, if cleanNumber leaves 9 characters, the phone error
            // appears and the ID card is never examined.
            if (InputValidator.cleanNumber(phoneNumberInput.getText().toString()).length() < 10) {
                errorMessageId = R.string.phone_number_invalid;
            } else {
                if (IdCardValidator.isValid(idCardInput.getText().toString())) {
                    // A new dialog is created on every valid click and stored in the field, where
                    // onPostExecute dismisses it.
                    progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                    progressDialog.setMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a\u0e01\u0e33\u0e25\u0e31\u0e07\u0e17\u0e33\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23");
                    progressDialog.show();

                    ValidationTask validationTask = new ValidationTask();
                    // The raw field texts are passed, dashes included. doInBackground strips the
                    // dashes. The return skips the error dialog below.
                    validationTask.execute(new String[]{phoneNumberInput.getText().toString(), idCardInput.getText().toString()});
                    return;
                }
                errorMessageId = R.string.id_card_invalid;
            }
            // Reached only when one of the two checks failed. errorMessageId then holds the
            // matching message.
            showErrorDialog(getString(errorMessageId));
        }
    }

    /**
     * An inner class, so it uses the activity's getAssets(), progressDialog, input fields and
     * regisType directly.
     */
    public class ValidationTask extends AsyncTask<String, Void, String> {

        public URL url;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... voids) {

            // The plain request body. For example, "081-234-5678" becomes "0812345678", giving
            // {"data":{"mobilenumber":"0812345678","idcard":"..."}}. The encryption branch below
            // replaces it.
            String body = "{ \"data\":{\"mobilenumber\":\"" + voids[0].replace("-", "") + "\"," +
                    "\"idcard\":\"" + voids[1].replace("-", "") + "\"}}";

            try {

                url = new URL(AppConstants.baseUrl.concat(AppConstants.preCheckRegisterPath));
                // With encryption on, a different base URL is used. The inner object, without the
                // "data" wrapper, is encrypted and sent as {"input":"<ciphertext>"}.
                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.preCheckRegisterPath));
                    String inputBody = "{\"mobilenumber\":\"" + voids[0].replace("-", "") + "\"," +
                            "\"idcard\":\"" + voids[1].replace("-", "") + "\"}";

                    String encryptedBody = new CryptoHelper().encrypt(inputBody);
                    body = "{\"input\":\"" + encryptedBody + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.preCheckRegisterPath));
                }

                CertificateFactory cf;
                Certificate ca = null, rootCA = null, intermediateCA = null;
                InputStream caInput = null, rootCAInput = null, intermediateCAInput = null;
                KeyStore keyStore;
                KeyManagerFactory kmf;
                KeyManager[] keyManagers;
                TrustManagerFactory tmf;

                cf = CertificateFactory.getInstance("X.509");

                // Any missing asset or parse error throws to the outer catches, and the task
                // returns null. The finally block closes every stream that was opened, even if a
                // later one failed.
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);

                    rootCAInput = new BufferedInputStream(getAssets().open("root.cer"));
                    rootCA = cf.generateCertificate(rootCAInput);

                    intermediateCAInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediateCA = cf.generateCertificate(intermediateCAInput);

                    // Writes the subject of the first certificate to standard output. The cast
                    // assumes the X.509 factory produced an X509Certificate.
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (rootCAInput != null) rootCAInput.close();
                    if (intermediateCAInput != null) intermediateCAInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                keyStore = KeyStore.getInstance(keyStoreType);
                // load(null, null) initialises an empty keystore. Without it, setCertificateEntry
                // throws KeyStoreException.
                keyStore.load(null, null);

                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", rootCA);
                keyStore.setCertificateEntry("intermediateCert", intermediateCA);


                // Create key managers from the KeyStore
                String kmfAlgo = "X509";
                kmf = KeyManagerFactory.getInstance(kmfAlgo);
                // The keystore holds only certificate entries and is opened with a null password.
                kmf.init(keyStore, null);
                keyManagers = kmf.getKeyManagers();

                String tmfAlgo = TrustManagerFactory.getDefaultAlgorithm();
                tmf = TrustManagerFactory.getInstance(tmfAlgo);
                // Trust managers built from this keystore accept only server chains that lead to
                // one of the three bundled certificates.
                tmf.init(keyStore);

                SSLContext sslContext1 = SSLContext.getInstance("TLS");
                // The resulting socket factory is applied to a connection only when
                // AppConfig.sslPinningEnabled is true. Otherwise the connection keeps its default
                // SSL setup.
                sslContext1.init(keyManagers, tmf.getTrustManagers(), null);

                // Both branches send the same request. Only this one installs hostnameVerifier.
                if (AppConfig.useHostnameVerifier) {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.sslPinningEnabled) {
                        urlConnection.setSSLSocketFactory(sslContext1.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // AppConfig.accessToken must be non-null here. concat on null throws
                    // NullPointerException, which none of the catch clauses below cover.
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.sslPinningEnabled) {
                        urlConnection.setSSLSocketFactory(sslContext1.getSocketFactory());
                    }

                    // Opens the connection with the socket factory and verifier already set.
                    // Settings applied after connect would not take effect.
                    urlConnection.connect();

                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    outputStreamWriter.write(body.replace("\n", ""));
                    outputStreamWriter.flush();
                    // Closing the writer also closes the output stream, which completes the
                    // request body before the response code is read.
                    outputStreamWriter.close();

                    StringBuilder result = new StringBuilder();

                    try {
                        // Only HTTP 200 is read. Each line is appended with "\n", so the text
                        // always ends with a newline. Any other code logs the response message and
                        // returns null. The finally block disconnects in both cases, even after
                        // the return.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // The reader uses the platform default charset, not the UTF-8 used for
                            // the request.
                            InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            String inputLine;

                            while ((inputLine = bufferedReader.readLine()) != null) {
                                result.append(inputLine).append("\n");
                            }

                            bufferedReader.close();

                            return result.toString();
                        } else {
                            Log.e("ROM-PreCheckReg", urlConnection.getResponseMessage());
                            return null;
                        }
                    } finally {
                        urlConnection.disconnect();
                    }

                } else {
                    // Without a custom verifier, HttpsURLConnection checks the certificate against
                    // the URL's own host.
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.sslPinningEnabled) {
                        urlConnection.setSSLSocketFactory(sslContext1.getSocketFactory());
                    }

                    if (AppConfig.sslPinningEnabled) {
                        urlConnection.setSSLSocketFactory(sslContext1.getSocketFactory());
                    }

                    urlConnection.connect();

                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    outputStreamWriter.write(body.replace("\n", ""));
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    StringBuilder result = new StringBuilder();

                    try {
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            String inputLine;

                            while ((inputLine = bufferedReader.readLine()) != null) {
                                result.append(inputLine).append("\n");
                            }

                            bufferedReader.close();

                            return result.toString();
                        } else {
                            Log.e("ROM-PreCheckReg", urlConnection.getResponseMessage());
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
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(String s) {

            JSONObject jsonObject;

            progressDialog.dismiss();

            if (s == null) {
                showErrorDialog(getString(R.string.some_problem));
                return;
            }

            try {
                // With encryption enabled, the response is expected as {"output":"<ciphertext>"}.
                // The decrypted text is parsed again and replaces jsonObject.
                jsonObject = new JSONObject(s);
                if (AppConfig.encryptionEnabled) {
                    String cipherText = new JSONObject(s).getString("output");
                    String plainText = new CryptoHelper().decrypt(cipherText);
                    jsonObject = new JSONObject(plainText);
                }

                // On success, the entered texts (dashes included) and regisType are forwarded.
                // This screen is not finished, so back returns here.
                if (jsonObject.getString("status").equals("success")) {
                    Intent intent = new Intent(RegisterCheckValidation.this, RegisterBasicInfo.class);
                    intent.putExtra("id_card", idCardInput.getText().toString());
                    intent.putExtra("phone_number", phoneNumberInput.getText().toString());
                    intent.putExtra("regis_type", regisType);
                    startActivity(intent);
                } else if (jsonObject.getString("response_code").equalsIgnoreCase("BTWS137")) {
                    showActionDialog(jsonObject.getString("message"), ACTION_EXIT_APP);
                } else {
                    showErrorDialog(jsonObject.getString("message"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            progressDialog.dismiss();

        }
    }
}
