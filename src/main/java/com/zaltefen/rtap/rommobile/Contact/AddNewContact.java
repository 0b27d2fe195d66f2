/*
 * Collects a new contact and saves it to a server. initViews binds four input fields. Tapping save
 * checks that none of them is blank, shows a progress dialog and starts SaveContactTask with seven
 * positional strings. On a background thread the task builds a JSON body, optionally encrypts it,
 * and POSTs it over HTTPS using trust material built from three bundled certificates. It returns
 * the response body, or null on any failure. onPostExecute then runs on the UI thread: it decodes
 * the reply, closes the screen on success, and otherwise shows an error or action dialog. The
 * connection can use the shared hostnameVerifier field.
 */
package com.zaltefen.rtap.rommobile.Contact;

import android.app.ProgressDialog;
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
import unnamed.InputValidator;
import unnamed.TextFormatter;

public class AddNewContact extends MasterActivity implements View.OnClickListener {

    /**
     * Created in initViews and used only there to load typefaces.
     */
    public TextFormatter uiHelper;

    /**
     * Bound in initViews and read by onClick, so initViews must run before any click arrives.
     */
    public EditText phoneEdit;
    public EditText firstNameEdit;
    public EditText lastNameEdit;
    public EditText nickNameEdit;

    /**
     * Created in onClick just before the task starts. onPostExecute dismisses it, so it must be
     * non-null by the time the task finishes.
     */
    public ProgressDialog progressDialog;

    public final void initViews(){
        uiHelper = new TextFormatter(this);

        TextView labelEdit =(TextView)findViewById(R.id.tv_label_phone_number);
        labelEdit.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        phoneEdit = (EditText)findViewById(R.id.edt_phone_number);
        phoneEdit.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // Text typed into the phone field passes through this watcher. onClick later strips the
        // number with cleanNumber before sending it.
        phoneEdit.addTextChangedListener(new ContactNumberWatcher(phoneEdit));

        TextView labelFirstName =(TextView)findViewById(R.id.tv_label_name);
        labelFirstName.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        firstNameEdit = (EditText)findViewById(R.id.edt_firstname);
        firstNameEdit.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView labelLastName =(TextView)findViewById(R.id.tv_label_lastname);
        labelLastName.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        lastNameEdit = (EditText)findViewById(R.id.edt_lastname);
        lastNameEdit.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView labelNickName =(TextView)findViewById(R.id.tv_label_nickname);
        labelNickName.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        nickNameEdit = (EditText)findViewById(R.id.edt_nickname);
        nickNameEdit.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        Button buttonSave =(Button)findViewById(R.id.btn_save);
        buttonSave.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        buttonSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_save){
            // Spaces are removed before the length check, so a field of only spaces, such as "   "
            // becoming "" with length 0, counts as empty. Other whitespace, such as tabs, is not
            // removed and passes the check.
            if(phoneEdit.getText().toString().replace(" ","").length()>0
                    && firstNameEdit.getText().toString().replace(" ","").length()>0
                    && lastNameEdit.getText().toString().replace(" ","").length()>0
                    && nickNameEdit.getText().toString().replace(" ","").length()>0){

                progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();

                SaveContactTask saveContactTask = new SaveContactTask();
                // The order of these arguments must match params[0] to params[6] in
                // doInBackground: id, agent_id, mobile, first_name, last_name, nick_name,
                // favorite. The id is always empty and favorite is always "N" from this screen.
                saveContactTask.execute("",
                        AppConfig.agentId,
                        InputValidator.cleanNumber(phoneEdit.getText().toString()),
                        firstNameEdit.getText().toString(),
                        lastNameEdit.getText().toString(),
                        nickNameEdit.getText().toString(),
                        "N");
            }else {
                // Reached when any one of the four fields is blank. No request is sent and no
                // dialog is shown.
                showErrorDialog(getString(R.string.incomplete_data));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_contact);

        setActionBarTitle(R.string.add_contact);
        // The layout is inflated before initViews, because initViews looks views up by id.
        initActionBar();
        initViews();

    }

    /*-----------------------------------------------------------------------------------------------/
        SAVE CONTACT NUMBER
    /-----------------------------------------------------------------------------------------------*/
    public class SaveContactTask extends AsyncTask<String, Void, String> {
        /**
         * Assigned in doInBackground, where both the encrypted and the plain branch set it again.
         */
        public URL url;

        @Override
        public void onPreExecute() {
        }

