/*
 * Collects the official, contact and work addresses for a registration, stores them in a
 * RegisterData and hands that object to RegisterAttachment. onCreate reads the registration from
 * the intent and calls initViews, which binds the views, wires the checkboxes and the Next button,
 * and then starts ProvinceTask. Each address has a province, a district and a sub-district
 * spinner, filled by a chain of AsyncTasks: choosing a province starts DistrictTask, and choosing
 * a district starts SubDistrictTask. A level string of "1", "2" or "3" tells each task whether to
 * fill the official, contact or work spinners. The activity's array and selection fields are the
 * state these tasks write on the UI thread and the Next button reads. The checkboxes copy one
 * address into another by spinner position, and the cascade applies those positions again as each
 * new list arrives.
 */
package com.zaltefen.rtap.rommobile.Register;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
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

import unnamed.RegisterData;
import android.support.v4.content.ContextCompat;
import unnamed.CryptoHelper;
import unnamed.TextFormatter;
import unnamed.AppConfig;
import unnamed.AppConstants;

/**
 * MasterActivity supplies showErrorDialog, showActionDialog, setActionBarTitle, initActionBar and
 * the ACTION_EXIT_APP action used in this activity.
 */
public class RegisterAddressInformation extends MasterActivity {
    /**
     * Three spinner triples, one each for the official, contact and work address. A district
     * spinner gets its list only after its province is chosen, and a sub-district spinner only
     * after its district is chosen, through the tasks below.
     */
    public Spinner provinceSpinner, districtSpinner, subDistrictSpinner, contactProvinceSpinner, contactDistrictSpinner, contactSubDistrictSpinner, workProvinceSpinner, workDistrictSpinner, workSubDistrictSpinner;
    /**
     * Free-text parts of the three addresses. The street-number and post-code fields are the ones
     * the Next check requires. The post-code fields are also overwritten whenever a sub-district
     * is picked.
     */
    public EditText streetNumberEdit, streetEdit, postCodeEdit, contactStreetNumberEdit, contactStreetEdit, contactPostCodeEdit,
            soiEdit, villageNoEdit, contactSoiEdit, contactVillageNoEdit, workStreetNumberEdit, workSoiEdit, workVillageNoEdit, workStreetEdit, workPostCodeEdit;
    /**
     * Labels are kept as fields. Those for required parts get a green title with a red asterisk in
     * initViews.
     */
    public TextView soiLabel, villageNoLabel, contactSoiLabel, contactVillageNoLabel,
            workStreetNumberLabel, workVillageNoLabel, workStreetLabel, workSoiLabel, workProvinceLabel, workDistrictLabel, workSubDistrictLabel, workPostCodeLabel;
    /**
     * sameAsAboveCheckBox copies the official address into the contact address. The other two copy
     * the official or the contact address into the work address, and their listeners untick each
     * other, so at most one work source is ticked at a time.
     */
    public CheckBox sameAsOfficialCheckBox, sameAsContactCheckBox, sameAsAboveCheckBox;

    /**
     * Parallel lists for the official address: the same index in each array describes one entry,
     * and index 0 is the please-select placeholder with an empty short name, code or post code.
     * Each new level 1 response replaces the district or sub-district lists.
     */
    public String provinceNames[], provinceShortNames[], provinceCodes[], districtNames[], districtCodes[], subDistrictNames[], subDistrictPostCodes[];
    /**
     * Same layout as the official lists, filled by level 2 responses. The contact province arrays
     * hold the same entries as the official ones, so a position means the same province in both.
     */
    public String contactProvinceNames[], contactProvinceShortNames[], contactProvinceCodes[], contactDistrictNames[], contactDistrictCodes[], contactSubDistrictNames[], contactSubDistrictPostCodes[];
    /**
     * Same layout again for the work address, filled by level 3 responses.
     */
    public String workProvinceNames[], workProvinceShortNames[], workProvinceCodes[], workDistrictNames[], workDistrictCodes[], workSubDistrictNames[], workSubDistrictPostCodes[];
    /**
     * Region code for each province position, with index 0 empty. Only the official province
     * listener reads it.
     */
    public String regionCodes[];

    /**
     * Values of the current official selection, set by the spinner listeners from the arrays
     * above. At position 0 they hold the placeholder name and empty codes. subDistrictPostCode is
     * replaced by the typed post code when Next is pressed.
     */
    public String regionCode, provinceName, provinceShortName, provinceCode, districtName, districtCode, subDistrictName, subDistrictPostCode;
    /**
     * Current contact selection. There is no contact region code, so the official regionCode is
     * stored with the contact address.
     */
    public String contactProvinceName, contactProvinceShortName, contactProvinceCode, contactDistrictName, contactDistrictCode, contactSubDistrictName, contactSubDistrictPostCode;
    /**
     * Current work selection, kept the same way. The work address also takes the official
     * regionCode.
     */
    public String workProvinceName, workProvinceShortName, workProvinceCode, workDistrictName, workDistrictCode, workSubDistrictName, workSubDistrictPostCode;

    /**
     * The registration being built across steps. onCreate reads it from the regis_data extra, the
     * Next button gives it the three addresses, and it is passed on under the same key.
     */
    public RegisterData registrationData;
    public TextFormatter fontManager;
    /**
     * Registration type, passed through unchanged to the next step. "N" is kept when the intent
     * has no regis_type.
     */
    public String registrationType = "N";
    /**
     * One-shot flag for the contact sub-district listener. Ticking same-as-above sets it, and the
     * next contact sub-district selection then takes the official post-code field instead of the
     * list value. That listener clears the flag again.
     */
    public boolean sameAsAboveChecked = false;
    /**
     * Set true when same-as-official is ticked. The work sub-district listener then takes the
     * official post-code field once and clears it.
     */
    public boolean contactChecked = false;
    /**
     * Set true or false by the same-as-contact listener as that box is ticked or unticked.
     */
    public boolean officialChecked;

