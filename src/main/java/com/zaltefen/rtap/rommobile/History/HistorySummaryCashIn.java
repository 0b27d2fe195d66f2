/*
 * Fetches an agent's cash-in history summary from the server and shows it as a list of groups.
 * loadHistory reads the agent id, the mobile number without dashes and the agent level from
 * AppConfig, shows a progress dialog, and starts FetchHistoryTask with those three strings in that
 * order. The task's background step builds a JSON body, wrapped as an encrypted input field when
 * AppConfig.encryptedMode is set, and POSTs it over HTTPS with a bearer token and a TLS context
 * built from three bundled certificate assets; it returns the raw response text or null.
 * onPostExecute parses that text on the UI thread, fills summaries and transactionDetails at
 * matching indexes, binds the adapter, and opens HistoryList when a row with a positive total is
 * tapped.
 */
package com.zaltefen.rtap.rommobile.History;

import android.app.ProgressDialog;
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
import unnamed.CategoryList;
import unnamed.CryptoHelper;
import unnamed.HistoryAdapter;
import unnamed.HistoryHeader;
import unnamed.HistoryItem;
import unnamed.TextFormatter;

public class HistorySummaryCashIn extends MasterActivity {
    public TextFormatter typefaceHelper;
    public ListView historyList;
    /**
     * One header per history group, in response order; index i here lines up with index i in
     * transactionDetails, which the item click handler relies on.
     */
    public ArrayList<HistoryHeader> summaries;
    /**
     * Detail rows for each group, rebuilt together with summaries on every successful response so
     * both lists keep the same length.
     */
    public ArrayList<CategoryList> transactionDetails;
    public HistoryAdapter adapter;

    /**
     * Created and shown by loadHistory and dismissed at the end of onPostExecute, after a null
     * result, a failed status, a JSON parse error or a success alike.
     */
    public ProgressDialog progressDialog;

