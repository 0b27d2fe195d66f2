/*
 * Looks up a mobile registration that was sent back for correction and hands the result to the
 * correction screens. Pressing OK checks the entered number, shows a progress dialog and starts
 * ReuploadTask, which posts an encrypted JSON request over HTTPS, optionally trusting only
 * certificates bundled in the app's assets. The reply comes back on the main thread to
 * parseRegisterResult, which decrypts it, builds a ProfileRecord and picks a dialog. The class
 * shares state with the rest of the app through static AppConfig fields: it reads mobileNumber,
 * deviceId, agentId, accessToken and useCertificatePinning, and writes currentProfile,
 * reuploadFlag, resultCount and agreementMissing.
 */
package com.zaltefen.rtap.rommobile.RegisterProfile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.net.ProtocolException;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Address;
import unnamed.Detail;
import unnamed.Occupation;
import unnamed.CryptoHelper;
import unnamed.ItemModel;
import unnamed.TextFormatter;
import unnamed.ProfileRecord;
import unnamed.PhoneFormatWatcher;
import unnamed.AppConfig;
import unnamed.AttachmentItem;
import unnamed.Stats;
import unnamed.AppConstants;
import unnamed.ContactNumberWatcher;
import unnamed.InputValidator;

public class PrecheckReuploadProfile extends MasterActivity implements View.OnClickListener{

