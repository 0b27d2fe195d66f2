/*
 * Third step of the top-up flow. It shows the code and amount from RabbitTopupAmount and confirms
 * the top-up either with a typed agent code or with a fingerprint scan. The fingerprint route is
 * offered on API 23+ only when AppConfig enables it and a saved preference holds the "use" flag
 * and a PIN. The scan runs startFingerprintAuth, then initKeyStore, then initCipher, then
 * FingerprintAuthCallback.authenticate, which stores its CancellationSignal in
 * fingerprintCancellation. onPause, the use-PIN button and the confirm button cancel through that
 * field, and onResume restarts a cancelled scan while the fingerprint panel is visible. Both
 * routes start RabbitTopupResult with the same extras.
 */
package com.zaltefen.rtap.rommobile.RabbitTopup;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import unnamed.AppConfig;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import unnamed.PreferenceStore;
import unnamed.StringCodec;
import unnamed.InputValidator;
import unnamed.TextFormatter;

public class RabbitTopupConfirm extends MasterActivity implements View.OnClickListener
{
    public TextFormatter typefaces;

    public String code = "";
    /**
     * Read from the "rabbit_amount" extra, and 0 when that key is absent.
     */
    public int amount = 0;

    public LinearLayout lay_confirm_fingerprint;
    public LinearLayout lay_confirm_pin;
    public EditText edt_agent_code;

    // for fingerprints
    public KeyStore keyStore;
    /**
     * Set by initCipher and wrapped in the CryptoObject that is passed to FingerprintManager.
     */
    public Cipher cipher;
    /**
     * Replaced by FingerprintAuthCallback.authenticate on each new scan and null until the first
     * one. It is the only handle this class uses to stop the sensor.
     */
    private CancellationSignal fingerprintCancellation;

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops listening while the screen is hidden. The error this cancel produces is ignored by
        // onAuthenticationError.
        if (fingerprintCancellation != null)
        {
            fingerprintCancellation.cancel();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restarts only when a scan was started and later cancelled, and the fingerprint panel is
        // still showing. After the user picks the PIN panel, that panel's visibility is GONE, so
        // no scan restarts.
        if (fingerprintCancellation != null && fingerprintCancellation.isCanceled()
                && lay_confirm_fingerprint != null && lay_confirm_fingerprint.getVisibility() == View.VISIBLE)
        {
            try
            {
                startFingerprintAuth();
            }
            catch (CertificateException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rabbit_topup_confirm);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // Both values come from RabbitTopupAmount, and the launching intent must carry extras or
        // getExtras returns null here.
        code = b.getString("rabbit_code", null);
        amount = b.getInt("rabbit_amount", 0);

        setActionBarTitle(R.string.rabbitlinetopup);
        initActionBar();

        initViews();
    }

    public final void initViews()
    {
        typefaces = new TextFormatter(this);

        final TextView tv_label_phone_number = (TextView) findViewById(R.id.tv_label_phone_number);
        tv_label_phone_number.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        final TextView tv_phone_number = (TextView) findViewById(R.id.tv_phone_number);
        tv_phone_number.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tv_phone_number.setText(code);

        final TextView tv_label_choose_amount = (TextView) findViewById(R.id.tv_label_choose_amount);
        tv_label_choose_amount.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        final TextView tv_topup_amount = (TextView) findViewById(R.id.tv_topup_amount);
        tv_topup_amount.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        DecimalFormat decimalFormat = new DecimalFormat("#,###");
        // The int is widened to Double for DecimalFormat, so 1500 displays as "1,500".
        tv_topup_amount.setText(decimalFormat.format(Double.valueOf(amount)));

        final TextView tv_currency = (TextView) findViewById(R.id.tv_currency);
        tv_currency.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        final TextView tv_label_agent_code = (TextView) findViewById(R.id.tv_label_agent_code);
        tv_label_agent_code.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        edt_agent_code = (EditText) findViewById(R.id.edt_agent_code);
        edt_agent_code.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));


        final Button btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn_confirm.setOnClickListener(this);

        // fingerprints
        lay_confirm_fingerprint = (LinearLayout) findViewById(R.id.lay_confirm_fingerprint);
        lay_confirm_pin = (LinearLayout) findViewById(R.id.lay_confirm_pin);
        // The PIN panel is the default. The fingerprint check below may swap the two panels, and
        // every change of view sets one of them VISIBLE and the other GONE.
        lay_confirm_fingerprint.setVisibility(View.GONE);
        lay_confirm_pin.setVisibility(View.VISIBLE);

