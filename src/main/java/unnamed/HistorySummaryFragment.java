/*
 * Shows a summary of the agent's transaction history grouped by transaction type, fetched from the
 * server when the view is created and again on each resume. initViews shows a progress dialog and
 * starts HistoryFetchTask, which builds a JSON request (optionally encrypted through
 * CryptoHelper), posts it over HTTPS with a TLS context built from three bundled certificates, and
 * returns the raw response text. onPostExecute parses that text into parallel lists of headers and
 * detail lists, binds the headers to the list view, and dismisses the dialog. Tapping a header
 * with a positive total opens HistoryList with that header and its matching detail list.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.History.HistoryList;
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

/**
 * The fragment's host activity must implement OnFragmentInteractionListener, and on a failed
 * session the host is also cast to MasterActivity to show an exit dialog.
 */
public class HistorySummaryFragment extends BaseFragment {
    /**
     * Set in onAttach from the host context, so it is non-null for as long as the fragment stays
     * attached.
     */
    public HistorySummaryFragment.OnFragmentInteractionListener mListener;
    public TextFormatter textFormatter;
    public ProgressDialog progressDialog;

    public ListView listView;
    public HistoryAdapter adapter;
    /**
     * Rebuilt on each successful response; index i here lines up with index i in detailLists,
     * which the item click handler relies on.
     */
    public ArrayList<HistoryHeader> headers;
    /**
     * Holds one CategoryList per header, filled in the same loop pass as its header so both lists
     * always have the same length.
     */
    public ArrayList<CategoryList> detailLists;

