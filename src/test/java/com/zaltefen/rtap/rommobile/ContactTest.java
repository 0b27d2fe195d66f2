/*
 * Drives the contacts screens end to end through the app's own UI under Robolectric, logging in
 * agent 2 and checking both what the screens show and what the server's contact array holds
 * afterwards. Each test starts from a server reset by AppDriver.server(), so the seed holds three
 * contacts and new ones receive ids 4 and 5. The groups helper flattens the expandable list into
 * one string, so an await can poll it until a reload lands. stored and contactsOf read the
 * server's live JSON, so changes made there alter what the app receives next. Tests that flip
 * static configuration restore it in finally.
 */
package com.zaltefen.rtap.rommobile;

import static com.zaltefen.rtap.rommobile.AppDriver.await;
import static com.zaltefen.rtap.rommobile.AppDriver.next;
import static com.zaltefen.rtap.rommobile.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.Contact.AddNewContact;
import com.zaltefen.rtap.rommobile.Contact.ContactDetail;
import com.zaltefen.rtap.rommobile.Contact.ContactImport;
import com.zaltefen.rtap.rommobile.Contact.ContactList;
import com.zaltefen.rtap.rommobile.Contact.EditContact;
import com.zaltefen.rtap.rommobile.Home.Home;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;
import unnamed.Contact;

