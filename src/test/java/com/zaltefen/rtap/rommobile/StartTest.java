/*
 * Starts MainActivity after AppDriver.device sets the device id, network type and operator name,
 * then checks where the start gate leads: Login, LoginOTPRequest, GetOTPIndy or an error dialog. A
 * known device on mobile data reaches Login, Wi-Fi goes to the OTP request, and an unknown device
 * goes to registration. Two tests remove a seed key so that one server call answers HTTP 500, then
 * check the message shown.
 */
package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.device;
import static com.zaltefen.rtap.rommobile.AppDriver.next;
import static com.zaltefen.rtap.rommobile.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.ConnectivityManager;

import com.zaltefen.rtap.rommobile.OAuth.Login;
import com.zaltefen.rtap.rommobile.OAuth.LoginOTPRequest;
import com.zaltefen.rtap.rommobile.Register.GetOTPIndy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import unnamed.AppConfig;

/** The program's start: the network and device gate in MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void knownDeviceOnMobileDataGoesToLogin() throws Exception {
        // On mobile data, the known device leads to Login, sets AppConfig.mobileNumber to that
        // device's agent number and leaves Login running.
        device("stand-in-device-1", ConnectivityManager.TYPE_MOBILE, "AIS");
        MainActivity main = start();
        Login login = next(main, Login.class);
        assertEquals("0812345678", AppConfig.mobileNumber);
        assertFalse(login.isFinishing());
    }

    @Test
    public void wifiGoesToOtpRequest() throws Exception {
        device("stand-in-device-1", ConnectivityManager.TYPE_WIFI, "AIS");
        MainActivity main = start();
        next(main, LoginOTPRequest.class);
    }

    @Test
    public void unregisteredNumberGoesToRegistration() throws Exception {
        device("stand-in-device-new", ConnectivityManager.TYPE_MOBILE, "AIS");
        MainActivity main = start();
        next(main, GetOTPIndy.class);
    }

    @Test
    public void noNetworkShowsTheNoNetworkDialog() throws Exception {
        // A network type of -1 stands for no connection, so the gate stops at the no-network
        // dialog without leaving MainActivity.
        device("stand-in-device-1", -1, "AIS");
        MainActivity main = start();
        assertEquals(main.getString(R.string.no_network), AppDriver.dialogText(null));
    }

    @Test
    public void failedVersionCheckWithoutOtpLoginShowsTheOperatorMessage() throws Exception {
        server.state.seed.remove("devices"); // the version check answers HTTP 500
        device("stand-in-device-1", ConnectivityManager.TYPE_MOBILE, "AIS");
        // otpLoginEnabled is a static field, so the finally sets it back to true for the tests
        // that run after this one in the same process.
        AppConfig.otpLoginEnabled = false;
        try {
            MainActivity main = start();
            assertEquals(main.getString(R.string.transaction_need_operator), AppDriver.dialogText(null));
        } finally {
            AppConfig.otpLoginEnabled = true;
        }
    }

    @Test
    public void failedProfileFetchShowsAnError() throws Exception {
        server.state.seed.remove("agreements"); // the profile fetch answers HTTP 500
        device("stand-in-device-1", ConnectivityManager.TYPE_MOBILE, "AIS");
        MainActivity main = start();
        assertEquals(main.getString(R.string.some_problem), AppDriver.dialogText(null));
    }
}
