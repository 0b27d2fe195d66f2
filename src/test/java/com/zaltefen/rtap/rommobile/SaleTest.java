/*
 * Runs mobile top-up, cash-card sale and package sale under Robolectric from a logged-in Home to
 * each result screen. Each test then checks the last row of the server seed's transactions and the
 * balance of agent 0812345678. home() logs in and waits for the top-up button. topupConfirm,
 * cashCardConfirm and packageConfirm each walk one sale to its confirm screen with default or
 * fixed picks, and the tests enter PIN 1234 there. The balance starts at 5000: a 100 sale leaves
 * 4900, the 199 package leaves 4801, and refused or unreachable sales leave 5000. Two tests store
 * a fingerprint preference through PreferenceStore before the confirm screen opens.
 */
package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.await;
import static com.zaltefen.rtap.rommobile.AppDriver.click;
import static com.zaltefen.rtap.rommobile.AppDriver.next;
import static com.zaltefen.rtap.rommobile.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.CashCard.CashCardChooseAmount;
import com.zaltefen.rtap.rommobile.CashCard.CashCardConfirm;
import com.zaltefen.rtap.rommobile.CashCard.CashCardPhoneNumber;
import com.zaltefen.rtap.rommobile.CashCard.CashCardResult;
import com.zaltefen.rtap.rommobile.Package.PackageConfirm;
import com.zaltefen.rtap.rommobile.Package.PackageDetail;
import com.zaltefen.rtap.rommobile.Package.PackageGroupList;
import com.zaltefen.rtap.rommobile.Package.PackageList;
import com.zaltefen.rtap.rommobile.Package.PackagePhoneNumber;
import com.zaltefen.rtap.rommobile.Package.PackageResult;
import com.zaltefen.rtap.rommobile.Topup.TopupChoosAmount;
import com.zaltefen.rtap.rommobile.Topup.TopupConfirm;
import com.zaltefen.rtap.rommobile.Topup.TopupPhoneNumber;
import com.zaltefen.rtap.rommobile.Topup.TopupResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.concurrent.CountDownLatch;

import standin.StandInServer;
import unnamed.AppConfig;
import unnamed.PreferenceStore;
import unnamed.StringCodec;

