/*
 * Loads the news and notification list for the current mobile number over HTTPS and shows it in a
 * ListView. onCreateView inflates the layout, shows a progress dialog and starts
 * NotificationFetchTask with the number. doInBackground builds a JSON body, which is optionally
 * encrypted by CryptoHelper, and an SSLContext from three bundled certificates. It then POSTs the
 * body and returns the response text, or null. onPostExecute parses that text into newsRows, binds
 * the adapter and click handler, and dismisses the dialog. newsRows and progressDialog are the
 * state shared between the UI thread callbacks and the task.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.Notification.NotificationDetail;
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

/**
 * Activities containing this fragment must implement the
 * {@link NotificationListFragment.OnFragmentInteractionListener} interface.
 */
public class NotificationListFragment extends BaseFragment {

    /**
     * Set in onAttach; the interface declares no methods, so holding it only forces the host
     * activity to have that type.
     */
    public OnFragmentInteractionListener listener;
    public ListView newsListView;
    public TextFormatter fontLoader;
    /**
     * One row per news item with six columns in this order: thumbimage, title, newsurl, id,
     * isread, downloadlink. onPostExecute fills it, and the click listener reads it by list
     * position.
     */
    public String[][] newsRows;
    /**
     * Created and shown in onCreateView, and dismissed at the end of onPostExecute whether or not
     * the response was usable.
     */
    public ProgressDialog progressDialog;

