/*
 * Shows a monthly group summary report: picking a month in the spinner shows a progress dialog and
 * starts a ReportGroupTask for that month and year. The task builds a JSON request from the
 * agent's mobile number, ID, level, month and year, optionally encrypts it, and POSTs it over
 * HTTPS using a key store built from three bundled certificates. Back on the UI thread it decrypts
 * the reply if needed and parses it into ReportSum rows for the list. Tapping a row with a
 * positive total opens the detail screen. The task and the fragment share the progress dialog, the
 * selected spinner position and the list data.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;
import com.zaltefen.rtap.rommobile.Report.ReportSumDetail;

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
 * Fragment showing the monthly group summary report.
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener}.
 * Use the {@link ReportGroupSummaryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReportGroupSummaryFragment extends BaseFragment {

    /**
     * Argument keys that onCreate reads. newInstance sets no arguments, and the values read are
     * not stored.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach to the host activity, which must implement the interface.
     */
    public OnFragmentInteractionListener listener;

    public Spinner monthSpinner;
    public ListView reportList;
    /**
     * Parallel arrays indexed by spinner position. monthCodes and yearCodes need at least as many
     * entries as monthLabels, or onItemSelected throws ArrayIndexOutOfBoundsException for the
     * later positions.
     */
    public String[] monthLabels, monthCodes, yearCodes;
    public TextFormatter typefaces;
    /**
     * Replaced on every spinner selection. The previous dialog is dismissed first, so only the
     * newest one stays visible.
     */
    public ProgressDialog progressDialog;
    public ReportSumAdapter reportAdapter;
    /**
     * Rebuilt on each successful response. The row click listener indexes it by list position, so
     * it must stay in the same order as the adapter's items.
     */
    public ArrayList<ReportSum> reportSums;
    /**
     * Spinner index of the last selection, not a month code. It is passed unchanged to the detail
     * screen as the "sel_month" extra.
     */
    public int selectedPosition;

    /**
     * Ignores the hostname argument: it asks the platform default verifier whether the session
     * matches the host name returned by CryptoHelper.getHostName(). It is installed only in the
     * useSslConnection branch of doInBackground.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession sslSession) {

            HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper cryptoHelper = new CryptoHelper();
            return verifier.verify(cryptoHelper.getHostName(), sslSession);
        }
    };



    /**
     * The framework calls this no-argument constructor when it re-creates the fragment, so it must
     * stay public and empty.
     */
    public ReportGroupSummaryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.

     * @return A new instance of fragment ReportGroupSummaryFragment.
     */
    public static ReportGroupSummaryFragment newInstance() {
        // No arguments bundle is attached, so getArguments() is null in onCreate.
        ReportGroupSummaryFragment fragment = new ReportGroupSummaryFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener
        // interface.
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
        // Only runs if arguments exist, and it discards the values it reads.
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_report_group_summary, container, false);
        // Must run before any task finishes, because onPostExecute writes to reportList.
        initViews(v);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public final void initViews(View v) {
        // Created before the spinner adapter, whose getView and getDropDownView load the typeface
        // through this object each time a row is drawn.
        typefaces = new TextFormatter(getContext());
        monthSpinner = (Spinner) v.findViewById(R.id.spn_month);
        reportList = (ListView) v.findViewById(R.id.list_report);

        // Fetched once per view creation. Selections index into these arrays by spinner position.
        monthLabels = InputValidator.getMonthLabels(getContext());
        monthCodes = InputValidator.getMonthCodes();
        yearCodes = InputValidator.getYearCodes();

        // Overrides both the collapsed view and the drop-down rows so they share the same size-30
        // text, font and centring. The TextView casts hold because the framework's
        // simple_spinner_item layout is a single TextView.
        ArrayAdapter<String> monthSpnAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, monthLabels) {

            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                TextView tv = (TextView) v;
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tv.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
                tv.setTextSize(30);
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setTextSize(30);
                tv.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                return v;
            }

        };

        monthSpinner.setAdapter(monthSpnAdapter);

        // Spinner calls onItemSelected for its initial selection after layout, so the first
        // month's report loads without any user action.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Created before the task so that the task's taskDialog initializer captures this
                // dialog.
                progressDialog = new ProgressDialog(getActivity(), R.style.full_screen_dialog);
                progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                progressDialog.show();

                // Set the selected position
                selectedPosition = position;

                // A new task runs for each selection, and earlier tasks are not cancelled. The
                // argument order is mobile number without dashes, agent ID, level, month code,
                // year code; doInBackground reads args[0] to args[4] in exactly this order.
                ReportGroupTask reportGroupTask = new ReportGroupTask();
                reportGroupTask.execute(AppConfig.mobileNumber.replace("-", ""), AppConfig.agentId,
                        String.valueOf(AppConfig.agentLevel), monthCodes[position], yearCodes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Has no methods. It is used only for the type check in onAttach.
     */
    public interface OnFragmentInteractionListener {

    }

    /**
     * A non-static inner class, so it reads and writes the fragment's fields (reportList,
     * reportSums, reportAdapter, selectedPosition) and calls getContext() from its background and
     * UI-thread methods.
     */
    public class ReportGroupTask extends AsyncTask<String, Void, String> {

        public URL url;
        /**
         * The initializer runs when the task is constructed, so the task keeps the dialog that was
         * shown for its own selection. That stays true even after a later selection replaces
         * progressDialog.
         */
        private final ProgressDialog taskDialog = progressDialog;

        public ReportGroupTask() {

        }

        @Override
        public void onPreExecute() {

        }

        /**
         * Returns the raw response body on HTTP 200. It returns null on any other status or on any
         * of the checked exceptions caught below.
         */
        @Override
        public String doInBackground(String... args) {

            // Left-pads a one-digit month with zero, for example "3" becomes "03", while "12" is
            // unchanged. The change is written back into args.
            if (args[3].length() < 2)
                args[3] = "0".concat(args[3]);

            // The plain body has the form
            // {"data":{"mobile_no_a":..,"agent_id":..,"agent_level":..,"month":..,"year":..}}.
            // Values are inserted verbatim without escaping, so they must not contain quotes or
            // backslashes.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{ \"data\":");
            stringBuilder.append("{");
            stringBuilder.append("\"mobile_no_a\":");
            stringBuilder.append("\"");
            stringBuilder.append(args[0]);
            stringBuilder.append("\"");
            stringBuilder.append(",");

            stringBuilder.append("\"agent_id\":");
            stringBuilder.append("\"");
            stringBuilder.append(args[1]);
            stringBuilder.append("\"");
            stringBuilder.append(",");

            stringBuilder.append("\"agent_level\":");
            stringBuilder.append("\"");
            stringBuilder.append(args[2]);
            stringBuilder.append("\"");
            stringBuilder.append(",");

            stringBuilder.append("\"month\":");
            stringBuilder.append("\"");
            stringBuilder.append(args[3]);
            stringBuilder.append("\"");
            stringBuilder.append(",");

            stringBuilder.append("\"year\":");
            stringBuilder.append("\"");
            stringBuilder.append(args[4]);
            stringBuilder.append("\"");

            stringBuilder.append("}");
            stringBuilder.append("}");

            // Holds the plain body unless encryption replaces it. input stays null when
            // encryptPayload is false, and the write calls below then use inputBuilder instead.
            StringBuilder inputBuilder = new StringBuilder(stringBuilder.toString());
            String input = null;

            try {
                // Default endpoint. When encryptPayload is true it is overwritten with the
                // encrypted base URL plus the same path.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.reportGroupSummaryPath));
                // Create body data for payload encryption or not.
                if (AppConfig.encryptPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.reportGroupSummaryPath));
                    // Create request data
                    StringBuilder reqBodyBuilder = new StringBuilder();
                    reqBodyBuilder.append("{");
                    reqBodyBuilder.append("\"mobile_no_a\":");
                    reqBodyBuilder.append("\"");
                    reqBodyBuilder.append(args[0]);
                    reqBodyBuilder.append("\"");
                    reqBodyBuilder.append(",");

                    reqBodyBuilder.append("\"agent_id\":");
                    reqBodyBuilder.append("\"");
                    reqBodyBuilder.append(args[1]);
                    reqBodyBuilder.append("\"");
                    reqBodyBuilder.append(",");

                    reqBodyBuilder.append("\"agent_level\":");
                    reqBodyBuilder.append("\"");
                    reqBodyBuilder.append(args[2]);
                    reqBodyBuilder.append("\"");
                    reqBodyBuilder.append(",");

                    reqBodyBuilder.append("\"month\":");
                    reqBodyBuilder.append("\"");
                    reqBodyBuilder.append(args[3]);
                    reqBodyBuilder.append("\"");
                    reqBodyBuilder.append(",");

                    reqBodyBuilder.append("\"year\":");
                    reqBodyBuilder.append("\"");
                    reqBodyBuilder.append(args[4]);
                    reqBodyBuilder.append("\"");

                    reqBodyBuilder.append("}");

                    // Encrypt body
                    String in = reqBodyBuilder.toString();
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String encrypted = cryptoHelper.encrypt(in);

                    // Create body
                    inputBuilder = new StringBuilder();
                    inputBuilder.append("{");
                    inputBuilder.append("\"input\":");
                    inputBuilder.append("\"");
                    inputBuilder.append(encrypted);
                    inputBuilder.append("\"");
                    inputBuilder.append("}");

                    input = inputBuilder.toString();
                }

                // Certificates and the SSL context are rebuilt on every request.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream root = null;
                InputStream intermediate = null;
                HttpsURLConnection urlConnection = null;
                try {
                    // Loads three certificate assets. If any is missing, the IOException is caught
                    // below and the task returns null.
                    caInput = new BufferedInputStream(getContext().getAssets().open("rom_production.cer"));
                    Certificate ca = cf.generateCertificate(caInput);

                    root = new BufferedInputStream(getContext().getAssets().open("root.cer"));
                    Certificate caRoot = cf.generateCertificate(root);

                    intermediate = new BufferedInputStream(getContext().getAssets().open("intermediate.cer"));
                    Certificate caIntermediate = cf.generateCertificate(intermediate);

                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // Loading with null stream and password creates an empty store, which is then
                    // filled with the three certificate entries.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("testCert", ca);
                    keyStore.setCertificateEntry("rootCert", caRoot);
                    keyStore.setCertificateEntry("intermediateCert", caIntermediate);

                    // Create key manager
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                    // The store holds only certificates and no private keys, so these key managers
                    // have no client key to offer.
                    kmf.init(keyStore, null);
                    KeyManager[] km = kmf.getKeyManagers();

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    // Trust managers built from the three certificates. They take effect only when
                    // useSslSocketFactory installs this context's socket factory.
                    tmf.init(keyStore);

                    // Create an SSLContext that uses our TrustManager
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(km, tmf.getTrustManagers(), null);

                    // Tell the URLConnection to use a SocketFactory from our SSLContext

                    if (AppConfig.useSslConnection) {
                        urlConnection = (HttpsURLConnection) url.openConnection();

                        if (AppConfig.useSslSocketFactory)
                            urlConnection.setSSLSocketFactory(context.getSocketFactory());

                        urlConnection.setHostnameVerifier(hostnameVerifier);

                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        // AppConfig.accessToken must be non-null, because String.concat throws
                        // NullPointerException on null.
                        urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                        if (AppConfig.useSslSocketFactory)
                            urlConnection.setSSLSocketFactory(context.getSocketFactory());

                        urlConnection.connect();

                        OutputStream outputStream = urlConnection.getOutputStream();
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                        // Newlines are stripped before writing. With encryptPayload true, input is
                        // non-null because it was set under the same condition above.
                        outputStreamWriter.write(AppConfig.encryptPayload ? input.replace("\n", "") : inputBuilder.toString().replace("\n", ""));
                        outputStreamWriter.flush();
                        outputStreamWriter.close();

                        // Only 200 returns a body. Other codes are logged and fall through to
                        // return null, and the finally block still disconnects.
                        int responseCode = urlConnection.getResponseCode();
                        StringBuilder responseBuilder = new StringBuilder();

                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            String line;

                            InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            // Each line is appended with "\n", so the result ends in a newline,
                            // which JSONObject parsing tolerates.
                            while ((line = bufferedReader.readLine())!= null) {
                                responseBuilder.append(line + "\n");
                            }
                            bufferedReader.close();

                            return responseBuilder.toString();

                        } else {
                            Log.e("GET-REPORT-GROUP", urlConnection.getResponseMessage());

                        }

                    } else {
                        urlConnection = (HttpsURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                        if (AppConfig.useSslSocketFactory)
                            urlConnection.setSSLSocketFactory(context.getSocketFactory());

                        urlConnection.connect();

                        OutputStream outputStream = urlConnection.getOutputStream();
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                        outputStreamWriter.write(AppConfig.encryptPayload ? input.replace("\n", "") : inputBuilder.toString().replace("\n", ""));
                        outputStreamWriter.flush();
                        outputStreamWriter.close();

                        int responseCode = urlConnection.getResponseCode();
                        StringBuilder responseBuilder = new StringBuilder();

                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            String line;

                            InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            while ((line = bufferedReader.readLine()) != null) {
                                responseBuilder.append(line + "\n");
                            }
                            bufferedReader.close();

                            return responseBuilder.toString();

                        } else {
                            Log.e("GET-REPORT-GROUP", urlConnection.getResponseMessage());

                        }

                    }

                } finally {
                    // Runs on every exit path, including the early returns, closing the connection
                    // and all three certificate streams.
                    if (urlConnection != null) urlConnection.disconnect();
                    if (caInput != null) caInput.close();
                    if (root != null) root.close();
                    if (intermediate != null) intermediate.close();

                }

            } catch (MalformedURLException mue) {
                // Each caught exception only prints its stack trace. Execution then reaches return
                // null, and onPostExecute skips parsing.
                mue.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (CertificateException ce) {
                ce.printStackTrace();
            } catch (NoSuchAlgorithmException nae) {
                nae.printStackTrace();
            } catch (UnrecoverableKeyException uke) {
                uke.printStackTrace();
            } catch (KeyStoreException kse) {
                kse.printStackTrace();
            } catch (KeyManagementException kme) {
                kme.printStackTrace();
            }

            return null;

        }

        /**
         * Runs on the UI thread, so it can update reportList directly.
         */
        @Override
        public void onPostExecute(String json) {
            JSONObject data = null;

            // A null result skips parsing and goes straight to dismissing the dialog, leaving the
            // current list unchanged.
            if (json != null) {
                try {
                    // Parsed first in any case. With encryptPayload, the "output" string is
                    // decrypted and re-parsed, replacing data.
                    data = new JSONObject(json);

                    if (AppConfig.encryptPayload) {
                        String in = new JSONObject(json).getString("output");
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        String decrypted = cryptoHelper.decrypt(in);
                        data = new JSONObject(decrypted);
                    }

                    // Compares "success" without regard to case. Missing keys throw JSONException,
                    // which is caught below and leaves the list unchanged.
                    if (data.getString("status").equalsIgnoreCase("success")) {
                        JSONArray reportSumObject = data.getJSONArray("reportsum");
                        ReportSum reportSum;
                        reportSums = new ArrayList<ReportSum>();

                        // Every field is read as a string. month and year go through
                        // Integer.valueOf, so a non-numeric value throws NumberFormatException,
                        // which the JSONException handler does not catch.
                        for (int i = 0; i < reportSumObject.length(); i++) {
                            JSONObject _obj = reportSumObject.getJSONObject(i);
                            String transCode = _obj.getString("transcode");
                            String transName = _obj.getString("transname");
                            String totalTrans = _obj.getString("totaltrans");
                            String totalAmount = _obj.getString("totalamount");
                            String totalCommission = _obj.getString("totalcommission");
                            String month = _obj.getString("month");
                            String year = _obj.getString("year");

                            reportSum = new ReportSum(transCode, transName, totalTrans, totalAmount, totalCommission, Integer.valueOf(month), Integer.valueOf(year));
                            reportSums.add(reportSum);

                        }

                        // The adapter and click listener are replaced on every successful
                        // response, so they always refer to the newest reportSums.
                        reportAdapter = new ReportSumAdapter(getContext(), reportSums);
                        reportList.setAdapter(reportAdapter);
                        reportList.setDivider(null);

                        // set list item click listener
                        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Only rows whose total amount parses to more than zero open
                                // details. For example, "0" or "0.00" does nothing and "150.50"
                                // opens the screen; a non-numeric amount throws.
                                if (Double.valueOf(reportSums.get(position).getTotalAmount()) > 0) {

                                    Intent intent = new Intent(getContext(), ReportSumDetail.class);
                                    // Passes the spinner index, not the month code, together with
                                    // the row's transcode.
                                    intent.putExtra("sel_month", selectedPosition);
                                    intent.putExtra("transcode", ((ReportSum) reportAdapter.getItem(position)).getTransCode());
                                    startActivity(intent);

                                }
                            }
                        });

                    } else {
                        // On a non-success status the list is emptied.
                        reportAdapter = null;
                        reportList.setAdapter(null);

                        // Read the response code
                        String responseCode = data.getString("response_code");
                        // Only the response code BTWS137, with the fragment still attached, shows
                        // the server message with the exit-app action. The cast requires the host
                        // activity to be a MasterActivity.
                        if (getActivity() != null && responseCode.equalsIgnoreCase("BTWS137")) {
                            ((MasterActivity) getActivity()).showActionDialog(data.getString("message"), MasterActivity.ACTION_EXIT_APP);

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }

            // Reached after success, non-success, a null result or a caught JSONException, so the
            // dialog captured by this task closes in each of those cases.
            taskDialog.dismiss();

        }
    }
}
