/*
 * Exercises the transaction history, reversal and monthly report screens through the app's UI,
 * logging in from the start and checking both row text and the server's JSON. setUp shifts every
 * seeded transaction date by whole months, so the seed's newest month is always the current one.
 * The list helper waits until a list holds an exact row count, and text and tap build row views
 * straight from the adapter, so checks do not depend on layout. Reversal tests then read the
 * server's transactions and the agent's balance to confirm what changed.
 */
package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.await;
import static com.zaltefen.rtap.rommobile.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.SearchView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.History.HistoryDetail;
import com.zaltefen.rtap.rommobile.History.HistoryList;
import com.zaltefen.rtap.rommobile.History.HistorySummary;
import com.zaltefen.rtap.rommobile.History.HistorySummaryCashIn;
import com.zaltefen.rtap.rommobile.History.ReverseResult;
import com.zaltefen.rtap.rommobile.Home.Home;
import com.zaltefen.rtap.rommobile.Report.ReportGroupCashIn;
import com.zaltefen.rtap.rommobile.Report.ReportGroupSummary;
import com.zaltefen.rtap.rommobile.Report.ReportSumDetail;
import com.zaltefen.rtap.rommobile.Report.ReportSumDetailCashIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import standin.StandInServer;

/** History by type, cash-in, search, reversal with PIN, and the monthly reports, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class HistoryReportTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The reset restores the original dates before the shift below edits them in place, so
        // each test shifts the seed exactly once.
        server = AppDriver.server();
        // The seed's rows are dated December (this month) and November 2026: keep them this and last month.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar now = Calendar.getInstance();
        // Months between now and the seed's month, using Calendar's zero-based months where
        // DECEMBER is 11; e.g. month index 2 of the following year gives 12 + 2 - 11 = 3, and the
        // seed's own month gives 0.
        int shift = (now.get(Calendar.YEAR) - 2026) * 12 + now.get(Calendar.MONTH) - Calendar.DECEMBER;
        JSONArray rows = server.state.seed.getJSONArray("transactions");
        for (int i = 0; i < rows.length(); i++) {
            Calendar date = Calendar.getInstance();
            date.setTime(format.parse(rows.getJSONObject(i).getString("date")));
            // Calendar.add carries over into the year and clamps the day to the target month's
            // length, e.g. a 31st moved into a 30-day month becomes the 30th; the time of day is
            // kept.
            date.add(Calendar.MONTH, shift);
            // Written back in the same pattern it was parsed with.
            rows.getJSONObject(i).put("date", format.format(date.getTime()));
        }
    }

    @Test
    public void historySummaryShowsEachTypeWithItsTotal() throws Exception {
        // The summary lists four types; row 0 is top-ups and row 2 is cash-in, each with its
        // summed amount.
        ListView list = list(history(), 4);
        assertEquals("เติมเงินมือถือ", text(list, 0, R.id.tv_row_trans_name));
        // 170 is the three top-ups, 50, 100 and 20, together across both months.
        assertEquals("170.00 บาท", text(list, 0, R.id.tv_row_total_amount));
        assertEquals("เติมเงินเข้าระบบ", text(list, 2, R.id.tv_row_trans_name));
        assertEquals("1,500.00 บาท", text(list, 2, R.id.tv_row_total_amount));
    }

    @Test
    public void cashInBreakdownListsTheSubTypes() throws Exception {
        HistorySummary summary = history();
        // Tapping the cash-in row opens its breakdown by sub-type rather than a plain transaction
        // list.
        tap(list(summary, 4), 2);
        ListView list = list(next(summary, HistorySummaryCashIn.class), 2);
        assertEquals("เติมเงินผ่านธนาคาร", text(list, 0, R.id.tv_row_trans_name));
        assertEquals("500.00 บาท", text(list, 1, R.id.tv_row_total_amount));
    }

    @Test
    public void searchFiltersTheTransactionsOfOneType() throws Exception {
        HistoryList history = topups();
        ((SearchView) history.findViewById(R.id.sv_search_history)).setQuery("0861", false);
        ListView list = list(history, 1);
        // The currency suffix is stripped, so only the amount is compared.
        assertEquals("50.00", text(list, 0, R.id.tv_row_amount).replace(" บาท", ""));
    }

    @Test
    public void reversalRestoresTheBalanceAndLeavesTheTotals() throws Exception {
        Home home = AppDriver.login("stand-in-device-1", "1234");
        HistorySummary summary = history(home);
        tap(list(summary, 4), 0);
        HistoryList history = next(summary, HistoryList.class);
        // Reverses the newest top-up, the 50, confirming with the agent's correct PIN.
        HistoryDetail detail = reverse(history, "1234");
        ReverseResult result = next(detail, ReverseResult.class);
        assertEquals("ยกเลิกรายการ TX2026120800002 สำเร็จ",
                ((TextView) result.findViewById(R.id.tv_reverse_result)).getText().toString());
        // Index 1 of the seed's transactions is that top-up; success turns its is_reverse from the
        // Y it starts with (see the wrong-PIN test) to N.
        JSONObject row = server.state.seed.getJSONArray("transactions").getJSONObject(1);
        assertEquals("N", row.getString("is_reverse"));
        // The balance goes from 5000 to 5050: the 50 is returned to the agent.
        assertEquals(5050.0, server.state.agent("0812345678").getDouble("balance"), 0.001);
        result.findViewById(R.id.btn_close).performClick();
        resume(history);
        // Waits until the history list drops from three rows to two.
        list(history, 2);
        resume(summary); // the reversed 50 leaves the history total, the month's report and its daily detail
        ListView types = list(summary, 4);
        // The summary total falls from 170 to 170 - 50 = 120; await is needed because the reload
        // is asynchronous.
        await(() -> text(types, 0, R.id.tv_row_total_amount).equals("120.00 บาท"));
        ReportGroupSummary report = report(home);
        ListView groups = list(report, 3);
        // The report covers the current month only, so its top-up total falls from 150 to 100; the
        // 20 belongs to last month.
        assertEquals("100.00 บาท", text(groups, 0, R.id.tv_row_total_amount));
        tap(groups, 0);
        ReportSumDetail daily = next(report, ReportSumDetail.class);
        list(daily, 1);
        // The daily detail now counts one record worth 100.
        assertEquals("1 " + daily.getString(R.string.reccord), ((TextView) daily.findViewById(R.id.tv_trans_count)).getText().toString());
        assertEquals("100", ((TextView) daily.findViewById(R.id.tv_trans_amount)).getText().toString());
    }

    @Test
    public void reversingTheOnlyRowOfATypeEmptiesItsList() throws Exception {
        // Agent 2 has every agreement accepted, so the login lands directly on Home.
        server.state.agent("0891112222").put("accepted", new JSONArray("[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]"));
        HistorySummary summary = history(AppDriver.login("stand-in-device-2", "5678"));
        // Waits for any adapter rather than a row count, since this agent's number of types is not
        // checked.
        tap(await(() -> summary.<ListView>findViewById(R.id.list_history).getAdapter() != null
                ? summary.<ListView>findViewById(R.id.list_history) : null), 0);
        HistoryList history = next(summary, HistoryList.class);
        // This agent's first type holds a single transaction.
        tap(list(history, 1), 0);
        HistoryDetail detail = next(history, HistoryDetail.class);
        detail.findViewById(R.id.btn_reverse).performClick();
        AppDriver.type(detail, R.id.edt_agent_code, "5678");
        detail.findViewById(R.id.btn_ok).performClick();
        next(detail, ReverseResult.class).findViewById(R.id.btn_close).performClick();
        resume(history);
        ListView rows = history.findViewById(R.id.list_history);
        // Runs whatever the resume queued on the main looper before the children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getChildCount()); // the reversed row no longer shows
    }

    @Test
    public void wrongPinIsRefusedAndNothingIsReversed() throws Exception {
        HistoryList history = topups();
        HistoryDetail detail = reverse(history, "9999");
        // A wrong PIN brings up a message dialog, and nothing in the data changes.
        assertEquals("รหัส PIN ไม่ถูกต้อง", AppDriver.dialogText(null));
        // The row keeps its Y and the balance stays at 5000.
        assertEquals("Y", server.state.seed.getJSONArray("transactions").getJSONObject(1).getString("is_reverse"));
        assertEquals(5000.0, server.state.agent("0812345678").getDouble("balance"), 0.001);
        // Tapping reverse and OK again, then resuming, still leaves all three top-ups listed.
        detail.findViewById(R.id.btn_reverse).performClick();
        detail.findViewById(R.id.btn_ok).performClick();
        resume(history);
        list(history, 3);
    }

    @Test
    public void monthlyReportReloadsWhenTheMonthChanges() throws Exception {
        ReportGroupSummary report = report();
        ListView list = list(report, 3);
        assertEquals("เติมเงินมือถือ", text(list, 0, R.id.tv_row_trans_name));
        ((Spinner) report.findViewById(R.id.spn_month)).setSelection(1);
        // Index 1 of the month spinner is the previous month, whose only top-up is 20; the await
        // polls until the reloaded adapter has three rows ending with the transfer type.
        await(() -> text(list, 0, R.id.tv_row_trans_name).equals("เติมเงินมือถือ")
                && list.getAdapter().getCount() == 3 && text(list, 2, R.id.tv_row_trans_name).equals("โอนเงิน"));
        assertEquals("20.00 บาท", text(list, 0, R.id.tv_row_total_amount));
    }

    @Test
    public void cashInReportAndItsDailyDetail() throws Exception {
        ReportGroupSummary report = report();
        // Row 2 of the report is cash-in; tapping it opens the cash-in breakdown.
        tap(list(report, 3), 2);
        ReportGroupCashIn cashIn = next(report, ReportGroupCashIn.class);
        ListView list = list(cashIn, 1);
        assertEquals("เติมเงินผ่านธนาคาร", text(list, 0, R.id.tv_row_trans_name));
        tap(list, 0);
        ReportSumDetailCashIn detail = next(cashIn, ReportSumDetailCashIn.class);
        list(detail, 1);
        assertEquals("เติมเงินผ่านธนาคาร", ((TextView) detail.findViewById(R.id.tv_trans_name)).getText().toString());
        // Amounts in the detail header carry a thousands separator but no decimals.
        assertEquals("1,000", ((TextView) detail.findViewById(R.id.tv_trans_amount)).getText().toString());
    }

    @Test
    public void dailyReportOfOneTranscode() throws Exception {
        ReportGroupSummary report = report();
        tap(list(report, 3), 0);
        ReportSumDetail detail = next(report, ReportSumDetail.class);
        ListView list = list(detail, 2);
        // This month's two top-ups, 50 and 100, make 150, and each daily row counts one.
        assertEquals("2 " + detail.getString(R.string.reccord), ((TextView) detail.findViewById(R.id.tv_trans_count)).getText().toString());
        assertEquals("150", ((TextView) detail.findViewById(R.id.tv_trans_amount)).getText().toString());
        assertEquals("1 รายการ", text(list, 0, R.id.tv_row_trans_count));
    }

    private HistorySummary history() throws Exception {
        return history(AppDriver.login("stand-in-device-1", "1234"));
    }

    private HistorySummary history(Home home) throws Exception {
        // The history tab may not exist until Home finishes loading, so await returns it once it
        // is found.
        AppDriver.<android.view.View>await(() -> home.findViewById(R.id.tab_history)).performClick();
        return next(home, HistorySummary.class);
    }

    private ReportGroupSummary report() throws Exception {
        return report(AppDriver.login("stand-in-device-1", "1234"));
    }

    private ReportGroupSummary report(Home home) throws Exception {
        AppDriver.<android.view.View>await(() -> home.findViewById(R.id.tab_report)).performClick();
        return next(home, ReportGroupSummary.class);
    }

    /** The list of top-ups (newest first: 0861234567 50, 0898765432 100, 0898765432 20). */
    private HistoryList topups() throws Exception {
        HistorySummary summary = history();
        // Row 0 of the summary is top-ups.
        tap(list(summary, 4), 0);
        return next(summary, HistoryList.class);
    }

    /** Opens the newest top-up, asks to reverse it and confirms with the PIN. */
    private HistoryDetail reverse(HistoryList history, String pin) throws Exception {
        // Waits for the three top-ups and opens row 0, the newest.
        tap(list(history, 3), 0);
        HistoryDetail detail = next(history, HistoryDetail.class);
        // The reverse button asks for the PIN in edt_agent_code, which btn_ok then confirms.
        detail.findViewById(R.id.btn_reverse).performClick();
        AppDriver.type(detail, R.id.edt_agent_code, pin);
        detail.findViewById(R.id.btn_ok).performClick();
        return detail;
    }

    /** The screen's list (list_history or list_report) once it holds this many rows. */
    private static ListView list(Activity screen, int rows) throws Exception {
        // History screens hold list_history and report screens hold list_report, so whichever id
        // is present is used.
        int id = screen.findViewById(R.id.list_history) != null ? R.id.list_history : R.id.list_report;
        ListView list = screen.findViewById(id);
        // The count must match exactly, so a list still showing its earlier rows keeps the await
        // polling.
        return await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows ? list : null);
    }

    private static String text(ListView list, int row, int id) {
        // A fresh row view with no recycled view, so rows that are not laid out can be read as
        // well.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int row) {
        // Both the position and the id are passed as the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** The screen comes back to the front (the one above it closed). */
    private static void resume(Activity screen) {
        // onResume is called directly, which makes the screen reload its data.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }
}
