/*
 * Shows a new member's registration details for a final check and, once the user accepts the
 * agreement screen, sends them to the registration service over HTTPS. onCreate reads the
 * RegisterData and registration type from the launching intent, appends the base64 JPG images held
 * in AppConfig to its document list, and calls populateViews to fill the labels and image views.
 * The confirm button opens MultiAgreement for a result. onActivityResult then checks the mobile
 * operator, shows a blocking progress dialog, flattens the data into 48 positional strings and
 * runs ConfirmSubmitTask. The task posts plain or encrypted JSON using certificates loaded from
 * assets, then opens RegisterResult or shows an error dialog.
 */
package com.zaltefen.rtap.rommobile.Register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.MultiAgreement.MultiAgreement;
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

import unnamed.Address;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CryptoHelper;
import unnamed.Detail;
import unnamed.ImageUtil;
import unnamed.InputValidator;
import unnamed.PreferenceStore;
import unnamed.RegisterData;
import unnamed.StringCodec;
import unnamed.TextFormatter;
import unnamed.TextValue;

/**
 * The activity is its own click listener; populateViews attaches it to the confirm button, and
 * onClick handles only that button.
 */
public class RegisterConfirm extends MasterActivity implements View.OnClickListener {
    /**
     * One value serves three roles: the request code for startActivityForResult, the "parent"
     * extra sent to MultiAgreement, and the code onActivityResult compares against. It is static,
     * so changing it affects every instance.
     */
    public static int requestCode = 1;
    /**
     * Deserialized from the "regis_data" extra in onCreate. populateViews and onActivityResult
     * both dereference it, so it must be set before either runs.
     */
    public RegisterData registerData;
    public TextFormatter fontHelper;
    /**
     * Registration type. "I" swaps the two USSD label texts in populateViews. In
     * ConfirmSubmitTask, "N" selects agreementCode7Item and any other value selects
     * agreementCode3Item. On a JSON error, "N" goes back to home and any other value exits the
     * app.
     */
    public String regisType = "N";
    /**
     * Created only in onActivityResult just before the task starts. onPostExecute dismisses it on
     * every path, so the task must not run without it.
     */
    public ProgressDialog progressDialog ;
    /**
     * Installed on the connection only in the AppConfig.verifyHostname branch of doInBackground.
     */
    public HostnameVerifier sslHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {

            // Verify the session against the fixed host name instead of the requested one
            CryptoHelper appCrypto = new CryptoHelper();
            // The name to match comes from CryptoHelper, not from the URL the connection was
            // opened with.
            String cn = appCrypto.getHostName();

            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            // The platform's default verifier compares cn with the peer certificate of the
            // session, and its answer is returned unchanged.
            return hv.verify(cn, sslSession);
        }
    };

    /**
     * Order matters here: setContentView must come before populateViews because populateViews
     * looks up every view by id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_confirm);

        // The activity expects extras. If it is started without them, getExtras returns null and
        // the next line throws.
        Bundle bundle = getIntent().getExtras();
        registerData = (RegisterData) bundle.getSerializable("regis_data");

        // Falls back to "N" when the launching intent carries no "regis_type" extra.
        regisType = bundle.getString("regis_type", "N");

        // Documents are appended in a fixed order: apply front, apply back, card front, card back,
        // other. onActivityResult reads positions 0, 1 and 2 as img1, img2 and the img3 fallback,
        // so reordering these blocks changes which picture goes into which request slot.
        String apply_front = AppConfig.applyFrontImage;
        if(apply_front != "")
            registerData.addDocument(new TextValue("JPG", apply_front));

        // Unlike the other images, the else branch appends an entry with an empty value. The
        // apply-back slot therefore still takes a list position when no back image exists.
        String apply_back = AppConfig.applyBackImage;
        if(apply_back != "")
            registerData.addDocument(new TextValue("JPG", apply_back));
        else
            registerData.addDocument(new TextValue("JPG", ""));

        String card_front = AppConfig.cardFrontImage;
        if(card_front != "")
            registerData.addDocument(new TextValue("JPG", card_front));

        String card_back = AppConfig.cardBackImage;
        if(card_back != "")
            registerData.addDocument(new TextValue("JPG", card_back));

        String other = AppConfig.otherImage;
        if(other != "")
            registerData.addDocument(new TextValue("JPG", other));

        setActionBarTitle(R.string.input_register_data);
        initActionBar();

        // Runs last because it reads registerData and regisType, which are set above.
        populateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Used by ConfirmSubmitTask.onPostExecute on a failed request, to redraw the form from the
     * current registerData and AppConfig images before the error dialog appears.
     */
    public static void refreshConfirmView(RegisterConfirm obj) {
        obj.populateViews();
    }

    /**
     * Joins the non-empty parts into one Thai-style address line, each part followed by a space.
     * Sub-district is written before district, whatever the parameter order. Every argument must
     * be non-null because each is checked with equals. Example: "12", "3", "", "Sukhumvit",
     * "Bangkok", "BKK", "Watthana", "Khlong Toei Nuea", "10110" gives "12 หมู่ที่ 3 ถนนSukhumvit
     * แขวงKhlong Toei Nuea เขตWatthana จ.Bangkok  10110".
     */
    public final String addressFormatter(String p_no, String mu, String soi, String road, String province, String pv_code, String distrinct, String sub_district, String post_code)
    {
        String txt = "";

        // The house number is the first part, so it starts the text instead of appending to it.
        // When it is empty, the text starts with the village part.
        if(!p_no.equals("")) {
            txt = p_no + " ";
        }
        if(!mu.equals("")) {
            // The village prefix is followed by a space. The lane and road prefixes below are
            // joined straight to their values with no space.
            txt = txt + "หมู่ที่ " + mu + " ";
        }
        if(!soi.equals("")) {
            txt = txt + "ตรอก/ซอย" + soi + " ";
        }
        if(!road.equals("")) {
            txt = txt + "ถนน" + road + " ";
        }
        if(!sub_district.equals("")) {
            // Province code "BKK" switches to the Bangkok terms for sub-district (แขวง) and
            // district (เขต). Any other code uses the provincial abbreviations ต. and อ.
            if(pv_code.equals("BKK")) {
                txt = txt + "แขวง" + sub_district + " ";
            }
            else {
                txt = txt + "ต." + sub_district + " ";
            }
        }
        if(!distrinct.equals("")) {
            if(pv_code.equals("BKK")) {
                txt = txt + "เขต" + distrinct + " ";
            }
            else {
                txt = txt + "อ." + distrinct + " ";
            }
        }
        if(!province.equals("")) {
            txt = txt + "จ." + province + " ";
        }
        // Each earlier part already ends in a space, so the extra space here leaves two spaces
        // before the postcode. When the postcode is the only part, the result starts with a single
        // space.
        if(!post_code.equals("")) {
            txt = txt + " " + post_code;
        }

        return txt;
    }

    /**
     * Can be called more than once, for example through refreshConfirmView after a failed submit.
     * It builds a new TextFormatter each time and overwrites every field from registerData and
     * AppConfig.
     */
    public final void populateViews() {
        fontHelper = new TextFormatter(this);

        ((TextView) findViewById(R.id.tv_label_name_th)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        ((TextView) findViewById(R.id.tv_label_name_en)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        ((TextView) findViewById(R.id.tv_label_idcard_number)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        ((TextView) findViewById(R.id.tv_label_birthdate)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        ((TextView) findViewById(R.id.tv_label_occupation)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        ((TextView) findViewById(R.id.tv_label_email)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        ((TextView) findViewById(R.id.tv_label_address)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        ((TextView) findViewById(R.id.tv_label_contact_address)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        ((TextView) findViewById(R.id.tv_label_apply_picture)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        ((TextView) findViewById(R.id.tv_label_idcard_picture)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvUssd2 = (TextView)findViewById(R.id.tv_label_ussd2);
        tvUssd2.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvUssd = (TextView)findViewById(R.id.tv_label_ussd);
        tvUssd.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        ((TextView) findViewById(R.id.tv_label_work_address)).setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        // Only type "I" replaces the layout's default USSD texts. Every other type keeps what the
        // layout defines.
        if(regisType.equalsIgnoreCase("I")) {
            tvUssd2.setText(R.string.regis_confirm_ussd_indy) ;
            tvUssd.setText(R.string.regis_confirm_ussd2_indy) ;
        }

        Detail detail = registerData.getDetail();
        TextView tv_name_th = (TextView)findViewById(R.id.tv_name_th);
        tv_name_th.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // The Thai name is title, first name and last name joined by single spaces. The English
        // name below has no title.
        tv_name_th.setText(detail.getTitleTh() + " " + detail.getFirstNameTh() + " " + detail.getLastNameTh());

        TextView tv_name_en = (TextView)findViewById(R.id.tv_name_en);
        tv_name_en.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_name_en.setText(detail.getFirstNameEn() + " " + detail.getLastNameEn());

        TextView tv_idcard_number = (TextView)findViewById(R.id.tv_idcard_number);
        tv_idcard_number.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_idcard_number.setText(detail.getIdCardNo());

        TextView tv_occupation = (TextView)findViewById(R.id.tv_occupation);
        tv_occupation.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // Occupation must be non-null, because its name is read directly.
        tv_occupation.setText(detail.getOccupation().getName());

        TextView tv_birthdate = (TextView)findViewById(R.id.tv_birthdate);
        tv_birthdate.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_birthdate.setText(detail.getBirthdate());

        TextView tv_email = (TextView)findViewById(R.id.tv_email);
        tv_email.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        // A null email leaves the view with whatever text the layout gives it.
        if(detail.getEmail() != null) {
            tv_email.setText(detail.getEmail());
        }

        Address permAddress = registerData.getPermanentAddress();
        Address contactAddress = registerData.getContactAddress();
        Address workAddress = registerData.getWorkAddress();

        TextView tv_address = (TextView)findViewById(R.id.tv_address);
        tv_address.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        // Callers map Address fields onto the formatter's parameters: address1 is the house
        // number, villageNo the village part, lane the lane, and address2 the road. The permanent,
        // contact and work addresses all use the same mapping.
        String str_address = addressFormatter(permAddress.getAddress1(), permAddress.getVillageNo(), permAddress.getLane(), permAddress.getAddress2(), permAddress.getProvinceName(), permAddress.getProvinceCode(), permAddress.getDistrict(), permAddress.getSubDistrict(), permAddress.getPostcode());

        tv_address.setText(str_address);

        TextView tv_contact_address = (TextView)findViewById(R.id.tv_contact_address);
        tv_contact_address.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        String str_contact_addr = addressFormatter(contactAddress.getAddress1(), contactAddress.getVillageNo(), contactAddress.getLane(), contactAddress.getAddress2(), contactAddress.getProvinceName(), contactAddress.getProvinceCode(), contactAddress.getDistrict(), contactAddress.getSubDistrict(), contactAddress.getPostcode());
        tv_contact_address.setText(str_contact_addr);

        TextView tv_work_address = (TextView)findViewById(R.id.tv_work_address);
        tv_work_address.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        String str_work_addr = addressFormatter(workAddress.getAddress1(), workAddress.getVillageNo(), workAddress.getLane(), workAddress.getAddress2(), workAddress.getProvinceName(), workAddress.getProvinceCode(), workAddress.getDistrict(), workAddress.getSubDistrict(), workAddress.getPostcode());

        tv_work_address.setText(str_work_addr);

        TextView tv_label_contact_number = (TextView)findViewById(R.id.tv_label_contact_number);
        tv_label_contact_number.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tv_contact_number = (TextView)findViewById(R.id.tv_contact_number);
        tv_contact_number.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // Hyphens are stripped before display, so "02-123-4567" shows as "021234567".
        // getContactNumber and getFaxNumber must be non-null.
        tv_contact_number.setText(detail.getContactNumber().replace("-", ""));

        TextView tv_label_fax_number = (TextView)findViewById(R.id.tv_label_fax_number);
        tv_label_fax_number.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tv_fax_number = (TextView)findViewById(R.id.tv_fax_number);
        tv_fax_number.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tv_fax_number.setText(detail.getFaxNumber().replace("-", ""));

        // The previews are decoded from the base64 strings in AppConfig, not from the registerData
        // documents list built in onCreate.
        Bitmap apply_front   = ImageUtil.decodeBase64(AppConfig.applyFrontImage);
        ((ImageView) findViewById(R.id.img_apply_front)).setImageBitmap(apply_front);

        Bitmap apply_back = ImageUtil.decodeBase64(AppConfig.applyBackImage);
        ((ImageView) findViewById(R.id.img_apply_back)).setImageBitmap(apply_back);

        ImageView imgView = (ImageView) findViewById(R.id.img_card_front);
        // The card-front view is shown only when its string is non-empty; otherwise it is removed
        // from the layout.
        if(!AppConfig.cardFrontImage.equals("")) {
            imgView.setImageBitmap(ImageUtil.decodeBase64(AppConfig.cardFrontImage));
            imgView.setVisibility(View.VISIBLE);
        }
        else
            imgView.setVisibility(View.GONE);

        Bitmap card_back  = ImageUtil.decodeBase64(AppConfig.cardBackImage);
        ImageView iv_back = (ImageView) findViewById(R.id.img_card_back);
        iv_back.setImageBitmap(card_back);
        // The card-back bitmap is set, but the view is hidden regardless of its content.
        iv_back.setVisibility(View.GONE);

        ImageView iv_other = (ImageView) findViewById(R.id.img_other);
        // The other image is decoded only when its string is non-null. Its view is hidden either
        // way on the next line.
        if(AppConfig.otherImage != null) {
            Bitmap other = ImageUtil.decodeBase64(AppConfig.otherImage);
            iv_other.setImageBitmap(other);
        }
        iv_other.setVisibility(View.GONE);

        // The label and typeface are applied on every call. Clicks reach onClick, which starts the
        // agreement flow.
        Button btnConfirm = (Button)findViewById(R.id.btn_confirm);
        btnConfirm.setText(R.string.button_confirm);
        btnConfirm.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnConfirm.setOnClickListener(this);
    }

    /**
     * Continues only when the agreement screen returns RESULT_OK for this activity's request code.
     * A cancel, or any other request, leaves the form on screen and does nothing.
     */
    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);

        if (request_code == requestCode) {
            if (result_code == RESULT_OK) {

                data.getStringExtra("parent");

                // The submission starts only when the network operator name passes InputValidator,
                // or when either skip flag in AppConfig is set. Otherwise a transaction dialog is
                // shown.
                TelephonyManager mobileOp = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String mn_operator = mobileOp.getNetworkOperatorName();

                if(InputValidator.isValidOperator(mn_operator) || AppConfig.skipOperatorCheck || AppConfig.skipNetworkCheck) {
                    // The dialog cannot be cancelled by touch or back press, which keeps the user
                    // on this screen until onPostExecute dismisses it.
                    progressDialog = new ProgressDialog(RegisterConfirm.this, R.style.full_screen_dialog);
                    progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ") ;
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Detail detail = registerData.getDetail();
                    Address permAddress = registerData.getPermanentAddress();
                    Address contactAddress = registerData.getContactAddress();
                    ArrayList<TextValue> documents = registerData.getDocuments();

                    // Picks the third request image. With fewer than three documents it uses
                    // AppConfig.cardFrontImage; otherwise it uses the third list entry. Example: a
                    // list of [apply front, empty back] has size 2, so the card-front string is
                    // used. A list of [front, back, card front] gives documents.get(2).
                    String img5 = AppConfig.cardFrontImage;
                    if (documents.size() < 3) {
                        img5 = AppConfig.cardFrontImage;
                    } else {
                        img5 = documents.get(2).getValue();
                    }

                    if (detail.getFirstNameEn().equals(null) || detail.getLastNameEn().equals(null))
                    {
                        detail.resetEnglishName();
                    }

                    // Recovers the PIN from the fingerprint preference when none is in memory. The
                    // stored value is split on commas and the second part is decoded. Example:
                    // "a,b" decodes "b"; a value without a comma leaves the PIN empty.
                    if (AppConfig.pin.equals("")) {
                        String[] key = PreferenceStore.getString(this, AppConfig.fingerprintPrefKey).split(",");
                        if (key.length > 1) {
                            AppConfig.pin = StringCodec.decode(key[1]);
                        } else {
                            AppConfig.pin = "";
                        }
                    }


                    for (int i = 0; i < documents.size(); i++) {
                        documents.get(i).getValue().length();
                    }

                    // The 48 arguments are positional, and their order must match the index list
                    // in doInBackground. Positions 25 and 26 take the first two documents, so the
                    // list must hold at least two entries. Position 27 takes img5, and positions
                    // 28 and 29 are always empty strings.
                    new ConfirmSubmitTask().execute(regisType,
                            InputValidator.cleanNumber(detail.getMobileNo()),
                            AppConfig.mobileNumber.replace("-", ""),
                            detail.getFirstNameTh(),
                            detail.getLastNameTh(),
                            detail.getFirstNameEn(),
                            detail.getLastNameEn(),
                            detail.getBirthdate(),
                            detail.getIdCardNo().replace("-", ""),
                            detail.getOccupation().getName(),
                            detail.getEmail(),
                            permAddress.getAddress1(),
                            permAddress.getAddress2(),
                            permAddress.getProvinceCode(),
                            permAddress.getDistrict(),
                            permAddress.getSubDistrict(),
                            permAddress.getPostcode(),
                            permAddress.getRegionCode(),
                            contactAddress.getAddress1(),
                            contactAddress.getAddress2(),
                            contactAddress.getProvinceCode(),
                            contactAddress.getDistrict(),
                            contactAddress.getSubDistrict(),
                            contactAddress.getPostcode(),
                            AppConfig.pin,
                            documents.get(0).getValue(),
                            documents.get(1).getValue(),
                            img5,
                            "",
                            "",
                            permAddress.getVillageNo(),
                            permAddress.getLane(),
                            contactAddress.getVillageNo(),
                            contactAddress.getLane(),
                            detail.getTitle(),
                            permAddress.getProvinceName(),
                            contactAddress.getProvinceName(),
                            detail.getContactNumber().replace("-", ""),
                            detail.getFaxNumber().replace("-", ""),
                            registerData.getWorkAddress().getAddress1(),
                            registerData.getWorkAddress().getAddress2(),
                            registerData.getWorkAddress().getProvinceCode(),
                            registerData.getWorkAddress().getDistrict(),
                            registerData.getWorkAddress().getSubDistrict(),
                            registerData.getWorkAddress().getPostcode(),
                            registerData.getWorkAddress().getVillageNo(),
                            registerData.getWorkAddress().getLane(),
                            registerData.getWorkAddress().getProvinceName()
                    );
                }
                else
                {
                    // Reached when the operator check fails and neither skip flag is set. No
                    // request is sent and no progress dialog is created.
                    showTransactionDialog();
                }
            }
        }
    }

    /**
     * Only the confirm button is handled. It starts MultiAgreement with the registration type and
     * the shared request code, and the answer comes back through onActivityResult.
     */
    @Override
    public void onClick(View v) {
        int btn_id = v.getId();

        switch (btn_id) {
            case R.id.btn_confirm:

                Intent intent = new Intent(RegisterConfirm.this, MultiAgreement.class);
                intent.putExtra("parent", requestCode);
                intent.putExtra("regis_type", regisType);

                startActivityForResult(intent, requestCode);
                break;
            default:

                break;
        }
    }

    /**
     * An inner class, so it reads regisType and progressDialog and calls the activity's dialog and
     * navigation methods. It takes the 48 ordered strings and returns the raw response body, or
     * null on any failure.
     */
    public class ConfirmSubmitTask extends AsyncTask<String , Void ,String> {
        /**
         * Assigned in doInBackground. Whichever branch runs last before the connection opens
         * decides the endpoint.
         */
        public URL url;

        /**
         * JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
         * in double quotes. The substring removes those outer quotes so the value can be spliced
         * between literal quotes in the hand-built JSON. Example: a"b becomes a\"b. A null
         * argument becomes the text null through String.valueOf.
         */
        private String esc(String value) {
            String quoted = JSONObject.quote(String.valueOf(value));
            return quoted.substring(1, quoted.length() - 1);
        }

        /**
         * Left empty because the progress dialog is already shown in onActivityResult before
         * execute is called.
         */
        @Override
        public void onPreExecute() {
        }

        /**
         * Runs off the UI thread. It first builds the plain body: a "data" object carrying indices
         * 0 to 24 as named fields, 37 and 38 as agent_phone and agent_fax, and a five-entry JPG
         * documents array filled from indices 25 to 29 with newlines removed. Indices 30 to 36 and
         * 39 to 47 appear only in the encrypted payload.
         */
        @Override
        public String doInBackground(String... url_params) {

            // 0 type ---- new or indy
            // 1 mobile_no ---- mobile phone number
            // 2 upmobile_no ---- up mobile_phone number
            // 3 firstname_th
            // 4 lastname_th
            // 5 firstname_en
            // 6 lastname_en
            // 7 birthdate
            // 8 pid
            // 9 occupation
            // 10 email
            // 11 address1
            // 12 address2
            // 13 provincecode
            // 14 district
            // 15 subdistrict
            // 16 postcode
            // 17 regioncode
            // 18 contact_address1
            // 19 contact_address2
            // 20 contact_provincecode
            // 21 contact_district
            // 22 contact_subdistrict
            // 23 contact_postcode
            // 24 pin
            // 25 img1
            // 26 img2
            // 27 img3
            // 28 img4
            // 29 img5
            // 30 VillageNo
            // 31 Lane
            // 32 contact_VillageNo
            // 33 contact_Lane
            // 34 title
            // 35 provincename
            // 36 contact_provincename
            // 37 PhoneNumber
            // 38 FaxNO
            // 39 workaddress1
            // 40 workaddress2
            // 41 workprovincecode
            // 42 work_district
            // 43 work_subdistrict,
            // 44 work_postcode,
            // 45 work_VillageNo,
            // 46 work_Lane,
            // 47 work_provincename

            String str_data= "{ \"data\":{\"type\":\"" + esc(url_params[0]) +
                    "\",\"mobile_no\":\""         + esc(url_params[1]) +
                    "\",\"upmobile_no\":\""       + esc(url_params[2]) +
                    "\",\"firstname_th\":\""      + esc(url_params[3]) +
                    "\",\"lastname_th\":\""       + esc(url_params[4]) +
                    "\",\"firstname_en\":\""      + esc(url_params[5]) +
                    "\",\"lastname_en\":\""       + esc(url_params[6]) +
                    "\",\"birthdate\":\""         + esc(url_params[7]) +
                    "\",\"pid\":\""               + esc(url_params[8]) +
                    "\",\"occupation\":\""        + esc(url_params[9]) +
                    "\",\"email\":\""             + esc(url_params[10]) +
                    "\",\"address1\":\""          + esc(url_params[11]) +
                    "\",\"address2\":\""          + esc(url_params[12]) +
                    "\",\"provincecode\":\""      + esc(url_params[13]) +
                    "\",\"district\":\""          + esc(url_params[14]) +
                    "\",\"subdistrict\":\""       + esc(url_params[15]) +
                    "\",\"postcode\":\""          + esc(url_params[16]) +
                    "\",\"regioncode\":\""        + esc(url_params[17]) +
                    "\",\"contact_address1\":\""           + esc(url_params[18]) +
                    "\",\"contact_address2\":\""           + esc(url_params[19]) +
                    "\",\"contact_provincecode\":\""       + esc(url_params[20]) +
                    "\",\"contact_district\":\""           + esc(url_params[21]) +
                    "\",\"contact_subdistrict\":\""        + esc(url_params[22])  +
                    "\",\"contact_postcode\":\""           + esc(url_params[23]) +
                    "\",\"pin\":\""               + esc(url_params[24]) +
                    "\",\"agent_phone\":\""       + esc(url_params[37]) +
                    "\",\"agent_fax\":\""         + esc(url_params[38]) +
                    "\",\"documents\":[{\"index\":1,\"extension\":\"JPG\",\"filecontents\":\"" + esc(url_params[25].replace("\n", "")) +
                    "\"},{\"index\":2,\"extension\":\"JPG\",\"filecontents\":\""               + esc(url_params[26].replace("\n", "")) +
                    "\"},{\"index\":3,\"extension\":\"JPG\",\"filecontents\":\""               + esc(url_params[27].replace("\n", "")) +
                    "\"},{\"index\":4,\"extension\":\"JPG\",\"filecontents\":\""               + esc(url_params[28].replace("\n", "")) +
                    "\"},{\"index\":5,\"extension\":\"JPG\",\"filecontents\":\""               + esc(url_params[29].replace("\n", "")) + "\"}]}}";



            // Declared outside the try so the finally block can disconnect it on every exit path,
            // including early returns.
            HttpsURLConnection urlConnection = null;
            try {
                // The plain body is the default. The encryption branch below replaces it.
                String paramJSON = str_data;

                // Overwritten in both branches of the encryption check, so the effective URL is
                // always decided there.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.registerConfirmPath));

                String mimeType = "application/json";

                // Builds a one-element JSON array holding a single agreement code chosen by
                // regisType. Only the encrypted payload uses it.
                String max_agreement_code = "";
                if(regisType.equalsIgnoreCase("N"))
                {
                    max_agreement_code = "[\"" + AppConfig.agreementCode7Item.getCode() + "\"]";
                }
                else
                {
                    max_agreement_code = "[\"" + AppConfig.agreementCode3Item.getCode() + "\"]";
                }

                // The encrypted path uses a different base URL and a flat object. That object adds
                // agreement_code, up_agent_id and device_id to every field at indices 0 to 47
                // except the images. agentId and deviceId are inserted without esc.
                if (AppConfig.encryptionEnabled)
                {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.registerConfirmPath));

                    paramJSON = "{\"agreement_code\":" + max_agreement_code +
                            ",\"up_agent_id\":\"" + AppConfig.agentId +
                            "\",\"device_id\":\"" + AppConfig.deviceId +
                            "\",\"type\":\"" + esc(url_params[0]) +
                            "\",\"mobile_no\":\""         + esc(url_params[1]) +
                            "\",\"upmobile_no\":\""       + esc(url_params[2]) +
                            "\",\"firstname_th\":\""      + esc(url_params[3]) +
                            "\",\"lastname_th\":\""       + esc(url_params[4]) +
                            "\",\"firstname_en\":\""      + esc(url_params[5]) +
                            "\",\"lastname_en\":\""       + esc(url_params[6]) +
                            "\",\"birthdate\":\""         + esc(url_params[7]) +
                            "\",\"pid\":\""               + esc(url_params[8]) +
                            "\",\"occupation\":\""        + esc(url_params[9]) +
                            "\",\"email\":\""             + esc(url_params[10]) +
                            "\",\"address1\":\""          + esc(url_params[11]) +
                            "\",\"address2\":\""          + esc(url_params[12]) +
                            "\",\"provincecode\":\""      + esc(url_params[13]) +
                            "\",\"district\":\""          + esc(url_params[14]) +
                            "\",\"subdistrict\":\""       + esc(url_params[15]) +
                            "\",\"postcode\":\""          + esc(url_params[16]) +
                            "\",\"regioncode\":\""        + esc(url_params[17]) +
                            "\",\"contact_address1\":\""           + esc(url_params[18]) +
                            "\",\"contact_address2\":\""           + esc(url_params[19]) +
                            "\",\"contact_provincecode\":\""       + esc(url_params[20]) +
                            "\",\"contact_district\":\""           + esc(url_params[21]) +
                            "\",\"contact_subdistrict\":\""        + esc(url_params[22]) +
                            "\",\"contact_postcode\":\""           + esc(url_params[23]) +
                            "\",\"pin\":\""               + esc(url_params[24]) +
                            "\",\"VillageNo\":\""         + esc(url_params[30]) +
                            "\",\"Lane\":\""              + esc(url_params[31]) +
                            "\",\"contact_VillageNo\":\""          + esc(url_params[32]) +
                            "\",\"contact_Lane\":\""              + esc(url_params[33]) +
                            "\",\"title\":\""             + esc(url_params[34]) +
                            "\",\"provincename\":\""      + esc(url_params[35]) +
                            "\",\"contact_provincename\":\""      + esc(url_params[36]) +
                            "\",\"PhoneNumber\":\""       + esc(url_params[37]) +
                            "\",\"FaxNo\":\""      + esc(url_params[38]) +
                            "\",\"work_address1\":\""        + esc(url_params[39]) +
                            "\",\"work_address2\":\""        + esc(url_params[40]) +
                            "\",\"work_provincecode\":\""      + esc(url_params[41]) +
                            "\",\"work_district\":\""        + esc(url_params[42]) +
                            "\",\"work_subdistrict\":\""        + esc(url_params[43]) +
                            "\",\"work_postcode\":\""        + esc(url_params[44]) +
                            "\",\"work_VillageNo\":\""        + esc(url_params[45]) +
                            "\",\"work_Lane\":\""        + esc(url_params[46]) +
                            "\",\"work_provincename\":\""        + esc(url_params[47]) + "\"}";

                    // The same five-entry array as in the plain body. Here it is kept outside the
                    // encrypted text and sent next to it.
                    String documents = "[{\"index\":1,\"extension\":\"JPG\",\"filecontents\":\"" + esc(url_params[25].replace("\n", "")) +
                            "\"},{\"index\":2,\"extension\":\"JPG\",\"filecontents\":\""               + esc(url_params[26].replace("\n", "")) +
                            "\"},{\"index\":3,\"extension\":\"JPG\",\"filecontents\":\""               + esc(url_params[27].replace("\n", "")) +
                            "\"},{\"index\":4,\"extension\":\"JPG\",\"filecontents\":\""               + esc(url_params[28].replace("\n", "")) +
                            "\"},{\"index\":5,\"extension\":\"JPG\",\"filecontents\":\""               + esc(url_params[29].replace("\n", "")) + "\"}]";


                    Log.d("ROM-REGISTER", "submitting encrypted registration");
                    CryptoHelper appCrypto = new CryptoHelper();
                    // The final body is {"input": ciphertext, "documents": [...]}. Only the field
                    // object is encrypted, and the ciphertext goes between quotes without esc.
                    paramJSON = "{\"input\":\""+ appCrypto.encrypt(paramJSON) +"\",\"documents\":" + documents + "}";
                } else {
                    // Without encryption, the URL stays the same plain endpoint set before the
                    // check.
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.registerConfirmPath));
                }

                // Three certificates are read from assets into a certificate factory. The finally
                // block closes any opened stream even when parsing throws partway through.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream in = null;
                InputStream in2 = null;
                InputStream in3 = null;
                Certificate testCert;
                Certificate rootCert;
                Certificate interCert;

                try {
                    in = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(in);
                    in2 = new BufferedInputStream(getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(in2);

                    in3 = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    interCert = cf.generateCertificate(in3);

                    System.out.println("testCert=" + ((X509Certificate) testCert)
                            .getSubjectDN());
                } finally {
                    if (in != null) in.close();
                    if (in2 != null) in2.close();
                    if (in3 != null) in3.close();
                }

                // Loading with null creates an empty in-memory keystore. The three certificates
                // are added as trusted entries under fixed aliases.
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", interCert);

                String keyManFactoryType = "X509";
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManFactoryType);
                kmf.init(keyStore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                // The trust managers built from this keystore accept only chains anchored in the
                // three loaded certificates. The resulting context applies only when
                // AppConfig.useCustomSslContext is set.
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                // The two branches build the same POST. The only difference is that this one
                // installs sslHostnameVerifier in place of the connection's default verifier.
                if(AppConfig.verifyHostname) {
                    urlConnection = (HttpsURLConnection) url.openConnection();

                    if(AppConfig.useCustomSslContext) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    urlConnection.setHostnameVerifier(sslHostnameVerifier);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", mimeType);
                    urlConnection.setRequestProperty("Accept", mimeType);
                    // A bearer token from AppConfig authorizes the call. concat throws if the
                    // token is null, and the exception propagates out of the method.
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if(AppConfig.useCustomSslContext) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    // Headers and the socket factory must be set before connect. The body is
                    // written after it through the output stream.
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    // Newlines are stripped from the whole body, not just the images, and the text
                    // is encoded as UTF-8.
                    writer.write(paramJSON.replace("\n", ""));
                    writer.flush();
                    writer.close();

                    // Only HTTP 200 counts as a reply. Any other code logs the status message and
                    // returns null, which sends onPostExecute down its error path.
                    int responseCode = urlConnection.getResponseCode();
                    StringBuilder sb = new StringBuilder();

                    if (responseCode == HttpsURLConnection.HTTP_OK)
                    {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        // readLine drops line terminators, so each line is re-appended with a
                        // "\n". This keeps multi-line bodies parseable as JSON.
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        br.close();
                        return sb.toString();
                    }
                    else
                    {
                        Log.e("REGISTER-ERROR", urlConnection.getResponseMessage());
                        return null;
                    }

                }
                else {

                    // The same request as above, but the hostname check uses the connection's
                    // default verifier.
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", mimeType);
                    urlConnection.setRequestProperty("Accept", mimeType);
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
                    if(AppConfig.useCustomSslContext) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                    writer.write(paramJSON.replace("\n", ""));
                    writer.flush();
                    writer.close();

                    // Same handling as the other branch: only 200 returns the body, and any other
                    // code logs and returns null.
                    int responseCode = urlConnection.getResponseCode();
                    StringBuilder sb = new StringBuilder();

                    if (responseCode == HttpsURLConnection.HTTP_OK)
                    {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        br.close();
                        return sb.toString();
                    }
                    else
                    {
                        Log.e("REGISTER-ERROR", urlConnection.getResponseMessage());
                        return null;
                    }
                }

            } catch (MalformedURLException e) {

                // Each listed exception is only printed. Control then leaves the try and reaches
                // the final return null.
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
                // Runs after the returns inside the try as well, so the connection is released on
                // success, on a non-200 reply and on every caught exception.
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Reached only after one of the caught exceptions.
            return null;
        }

        /**
         * Runs on the UI thread. A null result, from a non-200 reply or an exception, redraws the
         * form, dismisses the dialog and shows a generic error.
         */
        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject rootObject;
                    // With encryption on, the reply is expected as {"output": ciphertext}. The
                    // decrypted text is parsed as the real response object.
                    if (AppConfig.encryptionEnabled) {
                        rootObject = new JSONObject(result);
                        String decryptData = rootObject.getString("output");

                        CryptoHelper appCrypto = new CryptoHelper();
                        String json = appCrypto.decrypt(decryptData);

                        rootObject = new JSONObject(json);
                    } else {
                        rootObject = new JSONObject(result);
                    }

                    String txt_result;
                    // "00" is the code kept when the status is success. On failure it is replaced
                    // by the server's response_code.
                    String result_code = "00";

                    if (rootObject.getString("status").equals("success")) {
                        txt_result = getString(R.string.register_success);
                    } else {
                        result_code = rootObject.getString("response_code");

                        // Response code BTWS137 ends the flow at once. The dialog is dismissed
                        // here, and the return skips the shared dismiss below.
                        if (result_code.equalsIgnoreCase("BTWS137")) {
                            progressDialog.dismiss();
                            showActionDialog(rootObject.getString("message"), ACTION_EXIT_APP);
                            return;
                        }

                        txt_result = getString(R.string.register_fails);
                    }

                    // "message" and "registerApp" must be present for both success and failure. A
                    // missing key throws JSONException and lands in the catch block instead of
                    // opening the result screen.
                    String message = rootObject.getString("message");

                    Intent intent_confirm = new Intent(RegisterConfirm.this, RegisterResult.class);
                    intent_confirm.putExtra("result", txt_result);
                    intent_confirm.putExtra("message", message);
                    intent_confirm.putExtra("regis_type", regisType);
                    intent_confirm.putExtra("register_app", rootObject.getString("registerApp"));

                    // NO_HISTORY keeps RegisterResult off the back stack once the user leaves it,
                    // and CLEAR_TOP clears activities above an existing instance. finish then
                    // closes this confirmation screen.
                    intent_confirm.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent_confirm);
                    finish();


                } catch (JSONException json_ex) {

                    json_ex.printStackTrace();

                    // A malformed reply returns to home for type "N" and exits the app for every
                    // other type. The exception message is shown as the dialog text.
                    if(regisType.equalsIgnoreCase("N"))
                    {
                        showActionDialog(json_ex.getMessage(), ACTION_BACK_TO_HOME);
                    }
                    else
                    {
                        showActionDialog(json_ex.getMessage(), ACTION_EXIT_APP);
                    }
                }

                // Dismisses the dialog after a success, a failure reply or a JSON error. The
                // BTWS137 path has already dismissed it and returned.
                progressDialog.dismiss();
            } else {
                // The form is redrawn before the dialog closes, so the user sees the current data
                // behind the error message.
                RegisterConfirm.refreshConfirmView(RegisterConfirm.this);
                progressDialog.dismiss();
                showErrorDialog(getString(R.string.some_problem));
            }
        }
    }
}
