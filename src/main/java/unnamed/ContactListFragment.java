/*
 * Loads the agent's contacts from the server and shows them in an expandable list that a search
 * box can filter. ContactLoadTask sends the agent id from AppConfig over HTTPS in doInBackground.
 * When AppConfig.encryptionEnabled is set, CryptoHelper encrypts the request, and the connection
 * can be pinned to three certificates from the app assets. onPostExecute then parses the reply on
 * the UI thread into a CategoryList and binds a new ContactListAdapter. A load starts when the
 * view is created and on every resume, and a Handler loop checks once a second whether
 * AppConfig.reloadContacts asks for another load. The fields contactList, adapter and
 * progressDialog are shared between the fragment and every task.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import com.zaltefen.rtap.rommobile.Contact.ContactDetail;
import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * A simple {@link BaseFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ContactListFragment.FragmentListener} interface.
 * Use the {@link ContactListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContactListFragment extends BaseFragment {
    /**
     * Argument keys read by onCreate; newInstance attaches no arguments, so fragments made through
     * it skip that block.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach; the interface has no methods, so holding it only forces the host activity
     * to implement it.
     */
    public FragmentListener fragmentListener;
    /**
     * Created in initViews and filled later by ContactLoadTask.onPostExecute, so initViews must
     * run before any load completes.
     */
    public ExpandableListView contactList;
    /**
     * Shown in initViews and dismissed by whichever load task reaches onPostExecute first.
     */
    public ProgressDialog progressDialog;
    /**
     * Stays null until a load returns at least one contact, which is why the search callbacks
     * check it before filtering.
     */
    public ContactListAdapter adapter;
    /**
     * Drives the once-a-second reload check; onDestroyView clears its queue so the self-reposting
     * runnable stops with the view.
     */
    private Handler handler;
    /**
     * The last task started by the reload loop; the loop starts a new one only after this one
     * reaches FINISHED, so its own requests never overlap.
     */
    private ContactLoadTask reloadTask;

    public ContactListFragment() {
        // Required empty public constructor
    }

    /**
     * No arguments Bundle is set, so getArguments() returns null for fragments created here.
     */
    public static ContactListFragment newInstance() {
        return new ContactListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host activity does not implement
        // FragmentListener.
        if (context instanceof FragmentListener) {
            this.fragmentListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_contact_list, container, false);
        // initViews also starts the first load and the reload loop, so both begin again each time
        // the view is recreated.
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            // A null token removes every pending runnable and message, including the reload
            // runnable that keeps reposting itself.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Wires the search box, finds the list, shows the wait dialog, starts the first load with
     * AppConfig.agentId and then starts the reload loop.
     */
    public final void initViews(View view) {
        SearchView sv_search_contact=(SearchView) view.findViewById(R.id.sv_search_contact);
        sv_search_contact.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // After filtering, the adapter is bound again and every group is expanded, so
                // matches appear without the user opening each header.
                if(adapter!=null){
                    adapter.getFilter().filter(query);
                    contactList.setAdapter(adapter);
                    for (int i = 0; i < adapter.getGroupCount(); i++){
                        contactList.expandGroup(i);
                    }
                }
                // Returning false leaves the SearchView's own default handling in place for both
                // callbacks.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(adapter!=null){
                    adapter.getFilter().filter(newText);
                    contactList.setAdapter(adapter);
                    for (int i = 0; i < adapter.getGroupCount(); i++){
                        contactList.expandGroup(i);
                    }
                }
                return false;
            }
        });
        sv_search_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search view into its editable state when any part of it is tapped,
                // not only the search icon.
                sv_search_contact.onActionViewExpanded();
            }
        });
        contactList = (ExpandableListView) view.findViewById(R.id.exp_list_contacts);
        // The dialog stays up until some task's onPostExecute dismisses it.
        progressDialog=new ProgressDialog(getActivity(), R.style.full_screen_dialog);
        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        progressDialog.show();
        ContactLoadTask contactLoadTask = new ContactLoadTask();
        // onResume runs right after view creation and starts its own load, so the first display
        // sends two requests, and the first one to finish dismisses the dialog.
        contactLoadTask.execute(AppConfig.agentId);

        // Reload the contacts every second while a reload is requested
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared by onPostExecute after a successful parse, so the loop stays
                // idle until other code sets AppConfig.reloadContacts again.
                if (AppConfig.reloadContacts && (reloadTask == null || reloadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    reloadTask = new ContactLoadTask();
                    reloadTask.execute(AppConfig.agentId);
                }
                // Reposts unconditionally, so the check keeps running every 1000 ms until
                // onDestroyView removes it.
                handler.postDelayed(this, 1000);
            }
        }, 1000);



    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the list each time the fragment resumes, for example on return from the
        // ContactDetail screen opened by onChildClick.
        ContactLoadTask contactLoadTask = new ContactLoadTask();
        contactLoadTask.execute(AppConfig.agentId);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface FragmentListener {
    }

    /**
     * Takes the agent id as its only parameter and produces the raw response text, or null on any
     * failure. Once a load succeeds, the same instance also serves as the list's child-click and
     * focus listener.
     */
    public class ContactLoadTask extends AsyncTask<String, Void, String> implements ExpandableListView.OnChildClickListener, View.OnFocusChangeListener {
        /**
         * Assigned in doInBackground; the encryption flag decides between the plain and the
         * encrypted base URL.
         */
        public URL url;
        @Override

        public void onPreExecute() {

        }

        /**
         * Returns the response body with every line followed by a newline. It returns null when
         * the fragment is detached, when the status is not 200, or when one of the caught
         * exceptions occurs.
         */
        @Override
        public String doInBackground(String... data) {
            try {
                // Plain request body; for agent id A1 it becomes {"data":{"agent_id":"A1"}}.
                String str = "{ \"data\":{\"agent_id\":\"" + data[0] + "\"}}";
                url = new URL(AppConstants.baseUrl.concat(AppConstants.contactListPath));
                // In encrypted mode the inner object is encrypted without the data wrapper and
                // sent as {"input":"<ciphertext>"}; onPostExecute then expects an "output" field
                // to decrypt.
                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.contactListPath));
                    String json = "{\"agent_id\":\"" + data[0] + "\"}";
                    CryptoHelper crypto = new CryptoHelper();
                    str = crypto.encrypt(json);
                    str = "{\"input\":\"" + str + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.contactListPath));
                }
                Context appContext = getContext();
                // A null context means the fragment is no longer attached, so the request is
                // skipped and onPostExecute receives null.
                if (appContext == null) {
                    return null;
                }
                Certificate ca;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = null;
                InputStream caInput2 = null;
                InputStream caInput3 = null;

                Certificate ca2;
                Certificate ca3;
                // The finally block closes each stream that was opened, even when a later asset
                // open or certificate parse throws.
                try {
                    caInput = new BufferedInputStream(appContext.getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);
                    caInput2 = new BufferedInputStream(appContext.getAssets().open("root.cer"));
                    ca2 = cf.generateCertificate(caInput2);
                    caInput3 = new BufferedInputStream(appContext.getAssets().open("intermediate.cer"));
                    ca3 = cf.generateCertificate(caInput3);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream creates an empty in-memory store that holds only the
                // three certificates added under their aliases.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", ca2);
                keyStore.setCertificateEntry("intermediateCert", ca3);
                // Create a TrustManager that trusts the CAs in our KeyStore

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store holds certificate entries only, so these key managers have no private
                // key to present to the server.
                kmf.init(keyStore, null);
                KeyManager[] keys = kmf.getKeyManagers();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                        .getDefaultAlgorithm());
                // Trust anchors become exactly the three asset certificates, replacing the
                // platform's default trust store for connections that use this context.
                tmf.init(keyStore);
                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // The context is used only when AppConfig.usePinnedCertificates is set; otherwise
                // the platform's default socket factory applies.
                context.init(keys, tmf.getTrustManagers(), null);


                // The two branches differ only in whether hostnameVerifier replaces the default
                // verifier; the pinning and request setup are the same in both.
                if (AppConfig.verifyHostname) {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.usePinnedCertificates) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // AppConfig.accessToken must be non-null, since concat throws a
                    // NullPointerException on a null argument.
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    try {
                        urlConnection.connect();
                        try (OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8)) {
                            // Removes every newline from the body, including any inside the
                            // encrypted value, before it is written as UTF-8.
                            writer.write(str.replace("\n", ""));
                            writer.flush();
                        }
                        // reads response
                        StringBuilder jsonString = new StringBuilder();
                        // Any status other than 200 is logged and turned into a null result, which
                        // onPostExecute treats like a failed request.
                        if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            try (BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())))) {
                                String output;
                                while ((output = br.readLine()) != null) {
                                    // Each line is re-terminated with a newline, since readLine
                                    // strips line endings.
                                    jsonString.append(output + "\n");
                                }
                            }
                        } else {
                            Log.e("GET PROFILE", urlConnection.getResponseMessage());
                            return null;
                        }
                        return jsonString.toString();
                    } finally {
                        // Runs on every exit from the try block, including the early null return
                        // for a non-200 status.
                        urlConnection.disconnect();
                    }
                } else {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.usePinnedCertificates) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    try {
                        urlConnection.connect();
                        try (OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8)) {
                            writer.write(str.replace("\n", ""));
                            writer.flush();
                        }
                        // reads response
                        StringBuilder jsonString = new StringBuilder();
                        if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            try (BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())))) {
                                String output;
                                while ((output = br.readLine()) != null) {
                                    jsonString.append(output + "\n");
                                }
                            }
                        } else {
                            Log.e("GET PROFILE", urlConnection.getResponseMessage());
                            return null;
                        }
                        return jsonString.toString();
                    } finally {
                        urlConnection.disconnect();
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
            // Reached only after one of the caught exceptions; the stack trace is printed and the
            // caller gets null.
            return null;
        }

        @Override
        public void onPostExecute(String jsonStr) {
            // Dismissed before any checks, so the dialog closes even when the fragment has left
            // its activity or the request failed.
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            // Stays empty on a null result or a parse failure, and then the existing adapter and
            // list are left unchanged.
            CategoryList categoryList = new CategoryList();
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The outer object's "output" string is decrypted and parsed again, and that
                    // second object replaces the one parsed first.
                    if (AppConfig.encryptionEnabled) {
                        String str = new JSONObject(jsonStr).getString("output");
                        CryptoHelper crypto = new CryptoHelper();
                        str = crypto.decrypt(str);
                        jsonObj = new JSONObject(str);
                    }
                    String status = jsonObj.getString("status");
                    // On "success", each contract_list entry must have mobile, id, first_name,
                    // last_name, nick_name, agent_id and favorite, or a JSONException ends the
                    // loop and keeps the contacts added so far. A favorite of "y" or "Y" counts as
                    // true. For any other status, a response_code equal to BTWS137 (ignoring case)
                    // makes MasterActivity show the server message with ACTION_EXIT_APP.
                    if (status.equals("success")) {
                        // Getting JSON Array node
                        JSONArray contract_list = jsonObj.getJSONArray("contract_list");
                        // looping through All Contacts
                        for (int i = 0; i < contract_list.length(); i++) {
                            JSONObject c = contract_list.getJSONObject(i);
                            Contact contact = new Contact(c.getString("mobile"));
                            contact.setId(c.getString("id"));
                            contact.setNames(c.getString("first_name"), c.getString("last_name"), c.getString("nick_name"));
                            contact.setAgentId(c.getString("agent_id"));
                            String favorite = c.getString("favorite");
                            contact.setId(c.getString("id"));
                            contact.setFavorite(favorite.equalsIgnoreCase("Y"));
                            categoryList.add(contact);
                        }
                        // Clearing the flag here stops the Handler loop from starting further
                        // reloads.
                        AppConfig.reloadContacts = false;
                    } else if (jsonObj.getString("response_code").equalsIgnoreCase("BTWS137")) {
                        ((MasterActivity)getActivity()).showActionDialog(jsonObj.getString("message"), MasterActivity.ACTION_EXIT_APP);
                    }
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty contact list keeps the previous adapter, so a reply with no contacts
                // does not clear what is already shown.
                if (categoryList.getItems() != null && categoryList.getItems().size() > 0) {
                    adapter = new ContactListAdapter(getActivity(), categoryList.getItems());
                    contactList.setAdapter(adapter);
                    contactList.setGroupIndicator(null);
                    for (int i = 0; i < adapter.getGroupCount(); i++){
                        contactList.expandGroup(i);
                    }
                    // The listeners are attached only after adapter is assigned, so both callbacks
                    // below always see a non-null adapter.
                    contactList.setOnChildClickListener(this);
                    contactList.setOnFocusChangeListener(this);
                    AppConfig.reloadContacts = false;
                }
            }

        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Positions refer to the adapter's current, possibly filtered, groups and children.
            Contact contact = (Contact)adapter.getChild(groupPosition, childPosition);

            Intent contactDetailIntent = new Intent(getActivity(), ContactDetail.class);
            // putExtra needs Contact to be Serializable or Parcelable for this call to compile.
            contactDetailIntent.putExtra("contact", contact);
            startActivity(contactDetailIntent);
            // Returning true marks the click as handled by this listener.
            return true;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Each time the list gains focus it is bound again and every group is expanded; a
            // focus loss changes nothing.
            if (hasFocus) {
                contactList.setAdapter(adapter);
                for (int i = 0; i < adapter.getGroupCount(); i++){
                    contactList.expandGroup(i);
                }
            }
        }
    }

    /**
     * Used only on the verifyHostname branch. It ignores its hostname argument and asks the
     * platform default verifier whether the session's certificate matches
     * CryptoHelper.getHostName(), creating a new CryptoHelper on every check.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Checks the session against the expected server host, not the requested one
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper cryptoHelper = new CryptoHelper();
            return  (hv.verify(cryptoHelper.getHostName(), session));
        }
    };
}
