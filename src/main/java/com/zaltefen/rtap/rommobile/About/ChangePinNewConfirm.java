/*
 * Second step of changing the PIN: the user retypes the new PIN, and at four characters verifyPin
 * compares it with the "pin_to_change" extra. On a match it builds JSON holding
 * AppConfig.mobileNumber, the current AppConfig.pin and the new PIN, encrypts it with CryptoHelper
 * and hands it to PinChangeTask. The task POSTs {"input": ...} to AppConstants.baseUrl plus
 * changePinPath off the main thread, and onPostExecute decrypts the reply's "output" field into a
 * status and a message. showResultDialog shows the message, and closing it opens MainActivity on
 * success or Home otherwise.
 */
package com.zaltefen.rtap.rommobile.About;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MainActivity;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppConstants;
import unnamed.CryptoHelper;
import unnamed.TextFormatter;

public class ChangePinNewConfirm extends MasterActivity {
    public EditText pinInput;
    public ImageView pinDigit1, pinDigit2, pinDigit3, pinDigit4;
    public TextView headerText;
    /**
     * This is the first PIN from the previous screen; readPinExtra sets it and verifyPin reads it.
     */
    public String pinToChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        setActionBarTitle(R.string.change_pin);
        initViews();
        initActionBar();
        // This runs after initViews, but the watcher can only call verifyPin once the user has
        // typed, so pinToChange is set before it is needed.
        readPinExtra();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the field resets all four dots through the watcher, so returning to this screen
        // starts a fresh entry.
        pinInput.setText("");
    }

    /**
     * Read first entered pin from extra
     */
    public final void readPinExtra() {
        // The activity must be started with extras: getExtras() returns null when there are none,
        // and this line would then throw. A missing "pin_to_change" key leaves pinToChange null,
        // and verifyPin then throws on the comparison.
        pinToChange = getIntent().getExtras().getString("pin_to_change");
    }

    /**
     * Initializes all view objects
     */
    public final void initViews() {
        // fonts is assigned here because the header below and showResultDialog both load typefaces
        // through it.
        fonts = new TextFormatter(this);

        headerText = (TextView) findViewById(R.id.tv_header);
        headerText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        headerText.setText(R.string.new_pin_confirm);

        pinInput = (EditText) findViewById(R.id.edt_enter_pin);
        pinInput.setVisibility(View.VISIBLE);

        // Pin digits
        pinDigit1 = (ImageView) findViewById(R.id.pin_digit_1);
        pinDigit2 = (ImageView) findViewById(R.id.pin_digit_2);
        pinDigit3 = (ImageView) findViewById(R.id.pin_digit_3);
        pinDigit4 = (ImageView) findViewById(R.id.pin_digit_4);

        // Setup the EditText and keyboard
        pinInput.requestFocus();
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setFocusableInTouchMode(true); // make your edittext focusable
        if (Build.VERSION.SDK_INT >= 21)
            pinInput.setShowSoftInputOnFocus(true); // onFocus for API lvl 21+
        // Digits are drawn invisible, so only the dot images show how many have been typed.
        pinInput.setTextColor(Color.TRANSPARENT);
        pinInput.setBackgroundColor(Color.TRANSPARENT);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dot n is active when more than n-1 characters are present: with three typed,
                // dots 1 to 3 are active and dot 4 is inactive.
                if (pinInput.length() > 0) {
                    pinDigit1.setImageResource(R.drawable.pin_dot_active);
                } else {
                    pinDigit1.setImageResource(R.drawable.pin_dot_inactive);
                }

                if (pinInput.length() > 1) {
                    pinDigit2.setImageResource(R.drawable.pin_dot_active);
                } else {
                    pinDigit2.setImageResource(R.drawable.pin_dot_inactive);
                }

                if (pinInput.length() > 2) {
                    pinDigit3.setImageResource(R.drawable.pin_dot_active);
                } else {
                    pinDigit3.setImageResource(R.drawable.pin_dot_inactive);
                }

                if (pinInput.length() > 3) {
                    pinDigit4.setImageResource(R.drawable.pin_dot_active);
                } else {
                    pinDigit4.setImageResource(R.drawable.pin_dot_inactive);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit that leaves four or more characters calls verifyPin; shorter input
                // only updates the dots.
                if (pinInput.getText().length() >= 4) {
                    verifyPin();
                }
            }
        });
    }

    /**
     * Show result after change pin
     *
     * @param message result message
     * @param status status returned by the server ("success" on success)
     */
    public final void showResultDialog(String message, final String status) {
        // The dialog reuses the wrong-PIN layout. status is final so the dismiss listener below
        // can decide where to go once the dialog closes.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wrong_pin);

        TextView dialogContentText = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        dialogContentText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        dialogContentText.setText(message);

        Button dismissDialogButton = (Button) dialog.findViewById(R.id.btn_dismiss);
        dismissDialogButton.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        dismissDialogButton.setText(R.string.button_ok);

        dismissDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Dialog.cancel also ends in dismiss, so this listener runs whether the dialog is closed
        // with OK or with the back key.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Matching ignores case, so "SUCCESS" also counts; any other value, including the
                // "fail" passed after a failed request, leads to Home.
                if (status.equalsIgnoreCase("success")) {
                    Intent login = new Intent(ChangePinNewConfirm.this, MainActivity.class);
                    login.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(login);
                    // finishAffinity closes every activity of this task that shares the affinity,
                    // so back cannot return to the screens behind MainActivity.
                    finishAffinity();
                } else {
                    Intent home = new Intent(ChangePinNewConfirm.this, Home.class);
                    home.putExtra("tier", AppConfig.agentLevel);
                    startActivity(home);
                    finish();
                }
            }
        });

        // Position the dialog in the center (middle)
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT);
        // Taps outside the dialog do not close it, so the user has to press OK or back to move on.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Check for pin match, call PinChangeTask if yes
     */
    public final void verifyPin() {
        // The watcher calls this method only at four or more characters, so newPin has at least
        // that length.
        String newPin = pinInput.getText().toString();
        String pinNumber = AppConfig.pin;
        String msisdn = AppConfig.mobileNumber;

        // Example: "1234" on both screens matches and sends the request, while "1234" then "1243"
        // shows pin_not_match and sends nothing. For digits, equalsIgnoreCase behaves like equals.
        if (pinToChange.equalsIgnoreCase(newPin)) {
            // Build the JSON request
            String data = "{" +
                "\"mobileno\":\"" + msisdn + "\"," +
                "\"pin\":\"" + pinNumber + "\"," +
                "\"newpin\":\"" + newPin + "\"" +
                "}";
            // With a new PIN of "1234", data becomes {"mobileno":"<msisdn>","pin":"<current
            // pin>","newpin":"1234"}. It is encrypted before it leaves this method, so the task
            // receives the path as params[0] and the ciphertext as params[1].
            PinChangeTask task = new PinChangeTask();
            task.execute(AppConstants.changePinPath, new CryptoHelper().encrypt(data));
        } else {
            showErrorDialog(getString(R.string.pin_not_match));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Runs the HTTPS request on a background thread and turns the reply into a result dialog on
     * the main thread. The fields hold the URL and body of the latest request.
     */
    public class PinChangeTask extends AsyncTask<String, Void, String> {
        public String requestBody = "";
        public String endpoint = "";
        public URL url;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {
            // params[0] is a path appended to AppConstants.baseUrl; params[1] is the payload,
            // already encrypted.
            endpoint = AppConstants.baseUrl.concat(params[0]);
            String data = params[1];

            try {
                url = new URL(endpoint);
                // The encrypted string is inserted as-is as the value of "input", so the body
                // stays valid JSON only if that string has no quotes or backslashes.
                requestBody = "{\"input\":\"" + data + "\"}";

                // Load the pinned certificates from assets
                CertificateFactory cf;
                // Three certificates are read from assets on every call, before any connection is
                // made. A missing or unreadable file throws, is caught below, and ends in the
                // failure dialog.
                cf = CertificateFactory.getInstance("X.509");
                InputStream cert;
                InputStream caCert;
                InputStream caInterCert;
                Certificate ca, interCa, testCa;
                cert = null;
                caCert = null;
                caInterCert = null;

                try {
                    cert = new BufferedInputStream(getAssets().open("rom_production.cer"));
                    testCa = cf.generateCertificate(cert);

                    caCert = new BufferedInputStream(getAssets().open("root.cer"));
                    ca = cf.generateCertificate(caCert);

                    caInterCert = new BufferedInputStream(getAssets().open("intermediate.cer"));
                    interCa = cf.generateCertificate(caInterCert);

                    System.out.println("testCert=" + ((X509Certificate) testCa).getSubjectDN());
                } finally {
                    // Streams are closed even when parsing fails, and only those already opened
                    // are non-null.
                    if (cert != null) cert.close();
                    if (caCert != null) caCert.close();
                    if (caInterCert != null) caInterCert.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStone = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory store, which then holds just the
                // three certificates as trusted entries.
                keyStone.load(null, null);
                keyStone.setCertificateEntry("testCert", testCa);
                keyStone.setCertificateEntry("rootCert", ca);
                keyStone.setCertificateEntry("intermediateCert", interCa);

                // Create a KeyManager from the Keystore
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                // The store holds no private keys, so these key managers have no client key to
                // present.
                keyManagerFactory.init(keyStone, null); // add the Keystore
                KeyManager[] kmf = keyManagerFactory.getKeyManagers();

                // Create a TrustManager that trusts the KeyStore
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Trust managers built from this store accept only server chains that lead to one
                // of the three stored certificates.
                trustManagerFactory.init(keyStone);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                SSLContext context = SSLContext.getInstance("TLS");
                // init the SSLContext with the key and trust managers
                context.init(kmf, trustManagers, null);

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                try {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                // The bearer header is added only when a token is present.
                if (!AppConfig.accessToken.equals("")) {
                    urlConnection.setRequestProperty("Authorization", "Bearer " + AppConfig.accessToken);
                }
                // The socket factory built above is used only when AppConfig.sslPinningEnabled is
                // true. Otherwise the connection keeps the platform's default trust, though the
                // certificates were still loaded.
                if (AppConfig.sslPinningEnabled)
                    urlConnection.setSSLSocketFactory(context.getSocketFactory());
                urlConnection.connect();

                // Send post
                OutputStream outputStream = urlConnection.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                // Newlines are stripped before the body is written as UTF-8, and closing the
                // writer completes the request body.
                writer.write(requestBody.replace("\n", ""));
                writer.flush();
                writer.close();

                // Process the response
                StringBuilder stringBuilder = new StringBuilder();
                String currentLine;

                // Only status 200 yields a body. Each line gets a trailing "\n", which JSONObject
                // skips as whitespace.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = urlConnection.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);

                    while ((currentLine = br.readLine()) != null) {
                        stringBuilder.append(currentLine + "\n");
                    }
                    br.close();

                    return stringBuilder.toString();
                } else {
                    // Non-200 replies are only logged, then fall through to the null return below.
                    Log.e("PIN-ResponseMessage", urlConnection.getResponseMessage());
                }
                } finally {
                    // This runs on every path out of the try, including the return of the body.
                    urlConnection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            // This is reached on any non-200 status or caught exception, and onPostExecute then
            // reports the failure.
            return null;
        }

        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);

            if (response != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // The reply must look like {"output":"<ciphertext>"}, and the decrypted text
                    // must itself be a JSON object with "status" and "message" strings.
                    String output = jsonResponse.getString("output");
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String plainResponse = cryptoHelper.decrypt(output);
                    JSONObject OutputResponse = new JSONObject(plainResponse);

                    String status = OutputResponse.getString("status");
                    String message = OutputResponse.getString("message");
                    showResultDialog(message, status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null response means a non-200 status or a caught exception, and status "fail"
                // makes the dialog send the user to Home.
                showResultDialog(getString(R.string.some_problem), "fail");
            }
        }
    }
}
