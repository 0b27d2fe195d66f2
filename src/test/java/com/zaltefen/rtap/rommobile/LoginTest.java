/*
 * Starts the app through AppDriver and checks the login paths against the StandInServer: OTP
 * request and confirmation on an unbound device, PIN login, fingerprint login with a stored PIN,
 * and the agreement screen shown before Home. The OTP tests share otpScreen, which sets up a Wi-Fi
 * device, requests an OTP for a number and returns the screen that takes it; the test then reads
 * the issued code from server.state.otps. PIN tests begin at loginScreen for a device id. Checks
 * look at the next activity, the dialog text, AppConfig statics and the server's tokens and agent
 * records.
 */
package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.click;
import static com.zaltefen.rtap.rommobile.AppDriver.loginScreen;
import static com.zaltefen.rtap.rommobile.AppDriver.next;
import static com.zaltefen.rtap.rommobile.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MultiAgreement.AgreementDetail;
import com.zaltefen.rtap.rommobile.MultiAgreement.MultiAgreement;
import com.zaltefen.rtap.rommobile.OAuth.Login;
import com.zaltefen.rtap.rommobile.OAuth.LoginConfirmOTP;
import com.zaltefen.rtap.rommobile.OAuth.LoginOTPRequest;
import com.zaltefen.rtap.rommobile.Register.GetOTPIndy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;

import standin.AndroidKeyStoreStandIn;
import standin.StandInServer;
import unnamed.AppConfig;
import unnamed.PreferenceStore;
import unnamed.StringCodec;

