/*
 * Runs transfers from a logged-in Home, plus QR cash-in, rabbit-card top-up and the ATM page,
 * which are opened with Robolectric.buildActivity or from the services menu. A transfer test goes
 * amountScreen, then chooseMethod, then either a typed number or ticked contacts, then confirm
 * with PIN 1234. Checks read agents' balances and transaction rows from the server's seed. Agent
 * 0812345678 starts at 5000: one 500 transfer leaves 4500, and two 200 transfers leave 4600.
 * Refused or unreachable transfers leave the balance at 5000.
 */
package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.await;
import static com.zaltefen.rtap.rommobile.AppDriver.click;
import static com.zaltefen.rtap.rommobile.AppDriver.next;
import static com.zaltefen.rtap.rommobile.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.ATM.TopupAtm;
import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.QRCodeTransfer.QRCodeInputAmount;
import com.zaltefen.rtap.rommobile.QRCodeTransfer.QRCodeView;
import com.zaltefen.rtap.rommobile.RabbitTopup.RabbitTopupAmount;
import com.zaltefen.rtap.rommobile.RabbitTopup.RabbitTopupConfirm;
import com.zaltefen.rtap.rommobile.RabbitTopup.RabbitTopupPhoneNumber;
import com.zaltefen.rtap.rommobile.RabbitTopup.RabbitTopupResult;
import com.zaltefen.rtap.rommobile.Transfer.TransferConfirm;
import com.zaltefen.rtap.rommobile.Transfer.TransferEnterPhoneNumber;
import com.zaltefen.rtap.rommobile.Transfer.TransferInputAmout;
import com.zaltefen.rtap.rommobile.Transfer.TransferPeople;
import com.zaltefen.rtap.rommobile.Transfer.TransferResult;
import com.zaltefen.rtap.rommobile.Transfer.TransferSelectContacts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;


import standin.StandInServer;
import unnamed.AppConfig;
import unnamed.SelectableContactListAdapter;
import unnamed.PreferenceStore;
import unnamed.StringCodec;

