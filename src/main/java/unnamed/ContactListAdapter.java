/*
 * Backs an expandable contact list. Contacts are sorted by first name and split into an optional
 * favorites group, followed by groups keyed on the first character of each remaining contact, with
 * groupTitles kept parallel to groups. The filter narrows the list by a name or mobile substring
 * and rebuilds the groups on the UI thread. Tapping a row's star flips the contact's favorite flag
 * at once, shows a progress dialog and starts FavoriteContactTask, which posts the change over
 * HTTPS with a keystore built from bundled certificates. If the server does not confirm success,
 * the flag is flipped back.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactListAdapter extends BaseExpandableListAdapter implements
        Filterable {

    public final Context context;
    /**
     * Kept in the same order as groups, so index i labels groups.get(i); buildGroups rebuilds both
     * together.
     */
    public List<String> groupTitles;
    public ArrayList<List<Contact>> groups;
    public ArrayList<Contact> favorites;
    public ArrayList<Contact> contacts;
    /**
     * Holds the unfiltered list. It is captured on the first filter run, before contacts is
     * replaced by filtered results, so later searches start from the full set rather than from the
     * last result.
     */
    public ArrayList<Contact> allContacts;
    /**
     * Reassigned on every getChildView call, so it refers only to the most recently bound row; the
     * click handler acts on the captured contact instead.
     */
    public ImageView favoriteIcon = null;
    /**
     * Created on each star tap and dismissed in FavoriteContactTask.onPostExecute; a second tap
     * before the task completes replaces this reference.
     */
    public ProgressDialog progressDialog;

    public TextFormatter helper;

    /**
     * buildGroups sorts the passed list in place, so the caller's list order changes too.
     */
    public ContactListAdapter(Context context, ArrayList<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        this.helper = new TextFormatter(context);
        buildGroups(contacts);
    }

    /**
     * Rebuilds groupTitles, groups and favorites from scratch. Favorites come first as one group.
     * Non-favorites are split into runs that share an upper-cased first character of the first
     * name, or of the mobile when the name is empty. Grouping only compares with the previous key,
     * so it depends on the sort placing equal letters together. For example, Anna, bob and Ben
     * sort as Anna, Ben, bob and form groups titled A and B; titles keep the case of the first
     * contact in each run.
     */
    public final void buildGroups(ArrayList<Contact> contacts) {
        // The sort is case-insensitive and uses the first name only, so contacts with an empty
        // first name sort ahead of all others.
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact p1, Contact p2) {
                return p1.getFirstName().toLowerCase().compareTo(p2.getFirstName().toLowerCase());
            }
        });
        this.groupTitles = new ArrayList<>();
        this.groups = new ArrayList<>();
        this.favorites = new ArrayList<>();

        // Add Favorites
        for (int iContact = 0; iContact < contacts.size(); iContact++) {
            // The favorites title is added once, on the first favorite found; groupTitles was just
            // cleared, so hasFavoriteGroup stays false until then.
            if (contacts.get(iContact).isFavorite()) {
                if (!hasFavoriteGroup())
                    this.groupTitles.add(context.getString(R.string.favorite));
                this.favorites.add(contacts.get(iContact));
            }
        }
        // An empty favorites list is left out, so group 0 is then the first letter group, matching
        // the absence of a favorites title.
        if (favorites.size() > 0)
            groups.add(favorites);

        // Add All other contacts, grouped by their first letter
        ArrayList<Contact> currentGroup = null;
        String currentKey = "";
        for (int iContact = 0; iContact < contacts.size(); iContact++) {
            if (!contacts.get(iContact).isFavorite()) {
                contacts.get(iContact).getFirstName().length();
                // When the first name is empty, the mobile is used instead, so such contacts are
                // grouped by the first character of their number.
                String name = contacts.get(iContact).getFirstName().isEmpty() ? contacts.get(iContact).getMobile() : contacts.get(iContact).getFirstName();
                if (!name.substring(0, 1).toUpperCase().equals(currentKey)) {
                    this.groupTitles.add(name.substring(0, 1));
                    // A run is stored only when the next key starts; the last run is added after
                    // the loop.
                    if (currentGroup != null)
                        groups.add(currentGroup);
                    currentGroup = new ArrayList<>();
                    currentGroup.add(contacts.get(iContact));
                    currentKey = name.substring(0, 1).toUpperCase();
                } else {
                    currentGroup.add(contacts.get(iContact));
                }
            }
        }
        if (currentGroup != null && currentGroup.size() > 0)
            groups.add(currentGroup);

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child reports id 0, which agrees with hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycled row views are reused as they are; every field below is set again on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_contact_normal, parent,
                    false);
        }
        TextView name = (TextView) convertView
                .findViewById(R.id.tv_contact_name);
        name.setTypeface(helper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        TextView number = (TextView) convertView
                .findViewById(R.id.tv_contact_number);
        number.setTypeface(helper.loadTypeface(R.string.DBHelvethaicaMonX));
        favoriteIcon = (ImageView) convertView.findViewById(R.id.ico_favorite);
        // Any exception while binding is swallowed, so the row keeps whatever text and icon the
        // recycled view already held.
        try {
            String contactName = groups.get(groupPosition).get(childPosition)
                    .getFirstName();
            contactName = contactName.length() < 1 ? groups.get(groupPosition)
                    .get(childPosition).getMobile() : contactName;
            name.setText(contactName);
            // Dashes are removed before formatting, so 12-34 reaches formatGroupsOf3 as 1234.
            number.setText(helper.formatGroupsOf3(groups.get(groupPosition)
                    .get(childPosition).getMobile().replace("-", "")));
            if (groups.get(groupPosition).get(childPosition).isFavorite()) {
                favoriteIcon.setImageResource(R.drawable.favorite_ac_ic);
            } else {
                favoriteIcon.setImageResource(R.drawable.favorite_non_ac_ic);
            }
        } catch (Exception e) {
        }
        // Captured as final so the listener acts on this row's contact; rebinding a recycled view
        // installs a new listener for its new contact.
        final Contact contact = groups.get(groupPosition).get(childPosition);
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the request is made, and onPostExecute flips it back
                // unless the save is confirmed. The server receives the new state as Y or N.
                contact.setFavorite(!contact.isFavorite());
                String status = contact.isFavorite() ? "Y" : "N";

                try {
                    progressDialog = new ProgressDialog(context, R.style.full_screen_dialog);
                    progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                    progressDialog.show();
                    FavoriteContactTask task = new FavoriteContactTask();
                    task.contact = contact;
                    // The argument order is fixed: doInBackground reads params 0 to 6 as id, agent
                    // id, mobile, first name, last name, nick name and favorite status.
                    task.execute(contact.getId(), AppConfig.agentId, contact.getMobile(), contact.getFirstName(), contact.getLastName(), contact.getNickName(), status);

                } catch (Exception e) {

                }
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An out-of-range group position yields 0 rather than throwing.
        try {
            return groups.get(groupPosition).size();
        } catch (Exception e) {
            return 0;
        }

    }

    @Override
    public Filter getFilter() {
        // A new filter is created on each call; all of them share state through allContacts and
        // contacts.
        return new ContactFilter();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_contact_group, parent,
                    false);
        }
        // Clamps the position to the last title. When groupTitles is empty this gives -1, which
        // the size check below keeps from being used.
        groupPosition = groupPosition < groupTitles.size() ? groupPosition
                : (groupTitles.size() - 1);
        TextView title = (TextView) convertView
                .findViewById(R.id.tv_label_favorite);
        title.setTypeface(helper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        if (groupTitles.size() > 0)
            title.setText(groupTitles.get(groupPosition));

        ImageView img_fav = (ImageView) convertView.findViewById(R.id.img_favorite_header);

        // The favorites header is recognised by its displayed text matching the favorite string,
        // so its styling follows the title rather than the group index.
        if (title.getText().equals(context.getText(R.string.favorite))) {
            img_fav.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            title.setTextColor(ContextCompat.getColor(context, R.color.colorButtonPositiveText));
        } else {
            img_fav.setVisibility(View.GONE);
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorEditText));
            title.setTextColor(ContextCompat.getColor(context, R.color.colorInputText));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    /**
     * Case-insensitive scan of groupTitles for the favorite string; returns false when the titles
     * are null or empty.
     */
    public final boolean hasFavoriteGroup() {
        boolean hasFavoriteGroup = false;
        if (groupTitles != null && groupTitles.size() > 0)
            for (int i = 0; i < groupTitles.size(); i++) {
                if (groupTitles.get(i).equalsIgnoreCase(
                        context.getString(R.string.favorite))) {
                    hasFavoriteGroup = true;
                    break;
                }
            }

        return hasFavoriteGroup;
    }

    public class ContactFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence filterStr) {
            FilterResults results = new FilterResults();
            ArrayList<Contact> tempList = new ArrayList<Contact>();

            if (allContacts == null) {
                allContacts = contacts;
            }

            // With a null query, results.values stays null, so publishResults sets contacts to
            // null and keeps the current groups.
            if (filterStr != null) {

                if (allContacts != null && allContacts.size() > 0) {

                    for (int i = 0; i < allContacts.size(); i++) {

                        String contactName = allContacts.get(i).getFirstName();
                        contactName = contactName.equalsIgnoreCase("") ? allContacts.get(i)
                                .getFirstName() : contactName;
                        if (contactName.toLowerCase().contains(
                                filterStr.toString().toLowerCase())
                                || allContacts.get(i).getMobile()
                                .replace("-", "")
                                .contains(
                                        filterStr.toString().replace("-",
                                                ""))) {
                            tempList.add(allContacts.get(i));
                        }
                    }

                }
                results.values = tempList;
            }
            return results;

        }

        @Override
        public void publishResults(CharSequence arg0, FilterResults results) {
            // Runs on the UI thread. It replaces contacts with the filtered list and regroups it,
            // which also sorts that list in place.
            contacts = (ArrayList<Contact>) results.values;
            if (contacts != null) buildGroups(contacts);
            notifyDataSetChanged();

        }

    }

    // Checks the session against the app's configured host instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(new CryptoHelper().getHostName(), session);
        }
    };

    /**
     * Posts one favorite change and returns the raw response body. It returns null on a non-200
     * status or on any of the caught exceptions, and onPostExecute interprets the result on the UI
     * thread. contact must be set before execute so that a failed save can be reverted.
     */
    public class FavoriteContactTask extends AsyncTask<String, Void, String> {
        public URL url = null;
        private Contact contact;

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(String... params) {
            String serverRespond = null;
            // Escape values so quotes or backslashes cannot break the JSON body
            for (int n = 0; n < params.length; n++) {
                if (params[n] != null) {
                    // JSONObject.quote wraps the escaped text in double quotes, which are trimmed
                    // here because the template supplies its own; for example a"b becomes a\"b.
                    // Null parameters are left null and appear in the body as the text null.
                    String quoted = JSONObject.quote(params[n]);
                    params[n] = quoted.substring(1, quoted.length() - 1);
                }
            }
            String post_data = "{ \"data\":{\"id\":\"" + params[0] + "\",\"agent_id\":\"" + params[1] + "\",\"mobile\":\"" + params[2] + "\",\"first_name\":\"" + params[3] + "\",\"last_name\":\"" + params[4] + "\",\"nick_name\":\"" + params[5] + "\",\"favorite\":\"" + params[6] + "\"}}";
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.favoriteContactPath));
                // With encryption on, the fields are sent without the data wrapper, encrypted by
                // CryptoHelper and placed as the input value, and the request goes to the
                // encrypted base URL instead.
                if (AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.favoriteContactPath));
                    String decPost_data = "{\"id\":\"" + params[0] + "\",\"agent_id\":\"" + params[1] + "\",\"mobile\":\"" + params[2] + "\",\"first_name\":\"" + params[3] + "\",\"last_name\":\"" + params[4] + "\",\"nick_name\":\"" + params[5] + "\",\"favorite\":\"" + params[6] + "\"}";
                    post_data = "{\"input\":\"" + new CryptoHelper().encrypt(decPost_data) + "\"}";

                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.favoriteContactPath));
                }
                // Parses three certificates bundled as assets. The finally block closes whichever
                // streams were opened, even if a later open or parse throws.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream cert = null;
                InputStream root = null;
                InputStream intermediate = null;
                Certificate ca = null;
                Certificate caRoot = null;
                Certificate caIntermediate = null;
                try {
                    cert = new BufferedInputStream(context.getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(cert);

                    root = new BufferedInputStream(context.getAssets().open("root.cer"));
                    caRoot = cf.generateCertificate(root);

                    intermediate = new BufferedInputStream(context.getAssets().open("intermediate.cer"));
                    caIntermediate = cf.generateCertificate(intermediate);
                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (cert != null) cert.close();
                    if (root != null) root.close();
                    if (intermediate != null) intermediate.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Initialize an empty keystore
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caRoot);
                keyStore.setCertificateEntry("intermediateCert", caIntermediate);
                // Create a KeyManager factory
                String kmfAlgorithm = "X509";
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlgorithm);
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Create a TrustManager factory to make SSL connections from keystore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The trust managers accept only the three certificates above, and they apply only
                // to connections given this context's socket factory.
                tmf.init(keyStore);

                // Create SSL Context for with key and trust manager
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keyManagers, tmf.getTrustManagers(), null);
                HttpsURLConnection connection = null;
                OutputStreamWriter osw = null;
                BufferedReader br = null;
                try {
                // Both branches build the same POST. Only this one installs hostnameVerifier, and
                // in both the custom socket factory is applied only when sslPinningEnabled is set.
                if (AppConfig.verifyHostname) {
                    connection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.sslPinningEnabled) {
                        connection.setSSLSocketFactory(ssl.getSocketFactory());
                    }
                    connection.setHostnameVerifier(hostnameVerifier);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type",
                            "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Authorization",
                            "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.sslPinningEnabled) {
                        connection.setSSLSocketFactory(ssl.getSocketFactory());
                    }

                    connection.connect();
                    OutputStream os = connection.getOutputStream();
                    osw = new OutputStreamWriter(os,
                            StandardCharsets.UTF_8);
                    // The body is written as UTF-8 with any newlines removed.
                    osw.write(post_data.replace("\n", ""));

                    osw.flush();
                    osw.close();

                    StringBuilder sb = new StringBuilder();
                    // Only HTTP 200 reads the body. Any other status logs the message and leaves
                    // serverRespond null, which onPostExecute treats as a failed save.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                        br = new BufferedReader(isr);
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Lines are rejoined with a trailing newline each, so the text keeps
                            // its line breaks for the JSON parse.
                            sb.append(line + "\n");
                        }
                        br.close();

                        serverRespond = sb.toString();
                    } else {
                        Log.e("SEND Favorite CONTACT", connection.getResponseMessage());

                    }

                } else {
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type",
                            "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Authorization",
                            "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.sslPinningEnabled) {
                        connection.setSSLSocketFactory(ssl.getSocketFactory());
                    }

                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    osw = new OutputStreamWriter(os,
                            StandardCharsets.UTF_8);
                    osw.write(post_data.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    StringBuilder sb = new StringBuilder();

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                        br = new BufferedReader(isr);
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();

                        serverRespond = sb.toString();

                    } else {
                        Log.e("SEND Favorite CONTACT", connection.getResponseMessage());
                    }
                }
                } finally {
                    // Closing a stream already closed above has no effect, and the inner finally
                    // makes disconnect run even if a close throws.
                    try {
                        if (osw != null) osw.close();
                        if (br != null) br.close();
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }

            } catch (MalformedURLException e) {
                // Each caught exception is only printed, so the task returns null and
                // onPostExecute reverts the favorite flag.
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
            return serverRespond;
        }

        @Override
        public void onPostExecute(String result) {
            // saved becomes true only when the response, decrypted first if encryption is on, has
            // the status success; in that case AppConfig.reloadContacts is raised. Otherwise,
            // whether from a null result, another status or malformed JSON, the earlier flip is
            // undone and the list is redrawn.
            boolean saved = false;
            if (result != null) {
                JSONObject json = null;
                try {
                    // The body is parsed once up front, so text that is not JSON fails before any
                    // decryption. With encryption on, the decrypted output field replaces json.
                    json = new JSONObject(result);

                    if (AppConfig.encryptionEnabled) {
                        JSONObject content = new JSONObject(result);
                        String encRespond = content.getString("output");
                        String decRespond = new CryptoHelper().decrypt(encRespond);
                        json = new JSONObject(decRespond);
                    }

                    if (json.getString("status").equals("success")) {
                        saved = true;
                        notifyDataSetChanged();
                        AppConfig.reloadContacts = true;
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!saved && contact != null) {
                contact.setFavorite(!contact.isFavorite());
                notifyDataSetChanged();
            }
            // Dismiss runs on every path, including null results and parse errors, so the dialog
            // cannot stay on screen after the task ends.
            progressDialog.dismiss();
        }

    }


}
