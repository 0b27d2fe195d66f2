/*
 * Lets a user edit three addresses (official, contact and work) taken from the ProfileRecord
 * passed in with the intent, then sends the updated profile on to RegisterReuploadImages. Each
 * address has province, district and sub-district spinners filled from the server in a cascade:
 * ProvinceFetchTask fills all three province lists, a province pick starts a DistrictFetchTask,
 * and a district pick starts a SubDistrictFetchTask. A level string of "1", "2" or "3" tells a
 * task which address's arrays, spinner and listener to replace. Selections live in parallel name
 * and code arrays indexed by spinner position, with position 0 a please-select placeholder, and
 * check boxes copy one address into another by copying text and spinner positions. Requests are
 * JSON POSTs over HTTPS with a bearer token, optionally encrypted through CryptoHelper and
 * optionally tied to certificates bundled in the assets.
 */
package com.zaltefen.rtap.rommobile.RegisterProfile;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.AttachmentItem;
import unnamed.CryptoHelper;
import unnamed.ProfileRecord;
import unnamed.TextFormatter;
import android.support.v4.content.ContextCompat;

/**
 * Address page of the registration information (reupload).
 */

public class RegisterReuploadProfileAddress extends MasterActivity {


    /**
     * Official address inputs. The street number is required by the Next button. The post code
     * field is written by the official sub-district listener and read back by saveAddress when it
     * holds at least five characters.
     */
    public EditText             officialStreetNumberField;
    public EditText             officialStreetField;
    public Spinner              officialProvinceSpinner;
    public Spinner              officialDistrictSpinner;
    public Spinner              officialSubDistrictSpinner;
    public EditText             officialPostCodeField;

    /**
     * Contact address inputs. Besides direct editing, they are filled by copyOfficialToContact
     * when the same-as-above box is checked and emptied by clearContactAddress when it is
     * unchecked.
     */
    public EditText             contactStreetNumberField;
    public EditText             contactStreetField;
    public Spinner              contactProvinceSpinner;
    public Spinner              contactDistrictSpinner;
    public Spinner              contactSubDistrictSpinner;
    public EditText             contactPostCodeField;

    /**
     * Work address inputs. They can be filled from the official or contact address through
     * copyAddressToWork, driven by the two same-as check boxes.
     */
    public EditText             workStreetNumberField;
    public EditText             workStreetField;
    public Spinner              workProvinceSpinner;
    public Spinner              workDistrictSpinner;
    public Spinner              workSubDistrictSpinner;
    public EditText             workPostCodeField;

    /**
     * Labels and extra fields for soi and village number, which the Next button does not require.
     */
    public TextView             officialSoiLabel;
    public TextView             officialVillageNoLabel;
    public EditText             officialSoiField;
    public EditText             officialVillageNoField;
    public TextView             contactSoiLabel;
    public TextView             contactVillageNoLabel;
    public EditText             contactSoiField;
    public EditText             contactVillageNoField;

    public TextView             workSoiLabel;
    public TextView             workVillageNoLabel;
    public TextView             workStreetNumberLabel;
    public TextView             workStreetLabel;
    public TextView             workProvinceLabel;
    public TextView             workDistrictLabel;
    public TextView             workSubDistrictLabel;
    public TextView             workPostCodeLabel;
    public EditText             workSoiField;
    public EditText             workVillageNoField;

    /**
     * Same-as-above box linking the contact address to the official one. While it is checked,
     * official province, district and sub-district picks move the contact spinners to the same
     * positions, and a freshly loaded contact district or sub-district list jumps to the official
     * position.
     */
    public CheckBox             sameAsAboveCheckBox;

    /**
     * The two work-address copy boxes exclude each other: checking one unchecks the other and runs
     * copyAddressToWork with 1 for official or 2 for contact. A work province pick that differs
     * from the source address's province unchecks the box.
     */
    public CheckBox             sameAsOfficialAddressCheckBox;
    public CheckBox             sameAsContactAddressCheckBox;

    /**
     * Shows the address reject messages from the profile, one dash-prefixed line each; it is
     * hidden when there are none.
     */
    public TextView             personalInfoErrorView;

    /**
     * Read from the intent extra "register_profile" in loadProfile before any view is bound. It
     * supplies the initial field texts and the names used to restore spinner selections, and
     * saveAddress writes the edited addresses back into it before it is passed to the next page.
     */
    public ProfileRecord        profile;

    /**
     * Province arrays are parallel and one entry longer than the server list: index 0 holds the
     * placeholder text or an empty string, and index i holds server row i-1. A spinner position
     * therefore indexes straight into them; with 3 provinces from the server each array has 4
     * entries.
     */
    public String[]             officialProvinceNames;
    public String[]             officialProvinceShortNames;
    /**
     * Current official province selection, set by the official province listener on every pick,
     * including the placeholder, which gives the placeholder text and empty strings. saveAddress
     * stores these values.
     */
    public String               officialProvinceName, officialProvinceShort, officialProvinceCode;
    public String[]             officialProvinceCodes;

    public String[]             officialDistrictNames;
    public String[]             officialDistrictCodes;
    public String               officialDistrictName;
    public String               officialDistrictCode;

    public String[]             officialSubDistrictNames;
    /**
     * Post codes per official sub-district position, from each row's postal_value; index 0 is
     * empty.
     */
    public String[]             officialSubDistrictPostCodes;
    public String               officialSubDistrictName;
    public String               officialPostCode;

    public String[]             contactProvinceNames;
    public String[]             contactProvinceShortNames;
    public String[]             contactProvinceCodes;
    /**
     * selectedRegionCode is written only by the official province listener, and saveAddress stores
     * it as the region code of all three addresses.
     */
    public String               contactProvinceName, contactProvinceShort, contactProvinceCode, selectedRegionCode;

    public String[]             contactDistrictNames;
    public String[]             contactDistrictCodes;
    public String               contactDistrictName;
    public String               contactDistrictCode;

    public String[]             contactSubDistrictNames;
    public String[]             contactSubDistrictPostCodes;
    public String               contactSubDistrictName;
    public String               contactPostCode;

    public String[]             workProvinceNames;
    public String[]             workProvinceShortNames;
    public String[]             workProvinceCodes;
    public String               workProvinceName, workProvinceShort, workProvinceCode;
    /**
     * Region code per province position. One array serves all three province lists, since they are
     * built from the same server rows in the same order.
     */
    public String[]             provinceRegionCodes;

    public String[]             workDistrictNames;
    public String[]             workDistrictCodes;
    public String               workDistrictName;
    public String               workDistrictCode;

    public String[]             workSubDistrictNames;
    public String[]             workSubDistrictPostCodes;
    public String               workSubDistrictName;
    /**
     * Work post code as held for saving; the work sub-district listener sets it, and saveAddress
     * overrides it with the work post code field when that field has at least five characters.
     */
    public String               workSubDistrictPostCode;

    /**
     * Set when the same-as-above box is checked and cleared by the next contact sub-district pick,
     * so that pick takes the official post code field's text instead of the contact list's post
     * code. Unchecking the box also clears it.
     */
    public boolean              copyingFromOfficial = false;

    /**
     * Used only when AppConfig.useHostnameVerifier is on. The hostname argument is not used;
     * instead the platform default verifier checks the session against the host name returned by
     * CryptoHelper, and its answer decides whether the connection is accepted.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            // A new CryptoHelper is made on each verification to read the host name.
            return hv.verify(new CryptoHelper().getHostName(), session);
        }
    };

    /** Fetches the province list and fills the official, contact and work province spinners. */
    public class ProvinceFetchTask extends AsyncTask<Void, Void, String> {

        /**
         * The URL this run posts to, chosen in doInBackground.
         */
        public URL url;

        /**
         * Runs off the main thread and returns the response body with each line followed by a
         * newline, or null on a non-200 status or any of the caught exceptions. This request sends
         * no body, only headers.
         */
        @Override
        public String doInBackground(Void... params) {
            HttpsURLConnection urlConnection = null;
            try {
                // The URL is the encrypted-API base joined with the province path when
                // AppConfig.encryptionEnabled is on, otherwise the plain base with the same path;
                // the encryption flag must match how onPostExecute reads the reply.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.provincePath));
                if(AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.provincePath));
                }
                else url = new URL(AppConstants.baseUrl.concat(AppConstants.provincePath));

                // Parses three certificates bundled in the app assets. The finally block closes
                // each stream that was opened, even when parsing fails, and a missing asset throws
                // an IOException that ends the task with a null result.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream rootInput = null;
                InputStream intermediateInput = null;

                Certificate testCert;
                Certificate rootCert;
                Certificate intermediateCert;

