/*
 * Decides at launch which screen the user reaches, from the network type and two server calls.
 * onCreate checks the device, stores the ANDROID_ID and reads the app version. With no network it
 * shows a dialog; on Wi-Fi it goes to LoginOTPRequest or warns. On other networks with an accepted
 * operator it starts VersionCheckTask, which posts the version and device id and reads back a
 * mobile number. That task then starts ProfileFetchTask, which posts over HTTPS and fills static
 * AppConfig fields. It routes to Login or GetOTPIndy, or ends in an exit dialog.
 */
package com.zaltefen.rtap.rommobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zaltefen.rtap.rommobile.OAuth.Login;
import com.zaltefen.rtap.rommobile.OAuth.LoginOTPRequest;
import com.zaltefen.rtap.rommobile.Register.GetOTPIndy;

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
import java.security.KeyStore;
import java.security.cert.Certificate;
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

import unnamed.AgreementItem;
import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CryptoHelper;
import unnamed.DeviceInfo;
import unnamed.InputValidator;
import unnamed.Stats;

public class MainActivity extends MasterActivity {

    /**
     * Supplies the IMEI, brand, OS version and serial number that InputValidator.validateDevice
     * checks in both onCreate and onStart.
     */
    public DeviceInfo deviceInfo = new DeviceInfo();

