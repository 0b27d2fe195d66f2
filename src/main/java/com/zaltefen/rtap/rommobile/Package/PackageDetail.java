/*
 * Shows one sales package and lets the user either go on to confirm it or, in top-up mode, load
 * the package categories for a mobile number. onCreate reads the package, the top-up flag and the
 * number from the intent extras, then initViews builds the screen from them. The apply button
 * forwards the package and number to PackageConfirm. The all-package button shows a progress
 * dialog and starts CategoryTask, which POSTs the number over HTTPS using certificates bundled in
 * the assets and, when AppConfig enables it, an encrypted payload. On the UI thread the task
 * parses the reply, opens PackageGroupList on success and dismisses the dialog on most outcomes.
 */
package com.zaltefen.rtap.rommobile.Package;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CategoryList;
import unnamed.CryptoHelper;
import unnamed.InputValidator;
import unnamed.PackageCategory;
import unnamed.PackageInfo;
import unnamed.TextFormatter;

/**
 * A single onClick serves both buttons, switching on the view id.
 */
public class PackageDetail extends MasterActivity implements View.OnClickListener {

    // Declare field
    public TextFormatter fontHelper;
    /**
     * Read from the "package" extra; initViews dereferences it, so it must be set before initViews
     * runs.
     */
    public PackageInfo packageInfo;
    /**
     * Decides whether the all-package button is shown; it defaults to false when the "topup" extra
     * is absent.
     */
    public boolean topUp;
    /**
     * Passed unchanged to PackageConfirm and to the category request, and cleaned with
     * InputValidator only when forwarded to PackageGroupList.
     */
    public String bNumber;
    /**
     * Created only when the all-package button is clicked; onPostExecute dismisses it, so the task
     * relies on it existing.
     */
    public ProgressDialog progressDialog;
    // Verifies the session against the configured service host instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The hostname argument is not used, so the check depends only on the session
            // certificate matching the CryptoHelper host, whatever URL was opened.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(new CryptoHelper().getHostName(), session);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_detail);
        setActionBarTitle(R.string.main_menu_sell_package);
        initActionBar();

        // The extras are read before initViews because the views need packageInfo and topUp;
        // starting the screen without extras would fail here.
        Bundle extras = getIntent().getExtras();
        this.packageInfo = (PackageInfo) extras.getSerializable("package");
        this.topUp = extras.getBoolean("topup", false);
        this.bNumber = extras.getString("b_number");