/** Mobile top-up, cash-card sale and package sale from the program's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {

    /**
     * Replaced in every setUp with AppDriver.server(). lastRow and balance read its seed state
     * directly.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
    }

    private Home home() throws Exception {
        Home home = AppDriver.login("stand-in-device-1", "1234");
        // await returns once findViewById finds the top-up button, which is the point where tests
        // start clicking Home.
        await(() -> home.findViewById(R.id.btn_topup));
        return home;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private JSONObject lastRow() throws Exception {
        // A completed sale is expected to be appended as the last row, so the final element is
        // read. On an empty array the index is -1 and getJSONObject throws.
        JSONArray rows = server.state.seed.getJSONArray("transactions");
        return rows.getJSONObject(rows.length() - 1);
    }

    private double balance() throws Exception {
        // The agent whose number StartTest shows AppConfig.mobileNumber being set to after login;
        // every sale is expected to be charged here.
        return server.state.agent("0812345678").getDouble("balance");
    }

    private TopupConfirm topupConfirm(Home home) throws Exception {
        home.findViewById(R.id.btn_topup).performClick();
        TopupPhoneNumber phone = next(home, TopupPhoneNumber.class);
        type(phone, R.id.edt_phone_number, "0898765432");
        click(phone, R.id.btn_ok);
        TopupChoosAmount choose = next(phone, TopupChoosAmount.class);
        // The amount spinner has no adapter until the amounts arrive. Tapping OK without choosing
        // takes the spinner's default selection.
        await(() -> choose.spnTopupAmount.getAdapter() != null);
        click(choose, R.id.btn_ok);
        return next(choose, TopupConfirm.class);
    }

    private CashCardConfirm cashCardConfirm(Home home) throws Exception {
        home.findViewById(R.id.btn_cash_card).performClick();
        CashCardPhoneNumber phone = next(home, CashCardPhoneNumber.class);
        type(phone, R.id.edt_phone_number, "0861234567");
        click(phone, R.id.btn_ok);
        CashCardChooseAmount choose = next(phone, CashCardChooseAmount.class);
        await(() -> ((ListView) choose.findViewById(R.id.list_cashcard)).getAdapter() != null);
        ((ListView) choose.findViewById(R.id.list_cashcard)).performItemClick(null, 1, 1);
        return next(choose, CashCardConfirm.class);
    }

    private PackageConfirm packageConfirm(Home home) throws Exception {
        home.findViewById(R.id.btn_package).performClick();
        PackagePhoneNumber phone = next(home, PackagePhoneNumber.class);
        type(phone, R.id.edt_phone_number, "0861234567");
        click(phone, R.id.btn_ok);
        PackageGroupList groups = next(phone, PackageGroupList.class);
        ((ListView) groups.findViewById(R.id.list_package_group)).performItemClick(null, 0, 0);
        PackageList packages = next(groups, PackageList.class);
        ((ListView) packages.findViewById(R.id.list_package)).performItemClick(null, 1, 1);
        PackageDetail detail = next(packages, PackageDetail.class);
        click(detail, R.id.btn_apply_package);
        return next(detail, PackageConfirm.class);
    }

    @Test
    public void topupDeductsTheBalanceAndOffersBestSellingPackages() throws Exception {
        // The /images/ handler blocks in pictures.await, so no package picture is answered until
        // the latch opens. This lets the test see the strip drawn first and its picture filled in
        // afterwards.
        CountDownLatch pictures = new CountDownLatch(1); // the package pictures are held until the strip shows
        server.page("/images/", name -> {
            pictures.await();
            return null;
        });
        Home home = home();
        home.findViewById(R.id.btn_topup).performClick();
        TopupPhoneNumber phone = next(home, TopupPhoneNumber.class);
        type(phone, R.id.edt_phone_number, "0898765432");
        // Ten typed digits are shown grouped 3-3-4 with dashes: 0898765432 becomes 089-876-5432.
        assertEquals("089-876-5432", text(phone, R.id.edt_phone_number));
        click(phone, R.id.btn_ok);
        TopupChoosAmount choose = next(phone, TopupChoosAmount.class);
        Spinner amounts = await(() -> choose.spnTopupAmount.getAdapter() != null ? choose.spnTopupAmount : null);
        // Item 3 of the amount list is "100 บาท". After setSelection, await waits until the
        // screen's selected_facevalue has followed the choice to "100" before OK is tapped.
        assertEquals("100 บาท", amounts.getAdapter().getItem(3));
        amounts.setSelection(3);
        await(() -> choose.selected_facevalue.equals("100"));
        click(choose, R.id.btn_ok);
        TopupConfirm confirm = next(choose, TopupConfirm.class);
        type(confirm, R.id.edt_agent_code, "1234");
        click(confirm, R.id.btn_confirm);
        TopupResult result = next(confirm, TopupResult.class);
        JSONObject row = lastRow();
        assertEquals("TOPUP", row.getString("transcode"));
        assertEquals("0898765432", row.getString("mobile_b"));
        assertEquals(100.0, row.getDouble("amount"), 0.001);
        // 5000 minus the 100 top-up leaves 4900. The result screen shows the amount with two
        // decimals, the stored transid and the formatted number.
        assertEquals(4900.0, balance(), 0.001);
        assertEquals(row.getString("transid"), text(result, R.id.tv_transaction_id));
        assertEquals("100.00", text(result, R.id.tv_topup_amount));
        assertEquals("089-876-5432", text(result, R.id.tv_phone_number));
        LinearLayout strip;
        // The finally opens the latch even if the strip never gets children, so the blocked
        // picture handler is released whether the wait passes or fails.
        try {
            strip = await(() -> {
                LinearLayout l = result.findViewById(R.id.con_top_sell_package);
                return l.getChildCount() > 0 ? l : null;
            });
        } finally {
            pictures.countDown();
        }
        // Polls until the first tile's drawable is a BitmapDrawable, which means the released
        // picture was decoded and set on the tile.
        Bitmap picture = await(() -> {
            ImageView tile = (ImageView) strip.getChildAt(0);
            return tile.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) tile.getDrawable()).getBitmap() : null;
        });
        assertTrue(picture.getWidth() > 0); // the stand-in's package picture arrived after the strip showed
        // Tapping the tile opens that package's detail screen, the same package "เน็ต 30 วัน" that
        // the package sale uses.
        strip.getChildAt(0).performClick();
        PackageDetail detail = next(result, PackageDetail.class);
        assertEquals("เน็ต 30 วัน", text(detail, R.id.tv_package_name));
    }

    @Test
    public void cashCardSaleDeductsTheBalance() throws Exception {
        Home home = home();
        home.findViewById(R.id.btn_cash_card).performClick();
        CashCardPhoneNumber phone = next(home, CashCardPhoneNumber.class);
        type(phone, R.id.edt_phone_number, "0861234567");
        click(phone, R.id.btn_ok);
        CashCardChooseAmount choose = next(phone, CashCardChooseAmount.class);
        ListView amounts = await(() -> {
            ListView l = choose.findViewById(R.id.list_cashcard);
            return l.getAdapter() != null ? l : null;
        });
        // Three cash cards are offered. Position 1 costs 100, so the balance goes from 5000 to
        // 4900 and the result shows "100.00".
        assertEquals(3, amounts.getAdapter().getCount());
        amounts.performItemClick(null, 1, 1);
        CashCardConfirm confirm = next(choose, CashCardConfirm.class);
        type(confirm, R.id.edt_agent_code, "1234");
        click(confirm, R.id.btn_confirm);
        CashCardResult result = next(confirm, CashCardResult.class);
        JSONObject row = lastRow();
        assertEquals("EPIN", row.getString("transcode"));
        assertEquals("0861234567", row.getString("mobile_b"));
        assertEquals(4900.0, balance(), 0.001);
        assertEquals(row.getString("transid"), text(result, R.id.tv_transaction_id));
        assertEquals("100.00", text(result, R.id.tv_topup_amount));
    }

    @Test
    public void packageSaleFromGroupListToResult() throws Exception {
        Home home = home();
        home.findViewById(R.id.btn_package).performClick();
        PackagePhoneNumber phone = next(home, PackagePhoneNumber.class);
        type(phone, R.id.edt_phone_number, "0861234567");
        click(phone, R.id.btn_ok);
        PackageGroupList groups = next(phone, PackageGroupList.class);
        ListView groupList = groups.findViewById(R.id.list_package_group);
        // Two groups; the first holds two packages, and position 1 is the 199 package. The balance
        // goes from 5000 to 4801 and the result shows "199.00".
        assertEquals(2, groupList.getAdapter().getCount());
        groupList.performItemClick(null, 0, 0);
        PackageList packages = next(groups, PackageList.class);
        ListView packageList = packages.findViewById(R.id.list_package);
        assertEquals(2, packageList.getAdapter().getCount());
        packageList.performItemClick(null, 1, 1);
        PackageDetail detail = next(packages, PackageDetail.class);
        assertEquals("เน็ต 30 วัน", text(detail, R.id.tv_package_name));
        click(detail, R.id.btn_apply_package);
        PackageConfirm confirm = next(detail, PackageConfirm.class);
        type(confirm, R.id.edt_agent_code, "1234");
        click(confirm, R.id.btn_confirm);
        PackageResult result = next(confirm, PackageResult.class);
        JSONObject row = lastRow();
        assertEquals("PACKAGE", row.getString("transcode"));
        assertEquals(199.0, row.getDouble("amount"), 0.001);
        assertEquals(4801.0, balance(), 0.001);
        assertEquals(row.getString("transid"), text(result, R.id.tv_transaction_id));
        assertEquals("199.00", text(result, R.id.tv_topup_amount));
    }

    @Test
    public void usePinStopsTheFingerprintSoOnePackageIsSold() throws Exception {
        ShadowFingerprintManager scanner = AppDriver.fingerprintScanner();
        Home home = home();
        // The stored value is "use," followed by the encoded PIN. With this setting present, the
        // confirm screen is expected to offer a fingerprint, and btn_use_pin switches it to typed
        // PIN entry.
        PreferenceStore.putString(AppDriver.app(), AppConfig.fingerprintPrefKey, "use," + StringCodec.encode("1234"));
        PackageConfirm confirm = packageConfirm(home);
        click(confirm, R.id.btn_use_pin);
        type(confirm, R.id.edt_agent_code, "1234");
        click(confirm, R.id.btn_confirm);
        next(confirm, PackageResult.class);
        // A fingerprint touch after the sale, followed by a settle. The balance still being 4801
        // shows that only the typed-PIN sale went through.
        AppDriver.touchIgnored(scanner);
        AppDriver.settle();
        assertEquals(4801.0, balance(), 0.001);
    }

    @Test
    public void topupConfirmOpensWithoutAFingerprintSetting() throws Exception {
        Home home = home();
        // An empty fingerprint setting. The test passes if the confirm screen opens and the top-up
        // reaches TopupResult.
        PreferenceStore.putString(AppDriver.app(), AppConfig.fingerprintPrefKey, "");
        TopupConfirm confirm = topupConfirm(home);
        type(confirm, R.id.edt_agent_code, "1234");
        click(confirm, R.id.btn_confirm);
        next(confirm, TopupResult.class);
    }

    @Test
    public void salesThatCannotReachTheServerAreReported() throws Exception {
        Home home = home();
        // All three confirm screens are opened from the same Home one after another. unreachable
        // runs the confirm tap while the server cannot be reached and returns the dialog text, and
        // the class name labels a failing assertion.
        for (Activity confirm : new Activity[]{topupConfirm(home), cashCardConfirm(home), packageConfirm(home)}) {
            type(confirm, R.id.edt_agent_code, "1234");
            assertEquals(confirm.getClass().getSimpleName(), home.getString(R.string.some_problem),
                    AppDriver.unreachable(() -> click(confirm, R.id.btn_confirm)));
        }
        // None of the three sales reached the server, so the balance stays at its starting 5000.
        assertEquals(5000.0, balance(), 0.001);
    }

    @Test
    public void wrongPinAndShortNumberAreRefused() throws Exception {
        Home home = home();
        home.findViewById(R.id.btn_topup).performClick();
        TopupPhoneNumber phone = next(home, TopupPhoneNumber.class);
        // A five-digit number is refused. dialogText(null) accepts any dialog, so only a non-empty
        // message is checked.
        type(phone, R.id.edt_phone_number, "08987");
        click(phone, R.id.btn_ok);
        String shortNumber = AppDriver.dialogText(null);
        assertTrue(shortNumber, shortNumber.length() > 0);
        // Kept after dismissing, so that the later dialogText(shown) reads only the dialog that
        // the wrong PIN brings up.
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.dismiss();
        type(phone, R.id.edt_phone_number, "0898765432");
        click(phone, R.id.btn_ok);
        TopupChoosAmount choose = next(phone, TopupChoosAmount.class);
        await(() -> choose.spnTopupAmount.getAdapter() != null);
        click(choose, R.id.btn_ok);
        TopupConfirm confirm = next(choose, TopupConfirm.class);
        // PIN 9999 is not the agent's 1234; the refusal dialog appears and the balance stays at
        // 5000.
        type(confirm, R.id.edt_agent_code, "9999");
        click(confirm, R.id.btn_confirm);
        assertEquals("รหัส PIN ไม่ถูกต้อง", AppDriver.dialogText(shown));
        assertEquals(5000.0, balance(), 0.001);
    }
}