    /**
     * Created in onClick just before the task starts and dismissed in onPostExecute, so it must be
     * assigned before execute() is called.
     */
    public ProgressDialog progressDialog;
    /**
     * Each row pairs a Thai title with the English title code the server sends; row 0 is the
     * fallback when parseRegisterResult finds no matching code.
     */
    public final String[][] titles = {{"นาย","MR"},{"นาง","MRS"},{"นางสาว","MIS"}};
    /**
     * phoneEdit is read again by the background task and by parseRegisterResult, with dashes
     * stripped, so the number sent and the number stored come from the same field.
     */
    public EditText phoneEdit,idCardEdit;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_precheck_reupload_profile);
        // Clears any profile from an earlier lookup, so the reject dialog can only forward a
        // profile parsed on this screen.
        AppConfig.currentProfile = null;
        AppConfig.reuploadFlag = "N";
        setActionBarTitle(R.string.edit_register_info);
        initActionBar();
        initViews();
    }


    public final void initViews() {
        fonts = new TextFormatter(this);
        TextView tv_label_please_enter_number = (TextView) findViewById(R.id.tv_label_please_enter_number);
        tv_label_please_enter_number.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        TextView tv_label_phone_number = (TextView) findViewById(R.id.tv_label_phone_number);
        tv_label_phone_number.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        TextView tv_label_idcard = (TextView) findViewById(R.id.tv_label_idcard);
        tv_label_idcard.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        // The ID card label and its field are hidden here, but the field below is still wired up,
        // so showing it again needs only a visibility change.
        tv_label_idcard.setVisibility(View.GONE);

        phoneEdit = (EditText) findViewById(R.id.edt_phone_number);
        phoneEdit.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        ContactNumberWatcher addWatcher = new ContactNumberWatcher(phoneEdit);
        phoneEdit.addTextChangedListener(addWatcher);
        // The warning appears every time the phone field gains focus, not only the first time.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    showMessageDialog(getString(R.string.valide_id_card_warning));
                }
            }
        });



        TextView tv_remark= (TextView) findViewById(R.id.tv_remark);
        tv_remark.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        TextView tvValidIDCardWarning = (TextView) findViewById(R.id.tvValidIDCardWarning);
        tvValidIDCardWarning.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));
        // Shows the same warning text as the focus dialog, prefixed with a dash so it reads as a
        // bullet line.
        tvValidIDCardWarning.setText("- "+getString(R.string.valide_id_card_warning));

        idCardEdit = (EditText) findViewById(R.id.edt_idcard);
        idCardEdit.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        PhoneFormatWatcher idcardWatcher = new PhoneFormatWatcher(idCardEdit);
        idCardEdit.addTextChangedListener(idcardWatcher);
        idCardEdit.setVisibility(View.GONE);


        Button btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnOK.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ok){
            // The text is passed through InputValidator.cleanNumber before counting, and anything
            // shorter than 10 characters never reaches the network.
            if (InputValidator.cleanNumber(phoneEdit.getText().toString()).length()>=10){
                        // The dialog must exist before execute(), because onPostExecute dismisses
                        // it unconditionally.
                        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
                        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
                        progressDialog.show();
                        new ReuploadTask().execute();
            }else {
                showErrorDialog(getString(R.string.phone_number_invalid));
            }
        }
    }

    /**
     * Runs the lookup request off the main thread and yields the raw reply body, or null when the
     * request fails, the server answers with anything other than HTTP 200, or an exception is
     * caught.
     */
    public class ReuploadTask extends AsyncTask<Void,Void,String>{


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(Void... args) {
            String json = "",path = AppConstants.encryptedBaseUrl+AppConstants.registerProfilePath;
            // The request is assembled as a plain string from AppConfig values and the entered
            // number without dashes, then logged before encryption.
            String info = "{\"mobile_no\":\""+ AppConfig.mobileNumber+"\"" +
                         ",\"register_mobile\":\""+phoneEdit.getText().toString().replace("-", "")+"\"" +
                         ",\"Application_name\":\""+ AppConstants.mobileAppName+"\"" +
                         ",\"device_id\":\""+ AppConfig.deviceId+"\"" +
                         ",\"up_agent_id\":\""+ AppConfig.agentId+"\"}";
            Log.d("ROM-REUPLOAD",info);
            // Only the inner JSON is encrypted; the server receives it as the single "input" field
            // of the outer object built below.
            info = new CryptoHelper().encrypt(info);
            try {
                URL url = new URL(path);
                json = "{\"input\":\""+info+"\"}";

                // Load CAs from an InputStream
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Three certificates are read from the app's assets, and the finally block closes
                // whichever streams were opened even if parsing one of them throws.
                InputStream caInput = null, RootCAInput=null, caInput2=null;
                Certificate testCA = null;
                Certificate caRoot = null, interCA = null;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCA = cf.generateCertificate(caInput);
                    RootCAInput = new BufferedInputStream(getAssets().open("root.cer"));
                    caRoot = cf.generateCertificate(RootCAInput);
                    caInput2 = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    interCA = cf.generateCertificate(caInput2);
                    System.out.println("testCert=" + ((X509Certificate) testCA).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (RootCAInput != null) RootCAInput.close();
                    if (caInput2 != null) caInput2.close();
                }


                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory store; a KeyStore must be loaded
                // before setCertificateEntry can be called on it.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCA);
                keyStore.setCertificateEntry("rootCert", caRoot);
                // The aliases only need to be distinct within this store; all three entries become
                // trust anchors for the TrustManagerFactory below.
                keyStore.setCertificateEntry("intermediateCert", interCA);

                // Create KeyManagers from the same KeyStore
                KeyManagerFactory kmfClient = KeyManagerFactory.getInstance("X509");

                kmfClient.init(keyStore, null);
                KeyManager[] km = kmfClient.getKeyManagers();


                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // Initialised with the store built above, so the resulting trust managers accept
                // only chains that lead to one of the three bundled certificates.
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // The context is always built, but it only takes effect when useCertificatePinning
                // is set below; otherwise the connection keeps the platform's default trust.
                context.init(km, tmf.getTrustManagers(), null);


                // The cast requires the URL to use https, because openConnection on an http URL
                // returns a connection that is not an HttpsURLConnection.
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // AppConfig.accessToken must not be null here; an empty token means the request
                // goes out without an Authorization header.
                if (!AppConfig.accessToken.equals("")) {
                    connection.setRequestProperty("Authorization", "Bearer " + AppConfig.accessToken);
                }
                // Tell the URLConnection to use a SocketFactory from our SSLContext
                if (AppConfig.useCertificatePinning)
                    connection.setSSLSocketFactory(context.getSocketFactory());
                // The socket factory has to be set before connect(), because HttpsURLConnection
                // rejects changes to it once the connection is open.
                connection.connect();

                OutputStream out = connection.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                // Newlines are removed before the body is written as UTF-8, so the encrypted text
                // travels as a single line.
                writer.write(json.replace("\n", ""));
                writer.flush();
                writer.close();

                StringBuilder builder = new StringBuilder();
                // Only an HTTP 200 reply is read; each line is re-joined with a trailing "\n",
                // which the JSON parser later ignores as whitespace.
                if(connection.getResponseCode()==HttpURLConnection.HTTP_OK) {
                    InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(streamReader);
                    try {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line + "\n");
                        }
                    } finally {
                        reader.close();
                        connection.disconnect();
                    }

                    return builder.toString();
                }
                else {
                    // Any non-200 reply is logged, the connection is closed, and null is returned,
                    // which onPostExecute handles the same way as a thrown exception.
                    Log.e("ROM-ResponseMessage",connection.getResponseMessage());
                    connection.disconnect();
                    return null;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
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

            // Reached only when one of the exceptions above was caught and printed.
            return null;
        }

        /**
         * Runs on the main thread, so the dialog calls inside parseRegisterResult are made on the
         * UI thread.
         */
        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            if (s!=null){
                parseRegisterResult(s);
            }else {
                // A null body comes from a failed request, a non-200 reply or a caught exception,
                // and each of these ends in the same error dialog.
                showErrorDialog(s);
            }
        }
    }

    /**
     * Decrypts the "output" field of the reply, builds a ProfileRecord from it, stores the record
     * in AppConfig.currentProfile and chooses a dialog. A JSONException is printed and null is
     * returned, and in that case currentProfile keeps the value it had before and no dialog is
     * shown.
     */
    public final ProfileRecord parseRegisterResult(String strjson) {

        JSONObject jobj = null;
        ProfileRecord record = null;

        // Reset on every reply, including ones that later fail to parse.
        AppConfig.resultCount = 0;
        try {
            jobj = new JSONObject(strjson);
            CryptoHelper crypto = new CryptoHelper();
            String output = jobj.getString("output");
            output = crypto.decrypt(output);
            // Incremented once the output has been decrypted, even if the reply then fails to
            // parse.
            Stats.count++;
            Log.d("ROM-REUPLOAD","lookup result received");
            // Cleared before parsing; a reply whose status is not "success" leaves it false.
            AppConfig.agreementMissing = false;


            jobj = new JSONObject(output);
            // All seven of these keys must be present even for a non-success reply, because
            // getString throws when a key is missing.
            String status = jobj.getString("status");
            String message = jobj.getString("message");
            String response_code = jobj.getString("response_code");
            String response_message = jobj.getString("response_message");
            String doc_status = jobj.getString("doc_status");
            String doc_message = jobj.getString("doc_message");
            String agent_status = jobj.getString("agent_status");

            if (status.equals("success")){
                String transactionID = jobj.getString("transactionid");
                String idCard = jobj.getString("register_idcard");
                // agent_id is held in agentId and is separate from register_idcard held in idCard.
                // Both go into the record below.
                String agentId = jobj.getString("agent_id");

                JSONObject jsonProfile = jobj.getJSONObject("register_profile");
                String firstnameTH = jsonProfile.getString("firstname_th");
                String lastnameTH = jsonProfile.getString("lastname_th");
                String firstnameEN = jsonProfile.getString("firstname_en");
                String lastnameEN = jsonProfile.getString("lastname_en");
                String dob = jsonProfile.getString("birthdate");
                String occupation = jsonProfile.getString("occupation");
                String email = jsonProfile.getString("email");

                String jTitle = jsonProfile.getString("title");
                String jPhone = jsonProfile.getString("agent_phone");
                String jFax = jsonProfile.getString("agent_fax");

                JSONArray jsonAgreement =jobj.getJSONArray("agreement");
                // agreement6Accepted is set by agreement code "6" and agreement7Accepted by code
                // "7". Only "Y" counts as accepted, in either case.
                boolean agreement6Accepted=false,agreement7Accepted=false;
                for (int k = 0;k<jsonAgreement.length();k++) {
                    JSONObject object = jsonAgreement.getJSONObject(k);
                    switch (object.getString("code")) {
                        case "3":
                            // read but not used
                            object.getString("mobile_accept").equalsIgnoreCase("Y");
                            break;
                        case "6":
                            if (object.getString("mobile_accept").equalsIgnoreCase("Y")) {
                                agreement6Accepted = true;
                            }
                            break;
                        case "7":
                            if (object.getString("mobile_accept").equalsIgnoreCase("Y")) {
                                agreement7Accepted = true;
                            }
                            break;
                    }
                }
                // Compared without regard to case: a stored agentId of "a12" and a reply agent_id
                // of "A12" count as the same agent, so agreement 7 decides; any other agent_id
                // makes agreement 6 decide.
                if (AppConfig.agentId.equalsIgnoreCase(agentId)){
                    if (agreement7Accepted){
                        AppConfig.agreementMissing = false;
                    }else {
                        AppConfig.agreementMissing = true;
                    }
                }else {
                    if (agreement6Accepted){
                        AppConfig.agreementMissing = false;
                    }else {
                        AppConfig.agreementMissing = true;
                    }
                }


                String completeflag= jsonProfile.getString("completeflag");
                JSONArray rejectArray = jsonProfile.getJSONArray("rejectmsg");
                // An empty rejectmsg array gives a zero-length array rather than null.
                AttachmentItem[] rejectMsg = new AttachmentItem[rejectArray.length()];
                for (int i=0;i<rejectMsg.length;i++){
                    JSONObject attach = rejectArray.getJSONObject(i);
                    rejectMsg[i] = new AttachmentItem(attach.getString("code"),attach.getString("message"));
                }
                // Thai title for the English title code, first entry by default
                String thaiTitle = titles[0][0];
                int z= 0;
                // The loop never breaks, so the last matching row wins. For example, "mrs" matches
                // "MRS" without regard to case and picks row 1, while an unknown code such as "DR"
                // keeps the row 0 title.
                while (z<titles.length){
                    if (jTitle.equalsIgnoreCase(titles[z][1])){
                        thaiTitle = titles[z][0];
                    }
                    z++;
                }
                // The phone number stored in the detail comes from the field on screen without
                // dashes, not from the reply.
                unnamed.Detail jDetail = new unnamed.Detail(thaiTitle,jTitle,firstnameTH, lastnameTH,
                        firstnameEN, lastnameEN, dob,idCard,phoneEdit.getText().toString().replace("-", ""),
                        new Occupation("0",occupation,"0"),email,jPhone,jFax);
                jDetail.setRejectInfo(completeflag,rejectMsg);



                //ที่อยู่
                JSONObject jsonAddress = jobj.getJSONObject("register_address");
                String addressCompleteFlag = jsonAddress.getString("completeflag");
                JSONArray addressRejectArray = jsonAddress.getJSONArray("rejectmsg");
                AttachmentItem[] addressRejectMessages = new AttachmentItem[addressRejectArray.length()];
                for (int i=0;i<addressRejectMessages.length;i++){
                    JSONObject attach = addressRejectArray.getJSONObject(i);
                    addressRejectMessages[i] = new AttachmentItem(attach.getString("code"),attach.getString("message"));
                }

                JSONObject jsonOffAdd = jsonAddress.getJSONObject("official_address");
                String address1 = jsonOffAdd.getString("address1");
                String villageNo = jsonOffAdd.getString("villageNo");
                String lane = jsonOffAdd.getString("lane");
                String address2 = jsonOffAdd.getString("address2");
                String subdistrict = jsonOffAdd.getString("subdistrict");
                String district = jsonOffAdd.getString("district");
                String provinceshortOff = jsonOffAdd.getString("provinceshort");
                String provincenameOff = jsonOffAdd.getString("provincename");
                String postcodeOff = jsonOffAdd.getString("postcode");
                String regioncodeOff = jsonOffAdd.getString("regioncode");
                // The same "provinceshort" key is read again and applied through setProvinceShort
                // after construction.
                String provinceshortOff2 = jsonOffAdd.getString("provinceshort");
                Address jOfficialAddress = new Address(address1,villageNo,lane,address2,provincenameOff,provinceshortOff,district,subdistrict,postcodeOff,regioncodeOff);
                jOfficialAddress.setProvinceShort(provinceshortOff2);

                JSONObject jsonConAdd = jsonAddress.getJSONObject("contract_address");
                String coAddress1 = jsonConAdd.getString("address1");
                String coVillageNo = jsonConAdd.getString("villageNo");
                String coLane = jsonConAdd.getString("lane");
                String coAddress2 = jsonConAdd.getString("address2");
                String coSubdistrict = jsonConAdd.getString("subdistrict");
                String coDistrict = jsonConAdd.getString("district");
                String provinceshortCon = jsonConAdd.getString("provinceshort");
                String provincenameCon = jsonConAdd.getString("provincename");
                String postcodeCon = jsonConAdd.getString("postcode");
                String provinceshortCon2 = jsonConAdd.getString("provinceshort");
                // the contract address takes the official address's region code
                Address jContractAddress = new Address(coAddress1,coVillageNo,coLane,coAddress2,provincenameCon,provinceshortCon,coDistrict,coSubdistrict,postcodeCon,regioncodeOff);
                jContractAddress.setProvinceShort(provinceshortCon2);

                JSONArray jsonDocUpload = jobj.getJSONObject("register_docupload").getJSONArray("doc_upload");
                unnamed.ItemModel[] documents = new unnamed.ItemModel[jsonDocUpload.length()];
                for (int j = 0 ;j< documents.length;j++) {
                    JSONObject docUpload = jsonDocUpload.getJSONObject(j);
                    String completeflagDoc = docUpload.getString("completeflag");
                    // doc_index must hold a decimal integer string such as "3", since it is parsed
                    // with Integer.valueOf.
                    int doc_index = Integer.valueOf(docUpload.getString("doc_index"));
                    // Only "Y", in any case, marks a document as complete.
                    boolean completeflag_bool = completeflagDoc.equalsIgnoreCase("Y");

                    ArrayList<AttachmentItem> rejectMessages = new ArrayList<>();
                    JSONArray rejectmsgArray = docUpload.getJSONArray("rejectmsg");
                    for (int k = 0 ; k < rejectmsgArray.length();k++){
                        JSONObject attachrej = rejectmsgArray.getJSONObject(k);
                        rejectMessages.add(new AttachmentItem(attachrej.getString("code"),attachrej.getString("message")));
                    }

                    String doc_extension = docUpload.getString("doc_extension");
                    String doc_filecontents = docUpload.getString("doc_filecontents");
                    documents[j] = new unnamed.ItemModel(completeflag_bool,doc_index,doc_extension,doc_filecontents,rejectMessages);
                }
                // The record is created only after every section above has parsed, so a missing
                // key in any section leaves record null.
                record = new ProfileRecord(status,agentId,agent_status,message,response_code,response_message,transactionID,idCard);
                record.setDocStatusAndMessage(doc_status,doc_message);

                record.detail = jDetail; //ข้อมูลสมัคร
                record.officialAddress = jOfficialAddress; //ที่อยู่ตาม้ทร
                record.contactAddress = jContractAddress;//ที่อยู่ตามสัญญา
                JSONObject jsonWorkAdd = jsonAddress.getJSONObject("work_address");
                // Like the contract address, the work address takes the official address's region
                // code.
                record.workAddress = new Address(jsonWorkAdd.getString("address1"), jsonWorkAdd.getString("villageNo"),
                        jsonWorkAdd.getString("lane"), jsonWorkAdd.getString("address2"), jsonWorkAdd.getString("provincename"),
                        jsonWorkAdd.getString("provinceshort"), jsonWorkAdd.getString("district"),
                        jsonWorkAdd.getString("subdistrict"), jsonWorkAdd.getString("postcode"), regioncodeOff);//ที่อยู่ที่ทำงาน
                record.setAddressRejectInfo(addressCompleteFlag,addressRejectMessages);

                record.documents = documents;

            } else {
                // A non-success reply gets a record that keeps only the status and message fields,
                // with empty strings for the agent, transaction and ID card values.
                record = new ProfileRecord(status,"","",message,response_code,response_message,"","");

            }

            // Must be set before the dialogs below, because showRejectDialog forwards
            // AppConfig.currentProfile rather than the local record.
            AppConfig.currentProfile = record;

            if (record.getStatus().equals("success")){
                // A doc_status of "Y", in any case, shows the server's doc_message; any other
                // value sends the user to the correction flow.
                if (record.getDocStatus().equalsIgnoreCase("Y")){
                    AppConfig.currentProfile =record;
                    showMessageDialog(record.getDocMessage());
                }else {
                    AppConfig.currentProfile =record;
                    // Passed as not cancelable, so the back key does not dismiss it and the user
                    // can only close it with the edit button.
                    showRejectDialog(phoneEdit.getText().toString().replace("-", ""),false);
                }
            }else {
                showMessageDialog(record.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Tells the user that the registration of this mobile number was sent back for correction, and
     * opens the correction screens with AppConfig.currentProfile when the user agrees.
     */
    public final void showRejectDialog(String mobile, boolean cancelable) {
        // putExtra can only carry this record if ProfileRecord is Serializable or Parcelable, and
        // the receiving screen reads it back under the key "register_profile".
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.register_rejected_message, mobile))
                .setCancelable(cancelable)
                .setPositiveButton(R.string.edit_register_info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(PrecheckReuploadProfile.this, RegisterReuploadBasicInfo.class);
                        intent.putExtra("register_profile", AppConfig.currentProfile);
                        startActivity(intent);
                    }
                })
                .show();
    }
}
