/*
 * Drives registration under Robolectric against the StandInServer: self-registration from an
 * unbound device after an OTP, an agent registering a new agent from Home, the ID card and age
 * checks, and the report shown when OTP and ID card steps cannot reach the server. register walks
 * every screen from the ID card check through basic info, three addresses, two photo attachments,
 * confirmation and agreements to RegisterResult, using pick for spinners filled by server answers
 * and shoot to play the camera's part. setUp calls camera before each test so the app finds a
 * camera activity, its permissions and an external storage folder. Stored registrations are read
 * from the server's seed, where index 1 is the one the test just sent.
 */
package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.await;
import static com.zaltefen.rtap.rommobile.AppDriver.click;
import static com.zaltefen.rtap.rommobile.AppDriver.next;
import static com.zaltefen.rtap.rommobile.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MultiAgreement.MultiAgreement;
import com.zaltefen.rtap.rommobile.Register.ConfirmOTPIndy;
import com.zaltefen.rtap.rommobile.Register.GetOTPIndy;
import com.zaltefen.rtap.rommobile.Register.RegisterAddressInformation;
import com.zaltefen.rtap.rommobile.Register.RegisterApplication;
import com.zaltefen.rtap.rommobile.Register.RegisterAttachment;
import com.zaltefen.rtap.rommobile.Register.RegisterBasicInfo;
import com.zaltefen.rtap.rommobile.Register.RegisterCheckValidation;
import com.zaltefen.rtap.rommobile.Register.RegisterConfirm;
import com.zaltefen.rtap.rommobile.Register.RegisterMenu;
import com.zaltefen.rtap.rommobile.Register.RegisterResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;

import standin.RegisterApi;
import standin.StandInServer;