                try {

                    // The subject name of the first certificate is printed to standard output
                    // after all three are parsed.
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(caInput);

                    rootInput = new BufferedInputStream(getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(rootInput);

                    intermediateInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediateCert = cf.generateCertificate(intermediateInput);


                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                }finally {
                    if (caInput != null) caInput.close();
                    if (rootInput != null) rootInput.close();
                    if (intermediateInput != null) intermediateInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                // Loading the key store with null creates it empty in memory; the three
                // certificates are then added as trusted entries under fixed aliases.
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                // The key managers come from the same store, which holds certificates but no
                // private keys.
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                keyManagerFactory.init(keyStore,null);
                KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

                // The trust managers take the three stored certificates as their trust anchors, so
                // a context built from them accepts server chains that lead to one of these
                // certificates.
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");

                // Passing null for the random source lets the SSL context pick its default.
                context.init(keyManagers, trustManagerFactory.getTrustManagers(), null);

                // Two request paths. With AppConfig.useHostnameVerifier the connection also gets
                // the custom hostnameVerifier and is marked for output; otherwise the platform's
                // default host check applies. In both, the pinned socket factory is set only when
                // AppConfig.useSslPinning is on.
                if(AppConfig.useHostnameVerifier) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // The bearer token is read from AppConfig.accessToken at request time, so it
                    // must be set before this task runs.
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    // Socket factory and host verifier must be set before connect, since they act
                    // while the TLS connection is made.
                    urlConnection.connect();

                    StringBuilder stBuilder = new StringBuilder();

                    // Only HTTP 200 yields a body; any other status logs the server's reason
                    // phrase under the tag GET PROVINCE and returns null, which onPostExecute
                    // treats as nothing to do.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String bufferedStrChunk;
                        // Reads line by line and adds a newline after each, so the returned text
                        // ends with a newline even when the body did not.
                        while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                            stBuilder.append(bufferedStrChunk + "\n");
                        }
                        bufferedReader.close();

                        return stBuilder.toString();

                    }
                    else {
                        Log.e("GET PROVINCE", urlConnection.getResponseMessage());
                        return null;
                    }
                }
                else {
                    // Path without the custom host verifier; the same headers are sent, with the
                    // optional pinned socket factory set once before connect.
                    urlConnection = (HttpsURLConnection) url.openConnection();

                    // POST is used even though no body is written on this path.
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.connect();

                    StringBuilder stBuilder = new StringBuilder();

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String bufferedStrChunk;
                        while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                            stBuilder.append(bufferedStrChunk + "\n");
                        }
                        bufferedReader.close();

