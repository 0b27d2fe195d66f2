/*
 * Screen where the user enters a QR transfer amount, which is checked against limits fetched from
 * a server. On creation it binds and styles the views, then starts FaceValueTask. That task POSTs
 * a project code over HTTPS, using certificates bundled in the app assets, and returns the raw
 * response body. onPostExecute decrypts the reply and passes the first entry's minimum, maximum
 * and step to applyFaceValues, which stores them in shared fields and rewrites the amount box and
 * remark. The Next button checks input against those same fields: a valid amount goes through
 * submitTransfer to QRCodeView, and any other shows an error dialog with the limits.
 */
package com.zaltefen.rtap.rommobile.QRCodeTransfer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import unnamed.CryptoHelper;
import unnamed.QrTransferRequest;
import unnamed.TextFormatter;
import unnamed.ThousandsSeparatorWatcher;

public class QRCodeInputAmount extends MasterActivity {
    public TextView textLabelInputAmount;
    public TextView textLabelRemark;
    public EditText edtInputAmount;
    public Button btnNext;
    /**
     * Holds the minimum transfer amount once applyFaceValues runs, not an amount the user entered.
     * The amount box is seeded with it, and isValidAmount uses it as the lower bound.
     */
    public int currentAmount = 0;
    /**
     * These defaults of 0, 1 and 1 apply until the server reply is handled, so before then only 0
     * or 1 pass isValidAmount.
     */
    public int maxAmount = 1;
    /**
     * Used as a divisor in isValidAmount, so a step of 0 from the server makes that check throw
     * ArithmeticException.
     */
    public int stepAmount = 1;
    public TextFormatter typefaceManager;

    /**
     * Static accessors that take the instance explicitly; the Next button's error dialog reads the
     * minimum and step through them.
     */
    public static int getStepAmount(QRCodeInputAmount p){
        return p.stepAmount;
    }
    public static  int getCurrentAmount(QRCodeInputAmount p){
        return p.currentAmount;
    }



    /**
     * Builds the request from the box text exactly as shown, commas included, together with fixed
     * reference and JSON payload strings, then opens the QR screen with it. It is reached only
     * after onClick has validated the amount.
     */
    public void submitTransfer(){
        QrTransferRequest qrobj = new QrTransferRequest(edtInputAmount.getText().toString(),
                "1022039321145",AppConfig.appKey, "{\n" +
                "  \"mobile_number\":\"0800000000\",\n" +
                "  \"refno\":\"1022039321145\",\n" +
                "  \"amount\":\"400\"\n" +
                "}");
        openQrView(qrobj);
    }
    /**
     * Runs from onPostExecute on the UI thread with the server's minimum, maximum and step
     * strings. Integer.parseInt throws NumberFormatException on non-integer text, and the caller's
     * JSONException catch does not cover that exception.
     */
    public void applyFaceValues(String currentAmount,String maxAmount,String stepAmount){
        this.currentAmount = Integer.parseInt(currentAmount);
        this.maxAmount = Integer.parseInt(maxAmount);
        this.stepAmount = Integer.parseInt(stepAmount);
        DecimalFormat decimalFormat = new DecimalFormat("#,###");

        // Seeds the box with the minimum grouped by thousands, so 1500 shows as 1,500.
        edtInputAmount.setText(decimalFormat.format(this.currentAmount));
        // X, Y, L, M ,N
        String remarkText = "<font color ='#A1A1A1'>"+getResources().getString(R.string.remark)+"</font>"+"<font color='#FB2835'>*</font>"+
                "<font color='#A1A1A1'>"+ getResources().getString(R.string.input_transfer_amount_remark_text)+"</font>";
         // X and Y take the raw minimum and step strings, while L, M and N take the next three
         // amounts above the minimum. With minimum 100 and step 50, L becomes 150, M becomes 200
         // and N becomes 250. The replacement runs over the whole HTML string, tags included.
         remarkText = remarkText.replace("X",currentAmount);
         remarkText = remarkText.replace("Y",stepAmount);
         remarkText = remarkText.replace("L",String.valueOf( this.currentAmount+this.stepAmount));

         remarkText = remarkText.replace("M",String.valueOf(this.currentAmount+ 2*this.stepAmount));
         remarkText = remarkText.replace("N",String.valueOf(this.currentAmount+ 3*this.stepAmount));
        Log.d("ROM-TRANSFER-QR",remarkText);
        // Html.fromHtml renders the font colours: grey text with a red asterisk.
        textLabelRemark.setText( Html.fromHtml(remarkText));

    }

