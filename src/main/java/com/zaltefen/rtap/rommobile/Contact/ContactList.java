/*
 * Fetches the agent's contacts from a remote JSON service and shows them in an expandable,
 * searchable list, with a menu entry that opens an add-or-import dialog. setupViews wires the
 * search box, shows a progress dialog, starts the first ContactFetchTask and starts a Handler loop
 * that reruns the task every second while AppConfig.reloadContacts is true; onResume starts one
 * more fetch. ContactFetchTask POSTs the agent id over HTTPS, optionally encrypted and optionally
 * through a socket factory built from bundled certificates, and returns the body or null. On the
 * UI thread it parses that body into a CategoryList and wraps it in a fresh ContactListAdapter.
 * The list view, adapter and progress dialog are fields shared by the activity and the task, and a
 * successful non-empty load clears reloadContacts, which stops the polling.
 */
package com.zaltefen.rtap.rommobile.Contact;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.SearchView;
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

import unnamed.ContactListAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import unnamed.CryptoHelper;
import unnamed.TextFormatter;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.Contact;
import unnamed.CategoryList;

/**
 * setActionBarTitle, initActionBar, showActionDialog and ACTION_EXIT_APP are not declared here and
 * come from MasterActivity or its ancestors.
 */
public class ContactList extends MasterActivity {

    /**
     * Looked up in setupViews before the first fetch starts, because onPostExecute and the search
     * listeners set its adapter and expand its groups.
     */
    public ExpandableListView contactListView;
    /**
     * Shown once in setupViews and dismissed at the end of every onPostExecute, whatever the fetch
     * returned.
     */
    public ProgressDialog progressDialog;
    /**
     * Stays null until a fetch returns at least one contact, which is why the search listeners and
     * onResume check for null first; each later non-empty fetch replaces it with a new adapter.
     */
    public ContactListAdapter contactAdapter;
    /**
     * Supplies the typeface for the three options of the add-contact dialog.
     */
    public TextFormatter fontManager;
    /**
     * Together with r this forms the one-second polling loop; r is kept in a field so onDestroy
     * can remove exactly that callback.
     */
    private Handler handler;
    private Runnable r;

