/*
 * Lets a user review and edit the basic personal details of a registration profile, then passes
 * the profile on to the address step. onCreate reads the profile from the intent and calls
 * bindViews, which fills the form, lists any reject messages, locks fields when the profile is
 * complete, and starts OccupationLoader behind a progress dialog. The loader POSTs to the
 * occupations endpoint over HTTPS, and its onPostExecute builds the prefix and occupation
 * spinners. The spinner listeners set prefixEn, prefixThai and selectedOccupation, which
 * submitForm needs before it will copy the form into the profile, validate it and start
 * RegisterReuploadProfileAddress.
 */
package com.zaltefen.rtap.rommobile.RegisterProfile;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.ContactNumberWatcher;
import unnamed.CryptoHelper;
import unnamed.InputValidator;
import unnamed.Occupation;
import unnamed.ProfileRecord;
import unnamed.AppConstants;
import unnamed.TextFormatter;
import unnamed.AttachmentItem;
import android.support.v4.content.ContextCompat;

public class RegisterReuploadBasicInfo extends MasterActivity implements View.OnClickListener {
    public TextFormatter uiHelper;
    public EditText nameThai, lastNameThai;
    public EditText nameEn, lastNameEn;
    public EditText birthdate;
    public EditText idCard;
    public EditText phoneNumber;

    public EditText email;
    public EditText contactNumber, faxNumber;

    public TextView personalInfoErrorView;
    public Spinner prefixSpinner;

    public Spinner occupationSpinner;
    /**
     * Both stay null until the prefix spinner listener fires, which is only wired after a
     * successful occupation load; submitForm returns silently while either is null.
     */
    public String prefixEn, prefixThai;

    public String[] occupationNames;
    public ArrayList<Occupation> occupations;

    public Occupation selectedOccupation;

    /**
     * Each row pairs the Thai title (column 0) with the English code (column 1); a row's index is
     * also its prefix spinner position.
     */
    public final String[][] prefixTable = new String[][]{
            new String[]{"นาย","MR"},   // Index 0
            new String[]{"นาง","MRS"},  // Index 1
            new String[]{"นางสาว","MISS"}   // Index 2
    };
    /**
     * Built from column 0 of prefixTable in onPostExecute, so prefixLabels[i] is the Thai title of
     * prefixTable[i].
     */
    public String [] prefixLabels;

    public ProfileRecord profile;
    public ProgressDialog progressDialog;

    public LinearLayout birthdateLayout;

