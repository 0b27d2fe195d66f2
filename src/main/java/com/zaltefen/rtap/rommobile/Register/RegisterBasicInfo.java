/*
 * Collects a person's basic registration details on one screen and passes them to the address
 * step. onCreate reads the phone number, ID card and registration type from the launching intent.
 * initViews then binds the form, shows a progress dialog and starts OccupationLoader. The loader
 * POSTs to the occupations endpoint over HTTPS on a background thread, and onPostExecute parses
 * the reply (decrypting it first when AppConfig.useEncryption is set), fills both spinners and
 * dismisses the dialog. The date and spinner listeners write shared fields (birthYear/Month/Day,
 * prefixEn/Th, selectedOccupation), which onClick reads to validate and build a RegisterData for
 * RegisterAddressInformation.
 */
package com.zaltefen.rtap.rommobile.Register;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.ArrayList;
import java.util.Calendar;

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
import unnamed.ContactNumberWatcher;
import unnamed.CryptoHelper;
import unnamed.DashFormatWatcher;
import unnamed.InputValidator;
import unnamed.Occupation;
import android.support.v4.content.ContextCompat;
import unnamed.RegisterData;
import unnamed.TextFormatter;

/**
 * Implements View.OnClickListener so that the next button can register the activity itself and be
 * handled by onClick, which filters on the view id.
 */
public class RegisterBasicInfo extends MasterActivity implements View.OnClickListener  {
    /**
     * Each row holds the display text in column 0 and the English code in column 1. The prefix
     * spinner lists column 0, and its listener indexes rows by spinner position, so spinner order
     * and array order must stay the same.
     */
    public final String[][] titleOptions = { {"นาย", "MR"}, {"นาง", "MRS"}, {"นางสาว", "MIS"}};
    /**
     * prefixCodes actually holds the column-0 display texts of titleOptions. occupationNames runs
     * parallel to occupations, so index i in one matches index i in the other. Both are built only
     * in onPostExecute after a successful reply.
     */
    public String[] prefixCodes, occupationNames;
    /**
     * phoneNumber and idCard come from the intent extras in onCreate. prefixEn and prefixTh stay
     * null until the prefix spinner reports a selection, and onClick passes them to RegisterData
     * as they are.
     */
    public String phoneNumber, idCard, prefixEn, prefixTh;
    /**
     * Defaults to "N", is replaced by the "regis_type" extra (falling back to "N" again), and is
     * forwarded unchanged to the address screen.
     */
    public String registerType = "N";
    /**
     * Element 0 is always the "NONE" placeholder added in onPostExecute, so spinner positions,
     * occupationNames indexes and list indexes all line up.
     */
    public ArrayList<Occupation> occupations;

    public Spinner prefixSpinner, occupationSpinner;
    public EditText nameThField, lastNameThField, nameEnField, lastNameEnField,
            birthDateField, idCardField, phoneNumberField, emailField,
            contactNumberField, faxNumberField;
    /**
     * Null until the occupation spinner reports a selection. onClick returns silently while it is
     * null, so the next button does nothing until the occupation list has loaded.
     */
    public Occupation selectedOccupation;

    public LinearLayout birthDateLayout;

    /**
     * Hold the raw DatePicker values; birthMonth is the 0-based Calendar month. Until a date is
     * picked, the 1/1/1 defaults are what onClick hands to InputValidator.calculateAge.
     */
    public int birthYear = 1, birthMonth = 1, birthDay = 1;
    /**
     * Created and shown in initViews; onPostExecute dismisses it on every outcome, including a
     * null result and a JSON parse failure.
     */
    public ProgressDialog progressDialog;

    public TextFormatter typefaces;
    public RegisterData registerData;

