/*
 * Lets the user edit or delete one contact passed in by the starting intent, sending the change to
 * a server over HTTPS. onCreate reads the Contact and fills the form. The save button checks the
 * fields and starts UpdateContactTask, while the delete button opens a confirmation dialog whose
 * OK button starts DeleteContactTask. Both tasks build a JSON body, optionally encrypt it with
 * CryptoHelper, POST it with a bearer token from AppConfig, and return the raw response text or
 * null. Their onPostExecute methods run on the UI thread, read the status, close the shared
 * progressDialog and either leave the screen or show an error dialog.
 */
package com.zaltefen.rtap.rommobile.Contact;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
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

import unnamed.CryptoHelper;
import unnamed.TextFormatter;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.Contact;
import unnamed.ContactNumberWatcher;

/**
 * Acts as its own click listener for the save and delete buttons; its fields are shared by the
 * view setup, both dialogs and both inner tasks.
 */
public class EditContact extends MasterActivity implements View.OnClickListener {

    /**
     * Created in initViews and used afterwards by showDeleteDialog for typefaces, so the dialog
     * depends on initViews having run.
     */
    public TextFormatter textHelper;
    /**
     * Shared by both tasks: each click that starts a request replaces it with a new dialog, and
     * each task's onPostExecute dismisses whatever dialog this field holds at that moment.
     */
    public ProgressDialog progressDialog;
    /**
     * Set once in onCreate from the intent extras; supplies the initial field values, the id sent
     * in both requests and the favorite flag.
     */
    public Contact contact;
    /**
     * The four inputs that onClick checks and reads for the update request; assigned in initViews.
     */
    public EditText firstNameEdit, phoneEdit, lastNameEdit, nickNameEdit;
    /**
     * Replaced on every showDeleteDialog call; DeleteContactTask dismisses it on success, which
     * relies on that task being started only from this dialog's OK button.
     */
    public Dialog confirmDialog;
    /**
     * Ignores the hostname argument: it passes the host name returned by CryptoHelper, with the
     * session, to the platform default verifier, so the server certificate must match that name.
     * It is installed on a connection only when AppConfig.verifyHostname is true.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper cryptoHelper = new CryptoHelper();
            return hv.verify(cryptoHelper.getHostName(), session);
        }
    };

    // Escapes a value for use inside a JSON string literal
    private static String jsonEscape(String value) {
        // quote wraps the value in double quotes and backslash-escapes quotes, backslashes and
        // control characters; for example, He said "hi" becomes "He said \"hi\"", outer quotes
        // included.
        String quoted = JSONObject.quote(value);
        // Drops the first and last character, the outer quotes, so the result can be placed
        // between quotes in a hand-built JSON string; the example above yields He said \"hi\".
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Needs contact to be set first, since every field is filled from it; labels and buttons get
     * the medium typeface and edit fields the regular one, all loaded through TextFormatter.
     */
    public final void initViews() {
        textHelper = new TextFormatter(this);

        TextView label = findViewById(R.id.tv_label_phone_number);
        label.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        phoneEdit = findViewById(R.id.edt_phone_number);
        phoneEdit.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // Dashes in the stored mobile are removed before TextFormatter regroups the digits for
        // display; saving strips dashes again, so any dash shown here is not sent.
        phoneEdit.setText(textHelper.formatGroupsOf3(contact.getMobile().replace("-","")));
        // The watcher is added after setText, so it does not see the initial text.
        phoneEdit.addTextChangedListener(new ContactNumberWatcher(phoneEdit));

        TextView labelName = findViewById(R.id.tv_label_name);
        labelName.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        firstNameEdit = findViewById(R.id.edt_firstname);
        firstNameEdit.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        firstNameEdit.setText(contact.getFirstName());

        TextView labelLastName = findViewById(R.id.tv_label_lastname);
        labelLastName.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        lastNameEdit = findViewById(R.id.edt_lastname);
        lastNameEdit.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        lastNameEdit.setText(contact.getLastName());

        TextView labelNickName = findViewById(R.id.tv_label_nickname);
        labelNickName.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        nickNameEdit = findViewById(R.id.edt_nickname);
        nickNameEdit.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        nickNameEdit.setText(contact.getNickName());

        Button btnSave = findViewById(R.id.btn_save);
        btnSave.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnSave.setOnClickListener(this);

        Button btnDelete = findViewById(R.id.btn_delete);
        btnDelete.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnDelete.setOnClickListener(this);
    }

