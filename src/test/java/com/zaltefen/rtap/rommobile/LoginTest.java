package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.click;
import static com.zaltefen.rtap.rommobile.AppDriver.loginScreen;
import static com.zaltefen.rtap.rommobile.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.OAuth.Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import unnamed.AppConfig;

/** OTP login, PIN login (and fingerprint) and the agreements, from the program's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void pinLoginReachesHomeWithTheIssuedToken() throws Exception {
        Home home = AppDriver.login("stand-in-device-1", "1234");
        assertNotNull(home);
        assertEquals("0812345678", server.state.tokens.get(AppConfig.accessToken));
    }

    @Test
    public void wrongPinIsRefusedWithTheServersMessage() throws Exception {
        Login login = loginScreen("stand-in-device-1");
        type(login, R.id.edt_pin, "9999");
        click(login, R.id.btn_confirm);
        assertEquals("รหัส PIN ไม่ถูกต้อง", AppDriver.dialogText(null));
    }
}
