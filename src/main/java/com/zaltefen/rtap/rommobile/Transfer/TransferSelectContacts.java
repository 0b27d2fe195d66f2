/*
 * Lets the user pick contacts to receive a given transfer amount and passes the picks to
 * TransferConfirm. Each onResume shows a progress dialog and runs FetchContactListTask, which
 * posts the agent id to the contact-list endpoint, optionally encrypted and over a TLS context
 * built from bundled certificates; on success it rebuilds contactData. Checked state survives each
 * reload: onPreExecute snapshots checked contacts into selectedContacts, then setupViews, which
 * runs after every fetch, rebuilds the adapter, and restoreCheckedState rechecks the saved
 * contacts by id. A main-thread poller started in setupViews runs another fetch each second while
 * AppConfig.reloadContacts is true, and a successful fetch clears that flag.
 */
package com.zaltefen.rtap.rommobile.Transfer;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Contact.AddNewContact;
import com.zaltefen.rtap.rommobile.Contact.ContactImport;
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
import unnamed.Contact;
import unnamed.SelectableContactListAdapter;
import unnamed.CryptoHelper;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import unnamed.TextFormatter;

public class TransferSelectContacts extends MasterActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Kept as the string taken from the intent; it is shown as-is and forwarded unchanged to
     * TransferConfirm.
     */
    public String transferAmount;
    /**
     * Source for the adapter; it starts as the caller's "contacts" extra and is replaced by each
     * successful fetch.
     */
    public CategoryList contactData;
    public ExpandableListView contactList;
    public SelectableContactListAdapter contactAdapter;
    /**
     * Snapshot of checked contacts, rebuilt by collectSelectedContacts and read by
     * restoreCheckedState and the Next button.
     */
    public CategoryList selectedContacts;
    /**
     * A new dialog is made in each onResume, and every onPostExecute path dismisses it.
     */
    public ProgressDialog progressDialog;
    /**
     * Created with the activity on the main thread, so the poll runnable runs there and starts its
     * fetches from there.
     */
    private final Handler pollHandler = new Handler();

    /**
     * Fetches the agent's contacts off the main thread, taking the agent id as args[0]. It returns
     * the raw response body, or null on a non-200 status or any caught exception.
     */
    public class FetchContactListTask extends AsyncTask<String, Void, String> {

        public URL url;

        @Override
        public String doInBackground(String... args) {

            // The plain body wraps the agent id in a "data" object; the encrypted branch instead
            // encrypts a bare object and puts the ciphertext under "input".
            String data = "{ \"data\":{\"agent_id\":\"" + args[0] + "\"}}";

            String rst = null;

            try {

                // Both branches below reassign url, so the encryption flag alone decides which
                // base URL is used.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.contactListPath));

                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.contactListPath));

                    CryptoHelper j = new CryptoHelper();
                    data = "{\"agent_id\":\"" + args[0] + "\"}";
                    // Only the inner JSON is encrypted; the resulting ciphertext is then embedded
                    // as a JSON string value.
                    data = j.encrypt(data);
                    data = "{\"input\":\"" + data + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.contactListPath));
                }


                HttpsURLConnection urlConnection = null;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInputCertSSL = null;
                InputStream caInputCertApp = null;
                InputStream caInputCertRoot = null;
                try {
                    // Each asset stream is closed in the finally block. A missing asset raises
                    // IOException, which is caught below, so the task returns null.
                    caInputCertSSL = new BufferedInputStream(getAssets().open("rom_production.cer"));

                    Certificate testCert = cf.generateCertificate(caInputCertSSL);
                    caInputCertRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    Certificate rootCert = cf.generateCertificate(caInputCertRoot);
                    caInputCertApp = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    Certificate intermediateCert = cf.generateCertificate(caInputCertApp);

                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // Loading with null input creates an empty store, which then receives the
                    // three certificate entries.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("testCert", testCert);
                    keyStore.setCertificateEntry("rootCert", rootCert);
                    keyStore.setCertificateEntry("intermediateCert", intermediateCert);


                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                    keyManagerFactory.init(keyStore, null);
                    KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();


                    TrustManagerFactory trustManagerFactory = TrustManagerFactory
                            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(keyStore);

                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // This context is applied to the connection only when sslPinningEnabled is
                    // set; otherwise the connection keeps its default socket factory.
                    sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);

                    // useHostnameVerifier decides whether hostnameVerifier replaces the default
                    // host check. Both branches send the same headers and body.
                    if (AppConfig.useHostnameVerifier == true) {

                        urlConnection = (HttpsURLConnection) url.openConnection();
                        if (AppConfig.sslPinningEnabled ) {
                            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                        urlConnection.setHostnameVerifier(hostnameVerifier);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                        if (AppConfig.sslPinningEnabled) {
                            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                        urlConnection.connect();

                        OutputStream outputStream = urlConnection.getOutputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                        // Newlines are stripped, so the body is sent on a single line.
                        writer.write(data.replace("\n", ""));
                        writer.flush();
                        writer.close();

                        StringBuilder sb = new StringBuilder();

                        // Reading the status code waits for the response. Only 200 yields a body,
                        // and each line is rejoined with a trailing newline.
                        int HttpResult = urlConnection.getResponseCode();
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());

                            BufferedReader br = new BufferedReader(isr);
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            rst = sb.toString();
                        } else {
                            // Non-200 responses are only logged; rst stays null, and onPostExecute
                            // rebuilds the views from the current contactData.
                            Log.e("GET PROFILE", urlConnection.getResponseMessage());
                        }

                    } else {

                        // Same request as the branch above, but the connection keeps the
                        // platform's default hostname check.
                        urlConnection = (HttpsURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);

                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                        if (AppConfig.sslPinningEnabled) {
                            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        }

                        urlConnection.connect();

                        OutputStream outputStream = urlConnection.getOutputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                        writer.write(data.replace("\n", ""));
                        writer.flush();
                        writer.close();

                        StringBuilder sb = new StringBuilder();

                        int HttpResult = urlConnection.getResponseCode();
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                            BufferedReader br = new BufferedReader(isr);
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            rst = sb.toString();
                        } else {
                            Log.e("GET PROFILE", urlConnection.getResponseMessage());
                        }
                    }



                } finally {
                    // Runs on success and failure alike, closing the connection and the three
                    // certificate streams.
                    if (urlConnection != null) urlConnection.disconnect();
                    if (caInputCertSSL != null) caInputCertSSL.close();
                    if (caInputCertRoot != null) caInputCertRoot.close();
                    if (caInputCertApp != null) caInputCertApp.close();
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

            return rst;
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before the fetch, saving the checked contacts from the
            // current adapter so setupViews can recheck them after the reload.
            collectSelectedContacts();
        }

        @Override
        public void onPostExecute(String rst) {
            if (rst != null) {
                try {
                    // The reply is first parsed as plain JSON; in encrypted mode its "output"
                    // field is decrypted and parsed again to get the actual reply.
                    JSONObject obj = new JSONObject(rst);

                    if (AppConfig.encryptionEnabled) {
                        rst = new JSONObject(rst).getString("output");
                        rst = new CryptoHelper().decrypt(rst);

                        obj = new JSONObject(rst);
                    }

                    // status must be present; a reply without it throws JSONException and ends up
                    // in the catch below.
                    String status = obj.getString("status");
                    if (status.equals("success")) {
                        // Every item needs mobile, first_name, last_name, nick_name, agent_id,
                        // favorite and id. A missing key throws JSONException, handled in the
                        // catch below.
                        JSONArray arr = obj.getJSONArray("contract_list");
                        // A fresh list replaces the old one, so contacts absent from the reply
                        // disappear after the reload.
                        contactData = new CategoryList();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.getJSONObject(i);
                            // Each contact is built from its mobile number; its id, which
                            // restoreCheckedState matches on, comes from the "id" field.
                            Contact contactItem = new Contact(item.getString("mobile"));
                            contactItem.setNames(item.getString("first_name"), item.getString("last_name"), item.getString("nick_name"));

                            contactItem.setAgentId(item.getString("agent_id"));
                            String favorite = item.getString("favorite");
                            contactItem.setId(item.getString("id"));
                            // Only "Y" or "y" marks a favorite; any other value counts as not
                            // favorite.
                            contactItem.setFavorite(favorite.equalsIgnoreCase("Y"));
                            contactData.add(contactItem);
                        }
                        // Clearing the flag stops the once-a-second poller from starting more
                        // fetches.
                        AppConfig.reloadContacts = false;
                    }else
                    if (obj.getString("response_code").equalsIgnoreCase("BTWS137")) {
                        String message = obj.getString("message");
                        // For this code the server message is shown with the exit-app action.
                        showActionDialog(message, ACTION_EXIT_APP);
                    }
                    // This branch, the catch and the null-result branch all rebuild the views and
                    // dismiss the dialog, so the dialog closes whatever the reply.
                    initViewsFrom(TransferSelectContacts.this);
                    progressDialog.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                    initViewsFrom(TransferSelectContacts.this);
                    progressDialog.dismiss();
                }
            } else {
                initViewsFrom(TransferSelectContacts.this);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Installed on the connection only in the useHostnameVerifier branch of doInBackground.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The hostname argument is not used. The default verifier checks the session against
            // the name returned by CryptoHelper.getHostName().
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

            CryptoHelper chk = new CryptoHelper();
            return hv.verify(chk.getHostName(), session);

        }
    };

    /**
     * Static hook that onPostExecute calls on the main thread to rebuild the screen after a fetch.
     */
    public static void initViewsFrom(TransferSelectContacts activity){
        activity.setupViews();
    }

    /**
     * Re-checks contacts by matching getId against every child of every group. The work
     * grows with selected count × list size.
     */
    public void restoreCheckedState() {
        // On the first show the snapshot is null, so nothing is checked. Example: snapshot ids {7}
        // and group 0 holding ids 3 and 7 means child (0,1) is marked, both on the Contact and in
        // the adapter.
        if (selectedContacts != null) {
            if (selectedContacts.getItems().size() > 0) {
                for (int i = 0; i < selectedContacts.getItems().size(); i++) {
                    Contact selectedContact = (Contact) selectedContacts.getItems().get(i);
                    for (int j = 0; j < contactAdapter.getGroupCount(); j++) {
                        for (int k = 0; k < contactAdapter.getChildrenCount(j); k++) {
                            Contact contact = (Contact) contactAdapter.getChild(j, k);
                            if (contact.getId().equals(selectedContact.getId())) {
                                contact.setSelected(true);
                                contactAdapter.setContactSelected(j,k,true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks every child of every group and keeps those marked selected. With no adapter yet the
     * result is an empty list, so selectedContacts is non-null after any call.
     */
    public void collectSelectedContacts() {
        if (selectedContacts != null) {
            selectedContacts.clear();
        }
        selectedContacts = new CategoryList();

        if (contactAdapter != null) {
            for (int j = 0; j < contactAdapter.getGroupCount(); j++) {
                for (int k = 0; k < contactAdapter.getChildrenCount(j); k++) {
                    Contact contact = (Contact) contactAdapter.getChild(j, k);
                    if (contact.isSelected()) {
                        selectedContacts.add(contact);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the screen from contactData and transferAmount. It is called from onCreate and
     * after every fetch, so its listeners and poller are set up again each time.
     */
    public final void setupViews() {

        fonts = new TextFormatter(this);

        final SearchView searchView = (SearchView) findViewById(R.id.sv_search_contact);
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String arg0) {
                // Returning false leaves submit handling to the SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (contactAdapter != null) {
                    // Filters the adapter, then sets it again and expands every group so the
                    // filtered results show open.
                    contactAdapter.getFilter().filter(s);
                    contactList.setAdapter(contactAdapter);

                    for (int i = 0; i < contactAdapter.getGroupCount(); i++) {
                        contactList.expandGroup(i);
                    }
                }

                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing the search only expands every group again.
                if (contactAdapter != null) {
                    for (int i = 0; i < contactAdapter.getGroupCount(); i++) {
                        contactList.expandGroup(i);
                    }
                }
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });


        TextView tvLabelAmount = (TextView) findViewById(R.id.tv_label_amount);
        tvLabelAmount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvAmount = (TextView) findViewById(R.id.tv_amount);
        tvAmount.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvAmount.setText(transferAmount);

        TextView tvRemark = (TextView) findViewById(R.id.tv_remark);
        tvRemark.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // Shows the remark in grey, with a red asterisk between the two string resources.
        tvRemark.setText(Html.fromHtml("<font color ='#A1A1A1'>"
                + getResources().getString(R.string.remark)
                + "</font><font color='#FB2835'>*</font><font color='#A1A1A1'>"
                + getResources().getString(R.string.transfer_contact_list_remark)
                + "</font>"));

        TextView tvCurrencyPerPerson = (TextView) findViewById(R.id.tv_currency_per_person);
        tvCurrencyPerPerson.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));


        // With no contacts, the list and adapter from an earlier call are kept. On the first show
        // they stay null, which the search handlers check for.
        if (contactData != null && contactData.getItems().size() > 0) {

            contactList = (ExpandableListView) findViewById(R.id.list_contacts);
            contactAdapter = new SelectableContactListAdapter(TransferSelectContacts.this, contactData.getItems());
            contactList.setAdapter(contactAdapter);
            int size = contactAdapter.getGroupCount();
            for (int i = 0; i < size; i++) {
                contactList.expandGroup(i);
            }
            // When the list gains focus, onFocusChange sets the adapter again and retakes the
            // selection snapshot.
            contactList.setOnFocusChangeListener(this);
        }

        Button btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnNext.setOnClickListener(this);

        // setupViews runs after every fetch, so clearing first keeps a single poll chain instead
        // of adding one per reload.
        pollHandler.removeCallbacksAndMessages(null);
        // Runs on the main thread and reposts itself every 1000 ms. A later call or onDestroy
        // removes it.
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Poll every second and reload the contact list when requested
                if ( AppConfig.reloadContacts ) {
                    // Each reload runs onPreExecute, which snapshots the current checks so they
                    // survive the rebuild.
                    new FetchContactListTask().execute(AppConfig.agentId);
                }
                pollHandler.postDelayed(this, 1000);
            }
        }, 1000);


        // Must follow the adapter rebuild above so the rechecks land on the new adapter's
        // contacts.
        restoreCheckedState();
    }

    /**
     * Shows a full-screen transparent dialog with three choices: add one contact, import from the
     * device, or cancel; each choice dismisses the dialog.
     */
    public final void showAddContactDialog() {
        final Dialog dialog = new Dialog(TransferSelectContacts.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_contact_options);

        TextView tvAddContact = (TextView) dialog.findViewById(R.id.tv_add_contact);
        tvAddContact.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tvAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TransferSelectContacts.this, AddNewContact.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        TextView tvImportContacts = (TextView) dialog.findViewById(R.id.tv_import_contacts);
        tvImportContacts.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tvImportContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check read contacts permission
                int hasWriteContactsPermission = ContextCompat.checkSelfPermission(TransferSelectContacts.this, Manifest.permission.READ_CONTACTS);
                // Import starts only when READ_CONTACTS is granted. Otherwise this tap only
                // requests the permission with code 2, and ContactImport is not opened from it.
                if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(TransferSelectContacts.this, ContactImport.class);
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(TransferSelectContacts.this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            2);
                }
                dialog.dismiss();
            }
        });

        TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tvCancel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // set transparent dialog background and position center
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Matching the parent in both directions makes the dialog window fill the screen over the
        // transparent background.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:

                // Takes a fresh snapshot so that checks made since the last fetch are included.
                collectSelectedContacts();

                // At least one contact is required; otherwise an error dialog is shown and the
                // screen stays open.
                if (selectedContacts.getItems().size() > 0) {
                    Intent intent = new Intent(TransferSelectContacts.this, TransferConfirm.class);
                    intent.putExtra("transfer_amount", transferAmount);
                    // The CategoryList is passed as a Serializable extra, the same way this screen
                    // received its contacts.
                    intent.putExtra("contacts", selectedContacts);
                    startActivity(intent);
                } else {
                    showErrorDialog(getString(R.string.please_select_some_contact));
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_select_contacts);
        Bundle b = getIntent().getExtras();

        // Extras must be present; the amount and the initial contact list both come from the
        // caller.
        transferAmount = b.getString("transfer_amount");

        contactData = (CategoryList) b.getSerializable("contacts");
        setActionBarTitle(R.string.main_menu_transfer);

        initActionBar();

        new ArrayList<>();

        // The first build uses the caller's contacts; onResume then starts a fetch that replaces
        // them.
        setupViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the home menu, hiding news and showing the add-contact action.
        getMenuInflater().inflate(R.menu.home, menu);

        MenuItem itemNews = menu.findItem(R.id.action_news);
        itemNews.setVisible(false);

        MenuItem itemAddContact = menu.findItem(R.id.action_add_contact);
        itemAddContact.setVisible(true);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add_contact) {
            showAddContactDialog();
        }


        // The superclass still sees every item, including add contact.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus acts; losing focus does nothing.
        if ( hasFocus ){
            contactList.setAdapter(contactAdapter);
            int size = contactAdapter.getGroupCount();
            for (int i = 0; i < size; i++) {
                contactList.expandGroup(i);
            }

            collectSelectedContacts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new dialog and fetch run on every resume, so returning from AddNewContact or
        // ContactImport reloads the list.
        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        progressDialog.show();
        new FetchContactListTask().execute(AppConfig.agentId);

    }

    @Override
    public void onDestroy() {
        // Stops the poll chain so its runnable does not keep firing or starting fetches after the
        // activity is destroyed.
        pollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
