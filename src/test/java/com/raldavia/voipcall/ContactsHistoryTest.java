/*
 * Tests the contacts list, the number picker dialog and the call history screen over a contacts
 * provider seeded through AppHost.contact and over the app's history provider. History entries go
 * in either through HistoryManager.addHistory or as raw inserts into HistoryContentProvider. Lists
 * load asynchronously, so list, row and entries wait for adapters and row numbers before reading
 * them. Tests that actually dial first call registered, which registers the account and clears
 * queued activities and toasts, so started and toast checks only see what the test itself caused.
 */
package com.raldavia.voipcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavia.voipcall.model.contact.ContactInfo;
import com.raldavia.voipcall.model.contact.ContactsManager;
import com.raldavia.voipcall.model.history.HistoryContentProvider;
import com.raldavia.voipcall.model.history.HistoryInfo;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.call.CallView;
import com.raldavia.voipcall.ui.call.InCallView;
import com.raldavia.voipcall.ui.contact.ContactsView;
import com.raldavia.voipcall.ui.history.HistoryView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ContactsHistoryTest extends AppHost {
    /**
     * Kept as a String because AppHost.contact takes data2 as a string.
     */
    private static final String MOBILE = String.valueOf(Phone.TYPE_MOBILE);

    @Before
    public void setUp() throws Exception {
        // Granted for every test; contactsButtonShowsOnceContactsAreAllowed denies them again
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    private void registered() throws Exception {
        // Registers with the right password and waits up to 5 s, since registration finishes
        // asynchronously.
        RegistrationTest.register(AppHost.PASSWORD);
        assertTrue(AppHost.waitFor(() -> RegistrationManager.getInstance(app).isAccountRegistered(), 5000));
        shadowOf(app).clearNextStartedActivities();
        // Resets toasts so the latest toast in a test comes only from that test's own actions.
        ShadowToast.reset();
    }

    private static ListView list(ContactsView screen) throws Exception {
        ListView list = screen.findViewById(R.id.list_all_contacts);
        // The wait's result is ignored; an empty list after 5 s lets the caller's count assertions
        // report it.
        AppHost.waitFor(() -> list.getAdapter().getCount() > 0, 5000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A contact row as the list shows it, once its number has loaded. */
    private static View row(ListView list, int position) throws Exception {
        // A null convertView makes the adapter inflate a new row each call; its number is filled
        // in later, hence the wait of up to 2 s.
        View row = list.getAdapter().getView(position, null, list);
        // For a contact with no number this wait runs out without failing, so
        // contactWithoutANumberToasts reads the row through getView directly.
        AppHost.waitFor(() -> !text(row, R.id.txt_sip_number).isEmpty(), 2000);
        return row;
    }

    @Test
    public void contactsListWithSectionsAndTheSearchFilter() throws Exception {
        // Seeded in an order different from the expected one, so the assertions check the list's
        // own sorting.
        AppHost.contact(app, "Carl Brown", "Brown, Carl", new String[] {Phone.CONTENT_ITEM_TYPE, "1005", MOBILE});
        AppHost.contact(app, "Ann Adams", "Adams, Ann", new String[] {Phone.CONTENT_ITEM_TYPE, "1002", MOBILE});
        AppHost.contact(app, "Bob Avery", "Avery, Bob", new String[] {SipAddress.CONTENT_ITEM_TYPE, "bob@127.0.0.1", "1"});
        AppHost.contact(app, "1st Aid", "1st Aid", new String[] {Phone.CONTENT_ITEM_TYPE, "112", MOBILE});
        ContactsView screen = Robolectric.buildActivity(ContactsView.class).setup().get();
        ListView list = list(screen);
        // Rows sort by the alternative name; "1st Aid" comes first under a "0~9" section, and
        // Avery shares section A with Adams, so its header is hidden.
        String[][] expected = {{"1st Aid", "0~9", "112"}, {"Adams, Ann", "A", "1002"}, {"Avery, Bob", null, "bob@127.0.0.1"},
            {"Brown, Carl", "B", "1005"}};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = row(list, i);
            assertEquals(expected[i][0], text(row, R.id.txt_name));
            assertEquals(expected[i][1] == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.contact_section).getVisibility());
            if (expected[i][1] != null) {
                assertEquals(expected[i][1], text(row, R.id.contact_section));
            }
            // A contact with only a SIP address row shows that address as its number.
            assertEquals(expected[i][2], text(row, R.id.txt_sip_number));
        }
        ((EditText) screen.findViewById(R.id.search_field)).setText("Av");
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals("Avery, Bob", text(row(list, 0), R.id.txt_name));
        screen.findViewById(R.id.cancel_btn).performClick();
        assertEquals("", ((EditText) screen.findViewById(R.id.search_field)).getText().toString());
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 4, 5000));
    }

    @Test
    public void contactsManagerHandsEachPageToItsListener() throws Exception {
        // A structured name row with a null data2 gives Ann Adams name data; Bob Avery has no data
        // rows at all.
        String[] name = {StructuredName.CONTENT_ITEM_TYPE, "Ann Adams", null};
        AppHost.contact(app, "Ann Adams", "Adams, Ann", name, new String[] {Phone.CONTENT_ITEM_TYPE, "1002", MOBILE});
        AppHost.contact(app, "Bob Avery", "Avery, Bob");
        List<List<ContactInfo>> pages = new ArrayList<>();
        ContactsManager contacts = ContactsManager.getInstance(app);
        // The listener stores each delivered page in arrival order, so pages lists them in
        // delivery order.
        contacts.setListener(pages::add);
        contacts.getContacts(0, 1);
        contacts.getContacts(2, 1);
        assertTrue(AppHost.waitFor(() -> pages.size() == 2, 5000));
        // The test expects the first delivered page to be null and the second to hold Ann Adams.
        assertEquals(null, pages.get(0));
        assertEquals("Ann Adams", pages.get(1).get(0).getDisplayName());
    }

    @Test
    public void tapOnAContactWithOneNumberDialsIt() throws Exception {
        registered();
        // Two Mobile numbers count as one category, so a tap dials the first one, 1002, without a
        // dialog.
        AppHost.contact(app, "Ann Adams", "Adams, Ann", new String[] {Phone.CONTENT_ITEM_TYPE, "1002", MOBILE},
                new String[] {Phone.CONTENT_ITEM_TYPE, "1006", MOBILE});
        ContactsView screen = Robolectric.buildActivity(ContactsView.class).setup().get();
        ListView list = list(screen);
        list.performItemClick(row(list, 0), 0, 0);
        CallTest.started(InCallView.class);
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.received.contains("INVITE 1002"), 5000));
    }

    @Test
    public void severalNumberCategoriesOpenNumberDialogWhoseRowsDial() throws Exception {
        registered();
        // Three categories, Mobile, Work and a SIP address, make the tap open the number dialog.
        AppHost.contact(app, "Ann Adams", "Adams, Ann", new String[] {Phone.CONTENT_ITEM_TYPE, "1002", MOBILE},
                new String[] {Phone.CONTENT_ITEM_TYPE, "1007", String.valueOf(Phone.TYPE_WORK)},
                new String[] {SipAddress.CONTENT_ITEM_TYPE, "ann@127.0.0.1", "1"});
        ContactsView screen = Robolectric.buildActivity(ContactsView.class).setup().get();
        ListView list = list(screen);
        list.performItemClick(row(list, 0), 0, 0);
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rows);
        assertEquals("Adams, Ann", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.contact_name)).getText().toString());
        // Dialog rows run Work, Mobile, Other, not the order the data rows were added; the SIP
        // address is labelled Other.
        String[][] expected = {{"Work", "1007"}, {"Mobile", "1002"}, {"Other", "ann@127.0.0.1"}};
        assertEquals(expected.length, rows.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(rows.getChildAt(i), R.id.phone_label));
            assertEquals(expected[i][1], text(rows.getChildAt(i), R.id.phone_value));
        }
        // Tapping the first row dials its number, 1007.
        rows.getChildAt(0).performClick();
        CallTest.started(InCallView.class);
        assertTrue(AppHost.waitFor(() -> AppHost.EXPLORER.received.contains("INVITE 1007"), 5000));
    }

    @Test
    public void contactWithoutANumberToasts() throws Exception {
        AppHost.contact(app, "Dora Dee", "Dee, Dora");
        ContactsView screen = Robolectric.buildActivity(ContactsView.class).setup().get();
        ListView list = list(screen);
        // A contact with no number shows the no_number_found toast instead of dialling.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(screen.getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsFooterGoesHomeOrBackToTheDialer() {
        ContactsView screen = Robolectric.buildActivity(ContactsView.class).setup().get();
        screen.findViewById(R.id.left_ft_text).performClick();
        assertEquals(MenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Leaving through the left footer records CONTACT_VIEW's ordinal as the last active
        // screen.
        assertEquals(HistoryManager.Screen.CONTACT_VIEW.ordinal(), HistoryManager.getInstance(app).getLastActiveScreen());
        screen.findViewById(R.id.right_ft_icon).performClick();
        assertEquals(CallView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactsButtonShowsOnceContactsAreAllowed() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        CallView dialer = Robolectric.buildActivity(CallView.class).setup().get();
        // With contacts denied, the dialler hides the contact button and asks for READ_CONTACTS.
        assertEquals(View.GONE, dialer.findViewById(R.id.contact).getVisibility());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(dialer).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Passes request code 2 with both grants; the dialler then shows the button, and tapping
        // it opens ContactsView.
        dialer.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.contact).getVisibility());
        dialer.findViewById(R.id.contact).performClick();
        assertEquals(ContactsView.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
    }

    private void history(String number, String name, int type, String date) {
        // The contact id is left unset, so entries here carry only number, cached name, type and
        // date.
        HistoryInfo entry = new HistoryInfo();
        entry.setCallSipNumber(number);
        entry.setCallCachedName(name);
        entry.setCallType(type);
        entry.setCallDate(date);
        HistoryManager.getInstance(app).addHistory(entry);
    }

    private static ListAdapter entries(HistoryView screen) throws Exception {
        ListView list = screen.findViewById(R.id.historyListView);
        // The adapter is set asynchronously, so the wait must succeed before it is read.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null, 5000));
        return list.getAdapter();
    }

    @Test
    public void historyListsNewestFirstWithIconNameAndDate() throws Exception {
        // Inserted out of date order; the list must show the newest date first.
        history("1004@127.0.0.1", "Ann Adams", 1, "31-01-2026 10:00:00");
        history("1002@127.0.0.1", null, 2, "01-02-2026 09:30:15");
        history("1009", "", 3, "15-01-2026 08:00:00");
        HistoryView screen = Robolectric.buildActivity(HistoryView.class).setup().get();
        ListAdapter entries = entries(screen);
        // The part after "@" is dropped from the number, a null or empty cached name shows the
        // number, and dates lose their seconds.
        String[][] expected = {{"1002", "01-02-2026 09:30"}, {"Ann Adams", "31-01-2026 10:00"}, {"1009", "15-01-2026 08:00"}};
        int[] icons = {R.drawable.outgoing_call_icon, R.drawable.incoming_call_icon, R.drawable.misd_call_icon};
        assertEquals(3, entries.getCount());
        for (int i = 0; i < 3; i++) {
            View row = entries.getView(i, null, null);
            assertEquals(expected[i][0], text(row, R.id.txtContactName));
            assertEquals(expected[i][1], text(row, R.id.txtContactCallDate));
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.contactImage)).getDrawable()).getCreatedFromResId());
        }
        // The delete footer is visible once the history has entries.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ft_delete).getVisibility());
    }

    @Test
    public void historyRowsWithoutANumberOrADateStillShow() throws Exception {
        // Rows lacking a number or a date are inserted straight through the provider and must
        // still all be listed.
        for (String[] entry : new String[][] {{"1002", null}, {"1003", null}, {null, "01-02-2026 09:30:15"}}) {
            ContentValues values = new ContentValues();
            values.put("call_sip_number", entry[0]);
            values.put("call_date", entry[1]);
            values.put("call_type", 2);
            app.getContentResolver().insert(HistoryContentProvider.CONTENT_URI, values);
        }
        ListAdapter entries = entries(Robolectric.buildActivity(HistoryView.class).setup().get());
        assertEquals(3, entries.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.outgoing_call_icon, shadowOf(((ImageView) entries.getView(i, null, null)
                    .findViewById(R.id.contactImage)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void tapRedialsOncePerTwoAndAHalfSeconds() throws Exception {
        registered();
        history("1002", null, 2, "01-02-2026 09:30:15");
        HistoryView screen = Robolectric.buildActivity(HistoryView.class).setup().get();
        ListView list = screen.findViewById(R.id.historyListView);
        entries(screen);
        // The first tap redials and opens InCallView; an immediate second tap is ignored without a
        // toast.
        list.performItemClick(null, 0, 0);
        CallTest.started(InCallView.class);
        list.performItemClick(null, 0, 0);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        AppHost.advance(2600);
        // After 2.6 s the tap reaches dialling again, which refuses because the first call is
        // still running.
        list.performItemClick(null, 0, 0);
        assertEquals("Only one call at a time is supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenYesDeletesAllAndNoKeeps() throws Exception {
        history("1002", null, 2, "01-02-2026 09:30:15");
        HistoryView screen = Robolectric.buildActivity(HistoryView.class).setup().get();
        entries(screen);
        screen.findViewById(R.id.ft_delete).performClick();
        // Answering no leaves the history and the delete footer in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_no_label).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ft_delete).getVisibility());
        assertTrue(HistoryManager.getInstance(app).isSipHistory());
        screen.findViewById(R.id.ft_delete).performClick();
        // Yes deletes every entry and starts HistoryView again; building it from that intent shows
        // an empty list and hides delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_label).performClick();
        assertTrue(!HistoryManager.getInstance(app).isSipHistory());
        HistoryView shown = Robolectric.buildActivity(HistoryView.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(0, entries(shown).getCount());
        assertEquals(View.GONE, shown.findViewById(R.id.ft_delete).getVisibility());
    }

    @Test
    public void historyKeepsFiftyEntriesDroppingTheOldestCall() {
        // The first entry, 1000, carries the oldest date of all the entries added here.
        history("1000", null, 2, "15-01-2026 10:00:00");
        for (int day = 1; day <= 49; day++) {
            // Days 1 to 28 fall in month 2 and days 29 to 49 become day 1 to 21 of month 3, so
            // each entry is newer than 1000's.
            int month = day <= 28 ? 2 : 3;
            history(String.valueOf(1000 + day), null, 2, String.format("%02d-%02d-2026 10:00:00", month == 2 ? day : day - 28, month));
        }
        // The 51st entry is added; the history then holds 50, having dropped 1000, the oldest,
        // while 1001 stays.
        history("1050", null, 2, "22-03-2026 10:00:00");
        try (Cursor rows = app.getContentResolver().query(HistoryContentProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(50, rows.getCount());
        }
        try (Cursor oldest = app.getContentResolver().query(HistoryContentProvider.CONTENT_URI, null,
                "call_sip_number = ?", new String[] {"1000"}, null)) {
            assertEquals(0, oldest.getCount());
        }
        try (Cursor first = app.getContentResolver().query(HistoryContentProvider.CONTENT_URI, null,
                "call_sip_number = ?", new String[] {"1001"}, null)) {
            assertEquals(1, first.getCount());
        }
    }

    @Test
    public void callToAContactStoresItsNameWithTheEntry() throws Exception {
        registered();
        // 1003 is busy, so the call ends soon after dialling and the history row is written.
        AppHost.EXPLORER.busy.add("1003");
        AppHost.contact(app, "Ann Adams", "Adams, Ann", new String[] {Phone.CONTENT_ITEM_TYPE, "1003", MOBILE});
        CallTest.dial("1003");
        // The row must carry the contact's display name as its cached name for the dialled number.
        assertTrue(AppHost.waitFor(() -> {
            try (Cursor rows = app.getContentResolver().query(HistoryContentProvider.CONTENT_URI, null,
                    "call_sip_number = ? AND call_cached_name = ?", new String[] {"1003", "Ann Adams"}, null)) {
                return rows.getCount() == 1;
            }
        }, 5000));
    }
}
