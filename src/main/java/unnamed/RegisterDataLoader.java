/*
 * Downloads an image in the background and hands it on as a base64 string. doInBackground resolves
 * the given address against AppConstants.baseUrl and adds a bearer token and a socket factory when
 * configured. It returns null on any non-200 reply or exception. onPostExecute then either shows
 * an error dialog, or sets AppConfig.registerAppLoaded and starts RegisterApplication with the
 * image and the registration type.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;
import com.zaltefen.rtap.rommobile.Register.RegisterApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches the signed application form named by the server's registerApp value (an image address,
 * absolute or relative to AppConstants.baseUrl): execute(registerApp). On success it opens
 * RegisterApplication with the image as base64 (register_app) and the registration type (regis_type).
 */
public class RegisterDataLoader extends AsyncTask<String, Void, String> {

    public final Activity activity;
    public final String regisType;

    public RegisterDataLoader(Activity activity, String regisType) {
        this.activity = activity;
        this.regisType = regisType;
    }

    @Override
    public String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // Uses new URL(base, spec). A full address is used as is, "/forms/a.png" replaces the
            // base's path, and "forms/a.png" is resolved against the base's last directory.
            connection = (HttpURLConnection) new URL(new URL(AppConstants.baseUrl), params[0]).openConnection();
            if (!AppConfig.accessToken.equals("")) {
                connection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));
            }
            // The socket factory is installed only for HTTPS connections, and only while
            // AppConfig.sslEnabled is set.
            if (connection instanceof HttpsURLConnection && AppConfig.sslEnabled) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(UploadTask.trustedSocketFactory(activity));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("ROM-REGISTER-APP", connection.getResponseMessage());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole body into memory in 8 KB chunks. The loop ends when read returns -1
            // at the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            try {
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // NO_WRAP keeps the base64 text on one line, with no line breaks.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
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
    public void onPostExecute(String image) {
        // An empty body yields "" and gets the same error as a failed request. The cast requires
        // the activity to be a MasterActivity.
        if (image == null || image.length() == 0) {
            ((MasterActivity) activity).showErrorDialog(activity.getString(R.string.register_app_not_loaded));
            return;
        }
        // Set only after a non-empty download, just before the next screen opens.
        AppConfig.registerAppLoaded = true;
        Intent intent = new Intent(activity, RegisterApplication.class);
        intent.putExtra("register_app", image);
        intent.putExtra("regis_type", regisType);
        activity.startActivity(intent);
    }
}