        initViews();
    }

    public final void initViews() {
        fontHelper = new TextFormatter(this);

        TextView tvPackageName = (TextView) findViewById(R.id.tv_package_name);
        tvPackageName.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvPackageName.setText(this.packageInfo.getTitle());

        TextView tvPackageDescription = (TextView) findViewById(R.id.tv_package_description);
        tvPackageDescription.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // split takes a regex, so the pipe is escaped to split on a literal '|'. For example
        // "Calls 100 min|Data 2GB" becomes two lines, each starting with a bullet and ending in a
        // newline. A description without a pipe gives one bullet.
        String[] splitString = this.packageInfo.getDescription().split("\\|");
        String result = "";
        for (int i = 0; i < splitString.length; i++) {
            result += "\u2022 " + splitString[i] + "\n";
        }
        tvPackageDescription.setText(result);

        Button btnSellPackage = (Button) findViewById(R.id.btn_apply_package);
        btnSellPackage.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnSellPackage.setOnClickListener(this);

        Button btnGoToAllPackage = (Button) findViewById(R.id.btn_all_package);
        btnGoToAllPackage.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The listener is attached only when the button is visible, so the btn_all_package case in
        // onClick is reached only in top-up mode.
        if (topUp) {
            btnGoToAllPackage.setVisibility(View.VISIBLE);
            btnGoToAllPackage.setOnClickListener(this);
        } else {
            btnGoToAllPackage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_apply_package:
                // PackageConfirm receives the number plus the key, title and price of this
                // package.
                Intent gotoConfirmPage = new Intent(PackageDetail.this, PackageConfirm.class);
                gotoConfirmPage.putExtra("b_number", this.bNumber);
                gotoConfirmPage.putExtra("pack_key", this.packageInfo.getPackKey());
                gotoConfirmPage.putExtra("pack_name", this.packageInfo.getTitle());
                gotoConfirmPage.putExtra("pack_price", this.packageInfo.getPrice());
                startActivity(gotoConfirmPage);
                break;
            case R.id.btn_all_package:
                // The dialog is shown before the task starts so that onPostExecute has something
                // to dismiss; the number is the task's only argument.
                progressDialog = new ProgressDialog(PackageDetail.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();
                new CategoryTask().execute(this.bNumber);
                break;
        }
    }

    /**
     * doInBackground returns the raw response body or null, and onPostExecute interprets it on the
     * UI thread.
     */
    public class CategoryTask extends AsyncTask<String, Void, String> {
        public URL url;

        @Override
        public String doInBackground(String... b_number) {
            // Plain payload wraps the number in a "data" object, e.g. "0812345678" gives
            // {"data":{"mobile_no":"0812345678"}}.
            String json = "{ \"data\":{\"mobile_no\":\"" + b_number[0] + "\"}}";
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.packageCategoryPath));
                // In encrypted mode both the base URL and the payload change: the number is sent
                // without the "data" wrapper, encrypted by CryptoHelper and wrapped as
                // {"input":"<cipher>"}.
                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.packageCategoryPath));
                    json = "{\"mobile_no\":\"" + b_number[0] + "\"}";
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String encryptedStr = cryptoHelper.encrypt(json);
                    json = "{\"input\":\"" + encryptedStr + "\"}";
                } else url = new URL(AppConstants.baseUrl.concat(AppConstants.packageCategoryPath));
                // Three certificates are read from the app assets; the finally block closes every
                // stream that was opened, even if a later open or parse throws.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caInput2 = null;
                InputStream caInput3 = null;

                Certificate ca;
                Certificate ca2;
                Certificate ca3;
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

                // Create a KeyManager that uses our trusted CAs
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The same store feeds both the key managers and the trust managers, so the TLS
                // context trusts chains anchored in these three certificates. The context is
                // applied to a connection only when useCertificatePinning is set.
                kmf.init(keyStore, null);
                KeyManager[] km = kmf.getKeyManagers();

                TrustManagerFactory tmf =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(km, tmf.getTrustManagers(), null);

                // The two branches send the same request. Only this one installs the custom
                // hostnameVerifier; the other keeps the connection's default verification.
                if (AppConfig.verifyHostname) {
                    HttpsURLConnection conn = null;

                    conn = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.useCertificatePinning)
                        conn.setSSLSocketFactory(context.getSocketFactory());
                    conn.setHostnameVerifier(hostnameVerifier);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    // The bearer token comes from AppConfig.accessToken at the time the request is
                    // sent.
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    try {
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    try {
                        // Newlines are stripped from the payload. Closing the writer in finally
                        // sends the body before getResponseCode is called.
                        writer.write(json.replace("\n", ""));
                        writer.flush();
                    } finally {
                        writer.close();
                    }

                    StringBuilder responseStrBuilder = new StringBuilder();
                    // Only HTTP 200 reads the body, appending each line with "\n". Any other code
                    // is logged with its message and control falls through to the null return at
                    // the end.
                    int respCode = conn.getResponseCode();
                    if (respCode == HttpsURLConnection.HTTP_OK) {

                        InputStreamReader streamReader = new InputStreamReader(conn.getInputStream());

                        BufferedReader r = new BufferedReader(streamReader);
                        try {
                            String inputStr;
                            while ((inputStr = r.readLine()) != null) {
                                responseStrBuilder.append(inputStr + "\n");
                            }
                        } finally {
                            r.close();
                        }
                        return responseStrBuilder.toString();
                    } else {

                        Log.e("GET PackageCat", conn.getResponseMessage());

                    }
                    } finally {
                        // disconnect runs in finally, after the response string has been built, on
                        // both the success and the logged path.
                        conn.disconnect();
                    }
                } else {
                    // Same request as above but without setHostnameVerifier, so default hostname
                    // checking applies.
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.useCertificatePinning)
                        conn.setSSLSocketFactory(context.getSocketFactory());

                    try {
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    try {
                        writer.write(json.replace("\n", ""));
                        writer.flush();
                    } finally {
                        writer.close();
                    }

                    StringBuilder responseStrBuilder = new StringBuilder();
                    int respCode = conn.getResponseCode();
                    if (respCode == HttpsURLConnection.HTTP_OK) {
                        InputStreamReader streamReader = new InputStreamReader(conn.getInputStream());
                        BufferedReader r = new BufferedReader(streamReader);
                        try {
                            String inputStr;
                            while ((inputStr = r.readLine()) != null) {
                                responseStrBuilder.append(inputStr + "\n");
                            }
                        } finally {
                            r.close();
                        }
                        return responseStrBuilder.toString();
                    } else {

                        Log.e("GET PackageCat", conn.getResponseMessage());

                    }
                    } finally {
                        conn.disconnect();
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
        public void onPostExecute(String result) {
            // A null result, from an error or a non-200 reply, only dismisses the dialog and shows
            // nothing to the user.
            if (result != null) {
                try {
                    // The reply is parsed once. In encrypted mode it must hold an "output" field,
                    // which is decrypted and re-parsed to replace json, so all later keys are read
                    // from the plain object.
                    JSONObject json = new JSONObject(result);
                    if (AppConfig.encryptionEnabled) {
                        JSONObject obj = new JSONObject(result);
                        String output = obj.getString("output");
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        String outputPlain = cryptoHelper.decrypt(output);
                        json = new JSONObject(outputPlain);
                    }
                    String status = json.getString("status");
                    // Only the exact string "success" counts. Each array entry must carry
                    // category_id, category_code and category_name; a missing key throws
                    // JSONException and ends in the catch below.
                    if (status.equals("success")) {
                        CategoryList categories = new CategoryList();

                        // Parse the response JSON object
                        JSONArray categoriesArray = json.getJSONArray("package_category");
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            JSONObject rowCat = categoriesArray.getJSONObject(i);
                            categories.add(new PackageCategory(
                                    rowCat.getString("category_id"),
                                    rowCat.getString("category_code"),
                                    rowCat.getString("category_name")
                            ));
                        }

                        // PackageGroupList gets the cleaned number, the subscriber type fields
                        // from the reply and the category list; the dialog is dismissed after the
                        // activity is started.
                        Intent i = new Intent(PackageDetail.this, PackageGroupList.class);
                        i.putExtra("b_number", InputValidator.cleanNumber(bNumber));
                        i.putExtra("system_type", json.getString("systemtype"));
                        i.putExtra("payment_mode", json.getString("paymentmode"));
                        i.putExtra("network_type", json.getString("networktype"));
                        i.putExtra("categories", categories);
                        startActivity(i);
                        progressDialog.dismiss();
                    } else {
                        String response_code = json.getString("response_code");
                        // This response code is matched case-insensitively and shows the server
                        // message with ACTION_EXIT_APP without dismissing the progress dialog
                        // here. Any other failure code just dismisses it.
                        if (response_code.equalsIgnoreCase("BTWS137")) {
                            showActionDialog(json.getString("message"), ACTION_EXIT_APP);
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }

            } else {
                progressDialog.dismiss();
            }
        }

    }

}
