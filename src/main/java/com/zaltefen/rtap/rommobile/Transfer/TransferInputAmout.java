/*
 * Lets the user enter a transfer amount, checks it against a minimum and a step size held in
 * AppConfig, and then offers two ways to pick the recipient. onCreate fills the views through
 * initViews and starts FaceValueTask. On success, that task overwrites AppConfig.minimumTransfer
 * and AppConfig.transferStep and reruns initViews. Pressing next validates the amount. A valid
 * amount opens a dialog: its contact option runs ContactListTask and opens TransferSelectContacts,
 * and its number option opens TransferEnterPhoneNumber. Both tasks use the same HTTPS setup,
 * optional payload encryption through CryptoHelper, and the shared amountInput and progressDialog
 * fields.
 */
package com.zaltefen.rtap.rommobile.Transfer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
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
import java.text.DecimalFormat;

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

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CategoryList;
import unnamed.Contact;
import unnamed.CryptoHelper;
import unnamed.InputValidator;
import unnamed.TextFormatter;
import unnamed.ThousandsSeparatorWatcher;

/**
 * Implements View.OnClickListener so the activity itself handles the next button that initViews
 * registers.
 */
public class TransferInputAmout extends MasterActivity implements View.OnClickListener {

    /**
     * Created in initViews and used by every view setup to load the named fonts; it stays null
     * until initViews has run.
     */
    public TextFormatter typefaces;
    /**
     * Shared between the contact option's click handler, which creates and shows it, and
     * ContactListTask.onPostExecute, which dismisses it.
     */
    public ProgressDialog progressDialog;

    /**
     * Holds the amount as displayed, thousands separators included. The two navigation paths pass
     * this raw text on, while onClick runs it through InputValidator.cleanNumber before parsing.
     */
    public EditText amountInput;

    /**
     * Builds a new untitled dialog on each call and wires its three options. Only the cancel
     * option dismisses it; the other two start work while the dialog stays open.
     */
    public void showTransferMethodsDialog(){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_transfer_methods);