    /**
     * Attaches an empty argument bundle, so getArguments() returns a bundle rather than null.
     */
    public static HistorySummaryFragment newInstance() {
        HistorySummaryFragment fragment = new HistorySummaryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Throws at attach time when the host does not implement the listener, so a wrong host fails
     * at once instead of later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_history_summary, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called from onCreateView, so the first fetch starts while the view is being built, before
     * onResume starts its own fetch.
     */
    public final void initViews(View v) {
        textFormatter = new TextFormatter(getActivity());

        // Header
        TextView headerText = (TextView) v.findViewById(R.id.tv_header);
        headerText.setTypeface(textFormatter.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        listView = (ListView) v.findViewById(R.id.list_history);



        // Dismissed in onPostExecute whatever the outcome, including a null result from a failed
        // request.
        progressDialog = new ProgressDialog(getActivity(), R.style.full_screen_dialog);
        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        progressDialog.show();

        HistorySummaryFragment.HistoryFetchTask historyFetchTask = new HistorySummaryFragment.HistoryFetchTask();
        // Parameters are passed in the order agent id, mobile number, agent level, matching
        // params[0..2] in doInBackground; dashes are stripped from the number, so "12-34" is sent
        // as "1234".
        historyFetchTask.execute(AppConfig.agentId, AppConfig.mobileNumber.replace("-", ""), String.valueOf(AppConfig.agentLevel));
    }

    /**
     * Starts a new fetch each time the fragment resumes, so the list is refreshed after returning
     * from HistoryList; it does not show the progress dialog itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reload
        HistorySummaryFragment.HistoryFetchTask historyFetchTask = new HistorySummaryFragment.HistoryFetchTask();
        historyFetchTask.execute(AppConfig.agentId, AppConfig.mobileNumber.replace("-", ""), String.valueOf(AppConfig.agentLevel));
    }

    /**
     * Runs the request off the main thread and hands the response body, or null on any failure, to
     * onPostExecute on the main thread.
     */
    public class HistoryFetchTask extends AsyncTask<String, Void, String> {
        public URL url;

        @Override
        public void onPreExecute() {

        }

        /**
         * Returns the response body with each line followed by "\n" when the server answers HTTP
         * 200; returns null on any other status or on any caught exception.
         */
        @Override
        public String doInBackground(String... params) {

            // Plain request body that wraps the three values in a "data" object; it is replaced
            // below when encryption is on.
            String data = "{ \"data\":{" +
                    "\"agentid\":\""+ params[0] +"\"," +
                    "\"mobile_a\":\""+ params[1] +"\"," +
                    "\"agent_level\":\""+ params[2] +"\"}}";

            HttpsURLConnection urlConnection = null;
            try{
                url = new URL(AppConstants.baseUrl.concat(AppConstants.historySummaryPath));
                // With encryption on, the three fields are sent without the "data" wrapper,
                // encrypted as one string, and posted as {"input":"<ciphertext>"} to the encrypted
                // base URL.
                if(AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.historySummaryPath));
                    String normalData = "{" +
                            "\"agentid\":\""+ params[0] +"\"," +
                            "\"mobile_a\":\""+ params[1] +"\"," +
                            "\"agent_level\":\""+ params[2] +"\"}";
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String encryptedData = cryptoHelper.encrypt(normalData);
                    data = "{\"input\":\""+ encryptedData +"\"}";
                }else{
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.historySummaryPath));
                }


                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream testCertInput = null;
                InputStream rootCertInput = null;
                InputStream intermediateCertInput = null;
                Certificate testCert;
                Certificate rootCert;
                Certificate intermediateCert;
                // The finally block closes whichever certificate streams were opened, even if a
                // later asset is missing or fails to parse.
                try {
                    // Production Certificate
                    testCertInput = new BufferedInputStream(getContext().getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(testCertInput);

                    rootCertInput = new BufferedInputStream(getContext().getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(rootCertInput);

                    intermediateCertInput = new BufferedInputStream(getContext().getAssets().open("intermediate.cer"));
                    intermediateCert = cf.generateCertificate(intermediateCertInput);

                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                } finally {
                    if (testCertInput != null) testCertInput.close();
                    if (rootCertInput != null) rootCertInput.close();
                    if (intermediateCertInput != null) intermediateCertInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory keystore, which then holds only the
                // three bundled certificates.
                keyStore.load(null, null);

                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                // A trust manager built from this keystore accepts only server chains that lead to
                // one of the three certificates added above.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                SSLContext sc = SSLContext.getInstance("TLS");


                // The context is only used when certificatePinningEnabled is set; otherwise the
                // connection keeps its default socket factory.
                sc.init(keyManagers, tmf.getTrustManagers(), null);

                // Both branches send the same request; only this one installs the custom
                // hostnameVerifier.
                if(AppConfig.hostnameCheckEnabled) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.certificatePinningEnabled) {
                        urlConnection.setSSLSocketFactory(sc.getSocketFactory());
                    }


                    urlConnection.setHostnameVerifier(hostnameVerifier);

                    urlConnection.setDoOutput(true);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // AppConfig.accessToken must be set before the task runs, since concat on a
                    // null token throws a NullPointerException that is not caught here.
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.certificatePinningEnabled) {
                        urlConnection.setSSLSocketFactory(sc.getSocketFactory());
                    }

                    // All request properties and the socket factory must be set before connect(),
                    // because they cannot be changed once the connection is open.
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are removed so the body is sent as one line.
                    writer.write(data.replace("\n", ""));
                    writer.flush();
                    writer.close();

                    StringBuilder result = new StringBuilder();

                    // Only a 200 status is treated as success; any other code returns null, which
                    // onPostExecute treats as "nothing to show".
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader streamReader = new BufferedReader(isr);
                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            result.append(inputStr + "\n");

                        streamReader.close();

                        return result.toString();
                    } else {
                        Log.e("GET-HISTORY-GROUP", urlConnection.getResponseMessage());
                        return null;
                    }
                }else{
                    // Uses the connection's default hostname verification.
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.certificatePinningEnabled) {
                        urlConnection.setSSLSocketFactory(sc.getSocketFactory());
                    }

                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    writer.write(data.replace("\n", ""));
                    writer.flush();
                    writer.close();

                    StringBuilder result = new StringBuilder();

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader streamReader = new BufferedReader(isr);
                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            result.append(inputStr + "\n");

                        streamReader.close();

