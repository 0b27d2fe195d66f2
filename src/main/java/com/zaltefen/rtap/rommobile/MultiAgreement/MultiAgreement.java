/*
 * Shows the agreement the user must accept and, after confirmation, either reports the accepted
 * agreement codes to the server or returns to the caller. The "parent" extra picks the flow: 0
 * chooses page and codes from AppConfig's agreement items 3 and 6, while 1 and 2 show item 3 or 7
 * by "regis_type" and just return RESULT_OK. Links leaving the page's host, and the
 * business-condition link, open in AgreementDetail. In flow 0, ConfirmTask posts an encrypted JSON
 * body over HTTPS and, on status "success", clears back to Home.
 */
package com.zaltefen.rtap.rommobile.MultiAgreement;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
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

public class MultiAgreement extends MasterActivity {

    public TextFormatter typefaceHelper;
    public WebView webView;
    /**
     * The confirm button only proceeds while this is checked.
     */
    public CheckBox cbkAgreement;
    /**
     * Business-condition link, visible only in flow 0 when items 3 and 6 both have status N.
     */
    public TextView businessConditionView;
    public Button confirmButton;

    // 0 = register, 1 and 2 = opened for a result
    public int parentType = 0;

    /**
     * In flows 1 and 2 a trimmed, case-insensitive "I" shows agreement item 3 and any other value
     * item 7; onCreate replaces this default.
     */
    public String regisType = "N";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when "parent" is absent, which selects the register flow.
        parentType = extras.getInt("parent");
        regisType = extras.getString("regis_type");