    // Verifies the server certificate against the configured host name
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(new CryptoHelper().getHostName(), session);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, since setupViews looks up the search view and
        // list view in it.
        setContentView(R.layout.activity_contact_list);
        setupViews();
        //Action Bar Settings
        setActionBarTitle(R.string.menu_contacts);
        initActionBar();
    }

    /**
     * Wires the search listeners, shows the progress dialog, starts the first fetch and starts the
     * polling loop, in that order.
     */
    public final void setupViews() {

        fontManager = new TextFormatter(this);

        final SearchView searchView = (SearchView) findViewById(R.id.sv_search_contact);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Before the first non-empty fetch there is no adapter, so typing or submitting
                // does nothing.
                if(contactAdapter!=null) {
                    contactAdapter.getFilter().filter(s);
                    // Setting the adapter again and then expanding each group keeps the filtered
                    // groups open. Returning false leaves SearchView's own submit handling in
                    // place.
                    contactListView.setAdapter(contactAdapter);
                    for(int i=0;i<contactAdapter.getGroupCount();i++)
                    {
                        contactListView.expandGroup(i);
                    }
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if(contactAdapter!=null) {
                    // Same steps as on submit, so the list is refiltered on every keystroke.
                    contactAdapter.getFilter().filter(s);
                    contactListView.setAdapter(contactAdapter);
                    for(int i=0;i<contactAdapter.getGroupCount();i++)
                    {
                        contactListView.expandGroup(i);
                    }
                }
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the search view expands it, not only its icon.
                searchView.onActionViewExpanded();
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Only re-expands the groups. Returning false lets SearchView run its default
                    // close handling.
                    if(contactAdapter!=null) {
                        for(int i=0;i<contactAdapter.getGroupCount();i++)
                        {
                            contactListView.expandGroup(i);
                        }
                    }
                    return false;
                }
            }
        );
        contactListView = (ExpandableListView) findViewById(R.id.exp_list_contacts);

        //Prepare progress dialog
        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
        progressDialog.setMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a\u0e01\u0e33\u0e25\u0e31\u0e07\u0e17\u0e33\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23");
        progressDialog.show();
        ContactFetchTask fetchTask = new ContactFetchTask();
        // AppConfig.agentId is read here and reaches doInBackground as params[0].
        fetchTask.execute(AppConfig.agentId);


        handler = new Handler();

        // Reload the contact list every second while a reload is requested
        r = new Runnable() {
            public void run() {
                // The flag is read on every tick. It stays true until a fetch yields a non-empty
                // list, so a failed or empty fetch leads to another attempt one second later.
                if(AppConfig.reloadContacts)
                {
                    ContactFetchTask fetchTask = new ContactFetchTask();
                    fetchTask.execute(AppConfig.agentId);
                }
                // Re-posting itself keeps the loop going until onDestroy removes the callback.
                // Nothing here removes the callback.
                handler.postDelayed(this, 1000);
            }
        };

        // The first tick runs one second after setup, on top of the fetch started just above.
        handler.postDelayed(r, 1000);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        // Reuses the home menu resource, hides the news bell and shows the add-contact item.
        getMenuInflater().inflate(R.menu.home, menu);

        MenuItem bellMenu = menu.findItem(R.id.action_news);
        MenuItem addContactMenu = menu.findItem(R.id.action_add_contact);

        bellMenu.setVisible(false);
        addContactMenu.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The add-contact item opens the options dialog. Other items go to MasterActivity's
        // handling.
        if (item.getItemId() == R.id.action_add_contact) {
            showAddContactDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* Display dialog for adding and importing contacts */
    public final void showAddContactDialog(){

        // Declared final so the three click listeners below can dismiss it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_contact_options);

        TextView txtAdd = (TextView) dialog.findViewById(R.id.tv_add_contact);
        txtAdd.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        txtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addContactIntent = new Intent(ContactList.this, AddNewContact.class);
                startActivity(addContactIntent);
                dialog.dismiss();
                return;
            }
        });

        TextView txtImport = (TextView) dialog.findViewById(R.id.tv_import_contacts);
        txtImport.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        txtImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Import needs READ_CONTACTS. Without it, the permission is requested with code 2,
                // and onRequestPermissionsResult opens ContactImport after a grant.
                if(ContextCompat.checkSelfPermission(ContactList.this, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent importContactsIntent = new Intent(ContactList.this, ContactImport.class);
                    startActivity(importContactsIntent);
                }else{
                    ActivityCompat.requestPermissions(ContactList.this, new String[]{Manifest.permission.READ_CONTACTS}, 2);
                }
                // The dialog closes in both branches, so it is not left open behind the permission
                // prompt or the next screen.
                dialog.dismiss();
                return;
            }
        });

        TextView txtCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        txtCancel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                return;
            }
        });

        // The window is centred, fills the screen and gets a transparent background, so only the
        // views of the dialog layout are visible.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2, used by the import option, is handled; any other request code does nothing.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent importIntent = new Intent(ContactList.this, ContactImport.class);
                    startActivity(importIntent);
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Request code 1 expects a contact URI in the result intent when the result is OK.
        switch (reqCode) {
            case (1) :
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // The cursor is closed whether or not it has a first row.
                    Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    }
                    c.close();
                }
                break;
        }
    }

    @Override
    public  void onResume()
    {
        super.onResume();
        // Runs on every resume, including the first, so opening the activity starts two fetches:
        // one from setupViews and this one.
        ContactFetchTask fetchTask = new ContactFetchTask();
        fetchTask.execute(AppConfig.agentId);

        //Reattach the adapter if contacts were already loaded
        if (contactAdapter != null) {
            // After returning from another screen, the last loaded list is shown again while the
            // new fetch runs.
            contactListView.setAdapter(contactAdapter);
        }
    }

    @Override
    public void onDestroy() {
        // Removing r stops the loop that would otherwise keep starting fetches for a destroyed
        // activity. The null check covers the case where setupViews never set the handler.
        if (handler != null) {
            handler.removeCallbacks(r);
        }
        super.onDestroy();
    }

    /**
     * Posts the agent id in the background and builds the list on the UI thread. An AsyncTask runs
     * only once, so every caller creates a new instance.
     */
    public class ContactFetchTask extends AsyncTask<String, Void, String> {

        /**
         * Chosen on each run: the encrypted or plain base URL, each joined with contactListPath.
         */
        public URL serviceURL;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {

            // For agent id A1 the plain body is { "data":{"agent_id":"A1"}}; the encrypted branch
            // below replaces it.
            String strJsonString = "{ \"data\":{\"agent_id\":\"" + params[0] + "\"}}";

            try {

                // With encryption on, only {"agent_id":...} is encrypted and sent as the input
                // field. onPostExecute then expects an output field to decrypt.
                if (AppConfig.encryptPayload)
                {
                    this.serviceURL = new URL(AppConstants.encryptedBaseUrl + AppConstants.contactListPath);
                    String strMobileUser = "{\"agent_id\":\"" + params[0] + "\"}";
                    strJsonString = "{\"input\":\"" + new CryptoHelper().encrypt(strMobileUser) + "\"}";

                } else
                {
                    this.serviceURL = new URL(AppConstants.baseUrl + AppConstants.contactListPath);
                }

                // load our own keystore
                InputStream caInput1 = null, caInput2 = null, caInput3 = null;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate testCert, rootCert, intermediateCert;

                // Each stream that was opened is closed in finally. If an open fails, the later
                // streams stay null and are skipped, and the exception reaches the outer catch, so
                // the task returns null.
                try {

                    caInput1 = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(caInput1);

                    caInput2 = new BufferedInputStream(getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(caInput2);

                    caInput3 = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediateCert = cf.generateCertificate(caInput3);

                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());

                } finally {
                    if (caInput1 != null) caInput1.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // load(null, null) creates an empty store. A KeyStore must be loaded before
                // setCertificateEntry is allowed.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                // Create a KeyManager that uses our trusted CAs
                KeyManagerFactory keyManagerFactory1 = KeyManagerFactory.getInstance("X509");
                keyManagerFactory1.init(keyStore, null);
                KeyManager[] keyManagers = keyManagerFactory1.getKeyManagers();

                // Create a TrustManager that trusts the CAs in our keystore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The trust managers take the three bundled certificates as their only trust
                // anchors. They take effect only on connections where pinCertificates installs
                // this context's socket factory.
                tmf.init(keyStore);

                //describe how to use the TrustManagers and KeyManagers
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null SecureRandom makes the context use the default randomness source.
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // Only this branch installs hostnameVerifier. The other branch keeps the default
                // hostname check.
                if(AppConfig.useHostnameVerifier)
                {
                    HttpsURLConnection httpsCon = (HttpsURLConnection) this.serviceURL.openConnection();

                    if(AppConfig.pinCertificates) {
                        httpsCon.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    httpsCon.setHostnameVerifier(hostnameVerifier);

                    // setDoOutput(true) is needed to send a body, and the POST method and headers
                    // must all be set before connect().
                    httpsCon.setDoOutput(true);
                    httpsCon.setRequestMethod("POST");
                    httpsCon.setRequestProperty("Content-Type", "application/json");
                    httpsCon.setRequestProperty("Accept", "application/json");
                    // The bearer token is read from AppConfig on each run, so a token changed
                    // between runs is picked up by the next fetch.
                    httpsCon.setRequestProperty("Authorization", "Bearer " + AppConfig.accessToken);

                    if(AppConfig.pinCertificates) {
                        httpsCon.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    httpsCon.connect();

                    try {
                        //Write body
                        OutputStream os = httpsCon.getOutputStream();
                        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                        // Line breaks are removed from the whole body, including the encrypted
                        // input value, before it is written as UTF-8.
                        osw.write(strJsonString.replace("\n",""));
                        osw.flush();
                        osw.close();

                        StringBuilder result = new StringBuilder();
                        BufferedReader rd;

                        // Only HTTP 200 yields a body. Any other status logs the response message
                        // and returns null, which onPostExecute treats as no data.
                        if (httpsCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStreamReader iReader = new InputStreamReader(httpsCon.getInputStream());
                            rd = new BufferedReader(iReader);
                            try {
                                String line = "";
                                while ((line = rd.readLine()) != null) {
                                    // Each line gets a newline added back, so the result ends with
                                    // one; JSONObject ignores that trailing whitespace.
                                    result.append(line + '\n');
                                }
                            } finally {
                                rd.close();
                            }
                            return result.toString();

                        } else {
                            Log.e("GET PROFILE", httpsCon.getResponseMessage());
                            return null;
                        }
                    } finally {
                        // disconnect runs after both the body return and the null return, and also
                        // when reading throws.
                        httpsCon.disconnect();
                    }

                } else
                {
                    HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) this.serviceURL.openConnection();
                    httpsUrlConnection.setDoOutput(true);
                    httpsUrlConnection.setRequestMethod("POST");
                    httpsUrlConnection.setRequestProperty("Content-Type", "application/json");
                    httpsUrlConnection.setRequestProperty("Accept", "application/json");
                    httpsUrlConnection.setRequestProperty("Authorization", "Bearer " + AppConfig.accessToken);

                    // Without pinCertificates this connection uses the platform's default socket
                    // factory and trust store.
                    if(AppConfig.pinCertificates) {
                        httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    httpsUrlConnection.connect();

                    try {
                        //Write body
                        OutputStream os = httpsUrlConnection.getOutputStream();
                        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                        osw.write(strJsonString.replace("\n",""));
                        osw.flush();
                        osw.close();

                        StringBuilder result = new StringBuilder();
                        BufferedReader rd;

                        if (httpsUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStreamReader iReader = new InputStreamReader(httpsUrlConnection.getInputStream());
                            rd = new BufferedReader(iReader);
                            try {
                                String line = "";
                                while ((line = rd.readLine()) != null) {
                                    result.append(line + '\n');
                                }
                            } finally {
                                rd.close();
                            }
                            return result.toString();

                        } else {
                            Log.e("GET PROFILE", httpsUrlConnection.getResponseMessage());
                            return null;
                        }
                    } finally {
                        httpsUrlConnection.disconnect();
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
            // Reached only after one of the catches above, so every checked failure looks the same
            // to onPostExecute as a non-200 reply.
            return null;
        }

        /**
         * Runs on the UI thread, so it can touch the list view, adapter and dialog directly.
         */
        @Override
        public void onPostExecute(String strResult) {

            JSONArray ja = null;

            //Create category list from json result
            CategoryList cl = new CategoryList();

            // A null result skips parsing and adapter setup; only the progress dialog is
            // dismissed.
            if(strResult != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(strResult);

                    // The plain parse above runs first in both modes, so an encrypted reply must
                    // itself be valid JSON whose output field holds the ciphertext.
                    if (AppConfig.encryptPayload) {
                        JSONObject jsonResult = new JSONObject(strResult);
                        String encryptData = jsonResult.getString("output");
                        String decryptData = new CryptoHelper().decrypt(encryptData);
                        jsonRootObject = new JSONObject(decryptData);
                    }
                    // A missing status, or any other JSONException, ends parsing at that point.
                    // Contacts already added to cl before the exception are still shown below.
                    if(jsonRootObject.getString("status").equals("success"))
                    {
                        //contact list data object
                        ja = jsonRootObject.getJSONArray("contract_list");

                        for (int i = 0; i < ja.length(); i++)
                        {
                            JSONObject jsonObject = ja.getJSONObject(i);
                            //Create contact object assign mobile
                            Contact c = new Contact(jsonObject.getString("mobile"));
                            String nickName = null;
                            //Use nickname if supplied
                            try{
                                // getString throws for a missing key, and that exception triggers
                                // the fallback to first_name. If first_name is also missing, the
                                // call in the catch throws to the outer JSONException handler.
                                nickName = jsonObject.getString("nick_name");
                            }catch (Exception e)
                            {
                                //if nickname not supplied then use first names.
                                nickName = jsonObject.getString("first_name");
                            }

                            c.setNames(jsonObject.getString("first_name"), jsonObject.getString("last_name"), nickName);

                            c.setAgentId(jsonObject.getString("agent_id"));

                            String isFavorite = jsonObject.getString("favorite");
                            c.setId(jsonObject.getString("id"));
                            // Only Y or y gives true; any other value, such as N, gives false.
                            c.setFavorite(isFavorite.equalsIgnoreCase("Y") ? true : false);
                            cl.add(c);

                        }
                    }else
                    {
                        // A failure reply with response_code BTWS137 shows the server message with
                        // ACTION_EXIT_APP. Other failure replies leave the current list as it is,
                        // with no message.
                        if(jsonRootObject.getString("response_code").equalsIgnoreCase("BTWS137"))
                        {
                            showActionDialog(jsonRootObject.getString("message"), ACTION_EXIT_APP);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(cl.getItems() != null) {

                    // An empty list keeps the previous adapter and leaves reloadContacts set, so
                    // the one-second loop keeps refetching.
                    if (cl.getItems().size() > 0) {

                        //Show contacts list on Expandable List View
                        contactAdapter = new ContactListAdapter(ContactList.this, cl.getItems());

                        contactListView.setAdapter(contactAdapter);
                        // A null group indicator removes the default expand/collapse arrow.
                        contactListView.setGroupIndicator(null);

                        //Begin with all expanded
                        for(int i=0;i<contactAdapter.getGroupCount();i++)
                        {
                            contactListView.expandGroup(i);
                        }

                        //On expandable list child click
                        contactListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                Contact contact = (Contact) contactAdapter.getChild(groupPosition, childPosition);

                                Intent contactDetailIntent = new Intent(ContactList.this, ContactDetail.class);
                                // The contact travels as an intent extra, so Contact must be
                                // Serializable or Parcelable for this putExtra call to compile.
                                contactDetailIntent.putExtra("contact", contact);
                                startActivity(contactDetailIntent);
                                return true;
                            }
                        });

                        // Clearing the flag stops the timer loop from starting more fetches until
                        // something sets it true again.
                        AppConfig.reloadContacts = false;
                    }
                }
            }


            // Runs for every outcome, including null results and parse errors. Later fetches
            // dismiss a dialog that is already closed.
            progressDialog.dismiss();
        }
    }
}
