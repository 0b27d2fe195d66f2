/*
 * Displays a QR transfer request passed in through the launching intent, then fetches the payment
 * QR for its amount on a background task while a progress dialog covers the screen. onCreate fills
 * the views and starts QrTransferTask. The task's doInBackground builds a JSON body, can encrypt
 * it, builds a TLS context from three bundled certificates and POSTs it. Its onPostExecute
 * decrypts the reply and, on success, stores it in transferResult and calls showTransferResult.
 * That method redraws the views with the QR bitmap and saves the QR layout as a picture through
 * captureView and scanMediaFile.
 */
package com.zaltefen.rtap.rommobile.QRCodeTransfer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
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
import java.text.DecimalFormat;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ViewBitmapCapture;
import unnamed.CryptoHelper;
import unnamed.TextFormatter;
import unnamed.AppConfig;
import unnamed.ImageUtil;
import unnamed.AppConstants;
import unnamed.QrTransferResponse;
import unnamed.QrTransferRequest;

public class QRCodeView extends MasterActivity {

    /**
     * Deserialized from the "qr_object" intent extra in onCreate; its transfer number is read
     * again by showTransferResult after the network reply.
     */
    public QrTransferRequest transferInfo;
    public TextView amountView;
    public TextView transferNumberLabel;
    public TextView referenceNumberLabel;
    public TextView transferNumberView;
    public TextView referenceNumberView;
    public TextView expireAtView;
    public TextFormatter formatter;
    public ImageView qrCodeImage;
    public LinearLayout qrCodeLayout;
    /**
     * Stays null until onPostExecute sees a "success" status, so showTransferResult must only run
     * after this is assigned.
     */
    public QrTransferResponse transferResult;
    /**
     * Shown at the end of onCreate and dismissed as the last step of onPostExecute, after the
     * result or error dialog has been chosen.
     */
    public ProgressDialog progressDialog;

    // Verifies the session against the configured server host rather than the requested one
    public HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            String expectedHostName = new CryptoHelper().getHostName();
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            // The platform default verifier checks the session's server certificate against
            // expectedHostName, so the connection passes only if that certificate is valid for the
            // configured host.
            return hv.verify(expectedHostName, session);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing or of another type, this is null or the cast throws, and the
        // getAmount calls below fail before any request is sent.
        transferInfo = (QrTransferRequest) getIntent().getSerializableExtra("qr_object");
        setContentView(R.layout.activity_q_r_code_view);
        // The formatter needs this activity as context and supplies both the typefaces and the
        // digit grouping used for the transfer number.
        formatter = new TextFormatter(this);
        setActionBarTitle(R.string.main_menu_qr_code_transfer);
        initActionBar();