        // Window features must be requested before setContentView, so this and the window flags
        // come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.activity_multi_agreement);
        typefaceHelper = new TextFormatter(this);
        cbkAgreement = (CheckBox) findViewById(R.id.cbkAgreement3);
        cbkAgreement.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        businessConditionView = (TextView) findViewById(R.id.tvReadBusinessCondition);
        businessConditionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The business-condition document opens in AgreementDetail, not in this screen's
                // WebView.
                openAgreementDetail(AppConfig.businessConditionUrl);
            }
        });
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecked shows a prompt only; checked runs submitAgreement, whose action
                // depends on parentType.
                if (cbkAgreement.isChecked()) {
                    submitAgreement();
                } else {
                    showMessageDialog(getString(R.string.please_accpet_all_agreement));
                }
            }
        });

        // Runs after the views are bound because it sets businessConditionView's visibility.
        loadAgreementPage();
    }

    /**
     * Picks the page URL by flow and loads it. Flow 0: if item 3's status is N (any case) its page
     * is shown, and the business-condition link appears only when item 6 is also N; otherwise item
     * 6's page is shown with the link hidden. Example: statuses 3=N, 6=Y show item 3 and hide the
     * link. Any parentType other than 0, 1 or 2 loads an empty string.
     */
    public final void loadAgreementPage() {
        String homeUrl;
        switch (parentType) {
            case 0:
                if (AppConfig.agreementCode3Item.getStatus().equalsIgnoreCase("N")) {
                    homeUrl = AppConfig.agreementCode3Item.getUrl();
                    if (AppConfig.agreementCode6Item.getStatus().equalsIgnoreCase("N")) {
                        businessConditionView.setVisibility(View.VISIBLE);
                    } else {
                        businessConditionView.setVisibility(View.GONE);
                    }
                } else {
                    homeUrl = AppConfig.agreementCode6Item.getUrl();
                    businessConditionView.setVisibility(View.GONE);
                }
                break;
            case 1:
            case 2:
                // Example: regisType " i " trims and matches "I", so item 3's URL is used.
                homeUrl = (regisType.trim().equalsIgnoreCase("I") ? AppConfig.agreementCode3Item : AppConfig.agreementCode7Item).getUrl();
                Log.d("AGREEMENT_URL " , homeUrl);
                businessConditionView.setVisibility(View.GONE);
                break;
            default:
                homeUrl = "";
        }

        // หน้าจออ่าน agreement
        webView = (WebView) findViewById(R.id.webView);

        // Keeps navigation on the agreement's own host: a link with the same host as homeUrl loads
        // here, while any other link, or one without a host, opens in AgreementDetail and is not
        // loaded in this view.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                final Uri uri = Uri.parse(url);
                // Uri.getHost() returns null for a URL with no host, such as the empty default, so
                // no link can match it and all of them go to AgreementDetail.
                if (uri.getHost() != null && uri.getHost().equals(Uri.parse(homeUrl).getHost())) {
                    // This is my web site, so do not override; let my WebView load
                    // the page
                    return false;
                }
                // Otherwise, the link is not for a page on my site, so launch
                // another Activity that handles URLs

                openAgreementDetail(url);
                return true;
            }
        });

        // JavaScript stays off; zoom works by pinch only because the on-screen controls are
        // hidden.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.loadUrl(homeUrl);
    }

    /**
     * Passes the URL under "agreement_url", the key AgreementDetail reads; the extra
     * "agreement_code" is not read by AgreementDetail.
     */
    public final void openAgreementDetail(String url) {
        Intent intent = new Intent(MultiAgreement.this, AgreementDetail.class);
        intent.putExtra("agreement_url", url);
        intent.putExtra("agreement_code", "10");
        startActivity(intent);
    }

    /**
     * Ignores the hostname argument and asks the platform default verifier whether the session's
     * certificate matches the host name from CryptoHelper, so every connection using it is checked
     * against that one name.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), session);
        }
    };

    /**
     * Sends the accepted codes off the main thread; doInBackground returns the raw response body
     * on HTTP 200 and null on any other status or caught exception, and onPostExecute handles that
     * value on the main thread.
     */
    public class ConfirmTask extends AsyncTask<String, Void, String> {
        public URL endpointUrl;

        @Override
        public String doInBackground(String... args) {
            // args must hold, in order: comma-separated codes, mobile number, device id, agent id.
            String[] codeArr = args[0].split(",");
            try {
                endpointUrl = new URL(AppConstants.baseUrl.concat(AppConstants.confirmAgreementPath));
                // This assignment replaces the previous one, so the request goes to the encrypted
                // base URL.
                endpointUrl = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.confirmAgreementPath));
                String codes = "";
                // Wraps each code in quotes and joins them with commas: input "A,B" becomes
                // "A","B" inside the code array.
                for (int i = 0; i < codeArr.length; i++) {
                    codes += "\"" + codeArr[i] + "\"";
                    if (i < codeArr.length-1) {
                        codes += ",";
                    }
                }
                // Agent id and mobile number each fill both their own field and the matching up_
                // field.
                String inputData = "{" +
                        "\"code\":[" + codes + "]," +
                        "\"mobile_no\":\"" + args[1] + "\"," +
                        "\"device_id\":\"" + args[2] + "\"," +
                        "\"agent_id\":\"" + args[3] + "\"," +
                        "\"up_agent_id\":\"" + args[3] + "\"," +
                        "\"up_mobile_no\":\"" + args[1] + "\"" +
                "}";
                // Only the encrypted form of inputData is sent, as the "input" string of a
                // one-field JSON object.
                String params = "{\"input\":\"" + new CryptoHelper().encrypt(inputData) + "\"}";
                Log.d("Confirm-Agreement", inputData);

                // Parses the three certificates bundled in the app's assets; the finally closes
                // whichever streams were opened, even when parsing fails partway.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caInput1 = null;
                InputStream caInput2 = null;
                Certificate testCert;
                Certificate rootCert;
                Certificate intermediate;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));

                    testCert = cf.generateCertificate(caInput);

                    caInput1 = new BufferedInputStream(getAssets().open("root.cer"));

                    rootCert = cf.generateCertificate(caInput1);

                    caInput2 = new BufferedInputStream(getAssets().open("intermediate.cer"));

                    intermediate = cf.generateCertificate(caInput2);
                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInput1 != null) caInput1.close();
                    if (caInput2 != null) caInput2.close();
                }

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initializes an empty in-memory store, which must happen before
                // entries are added.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediate);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);

                KeyManager[] keyManagers = kmf.getKeyManagers();
                // A trust manager built from this store trusts only these three certificates as
                // anchors, and it applies only where useCertificatePinning installs the context's
                // socket factory.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // Both branches send the same request; this one also installs hostnameVerifier.
                if(AppConfig.useCustomHostnameVerifier) {
                    //Create & config Https for open new valid connection every time
                    final HttpsURLConnection conn = (HttpsURLConnection) endpointUrl.openConnection();

                    if (AppConfig.useCertificatePinning) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.setHostnameVerifier(hostnameVerifier);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept","application/json");
                    // The bearer token is taken from AppConfig.accessToken at request time.
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCertificatePinning) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    try {
                        conn.connect();

                        int HttpResult;

                        // Newlines are stripped from the body, which is written and closed before
                        // the response code is read.
                        OutputStream os = conn.getOutputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                        writer.write(params.replace("\n", ""));
                        writer.flush();
                        writer.close();

                        final StringBuilder sb = new StringBuilder();

                        // Only HTTP 200 returns the body, read line by line with a newline after
                        // each; any other code logs the status message and falls through to return
                        // null.
                        HttpResult = conn.getResponseCode();
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            BufferedReader br;
                            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;

                            while ((line = br.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                            br.close();
                            return sb.toString();
                        } else {
                            Log.e("Confirm-Agreement", conn.getResponseMessage());
                        }
                    } finally {
                        // Runs on every path out of the try, including after the return above.
                        conn.disconnect();
                    }
                } else {
                    //Create & config Https for open new valid connection every time
                    final HttpsURLConnection conn = (HttpsURLConnection) endpointUrl.openConnection();

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept","application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCertificatePinning) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    try {
                        conn.connect();

                        int HttpResult;

                        OutputStream os = conn.getOutputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                        writer.write(params.replace("\n", ""));
                        writer.flush();
                        writer.close();

                        final StringBuilder sb = new StringBuilder();

                        HttpResult = conn.getResponseCode();
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            BufferedReader br;
                            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;

                            while ((line = br.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                            br.close();
                            return sb.toString();
                        } else {
                            Log.e("Confirm-Agreement", conn.getResponseMessage());
                        }
                    } finally {
                        conn.disconnect();
                    }
                }
            } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // A null result means no usable response and shows the generic problem message.
            if (result != null) {
                try {
                    JSONObject resObj = new JSONObject(result);
                    // With encrypted responses, the outer object's "output" string is decrypted
                    // and parsed as the real response, replacing resObj.
                    if(AppConfig.encryptedResponse)
                    {
                        String output = new JSONObject(result).getString("output");
                        String decryptedRes = new CryptoHelper().decrypt(output);
                        resObj = new JSONObject(decryptedRes);
                        Log.d("Confirm-Agreement", decryptedRes);
                    }

                    // Status "success" returns to Home, clearing activities above it, and closes
                    // this screen; any other status shows the server's "message".
                    if (resObj.getString("status").equals("success")) {
                        Intent intent = new Intent(MultiAgreement.this, Home.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        MultiAgreement.this.showMessageDialog(resObj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showMessageDialog(getString(R.string.some_problem));
            }
        }
    }

    /**
     * Flow 0 sends the codes matching what loadAgreementPage showed: both items when 3 and 6 are
     * N, item 3 alone when only 3 is N, else item 6. Example: statuses 3=N, 6=N send item 6's
     * code, a comma, then item 3's code. Any parentType other than 0, 1 or 2 does nothing.
     */
    public final void submitAgreement() {
        switch (parentType) {
            case 0:
                String codeStr = "";
                if (AppConfig.agreementCode3Item.getStatus().equalsIgnoreCase("N")) {
                    if (AppConfig.agreementCode6Item.getStatus().equalsIgnoreCase("N")) {
                        codeStr = AppConfig.agreementCode6Item.getCode() + "," + AppConfig.agreementCode3Item.getCode();
                    } else {
                        codeStr = AppConfig.agreementCode3Item.getCode();
                    }
                } else {
                    codeStr = AppConfig.agreementCode6Item.getCode();
                }

                ConfirmTask task = new ConfirmTask();
                // Dashes are removed from the mobile number; the argument order must match what
                // doInBackground reads.
                task.execute(codeStr, AppConfig.mobileNumber.replace("-", ""), AppConfig.deviceId, AppConfig.agentId);
                break;

            case 1:
            case 2:
                // Flows 1 and 2 send nothing to the server; the caller receives RESULT_OK with the
                // parent value and handles the acceptance itself.
                Intent intent = new Intent();
                intent.putExtra("parent", parentType);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