                        return stBuilder.toString();

                    }
                    else {
                        Log.e("GET PROVINCE", urlConnection.getResponseMessage());
                        return null;
                    }
                }
            }
            catch (MalformedURLException e) {
                // Each caught exception is printed and falls through to the final return null
                // after the connection is closed.
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (CertificateException e) {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            catch (KeyStoreException e) {
                e.printStackTrace();
            }
            catch (KeyManagementException e) {
                e.printStackTrace();
            }
            finally {
                // The finally block disconnects after a successful return as well, which is safe
                // because the body has been fully read into the builder by then.
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Reached only after one of the caught exceptions.
            return null;
        }

        @Override
        public void onPostExecute(String response) {
            if(response != null) {
                JSONObject res;
                String jsonString = response;
                try {
                    res = new JSONObject(response);

                    // With encryption on, the reply is an envelope whose output field CryptoHelper
                    // decrypts into the real JSON text, which is parsed again; the first parse is
                    // then only used to read output.
                    if(AppConfig.encryptionEnabled) {
                        res = new JSONObject(response);
                        String output = res.getString("output");
                        CryptoHelper cryptoHelper = new CryptoHelper();

                        String plainText = cryptoHelper.decrypt(output);
                        jsonString = plainText;

                        res = new JSONObject(jsonString);
                    }

                    // The status check is case-insensitive; "Success" and "SUCCESS" both count.
                    String statusCode = res.getString("status");


                    // On success the province rows are read from the province array, each with
                    // province_name, province_short, province_code and region_code.
                    if(statusCode.equalsIgnoreCase("success")) {
                        JSONArray items = res.getJSONArray("province");

                        // Ten parallel arrays, nine for the three address lists plus the region
                        // codes, are sized one past the row count so slot 0 can hold the
                        // placeholder; with 3 rows each has 4 slots and the last row lands at
                        // index 3.
                        officialProvinceNames = new String[items.length()+1];
                        officialProvinceShortNames = new String[items.length()+1];
                        officialProvinceCodes = new String[items.length()+1];
                        contactProvinceNames = new String[items.length() + 1];
                        contactProvinceShortNames = new String[items.length() + 1];
                        contactProvinceCodes = new String[items.length() + 1];

                        workProvinceNames = new String[items.length()+1];
                        workProvinceShortNames = new String[items.length()+1];
                        workProvinceCodes = new String[items.length() + 1];

                        provinceRegionCodes = new String[items.length() + 1];
                        provinceRegionCodes[0] = "";
                        // Position 0 shows the please-select text and maps to empty codes, so a
                        // listener seeing position 0 stores empty strings and starts no district
                        // fetch.
                        officialProvinceNames[0] = getString(R.string.please_select);
                        officialProvinceShortNames[0] = "";
                        officialProvinceCodes[0] = "";
                        contactProvinceNames[0] = getString(R.string.please_select);
                        contactProvinceShortNames[0] = "";
                        contactProvinceCodes[0] = "";
                        workProvinceNames[0] = getString(R.string.please_select);
                        workProvinceShortNames[0] = "";
                        workProvinceCodes[0] = "";

                        // Row i-1 goes to index i; the three address lists get the same entries,
                        // which keeps their positions interchangeable for the copy boxes.
                        for(int i=1; i<items.length()+1; i++) {
                            JSONObject item = items.getJSONObject(i-1);
                            officialProvinceNames[i] = item.getString("province_name");
                            officialProvinceShortNames[i] = item.getString("province_short");
                            officialProvinceCodes[i] = item.getString("province_code");
                            contactProvinceNames[i] = item.getString("province_name");
                            contactProvinceShortNames[i] = item.getString("province_short");
                            contactProvinceCodes[i] = item.getString("province_code");
                            workProvinceNames[i] = item.getString("province_name");
                            workProvinceShortNames[i] = item.getString("province_short");
                            workProvinceCodes[i] = item.getString("province_code");
                            provinceRegionCodes[i] = item.getString("region_code");
                        }
                        // The adapter styles both the open drop-down and the closed spinner view,
                        // with a slightly larger text size in the drop-down. Drop-down rows at
                        // even positions, the placeholder included, get a near-white grey
                        // background and odd rows stay white, so positions 0, 2 and 4 are shaded.
                        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, officialProvinceNames) {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                int backgroundColor = Color.WHITE;
                                // position % 2 is 0 for even positions, which selects the grey
                                // background.
                                if (position % 2 == 0) {
                                    backgroundColor = Color.argb(255, 250, 250, 250);
                                }
                                view.setBackgroundColor(backgroundColor);

                                return view;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // The closed spinner shows the chosen item in the same typeface
                                // and colour, aligned to the start of the view.
                                View v = super.getView(position, convertView, parent);
                                ((TextView)v).setTextSize(28);
                                ((TextView) v).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                ((TextView) v).setGravity(Gravity.LEFT);
                                ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));


                                return v;
                            }
                        };
                        // The adapter is set before restoring the saved selection, since a
                        // selection can only be applied to a spinner that has items.
                        officialProvinceSpinner.setAdapter(provinceAdapter);

                        // Restores the saved province by looking its name up in the adapter, so it
                        // only finds a match when the saved name equals a server name exactly.
                        String savedValueOfficial = profile.getOfficialAddress().getProvinceName();
                        if (!savedValueOfficial.equals(null)) {
                            int spinnerPositionOfficial = provinceAdapter.getPosition(savedValueOfficial);
                            officialProvinceSpinner.setSelection(spinnerPositionOfficial);
                        }

                        // Every pick, the placeholder included, updates the official name, short
                        // name, code and region code. Only a real province (position > 0) loads
                        // its districts with level "1". With same-as-above checked the contact
                        // spinner is moved to the same position, which fires the contact listener
                        // and loads the contact districts as well.
                        officialProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                officialProvinceName = officialProvinceNames[position];
                                officialProvinceShort = officialProvinceShortNames[position];
                                officialProvinceCode = officialProvinceCodes[position];
                                selectedRegionCode = provinceRegionCodes[position];

                                // A new task is made per pick, since an AsyncTask instance can run
                                // only once.
                                if(position > 0) {
                                    DistrictFetchTask task = new DistrictFetchTask();
                                    task.execute(officialProvinceCode, "1");
                                }

                                // Mirrors by position, which works because the contact list has
                                // the same entries in the same order.
                                if(sameAsAboveCheckBox.isChecked()) {
                                    contactProvinceSpinner.setSelection(position);
                                }
                            }

                            public void onNothingSelected(AdapterView<?> parent) {}
                        });

                        // The contact province adapter is built over its own name array with the
                        // same styling as the official one.
                        ArrayAdapter<String> provinceAdapterContact = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, contactProvinceNames) {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                int backgroundColor = Color.WHITE;
                                if (position % 2 == 0) {
                                    backgroundColor = Color.argb(255, 250, 250, 250);
                                }
                                view.setBackgroundColor(backgroundColor);

                                return view;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                ((TextView)v).setTextSize(28);
                                ((TextView) v).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                ((TextView) v).setGravity(Gravity.LEFT);
                                ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));

                                return v;
                            }
                        };
                        // The contact province spinner gets its list at the same time as the
                        // official one, in the same callback.
                        contactProvinceSpinner.setAdapter(provinceAdapterContact);

                        // The contact and work restores look positions up in the official adapter;
                        // the three name arrays hold the same entries, so the positions agree.
                        String savedValueContact = profile.getContactAddress().getProvinceName();
                        if (!savedValueContact.equals(null)) {
                            int spinnerPositionContact = provinceAdapter.getPosition(savedValueContact);
                            contactProvinceSpinner.setSelection(spinnerPositionContact);
                        }

                        // Each pick stores the contact name, short name and code; the contact
                        // address has no region code of its own.
                        contactProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                contactProvinceName = contactProvinceNames[position];
                                contactProvinceShort = contactProvinceShortNames[position];
                                contactProvinceCode = contactProvinceCodes[position];

                                // A real pick calls setSelected(false) on the same-as-above box,
                                // which changes its selected state but not its checked state, and
                                // then loads the contact districts with level "2".
                                if(position > 0) {
                                    sameAsAboveCheckBox.setSelected(false);

                                    DistrictFetchTask task = new DistrictFetchTask();
                                    task.execute(contactProvinceCode, "2");
                                }
                            }

                            public void onNothingSelected(AdapterView<?> parent) {}
                        });

                        // The work province adapter repeats the same styling over the work name
                        // array.
                        ArrayAdapter<String> provinceAdapterWork = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, workProvinceNames) {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                int backgroundColor = Color.WHITE;
                                if (position % 2 == 0) {
                                    backgroundColor = Color.argb(255, 250, 250, 250);
                                }
                                view.setBackgroundColor(backgroundColor);

                                return view;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                ((TextView)v).setTextSize(28);
                                ((TextView) v).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                ((TextView) v).setGravity(Gravity.LEFT);
                                ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));

                                return v;
                            }
                        };
                        // As with the other two, the adapter is set before the saved work province
                        // is restored.
                        workProvinceSpinner.setAdapter(provinceAdapterWork);

                        // The saved work province name is matched against the list the same way as
                        // the official one.
                        String savedValueWork = profile.getWorkAddress().getProvinceName();
                        if (!savedValueWork.equals(null)) {
                            int spinnerPositionWork = provinceAdapter.getPosition(savedValueWork);
                            workProvinceSpinner.setSelection(spinnerPositionWork);
                        }

                        // Each pick stores the work name, short name and code that saveAddress
                        // later reads.
                        workProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                workProvinceName = workProvinceNames[position];
                                workProvinceShort = workProvinceShortNames[position];
                                workProvinceCode = workProvinceCodes[position];

                                // A real work province pick unchecks each "same as" box whose
                                // address is in another province (a box's own copy keeps it) and
                                // loads the work districts with level "3".
                                if(position > 0) {
                                    if(position != officialProvinceSpinner.getSelectedItemPosition()) sameAsOfficialAddressCheckBox.setChecked(false);
                                    if(position != contactProvinceSpinner.getSelectedItemPosition()) sameAsContactAddressCheckBox.setChecked(false);
                                    DistrictFetchTask task = new DistrictFetchTask();
                                    task.execute(workProvinceCode, "3");
                                }
                            }
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                    }
                    else {
                        // Only the failure response code BTWS137 is acted on: its message is shown
                        // in a dialog with the exit-app action. Other failure codes are ignored,
                        // and a failure reply with no response_code key throws a JSONException
                        // that is printed.
                        if(res.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            showActionDialog(res.getString("message"), ACTION_EXIT_APP);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Fetches the districts of a province; level "1" is the official, "2" the contact and "3" the work address. */
    public class DistrictFetchTask extends AsyncTask<String, Void, String> {

        /**
         * The URL this run posts to, chosen in doInBackground.
         */
        public URL url;
        /**
         * Which address this run fills: "1" official, "2" contact, "3" work. It is copied from
         * params[1] in doInBackground and read in onPostExecute on the main thread.
         */
        public String level;

        /**
         * Expects params[0] a province code and params[1] the level. The plain body wraps the code
         * under data; for code 10 it is { "data":{"province_code":"10"}}. With encryption on, the
         * bare object {"province_code":"10"} is encrypted and sent as the input field of a new
         * object instead.
         */
        @Override
        public String doInBackground(String... params) {
            String postParam = "{ \"data\":{\"province_code\":\""
                    + params[0] + "\"}}";
            // The level is stored before any network work, so onPostExecute has it even when the
            // request fails, though it only reads it on success.
            level = params[1];
            HttpsURLConnection urlConnection = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.districtPath));
                // The encrypted path both changes the URL base and replaces the body, so the two
                // must stay in step.
                if(AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.districtPath));
                    postParam = "{\"province_code\":\""
                            + params[0] + "\"}";
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String encrypted = cryptoHelper.encrypt(postParam);
                    postParam = "{\"input\":\"" + encrypted + "\"}";
                }
                else url = new URL(AppConstants.baseUrl.concat(AppConstants.districtPath));

                // Certificate loading, key store and SSL context setup are the same as in the
                // province task and run again for each district request.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream rootInput = null;
                InputStream intermediateInput = null;

                Certificate testCert;
                Certificate rootCert;
                Certificate intermediateCert;

                try {

                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(caInput);

                    rootInput = new BufferedInputStream(getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(rootInput);

                    intermediateInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediateCert = cf.generateCertificate(intermediateInput);


                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                }finally {
                    if (caInput != null) caInput.close();
                    if (rootInput != null) rootInput.close();
                    if (intermediateInput != null) intermediateInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                keyManagerFactory.init(keyStore,null);
                KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");

                context.init(keyManagers, trustManagerFactory.getTrustManagers(), null);

                // The request paths match the province task, except that both are marked for
                // output here because a body is written.
                if(AppConfig.useHostnameVerifier) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    urlConnection.connect();
                    // The body is written after connect, as UTF-8 with every newline removed, and
                    // the writer is closed before the status is read so the request is complete
                    // first.
                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);

                    // Removing newlines keeps the JSON on one line; the encrypted text could
                    // otherwise carry line breaks into the body.
                    osw.write(postParam.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    StringBuilder stBuilder = new StringBuilder();

                    // A non-200 status logs the reason phrase under GET DISTRICTS and returns
                    // null, leaving the district spinner unchanged.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String bufferedStrChunk;
                        while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                            stBuilder.append(bufferedStrChunk + "\n");
                        }
                        bufferedReader.close();

                        return stBuilder.toString();

                    }
                    else {
                        // Returning inside the try still runs the finally block, which
                        // disconnects.
                        Log.e("GET DISTRICTS", urlConnection.getResponseMessage());
                        return null;
                    }
                }
                else {
                    // Path without the custom host verifier: the same headers and body, with the
                    // pinned factory set only when AppConfig.useSslPinning is on.
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.connect();
                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);

                    osw.write(postParam.replace("\n", ""));
                    osw.flush();
                    osw.close();

                    StringBuilder stBuilder = new StringBuilder();

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String bufferedStrChunk;
                        while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                            stBuilder.append(bufferedStrChunk + "\n");
                        }
                        bufferedReader.close();

                        return stBuilder.toString();

                    }
                    else {
                        Log.e("GET DISTRICTS", urlConnection.getResponseMessage());
                        return null;
                    }
                }

            }
            catch (MalformedURLException e) {
                // Every caught exception is printed and leads to the null return after the finally
                // block.
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (CertificateException e) {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            catch (KeyStoreException e) {
                e.printStackTrace();
            }
            catch (KeyManagementException e) {
                e.printStackTrace();
            }
            finally {
                // Disconnects on every exit from the try, including the returns above.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return null;
        }

        /**
         * Uses the same envelope, decryption and status handling as the province task. On success,
         * level selects which address's district arrays, adapter and listener are replaced; any
         * other level value does nothing.
         */
        @Override
        public void onPostExecute(String response) {
            if(response != null) {
                JSONObject res;
                String jsonString = response;
                try {
                    res = new JSONObject(response);

                    // With encryption on, the decrypted output field is the JSON that is checked
                    // and read.
                    if(AppConfig.encryptionEnabled) {
                        res = new JSONObject(response);
                        String output = res.getString("output");
                        CryptoHelper cryptoHelper = new CryptoHelper();

                        String plainText = cryptoHelper.decrypt(output);
                        jsonString = plainText;

                        res = new JSONObject(jsonString);
                    }

                    String statusCode = res.getString("status");


                    // On failure the response_code check further down is the same as in the
                    // province task.
                    if(statusCode.equalsIgnoreCase("success")) {
                        // District rows come under the "City" key, each with city_name and
                        // city_code.
                        JSONArray items = res.getJSONArray("City");

                        // Level "1" replaces the official district list; the previous adapter and
                        // listener are dropped.
                        if(level.equals("1")) {
                            officialDistrictNames = new String[items.length()+1];
                            officialDistrictCodes = new String[items.length()+1];

                            officialDistrictNames[0] = getString(R.string.please_select);
                            officialDistrictCodes[0] = "";

                            // Row i-1 goes to index i, leaving slot 0 for the placeholder and an
                            // empty code; with 12 rows the arrays have 13 entries.
                            for(int i=1; i<items.length()+1; i++) {
                                JSONObject item = items.getJSONObject(i-1);
                                officialDistrictNames[i] = item.getString("city_name");
                                officialDistrictCodes[i] = item.getString("city_code");
                            }

                            // Same styling as the province adapters: even drop-down rows shaded,
                            // closed view in the same typeface.
                            ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, officialDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    int backgroundColor = Color.WHITE;
                                    if (position % 2 == 0) {
                                        backgroundColor = Color.argb(255, 250, 250, 250);
                                    }
                                    view.setBackgroundColor(backgroundColor);

                                    return view;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    ((TextView)v).setTextSize(28);
                                    ((TextView) v).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));

                                    return v;
                                }
                            };

                            // Setting a new adapter clears the previous district list, so the
                            // sub-district list is only replaced once a district pick reaches the
                            // next fetch.
                            officialDistrictSpinner.setAdapter(districtAdapter);

                            // The saved official district name is looked up in the new list; a
                            // name from another province is not found there.
                            String savedValueOfficial = profile.getOfficialAddress().getDistrict();
                            if (!savedValueOfficial.equals(null)) {
                                int spinnerPositionOfficial = districtAdapter.getPosition(savedValueOfficial);
                                officialDistrictSpinner.setSelection(spinnerPositionOfficial);
                            }

                            // Each pick stores the official district name and code. A real pick
                            // loads sub-districts using the official province code held in
                            // officialProvinceCode, so that field must still match this list. With
                            // same-as-above checked, the contact district spinner follows by
                            // position.
                            officialDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    officialDistrictName = officialDistrictNames[position];
                                    officialDistrictCode = officialDistrictCodes[position];

                                    // The sub-district request needs both the province and the
                                    // district code, passed with level "1".
                                    if(position > 0) {
                                        SubDistrictFetchTask task = new SubDistrictFetchTask();
                                        task.execute(officialProvinceCode, officialDistrictCode, "1");
                                    }

                                    // Position mirroring only makes sense when the contact list
                                    // belongs to the same province, which the same-as-above
                                    // mirroring of the province spinner arranges.
                                    if(sameAsAboveCheckBox.isChecked()) {
                                        contactDistrictSpinner.setSelection(position);
                                    }
                                }

                                public void onNothingSelected(AdapterView<?> parent) {}
                            });

                        }
                        else if(level.equals("2")) {
                            // Level "2" rebuilds the contact district arrays in the same layout:
                            // placeholder at index 0, rows from index 1.
                            contactDistrictNames = new String[items.length()+1];
                            contactDistrictCodes = new String[items.length()+1];

                            contactDistrictNames[0] = getString(R.string.please_select);
                            contactDistrictCodes[0] = "";

                            for(int i=1; i<items.length()+1; i++) {
                                JSONObject item = items.getJSONObject(i-1);
                                contactDistrictNames[i] = item.getString("city_name");
                                contactDistrictCodes[i] = item.getString("city_code");
                            }

                            // Same adapter styling as the official district list, over the contact
                            // names.
                            ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, contactDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    int backgroundColor = Color.WHITE;
                                    if (position % 2 == 0) {
                                        backgroundColor = Color.argb(255, 250, 250, 250);
                                    }
                                    view.setBackgroundColor(backgroundColor);

                                    return view;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    ((TextView)v).setTextSize(28);
                                    ((TextView) v).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));

                                    return v;
                                }
                            };

                            // The new adapter replaces any earlier contact district list.
                            contactDistrictSpinner.setAdapter(districtAdapter);

                            // Restores the saved contact district by name in the contact list
                            // itself.
                            String savedValueContact = profile.getContactAddress().getDistrict();
                            if (!savedValueContact.equals(null)) {
                                int spinnerPositionContact = districtAdapter.getPosition(savedValueContact);
                                contactDistrictSpinner.setSelection(spinnerPositionContact);
                            }

                            // Stores the contact district name and code; a real pick loads contact
                            // sub-districts with the contact province code and level "2".
                            contactDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    contactDistrictName = contactDistrictNames[position];
                                    contactDistrictCode = contactDistrictCodes[position];

                                    // The placeholder pick starts no fetch, so the sub-district
                                    // list stays whatever it was.
                                    if(position > 0) {
                                        SubDistrictFetchTask task = new SubDistrictFetchTask();
                                        task.execute(contactProvinceCode, contactDistrictCode, "2");
                                    }
                                }

                                public void onNothingSelected(AdapterView<?> parent) {}
                            });

                            // Runs after the list is replaced: with same-as-above checked the
                            // contact district jumps to the official position, since a mirror from
                            // the official listener may have fired before this list existed.
                            if(sameAsAboveCheckBox.isChecked()) {
                                contactDistrictSpinner.setSelection(officialDistrictSpinner.getSelectedItemPosition());
                            }
                        }
                        else if(level.equals("3")) {
                            // Level "3" rebuilds the work district arrays with the same layout.
                            workDistrictNames = new String[items.length()+1];
                            workDistrictCodes = new String[items.length()+1];

                            workDistrictNames[0] = getString(R.string.please_select);
                            workDistrictCodes[0] = "";

                            for(int i=1; i<items.length()+1; i++) {
                                JSONObject item = items.getJSONObject(i-1);
                                workDistrictNames[i] = item.getString("city_name");
                                workDistrictCodes[i] = item.getString("city_code");
                            }

                            // Same adapter styling over the work district names.
                            ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, workDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    int backgroundColor = Color.WHITE;
                                    if (position % 2 == 0) {
                                        backgroundColor = Color.argb(255, 250, 250, 250);
                                    }
                                    view.setBackgroundColor(backgroundColor);

                                    return view;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    ((TextView)v).setTextSize(28);
                                    ((TextView) v).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));

                                    return v;
                                }
                            };

                            workDistrictSpinner.setAdapter(districtAdapter);

                            // Restores the saved work district by name in the work list.
                            String savedValueContact = profile.getWorkAddress().getDistrict();
                            if (!savedValueContact.equals(null)) {
                                int spinnerPositionContact = districtAdapter.getPosition(savedValueContact);
                                workDistrictSpinner.setSelection(spinnerPositionContact);
                            }

                            // Stores the work district name and code; a real pick loads work
                            // sub-districts with the work province code and level "3".
                            workDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    workDistrictName = workDistrictNames[position];
                                    workDistrictCode = workDistrictCodes[position];

                                    if(position > 0) {
                                        SubDistrictFetchTask task = new SubDistrictFetchTask();
                                        task.execute(workProvinceCode, workDistrictCode, "3");
                                    }
                                }

                                public void onNothingSelected(AdapterView<?> parent) {}
                            });

                            // With the same-as-official box checked, the work district takes the
                            // official district position once the work list arrives, which
                            // finishes a copy made before this list was loaded.
                            if(sameAsOfficialAddressCheckBox.isChecked()) {
                                workDistrictSpinner.setSelection(officialDistrictSpinner.getSelectedItemPosition());
                            }
                        }
                    }
                    else {
                        // Same failure handling as the province task: only BTWS137 triggers the
                        // exit dialog.
                        if(res.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            showActionDialog(res.getString("message"), ACTION_EXIT_APP);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Fetches the sub-districts of a district; the level picks the address as in DistrictFetchTask. */
    public class SubDistrictFetchTask extends AsyncTask<String, Void, String> {

        /**
         * The URL this run posts to, chosen in doInBackground.
         */
        public URL url;
        /**
         * Starts as "1" but is overwritten from params[2] in doInBackground before it is read.
         */
        public String level = "1";

        /**
         * Expects the province code, the district code and the level. For province 10 and district
         * 1001 the plain body is { "data":{"province_code":"10","city_code":"1001"}}; with
         * encryption on, the same pair without the data wrapper is encrypted into the input field.
         */
        @Override
        public String doInBackground(String... params) {

            // The codes are inserted into the JSON text as they are, so they must not contain
            // quotes or backslashes.
            String postParam = "{ \"data\":{\"province_code\":\""
                    + params[0] + "\",\"city_code\":\""
                    + params[1] + "\"}}";
            // The level decides which of the three sub-district spinners onPostExecute fills.
            level = params[2];

            HttpsURLConnection urlConnection = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.subDistrictPath));
                // The encrypted branch switches both the URL base and the body format together.
                if(AppConfig.encryptionEnabled) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.subDistrictPath));
                    postParam = "{\"province_code\":\""
                            + params[0] + "\",\"city_code\":\""
                            + params[1] + "\"}";
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String encrypted = cryptoHelper.encrypt(postParam);
                    postParam = "{\"input\":\"" + encrypted + "\"}";
                }
                else url = new URL(AppConstants.baseUrl.concat(AppConstants.subDistrictPath));

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream rootInput = null;
                InputStream intermediateInput = null;

                Certificate testCert;
                Certificate rootCert;
                Certificate intermediateCert;

                try {

                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(caInput);

                    rootInput = new BufferedInputStream(getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(rootInput);

                    intermediateInput = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediateCert = cf.generateCertificate(intermediateInput);


                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                }finally {
                    if (caInput != null) caInput.close();
                    if (rootInput != null) rootInput.close();
                    if (intermediateInput != null) intermediateInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                keyManagerFactory.init(keyStore,null);
                KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");

                context.init(keyManagers, trustManagerFactory.getTrustManagers(), null);

                if(AppConfig.useHostnameVerifier) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    // As in the district task, connect comes before the body is written.
                    urlConnection.connect();

                    // The body is sent as UTF-8 with newlines removed, and the writer is closed
                    // before the status is read.
                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(postParam.replace("\n", ""));

                    osw.flush();
                    osw.close();

                    StringBuilder stBuilder = new StringBuilder();

                    // A non-200 status logs the reason phrase under GET SUB DISTRICT and returns
                    // null, leaving the sub-district spinner unchanged.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String bufferedStrChunk;
                        while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                            stBuilder.append(bufferedStrChunk + "\n");
                        }
                        bufferedReader.close();

                        return stBuilder.toString();

                    } else {
                        Log.e("GET SUB DISTRICT", urlConnection.getResponseMessage());
                        return null;
                    }
                }
                else {
                    // Path without the custom host verifier, with the same headers, body and
                    // optional pinned socket factory.
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslPinning) {
                        urlConnection.setSSLSocketFactory(context.getSocketFactory());
                    }

                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    osw.write(postParam.replace("\n", ""));

                    osw.flush();
                    osw.close();

                    StringBuilder stBuilder = new StringBuilder();

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String bufferedStrChunk;
                        while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                            stBuilder.append(bufferedStrChunk + "\n");
                        }
                        bufferedReader.close();

                        return stBuilder.toString();

                    }
                    else {
                        Log.e("GET SUB DISTRICT", urlConnection.getResponseMessage());
                        return null;
                    }
                }

            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (CertificateException e) {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            catch (KeyStoreException e) {
                e.printStackTrace();
            }
            catch (KeyManagementException e) {
                e.printStackTrace();
            }
            finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

            return null;
        }

        /**
         * Same envelope, decryption and status handling as the other two tasks; level picks which
         * address's sub-district list is replaced, and any other level does nothing.
         */
        @Override
        public void onPostExecute(String response) {
            if(response != null) {
                JSONObject res;
                String jsonString = response;
                try {
                    res = new JSONObject(response);

                    // The decrypted output field becomes the JSON that is checked and read.
                    if(AppConfig.encryptionEnabled) {
                        res = new JSONObject(response);
                        String output = res.getString("output");
                        CryptoHelper cryptoHelper = new CryptoHelper();

                        String plainText = cryptoHelper.decrypt(output);
                        jsonString = plainText;

                        res = new JSONObject(jsonString);
                    }

                    String statusCode = res.getString("status");
                    if(statusCode.equalsIgnoreCase("success")) {
                        // Sub-district rows come under the "district" key. tumbol_name is shown,
                        // and postal_value is kept in the sub-district post code arrays.
                        JSONArray items = res.getJSONArray("district");

                        // Level "1" rebuilds the official sub-district names and post codes, with
                        // the placeholder and an empty post code at index 0.
                        if(level.equals("1")) {
                            officialSubDistrictNames = new String[items.length()+1];
                            officialSubDistrictPostCodes = new String[items.length()+1];

                            officialSubDistrictNames[0] = getString(R.string.please_select);
                            officialSubDistrictPostCodes[0] = "";

                            // Row i-1 goes to index i; with 8 rows the arrays have 9 entries and
                            // the first row is at index 1.
                            for(int i=1; i<items.length()+1; i++) {
                                JSONObject item = items.getJSONObject(i-1);
                                officialSubDistrictNames[i] = item.getString("tumbol_name");
                                officialSubDistrictPostCodes[i] = item.getString("postal_value");
                            }

                            ArrayAdapter<String> subDistrictAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, officialSubDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    int backgroundColor = Color.WHITE;
                                    if (position % 2 == 0) {
                                        backgroundColor = Color.argb(255, 250, 250, 250);
                                    }
                                    view.setBackgroundColor(backgroundColor);

                                    return view;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    ((TextView)v).setTextSize(28);
                                    ((TextView) v).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));

                                    return v;
                                }
                            };
                            // The new adapter replaces the previous official sub-district list.
                            officialSubDistrictSpinner.setAdapter(subDistrictAdapter);

                            // Restores the saved official sub-district by name in this list.
                            String savedValueOfficial = profile.getOfficialAddress().getSubDistrict();
                            if (!savedValueOfficial.equals(null)) {
                                int spinnerPositionOfficial = subDistrictAdapter.getPosition(savedValueOfficial);
                                officialSubDistrictSpinner.setSelection(spinnerPositionOfficial);
                            }

                            // Each pick, the placeholder included, stores the name and post code
                            // and writes the post code into the field; picking the placeholder
                            // empties the field.
                            officialSubDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    officialSubDistrictName = officialSubDistrictNames[position];
                                    officialPostCode = officialSubDistrictPostCodes[position];
                                    // Writing the field here is what the Next button's
                                    // five-character check sees, and what copyOfficialToContact
                                    // and copyAddressToWork copy.
                                    officialPostCodeField.setText(officialPostCode);

                                    // With same-as-above checked, the contact sub-district spinner
                                    // follows by position.
                                    if(sameAsAboveCheckBox.isChecked()) {
                                        contactSubDistrictSpinner.setSelection(position);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });

                        }
                        else if(level.equals("2")) {
                            // Level "2" rebuilds the contact sub-district names and post codes in
                            // the same layout.
                            contactSubDistrictNames = new String[items.length()+1];
                            contactSubDistrictPostCodes = new String[items.length()+1];

                            contactSubDistrictNames[0] = getString(R.string.please_select);
                            contactSubDistrictPostCodes[0] = "";

                            for(int i=1; i<items.length()+1; i++) {
                                JSONObject item = items.getJSONObject(i-1);
                                contactSubDistrictNames[i] = item.getString("tumbol_name");
                                contactSubDistrictPostCodes[i] = item.getString("postal_value");
                            }

                            ArrayAdapter<String> subDistrictAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, contactSubDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    int backgroundColor = Color.WHITE;
                                    if (position % 2 == 0) {
                                        backgroundColor = Color.argb(255, 250, 250, 250);
                                    }
                                    view.setBackgroundColor(backgroundColor);

                                    return view;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    ((TextView)v).setTextSize(28);
                                    ((TextView) v).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));

                                    return v;
                                }
                            };

                            // The new adapter replaces the previous contact sub-district list.
                            contactSubDistrictSpinner.setAdapter(subDistrictAdapter);

                            String savedValueContact = profile.getContactAddress().getSubDistrict();
                            if (!savedValueContact.equals(null)) {
                                int spinnerPositionContact = subDistrictAdapter.getPosition(savedValueContact);
                                contactSubDistrictSpinner.setSelection(spinnerPositionContact);
                            }

                            // Each pick stores the contact sub-district name; the post code is
                            // chosen below.
                            contactSubDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    contactSubDistrictName = contactSubDistrictNames[position];

                                    // While copying from the official address, take over its post code once
                                    if(sameAsAboveCheckBox.isSelected() || copyingFromOfficial) {
                                        contactPostCode = officialPostCodeField.getText().toString();
                                        copyingFromOfficial = false;
                                    }
                                    else {
                                        // Otherwise the contact post code comes from this list's
                                        // entry for the position, empty for the placeholder.
                                        contactPostCode = contactSubDistrictPostCodes[position];
                                    }
                                    // The field always shows the chosen post code, so saveAddress
                                    // reads it back when it has at least five characters.
                                    contactPostCodeField.setText(contactPostCode);

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });



                            // After the list is built, same-as-above moves the contact
                            // sub-district to the official position, covering a mirror that fired
                            // before this list existed.
                            if(sameAsAboveCheckBox.isChecked()) {
                                contactSubDistrictSpinner.setSelection(officialSubDistrictSpinner.getSelectedItemPosition());
                            }
                        }
                        else if(level.equals("3")) {
                            // Level "3" rebuilds the work sub-district names and post codes in the
                            // same layout.
                            workSubDistrictNames = new String[items.length()+1];
                            workSubDistrictPostCodes = new String[items.length()+1];

                            workSubDistrictNames[0] = getString(R.string.please_select);
                            workSubDistrictPostCodes[0] = "";

                            for(int i=1; i<items.length()+1; i++) {
                                JSONObject item = items.getJSONObject(i-1);
                                workSubDistrictNames[i] = item.getString("tumbol_name");
                                workSubDistrictPostCodes[i] = item.getString("postal_value");
                            }

                            ArrayAdapter<String> subDistrictAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, workSubDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    int backgroundColor = Color.WHITE;
                                    if (position % 2 == 0) {
                                        backgroundColor = Color.argb(255, 250, 250, 250);
                                    }
                                    view.setBackgroundColor(backgroundColor);

                                    return view;
                                }

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    ((TextView)v).setTextSize(28);
                                    ((TextView) v).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));

                                    return v;
                                }
                            };

                            // The new adapter replaces the previous work sub-district list.
                            workSubDistrictSpinner.setAdapter(subDistrictAdapter);

                            String savedValueContact = profile.getWorkAddress().getSubDistrict();
                            if (!savedValueContact.equals(null)) {
                                int spinnerPositionContact = subDistrictAdapter.getPosition(savedValueContact);
                                workSubDistrictSpinner.setSelection(spinnerPositionContact);
                            }

                            // Each pick stores the work sub-district name and post code.
                            workSubDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    workSubDistrictName = workSubDistrictNames[position];

                                    // The work post code is held in workSubDistrictPostCode as well
                                    // as shown in the field. saveAddress stores the variable.
                                    workSubDistrictPostCode = workSubDistrictPostCodes[position];
                                    workPostCodeField.setText(workSubDistrictPostCode);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });

                            // With the same-as-official box checked, the work sub-district takes
                            // the official position once this list arrives.
                            if(sameAsOfficialAddressCheckBox.isChecked()) {
                                workSubDistrictSpinner.setSelection(officialSubDistrictSpinner.getSelectedItemPosition());
                            }
                        }
                    }
                    else {
                        if(res.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            showActionDialog(res.getString("message"), ACTION_EXIT_APP);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Order matters: loadProfile must run before bindViews, which reads the profile to fill the
     * fields and ends by starting the province fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_reupload_profile_address);

        // The profile has to be present before any view is filled, because bindViews reads it
        // directly.
        loadProfile();
        setActionBarTitle(R.string.edit_register_info);
        bindViews();
        initActionBar();
    }

    /**
     * Starts the cascade; district and sub-district fetches follow from the listeners this task
     * sets on the province spinners.
     */
    public final void loadProvinces() {
        ProvinceFetchTask task = new ProvinceFetchTask();
        task.execute();
    }

    /** Reads the profile passed in with the intent. */
    public final void loadProfile() {

        // The profile arrives as a Serializable extra under "register_profile", the same key used
        // when passing it on to RegisterReuploadImages.
        Bundle extras = getIntent().getExtras();
        profile = (ProfileRecord) extras.getSerializable("register_profile");
    }

    /**
     * Binds and styles the views and fills them from the profile's official, contact and work
     * addresses. It then sets the listeners and finally starts loading provinces.
     */
    public final void bindViews() {

        // fonts is inherited from MasterActivity and is used by every adapter the fetch tasks
        // build, so it is set before any task starts.
        fonts = new TextFormatter(this);

        ((TextView)findViewById(R.id.tv_address)).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        ((TextView)findViewById(R.id.tv_label_address)).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        // Required field labels are set from HTML: the label text in one colour followed by an
        // asterisk in another.
        final TextView streetNumberLabel = (TextView) findViewById(R.id.tv_label_street_number);
        streetNumberLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // The four label strings built here are reused for the contact and work labels below.
        String sNLabel = "<font color=\"#82BF41\">" + getString(R.string.street_number) + "</font><font color='#FB2835'>*</font>";
        streetNumberLabel.setText(Html.fromHtml(sNLabel));

        ((TextView)findViewById(R.id.tv_label_street)).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        final TextView provinceLabel = (TextView) findViewById(R.id.tv_label_province);
        provinceLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        String pLabel = "<font color=\"#82BF41\">" + getString(R.string.province) + "</font><font color='#FB2835'>*</font>";
        provinceLabel.setText(Html.fromHtml(pLabel));

        final TextView districtLabel = (TextView) findViewById(R.id.tv_label_district);
        districtLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        String dLabel = "<font color=\"#82BF41\">" + getString(R.string.district) + "</font><font color='#FB2835'>*</font>";
        districtLabel.setText(Html.fromHtml(dLabel));

        final TextView subDistrictLabel = (TextView) findViewById(R.id.tv_label_sub_district);
        subDistrictLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        String sdLabel = "<font color=\"#82BF41\">" + getString(R.string.sub_district) + "</font><font color='#FB2835'>*</font>";
        subDistrictLabel.setText(Html.fromHtml(sdLabel));

        final TextView postCodeLabel = (TextView) findViewById(R.id.tv_label_post_code);
        postCodeLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        String pcLabel = "<font color=\"#82BF41\">" + getString(R.string.postcode) + "</font><font color='#FB2835'>*</font>";
        postCodeLabel.setText(Html.fromHtml(pcLabel));

        ((TextView)findViewById(R.id.tv_label_contact_address)).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        final TextView contactStreetNumberLabel = (TextView) findViewById(R.id.tv_label_contact_street_number);
        contactStreetNumberLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // The contact labels reuse the official label HTML, so all three addresses mark the same
        // fields as required.
        contactStreetNumberLabel.setText(Html.fromHtml(sNLabel));

        ((TextView)findViewById(R.id.tv_label_contact_street)).setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        final TextView contactProvinceLabel = (TextView) findViewById(R.id.tv_label_contact_province);
        contactProvinceLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        contactProvinceLabel.setText(Html.fromHtml(pLabel));

        final TextView contactDistrictLabel = (TextView) findViewById(R.id.tv_label_contact_district);
        contactDistrictLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        contactDistrictLabel.setText(Html.fromHtml(dLabel));

        final TextView contactSubDistrictLabel = (TextView) findViewById(R.id.tv_label_contact_sub_district);
        contactSubDistrictLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        contactSubDistrictLabel.setText(Html.fromHtml(sdLabel));

        final TextView contactPostCodeLabel = (TextView) findViewById(R.id.tv_label_contact_post_code);
        contactPostCodeLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        contactPostCodeLabel.setText(Html.fromHtml(pcLabel));

        // Fields are filled from the profile's saved addresses; the spinners are restored later,
        // when their lists arrive from the server.
        officialStreetNumberField = (EditText)findViewById(R.id.edt_street_number);
        officialStreetNumberField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        officialStreetNumberField.setText(profile.getOfficialAddress().getAddress1());
        // When the official street number gains focus, each address reject message in the profile
        // is shown in its own message dialog. With no reject messages, it opens
        // RegisterReuploadImages with the profile and finishes this page.
        officialStreetNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // One dialog is shown per message, so 3 reject messages give 3 dialogs.
                    if(profile.getAddressRejectMessages().length > 0) {
                        for(int i=0; i<profile.getAddressRejectMessages().length; i++) {
                            showMessageDialog(profile.getAddressRejectMessages()[i].getMessage());
                        }
                    }
                    else {
                        // On one specific device model the stored images are emptied before
                        // moving on.
                        if(Build.MODEL.contains("SM-N900")) {
                            AppConfig.savedImageBase64 = "";
                            AppConfig.attachmentImage = "";
                        }

                        // The profile is passed on as it is, without saveAddress, so edits on this
                        // page are not included on this path.
                        Intent goMenu = new Intent(RegisterReuploadProfileAddress.this, RegisterReuploadImages.class);
                        goMenu.putExtra("register_profile", profile);
                        startActivity(goMenu);
                        // Finishing removes this page from the back stack on this path.
                        finish();
                    }
                }
            }
        });

        officialStreetField = (EditText)findViewById(R.id.edt_street);
        officialStreetField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        officialStreetField.setText(profile.getOfficialAddress().getAddress2());

        // Spinners start empty; ProvinceFetchTask gives the province spinners their lists, and the
        // district and sub-district lists come from the tasks their listeners start.
        officialProvinceSpinner = (Spinner)findViewById(R.id.spn_province);
        officialDistrictSpinner = (Spinner)findViewById(R.id.spn_district);
        officialSubDistrictSpinner = (Spinner)findViewById(R.id.spn_sub_district);

        officialPostCodeField = (EditText)findViewById(R.id.edt_post_code);
        officialPostCodeField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // The saved post code is shown at once, before the sub-district list loads; a sub-district
        // pick later overwrites it.
        officialPostCodeField.setText(profile.getOfficialAddress().getPostcode());

        contactStreetNumberField = (EditText)findViewById(R.id.edt_contact_street_number);
        contactStreetNumberField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        contactStreetNumberField.setText(profile.getContactAddress().getAddress1());

        contactStreetField = (EditText)findViewById(R.id.edt_contact_street);
        contactStreetField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        contactStreetField.setText(profile.getContactAddress().getAddress2());

        contactProvinceSpinner = (Spinner)findViewById(R.id.spn_contact_province);
        contactDistrictSpinner = (Spinner)findViewById(R.id.spn_conatact_district);
        contactSubDistrictSpinner = (Spinner)findViewById(R.id.spn_contact_sub_district);

        contactPostCodeField = (EditText)findViewById(R.id.edt_contact_post_code);
        contactPostCodeField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // The saved contact post code is shown until a contact sub-district pick writes its own.
        contactPostCodeField.setText(profile.getContactAddress().getPostcode());

        officialSoiLabel = (TextView)findViewById(R.id.tv_label_soi);
        officialSoiLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        officialVillageNoLabel = (TextView)findViewById(R.id.tv_label_village_no);
        officialVillageNoLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        contactSoiLabel = (TextView)findViewById(R.id.tv_label_contact_soi);
        contactSoiLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        contactVillageNoLabel = (TextView)findViewById(R.id.tv_label_contact_village_no);
        contactVillageNoLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        officialSoiField = (EditText)findViewById(R.id.edt_soi);
        officialSoiField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        officialSoiField.setText(profile.getOfficialAddress().getLane());
        officialVillageNoField = (EditText)findViewById(R.id.edt_village_no);
        officialVillageNoField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        officialVillageNoField.setText(profile.getOfficialAddress().getVillageNo());

        contactSoiField = (EditText)findViewById(R.id.edt_contact_soi);
        contactSoiField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        contactSoiField.setText(profile.getContactAddress().getLane());
        contactVillageNoField = (EditText)findViewById(R.id.edt_contact_village_no);
        contactVillageNoField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        contactVillageNoField.setText(profile.getContactAddress().getVillageNo());

        workStreetNumberLabel = (TextView) findViewById(R.id.tv_label_work_street_number);
        workStreetNumberLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workStreetNumberLabel.setText(Html.fromHtml(sNLabel));
        workSoiLabel = (TextView)findViewById(R.id.tv_label_work_soi);
        workSoiLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workVillageNoLabel = (TextView) findViewById(R.id.tv_label_work_village_no);
        workVillageNoLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workVillageNoField = (EditText)findViewById(R.id.edt_work_village_no);
        workVillageNoField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workVillageNoField.setText(profile.getWorkAddress().getVillageNo());
        workStreetLabel = (TextView) findViewById(R.id.tv_label_work_street);
        workStreetLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        workProvinceLabel = (TextView) findViewById(R.id.tv_label_work_province);
        workProvinceLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workProvinceLabel.setText(Html.fromHtml(pLabel));
        workDistrictLabel = (TextView) findViewById(R.id.tv_label_work_district);
        workDistrictLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workDistrictLabel.setText(Html.fromHtml(dLabel));
        workSubDistrictLabel = (TextView) findViewById(R.id.tv_label_work_sub_district);
        workSubDistrictLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workSubDistrictLabel.setText(Html.fromHtml(sdLabel));
        workPostCodeLabel = (TextView) findViewById(R.id.tv_label_work_post_code);
        workPostCodeLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workPostCodeLabel.setText(Html.fromHtml(pcLabel));

        // The two work copy boxes get their listeners before the profile's work values are written
        // into the work fields below.
        sameAsOfficialAddressCheckBox = (CheckBox)findViewById(R.id.chk_same_as_official_address);
        sameAsOfficialAddressCheckBox.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        sameAsContactAddressCheckBox = (CheckBox)findViewById(R.id.chk_same_as_contact_address);
        sameAsContactAddressCheckBox.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        // Only the checked transition acts: it unchecks the contact box, whose listener then does
        // nothing because it only acts when checked, and copies the official address into the work
        // fields.
        sameAsOfficialAddressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    sameAsContactAddressCheckBox.setChecked(!isChecked);
                    copyAddressToWork(1);
                }
            }
        });

        // Mirror of the official box: checking unchecks the official box and copies the contact
        // address into the work fields.
        sameAsContactAddressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    sameAsOfficialAddressCheckBox.setChecked(!isChecked);
                    copyAddressToWork(2);
                }
            }
        });

        workStreetNumberField = (EditText)findViewById(R.id.edt_work_street_number);
        workStreetNumberField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // The work fields read profile.workAddress directly, while the other two addresses go
        // through their getters.
        workStreetNumberField.setText(profile.workAddress.getAddress1());
        workStreetField = (EditText)findViewById(R.id.edt_work_street);
        workStreetField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workStreetField.setText(profile.workAddress.getAddress2());
        workSoiField = (EditText)findViewById(R.id.edt_work_soi);
        workSoiField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workSoiField.setText(profile.workAddress.getLane());
        workProvinceSpinner = (Spinner)findViewById(R.id.spn_work_province);
        workDistrictSpinner = (Spinner)findViewById(R.id.spn_work_district);
        workSubDistrictSpinner = (Spinner)findViewById(R.id.spn_work_sub_district);
        workPostCodeField = (EditText)findViewById(R.id.edt_work_post_code);
        workPostCodeField.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        workPostCodeField.setText(profile.workAddress.getPostcode());

        // The error view stays in red text for the reject messages.
        personalInfoErrorView = (TextView)findViewById(R.id.tv_personal_info_error);
        personalInfoErrorView.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        personalInfoErrorView.setTextColor(Color.RED);

        // Reject messages are joined as dash-prefixed lines, each ending in a newline; messages A
        // and B give "- A\n- B\n". A null or empty array hides the view.
        String errorMessages = "";
        AttachmentItem[] errorItems = profile.getAddressRejectMessages();
        if(errorItems != null) {
            for(int i=0; i<errorItems.length; i++) {
                errorMessages += "- " + errorItems[i].getMessage() + "\n";
            }
        }

        // Hiding with GONE also removes the view's space from the layout.
        if(errorMessages.length() > 0) personalInfoErrorView.setText(errorMessages);
        else personalInfoErrorView.setVisibility(View.GONE);

        // Next button
        Button nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        nextButton.setText(R.string.next);
        // The Next button checks that all required parts are filled before saving and moving on.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each address needs a non-empty street number, a post code of exactly five
                // characters and a real pick (position > 0) in all three spinners; street, soi and
                // village number are optional.
                if (!officialStreetNumberField.getText().toString().equals("")
                        && !contactStreetNumberField.getText().toString().equals("")
                        && officialPostCodeField.getText().length() == 5
                        && contactPostCodeField.getText().length() == 5
                        && officialProvinceSpinner.getSelectedItemPosition() > 0
                        && officialDistrictSpinner.getSelectedItemPosition() > 0
                        && officialSubDistrictSpinner.getSelectedItemPosition() > 0
                        && contactProvinceSpinner.getSelectedItemPosition() > 0
                        && contactDistrictSpinner.getSelectedItemPosition() > 0
                        && contactSubDistrictSpinner.getSelectedItemPosition() > 0
                        && !workStreetNumberField.getText().toString().equals("")
                        && workProvinceSpinner.getSelectedItemPosition() > 0
                        && workDistrictSpinner.getSelectedItemPosition() > 0
                        && workSubDistrictSpinner.getSelectedItemPosition() > 0
                        && workPostCodeField.getText().length() == 5) {

                    // saveAddress runs only after the check passes, so the profile is never
                    // updated from an incomplete page.
                    saveAddress();
                    Intent myIntent = new Intent(RegisterReuploadProfileAddress.this, RegisterReuploadImages.class);
                    myIntent.putExtra("register_profile", profile);
                    // The page is not finished here, so back navigation returns to it with the
                    // entries kept.
                    startActivity(myIntent);

                }
                else {
                    // Any missing or wrong part gives one general incomplete-data dialog, without
                    // naming the field.
                    showErrorDialog(getString(R.string.incomplete_data));
                }
            }
        });


        // The same-as-above box is bound last among the views; once its listener is set, the
        // method ends by starting the province fetch, whose results read this box.
        sameAsAboveCheckBox = (CheckBox) findViewById(R.id.chk_same_as_above);
        sameAsAboveCheckBox.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // The listener acts on both transitions of the box.
        sameAsAboveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking copies the official address into the contact fields and then sets
                // copyingFromOfficial, so the next contact sub-district pick takes the official
                // post code field's text.
                if(isChecked) {
                    copyOfficialToContact();
                    copyingFromOfficial = true;
                }
                else {
                    // Unchecking empties the contact fields, returns the contact spinners to the
                    // placeholder and clears the copy flag.
                    clearContactAddress();
                    copyingFromOfficial = false;
                }
            }
        });

        // Load provinces
        loadProvinces();
    }

    /** Stores the official, contact and work addresses into the profile. */
    public final void saveAddress() {

        // Post codes are taken from the fields only when they have at least five characters;
        // otherwise the values last set by the sub-district listeners stay. A field edited down to
        // 4 characters leaves the listed code in place.
        if(officialPostCodeField.getText().toString().length() >= 5) this.officialPostCode = officialPostCodeField.getText().toString();
        if(contactPostCodeField.getText().toString().length() >= 5) contactPostCode = contactPostCodeField.getText().toString();
        if(workPostCodeField.getText().toString().length() >= 5) workSubDistrictPostCode = workPostCodeField.getText().toString();

        /** Official */
        String streetNumber = officialStreetNumberField.getText().toString();
        String street = officialStreetField.getText().toString();
        String villageNo = officialVillageNoField.getText().toString();
        String soi = officialSoiField.getText().toString();
        // The official values come from the selection fields the spinner listeners keep, not from
        // the spinners themselves.
        String provinceName = this.officialProvinceName;
        String districtName = officialDistrictName;
        String subDistrictName = this.officialSubDistrictName;
        String postCode = this.officialPostCode;

        // Store province short name
        String provinceShort = this.officialProvinceShort;

        // The region code is the one set by the official province listener; the contact and work
        // addresses store the same value below.
        String regionCode = this.selectedRegionCode;

        // setAddress takes street number, village number, soi, street, province, province short
        // name, district, sub-district, post code and region code, in that order.
        profile.getOfficialAddress().setAddress(streetNumber, villageNo, soi, street, provinceName, provinceShort, districtName, subDistrictName, postCode, regionCode);
        // The province short name is set again after setAddress for the official address, and for
        // the contact address at the end of this method.
        profile.getOfficialAddress().setProvinceShort(provinceShort);

        /** Contact */
        streetNumber = contactStreetNumberField.getText().toString();
        street = contactStreetField.getText().toString();
        villageNo = contactVillageNoField.getText().toString();
        soi = contactSoiField.getText().toString();
        provinceName = this.contactProvinceName;
        districtName = contactDistrictName;
        subDistrictName = this.contactSubDistrictName;
        postCode = this.contactPostCode;

        // Store province short name
        provinceShort = contactProvinceShort;

        regionCode = this.selectedRegionCode;

        // The contact address uses the contact selection values, but the official region code.
        profile.getContactAddress().setAddress(streetNumber, villageNo, soi, street, provinceName, provinceShort, districtName, subDistrictName, postCode, regionCode);

        /** Work */
        streetNumber = workStreetNumberField.getText().toString();
        street = workStreetField.getText().toString();
        villageNo = workVillageNoField.getText().toString();
        soi = workSoiField.getText().toString();
        provinceName = workProvinceName;
        districtName = workDistrictName;
        subDistrictName = workSubDistrictName;
        // The work post code comes from workSubDistrictPostCode, set by the work sub-district
        // listener or by the work field check above.
        postCode = workSubDistrictPostCode;

        // Store province short name
        provinceShort = workProvinceShort;

        // The work address also takes the official region code.
        regionCode = this.selectedRegionCode;

        profile.getWorkAddress().setAddress(streetNumber, villageNo, soi, street, provinceName, provinceShort, districtName, subDistrictName, postCode, regionCode);

        // The contact province short name is set here after all three addresses are stored.
        profile.getContactAddress().setProvinceShort(contactProvinceShort);

    }

    /**
     * Empties the contact text fields and moves its spinners to the placeholder; the spinner
     * listeners then set the stored contact names and codes to placeholder values.
     */
    public final void clearContactAddress() {
        contactStreetNumberField.setText("");
        contactStreetField.setText("");
        contactSoiField.setText("");
        contactVillageNoField.setText("");
        // Position 0 is the placeholder, so the contact province listener stores empty codes and
        // starts no district fetch.
        contactProvinceSpinner.setSelection(0);
        contactDistrictSpinner.setSelection(0);
        contactSubDistrictSpinner.setSelection(0);
        contactPostCodeField.setText("");
    }

    /**
     * Copies by spinner position, not by code. District and sub-district positions are applied
     * only when they are below the item count of the contact lists loaded now; with 5 contact
     * districts an official position of 7 is skipped. Any exception is swallowed and ends the copy
     * at that step, leaving the later fields uncopied.
     */
    public final void copyOfficialToContact() {
        try {
            contactStreetNumberField.setText(officialStreetNumberField.getText());
            contactStreetField.setText(officialStreetField.getText());
            // Moving the contact province fires its listener, which loads the contact districts;
            // the district and sub-district tasks then re-apply the official positions while
            // same-as-above is checked.
            contactProvinceSpinner.setSelection(officialProvinceSpinner.getSelectedItemPosition());

            // A contact spinner with no list yet has a null adapter, so getCount throws and the
            // catch below ends the copy.
            if (officialDistrictSpinner.getSelectedItemPosition() < contactDistrictSpinner.getAdapter().getCount())
                contactDistrictSpinner.setSelection(officialDistrictSpinner.getSelectedItemPosition());
            if (officialSubDistrictSpinner.getSelectedItemPosition() < contactSubDistrictSpinner.getAdapter().getCount())
                contactSubDistrictSpinner.setSelection(officialSubDistrictSpinner.getSelectedItemPosition());

            // Village number and soi are copied after the spinners, so they are only reached when
            // the spinner steps did not throw.
            contactVillageNoField.setText(officialVillageNoField.getText());
            contactSoiField.setText(officialSoiField.getText());

            // The official post code text is copied across whatever its length.
            int PC_LENGTH = officialPostCodeField.getText().length();

            if (PC_LENGTH >= 0) {
                contactPostCodeField.setText(officialPostCodeField.getText());
            }

        } catch (Exception ig) {
        }
    }

    /** Copies the official (1) or contact (2) address into the work address. */
    public final void copyAddressToWork(int type) {
        // Holds the source post code length for either case.
        int PC_LENGTH;
        // Spinner positions are applied directly to the work spinners. The province pick starts
        // the work district fetch, and for type 1 the district and sub-district tasks re-apply the
        // official positions while the same-as-official box is checked. A type other than 1 or 2
        // copies nothing.
        switch (type) {
            case 1: // Copy from Official Address
                workStreetNumberField.setText(officialStreetNumberField.getText());
                workStreetField.setText(officialStreetField.getText());
                // Moving the work province fires its listener, which keeps the box checked because
                // the position matches the official one and starts the level "3" district fetch.
                workProvinceSpinner.setSelection(officialProvinceSpinner.getSelectedItemPosition());
                workDistrictSpinner.setSelection(officialDistrictSpinner.getSelectedItemPosition());
                workSubDistrictSpinner.setSelection(officialSubDistrictSpinner.getSelectedItemPosition());

                workVillageNoField.setText(officialVillageNoField.getText());
                workSoiField.setText(officialSoiField.getText());

                PC_LENGTH = officialPostCodeField.getText().length();

                if (PC_LENGTH < 0) {
                }
                else {
                    workPostCodeField.setText(officialPostCodeField.getText());
                }
                break;

            // Copy from the contact address. The district and sub-district tasks re-apply only
            // official positions, so these positions hold only if the work lists are already
            // loaded for the same province.
            case 2: // Copy from Contact Address
                workStreetNumberField.setText(contactStreetNumberField.getText());
                workStreetField.setText(contactStreetField.getText());
                workProvinceSpinner.setSelection(contactProvinceSpinner.getSelectedItemPosition());
                workDistrictSpinner.setSelection(contactDistrictSpinner.getSelectedItemPosition());
                workSubDistrictSpinner.setSelection(contactSubDistrictSpinner.getSelectedItemPosition());
                workVillageNoField.setText(contactVillageNoField.getText());
                workSoiField.setText(contactSoiField.getText());

                PC_LENGTH = contactPostCodeField.getText().length();

                // The contact post code text is copied across whatever its length.
                if (PC_LENGTH >= 0)
                    workPostCodeField.setText(contactPostCodeField.getText());
                break;
        }
    }
}