    /**
     * Formats the picked date through a Calendar because DatePicker months are 0-based. For
     * example, year 1990, monthOfYear 4, day 7 gives "07/05/1990", and birthMonth is stored as 4.
     */
    public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth);
            birthDateField.setText(DateFormat.format("dd/MM/yyyy", cal.getTime()));

            birthYear = year;
            birthMonth = monthOfYear;
            birthDay = dayOfMonth;
            // Restores black text, undoing the red that onClick sets when the age check fails.
            birthDateField.setTextColor(Color.BLACK);
        }
    };

    /**
     * Must run after setContentView because every view comes from findViewById, and after idCard
     * and phoneNumber are set because it copies them into their fields. Its last step starts the
     * occupation download.
     */
    public final void initViews(){
        this.typefaces = new TextFormatter(this);
        TextView tv = (TextView) findViewById(R.id.tv_label_prefix);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Each label is built from two font spans: the label text, then an asterisk span. The
        // contact and fax labels further down leave the second span empty, which matches onClick
        // not requiring those fields.
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "คำนำหน้า" + "</font>" + "<font color='#FB2835'>*</font>"));

        this.prefixSpinner = (Spinner) findViewById(R.id.spn_prefix);

        tv = (TextView) findViewById(R.id.tv_personal_info);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        tv = (TextView) findViewById(R.id.tv_label_name_th);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "ชื่อ (TH)" + "</font>" + "<font color='#FB2835'>*</font>"));

        tv = (TextView) findViewById(R.id.tv_label_lastname_th);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "นามสกุล (TH)" + "</font>" + "<font color='#FB2835'>*</font>"));

        tv = (TextView) findViewById(R.id.tv_label_name_en);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "ชื่อ (EN)" + "</font>"));

        tv = (TextView) findViewById(R.id.tv_label_lastname_en);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "นามสกุล (EN)" + "</font>"));

        tv = (TextView) findViewById(R.id.tv_label_birthdate);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "วัน/เดือน/ปีเกิด" + "</font>" + "<font color='#FB2835'>*</font>"));

        tv = (TextView) findViewById(R.id.tv_label_idcard);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "เลขบัตรประชาชน" + "</font>" + "<font color='#FB2835'>*</font>"));

        tv = (TextView) findViewById(R.id.tv_label_phone_number);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "หมายเลขโทรศัพท์มือถือ" + "</font>" + "<font color='#FB2835'>*</font>"));

        tv = (TextView) findViewById(R.id.tv_label_occupation);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "อาชีพ" + "</font>" + "<font color='#FB2835'>*</font>"));

        tv = (TextView) findViewById(R.id.tv_label_email);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "อีเมล" + "</font>" + "<font color='#FB2835'>*</font>"));

        tv = (TextView) findViewById(R.id.tv_label_contact_number);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "เบอร์ติดต่อ" + "</font>" + "<font color='#FB2835'>" + "</font>"));

        tv = (TextView) findViewById(R.id.tv_label_fax_number);
        tv.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        tv.setText(Html.fromHtml("<font color=\"#82BF41\">" + "โทรสาร" + "</font>" + "<font color='#FB2835'>" + "</font>"));

        this.nameThField = (EditText) findViewById(R.id.edt_name_th);
        this.nameThField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));

        this.lastNameThField = (EditText) findViewById(R.id.edt_lastname_th);
        this.lastNameThField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));

        this.nameEnField = (EditText) findViewById(R.id.edt_name_en);
        this.nameEnField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));

        this.lastNameEnField = (EditText) findViewById(R.id.edt_lastname_en);
        this.lastNameEnField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));

        this.birthDateField = (EditText) findViewById(R.id.edt_birthdate);
        this.birthDateField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        // Not focusable, so a tap opens no keyboard and goes to the click listener instead. The
        // text therefore changes only through dateSetListener, which keeps it in the dd/MM/yyyy
        // form.
        this.birthDateField.setFocusable(false);
        this.birthDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateOnClick(v);

            }
        });
        this.birthDateLayout = (LinearLayout) findViewById(R.id.lay_birthdate);
        Spinner spnYear = (Spinner) findViewById(R.id.spn_birth_year);
        Spinner spnMonth = (Spinner) findViewById(R.id.spn_birth_month);
        Spinner spnDay = (Spinner) findViewById(R.id.spn_birth_day);

        // The spinner-based date layout stays hidden and the text field is shown, so the birth
        // date is entered only through the picker dialog.
        this.birthDateLayout.setVisibility(View.GONE);
        this.birthDateField.setVisibility(View.VISIBLE);

        this.idCardField = (EditText) findViewById(R.id.edt_idcard);
        this.idCardField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        // Prefilled from the intent and disabled so the user cannot change it. It still passes
        // onClick's non-empty check, but only if the extra itself was non-empty.
        this.idCardField.setText(this.idCard);
        this.idCardField.setEnabled(false);

        this.phoneNumberField = (EditText) findViewById(R.id.edt_phone_number);
        this.phoneNumberField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        this.phoneNumberField.setText(this.phoneNumber);
        this.phoneNumberField.setEnabled(false);

        this.occupationSpinner = (Spinner) findViewById(R.id.spn_occupation);

        this.emailField = (EditText) findViewById(R.id.edt_email);
        this.emailField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));

        this.contactNumberField = (EditText) findViewById(R.id.edt_contact_number);
        this.contactNumberField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        // Attaches a watcher bound to this same field, so its hooks run on each edit of the
        // contact number; the fax field gets a DashFormatWatcher the same way.
        this.contactNumberField.addTextChangedListener(new ContactNumberWatcher(this.contactNumberField));

        this.faxNumberField = (EditText) findViewById(R.id.edt_fax_number);
        this.faxNumberField.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
        this.faxNumberField.addTextChangedListener(new DashFormatWatcher(this.faxNumberField));

        Button button = (Button) findViewById(R.id.btn_next);
        button.setTypeface(this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // Routes taps to this activity's onClick, which acts only when the id is btn_next.
        button.setOnClickListener(this);

        this.progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
        this.progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        // Shown before the loader starts so the form is covered while occupations download; the
        // spinners stay empty until onPostExecute fills them.
        this.progressDialog.show();

        new OccupationLoader().execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_basic_info);

        // Clears any message left in the shared AppConfig.pendingMessage by an earlier screen.
        AppConfig.pendingMessage = "";

        // The launching intent must carry extras: getExtras returns null when there are none, and
        // the getString call below would then throw a NullPointerException.
        Bundle bundle = getIntent().getExtras();
        this.phoneNumber = bundle.getString("phone_number");
        this.idCard = bundle.getString("id_card");

        this.registerType = bundle.getString("regis_type", "N");

        setActionBarTitle(R.string.input_register_data);
        initActionBar();
        // Runs last because initViews reads phoneNumber and idCard, which must already be set.
        initViews();
    }

    /**
     * Fetches the occupation list. doInBackground returns the raw response body, or null on any
     * failure. onPostExecute runs on the UI thread and is the only place the spinners are
     * populated.
     */
    public class OccupationLoader extends AsyncTask<Void, Void, String> {
        public URL url;
        @Override
        public String doInBackground(Void... params) {
            HttpsURLConnection conn = null;
            HttpsURLConnection urlConnection = null;
            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.occupationsPath));
                // The encrypted host is chosen under the same AppConfig.useEncryption flag that
                // later makes onPostExecute look for an "output" field and decrypt it, so host and
                // parsing always follow the same mode.
                if (AppConfig.useEncryption) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.occupationsPath));
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.occupationsPath));
                }

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream ca = null;
                InputStream caIntermediate = null;
                InputStream caRoot = null;
                Certificate testCertificate;
                Certificate rootCertificate;
                Certificate intermediateCertificate;
                try {
                    // Loads three bundled certificates from the APK assets. If any file is
                    // missing, IOException jumps to the catch below and the task returns null.
                    ca = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCertificate = cf.generateCertificate(ca);
                    caRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    rootCertificate = cf.generateCertificate(caRoot);
                    caIntermediate = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediateCertificate = cf.generateCertificate(caIntermediate);
                    System.out.println("testCert=" + ((X509Certificate) testCertificate).getSubjectDN());
                } finally {
                    if (ca != null) ca.close();
                    if (caRoot != null) caRoot.close();
                    if (caIntermediate != null) caIntermediate.close();
                }

                // Key store holding the bundled server, root and intermediate certificates
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty in-memory store. setCertificateEntry
                // throws KeyStoreException on a store that has not been loaded.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCertificate);
                keyStore.setCertificateEntry("rootCert", rootCertificate);
                keyStore.setCertificateEntry("intermediateCert", intermediateCertificate);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // A TrustManagerFactory built from this store uses its three certificate entries
                // as trust anchors in place of the system store. This only takes effect on
                // connections that get the socket factory below.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                SSLContext sslContext_ = SSLContext.getInstance("TLS");
                // A null SecureRandom makes the SSLContext use the platform default source of
                // randomness.
                sslContext_.init(keyManagers, tmf.getTrustManagers(), null);

                // Both branches send POST with no request body. The server sees only the JSON
                // headers and the bearer token taken from AppConfig.accessToken.
                String method = "POST";
                // The debug branch adds the custom hostnameVerifier and setDoOutput; the other
                // branch uses the connection's default verifier.
                if (AppConfig.useDebugConnection) {
                    conn = (HttpsURLConnection) url.openConnection();

                    if (AppConfig.useSslSocketFactory) {
                        conn.setSSLSocketFactory(sslContext_.getSocketFactory());
                    }
                    conn.setHostnameVerifier(hostnameVerifier);
                    // Allows an output stream on the connection, although nothing is written
                    // before connect.
                    conn.setDoOutput(true);

                    conn.setRequestMethod(method);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken))  ;

                    if (AppConfig.useSslSocketFactory) {
                        conn.setSSLSocketFactory(sslContext_.getSocketFactory());
                    }

                    conn.connect();
                    StringBuilder stringBuilder = new StringBuilder();
                    // Only HTTP 200 reads the body. Any other status logs the server's message and
                    // falls through to return null, which leads onPostExecute to just dismiss the
                    // dialog.
                    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(conn.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String line;
                        while((line = bufferedReader.readLine()) != null)
                        {
                            // Re-adds a newline after each line read, so the returned text keeps
                            // its line structure. JSONObject parsing in onPostExecute ignores
                            // these newlines.
                            stringBuilder.append(line + "\n");
                        }
                        bufferedReader.close();
                        // Returning from inside the try still runs the finally block, so the
                        // connection is disconnected before onPostExecute gets the text.
                        return(stringBuilder.toString());
                    } else {
                        Log.e("GET OCCUPATIONS", conn.getResponseMessage());
                    }
                } else {
                    urlConnection = (HttpsURLConnection) this.url.openConnection();
                    urlConnection.setRequestMethod(method);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken))  ;

                    if (AppConfig.useSslSocketFactory) {
                        urlConnection.setSSLSocketFactory(sslContext_.getSocketFactory());
                    }

                    urlConnection.connect();
                    StringBuilder stringBuilder = new StringBuilder();
                    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(in);
                        String line;
                        while((line = bufferedReader.readLine()) != null)
                        {
                            stringBuilder.append(line + "\n");
                        }
                        bufferedReader.close();
                        return(stringBuilder.toString());
                    } else {
                        Log.e("GET OCCUPATIONS", urlConnection.getResponseMessage());
                    }
                }
            }  catch (MalformedURLException e) {
                e.printStackTrace();
            }  catch (IOException e) {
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
                // Only one of the two connections is ever opened, so at most one disconnect call
                // does anything.
                if (conn != null) conn.disconnect();
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // In encrypted mode the reply is a JSON wrapper whose "output" string is
                    // ciphertext. CryptoHelper.decrypt turns it into JSON text, which is parsed
                    // again to get the real status and data.
                    if (AppConfig.useEncryption) {
                        jsonObject = new JSONObject(result);
                        String cypherText = jsonObject.getString("output");
                        CryptoHelper aes = new CryptoHelper();
                        String responseText = aes.decrypt(cypherText);
                        jsonObject = new JSONObject(responseText);
                    }

                    String status = jsonObject.getString("status");

                    // The status check ignores case, so "SUCCESS" and "Success" are also accepted.
                    if (status.equalsIgnoreCase("success")) {
                        // org.json's getJSONArray throws JSONException when the key is missing or
                        // not an array. That lands in the catch below, which only dismisses the
                        // dialog.
                        JSONArray jsonArray = jsonObject.getJSONArray("occupation");
                        if (jsonArray != null) {
                            occupations = new ArrayList<>();
                            // The placeholder sits at position 0, so the spinner first shows the
                            // "please select" text. onClick recognises its "NONE" code and rejects
                            // it.
                            Occupation none_occupation = new Occupation("NONE", getString(R.string.please_select_occupation), "None");
                            occupations.add(none_occupation);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each entry needs occupation_code, occupation_name and
                                // source_income. A missing key throws JSONException and leaves
                                // both spinners without adapters.
                                JSONObject object = jsonArray.getJSONObject(i);
                                Occupation occupation = new Occupation(
                                        object.getString("occupation_code"),
                                        object.getString("occupation_name"),
                                        object.getString("source_income"));
                                occupations.add(occupation);
                            }
                        }

                        // Built only on a success reply, so when the occupation request fails the
                        // prefix spinner stays empty as well.
                        prefixCodes = new String[titleOptions.length];
                        for (int i=0; i<titleOptions.length;i++){
                            prefixCodes[i] = titleOptions[i][0];
                        }
                        // The adapter subclass restyles each row. The dropdown rows use text size
                        // 30, while the closed spinner view below uses 28.
                        ArrayAdapter<String> prefixAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, prefixCodes){
                            @Override
                            public View getDropDownView(int position, View convertView,
                                                        ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = ((TextView) view);

                                tv.setGravity(Gravity.LEFT);
                                tv.setTypeface(RegisterBasicInfo.this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText) );

                                // Shades rows alternately: even positions (0, 2, …) get the
                                // off-white colour and odd positions get white.
                                int color = position % 2 == 0 ? Color.argb(255,  250,250,250 ) : Color.WHITE;
                                view.setBackgroundColor(color);

                                return view;
                            }

                            @Override
                            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView tv = ((TextView) view);
                                tv.setTextSize(28);
                                tv.setTypeface(RegisterBasicInfo.this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText) );

                                return view;
                            }
                        };

                        prefixSpinner.setSelection(0);
                        prefixSpinner.setAdapter(prefixAdapter);
                        prefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Maps the position straight into titleOptions. For example,
                                // position 1 gives prefixTh = titleOptions[1][0] and prefixEn =
                                // "MRS".
                                prefixEn = titleOptions[position][1];
                                prefixTh = titleOptions[position][0];
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                prefixEn = titleOptions[0][1];
                                prefixTh = titleOptions[0][0];
                            }
                        });

                        // Copies names in list order so spinner position i always refers to
                        // occupations.get(i).
                        occupationNames = new String[occupations.size()];
                        for (int i=0; i<occupations.size(); i++){
                            occupationNames[i] = occupations.get(i).getName();
                        }

                        // Same styling as the prefix adapter, applied to the occupation names.
                        ArrayAdapter<String> occupationAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, occupationNames){
                            @Override
                            public View getDropDownView(int position, View convertView,
                                                        ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = ((TextView) view);

                                tv.setGravity(Gravity.LEFT);
                                tv.setTypeface(RegisterBasicInfo.this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText) );

                                int color = position % 2 == 0 ? Color.argb(255,  250,250,250 ) : Color.WHITE;
                                view.setBackgroundColor(color);

                                return view;
                            }

                            @Override
                            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView tv = ((TextView) view);
                                tv.setTextSize(28);
                                tv.setTypeface(RegisterBasicInfo.this.typefaces.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText) );

                                return view;
                            }
                        };

                        // The prompt is the title shown when the spinner opens its choices in
                        // dialog mode.
                        occupationSpinner.setPrompt(getString(R.string.please_select_occupation));
                        occupationSpinner.setAdapter(occupationAdapter);
                        occupationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Position 0 yields the placeholder. Until the user picks a real
                                // entry, selectedOccupation has code "NONE", and onClick answers
                                // with the please-select message.
                                selectedOccupation = occupations.get(position);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                selectedOccupation = occupations.get(0);
                            }
                        });
                        // Dismissed only after both spinners have adapters and listeners, so the
                        // form becomes usable fully wired.
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        // A response_code equal to "BTWS137" (ignoring case) uses ACTION_EXIT_APP;
                        // every other failure code uses ACTION_FINISH. A reply without
                        // response_code or message throws and ends in the catch below.
                        if (jsonObject.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            showActionDialog(jsonObject.getString("message"), ACTION_EXIT_APP);
                        } else {
                            showActionDialog(jsonObject.getString("message"), ACTION_FINISH);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Opens a date picker starting at today. The dialog reports the chosen date to
     * dateSetListener, which fills the field and the birthYear/Month/Day fields used by onClick.
     */
    public void setDateOnClick(View view) {
        Calendar cal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();
        // Captured as final so the anonymous listener below can compare a picked date against
        // today.
        final int currentYear    = currentCal.get(Calendar.YEAR);
        final int currentMonth   = currentCal.get(Calendar.MONTH);
        final int currentDay     = currentCal.get(Calendar.DAY_OF_MONTH);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, year, month, day);

        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        // setMaxDate with the current time stops the picker from moving past today, so a future
        // birth date cannot be chosen.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // The dialog cannot be closed with back or an outside tap; the user must use its buttons.
        dialog.setCancelable(false);

        int osVersion = Build.VERSION.SDK_INT;
        if (osVersion >= Build.VERSION_CODES.N) {
            // Clamps a picked date in the future back to today
            dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    if (year > currentYear) {
                        view.updateDate(currentYear, currentMonth, currentDay);
                    }
                    if (month > currentMonth && year >=  currentYear) {
                        view.updateDate(currentYear, currentMonth, currentDay);
                    }
                    if (dayOfMonth > currentDay && year >= currentYear && month >= currentMonth) {
                        view.updateDate(currentYear, currentMonth, currentDay);
                    }
                }
            });
        }

        // setOnDateSetListener exists on DatePickerDialog only from API 24 (N). On older versions
        // the listener passed to the constructor is the one in effect.
        if (osVersion >= Build.VERSION_CODES.N) {
            dialog.setOnDateSetListener(dateSetListener);
        }

        dialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_next) {
            if (this.selectedOccupation == null) return;
            String errorMessage;
            // birthMonth is passed as the 0-based picker month. With no date picked, the defaults
            // of year 1, month 1, day 1 are what get checked here.
            int age = InputValidator.calculateAge(this.birthYear, this.birthMonth, this.birthDay);
            // The age check runs before the empty-field check. An under-20 date shows the
            // invalid-age message and turns the date text red, even if other fields are still
            // empty.
            if ( age < 20) {
                showErrorDialog(getString(R.string.invalid_age));
                this.birthDateField.setTextColor(Color.RED);
            } else if (this.nameThField.getText().length() > 0 &&
                    this.lastNameThField.getText().length() > 0 &&
                    this.idCardField.getText().length() > 0 &&
                    this.birthDateField.getText().length() > 0 &&
                    this.phoneNumberField.getText().length() > 0 &&
                    this.emailField.getText().length() > 0) {

                if (InputValidator.isValidEmail(this.emailField.getText().toString())) {
                    // A new RegisterData is built on each successful tap from the current field
                    // values. Optional fields are passed as empty strings when left blank.
                    this.registerData = new RegisterData();
                    String birthDate = this.birthDateField.getText().toString();
                    registerData.populate(this.prefixTh, this.prefixEn,
                            this.nameThField.getText().toString(), this.lastNameThField.getText().toString(),
                            this.nameEnField.getText().toString(), this.lastNameEnField.getText().toString(),
                            birthDate, this.phoneNumberField.getText().toString(),
                            this.idCardField.getText().toString(),
                            this.selectedOccupation,
                            this.emailField.getText().toString(),
                            this.contactNumberField.getText().toString(), this.faxNumberField.getText().toString());

                    // The placeholder's "NONE" code is compared ignoring case. Any other code,
                    // including codes from the server, counts as a real selection.
                    if (!this.selectedOccupation.getCode().equalsIgnoreCase("NONE")) {
                        Intent intent = new Intent(this, RegisterAddressInformation.class);
                        // The data object and the registration type travel to
                        // RegisterAddressInformation as intent extras; this screen stays on the
                        // back stack.
                        intent.putExtra("regis_data", this.registerData);
                        intent.putExtra("regis_type", this.registerType);
                        startActivity(intent);
                    } else {
                        errorMessage = getString(R.string.please_select_occupation);
                        showErrorDialog(errorMessage);
                    }
                } else {
                    // Reached when the required fields are filled but InputValidator.isValidEmail
                    // rejects the address.
                    errorMessage = getString(R.string.wrong_email_format);
                    showErrorDialog(errorMessage);
                }
            } else {
                errorMessage = getString(R.string.incomplete_data);
                showErrorDialog(errorMessage);
            }
        }
    }

    // Verifies the session against the configured server host instead of the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The name checked comes from CryptoHelper.getHostName rather than the hostname
            // argument. The platform default verifier then matches that name against the session's
            // peer certificate. This verifier is set only on connections in the useDebugConnection
            // branch.
            String hostnameLocal = new CryptoHelper().getHostName();
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(hostnameLocal, session);
        }
    };
}
