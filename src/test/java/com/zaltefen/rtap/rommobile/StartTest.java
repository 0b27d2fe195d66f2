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

import unnamed.AppConfig;

/** The program's start: the network and device gate in MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.server();
    }

    @Test
    public void knownDeviceOnMobileDataGoesToLogin() throws Exception {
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
        device("stand-in-device-1", -1, "AIS");
        MainActivity main = start();
        assertEquals(main.getString(R.string.no_network), AppDriver.dialogText(null));
    }
}