/** Transfers, QR cash-in, rabbit-card top-up and the ATM page from the program's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Replaced in every setUp. balance and the seed reads in the tests go through it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.server();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads any agent in the seed by number, so both the sender and the recipient of a transfer
     * can be checked.
     */
    private double balance(String mobile) throws Exception {
        return server.state.agent(mobile).getDouble("balance");
    }

    /** Home -> transfer button -> amount screen with the server's minimum shown. */
    private TransferInputAmout amountScreen() throws Exception {
        Home home = AppDriver.login("stand-in-device-1", "1234");
        // The explicit <View> type lets await return something that has performClick without a
        // cast.
        await(() -> home.<View>findViewById(R.id.btn_transfer)).performClick();
        TransferInputAmout input = next(home, TransferInputAmout.class);
        // wait for the limits from the server, which redraw the screen (and reset the amount)
        AppDriver.settle();
        // After the limits arrive, the amount field shows "100", the server's minimum, and the
        // tests type over it.
        assertEquals("100", text(input, R.id.edt_input_amount));
        return input;
    }

    /** Types the amount, taps next and picks one choice of the methods dialog. */
    private void chooseMethod(TransferInputAmout input, String amount, int choice) throws Exception {
        type(input, R.id.edt_input_amount, amount);
        click(input, R.id.btn_next);
        // Waits for a showing dialog that contains the chosen view, so an older dialog without
        // that choice is never clicked.
        Dialog methods = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(choice) != null ? d : null;
        });
        methods.findViewById(choice).performClick();
    }

    /** 500 to the typed number 0891112222, up to the confirm screen. */
    private TransferConfirm typedNumberConfirm(TransferInputAmout input) throws Exception {
        // 500 to one typed number. On confirm, tv_members must read "1".
        chooseMethod(input, "500", R.id.tv_enter_number);
        TransferEnterPhoneNumber phone = next(input, TransferEnterPhoneNumber.class);
        type(phone, R.id.edt_phone_number, "0891112222");
        click(phone, R.id.btn_ok);
        return next(phone, TransferConfirm.class);
    }

    /**
     * Types PIN 1234, confirms and returns the result screen. The PIN is typed on the confirm
     * screen that it is given, so it also works after TransferPeople was opened from it.
     */
    private TransferResult confirm(TransferConfirm confirm) throws Exception {
        type(confirm, R.id.edt_agent_code, "1234");
        click(confirm, R.id.btn_confirm);
        return next(confirm, TransferResult.class);
    }

    @Test
    public void transferToTypedNumberMovesTheMoney() throws Exception {
        TransferInputAmout input = amountScreen();
        TransferConfirm confirm = typedNumberConfirm(input);
        assertEquals("1", text(confirm, R.id.tv_members));
        TransferResult result = confirm(confirm);
        assertEquals("โอนเงินสำเร็จ", text(result, R.id.tv_transfer_result));
        assertEquals("500", text(result, R.id.tv_total_amount));
        assertEquals(1, ((ListView) result.findViewById(R.id.list_transfer_data)).getAdapter().getCount());
        // The sender goes from 5000 to 4500, and the recipient goes from 800 to 1300.
        assertEquals(4500.0, balance("0812345678"), 0.001);
        assertEquals(1300.0, balance("0891112222"), 0.001);
        JSONArray rows = server.state.seed.getJSONArray("transactions");
        // One transfer appends two rows: the second-to-last is the sender's TRANSFER row and the
        // last carries the recipient's number.
        JSONObject sent = rows.getJSONObject(rows.length() - 2);
        assertEquals("TRANSFER", sent.getString("transcode"));
        assertEquals("0812345678", sent.getString("mobile"));
        assertEquals("0891112222", rows.getJSONObject(rows.length() - 1).getString("mobile"));
    }

    @Test
    public void transferThatCannotReachTheServerIsReported() throws Exception {
        TransferInputAmout input = amountScreen();
        TransferConfirm confirm = typedNumberConfirm(input);
        type(confirm, R.id.edt_agent_code, "1234");
        assertEquals(confirm.getString(R.string.some_problem), AppDriver.unreachable(() -> click(confirm, R.id.btn_confirm)));
        // The confirm tap could not reach the server, so the dialog shows the some_problem string
        // and the sender's balance stays at 5000.
        assertEquals(5000.0, balance("0812345678"), 0.001);
    }

    @Test
    public void usePinStopsTheFingerprintSoOneTransferIsSent() throws Exception {
        ShadowFingerprintManager scanner = AppDriver.fingerprintScanner();
        TransferInputAmout input = amountScreen();
        // The same fingerprint setting as in SaleTest's PIN test. A touch after the transfer must
        // not send a second one, so the balance stays at 4500 and does not drop to 4000.
        PreferenceStore.putString(AppDriver.app(), AppConfig.fingerprintPrefKey, "use," + StringCodec.encode("1234"));
        TransferConfirm confirm = typedNumberConfirm(input);
        click(confirm, R.id.btn_use_pin);
        confirm(confirm);
        AppDriver.touchIgnored(scanner);
        AppDriver.settle();
        assertEquals(4500.0, balance("0812345678"), 0.001);
    }

    @Test
    public void emptyAmountIsRefusedWithoutACrash() throws Exception {
        TransferInputAmout input = amountScreen();
        type(input, R.id.edt_input_amount, "");
        click(input, R.id.btn_next);
        // An empty amount is refused with a message that names the minimum, 100.
        String refused = AppDriver.dialogText(null);
        assertTrue(refused, refused.contains("100"));
        // RabbitTopupAmount is opened directly with a rabbit_code extra. With an empty amount,
        // next must start no activity, and getNextStartedActivity then returns null.
        RabbitTopupAmount amount = Robolectric.buildActivity(RabbitTopupAmount.class, new Intent(AppDriver.app(),
                RabbitTopupAmount.class).putExtra("rabbit_code", "123-4567-8901")).setup().get();
        type(amount, R.id.edt_input_amount, "");
        click(amount, R.id.btn_next);
        assertEquals(null, shadowOf(amount).getNextStartedActivity());
    }

    @Test
    public void transferToSeveralContactsSendsOneTransferEach() throws Exception {
        TransferInputAmout input = amountScreen();
        chooseMethod(input, "200", R.id.tv_select_contact);
        TransferSelectContacts select = next(input, TransferSelectContacts.class);
        ExpandableListView list = select.findViewById(R.id.list_contacts);
        // The cast of a null adapter is null, so await keeps polling until the contact list
        // adapter is set.
        SelectableContactListAdapter adapter = await(() -> (SelectableContactListAdapter) list.getExpandableListAdapter());
        int rows = 0;
        // Both loops stop once rows reaches 2, so the first two contact rows are ticked even when
        // they sit in different groups. getChildView with a null convertView builds a row, and the
        // test clicks that row's checkbox.
        for (int g = 0; g < adapter.getGroupCount() && rows < 2; g++) {
            for (int c = 0; c < adapter.getChildrenCount(g) && rows < 2; c++, rows++) {
                adapter.getChildView(g, c, false, null, list).findViewById(R.id.chk_selected).performClick();
            }
        }
        click(select, R.id.btn_next);
        TransferConfirm confirm = next(select, TransferConfirm.class);
        // Two members at 200 each: the total is 400, the result lists two transfers, and the
        // balance goes from 5000 to 4600.
        assertEquals("2", text(confirm, R.id.tv_members));
        // Opens the recipient list from the confirm screen; the list must show both ticked
        // contacts before the transfer is confirmed.
        click(confirm, R.id.lay_transfer_people);
        TransferPeople people = next(confirm, TransferPeople.class);
        assertEquals(2, ((ListView) people.findViewById(R.id.list_contacts)).getAdapter().getCount());
        TransferResult result = confirm(confirm);
        assertEquals("400", text(result, R.id.tv_total_amount));
        assertEquals(2, ((ListView) result.findViewById(R.id.list_transfer_data)).getAdapter().getCount());
        assertEquals(4600.0, balance("0812345678"), 0.001);
    }

    @Test
    public void amountOffTheRulesAndNoContactTickedAreCaught() throws Exception {
        TransferInputAmout input = amountScreen();
        type(input, R.id.edt_input_amount, "50");
        click(input, R.id.btn_next);
        String underMinimum = AppDriver.dialogText(null);
        // 50 is under the 100 minimum, and the refusal message names both the minimum and the
        // typed amount.
        assertTrue(underMinimum, underMinimum.contains("100") && underMinimum.contains("50"));
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.dismiss();
        type(input, R.id.edt_input_amount, "130");
        click(input, R.id.btn_next);
        assertEquals(underMinimum, AppDriver.dialogText(shown));
        ShadowDialog.getLatestDialog().dismiss();
        chooseMethod(input, "200", R.id.tv_select_contact);
        TransferSelectContacts select = next(input, TransferSelectContacts.class);
        // Taken before tapping next, so the no-contact message that dialogText reads must be a
        // newer dialog.
        Dialog methods = ShadowDialog.getLatestDialog();
        click(select, R.id.btn_next);
        assertEquals("กรุณาเลือกผู้ติดต่อ", AppDriver.dialogText(methods));
        assertEquals(5000.0, balance("0812345678"), 0.001);
    }

    @Test
    public void promptPayQrCashInShowsTheOrder() throws Exception {
        AppDriver.login("stand-in-device-1", "1234");
        QRCodeInputAmount input = Robolectric.buildActivity(QRCodeInputAmount.class,
                new Intent(AppDriver.app(), QRCodeInputAmount.class)).setup().get();
        // stepAmount reaching 100 is the sign that the amount rules have reached the QR screen.
        await(() -> input.stepAmount == 100);
        type(input, R.id.edt_input_amount, "500");
        click(input, R.id.btn_next);
        QRCodeView view = next(input, QRCodeView.class);
        // Opening the QR screen shows the saved-QR-image message. The first qr_orders row holds
        // 500, and its order_id appears after "Ref.No. : ".
        assertEquals("บันทึกรูปคิวอาร์โค้ดแล้ว", AppDriver.dialogText(null));
        JSONObject order = server.state.seed.getJSONArray("qr_orders").getJSONObject(0);
        assertEquals(500.0, order.getDouble("amount"), 0.001);
        assertEquals("Ref.No. : " + order.getString("order_id"), text(view, R.id.tv_reference_number));
        assertEquals("ยอดซื้อเงิน 500.00 บาท", text(view, R.id.tv_transfer_amount));
    }

    @Test
    public void rabbitCardTopupRunsToItsResult() throws Exception {
        AppDriver.login("stand-in-device-1", "1234");
        RabbitTopupPhoneNumber phone = Robolectric.buildActivity(RabbitTopupPhoneNumber.class,
                new Intent(AppDriver.app(), RabbitTopupPhoneNumber.class)).setup().get();
        EditText code = phone.findViewById(R.id.edt_phone_number);
        // Eleven digits are appended one at a time. The field then holds 14 characters: the 11
        // digits plus three separators, in the 3-4-4 shape of "123-4567-8901" used in
        // emptyAmountIsRefusedWithoutACrash.
        for (char c : "12345678901".toCharArray()) {
            code.append(String.valueOf(c)); // one key at a time, as the watcher expects
        }
        assertEquals(14, code.length());
        click(phone, R.id.btn_ok);
        RabbitTopupAmount amount = next(phone, RabbitTopupAmount.class);
        type(amount, R.id.edt_input_amount, "300");
        click(amount, R.id.btn_next);
        RabbitTopupConfirm confirm = next(amount, RabbitTopupConfirm.class);
        type(confirm, R.id.edt_agent_code, "1234");
        click(confirm, R.id.btn_confirm);
        RabbitTopupResult result = next(confirm, RabbitTopupResult.class);
        assertEquals("เติมเงินสำเร็จ", text(result, R.id.tv_topup_result));
        assertEquals("300", text(result, R.id.tv_topup_amount));
    }

    @Test
    public void atmPageOpensFromServices() throws Exception {
        Home home = AppDriver.login("stand-in-device-1", "1234");
        // Selecting action_services on Home brings up the services view, where the ATM button
        // opens TopupAtm.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_services));
        await(() -> home.<View>findViewById(R.id.btn_service_atm)).performClick();
        TopupAtm atm = next(home, TopupAtm.class);
        // TopupAtm's webView must have loaded AppConfig.topupAtmUrl.
        assertEquals(AppConfig.topupAtmUrl, shadowOf(atm.webView).getLastLoadedUrl());
    }
}
