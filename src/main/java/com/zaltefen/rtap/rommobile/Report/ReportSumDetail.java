/*
 * Shows a monthly report for one transaction code: onCreate reads the starting month index and
 * transcode from the intent, and initViews builds a month spinner whose every selection shows a
 * progress dialog and starts a ReportFetchTask. The task posts the request over HTTPS, optionally
 * with an encrypted body, and builds its socket factory from three certificates bundled as assets.
 * It returns the raw response text or null. onPostExecute decrypts the response when needed, fills
 * the summary views and the per-day list, and hides the summary when there are no rows or the
 * status is not success. The spinner position indexes three parallel arrays (labels, month codes,
 * year codes), and the activity and its tasks share the progressDialog field.
 */
package com.zaltefen.rtap.rommobile.Report;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
import java.util.ArrayList;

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
import unnamed.ReportDetailAdapter;
import unnamed.ReportDetailItem;
import unnamed.TextFormatter;

/**
 * Its fields are set by initViews and read by the inner task; onPostExecute runs on the main
 * thread, so it updates these views directly.
 */
public class ReportSumDetail extends MasterActivity {
    public ListView reportList;
    public Spinner monthSpinner;
    public ReportDetailAdapter reportAdapter;
    /**
     * Index into monthLabels, monthCodes and yearCodes, taken from the "sel_month" extra with a
     * default of 0, and used as the first spinner selection.
     */
    public int selectedMonth;
    /**
     * Taken from the "transcode" extra with a default of "NA"; sent in every request and copied
     * into each list item.
     */
    public String transCode;
    public TextView transNameView, totalAmountLabel, transCountView, transAmountView, subAmountView, commissionAmountView;
    public FrameLayout summaryFrame;
    /**
     * Replaced on each spinner selection; onDestroy dismisses only the most recent one.
     */
    public ProgressDialog progressDialog;
    /**
     * Parallel arrays: spinner position i shows monthLabels[i] and requests monthCodes[i] with
     * yearCodes[i], so all three must have the same order and length.
     */
    public String []monthLabels, monthCodes, yearCodes;
    public TextFormatter fontHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_sum_detail);

        Bundle bundle = getIntent().getExtras();
        // getExtras is used without a null check, so the starting intent must carry extras.
        selectedMonth = bundle.getInt("sel_month", 0);
        transCode = bundle.getString("transcode", "NA");

        setActionBarTitle(R.string.menu_report);
        initActionBar();

        // Must run after setContentView, because every view is looked up by id in the inflated
        // layout.
        initViews();
    }

    public final void initViews() {
        fontHelper = new TextFormatter(this);

        monthSpinner = (Spinner)findViewById(R.id.spn_month);
        reportList = (ListView)findViewById(R.id.list_report);
        summaryFrame = (FrameLayout)findViewById(R.id.fram_summary);
        // The summary stays hidden until a response with at least one detail row arrives.
        summaryFrame.setVisibility(View.GONE);

        // These arrays are filled before the adapter and the selection listener, which index them
        // by position.
        monthLabels = InputValidator.getMonthLabels(this);
        monthCodes = InputValidator.getMonthCodes();
        yearCodes = InputValidator.getYearCodes();

        transNameView = (TextView)findViewById(R.id.tv_trans_name);
        transNameView.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        totalAmountLabel = (TextView)findViewById(R.id.tv_label_total_amount);
        totalAmountLabel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        transCountView = (TextView)findViewById(R.id.tv_trans_count);
        transCountView.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        transAmountView = (TextView)findViewById(R.id.tv_trans_amount);
        transAmountView.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        subAmountView = (TextView)findViewById(R.id.tv_sub_amount);
        subAmountView.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        commissionAmountView = (TextView)findViewById(R.id.tv_commission_amount);
        commissionAmountView.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button backButton = (Button)findViewById(R.id.btn_close);
        backButton.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Both overrides apply the same centring, size 30 and typeface, so the closed spinner and
        // its drop-down rows look the same.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ReportSumDetail.this,
                android.R.layout.simple_spinner_item, monthLabels){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER);
                tv.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
                tv.setTextSize(30);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(30);
                ((TextView) v).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }
        };
        monthSpinner.setAdapter(adapter);

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new dialog is made on every selection after the previous one is dismissed, and
                // each task dismisses the dialog that was shown when it started.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(ReportSumDetail.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();
                // The argument order must match params[0] to params[5] in doInBackground. Hyphens
                // are stripped from the mobile number, so "12-34" is sent as "1234".
                new ReportFetchTask().execute(
                        AppConfig.mobileNumber.replace("-",""),
                        AppConfig.agentId,
                        String.valueOf(AppConfig.agentLevel),
                        transCode,
                        monthCodes[position],
                        yearCodes[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The spinner reports this selection to the listener, which starts the first fetch without
        // any user action.
        monthSpinner.setSelection(selectedMonth);
    }

    @Override
    public void onDestroy() {
        // Dismissing the latest dialog here keeps it from outliving the activity when a fetch is
        // still running.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Takes the six request strings and returns the response body on HTTP 200, or null on any
     * other status or on a caught exception.
     */
    public class ReportFetchTask extends AsyncTask<String, Void, String> {
        public URL apiUrl;
        /**
         * Captured when the task is constructed, right after onItemSelected shows the new dialog,
         * so a later selection that replaces progressDialog does not change which dialog this task
         * dismisses.
         */
        private final ProgressDialog taskDialog = progressDialog;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {

            // The plain request wraps the six values under "data". Each value is inserted between
            // quotes exactly as passed.
            String jsonData = "{ \"data\":" +
                    "{\"mobile_no_a\":\""+params[0]+"\"," +
                    "\"agent_id\":\""+params[1]+"\"," +
                    "\"agent_level\":\""+params[2]+"\"," +
                    "\"transcode\":\""+params[3]+"\"," +
                    "\"month\":\""+params[4]+"\"," +
                    "\"year\":\""+params[5]+"\"}}";
            try {
                apiUrl = new URL(AppConstants.baseUrl.concat(AppConstants.REPORT_PATH));
                // In encrypted mode, the flat object without the "data" wrapper is encrypted and
                // sent as {"input": cipher} to encryptedBaseUrl. Otherwise the wrapped body goes
                // to baseUrl.
                if (AppConfig.encryptPayload){
                    apiUrl = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.REPORT_PATH));
                    String plainText = "{\"mobile_no_a\":\""+params[0]+"\"," +
                            "\"agent_id\":\""+params[1]+"\"," +
                            "\"agent_level\":\""+params[2]+"\"," +
                            "\"transcode\":\""+params[3]+"\"," +
                            "\"month\":\""+params[4]+"\"," +
                            "\"year\":\""+params[5]+"\"}";
                    String cypherText = new CryptoHelper().encrypt(plainText);
                    jsonData = "{\"input\":\"" + cypherText + "\"}";
                }else {
                    apiUrl = new URL(AppConstants.baseUrl.concat(AppConstants.REPORT_PATH));
                }
                // The three certificates go into one in-memory keystore, which serves both as
                // key-manager material and as the trust anchors for the TLS context.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null, caInput1 = null, caInput2 = null;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    Certificate ca = cf.generateCertificate(caInput);
                    caInput1 = new BufferedInputStream(getAssets().open("root.cer"));
                    Certificate ca1 = cf.generateCertificate(caInput1);
                    caInput2 = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    Certificate ca2 = cf.generateCertificate(caInput2);

                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());

                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with null creates an empty keystore, which is required before
                    // entries can be set.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("testCert", ca);
                    keyStore.setCertificateEntry("rootCert", ca1);
                    keyStore.setCertificateEntry("intermediateCert", ca2);
                    // Create a key manager factory.
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                    // A null password is passed because the keystore holds only certificate
                    // entries.
                    kmf.init(keyStore, null);
                    KeyManager[] keyManagers = kmf.getKeyManagers();
                    TrustManagerFactory tmf = TrustManagerFactory
                            .getInstance(TrustManagerFactory
                                    .getDefaultAlgorithm());
                    tmf.init(keyStore);
                    // Create an SSLContext that uses the key Manager factory.
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // This context is used only when useCustomSocketFactory is set; otherwise the
                    // connection keeps its default socket factory.
                    sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                    // Both branches cast to HttpsURLConnection, so the URL must be https whichever
                    // way this flag is set. Only this branch installs hostnameVerifier; the
                    // other keeps the connection's default verifier.
                    if (AppConfig.useSecureConnection) {
                        HttpsURLConnection urlConnection = (HttpsURLConnection) apiUrl.openConnection();
                        if (AppConfig.useCustomSocketFactory){
                            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                        urlConnection.setHostnameVerifier(hostnameVerifier);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                        if (AppConfig.useCustomSocketFactory){
                            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                        // The headers and the socket factory must be set before connect, since
                        // they cannot be changed once the connection is open.
                        urlConnection.connect();
                        try {
                            OutputStream outputStream = urlConnection.getOutputStream();
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

                            // Newlines are stripped before writing, and the writer is closed
                            // before getResponseCode, which completes the request and reads the
                            // status.
                            outputStreamWriter.write(jsonData.replace("\n", ""));
                            outputStreamWriter.flush();
                            outputStreamWriter.close();
                            StringBuilder stringBuilder = new StringBuilder();
                            // Only HTTP 200 returns a body. Any other status is logged, and the
                            // method falls through to return null after disconnecting.
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream responseStream= urlConnection.getInputStream();
                                InputStreamReader responseReader=new InputStreamReader(responseStream);
                                BufferedReader reader= new BufferedReader(responseReader);
                                String line="";
                                while((line=reader.readLine())!=null){
                                    // Each line gets a trailing newline; JSONObject parsing
                                    // ignores this whitespace.
                                    stringBuilder.append(line + "\n");
                                }
                                reader.close();
                                return stringBuilder.toString();
                            } else {
                                Log.e("GET-REPORT", urlConnection.getResponseMessage());
                            }
                        } finally {
                            // Runs on both the return and the error path, so the connection is
                            // always released.
                            urlConnection.disconnect();
                        }
                    } else {
                        HttpsURLConnection urlConnection = (HttpsURLConnection) apiUrl.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                        if (AppConfig.useCustomSocketFactory){
                            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                        // This branch sets no hostname verifier, so the connection's default
                        // verification applies.
                        urlConnection.connect();
                        try {
                            OutputStream outputStream = urlConnection.getOutputStream();
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

                            outputStreamWriter.write(jsonData.replace("\n", ""));
                            outputStreamWriter.flush();
                            outputStreamWriter.close();
                            StringBuilder stringBuilder = new StringBuilder();
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream responseStream= urlConnection.getInputStream();
                                InputStreamReader responseReader=new InputStreamReader(responseStream);
                                BufferedReader reader= new BufferedReader(responseReader);
                                String line="";
                                while((line=reader.readLine())!=null){
                                    stringBuilder.append(line + "\n");
                                }
                                reader.close();
                                // Same reading logic as the other branch: the whole body is
                                // returned as one string.
                                return stringBuilder.toString();
                            } else {
                                Log.e("GET-REPORT", urlConnection.getResponseMessage());
                            }
                        } finally {
                            urlConnection.disconnect();
                        }
                    }
                } finally {
                    // Closes only the streams that were opened. If opening a later asset fails,
                    // its variable is still null and is skipped.
                    if (caInput != null) caInput.close();
                    if (caInput1 != null) caInput1.close();
                    if (caInput2 != null) caInput2.close();
                }
            } catch (MalformedURLException e) {
                // Every caught exception is printed and then falls through to return null, which
                // onPostExecute treats as no data.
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
            // Null tells onPostExecute to skip all view updates and only dismiss the dialog.
            return null;
        }
        @Override
        public void onPostExecute(String response) {
            if(response != null) {
                try {
                    // The raw response is parsed first. In encrypted mode it is replaced by the
                    // object decrypted from its "output" field.
                    JSONObject respObject = new JSONObject(response);
                    if(AppConfig.encryptPayload) {
                        JSONObject encObject = new JSONObject(response);
                        String encryptedValue = encObject.getString("output");
                        String plainText = new CryptoHelper().decrypt(encryptedValue);
                        respObject = new JSONObject(plainText);
                    }
                    // The status match ignores case, so "SUCCESS" and "success" both lead to the
                    // filled summary.
                    if (respObject.getString("status").equalsIgnoreCase("success")) {
                        transNameView.setText(respObject.getString("transname"));

                        // The count is shown as returned, followed by the localized record label.
                        transCountView.setText(respObject.getString("sumtrans").concat(" ").concat(getString(R.string.reccord)));

                        DecimalFormat decimalFormat = new DecimalFormat("#,###");
                        // The amount is split at the dot into whole and fraction parts. For
                        // example, "12345.5" shows "12,345" and ".5" followed by the currency
                        // label; the fraction is not padded to two digits. "1000" shows "1,000"
                        // and ".00".
                        String[] amount = respObject.getString("sumamount").split("\\.");
                        transAmountView.setText(decimalFormat.format(Integer.valueOf(amount[0])));
                        // With no fraction the sub view shows ".00" and the currency label.
                        if (amount.length > 1) {
                            subAmountView.setText("." + amount[1] + " " + getString(R.string.currency_thb));
                        } else {
                            subAmountView.setText(".00 " + getString(R.string.currency_thb));
                        }

                        // The pattern always gives two decimals with grouping, so 1234.5 becomes
                        // "Commissions: 1,234.50" followed by the currency label. Zero or negative
                        // values show a fixed "0.00".
                        DecimalFormat priceFormatter = new DecimalFormat("#,##0.00");
                        double sumCommission = Double.valueOf(respObject.getString("sumcommission"));
                        if (sumCommission > 0) {
                            commissionAmountView.setText("Commissions: " + priceFormatter.format(sumCommission) + " "
                                    .concat(getString(R.string.currency_thb)));
                        } else {
                            commissionAmountView.setText("Commissions: 0.00 ".concat(getString(R.string.currency_thb)));
                        }

                        // Each element of "reportdetail" becomes one item. Day, month and year are
                        // parsed to ints, the totals are kept as strings, and transCode and the
                        // response-wide transname are repeated on each item.
                        ArrayList<ReportDetailItem> reportDetailItemList = new ArrayList<ReportDetailItem>();
                        JSONArray jsonArray = respObject.getJSONArray("reportdetail");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject rObject = jsonArray.getJSONObject(i);
                            int date = Integer.valueOf(rObject.getString("day"));
                            int month = Integer.valueOf(rObject.getString("month"));
                            int year = Integer.valueOf(rObject.getString("year"));
                            String transCount = rObject.getString("totaltrans");
                            String amountSum = rObject.getString("totalamount");
                            String commissionSum = rObject.getString("totalcommission");
                            reportDetailItemList.add(new ReportDetailItem(transCode,
                                    respObject.getString("transname"),
                                    transCount,
                                    amountSum,
                                    commissionSum,
                                    date,
                                    month,
                                    year));
                        }

                        // With no rows, the list adapter is cleared and the summary hidden, even
                        // though the summary text views were already updated.
                        if (reportDetailItemList.size() > 0) {
                            reportAdapter = new ReportDetailAdapter(ReportSumDetail.this, reportDetailItemList);
                            reportList.setAdapter(reportAdapter);
                            summaryFrame.setVisibility(View.VISIBLE);
                        } else {
                            reportAdapter = null;
                            reportList.setAdapter(reportAdapter);
                            summaryFrame.setVisibility(View.GONE);
                        }
                    } else {
                        // On a non-success status, the list and summary from any earlier selection
                        // are cleared.
                        reportAdapter = null;
                        reportList.setAdapter(reportAdapter);
                        summaryFrame.setVisibility(View.GONE);
                        // Only this response_code value shows the server's message, with the
                        // exit-app action; other failure codes show nothing beyond the cleared
                        // views.
                        if (respObject.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            showActionDialog(respObject.getString("message"), MasterActivity.ACTION_EXIT_APP);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The dialog is dismissed on every path, including a null response or a JSON error.
            taskDialog.dismiss();
        }
    }

    // Checks the server certificate against the expected service host.
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Uses the platform default verifier, but checks the session against the host name
            // from CryptoHelper rather than the hostname passed in, so the result depends only on
            // that configured name and the session's certificate.
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper cryptoHelper = new CryptoHelper();
            return hv.verify(cryptoHelper.getHostName(), session);
        }
    };
}