    /**
     * Verifier installed on the connections of all three tasks when AppConfig.useHostnameVerifier
     * is set.
     */
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(final String hostname, final SSLSession session) {

            // Passes the name from CryptoHelper().getHostName() to the platform default verifier
            // along with the session, so the session is checked against that name rather than the
            // hostname argument.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(new CryptoHelper().getHostName(), session);
        }
    };

    /**
     * Starts the chain: ProvinceTask fills all three province spinners, and each later level is
     * fetched from a spinner listener. initViews calls it last, once every spinner field is bound.
     */
    public final void loadProvinces() {
        new ProvinceTask().execute();
    }

    /**
     * Runs when same-as-above is unticked. Resetting each contact spinner to position 0 leaves its
     * listener with the placeholder values, and position 0 does not start a request.
     */
    public final void clearContactAddress() {
        contactStreetNumberEdit.setText("");
        contactSoiEdit.setText("");
        contactVillageNoEdit.setText("");
        contactStreetEdit.setText("");

        contactProvinceSpinner.setSelection(0);
        contactDistrictSpinner.setSelection(0);
        contactSubDistrictSpinner.setSelection(0);
        contactPostCodeEdit.setText("");
    }

    /**
     * Runs when the ticked work-source box is unticked. It also runs when ticking one source
     * unticks the other, so the work fields are emptied before the new copy is made.
     */
    public final void clearWorkAddress() {
        workStreetNumberEdit.setText("");
        workSoiEdit.setText("");
        workVillageNoEdit.setText("");
        workStreetEdit.setText("");

        workProvinceSpinner.setSelection(0);
        workDistrictSpinner.setSelection(0);
        workSubDistrictSpinner.setSelection(0);
        workPostCodeEdit.setText("");
    }

    /**
     * Copies the official fields into the contact fields. Spinner positions are copied as plain
     * numbers, which assumes both spinners list their entries in the same order.
     */
    public final void copyOfficialToContact() {
        contactStreetNumberEdit.setText(streetNumberEdit.getText());
        contactStreetEdit.setText(streetEdit.getText());

        // The district and sub-district positions set here refer to whatever lists the contact
        // spinners hold now. After the province change loads new lists, DistrictTask and
        // SubDistrictTask apply the official positions again for level 2 as long as same-as-above
        // stays ticked.
        contactProvinceSpinner.setSelection(provinceSpinner.getSelectedItemPosition());
        contactDistrictSpinner.setSelection(districtSpinner.getSelectedItemPosition());
        contactSubDistrictSpinner.setSelection(subDistrictSpinner.getSelectedItemPosition());
        contactVillageNoEdit.setText(villageNoEdit.getText());
        contactSoiEdit.setText(soiEdit.getText());

        if(postCodeEdit.getText().length() >= 0) {
            contactPostCodeEdit.setText(postCodeEdit.getText());
        }
    }

    /**
     * Fills the work fields from the official address when type is 1, or from the contact address
     * when type is 2. Any other value leaves the work fields unchanged.
     */
    public final void copyToWork(int type) {
        switch (type) {
            case 1:
                workStreetNumberEdit.setText(streetNumberEdit.getText());
                workStreetEdit.setText(streetEdit.getText());

                // As with the contact copy, the level 3 responses set the district and
                // sub-district positions again while the matching checkbox stays ticked.
                workProvinceSpinner.setSelection(provinceSpinner.getSelectedItemPosition());
                workDistrictSpinner.setSelection(districtSpinner.getSelectedItemPosition());
                workSubDistrictSpinner.setSelection(subDistrictSpinner.getSelectedItemPosition());

                workVillageNoEdit.setText(villageNoEdit.getText());
                workSoiEdit.setText(soiEdit.getText());
                if(postCodeEdit.getText().length() >= 0) {
                    workPostCodeEdit.setText(postCodeEdit.getText());
                }
                break;
            // Type 2 works like case 1, with the contact fields as the source.
            case 2:
                workStreetNumberEdit.setText(contactStreetNumberEdit.getText());
                workStreetEdit.setText(contactStreetEdit.getText());

                workProvinceSpinner.setSelection(contactProvinceSpinner.getSelectedItemPosition());
                workDistrictSpinner.setSelection(contactDistrictSpinner.getSelectedItemPosition());
                workSubDistrictSpinner.setSelection(contactSubDistrictSpinner.getSelectedItemPosition());
                workVillageNoEdit.setText(contactVillageNoEdit.getText());
                workSoiEdit.setText(contactSoiEdit.getText());

                if(contactPostCodeEdit.getText().length() >= 0) {
                    workPostCodeEdit.setText(contactPostCodeEdit.getText());
                }
                break;
        }
    }

    /**
     * Binds every view, applies the typefaces, sets the checkbox and Next listeners, and then
     * starts loading provinces. It must run after setContentView, because each findViewById call
     * looks in that layout.
     */
    public final void initViews() {
        fontManager = new TextFormatter(this);
        // TextFormatter supplies the typeface for each loadTypeface call below. The _Med resource
        // is used for the heading and the Next button, and the other resource for everything else.
        TextView tv = findViewById(R.id.tv_address);
        tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView tv_label = findViewById(R.id.tv_label_address);
        tv_label.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));

        //Official
        TextView tv_label_street_number = findViewById(R.id.tv_label_street_number);
        tv_label_street_number.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        // The label is set as markup: the title in green followed by a red asterisk. Only labels
        // whose field the Next check requires get this; the street labels keep their plain text.
        tv_label_street_number.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.street_number) + "</font>" + "<font color='#FB2835'>*</font>"));
        TextView tv_label_street = findViewById(R.id.tv_label_street);
        tv_label_street.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        TextView tv_label_province = findViewById(R.id.tv_label_province);
        tv_label_province.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_label_province.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.province) + "</font>" + "<font color='#FB2835'>*</font>"));
        TextView tv_label_district = findViewById(R.id.tv_label_district);
        tv_label_district.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_label_district.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.district) + "</font>" + "<font color='#FB2835'>*</font>"));
        TextView tv_label_sub_district = findViewById(R.id.tv_label_sub_district);
        tv_label_sub_district.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_label_sub_district.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.sub_district) + "</font>" + "<font color='#FB2835'>*</font>"));
        TextView tv_label_post_code = findViewById(R.id.tv_label_post_code);
        tv_label_post_code.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_label_post_code.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.postcode) + "</font>" + "<font color='#FB2835'>*</font>"));
        //Contact
        TextView tv_label_contact_address = findViewById(R.id.tv_label_contact_address);
        tv_label_contact_address.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        TextView tv_label_contact_street_number = findViewById(R.id.tv_label_contact_street_number);
        tv_label_contact_street_number.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_label_contact_street_number.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.street_number) + "</font>" + "<font color='#FB2835'>*</font>"));
        TextView tv_label_contact_street = findViewById(R.id.tv_label_contact_street);
        tv_label_contact_street.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        TextView tv_label_contact_province = findViewById(R.id.tv_label_contact_province);
        tv_label_contact_province.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_label_contact_province.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.province) + "</font>" + "<font color='#FB2835'>*</font>"));
        TextView tv_label_contact_district = findViewById(R.id.tv_label_contact_district);
        tv_label_contact_district.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_label_contact_district.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.district) + "</font>" + "<font color='#FB2835'>*</font>"));
        TextView tv_label_contact_sub_district = findViewById(R.id.tv_label_contact_sub_district);
        tv_label_contact_sub_district.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_label_contact_sub_district.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.sub_district) + "</font>" + "<font color='#FB2835'>*</font>"));
        TextView tv_label_contact_post_code = findViewById(R.id.tv_label_contact_post_code);
        tv_label_contact_post_code.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_label_contact_post_code.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.postcode) + "</font>" + "<font color='#FB2835'>*</font>"));
        //Edit Text
        streetNumberEdit = findViewById(R.id.edt_street_number);
        streetNumberEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        streetEdit = findViewById(R.id.edt_street);
        streetEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        //Spinners
        provinceSpinner = findViewById(R.id.spn_province);
        // The spinners start without an adapter. ProvinceTask, DistrictTask and SubDistrictTask
        // attach one when their response arrives.
        districtSpinner = findViewById(R.id.spn_district);
        subDistrictSpinner = findViewById(R.id.spn_sub_district);
        postCodeEdit = findViewById(R.id.edt_post_code);
        postCodeEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        // Starts empty. A sub-district choice fills it, and the user may overwrite it before
        // pressing Next.
        postCodeEdit.setText("");
        //Contact
        contactStreetNumberEdit = findViewById(R.id.edt_contact_street_number);
        contactStreetNumberEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        contactStreetEdit = findViewById(R.id.edt_contact_street);
        contactStreetEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        //Province spinner
        contactProvinceSpinner = findViewById(R.id.spn_contact_province);
        //District spinner
        contactDistrictSpinner = findViewById(R.id.spn_conatact_district);
        //Sub district spinner
        contactSubDistrictSpinner = findViewById(R.id.spn_contact_sub_district);
        //Post code
        contactPostCodeEdit = findViewById(R.id.edt_contact_post_code);
        contactPostCodeEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        contactPostCodeEdit.setText("");
        //Labels
        soiLabel = findViewById(R.id.tv_label_soi);
        soiLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        villageNoLabel = findViewById(R.id.tv_label_village_no);
        villageNoLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        contactSoiLabel = findViewById(R.id.tv_label_contact_soi);
        contactSoiLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        contactVillageNoLabel = findViewById(R.id.tv_label_contact_village_no);
        contactVillageNoLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        //Additional edit texts official & Contact
        soiEdit = findViewById(R.id.edt_soi);
        soiEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        villageNoEdit = findViewById(R.id.edt_village_no);
        villageNoEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        contactSoiEdit = findViewById(R.id.edt_contact_soi);
        contactSoiEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        contactVillageNoEdit = findViewById(R.id.edt_contact_village_no);
        contactVillageNoEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        //Work Address label
        workStreetNumberLabel = findViewById(R.id.tv_label_work_street_number);
        workStreetNumberLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workStreetNumberLabel.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.street_number) + "</font>" + "<font color='#FB2835'>*</font>"));
        workSoiLabel = findViewById(R.id.tv_label_work_soi);
        workSoiLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workVillageNoLabel = findViewById(R.id.tv_label_work_village_no);
        workVillageNoLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workVillageNoEdit = findViewById(R.id.edt_work_village_no);
        workVillageNoEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workStreetLabel = findViewById(R.id.tv_label_work_street);
        workStreetLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workProvinceLabel = findViewById(R.id.tv_label_work_province);
        workProvinceLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workProvinceLabel.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.province) + "</font>" + "<font color='#FB2835'>*</font>"));
        workDistrictLabel = findViewById(R.id.tv_label_work_district);
        workDistrictLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workDistrictLabel.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.district) + "</font>" + "<font color='#FB2835'>*</font>"));
        workSubDistrictLabel = findViewById(R.id.tv_label_work_sub_district);
        workSubDistrictLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workSubDistrictLabel.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.sub_district) + "</font>" + "<font color='#FB2835'>*</font>"));
        workPostCodeLabel = findViewById(R.id.tv_label_work_post_code);
        workPostCodeLabel.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workPostCodeLabel.setText(Html.fromHtml("<font color=\"#82BF41\">" + getString(R.string.postcode) + "</font>" + "<font color='#FB2835'>*</font>"));

        //Work address source checkboxes
        sameAsOfficialCheckBox = findViewById(R.id.chk_same_as_official_address);
        sameAsOfficialCheckBox.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        sameAsContactCheckBox = findViewById(R.id.chk_same_as_contact_address);
        sameAsContactCheckBox.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));

        sameAsOfficialCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sameAsContactCheckBox.setChecked(!sameAsContactCheckBox.isChecked());
            }
        });

        sameAsContactCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sameAsOfficialCheckBox.setChecked(!sameAsOfficialCheckBox.isChecked());
            }
        });

        //Work Address Edit Text
        workStreetNumberEdit = findViewById(R.id.edt_work_street_number);
        workStreetNumberEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workStreetEdit = findViewById(R.id.edt_work_street);
        workStreetEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workSoiEdit = findViewById(R.id.edt_work_soi);
        workSoiEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        workProvinceSpinner = findViewById(R.id.spn_work_province);
        workDistrictSpinner = findViewById(R.id.spn_work_district);
        workSubDistrictSpinner = findViewById(R.id.spn_work_sub_district);
        workPostCodeEdit = findViewById(R.id.edt_work_post_code);
        workPostCodeEdit.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));

        // Next validates all three addresses, stores them in registrationData and opens the
        // attachment step.
        Button btnNext = findViewById(R.id.btn_next);
        btnNext.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnNext.setText(R.string.next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every required part of the three addresses is checked: street numbers must be
                // non-empty, post codes exactly 5 characters long, and each spinner past position
                // 0, the placeholder. For example, a post code of "1020" has length 4, so the
                // dialog is shown and nothing is saved.
                if(streetNumberEdit.getText().toString().equals("") || contactStreetNumberEdit.getText().toString().equals("") ||
                        postCodeEdit.getText().length() != 5 || contactPostCodeEdit.getText().length() != 5 ||
                        provinceSpinner.getSelectedItemPosition() <= 0 || districtSpinner.getSelectedItemPosition() <= 0 || subDistrictSpinner.getSelectedItemPosition() <= 0 ||
                        contactProvinceSpinner.getSelectedItemPosition() <= 0 || contactDistrictSpinner.getSelectedItemPosition() <= 0 || contactSubDistrictSpinner.getSelectedItemPosition() <= 0
                        || workStreetNumberEdit.getText().toString().equals("") || workProvinceSpinner.getSelectedItemPosition() <= 0
                        || workDistrictSpinner.getSelectedItemPosition() <= 0
                        || workSubDistrictSpinner.getSelectedItemPosition() <= 0 || workPostCodeEdit.getText().length() != 5) {
                    // On failure nothing is stored or reset, and the user stays on this screen
                    // with the fields as they were.
                    showErrorDialog(getString(R.string.incomplete_data));
                } else {

                    // Clear shared values before the attachment step
                    AppConfig.applyFrontImage = "";
                    AppConfig.applyBackImage = "";
                    AppConfig.cardFrontImage = "";
                    AppConfig.cardBackImage = "";
                    AppConfig.otherImage = "";
                    // The five images and saved file paths are reset before the attachment
                    // screen starts, so each pass through this step opens that screen with empty
                    // values.
                    RegisterAttachment.savedFrontPath = "";
                    RegisterAttachment.savedBackPath = "";
                    RegisterAttachment.savedCardFrontPath = "";
                    RegisterAttachment.savedCardBackPath = "";
                    RegisterAttachment.savedOtherPath = "";

                    // The check above makes this length always 5 at this point, so the post code
                    // typed in the field replaces the one taken from the sub-district list. The
                    // work address does the same.
                    if(postCodeEdit.getText().toString().length() >= 5) {
                        subDistrictPostCode = postCodeEdit.getText().toString();
                    }

                    if(contactPostCodeEdit.getText().toString().length() >= 5) {
                        contactSubDistrictPostCode = contactPostCodeEdit.getText().toString();
                    }

                    if(workPostCodeEdit.getText().toString().length() >= 5) {
                        workSubDistrictPostCode = workPostCodeEdit.getText().toString();
                    }
                    //Set Official address into registration object
                    registrationData.setOfficialAddress(streetNumberEdit.getText().toString(), villageNoEdit.getText().toString(), soiEdit.getText().toString(), streetEdit.getText().toString(),
                            provinceName, provinceShortName, districtName, subDistrictName, subDistrictPostCode, regionCode);

                    //Set Contact address into Registration object
                    registrationData.setContactAddress(contactStreetNumberEdit.getText().toString(), contactVillageNoEdit.getText().toString(), contactSoiEdit.getText().toString(),
                            contactStreetEdit.getText().toString(), contactProvinceName, contactProvinceShortName, contactDistrictName, contactSubDistrictName,
                            contactSubDistrictPostCode, regionCode);

                    //Set Work address into Registration object
                    registrationData.setWorkAddress(workStreetNumberEdit.getText().toString(), workVillageNoEdit.getText().toString(), workSoiEdit.getText().toString(),
                            workStreetEdit.getText().toString(), workProvinceName, workProvinceShortName, workDistrictName, workSubDistrictName, workSubDistrictPostCode, regionCode);

                    // By this point all three addresses are in registrationData, each with the
                    // official regionCode. The arguments run street number, village number, soi
                    // and street, then province name and short name, district, sub-district, post
                    // code and region code.
                    Intent next = new Intent(RegisterAddressInformation.this, RegisterAttachment.class);

                    //Pass registration object to next step
                    next.putExtra("regis_data", registrationData);
                    // Uses the same two keys that onCreate reads, so the registration and its type
                    // travel on under unchanged names.
                    next.putExtra("regis_type", registrationType);

                    startActivity(next);
                }
            }
        });

        // Same-as-above copies the official address into the contact fields when ticked and clears
        // them when unticked.
        sameAsAboveCheckBox = (CheckBox) findViewById(R.id.chk_same_as_above);
        sameAsAboveCheckBox.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));

        sameAsAboveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag stays set until the contact sub-district listener next runs. That run
                // takes the official post-code field once, whether the selection came from the
                // copy or from the level 2 response.
                if(isChecked) {
                    copyOfficialToContact();
                    sameAsAboveChecked = true;
                } else {
                    // Unticking clears the flag as well as the contact fields.
                    clearContactAddress();
                    sameAsAboveChecked = false;
                }
            }
        });

        sameAsOfficialCheckBox.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        // Ticking same-as-official sets contactChecked, unticks same-as-contact if needed, then
        // copies the official address into work. Unticking the other box fires its listener with
        // false, which runs clearWorkAddress. The work fields are therefore emptied before
        // copyToWork(1) fills them.
        sameAsOfficialCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    contactChecked = true;
                    if(sameAsContactCheckBox.isChecked()) {
                        sameAsContactCheckBox.setChecked(false);
                    }
                    copyToWork(1);
                } else {
                    contactChecked = false;
                    // Unticking clears contactChecked and the work fields. This branch also runs
                    // when ticking same-as-contact unticks this box.
                    clearWorkAddress();
                }
            }
        });

        sameAsContactCheckBox.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
        // Works like the listener above, with the contact address as the source. Ticking unticks
        // same-as-official, whose false branch clears contactChecked and the work fields, and then
        // copies the contact address into work.
        sameAsContactCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    officialChecked = true;
                    if(sameAsOfficialCheckBox.isChecked()) {
                        sameAsOfficialCheckBox.setChecked(false);
                    }
                    copyToWork(2);
                } else {
                    officialChecked = false;
                    clearWorkAddress();
                }
            }
        });
        // Called last, so every spinner and checkbox field that the ProvinceTask listeners use is
        // already bound.
        loadProvinces();
    }

    /**
     * Order matters here: the layout must be set before initViews looks up views, and
     * registrationData must be read before any Next click uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_address_information);
        Bundle extras = getIntent().getExtras();
        // getExtras() is used without a null check, so this step expects to be started with extras
        // that contain regis_data.
        registrationData = (RegisterData) extras.getSerializable("regis_data");
        // Falls back to "N" when regis_type is absent.
        registrationType = extras.getString("regis_type", "N");
        setActionBarTitle(R.string.input_register_data);
        initActionBar();
        initViews();
    }

    /**
     * Fetches the sub-districts of one district and fills the spinner of the address named by the
     * level. execute takes the province code, the district code and the level, in that order.
     */
    public class SubDistrictTask extends AsyncTask<String, Void, String> {
        public URL url;
        /**
         * Defaults to "1", but doInBackground replaces it with params[2] before any network work,
         * and onPostExecute reads that value.
         */
        public String level = "1";

        @Override
        public String doInBackground(String... params) {
            // Plain request body, with the two codes wrapped in a data object. For example,
            // province "10" and district "1001" give {
            // "data":{"province_code":"10","city_code":"1001"}}.
            String data = "{ \"data\":{\"province_code\":\"" + params[0] + "\",\"city_code\":\"" + params[1] + "\"}}";
            // Stored on the task so that onPostExecute, which runs later on the UI thread, knows
            // which address's spinner to fill.
            this.level = params[2];
            HttpsURLConnection conn = null;

            try {
                // AppConfig.encryptPayload chooses between the encrypted base URL with an
                // input-wrapped body and the plain base URL with the body above.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.subDistrictPath));
                if(AppConfig.encryptPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.subDistrictPath));
                    String tempData = "{\"province_code\":\"" + params[0] + "\",\"city_code\":\"" + params[1] + "\"}";
                    // In encrypted mode the inner object, without the data wrapper, is encrypted
                    // by CryptoHelper and sent as the input string. The reply then comes back
                    // under output and is decrypted in onPostExecute.
                    data = "{\"input\":\"" + new CryptoHelper().encrypt(tempData) + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.subDistrictPath));
                }

                // Every run builds its trust material again from three certificate assets; nothing
                // is cached between tasks.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caRoot = null;
                InputStream caInt = null;
                Certificate ca;
                Certificate caRootX;
                Certificate caIntX;

                // Each stream is parsed as one X.509 certificate. The finally block closes
                // whichever streams were opened, even if a later open or parse throws.
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);
                    caRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    caRootX = cf.generateCertificate(caRoot);
                    caInt = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caIntX = cf.generateCertificate(caInt);

                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caRoot != null) caRoot.close();
                    if (caInt != null) caInt.close();
                }

                // Creates an empty in-memory store of the default type. load(null, null)
                // initialises it so the three certificates can be added under fixed aliases.
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caRootX);
                keyStore.setCertificateEntry("intermediateCert", caIntX);
                // Key managers come from the same certificate store and go to the TLS context
                // together with the trust managers.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // Trust managers built from this store accept server chains that lead to one of
                // the three loaded certificates.
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // The context affects a connection only when AppConfig.useCustomSocketFactory is
                // set, because its socket factory is installed only then.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // The two request paths differ only in whether hostnameVerifier is installed. Both
                // send the same headers and body and read the reply the same way.
                if(AppConfig.useHostnameVerifier) {
                    conn = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    conn.setHostnameVerifier(hostnameVerifier);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    // The bearer token is read from the shared AppConfig.accessToken when the
                    // request is built.
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are removed before writing, so any line breaks in the body,
                    // including ones inside the encrypted string, do not reach the server.
                    writer.write(data.replace("\n", ""));
                    writer.flush();
                    writer.close();
                    StringBuilder sb = new StringBuilder();
                    // Only HTTP 200 yields a body. Any other code logs the response message and
                    // returns null, which onPostExecute ignores, so the spinner keeps its previous
                    // list.
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // Lines are joined again with newlines, which the JSON parser treats
                            // as whitespace.
                            sb.append(line + "\n");
                        }
                        bufferedReader.close();
                        // Returning here still runs the finally block, so the connection is
                        // disconnected after the body has been read.
                        return sb.toString();
                    } else {
                        Log.e("GET SUB DISTRICT", conn.getResponseMessage());
                        return null;
                    }
                } else {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    writer.write(data.replace("\n", ""));
                    writer.flush();
                    writer.close();
                    StringBuilder sb = new StringBuilder();
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        bufferedReader.close();
                        return sb.toString();
                    } else {
                        Log.e("GET SUB DISTRICT", conn.getResponseMessage());
                        return null;
                    }
                }
            } catch (MalformedURLException e) {
                // Each caught exception is printed, and control falls through to the null return
                // at the end. A network or certificate failure therefore looks the same to
                // onPostExecute as a non-200 reply.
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
                // Disconnects on every exit path, including the returns inside the try block.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Reached only after one of the caught exceptions.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject jsonRoot = null;
                    // In encrypted mode the body is an object whose output string is decrypted and
                    // then parsed as the real response.
                    if(AppConfig.encryptPayload) {
                        String encryptedResponse = new JSONObject(result).getString("output");
                        String decryptedResponse = new CryptoHelper().decrypt(encryptedResponse);
                        jsonRoot = new JSONObject(decryptedResponse);
                    } else {
                        jsonRoot = new JSONObject(result);
                    }

                    // The lists are used only when status is success. Otherwise the only response
                    // with any effect is one whose response_code is BTWS137.
                    String responseStatus = jsonRoot.getString("status");
                    if (responseStatus.equalsIgnoreCase("success")) {
                        // Sub-district entries arrive under the "district" key, each with
                        // tumbol_name and postal_value.
                        JSONArray subDistricts = jsonRoot.getJSONArray("district");

                        // Level "1" fills the official sub-district spinner, "2" the contact one
                        // and "3" the work one. Any other level leaves all three alone.
                        if(this.level.equals("1")) {
                            // The arrays have one more slot than the response. With 3 entries they
                            // have length 4: index 0 holds the placeholder and indices 1 to 3 come
                            // from JSON entries 0 to 2.
                            subDistrictNames = new String[subDistricts.length() + 1];
                            subDistrictPostCodes = new String[subDistricts.length() + 1];
                            // The placeholder sits at position 0, which the Next check rejects, so
                            // a real sub-district must be chosen.
                            subDistrictNames[0] = getString(R.string.please_select);
                            subDistrictPostCodes[0] = "";
                            for (int i = 1; i < subDistricts.length() + 1; i++) {
                                JSONObject subDistrict = subDistricts.getJSONObject(i - 1);
                                subDistrictNames[i] = subDistrict.getString("tumbol_name");
                                subDistrictPostCodes[i] = subDistrict.getString("postal_value");
                            }

                            // The adapter only sets styling. Dropdown rows use text size 30 and
                            // the closed spinner 28, both with the shared typeface, start
                            // alignment and the checkbox text colour. The TextView casts rely on
                            // android.R.layout.simple_spinner_item being a single TextView.
                            ArrayAdapter subDistrictAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, subDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView,ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    // Dropdown rows alternate backgrounds: even positions,
                                    // including the placeholder at 0, are light grey (250, 250,
                                    // 250) and odd positions are white.
                                    if (position % 2 == 0) {
                                        view.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                    } else {
                                        view.setBackgroundColor(Color.WHITE);
                                    }
                                    return view;
                                }

                                @Override
                                public View getView(int i, View view, ViewGroup viewgroup) {
                                    View v = super.getView(i, view, viewgroup);
                                    ((TextView) v).setTextSize(28);
                                    ((TextView) v).setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    return v;
                                }
                            };
                            subDistrictSpinner.setAdapter(subDistrictAdapter);
                            // Selecting a sub-district stores its name and post code and shows
                            // that post code in the field. Position 0 writes the empty string,
                            // which clears the field.
                            subDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, final int pos, long id) {
                                    subDistrictName = subDistrictNames[pos];
                                    subDistrictPostCode = subDistrictPostCodes[pos];
                                    // The field follows the list on every selection, so a post
                                    // code typed earlier is replaced if the sub-district changes
                                    // afterwards.
                                    postCodeEdit.setText(subDistrictPostCode);
                                    // While same-as-above is ticked, the contact sub-district
                                    // follows the official one by position.
                                    if(sameAsAboveCheckBox.isChecked()) {
                                        contactSubDistrictSpinner.setSelection(pos);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });
                        } else if(this.level.equals("2")) {
                            // Level 2 builds the contact lists the same way: placeholder at index
                            // 0, response entries from index 1.
                            contactSubDistrictNames = new String[subDistricts.length() + 1];
                            contactSubDistrictPostCodes = new String[subDistricts.length() + 1];
                            contactSubDistrictNames[0] = getString(R.string.please_select);
                            contactSubDistrictPostCodes[0] = "";
                            for (int i = 1; i < subDistricts.length() + 1; i++) {
                                JSONObject subDistrict = subDistricts.getJSONObject(i - 1);
                                contactSubDistrictNames[i] = subDistrict.getString("tumbol_name");
                                contactSubDistrictPostCodes[i] = subDistrict.getString("postal_value");
                            }

                            ArrayAdapter contactSubDistrictAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, contactSubDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView,ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    if (position % 2 == 0) {
                                        view.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                    } else {
                                        view.setBackgroundColor(Color.WHITE);
                                    }
                                    return view;
                                }

                                @Override
                                public View getView(int i, View view, ViewGroup viewgroup) {
                                    View v = super.getView(i, view, viewgroup);
                                    ((TextView) v).setTextSize(28);
                                    ((TextView) v).setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    return v;
                                }
                            };
                            contactSubDistrictSpinner.setAdapter(contactSubDistrictAdapter);
                            contactSubDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, final int pos, long id) {
                                    contactSubDistrictName = contactSubDistrictNames[pos];
                                    // The first branch runs when the checkbox view is not in its
                                    // selected state and sameAsAboveChecked is false. Otherwise
                                    // the contact post code comes from the official post-code
                                    // field and the flag is cleared. For example, after ticking
                                    // same-as-above with 10110 typed as the official post code,
                                    // the next contact selection shows 10110 even if the list
                                    // value differs.
                                    if(!sameAsAboveCheckBox.isSelected() && !sameAsAboveChecked) {
                                        contactSubDistrictPostCode = contactSubDistrictPostCodes[pos];
                                    } else {
                                        contactSubDistrictPostCode = postCodeEdit.getText().toString();
                                        sameAsAboveChecked = false;
                                    }
                                    // Whichever branch set the value, the contact post-code field
                                    // shows it.
                                    contactPostCodeEdit.setText(contactSubDistrictPostCode);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });

                            // When the contact list arrives while same-as-above is ticked, the
                            // official sub-district position is applied. This assumes both lists
                            // share the same order.
                            if(sameAsAboveCheckBox.isChecked()) {
                                contactSubDistrictSpinner.setSelection(subDistrictSpinner.getSelectedItemPosition());
                            }

                        } else if(this.level.equals("3")) {
                            // Level 3 builds the work lists the same way.
                            workSubDistrictNames = new String[subDistricts.length() + 1];
                            workSubDistrictPostCodes = new String[subDistricts.length() + 1];
                            workSubDistrictNames[0] = getString(R.string.please_select);
                            workSubDistrictPostCodes[0] = "";
                            for (int i = 1; i < subDistricts.length() + 1; i++) {
                                JSONObject subDistrict = subDistricts.getJSONObject(i - 1);
                                workSubDistrictNames[i] = subDistrict.getString("tumbol_name");
                                workSubDistrictPostCodes[i] = subDistrict.getString("postal_value");
                            }
                            ArrayAdapter workSubDistrictAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, workSubDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView,ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    if (position % 2 == 0) {
                                        view.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                    } else {
                                        view.setBackgroundColor(Color.WHITE);
                                    }
                                    return view;
                                }

                                @Override
                                public View getView(int i, View view, ViewGroup viewgroup) {
                                    View v = super.getView(i, view, viewgroup);
                                    ((TextView) v).setTextSize(28);
                                    ((TextView) v).setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    return v;
                                }
                            };
                            workSubDistrictSpinner.setAdapter(workSubDistrictAdapter);
                            workSubDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, final int pos, long id) {
                                    workSubDistrictName = workSubDistrictNames[pos];
                                    // contactChecked, set by ticking same-as-official, makes the
                                    // next work sub-district selection take the official post-code
                                    // field once, after which the flag is cleared. With
                                    // same-as-contact ticked, or with neither box ticked, the
                                    // value comes from the work list.
                                    if(!sameAsAboveCheckBox.isSelected() && !contactChecked) {
                                        workSubDistrictPostCode = workSubDistrictPostCodes[pos];
                                    } else {
                                        workSubDistrictPostCode = postCodeEdit.getText().toString();
                                        contactChecked = false;
                                    }
                                    workPostCodeEdit.setText(workSubDistrictPostCode);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });

                            // When the work list arrives, the position of the ticked source
                            // address is applied. The two checkboxes untick each other, so at most
                            // one of these two blocks runs.
                            if(sameAsOfficialCheckBox.isChecked()) {
                                workSubDistrictSpinner.setSelection(subDistrictSpinner.getSelectedItemPosition());
                            }

                            if(sameAsContactCheckBox.isChecked()) {
                                workSubDistrictSpinner.setSelection(contactSubDistrictSpinner.getSelectedItemPosition());
                            }
                        }
                    } else if(jsonRoot.getString("response_code").equalsIgnoreCase("BTWS137")) {
                        // Shows the server's message in a dialog whose action is
                        // MasterActivity.ACTION_EXIT_APP.
                        showActionDialog(jsonRoot.getString("message"), MasterActivity.ACTION_EXIT_APP);
                    }
                } catch (JSONException e) {
                    // A JSON error is only printed, and the spinner keeps the adapter it already
                    // had.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the districts of one province and fills the district spinner for the given level.
     * execute takes the province code and then the level. Its request, certificate and reply
     * handling follow SubDistrictTask, with district keys.
     */
    public class DistrictTask extends AsyncTask<String, Void, String> {
        public URL url;
        public String level;

        @Override
        public String doInBackground(String... params) {
            // The plain body carries only the province code; for example, "10" gives {
            // "data":{"province_code":"10"}}. In encrypted mode the inner object is encrypted as
            // for sub-districts.
            String data = "{ \"data\":{\"province_code\":\"" + params[0] + "\"}}";
            // level has no default here. It is set from params[1] before any network work, so
            // onPostExecute can always read it.
            this.level = params[1];
            HttpsURLConnection conn = null;

            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.districtPath));
                if(AppConfig.encryptPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.districtPath));
                    String encryptionData = "{\"province_code\":\"" + params[0] + "\"}";
                    data = "{\"input\":\"" + new CryptoHelper().encrypt(encryptionData) + "\"}";
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.districtPath));
                }

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caRoot = null;
                InputStream caInt = null;
                Certificate ca;
                Certificate caRootX;
                Certificate caIntX;

                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);
                    caRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    caRootX = cf.generateCertificate(caRoot);
                    caInt = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caIntX = cf.generateCertificate(caInt);

                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caRoot != null) caRoot.close();
                    if (caInt != null) caInt.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caRootX);
                keyStore.setCertificateEntry("intermediateCert", caIntX);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers,tmf.getTrustManagers(),null);

                if(AppConfig.useHostnameVerifier) {
                    conn = (HttpsURLConnection) url.openConnection();
                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    conn.setHostnameVerifier(hostnameVerifier);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    writer.write(data.replace("\n", ""));
                    writer.flush();
                    writer.close();
                    StringBuilder sb = new StringBuilder();
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        bufferedReader.close();
                        return sb.toString();
                    } else {
                        // On a non-200 reply the message is logged and null returned, so the
                        // district spinner keeps its previous list.
                        Log.e("GET DISTRICTS", conn.getResponseMessage());
                        return null;
                    }
                } else {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    writer.write(data.replace("\n", ""));
                    writer.flush();
                    writer.close();
                    StringBuilder sb = new StringBuilder();
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        bufferedReader.close();
                        return sb.toString();
                    } else {
                        Log.e("GET DISTRICTS", conn.getResponseMessage());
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
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject jsonRoot = null;
                    if(AppConfig.encryptPayload) {
                        String encryptedResponse = new JSONObject(result).getString("output");
                        String decryptedResponse = new CryptoHelper().decrypt(encryptedResponse);
                        jsonRoot = new JSONObject(decryptedResponse);
                    } else {
                        jsonRoot = new JSONObject(result);
                    }

                    String responseStatus = jsonRoot.getString("status");

                    if (responseStatus.equalsIgnoreCase("success")) {
                        // Districts arrive under the "City" key, each with city_name and
                        // city_code. That code is what SubDistrictTask later sends as city_code.
                        JSONArray districts = jsonRoot.getJSONArray("City");

                        // Each level fills its own parallel name and code arrays with the
                        // placeholder at index 0; for example, 20 districts give arrays of length
                        // 21.
                        if(this.level.equals("1")) {
                            districtNames = new String[districts.length() + 1];
                            districtCodes = new String[districts.length() + 1];
                            districtNames[0] = getString(R.string.please_select);
                            districtCodes[0] = "";

                            for (int i = 1; i < districts.length() + 1; i++) {
                                JSONObject district = districts.getJSONObject(i - 1);
                                districtNames[i] = district.getString("city_name");
                                districtCodes[i] = district.getString("city_code");
                            }

                            ArrayAdapter districtAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, districtNames) {
                                @Override
                                public View getDropDownView(int position, View convertView,ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    if (position % 2 == 0) {
                                        view.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                    } else {
                                        view.setBackgroundColor(Color.WHITE);
                                    }
                                    return view;
                                }

                                @Override
                                public View getView(int i, View view, ViewGroup viewgroup) {
                                    View v = super.getView(i, view, viewgroup);
                                    ((TextView) v).setTextSize(28);
                                    ((TextView) v).setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    return v;
                                }
                            };
                            districtSpinner.setAdapter(districtAdapter);
                            // Choosing a real district stores its code and starts SubDistrictTask
                            // for level 1. Position 0 only stores the placeholder values and
                            // fetches nothing.
                            districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, final int pos, long id) {
                                    districtName = districtNames[pos];
                                    districtCode = districtCodes[pos];
                                    if(pos > 0) {
                                        // Sends the provinceCode stored by the official province
                                        // listener together with the district code just chosen.
                                        new SubDistrictTask().execute(provinceCode, districtCode, "1");
                                    }

                                    // With same-as-above ticked, the contact district follows by
                                    // position, and its own listener then loads the contact
                                    // sub-districts.
                                    if(sameAsAboveCheckBox.isChecked()) {
                                        contactDistrictSpinner.setSelection(pos);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });
                        } else if(this.level.equals("2")) {
                            contactDistrictNames = new String[districts.length() + 1];
                            contactDistrictCodes = new String[districts.length() + 1];
                            contactDistrictNames[0] = getString(R.string.please_select);
                            contactDistrictCodes[0] = "";

                            for (int i = 1; i < districts.length() + 1; i++) {
                                JSONObject district = districts.getJSONObject(i - 1);
                                contactDistrictNames[i] = district.getString("city_name");
                                contactDistrictCodes[i] = district.getString("city_code");
                            }

                            ArrayAdapter contactDistrictAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, contactDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView,ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    if (position % 2 == 0) {
                                        view.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                    } else {
                                        view.setBackgroundColor(Color.WHITE);
                                    }
                                    return view;
                                }

                                @Override
                                public View getView(int i, View view, ViewGroup viewgroup) {
                                    View v = super.getView(i, view, viewgroup);
                                    ((TextView) v).setTextSize(28);
                                    ((TextView) v).setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    return v;
                                }
                            };
                            contactDistrictSpinner.setAdapter(contactDistrictAdapter);
                            contactDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, final int pos, long id) {
                                    contactDistrictName = contactDistrictNames[pos];
                                    contactDistrictCode = contactDistrictCodes[pos];
                                    // A contact district choice leads to SubDistrictTask level 2,
                                    // using the contact province code.
                                    if(pos > 0) {
                                        new SubDistrictTask().execute(contactProvinceCode, contactDistrictCode, "2");
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });

                            // Applies the official district position again once the contact list
                            // exists. This is what makes the copy from copyOfficialToContact take
                            // effect for districts.
                            if(sameAsAboveCheckBox.isChecked()) {
                                contactDistrictSpinner.setSelection(districtSpinner.getSelectedItemPosition());
                            }

                        } else if(this.level.equals("3")) {

                            workDistrictNames = new String[districts.length() + 1];
                            workDistrictCodes = new String[districts.length() + 1];
                            workDistrictNames[0] = getString(R.string.please_select);
                            workDistrictCodes[0] = "";
                            for (int i = 1; i < districts.length() + 1; i++) {
                                JSONObject district = districts.getJSONObject(i - 1);
                                workDistrictNames[i] = district.getString("city_name");
                                workDistrictCodes[i] = district.getString("city_code");
                            }

                            ArrayAdapter workDistrictAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, workDistrictNames) {
                                @Override
                                public View getDropDownView(int position, View convertView,ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView tv = (TextView) view;
                                    tv.setGravity(Gravity.LEFT);
                                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    tv.setTextSize(30);
                                    tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    if (position % 2 == 0) {
                                        view.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                    } else {
                                        view.setBackgroundColor(Color.WHITE);
                                    }
                                    return view;
                                }

                                @Override
                                public View getView(int i, View view, ViewGroup viewgroup) {
                                    View v = super.getView(i, view, viewgroup);
                                    ((TextView) v).setTextSize(28);
                                    ((TextView) v).setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                    ((TextView) v).setGravity(Gravity.LEFT);
                                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                    return v;
                                }
                            };
                            workDistrictSpinner.setAdapter(workDistrictAdapter);
                            workDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, final int pos, long id) {
                                    workDistrictName = workDistrictNames[pos];
                                    workDistrictCode = workDistrictCodes[pos];
                                    if(pos > 0) {
                                        // A work district choice leads to SubDistrictTask level 3,
                                        // using the work province code.
                                        new SubDistrictTask().execute(workProvinceCode, workDistrictCode, "3");
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {}
                            });

                            // The same step for the work address: the source is the official or
                            // the contact district, depending on which box is ticked.
                            if(sameAsOfficialCheckBox.isChecked()) {
                                workDistrictSpinner.setSelection(districtSpinner.getSelectedItemPosition());
                            }

                            if(sameAsContactCheckBox.isChecked()) {
                                workDistrictSpinner.setSelection(contactDistrictSpinner.getSelectedItemPosition());
                            }
                        }
                    } else if(jsonRoot.getString("response_code").equalsIgnoreCase("BTWS137")) {
                        showActionDialog(jsonRoot.getString("message"), MasterActivity.ACTION_EXIT_APP);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the province list and fills all three province spinners, plus the region codes, from
     * one response. It takes no parameters and sends no body.
     */
    public class ProvinceTask extends AsyncTask<Void, Void, String> {
        public URL url;

        @Override
        public String doInBackground(Void... params) {
            HttpsURLConnection conn = null;

            try {
                url = new URL(AppConstants.baseUrl.concat(AppConstants.provincePath));
                // In encrypted mode only the URL changes here; onPostExecute still decrypts the
                // reply from output.
                if(AppConfig.encryptPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.provincePath));
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.provincePath));
                }

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null;
                InputStream caRoot = null;
                InputStream caInt = null;
                Certificate ca;
                Certificate caRootX;
                Certificate caIntX;

                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    ca = cf.generateCertificate(caInput);
                    caRoot = new BufferedInputStream(getAssets().open("root.cer"));
                    caRootX = cf.generateCertificate(caRoot);
                    caInt = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    caIntX = cf.generateCertificate(caInt);

                    System.out.println("testCert=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caRoot != null) caRoot.close();
                    if (caInt != null) caInt.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", ca);
                keyStore.setCertificateEntry("rootCert", caRootX);
                keyStore.setCertificateEntry("intermediateCert", caIntX);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers,tmf.getTrustManagers(),null);

                if(AppConfig.useHostnameVerifier) {
                    conn = (HttpsURLConnection) url.openConnection();

                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.setHostnameVerifier(hostnameVerifier);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();

                    // Unlike the district and sub-district tasks, nothing is written to the
                    // connection before the response code is read.
                    StringBuilder sb = new StringBuilder();
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        bufferedReader.close();
                        return sb.toString();
                    } else {
                        Log.e("GET PROVINCE", conn.getResponseMessage());
                        return null;
                    }
                } else {
                    conn = (HttpsURLConnection) url.openConnection();
                    // This path sets no output flag, since no body is sent.
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useCustomSocketFactory) {
                        conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    conn.connect();

                    StringBuilder sb = new StringBuilder();
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        bufferedReader.close();
                        return sb.toString();
                    } else {
                        Log.e("GET PROVINCE", conn.getResponseMessage());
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
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject jsonRoot = null;
                    if(AppConfig.encryptPayload) {
                        String encryptedResponse = new JSONObject(result).getString("output");
                        String decryptedResponse = new CryptoHelper().decrypt(encryptedResponse);
                        jsonRoot = new JSONObject(decryptedResponse);
                    } else {
                        jsonRoot = new JSONObject(result);
                    }

                    String responseStatus = jsonRoot.getString("status");

                    if (responseStatus.equalsIgnoreCase("success")) {
                        // Provinces arrive under "province", each with province_name,
                        // province_short, province_code and region_code.
                        JSONArray provinces = jsonRoot.getJSONArray("province");
                        // Official, contact and work each get their own arrays of length n + 1
                        // holding the same values, so a position means the same province in all
                        // three spinners. For example, 50 provinces give arrays of length 51.
                        provinceNames = new String[provinces.length() + 1];
                        provinceShortNames = new String[provinces.length() + 1];
                        provinceCodes = new String[provinces.length() + 1];

                        //Contact address provinces
                        contactProvinceNames = new String[provinces.length() + 1];
                        contactProvinceShortNames = new String[provinces.length() + 1];
                        contactProvinceCodes = new String[provinces.length() + 1];

                        //Work address provinces
                        workProvinceNames = new String[provinces.length() + 1];
                        workProvinceShortNames = new String[provinces.length() + 1];
                        workProvinceCodes = new String[provinces.length() + 1];

                        //Region code
                        regionCodes = new String[provinces.length() + 1];
                        // Region codes are stored once, indexed like the province arrays, with an
                        // empty entry at the placeholder position.
                        regionCodes[0] = "";

                        // The placeholder at index 0 of each list is what the Next check's
                        // position > 0 rule rejects.
                        provinceNames[0] = getString(R.string.please_select);
                        provinceShortNames[0] = "";
                        provinceCodes[0] = "";

                        //Contact address provinces
                        contactProvinceNames[0] = getString(R.string.please_select);
                        contactProvinceShortNames[0] = "";
                        contactProvinceCodes[0] = "";

                        //Work address provinces
                        workProvinceNames[0] = getString(R.string.please_select);
                        workProvinceShortNames[0] = "";
                        workProvinceCodes[0] = "";

                        // Position i takes JSON entry i - 1, which leaves index 0 for the
                        // placeholders written above.
                        for (int i = 1; i < provinces.length() + 1; i++) {
                            JSONObject province = provinces.getJSONObject(i - 1);
                            provinceNames[i] = province.getString("province_name");
                            provinceShortNames[i] = province.getString("province_short");
                            provinceCodes[i] = province.getString("province_code");

                            //Contact address provinces
                            contactProvinceNames[i] = province.getString("province_name");
                            contactProvinceShortNames[i] = province.getString("province_short");
                            contactProvinceCodes[i] = province.getString("province_code");

                            //Work address provinces
                            workProvinceNames[i] = province.getString("province_name");
                            workProvinceShortNames[i] = province.getString("province_short");
                            workProvinceCodes[i] = province.getString("province_code");

                            //Set Region Code
                            regionCodes[i] = province.getString("region_code");
                        }

                        // Same adapter styling as the district and sub-district spinners: larger
                        // rows in the dropdown, alternating light grey and white.
                        ArrayAdapter provinceAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, provinceNames) {
                            @Override
                            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                if (position % 2 == 0) {
                                    view.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                } else {
                                    view.setBackgroundColor(Color.WHITE);
                                }
                                return view;
                            }

                            @Override
                            public View getView(int i, View view, ViewGroup viewgroup) {
                                View v = super.getView(i, view, viewgroup);
                                ((TextView) v).setTextSize(28);
                                ((TextView) v).setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                ((TextView) v).setGravity(Gravity.LEFT);
                                ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                return v;
                            }
                        };
                        provinceSpinner.setAdapter(provinceAdapter);
                        // Choosing an official province stores its name, short name, code and
                        // region code, and a real province starts DistrictTask level 1. Position 0
                        // stores the placeholder name and empty codes.
                        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, final int pos, long id) {
                                provinceName = provinceNames[pos];
                                provinceShortName = provinceShortNames[pos];
                                provinceCode = provinceCodes[pos];
                                // regionCode follows only the official province and is empty at
                                // position 0. At Next it is stored with all three addresses.
                                regionCode = regionCodes[pos];
                                if(pos > 0) {
                                    new DistrictTask().execute(provinceCode, "1");
                                }
                                // With same-as-above ticked, the contact province follows by
                                // position, which the identical province arrays make exact. The
                                // contact listener then starts the level 2 district load.
                                if(sameAsAboveCheckBox.isChecked()) {
                                    contactProvinceSpinner.setSelection(pos);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });

                        ArrayAdapter contactProvinceAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, contactProvinceNames) {
                            @Override
                            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                if (position % 2 == 0) {
                                    view.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                } else {
                                    view.setBackgroundColor(Color.WHITE);
                                }
                                return view;
                            }

                            @Override
                            public View getView(int i, View view, ViewGroup viewgroup) {
                                View v = super.getView(i, view, viewgroup);
                                ((TextView) v).setTextSize(28);
                                ((TextView) v).setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                ((TextView) v).setGravity(Gravity.LEFT);
                                ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                return v;
                            }
                        };
                        contactProvinceSpinner.setAdapter(contactProvinceAdapter);
                        // The contact province listener keeps no region code; the official
                        // regionCode is used for the contact address when Next is pressed.
                        contactProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, final int pos, long id) {
                                contactProvinceName = contactProvinceNames[pos];
                                contactProvinceShortName = contactProvinceShortNames[pos];
                                contactProvinceCode = contactProvinceCodes[pos];
                                if(pos > 0) {
                                    new DistrictTask().execute(contactProvinceCode, "2");
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });

                        ArrayAdapter workProvinceAdapter = new ArrayAdapter<String>(getApplication(), android.R.layout.simple_spinner_item, workProvinceNames) {
                            @Override
                            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                                View view = super.getDropDownView(position, convertView, parent);
                                TextView tv = (TextView) view;
                                tv.setGravity(Gravity.LEFT);
                                tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                tv.setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                tv.setTextSize(30);
                                tv.setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                if (position % 2 == 0) {
                                    view.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                } else {
                                    view.setBackgroundColor(Color.WHITE);
                                }
                                return view;
                            }

                            @Override
                            public View getView(int i, View view, ViewGroup viewgroup) {
                                View v = super.getView(i, view, viewgroup);
                                ((TextView) v).setTextSize(28);
                                ((TextView) v).setTypeface(fontManager.loadTypeface(R.string.DBHelvethaicaMonX));
                                ((TextView) v).setGravity(Gravity.LEFT);
                                ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                ((TextView) v).setTextColor(ContextCompat.getColor(getApplication(), R.color.colorCheckBoxText));
                                return v;
                            }
                        };
                        workProvinceSpinner.setAdapter(workProvinceAdapter);
                        // Work province choices start DistrictTask level 3. When clearWorkAddress
                        // resets this spinner to position 0, no request is started.
                        workProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, final int pos, long id) {
                                workProvinceName = workProvinceNames[pos];
                                workProvinceShortName = workProvinceShortNames[pos];
                                workProvinceCode = workProvinceCodes[pos];
                                if(pos > 0) {
                                    new DistrictTask().execute(workProvinceCode, "3");
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                    } else if(jsonRoot.getString("response_code").equalsIgnoreCase("BTWS137")) {
                        showActionDialog(jsonRoot.getString("message"), MasterActivity.ACTION_EXIT_APP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