    /* Verifies the session against the expected server host instead of the requested one. */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The hostname argument is not used, so every connection given this verifier is
            // checked against the same CryptoHelper host whatever URL it opened; only the useTls
            // request path installs it.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(new CryptoHelper().getHostName(), session);
        }
    };

    /**
     * Must run after setContentView, because it looks up tv_header and list_history in the current
     * layout; historyList has to be set before the task finishes, since onPostExecute writes to
     * it.
     */
    public final void loadHistory() {
        typefaceHelper = new TextFormatter(this);

        TextView tvHeader = (TextView) findViewById(R.id.tv_header);
        tvHeader.setTypeface(typefaceHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        historyList = (ListView) findViewById(R.id.list_history);

        /* Loading */
        progressDialog = new ProgressDialog(HistorySummaryCashIn.this, R.style.full_screen_dialog);
        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        progressDialog.show();

        // The order matters: doInBackground reads args[0] as agentid, args[1] as mobile_a and
        // args[2] as agent_level. A mobile stored as 081-234-5678 is sent as 0812345678.
        String[] keys = new String[3];
        keys[0] = AppConfig.agentId;
        keys[1] = AppConfig.mobileNumber.replace("-", "");
        keys[2] = String.valueOf(AppConfig.agentLevel);

        new FetchHistoryTask().execute(keys);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before loadHistory so that its findViewById calls find the header and
        // list views.
        setContentView(R.layout.activity_history_summary);

        setActionBarTitle(R.string.menu_history_cash_in);

        initActionBar();

        loadHistory();
    }

    /* Async Tasks
     * ------------------------------------------------------------------------------------------ */
    public class FetchHistoryTask extends AsyncTask<String, Void, String> {
        /**
         * Endpoint of the current request, reassigned inside doInBackground according to
         * AppConfig.encryptedMode.
         */
        public URL url;

        @Override
        public String doInBackground(String... args) {
            /* Payload. */
            String jsonParam = "{ \"data\":{\"agentid\":\"" + args[0] + "\",\"mobile_a\":\"" + args[1] + "\",\"agent_level\":\"" + args[2] + "\"}}";

            try {
                /* TLS context built from the bundled certificates. */
                SSLContext sslContext = null;

                // The plain endpoint is set first; encrypted mode then swaps to encryptedBaseUrl
                // with the same path, and plain mode assigns the same plain URL again.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.historySummaryCashInPath));
                if (AppConfig.encryptedMode) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.historySummaryCashInPath));

                    /* Payload */
                    String payload = "{\"agentid\":\"" + args[0] + "\"," +
                            "\"mobile_a\":\"" + args[1] + "\"," +
                            "\"agent_level\":\"" + args[2] + "\"}";

                    /* Encrypted Payload */
                    CryptoHelper aes = new CryptoHelper();
                    // In encrypted mode the three fields are sent without the data wrapper,
                    // encrypted as a whole by CryptoHelper and placed as the single field input;
                    // onPostExecute expects the reply to carry an encrypted output field in turn.
                    String encrypted = aes.encrypt(payload);
                    jsonParam = "{\"input\":\"" + encrypted + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.historySummaryCashInPath));
                }

                /* Get instance of the type of certificate to use by providing the type. */
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                /* Sources: Input streams created to read from the asset files. */
                InputStream isSSLCert = null,
                        isRootCert = null,
                        isIntermediateCert = null;

                // All three certificates come from app assets; a missing or unreadable asset
                // throws IOException or CertificateException, which the outer catches print, and
                // the task then returns null.
                Certificate testCert;
                try {
                    isSSLCert = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCert = certificateFactory.generateCertificate(isSSLCert);

                    isRootCert = new BufferedInputStream(getAssets().open("root.cer"));
                    Certificate rootCert = certificateFactory.generateCertificate(isRootCert);

                    isIntermediateCert = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    Certificate intermediateCert = certificateFactory.generateCertificate(isIntermediateCert);

                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());

                    /* Close input streams. */
                    isSSLCert.close();
                    isRootCert.close();
                    isIntermediateCert.close();

                    /* KeyStore of the default type holding the bundled certificates. */
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                    /* Create an empty KeyStore without a file to read from and with a null password. */
                    keyStore.load(null, null);

                    /* The aliases only identify the entries in the KeyStore. */
                    keyStore.setCertificateEntry("testCert", testCert);
                    keyStore.setCertificateEntry("rootCert", rootCert);
                    keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                    /* Creating a KeyManagerFactory instance for X509 and
                    * initializing the factory with the KeyStore we loaded with our ROM certificate. */
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                    // The store holds only certificate entries and is initialised with a null
                    // password.
                    kmf.init(keyStore, null);
                    KeyManager[] keyManagers = kmf.getKeyManagers();

                    /* Creating a TrustManagerFactory instance of the default algorithm and
                    * initializing the factory with the KeyStore we loaded with our ROM certificate. */
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Trust managers built from this store anchor trust in the three bundled
                    // certificates instead of the platform's default roots, but they take effect
                    // only when the context's socket factory is installed.
                    trustManagerFactory.init(keyStore);

                    sslContext = SSLContext.getInstance("TLS");

                    /* Initialize the SSLContext with the key and trust managers. */
                    sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);

                    // Two request paths share the same steps: with AppConfig.useTls the connection
                    // also gets the custom hostname verifier, otherwise the default verifier
                    // stays. Both install the custom socket factory only when
                    // useCustomSocketFactory is set, and both cast to HttpsURLConnection, so the
                    // configured base URLs must use https or the cast throws ClassCastException,
                    // which none of the catches below handles.
                    if (AppConfig.useTls) {
                        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                        if (AppConfig.useCustomSocketFactory) {
                            /* Get SSLSocketFactory. */
                            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                        urlConnection.setHostnameVerifier(hostnameVerifier);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");

                        // AppConfig.accessToken must be non-null here, since String.concat throws
                        // NullPointerException on a null argument.
                        urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                        if (AppConfig.useCustomSocketFactory) {
                            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        }

                        /* Connection settings. */
                        urlConnection.connect();

                        /* Get output stream. */
                        OutputStream os = urlConnection.getOutputStream();

                        /* Write the payload as UTF-8. */
                        OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);

                        /* Replace newline character if any in passed parameters, then write passed parameter through to output stream. */
                        osw.write(jsonParam.replace("\n", ""));

                        /* Flush and close the writer. */
                        osw.flush();
                        osw.close();

                        StringBuilder responseOutput = new StringBuilder();

                        /* Get HTTP response code. */
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // The response is read with the platform default charset, while the
                            // request above was written as UTF-8.
                            InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                            BufferedReader br = new BufferedReader(isr);

                            try {
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // Each line gets a trailing newline, so the returned text ends
                                    // with one; JSONObject parsing ignores the surrounding
                                    // whitespace.
                                    responseOutput.append(line + "\n");
                                }
                            } finally {
                                br.close();
                                urlConnection.disconnect();
                            }

                            /* Return result. */
                            return responseOutput.toString();
                        } else {
                            /* Return null. */
                            Log.e("GET-HISTORY-GROUP", urlConnection.getResponseMessage());
                            return null;
                        }
                    }

                    // Reached only when AppConfig.useTls is false; this path differs from the one
                    // above only in keeping the default hostname verifier.
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    /* Connection settings. */
                    conn.connect();

                    /* Get output stream. */
                    OutputStream os = conn.getOutputStream();

                    /* Write the payload as UTF-8. */
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);

                    /* Replace newline character if any in passed parameters, then write passed parameter through to output stream. */
                    osw.write(jsonParam.replace("\n", ""));

                    /* Flush and close the writer. */
                    osw.flush();
                    osw.close();

                    StringBuilder responseOutput = new StringBuilder();

                    /* Get HTTP response code. */
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(isr);

                        try {
                            String line;
                            while ((line = br.readLine()) != null) {
                                responseOutput.append(line + "\n");
                            }
                        } finally {
                            br.close();
                            conn.disconnect();
                        }

                        /* Return result. */
                        return responseOutput.toString();
                    } else {
                        /* Return null. */
                        Log.e("GET-HISTORY-GROUP", conn.getResponseMessage());
                        return null;
                    }
                } finally {
                    // Closes any certificate stream left open when parsing, key-store setup or the
                    // request threw.
                    if (isSSLCert != null) isSSLCert.close();
                    if (isRootCert != null) isRootCert.close();
                    if (isIntermediateCert != null) isIntermediateCert.close();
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
            // Every checked failure listed above is printed and turns into a null result, which
            // onPostExecute treats as nothing to show.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            JSONObject json = null;
            if (result != null) {
                try {
                    json = new JSONObject(result);

                    /* Check for encrypted mode. */
                    if (AppConfig.encryptedMode) {
                        /* Response */
                        JSONObject outputJson = new JSONObject(result);
                        String encrypted = outputJson.getString("output");

                        /* Decrypt */
                        CryptoHelper aes = new CryptoHelper();
                        String decrypted = aes.decrypt(encrypted);

                        json = new JSONObject(decrypted); // Convert String object back to JSON object.
                    }

                    /* Continue */
                    String status = json.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        JSONArray jArray = json.getJSONArray("history");

                        summaries = new ArrayList<>();
                        transactionDetails = new ArrayList<>();

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject o = jArray.getJSONObject(i);

                            String transcode = o.getString("transcode");
                            String transname = o.getString("transname");
                            String totalamount = o.getString("totalamount");
                            String totalcommission = o.getString("totalcommission");

                            // The third argument is fixed at "0" and the last two at 2 and 1 for
                            // every cash-in group.
                            HistoryHeader summary = new HistoryHeader(transcode, transname, "0", totalamount, totalcommission, 2, 1);
                            summaries.add(summary);

                            JSONArray jListArray = o.getJSONArray("detail");
                            // One CategoryList per group, filled in the order of its detail array,
                            // so transactionDetails.get(i) holds the rows behind summaries.get(i).
                            CategoryList categoryList = new CategoryList();

                            for (int j = 0; j < jListArray.length(); j++) {
                                JSONObject jo = jListArray.getJSONObject(j);
                                String transdate = jo.getString("transdate");
                                String transid = jo.getString("transid");
                                String mobile_b = jo.getString("mobile_b");
                                String amount = jo.getString("amount");
                                String channel = jo.getString("channel");
                                String transstatus = jo.getString("transstatus");
                                String isReverse = jo.getString("is_reverse");

                                HistoryItem h = new HistoryItem(transdate, transid, mobile_b, amount, channel, transstatus, isReverse);

                                categoryList.add(h);
                            }

                            transactionDetails.add(categoryList);
                        }

						/* Instantiate adapter and set it to the AdapterView. */
                        adapter = new HistoryAdapter(HistorySummaryCashIn.this, summaries);
                        historyList.setAdapter(adapter);

						/* Remove the divider. */
                        historyList.setDivider(null);

                        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                // totalamount is parsed as a double: a value such as "150.00"
                                // opens the detail screen, while "0" or a negative value does
                                // nothing; a non-numeric string throws NumberFormatException on
                                // tap.
                                double totalAmount = Double.valueOf(summaries.get(position).getTotalAmount());

                                if (totalAmount > 0) {
                                    Intent intent = new Intent(HistorySummaryCashIn.this, HistoryList.class);
                                    // Both objects travel as intent extras, so HistoryHeader and
                                    // CategoryList have to be Serializable or Parcelable for these
                                    // putExtra calls to compile.
                                    intent.putExtra("history_head", summaries.get(position));
                                    intent.putExtra("history_list", transactionDetails.get(position));
                                    startActivity(intent);
                                }
                            }
                        });


                    } else {
                        // On any non-success status the list is emptied by setting a null adapter.
                        adapter = null;
                        historyList.setAdapter(adapter);

                        String response_code = json.getString("response_code");

                        // Only response code BTWS137, compared ignoring case, shows the server
                        // message with ACTION_EXIT_APP; other codes leave just the empty list. A
                        // missing response_code throws JSONException.
                        if (response_code.equalsIgnoreCase("BTWS137")) {
                            showActionDialog(json.getString("message"), ACTION_EXIT_APP);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs after every outcome that reaches here, including null results and caught JSON
            // errors, so the dialog does not stay on screen.
            progressDialog.dismiss();
        }

        @Override
        public void onPreExecute() {}
    }
    /* ------------------------------------------------------------------------------------------ */
}