        amountView = (TextView) findViewById(R.id.tv_transfer_amount);
        amountView.setTypeface(formatter.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        transferNumberLabel = (TextView) findViewById(R.id.tv_label_transfer_number);
        transferNumberLabel.setTypeface(formatter.loadTypeface(R.string.DBHelvethaicaMonX));

        referenceNumberLabel = (TextView) findViewById(R.id.tv_label_transfer_number1);
        referenceNumberLabel.setTypeface(formatter.loadTypeface(R.string.DBHelvethaicaMonX));

        transferNumberView = (TextView) findViewById(R.id.tv_transfer_number);
        transferNumberView.setTypeface(formatter.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        referenceNumberView = (TextView) findViewById(R.id.tv_reference_number);
        referenceNumberView.setTypeface(formatter.loadTypeface(R.string.DBHelvethaicaMonX));

        // The amount is shown exactly as received, commas included; showTransferResult later
        // replaces this text with the net amount from the server.
        amountView.setText("ยอดโอน " + transferInfo.getAmount() + " บาท");
        // Before the reply the number is shown grouped in threes; showTransferResult regroups it
        // with formatGroupsOf2And4.
        transferNumberView.setText(formatter.formatGroupsOf3(transferInfo.getTransferNumber()));
        expireAtView = (TextView) findViewById(R.id.tv_expire_at);
        expireAtView.setTypeface(formatter.loadTypeface(R.string.DBHelvethaicaMonX));

        referenceNumberView.setText("หมายเลขอ้างอิง : " + transferInfo.getReferenceNumber());
        qrCodeImage = (ImageView) findViewById(R.id.imgQRCode);
        qrCodeLayout = (LinearLayout) findViewById(R.id.qrCodePictureLayout);
        // Hidden rather than gone, so the layout keeps its space while the request runs;
        // showTransferResult makes it visible once a QR exists.
        qrCodeLayout.setVisibility(View.INVISIBLE);

        // Grouping commas are stripped because parseDouble does not accept them, e.g. "1,250.5"
        // becomes 1250.5; any other non-numeric text throws NumberFormatException here.
        Double amount = Double.parseDouble(transferInfo.getAmount().replace(",", ""));

        progressDialog = new ProgressDialog(this, R.style.full_screen_dialog);
        progressDialog.setMessage("กรุณารอสักครู่ระบบกำลังทำรายการ");
        progressDialog.show();

        // Locale.US forces a dot decimal separator and exactly two decimals, so 1250.5 is sent as
        // "1250.50" regardless of the device locale; this string arrives as params[0].
        new QrTransferTask().execute(String.format(Locale.US, "%.02f", amount));
    }

    /**
     * Runs the network call off the UI thread; doInBackground returns the raw response body or
     * null, and onPostExecute turns that into UI on the main thread.
     */
    public class QrTransferTask extends AsyncTask<String, Void, String> {

        public URL url;

        @Override
        public String doInBackground(String... params) {
            String versionName;
            try {
                // If the package lookup fails, "0" is sent as app_version so the request can still
                // go out.
                versionName = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionName = "0";
            }
            // Values are placed between quotes as-is; the newline after the opening brace is
            // stripped before writing, so the body goes out on one line.
            String requestParams = "{\n" +
                    "\"project_code\": \"PROMPTPAYBBL\"," +
                    "\"mobile_number\":\"" + AppConfig.mobileNumber + "\"," +
                    "\"channel\":\"MOB\"," +
                    "\"agent_id\":\"" + AppConfig.agentId + "\"," +
                    "\"agent_type\":\"" + AppConfig.agentType + "\"," +
                    "\"agent_tier_level\":\"" + AppConfig.agentLevel + "\"," +
                    "\"amount\": \"" + params[0] + "\"," +
                    "\"device_info\":\"" + getDeviceName() + "\"," +
                    "\"app_version\": \"" + versionName + "\"}";

            Log.d("ROM-TRANSFER-QR", requestParams);
            HttpsURLConnection urlConnection = null;
            try {
                // This first URL is always replaced by one of the two branches below.
                url = new URL(AppConstants.baseUrl.concat(AppConstants.promptPayQrPaymentPath));

                // In encrypted mode both the host and the body change: the whole plain JSON
                // becomes a ciphertext string wrapped as {"input": ...}.
                if (AppConfig.encryptRequest) {
                    url = new URL(AppConstants.encryptedBaseUrl.concat(AppConstants.promptPayQrPaymentPath));
                    String encryptedParam = new CryptoHelper().encrypt(requestParams);
                    requestParams = "{\"input\":\"" + encryptedParam + "\"}";
                    Log.d("ROM-TRANSFER-QR", requestParams);
                } else {
                    url = new URL(AppConstants.baseUrl.concat(AppConstants.promptPayQrPaymentPath));
                }

                // Three certificates are read from the app's assets; a missing or unreadable asset
                // throws IOException or CertificateException, caught below, and the task returns
                // null.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate testCert = null;
                Certificate rootCert = null;
                Certificate intermediateCert = null;
                InputStream caInput = null;
                InputStream caInput2 = null;
                InputStream caInput3 = null;
                try {
                    caInput = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCert = cf.generateCertificate(caInput);
                    caInput2 = new BufferedInputStream(getAssets().open("root.cer"));
                    rootCert = cf.generateCertificate(caInput2);
                    caInput3 = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    intermediateCert = cf.generateCertificate(caInput3);
                    System.out.println("testCert=" + ((X509Certificate) testCert).getSubjectDN());

                } finally {
                    // Each stream is closed only if it was opened, so a failure on the second or
                    // third asset still closes the earlier ones.
                    if (caInput != null) caInput.close();
                    if (caInput2 != null) caInput2.close();
                    if (caInput3 != null) caInput3.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null initializes an empty in-memory store; setCertificateEntry
                // throws KeyStoreException on an unloaded store.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("testCert", testCert);
                keyStore.setCertificateEntry("rootCert", rootCert);
                keyStore.setCertificateEntry("intermediateCert", intermediateCert);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                // The store holds only certificate entries and no private keys, and the password
                // passed is null.
                kmf.init(keyStore, null);
                KeyManager[] km = kmf.getKeyManagers();

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The trust manager takes the three stored certificates as its trust anchors
                // instead of the system's default set.
                tmf.init(keyStore);
                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null SecureRandom lets the TLS implementation use its default randomness
                // source.
                sslContext.init(km, tmf.getTrustManagers(), null);

                // The two branches send the same request; this one also installs hostnameVerifier,
                // while the other keeps the connection's default verifier.
                if (AppConfig.useClientCert) {

                    urlConnection = (HttpsURLConnection) url.openConnection();

                    if (AppConfig.useSslSocketFactory) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    urlConnection.setHostnameVerifier(hostnameVerifier);

                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslSocketFactory) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    // Headers and socket factory must be set before connect; afterwards they can
                    // no longer change.
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);

                    // Writing and closing the writer sends the whole body before the response code
                    // is read below.
                    osr.write(requestParams.replace("\n", ""));
                    osr.flush();
                    osr.close();

                    StringBuilder stringBuilder = new StringBuilder();
                    // Only HTTP 200 reads the body; any other status logs the status message and
                    // returns null, which onPostExecute treats as a failed transaction.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // Lines are rejoined with "\n", so the returned text always ends with
                            // a newline, which JSONObject parsing tolerates.
                            stringBuilder.append(line + "\n");
                        }
                        bufferedReader.close();
                        return stringBuilder.toString();
                    } else {
                        Log.e("ROM-TRANSFER-QR", urlConnection.getResponseMessage());
                        return null;
                    }
                } else {

                    // Same request as above but with the connection's default hostname verifier.
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Authorization", "Bearer ".concat(AppConfig.accessToken));

                    if (AppConfig.useSslSocketFactory) {
                        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, StandardCharsets.UTF_8);

                    // Same single-line body as in the other branch.
                    osr.write(requestParams.replace("\n", ""));
                    osr.flush();
                    osr.close();

                    StringBuilder stringBuilder = new StringBuilder();
                    // Non-200 handling matches the other branch: log the message and return null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line + "\n");
                        }
                        bufferedReader.close();
                        return stringBuilder.toString();
                    } else {
                        Log.e("ROM-TRANSFER-QR", urlConnection.getResponseMessage());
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
                // Runs after the returns inside the try as well, so the connection is released on
                // every path out of the method.
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Reached only after one of the caught exceptions.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread with whatever doInBackground returned; String.valueOf keeps
            // the log call from failing when it is null.
            Log.d("ROM-TRANSFER-QR", String.valueOf(result));
            if (result != null) {
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(result);
                    // The reply is always treated as {"output": ciphertext} and decrypted, whether
                    // or not the request itself was encrypted.
                    String output = new JSONObject(result).getString("output");
                    Log.d("ROM-TRANSFER-QR:", output);
                    Log.d("ROM-TRANSFER-QR:", new CryptoHelper().decrypt(output));

                    result = new CryptoHelper().decrypt(output);
                    jsonObj = new JSONObject(result);
                    Log.d("ROM-TRANSFER-QR", jsonObj.getString("status"));
                    // The status must equal "success" exactly, case included; anything else shows
                    // the server's message.
                    if (jsonObj.getString("status").equals("success")) {
                        transferResult = new QrTransferResponse(jsonObj);
                        showTransferResult();
                    } else {
                        // One response code, matched ignoring case, closes the app through
                        // ACTION_EXIT_APP; every other failure code only finishes this screen.
                        if(jsonObj.getString("response_code").equalsIgnoreCase("BTWS137")){
                            showActionDialog(jsonObj.getString("message"),ACTION_EXIT_APP);
                        }else {
                            showActionDialog(jsonObj.getString("message"), ACTION_FINISH);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ROM-TRANSFER-QR", e.getMessage());
                    showActionDialog("ไม่สามารถทำรายการได้ กรุณาลองใหม่อีกครั้ง", ACTION_FINISH);
                }
            } else {
                showActionDialog("ไม่สามารถทำรายการได้ กรุณาลองใหม่อีกครั้ง", ACTION_FINISH);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Capitalize the first letter of every word in the input.
     * Example: capitalize("hello world") = "Hello World"
     */
    public static String capitalizeWords(String input) {
        // Null and empty input are returned unchanged, so callers can pass either.
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        char[] inputChars = input.toCharArray();
        // The flag is set by whitespace and cleared only by a letter, so leading digits keep it:
        // "3d model" becomes "3D Model". Letters that are not capitalized are not lowercased:
        // "iPHONE" becomes "IPHONE".
        boolean nextCapital = true;
        String output = "";
        for (char inputChar : inputChars) {
            if (nextCapital && Character.isLetter(inputChar)) {
                inputChar = Character.toUpperCase(inputChar);
                nextCapital = false;
            } else if (Character.isWhitespace(inputChar)) {
                nextCapital = true;
            }
            // Each character is appended by string concatenation, which is fine for short device
            // names.
            output += inputChar;
        }
        return output;
    }

    /**
     * Returns the consumer friendly device name
     */
    public static String getDeviceName() {
        // Reads the build's manufacturer and model strings.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The test is case-sensitive: with manufacturer "maker", model "maker A1" gives "Maker
        // A1". Manufacturer "Maker" with the same model gives "Maker maker A1", and the model is
        // left uncapitalized.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Assumes transferResult is set; it is called only from the success branch of onPostExecute.
     */
    public void showTransferResult() {
        qrCodeLayout.setVisibility(View.VISIBLE);
        // The QR picture is generated on the device from the string in the response, not
        // downloaded as an image.
        Bitmap icon = ImageUtil.generateQrBitmap(transferResult.getQrImg());
        qrCodeImage.setImageBitmap(icon);
        // "#,###.00" groups thousands and forces two decimals: 1250.5 becomes "1,250.50", and 0.5
        // becomes ".50" because the pattern has no required integer digit.
        DecimalFormat df = new DecimalFormat("#,###.00");
        // A non-numeric net amount throws NumberFormatException here, outside the JSON error
        // handling in onPostExecute.
        Double amt = Double.parseDouble(transferResult.getAmountNet());
        amountView.setText("ยอดซื้อเงิน " + df.format(amt) + " บาท");
        transferNumberView.setText(formatter.formatGroupsOf2And4(transferInfo.getTransferNumber()));
        referenceNumberView.setText("Ref.No. : " + transferResult.getOrderId());
        expireAtView.setText("ใช้ทำรายการถึง " + transferResult.getExpireAt() + " น.");
        // Saving runs right after the views are filled, so the stored picture includes the new QR,
        // amount and expiry text.
        saveViewAsImage(this, qrCodeLayout);
    }

    /**
     * Returns a bitmap of the view by painting its background, or plain white when it has none,
     * then the view itself onto it. That order matters: painting the background last would cover
     * the content.
     */
    public final Bitmap captureView(View v) {

        // ViewBitmapCapture supplies the target bitmap; the canvas below draws straight into it.
        ViewBitmapCapture viewBitmapCapture = new ViewBitmapCapture(this, v);
        Bitmap returnedBitmap = viewBitmapCapture.toBitmap();
        // Create a canvas, that will draw on to predefined Bitmap=returnedBitmap
        // So, whatever drawn on Canvas c is actually drawn on bitmap = "returnedBitmap"
        Canvas c = new Canvas(returnedBitmap);

        // Get the view's background
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null) {
            // has background drawable, then draw it on the canvas
            bgDrawable.draw(c);
        } else {
            // does not have background drawable, then draw white background on the canvas
            c.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        v.draw(c);
        // return the bitmap
        return returnedBitmap;
    }

    /**
     * Saves the view as a timestamped file in a subfolder of the public Pictures directory. It
     * returns null only when that folder cannot be created; otherwise it returns the file, even if
     * writing failed.
     */
    public final File saveViewAsImage(Context context, View viewToSave) {

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Handcare");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("ATG", "Can't create directory to save the image");
                showErrorDialog(getString(R.string.cannot_save_image));
                return null;
            }
        }

        // The name is the current time in milliseconds, so each save normally gets a new file.
        String filePath = mediaStorageDir.getPath() + File.separator + System.currentTimeMillis() + ".jpg";
        File pictureFile = new File(filePath);

        Bitmap bitmap = captureView(viewToSave);

        try {
            pictureFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // Success is reported through the same dialog helper as the errors, with a success
            // string.
            showErrorDialog(getResources().getString(R.string.save_image_complete));
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("TAG", "There was an issue saving the image.");
            showErrorDialog(getString(R.string.cannot_save_image));
        }
        // The scan request is made whether or not the write succeeded.
        scanMediaFile(this, pictureFile.getAbsolutePath());

        return pictureFile;

    }

    /**
     * Asks the media scanner to index the saved file so gallery apps can list it. The null MIME
     * type lets the scanner infer it from the file name, and the completion callback does nothing.
     */
    public final void scanMediaFile(Context context, String photoPath) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{photoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            });
        } catch (Exception e) {
            // Any exception from starting the scan is logged and otherwise ignored.
            e.printStackTrace();
            Log.d("TAG", e.getMessage());
        }
    }
}