                        return result.toString();
                    } else {
                        Log.e("GET-HISTORY-GROUP", urlConnection.getResponseMessage());
                        return null;
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }catch (CertificateException ce){
                ce.printStackTrace();
            }catch (NoSuchAlgorithmException algoex){
                algoex.printStackTrace();
            }catch (UnrecoverableKeyException unkec){
                unkec.printStackTrace();
            }catch (KeyStoreException keyex){
                keyex.printStackTrace();
            }catch (KeyManagementException keyex){
                keyex.printStackTrace();
            } finally {
                // Runs on every exit path, including the returns inside the try, so the connection
                // is always released.
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Reached only when one of the caught exceptions was thrown.
            return null;
        }

        /**
         * Runs on the main thread, so it may touch listView and the progress dialog directly.
         */
        @Override
        public void onPostExecute(String result) {
            JSONObject json = null;



            // A null result skips parsing, leaving any earlier list on screen, and only dismisses
            // the dialog.
            if(result != null){
                try{
                    json = new JSONObject(result);
                    // With encryption on, the outer JSON only carries an "output" field; the
                    // decrypted text is parsed again and replaces json.
                    if(AppConfig.encryptionEnabled) {
                        String output = new JSONObject(result).getString("output");
                        // Decrypt
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        String normalData = cryptoHelper.decrypt(output);
                        json = new JSONObject(normalData);
                    }



                    String status = json.getString("status");
                    // The status comparison ignores case, so "SUCCESS" and "success" are handled
                    // the same way.
                    if(status.equalsIgnoreCase("success")){
                        JSONArray jHistoryArray = json.getJSONArray("history");

                        JSONObject jHistory;
                        String transcode, transname, totalamount, totalcommission;
                        HistoryHeader head;
                        CategoryList detail;
                        headers = new ArrayList<>();
                        detailLists = new ArrayList<>();
                        // Each history entry yields one header and one detail list. A missing key
                        // throws JSONException, which aborts the whole parse, so no partial list
                        // is bound.
                        for(int i=0; i < jHistoryArray.length(); i++){
                            jHistory = jHistoryArray.getJSONObject(i);

                            transcode = jHistory.getString("transcode");
                            transname = jHistory.getString("transname");
                            totalamount = jHistory.getString("totalamount");
                            totalcommission = jHistory.getString("totalcommission");

                            head = new HistoryHeader(transcode, transname, "0", totalamount, totalcommission, 2, 1);
                            headers.add(head);

                            // An empty "detail" array still adds an empty CategoryList, which
                            // keeps the indexes aligned with headers.
                            JSONArray jHistoryListArray = jHistory.getJSONArray("detail");

                            JSONObject jHistoryList;
                            String transdate, transid, mobileb, amount, channel, transstatus, is_reverse;
                            detail = new CategoryList();
                            for(int j=0; j < jHistoryListArray.length(); j++){
                                jHistoryList = jHistoryListArray.getJSONObject(j);

                                transdate = jHistoryList.getString("transdate");
                                transid = jHistoryList.getString("transid");
                                mobileb = jHistoryList.getString("mobile_b");
                                amount = jHistoryList.getString("amount");
                                channel = jHistoryList.getString("channel");
                                transstatus = jHistoryList.getString("transstatus");
                                is_reverse = jHistoryList.getString("is_reverse");

                                detail.add(new HistoryItem(transdate, transid, mobileb, amount, channel, transstatus, is_reverse));
                            }

                            detailLists.add(detail);
                        }

                        // The adapter only gets the headers; the detail lists are read only by the
                        // click handler below.
                        adapter = new HistoryAdapter(getContext(), headers);
                        listView.setAdapter(adapter);
                        listView.setDivider(null);

                        // position indexes both headers and detailLists, so the two lists must
                        // stay the same size and in the same order.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                                // Check if amount > 0
                                double totalamount = Double.valueOf(headers.get(position).getTotalAmount());

                                // Only positive totals open the detail screen: "0.00" parses to 0
                                // and the tap is ignored, while "150.50" opens HistoryList. A
                                // non-numeric total throws NumberFormatException here.
                                if(totalamount > 0){
                                    Intent i = new Intent(getActivity(), HistoryList.class);
                                    i.putExtra("history_head", headers.get(position));
                                    i.putExtra("history_list", detailLists.get(position));
                                    startActivity(i);
                                }
                            }
                        });
                    }else{
                        // Clears the list on a non-success status so stale rows from an earlier
                        // load are not shown.
                        adapter = null;
                        listView.setAdapter(adapter);

                        String responseCode = json.getString("response_code");
                        // Only this response code shows the server's message in a dialog that
                        // exits the app. The getActivity() check avoids the cast when the fragment
                        // is detached.
                        if(getActivity() != null && responseCode.equalsIgnoreCase("BTWS137")){
                            String msg = json.getString("message");
                            ((MasterActivity) getActivity()).showActionDialog(msg, MasterActivity.ACTION_EXIT_APP);
                        }
                    }
                }catch (JSONException je){
                    je.printStackTrace();
                }
            }

            // Reached after both success and failure, and after a caught JSONException.
            progressDialog.dismiss();
        }
    }

    /**
     * Checks the TLS session against the host name from CryptoHelper.getHostName() instead of the
     * hostname argument, using the platform's default verifier.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {

            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper c = new CryptoHelper();
            return hv.verify(c.getHostName(), session);


        }
    };

    /**
     * Declares no methods; onAttach only uses it to check the host type.
     */
    public interface OnFragmentInteractionListener {

    }
}