/** Self-registration by OTP, a new agent's registration from Home, and the application form, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
        // camera must run before any test reaches a screen that takes photos.
        camera();
    }

    /** A camera app on the device, the permissions it needs, and one external storage folder for all tests (FileProvider keeps its root). */
    static void camera() throws Exception {
        // The folder has a fixed name under java.io.tmpdir, so every test in the run gets the same
        // path.
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "rommobile-external-storage")));
        // Grants storage and camera permission to the application so the app's permission checks
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity that answers ACTION_IMAGE_CAPTURE in the default category, so
        // resolving the capture intent finds a camera.
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    @Test
    public void unregisteredNumberRegistersItselfAfterTheOtp() throws Exception {
        // A mobile-data device id no agent is bound to starts at GetOTPIndy.
        AppDriver.device("stand-in-device-new", ConnectivityManager.TYPE_MOBILE, "AIS");
        GetOTPIndy getOtp = next(AppDriver.start(), GetOTPIndy.class);
        click(getOtp, R.id.btn_register);
        ConfirmOTPIndy confirmOtp = next(getOtp, ConfirmOTPIndy.class);
        // Keeps the first OTP, asks for a new one and waits until the server holds a different
        // code; the kept one must then be refused.
        String first = server.state.otps.get("0869990000");
        click(confirmOtp, R.id.tv_resent_otp);
        await(() -> !first.equals(server.state.otps.get("0869990000")));
        type(confirmOtp, R.id.edt_otp, first);
        click(confirmOtp, R.id.btn_confirm);
        assertEquals("รหัส OTP ไม่ถูกต้อง", AppDriver.dialogText(null));
        type(confirmOtp, R.id.edt_otp, server.state.otps.get("0869990000"));
        click(confirmOtp, R.id.btn_confirm);
        RegisterCheckValidation check = next(confirmOtp, RegisterCheckValidation.class);
        // The check screen shows the number split by dashes.
        assertEquals("086-999-0000", ((TextView) check.findViewById(R.id.edt_phone_number)).getText().toString());
        RegisterResult result = register(check, "1103700012346");
        assertEquals("ได้รับใบสมัครแล้ว รหัสตัวแทน A0101", ((TextView) result.findViewById(R.id.tv_message)).getText().toString());
        // Index 1 of the seed's registrations is the one just sent: type "I", the OTP number, and
        // only agreement 3 accepted.
        JSONObject stored = server.state.seed.getJSONArray("registrations").getJSONObject(1);
        assertEquals("I", stored.getString("type"));
        assertEquals("0869990000", stored.getString("mobile_no"));
        assertEquals("[\"3\"]", stored.getJSONArray("accepted").toString());
    }

    @Test
    public void otpAndIdCardStepsThatCannotReachTheServerAreReported() throws Exception {
        AppDriver.device("stand-in-device-new", ConnectivityManager.TYPE_MOBILE, "AIS");
        GetOTPIndy getOtp = next(AppDriver.start(), GetOTPIndy.class);
        String problem = getOtp.getString(R.string.some_problem);
        // AppDriver.unreachable runs each click while the server can't be reached and returns the
        // dialog text; the same click is then repeated normally to move on.
        assertEquals(problem, AppDriver.unreachable(() -> click(getOtp, R.id.btn_register)));
        click(getOtp, R.id.btn_register);
        ConfirmOTPIndy confirmOtp = next(getOtp, ConfirmOTPIndy.class);
        assertEquals(problem, AppDriver.unreachable(() -> click(confirmOtp, R.id.tv_resent_otp)));
        type(confirmOtp, R.id.edt_otp, server.state.otps.get("0869990000"));
        assertEquals(problem, AppDriver.unreachable(() -> click(confirmOtp, R.id.btn_confirm)));
        click(confirmOtp, R.id.btn_confirm);
        RegisterCheckValidation check = next(confirmOtp, RegisterCheckValidation.class);
        type(check, R.id.edt_idcard, "1103700012346");
        assertEquals(problem, AppDriver.unreachable(() -> click(check, R.id.btn_ok)));
    }

    @Test
    public void agentRegistersANewAgentAndSeesTheApplicationForm() throws Exception {
        RegisterCheckValidation check = checkScreen();
        type(check, R.id.edt_phone_number, "0861234567");
        RegisterResult result = register(check, "1103700012346");
        assertEquals(result.getString(R.string.register_success), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
        JSONObject stored = server.state.seed.getJSONArray("registrations").getJSONObject(1);
        // up_agent_id A0001 is set on the stored registration, along with the typed name, the
        // occupation at spinner position 2 and the addresses from the spinners.
        assertEquals("A0001", stored.getString("up_agent_id"));
        assertEquals("สมศรี", stored.getJSONObject("register_profile").getString("firstname_th"));
        assertEquals("พนักงานบริษัท", stored.getJSONObject("register_profile").getString("occupation"));
        JSONObject addresses = stored.getJSONObject("register_address");
        assertEquals("ลุมพินี", addresses.getJSONObject("contract_address").getString("subdistrict"));
        assertEquals("10330", addresses.getJSONObject("contract_address").getString("postcode"));
        assertEquals("99", addresses.getJSONObject("work_address").getString("address1"));
        assertEquals("50200", addresses.getJSONObject("work_address").getString("postcode"));
        // Two documents, one for each photo slot shot in register.
        assertEquals(2, stored.getJSONArray("documents").length());
        click(result, R.id.btn_close);
        RegisterApplication form = next(result, RegisterApplication.class);
        // The form screen must show a non-empty bitmap.
        Bitmap shown = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.img_register_app)).getDrawable()).getBitmap();
        assertTrue(shown != null && shown.getWidth() > 0);
        // the form drawn with this registration's own values, not another registration's
        byte[] received = android.util.Base64.decode(form.registerApp, android.util.Base64.DEFAULT);
        assertArrayEquals(RegisterApi.form(stored), received);
        assertFalse(Arrays.equals(RegisterApi.form(server.state.seed.getJSONArray("registrations").getJSONObject(0)), received));
    }

    @Test
    public void invalidIdCardAndUnderageBirthDateAreRefused() throws Exception {
        RegisterCheckValidation check = checkScreen();
        type(check, R.id.edt_phone_number, "0861234567");
        // 1103700012345 must be refused as id_card_invalid while 1103700012346, differing only in
        // the last digit, passes.
        type(check, R.id.edt_idcard, "1103700012345");
        click(check, R.id.btn_ok);
        assertEquals(check.getString(R.string.id_card_invalid), AppDriver.dialogText(null));
        type(check, R.id.edt_idcard, "1103700012346");
        click(check, R.id.btn_ok);
        RegisterBasicInfo basic = next(check, RegisterBasicInfo.class);
        // A birth date of 15 January 19 years back must be refused as invalid_age, while 1990 in
        // register passes.
        pickDate(basic, Calendar.getInstance().get(Calendar.YEAR) - 19);
        click(basic, R.id.btn_next);
        assertEquals(basic.getString(R.string.invalid_age), AppDriver.dialogText(null));
    }

    /** Home -> MainMenu "register" -> RegisterMenu "register" -> the number and ID card check ("N"). */
    private RegisterCheckValidation checkScreen() throws Exception {
        Home home = AppDriver.login("stand-in-device-1", "1234");
        // Home's register button is awaited before the click, since it is only looked up once it
        // exists.
        await(() -> (android.view.View) home.findViewById(R.id.btn_register)).performClick();
        RegisterMenu menu = next(home, RegisterMenu.class);
        click(menu, R.id.btn_register);
        return next(menu, RegisterCheckValidation.class);
    }

    /** Fills every registration screen from the ID card check to the result. */
    private RegisterResult register(RegisterCheckValidation check, String idCard) throws Exception {
        type(check, R.id.edt_idcard, idCard);
        click(check, R.id.btn_ok);
        RegisterBasicInfo basic = next(check, RegisterBasicInfo.class);
        type(basic, R.id.edt_name_th, "สมศรี");
        type(basic, R.id.edt_lastname_th, "มีสุข");
        type(basic, R.id.edt_email, "somsri@example.com");
        // Birth date 15 January 1990 and occupation at spinner position 2.
        pickDate(basic, 1990);
        pick(basic, R.id.spn_occupation, 2);
        click(basic, R.id.btn_next);

        RegisterAddressInformation address = next(basic, RegisterAddressInformation.class);
        type(address, R.id.edt_street_number, "1");
        // Each of the three addresses is filled top-down, province, district, then subdistrict,
        // with pick waiting for each list to arrive.
        pick(address, R.id.spn_province, 1);
        pick(address, R.id.spn_district, 1);
        pick(address, R.id.spn_sub_district, 1);
        type(address, R.id.edt_contact_street_number, "45");
        pick(address, R.id.spn_contact_province, 1);
        pick(address, R.id.spn_conatact_district, 2);
        pick(address, R.id.spn_contact_sub_district, 1);
        type(address, R.id.edt_work_street_number, "99");
        pick(address, R.id.spn_work_province, 2);
        pick(address, R.id.spn_work_district, 1);
        pick(address, R.id.spn_work_sub_district, 1);
        click(address, R.id.btn_next);

        RegisterAttachment attachment = next(address, RegisterAttachment.class);
        // Each attachment frame opens the guide dialog that shoot answers; slots 1 and 2 decide
        // the file names ROM_REGIS_ATT_1.jpg and ROM_REGIS_ATT_2.jpg.
        click(attachment, R.id.fram_attach_apply_front);
        shoot(attachment, 1, Color.RED);
        click(attachment, R.id.fram_attach_apply_back);
        shoot(attachment, 2, Color.BLUE);
        click(attachment, R.id.btn_ok);

        RegisterConfirm confirm = next(attachment, RegisterConfirm.class);
        click(confirm, R.id.btn_confirm);
        MultiAgreement agreement = next(confirm, MultiAgreement.class);
        ((CheckBox) agreement.findViewById(R.id.cbkAgreement3)).setChecked(true);
        click(agreement, R.id.btn_confirm);
        // MultiAgreement was started for a result; Robolectric does not deliver it by itself, so
        // its result code and intent are handed back to RegisterConfirm here.
        shadowOf(confirm).receiveResult(agreement.getIntent(), shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
        return next(confirm, RegisterResult.class);
    }

    /** Chooses an entry once the list has come; again if a late answer of the server replaced the list. */
    static void pick(Activity activity, int id, int position) throws Exception {
        Spinner spinner = activity.findViewById(id);
        // Two rounds with a 300 ms pause: if a server answer replaces the adapter after the first
        // selection, the second round selects again.
        for (int round = 0; round < 2; round++) {
            await(() -> {
                boolean listed = spinner.getAdapter() != null && spinner.getAdapter().getCount() > position;
                // Returns false right after setSelection so the wait goes on, and true only when
                // the position is both listed and selected; e.g. asking for 2 with 5 entries while
                // 0 is selected sets 2, returns false, then returns true on the next check.
                if (listed && spinner.getSelectedItemPosition() != position) {
                    spinner.setSelection(position);
                    return false;
                }
                return listed;
            });
            Thread.sleep(300);
        }
    }

    private static void pickDate(Activity activity, int year) throws Exception {
        click(activity, R.id.edt_birthdate);
        // The latest dialog is the date picker the birth-date field opened; the date is set to 15
        // January of the given year, confirmed, and the main looper idled so the listener's work
        // runs.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The guide's OK, then "take photo"; the camera answers with a small picture in the file the app named. */
    static void shoot(Activity activity, int slot, int color) throws Exception {
        // At entry the latest dialog is the guide the attachment frame opened.
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.btn_ok).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        ShadowActivity.IntentForResult camera;
        // Takes started-for-result intents until the capture one, skipping any others started
        // before it.
        do {
            camera = shadowOf(activity).getNextStartedActivityForResult();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction()));
        // Empties the plain started-activity queue so the next call to next does not meet the
        // camera's start.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the camera's start is not one of the app's screens
        }
        // A 40x30 picture in one colour per slot is written as JPEG at quality 90 to
        // ROM_REGIS_ATT_<slot>.jpg in external storage.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "ROM_REGIS_ATT_" + slot + ".jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result intent is enough because the picture already sits in the file.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    }
}