        TextView tvHeader = (TextView) dialog.findViewById(R.id.tv_selec_header);
        TextView tvSelectContact = (TextView) dialog.findViewById(R.id.tv_select_contact);
        TextView tvEnterNumber = (TextView) dialog.findViewById(R.id.tv_enter_number);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);


        tvHeader.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvSelectContact.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tvEnterNumber.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tvCancel.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX));


        tvSelectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hidden in ContactListTask.onPostExecute once a response arrives.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A fresh full-screen dialog is created on each tap. ContactListTask.onPostExecute
                // calls dismiss on this field without a null check, so the field must be set
                // before the task starts.
                progressDialog =new ProgressDialog(TransferInputAmout.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();

                // AppConfig.agentId becomes params[0] in doInBackground, which puts it in the
                // agent_id field of the request body.
                new ContactListTask().execute(AppConfig.agentId);
            }
        });
        tvEnterNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent enterPhoneNumber = new Intent(TransferInputAmout.this, TransferEnterPhoneNumber.class);
                // Passes the text as shown, separators included, for example "1,500" rather than
                // 1500.
                enterPhoneNumber.putExtra("transfer_amount", amountInput.getText().toString());
                startActivity(enterPhoneNumber);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes this dialog; the entered amount and the activity stay as they
                // were.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets up the fonts, the default amount, the remark and the next button from the current
     * AppConfig values. runInitViews calls it again after FaceValueTask changes those values, so
     * each call resets the amount field to the minimum.
     */
    public final void initViews(){
        typefaces = new TextFormatter(this);

        TextView label = (TextView) findViewById(R.id.tv_label_input_transfer_amount);
        label.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        amountInput = (EditText) findViewById(R.id.edt_input_amount);
        amountInput.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        DecimalFormat formatter = new DecimalFormat("#,###");
        // With minimumTransfer 1500, the field starts as "1,500". The pattern has no decimal part,
        // so only whole units are shown.
        amountInput.setText(formatter.format(AppConfig.minimumTransfer));
        amountInput.addTextChangedListener(new ThousandsSeparatorWatcher(amountInput));

        TextView remark = (TextView) findViewById(R.id.tv_remark);
        remark.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Builds grey remark text with a red asterisk as HTML, so that Html.fromHtml can apply the
        // colours. The resource texts carry letter placeholders that are filled in below.
        String completedRemark = "<font color ='#A1A1A1'>"+ getResources().getString(R.string.remark) + "</font>" + "<font color='#FB2835'>*</font><font color='#A1A1A1'>"+ getResources().getString(R.string.input_transfer_amount_remark_text) + "</font>";
        // Each replace swaps every occurrence of its letter anywhere in the HTML string. With
        // minimumTransfer 500 and transferStep 100, X becomes 500, Y 100, L 600, M 700 and N 800,
        // which are the four smallest amounts onClick accepts with these numbers.
        completedRemark = completedRemark.replace("X", String.valueOf(AppConfig.minimumTransfer));
        completedRemark = completedRemark.replace("Y", String.valueOf(AppConfig.transferStep));
        completedRemark = completedRemark.replace("L", String.valueOf(AppConfig.minimumTransfer + AppConfig.transferStep));
        completedRemark = completedRemark.replace("M", String.valueOf(AppConfig.minimumTransfer + (AppConfig.transferStep * 2)));
        completedRemark = completedRemark.replace("N", String.valueOf(AppConfig.minimumTransfer + (AppConfig.transferStep * 3)));
        remark.setText(Html.fromHtml(completedRemark));

        Button next = (Button) findViewById(R.id.btn_next);
        next.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int checkNumTrans;
        try {
            // If the cleaned text cannot be parsed, for example a value above Integer.MAX_VALUE,
            // Integer.valueOf throws NumberFormatException.
            checkNumTrans = Integer.valueOf(InputValidator.cleanNumber(amountInput.getText().toString()));
        } catch (NumberFormatException e) {
            // The sentinel -1 lands in the error branch whenever minimumTransfer is zero or more,
            // because the minimum test then fails.
            checkNumTrans = -1;
        }
        // transferStep must not be zero, since the remainder operator would then throw
        // ArithmeticException.
        if (checkNumTrans % AppConfig.transferStep == 0 && checkNumTrans >= AppConfig.minimumTransfer) {
            showTransferMethodsDialog();
        } else {
            // The <br> tags in the resource become newlines, because this text is not passed
            // through Html.fromHtml.
            showErrorDialog(getString(R.string.input_transfer_amount_remark_text_dialog)
                    .replace("X", String.valueOf(AppConfig.minimumTransfer))
                    .replace("Y", String.valueOf(AppConfig.transferStep))
                    .replace("<br>", "\n"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_input_amout);

        setActionBarTitle(R.string.main_menu_transfer);
        initActionBar();
        initViews();
        new FaceValueTask().execute();
    }



    /**
     * Fetches the minimum and the step for AppConfig.internalCode in the background and applies
     * them on the UI thread. The constructor does nothing, and url is set during doInBackground.
     */
    public class FaceValueTask extends AsyncTask<Void, Void, String> {
        public URL url;

        public FaceValueTask() {

        }

        @Override
        public String doInBackground(Void... params) {
            String jsonResponse = null;

            // The plain body wraps the code in a data object. In encrypted mode it is replaced by
            // {"input": cipher}, where the cipher is built from the inner object only.
            String jsonInputString = "{ \"data\":{\"internal_code\":\"" + AppConfig.internalCode + "\"}}";

            HttpsURLConnection urlConnection = null;
            try {
                // This first URL is always replaced in one of the two branches below.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.faceValuePath));

                if (AppConfig.isEncrypted) {
                    // Encrypted mode switches to encryptedBaseUrl but keeps the same path.
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.faceValuePath));
                    String plainData = "{\"internal_code\":\"" + AppConfig.internalCode + "\"}";

                    CryptoHelper cryptoHelper = new CryptoHelper();

                    String cipher = cryptoHelper.encrypt(plainData);
                    jsonInputString = "{\"input\":\"" + cipher + "\"}";

                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.faceValuePath));
                }

                // Load CAs from an InputStream

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caInputR = null;
                InputStream caInputI = null;
                Certificate ca;
                Certificate caR;
                Certificate caI;
                // Reads three certificates from the app assets. The finally block closes whichever
                // streams were opened, even when generateCertificate throws, and that exception
                // then leaves through the outer catches.
                try {

                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);

                    caInputR = new BufferedInputStream(getAssets().open("root.cer"));
                    caR = cf.generateCertificate(caInputR);

                    caInputI = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caI = cf.generateCertificate(caInputI);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());

                } finally {
                    if (caInput != null) caInput.close();
                    if (caInputR != null) caInputR.close();
                    if (caInputI != null) caInputI.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null arguments creates an empty in-memory store that holds only the
                // three certificate entries below.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caR);
                keyStore.setCertificateEntry("intermediateCert", caI);

                // Create a KeyManager from the KeyStore
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store has certificate entries only and no private keys, so these key
                // managers have no client key to present.
                kmf.init(keyStore, null);
                KeyManager[] kms = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlg = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlg);
                // Trust is limited to the three asset certificates, but only on connections that
                // receive this context's socket factory.
                tmf.init(keyStore);


                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null third argument makes the context use the default source of randomness.
                sslContext.init(kms, tmf.getTrustManagers(), null);

                // This flag picks the branch. The first branch sets hostnameVerifier and
                // doOutput; the second keeps the connection's default verifier.
                if (AppConfig.useHostnameVerifier) {

                    urlConnection = (HttpsURLConnection) url.openConnection();
                    // The pinned factory is applied only when useSslPinning is set; otherwise the
                    // connection keeps the platform's default trust.
                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    // connect() opens the link. The body follows through getOutputStream, and
                    // getResponseCode then waits for the server's reply.
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are removed from the body, which is then written as UTF-8.
                    osr.write(jsonInputString.replace("\n", ""));
                    osr.flush();
                    osr.close();

                    // Reading the data
                    StringBuilder result = new StringBuilder();
                    // Only a 200 reply is read. The body is rebuilt line by line, with a newline
                    // added after each line.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(in);
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line + "\n");
                        }
                        reader.close();
                        jsonResponse = result.toString();
                    } else {
                        Log.e("GET FACEVALUE TOPUP", urlConnection.getResponseMessage());
                    }
                } else {

                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osr.write(jsonInputString.replace("\n", ""));
                    osr.flush();
                    osr.close();

                    // Reading the data
                    StringBuilder result = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(in);
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line + "\n");
                        }
                        reader.close();
                        jsonResponse = result.toString();
                    } else {
                        Log.e("GET FACEVALUE TOPUP", urlConnection.getResponseMessage());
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
                // Runs on every path once a connection object exists, including after exceptions.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return jsonResponse;
        }

        @Override
        public void onPostExecute(String jsonResponse) {

            if(jsonResponse != null){
                JSONObject jsonObject = null;
                try {
                    // Parsing first means an unparsable body throws JSONException, which is
                    // printed and ends the method.
                    jsonObject = new JSONObject(jsonResponse);

                    if (AppConfig.isEncrypted) {
                        // In encrypted mode the reply is {"output": cipher}. The decrypted text is
                        // parsed and replaces the outer object.
                        jsonResponse = new JSONObject(jsonResponse).getString("output");

                        CryptoHelper cryptoHelper = new CryptoHelper();

                        String data = cryptoHelper.decrypt(jsonResponse);

                        jsonObject = new JSONObject(data);
                    }

                    String status = jsonObject.getString("status");
                    if (status.equals("success")) {
                        JSONArray response = jsonObject.getJSONArray("facevalue");
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject faceValue = response.getJSONObject(i);

                            // Only entries whose internal_code equals AppConfig.internalCode are
                            // applied. If several match, each one overwrites the values and reruns
                            // initViews, so the last match wins.
                            if (faceValue.getString("internal_code").equals(AppConfig.internalCode)) {
                                // Both values arrive as JSON strings, for example "500", and are
                                // parsed to int with Integer.valueOf.
                                AppConfig.minimumTransfer = Integer.valueOf(faceValue.getString("minimum_transfer"));
                                AppConfig.transferStep = Integer.valueOf(faceValue.getString("transfer_step"));

                                // Rerunning initViews resets the amount field to the new minimum
                                // and fills the remark placeholders with the new numbers.
                                TransferInputAmout.runInitViews(TransferInputAmout.this);
                            }
                        }
                    }  else {

                        // A non-success reply acts only on response_code BTWS137, showing the
                        // server message with ACTION_EXIT_APP; other codes are ignored. A missing
                        // response_code throws JSONException, which is printed.
                        String responseCode = jsonObject.getString("response_code");
                        if (responseCode.equalsIgnoreCase("BTWS137")){
                            String message = jsonObject.getString("message");
                            showActionDialog(message, ACTION_EXIT_APP);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Loads the agent's contact list and, on success, opens TransferSelectContacts with the
     * contacts and the entered amount. onPreExecute does nothing, so the progress dialog shown by
     * the caller is the only loading indicator.
     */
    public class ContactListTask extends AsyncTask<String, Void, String> {

        public URL url;

        @Override
        public String doInBackground(String... params) {
            String jsonResponse = null;

            String jsonInputString = "{ \"data\":{\"agent_id\":\"" + params[0] + "\"}}";

            HttpsURLConnection urlConnection = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.contactListPath));

                if (AppConfig.isEncrypted) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.contactListPath));
                    String plainData = "{\"agent_id\":\"" + params[0] + "\"}";

                    CryptoHelper cryptoHelper = new CryptoHelper();

                    String cipher = cryptoHelper.encrypt(plainData);
                    jsonInputString = "{\"input\":\"" + cipher + "\"}";

                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.contactListPath));
                }

                // Load CAs from an InputStream

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caInputR = null;
                InputStream caInputI = null;
                Certificate ca;
                Certificate caR;
                Certificate caI;
                try {

                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);

                    caInputR = new BufferedInputStream(getAssets().open("root.cer"));
                    caR = cf.generateCertificate(caInputR);

                    caInputI = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caI = cf.generateCertificate(caInputI);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());

                } finally {
                    if (caInput != null) caInput.close();
                    if (caInputR != null) caInputR.close();
                    if (caInputI != null) caInputI.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caR);
                keyStore.setCertificateEntry("intermediateCert", caI);

                // Create a KeyManager from the KeyStore
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] kms = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlg = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlg);
                tmf.init(keyStore);


                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(kms, tmf.getTrustManagers(), null);

                if (AppConfig.useHostnameVerifier) {

                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osr.write(jsonInputString.replace("\n", ""));
                    osr.flush();
                    osr.close();

                    // Reading the data
                    StringBuilder result = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(in);
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line + "\n");
                        }
                        reader.close();
                        jsonResponse = result.toString();
                    } else {
                        // Failures here are logged under the tag GET PROFILE and leave
                        // jsonResponse null.
                        Log.e("GET PROFILE", urlConnection.getResponseMessage());
                    }
                } else {

                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osr.write(jsonInputString.replace("\n", ""));
                    osr.flush();
                    osr.close();

                    // Reading the data
                    StringBuilder result = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(in);
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line + "\n");
                        }
                        reader.close();
                        jsonResponse = result.toString();
                    } else {
                        Log.e("GET PROFILE", urlConnection.getResponseMessage());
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
                if (urlConnection != null) urlConnection.disconnect();
            }

            return jsonResponse;

        }

        @Override
        public void onPostExecute(String jsonResponse) {

                if (jsonResponse != null) {

                    progressDialog.dismiss();

                    JSONObject response = null;
                    JSONArray contacts = null;
                    try {
                        response = new JSONObject(jsonResponse);

                        if (AppConfig.isEncrypted) {
                            jsonResponse = new JSONObject(jsonResponse).getString("output");

                            CryptoHelper cryptoHelper = new CryptoHelper();

                            String data = cryptoHelper.decrypt(jsonResponse);

                            response = new JSONObject(data);
                        }

                        String status = response.getString("status");
                        if (status.equals("success")) {
                            // Each entry in contract_list must carry mobile, first_name,
                            // last_name, nick_name, agent_id, favorite and id. A missing key
                            // throws JSONException, which skips the navigation.
                            contacts = response.getJSONArray("contract_list");
                            CategoryList categoryList = new CategoryList();
                            for (int i = 0; i < contacts.length(); i++) {
                                JSONObject json_data = contacts.getJSONObject(i);

                                Contact contact = new Contact(json_data.getString("mobile"));
                                contact.setNames(json_data.getString("first_name"),
                                        json_data.getString("last_name"),
                                        json_data.getString("nick_name"));
                                contact.setAgentId(json_data.getString("agent_id"));
                                String favorite = json_data.getString("favorite");
                                contact.setId(json_data.getString("id"));
                                // favorite is true for "Y" or "y" and false for any other value.
                                contact.setFavorite(favorite.equalsIgnoreCase("Y") ? true : false);
                                categoryList.add(contact);
                            }
                            Intent selectContact = new Intent(TransferInputAmout.this, TransferSelectContacts.class);
                            // Passes the displayed text, separators included, as the enter-number
                            // option does.
                            selectContact.putExtra("transfer_amount", amountInput.getText().toString());
                            selectContact.putExtra("contacts", categoryList);
                            startActivity(selectContact);
                        } else {
                            // show error message on screen
                            String responseCode = response.getString("response_code");
                            if (responseCode.equalsIgnoreCase("BTWS137")){
                                String message = response.getString("message");
                                showActionDialog(message, ACTION_EXIT_APP);
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    progressDialog.dismiss();
                    // The typed amount is saved before the rebuild and restored after it, because
                    // initViews would otherwise reset the field to the minimum.
                    String typedAmount = amountInput.getText().toString();
                    TransferInputAmout.runInitViews(TransferInputAmout.this);
                    amountInput.setText(typedAmount);
                }
        }

        @Override
        public void onPreExecute() {}
    }

    /**
     * Ignores the hostname argument and checks the session against the host name from
     * CryptoHelper.getHostName(), using the platform default verifier. The accepted host therefore
     * does not depend on the URL.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // A new CryptoHelper is created on each check to supply the expected host name.
            CryptoHelper h = new CryptoHelper();
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(h.getHostName(), session);
        }
    };

    /**
     * Static entry point that the inner tasks use to run initViews on the given activity instance.
     */
    public static void runInitViews(TransferInputAmout t){
        t.initViews();
    }
}