    // Verifies the session against the fixed server host name instead of the requested one.
    public HostnameVerifier hostVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // A new CryptoHelper is created on every verification call, and the default verifier's
            // answer is returned unchanged.
            CryptoHelper ch=new CryptoHelper();
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(ch.getHostName(), session);
        }
    };

    /**
     * When otpLoginEnabled is set, this opens LoginOTPRequest, clearing any activities above it,
     * and finishes this one so Back does not return here. Otherwise it shows the inherited
     * transaction dialog. It is called when the operator is not accepted and when the version
     * check returns nothing.
     */
    public void goToLogin(){
        if(AppConfig.otpLoginEnabled) {
            Intent intent = new Intent(MainActivity.this, LoginOTPRequest.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else{
            showTransactionDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float w = getResources().getDisplayMetrics().density;
        // Resets the shared counter to zero each time this activity is created.
        Stats.count = 0;

        // Window features must be requested before setContentView; asking for one after content is
        // set throws at runtime.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Runs before any network work. The call's result, if any, is not used here.
        InputValidator.validateDevice(deviceInfo.getImei(), deviceInfo.getBrand(), deviceInfo.getOsVersion(),deviceInfo.getSerialNumber());

        // Kept in AppConfig.deviceId, which ProfileFetchTask later sends as device_id. It is also
        // passed directly to VersionCheckTask.
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        AppConfig.deviceId=android_id;
        // Falls back to "0" when the package info cannot be read. The value goes to the version
        // check and is carried on to ProfileFetchTask for its version comparison.
        String clientversion = "0";
        try {
            clientversion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A null result means there is no active default network, which leads straight to the
        // no-network dialog.
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (activeNetwork != null) {
            // The Wi-Fi path skips both server calls. When wifiLoginAllowed is set, it opens
            // LoginOTPRequest whatever otpLoginEnabled says.
            if (activeNetwork.getType() ==  ConnectivityManager.TYPE_WIFI) {
                if (AppConfig.wifiLoginAllowed) {
                    Intent mIntent = new Intent(MainActivity.this, LoginOTPRequest.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mIntent);
                    finish();
                }else{
                    showWifiWarningDialog();
                }
            }else {
                // Every non-Wi-Fi network type lands here. Only an operator name accepted by
                // InputValidator starts the server chain; any other name goes through goToLogin.
                String operatorName = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkOperatorName();
                if (InputValidator.isValidOperator(operatorName)) {
                    // Arguments arrive in doInBackground as strings[0] (version) and strings[1]
                    // (ANDROID_ID).
                    new VersionCheckTask().execute(clientversion, android_id);
                } else {

                    goToLogin();
                }
            }
        }else{
            showNoNetworkDialog();
        }


    }

    @Override
    public void onStart() {
        super.onStart();

        // Repeats the device check each time the activity becomes visible again, not only on first
        // creation.
        InputValidator.validateDevice(deviceInfo.getImei(), deviceInfo.getBrand(), deviceInfo.getOsVersion(),deviceInfo.getSerialNumber());
    }

    /**
     * doInBackground runs on a worker thread and returns the response body or null. onPostExecute
     * then runs on the UI thread and picks the next step from that result.
     */
    public class VersionCheckTask extends AsyncTask<String, Void, String> {

        /**
         * Saved here so onPostExecute can pass the version on to ProfileFetchTask as its fourth
         * argument.
         */
        public String clientversion = "";
        public URL url;

        @Override
        public String doInBackground(String... strings) {

            HttpURLConnection con = null;
            InputStreamReader in;
            BufferedReader br;
            StringBuilder sb;
            String inputLine;

            OutputStream out;
            OutputStreamWriter osw;

            clientversion = strings[0];

            // Built by string concatenation. For example, version "1.2.3" and id "abc" give {
            // "data":{"clientversion":"1.2.3","deviceid":"abc"}}.
            String datastring="{ \"data\":{\"clientversion\":\""+strings[0]+"\",\"deviceid\":\""+strings[1]+"\"}}";

            try {
                // Uses a plain connection with the platform's default TLS handling, unlike the
                // asset-certificate setup in ProfileFetchTask.
                url = new URL(AppConstants.versionCheckUrl);
                con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");

                out = con.getOutputStream();
                osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);

                osw.write(datastring);
                osw.flush();
                // Closing the writer ends the request body before getResponseCode sends the
                // request and waits for the status.
                osw.close();

                sb = new StringBuilder();
                int HttpResult = con.getResponseCode();
                // Only status 200 yields a body, with each line followed by "\n". Any other status
                // is logged and falls through to return null, which onPostExecute treats as
                // failure.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    in = new InputStreamReader(con.getInputStream());
                    br = new BufferedReader(in);
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine + "\n");
                    }
                    br.close();

                    return sb.toString();

                } else {
                    Log.e("ROM-V-N", con.getResponseMessage());
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e("ROM-V-Malf", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ROM-V-IO", e.getMessage());
            } finally {
                // Also runs after the successful return, by which point the body has already been
                // copied into sb.
                if (con != null) con.disconnect();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // A null result, from an I/O error or a non-200 status, goes to goToLogin instead of
            // an error dialog.
            if (result != null) {
                try {
                    JSONObject r = new JSONObject(result);
                    // Dashes are stripped, so "12-34-56" becomes "123456". A missing
                    // "mobilenumber" key throws JSONException.
                    AppConfig.mobileNumber = r.getString("mobilenumber").replace("-","");
                    // A JSON null comes back from getString as the text "null", so both an empty
                    // value and a null value end in the exit dialog.
                    if (!AppConfig.mobileNumber.equals("") && !AppConfig.mobileNumber.equalsIgnoreCase("null"))
                        new ProfileFetchTask().execute(AppConfig.mobileNumber, AppConstants.mobileAppName, AppConfig.deviceId, clientversion);
                    else
                        showActionDialog("ไม่สามารถทำรายการได้ขณะนี้", ACTION_EXIT_APP);

                } catch (JSONException e) {
                    // On a parse failure, mobileNumber receives the exception message with dashes
                    // removed. No dialog or navigation follows, so the activity stays on its
                    // layout.
                    AppConfig.mobileNumber = e.getMessage().replace("-","");
                    e.printStackTrace();
                    Log.e("ROM-V-JSON", e.getMessage());
                }finally {
                    Log.e("ROM-V-Final", "Finally");
                }
            } else {
                goToLogin();
            }
        }

    }

    /**
     * Takes the mobile number, app name, device id and client version, in that order, as set by
     * VersionCheckTask.onPostExecute.
     */
    public class ProfileFetchTask extends AsyncTask<String, Void, String> {

        public String clientversion = "";
        public URL url;

        @Override
        public String doInBackground(String... strings) {
            HttpsURLConnection con = null;
            // This wrapped form is sent only when encryptPayload is off. When it is on, the body
            // is rebuilt in the branch below.
            String datastring="{ \"data\":{\"mobile_no\":\""+strings[0]+"\",\"Application_name\":\""+strings[1]+"\",\"device_id\":\""+strings[2]+"\"}}";

            try {
                clientversion=strings[3];
                // With encryptPayload set, the request uses the encrypted base URL. The unwrapped
                // JSON is encrypted and sent as {"input":"..."}, and onPostExecute expects an
                // "output" field to decrypt. Both sides follow the same flag.
                if(AppConfig.encryptPayload) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.profilePath) );
                    datastring = "{\"mobile_no\":\""+strings[0]+"\",\"Application_name\":\""+strings[1]+"\",\"device_id\":\""+strings[2]+"\"}";
                    CryptoHelper ch = new CryptoHelper();

                    String encrypted = ch.encrypt(datastring);

                    datastring = "{\"input\":\""+encrypted+"\"}";
                 }else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.profilePath));
                }
            }catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            try {

                // All three certificate assets must open and parse. A failure throws into the
                // outer catch and makes the task return null.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = null, caInput2=null, caInput3=null;
                Certificate testCert = null, rootCA=null, intermediate=null;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                     testCert = cf.generateCertificate(caInput);
                    caInput2= new BufferedInputStream(getAssets().open("root.cer"));
                     rootCA = cf.generateCertificate(caInput2);
                    caInput3= new BufferedInputStream(getAssets().open("intermediate.cer"));
                     intermediate = cf.generateCertificate(caInput3);
                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());
                } finally {
                    if (caInput != null) caInput.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }

                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null initializes an empty in-memory keystore; setCertificateEntry
                // would throw on an uninitialized one.
                keystore.load(null, null);
                keystore.setCertificateEntry("testCert", testCert);
                keystore.setCertificateEntry("rootCert", rootCA);
                keystore.setCertificateEntry("intermediateCert", intermediate);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The keystore holds only certificate entries. The null password is accepted for
                // building the key managers.
                kmf.init(keystore, null);
                KeyManager[] keyManagers = kmf.getKeyManagers();

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Trust is anchored in the three asset certificates. This context only takes
                // effect when useCustomSslContext installs its socket factory; otherwise the
                // platform's default trust applies.
                tmf.init(keystore);

                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, tmf.getTrustManagers(), null);
                // This branch installs hostVerifier; the else branch keeps the connection's
                // default verifier. The request itself is built the same way in both.
                if(AppConfig.useHostnameVerifier) {
                    con = (HttpsURLConnection) url.openConnection();
                    if(AppConfig.useCustomSslContext) {
                        con.setSSLSocketFactory(context.getSocketFactory());
                    }
                    con.setHostnameVerifier(hostVerifier);

                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Accept", "application/json");
                    if(AppConfig.useCustomSslContext) {
                        con.setSSLSocketFactory(context.getSocketFactory());
                    }
                    // Request method, headers and socket factory must be set before connecting,
                    // because changing them afterwards throws IllegalStateException.
                    con.connect();
                    OutputStream out = con.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);

                    // Newlines are removed from the whole body, so any line breaks in the
                    // encrypted text are not sent.
                    osw.write(datastring.replace("\n",""));
                    osw.flush();
                    osw.close();

                    StringBuilder sb = new StringBuilder();
                    int HttpResult = con.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(con.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String inputLine;
                        while ((inputLine = br.readLine()) != null) {
                            sb.append(inputLine + "\n");
                        }
                        br.close();

                        return sb.toString();

                    } else {
                        Log.e("ROM-GETPROFILE", con.getResponseMessage());
                        // A non-200 status is logged and returns null, which onPostExecute turns
                        // into the generic problem dialog.
                        return null;
                    }
                } else {
                    con = (HttpsURLConnection) url.openConnection();
                    con.setDoOutput(true);

                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Accept", "application/json");

                    if(AppConfig.useCustomSslContext) {
                        con.setSSLSocketFactory(context.getSocketFactory());
                    }
                    con.connect();
                    OutputStream out = con.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);

                    osw.write(datastring.replace("\n",""));
                    osw.flush();
                    osw.close();


                    StringBuilder sb = new StringBuilder();
                    int HttpResult = con.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(con.getInputStream());
                        BufferedReader br = new BufferedReader(in);
                        String inputLine;
                        while ((inputLine = br.readLine()) != null) {
                            sb.append(inputLine + "\n");
                        }
                        br.close();

                        return sb.toString();

                    } else {
                        return null;
                    }
                }

            } catch (Exception e) {
                Log.e("CRT", "Failed to establish SSL connection to server: " + e.toString());

            } finally {
                // Runs after any return above, once the body has been read or the failure logged.
                if (con != null) con.disconnect();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                JSONObject r;
                try {
                    r = new JSONObject(result);
                    // The first parse checks that the raw result is JSON. When payloads are
                    // encrypted, r is then replaced by the decrypted "output" object.
                    if(AppConfig.encryptPayload) {
                        String encryptedOutput = new JSONObject(result).getString("output");

                        CryptoHelper ch = new CryptoHelper();
                        String decrypted = ch.decrypt(encryptedOutput);
                        r = new JSONObject(decrypted);
                        Log.d("ROM-GETPROFILE", "decrypted");
                    }
                    // The "agreement" array is read before status, so a response without it throws
                    // even when it reports failure. Codes are matched as exact strings: a later
                    // entry with the same code overwrites an earlier one, and unknown codes are
                    // ignored.
                    JSONArray agreements = r.getJSONArray("agreement");
                    for(int i = 0; i < agreements.length(); i++)
                    {
                        JSONObject agreement = agreements.getJSONObject(i);
                        if(agreement.getString("code").equals("1")) {
                            AppConfig.agreementCode1Message = agreement.getString("message");
                        }
                        if(agreement.getString("code").equals("2")) {
                            // Only "y" or "Y" counts as accepted; any other value stores false.
                            AppConfig.agreementCode2Accepted = agreement.getString("mobile_accept").equalsIgnoreCase("y");
                            AppConfig.agreementCode2 = agreement.getString("code");
                            AppConfig.agreementCode2Message = agreement.getString("message");

                        }
                        if(agreement.getString("code").equals("3")) {
                            AppConfig.agreementCode3Message = agreement.getString("message");
                            AppConfig.agreementCode3Accepted = agreement.getString("mobile_accept").equalsIgnoreCase("y");
                            AppConfig.agreementCode3 = agreement.getString("code");
                            AppConfig.agreementCode3Item = new AgreementItem(agreement.getString("code"),agreement.getString("mobile_accept"),agreement.getString("message"));
                        }
                        if(agreement.getString("code").equals("4")) {
                            AppConfig.agreementCode4Message = agreement.getString("message");
                        }
                        if(agreement.getString("code").equals("5")) {
                            AppConfig.agreementCode5Message = agreement.getString("message");
                        }
                        if(agreement.getString("code").equals("6")) {
                            AppConfig.agreementCode6Item = new AgreementItem(agreement.getString("code"),agreement.getString("mobile_accept"),agreement.getString("message"));;
                        }
                        if(agreement.getString("code").equals("7")) {
                            AppConfig.agreementCode7Item = new AgreementItem(agreement.getString("code"),agreement.getString("mobile_accept"),agreement.getString("message"));;
                        }
                    }

                    // Only the exact lowercase "success" takes the login path.
                    if (r.getString("status").equals("success")) {

                        AppConfig.agentId = r.getString("agent_id");
                        // The level must be integer text, so "3" becomes 3. Non-numeric text
                        // throws NumberFormatException, which the JSONException handler below does
                        // not catch.
                        AppConfig.agentLevel= Integer.valueOf(r.getString("level"));
                        // agent_type is optional. When it is absent or JSON null, any earlier
                        // AppConfig.agentType is left as it was.
                        if ( (r.has("agent_type")) && (!r.isNull("agent_type")) ){
                            AppConfig.agentType = r.getString("agent_type");
                        }
                        AppConfig.internalCode = r.getString("internal_code");

                        AppConfig.applDownloadLink = r.getString("appl_download_link");
                        AppConfig.docCompleteFlag = r.getString("doc_completeflag");
                        AppConfig.agentStatus = r.getString("agent_status");


                        // Splits on a literal dot, so "1.4.2" becomes ["1","4","2"]. With remote
                        // "1.3.9", the major and minor checks pass and only the third parts are
                        // parsed.
                        String clientParts[]=clientversion.split("\\.");
                        String remoteParts[]=r.getString("appl_version").split("\\.");
                        // The version numbers are only parsed; a newer remote version does not block login.
                        if (Integer.valueOf(remoteParts[0]) <= Integer.valueOf(clientParts[0])
                                && Integer.valueOf(remoteParts[1]) <= Integer.valueOf(clientParts[1])) {
                            Integer.valueOf(remoteParts[2]);
                            Integer.valueOf(clientParts[2]);
                        }

                        // A successful profile always ends at Login, whatever the version
                        // comparison found.
                        Intent intent = new Intent(getApplicationContext(), Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                        return;
                    } else {

                        // This response code is compared case-insensitively and opens GetOTPIndy.
                        // Every other failure shows the server's own "message" with the exit
                        // action.
                        if(r.getString("response_code").equalsIgnoreCase("BTWS034")){


                            Intent intent = new Intent(MainActivity.this, GetOTPIndy.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }else {

                            showActionDialog(r.getString("message"), ACTION_EXIT_APP);
                        }

                        return;
                    }

                } catch (JSONException e) {
                    // A parse failure is only printed, so no dialog appears and the activity stays
                    // on its layout.
                    e.printStackTrace();
                }
            } else {
                // A null result, from any connection, certificate or status failure, shows the
                // generic problem message and exits.
                showActionDialog(getString(R.string.some_problem), ACTION_EXIT_APP);
            }

        }
    }

}
