/*
 * Does the re-upload request off the main thread. doInBackground builds the JSON body from its
 * four string params and POSTs it over HTTPS with an optional bearer token. When
 * AppConfig.sslEnabled is set, it uses a socket factory built from certificates bundled in the
 * assets. It returns the raw response text, or null on a non-200 reply or any caught exception.
 * onPostExecute runs on the UI thread: it dismisses the dialog, decrypts the "output" field, and
 * then shows an error dialog, shows an exit-app dialog, or opens RegisterReuploadResult and
 * finishes the current screen. The activity must be a MasterActivity, because onPostExecute casts
 * it.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;
import com.zaltefen.rtap.rommobile.RegisterProfile.RegisterReuploadConfirm;
import com.zaltefen.rtap.rommobile.RegisterProfile.RegisterReuploadResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Uploads a corrected registration: execute(path, encryptedJson, image1Base64, image2Base64) posts
 * {"input":encryptedJson,"documents":[{index 1, JPG, image1},{index 2, JPG, image2}]} to
 * AppConstants.encryptedBaseUrl + path, then dismisses the dialog and opens RegisterReuploadResult.
 */
public class UploadTask extends AsyncTask<String, Void, String> {

    public final Activity activity;
    /**
     * Dismissed first thing in onPostExecute, so it closes on the error paths as well as on
     * success.
     */
    public final ProgressDialog progressDialog;

    public UploadTask(Activity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    /**
     * A socket factory that trusts only the three certificates bundled in the assets.
     */
    public static SSLSocketFactory trustedSocketFactory(Context context) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, so only the asset certificates added below
        // become trust anchors.
        keyStore.load(null, null);
        String[] names = {"rom_production.cer", "root.cer", "intermediate.cer"};
        for (String name : names) {
            // Each asset is closed in finally. A missing or unreadable asset throws, and
            // doInBackground's catch turns that into a null result and the generic error dialog.
            InputStream in = context.getAssets().open(name);
            try {
                keyStore.setCertificateEntry(name, cf.generateCertificate(in));
            } finally {
                in.close();
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is presented; only the trust side is
        // customised.
        sc.init(null, tmf.getTrustManagers(), null);
        return sc.getSocketFactory();
    }

    @Override
    public String doInBackground(String... params) {
        // params order: [0] URL path, [1] encrypted input, [2] first JPG as Base64 (index 1), [3]
        // second JPG as Base64 (index 2). The values are inserted into the text as they are.
        String body = "{\"input\":\"" + params[1] + "\",\"documents\":["
                + "{\"index\":1,\"extension\":\"JPG\",\"filecontents\":\"" + params[2] + "\"},"
                + "{\"index\":2,\"extension\":\"JPG\",\"filecontents\":\"" + params[3] + "\"}]}";
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(AppConstants.encryptedBaseUrl.concat(params[0])).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // The Authorization header is added only when a token is held; with an empty token the
            // request goes without one.
            if (!AppConfig.accessToken.equals("")) {
                connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
            }
            // With sslEnabled false, the connection keeps the platform's default trust.
            if (AppConfig.sslEnabled) {
                connection.setSSLSocketFactory(trustedSocketFactory(activity));
            }
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            try {
                // Removes every newline, so Base64 wrapped into lines is sent as one continuous
                // string.
                writer.write(body.replace("\n", ""));
                writer.flush();
            } finally {
                writer.close();
            }

            // Any code other than 200, including other 2xx codes, is treated as failure and yields
            // null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("ROM-REUPLOAD", connection.getResponseMessage());
                return null;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets "\n" back. The result
                    // therefore always ends with a newline.
                    sb.append(line).append("\n");
                }
            } finally {
                reader.close();
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onPostExecute(String result) {
        progressDialog.dismiss();
        // The cast throws ClassCastException if the task was started from an activity that is not
        // a MasterActivity.
        MasterActivity screen = (MasterActivity) activity;
        if (result == null) {
            screen.showErrorDialog(activity.getString(R.string.some_problem));
            return;
        }
        try {
            // The reply is unwrapped twice: the outer JSON's "output" string is decrypted, and the
            // result is parsed as JSON. A missing output, status or message raises JSONException
            // and shows the generic error.
            JSONObject reply = new JSONObject(new CryptoHelper().decrypt(new JSONObject(result).getString("output")));
            String status = reply.getString("status");
            String message = reply.getString("message");
            // optString gives "" when response_code is absent, so such replies fall through to the
            // result screen. The BTWS137 check ignores case.
            if (reply.optString("response_code").equalsIgnoreCase("BTWS137")) {
                screen.showActionDialog(message, MasterActivity.ACTION_EXIT_APP);
                return;
            }
            // Only RegisterReuploadConfirm carries a register type; any other caller sends "I".
            String regisType = activity instanceof RegisterReuploadConfirm ? ((RegisterReuploadConfirm) activity).registerType : "I";

            Intent intent = new Intent(activity, RegisterReuploadResult.class);
            intent.putExtra("status", status);
            intent.putExtra("message", message);
            intent.putExtra("regis_type", regisType);
            intent.putExtra("register_app", reply.optString("registerApp", ""));
            // The result text is chosen by a case-insensitive status check, so "SUCCESS" also
            // counts as success.
            intent.putExtra("result", activity.getString(status.equalsIgnoreCase("success") ? R.string.register_success : R.string.register_fails));
            activity.startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the result screen
            // does not return to it.
            activity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
            screen.showErrorDialog(activity.getString(R.string.some_problem));
        }
    }
}
