/*
 * Drives the app under Robolectric from a logged-in Home into the flow that looks up a
 * registration and corrects a rejected one, then checks both the screens and the server's seed
 * data. Each test chains the private helpers in order: registerMenu, then lookup, then
 * addressScreen, then confirmScreen, then send. Each helper takes the activity the previous one
 * returned and uses AppDriver.next to reach the following screen. storedAddress reads the first
 * registration's register_address straight from the server's seed, so assertions see what the app
 * sent. ask returns the dialog that was showing before its tap, so that AppDriver.dialogText can
 * wait for a newer one.
 */
package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.await;
import static com.zaltefen.rtap.rommobile.AppDriver.click;
import static com.zaltefen.rtap.rommobile.AppDriver.next;
import static com.zaltefen.rtap.rommobile.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.MultiAgreement.MultiAgreement;
import com.zaltefen.rtap.rommobile.Register.RegisterMenu;
import com.zaltefen.rtap.rommobile.RegisterProfile.PrecheckReuploadProfile;
import com.zaltefen.rtap.rommobile.RegisterProfile.RegisterReuploadBasicInfo;
import com.zaltefen.rtap.rommobile.RegisterProfile.RegisterReuploadConfirm;
import com.zaltefen.rtap.rommobile.RegisterProfile.RegisterReuploadImage2;
import com.zaltefen.rtap.rommobile.RegisterProfile.RegisterReuploadImages;
import com.zaltefen.rtap.rommobile.RegisterProfile.RegisterReuploadProfileAddress;
import com.zaltefen.rtap.rommobile.RegisterProfile.RegisterReuploadResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Looking up a registration and correcting a rejected one, from Home against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReuploadTest {

    /**
     * Set again for every test in setUp. storedAddress reads its seed, and
     * workAddressSameAsOfficialTakesItsSubDistrict edits that seed before the app loads it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
        // Runs RegisterTest's camera setup before each test, ahead of the RegisterTest.shoot calls
        // that confirmScreen makes when it retakes both photos.
        RegisterTest.camera();
    }

    @Test
    public void shortOrUnknownNumberIsAnsweredWithAMessage() throws Exception {
        // Both numbers go through the same lookup screen. The five-digit "08655" gets the app's
        // invalid-number string resource, and the ten-digit "0860000001" has no registration and
        // gets a fixed not-found text.
        PrecheckReuploadProfile lookup = lookup(registerMenu());
        // Each ask returns the dialog that was latest before its tap. Passing that dialog to
        // dialogText makes it read the answer shown after it, so the second check cannot pick up
        // the first answer.
        assertEquals(lookup.getString(R.string.phone_number_invalid), AppDriver.dialogText(ask(lookup, "08655")));
        assertEquals("ไม่พบข้อมูลการสมัครของหมายเลขนี้", AppDriver.dialogText(ask(lookup, "0860000001")));
    }

    @Test
    public void rejectedRegistrationIsCorrectedAndReuploaded() throws Exception {
        RegisterMenu menu = registerMenu();
        // Only the contact street number is changed, to "45". The confirm screen's contact line
        // must be that number followed by the saved sub-district, district, province and postcode.
        RegisterReuploadConfirm confirm = confirmScreen(addressScreen(lookup(menu)), "45");
        assertEquals("45 ต.ศรีภูมิ อ.เมืองเชียงใหม่ จ.เชียงใหม่  50200",
                ((TextView) confirm.findViewById(R.id.tv_contact_address)).getText().toString());
        // The work address was not edited, so its line must still begin with the saved street
        // number 99 and village number 4.
        assertTrue(((TextView) confirm.findViewById(R.id.tv_work_address)).getText().toString().startsWith("99 หมู่ที่ 4 "));

        RegisterReuploadResult result = send(confirm);
        assertEquals("แก้ไขข้อมูลการสมัครเรียบร้อยแล้ว", ((TextView) result.findViewById(R.id.tv_message)).getText().toString());
        // After the send, the seed's first registration holds the new contact street number, and
        // every work address field, villageNo included, keeps its saved value.
        JSONObject stored = storedAddress();
        assertEquals("45", stored.getJSONObject("contract_address").getString("address1"));
        assertEquals("99", stored.getJSONObject("work_address").getString("address1"));
        assertEquals("4", stored.getJSONObject("work_address").getString("villageNo")); // untouched, kept

        // A second lookup of the same number from the same menu now gets the documents-complete,
        // under-review message instead of the rejection, which shows that the resend changed the
        // registration's state.
        assertEquals("เอกสารการสมัครครบถ้วนแล้ว อยู่ระหว่างการตรวจสอบ", AppDriver.dialogText(ask(lookup(menu), "0865550000")));
    }

    @Test
    public void quotedAddressIsStoredAsTyped() throws Exception {
        // A slash and double quotes in the street number must survive the whole send, so the
        // stored address1 equals the typed string character for character.
        send(confirmScreen(addressScreen(lookup(registerMenu())), "45/1 \"บ้านสวน\""));
        assertEquals("45/1 \"บ้านสวน\"", storedAddress().getJSONObject("contract_address").getString("address1"));
    }

    @Test
    public void workAddressSameAsOfficialTakesItsSubDistrict() throws Exception {
        // the official address in the work address's province and district, another sub-district
        JSONObject official = storedAddress().getJSONObject("official_address");
        // Edits the seed before any screen opens, so the lookup on the next line loads this
        // official address. put returns the same JSONObject, which lets the calls chain.
        official.put("provincename", "กรุงเทพมหานคร").put("provinceshort", "BKK").put("regioncode", "C")
                .put("district", "บางรัก").put("subdistrict", "สุริยวงศ์").put("postcode", "10500");
        RegisterReuploadProfileAddress address = addressScreen(lookup(registerMenu()));
        CheckBox same = address.findViewById(R.id.chk_same_as_official_address);
        same.performClick();
        for (int i = 0; i < 3; i++) AppDriver.settle(); // the work districts, then their sub-districts, reloaded
        assertTrue(same.isChecked());
        // After ticking, the work sub-district must be the official address's sub-district,
        // สุริยวงศ์, and not the one saved for the work address. This holds because the province
        // and district were set to match the work address's.
        assertEquals("สุริยวงศ์", ((Spinner) address.findViewById(R.id.spn_work_sub_district)).getSelectedItem());
    }

    /** The rejected registration looked up and opened, up to its address screen with the saved addresses loaded. */
    private static RegisterReuploadProfileAddress addressScreen(PrecheckReuploadProfile lookup) throws Exception {
        // 0865550000 is the seeded number whose registration was rejected.
        ask(lookup, "0865550000");
        // The lookup first shows a ProgressDialog. await keeps polling until the latest alert is
        // something else, which is the rejection notice, and its positive button continues to the
        // basic info screen.
        AlertDialog reject = await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null : ShadowAlertDialog.getLatestAlertDialog());
        reject.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RegisterReuploadBasicInfo basic = next(lookup, RegisterReuploadBasicInfo.class);
        // Occupation position 1 is taken as the sign that the saved profile has filled the screen.
        // The prefix check then confirms that the saved title was applied as well.
        await(() -> ((Spinner) basic.findViewById(R.id.spn_occupation)).getSelectedItemPosition() == 1);
        assertEquals("นางสาว", ((Spinner) basic.findViewById(R.id.spn_prefix)).getSelectedItem());
        click(basic, R.id.btn_next);

        RegisterReuploadProfileAddress address = next(basic, RegisterReuploadProfileAddress.class);
        // Each sub-district spinner starts at position 0 and moves once its saved address is
        // loaded. Waiting on all three means every saved address is in place before the caller
        // types or asserts.
        for (int id : new int[]{R.id.spn_sub_district, R.id.spn_contact_sub_district, R.id.spn_work_sub_district}) {
            await(() -> ((Spinner) address.findViewById(id)).getSelectedItemPosition() > 0);
        }
        return address;
    }

    /** The contact street number typed, both photos retaken, up to the confirmation screen. */
    private static RegisterReuploadConfirm confirmScreen(RegisterReuploadProfileAddress address, String contactStreetNumber) throws Exception {
        // Only the contact street number is typed; every other address field keeps the loaded
        // value.
        type(address, R.id.edt_contact_street_number, contactStreetNumber);
        click(address, R.id.btn_next);

        RegisterReuploadImages images = next(address, RegisterReuploadImages.class);
        // Each image screen goes through the same steps: tap the front image, shoot a one-colour
        // picture with RegisterTest.shoot, then tap OK. Green and yellow make the two photos
        // differ.
        click(images, R.id.img_apply_front);
        RegisterTest.shoot(images, 1, Color.GREEN);
        click(images, R.id.btn_ok);
        RegisterReuploadImage2 image2 = next(images, RegisterReuploadImage2.class);
        click(image2, R.id.img_apply_front);
        RegisterTest.shoot(image2, 1, Color.YELLOW);
        click(image2, R.id.btn_ok);
        return next(image2, RegisterReuploadConfirm.class);
    }

    /** Confirmed, the agreement accepted, up to the result screen. */
    private static RegisterReuploadResult send(RegisterReuploadConfirm confirm) throws Exception {
        // Confirming opens MultiAgreement, which was started for a result. Ticking cbkAgreement3
        // and confirming there finishes it with a result code and intent.
        click(confirm, R.id.btn_confirm);
        MultiAgreement agreement = next(confirm, MultiAgreement.class);
        ((CheckBox) agreement.findViewById(R.id.cbkAgreement3)).setChecked(true);
        click(agreement, R.id.btn_confirm);
        // Robolectric does not hand a finished activity's result back on its own, so receiveResult
        // delivers the agreement's code and intent to confirm. Only after that does confirm move
        // on to the result screen.
        shadowOf(confirm).receiveResult(agreement.getIntent(), shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
        return next(confirm, RegisterReuploadResult.class);
    }

    private JSONObject storedAddress() throws Exception {
        // Index 0 relies on the seed's first registration being the rejected one that the tests
        // look up.
        return server.state.seed.getJSONArray("registrations").getJSONObject(0).getJSONObject("register_address");
    }

    private static RegisterMenu registerMenu() throws Exception {
        Home home = AppDriver.login("stand-in-device-1", "1234");
        // await polls findViewById until the register button exists, returns it as a View, and the
        // test clicks it.
        await(() -> (View) home.findViewById(R.id.btn_register)).performClick();
        return next(home, RegisterMenu.class);
    }

    private static PrecheckReuploadProfile lookup(RegisterMenu menu) throws Exception {
        click(menu, R.id.btn_edit_profile);
        return next(menu, PrecheckReuploadProfile.class);
    }

    /** Types the registered number and asks; returns the dialog shown before, so the answer's dialog can be told apart. */
    private static Dialog ask(PrecheckReuploadProfile lookup, String number) {
        // Null when no dialog has been shown yet in the test. dialogText is given this value and
        // reads only a dialog shown after it.
        Dialog before = ShadowDialog.getLatestDialog();
        type(lookup, R.id.edt_phone_number, number);
        click(lookup, R.id.btn_ok);
        return before;
    }
}
