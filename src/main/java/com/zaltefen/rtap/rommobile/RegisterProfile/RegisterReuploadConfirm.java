/*
 * Shows a read-only summary of an agent registration profile passed in through the launching
 * Intent and, on confirm, uploads it together with two document images. onCreate calls loadProfile
 * to read the ProfileRecord and its agent id, then bindViews fills the labels, formats the three
 * addresses through formatAddress and fills the front and back image views. The confirm button
 * either calls uploadRegistration directly or, when multi-agreement is enabled, first starts
 * MultiAgreement and uploads from onActivityResult on RESULT_OK. uploadRegistration builds the
 * encrypted JSON with buildUploadJson, whose agreement code depends on registerType as set by the
 * button handler, and passes it with both images to UploadTask behind a modal progress dialog.
 */
package com.zaltefen.rtap.rommobile.RegisterProfile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.MultiAgreement.MultiAgreement;
import com.zaltefen.rtap.rommobile.R;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import unnamed.Address;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CryptoHelper;
import unnamed.Detail;
import unnamed.ImageUtil;
import unnamed.ProfileRecord;
import unnamed.TextFormatter;
import unnamed.UploadTask;

public class RegisterReuploadConfirm
        extends MasterActivity {
    /**
     * Shared request code for the MultiAgreement round trip: it is sent as the "parent" extra,
     * used in startActivityForResult, and compared in onActivityResult.
     */
    public static int requestCode = 2;

    public TextFormatter fontHelper;

    public ProgressDialog progressDialog;

    public String agentId;

    public ProfileRecord profile;

    /**
     * Stays "I" unless the confirm handler runs with multi-agreement enabled, so without
     * multi-agreement buildUploadJson always takes its non-"N" branch.
     */
    public String registerType = "I";

    /**
     * Set by bindViews and read by uploadRegistration when a document has no new image, so
     * bindViews must run before any upload.
     */
    public ImageView frontImageView;
    public ImageView backImageView;

    /**
     * Reads the serialized profile under the "register_profile" extra; the launching Intent must
     * carry extras with that key. Both bindViews and buildUploadJson use profile and agentId, so
     * this has to run first.
     */
    public final void loadProfile() {
        profile = (ProfileRecord) getIntent().getExtras().getSerializable(
                "register_profile");
        agentId = profile.getAgentId();

    }

    /**
     * Note the parameter order: provinceName comes before provinceCode, and amphur (district)
     * before tumbon (sub-district). Parts are added in the order detail, village, lane, road,
     * sub-district, district, province, postcode. Each part is added only when its trimmed text is
     * non-empty, but the untrimmed value is what gets appended. Every argument must be non-null
     * because each is trimmed. Example: detail "12", province "X", postcode "10100", others blank
     * gives "12 จ.X  10100".
     */
    public final String formatAddress(String detailAddress, String houseNo, String alley, String road,
                                      String provinceName, String provinceCode, String amphur, String tumbon,
                                      String postcode) {
        String addressText = "";

        if (!detailAddress.trim().equals("")) {
            addressText += detailAddress + " ";
        }
        if (!houseNo.trim().equals("")) {
            addressText += "หมู่ที่ " + houseNo + " ";
        }
        if (!alley.trim().equals("")) {
            addressText += "ตรอก/ซอย" + alley + " ";
        }
        if (!road.trim().equals("")) {
            addressText += "ถนน" + road + " ";
        }
        if (!tumbon.trim().equals("")) {
            // Only an exact, case-sensitive "BKK" province code switches both the sub-district and
            // the district prefixes to their alternate forms. Any other code uses the abbreviated
            // prefixes.
            if (provinceCode.equals("BKK")) {
                addressText += "แขวง" + tumbon + " ";
            } else {
                addressText += "ต." + tumbon + " ";
            }
        }
        if (!amphur.trim().equals("")) {
            if (provinceCode.equals("BKK")) {
                addressText += "เขต" + amphur + " ";
            } else {
                addressText += "อ." + amphur + " ";
            }
        }
        if (!provinceName.trim().equals("")) {
            addressText += "จ." + provinceName + " ";
        }
        if (!postcode.trim().equals("")) {
            // The province part already ends with a space, so a postcode that follows it gets two
            // spaces before it. When the postcode is blank, the result keeps a trailing space.
            addressText += " " + postcode;
        }

        return addressText;
    }

    // Escapes a value for use inside a JSON string literal, as RegisterConfirm does.
    private static String esc(String value) {
        // JSONObject.quote returns the escaped text wrapped in double quotes, and substring drops
        // those two quotes. Example: a"b becomes "a\"b" and then a\"b. String.valueOf turns a null
        // value into the text null.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    public final String buildUploadJson() {
        String jsonData = "";

        String agreement_code = "";

        // Chooses the agreement_code JSON array. With registerType "N" it holds the code-7 item's
        // code. Otherwise it holds the code-3 item's code only when that item's status is "N", and
        // in every other case it is []. The result is inserted as raw JSON, not through esc.
        if (registerType.equalsIgnoreCase("N")) {
            agreement_code = "[\"" + AppConfig.agreementCode7Item.getCode() + "\"]";
        } else {
            if (AppConfig.agreementCode3Item.getStatus().equalsIgnoreCase("N")) {
                agreement_code = "[\"" + AppConfig.agreementCode3Item.getCode() + "\"]";
            } else {
                agreement_code = "[]";
            }

        }
        // With no profile, the method returns the empty string without encrypting it.
        if (profile != null) {
            String fname = profile.getDetail().getFirstNameTh();
            String lname = profile.getDetail().getLastNameTh();
            String idCardNumber = profile.getDetail().getIdCardNo();
            String mobileNumber = AppConfig.mobileNumber;
            String mobileRegister = profile.getDetail().getMobileNo();
            String deviceId = AppConfig.deviceId;
            String parentId = AppConfig.agentId;
            String agentId = this.agentId;
            String agentStatus = profile.getAgentStatus();

            Detail agent = profile.getDetail();

            String completeFlag = agent.getCompleteFlag();
            String title = agent.getTitle();

            String firstNameEn = agent.getFirstNameEn();
            String lastNameEn = agent.getLastNameEn();

            String birthDate = agent.getBirthdate();
            String email = agent.getEmail();

            // The occupation field of the JSON is filled from the occupation's name.
            String occupationCode = agent.getOccupation().getName();

            String agentPhone = profile.detail.getContactNumber();
            String agentFax = profile.detail.getFaxNumber();

            // Contact address feeds "contract_address", work address feeds "work_address", and
            // official address feeds "official_address". Each is read field by field below, so
            // none of the three may be null.
            Address mailingAddress = profile.getContactAddress();
            Address workAddress = profile.getWorkAddress();
            Address idCardAddress = profile.getOfficialAddress();

            String idCardAddrComplete = profile.getAddressCompleteFlag();

            // Field mapping for each address object: address1 is the detail line, villageNo the
            // village number, lane the alley, address2 the road, and subdistrict and district the
            // tumbon and amphur.
            String idCardDetail = idCardAddress.getAddress1();
            String idCardHouseNo = idCardAddress.getVillageNo();
            String idCardAlley = idCardAddress.getLane();
            String idCardRoad = idCardAddress.getAddress2();
            String idCardTumbon = idCardAddress.getSubDistrict();
            String idCardAmphur = idCardAddress.getDistrict();
            String idCardProvinceCode = idCardAddress.getProvinceCode();
            String idCardPostcode = idCardAddress.getPostcode();

            String idCardProvinceName = idCardAddress.getProvinceName();
            String idCardRegionCode = idCardAddress.getRegionCode();

            String contractDetail = mailingAddress.getAddress1();
            String contractHouseNo = mailingAddress.getVillageNo();
            String contractAlley = mailingAddress.getLane();
            String contractRoad = mailingAddress.getAddress2();
            String contractTumbon = mailingAddress.getSubDistrict();
            String contractAmphur = mailingAddress.getDistrict();
            String contractProvinceCode = mailingAddress.getProvinceCode();
            String contractPostcode = mailingAddress.getPostcode();
            String contractProvinceName = mailingAddress.getProvinceName();

            String contractRegionCode = mailingAddress.getRegionCode();

            String workingDetail = workAddress.getAddress1();
            String workingHouseNo = workAddress.getVillageNo();
            String workingAlley = workAddress.getLane();
            String workingRoad = workAddress.getAddress2();
            String workingTumbon = workAddress.getSubDistrict();
            String workingAmphur = workAddress.getDistrict();
            String workingProvinceCode = workAddress.getProvinceCode();
            String workingPostcode = workAddress.getPostcode();

            String workingProvinceName = workAddress.getProvinceName();
            String workingRegionCode = workAddress.getRegionCode();

            // The JSON is assembled by string concatenation. Every string value goes through esc,
            // and hyphens are removed from both mobile numbers, the ID card number, and the phone
            // and fax numbers before escaping. The top level holds the request fields, plus a
            // register_profile object and a register_address object that nests the three address
            // objects; the braces closing those nested objects must stay balanced.
            jsonData =
                    ("{\"mobile_no\":\"" + esc(mobileNumber.replace("-", "")) + "\"," +

                            "\"register_mobile\":\"" + esc(mobileRegister.replace("-", "")) + "\"," +

                            "\"agreement_code\":" + agreement_code + "," +

                            "\"device_id\":\"" + esc(deviceId) + "\"," +

                            "\"up_agent_id\":\"" + esc(parentId) + "\"," +

                            "\"agent_id\":\"" + esc(agentId) + "\"," +

                            "\"register_idcard\":\"" + esc(idCardNumber.replace("-", "")) + "\"," +

                            "\"agent_status\":\"" + esc(agentStatus) + "\","

                    ) + "\"register_profile\":{" +

                            "\"completeflag\":\"" + esc(completeFlag) + "\"," +

                            "\"title\":\"" + esc(title) + "\"," +
                            "\"firstname_th\":\"" + esc(fname) + "\"," +
                            "\"lastname_th\":\"" + esc(lname) + "\"," +
                            "\"firstname_en\":\"" + esc(firstNameEn) + "\"," +
                            "\"lastname_en\":\"" + esc(lastNameEn) + "\"," +

                            "\"birthdate\":\"" + esc(birthDate) + "\"," +
                            "\"occupation\":\"" + esc(occupationCode) + "\"," +
                            "\"agent_phone\":\"" + esc(agentPhone.replace("-", "")) + "\"," +
                            "\"agent_fax\":\"" + esc(agentFax.replace("-", "")) + "\"," +
                            "\"email\":\"" + esc(email) + "\"" +
                            "}," +

                            "\"register_address\":{" +
                            "\"completeflag\":\"" + esc(idCardAddrComplete) + "\"," +

                            "\"official_address\":{" +
                            "\"address1\":\"" + esc(idCardDetail) + "\"," +
                            "\"villageNo\":\"" + esc(idCardHouseNo) + "\"," +
                            "\"lane\":\"" + esc(idCardAlley) + "\"," +
                            "\"address2\":\"" + esc(idCardRoad) + "\"," +

                            "\"subdistrict\":\"" + esc(idCardTumbon) + "\"," +
                            "\"district\":\"" + esc(idCardAmphur) + "\"," +
                            "\"provincecode\":\"" + esc(idCardProvinceCode) + "\"," +
                            "\"postcode\":\"" + esc(idCardPostcode) + "\"," +
                            "\"provincename\":\"" + esc(idCardProvinceName) + "\"," +

                            "\"regioncode\":\"" + esc(idCardRegionCode) + "\"" +
                            "}," +

                            "\"contract_address\":{" +
                            "\"address1\":\"" + esc(contractDetail) + "\"," +
                            "\"villageNo\":\"" + esc(contractHouseNo) + "\"," +
                            "\"lane\":\"" + esc(contractAlley) + "\"," +
                            "\"address2\":\"" + esc(contractRoad) + "\"," +
                            "\"subdistrict\":\"" + esc(contractTumbon) + "\"," +

                            "\"district\":\"" + esc(contractAmphur) + "\"," +
                            "\"provincecode\":\"" + esc(contractProvinceCode) + "\"," +
                            "\"postcode\":\"" + esc(contractPostcode) + "\"," +
                            "\"provincename\":\"" + esc(contractProvinceName) + "\"," +
                            "\"regioncode\":\"" + esc(contractRegionCode) + "\"" +
                            "}," +

                            "\"work_address\":{" +
                            "\"address1\":\"" + esc(workingDetail) + "\"," +
                            "\"villageNo\":\"" + esc(workingHouseNo) + "\"," +
                            "\"lane\":\"" + esc(workingAlley) + "\"," +
                            "\"address2\":\"" + esc(workingRoad) + "\"," +
                            "\"subdistrict\":\"" + esc(workingTumbon) + "\"," +

                            "\"district\":\"" + esc(workingAmphur) + "\"," +
                            "\"provincecode\":\"" + esc(workingProvinceCode) + "\"," +
                            "\"postcode\":\"" + esc(workingPostcode) + "\"," +
                            "\"provincename\":\"" + esc(workingProvinceName) + "\"," +
                            "\"regioncode\":\"" + esc(workingRegionCode) + "\"" +
                            "}" + "}}";

            // The returned string is the encrypted form of the JSON, and that ciphertext is what
            // UploadTask receives as its second argument.
            CryptoHelper aesCrypto = new CryptoHelper();
            jsonData = aesCrypto.encrypt(jsonData);
            Log.d("ROM-REUPLOAD",jsonData);

        }
        return jsonData;
    }

    /**
     * Needs the content view from onCreate and a loaded profile. Besides filling the views, it
     * writes back into profile.documents for "G" images and stores the two image views that
     * uploadRegistration reads later.
     */
    public final void bindViews() {
        fontHelper = new TextFormatter(this);

        TextView tvLabelNameTh = (TextView) findViewById(R.id.tv_label_name_th);
        TextView tvLabelNameEn = (TextView) findViewById(R.id.tv_label_name_en);
        TextView tvLabelIdcardNumber = (TextView) findViewById(R.id.tv_label_idcard_number);
        TextView tvLabelBirthDate = (TextView) findViewById(R.id.tv_label_birthdate);
        TextView tvLabelOccupation = (TextView) findViewById(R.id.tv_label_occupation);
        TextView tvLabelEmail = (TextView) findViewById(R.id.tv_label_email);

        TextView tvLabelAddress = (TextView) findViewById(R.id.tv_label_address);
        TextView tvLabelContactAddress = (TextView) findViewById(R.id.tv_label_contact_address);

        TextView tvLabelApplyPicture = (TextView) findViewById(R.id.tv_label_apply_picture);
        TextView tvLabelIdcardPicture = (TextView) findViewById(R.id.tv_label_idcard_picture);
        TextView tvLabelUssd2 = (TextView) findViewById(R.id.tv_label_ussd2);
        TextView tvLabelUssd = (TextView) findViewById(R.id.tv_label_ussd);

        // the USSD labels are hidden
        tvLabelUssd2.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));
        tvLabelUssd.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));
        tvLabelUssd2.setVisibility(View.GONE);
        tvLabelUssd.setVisibility(View.GONE);

        tvLabelNameTh.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        tvLabelNameEn.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        tvLabelIdcardNumber.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        tvLabelBirthDate.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        tvLabelOccupation.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        tvLabelEmail.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        tvLabelAddress.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        tvLabelContactAddress.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        tvLabelApplyPicture.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        tvLabelIdcardPicture.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));

        // The display uses getTitleTh, while buildUploadJson sends getTitle.
        Detail agentDetail = profile.getDetail();

        TextView tvNameTh = (TextView) findViewById(R.id.tv_name_th);
        tvNameTh.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));
        tvNameTh.setText(agentDetail.getTitleTh() + " " + agentDetail.getFirstNameTh() + " " +
                agentDetail.getLastNameTh());

        TextView tvNameEn = (TextView) findViewById(R.id.tv_name_en);
        tvNameEn.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));
        tvNameEn.setText(agentDetail.getFirstNameEn() + " " + agentDetail.getLastNameEn());

        TextView tvIdcardNumber = (TextView) findViewById(R.id.tv_idcard_number);
        tvIdcardNumber.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));
        tvIdcardNumber.setText(agentDetail.getIdCardNo());

        TextView tvOccupation = (TextView) findViewById(R.id.tv_occupation);
        tvOccupation.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));
        tvOccupation.setText(agentDetail.getOccupation().getName());

        TextView tvBirthDate = (TextView) findViewById(R.id.tv_birthdate);
        tvBirthDate.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));
        tvBirthDate.setText(agentDetail.getBirthdate());

        TextView tvEmail = (TextView) findViewById(R.id.tv_email);
        tvEmail.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));
        // When the email is null, the view keeps whatever text the layout gives it.
        if (agentDetail.getEmail() != null) {
            tvEmail.setText(agentDetail.getEmail());
        }

        Address idCardAddress = profile.getOfficialAddress();
        Address contractAddress = profile.getContactAddress();
        Address workingAddress = profile.getWorkAddress();

        TextView tvAddress = (TextView) findViewById(R.id.tv_address);
        tvAddress.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX));
        // Arguments follow formatAddress's order: province name before province code, district for
        // amphur and sub-district for tumbon. The same order is repeated for the contact and work
        // addresses below.
        tvAddress.setText(formatAddress(idCardAddress.getAddress1(), idCardAddress.getVillageNo(),
                idCardAddress.getLane(), idCardAddress.getAddress2(), idCardAddress.getProvinceName(),
                idCardAddress.getProvinceCode(), idCardAddress.getDistrict(), idCardAddress.getSubDistrict(),
                idCardAddress.getPostcode()));

        TextView tvContactAddress = (TextView) findViewById(R.id.tv_contact_address);
        tvContactAddress.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvContactAddress.setText(formatAddress(contractAddress.getAddress1(), contractAddress.getVillageNo(),
                contractAddress.getLane(), contractAddress.getAddress2(), contractAddress.getProvinceName(),
                contractAddress.getProvinceCode(), contractAddress.getDistrict(), contractAddress.getSubDistrict(),
                contractAddress.getPostcode()));

        TextView tvLabelcontactTel = (TextView) findViewById(R.id.tv_label_contact_number);
        tvLabelcontactTel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvContactTel = (TextView) findViewById(R.id.tv_contact_number);
        tvContactTel.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // Hyphens are stripped here just as in the upload JSON. The contact number and fax number
        // must be non-null.
        tvContactTel.setText(agentDetail.getContactNumber().replace("-", ""));

        TextView tvLabelFaxNumber = (TextView) findViewById(R.id.tv_label_fax_number);
        tvLabelFaxNumber.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvFaxNumber = (TextView) findViewById(R.id.tv_fax_number);
        tvFaxNumber.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        tvFaxNumber.setText(agentDetail.getFaxNumber().replace("-", ""));

        TextView tvLabelWorkAddress = (TextView) findViewById(R.id.tv_label_work_address);
        tvLabelWorkAddress.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvWorkAddress = (TextView) findViewById(R.id.tv_work_address);
        tvWorkAddress.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));

        tvWorkAddress.setText(formatAddress(workingAddress.getAddress1(), workingAddress.getVillageNo(),
                workingAddress.getLane(), workingAddress.getAddress2(), workingAddress.getProvinceName(),
                workingAddress.getProvinceCode(), workingAddress.getDistrict(), workingAddress.getSubDistrict(),
                workingAddress.getPostcode()));

        Bitmap[] bm = new Bitmap[5];
        ImageView iv = (ImageView) findViewById(R.id.img_apply_front);

        // Front document: a non-empty newImage is either the marker "G", which takes the image
        // from AppConfig.savedImageBase64, or base64 image data itself. Newlines are removed
        // before decoding. With an empty newImage, the stored fileUrl is loaded instead, unless
        // the extension is pdf or the URL is null or empty, in which case the view is left unset.
        if (!profile.getDocuments()[0].getNewImage().
                equalsIgnoreCase("")) {
            if (profile.getDocuments()[0].getNewImage().equalsIgnoreCase("G")) {
                bm[0] =
                        ImageUtil.decodeBase64(AppConfig.savedImageBase64.replace("\n", ""));
                // The marker is replaced with the actual base64 string so that uploadRegistration,
                // which reads getNewImage, sends image data rather than "G".
                profile.documents[0].setNewImage(AppConfig.savedImageBase64);
            } else {
                bm[0] = ImageUtil.decodeBase64(
                        profile.getDocuments()[0].getNewImage().replace("\n", ""));
            }

            iv.setImageBitmap(bm[0]);
        } else {
            if (!profile.getDocuments()[0].getExtension().equalsIgnoreCase("pdf")) {
                if (profile.getDocuments()[0].getFileUrl() != null && !profile.getDocuments()[0].getFileUrl().isEmpty()) {
                    // Picasso loads asynchronously, so the bitmap reaches the view only after the
                    // download finishes. uploadRegistration reads this view's drawable when
                    // newImage is empty.
                    Picasso.with(this).
                            load(profile.getDocuments()[0].getFileUrl()).into(iv);
                }
            }
        }
        frontImageView = iv;

        iv = (ImageView) findViewById(R.id.img_apply_back);

        // The back document follows the same rules as the front, except that the "G" marker takes
        // its data from AppConfig.attachmentImage.
        if (!profile.getDocuments()[1].getNewImage().
                equalsIgnoreCase("")) {
            if (profile.getDocuments()[1].getNewImage().equalsIgnoreCase("G")) {
                bm[1] = ImageUtil.decodeBase64(AppConfig.attachmentImage.replace("\n", ""));
                // As with the front, this write-back makes the upload carry base64 data instead of
                // the marker.
                profile.documents[1].setNewImage(AppConfig.attachmentImage);
            } else {
                bm[1] = ImageUtil.decodeBase64(
                        profile.getDocuments()[1].getNewImage().replace("\n", ""));
            }

            iv.setImageBitmap(bm[1]);
        } else {
            if (!profile.getDocuments()[1].getExtension().equalsIgnoreCase("pdf")) {
                if (profile.getDocuments()[1].getFileUrl() != null && !profile.getDocuments()[1].getFileUrl().isEmpty()) {
                    Picasso.with(this).
                            load(profile.getDocuments()[1].getFileUrl()).
                            into(iv);
                }
            }
        }
        backImageView = iv;

        Button registerButton = (Button) findViewById(R.id.btn_confirm);
        registerButton.setText(R.string.button_confirm);
        registerButton.setTypeface(fontHelper.loadTypeface(R.string.
                DBHelvethaicaMonX_Med));
        //upload register
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With multi-agreement enabled, the upload waits for MultiAgreement to return
                // RESULT_OK. Otherwise it starts immediately.
                if (AppConfig.multiAgreementEnabled) {
                    Intent intent = new Intent(RegisterReuploadConfirm.this,
                            MultiAgreement.class);
                    intent.putExtra("parent", requestCode);
                    // "I" when the profile's agent id matches AppConfig.agentId, ignoring case,
                    // and "N" otherwise. The value is both sent to MultiAgreement and later read
                    // by buildUploadJson to choose the agreement code.
                    if (agentId.equalsIgnoreCase(AppConfig.agentId)) {
                        registerType = "I";
                    } else {
                        registerType = "N";
                    }
                    intent.putExtra("regis_type", registerType);
                    startActivityForResult(intent, requestCode);
                } else {
                    uploadRegistration();
                }
            }
        });
    }

    /*
     * uploading register profile via JSON+Image
     */
    public final void uploadRegistration() {
        // The JSON is built before the images, and it is already encrypted at this point.
        String uploadJsonString = buildUploadJson();

        // For "G" documents these already hold the base64 that bindViews wrote back.
        String s1 = profile.getDocuments()[0].getNewImage();
        String s2 = profile.getDocuments()[1].getNewImage();

        // When no new image was chosen, the bitmap currently shown in the view, for example one
        // Picasso downloaded, is re-encoded to base64. If the view has no drawable, the empty
        // string is sent. The cast requires the drawable to be a BitmapDrawable.
        if (s1.equalsIgnoreCase("") && frontImageView.getDrawable() != null) {
            Bitmap bm1 = ((BitmapDrawable) frontImageView.getDrawable()).getBitmap();
            s1 = ImageUtil.toBase64(bm1);
        }
        if (s2.equalsIgnoreCase("") && backImageView.getDrawable() != null) {
            Bitmap bm2 = ((BitmapDrawable) backImageView.getDrawable()).getBitmap();
            s2 = ImageUtil.toBase64(bm2);
        }

        //call upload task
        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
        // The dialog cannot be dismissed by touch or the back key, which keeps the user on this
        // screen while UploadTask, which receives the dialog, runs.
        progressDialog.setMessage(
                "กรุณารอสักครู่ระบบกำลังทำรายการ");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // UploadTask's arguments are positional: endpoint path, encrypted JSON, front image, then
        // back image.
        new UploadTask(this, progressDialog).execute(
                AppConstants.updateRegisterProfilePath, uploadJsonString, s1, s2);

    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The parameter shadows the static field, so the field is qualified with the class name.
        if (requestCode == RegisterReuploadConfirm.requestCode) {
            // Any result other than RESULT_OK leaves the user on this screen with nothing
            // uploaded.
            if (resultCode == Activity.RESULT_OK) {
                data.getStringExtra("parent");
                //call upload
                uploadRegistration();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up its views, and loadProfile must run
        // before bindViews reads profile.
        setContentView(R.layout.activity_register_reupload_confirm);
        setActionBarTitle(R.string.edit_register_info);

        loadProfile();

        initActionBar();

        bindViews();
    }
}