    /**
     * Builds a fresh untitled confirmation dialog on each call, centered in the window; OK starts
     * deletion of the current contact and Cancel only closes the dialog.
     */
    public void showDeleteDialog() {

        confirmDialog = new Dialog(this);

        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dilalog_confirmation);

        TextView tvMessage = (TextView) confirmDialog.findViewById(R.id.tv_dialog_message);
        tvMessage.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button btnOK = (Button) confirmDialog.findViewById(R.id.btn_ok);
        btnOK.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog covers the screen with a fixed wait message while the
                // request runs; the confirmation dialog stays open beneath it and
                // DeleteContactTask closes it only on success.
                progressDialog = new ProgressDialog(EditContact.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();

                DeleteContactTask deleteContactTask = new DeleteContactTask();
                // Only the contact id is passed; DeleteContactTask reads it as input[0].
                deleteContactTask.execute(contact.getId());
            }
        });

        Button btnCancel = (Button) confirmDialog.findViewById(R.id.btn_cancel);
        btnCancel.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });


        // Gravity is written into the window's layout parameters and set back with setAttributes
        // before show, so the dialog opens centered.
        Window window = confirmDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        confirmDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id; any other view using this listener is ignored.
        switch (view.getId()) {
            // Save needs non-empty first, last and nick names and a phone text at least 10
            // characters long; the length counts the text as displayed, dashes included, so
            // 081-234-567 (11 characters) passes while 0812345 (7) does not.
            case R.id.btn_save:
                // Check textbox before send nick name, first name to server
                if (firstNameEdit.getText().length() > 0 && lastNameEdit.getText().length() > 0
                        && nickNameEdit.getText().length() > 0 &&  phoneEdit.getText().length() >= 10) {

                    progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                    progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                    progressDialog.show();

                    // The favorite flag is sent as the string Y or N and comes from the contact
                    // unchanged, since this screen offers no way to edit it.
                    String sFlagFav = "N";
                    if(contact.isFavorite() == true)
                        sFlagFav = "Y";

                    // Send input to update contact task
                    new UpdateContactTask().execute(contact.getId(), AppConfig.agentId,
                            phoneEdit.getText().toString().replace("-",""),
                            firstNameEdit.getText().toString(), lastNameEdit.getText().toString(),
                            nickNameEdit.getText().toString(), sFlagFav);

                } else {
                    // When the check fails no request is made and the inherited showMessageDialog
                    // reports incomplete data.
                    showMessageDialog(getString(R.string.incomplete_data));
                }
                break;
            case R.id.btn_delete:
                showDeleteDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);

        Bundle extras = getIntent().getExtras();
        // contact must be read before initViews, which dereferences it; an intent without extras,
        // or without a Contact under the key contact, ends in a NullPointerException here or in
        // initViews.
        contact = (Contact)extras.getSerializable("contact");

        setActionBarTitle(R.string.edit);
        initActionBar();
        initViews();
    }


    /**
     * Runs the delete request off the UI thread; doInBackground returns the response body for HTTP
     * 200 and null for any other status or caught exception, and onPostExecute turns that into
     * navigation or an error dialog.
     */
    public class DeleteContactTask extends AsyncTask<String, Void, String> {
        public URL url;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... input) {
            String inputData;
            String encryptedData = "";

            // Builds the body by string concatenation; for id 42 the plain-mode body is {
            // "data":{"id":"42"}}.
            inputData = "{" + " \"data\":{\"id\":\""+input[0]+"\"}" + "}";
            HttpsURLConnection connection = null;
            HttpsURLConnection urlConnection = null;
            try {

                url = new URL(AppConstants.baseUrl.concat(AppConstants.deleteContactPath));

                // In encrypted mode the id object is sent without the data wrapper, encrypted by
                // CryptoHelper and placed as the value of input, and the request goes to
                // encryptedBaseUrl with the same path; the reply must then carry an output field,
                // which onPostExecute decrypts.
                if(AppConfig.encryptEnabled){
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.deleteContactPath));
                    inputData = "{" + "\"id\":\""+input[0]+"\"" + "}";
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    encryptedData = cryptoHelper.encrypt(inputData);
                    inputData = "{" + "\"input\":\"" + encryptedData + "\"" + "}";

                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.deleteContactPath));
                }

                // The certificates are loaded and the SSLContext is built on every call, even when
                // the pinning flag is off, so a missing or unreadable asset raises an exception
                // that the catches below turn into a null result.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream inputStream = null;
                InputStream rootCA = null;
                InputStream interCA = null;
                Certificate ca;
                Certificate rootcerCA;
                Certificate interCerCA;

                try {
                    inputStream = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(inputStream);

                    rootCA = new BufferedInputStream(getAssets().open("root.cer"));
                    rootcerCA = cf.generateCertificate(rootCA);

                    interCA = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    interCerCA = cf.generateCertificate(interCA);

                    System.out.println("testCert="+((X509Certificate) ca).getSubjectDN()); //to check if crt was retrieved/loaded properly
                }
                finally
                {
                    // These closes run even when a later certificate fails to parse, releasing
                    // every stream opened so far.
                    if (inputStream != null) inputStream.close();
                    if (rootCA != null) rootCA.close();
                    if (interCA != null) interCA.close();
                }

                // 2. Create a KeyStore containing our trusted CAs (CA Trust store)
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory store; the three asset certificates
                // are then added as trusted entries under distinct aliases.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", rootcerCA);
                keyStore.setCertificateEntry("intermediateCert", interCerCA);

                // 3. Create a KeyManager from CA truststore above. KeyManager can be used
                // to set the client certificate, if the server needs to verify the client certificate.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store holds only certificate entries, so the null password is accepted and
                // the resulting key managers hold no client key.
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // 4. Create a TrustManager from CA truststore above. TrustManager can be used
                // to authenticate the client who is trying to connect.
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // These trust managers accept only server chains that lead to one of the three
                // stored certificates, and they apply only to connections given this context's
                // socket factory.
                tmf.init(keyStore);


                // 5. Finally, create SSL_Context that uses above key_manager and trust_manager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // With hostname checking on, the verifier field above replaces the connection's
                // default one; otherwise the connection keeps its default verifier. Apart from
                // that, both branches send the same request.
                if(AppConfig.verifyHostname){
                    connection = (HttpsURLConnection)url.openConnection();

                    // The asset-based trust applies only when this flag is set; without it the
                    // connection uses its default socket factory and trust store.
                    if(AppConfig.sslPinningEnabled){
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    connection.setHostnameVerifier(hostnameVerifier);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if(AppConfig.sslPinningEnabled){
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    // connect starts the TLS handshake, so the socket factory and verifier must be
                    // set before this call.
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Raw newlines are removed from the whole body before it is written as UTF-8;
                    // closing the writer completes the request body.
                    writer.write(inputData.replace("\n", ""));
                    writer.flush();
                    writer.close();

                    StringBuilder sb = new StringBuilder();
                    // Only HTTP 200 counts as a reply; any other status is logged with the
                    // server's message and returns null, which onPostExecute reports as a general
                    // problem.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        // Without a named charset the reader uses the platform default, which is
                        // UTF-8 on Android.
                        InputStreamReader in = new InputStreamReader(connection.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output;
                        while ((output = br.readLine()) != null) {
                            // Each line is rejoined with a newline, so a non-empty body ends in
                            // one; JSON parsing later ignores that trailing whitespace.
                            sb.append(output + "\n");
                        }
                        br.close();

                        return sb.toString();
                    } else {

                        Log.e("SEND EDIT CONTACT", connection.getResponseMessage());
                        return null;

                    }
                }else{
                    // Same request as above but without the custom hostname verifier; here the
                    // socket factory is set once, before connect.
                    urlConnection = (HttpsURLConnection) url.openConnection();

                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if(AppConfig.sslPinningEnabled){
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    writer.write(inputData.replace("\n", ""));
                    writer.flush();
                    writer.close();

                    StringBuilder sb = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output + "\n");
                        }
                        br.close();

                        return sb.toString();
                    } else {

                        Log.e("SEND EDIT CONTACT", urlConnection.getResponseMessage());
                        return null;

                    }
                }

            } catch (MalformedURLException e) {
                // Each checked failure is printed and falls through to the null return after the
                // finally block; unchecked exceptions are not caught here.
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
                // Only one of the two connections is ever opened; this disconnects whichever is
                // non-null after every return or exception.
                if (connection != null) connection.disconnect();
                if (urlConnection != null) urlConnection.disconnect();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result){

            // A null result skips the response handling below and only closes the progress dialog.
            if (result != null) {

                try {

                    String jsonResult;
                    // The raw result is parsed first in both modes, so a non-JSON body lands in
                    // the catch below even with encryption off; in encrypted mode the decrypted
                    // output then replaces it.
                    JSONObject json = new JSONObject(result);

                    if(AppConfig.encryptEnabled){
                        JSONObject jResult = new JSONObject(result);
                        jsonResult = jResult.getString("output");

                        CryptoHelper cryptoHelper = new CryptoHelper();
                        jsonResult = cryptoHelper.decrypt(jsonResult);

                        json = new JSONObject(jsonResult);

                    }

                    // On success both dialogs are closed, Home is started with
                    // FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an existing Home
                    // instance, and this screen finishes.
                    if (json.getString("status").equals("success")) {
                        progressDialog.dismiss();
                        confirmDialog.dismiss();
                        Intent intent = new Intent(EditContact.this, Home.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // getString throws JSONException when response_code is absent, which lands
                        // in the catch below; the code BTWS137 gets an action dialog with
                        // ACTION_EXIT_APP and the server message, and any other code an error
                        // dialog with that message.
                        if(json.getString("response_code").equalsIgnoreCase("BTWS137")){
                            String errorMSG = json.getString("message");
                            showActionDialog(errorMSG, ACTION_EXIT_APP);

                        }else{
                            // Show error message by json.getString("message")
                            showErrorDialog(json.getString("message"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any missing or malformed field, in the raw or the decrypted text, ends here
                    // with a generic message.
                    showErrorDialog(getString(R.string.some_problem));
                }
                // This runs after success, error and JSON failure alike. After success, the dialog
                // has already been dismissed.
                progressDialog.dismiss();
            } else {
                // A null result comes from a non-200 status or a caught exception in
                // doInBackground; the confirmation dialog stays open behind the error.
                progressDialog.dismiss();
                showErrorDialog(getString(R.string.some_problem));
            }
        }
    }

    /**
     * Sends the edited fields and, on success, writes them into the contact held by ContactDetail
     * before finishing; input holds id, agent id, mobile without dashes, first name, last name,
     * nick name and the Y or N favorite flag, in that order.
     */
    public class UpdateContactTask extends AsyncTask<String, Void, String> {
        public URL url;
        /**
         * Assigned on the background thread in doInBackground and read later on the UI thread in
         * onPostExecute, which receives only the response text.
         */
        private String[] sentInput;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... input) {
            String inputData;
            String encryptedData = "";

            // The four user-entered fields pass through jsonEscape, while id, agent id and
            // favorite are inserted as given; for id 7, agent A1, mobile 0812345678, names X, Y, Z
            // and favorite N the plain body is {
            // "data":{"id":"7","agent_id":"A1","mobile":"0812345678","first_name":"X","last_name":"Y","nick_name":"Z","favorite":"N"}}.
            inputData = "{" + " \"data\":{\"id\":\""+input[0]+"\",\"agent_id\":\"" + input[1] +  "\",\"mobile\":\"" + jsonEscape(input[2]) +  "\",\"first_name\":\"" + jsonEscape(input[3]) +
                    "\",\"last_name\":\"" + jsonEscape(input[4]) + "\",\"nick_name\":\"" + jsonEscape(input[5]) + "\",\"favorite\":\"" + input[6] + "\"" +  "}" + "}";
            HttpsURLConnection connection = null;
            try {

                // The values are kept so the shared ContactDetail instance can be updated once the
                // server confirms the change.
                sentInput = input;

                url = new URL(AppConstants.baseUrl.concat(AppConstants.editContactPath));

                if(AppConfig.encryptEnabled){
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.editContactPath));
                    // Encrypted mode sends the same fields without the data wrapper, encrypts them
                    // and wraps the cipher text as the input value, posting to encryptedBaseUrl
                    // with the edit path.
                    inputData = "{" + "\"id\":\""+input[0]+"\",\"agent_id\":\"" + input[1] +   "\",\"mobile\":\"" + jsonEscape(input[2]) +  "\",\"first_name\":\"" + jsonEscape(input[3]) +
                            "\",\"last_name\":\"" + jsonEscape(input[4]) + "\",\"nick_name\":\"" + jsonEscape(input[5]) + "\",\"favorite\":\"" + input[6] + "\"" +  "" + "}";
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    encryptedData = cryptoHelper.encrypt(inputData);
                    inputData = "{" + "\"input\":\"" + encryptedData + "\"" + "}";

                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.editContactPath));
                }

                // As in DeleteContactTask, the trust setup is rebuilt on every request from the
                // three asset certificates, whether or not the pinning flag is set.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream inputStream = null;
                InputStream rootCA = null;
                InputStream interCA = null;
                Certificate ca;
                Certificate rootcerCA;
                Certificate interCerCA;

                try {
                    inputStream = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(inputStream);

                    rootCA = new BufferedInputStream(getAssets().open("root.cer"));
                    rootcerCA = cf.generateCertificate(rootCA);

                    interCA = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    interCerCA = cf.generateCertificate(interCA);

                    System.out.println("testCert="+((X509Certificate) ca).getSubjectDN()); //to check if crt was retrieved/loaded properly
                }
                finally
                {
                    if (inputStream != null) inputStream.close();
                    if (rootCA != null) rootCA.close();
                    if (interCA != null) interCA.close();
                }

                // 2. Create a KeyStore containing our trusted CAs (CA Trust store)
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", rootcerCA);
                keyStore.setCertificateEntry("intermediateCert", interCerCA);

                // 3. Create a KeyManager from Keystore above. KeyManager can be used
                // to set the client certificate, if the server needs to verify the client certificate.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // 4. Create a TrustManager from Keystore above. TrustManager can be used
                // to authenticate the client who is trying to connect.
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);


                // 5. Finally, create SSL_Context that uses above key_manager and trust_manager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);


                // Unlike DeleteContactTask, both branches here share one connection variable, so
                // the finally block needs a single disconnect.
                if(AppConfig.verifyHostname){

                    connection = (HttpsURLConnection) url.openConnection();
                    if(AppConfig.sslPinningEnabled){
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    connection.setHostnameVerifier(hostnameVerifier);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    // The method is set after the headers here; both only need to precede connect.
                    connection.setRequestMethod("POST");
                    if(AppConfig.sslPinningEnabled){
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    connection.connect();

                    OutputStream outputStream = connection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    writer.write(inputData.replace("\n", ""));
                    writer.flush();
                    writer.close();

                    StringBuilder sb = new StringBuilder();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStreamReader in = new InputStreamReader(connection.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output + "\n");
                        }
                        br.close();

                        return sb.toString();
                    } else {


                        Log.e("SEND EDIT CONTACT", connection.getResponseMessage());
                        return null;

                    }
                }else{
                    connection = (HttpsURLConnection) url.openConnection();

                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if(AppConfig.sslPinningEnabled){
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    connection.connect();

                    OutputStream outputStream = connection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    writer.write(inputData.replace("\n", ""));
                    writer.flush();
                    writer.close();

                    StringBuilder sb = new StringBuilder();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStreamReader in = new InputStreamReader(connection.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output + "\n");
                        }
                        br.close();

                        return sb.toString();
                    } else {

                        Log.e("SEND EDIT CONTACT", connection.getResponseMessage());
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
                if (connection != null) connection.disconnect();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result){

            if (result != null) {

                try {

                    String jsonResult;
                    JSONObject json = new JSONObject(result);

                    if(AppConfig.encryptEnabled){
                        JSONObject jResult = new JSONObject(result);
                        jsonResult = jResult.getString("output");

                        CryptoHelper cryptoHelper = new CryptoHelper();
                        jsonResult = cryptoHelper.decrypt(jsonResult);

                        json = new JSONObject(jsonResult);

                    }

                    // On success the ContactDetail contact gets the sent names and dash-free
                    // mobile from sentInput, not values reread from the fields, and this screen
                    // then finishes.
                    if (json.getString("status").equals("success")) {
                        ContactDetail.contact.setNames(sentInput[3], sentInput[4], sentInput[5]);
                        ContactDetail.contact.updateMobile(sentInput[2]);
                        // Dismissed before finish; the dismiss after the try block then runs a
                        // second time on this path.
                        progressDialog.dismiss();
                        finish();
                    } else {
                        // The same BTWS137 handling as in the delete task; on any error the form
                        // stays filled, so the user can try again.
                        if(json.getString("response_code").equalsIgnoreCase("BTWS137")){
                            String errorMSG = json.getString("message");
                            showActionDialog(errorMSG, ACTION_EXIT_APP);

                        }else{
                            // Show error message by json.getString("message")
                            showErrorDialog(json.getString("message"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDialog(getString(R.string.some_problem));
                }
                // Runs on every non-null path, closing the dialog after the error and JSON-failure
                // outcomes.
                progressDialog.dismiss();
            } else {
                // A non-200 status or caught exception leaves the form as it was and shows a
                // generic problem message.
                progressDialog.dismiss();
                showErrorDialog(getString(R.string.some_problem));
            }
        }
    }
}