        final TextView tv_header = (TextView) findViewById(R.id.tv_header);
        tv_header.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        final Button btn_use_pin = (Button) findViewById(R.id.btn_use_pin);
        btn_use_pin.setTypeface(typefaces.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btn_use_pin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LinearLayout lay_confirm_fingerprint = (LinearLayout) findViewById(R.id.lay_confirm_fingerprint);
                LinearLayout lay_confirm_pin = (LinearLayout) findViewById(R.id.lay_confirm_pin);

                // Choosing PIN also cancels any running scan. Because the fingerprint panel is now
                // GONE, onResume will not restart it.
                lay_confirm_fingerprint.setVisibility(View.GONE);
                lay_confirm_pin.setVisibility(View.VISIBLE);

                if (fingerprintCancellation != null)
                {
                    fingerprintCancellation.cancel();
                }
            }
        });

        // check fingerprint
        if (Build.VERSION.SDK_INT >= 23)
        {
            //Check Enable Fingerprint
            if (AppConfig.fingerprintEnabled == true)
            {
                // The preference is read as a comma-separated pair, with the flag at index 0 and
                // the encoded PIN at index 1. Index 1 is used only when the split gives more than
                // one part.
                String[] savedFingerprint = PreferenceStore.getString(this, AppConfig.fingerprintPrefKey).split(",");
                String encodedPin = savedFingerprint.length > 1 ? savedFingerprint[1] : "";
                String pin = StringCodec.decode(encodedPin);

                // Fingerprint is offered only when the decoded PIN is non-empty and the flag
                // equals "use". Otherwise the PIN panel stays.
                if (!pin.equals("") && savedFingerprint[0].equals("use"))
                {
                    lay_confirm_fingerprint.setVisibility(View.VISIBLE);
                    lay_confirm_pin.setVisibility(View.GONE);

                    // Kept in AppConfig because onAuthenticationSucceeded reads it from there.
                    AppConfig.rabbitFingerprintPin = pin;

                    enableFingerprintLogin();
                }
                else
                {
                    lay_confirm_fingerprint.setVisibility(View.GONE);
                    lay_confirm_pin.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request code 1 is the code used by both USE_FINGERPRINT permission requests in this
        // class.
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array means the request was interrupted. Only an actual
                // grant swaps to the fingerprint panel and starts a scan.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    try
                    {
                        LinearLayout lay_confirm_fingerprint = (LinearLayout) findViewById(R.id.lay_confirm_fingerprint);
                        LinearLayout lay_confirm_pin = (LinearLayout) findViewById(R.id.lay_confirm_pin);

                        lay_confirm_fingerprint.setVisibility(View.VISIBLE);
                        lay_confirm_pin.setVisibility(View.GONE);

                        startFingerprintAuth();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    public final void enableFingerprintLogin()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            // While permission is missing, the request is sent and the PIN panel is shown in the
            // meantime. onRequestPermissionsResult switches back to fingerprint if the permission
            // is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 1);

                lay_confirm_fingerprint.setVisibility(View.GONE);
                lay_confirm_pin.setVisibility(View.VISIBLE);
            }
            else
            {
                lay_confirm_fingerprint.setVisibility(View.VISIBLE);
                lay_confirm_pin.setVisibility(View.GONE);

                try
                {
                    startFingerprintAuth();
                }
                catch (CertificateException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_confirm)
        {
            // The operator name of the current network is checked. An unrecognised operator stops
            // the confirm with showTransactionDialog, unless either AppConfig skip flag is set.
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

            if (!InputValidator.isValidOperator(telephonyManager.getNetworkOperatorName()))
            {
                if (!AppConfig.operatorCheckSkipped && !AppConfig.simCheckSkipped)
                {
                    showTransactionDialog();
                    return;
                }
            }

            // Only the length of the agent code is checked here, and it must be 4 characters or
            // more.
            if (edt_agent_code.getText().length() >= 4)
            {
                // Stops a scan that is still running so it cannot start the result screen a second
                // time.
                if (fingerprintCancellation != null)
                {
                    fingerprintCancellation.cancel();
                }
                Intent intent = new Intent(this, RabbitTopupResult.class);
                // The key "rabbie_code" matches the key RabbitTopupResult reads, while the earlier
                // screens use "rabbit_code".
                intent.putExtra("rabbie_code", code);
                intent.putExtra("rabbit_amount", amount);
                // The transaction time is a fixed string, and the id is the code with a fixed
                // suffix appended. The result screen shows both as given.
                intent.putExtra("rabbit_transaction", "11/07/2018, 15:40");
                intent.putExtra("rabbit_transaction_id", code + "11072018");

                startActivity(intent);
            }
            else
            {
                String warning = getString(R.string.warning_wrong_pin);

                showErrorDialog(warning);
            }
        }
    }


    /**
     * An inner, non-static class, so it reaches code, amount, the panels and
     * fingerprintCancellation of the enclosing activity. Every callback goes through showResult:
     * true starts RabbitTopupResult and false marks the fingerprint panel as failed.
     */
    @TargetApi(23)
    public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback
    {
        public final Context context;

        public FingerprintAuthCallback(Context context)
        {
            this.context = context;
        }

        public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject)
        {
            // A new signal is made for each scan because a cancelled CancellationSignal stays
            // cancelled. It is stored before the permission check, so the lifecycle methods always
            // see the latest one.
            CancellationSignal cancellation = new CancellationSignal();
            fingerprintCancellation = cancellation;

            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            manager.authenticate(cryptoObject, cancellation, 0, this, null);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString)
        {
            // onPause cancels the listening and onResume starts it again, so that cancel is no failure.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return;
            this.showResult("Fingerprint Authentication error\n" + errString, false);
        }

        @Override
        public void onAuthenticationFailed()
        {
            // A finger that is not recognised leaves the sensor listening, so the user can try
            // again without restarting.
            this.showResult(context.getString(R.string.finger_print_fails), false);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
        {
            // Help events, such as a partial scan, are also shown as a failure. Listening
            // continues after them.
            this.showResult("Fingerprint Authentication help\n" + helpString, false);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
        {
            this.showResult(AppConfig.rabbitFingerprintPin, true);
        }

        public void showResult(String pin, Boolean result)
        {
            if (result)
            {
                // Uses the same extras as the agent-code route in onClick, so RabbitTopupResult
                // behaves the same for both routes.
                Intent intent = new Intent(RabbitTopupConfirm.this, RabbitTopupResult.class);
                intent.putExtra("rabbie_code", code);
                intent.putExtra("rabbit_amount", amount);
                intent.putExtra("rabbit_transaction", "11/07/2018, 15:40");
                intent.putExtra("rabbit_transaction_id", code + "11072018");

                startActivity(intent);
            }
            else
            {
                // A failure changes only the look of the panel, setting the header text and
                // tinting the icon. The panel stays visible.
                TextView tv_header = (TextView) lay_confirm_fingerprint.findViewById(R.id.tv_header);
                tv_header.setText(R.string.finger_print_fails);

                ImageView img_fingerprint = (ImageView) lay_confirm_fingerprint.findViewById(R.id.img_fingerprint);
                img_fingerprint.setColorFilter(ContextCompat.getColor(context, R.color.badge_color));
            }
        }
    }

    /**
     * The steps run in order: permission, then sensor and enrolment, then key generation, then
     * cipher setup. A device with no sensor, or with no enrolled finger, returns without starting
     * a scan.
     */
    public final void startFingerprintAuth() throws CertificateException
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);


            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 1);
            }
            else
            {
                if (!fingerprintManager.isHardwareDetected()
                        || !fingerprintManager.hasEnrolledFingerprints())
                {
                    return;
                }

                // A key under "keyStoreAIS" is generated on every call, before initCipher reads it
                // by that alias.
                initKeyStore();

                if (initCipher())
                {

                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    FingerprintAuthCallback authenticationCallback = new FingerprintAuthCallback(this);
                    authenticationCallback.authenticate(fingerprintManager, cryptoObject);
                }
            }
        }
    }

    public boolean initCipher() throws CertificateException
    {
        try
        {
            // AES/CBC/PKCS7 must match the block mode and padding the key was generated with in
            // initKeyStore, or cipher.init rejects the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e) {

            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // An AndroidKeyStore instance must be loaded with load(null) before keys can be read
            // from it.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("keyStoreAIS", null);
            // The key requires user authentication, so this cipher becomes usable only through the
            // CryptoObject after a successful scan. The method either returns true or throws a
            // RuntimeException.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    public void initKeyStore() throws CertificateException
    {
        try
        {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        KeyGenerator keyGenerator;
        try
        {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        }
        catch (NoSuchAlgorithmException |
                NoSuchProviderException e)
        {

            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try
        {
            keyStore.load(null);

            if (Build.VERSION.SDK_INT >= 23)
            {
                // Limits the key to CBC with PKCS7 padding and requires user authentication, which
                // ties the cipher to the fingerprint scan.
                keyGenerator.init(new
                        KeyGenParameterSpec.Builder("keyStoreAIS",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
            }


            keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | IOException e)
        {
            throw new
                    RuntimeException(e);
        }
    }
}
