/*
 * Lets the user pick a cash card face value for the number passed in as the "b_number" extra.
 * onCreate starts CashCardFaceValueTask, which posts the internal code to the face-value service
 * over HTTPS, optionally encrypting the body, and returns the raw response text or null.
 * onPostExecute parses that text, puts the values matching AppConfig.internalCode into faceValues
 * and builds the list. Tapping a row sends the number and chosen price to CashCardConfirm. The
 * task and the click handler share faceValues, so a row position indexes whatever array was last
 * shown.
 */
package com.zaltefen.rtap.rommobile.CashCard;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AmountListAdapter;
import unnamed.AppConfig;
import unnamed.CryptoHelper;
import unnamed.TextFormatter;
import unnamed.AppConstants;

public class CashCardChooseAmount extends MasterActivity implements AdapterView.OnItemClickListener
{
    /**
     * Set from the intent in onCreate; getExtras() must be non-null there, or onCreate throws.
     */
    public String bNumber="";
    public ListView amountList;
    /**
     * Replaced by the server's list on success; faceValues is set to defaultAmounts only when the
     * response JSON cannot be parsed.
     */
    public String faceValues[] = {"50","100","300","500","1000"};
    public String defaultAmounts[] = {"50","100","300","500","1000"};
    public HostnameVerifier hostnameVerifier = new HostnameVerifier()
    {
        // Verifies the session against the service's fixed host name instead of the requested one
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper aesUtil = new CryptoHelper();
            return hv.verify(aesUtil.getHostName(), session);
        }
    };
    /**
     * Called only from onPostExecute, after faceValues holds its final values; the adapter
     * receives the array current at that moment.
     */
    public final void setupAmountList(){
        fonts = new TextFormatter(CashCardChooseAmount.this);
        TextView headerKeyboard = (TextView) findViewById(R.id.tv_epin_header);
        headerKeyboard.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));


        amountList = (ListView) findViewById(R.id.list_cashcard);
        AmountListAdapter adapter = new AmountListAdapter(CashCardChooseAmount.this,faceValues);
        amountList.setAdapter(adapter);
        amountList.setDivider(null);
        amountList.setDividerHeight(8);
        amountList.setOnItemClickListener(this);


    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_card_choose_amount);
        bNumber = getIntent().getExtras().getString("b_number");
        setActionBarTitle(R.string.main_menu_sell_cash_card);
        initActionBar();
        // The list stays empty until the task finishes; if the task returns null, no list is ever
        // built.
        new CashCardFaceValueTask().execute();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent cashCardConfirm = new Intent(CashCardChooseAmount.this,CashCardConfirm.class);
        cashCardConfirm.putExtra("b_number",bNumber);
        // position indexes the same array given to the adapter. For example, with "50,100,300"
        // tapping position 2 sends price "300".
        cashCardConfirm.putExtra("price",faceValues[position]);
        startActivity(cashCardConfirm);
    }
    public class CashCardFaceValueTask extends AsyncTask<Void,Void,String>{
        public URL serviceUrl;
        @Override
        public String doInBackground(Void... voids) {
            // The plain body nests internal_code inside a "data" object; the encrypted variant
            // below sends a bare object, encrypted and wrapped under "input".
            String post = "{ \"data\":{\"internal_code\":\""+AppConfig.internalCode+"\"}}";


            HttpsURLConnection connection = null;
            HttpsURLConnection myConnection = null;
            try {
                serviceUrl = new URL(AppConstants.baseUrl.concat(AppConstants.faceValuePath));

                if(AppConfig.useEncryptedPayload){
                    serviceUrl = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.faceValuePath));

                    post = "{\"internal_code\":\""+AppConfig.internalCode+"\"}";
                    CryptoHelper aesUtil = new CryptoHelper();
                    String encString = aesUtil.encrypt(post);
                    post = "{" + "\"input\":\"" + encString + "\"}";
                } else {
                    serviceUrl = new URL(AppConstants.baseUrl.concat(AppConstants.faceValuePath));
                }

                // Reads three certificates from app assets. Each stream is closed in finally even
                // if one fails to parse, and the failure reaches the outer catches, so the task
                // returns null.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                Certificate ca = null;

                InputStream caInput2 = null;
                Certificate ca2 = null;

                InputStream caInput3 = null;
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
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", ca2);
                keyStore.setCertificateEntry("intermediateCert", ca3);

                // Create a KeyManager that uses our trusted keyStore
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);

                // Both branches send the same POST headers and body. They differ in whether
                // hostnameVerifier is installed and in the explicit connect() call in the else
                // branch.
                if(AppConfig.useHttps){
                    connection = (HttpsURLConnection) serviceUrl.openConnection();
                    if(AppConfig.useSslSocketFactory){
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    // Only this branch installs hostnameVerifier; the other branch keeps the
                    // connection's default verifier.
                    connection.setHostnameVerifier(hostnameVerifier);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    // AppConfig.accessToken must be non-null here, because concat throws on null.
                    connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    OutputStream os = connection.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are stripped and the body is written as UTF-8; closing the writer
                    // finishes the request body before the response code is read.
                    osr.write(post.replace("\n", ""));
                    osr.flush();
                    osr.close();

                    StringBuilder sb = new StringBuilder();


                    // Only a 200 response is read. Each line gets a trailing newline, which
                    // JSONObject accepts as whitespace; any other status logs the message and
                    // yields null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //Only read if HTTP_OK
                        InputStreamReader in = new InputStreamReader(connection.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String text;
                        while ((text = br.readLine()) != null) {

                            sb.append(text).append("\n");

                        }
                        br.close();

                        return sb.toString();
                    } else {
                        Log.e("GET FACEVALUE EPIN", connection.getResponseMessage());

                        return null;
                    }
                } else {

                    myConnection = (HttpsURLConnection)serviceUrl.openConnection();
                    myConnection.setDoOutput(true);
                    myConnection.setRequestMethod("POST");
                    myConnection.setRequestProperty("Content-Type", "application/json");
                    myConnection.setRequestProperty("Accept", "application/json");
                    myConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if(AppConfig.useSslSocketFactory){
                        myConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    myConnection.connect();
                    OutputStream os = myConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os,StandardCharsets.UTF_8);
                    outputStreamWriter.write(post.replace("\n", ""));
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                    StringBuilder builder = new StringBuilder();
                    if(myConnection.getResponseCode()== HttpURLConnection.HTTP_OK) {
                        InputStreamReader responseBodyReader = new InputStreamReader(myConnection.getInputStream());

                        BufferedReader bufferedReader = new BufferedReader(responseBodyReader);
                        String line = null;
                        // Read Server Response
                        while((line = bufferedReader.readLine()) != null) {
                            // Append server response in string
                            builder.append(line + "\n");
                        }
                        bufferedReader.close();

                        return builder.toString();
                    } else {

                        Log.e("GET FACEVALUE EPIN", myConnection.getResponseMessage());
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
                if (myConnection != null) myConnection.disconnect();
            }

            return null;
        }
        @Override
        public void onPostExecute(String postResult) {
            // A null result, meaning a failed request or a non-200 status, shows no list and no
            // dialog.
            if(postResult!=null){
                try {
                    JSONObject jObject = new JSONObject(postResult);
                    // In encrypted mode the outer object's "output" field is decrypted and parsed
                    // again, and that inner object replaces jObject.
                    if(AppConfig.useEncryptedPayload){
                        JSONObject outputJson = new JSONObject(postResult);
                        String outputString = outputJson.getString("output");
                        CryptoHelper aesUtil = new CryptoHelper();
                        String decString = aesUtil.decrypt(outputString);
                        jObject = new JSONObject(decString);
                    }

                    // getString and getJSONArray throw JSONException when a key is missing, which
                    // sends control to the fallback catch below.
                    String successCode = jObject.getString("status");

                    if (successCode.equals("success")){

                        JSONArray jArray = jObject.getJSONArray("facevalue");
                        // Only entries whose internal_code equals AppConfig.internalCode supply
                        // values. For example, "50,100,300" gives three rows. With no match the
                        // list is never built, and with several matches the last one is shown.
                        for (int i=0;i<jArray.length();i++){
                            JSONObject subObj = jArray.getJSONObject(i);
                            String cpCode = subObj.getString("internal_code");
                            if(cpCode.equals(AppConfig.internalCode)){
                                String faces = subObj.getString("epin_facevalue");
                                faceValues = faces.split(",");
                                setupAmountList();
                            }
                        }

                    }
                    else{

                        // For a non-success status, only this response code opens a dialog,
                        // showing the server's message with ACTION_EXIT_APP; any other code leaves
                        // the screen without a list.
                        String errorCode = jObject.getString("response_code");
                        if (errorCode.equalsIgnoreCase("BTWS137")){
                            String errorMsg = jObject.getString("message");
                            showActionDialog(errorMsg, ACTION_EXIT_APP);
                        }

                    }

                } catch (JSONException e) {
                    // Any JSON error, such as a body or decrypted text that is not valid JSON or a
                    // missing key, shows the built-in amounts 50, 100, 300, 500 and 1000 instead.
                    faceValues = defaultAmounts;
                    setupAmountList();
                    e.printStackTrace();
                }

            }


        }
    }
}