    public NotificationListFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment NotificationListFragment.
     */
    public static NotificationListFragment newInstance() {
        // The arguments bundle is empty, so getArguments() returns a non-null bundle with no keys.
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked on attach, before onCreateView runs; a host without the interface
        // fails at once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_notification_list, container, false);

        // init
        fontLoader = new TextFormatter(getActivity());
        // The list stays empty until the fetch task succeeds and sets an adapter.
        newsListView = (ListView) view.findViewById(R.id.list_news);
        TextView tv_load_more = (TextView) view.findViewById(R.id.tv_load_more);
        // The typeface comes from TextFormatter, keyed by a string resource id.
        tv_load_more.setTypeface(fontLoader.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Wrapping the text in <u> tags makes Html.fromHtml render it underlined; the view is then
        // hidden on the next line.
        tv_load_more.setText(Html.fromHtml("<u>" + getResources().getString(R.string.more_package_no_next) + "</u>"));
        tv_load_more.setVisibility(View.GONE);

        // progress
        progressDialog = new ProgressDialog(getActivity(), R.style.full_screen_dialog);
        // The wait message is a fixed literal here, not a string resource.
        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        // The dialog is shown before the task starts so it covers the whole request; only
        // onPostExecute dismisses it.
        progressDialog.show();

        // Dashes are stripped before the number becomes params[0], e.g. "12-34" becomes "1234".
        new NotificationFetchTask().execute(AppConfig.mobileNumber.replace("-", ""));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Must be implemented by the activity hosting this fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * The hostname argument is not used; the default verifier matches the session against the name
     * returned by CryptoHelper.getHostName().
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), session);
        }
    };

    /**
     * Takes one parameter, the digits-only mobile number, and returns the raw response body, or
     * null on any failure.
     */
    public class NotificationFetchTask extends AsyncTask<String, Void , String> {
        /**
         * Reassigned inside doInBackground; its last value is the URL that was actually requested.
         */
        public URL url;


        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            // This is the plain body shape, {"data":{"mobile_no":"..."}}, with the number inserted
            // as is. The encrypted branch below replaces it.
            String jsonString = "{ \"data\":{\"mobile_no\":\""+ params[0] +"\"}}";
            HttpsURLConnection urlConnection = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.notificationListPath));
                // With encryption on, the endpoint base changes and the body loses its "data"
                // wrapper. The encrypted inner JSON is then sent as {"input":"<ciphertext>"}.
                if(AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.notificationListPath));
                    String plainBody = "{\"mobile_no\":\"" + params[0] + "\"}";
                    String encKey = new CryptoHelper().encrypt(plainBody);
                    jsonString = new StringBuilder().append("{\"")
                            .append("input")
                            .append("\":\"")
                            .append(encKey)
                            .append("\"}")
                            .toString();
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.notificationListPath));
                }

                // Load the bundled certificates to pin the server chain
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The streams start as null so the finally block closes only those that opened. If
                // one asset fails to open, the exception goes to the outer catches and no request
                // is made.
                InputStream caInput_prod = null;
                InputStream caInput_root = null;
                InputStream caInput_inter = null;
                Certificate testCert = null;
                Certificate rootCert = null;
                Certificate interCert = null;
                try {
                    caInput_prod = new BufferedInputStream(getContext().getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(caInput_prod);
                    caInput_root = new BufferedInputStream(getContext().getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(caInput_root);
                    caInput_inter = new BufferedInputStream(getContext().getAssets().open("intermediate.cer"));
                    interCert = cf.generateCertificate(caInput_inter);
                    // Logs the subject name of the first bundled certificate to standard output.
                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                } finally {
                    if (caInput_prod != null) caInput_prod.close();
                    if (caInput_root != null) caInput_root.close();
                    if (caInput_inter != null) caInput_inter.close();
                }

                // load(null, null) creates an empty in-memory keystore, which then receives the
                // three certificates under separate aliases.
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", interCert);

                // The key manager factory is built from the same certificate-only keystore with a
                // null password.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Trust managers built from this keystore accept only server chains that lead to
                // one of the three bundled certificates, and only on connections using sslContext.
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // A null SecureRandom makes the context use the platform default source.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // The two branches send the same request; only this one installs hostnameVerifier.
                // In both, sslContext is applied only when useClientCertificate is set, and
                // otherwise the default socket factory is used.
                if(AppConfig.useAlternateRequest) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.useClientCertificate) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // The bearer token is read from AppConfig at request time, so it must be set
                    // before the fragment's view is created.
                    urlConnection.setRequestProperty(
                            "Authorization",
                            "Bearer ".concat(AppConfig.accessToken)
                    );
                    if (AppConfig.useClientCertificate) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    // connect() runs before getOutputStream(). The body is written as UTF-8 with
                    // every newline removed.
                    urlConnection.connect();

                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    outputStreamWriter.write(jsonString.replace("\n", ""));
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    StringBuilder stringBuilderResult = new StringBuilder();
                    // Only HTTP 200 is read. Each line gets "\n" appended, so a non-empty result
                    // always ends with a newline. Any other status logs the reason phrase and
                    // yields null.
                    if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        final InputStreamReader streamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(streamReader);
                        String response = null;
                        while ((response = bufferedReader.readLine()) != null) {
                            stringBuilderResult.append(response + "\n");
                        }
                        bufferedReader.close();
                        return stringBuilderResult.toString();
                    } else {
                        Log.e("GET-HISTORY-GROUP", urlConnection.getResponseMessage());
                        return null;
                    }
                }else {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty(
                            "Authorization",
                            "Bearer ".concat(AppConfig.accessToken)
                    );
                    if (AppConfig.useClientCertificate) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.connect();

                    OutputStream outputStream = urlConnection.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    outputStreamWriter.write(jsonString.replace("\n", ""));
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    StringBuilder stringBuilderResult = new StringBuilder();
                    if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        final InputStreamReader streamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(streamReader);
                        String response = null;
                        while ((response = bufferedReader.readLine()) != null) {
                            stringBuilderResult.append(response + "\n");
                        }
                        bufferedReader.close();
                        return stringBuilderResult.toString();
                    } else {
                        Log.e("GET-HISTORY-GROUP", urlConnection.getResponseMessage());
                        return null;
                    }
                }
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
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
                // Runs after the early returns too, so the connection is released on every path
                // that opened it.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            // A null result skips parsing, but the dialog is still dismissed below.
            if(s != null) {

                try {
                    JSONObject jsonObject = new JSONObject(s);

                    // The body is parsed as plain JSON first even when encryption is on. With
                    // encryption, the decrypted "output" field then replaces it, so a body that is
                    // not JSON ends in the JSONException catch.
                    if (AppConfig.encryptionEnabled) {
                        JSONObject jsonObjectEnc = new JSONObject(s);
                        String encryptedOutput = jsonObjectEnc.getString("output");
                        String encKey = new CryptoHelper().decrypt(encryptedOutput);
                        jsonObject = new JSONObject(encKey);
                    }

                    // getString throws if "status" is missing; the catch below only prints it,
                    // leaving the list empty.
                    String status = jsonObject.getString("status");


                    if(status.equalsIgnoreCase("success")) {
                        JSONArray jsonArrayNews = jsonObject.getJSONArray("news");
                        // The row count is the array length, with a fixed six columns to match the
                        // assignments below.
                        newsRows = new String[jsonArrayNews.length()][6];
                        int unreadCount = 0;
                        for(int i=0; i<newsRows.length; i++) {
                            JSONObject jsonObjectNews = jsonArrayNews.getJSONObject(i);
                            newsRows[i][0] = jsonObjectNews.getString("thumbimage");
                            newsRows[i][1] = jsonObjectNews.getString("title");
                            newsRows[i][2] = jsonObjectNews.getString("newsurl");
                            newsRows[i][3] = jsonObjectNews.getString("id");
                            newsRows[i][4] = jsonObjectNews.getString("isread");
                            newsRows[i][5] = jsonObjectNews.getString("downloadlink");
                            // Only the exact string "0" counts as unread. For isread values "0",
                            // "1", "0" the count is 2.
                            if (newsRows[i][4].equals("0")) {
                                unreadCount++;
                            }
                        }

                        // Published through the shared AppConfig so other screens can read the
                        // unread total.
                        AppConfig.unreadCount = unreadCount;
                        final NewsAdapter adapter = new NewsAdapter(NotificationListFragment.this.getActivity(), newsRows);
                        newsListView.setAdapter(adapter);
                        // A null divider removes the separator lines between rows.
                        newsListView.setDivider(null);

                        // The listener indexes newsRows by position, which assumes the adapter
                        // shows rows in array order.
                        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // The detail screen gets the item's url, download link, id and
                                // read flag as string extras.
                                Intent intent = new Intent(NotificationListFragment.this.getActivity(), NotificationDetail.class);
                                intent.putExtra("url", newsRows[i][2]);
                                intent.putExtra("download", newsRows[i][5]);
                                intent.putExtra("news_id", newsRows[i][3]);
                                intent.putExtra("isread", newsRows[i][4]);
                                startActivity(intent);
                            }
                        });
                    } else if (getActivity() != null && jsonObject.getString("response_code").equalsIgnoreCase("BTWS137")) {
                        // Reached only when status is not success, the fragment is still attached
                        // and response_code matches that one code. The server's message is then
                        // shown in an exit-app dialog on the host activity, and any other failure
                        // shows nothing.
                        String message = jsonObject.getString("message");
                        ((MasterActivity)getActivity()).showActionDialog(message, MasterActivity.ACTION_EXIT_APP);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Every completion path reaches this line, including null results and JSON errors.
            progressDialog.dismiss();
        }
    }
}