/** Contacts of agent 2 (level 1, the level that has the contacts button): list, detail, add, edit, delete, import. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /**
     * The same server object setUp gets back; the helpers read and change its seed through it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // server() reuses one running server across tests and resets it, so changes a test makes
        // to the seed do not carry into the next.
        server = AppDriver.server();
        // Agent 2 has accepted every agreement here, so the login goes straight to Home.
        server.state.agent("0891112222").put("accepted", new JSONArray("[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]"));
    }

    @Test
    public void listShowsFavouritesFirstSearchesAndStarsAContact() throws Exception {
        ContactList list = contacts();
        // Waits for the first load: group 0 holds favourites, then one group per initial letter,
        // each listing first names in order.
        await(() -> groups(list).equals("รายการโปรด:มานะ|ป:ปิติ|ส:สมชาย"));
        ExpandableListView view = list.findViewById(R.id.exp_list_contacts);
        // The row view is built straight from the adapter, so no layout pass is needed before
        // tapping its star; child 0 of group 1 is the contact with id 3, as the next line checks.
        view.getExpandableListAdapter().getChildView(1, 0, true, null, view).findViewById(R.id.ico_favorite).performClick();
        // Polls the server's data, not the screen, so this passes only once the star request has
        // reached the server.
        await(() -> stored(3).getString("favorite").equals("Y"));
        await(() -> { // the list polls the stand-in once a second while a reload is due
            // Moving the looper clock forward one second at a time lets the list's once-a-second
            // poll run; a plain idle would never reach a delayed message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // After the star, that contact joins the favourites group, and its letter group
            // disappears because it was the only one under that initial.
            return groups(list).equals("รายการโปรด:ปิติ,มานะ|ส:สมชาย");
        });
        AppDriver.settle(); // reloads still under way would show the whole list again
        ((SearchView) list.findViewById(R.id.sv_search_contact)).setQuery("สม", false);
        // The favourites group vanishes too, because neither favourite matches the query.
        await(() -> groups(list).equals("ส:สมชาย"));
    }

    @Test
    public void detailShowsTheTappedContact() throws Exception {
        // Group 2 is the third group; detail() taps its first child.
        ContactDetail detail = detail(contacts(), 2);
        assertEquals("สมชาย", text(detail, R.id.tv_firstname));
        assertEquals("ใจดี", text(detail, R.id.tv_lastname));
        assertEquals("ชาย", text(detail, R.id.tv_nickname));
        assertEquals("081-234-5678", text(detail, R.id.tv_phone_number));
    }

    @Test
    public void addedContactIsStoredAndListed() throws Exception {
        ContactList list = contacts();
        // add() only fills the fields and taps save; this test then waits for the screen to close
        // itself.
        AddNewContact add = add(list, "0851234567", "ชูใจ", "สุขสันต์", "ใจ");
        await(add::isFinishing);
        // A contact added by hand is stored under the next free id, 4, with favorite N.
        assertEquals("0851234567 ชูใจ สุขสันต์ ใจ N", stored(4).getString("mobile") + " " + stored(4).getString("first_name")
                + " " + stored(4).getString("last_name") + " " + stored(4).getString("nick_name") + " " + stored(4).getString("favorite"));
        // resume() calls onResume on the list directly, which makes it load again; the new contact
        // then appears under its own initial, in order between the existing groups.
        resume(list);
        await(() -> groups(list).equals("รายการโปรด:มานะ|ช:ชูใจ|ป:ปิติ|ส:สมชาย"));
    }

    @Test
    public void emptyNameIsCaughtBeforeSending() throws Exception {
        add(contacts(), "0851234567", "", "สุขสันต์", "ใจ");
        // dialogText(null) accepts any showing message dialog; the message comes from the app's
        // own check for empty fields.
        assertEquals("กรุณากรอกข้อมูลให้ครบถ้วน", AppDriver.dialogText(null));
        // Still three contacts, so nothing reached the server.
        assertEquals(3, contactsOf().length());
    }

    @Test
    public void editedContactIsStoredAndShown() throws Exception {
        ContactDetail detail = detail(contacts(), 2);
        // The detail's action_news menu item is the one that opens the edit screen.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_news));
        EditContact edit = next(detail, EditContact.class);
        type(edit, R.id.edt_nickname, "ชายใหญ่");
        edit.findViewById(R.id.btn_save).performClick();
        await(edit::isFinishing);
        // Group 2's contact is id 1.
        assertEquals("ชายใหญ่", stored(1).getString("nick_name"));
        resume(detail);
        // Resuming re-reads the contact, so the new nickname shows without reopening the screen.
        assertEquals("ชายใหญ่", text(detail, R.id.tv_nickname));
    }

    @Test
    public void deletedContactIsRemovedAndHomeShown() throws Exception {
        ContactDetail detail = detail(contacts(), 2);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_news));
        EditContact edit = next(detail, EditContact.class);
        edit.findViewById(R.id.btn_delete).performClick();
        // btn_ok on the latest dialog confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // A delete ends on Home, not back on the detail or the list.
        next(edit, Home.class);
        assertEquals(2, contactsOf().length());
        // stored() falls back to blank fields when no id matches, so an empty mobile means id 1 is
        // gone.
        assertEquals("", stored(1).getString("mobile"));
    }

    @Test
    public void phoneBookContactsAreImported() throws Exception {
        // Registers PhoneBook under the contacts authority, so the import screen's queries are
        // answered by it.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        ContactList list = contacts();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_contact));
        // The add menu shows a chooser dialog: tv_import_contacts is the import choice and
        // tv_add_contact the manual one.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_import_contacts).performClick();
        ContactImport importer = next(list, ContactImport.class);
        ((CheckBox) importer.findViewById(R.id.chk_select_all)).setChecked(true);
        importer.findViewById(R.id.btn_import).performClick();
        await(importer::isFinishing);
        // Three seeded plus two imported: the landline is not offered, so select-all picks two.
        assertEquals(5, contactsOf().length());
        // The Latin entry gets id 4, so it is stored before the Thai one; its +66 prefix becomes 0
        // and the spaces are dropped.
        assertEquals("John Smith 0815550199", stored(4).getString("first_name") + " " + stored(4).getString("last_name")
                + " " + stored(4).getString("mobile"));
        // The Thai entry arrives with its first and last name separate and the dashes removed from
        // its number.
        assertEquals("ชูใจ สุขสันต์ 0851234567", stored(5).getString("first_name") + " " + stored(5).getString("last_name")
                + " " + stored(5).getString("mobile"));
    }

    @Test
    public void phoneBookNameWithoutItsAlternativeFormIsImported() throws Exception {
        // Same flow as the previous test, with a phone book of one entry whose alternative name is
        // null.
        Robolectric.setupContentProvider(OneNamePhoneBook.class, "com.android.contacts");
        ContactList list = contacts();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_contact));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_import_contacts).performClick();
        ContactImport importer = next(list, ContactImport.class);
        ((CheckBox) importer.findViewById(R.id.chk_select_all)).setChecked(true);
        importer.findViewById(R.id.btn_import).performClick();
        await(importer::isFinishing);
        // The empty last name leaves two spaces between the first name and the number in the
        // joined string.
        assertEquals("Somchai  0891234567", stored(4).getString("first_name") + " " + stored(4).getString("last_name")
                + " " + stored(4).getString("mobile"));
    }

    @Test
    public void starIsStoredWithoutTheHostnameCheck() throws Exception {
        // The flag is static, so it is restored in finally; otherwise every later test in the same
        // JVM would run with the check off.
        unnamed.AppConfig.verifyHostname = false;
        try {
            ContactList list = contacts();
            await(() -> groups(list).equals("รายการโปรด:มานะ|ป:ปิติ|ส:สมชาย"));
            ExpandableListView view = list.findViewById(R.id.exp_list_contacts);
            view.getExpandableListAdapter().getChildView(1, 0, true, null, view).findViewById(R.id.ico_favorite).performClick();
            // The star must still reach the server with the check off.
            await(() -> stored(3).getString("favorite").equals("Y"));
        } finally {
            unnamed.AppConfig.verifyHostname = true;
        }
    }

    @Test
    public void starRefusedByTheServerIsTakenBack() throws Exception {
        ContactList list = contacts();
        await(() -> groups(list).equals("รายการโปรด:มานะ|ป:ปิติ|ส:สมชาย"));
        contactsOf().remove(2); // ปิติ (id 3) is deleted on another device meanwhile
        ExpandableListView view = list.findViewById(R.id.exp_list_contacts);
        // The adapter's own Contact object is held so its favourite flag can be read after the
        // refused request.
        Contact piti = (Contact) view.getExpandableListAdapter().getChild(1, 0);
        view.getExpandableListAdapter().getChildView(1, 0, true, null, view).findViewById(R.id.ico_favorite).performClick();
        // settle waits for the star request's background task and delivers its result on the main
        // looper before the flag is checked.
        AppDriver.settle();
        // The star is taken back on that same object once the server refuses it.
        assertEquals(false, piti.isFavorite());
    }

    /** The device's phone book: a Thai name, a Latin name with the country code, and a landline (not offered). */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort order and returns all three rows, in this order,
         * for every query.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME, Phone.DISPLAY_NAME_ALTERNATIVE});
            cursor.addRow(new Object[]{"085-123-4567", "ชูใจ สุขสันต์", "สุขสันต์, ชูใจ"});
            cursor.addRow(new Object[]{"+66 81 555 0199", "John Smith", "Smith, John"});
            cursor.addRow(new Object[]{"02-123-4567", "สำนักงาน", "สำนักงาน"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The provider is read-only: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A phone book whose one entry has no alternative (family name first) form. */
    public static class OneNamePhoneBook extends PhoneBook {
        /**
         * Only query is overridden; the rest of the provider comes from PhoneBook.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME, Phone.DISPLAY_NAME_ALTERNATIVE});
            cursor.addRow(new Object[]{"089-123-4567", "Somchai", null});
            return cursor;
        }
    }

    private ContactList contacts() throws Exception {
        Home home = AppDriver.login("stand-in-device-2", "5678");
        // await returns the button once Home's layout has it and then taps it; agent 2's level is
        // the one that shows this button.
        AppDriver.<View>await(() -> home.findViewById(R.id.btn_contacts)).performClick();
        return next(home, ContactList.class);
    }

    /** Taps the contact in the list's group (0 favourites, then one per initial), first child. */
    private ContactDetail detail(ContactList list, int group) throws Exception {
        ExpandableListView view = list.findViewById(R.id.exp_list_contacts);
        // Waits for the first load's three groups, so the tap lands on the intended row.
        await(() -> view.getExpandableListAdapter() != null && view.getExpandableListAdapter().getGroupCount() == 3);
        // performItemClick takes a flat position counted across expanded groups, so the group and
        // child pair is packed and converted first.
        int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        view.performItemClick(view.getExpandableListAdapter().getChildView(group, 0, true, null, view), flat, 0);
        return next(list, ContactDetail.class);
    }

    private AddNewContact add(ContactList list, String phone, String first, String last, String nick) throws Exception {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_contact));
        // tv_add_contact is the chooser dialog's manual entry choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_add_contact).performClick();
        AddNewContact add = next(list, AddNewContact.class);
        type(add, R.id.edt_phone_number, phone);
        type(add, R.id.edt_firstname, first);
        type(add, R.id.edt_lastname, last);
        type(add, R.id.edt_nickname, nick);
        // Save is tapped without waiting; callers wait for either the screen finishing or a
        // message dialog.
        add.findViewById(R.id.btn_save).performClick();
        return add;
    }

    /** Groups as shown: "title:name,name|title:name". */
    private static String groups(ContactList list) {
        ExpandableListView view = list.findViewById(R.id.exp_list_contacts);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        StringBuilder shown = new StringBuilder();
        // While the adapter is still null the loop is skipped and an empty string is returned, so
        // awaits keep polling instead of failing.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            // Every group header, favourites included, puts its title in tv_label_favorite.
            shown.append(g > 0 ? "|" : "").append(((TextView) adapter.getGroupView(g, true, null, view)
                    .findViewById(R.id.tv_label_favorite)).getText()).append(":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Children are listed by first name only.
                shown.append(c > 0 ? "," : "").append(((Contact) adapter.getChild(g, c)).getFirstName());
            }
        }
        return shown.toString();
    }

    private JSONArray contactsOf() throws Exception {
        // Agent 2's contacts are kept in the seed under the agent's mobile number; this is the
        // live array, so removing entries here changes what the server holds.
        return server.state.seed.getJSONObject("contacts").getJSONArray("0891112222");
    }

    /** The stand-in's contact with this id. */
    private org.json.JSONObject stored(int id) throws Exception {
        // Linear scan of the live array, comparing the id as text.
        for (int i = 0; i < contactsOf().length(); i++) {
            if (contactsOf().getJSONObject(i).getString("id").equals(String.valueOf(id))) return contactsOf().getJSONObject(i);
        }
        // When no contact has the id, a blank object is returned instead of throwing, so awaits
        // that read favorite keep polling and a removed contact reads as an empty mobile.
        return new org.json.JSONObject().put("favorite", "").put("mobile", "").put("nick_name", "").put("first_name", "");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void resume(Activity screen) {
        // Calls onResume directly, which is enough to make the screen reload; the screen that was
        // above it is not touched.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }
}
