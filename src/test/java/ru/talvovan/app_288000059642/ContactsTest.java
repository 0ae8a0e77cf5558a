/*
 * Robolectric tests of the contacts screen, contact cards with their marks and reminders, contact
 * groups kept in sync with a local MessagingServer, and the company directory served by a
 * PortalServer. signedIn and signedInScreen sign in a new user number on each call, with no
 * network, and build the main screen. Server tests go online through ChatTest.online, push lists
 * with receiveContactList and poll with CommunitiesTest.waitFor. tab and showTab find and show
 * fragment pages, and card opens a user's card the way his row does. groupMenu, contactMenu and
 * submenuEntry drive the long-press and row menus. Server tests clear the session in finally, and
 * closeScreens runs after every test.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ContactManager;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.ContactMoveDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * User number of the current sign-in. signedInScreen pre-increments it, so the first call
     * signs in 5001. receiveContactList and the server.contacts checks use it as the signed-in
     * user's id, so they only make sense after a sign-in. Tests that must sign in the same account
     * again decrement it first.
     */
    private static int lastUser = 5000;

    /**
     * A signed-in user whose user area is open, as BaseActivity.signIn leaves it, before the main
     * screen starts. There is no network, so the app makes no connection.
     */
    static ContactsMainMenuActivity signedIn() {
        // Returns only the built activity; tests that need the controller call signedInScreen.
        return signedInScreen().get();
    }

    /** The same, with the main screen's controller, to move it to the background. */
    public static ActivityController<ContactsMainMenuActivity> signedInScreen() {
        // With no active network info the app sees itself offline and opens no connection during
        // setup.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        NClient.UserSession session = new NClient.UserSession();
        // Another user each time, so the app starts him on empty tables.
        session.rvsId = ++lastUser;
        session.password = "secret";
        // The session is set before initUserArea, so the user area is opened for this session's
        // user.
        NClient.getInstance().setSession(session);
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        // What the forum streams load when they start for the user.
        ForumHistorySync.load();
        ForumCache.init();
        // setup() creates, starts and resumes the main screen launched with ACTION_MAIN.
        return Robolectric.buildActivity(ContactsMainMenuActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /**
     * Scans the fragments the manager currently holds and returns the first of the type. A page
     * the pager has not created yet is not found, and the method throws AssertionError.
     */
    static <T> T tab(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /**
     * Shows the screen's page of this type as the user finds it: the tabs show only icons, so he taps them in turn
     * until it shows (the pager scrolls to a page before it shows it). A page the pager keeps off screen is only
     * started: the marks pages load their list once shown (onResume).
     */
    static <T extends Fragment> T showTab(FragmentActivity screen, int tabsId, Class<T> type) {
        // The page has to exist already; tab throws if the pager has not created it.
        T page = tab(screen, type);
        TabLayout tabs = screen.findViewById(tabsId);
        // Taps tab after tab until the page is resumed or every tab has been tried. If the page is
        // the third tab, tabs 0, 1 and 2 are tapped. Each tap is followed by one second of looper
        // time so the pager can finish scrolling.
        for (int i = 0; i < tabs.getTabCount() && !page.isResumed(); i++) {
            tabs.getTabAt(i).getCustomView().performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // Fails if none of the taps brought the page on screen.
        assertTrue(page.isResumed());
        return page;
    }

    private static OtherUserMarksFragment marksTab(OtherUserActivity card) {
        return showTab(card, R.id.activityOtherUserPagerTabLayout, OtherUserMarksFragment.class);
    }

    /** The server takes the user's new list (as from another device) and pushes it; waits for the app to take it in. */
    static void receiveContactList(MessagingServer server, String text, int groupId, int memberCount) throws InterruptedException {
        // Stores the list as the user's contacts object on the server, which pushes it. The app is
        // then polled every 50 ms, up to 100 times (about 5 s), until group groupId is in catalog
        // -1, is not in state 1, and has exactly memberCount members. If that never happens the
        // method just returns, and the caller's assertions decide the test.
        server.putObject(lastUser, MessagingServer.CONTACTS, text);
        for (int i = 0; i < 100; i++) {
            Element g = Catalog.getCatalog(-1).get(groupId);
            if (g != null && !g.isState1() && g.getChildLinkCount() == memberCount)
                return;
            Thread.sleep(50);
        }
    }

    /**
     * Turns each group into "caption: child child ..." in adapter order. A group Work with members
     * captioned Anna and Boris gives "Work: Anna Boris". Group -1000 is skipped.
     */
    private static List<String> shown(ExpandableListAdapter ad) {
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            if (((Element) ad.getGroup(g)).getId() == -1000)
                continue;  // the user's own card
            StringBuilder sb = new StringBuilder(((Element) ad.getGroup(g)).getCaption()).append(':');
            for (int c = 0; c < ad.getChildrenCount(g); c++)
                sb.append(' ').append(((Element) ad.getChild(g, c)).getCaption());
            rows.add(sb.toString());
        }
        return rows;
    }

    @After
    public void closeScreens() throws Exception {
        // Closes the screens the test left open so the next test starts from none.
        LauncherTest.closeScreens();
    }

    @Test
    public void serverContactListShowsGroupedInTheContactsTab() throws Exception {
        // The server password matches the session password that signedInScreen sets.
        try (MessagingServer server = new MessagingServer("secret")) {
        ContactsMainMenuActivity activity = ChatTest.online(server);
        // Captions are given to the three users before the list arrives, so the rows show names
        // even where the list gives none.
        for (int id = 9101; id <= 9103; id++)
            Catalog.getCatalog(2).createElement(id, true).setContent(id == 9101 ? "Boris" : id == 9102 ? "Anna" : "Vera", "", 0);

        // In the list format, "[ID=n;]caption" opens a group and each "id=name" line that follows
        // is a member. Group 1 holds 9103; group 7101 holds 9101 and 9102. The wait ends once 7101
        // has its two members.
        receiveContactList(server, "[ID=1;]Old\n9103=Vera\n[ID=7101;]Work\n9101=Boris\n9102=Anna\n", 7101, 2);

        ShadowLooper.idleMainLooper();
        ExpandableListView list = tab(activity, ContactListFragment.class).getView().findViewById(R.id.contactsListView);
        // The fixed group 1 goes last under its own caption, members go by name.
        assertEquals("[Work: Anna Boris, Прочие контакты: Vera]", shown(list.getExpandableListAdapter()).toString());

        // A tap on a contact's photo opens his card.
        int work = 0;
        // Finds the adapter position of group 7101, since the fixed group is moved to the end.
        while (((Element) list.getExpandableListAdapter().getGroup(work)).getId() != 7101)
            work++;
        // Child 0 of Work is the user sorted first by name, 9102. Its card receives "2:9102",
        // which is the catalog number and the element id joined by a colon.
        list.getExpandableListAdapter().getChildView(work, 0, false, null, list).findViewById(R.id.ContactsUserPhoto).performClick();
        Intent card = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("2:9102", card.getStringExtra("bundle_param_element"));
        } finally {
            NClient.getInstance().setSession(null);
        }
    }

    @Test
    public void aLaterListReplacesTheGroups() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
        ChatTest.online(server);
        // The first list holds groups 7201 and 7202. The second, below, keeps only 7202 with 9203
        // and the moved 9201.
        receiveContactList(server, "[ID=7201;]Friends\n9201=\n9202=\n[ID=7202;]Team\n9203=\n", 7201, 2);

        // The user 9201 moved to Team and Friends was removed on another device.
        receiveContactList(server, "[ID=7202;]Team\n9203=\n9201=\n", 7202, 2);
        // Edits start from the stored list.
        assertEquals("[ID=7202;]Team\n9203=\n9201=\n", ContactsEditor.loadContactsData());

        // A separate ContactManager reloads from storage, so the check does not depend on what the
        // screen has drawn.
        ContactManager manager = new ContactManager();
        manager.reloadContacts("test");
        List<String> groups = new ArrayList<>();
        // Only the groups this test created (7201 to 7203) are collected, so other groups do not
        // change the result.
        for (Element g : manager.getContacts())
            if (g.getId() >= 7201 && g.getId() <= 7203)
                groups.add(g.getCaption() + ":" + g.getChildLinkCount());
        assertEquals("[Team:2]", groups.toString());
        // A user left out of the new list is no longer in the contacts; a moved one is in his new group.
        assertFalse(((Contact) Catalog.getElement(9202, 2)).isInSection());
        assertEquals("Team", ((Contact) Catalog.getElement(9201, 2)).findSectionForUser().getCaption());
        } finally {
            NClient.getInstance().setSession(null);
        }
    }

    @Test
    public void hidingOfflineContactsKeepsThoseOnline() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
        ContactsMainMenuActivity activity = ChatTest.online(server);
        String[] names = {"Online", "Away", "Busy", "Offline"};
        for (int i = 0; i < names.length; i++)
            Catalog.getCatalog(2).createElement(9401 + i, true).setContent(names[i], "", 0);
        receiveContactList(server, "[ID=7401;]Team\n9401=\n9402=\n9403=\n9404=\n", 7401, 4);
        String[] statuses = {"online", "online;away", "online;dnd", "offline"};
        // Each contact receives its status string as if the server had sent it. The fourth contact
        // is the only one offline.
        for (int i = 0; i < names.length; i++)
            ((Contact) Catalog.getElement(9401 + i, 2)).status.applyStatus(statuses[i], 0, "server");

        ContactListFragment contacts = tab(activity, ContactListFragment.class);
        // The menu item is passed straight to the fragment's handler; no menu is inflated.
        contacts.onOptionsItemSelected(new RoboMenuItem(R.id.action_hide_offline));
        ShadowLooper.idleMainLooper();
        ExpandableListView list = contacts.getView().findViewById(R.id.contactsListView);
        // The offline contact is gone. Online, away and busy contacts stay, sorted by caption:
        // Away, Busy, Online.
        assertEquals("[Team: Away Busy Online]", shown(list.getExpandableListAdapter()).toString());
        } finally {
            NClient.getInstance().setSession(null);
        }
    }

    @Test
    public void theCardsReminderTabSetsAFlagAndAReminder() {
        ContactsMainMenuActivity main = signedIn();
        Catalog.getCatalog(2).createElement(9501, true).setContent("Lena", "", 0);
        // Opening the user's messages starts his card; the card is built from that started intent.
        main.openUserMessages(9501, true);
        OtherUserActivity card = Robolectric.buildActivity(OtherUserActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        View page = tab(card, OtherUserReminderFragment.class).getView();

        page.findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
        OneAttOnActivity flag = Robolectric.buildActivity(OneAttOnActivity.class,
                Shadows.shadowOf(card).getNextStartedActivity()).setup().get();
        ((EditText) flag.findViewById(R.id.oneAttOnActText)).setText("call back");
        flag.findViewById(R.id.oneAttOnActRadioBtnImportant).performClick();
        // The two priority buttons exclude each other: choosing the important one clears the
        // simple one.
        assertFalse(((RadioButton) flag.findViewById(R.id.oneAttOnActRadioBtnSimple)).isChecked());
        flag.findViewById(R.id.oneAttOnActBtnSet).performClick();
        assertTrue(flag.isFinishing());
        // The flag is stored in the object under code (3, 37), keyed by the user's id, as a value
        // beginning with "2;" and then the typed text.
        assertTrue(ObjectStore.getObject(NetworkCodes.code(3, 37)).getValueOr("9501", "").startsWith("2;call"));

        page.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        OneReminderActivity reminder = Robolectric.buildActivity(OneReminderActivity.class,
                Shadows.shadowOf(card).getNextStartedActivity()).setup().get();
        // a time a few minutes from now is offered; Save takes it
        reminder.findViewById(R.id.oneReminderBtnSave).performClick();
        assertTrue(reminder.isFinishing());
        // The reminder time is stored under code (3, 36) for the user. Converted with
        // toServerTime, it must be later than now in whole seconds.
        long at = Long.parseLong(ObjectStore.getObject(NetworkCodes.code(3, 36)).getValueOr("9501", "0"));
        assertTrue(SessionManager.toServerTime(at) > System.currentTimeMillis() / 1000L);
    }

    @Test
    public void aReminderDatedYesterdayIsRefusedAndNotStored() {
        signedIn();
        Catalog.getCatalog(2).createElement(9502, true).setContent("Lena", "", 0);
        OneReminderActivity reminder = Robolectric.buildActivity(OneReminderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OneReminderActivity.class).putExtra("objectCatID", 2).putExtra("objectID", 9502)).setup().get();
        reminder.findViewById(R.id.oneReminderSetDateBtn).performClick();
        ShadowLooper.idleMainLooper();
        // The date button opens a DatePickerDialog, which is the latest dialog shown.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // The chosen date reaches the screen through the main looper, hence the idle after the
        // click.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        reminder.findViewById(R.id.oneReminderBtnSave).performClick();
        // Save refuses a past date: the screen stays open and no time is stored for the user.
        assertFalse(reminder.isFinishing());
        assertEquals("", ObjectStore.getObject(NetworkCodes.code(3, 36)).getValueOr("9502", ""));
    }

    @Test
    public void theCardNamesTheContactAndItsMarksFillThePage() throws Exception {
        ContactsMainMenuActivity main = signedIn();
        // The mark exists before the card opens, so the marks page has a row to draw.
        MarkManager.createMark(Catalog.getCatalog(2).createElement(9601, true), "call back", 0, 0, null, "", false, null, null, null);
        OtherUserActivity card = card(main, 9601, "Lena", "");

        // A width above zero shows the name view was measured and laid out.
        assertTrue(card.findViewById(R.id.AppBarUserName).getWidth() > 0);
        ListView marks = marksTab(card).getView().findViewById(R.id.otherUserMarksListView);
        // The marks page loads its list after it resumes, so the test polls until rows are
        // attached.
        CommunitiesTest.waitFor(() -> marks.getChildCount() > 0);
        assertTrue(marks.getChildAt(0).getHeight() > 0);
    }

    /** The card of a user with this name and element content, opened as his row opens it. */
    private static OtherUserActivity card(ContactsMainMenuActivity main, int userId, String name, String content) {
        // Gives the user his caption and content before the card opens, so the card reads them at
        // creation.
        Catalog.getCatalog(2).createElement(userId, true).setContent(name, content, 0);
        // The started intent is taken from the queue and used to build the card.
        main.openUserMessages(userId, true);
        OtherUserActivity card = Robolectric.buildActivity(OtherUserActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return card;
    }

    @Test
    public void theCardsMarksResetControlDropsTheFlagFilter() throws Exception {
        ContactsMainMenuActivity main = signedIn();
        Element lena = Catalog.getCatalog(2).createElement(9701, true);
        // two yellow (3) marks and one black (2)
        for (int color : new int[] {3, 2, 3})
            MarkManager.createMark(lena, "mark " + color, color, 0, null, "", false, null, null, null);
        // Three marks: two of colour 3 and one of colour 2.
        View page = marksTab(card(main, 9701, "Lena", "")).getView();
        ListView list = page.findViewById(R.id.otherUserMarksListView);
        CommunitiesTest.waitFor(() -> list.getCount() == 3);
        Spinner flags = page.findViewById(R.id.otherUserMarksColorFilter);
        assertEquals("Желтые", ((SpinnerItem) flags.getItemAtPosition(2)).title);
        // Position 2 of the colour filter is the yellow entry, checked just above. Two rows should
        // remain.
        flags.setSelection(2);
        ShadowLooper.idleMainLooper();
        CommunitiesTest.waitFor(() -> list.getCount() == 2);
        View reset = page.findViewById(R.id.otherUserMarksDropFiltersImg);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        // Resetting the filter returns the spinner to position 0, hides the reset control and
        // lists all three marks again.
        assertEquals(0, flags.getSelectedItemPosition());
        assertEquals(View.GONE, reset.getVisibility());
        CommunitiesTest.waitFor(() -> list.getCount() == 3);
    }

    @Test
    public void theMarksTabsFlagFilterListsTheColourItNames() throws Exception {
        ContactsMainMenuActivity main = signedIn();
        Element lena = Catalog.getCatalog(2).createElement(9702, true);
        MarkManager.createMark(lena, "yellow", 3, 0, null, "", false, null, null, null);
        MarkManager.createMark(lena, "black", 2, 0, null, "", false, null, null, null);
        // Opens the all-marks tab of the main screen by its code.
        main.selectTab("all_marks_fragment_code", null, false, true, "test");
        ShadowLooper.idleMainLooper();
        Spinner flags = main.findViewById(R.id.allMarksFragmentColorFilter);
        assertEquals("Желтые", ((SpinnerItem) flags.getItemAtPosition(2)).title);
        flags.setSelection(2);
        ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        // Of the two marks only the yellow one matches the filter at position 2.
        CommunitiesTest.waitFor(() -> list.getCount() == 1);
        assertEquals("yellow", ((SearchItem) list.getItemAtPosition(0)).text);
    }

    @Test
    public void aMarkSavedOutsideTheFlagFilterIsScrolledTo() throws Exception {
        ContactsMainMenuActivity main = signedIn();
        Element lena = Catalog.getCatalog(2).createElement(9703, true);
        // Thirty marks of colour 1 fill more rows than the list shows at once.
        for (int i = 0; i < 30; i++)
            MarkManager.createMark(lena, "blue " + i, 1, 0, null, "", false, null, null, null);
        View page = marksTab(card(main, 9703, "Lena", "")).getView();
        ListView list = page.findViewById(R.id.otherUserMarksListView);
        CommunitiesTest.waitFor(() -> list.getCount() == 30);
        ((Spinner) page.findViewById(R.id.otherUserMarksColorFilter)).setSelection(1);
        // Filter position 1 is applied; the reset control appearing shows the filter is active.
        CommunitiesTest.waitFor(() -> page.findViewById(R.id.otherUserMarksDropFiltersImg).isShown());
        // a mark with no flag: the filter is dropped and the list goes to the new mark, listed last
        page.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        ((EditText) page.findViewById(R.id.otherUserMarksMarkText)).setText("plain");
        // The new mark has no flag, so it does not match the active filter.
        page.findViewById(R.id.otherUserMarksBtnSend).performClick();
        CommunitiesTest.waitFor(() -> list.getCount() == 31);
        // The list now has 31 rows, and position 30 is the new last one. Being the last visible
        // position shows the list scrolled to it.
        assertEquals(30, list.getLastVisiblePosition());
        // with the filter dropped its reset control goes too
        assertFalse(page.findViewById(R.id.otherUserMarksDropFiltersImg).isShown());
    }

    @Test(timeout = 120000)
    public void aNewMarksWeeklyReminderStaysWithItOnceSent() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            // written before the app is online, the mark is in the card's list with its rule before the server numbers it
            ContactsMainMenuActivity main = signedIn();
            try {
                OtherUserActivity card = card(main, 9704, "Борис", "");
                View page = marksTab(card).getView();
                page.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
                ((EditText) page.findViewById(R.id.otherUserMarksMarkText)).setText("Планёрка с Борисом");
                // a weekly rule: Mon and Thu at 10:30, from tomorrow
                ShadowAlarmManager.setCanScheduleExactAlarms(true);
                page.findViewById(R.id.otherUserMarksBtnReminder).performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                dialog.findViewById(R.id.markSetReminderDialogTabPeriodicLayout).performClick();
                ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(1);
                int[] days = {R.id.markSetReminderDialogPeriodicWeeklyMondayCB, R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB,
                        R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB, R.id.markSetReminderDialogPeriodicWeeklyThursdayCB,
                        R.id.markSetReminderDialogPeriodicWeeklyFridayCB, R.id.markSetReminderDialogPeriodicWeeklySaturdayCB,
                        R.id.markSetReminderDialogPeriodicWeeklySundayCB};
                for (int i = 0; i < days.length; i++)
                    ((CheckBox) dialog.findViewById(days[i])).setChecked(i == 0 || i == 3);
                ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).setText("10:30");
                dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue).performClick();
                DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                start.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
                start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The reminder dialog receives the picked start date only after the main looper
                // runs.
                ShadowLooper.idleMainLooper();   // the picker hands its date on through the main looper
                dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
                page.findViewById(R.id.otherUserMarksBtnSend).performClick();
                ListView list = page.findViewById(R.id.otherUserMarksListView);
                // Before going online the row already shows the periodic-reminder line.
                CommunitiesTest.waitFor(() -> "Периодическое напоминание".equals(reminderLine(list)));
                // The screen that is already open goes online with the server.
                ChatTest.online(main, server);

                // sent, the mark takes the server's ids: its rule is kept at the server under them and its alarm armed
                String idsOf = "SELECT MRK_SERID || ':' || MRK_NUMID FROM MARKS WHERE MRK_SERID>0 AND MRK_TEXT='Планёрка с Борисом'";
                // A mark counts as numbered once MRK_SERID is above zero. The query returns
                // "serid:numid", for example "3:12", and the key below becomes "mark=3:12".
                CommunitiesTest.waitFor(() -> DbHelper.getOneString(idsOf, null) != null);
                String key = "mark=" + DbHelper.getOneString(idsOf, null);
                int me = NClient.getRvsId();
                // The rule is kept at the server in the user's object (3, 401) under the mark's
                // key.
                CommunitiesTest.waitFor(() -> String.valueOf(server.object(me, NetworkCodes.combine(3, 401))).contains(key));
                String next = "SELECT PR_NEXT_LAUNCH_TIME FROM PERIODIC_REMINDERS WHERE PR_OBJECT_ID='" + key + "'";
                ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
                // PR_NEXT_LAUNCH_TIME is in seconds and the alarm trigger is in milliseconds, so
                // the stored time is multiplied by 1000. A next launch of 1000 s gives 1,000,000
                // ms, and an alarm at 1,001,500 ms is within the 2000 ms allowed.
                CommunitiesTest.waitFor(() -> DbHelper.getOneInt(next, -1) > 0 && alarms.peekNextScheduledAlarm() != null
                        && Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - DbHelper.getOneInt(next, -1) * 1000L) < 2000L);

                // the open card's row shows its rule still and opens in the editor under the server's ids, with the rule
                CommunitiesTest.waitFor(() -> "Периодическое напоминание".equals(reminderLine(list)));
                // A tap on the row's text opens the mark's editor.
                list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkTextView).performClick();
                Intent edit = Shadows.shadowOf(card).getNextStartedActivity();
                assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
                assertEquals(key, "mark=" + edit.getIntExtra("mark_ser_id", -1) + ":" + edit.getIntExtra("mark_num_id", -1));
                // The editor receives the rule with Monday and Thursday and 10:30, as set in the
                // dialog.
                assertTrue(edit.getStringExtra("mark_periodic_reminder").contains("days=m;th;|hs=10|ms=30"));

                // the same account, its app data cleared (its alarms with it), signs in again: the rule kept at the server arms its alarm
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
                    ((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
                NClient.getInstance().setSession(null);
                LauncherTest.freshProcess();
                // signedIn pre-increments, so the decrement makes the next sign-in use this same
                // user number.
                lastUser--;   // signedIn takes the next account: this one again
                ChatTest.online(server);
                // The same condition as before, now met only from the rule the server kept.
                CommunitiesTest.waitFor(() -> DbHelper.getOneInt(next, -1) > 0 && alarms.peekNextScheduledAlarm() != null
                        && Math.abs(alarms.peekNextScheduledAlarm().triggerAtTime - DbHelper.getOneInt(next, -1) * 1000L) < 2000L);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test
    public void aYearlyReminderOnThe31stOfJanuaryOpensAgainAsSet() {
        // Spinner position 3 is the yearly rule, as the reopened dialog checks below.
        View page = marksTab(card(signedIn(), 9705, "Лена", "")).getView();
        page.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page.findViewById(R.id.otherUserMarksBtnReminder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.markSetReminderDialogTabPeriodicLayout).performClick();
        ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(3);
        // from tomorrow; an end date picked and then unticked is dropped
        CheckBox end = dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
        // The end date is ticked before both dates are picked, so its date field takes a value.
        end.performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The start and end dates are both set to tomorrow, one picker at a time; each picked date
        // is applied through the main looper.
        for (int date : new int[] {R.id.markSetReminderDialogPeriodicDatesStartValue, R.id.markSetReminderDialogPeriodicDatesEndValue}) {
            dialog.findViewById(date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The end is unticked again, so the saved rule must have no end even though a date was
        // picked.
        end.performClick();
        EditText day = dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
        day.performClick();
        day.setText("31");
        ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner)).setSelection(0);
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        ShadowLooper.idleMainLooper();
        // opened again, the dialog shows the rule kept: yearly, on the 31st, with no end
        page.findViewById(R.id.otherUserMarksBtnReminder).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).getSelectedItemPosition());
        assertEquals("31", ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit)).getText().toString());
        // Reopened, the dialog shows the saved yearly rule on day 31 and the end box unticked.
        assertFalse(((CheckBox) dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB)).isChecked());
    }

    /** The reminder line of the list's one row, as drawn. */
    private static String reminderLine(ListView list) {
        // Returns null unless the list holds exactly one row. Otherwise it builds that row afresh
        // and reads its reminder text.
        return list.getCount() != 1 ? null
                : ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkReminderText)).getText().toString();
    }

    @Test
    public void theCardsOptionsNameTheRemindersTab() {
        OtherUserActivity card = card(signedIn(), 9501, "Lena", "");
        // the reminders tab is the last one
        TabLayout tabs = card.findViewById(R.id.activityOtherUserPagerTabLayout);
        // Selecting the last tab shows the reminders page; its option is then looked up by id.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        ShadowLooper.idleMainLooper();
        assertEquals("Напоминания", option(card, 10022).getTitle().toString());
    }

    /** The card's option of this id, in its menu or among its other options (10022), or null. */
    private static MenuItem option(OtherUserActivity card, int id) {
        // The card fills a fresh RoboMenu on each call, so the result reflects the card's state at
        // that moment.
        RoboMenu menu = new RoboMenu(card);
        card.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        // An id missing from the top level is looked up in the submenu of item 10022.
        return item != null ? item : menu.findItem(10022).getSubMenu().findItem(id);
    }

    @Test
    public void theCardOffersAUsersChannelOnlyWhenHeHasOne() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity main = ChatTest.online(server);
            OtherUserActivity lena = card(main, 9501, "Lena", "");
            // Without a channel the card offers no option 10015.
            assertTrue(option(lena, 10015) == null);
            // the server tells that she has a channel while her card is open: the card takes its page and offers it
            server.addElement(2, 9501, "Lena", "<feed_enabled>1</feed_enabled>");
            // The server's element update reaches the open card, which then offers the option.
            CommunitiesTest.waitFor(() -> option(lena, 10015) != null);

            // the server tells which users have a channel
            OtherUserActivity card = card(main, 9502, "Oleg", "<feed_enabled>1</feed_enabled>");
            // The option shows the feed page, and option 10010 then carries the subscribe title.
            card.onOptionsItemSelected(option(card, 10015));
            ShadowLooper.idleMainLooper();
            assertTrue(card.isFeedShown());
            assertEquals("Подписаться на канал", option(card, 10010).getTitle().toString());
        }
    }

    @Test(timeout = 120000)
    public void aContactWithAChannelIsFollowedFromHisCard() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            // Olga has posted to her own feed at the server
            server.post(2, 9701, 9701, "Hello");
            ContactsMainMenuActivity main = ChatTest.online(server);
            int me = NClient.getRvsId();
            // The portal is given the follow URL, and the signed-in account and the contact are
            // registered with it before it joins the server.
            PortalServer portal = ForumsTest.joinPortal("talvovan_subscribe_community",
                    "/webchat/common_api/follow/subject_id/__SUBJECT_ID__/type/__TYPE__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__");
            portal.addAccount("user" + me, "secret", me, 0, "", "secret");
            portal.addUser("9701", "Olga", null);
            portal.join(server);
            try {
                receiveContactList(server, "[ID=7701;]Team\n9701=Olga\n", 7701, 1);
                ExpandableListView list = tab(main, ContactListFragment.class).getView().findViewById(R.id.contactsListView);
                // The contact's row appears only once the pushed list has been applied.
                CommunitiesTest.waitFor(() -> shown(list.getExpandableListAdapter()).contains("Team: Olga"));
                int team = 0;
                while (((Element) list.getExpandableListAdapter().getGroup(team)).getId() != 7701)
                    team++;
                list.getExpandableListAdapter().getChildView(team, 0, false, null, list).findViewById(R.id.ContactsUserPhoto).performClick();
                OtherUserActivity card = Robolectric.buildActivity(OtherUserActivity.class,
                        Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
                ShadowLooper.idleMainLooper();

                // the info page's "Канал" opens her feed
                CommunitiesTest.waitFor(() -> ChatTest.find(card.getWindow().getDecorView(), "Канал") != null);
                ChatTest.find(card.getWindow().getDecorView(), "Канал").performClick();
                ShadowLooper.idleMainLooper();
                assertTrue(card.isFeedShown());
                card.onOptionsItemSelected(option(card, 10010));
                // Option 10010 subscribes. The server's subscriptions object for the user must
                // then hold the entry "2:9701=".
                CommunitiesTest.waitFor(() -> String.valueOf(server.object(me, MessagingServer.SUBSCRIPTIONS)).contains("2:9701="));
            } finally {
                portal.stop();
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aContactsPublicNoteShowsOnALongPressOnHerRow() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            // Olga set a note before the user signs in; her row, drawn with her unknown status, asks for it
            server.putObject(9801, 1, "online");
            server.putObject(9801, 2, "<dategmt>" + System.currentTimeMillis() / 1000 + "</dategmt><livemsg>At the office</livemsg>");
            ContactsMainMenuActivity main = ChatTest.online(server);
            try {
                receiveContactList(server, "[ID=7801;]Team\n9801=Olga\n", 7801, 1);
                // The first note is shown only after the row has asked for it.
                CommunitiesTest.waitFor(() -> "At the office".equals(noteOnLongPress(main, 7801)));
                // and another while he is online
                server.putObject(9801, 2, "<dategmt>" + System.currentTimeMillis() / 1000 + "</dategmt><livemsg>On leave</livemsg>");
                // A note changed while online must replace the first on the next long press.
                CommunitiesTest.waitFor(() -> "On leave".equals(noteOnLongPress(main, 7801)));
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    /** Long-presses the row of the group's first contact: the text of the public note it shows, or null. */
    private static String noteOnLongPress(ContactsMainMenuActivity activity, int groupId) throws Exception {
        ExpandableListView list = tab(activity, ContactListFragment.class).getView().findViewById(R.id.contactsListView);
        // Waits until the group shows at least one contact, then long-presses the name on its
        // first row.
        list.getExpandableListAdapter().getChildView(groupPosition(list, groupId, 1), 0, false, null, list).findViewById(R.id.ContactsUserName).performLongClick();
        Dialog note = ShadowDialog.getLatestDialog();
        // Returns null when no dialog opened or the latest one is already closed.
        return note == null || !note.isShowing() ? null : String.valueOf(((TextView) note.findViewById(R.id.liveMsgToastText)).getText());
    }

    @Test(timeout = 120000)
    public void aNewContactGroupGoesToTheServer() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            try {
                receiveContactList(server, "[ID=7301;]Work\n9301=\n", 7301, 1);
                groupMenu(activity, 7301, "Новая группа контактов");
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                ((android.widget.EditText) dialog.findViewById(R.id.createFolderNameText)).setText("Друзья");
                dialog.findViewById(R.id.createFolderBtnOk).performClick();
                // Polls up to 750 times 20 ms (15 s) for a group captioned "Друзья" in the
                // server's list, then asserts with the list as the message.
                for (int i = 0; i < 750 && !server.contacts(lastUser).contains("]Друзья"); i++)
                    Thread.sleep(20);
                assertTrue(server.contacts(lastUser), server.contacts(lastUser).contains("]Друзья"));
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aGroupMovedHigherGoesAboveTheOneBeforeItAndTheFirstStaysFirst() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            try {
                String list = "[ID=1;]Other\n9701=\n[ID=7701;]Work\n9702=\n[ID=7702;]Family\n9703=\n";
                // The list has three groups, and the wait ends once the last of them, 7702, has
                // its member.
                receiveContactList(server, list, 7702, 1);
                // the other contacts group shows last, but is the first in the stored list: there is no place above it
                groupMenu(activity, 1, "Переместить группу в списке");
                submenuEntry("Выше");
                // Gives the server up to 1 s to change the list. The assertion below then checks
                // that it did not, since group 1 is already first in the stored list.
                for (int i = 0; i < 50 && server.contacts(lastUser).equals(list); i++)
                    Thread.sleep(20);
                assertEquals(list, server.contacts(lastUser));

                groupMenu(activity, 7702, "Переместить группу в списке");
                submenuEntry("Выше");
                CommunitiesTest.waitFor(() -> !server.contacts(lastUser).equals(list));
                // Moving 7702 up swaps it with 7701; group 1 stays first.
                assertEquals("[ID=1;]Other\n9701=\n[ID=7702;]Family\n9703=\n[ID=7701;]Work\n9702=\n", server.contacts(lastUser));
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    /** The position of the group in the contacts tab's list, once the list shows it with at least the contacts asked. */
    private static int groupPosition(ExpandableListView list, int groupId, int contacts) throws Exception {
        // A one-element array lets the lambda hand the position back. It is reset on each poll, so
        // only the latest scan counts.
        int[] found = {-1};
        CommunitiesTest.waitFor(() -> {
            found[0] = -1;
            // If several groups match, the last matching position wins.
            for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
                if (((Element) list.getExpandableListAdapter().getGroup(g)).getId() == groupId && list.getExpandableListAdapter().getChildrenCount(g) >= contacts)
                    found[0] = g;
            return found[0] >= 0;
        });
        return found[0];
    }

    /** Long-presses the group's row in the contacts tab and picks the entry of the menu it opens. */
    private static void groupMenu(ContactsMainMenuActivity activity, int groupId, String entry) throws Exception {
        ExpandableListView list = tab(activity, ContactListFragment.class).getView().findViewById(R.id.contactsListView);
        // With 0 required contacts, the group matches as soon as it is listed, empty or not.
        int group = groupPosition(list, groupId, 0);
        // The long-click listener is called directly. The group's packed position is turned into
        // the flat list position that the listener expects.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getExpandableListAdapter().getGroupView(group, false, null, list),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        ChatTest.menuEntry(entry);
    }

    /** Picks the entry of the submenu that the open menu's entry opened. */
    private static void submenuEntry(String entry) {
        // The submenu opens in its own popup window, so its entry is searched for there.
        ChatTest.find(ru.talvovan.app_288000059642.utils.ContextMenus.submenuWindow.getContentView(), entry).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the menu button on the row of the group's first contact and picks the entry of the menu it opens. */
    private static void contactMenu(ContactsMainMenuActivity activity, int groupId, String entry) throws Exception {
        ExpandableListView list = tab(activity, ContactListFragment.class).getView().findViewById(R.id.contactsListView);
        // Waits until the group shows a first contact, then taps the menu button on that row.
        list.getExpandableListAdapter().getChildView(groupPosition(list, groupId, 1), 0, false, null, list).findViewById(R.id.ContactsUserMenuImgBtn).performClick();
        ChatTest.menuEntry(entry);
    }

    @Test
    public void theMoveDialogMovesToANewGroupInsteadOfDeleting() {
        ContactsMainMenuActivity main = signedIn();
        List<Integer> results = new ArrayList<>();
        // what "Убрать из контактов" on a grouped contact's card opens
        ContactMoveDialog.showMoveDialog(main, 9502, null, null, (what, group, name) -> results.add(what));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        dialog.findViewById(R.id.moveFromContactsDialogRbOther).performClick();
        ((EditText) dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Друзья");
        ShadowLooper.idleMainLooper();
        // After the choice, the "from list" option must still be laid out with a height.
        assertTrue(dialog.findViewById(R.id.moveFromContactsDialogRbFromList).getHeight() > 0);
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        // Choosing a new group reports 1, and only that one result is recorded.
        assertEquals(Integer.valueOf(1), results.get(0));
    }

    @Test(timeout = 120000)
    public void removingAGroupedContactFromHisCardClosesTheDialogAndTellsTheServer() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity main = ChatTest.online(server);
            try {
                server.addContact(lastUser, 7801, 9801, "Lena");
                // Waits until group 7801 exists in catalog -1 with exactly its one member.
                CommunitiesTest.waitFor(() -> Catalog.getCatalog(-1).get(7801) != null && Catalog.getCatalog(-1).get(7801).getChildLinkCount() == 1);
                OtherUserActivity card = card(main, 9801, "Lena", "");
                // Option 10007 opens the move dialog for this contact.
                card.onOptionsItemSelected(option(card, 10007));
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                // "Удалить из контактов" is the chosen action
                dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
                // OK closes the dialog at once, and the server's list then loses the contact's
                // line.
                assertFalse(dialog.isShowing());
                CommunitiesTest.waitFor(() -> !server.contacts(lastUser).contains("9801="));
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aGroupRenamedMovedFromAndDeletedInTheAppChangesTheStoredList() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity activity = ChatTest.online(server);
            PortalServer portal = new PortalServer();
            portal.start();
            try {
                server.addContact(lastUser, 7601, 9601, "Lena");
                server.addGroup(lastUser, 7602, "Работа");
                // Waits until the second group is known and the first holds its one member.
                CommunitiesTest.waitFor(() -> Catalog.getCatalog(-1).get(7602) != null && Catalog.getCatalog(-1).get(7601).getChildLinkCount() == 1);
                groupMenu(activity, 7601, "Переименовать группу");
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(R.id.createFolderNameText)).setText("Соседи");
                dialog.findViewById(R.id.createFolderBtnOk).performClick();
                // The new caption replaces the old one at the head of the server's list, and the
                // member line stays under it.
                CommunitiesTest.waitFor(() -> server.contacts(lastUser).startsWith("[ID=7601;]Соседи\n9601=Lena"));

                // Lena's row menu moves her to Работа, then the empty group is deleted from its menu
                contactMenu(activity, 7601, "Переместить в группу");
                dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                dialog.findViewById(R.id.addToContactsDialogRbFromList).performClick();
                android.widget.Spinner groups = dialog.findViewById(R.id.addToContactsDialogGroupSpinner);
                // Position 0 is skipped; the group captioned Работа is selected from the rest.
                for (int i = 1; i < groups.getCount(); i++)
                    if ("Работа".equals(groups.getItemAtPosition(i)))
                        groups.setSelection(i);
                dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
                // After the move, 7601 is empty and the member line sits under 7602.
                CommunitiesTest.waitFor(() -> server.contacts(lastUser).equals("[ID=7601;]Соседи\n[ID=7602;]Работа\n9601=Lena\n"));
                groupMenu(activity, 7601, "Удалить группу");
                org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(2).performClick();
                // Deleting the now empty group removes its header from the server's list.
                CommunitiesTest.waitFor(() -> server.contacts(lastUser).equals("[ID=7602;]Работа\n9601=Lena\n"));

                // her row menu moves her on into a new group typed in the dialog
                contactMenu(activity, 7602, "Переместить в группу");
                dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                dialog.findViewById(R.id.addToContactsDialogRbOther).performClick();
                ((EditText) dialog.findViewById(R.id.addToContactsDialogGroupNameEdit)).setText("Друзья");
                dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
                // The member now sits under a newly created group captioned Друзья.
                CommunitiesTest.waitFor(() -> server.contacts(lastUser).contains("]Друзья\n9601="));

                // the same account on a fresh start learns her from the server, her row bare since the move: it names her as its portal does
                portal.addAccount("user" + lastUser, "secret", lastUser, 0, "", "secret");
                portal.addUser("9601", "Lena", null);
                portal.join(server);
                NClient.getInstance().setSession(null);
                LauncherTest.freshProcess();
                // signedIn pre-increments, so the decrement makes the next sign-in use this same
                // account again.
                lastUser--;   // signedIn takes the next account: this one again
                ExpandableListView list = tab(ChatTest.online(server), ContactListFragment.class).getView().findViewById(R.id.contactsListView);
                // The pushed row carries no name since the move, so the caption shown must come
                // from the portal.
                CommunitiesTest.waitFor(() -> shown(list.getExpandableListAdapter()).contains("Друзья: Lena"));
            } finally {
                portal.stop();
                NClient.getInstance().setSession(null);
            }
        }
    }

    /** The texts a list row shows, its children's too. */
    private static String texts(View v) {
        // Collects texts depth-first, each followed by "|". A row holding TextViews "Boris" and
        // "Orlov" gives "Boris|Orlov|". Views that extend TextView count too, and their own
        // children are not searched.
        if (v instanceof android.widget.TextView)
            return ((android.widget.TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void theCompanyDirectoryShowsItsTreeAndFindsAUser() throws Exception {
        PortalServer portal = new PortalServer();
        portal.start();
        try {
            signedIn();
            // The company id is built from catalog 1 and element 77 and set as the session's group
            // id, so the directory opens that company.
            String company = Element.buildTalvovanId(1, 77);
            NClient.getSession().groupMinitel = company;
            Catalog.getCatalog(1).createElement(77, true).setContent("Завод", "", 0);
            portal.addUser("5101", "Boris Orlov", null);
            // The portal holds a channel for the company, owned by the signed-in user, with user
            // 5101 as a member.
            portal.addChannel(company, "Завод", String.valueOf(NClient.getRvsId()), "5101");
            // The settings point the catalog info, structure and search URLs at this portal.
            CommunitiesTest.portalUrls(portal, "talvovan_url_for_get_catalog_info", "/__MINITEL__/catalog-info?hide_department_members_in_head=1",
                    "talvovan_url_for_get_catalog_structure", "/__MINITEL__/catalog-structure", "solrsearch", "/registry/?module=solrsearch");

            UsersCatalogActivity screen = Robolectric.buildActivity(UsersCatalogActivity.class).setup().get();
            ExpandableListView tree = screen.findViewById(R.id.usersCatalogAvailableUsersListView);
            CommunitiesTest.waitFor(() -> tree.getExpandableListAdapter() != null && tree.getExpandableListAdapter().getGroupCount() > 0);
            ExpandableListAdapter ad = tree.getExpandableListAdapter();
            // The text of group 0's header and all its children is gathered, so both the company
            // caption and the member's name must appear.
            StringBuilder shown = new StringBuilder(texts(ad.getGroupView(0, true, null, tree)));
            for (int c = 0; c < ad.getChildrenCount(0); c++)
                shown.append(texts(ad.getChildView(0, c, false, null, tree)));
            assertTrue(shown.toString(), shown.toString().contains("Завод|") && shown.toString().contains("Boris|Orlov|"));

            ((EditText) screen.findViewById(R.id.usersCatalogSearchText)).setText("orlov");
            screen.findViewById(R.id.usersCatalogBtnSearch).performClick();
            android.widget.ListView found = screen.findViewById(R.id.usersCatalogCurrentSearchListView);
            // Polls until the results list is visible and holds at least one row.
            CommunitiesTest.waitFor(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() > 0);
            // the row shows the found user's short name
            assertTrue(texts(found.getAdapter().getView(0, null, found)).startsWith("Boris|"));
        } finally {
            portal.stop();
        }
    }
}