    /**
     * The request runs off the UI thread, and its result arrives in onPostExecute, which applies
     * the limits.
     */
    public void loadFaceValues(){

        FaceValueTask task = new FaceValueTask();
        task.execute();
    }
    /**
     * A non-static inner class, so onPostExecute can call the activity's applyFaceValues and
     * showActionDialog. doInBackground returns the raw response body, or null on any failure.
     */
    public class FaceValueTask extends AsyncTask<Void,Void,String>{

        public URL url =null;
        @Override
        public String doInBackground(Void... voids) {

            try {
                // Both branches below replace this URL, so the base that is used depends only on
                // useEncryption.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.faceValuePath));

                String jsonParam = "{\"project_code\":\"PROMPTPAYBBL\"}";
                if(AppConfig.useEncryption){
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.faceValuePath));
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String encrypted = cryptoHelper.encrypt(jsonParam);
                    // With encryption on, the request JSON is encrypted, wrapped under an input
                    // key and posted to the encrypted base URL.
                    jsonParam = "{\""+"input"+"\":\""+encrypted+"\"}";
                    Log.d("ROM-TRANSFER-QR",jsonParam);
                }else{
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.faceValuePath));
                }

                // Three certificates are read from the app assets: the server certificate plus a
                // root and an intermediate. The finally block closes whichever streams were
                // opened, even if parsing fails.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput =null ;
                InputStream caInput2 =null ;
                InputStream caInput3 =null ;
                Certificate testCert =null ;
                Certificate caCert =null ;
                Certificate caCert2 =null ;
                try {
                    caInput =  new BufferedInputStream(getAssets().open("rom_production.cer" ));
                    testCert = cf.generateCertificate(caInput);
                    caInput2 = new BufferedInputStream(getAssets().open("root.cer"));
                    caCert  = cf.generateCertificate(caInput2);

                    caInput3 = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caCert2  = cf.generateCertificate(caInput3);

                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());

                } finally {
                    if (caInput != null) caInput.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory store, which the three certificate
                // entries then fill.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", caCert);
                keyStore.setCertificateEntry("intermediateCert", caCert2);
                // Create a KeyManager from our KeyStore
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The same store backs both the key managers and the trust managers. It holds only
                // certificates and no private keys, which the null password matches.
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();
// Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
// Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // This context takes effect only where useSocketFactory is set; otherwise the
                // connection keeps the platform's default socket factory and trust store.
                context.init(keyManagers, tmf.getTrustManagers(), null);

                if(AppConfig.useSecureConnection){

                    // Both branches cast to HttpsURLConnection, so the configured URL must use
                    // https. Otherwise the cast throws ClassCastException, which none of the
                    // catches below handle.
                    HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();
                    if(AppConfig.useSocketFactory){
                        myConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    // The custom verifier is set only in this branch; the other branch keeps the
                    // default hostname check.
                    myConnection.setHostnameVerifier(hostnameVerifier);
                    myConnection.setDoOutput(true);
                    myConnection.setRequestMethod("POST");
                    myConnection.setRequestProperty("Content-Type", "application/json");
                    myConnection.setRequestProperty("Accept","application/json");
                    myConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if(AppConfig.useSocketFactory){
                        myConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    myConnection.connect();
                    OutputStream os = myConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are stripped from the JSON before it is written, and the body goes
                    // out as UTF-8.
                    osw.write(jsonParam.replace("\n",""));
                    osw.flush();
                    osw.close();

                    StringBuilder result = new StringBuilder();
                    // Only HTTP 200 is read. Any other status logs the server message and returns
                    // null, which onPostExecute treats as no data.
                    if (myConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Success: read the response
                        InputStream responseStream = myConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(responseStream);
                        BufferedReader reader = new BufferedReader(isr);
                        String line;

                        try {
                            while ((line = reader.readLine()) != null) {
                                // Each line gets a trailing newline, so the body ends with one;
                                // the JSON parser ignores that whitespace.
                                result.append(line).append("\n");
                            }
                        } finally {
                            reader.close();
                            myConnection.disconnect();
                        }
                    } else {
                        Log.e("ROM-TRANSFER-QR",myConnection.getResponseMessage());
                        return null;
                    }
                    return result.toString();
                }else {
                    // Sends the same request as the secure branch, except that no custom hostname
                    // verifier is set.
                    HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();
                    myConnection.setDoOutput(true);
                    myConnection.setRequestMethod("POST");
                    myConnection.setRequestProperty("Content-Type", "application/json");
                    myConnection.setRequestProperty("Accept","application/json");
                    myConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if(AppConfig.useSocketFactory){
                        myConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    myConnection.connect();
                    OutputStream os = myConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(jsonParam.replace("\n",""));
                    osw.flush();
                    osw.close();

                    StringBuilder result = new StringBuilder();
                    if (myConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Success: read the response
                        InputStream responseStream = myConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(responseStream);
                        BufferedReader reader = new BufferedReader(isr);
                        String line;

                        try {
                            while ((line = reader.readLine()) != null) {
                                result.append(line).append("\n");
                            }
                        } finally {
                            reader.close();
                            myConnection.disconnect();
                        }
                    } else {
                        Log.e("ROM-TRANSFER-QR",myConnection.getResponseMessage());
                        return null;
                    }
                    return result.toString();
                }



            } catch (MalformedURLException e) {
                // Every checked failure is printed and falls through to the final return null,
                // leaving the default limits in place.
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
            Log.d("ROM-TRANSFER-QR",String.valueOf(s));
            // A null result leaves the fields and the screen as they were.
            if(s!=null){
               try{
                   JSONObject obj= new JSONObject(s);
                   // The body is always read as an encrypted output field and decrypted, whatever
                   // useEncryption was when sending. A body without that field throws
                   // JSONException, which is caught below.
                   String encoded = new JSONObject(s).getString("output");
                   Log.d("ROM-TRANSFER-QR:", encoded);
                   Log.d("ROM-TRANSFER-QR:", (new CryptoHelper()).decrypt(encoded));
                   String decoded = (new CryptoHelper()).decrypt(encoded);
                   JSONObject reply = new JSONObject(decoded);
                   Log.d("ROM-TRANSFER-QR",reply.getString("status"));

                    if(reply.getString("status").equals("success")) {
                        JSONArray faceValues = reply.getJSONArray("facevalue");
                        Log.d("ROM-TRANSFER-QR",Integer.toString(faceValues.length())+"objects");
                        // Only the first face-value entry is used; an empty array throws
                        // JSONException, and nothing is applied.
                        JSONObject faceValue = faceValues.getJSONObject(0);
                        Log.d("ROM-TRANSFER-QR",faceValue.toString());
                        String min = faceValue.getString("minimum_transfer");
                        String max = faceValue.getString("maximum_transfer");
                        String step = faceValue.getString("transfer_step");
                        Log.d("ROM-TRANSFER-QR","Setup FaceValue"+min+","+max+","+step);
                        // The server minimum lands in currentAmount.
                        applyFaceValues(min, max, step);
                    }else{
                        // On a non-success status, only this response code gets a dialog, showing
                        // the server's message with the exit-app action. Other codes change
                        // nothing.
                        if(reply.getString("response_code").equalsIgnoreCase("BTWS137")){
                            showActionDialog(reply.getString("message"),ACTION_EXIT_APP);
                        }
                    }

               }catch (JSONException e){
                   // Missing keys or malformed JSON end here, with the limits unchanged.
                   e.printStackTrace();
                   Log.d("ROM-TRANSFER-QR",e.getMessage());

               }

            }

        }
    }


    public void openQrView(QrTransferRequest qrTransferRequest){
        Intent i = new Intent(this,QRCodeView.class);
        i.putExtra("qr_object",qrTransferRequest);
        startActivity(i);
    }

    /**
     * Accepts amounts from the minimum to the maximum inclusive that are multiples of the step.
     * The step test applies to the amount itself, not to its distance from the minimum: with
     * minimum 100 and step 30, 120 passes and 130 fails, because 130 % 30 is 10.
     */
    public boolean isValidAmount(int amount){


        if((amount<currentAmount)||(amount>maxAmount)||((amount%stepAmount)!=0)){
            return false;
        }

        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code_input_amount);
        typefaceManager = new TextFormatter(this);
        setActionBarTitle(R.string.main_menu_qr_code_transfer);
        initActionBar();
        textLabelInputAmount = findViewById(R.id.tv_label_input_transfer_amount);
        textLabelInputAmount.setTypeface(typefaceManager.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        textLabelRemark = findViewById(R.id.tv_remark);
        textLabelRemark.setTypeface(typefaceManager.loadTypeface(R.string.DBHelvethaicaMonX));
        edtInputAmount = findViewById(R.id.edt_input_amount);
        edtInputAmount.setTypeface(typefaceManager.loadTypeface(R.string.DBHelvethaicaMonX));
        DecimalFormat decimalFormat = new DecimalFormat("#,###");
        // Shows 0 until the server reply replaces it.
        edtInputAmount.setText(decimalFormat.format(currentAmount));
        // The watcher is registered after the initial setText, so it does not see that first
        // value.
        edtInputAmount.addTextChangedListener(new ThousandsSeparatorWatcher(edtInputAmount));
        btnNext = findViewById(R.id.btn_next);
        btnNext.setTypeface(typefaceManager.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String amount = edtInputAmount.getText().toString();
                // Display commas are stripped before parsing, so 1,500 becomes 1500.
                amount = amount.replace(",","");
                int intAmount;
                try {
                    intAmount = Integer.parseInt(amount);
                } catch (NumberFormatException e) {
                    // Empty or non-numeric input counts as an invalid amount
                    intAmount = Integer.MIN_VALUE;
                }
                // Integer.MIN_VALUE from the catch above fails the lower bound unless the minimum
                // is that same value.
                if(isValidAmount(intAmount)){
                    submitTransfer();
                }else{
                    // The dialog text puts the minimum in place of X and the step in place of Y,
                    // and turns the resource's <br> tags into newlines.
                    String message = getString(R.string.input_transfer_amount_remark_text_dialog)
                            .replace("X",String.valueOf(QRCodeInputAmount.this.getCurrentAmount(QRCodeInputAmount.this)))
                            .replace("Y",String.valueOf( QRCodeInputAmount.this.getStepAmount(QRCodeInputAmount.this)))
                            .replace("<br>","\n");

                    QRCodeInputAmount.this.showErrorDialog(message);
                }
            }
        });
        // Started last, after every view is bound, because the reply writes into edtInputAmount
        // and textLabelRemark.
        loadFaceValues();
    }
    // Checks the server certificate against the expected host rather than the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier(){
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            // Uses the platform's default verifier, so the session certificate must match the name
            // that CryptoHelper returns. This verifier is installed only on the secure-connection
            // branch.
            return hv.verify((new CryptoHelper()).getHostName(),sslSession);
        }
    };




}
