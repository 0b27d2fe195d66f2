/*
 * Shows the profile of the agent whose id is in AppConfig.agentId. The view is inflated, every
 * label and value gets the same typeface, and a stored Base64 profile image is decoded. A progress
 * dialog is shown while ProfileAboutTask fetches the profile: it posts the id as JSON, optionally
 * encrypted, over HTTPS using certificates bundled as assets, and returns the raw body or null.
 * onPostExecute, on the main thread, decrypts if needed, then either fills the text views on a
 * success status or asks the host MasterActivity to show an action dialog. Encryption, pinning,
 * hostname checks and the token all come from shared static AppConfig fields.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

    //UI Component
    public Button closeButton;
    /**
     * These are bound in initViews and written only in onPostExecute.
     */
    public TextView fullNameText, nickNameText, addressText, birthdateText, idCardText, phoneText, contactNumberText, emailText, occupationText, contactAddressText, workAddressText;
    public TextView faxText;

    //Helper
    public TextFormatter fontHelper;

    // Fragment result listener
    public ProfileFragment.OnFragmentInteractionListener listener;

    /**
     * Created and shown in initViews, and dismissed by onPostExecute and by onDestroyView.
     */
    public ProgressDialog progressDialog;

    public ProfileFragment() {
        super();
    }

    /**
     * The argument bundle is empty; the fragment takes all its inputs from AppConfig instead.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement the listener interface, or attaching fails at once. The
     * interface declares no methods, so the check only constrains the host type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileFragment.OnFragmentInteractionListener) {
            listener = (ProfileFragment.OnFragmentInteractionListener) context;
        } else {
            // The message names the host, so a wrongly configured activity can be identified in
            // the crash.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

    }

    /**
     * attachToRoot is false because the fragment manager adds the view itself. Each call runs
     * initViews, which starts a new network request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container,
                false);
        initViews(view);
        return view;
    }

    /**
     * Dismissing here stops the dialog from outliving the fragment's view while the task is still
     * running.
     */
    @Override
    public void onDestroyView() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    public interface OnFragmentInteractionListener {
    }

    //Set view and listener
    public final void initViews(View view) {

        // Kept in a field because onPostExecute also uses it to format the phone and fax numbers.
        fontHelper = new TextFormatter(getActivity());

        // Kept local because only the image block below uses it.
        ImageView imageProfile = (ImageView) view.findViewById(R.id.img_profile);
        fullNameText = (TextView) view.findViewById(R.id.tv_fullname);
        fullNameText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        nickNameText = (TextView) view.findViewById(R.id.tv_nickname);
        nickNameText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelAddress = (TextView) view.findViewById(R.id.tv_label_address);
        labelAddress.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        addressText = (TextView) view.findViewById(R.id.tv_address);
        addressText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));


        TextView labelBirthdate = (TextView) view.findViewById(R.id.tv_label_birthdate);
        labelBirthdate.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        birthdateText = (TextView) view.findViewById(R.id.tv_birthdate);
        birthdateText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelIDcard = (TextView) view.findViewById(R.id.tv_label_idcard);
        labelIDcard.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        idCardText = (TextView) view.findViewById(R.id.tv_idcard_number);
        idCardText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelPhoneNumber = (TextView) view.findViewById(R.id.tv_label_phone_number);
        labelPhoneNumber.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        phoneText = (TextView) view.findViewById(R.id.tv_phone_number);
        phoneText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelContactNumber = (TextView) view.findViewById(R.id.tv_label_contact_number);
        labelContactNumber.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        contactNumberText = (TextView) view.findViewById(R.id.tv_contact_number);
        contactNumberText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelFaxNo = (TextView) view.findViewById(R.id.tv_label_fax_number);
        labelFaxNo.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        faxText = (TextView) view.findViewById(R.id.tv_fax_number);
        faxText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelOccupation = (TextView) view.findViewById(R.id.tv_label_occupation);
        labelOccupation.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        occupationText = (TextView) view.findViewById(R.id.tv_occupation);
        occupationText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelEmail = (TextView) view.findViewById(R.id.tv_label_email);
        labelEmail.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelContactAddress = (TextView) view.findViewById(R.id.tv_label_contact_address);
        labelContactAddress.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        contactAddressText = (TextView) view.findViewById(R.id.tv_contact_address);
        contactAddressText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView labelWorkAddress = (TextView) view.findViewById(R.id.tv_label_work_address);
        labelWorkAddress.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        workAddressText = (TextView) view.findViewById(R.id.tv_work_address);
        workAddressText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        emailText = (TextView) view.findViewById(R.id.tv_email);
        emailText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        // When no image key is configured, or nothing is stored under it, the default drawable is
        // shown. A decoding failure is printed and leaves the image as inflated. The decoded
        // bitmap is also kept in AppConfig.profileBitmap.
        try {
            if(!AppConfig.profileKey.equals("")){
                String loadB64 = PreferenceStore.getString(getActivity(), AppConfig.profileKey);
                if(!loadB64.equals("")){
                    AppConfig.profileBitmap = ImageUtil.decodeBase64(loadB64);
                    imageProfile.setImageDrawable(ImageUtil.toDrawable(getActivity(), AppConfig.profileBitmap));
                }else{
                    imageProfile.setImageResource(R.drawable.default_profile);
                }
            }else{
                imageProfile.setImageResource(R.drawable.default_profile);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        closeButton = (Button) view.findViewById(R.id.btn_close);
        closeButton.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Closing goes through the activity's back handling rather than removing the fragment
        // directly.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The dialog is shown before the task starts and is dismissed in onPostExecute, which
        // does so on every outcome, or when the view is destroyed.
        progressDialog = new ProgressDialog(getActivity(), R.style.full_screen_dialog);
        progressDialog.setMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a\u0e01\u0e33\u0e25\u0e31\u0e07\u0e17\u0e33\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23");
        progressDialog.show();

        // Must run after every text view above is bound, because onPostExecute writes to them.
        // AsyncTask.execute must be called on the main thread.
        new ProfileAboutTask().execute(AppConfig.agentId);

    }

    /**
     * Ignores the hostname argument and checks the session against the host name from
     * CryptoHelper, using the platform's default verifier for the comparison.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper cryptoHelper = new CryptoHelper();
            return hv.verify(cryptoHelper.getHostName(), session);
        }
    };

    /**
     * Runs the profile request off the main thread. doInBackground returns the response body on
     * HTTP 200 and null on any other code or caught error, and onPostExecute consumes that value.
     */
    public class ProfileAboutTask extends AsyncTask<String, Void, String> {

        /**
         * Assigned in doInBackground before the connection opens, and holds whichever endpoint the
         * encryption flag selected.
         */
        public URL url;

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(String... params) {

            // Declared outside the try so the finally block can disconnect it on every exit path.
            HttpsURLConnection urlConnection = null;

            // The plain body wraps the id in a data object. The encrypted branch replaces it with
            // an input field holding the ciphertext of {"agent_id": id}, without that wrapper. For
            // id A1 the plain body is { "data":{"agent_id":"A1"}}.
            String aboutParam = "{ \"data\":{\"agent_id\":\"" + params[0] + "\"}}";

            try {

                url = new URL(AppConstants.baseUrl.concat(AppConstants.agentProfilePath));

                // This flag chooses both the endpoint base and the body format. onPostExecute
                // reads the same flag to decide whether to decrypt, so the two must agree for the
                // whole request.
                if(AppConfig.encryptionEnabled){

                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.agentProfilePath));

                    //ตรวจสอบ ENCRYPT
                    String paramsInput = "{\"agent_id\":\"" + params[0] + "\"}";
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    aboutParam = "{\"input\":\"" + cryptoHelper.encrypt(paramsInput) + "\"}";
                }else{
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.agentProfilePath));
                }

                // The three asset certificates become the trust anchors of the pinned SSLContext.
                // A missing asset raises an IOException, which is caught below and makes the task
                // return null.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null, caInputRoot = null, caInputInterme = null;
                try {
                    caInput = new BufferedInputStream(getContext().getAssets().open("rom_production.cer"));
                    Certificate ca = cf.generateCertificate(caInput);

                    caInputRoot = new BufferedInputStream(getContext().getAssets().open("root.cer"));
                    Certificate caRoot = cf.generateCertificate(caInputRoot);

                    caInputInterme = new BufferedInputStream(getContext().getAssets().open("intermediate.cer"));
                    Certificate caInterme = cf.generateCertificate(caInputInterme);

                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());

                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with null creates an empty in-memory keystore; entries cannot be
                    // added before load has been called.
                    keyStore.load(null, null);
                    // The aliases are only keystore labels; trust depends on the certificates, not
                    // on these names.
                    keyStore.setCertificateEntry("testCert", ca);
                    keyStore.setCertificateEntry("rootCert", caRoot);
                    keyStore.setCertificateEntry("intermediateCert", caInterme);

                    // The keystore holds only certificate entries and the password is null, so
                    // these key managers carry no client key.
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                    kmf.init(keyStore, null);

                    KeyManager[] kms = kmf.getKeyManagers();

                    // Trust managers built from this keystore accept only server chains that lead
                    // to one of these three certificates. They take effect only where the socket
                    // factory is set.
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);

                    SSLContext context = SSLContext.getInstance("TLS");
                    // A null SecureRandom lets the provider use its default source.
                    context.init(kms, tmf.getTrustManagers(), null);

                    // Only this branch installs the custom hostname verifier. The other branch
                    // keeps the connection's default verifier.
                    if(AppConfig.verifyHostname){

                        urlConnection = (HttpsURLConnection) url.openConnection();

                        // Without sslPinningEnabled the connection keeps the platform's default
                        // trust store.
                        if(AppConfig.sslPinningEnabled){
                            urlConnection.setSSLSocketFactory(context.getSocketFactory());
                        }

                        urlConnection.setHostnameVerifier(hostnameVerifier);

                        //POST-INQUIRY
                        urlConnection.setDoOutput(true);

                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept","application/json");
                        urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                        if(AppConfig.sslPinningEnabled){
                            urlConnection.setSSLSocketFactory(context.getSocketFactory());
                        }

                        urlConnection.connect();

                        // Newlines are stripped from the body before sending. The writer is
                        // flushed and closed before getResponseCode reads the reply.
                        OutputStream outputStream = urlConnection.getOutputStream();
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                        outputStreamWriter.write(aboutParam.replace("\n", ""));
                        outputStreamWriter.flush();
                        outputStreamWriter.close();

                        StringBuilder result = new StringBuilder();
                        // getResponseCode blocks the background thread until the status line
                        // arrives.
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            // Each line gets a '\n' again, so the returned string ends with a
                            // newline. JSONObject parsing tolerates that trailing whitespace.
                            for (String line; (line = bufferedReader.readLine()) != null; ) {
                                result.append(line+'\n');
                            }
                            bufferedReader.close();
                            return result.toString();
                        } else {
                            // A non-200 code is only logged. Control leaves the branch, passes
                            // through finally and reaches the null return.
                            Log.e("GET-PROFILE-ABOUT", urlConnection.getResponseMessage());
                        }

                    }else{

                        urlConnection = (HttpsURLConnection) url.openConnection();
                        //POST-INQUIRY
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept","application/json");
                        urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                        if(AppConfig.sslPinningEnabled){
                            urlConnection.setSSLSocketFactory(context.getSocketFactory());
                        }

                        urlConnection.connect();

                        OutputStream outputStream = urlConnection.getOutputStream();
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                        outputStreamWriter.write(aboutParam.replace("\n", ""));
                        outputStreamWriter.flush();
                        outputStreamWriter.close();

                        StringBuilder result = new StringBuilder();
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            for (String line; (line = bufferedReader.readLine()) != null; ) {
                                result.append(line+'\n');
                            }
                            bufferedReader.close();
                            return result.toString();

                        } else {
                            Log.e("GET-PROFILE-ABOUT", urlConnection.getResponseMessage());
                        }

                    }

                } finally {
                    // Runs after the return value is computed. The connection is disconnected and
                    // all three asset streams are closed on success, on error codes and on
                    // exceptions alike.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (caInput != null) caInput.close();
                    if (caInputRoot != null) caInputRoot.close();
                    if (caInputInterme != null) caInputInterme.close();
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
        public void onPostExecute(String response) {

            // A null response skips all parsing; the user only sees the dialog disappear.
            if (response != null) {

                try {

                    JSONObject mainObject;

                    // Encrypted responses wrap the payload in an "output" string. It decrypts to
                    // the same JSON shape that a plain response has.
                    if (AppConfig.encryptionEnabled) {

                        //JSON parser
                        JSONObject inputObject = new JSONObject(response);
                        String output = inputObject.getString("output");

                        //DECRYPTED
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        String desDecrypted = cryptoHelper.decrypt(output);

                        //JSON parser
                        Log.d("GetAbout", "GetAbout decrypted");
                        mainObject = new JSONObject(desDecrypted);
                    } else{
                        mainObject = new JSONObject(response);
                    }

                    // getString throws JSONException when a key is missing, so one absent field
                    // leaves every view after it unfilled. The catch below swallows the exception.
                    if(mainObject.getString("status").equalsIgnoreCase("success")){

                        // The full name is first and last name joined by one space; "A" and "B"
                        // give "A B".
                        fullNameText.setText(mainObject.getString("first_name").concat(" ").concat(mainObject.getString("last_name")));
                        nickNameText.setText(mainObject.getString("short_name"));

                        addressText.setText(mainObject.getString("official_address"));
                        contactAddressText.setText(mainObject.getString("contact_address"));
                        workAddressText.setText(mainObject.getString("work_address"));
                        birthdateText.setText(mainObject.getString("birthdate"));
                        idCardText.setText(mainObject.getString("idcard"));

                        // Dashes are removed first, so numbers that arrive formatted or
                        // unformatted reach the formatter in the same form.
                        phoneText.setText(fontHelper.formatGroupsOf3(mainObject.getString("agent_mobile").replace("-", "")));
                        contactNumberText.setText(fontHelper.formatGroupsOf3(mainObject.getString("contact_mobile").replace("-", "")));

                        emailText.setText(mainObject.getString("email"));
                        occupationText.setText(mainObject.getString("occupation"));

                        // The fax number uses the two-and-three grouping formatter instead of the
                        // groups of 3 used for the phone numbers.
                        faxText.setText(fontHelper.formatGroupsOf2And3(mainObject.getString("agent_fax").replace("-", "")));

                    }else if(getActivity() != null){

                        // Response code BTWS137 leads to the exit-app action, and any other
                        // failure code returns to home. Both show the server's message.
                        if(mainObject.getString("response_code").equalsIgnoreCase("BTWS137")){
                            ((MasterActivity)getActivity()).showActionDialog(mainObject.getString("message"), MasterActivity.ACTION_EXIT_APP);
                        }else{
                            ((MasterActivity)getActivity()).showActionDialog(mainObject.getString("message"), MasterActivity.ACTION_BACK_TO_HOME);
                        }

                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }

            // JSONException is caught above, so parsing failures still reach this dismissal.
            progressDialog.dismiss();

        }

    }

}