    /**
     * Only dateSetListener updates these; the prefilled birthdate text from the profile is never
     * parsed into them, so they keep 1/1/1 until the user picks a date.
     */
    public int birthYear = 1, birthMonth = 1, birthDay = 1;
    public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear follows the DatePicker convention of January = 0, and that zero-based
            // value is what lands in birthMonth. Example: picking 5 March 1990 gives cal.set(1990,
            // 2, 5), the text "05/03/1990" and birthMonth = 2.
            Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth);
            birthdate.setText(DateFormat.format("dd/MM/yyyy", cal.getTime()));
            birthYear = year;
            birthMonth = monthOfYear;
            birthDay = dayOfMonth;
            // Resets the colour that submitForm turns red when the age check fails.
            birthdate.setTextColor(Color.BLACK);
        }
    };

    /**
     * Receives the profile object from the previous activity when calling this class.
     */
    public final void loadProfile() {
        // When the "register_profile" extra is absent, profile ends up null and onCreate finishes
        // the activity without binding any views.
        ProfileRecord profile = (ProfileRecord) getIntent().getExtras().getSerializable("register_profile");
        this.profile = profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_reupload_basic_info);
        loadProfile();
        setActionBarTitle(R.string.edit_register_info);
        initActionBar();

        // bindViews dereferences profile and its detail throughout, so it only runs for a non-null
        // profile.
        if (profile != null){
            bindViews();
            profile.getDetail().getCompleteFlag().equalsIgnoreCase("N");
        }
        else finish();
    }

    @Override
    public void onClick(View view) {
        // Only the next button registers this activity as its click listener, in bindViews.
        if(view.getId() == R.id.btn_next){
            submitForm();
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so only one error dialog is
     * shown per tap. The form data is written into the profile before the field checks, so a
     * rejected submit still changes the profile.
     */
    public final void submitForm(){
        // Until the occupation load succeeds, neither spinner has a listener, so a tap on next
        // does nothing and shows no message.
        if (prefixEn == null || selectedOccupation == null) return;
        collectFormData();

        // Computed from the picker-set fields, not from the birthdate text, so the result depends
        // on whether the user opened the date picker.
        int age = InputValidator.calculateAge(birthYear, birthMonth, birthDay);

        // A user aged 19 is stopped here with the birthdate shown in red; one aged 20 or more
        // continues to the field checks.
        if(age < 20) {
            showErrorDialog(getString(R.string.invalid_age));
            birthdate.setTextColor(Color.RED);
            return;
        }

        // Only the Thai names, birthdate, ID card, mobile number and email are required; the
        // English names, contact number and fax may be empty. ID card and mobile are prefilled and
        // disabled, so they pass whenever the profile held values.
        if (!((nameThai.getText().length() > 0) &&
                (lastNameThai.getText().length() > 0) &&
                (birthdate.getText().length() > 0) &&
                (idCard.getText().length() > 0) &&
                (phoneNumber.getText().length() > 0) &&
                (email.getText().length() > 0))) {
            showErrorDialog(getString(R.string.incomplete_data));
            return;
        } else if(!InputValidator.isValidEmail(email.getText().toString())){
            showErrorDialog(getString(R.string.wrong_email_format));
            return;
        }

        // "NONE" is the code of the placeholder that onPostExecute puts at index 0 of occupations,
        // so leaving the spinner on its first row is rejected here.
        if(selectedOccupation.getCode().equalsIgnoreCase("NONE")){
            showErrorDialog(getString(R.string.please_select_occupation));
            return;
        }

        // The profile goes under the same "register_profile" key that loadProfile reads, carrying
        // everything collectFormData just wrote into it.
        Intent askDoYouAddressMatch = new Intent(RegisterReuploadBasicInfo.this, RegisterReuploadProfileAddress.class);
        askDoYouAddressMatch.putExtra("register_profile", profile);
        askDoYouAddressMatch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(askDoYouAddressMatch);
    }

    public final void collectFormData(){
        // Copies the current spinner choice and every field's text into profile.detail in one
        // setBasicInfo call; both disabled and editable fields are written.
        String prefixThaiInfo = prefixThai;

        // The rewrite is stored back into the prefixEn field, so a second submit sends "MIS"
        // unchanged until the prefix spinner fires again and restores "MISS".
        if(prefixEn.equalsIgnoreCase("MISS")){
            prefixEn = "MIS";
        }
        String prefixEnInfo = prefixEn;

        // The ID card and phone strings are written as displayed, that is, after formatIdCard and
        // formatGroupsOf3 have reformatted them.
        profile.detail.setBasicInfo(prefixThaiInfo, prefixEnInfo, nameThai.getText().toString(),
                lastNameThai.getText().toString(), nameEn.getText().toString(),
                lastNameEn.getText().toString(), birthdate.getText().toString(), idCard.getText().toString(),
                phoneNumber.getText().toString(), selectedOccupation, email.getText().toString(),
                contactNumber.getText().toString(), faxNumber.getText().toString());
    }

    /**
     * Must run after loadProfile has set a non-null profile. It looks up every view, fills it from
     * profile.getDetail(), and ends by starting the occupation load that sets up both spinners.
     */
    public final void bindViews() {
        uiHelper = new TextFormatter(this);
        TextView prefixLabel = (TextView) findViewById(R.id.tv_label_prefix);
        // Labels and the button use the bold face; input fields and the remaining labels use the
        // regular face loaded at the next block.
        Typeface bold = uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med);
        prefixLabel.setTypeface(bold);
        // Each label is two font spans: the label text in green, then a red asterisk marking a
        // field that submitForm requires.
        prefixLabel.setText(Html.fromHtml("<font color=\"#82BF41\">คำนำหน้า</font><font color='#FB2835'>*</font>"));
        prefixSpinner = (Spinner) findViewById(R.id.spn_prefix);

        TextView infoLabel = (TextView) findViewById(R.id.tv_personal_info);
        infoLabel.setTypeface(bold);

        TextView nameThLabel = (TextView) findViewById(R.id.tv_label_name_th);
        Typeface regular = uiHelper.loadTypeface(R.string.DBHelvethaicaMonX);
        nameThLabel.setTypeface(regular);
        nameThLabel.setText(Html.fromHtml("<font color=\"#82BF41\">ชื่อ (TH)</font><font color='#FB2835'>*</font>"));

        TextView lastNameThLabel = (TextView) findViewById(R.id.tv_label_lastname_th);
        lastNameThLabel.setTypeface(regular);
        lastNameThLabel.setText(Html.fromHtml("<font color=\"#82BF41\">นามสกุล (TH)</font><font color='#FB2835'>*</font>"));

        TextView nameEnLabel = (TextView) findViewById(R.id.tv_label_name_en);
        nameEnLabel.setTypeface(regular);
        nameEnLabel.setText(Html.fromHtml("<font color=\"#82BF41\">ชื่อ (EN)</font>"));

        TextView lastNameEnLabel = (TextView) findViewById(R.id.tv_label_lastname_en);
        lastNameEnLabel.setTypeface(regular);
        lastNameEnLabel.setText(Html.fromHtml("<font color=\"#82BF41\">นามสกุล (EN)</font>"));

        TextView birthdateLabel = (TextView) findViewById(R.id.tv_label_birthdate);
        birthdateLabel.setTypeface(regular);
        birthdateLabel.setText(Html.fromHtml("<font color=\"#82BF41\">วัน/เดือน/ปีเกิด</font><font color='#FB2835'>*</font>"));

        TextView idCardLabel = (TextView) findViewById(R.id.tv_label_idcard);
        idCardLabel.setTypeface(regular);
        idCardLabel.setText(Html.fromHtml("<font color=\"#82BF41\">เลขบัตรประชาชน</font><font color='#FB2835'>*</font>"));

        TextView phoneNumberLabel = (TextView) findViewById(R.id.tv_label_phone_number);
        phoneNumberLabel.setTypeface(regular);
        phoneNumberLabel.setText(Html.fromHtml("<font color=\"#82BF41\">หมายเลขโทรศัพท์มือถือ</font><font color='#FB2835'>*</font>"));

        TextView occupationLabel = (TextView) findViewById(R.id.tv_label_occupation);
        occupationLabel.setTypeface(regular);
        occupationLabel.setText(Html.fromHtml("<font color=\"#82BF41\">อาชีพ</font><font color='#FB2835'>*</font>"));

        TextView emailLabel = (TextView) findViewById(R.id.tv_label_email);
        emailLabel.setTypeface(regular);
        emailLabel.setText(Html.fromHtml("<font color=\"#82BF41\">อีเมล</font><font color='#FB2835'>*</font>"));

        TextView contactNumberLabel = (TextView) findViewById(R.id.tv_label_contact_number);
        contactNumberLabel.setTypeface(regular);
        // The red span is left empty here and for fax, matching submitForm, which does not require
        // these two fields.
        contactNumberLabel.setText(Html.fromHtml("<font color=\"#82BF41\">เบอร์ติดต่อ</font><font color='#FB2835'></font>"));

        TextView faxNumberLabel = (TextView) findViewById(R.id.tv_label_fax_number);
        faxNumberLabel.setTypeface(regular);
        faxNumberLabel.setText(Html.fromHtml("<font color=\"#82BF41\">โทรสาร</font><font color='#FB2835'></font>"));

        nameThai = (EditText) findViewById(R.id.edt_name_th);
        nameThai.setTypeface(regular);
        nameThai.setText(profile.getDetail().getFirstNameTh());

        lastNameThai = (EditText) findViewById(R.id.edt_lastname_th);
        lastNameThai.setTypeface(regular);
        lastNameThai.setText(profile.getDetail().getLastNameTh());

        nameEn = (EditText) findViewById(R.id.edt_name_en);
        nameEn.setTypeface(regular);
        nameEn.setText(profile.getDetail().getFirstNameEn());

        lastNameEn = (EditText) findViewById(R.id.edt_lastname_en);
        lastNameEn.setTypeface(regular);
        lastNameEn.setText(profile.getDetail().getLastNameEn());

        birthdate = (EditText) findViewById(R.id.edt_birthdate);

        birthdate.setTypeface(regular);
        // Not focusable, so a tap reaches the click listener and opens the date picker instead of
        // the keyboard.
        birthdate.setFocusable(false);
        birthdate.setText(profile.getDetail().getBirthdate());
        birthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateOnClick(v);
            }
        });

        // The three birth spinners are looked up but given no adapter or listener; only the text
        // field and date picker feed the birthdate.
        birthdateLayout = (LinearLayout)findViewById(R.id.lay_birthdate);
        Spinner yearSpinner = (Spinner)findViewById(R.id.spn_birth_year);
        Spinner monthSpinner = (Spinner)findViewById(R.id.spn_birth_month);
        Spinner daySpinner = (Spinner)findViewById(R.id.spn_birth_day);

        // The birthdate is entered through the text field, not the spinners.
        birthdateLayout.setVisibility(View.GONE);
        birthdate.setVisibility(View.VISIBLE);

        idCard = (EditText) findViewById(R.id.edt_idcard);
        idCard.setTypeface(regular);
        // Shown formatted and disabled, so the user cannot change it and submitForm's non-empty
        // check depends only on the profile's stored ID.
        idCard.setText(InputValidator.formatIdCard(profile.getRegisterIdCard()));
        idCard.setEnabled(false);

        phoneNumber = (EditText) findViewById(R.id.edt_phone_number);
        phoneNumber.setTypeface(regular);
        phoneNumber.setText(uiHelper.formatGroupsOf3(profile.getDetail().getMobileNo()));
        phoneNumber.setEnabled(false);

        occupationSpinner = (Spinner) findViewById(R.id.spn_occupation);

        email = (EditText) findViewById(R.id.edt_email);
        email.setTypeface(regular);
        email.setText(profile.getDetail().getEmail());

        contactNumber = (EditText) findViewById(R.id.edt_contact_number);
        contactNumber.setTypeface(regular);
        // The watcher is attached before setText, so the prefilled value also passes through it;
        // the same order is used for fax.
        contactNumber.addTextChangedListener(new ContactNumberWatcher(contactNumber));
        contactNumber.setText(profile.detail.getContactNumber());

        faxNumber = (EditText) findViewById(R.id.edt_fax_number);
        faxNumber.setTypeface(regular);
        faxNumber.addTextChangedListener(new ContactNumberWatcher(faxNumber));
        faxNumber.setText(profile.detail.getFaxNumber());

        personalInfoErrorView = (TextView) findViewById(R.id.tv_personal_info_error);
        personalInfoErrorView.setTypeface(regular);
        personalInfoErrorView.setTextColor(Color.RED);

        // Each reject message becomes a line of the form "- message"; two messages A and B give "-
        // A\n- B\n". With a null array the string stays empty and the error view is hidden.
        AttachmentItem[] attachments = profile.getDetail().getRejectMessages();
        String e = "";

        if (attachments != null) {
            for (int i = 0; i < attachments.length; i++)
                e = e + "- " + attachments[i].getMessage() + "\n";
        }

        if (e.length() > 0)
            personalInfoErrorView.setText(e);
        else personalInfoErrorView.setVisibility(View.GONE);

        // The profile marks these fields as read-only.
        if(profile.getDetail().getCompleteFlag().equalsIgnoreCase("Y")){
            // idCard and phoneNumber were already disabled above; contact and fax numbers stay
            // editable even on a complete profile.
            nameThai.setEnabled(false);
            lastNameThai.setEnabled(false);
            nameEn.setEnabled(false);
            lastNameEn.setEnabled(false);
            birthdate.setEnabled(false);
            phoneNumber.setEnabled(false);
            occupationSpinner.setEnabled(false);
            email.setEnabled(false);
            prefixSpinner.setEnabled(false);
        }

        Button nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setTypeface(bold);
        nextButton.setOnClickListener(this);
        // The button is hidden and then made visible again at the end of this method, while the
        // loader is still running; until the load succeeds, submitForm ignores its taps.
        nextButton.setVisibility(View.GONE);

        // This full-screen dialog stays up until onPostExecute dismisses it; it is dismissed on
        // null results, non-success status, JSONException and success.
        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        progressDialog.show();
        new OccupationLoader().execute();

        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * doInBackground runs off the main thread and returns the raw response body, or null on a
     * non-200 code or any listed exception; onPostExecute runs on the UI thread and is the only
     * place the spinners get adapters.
     */
    public class OccupationLoader extends AsyncTask<Void, Void, String> {
        public URL endpointUrl;

        @Override
        public String doInBackground(Void... voids) {
            HttpsURLConnection connection = null;
            try {

                // With AppConfig.encryptEnabled the encrypted base URL is used and onPostExecute
                // later expects an encrypted envelope; both choices use the same occupations path.
                endpointUrl = new URL(AppConstants.baseUrl.concat(AppConstants.occupationsPath));
                if (AppConfig.encryptEnabled) endpointUrl = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.occupationsPath));
                else endpointUrl = new URL(AppConstants.baseUrl.concat(AppConstants.occupationsPath));

                // Three certificates from the app assets are parsed here. The finally block closes
                // whichever streams were opened, even if parsing one of them throws.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caInputRoot = null;
                InputStream caInputInterm = null;
                Certificate testCert;
                Certificate rootCert;
                Certificate intermCert;

                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(caInput);

                    caInputRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(caInputRoot);

                    caInputInterm = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermCert = cf.generateCertificate(caInputInterm);

                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInputRoot != null) caInputRoot.close();
                    if (caInputInterm != null) caInputInterm.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream creates an empty in-memory keystore, which then holds
                // only the three certificate entries set below.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermCert);

                // The same keystore backs both the key managers and the trust managers; only
                // certificate entries were added, no private keys.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // Initialising from this keystore makes the trust managers accept server chains
                // that lead to one of the three certificates added above.
                tmf.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");

                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                connection = (HttpsURLConnection) endpointUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // The request carries the bearer token from AppConfig.accessToken and sends no
                // body; the response is requested as JSON.
                connection.setRequestProperty("Authorization",
                        "Bearer ".concat(AppConfig.accessToken));

                // The pinned socket factory is applied only when this flag is on; otherwise the
                // connection uses the platform's default trust, though the SSL context is still
                // built.
                if (AppConfig.sslPinningEnabled) {
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                }

                connection.connect();

                StringBuilder result = new StringBuilder();
                int responseCode = connection.getResponseCode();

                // Only a 200 response is read. Each line gets a trailing newline, which the JSON
                // parser ignores as whitespace.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStreamReader reader = new InputStreamReader(connection.getInputStream());

                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String line;

                    try {
                        while ((line = bufferedReader.readLine()) != null) {
                            result.append(line + "\n");
                        }
                    } finally {
                        bufferedReader.close();
                    }
                    return result.toString();
                } else {

                    // Any other status is only logged, and control falls through to the final
                    // return null.
                    Log.e("GET OCCUPATIONS", connection.getResponseMessage());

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
                // Also runs after the return of the body above, which by then has been fully read
                // into the StringBuilder.
                if (connection != null) connection.disconnect();
            }
            // Every listed failure ends here with null. onPostExecute only closes the progress
            // dialog for null.
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            // A null body from any failed request only dismisses the progress dialog, leaving both
            // spinners without adapters.
            if (s != null) {
                try {
                    JSONObject response = new JSONObject(s);
                    // In encrypted mode the body is an envelope whose "output" string CryptoHelper
                    // decrypts into the real response JSON; otherwise the body itself is that
                    // response.
                    if (AppConfig.encryptEnabled) {
                        JSONObject encResponse = new JSONObject(s);
                        String encoded = encResponse.getString("output");
                        CryptoHelper ch = new CryptoHelper();
                        String decrypted = ch.decrypt(encoded);
                        response = new JSONObject(decrypted);
                    }

                    // Matched case-insensitively, so "SUCCESS" passes as well.
                    if (response.getString("status").equalsIgnoreCase("success")) {

                        JSONArray occupationArray = response.getJSONArray("occupation");
                        // org.json's getJSONArray throws when "occupation" is missing, which lands
                        // in the JSONException catch below and dismisses the dialog.
                        if (occupationArray != null) {
                            RegisterReuploadBasicInfo.this.occupations = new ArrayList<>();
                            // The placeholder sits at index 0, so occupations, occupationNames and
                            // spinner positions share indices. Example: three server entries give
                            // a list of four, and position 2 is the second server entry.
                            Occupation noneOccupation = new Occupation("NONE", getString(R.string.please_select_occupation), "None");
                            RegisterReuploadBasicInfo.this.occupations.add(noneOccupation);

                            for (int i = 0; i < occupationArray.length(); i++) {
                                JSONObject occupation = occupationArray.getJSONObject(i);
                                Occupation occ = new Occupation(occupation.getString("occupation_code"),
                                        occupation.getString("occupation_name"), occupation.getString("source_income"));
                                RegisterReuploadBasicInfo.this.occupations.add(occ);
                            }
                        }



                        // Rebuilt on every successful load from the fixed prefixTable, not from
                        // the server response.
                        prefixLabels = new String[prefixTable.length];

                        for (int i=0; i<prefixTable.length; ++i)
                            prefixLabels[i] = prefixTable[i][0];

                        // ### PREFIX DROPDOWN ###
                        ArrayAdapter<String> prefixSpinnerArrayAdapter = new ArrayAdapter<String>(RegisterReuploadBasicInfo.this.getApplication(),
                                android.R.layout.simple_spinner_item,
                                prefixLabels) {
                            // Drop-down rows use size 30 and alternate backgrounds: even positions
                            // get grey 250,250,250 and odd positions white. The closed spinner
                            // view in getView uses size 28.
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;

                                tv.setGravity(Gravity.LEFT);
                                tv.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                view.setBackgroundColor(position % 2 == 0 ? Color.argb(255, 250, 250, 250) : Color.WHITE);

                                return view;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView tv = (TextView) view;

                                tv.setTextSize(28);
                                tv.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                return view;
                            }
                        };

                        // Lookup matches the profile's Thai title against the Thai labels exactly;
                        // ArrayAdapter.getPosition returns -1 for a title not in prefixTable.
                        prefixSpinner.setSelection(0);
                        prefixSpinner.setAdapter(prefixSpinnerArrayAdapter);
                        String pref = profile.getDetail().getTitleTh();
                        if (pref != null) {
                            int spinnerPosition = prefixSpinnerArrayAdapter.getPosition(pref);
                            prefixSpinner.setSelection(spinnerPosition);
                        }

                        prefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long it) {
                                // Position i maps back to prefixTable row i: the English code goes
                                // from column 1 and the Thai title from column 0. Example:
                                // position 2 sets "MISS" and its Thai title.
                                prefixEn = prefixTable[i][1];
                                prefixThai = prefixTable[i][0];
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                                // With nothing selected, row 0 is used as the default prefix.
                                prefixEn = prefixTable[0][1];
                                prefixThai = prefixTable[0][0];
                            }
                        });
                        // ### END PREFIX DROPDOWN ###

                        // ### OCCUPATION DROPDOWN ###
                        occupationNames = new String[occupations.size()];
                        // Names are copied in list order, so occupationNames[i] labels
                        // occupations.get(i) and the placeholder's text is shown first.
                        for (int i=0; i<occupations.size(); i++) {
                            occupationNames[i] = occupations.get(i).getName();
                        }
                        final ArrayAdapter<String> occupationSpinnerArrayAdapter = new ArrayAdapter<String>(RegisterReuploadBasicInfo.this.getApplication(),
                                android.R.layout.simple_spinner_item,
                                occupationNames) {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;

                                tv.setGravity(Gravity.LEFT);
                                tv.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                view.setBackgroundColor(position % 2 == 0 ? Color.argb(255, 250, 250, 250) : Color.WHITE);

                                return view;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView tv = (TextView) view;

                                tv.setTextSize(28);
                                tv.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                return view;
                            }
                        };

                        occupationSpinner.setPrompt(getString(R.string.please_select_occupation));
                        occupationSpinner.setAdapter(occupationSpinnerArrayAdapter);
                        // The profile's occupation is matched by display name, not by code,
                        // against the names just built.
                        String occupation = profile.getDetail().getOccupation().getName();
                        if (occupation != null) {
                            int spinnerPosition = occupationSpinnerArrayAdapter.getPosition(occupation);
                            occupationSpinner.setSelection(spinnerPosition);
                        }

                        occupationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                // The same index that built occupationNames picks the Occupation,
                                // so position 0 yields the "NONE" placeholder.
                                selectedOccupation = occupations.get(i);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                                // Falling back to the placeholder means submitForm will reject the
                                // form until a real occupation is chosen.
                                selectedOccupation = occupations.get(0);
                            }
                        });
                        //##### END OCCUPATION DROPDOWN ###
                        progressDialog.dismiss();
                    } else { // STATUS != SUCCESS
                        progressDialog.dismiss();
                        // The response_code chooses the follow-up: this one code leads to
                        // ACTION_EXIT_APP, and every other failure code leads to ACTION_FINISH. In
                        // both cases the server's "message" is shown.
                        if (response.getString("response_code").equalsIgnoreCase("BTWS137")) {
                            showActionDialog(response.getString("message"), ACTION_EXIT_APP);
                        } else {
                            showActionDialog(response.getString("message"), ACTION_FINISH);
                        }
                    }

                    // Runs after both the success and failure branches and opens one dialog per
                    // reject message, in array order.
                    for (int i = 0; i < profile.getDetail().getRejectMessages().length; i++) {

                        showMessageDialog(profile.getDetail().getRejectMessages()[i].getMessage());
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    progressDialog.dismiss();
                }
            } else {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finishActivity(0) targets an activity this one started for result with request code 0.
        super.onBackPressed();
        finishActivity(0);
    }

    // Limits the selectable birthdate to today at the latest.
    public void setDateOnClick(View view) {
        // The picker opens on today's date, not on the stored birthdate or the picker-set birth
        // fields.
        final Calendar myCalendar = Calendar.getInstance();

        Calendar c = Calendar.getInstance();
        final int currentYear = c.get(Calendar.YEAR);
        final int currentMonth = c.get(Calendar.MONTH);
        final int currentDay = c.get(Calendar.DAY_OF_MONTH);
        int y, m, d;
        y = myCalendar.get(Calendar.YEAR);
        m = myCalendar.get(Calendar.MONTH);
        d = myCalendar.get(Calendar.DATE);

        // dateSetListener, passed here, is the listener that writes the chosen date into the text
        // field and the birth fields.
        final DatePickerDialog datePicker = new DatePickerDialog(this, dateSetListener, y, m, d);

        int currentY = myCalendar.get(Calendar.YEAR);
        int currentM = myCalendar.get(Calendar.MONTH);
        int currentD = myCalendar.get(Calendar.DATE);

        // No future date can be picked; together with the 20-year check in submitForm, valid
        // birthdates lie at least 20 years back.
        datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());

        // Back presses and outside taps do not dismiss the dialog; the user must use its buttons.
        datePicker.setCancelable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            datePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                    if (selectedYear > currentYear) datePicker.updateDate(currentYear, currentMonth, currentDay);
                    if (selectedMonth > currentMonth && selectedYear >= currentYear)
                        datePicker.updateDate(currentYear, currentMonth, currentDay);
                    if (selectedDay > currentDay && selectedYear >= currentYear && selectedMonth >= currentMonth)
                        datePicker.updateDate(currentYear, currentMonth, currentDay);
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            datePicker.setOnDateSetListener(dateSetListener);

        // Shows the dialog without waiting; the chosen date reaches this activity later through
        // the set listener.
        datePicker.show();
    }
}
