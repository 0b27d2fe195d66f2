package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.await;
import static com.zaltefen.rtap.rommobile.AppDriver.dialogText;
import static com.zaltefen.rtap.rommobile.AppDriver.next;
import static com.zaltefen.rtap.rommobile.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.About.BusinessAgreement;
import com.zaltefen.rtap.rommobile.About.ChangePinNew;
import com.zaltefen.rtap.rommobile.About.ChangePinNewConfirm;
import com.zaltefen.rtap.rommobile.About.ChangePinOldPin;
import com.zaltefen.rtap.rommobile.About.DataPrivacy;
import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.Notification.NotificationDetail;
import com.zaltefen.rtap.rommobile.Package.PackagePhoneNumber;
import com.zaltefen.rtap.rommobile.Topup.TopupPhoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;

import standin.AndroidKeyStoreStandIn;
import standin.StandInServer;
import unnamed.AppConfig;
import unnamed.PreferenceStore;
import unnamed.StringCodec;

/** Home and what it offers: main menu, services, profile, news, fingerprint, change PIN, pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set in setUp before every test; tests read the server's agent records and, in
     * failedPinChangeIsReported, change them to steer its answers.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
    }

    @Test
    public void mainMenuShowsTheAgentOpensItsServicesAndKeepsTheTakenPhoto() throws Exception {
        // The agent name is awaited because it comes from a server answer; the balance and
        // currency below are read without waiting, so they must already be set once the name
        // shows.
        Home home = AppDriver.login("stand-in-device-1", "1234");
        assertEquals("สมชาย ใจดี", await(() -> nonEmpty(home, R.id.tv_agent_name)));
        assertEquals("5,000", text(home, R.id.tv_balance));
        assertEquals(".00 บาท", text(home, R.id.tv_currency));
        // These two checks read static fields AppConfig holds after login, not views: one
        // notification and a minimum transfer of 100.
        assertEquals(1, AppConfig.notificationCount);
        assertEquals(100, AppConfig.minimumTransfer);
        // For this agent row_t3_1 is shown while row_t12_1 stays gone.
        assertEquals(View.VISIBLE, home.findViewById(R.id.row_t3_1).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.row_t12_1).getVisibility());
        AppDriver.click(home, R.id.btn_topup);
        // Only the class name of the next started intent is compared; the Topup screen itself is
        // not run.
        assertEquals(TopupPhoneNumber.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        AppDriver.click(home, R.id.img_profile_picture);
        // Tapping the profile picture opens a dialog whose take-photo entry must start an
        // ACTION_IMAGE_CAPTURE intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Hands an 8x8 bitmap back in the "data" extra as the camera's result; Home must store
        // something under profileKey and turn the camera icon invisible.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(false, PreferenceStore.getString(home, AppConfig.profileKey).isEmpty());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.img_camera).getVisibility());
    }

    @Test
    public void servicesShowTheButtonsOfTheAgentsTier() throws Exception {
        Home home = open(R.id.action_services);
        // await yields the topup button once the services view holding it exists.
        View topup = await(() -> home.findViewById(R.id.btn_service_topup));
        assertEquals(View.VISIBLE, topup.getVisibility());
        // This agent's tier shows topup but not register; the package button starts
        // PackagePhoneNumber.
        assertEquals(View.GONE, home.findViewById(R.id.btn_service_register).getVisibility());
        AppDriver.click(home, R.id.btn_service_package);
        assertEquals(PackagePhoneNumber.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileShowsTheAgentsDataFromTheStandIn() throws Exception {
        Home home = open(R.id.action_profile);
        // Waits on the full name first; the nickname, ID card, e-mail and work address are read
        // straight after and must be set by then.
        assertEquals("สมชาย ใจดี", await(() -> nonEmpty(home, R.id.tv_fullname)));
        assertEquals("ชาย", text(home, R.id.tv_nickname));
        assertEquals("1-1001-00001-00-1", text(home, R.id.tv_idcard_number));
        assertEquals("somchai@example.com", text(home, R.id.tv_email));
        assertEquals("56 ถนนสีลม กรุงเทพฯ 10500", text(home, R.id.tv_work_address));
    }

    @Test
    public void notificationsListTheAgentsNewsAndOpenOne() throws Exception {
        Home home = open(R.id.action_news);
        // The lambda gives null until the list exists and has an adapter, so await holds until the
        // news has loaded.
        ListView list = await(() -> {
            ListView l = home.findViewById(R.id.list_news);
            return l != null && l.getAdapter() != null ? l : null;
        });
        // Two news items are listed and AppConfig.unreadCount counts one of them as unread.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, AppConfig.unreadCount);
        // Robolectric does not lay out list children, so populateItems is needed before
        // getChildAt(0) returns a view to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        NotificationDetail detail = next(home, NotificationDetail.class);
        // The detail's WebView must have loaded the first item's page from the server's local
        // address.
        assertEquals("https://localhost:18443/pages/news-1.html",
                shadowOf((WebView) detail.findViewById(R.id.webview_news)).getLastLoadedUrl());
    }

    @Test
    public void fingerprintScanTurnsFingerprintUseOn() throws Exception {
        // Adds AndroidKeyStoreStandIn as a JCA provider before Home is created.
        Security.addProvider(new AndroidKeyStoreStandIn());
        Home home = AppDriver.login("stand-in-device-1", "1234");
        // The shadow of the app's fingerprint service reports hardware and an enrolled finger, so
        // the fingerprint menu item can start a scan.
        ShadowFingerprintManager fingerprints = Shadow.extract(AppDriver.app().getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_fingerprint));
        // Before any scan result the direction text holds finger_print_fails; it is awaited until
        // non-empty.
        assertEquals(home.getString(R.string.finger_print_fails), await(() -> nonEmpty(home, R.id.tv_direction)));
        fingerprints.authenticationSucceeds();
        // The preference is written after the success callback, so it is polled until it starts
        // with "use,"; its full value is "use," followed by PIN 1234 passed through
        // StringCodec.encode.
        await(() -> PreferenceStore.getString(home, AppConfig.fingerprintPrefKey).startsWith("use,"));
        assertEquals("use," + StringCodec.encode("1234"), PreferenceStore.getString(home, AppConfig.fingerprintPrefKey));
        assertEquals(home.getString(R.string.finger_print_success), text(home, R.id.tv_direction));
    }

    @Test
    public void changedPinIsNeededAtTheNextLogin() throws Exception {
        // Old PIN 1234, new 4321; typing 4321 again on the confirmation screen sends the change.
        ChangePinNewConfirm confirm = newPinTyped("1234", "4321");
        type(confirm, R.id.edt_enter_pin, "4321");
        assertEquals("เปลี่ยนรหัส PIN สำเร็จ กรุณาเข้าสู่ระบบใหม่", dialogText(null));
        // Dismissing the success dialog must lead back to MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss).performClick();
        next(confirm, MainActivity.class);
        // The server's record for agent 0812345678 now holds 4321, and a fresh login with it must
        // get through.
        assertEquals("4321", server.state.agent("0812345678").getString("pin"));
        AppDriver.login("stand-in-device-1", "4321");
    }

    @Test
    public void failedPinChangeIsReported() throws Exception {
        ChangePinNewConfirm confirm = newPinTyped("1234", "4321");
        server.state.agent("0812345678").remove("pin"); // the change answers HTTP 500
        // With no stored pin on the server the change fails, so the confirmation screen must show
        // the generic some_problem text.
        type(confirm, R.id.edt_enter_pin, "4321");
        assertEquals(confirm.getString(R.string.some_problem), dialogText(null));
    }

    @Test
    public void wrongOldPinAndMismatchedConfirmationAreCaughtOnScreen() throws Exception {
        Home home = open(R.id.action_change_pin);
        ChangePinOldPin old = next(home, ChangePinOldPin.class);
        // The wrong old PIN 9999 is refused on the same screen, which then takes 1234 and moves
        // on.
        type(old, R.id.edt_enter_pin, "9999");
        assertEquals(old.getString(R.string.wrong_old_pin), dialogText(null));
        Dialog wrongOld = ShadowDialog.getLatestDialog();
        type(old, R.id.edt_enter_pin, "1234");
        ChangePinNew newPin = next(old, ChangePinNew.class);
        type(newPin, R.id.edt_enter_pin, "4321");
        ChangePinNewConfirm confirm = next(newPin, ChangePinNewConfirm.class);
        // 4322 differs from the new PIN 4321, so the confirmation is refused on screen.
        type(confirm, R.id.edt_enter_pin, "4322");
        // The earlier wrong-PIN dialog is passed to dialogText here, where the other calls pass
        // null.
        assertEquals(confirm.getString(R.string.pin_not_match), dialogText(wrongOld));
        // The server still holds 1234, so the mismatch changed nothing on the server.
        assertEquals("1234", server.state.agent("0812345678").getString("pin"));
    }

    @Test
    public void dataPrivacyAndBusinessAgreementLoadTheStandInsPages() throws Exception {
        Home home = AppDriver.login("stand-in-device-1", "1234");
        // Each menu item starts its own activity from the same Home; both load a page under the
        // server's /pages path into a WebView with id tv_agreement.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_data_privacy));
        DataPrivacy privacy = next(home, DataPrivacy.class);
        assertEquals("https://localhost:18443/pages/privacy.html",
                shadowOf((WebView) privacy.findViewById(R.id.tv_agreement)).getLastLoadedUrl());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_business_agreement));
        BusinessAgreement agreement = next(home, BusinessAgreement.class);
        assertEquals("https://localhost:18443/pages/business-agreement.html",
                shadowOf((WebView) agreement.findViewById(R.id.tv_agreement)).getLastLoadedUrl());
    }

    /** Logs agent 1 in and opens one of Home's menu items. */
    private Home open(int menuItem) throws Exception {
        Home home = AppDriver.login("stand-in-device-1", "1234");
        // Calls onOptionsItemSelected directly with a RoboMenuItem, without inflating or opening
        // the options menu.
        home.onOptionsItemSelected(new RoboMenuItem(menuItem));
        return home;
    }

    /** From Home: change PIN, the old PIN, the new PIN, up to the confirmation screen. */
    private ChangePinNewConfirm newPinTyped(String oldPin, String newPin) throws Exception {
        // Stops before typing on the confirmation screen, so callers choose the server state at
        // the moment the change is sent.
        Home home = open(R.id.action_change_pin);
        ChangePinOldPin old = next(home, ChangePinOldPin.class);
        type(old, R.id.edt_enter_pin, oldPin);
        ChangePinNew typedNew = next(old, ChangePinNew.class);
        type(typedNew, R.id.edt_enter_pin, newPin);
        return next(typedNew, ChangePinNewConfirm.class);
    }

    private static String text(Activity activity, int id) {
        // Reads the view at once with no waiting; the cast fails if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String nonEmpty(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null while the view is missing or empty, so callers passing it to await get a
        // value only once text is there.
        return view != null && view.getText().length() > 0 ? view.getText().toString() : null;
    }
}
