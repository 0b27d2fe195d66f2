/*
 * Loads and shows a per-month summary of an agent group's transactions. Picking a month in the
 * spinner shows a progress dialog and starts ReportSummaryTask with the agent's mobile number, id
 * and level plus the month and year codes at the picked position. The task POSTs a JSON body,
 * encrypted when AppConfig.encryptionEnabled is set, over HTTPS using three certificates bundled
 * in assets, and returns the raw response or null. onPostExecute decrypts if needed, turns the
 * "reportsum" array into ReportSum rows for the list, and row clicks open a detail screen for the
 * stored selectedMonth. The spinner listener and the task share progressDialog, selectedMonth,
 * reportItems and reportAdapter.
 */
package com.zaltefen.rtap.rommobile.Report;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import unnamed.ReportSum;
import unnamed.ReportSumAdapter;
import unnamed.TextFormatter;

public class ReportGroupSummary extends MasterActivity {
    public Spinner monthSpinner;
    /**
     * Parallel arrays indexed by spinner position: the label at position i is requested with
     * monthCodes[i] and yearCodes[i], so the code arrays must have at least as many entries as
     * monthNames.
     */
    public String[] monthNames;
    public String[] monthCodes;
    public String[] yearCodes;
    public TextFormatter appFonts;
    public ListView reportList;
    public ReportSumAdapter reportAdapter;
    public ArrayList<ReportSum> reportItems;
    /**
     * Replaced on every month selection; each task keeps its own reference, so a running task
     * dismisses the dialog it was started with.
     */
    public ProgressDialog progressDialog;
    /**
     * Holds the spinner position of the last selection, not a calendar month, and is passed on as
     * the "sel_month" extra.
     */
    public int selectedMonth = 0;

    // Checks the session against the requested host
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            HostnameVerifier hv =  HttpsURLConnection.getDefaultHostnameVerifier();

