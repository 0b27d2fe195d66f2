/*
 * Shows a fingerprint setup screen whose starting state comes from the stored fingerprint
 * preference: a success state with a button that toggles PIN entry, or PIN entry with a failure
 * message. On API 23 and later, once the permission is granted and a fingerprint is enrolled,
 * setupViews calls createKey to generate an AES key in the Android keystore, then initCipher to
 * bind a cipher to that key, and passes the cipher as a CryptoObject to FingerprintHandler while a
 * dialog is shown. createKey has to run before initCipher because it assigns keyStore. When the
 * dialog closes after a successful scan, the preference is rewritten so fingerprint use is turned
 * on.
 */
package unnamed;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.OAuth.Login;
import com.zaltefen.rtap.rommobile.R;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintFragment extends BaseFragment {

    public TextView              titleText;
    public TextView              directionText;
    public TextView              enterPinText;
    public EditText              pinEdit;
    public ImageView             fingerImage;
    public LinearLayout          pinLayout;
    public Button                newFingerButton;
    public TextFormatter         fontHelper;
    /**
     * Set in onAttach from the host activity; attaching to any other host throws.
     */
    public OnFragmentInteractionListener mListener;
    public File enrollmentFlagFile;
    /**
     * Null until createKey runs; initCipher reads it and would fail if it were called first.
     */
    public KeyStore keyStore;
    /**
     * Set by initCipher and wrapped into the CryptoObject used for authentication.
     */
    public Cipher cipher;

    public FingerprintFragment() {
    }

    public static FingerprintFragment newInstance() {
        return new FingerprintFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The interface declares no methods, so this check only requires the host to implement it,
        // and the message names the host that does not.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_finger_print,
                container, false);
        // All setup, including the permission request, key generation and scan dialog, runs each
        // time the view is created, not once per fragment.
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Binds an encrypting cipher to the stored key. It returns false only when the platform
     * reports the key as permanently invalidated, so the caller skips scanning; every other
     * failure is rethrown as a RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            // The AES/CBC/PKCS7 transformation has to match the block mode and padding given to
            // the key in createKey, or init fails.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // The keystore must be loaded before getKey; the Android keystore takes no input
            // stream, so null is passed.
            keyStore.load(null);
            // The alias must match the one used in createKey. Entries in this keystore have no
            // password, so null is passed.
            SecretKey key =(SecretKey) keyStore.getKey("keyStoreAIS",
                    null);
            // No IV is supplied, so the provider generates one for encryption. Because the key
            // requires user authentication, the cipher only becomes usable through the fingerprint
            // authentication it is handed to.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Generates an AES key under a fixed alias and also assigns keyStore. It runs on every
     * setupViews call that reaches the enrolled-fingerprint branch.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createKey() {
        try {
            // A failure here is only printed, and keyStore keeps its previous value.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            keyStore.load(null);
            // The key is limited to CBC with PKCS7 padding and requires user authentication before
            // each use, which ties it to the fingerprint flow.
            keyGenerator.init(new KeyGenParameterSpec.Builder("keyStoreAIS",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    public final void setupViews(View rootView) {
        // Each call builds a new formatter, and each loadTypeface call reads the font file named
        // by a string resource from the assets.
        fontHelper = new TextFormatter(getActivity());
        titleText = (TextView) rootView.findViewById(R.id.tv_fingerprint_title);
        titleText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        directionText = (TextView) rootView.findViewById(R.id.tv_direction);
        directionText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        enterPinText = (TextView) rootView.findViewById(R.id.tv_enter_pin);
        enterPinText.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        pinEdit = (EditText) rootView.findViewById(R.id.edt_pin);
        pinEdit.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        fingerImage = (ImageView) rootView.findViewById(R.id.img_finger_print);
        pinLayout = (LinearLayout) rootView.findViewById(R.id.lay_enter_pin);
        newFingerButton = (Button) rootView.findViewById(R.id.btn_new_finger);
        newFingerButton.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        enrollmentFlagFile = new File("isylrbo");

        // The stored fingerprint preference ("use,<encoded PIN>", read by Login and the confirm
        // screens) decides the state; the relative flag file above never exists.
        if (PreferenceStore.getString(getActivity(), AppConfig.fingerprintPrefKey).startsWith("use,")){
            // Fingerprint already in use: hide PIN entry, show the success message in the primary
            // colour, and offer the button to add another finger.
            pinLayout.setVisibility(View.GONE);
            directionText.setText(R.string.finger_print_success);
            fingerImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.colorPrimary) );
            directionText.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
            newFingerButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.INVISIBLE);

        } else {
            // Not yet in use: show PIN entry and the failure message in the badge colour, with the
            // add-finger button hidden.
            pinLayout.setVisibility(View.VISIBLE);
            directionText.setText(R.string.finger_print_fails);
            enterPinText.setText(R.string.enter_pin_scanfinger);
            fingerImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.badge_color) );
            directionText.setTextColor(ContextCompat.getColor(getActivity(),R.color.badge_color));
            newFingerButton.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
        }

        // The toggle decides by pinLayout visibility: if PIN entry is hidden it is opened with
        // neutral colours and a Cancel label; otherwise the success state and the add-finger label
        // come back.
        newFingerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pinLayout.getVisibility() != View.VISIBLE) {
                    pinLayout.setVisibility(View.VISIBLE);
                    directionText.setText("");
                    enterPinText.setText(R.string.enter_pin_scanfinger);
                    fingerImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.colorInputText) );
                    directionText.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorInputText));
                    newFingerButton.setText(R.string.cancel);
                    titleText.setVisibility(View.VISIBLE);
                } else {
                    pinLayout.setVisibility(View.GONE);
                    directionText.setText(R.string.finger_print_success);
                    fingerImage.setColorFilter(ContextCompat.getColor(getActivity(),R.color.colorPrimary) );
                    directionText.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                    newFingerButton.setVisibility(View.VISIBLE);
                    newFingerButton.setText(R.string.add_new_finger_print_new);
                    titleText.setVisibility(View.INVISIBLE);
                }
            }
        });

        //check if have finger enroll
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // These system services exist only from API 23, which is why they are looked up inside
            // the version check.
            KeyguardManager keyguardManager =
                    (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager =
                    (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);

            // Without the permission, a request with code 1 is made and no scan starts in this
            // call.
            if ( ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        1);
            } else {

                // Without fingerprint hardware nothing else changes, so the state set above stays
                // on screen.
                if (fingerprintManager.isHardwareDetected()) {

                    if (!fingerprintManager.hasEnrolledFingerprints()) {

                        // A device with hardware but no enrolled fingerprint gets this message in
                        // place of the direction text, and no key is created.
                        directionText.setText("Register at least one fingerprint in Settings");

                    } else {

                        // A key is generated before initCipher loads it by the same alias.
                        createKey();

                        // On false, meaning the key is permanently invalidated, no dialog is shown
                        // and no scan starts.
                        if (initCipher()) {

                            FingerprintManager.CryptoObject cryptoObject =
                                    new FingerprintManager
                                            .CryptoObject(cipher);

                            // The helper receives the direction text and fingerprint image so it
                            // can update them during the scan.
                            FingerprintHandler helper = new FingerprintHandler(getActivity());
                            helper.setViews(directionText, fingerImage);
                            // A good scan dismisses this popup (FingerprintHandler) and turns
                            // fingerprint use on with the PIN of this login, as Login's offer does.
                            Login.fingerprintSucceeded = false;
                            // Login.fingerprintSucceeded was cleared just above, so a success left
                            // over from an earlier scan cannot trigger the save in the dismiss
                            // listener.
                            AlertDialog scanDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.enter_pin_scanfinger).create();
                            // The listener runs however the dialog is closed, but it writes only
                            // after a successful scan, so cancelling leaves the preference as it
                            // was. The "use," prefix is the one setupViews checks for on the next
                            // visit.
                            scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    if (Login.fingerprintSucceeded) {
                                        PreferenceStore.putString(getActivity(), AppConfig.fingerprintPrefKey,
                                                "use," + StringCodec.encode(AppConfig.pin));
                                        directionText.setText(R.string.finger_print_success);
                                    }
                                }
                            });
                            scanDialog.show();
                            // The helper gets the dialog before authenticate starts, so it already
                            // holds it when a scan result arrives.
                            helper.setDialog(scanDialog);
                            helper.authenticate(fingerprintManager, cryptoObject);
                        }

                    }

                }
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }

    /**
     * Declares no methods; onAttach uses it only to check the host's type.
     */
    public interface OnFragmentInteractionListener {
    }

}