        // Escapes a value for use inside a JSON string literal
        private String escapeJson(String value) {
            // A null value comes back as null, and string concatenation then writes the text null
            // into the payload.
            if (value == null) {
                return null;
            }
            // JSONObject.quote escapes quotes, backslashes and control characters and wraps the
            // result in quotes. The substring drops the outer pair. For example, a"b is quoted as
            // "a\"b" and returned as a\"b.
            String quoted = JSONObject.quote(value);
            return quoted.substring(1, quoted.length() - 1);
        }

        @Override
        public String doInBackground(String... params) {

            // Each value is escaped before it is concatenated, so a quote inside a name cannot end
            // the JSON string early.
            String id = escapeJson(params[0]);
            String agentId = escapeJson(params[1]);
            String mobile = escapeJson(params[2]);
            String firstName = escapeJson(params[3]);
            String lastName = escapeJson(params[4]);
            String nickName = escapeJson(params[5]);
            String favorite = escapeJson(params[6]);

            // The unencrypted body wraps the seven fields in a data object.
            String postData = "{ \"data\":" +
                    "{\"id\":\""+id+"\"," +
                    "\"agent_id\":\""+agentId+"\"," +
                    "\"mobile\":\""+mobile+"\"," +
                    "\"first_name\":\""+firstName+"\"," +
                    "\"last_name\":\""+lastName+"\"," +
                    "\"nick_name\":\""+nickName+"\"," +
                    "\"favorite\":\""+favorite+"\"}}";

            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.addContactService));

