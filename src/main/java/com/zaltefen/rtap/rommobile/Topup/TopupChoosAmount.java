/*
 * Shows a screen where the user picks a top-up amount for a phone number taken from the launching
 * intent, then sends the number and the chosen amount on to TopupConfirm. onCreate reads the
 * number, styles the views and starts FaceValueTask. That task POSTs the configured internal code
 * over HTTPS and returns the raw response body; the body can be encrypted, and the connection can
 * use a socket factory built from bundled certificates. onPostExecute runs on the UI thread and
 * picks the face-value list whose internal code matches the configured one. It fills facevalue and
 * its display form facevalue_show, then rebuilds the spinner adapter. A spinner selection copies
 * the matching facevalue entry into selected_facevalue, which onClick passes on, so the two arrays
 * must stay index-aligned.
 */
package com.zaltefen.rtap.rommobile.Topup;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CryptoHelper;
import unnamed.InputValidator;
import unnamed.TextFormatter;

/**
 * Acts as its own click and spinner-selection listener, so onClick and onItemSelected share the
 * fields below with the background task's callback.
 */
public class TopupChoosAmount extends MasterActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener {
    public TextFormatter typefaceProvider;
    public Spinner spnTopupAmount;
    /**
     * Set from the intent extra in onCreate, shown by bindViews and forwarded by onClick; it is
     * null when the extra is absent.
     */
    public String topup_number = "";
    /**
     * Raw amounts split from the server's comma-separated list, or the fixed fallback list;
     * onItemSelected indexes this with the spinner position, so entry i must match
     * facevalue_show[i].
     */
    public String[] facevalue;
    /**
     * Display strings for the spinner, derived from facevalue by InputValidator.toDisplayValues.
     */
    public String[] facevalue_show;
    /**
     * Amount handed to the confirm screen; it holds "0" until an item is selected and goes back to
     * "0" when the selection is cleared.
     */
    public String selected_facevalue = "0";
    /**
     * Lets FaceValueTask.onPostExecute rebuild the spinner through the outer instance.
     */
    public static void refreshSpinner(final TopupChoosAmount t){
        t.refreshSpinner();
    }
    /**
     * Builds a new adapter over the current facevalue_show on each call, so it must run after that
     * array is replaced and on the UI thread. The selection listener is attached only here, so no
     * selection reaches onItemSelected before the first load.
     */
    public final void refreshSpinner(){
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,facevalue_show
        ) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                // The dropdown row layout is a text view, which the cast depends on.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER);
                tv.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
                tv.setTextSize(48);
                view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // Rows alternate by position: 0 gets light grey, 1 white, 2 grey again, and so on.
                if(position %2 == 0){
                    // Set the item background color
                    tv.setBackgroundColor(Color.argb(255,250, 250, 250 ));
                } else {
                    // Set the alternate item background color
                    tv.setBackgroundColor(Color.WHITE);
                }

