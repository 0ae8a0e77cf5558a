package ru.talvovan.app_288000059642.appinfo;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.ChatTest;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.ContactsTest;
import ru.talvovan.app_288000059642.LauncherTest;
import ru.talvovan.app_288000059642.MarkEditActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.utils.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class MarkManagerTest {

    private Element contact;

    @After
    public void closeScreens() throws Exception {
        LauncherTest.closeScreens();
    }

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        SessionManager.getInstance().initUserArea(app);
        MarkManager.getInstance().start();
        // the database outlives a test in this process
        DbHelper.execSql("DELETE FROM MARKS");
        DbHelper.execSql("DELETE FROM PERIODIC_REMINDERS");
        contact = Catalog.getElement(5, 2);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void aMarkShowsInTheAllMarksTab() throws Exception {
        ContactsMainMenuActivity activity = ContactsTest.signedInScreen().get();
        int id = MarkManager.createMark(Catalog.getElement(5, 2), "buy milk", 2, 0, null, "", false, null, null, null);
        // the row the all-marks list loads first: the mark, its flag colour and its contact
        Cursor c = DbHelper.queryRaw(SqlQueries.Marks.buildMarksQuery(-1, -1, -1, -1, true));
        assertTrue(c.moveToFirst());
        assertEquals(id, c.getInt(2));
        assertEquals(2, c.getInt(4));
        assertEquals(5, c.getInt(5));
        c.close();
        assertTrue(shows(editorFromAllMarksTab(activity, "buy milk").getWindow().getDecorView(), "buy milk"));
    }

    @Test
    public void aNewMarkSavedInTheEditorIsStored() {
        // the editor opened for a contact without a mark, as the marks list opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkEditActivity.class);
        intent.putExtra("bundle_param_element", Element.formatPair(2, 5));
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("water the plants");
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
        // (an earlier test's mark for this contact may still come in from the background)
        assertEquals("water the plants", DbHelper.getOneString(
                "SELECT MRK_TEXT FROM MARKS WHERE MRK_EL_ID=5 AND MRK_CAT_ID=2 AND MRK_TEXT='water the plants'", ""));
    }

    /** The all-marks tab shows the mark and the user taps its row: the editor that opens. */
    private static MarkEditActivity editorFromAllMarksTab(ContactsMainMenuActivity activity, String text) throws Exception {
        activity.selectTab("all_marks_fragment_code", null, false, true, "test");
        View root = activity.getWindow().getDecorView();
        // the marks are loaded on a background task
        for (int i = 0; i < 50 && !shows(root, text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        View row = ChatTest.find(root, text);
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        Intent edit = Shadows.shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(MarkEditActivity.class, edit).setup().get();
    }

    @Test
    public void marksMoveBetweenFoldersAndGoWithADeletedFolder() throws Exception {
        MarkManager.createElement("Old", contact);
        // a second login replaces the catalogs the folder lists read
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        contact = Catalog.getElement(5, 2);
        Element.ChildElement work = MarkManager.createElement("Work", contact);
        Element.ChildElement home = MarkManager.createElement("Home", contact);
        assertSame(work, Catalog.findElement(work.getId(), 13));
        assertNotSame(work, home);
        int m1 = MarkManager.createMark(contact, "one", 0, 0, work, "", false, null, null, null);
        MarkManager.createMark(contact, "two", 0, 0, work, "", false, null, null, null);
        assertEquals(new Point(0, 2), MarkManager.computeElementBounds(work));

        assertTrue(MarkManager.setMarkFolder(contact, m1, home.getId()));
        assertEquals(1, SqlQueries.Marks.countInFolder(work.getId()));
        assertEquals(1, SqlQueries.Marks.countInFolder(home.getId()));

        // with a session an earlier test left, the marks' send runs in the background: it takes them first
        MsgSubscrTest.waitFor(() -> !NClient.hasActiveSession()
                || DbHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS BETWEEN 2 AND 4", -1) == 0);
        MarkManager.deleteFolder(contact, work);
        assertEquals(0, SqlQueries.Marks.countInFolder(work.getId()));
        assertEquals(1, SqlQueries.Marks.countMarks());
    }

    @Test
    public void oneTimeReminderSetsTheAlarm() throws Exception {
        // the marks page of the main screen holds reminders back only while it is started
        ContactsTest.signedInScreen().pause().stop();
        Element contact = Catalog.getElement(5, 2);
        int remind = (int) (System.currentTimeMillis() / 1000L) + 3600;
        MarkManager.createMark(contact, "next week", 0, remind + 7 * 86400, null, "", false, null, null, null);
        MarkManager.createMark(contact, "call back", 0, remind, null, "", false, null, null, null);
        MarkManager.refreshAlarms(true);
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(remind * 1000L, alarm.triggerAtTime, 2000.0);

        // the time comes and the alarm fires: the mark's reminder is shown
        DbHelper.execSql("UPDATE MARKS SET MRK_DATEREMIND=" + (remind - 3660) + " WHERE MRK_TEXT='call back'");
        alarm.operation.send();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // notifications are posted from the app's background job queue
        for (int i = 0; i < 50 && Shadows.shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        // its tap opens the mark that is due, not the contact's later one
        Intent tap = Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("call back", Shadows.shadowOf(main).getNextStartedActivity().getStringExtra("mark_text"));
    }

    @Test(timeout = 120000)
    public void periodicReminderOfAMarkSetsTheAlarmAndComesAgain() throws Exception {
        MsgSubscrTest.startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            MsgSubscrTest.connectTo(server);
            try {
                periodicReminderComesAndGoes(server, Catalog.getElement(5, 2));
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    private static void periodicReminderComesAndGoes(MessagingServer server, Element contact) throws Exception {
        MarkManager.createMark(contact, "water plants", 0, 0, null, "", false, null, null, null);
        // the mark is sent and takes the ids the server gives it
        String idsOf = "SELECT MRK_SERID || ':' || MRK_NUMID FROM MARKS WHERE MRK_SERID>0 AND MRK_TEXT='water plants'";
        MsgSubscrTest.waitFor(() -> DbHelper.getOneString(idsOf, null) != null);
        String ids = DbHelper.getOneString(idsOf, null);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 10);
        int hour = c.get(Calendar.HOUR_OF_DAY), minute = c.get(Calendar.MINUTE);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long first = c.getTimeInMillis() / 1000L;
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        HashMap<String, String> m = new HashMap<>();
        m.put("day", "1");
        m.put("hours_start", String.valueOf(hour));
        m.put("minutes_start", String.valueOf(minute));
        m.put("date_begin", String.valueOf(c.getTimeInMillis()));
        // as the mark editor stores a periodic reminder
        MarkManager.storeMark(contact, Integer.parseInt(ids.split(":")[0]), Integer.parseInt(ids.split(":")[1]),
                DateUtils.formatConfig(0, m));
        String next = "SELECT PR_NEXT_LAUNCH_TIME FROM PERIODIC_REMINDERS WHERE PR_OBJECT_ID='mark=" + ids + "'";
        // the reminders table is filled from the app's background job queue
        for (int i = 0; i < 50 && DbHelper.getOneInt(next, -1) < 0; i++)
            Thread.sleep(100);
        assertEquals(first, DbHelper.getOneInt(next, -1));

        MarkManager.refreshAlarms(true);
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        assertEquals(first * 1000L, alarms.getNextScheduledAlarm().triggerAtTime, 2000.0);

        // once due it is shown and moves on by a day (made due again while the store's own sync, still
        // running in the background, sets the next time from the clock)
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        for (int i = 0; i < 50 && !shown; i++) {
            DbHelper.execSql("UPDATE PERIODIC_REMINDERS SET PR_NEXT_LAUNCH_TIME=" + (first - 86400));
            MarkManager.refreshAlarms(true);
            assertEquals(first, DbHelper.getOneInt(next, -1));
            for (Notification n : Shadows.shadowOf(nm).getAllNotifications())
                shown |= "water plants".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(shown);

        // the reminders store reaches the server; removed on another device, it comes back without it
        int store = NetworkCodes.combine(3, 401);
        MsgSubscrTest.waitFor(() -> String.valueOf(server.object(100, store)).contains("mark=" + ids));
        server.putObject(100, store, "");
        for (int i = 0; i < 50 && DbHelper.getOneInt(next, -1) >= 0; i++)
            Thread.sleep(100);
        assertEquals(-1, DbHelper.getOneInt(next, -1));
    }

    @Test(timeout = 120000)
    public void marksFromTheServerAreStoredAndDeleted() throws Exception {
        MsgSubscrTest.startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            MessagingServer.Message mark = server.addMark(100, 2, 5, "from server");
            MsgSubscrTest.connectTo(server);
            try {
                // kept (shown, as the marks list filters) under the ids the server gave it
                String row = "SELECT MRK_TEXT FROM MARKS WHERE MRK_SEND_STATUS>-1 AND MRK_EL_ID=5 AND MRK_SERID="
                        + mark.serId + " AND MRK_NUMID=" + mark.numId;
                MsgSubscrTest.waitFor(() -> "from server".equals(DbHelper.getOneString(row, null)));

                server.deleteMark(100, mark);
                MsgSubscrTest.waitFor(() -> DbHelper.getOneString(row, null) == null);
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aMarkMadeAndEditedInOneSessionIsSeenOnceInAFreshOne() throws Exception {
        MsgSubscrTest.startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            MsgSubscrTest.connectTo(server);
            try {
                // made once the session's streams are served, so that none serves it back before the edit
                MsgSubscrTest.waitFor(MainSubscr::isSubscrReady);
                MarkManager.createMark(Catalog.getElement(6, 2), "call Ann", 0, 0, null, "", false, null, null, null);
                // (jobs queued by earlier tests in this process may reach the server too)
                Supplier<List<MessagingServer.Message>> sent = () -> server.items(100, MessagingServer.MARKS).stream()
                        .filter(m -> m.text.contains("call Ann")).collect(Collectors.toList());
                MsgSubscrTest.waitFor(() -> sent.get().size() == 1);
                MessagingServer.Message made = sent.get().get(0);
                // its only row takes the ids the server gave it
                String idsOf = "SELECT GROUP_CONCAT(MRK_SERID || ':' || MRK_NUMID) FROM MARKS WHERE MRK_TEXT='call Ann'";
                MsgSubscrTest.waitFor(() -> (made.serId + ":" + made.numId).equals(DbHelper.getOneString(idsOf, null)));

                // the user changes its text in the mark editor: the server changes that mark
                MarkEditActivity editor = editorFromAllMarksTab(Robolectric.buildActivity(ContactsMainMenuActivity.class,
                        new Intent(Intent.ACTION_MAIN)).setup().get(), "call Ann");
                ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("call Ann at 5");
                editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
                MsgSubscrTest.waitFor(() -> made.text.contains("call Ann at 5"));

                // the same account on a fresh start, nothing stored here: it comes back once, under its ids, with the new text
                NClient.getInstance().setSession(null);
                LauncherTest.freshProcess();
                MsgSubscrTest.startUserArea();
                MsgSubscrTest.connectTo(server);
                String shown = "SELECT GROUP_CONCAT(MRK_SERID || ':' || MRK_NUMID || ' ' || MRK_TEXT) FROM MARKS WHERE MRK_TEXT LIKE 'call Ann%'";
                MsgSubscrTest.waitFor(() -> (made.serId + ":" + made.numId + " call Ann at 5").equals(DbHelper.getOneString(shown, null)));
                assertEquals("held once", 1, sent.get().size());
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    private static SearchItem folderRow(Element parent, Element folder) {
        // a folder row as the marks list builds it
        return new SearchItem(parent, -1, folder.getTitle(), -1, -1, 0, 0, 0, folder.getId(), 0, true, false, -1, -1);
    }

    @Test
    public void foldersKeepTheOrderTheUserGaveThem() {
        Element.ChildElement a = MarkManager.createElement("A", contact);
        Element.ChildElement b = MarkManager.createElement("B", contact);
        Element.ChildElement c = MarkManager.createElement("C", contact);
        // moved to the top: C, A, B
        MarkManager.saveElementOrder(contact, new ArrayList<>(Arrays.asList(
                folderRow(contact, c), folderRow(contact, a), folderRow(contact, b))));

        ArrayList<SearchItem> rows = new ArrayList<>(Arrays.asList(
                folderRow(contact, a), folderRow(contact, b), folderRow(contact, c)));
        MarkManager.updateElementOrder(contact, rows);
        Collections.sort(rows, new MarkListView.MarkOrderComparator());
        assertEquals(c.getId(), rows.get(0).categoryId);
        assertEquals(a.getId(), rows.get(1).categoryId);
        assertEquals(b.getId(), rows.get(2).categoryId);
    }

    @Test
    public void bookmarkedMessageIsFoundAndUnmarked() {
        SessionManager.IntPair message = new SessionManager.IntPair(3, 900);
        MarkManager.MarkRecord key = new MarkManager.MarkRecord(message, "msgs_with_user");
        assertNull(MarkManager.getCorrespondingMark(key));
        // as the chat's favourite star creates it
        int id = MarkManager.createMark(contact, "hello", null, null, null, "", true, "msgs_with_user", message, null);

        MarkManager.MarkInfo info = MarkManager.getCorrespondingMark(key);
        assertEquals(0, info.cell.x);
        assertEquals(id, info.cell.y);
        assertTrue(info.hasChildren);

        // as the confirmation of "remove from favourites" does
        MarkManager.updateMarkStatus(contact, 0, id, message.x, message.y, "msgs_with_user");
        assertFalse(MarkManager.getCorrespondingMark(key).hasChildren);
    }
}