                // In encrypted mode the body is the flat object without the data wrapper, and the
                // request goes to the encrypted base URL. The CryptoHelper output is inserted
                // as-is as the string value of input.
                if(AppConfig.encryptPayload){
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.addContactService));

                    postData = "{\"id\":\""+id+"\"," +
                            "\"agent_id\":\""+agentId+"\"," +
                            "\"mobile\":\""+mobile+"\"," +
                            "\"first_name\":\""+firstName+"\"," +
                            "\"last_name\":\""+lastName+"\"," +
                            "\"nick_name\":\""+nickName+"\"," +
                            "\"favorite\":\""+favorite+"\"}";

                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String json = cryptoHelper.encrypt(postData);

                    postData = "{" +
                            "\"input\":" +
                            "\""+json+"\"" +
                            "}";
                }else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.addContactService));
                }

                // Load the certificates from the app's assets
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput=null;
                InputStream caInputRoot=null;
                InputStream caInputMiddle=null;
                Certificate ca;
                Certificate caRoot;
                Certificate middleRoot;
                // The finally block closes every stream that was opened, even when a later asset
                // fails to open or parse.
                try {
                    caInput  = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);
                    caInputRoot  = new BufferedInputStream(getAssets().open("root.cer"));
                    caRoot = cf.generateCertificate(caInputRoot);
                    caInputMiddle  = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    middleRoot = cf.generateCertificate(caInputMiddle);
                    // Prints the subject of the first certificate to standard output.
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInputRoot != null) caInputRoot.close();
                    if (caInputMiddle != null) caInputMiddle.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory store. Without this call,
                // setCertificateEntry throws KeyStoreException.
                keyStore.load(null, null);
                // Add the certificate
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caRoot);
                keyStore.setCertificateEntry("intermediateCert", middleRoot);
                // Create KeyManagers from our KeyStore
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store holds only certificate entries, so these key managers have no private
                // key to present.
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust managers accept server chains that lead to one of the three stored
                // certificates.
                tmf.init(keyStore);
                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // This context takes effect only when pinCertificates is set. Otherwise the
                // connection keeps the default socket factory.
                context.init(keyManagers, tmf.getTrustManagers(), null);

                // With verifyHostname, the connection uses the hostnameVerifier field. The other
                // branch builds the same request without it.
                if(AppConfig.verifyHostname){
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();

                    if(AppConfig.pinCertificates){
                        httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    httpsURLConnection.setHostnameVerifier(hostnameVerifier);

                    httpsURLConnection.setDoOutput(true);
                    // Set request type POST
                    httpsURLConnection.setRequestMethod("POST");
                    // Set request headers
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpsURLConnection.setRequestProperty("Accept", "application/json");

                    // AppConfig.accessToken must be non-null here. concat on null throws
                    // NullPointerException, which none of the catch blocks below handle.
                    httpsURLConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if(AppConfig.pinCertificates){
                        httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    try {
                    // The body is written only after connect. Newlines are stripped from the
                    // payload, and it is encoded as UTF-8.
                    httpsURLConnection.connect();

                    OutputStream os = httpsURLConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(postData.replace("\n",""));
                    osw.flush();
                    osw.close();

                    StringBuilder response = new StringBuilder();
                    // Check Http Request Status
                    if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        // Input Stream Reader...
                        InputStreamReader isw = new InputStreamReader(httpsURLConnection.getInputStream());
                        // Buffered Reader...
                        BufferedReader in = new BufferedReader(isw);
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine + "\n");
                        }
                        in.close();
                        return response.toString();
                    }else {
                        Log.e("GET PROFILE", httpsURLConnection.getResponseMessage());
                        return null;
                    }
                    } finally {
                        // Runs after the return value has been computed, so the connection is
                        // released on both success and error paths.
                        httpsURLConnection.disconnect();
                    }
                }else {
                    // Same request as above, but the connection keeps its default hostname
                    // verifier.
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setDoOutput(true);

                    // Set request type POST
                    httpsURLConnection.setRequestMethod("POST");
                    // Set request headers
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpsURLConnection.setRequestProperty("Accept", "application/json");

                    httpsURLConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if(AppConfig.pinCertificates){
                        httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    try {
                    httpsURLConnection.connect();

                    OutputStream os = httpsURLConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(postData.replace("\n",""));
                    osw.flush();
                    osw.close();

                    StringBuilder response = new StringBuilder();
                    // Check Http Request Status
                    if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        // Input Stream Reader...
                        InputStreamReader isw = new InputStreamReader(httpsURLConnection.getInputStream());
                        // Buffered Reader...
                        BufferedReader in = new BufferedReader(isw);
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine + "\n");
                        }
                        in.close();
                        return response.toString();
                    }else {
                        Log.e("GET PROFILE", httpsURLConnection.getResponseMessage());
                        return null;
                    }
                    } finally {
                        httpsURLConnection.disconnect();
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

        /**
         * Runs on the UI thread. A null result closes the dialog and shows an error.
         */
        @Override
        public void onPostExecute(String json) {
            JSONObject jsonObject;
            if (json != null) {
                try {
                    jsonObject = new JSONObject(json);

                    if(AppConfig.encryptPayload){

                        // Encrypted replies carry the ciphertext under output, which is decrypted
                        // and parsed again. encryptPayload is read separately here and when
                        // sending, so both reads must agree with the server's format.
                        JSONObject jsonObjectOutput = new JSONObject(json);
                        String jsonStringOutput = jsonObjectOutput.getString("output");

                        CryptoHelper cryptoHelper = new CryptoHelper();
                        json = cryptoHelper.decrypt(jsonStringOutput);
                        jsonObject = new JSONObject(json);
                    }

                    // getString throws JSONException when status is missing, and the catch below
                    // turns that into the generic error. On success finish() returns to the screen
                    // that opened this one.
                    if(jsonObject.getString("status").equals("success")){
                        progressDialog.dismiss();
                        finish();
                    }else {
                        // This one response code, compared without regard to case, shows the
                        // server message with ACTION_EXIT_APP. Every other failure shows the
                        // message alone.
                        if(jsonObject.getString("response_code").equalsIgnoreCase("BTWS137")){
                            showActionDialog(jsonObject.getString("message"),ACTION_EXIT_APP);
                        }else {
                            showErrorDialog(jsonObject.getString("message"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Covers malformed JSON, a missing key, or decrypted text that is not a JSON
                    // object.
                    showErrorDialog("ไม่สามารถบันทึกข้อมูลได้ กรุณาลองใหม่อีกครั้ง");
                }

                // Reached after both the success and the failure paths whenever a response was
                // received.
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                // A null result comes from a non-200 status or from any exception caught in
                // doInBackground.
                showErrorDialog("ไม่สามารถบันทึกข้อมูลได้ กรุณาลองใหม่อีกครั้ง");
            }
        }
    }

    /**
     * The hostname argument is not used. The session is matched against CryptoHelper's
     * getHostName, so the request URL must point at that host.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            // A new CryptoHelper is created for each verification just to read the expected host
            // name.
            CryptoHelper helper = new CryptoHelper();
            // Check the session against the expected server host
            return hv.verify(helper.getHostName(), session);
        }
    };

}