/** OTP login, PIN login (and fingerprint) and the agreements, from the program's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
    }

    /** On Wi-Fi the agent asks for an OTP for the number and reaches the screen that takes it. */
    private LoginConfirmOTP otpScreen(String number) throws Exception {
        AppDriver.device("stand-in-device-3", ConnectivityManager.TYPE_WIFI, "AIS"); // a device the stand-in has not bound
        LoginOTPRequest request = next(AppDriver.start(), LoginOTPRequest.class);
        type(request, R.id.edt_phone_number, number);
        click(request, R.id.btn_reg_otp);
        return next(request, LoginConfirmOTP.class);
    }

    @Test
    public void otpLoginLeadsToThePinScreenAndBindsTheDevice() throws Exception {
        AppDriver.permissions();
        LoginConfirmOTP confirm = otpScreen("0812345678");
        // The right OTP is read from the server's per-number map; once confirmed, the map must be
        // empty and AppConfig must hold the number.
        type(confirm, R.id.edt_otp, server.state.otps.get("0812345678"));
        click(confirm, R.id.btn_confirm);
        Login login = next(confirm, Login.class);
        assertEquals("0812345678", AppConfig.mobileNumber);
        assertTrue(server.state.otps.isEmpty());
        AppDriver.pin(login, "1234");
        AppDriver.loginScreen("stand-in-device-3"); // next start on mobile data: the device now has the agent's number
    }

    @Test
    public void wrongOtpIsRefusedWithTheServersMessage() throws Exception {
        LoginConfirmOTP confirm = otpScreen("0812345678");
        String otp = server.state.otps.get("0812345678");
        // Builds a code that is surely wrong and still four digits: 0420 becomes 0421, and 9999
        // wraps through % 10000 to 0, printed as 0000 by %04d.
        type(confirm, R.id.edt_otp, String.format("%04d", (Integer.parseInt(otp) + 1) % 10000));
        click(confirm, R.id.btn_confirm);
        assertEquals("รหัส OTP ไม่ถูกต้อง", AppDriver.dialogText(null));
    }

    @Test
    public void otpForAnUnregisteredNumberLeadsToRegistration() throws Exception {
        // 0869990000 has no agent on the server, so even the right OTP leads to GetOTPIndy instead
        // of Login.
        LoginConfirmOTP confirm = otpScreen("0869990000");
        type(confirm, R.id.edt_otp, server.state.otps.get("0869990000"));
        click(confirm, R.id.btn_confirm);
        next(confirm, GetOTPIndy.class);
    }

    @Test
    public void pinLoginReachesHomeWithTheIssuedToken() throws Exception {
        AppDriver.login("stand-in-device-1", "1234");
        // The access token AppConfig holds after login must map to the agent's number in the
        // server's token table.
        assertEquals("0812345678", server.state.tokens.get(AppConfig.accessToken));
    }

    @Test
    public void wrongPinIsRefusedWithTheServersMessage() throws Exception {
        Login login = loginScreen("stand-in-device-1");
        type(login, R.id.edt_pin, "9999");
        click(login, R.id.btn_confirm);
        assertEquals("รหัส PIN ไม่ถูกต้อง", AppDriver.dialogText(null));
    }

    @Test
    public void storedFingerprintLogsInWithTheStoredPin() throws Exception {
        Security.addProvider(new AndroidKeyStoreStandIn());
        FingerprintManager fingerprints = (FingerprintManager) AppDriver.app().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager scanner = Shadow.extract(fingerprints);
        scanner.setIsHardwareDetected(true);
        scanner.setHasEnrolledFingerprints(true);
        // The preference value "use," plus the encoded PIN 1234 is put in place before the login
        // screen opens; a successful scan must then reach Home with a token for 0812345678.
        PreferenceStore.putString(AppDriver.app(), AppConfig.fingerprintPrefKey, "use," + StringCodec.encode("1234"));
        Login login = loginScreen("stand-in-device-1");
        scanner.authenticationSucceeds();
        next(login, Home.class);
        assertEquals("0812345678", server.state.tokens.get(AppConfig.accessToken));
    }

    @Test
    public void usePinStopsTheFingerprintListening() throws Exception {
        // The scanner here comes from AppDriver.fingerprintScanner, with no provider or hardware
        // set up by hand as in the test above.
        ShadowFingerprintManager scanner = AppDriver.fingerprintScanner();
        PreferenceStore.putString(AppDriver.app(), AppConfig.fingerprintPrefKey, "use," + StringCodec.encode("1234"));
        Login login = loginScreen("stand-in-device-1");
        // Waits until the fingerprint popup is showing before pressing its use-PIN button;
        // AppDriver.touchIgnored is then called with the scanner.
        AppDriver.await(() -> Login.getFingerprintPopup(login) != null && Login.getFingerprintPopup(login).isShowing());
        Login.getFingerprintPopup(login).findViewById(R.id.btn_use_pin).performClick();
        AppDriver.touchIgnored(scanner);
    }

    @Test
    public void unacceptedAgreementsAreAcceptedBeforeHome() throws Exception {
        Login login = loginScreen("stand-in-device-2");
        // Device 2 logs in with PIN 5678 as agent 0891112222.
        type(login, R.id.edt_pin, "5678");
        click(login, R.id.btn_confirm);
        // The dialog after login is closed with btn_cancel, after which MultiAgreement must open.
        AppDriver.await(() -> (View) ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel)).performClick();
        MultiAgreement agreement = next(login, MultiAgreement.class);
        // Reading the business condition opens AgreementDetail with AppConfig.businessConditionUrl
        // in its WebView.
        click(agreement, R.id.tvReadBusinessCondition);
        AgreementDetail detail = next(agreement, AgreementDetail.class);
        assertEquals(AppConfig.businessConditionUrl,
                shadowOf((WebView) detail.findViewById(R.id.webViewAgreement)).getLastLoadedUrl());
        click(agreement, R.id.btn_confirm);
        // Confirming with cbkAgreement3 still unticked must show please_accpet_all_agreement.
        assertEquals(agreement.getString(R.string.please_accpet_all_agreement), AppDriver.dialogText(null));
        ((CheckBox) agreement.findViewById(R.id.cbkAgreement3)).setChecked(true);
        // The first confirm after ticking runs while the server is unreachable and must report
        // some_problem; the second goes through to Home.
        assertEquals(agreement.getString(R.string.some_problem), AppDriver.unreachable(() -> click(agreement, R.id.btn_confirm)));
        click(agreement, R.id.btn_confirm);
        next(agreement, Home.class);
        // The server's accepted list for the agent ends with 3, the agreement ticked here.
        assertEquals("[\"1\",\"4\",\"5\",\"6\",\"3\"]", server.state.agent("0891112222").getJSONArray("accepted").toString());
    }
}
