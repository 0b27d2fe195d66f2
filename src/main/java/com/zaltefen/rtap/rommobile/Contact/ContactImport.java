/*
 * Reads the phone's contacts once READ_CONTACTS is granted and turns each phone row into a Contact
 * with a normalized mobile number, keeping one entry per number. It shows them in a filterable,
 * checkable expandable list. The import button collects the checked contacts and uploads them one
 * at a time. onClick starts the first ContactUploadTask, and each task's onPostExecute starts the
 * next, sharing the fields selectedContacts, index and total, until all are sent or one fails.
 * Each upload is an HTTPS POST of JSON, optionally encrypted with CryptoHelper, and can use
 * certificates loaded from the app's assets.
 */
package com.zaltefen.rtap.rommobile.Contact;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import com.zaltefen.rtap.rommobile.MasterActivity;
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
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CategoryList;
import unnamed.Contact;
import unnamed.SelectableContactListAdapter;
import unnamed.CryptoHelper;
import unnamed.InputValidator;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import unnamed.TextFormatter;

public class ContactImport extends MasterActivity
    implements View.OnClickListener, View.OnFocusChangeListener
{
    public TextFormatter fontHelper;
    public ExpandableListView contactsList;
    public SelectableContactListAdapter contactsAdapter;
    public CheckBox selectAllCheckBox;
    /**
     * Every contact built from the phone rows, in query order, with ids "0", "1", ... matching
     * that order.
     */
    public ArrayList<Contact> contacts;
    /**
     * Filled by onClick with the checked contacts; each upload task reads the entry at index from
     * it.
     */
    public ArrayList<Contact> selectedContacts;
    /**
     * Snapshot of the checked contacts, rebuilt by rebuildSelection and applied back to the list
     * by markSelectedChildren; it stays null until the list first gains focus.
     */
    public CategoryList selection;

    public ProgressDialog progressDialog;

    /**
     * Number of contacts in the current upload run; the chain stops once index reaches it.
     */
    public int total = 0;

    /**
     * Position in selectedContacts of the contact being uploaded; onClick resets it to 0 and
     * onPostExecute advances it after each successful reply.
     */
    public int index = 0;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_contact_import);
        setActionBarTitle(R.string.menu_contacts);
        initActionBar();


        // Contacts load at once only if permission is already held; otherwise request code 2
        // routes the user's answer to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(ContactImport.this, new String[] { Manifest.permission.READ_CONTACTS }, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            // Code 2 matches the request made in onCreate; a denial, or an empty result from a
            // cancelled request, closes the activity because there is nothing to show.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadContacts();
                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * The list, search view and import button get their listeners only here, so while permission
     * is pending none of them responds.
     */
    public final void loadContacts() {

        fontHelper = new TextFormatter(this);
        selectAllCheckBox = (CheckBox) findViewById(R.id.chk_select_all);
        selectAllCheckBox.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        // Checking or unchecking select all applies the same state to every child of every group
        // the adapter currently reports.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean checked = isChecked;
                for (int i = 0; i < contactsAdapter.getGroupCount(); i++) {

                    for (int j = 0; j < contactsAdapter.getChildrenCount(i); j++) {
                        contactsAdapter.setContactSelected(i, j, checked);
                    }
                }
            }
        });
        ContentResolver cr = getContentResolver();
        ArrayList<String[]> contactList = new ArrayList<>();
        if(contactList.size() > 0){
            contactList.clear();
        }
        // Queries every phone-number row with all columns; a person with several numbers yields
        // several rows, and each becomes its own entry unless its number repeats.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                null, null, null);

        String mobile = "";
        String firstName = "";
        String lastName = "";
        String displayName = "";
        // Every row gets the same "n" flag, and each built Contact is also set as not favorite.
        String favorite = "n";

        while (cur.moveToNext())
        {
            mobile = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Spaces and punctuation are removed. Example: "+66 81-234-5678" becomes "66812345678".
            mobile = mobile.replaceAll("\\W", "");

            // The display name's first word is the first name and the rest the last name.
            // Letters of any script are kept.
            String[] names = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).trim().split("\\s+", 2);
            // Only letters, combining marks, digits and underscore survive; for example "Anna
            // Marie Lee" splits into "Anna" and "Marie Lee".
            firstName = names[0].replaceAll("[^\\p{L}\\p{M}\\p{N}_]", "");

            lastName = names.length > 1 ? names[1] : "";
            // The rest of the name gets the same filter, which also drops its inner spaces, so
            // "Marie Lee" becomes "MarieLee".
            lastName = lastName.replaceAll("[^\\p{L}\\p{M}\\p{N}_]", "");

            displayName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            // The whole display name is filtered the same way, so "Anna Marie Lee" becomes
            // "AnnaMarieLee".
            displayName = displayName.replaceAll("[^\\p{L}\\p{M}\\p{N}_]", "");

            String[] newContact = new String[] { mobile, firstName, lastName, displayName, favorite };

            try
            {
                // Rows whose number normalizes to an empty string, or whose processing throws, are
                // dropped without notice. The normalized form replaces the raw digits and is the
                // value checked for duplicates, so the first row with a given number is kept.
                String normalizedNumber = InputValidator.normalizeMobile(newContact[0]);


                if (!normalizedNumber.equalsIgnoreCase("")) {
                    newContact[0] = normalizedNumber;
                    if (!containsNumber(contactList, normalizedNumber)) {
                        contactList.add(newContact);
                    }
                }
            }
            catch (Exception e)
            {
                // pass
            }
        }
        cur.close();
        // Each row keeps its five fields in the order mobile, first name, last name, display name,
        // favorite flag.
        String[][] contactRows = new String[contactList.size()][5];
        for (int i = 0; i < contactRows.length; i++)
        {
            contactRows[i] = contactList.get(i);
        }
        this.contacts = new ArrayList();
        for (int i = 0; i < contactRows.length; i++)
        {
            String[] contact = contactRows[i];
            // The mobile number is the constructor argument; first name, last name and display
            // name follow in that order in setNames.
            Contact _contact = new Contact(contact[0]);
            _contact.setNames(contact[1], contact[2], contact[3]);
            _contact.setAgentId(AppConfig.agentId);
            // The id is the row position as text; onClick clears it to "" before a contact is
            // uploaded.
            _contact.setId(String.valueOf(i));
            _contact.setFavorite(false);
            _contact.setSelected(false);

            contacts.add(_contact);
        }


        contactsAdapter = new SelectableContactListAdapter(this, contacts);
        contactsAdapter.hideFavoriteIcons();

        contactsList = (ExpandableListView) findViewById(R.id.exp_list_contacts);
        contactsList.setAdapter(contactsAdapter);

        // All groups are expanded so every contact is visible without tapping a header; the same
        // loop runs after each filter, close and focus change.
        for (int i = 0; i < contactsAdapter.getGroupCount(); i++)
        {
            contactsList.expandGroup(i);
        }

        contactsList.setFocusable(true);
        contactsList.setOnFocusChangeListener(this);

        final SearchView searchView = (SearchView) findViewById(R.id.sv_search_contact);
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                if (contactsAdapter != null)
                {
                    // The adapter is set again and every group re-expanded after filtering, so the
                    // list shows the filtered groups open.
                    contactsAdapter.getFilter().filter(newText);
                    contactsList.setAdapter(contactsAdapter);

                    for (int i = 0; i < contactsAdapter.getGroupCount(); i++)
                    {
                        contactsList.expandGroup(i);
                    }
                }
                // Returning false leaves the search view's own default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                if (contactsAdapter != null)
                {
                    contactsAdapter.getFilter().filter(query);
                    contactsList.setAdapter(contactsAdapter);

                    for (int i = 0; i < contactsAdapter.getGroupCount(); i++)
                    {
                        contactsList.expandGroup(i);
                    }
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {

                // Closing the search only re-expands the groups; the adapter's last filter is not
                // reset here.
                for (int i = 0; i < contactsAdapter.getGroupCount(); i++) {
                    contactsList.expandGroup(i);
                }
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A tap on the collapsed search view opens it for typing.
                searchView.onActionViewExpanded();
            }
        });

        // prepare buttons

        Button btn_import = (Button) findViewById(R.id.btn_import);
        btn_import.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn_import.setOnClickListener(this);

        // Applies the saved selection to the new list. On the first load selection is still null,
        // so nothing is marked.
        markSelectedChildren();

    }

    /**
     * Linear scan of the mobile field of every row collected so far; returns true at the first
     * equal number and false for an empty list. Together with the query loop this makes loading
     * quadratic in the number of phone rows.
     */
    public final boolean containsNumber (ArrayList<String[]> contactList, String mobile)
    {
        boolean result = false;
        for(int index=0; index < contactList.size(); index ++)
        {
            String number = contactList.get(index)[0];
            if(mobile.replace("\\W", "").equals(number.replace("\\W", "")))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Each time the list gains focus, the adapter is attached again, the groups are expanded, and
     * the checked contacts are copied into selection.
     */
    @Override
    public void onFocusChange(View view, boolean focus)
    {
        if(focus)
        {
            contactsList.setAdapter(contactsAdapter);
            for (int i = 0; i < contactsAdapter.getGroupCount(); i++)
            {
                contactsList.expandGroup(i);
            }
            rebuildSelection();
        }
    }

    /**
     * For each saved contact, checks every child in any group whose mobile equals it, so a number
     * listed under several groups is checked in all of them. A null or empty selection changes
     * nothing.
     */
    public void markSelectedChildren()
    {
        Contact source = null;
        Contact target = null;
        if (selection != null && selection.getItems().size() > 0)
        {
            for (int i = 0; i < selection.getItems().size(); i++)
            {
                source = (Contact) selection.getItems().get(i);
                for (int group = 0; group < contactsAdapter.getGroupCount(); group++)
                {
                    for (int child = 0; child < contactsAdapter.getChildrenCount(group); child++)
                    {
                        target = (Contact) contactsAdapter.getChild(group, child);
                        if (target.getMobile().equals(source.getMobile()))
                        {
                            target.setSelected(true);
                            contactsAdapter.setContactSelected(group, child, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Discards the previous selection and collects every child whose isSelected is true. With no
     * adapter, the result is an empty list.
     */
    public void rebuildSelection()
    {
        Contact contact = null;
        if (selection != null)
        {
            selection.clear();
            selection = null;
        }
        selection = new CategoryList();
        if (contactsAdapter != null)
        {

            for (int group = 0; group < contactsAdapter.getGroupCount(); group++)
            {

                for (int child = 0; child < contactsAdapter.getChildrenCount(group); child++)
                {
                    contact = (Contact) contactsAdapter.getChild(group, child);
                    if (contact.isSelected())
                    {
                        selection.add(contact);
                    }
                }
            }
        }
    }

    /**
     * Only the import button is handled; any other view id falls to the default case and does
     * nothing.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_import:
                selectedContacts = new ArrayList<>();
                for (int group = 0; group < contactsAdapter.getGroupCount(); group++)
                {
                    for (int child = 0; child < contactsAdapter.getChildrenCount(group); child++)
                    {
                        Contact target = (Contact) contactsAdapter.getChild(group, child);
                        if(target.isSelected()){
                            // The id is cleared on each checked contact before it is queued for
                            // upload.
                            target.setId("");
                            selectedContacts.add(target);
                        }
                    }
                }
                // Uploads run one after another: onClick sends only the first contact, and the
                // shared index and total let onPostExecute send the rest. With nothing checked, an
                // error dialog is shown and no progress dialog appears.
                if(selectedContacts.size()>0){
                    progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                    progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                    progressDialog.show();
                    total = selectedContacts.size();
                    index = 0;

                    ContactUploadTask task = new ContactUploadTask();
                    // Parameters are read by position in doInBackground: id, agent id, mobile,
                    // first name, last name, nick name, favorite flag. Here the id is always ""
                    // and the flag always "N".
                    task.execute(
                            "",
                            AppConfig.agentId,
                            selectedContacts.get(index).getMobile(),
                            selectedContacts.get(index).getFirstName(),
                            selectedContacts.get(index).getLastName(),
                            selectedContacts.get(index).getNickName(),
                            "N"
                    );


                }else{
                    showErrorDialog(getString(R.string.please_select_some_contact));
                }

                break;
            default:
                break;
        }
    }

    /**
     * Sends one contact per run. doInBackground returns the response body for HTTP 200 and null
     * otherwise; onPostExecute, on the UI thread, decides whether to send the next contact or
     * stop.
     */
    public class ContactUploadTask extends AsyncTask<String, Void, String>
    {

        public URL url;


        public ContactUploadTask()
        {
        }

        @Override
        public void onPreExecute()
        {

        }

        @Override
        public String doInBackground(String... params)
        {
            // The unencrypted body wraps the fields in a "data" object. Spaces and hyphens are
            // removed from the mobile, so "081-234 5678" becomes "0812345678".
            String json = "{ "
                    + "\"data\":"
                    + "{\"id\":\"" + params[0] + "\","
                    + "\"agent_id\":\"" + params[1] + "\","
                    + "\"mobile\":\"" + params[2].replace(" ", "").replace("-", "") + "\","
                    + "\"first_name\":\"" + params[3] + "\","
                    + "\"last_name\":\"" + params[4] + "\","
                    + "\"nick_name\":\"" + params[5] + "\","
                    + "\"favorite\":\"" + params[6] + "\"}}";


            HttpsURLConnection conn = null;
            try
            {
                // Each branch below sets url again: the encrypted branch uses encryptedBaseUrl and
                // the other the plain base, both followed by the same service path.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.addContactService));
                if (AppConfig.encryptionEnabled)
                {

                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.addContactService));
                    // The encrypted form has no "data" wrapper and uses the mobile as given. Its
                    // cipher text becomes the whole body, sent as {"input": cipher}.
                    String plain = "{"
                            + "\"id\":\"" + params[0] + "\","
                            + "\"agent_id\":\"" + params[1] + "\","
                            + "\"mobile\":\"" + params[2] + "\","
                            + "\"first_name\":\"" + params[3] + "\","
                            + "\"last_name\":\"" + params[4] + "\","
                            + "\"nick_name\":\"" + params[5] + "\","
                            + "\"favorite\":\"" + params[6] + "\"}";

                    CryptoHelper securityHelper = new CryptoHelper();
                    String cipher = securityHelper.encrypt(plain);
                    json = "{"
                            + "\"input\":\"" + cipher + "\""
                            + "}";
                }
                else
                {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.addContactService));
                }

                // Three certificates are read from the app's assets. The finally block closes each
                // stream that was opened, even if parsing fails. A failure here goes to the catch
                // blocks below, and the method returns null.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream dep = null;
                InputStream root = null;
                InputStream intermediate = null;
                Certificate ca;
                Certificate ca2;
                Certificate ca3;
                try
                {
                    dep = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(dep);
                    root = new BufferedInputStream(getAssets().open("root.cer"));
                    ca2 = cf.generateCertificate(root);
                    intermediate = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    ca3 = cf.generateCertificate(intermediate);
                    System.out.println("testCert=" + ((X509Certificate)ca).getSubjectDN());
                }
                finally
                {
                    if (dep != null) dep.close();
                    if (root != null) root.close();
                    if (intermediate != null) intermediate.close();
                }
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty key store, which is then filled with the
                // three certificates and used to set up both factories.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", ca2);
                keyStore.setCertificateEntry("intermediateCert", ca3);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] kms = kmf.getKeyManagers();
                // The trust managers built from this store take part only when useCustomSslContext
                // is true; otherwise the context is created but never attached to the connection.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(kms, tmf.getTrustManagers(), null);


                // The two branches send the same request and differ only in whether
                // hostnameVerifier is installed, which verifyHostname decides.
                if (AppConfig.verifyHostname)
                {
                    conn = (HttpsURLConnection) url.openConnection();

                    if (AppConfig.useCustomSslContext)
                    {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.setHostnameVerifier(hostnameVerifier);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSslContext)
                    {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    // The body is written after connect with its newlines removed. getResponseCode
                    // then waits for the server's reply.
                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osr.write(json.replace("\n", ""));
                    osr.flush();
                    osr.close();

                    StringBuilder sb = new StringBuilder();
                    int responseCode = conn.getResponseCode();
                    // Only HTTP 200 yields a result. Any other status logs the server's message
                    // and falls through to the null return at the end.
                    if (responseCode == HttpsURLConnection.HTTP_OK)
                    {
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(isr);
                        String line = null;
                        while ((line = br.readLine()) != null)
                        {
                            // Each line read gets a newline appended, so the body is passed on
                            // with its line breaks restored.
                            sb.append(line + "\n");
                        }
                        br.close();
                        return sb.toString();
                    }
                    else
                    {
                        Log.e("GET PROFILE", conn.getResponseMessage());
                    }
                }
                else
                {
                    // Same request as the branch above, but the connection keeps its default
                    // hostname verifier.
                    conn = (HttpsURLConnection) url.openConnection();

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.useCustomSslContext)
                    {

                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osr.write(json.replace("\n", ""));
                    osr.flush();
                    osr.close();

                    StringBuilder sb = new StringBuilder();
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK)
                    {
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(isr);
                        String line = null;
                        while ((line = br.readLine()) != null)
                        {
                            sb.append(line + "\n");
                        }
                        br.close();
                        return sb.toString();
                    }
                    else
                    {
                        // Any status other than 200 logs the message, and the method falls through
                        // to return null.
                        Log.e("GET PROFILE", conn.getResponseMessage());
                    }
                }
            }
            catch (MalformedURLException exception)
            {
                exception.printStackTrace();
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
            catch (CertificateException exception)
            {
                exception.printStackTrace();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (UnrecoverableKeyException e)
            {
                e.printStackTrace();
            }
            catch (KeyStoreException e)
            {
                e.printStackTrace();
            }
            catch (KeyManagementException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The connection is disconnected on every path, after the body has already been
                // read on success.
                if (conn != null) conn.disconnect();
            }
            // Reached for any status other than 200 or any caught exception; onPostExecute treats
            // null as a failed upload.
            return null;
        }

        @Override
        public void onPostExecute(String result)
        {
            // Success depends only on the reply parsing as JSON, or, with encryption, on its
            // "output" field decrypting to JSON; no field of the parsed object is checked.
            if (result != null)
            {
                JSONObject json = null;
                try
                {

                    json = new JSONObject(result);

                    if (AppConfig.encryptionEnabled)
                    {
                        json = new JSONObject(result);
                        String e = json.getString("output");

                        CryptoHelper securityHelper = new CryptoHelper();
                        String d = securityHelper.decrypt(e);
                        json = new JSONObject(d);
                    }

                    // the first contact was already sent from onClick, so move on before sending the next one
                    index++;
                    // Example with total 3: onClick sends index 0, the first reply moves index to
                    // 1 and sends it, the second moves it to 2, and the third makes it 3. That
                    // equals total, so the dialog closes and the activity finishes.
                    if(index < total){
                        ContactUploadTask task = new ContactUploadTask();
                        task.execute(
                                "",
                                AppConfig.agentId,
                                selectedContacts.get(index).getMobile(),
                                selectedContacts.get(index).getFirstName(),
                                selectedContacts.get(index).getLastName(),
                                selectedContacts.get(index).getNickName(),
                                "N"
                        );
                    }else{
                        progressDialog.dismiss();
                        finish();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A reply that cannot be read ends the chain, so the dialog is closed here.
                    progressDialog.dismiss();
                    showErrorDialog(getString(R.string.some_problem));
                }
            }
            else
            {
                // A null result stops the chain. Contacts sent before it stay uploaded, and the
                // rest are not sent.
                progressDialog.dismiss();
                showErrorDialog(getString(R.string.some_problem));
            }

        }

    }

    /**
     * This verifier ignores the hostname it is given and checks the session's certificate against
     * the host returned by CryptoHelper.getHostName(). A connection is accepted only when the peer
     * matches that one configured host, whatever the URL says.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper securityHelper = new CryptoHelper();
            String host = securityHelper.getHostName();
            return hv.verify(host, session);
        }
    };

}