                return view;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Styles the item shown in the closed spinner, with slightly smaller text than the
                // dropdown rows (45 against 48).
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView) v;
                tv.setTextSize(45);
                tv.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
                tv.setGravity(Gravity.CENTER);
                return v;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnTopupAmount.setAdapter(dataAdapter);
        spnTopupAmount.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        spnTopupAmount.setOnItemSelectedListener(this);
    }

    /**
     * Applies the shared typeface to the labels and the OK button, shows topup_number and wires
     * the button to onClick. It needs setContentView and typefaceProvider to be set first, as
     * onCreate does.
     */
    public final void bindViews(){
        TextView tvLabelPhoneNumber = (TextView) findViewById(R.id.tv_label_phone_number);
        tvLabelPhoneNumber.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView tvPhoneNumber = (TextView) findViewById(R.id.tv_phone_number);
        tvPhoneNumber.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvPhoneNumber.setText(topup_number);

        TextView tvLabelTopupAmount = (TextView) findViewById(R.id.tv_label_choose_amount);
        tvLabelTopupAmount.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button btnOK =(Button) findViewById(R.id.btn_ok);
        btnOK.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnOK.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Forwards whatever selected_facevalue holds when tapped, which is "0" if the amounts have
        // not loaded yet.
        Intent i = new Intent(this,TopupConfirm.class);
        i.putExtra("topup_number",topup_number);
        i.putExtra("face_value",selected_facevalue);
        startActivity(i);

    }


    // Verifies the session against the configured host instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // The result depends entirely on the platform default verifier's check of the
            // CryptoHelper host name against the session; the host name argument s plays no part.
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper ch = new CryptoHelper();
            return hv.verify(ch.getHostName(),sslSession);
        }
    };

    /**
     * Runs the face-value request off the UI thread and hands onPostExecute the response body, or
     * null when anything fails.
     */
    public class FaceValueTask extends AsyncTask< Void, Void, String > {
        public URL url;
        @Override
        public String doInBackground( Void... vals ) {

            // Default body wraps the internal code in a data object; it is replaced below when
            // encryption is on.
            String input="{ \"data\":{\"internal_code\":\""+ AppConfig.internalCode +"\"}}";
            String result = null;

            HttpsURLConnection conn = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.faceValuePath));
                // With encryption, the URL switches to the encrypted base. The plain JSON, without
                // the data wrapper, is encrypted and sent as the value of the input field.
                if(AppConfig.encryptEnabled){
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.faceValuePath));
                    String plainInput = "{\"internal_code\":\""+ AppConfig.internalCode +"\"}";

                    CryptoHelper ch = new CryptoHelper();

                    String encrypted = ch.encrypt(plainInput);
                    input = "{\"input\":\"" + encrypted + "\"}";
                }else{

                    url = new URL(AppConstants.baseUrl.concat(AppConstants.faceValuePath));
                }

                // Parses the three bundled certificates from assets; the finally block closes each
                // stream that was opened, even if parsing a later one throws.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream certInProd = null;

                InputStream root = null;

                InputStream caIn = null;

                Certificate testCert;
                Certificate rootCert;
                Certificate intermediateCert;
                try {
                    // make sure the production cert is on top
                    certInProd = new BufferedInputStream(getAssets().open("rom_production.cer"));

                    testCert = cf.generateCertificate(certInProd);
                    root = new BufferedInputStream(getAssets().open("root.cer"));

                    rootCert = cf.generateCertificate(root);



                    caIn = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediateCert= cf.generateCertificate(caIn);
                    System.out.println("testCert="+((X509Certificate) testCert).getSubjectDN());
                } finally {
                    if (certInProd != null) certInProd.close();
                    if (root != null) root.close();
                    if (caIn != null) caIn.close();
                }

                // Create a KeyStore containing our trusted CAs
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty keystore that holds only the three
                // certificates added next.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                // Create KeyManagers from our KeyStore
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore,null);
                KeyManager[] km = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                // These trust managers accept only chains that lead to a stored certificate; they
                // take effect only when useSslPinning applies the context's socket factory.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(km, tmf.getTrustManagers(), null);
                // Both branches send the same POST with a bearer token from AppConfig.accessToken;
                // they differ only in whether the custom hostname verifier is installed.
                if(AppConfig.useHostnameVerifier){
                    conn = (HttpsURLConnection) url.openConnection();
                    if(AppConfig.useSslPinning){
                        conn.setSSLSocketFactory(context.getSocketFactory());
                    }
                    conn.setHostnameVerifier(hostnameVerifier);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if(AppConfig.useSslPinning){
                        conn.setSSLSocketFactory(context.getSocketFactory());
                    }

                    conn.connect();

                    //send request
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are removed before the body is written as UTF-8.
                    input = input.replace("\n", "");
                    osw.write(input);
                    osw.flush();
                    osw.close();
                    //get response
                    StringBuilder sb = new StringBuilder();
                    // On any status other than 200, only the reason phrase is logged and result
                    // stays null, which onPostExecute reports as a load failure.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        String error = conn.getResponseMessage();
                        Log.e("GET FACEVALUE TOPUP",error);
                    }else{
                        InputStreamReader in = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output;
                        // Each line is re-terminated with a newline; the JSON parser ignores this
                        // whitespace.
                        while ((output = br.readLine()) != null) {
                            sb.append(output+"\n");
                        }
                        br.close();
                        result = sb.toString();
                    }
                } else {

                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if(AppConfig.useSslPinning){
                        conn.setSSLSocketFactory(context.getSocketFactory());
                    }

                    conn.connect();

                    //send request
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    input = input.replace("\n", "");
                    osw.write(input);
                    osw.flush();
                    osw.close();
                    //get response
                    StringBuilder sb = new StringBuilder();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        String error = conn.getResponseMessage();
                        Log.e("GET FACEVALUE TOPUP",error);
                    }else{
                        InputStreamReader in = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output+"\n");
                        }
                        br.close();
                        result = sb.toString();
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
                // Every caught exception above is only printed and leaves result null. The
                // connection is disconnected whether or not the exchange finished.
                if (conn != null) conn.disconnect();
            }
            return result;
        }

        @Override
        public void onPostExecute(String s) {
            // A null body shows a toast and leaves the spinner as it was.
            if(s == null) {
                Toast.makeText(TopupChoosAmount.this, "Unable to load top-up amounts", Toast.LENGTH_LONG).show();
            }
            if(s != null) {
                try {
                    // Parsing s here also checks the outer wrapper. With encryption, its output
                    // field holds ciphertext, and the decrypted text becomes the response that is
                    // read.
                    JSONObject response = new JSONObject(s);

                    if (AppConfig.encryptEnabled) {
                        s = new JSONObject(s).getString("output");
                        CryptoHelper ch = new CryptoHelper();
                        String decryptedOutput = ch.decrypt(s);
                        response = new JSONObject(decryptedOutput);
                    }
                    // Only entries whose internal_code equals AppConfig.internalCode are used; for
                    // example, a topup_facevalue of "10,20,50" gives facevalue {"10","20","50"}.
                    // If several entries match, each one rebuilds the spinner and the last one
                    // wins. If none match, the spinner gets no adapter.
                    if (response.getString("status").equals("success")) {

                        JSONArray facevalues = response.getJSONArray("facevalue");
                        for (int i = 0; i < facevalues.length(); i++){
                            JSONObject item = facevalues.getJSONObject(i);
                            if(item.getString("internal_code").equals(AppConfig.internalCode)) {
                                String topup_facevalue = item.getString("topup_facevalue");
                                facevalue =  topup_facevalue.split(",");
                                facevalue_show =  InputValidator.toDisplayValues(facevalue);
                                refreshSpinner(TopupChoosAmount.this);
                            }
                        }

                    } else if (response.getString("response_code").equalsIgnoreCase("BTWS137")) {
                        // Reached only when status is not success and the response code equals
                        // this value; any other code does nothing.
                        showActionDialog(response.getString("message"), ACTION_EXIT_APP);
                    }
                } catch (JSONException e) {
                    // Any missing field or malformed JSON, including a missing response_code,
                    // lands here and fills the spinner with this fixed list. That list replaces
                    // any values already set by an earlier matched entry.
                    facevalue = new String[]{"10","20","30","40","50","60","70","80","90","100","150","200","250"};
                    facevalue_show = InputValidator.toDisplayValues(facevalue);
                    refreshSpinner(TopupChoosAmount.this);
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before any findViewById, and typefaceProvider must
        // exist before bindViews uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_choos_amount);
        Bundle extras = getIntent().getExtras();
        topup_number = extras.getString("topup_number",null);
        setActionBarTitle(R.string.one_2_call_topup);
        initActionBar();
        typefaceProvider = new TextFormatter(this);
        spnTopupAmount = (Spinner) findViewById(R.id.spn_topup_amount);
        spnTopupAmount.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        bindViews();
        // Until this task finishes, the spinner has no adapter and selected_facevalue stays "0".
        new FaceValueTask().execute();

    }


    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position indexes facevalue directly, which works because the adapter is built from
        // facevalue_show of the same length and order.
        selected_facevalue = facevalue[position];
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        selected_facevalue = "0";
    }

}