            return hv.verify(s, sslSession);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initMonthSpinner, because it looks up the spinner and list
        // views by id.
        setContentView(R.layout.activity_report_group_summary);
        setActionBarTitle(R.string.menu_report);
        initActionBar();
        initMonthSpinner();
    }

    /**
     * Attaching the listener after the adapter lets the spinner's first selection event, at
     * position 0, load a report without user action.
     */
    public final void initMonthSpinner() {
        appFonts = new TextFormatter(this);
        monthSpinner = findViewById(R.id.spn_month);
        reportList = findViewById(R.id.list_report);
        monthNames = InputValidator.getMonthLabels(this);
        monthCodes = InputValidator.getMonthCodes();
        yearCodes = InputValidator.getYearCodes();
        // Both overrides center the text and apply the same typeface at size 30 (scaled pixels),
        // so the closed spinner and its drop-down rows look alike.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, monthNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                Typeface typeface = appFonts.loadTypeface(R.string.DBHelvethaicaMonX_Med);
                tv.setTypeface(typeface);
                tv.setTextSize(30);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view =  super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextSize(30);
                Typeface typeface = appFonts.loadTypeface(R.string.DBHelvethaicaMonX_Med);
                tv.setTypeface(typeface);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                return view;
            }
        };
        monthSpinner.setAdapter(adapter);

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // An earlier dialog is dismissed first so a quick re-selection does not leave two
                // dialogs stacked.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(ReportGroupSummary.this, R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();
                // Stored before the task starts so the click handler built in onPostExecute sends
                // the month that was requested.
                selectedMonth = position;
                // Arguments become params[0] to params[4] in this order; dashes are stripped from
                // the mobile number, e.g. "081-234-5678" becomes "0812345678".
                new ReportSummaryTask()
                        .execute(
                            AppConfig.mobileNumber.replace("-", ""),
                            AppConfig.agentId,
                            String.valueOf(AppConfig.agentLevel),
                            monthCodes[position],
                            yearCodes[position]
                        );
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    public class ReportSummaryTask extends AsyncTask<String, Void, String> {
        public URL url;
        /**
         * The field initializer runs when the task is constructed, after progressDialog has been
         * assigned for this selection, which pins the dialog this task must dismiss.
         */
        private final ProgressDialog taskDialog = progressDialog;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {
            // Pads a one-character month to two digits, e.g. "3" becomes "03", while "12" is left
            // as is.
            if(params[3].length() < 2) {
                params[3] = "0".concat(params[3]);
            }

            // The plain request nests the fields inside a "data" object.
            String jsonInputString =
                    "{ \"data\":{" +
                            "\"mobile_no_a\":\""+params[0]+"\"," +
                            "\"agent_id\":\""+params[1]+"\"," +
                            "\"agent_level\":\""+params[2]+"\"," +
                            "\"month\":\""+params[3]+"\"," +
                            "\"year\":\""+params[4]+"\""+
                            "}}";

            HttpsURLConnection httpsURLConnection = null;
            try {
                // The plain base URL is used by default and replaced below when encryption is on;
                // both use the same path.
                this.url = new URL(AppConstants.baseUrl.concat(AppConstants.reportGroupSummaryPath));
                if(AppConfig.encryptionEnabled) {
                    this.url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.reportGroupSummaryPath));
                    // The encrypted request sends the fields flat, without the "data" wrapper, and
                    // only the ciphertext travels inside an "input" field.
                    jsonInputString =
                            "{" +
                                "\"mobile_no_a\":\""+params[0]+"\"," +
                                "\"agent_id\":\""+params[1]+"\"," +
                                "\"agent_level\":\""+params[2]+"\"," +
                                "\"month\":\""+params[3]+"\"," +
                                "\"year\":\""+params[4]+"\""+
                            "}";

                    CryptoHelper ch = new CryptoHelper();
                    jsonInputString = "{\"input\":\""+ch.encrypt(jsonInputString)+"\"}";
                }
                // All three certificates must load; a missing asset or bad file throws, the task
                // returns null and no request is sent.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caInputRoot = null;
                InputStream caInputInterm = null;
                Certificate ca;
                Certificate caRoot;
                Certificate caInterm;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);
                    caInputRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    caRoot = cf.generateCertificate(caInputRoot);
                    caInputInterm = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caInterm = cf.generateCertificate(caInputInterm);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    // Each stream is closed only if it was opened, so a failure partway through
                    // still closes the ones that were opened before it.
                    if (caInput != null) {
                        caInput.close();
                    }
                    if (caInputRoot != null) {
                        caInputRoot.close();
                    }
                    if (caInputInterm != null) {
                        caInputInterm.close();
                    }
                }


                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null initializes an empty in-memory store, which KeyStore requires
                // before entries can be added.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caRoot);
                keyStore.setCertificateEntry("intermediateCert", caInterm);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store holds only certificate entries and no private keys, so these key
                // managers offer no client key.
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // Trust managers from this store accept only chains that lead to the three bundled
                // certificates, and they take effect only where the socket factory below is
                // applied.
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, tmf.getTrustManagers(), null);

                // The two branches send the same request; the only difference is that this one
                // sets the hostname verifier above, while the other keeps the connection's
                // default.
                if(AppConfig.verifyHostname) {
                    httpsURLConnection = (HttpsURLConnection) url.openConnection();

                    if(AppConfig.pinCertificate) {
                        httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    httpsURLConnection.setHostnameVerifier(hostnameVerifier);

                    httpsURLConnection.setDoOutput(true);
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpsURLConnection.setRequestProperty("Accept", "application/json");
                    httpsURLConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if(AppConfig.pinCertificate) {
                        httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    // The body is written after connect and the response code is read only after
                    // the writer is closed, which completes the POST.
                    httpsURLConnection.connect();

                    OutputStream os = httpsURLConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Removes any line breaks so the body is sent on a single line.
                    osw.write(jsonInputString.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    StringBuilder response = new StringBuilder();
                    // Only HTTP 200 yields a body; any other status logs the server's message and
                    // returns null, which onPostExecute treats as nothing to show.
                    if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            // Lines are re-joined with '\n', so the returned text ends in a
                            // newline, which JSON parsing ignores as whitespace.
                            response.append(line).append('\n');
                        }
                        br.close();
                        return response.toString();
                    }

                    else {
                        Log.e("GETREPORT-GROUP", httpsURLConnection.getResponseMessage());
                        return (String)null;
                    }
                }
                else {
                    // Here hostname checking is left to the connection's default verifier.
                    httpsURLConnection = (HttpsURLConnection) url.openConnection();

                    httpsURLConnection.setDoOutput(true);
                    httpsURLConnection.setRequestMethod("POST");

                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpsURLConnection.setRequestProperty("Accept", "application/json");
                    httpsURLConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if(AppConfig.pinCertificate) {
                        httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    httpsURLConnection.connect();

                    OutputStream os = httpsURLConnection.getOutputStream();

                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(jsonInputString.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    StringBuilder response = new StringBuilder();
                    if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response.append(line).append('\n');
                        }
                        br.close();
                        return response.toString();
                    }
                    else {
                        Log.e("GETREPORT-GROUP", httpsURLConnection.getResponseMessage());
                        return (String)null;
                    }
                }
            }

            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (CertificateException e) {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            catch (KeyStoreException e) {
                e.printStackTrace();
            }
            catch (KeyManagementException e) {
                e.printStackTrace();
            }
            finally {
                if (httpsURLConnection != null) httpsURLConnection.disconnect();
            }
            return (String)null;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject jsonObject;
                    // The outer object is parsed first; with encryption on, its "output" field is
                    // decrypted and parsed again, so the status and data come from the decrypted
                    // JSON.
                    jsonObject = new JSONObject(result);
                    String status = "";

                    if(AppConfig.encryptionEnabled) {
                        result = new JSONObject(result).getString("output");
                        CryptoHelper ch = new CryptoHelper();
                        result = ch.decrypt(result);

                        jsonObject = new JSONObject(result);
                    }
                    // A missing "status" throws JSONException. The dialog is still dismissed because
                    // dismiss() runs outside the try.
                    status = jsonObject.getString("status");

                    if (status.equalsIgnoreCase("success")) {
                        JSONArray reportSumArray = jsonObject.getJSONArray("reportsum");
                        // A new list is built for each response, replacing the rows of the
                        // previously selected month.
                        reportItems = new ArrayList<>();

                        ReportSum rSum;
                        for(int i = 0; i < reportSumArray.length(); ++i) {
                            JSONObject reportSumObj = reportSumArray.getJSONObject(i);
                            String transCode = reportSumObj.getString("transcode");
                            String transName = reportSumObj.getString("transname");
                            String totalTrans = reportSumObj.getString("totaltrans");
                            String toTalAmount = reportSumObj.getString("totalamount");
                            String totalCommission = reportSumObj.getString("totalcommission");
                            String month = reportSumObj.getString("month");
                            String year = reportSumObj.getString("year");
                            // Month and year come in as strings and are converted to integers,
                            // e.g. "03" becomes 3.
                            rSum = new ReportSum(transCode, transName, totalTrans, toTalAmount, totalCommission, Integer.valueOf(month), Integer.valueOf(year));
                            reportItems.add(rSum);
                        }

                        reportAdapter = new ReportSumAdapter(ReportGroupSummary.this, reportItems);
                        reportList.setAdapter(reportAdapter);
                        // A null divider removes the separator lines between rows.
                        reportList.setDivider(null);
                        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                // Clicks on rows whose total amount parses to zero or less, such
                                // as "0.00", are ignored.
                                Double sumAmount = Double.valueOf(reportItems.get(position).getTotalAmount());
                                if(sumAmount > 0) {
                                    ReportSum rSum = (ReportSum) reportAdapter.getItem(position);

                                    // Any transaction code containing "CASHIN" opens the cash-in
                                    // screen with only the month; every other code also passes its
                                    // transcode to the detail screen.
                                    if(rSum.getTransCode().contains("CASHIN")) {
                                        Intent intent = new Intent(ReportGroupSummary.this, ReportGroupCashIn.class);
                                        intent.putExtra("sel_month", selectedMonth);
                                        startActivity(intent);
                                    }
                                    else {
                                        Intent intent = new Intent(ReportGroupSummary.this, ReportSumDetail.class);
                                        intent.putExtra("sel_month", selectedMonth);
                                        intent.putExtra("transcode", rSum.getTransCode());
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                    }

                    else {
                        // A null adapter clears rows left from an earlier month when the server
                        // reports a failure.
                        reportAdapter = null;
                        reportList.setAdapter(reportAdapter);
                        // A failure response must carry "response_code"; without it a
                        // JSONException is thrown and caught below, and the list stays cleared.
                        String respCode = jsonObject.getString("response_code");
                        if (respCode.equalsIgnoreCase("BTWS137")) {
                            // This one response code shows the server's message with the exit-app
                            // action; any other failure code only clears the list.
                            showActionDialog(jsonObject.getString("message"), ACTION_EXIT_APP);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs for every outcome, including a null result or a JSON error, so the waiting
            // dialog always closes when the task ends.
            taskDialog.dismiss();
        }
    }

}
