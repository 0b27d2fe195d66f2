/*
 * Shows contacts in an expandable list with a favorites group first, then the other contacts
 * grouped by the first letter of their shown name. Each row has a favorite star and a selection
 * box. buildGroups derives groupHeaders and groupedContacts from the contacts list, and runs in
 * the constructor and after each filter. Selection and favorite changes act on the same Contact
 * objects these lists share. Tapping the star flips the favorite flag at once and starts
 * FavoriteUploadTask, which posts the change over HTTPS and flips it back when no reply arrives.
 * groupHeaders and groupedContacts stay index-aligned: entry n of one names entry n of the other.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectableContactListAdapter extends BaseExpandableListAdapter implements Filterable {


    /**
     * Set on the first filtering to the contacts list of that moment and kept afterwards. Each
     * later search therefore runs over that full list, not over an earlier result.
     */
    public ArrayList<Contact> allContacts;
    /**
     * The list currently shown: the constructor's list or the latest filter result. buildGroups
     * sorts it in place.
     */
    public ArrayList<Contact> contacts;
    public TextFormatter textHelper;
    /**
     * One list per group, parallel to groupHeaders, rebuilt from scratch by each buildGroups call.
     */
    public ArrayList<List<Contact>> groupedContacts;
    public boolean favoriteIconVisible = true;
    public List<String> groupHeaders;
    public final Context context;
    /**
     * The favorites group. It is added to groupedContacts only when it is non-empty.
     */
    public ArrayList<Contact> favoriteContacts;
    /**
     * Shared by all star taps. Each tap puts a new dialog here, and the finishing upload task
     * dismisses whichever dialog this field holds at that moment.
     */
    public ProgressDialog progressDialog ;
    /**
     * A single holder field for the whole adapter, reassigned from the view's tag on each
     * getChildView call.
     */
    public ContactViewHolder holder;
    public SelectableContactListAdapter(Context c, ArrayList<Contact> contacts) {
        context = c;
        this.contacts = contacts;
        textHelper = new TextFormatter(c);
        this.favoriteIconVisible = true;
        // Sorts the caller's list in place and builds the groups before the first draw.
        buildGroups(contacts);
    }

    public void hideFavoriteIcons() {
        // Only sets the flag. Stars already on screen change when their rows are bound again, and
        // then become INVISIBLE, so they keep their space.
        this.favoriteIconVisible = false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // request model of item at groupPosition, childPosition
        return groupedContacts.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child id and group id is 0, and hasStableIds returns false, so the list cannot
        // tell rows apart by id.
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int size= 0;
        try{
            // An out-of-range group index throws inside the try, and the count falls back to 0.
            size  = groupedContacts.get(groupPosition).size();
        }catch (Exception e){}
        return size;
    }


    @Override
    public Filter getFilter() {
        // Returns a new ContactFilter on each call. The full list it searches is the adapter's
        // allContacts, so every filter instance works from the same list.
        return new ContactFilter();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_contact_to_transfer, parent, false);
            // Fonts, view lookups and the first star visibility are set once per new view and kept
            // in its tag. Recycled views skip this block.
            holder = new ContactViewHolder();
            holder.nameView = ((TextView) convertView.findViewById(R.id.tv_contact_name));
            holder.nameView.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
            holder.numberView = ((TextView) convertView.findViewById(R.id.tv_contact_number));
            holder.numberView.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

            holder.favoriteIcon = ((ImageView) convertView.findViewById(R.id.ico_favorite));
            if (favoriteIconVisible == true) {
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteIcon.setVisibility(View.INVISIBLE);
            }

            holder.checkIcon = ((ImageView) convertView.findViewById(R.id.chk_selected));
            convertView.setTag(holder);
        }

        holder = (ContactViewHolder) convertView.getTag();

        String name = groupedContacts.get(groupPosition).get(childPosition).getFirstName();
        // An empty first name falls back to the mobile number as the shown name.
        if (name.length() < 1) {
            name = groupedContacts.get(groupPosition).get(childPosition).getMobile();
        }

        holder.nameView.setText(name);
        // Dashes are removed before TextFormatter.formatGroupsOf3 formats the number.
        String formattedNumber = textHelper.formatGroupsOf3(groupedContacts.get(groupPosition).get(childPosition).getMobile().replace("-", ""));
        holder.numberView.setText(formattedNumber);

        if (groupedContacts.get(groupPosition).get(childPosition).isFavorite() == true) {
            holder.favoriteIcon.setImageResource(R.drawable.favorite_ac_ic);
        } else {
            holder.favoriteIcon.setImageResource(R.drawable.favorite_non_ac_ic);
        }


        // Runs again for recycled views, whose star visibility was set when the view was first
        // built and may not match the current flag.
        if (favoriteIconVisible == true) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIcon.setVisibility(View.INVISIBLE);
        }

        // Captured for the selection box listener below, which reads this contact's current
        // selected state.
        final Contact contact = groupedContacts.get(groupPosition).get(childPosition);
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the contact up again by the positions captured at bind time, so it acts on
                // whichever contact sits at those positions when tapped.
                Contact contact = groupedContacts.get(groupPosition).get(childPosition);
                // The flag flips before the request is sent. FavoriteUploadTask flips it back only
                // when the request returns no reply.
                contact.setFavorite(!contact.isFavorite());

                String contactId = contact.getId();
                String agentId = AppConfig.agentId;
                String mobile=  contact.getMobile();
                String firstName = contact.getFirstName();
                String lastName= contact.getLastName();
                String nickName= contact.getNickName();
                // The server receives the new state as "Y" or "N".
                String favorite= "Y";
                if(contact.isFavorite()== true){
                    favorite= "Y";
                }else{
                    favorite= "N";
                }
                try{
                    // If creating or showing the dialog throws, the exception is dropped, no
                    // request starts, and the flag stays flipped.
                    progressDialog = new ProgressDialog(context, R.style.full_screen_dialog);
                    progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                    progressDialog.show();
                    // The arguments are in the order doInBackground reads them: id, agent id,
                    // mobile, first name, last name, nick name, favorite flag.
                    new SelectableContactListAdapter.FavoriteUploadTask().execute(contactId,agentId,mobile,firstName,lastName,nickName,favorite);
                }catch (Exception  e){

                }
            }
        });
        sharedPreferences.edit();

        // set check icon
        if (contact.isSelected() == true) {
            holder.checkIcon.setImageResource(R.drawable.check_box_ic);
        } else {
            holder.checkIcon.setImageResource(R.drawable.checkbox);
        }

        holder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the captured contact's current state, so each tap inverts it.
                // setContactSelected then updates and redraws.
                setContactSelected(groupPosition, childPosition, !contact.isSelected());
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Sorts, then makes one pass for favorites and one for the rest. Take first names anna, Ben,
     * bob and an empty name whose mobile is 0812. The sorted order is the empty name, anna, Ben,
     * bob, giving headers 0, a and B with groups [0812 contact], [anna], [Ben, bob]. The letter
     * test compares upper case, so bob joins Ben's group. Each header keeps the case of the first
     * contact in its group.
     */
    public final void buildGroups(ArrayList<Contact> contacts) {
        //sort the list
        Collections.sort(contacts,
                new Comparator<Contact>() {
                    public int compare(
                            Contact o1, Contact o2) {
                        // Sorting makes equal first letters adjacent, which the single grouping
                        // pass relies on. Contacts with empty first names sort first and keep
                        // their original order, because Collections.sort is stable.
                        return o1.getFirstName().toLowerCase().compareTo(o2.getFirstName().toLowerCase());
                    }
                });


        groupHeaders = new ArrayList<String>();
        groupedContacts = new ArrayList<List<Contact>>();
        // The upper-cased first letter of the group being filled. It starts empty, so the first
        // non-favorite always opens a new group.
        String firstLetterOfName = "";
        favoriteContacts = new ArrayList<Contact>();

        for (int z = 0; z < contacts.size(); z++) {
            if (contacts.get(z).isFavorite() == true) {
                // Adds the favorites header once, on the first favorite found.
                if (!containsFavoriteHeader()) {
                    groupHeaders.add(context.getString(R.string.favorite));
                }
                favoriteContacts.add(contacts.get(z));
            }
        }

        if (favoriteContacts.size() > 0) {
            groupedContacts.add(favoriteContacts);
        }
        List<Contact> letterContacts = null;

        for (int x = 0; x < contacts.size(); x++) {
            if (contacts.get(x).isFavorite() == false) {
                int firstName = contacts.get(x).getFirstName().length();
                // Needs a non-empty shown name. If both the first name and the mobile are empty,
                // substring(0, 1) throws StringIndexOutOfBoundsException.
                String fullNameToDisplay = contacts.get(x).getFirstName().isEmpty() ? contacts.get(x).getMobile() : contacts.get(x).getFirstName();

                if (!fullNameToDisplay.substring(0, 1).toUpperCase().equals(firstLetterOfName)) {
                    groupHeaders.add(fullNameToDisplay.substring(0, 1));
                    // A letter group is added to groupedContacts only when the next group starts.
                    // The last group is added after the loop.
                    if (letterContacts != null) {
                        groupedContacts.add(letterContacts);
                    }
                    letterContacts = new ArrayList<Contact>();
                    letterContacts.add(contacts.get(x));
                    firstLetterOfName = fullNameToDisplay.substring(0, 1).toUpperCase();
                } else {
                    letterContacts.add(contacts.get(x));
                }
            }
        }

        if (letterContacts != null) {
            if (letterContacts.size() > 0) {
                groupedContacts.add(letterContacts);
            }
        }
    }

    public final boolean containsFavoriteHeader() {
        if (groupHeaders != null && groupHeaders.size() > 0) {
            for (int x = 0; x < groupHeaders.size(); x++) {
                // Compares, ignoring case, against the localized favorite label. Within
                // buildGroups, groupHeaders is reset first, so a match appears only after the
                // first favorite has been added.
                if (groupHeaders.get(x).equalsIgnoreCase(context.getString(R.string.favorite))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // request list of items at groupPosition
        return groupedContacts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // return total number of groups
        return groupedContacts.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_contact_group, parent, false);
        }

        // Clamps an index past the headers to the last header. With no headers the index becomes
        // -1, and the size check below leaves the text unchanged.
        if (groupPosition >= groupHeaders.size()) {
            groupPosition = groupHeaders.size() - 1;
        }
        TextView headerTextView = (TextView) convertView.findViewById(R.id.tv_label_favorite);
        headerTextView.setTypeface(textHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        if (groupHeaders.size() > 0) {
            headerTextView.setText(groupHeaders.get(groupPosition));
        }

        ImageView favoriteImg = (ImageView) convertView.findViewById(R.id.img_favorite_header);
        // The favorites group is recognized only by its header text, so it alone gets the star
        // image and the primary colors.
        if (headerTextView.getText().equals(context.getText(R.string.favorite))) {
            favoriteImg.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.colorPrimary));
            headerTextView.setTextColor(ContextCompat.getColor(context,R.color.colorButtonPositiveText));
        } else {
            favoriteImg.setVisibility(View.GONE);
            convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.colorEditText));
            headerTextView.setTextColor(ContextCompat.getColor(context,R.color.colorInputText));
        }
        return convertView;
    }

    public class ContactViewHolder {
        public TextView nameView;
        public TextView numberView;
        public ImageView favoriteIcon;
        public ImageView checkIcon;
    }

    /**
     * Sets the flag on the grouped contact and on every entry of contacts with the same id, then
     * redraws. Grouped entries are the same objects as those in contacts and allContacts, so a
     * selection survives later filtering.
     */
    public void setContactSelected(int groupPosition, int childPosition, boolean selected) {
        groupedContacts.get(groupPosition).get(childPosition).setSelected(selected);


        String contactID = groupedContacts.get(groupPosition).get(childPosition).getId();
        // contacts must be non-null here. After a filter with a null constraint it is null.
        for (int x = 0; x < contacts.size(); x++) {
            String recordedId = contacts.get(x).getId();
            if (recordedId.equals(contactID)) {
                contacts.get(x).setSelected(selected);
            }
        }

        this.notifyDataSetChanged();
    }

    public class ContactFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Contact> tempList = new ArrayList<Contact>();

            if (allContacts == null) {
                allContacts = contacts;
            }

            // A null constraint leaves values null. publishResults then sets contacts to null and
            // keeps the previous groups.
            if (constraint != null) {
                //iterate through all names
                if (allContacts != null && allContacts.size() > 0) {
                    for (Contact contact : allContacts) {

                        String fullname = contact.getFirstName();
                        if(fullname.equalsIgnoreCase("")){
                            fullname = contact.getFirstName();
                        }
                        //if any matches found, add to matches list
                        if (
                                fullname.toLowerCase().contains(constraint.toString().toLowerCase())
                                        ||
                                        contact.getMobile().replace("-", "").contains(constraint.toString().replace("-", ""))) {

                            tempList.add(contact);
                        }
                    }
                }

                filterResults.values = tempList;
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread. The result replaces contacts and is regrouped, which also
            // sorts it in place.
            SelectableContactListAdapter.this.contacts = (ArrayList<Contact>) filterResults.values;
            if (contacts != null) buildGroups(contacts);
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Ignores the hostname it receives and asks the platform's default verifier whether the
     * session matches the name from CryptoHelper.getHostName().
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            CryptoHelper cryptoHelper = new CryptoHelper();
            return hv.verify(cryptoHelper.getHostName(), session);
        }
    };

    /**
     * Posts one contact's favorite change in the background. On the UI thread it redraws when the
     * reply's status is success, and reverts the flag when there is no reply. An AsyncTask runs
     * once, and contactId is kept from its arguments so revertFavorite knows which contact to
     * restore.
     */
    public class FavoriteUploadTask extends AsyncTask<String, Void, String> {
        public URL url;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order,
         * so revertFavorite sees the value.
         */
        private String contactId;
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(String result) {
            JSONObject jsonObject = null;
            // A null result comes from a non-200 reply or an exception caught in doInBackground.
            if (result != null) {
                try {
                    jsonObject = new JSONObject(result);
                    // With encryption on, the reply's output field holds the encrypted JSON that
                    // carries the status.
                    if (AppConfig.encryptPayloads) {
                        JSONObject tempJobj = new JSONObject(result);
                        String encrypt = tempJobj.getString("output");
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        jsonObject  = new JSONObject(cryptoHelper.decrypt(encrypt));
                    }
                    // A reply whose status is not success leaves the flipped flag in place. Only a
                    // missing reply reverts it.
                    if (jsonObject.getString("status").equals("success")) {
                        notifyDataSetChanged();
                    }
                    progressDialog.dismiss();
                    // Set for every reply whose status field could be read, successful or not. A
                    // JSONException skips it, and only the final dismiss runs.
                    AppConfig.reloadContacts = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                revertFavorite();
            }
            progressDialog.dismiss();
        }

        /**
         * Flips back every grouped contact whose id matches. Favorites and letter groups hold
         * disjoint contacts, so each contact object flips once, and a contact not in any group is
         * left as is.
         */
        private void revertFavorite() {
            for (List<Contact> group : groupedContacts) {
                for (Contact c : group) {
                    if (c.getId().equals(contactId)) {
                        c.setFavorite(!c.isFavorite());
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public String doInBackground(String... params) {
            contactId = params[0];
            String agentId = params[1];
            String mobile=  params[2];
            String firstName = params[3];
            String lastName= params[4];
            String nickName= params[5];
            String favorite = params[6];
            StringBuilder response = new StringBuilder();
            // Each value goes through JSONObject.quote, which adds quotes and escapes special
            // characters, so a name containing quotes keeps the JSON valid.
            String payload = "{ \"data\":{\"id\":" + JSONObject.quote(contactId) + ",\"agent_id\":" + JSONObject.quote(agentId) + ",\"mobile\":" + JSONObject.quote(mobile) + ",\"first_name\":" + JSONObject.quote(firstName) + ",\"last_name\":" + JSONObject.quote(lastName) + ",\"nick_name\":" + JSONObject.quote(nickName) + ",\"favorite\":" + JSONObject.quote(favorite) + "}}";
            HttpsURLConnection connection = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.favoriteContactPath));
                if (AppConfig.encryptPayloads) {
                    // Encrypted mode switches to encryptedBaseUrl and sends only an input field.
                    // The contact fields travel inside the encrypted text.
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.favoriteContactPath));
                    // the encrypted request wraps the plain contact object in an "input" field
                    String plainPayload = "{\"id\":" + JSONObject.quote(contactId) + ",\"agent_id\":" + JSONObject.quote(agentId) + ",\"mobile\":" + JSONObject.quote(mobile) + ",\"first_name\":" + JSONObject.quote(firstName) + ",\"last_name\":" + JSONObject.quote(lastName) + ",\"nick_name\":" + JSONObject.quote(nickName) + ",\"favorite\":" + JSONObject.quote(favorite) + "}";
                    payload = "{\"input\":\"" + new CryptoHelper().encrypt(plainPayload) + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.favoriteContactPath));
                }
                // Loads three certificates from the app's assets. A missing asset raises
                // IOException, which is caught below, so the task returns null and the favorite is
                // reverted.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca1 = null, ca2 = null, ca3 = null;
                InputStream cert1 = null;
                InputStream cert2 = null;
                InputStream cert3 = null;
                try {
                    cert1 = new BufferedInputStream(context.getAssets().open("rom_production.cer"));
                    ca1 = cf.generateCertificate(cert1);
                    cert2 = new BufferedInputStream(context.getAssets().open("root.cer"));
                    ca2 = cf.generateCertificate(cert2);
                    cert3 = new BufferedInputStream(context.getAssets().open("intermediate.cer"));
                    ca3 = cf.generateCertificate(cert3);
                    X509Certificate e = (X509Certificate) ca1;
                    System.out.println("testCert=" + e.getSubjectDN());
                } finally {
            /* ensure the input stream gets closed */
                    if (cert1 != null) cert1.close();
                    if (cert2 != null) cert2.close();
                    if (cert3 != null) cert3.close();
                }

                //create a keystore containing the certificates
                KeyStore keyStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
                // load(null, null) creates an empty in-memory store before the certificate entries
                // are added.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca1);
                keyStore.setCertificateEntry("rootCert", ca2);
                keyStore.setCertificateEntry("intermediateCert", ca3);

                //create and init a keyManagerFactory with the keystore
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                keyManagerFactory.init(keyStore, null);

                //get the keyManager and add to the list
                List<KeyManager> keyManagers = new ArrayList<>();
                Collections.addAll(keyManagers, keyManagerFactory.getKeyManagers());

                //create and init a trustManagerFactory with the keystore
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Trust managers built from this store take these three certificates as their
                // trust anchors. The resulting socket factory is applied only when
                // AppConfig.forceSslSocketFactory is set.
                trustManagerFactory.init(keyStore);

                //get the trustManager and add to the list
                List<TrustManager> trustManagers = new ArrayList<>();
                Collections.addAll(trustManagers, trustManagerFactory.getTrustManagers());
                // init the SSL context

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(keyManagers.toArray(new KeyManager[]{}), trustManagers.toArray(new TrustManager[]{}), null);
                // The two branches differ only in that this one installs hostnameVerifier. Both
                // send the same request and read the reply the same way.
                if (AppConfig.useClientCertificates == true) {
                    connection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.forceSslSocketFactory) {
                        connection.setSSLSocketFactory(sc.getSocketFactory());
                    }
                    connection.setHostnameVerifier(hostnameVerifier);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.forceSslSocketFactory) {
                        connection.setSSLSocketFactory(sc.getSocketFactory());
                    }
                    connection.connect();

                    //Create OutputStreamWriter to write the output to the connection
                    OutputStream outputStream = connection.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    //Write string
                    payload = payload.replace("\n", "");
                    wr.write(payload);
                    wr.flush();
                    //close writer
                    wr.close();
                    // Only a 200 reply is read, with each line joined by "\n". Any other status
                    // logs the response message and returns null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = connection.getInputStream();
                        InputStreamReader streamReader = new InputStreamReader(responseStream);
                        BufferedReader bufferedReader = new BufferedReader(streamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            response.append(line + "\n");
                        }
                        bufferedReader.close();
                        return response.toString();
                    } else {
                        Log.e("SEND Favorite CONTACT", connection.getResponseMessage());
                        return null;
                    }
                } else {
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if (AppConfig.forceSslSocketFactory) {
                        connection.setSSLSocketFactory(sc.getSocketFactory());
                    }
                    connection.connect();
                    //Create OutputStreamWriter to write the output to the connection
                    OutputStream outputStream = connection.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    //Write string
                    payload = payload.replace("\n", "");
                    wr.write(payload);
                    wr.flush();
                    wr.close();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = connection.getInputStream();
                        InputStreamReader streamReader = new InputStreamReader(responseStream);
                        BufferedReader bufferedReader = new BufferedReader(streamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            response.append(line + "\n");
                        }
                        bufferedReader.close();
                        return response.toString();
                    } else {
                        Log.e("SEND Favorite CONTACT", connection.getResponseMessage());
                        return null;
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
            } finally {
                // The connection is released on every path, including the early returns.
                if (connection != null) connection.disconnect();
            }
            // Reached after any of the caught exceptions, so each of those failures also yields
            // null and a reverted favorite.
            return null;
        }
    }


}
