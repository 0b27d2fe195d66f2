/*
 * Fetches and shows a transaction summary report with daily detail rows for one transaction code
 * and a month picked from a spinner. onCreate reads the preselected month index and the transcode
 * from the intent, then initViews binds the views and wires the spinner so that each selection
 * shows a progress dialog and starts a SummaryTask. The task posts the agent's details as JSON
 * over HTTPS, optionally encrypting the body and using certificates bundled as assets, and returns
 * the raw response text or null. onPostExecute runs on the UI thread: it parses the reply, fills
 * the summary text views and the detail list, hides the summary frame when there is nothing to
 * show, and dismisses the dialog the task was created with.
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

public class ReportSumDetailCashIn extends MasterActivity {

    public Spinner monthSpinner;
    /**
     * Spinner index to preselect, read from the "sel_month" extra with a default of 0.
     */
    public int selectedMonth;
    /**
     * Read from the "transcode" extra with a default of "NA". It is sent with every request and
     * stored in each detail item.
     */
    public String transcode;
    public ListView reportList;
    public TextFormatter fontProvider;
    /**
     * monthCodes and yearCodes are indexed by the spinner position, so they must line up entry for
     * entry with monthNames.
     */
    public String[] monthNames, monthCodes, yearCodes;
    public TextView transNameText, totalAmountLabel, transCountText, transAmountText, subAmountText, commissionAmountText;
    public ReportDetailAdapter reportAdapter;
    /**
     * Dialog for the request in flight. It is replaced on every month selection, and each
     * SummaryTask keeps the instance that was current when the task was built.
     */
    public ProgressDialog progressDialog;
    public FrameLayout summaryFrame;
    // Checks the server certificate against the configured host name instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostnameToVerify, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), session);
        }
    };

    /**
     * Background request for one month's report. execute must receive six strings in the order
     * mobile number, agent id, agent level, transcode, month, year.
     */
    public class SummaryTask extends AsyncTask<String, Void, String> {

        public java.net.URL endpointUrl;
        /**
         * Captured when the task is constructed. The listener creates the new dialog before it
         * builds the task, so each task dismisses its own dialog and not one shown by a later
         * selection.
         */
        private final ProgressDialog taskDialog = progressDialog;

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(String... params) {
            // Fewer than six parameters throws ArrayIndexOutOfBoundsException here, before any
            // network work.
            String mobileNoA = params[0],
                    agentId = params[1],
                    agentLevel = params[2],
                    transcode = params[3],
                    month = params[4],
                    year = params[5];
            // Unencrypted body: all six values are wrapped in a "data" object. Each value is
            // placed between quotes as given.
            String paramsJson = "{ \"data\":{\"mobile_no_a\":\"" + mobileNoA + "\","
                    + "\"agent_id\":\"" + agentId + "\","
                    + "\"agent_level\":\"" + agentLevel + "\","
                    + "\"transcode\":\"" + transcode + "\","
                    + "\"month\":\"" + month + "\","
                    + "\"year\":\"" + year + "\"}}";

            StringBuilder jsonResults = new StringBuilder();

            try {
                this.endpointUrl = new java.net.URL(AppConstants.baseUrl.concat(AppConstants.reportSummaryCashInPath));
                // With encryption on, the request goes to the encrypted base URL. The body becomes
                // {"input": ciphertext}, where the plaintext fixes transcode to "CASHIN" and
                // carries this activity's transcode as "transcodedetail". onPostExecute expects
                // the matching {"output": ciphertext} reply.
                if (AppConfig.encryptionEnabled) {
                    this.endpointUrl = new java.net.URL(AppConstants.encryptedBaseUrl.concat(AppConstants.reportSummaryCashInPath));
                    String tempString = "{\"mobile_no_a\":\"" + mobileNoA + "\","
                            + "\"agent_id\":\"" + agentId + "\","
                            + "\"agent_level\":\"" + agentLevel + "\","
                            + "\"transcode\":\"CASHIN\","
                            + "\"transcodedetail\":\"" + transcode + "\","
                            + "\"month\":\"" + month + "\","
                            + "\"year\":\"" + year + "\"}";
                    paramsJson = "{\"input\":\"" + new CryptoHelper().encrypt(tempString) + "\"}";
                } else {
                    this.endpointUrl = new java.net.URL(AppConstants.baseUrl.concat(AppConstants.reportSummaryCashInPath));
                }

                // Crypto and Certificate implementation
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Three certificates are read from assets. A missing or unreadable asset throws an
                // exception that the outer catches turn into a null result.
                Certificate ca = null, ca2 = null, ca3 = null;
                InputStream testCert = null, rootCert = null, intermediateCert = null;
                try {
                    testCert = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(testCert);
                    rootCert = new BufferedInputStream(getAssets().open("root.cer"));

                    ca2 = cf.generateCertificate(rootCert);
                    intermediateCert = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    ca3 = cf.generateCertificate(intermediateCert);

                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (testCert != null) testCert.close();
                    if (rootCert != null) rootCert.close();
                    if (intermediateCert != null) intermediateCert.close();
                }
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty keystore. It must be initialised this way
                // before setCertificateEntry, which otherwise throws KeyStoreException.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", ca2);
                keyStore.setCertificateEntry("intermediateCert", ca3);
                String kmfAlgorithm = "X509";
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlgorithm);
                // The keystore holds only certificates and no private keys, so the key managers
                // come out with no client keys. The password argument is null.
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                // The TLS context trusts only the three asset certificates. It replaces the
                // platform defaults only when sslPinningEnabled is set.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);
                HttpsURLConnection urlConnection = null;
                // The two branches differ only in whether the custom hostnameVerifier is
                // installed. In both, the socket factory and verifier are set before connect(),
                // which they must precede to take effect.
                try {
                if (AppConfig.hostnameVerificationEnabled) {
                    urlConnection = (HttpsURLConnection) this.endpointUrl.openConnection();
                    if (AppConfig.sslPinningEnabled) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    urlConnection.connect();
                    OutputStream osw = urlConnection.getOutputStream();
                    OutputStreamWriter out = new OutputStreamWriter(osw, StandardCharsets.UTF_8);
                    // Newlines are removed from the body before it is written. The writer is
                    // closed before the response code is read.
                    out.write(paramsJson.replace("\n", ""));
                    out.flush();
                    out.close();
                    // Only HTTP 200 is read. Any other status logs the server's message and
                    // returns null, and the finally block still disconnects.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = urlConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader bufferedReader = new BufferedReader(isr);
                        String readString;
                        while ((readString = bufferedReader.readLine()) != null) {
                            // readLine drops line endings, so "\n" is appended back after each
                            // line. The result therefore ends with a newline, which JSON parsing
                            // ignores.
                            jsonResults.append(readString + "\n");
                        }
                        bufferedReader.close();
                    } else {
                        Log.e("GET-REPORT", urlConnection.getResponseMessage());
                        return null;
                    }
                } else {
                    urlConnection = (HttpsURLConnection) this.endpointUrl.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.sslPinningEnabled) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.connect();
                    OutputStream osw = urlConnection.getOutputStream();
                    OutputStreamWriter out = new OutputStreamWriter(osw, StandardCharsets.UTF_8);
                    out.write(paramsJson.replace("\n", ""));
                    out.flush();
                    out.close();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = urlConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader bufferedReader = new BufferedReader(isr);
                        String readString;
                        while ((readString = bufferedReader.readLine()) != null) {
                            jsonResults.append(readString + "\n");
                        }
                        bufferedReader.close();
                    } else {
                        Log.e("GET-REPORT", urlConnection.getResponseMessage());
                        return null;
                    }
                }
                } finally {
                    // Runs on every exit from the request block, including the early null returns
                    // and thrown exceptions.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return jsonResults.toString();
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
        public void onPostExecute(String data) {
            // A null result skips all view updates, so the previous report stays on screen, and
            // only the dialog is dismissed.
            if (data != null) {
                try {
                    JSONObject jObject = new JSONObject(data);
                    // The outer object is parsed first, and with encryption on it is replaced by
                    // the JSON decrypted from its "output" field. Every read below uses the
                    // replacement.
                    if (AppConfig.encryptionEnabled) {
                        JSONObject temp = new JSONObject(data);
                        String decryptedInput = temp.getString("output");
                        decryptedInput = new CryptoHelper().decrypt(decryptedInput);
                        jObject = new JSONObject(decryptedInput);
                    }
                    String status = jObject.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        // Only the first element of "reportsummary" is used. An empty array throws
                        // JSONException, which skips the rest of the updates.
                        JSONArray dataArray = jObject.getJSONArray("reportsummary");
                        JSONObject summary = dataArray.getJSONObject(0);
                        transNameText.setText(summary.getString("transnamedetail"));
                        transCountText.setText(summary.getString("sumtransdetail").concat(" ").concat(getString(R.string.reccord)));
                        DecimalFormat dec = new DecimalFormat("#,###");
                        // The amount string is split at the decimal point. For example "12345.5"
                        // gives "12,345" in transAmountText and ".5" plus the currency in
                        // subAmountText. "1000" has no fraction part, so it gives "1,000" and
                        // ".00".
                        String[] amounts = summary.getString("sumamountdetail").split("\\.");
                        transAmountText.setText(dec.format(Integer.valueOf(amounts[0])));
                        if (amounts.length > 1) {
                            subAmountText.setText(".".concat(amounts[1]).concat(" ").concat(getString(R.string.currency_thb)));
                        } else {
                            subAmountText.setText(".00 ".concat(getString(R.string.currency_thb)));
                        }
                        DecimalFormat decS = new DecimalFormat("#,##0.00");
                        // Parsed as a double and shown with two decimals, for example 1234.5
                        // becomes "1,234.50". Zero or a negative value shows the fixed 0.00 text.
                        double sumcommis = Double.valueOf(summary.getString("sumcommissiondetail"));
                        if (sumcommis > 0) {
                            commissionAmountText.setText("Commissions: " + decS.format(sumcommis) + " ".concat(getString(R.string.currency_thb)));
                        } else {
                            commissionAmountText.setText("Commissions: 0.00 ".concat(getString(R.string.currency_thb)));
                        }

                        ArrayList<ReportDetailItem> list = new ArrayList<>();
                        JSONArray arraydetail = summary.getJSONArray("reportdetail");
                        JSONObject report;
                        String transName;
                        String totalTrans, amount, commission;
                        int day, month, year;
                        // Builds one item per element of "reportdetail". Day, month and year
                        // arrive as strings and are converted to int.
                        for (int i = 0; i < arraydetail.length(); i++) {
                            report = arraydetail.getJSONObject(i);
                            day = Integer.valueOf(report.getString("day"));
                            month = Integer.valueOf(report.getString("month"));
                            year = Integer.valueOf(report.getString("year"));
                            totalTrans = report.getString("totaltrans");
                            amount = report.getString("totalamount");
                            commission = report.getString("totalcommission");
                            // The name comes from the top-level response object rather than the
                            // summary entry, so it is the same for every row.
                            transName = jObject.getString("transname");

                            list.add(new ReportDetailItem(transcode, transName, totalTrans, amount, commission, day, month, year));
                        }
                        // When there are no detail rows, the list adapter is cleared and the
                        // summary frame is hidden, even though the summary views were filled
                        // above.
                        if (list.size() > 0) {
                            reportAdapter = new ReportDetailAdapter(ReportSumDetailCashIn.this, list);
                            reportList.setAdapter(reportAdapter);
                            summaryFrame.setVisibility(View.VISIBLE);
                        } else {
                            reportAdapter = null;
                            reportList.setAdapter(reportAdapter);
                            summaryFrame.setVisibility(View.GONE);
                        }
                    } else {
                        // Any status other than "success" clears the list and hides the summary. A
                        // missing "response_code" throws JSONException, which is caught below.
                        reportAdapter = null;
                        reportList.setAdapter(reportAdapter);
                        summaryFrame.setVisibility(View.GONE);
                        String responseCode = jObject.getString("response_code");
                        // Only this response code produces user feedback: the server's message is
                        // shown in an action dialog with the exit-app action.
                        if (responseCode.equalsIgnoreCase("BTWS137")) {
                            String message = jObject.getString("message");
                            showActionDialog(message, ACTION_EXIT_APP);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached on every path, including after a caught JSONException, so the dialog never
            // stays up once the task finishes.
            taskDialog.dismiss();
        }

    }

    /**
     * Looks up views from the current layout, so it must run after setContentView. onCreate keeps
     * that order.
     */
    public final void initViews() {
        fontProvider = new TextFormatter(this);

        monthSpinner = findViewById(R.id.spn_month);
        reportList = findViewById(R.id.list_report);
        summaryFrame = findViewById(R.id.fram_summary);
        // Kept hidden until a successful reply with at least one detail row arrives.
        summaryFrame.setVisibility(View.GONE);

        monthNames = InputValidator.getMonthLabels(this);
        monthCodes = InputValidator.getMonthCodes();
        yearCodes = InputValidator.getYearCodes();

        transNameText = findViewById(R.id.tv_trans_name);
        transNameText.setTypeface(fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        totalAmountLabel = findViewById(R.id.tv_label_total_amount);
        totalAmountLabel.setTypeface(fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        transCountText = findViewById(R.id.tv_trans_count);
        transCountText.setTypeface(fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        transAmountText = findViewById(R.id.tv_trans_amount);
        transAmountText.setTypeface(fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        subAmountText = findViewById(R.id.tv_sub_amount);
        subAmountText.setTypeface(fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        commissionAmountText = findViewById(R.id.tv_commission_amount);
        commissionAmountText.setTypeface(fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        Button closeBtn = findViewById(R.id.btn_close);
        closeBtn.setTypeface(fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        closeBtn.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        // Both the closed spinner and its drop-down rows use the same typeface, centred text and a
        // size of 30, which setTextSize reads as scaled pixels.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ReportSumDetailCashIn.this,
                android.R.layout.simple_spinner_item, monthNames) {
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textbox = (TextView) view;
                textbox.setGravity(Gravity.CENTER);
                textbox.setTypeface(fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
                textbox.setTextSize(30);
                return view;
            }

            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                TextView textbox = (TextView) view;
                textbox.setTextSize(30);
                textbox.setTypeface(fontProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
                textbox.setGravity(Gravity.CENTER);

                return view;
            }
        };

        monthSpinner.setAdapter(adapter);
        // Selecting a month loads the report for that month
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The previous dialog is dismissed before it is replaced. The earlier task still
                // holds that instance and dismisses it again when it finishes.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(ReportSumDetailCashIn.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();
                // Dashes are removed from the mobile number. The spinner position picks the month
                // and year codes, so both arrays must have at least as many entries as monthNames.
                new SummaryTask().execute(AppConfig.mobileNumber.replace("-", ""),
                        AppConfig.agentId,
                        String.valueOf(AppConfig.agentLevel),
                        transcode,
                        monthCodes[position],
                        yearCodes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Applied after the listener is attached, so selecting the month passed in the intent goes
        // through the same load path as a user's choice.
        monthSpinner.setSelection(selectedMonth);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_sum_detail);
        Bundle extras = getIntent().getExtras();
        // getExtras must not be null here. If the extras are missing, the month index falls back
        // to 0 and the transcode to "NA".
        selectedMonth = extras.getInt("sel_month", 0);
        transcode = extras.getString("transcode", "NA");

        setActionBarTitle(R.string.menu_report);
        initActionBar();
        initViews();
    }
}
