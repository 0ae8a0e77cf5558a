/*
 * Tests the notifications screen in two ways: rows written straight into the UCBMSG table, and
 * notifications that arrive from a messaging server and are answered back to a portal. The first
 * test fills the table, opens the activity and reads each tab page's list and tab badge. The
 * second test connects to the server and waits for the rows to land in the database. It then opens
 * the screen, taps an answer and waits for the portal to record it. It also checks that a
 * notification arriving while the screen is open is added to the list. DbHelper is reset on both
 * sides of every test, so no test relies on rows left by another.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.appinfo.MsgSubscrTest;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TalvovanNotificationsActivityTest {

    @Before
    public void setUp() {
        DbHelper.resetInstance();
    }

    @After
    public void tearDown() {
        DbHelper.resetInstance();
    }

    /**
     * Builds one UCBMSG row from an id, so the increment id, operation id and sid all derive from
     * it. Each date column is a fixed base plus the id, so id 3 gets a later date than id 1. The
     * text is spliced into the JSON content without escaping, so it must not hold a quote.
     */
    private static void addNotification(int id, int priority, String text) {
        ContentValues values = new ContentValues();
        values.put("UCB_INCR_ID", id);
        values.put("UCB_TYPE", 1);
        values.put("UCB_DATEADD", 1700000000 + id);
        values.put("UCB_DATEMOD", 1700000000 + id);
        values.put("UCB_DATESTART", 1700000000 + id);
        values.put("UCB_STATUS", 0);
        values.put("UCB_CONTENT", "{\"text\":\"" + text + "\"}");
        values.put("UCB_SID", "sid" + id);
        values.put("UCB_PRIORITY", priority);
        values.put("UCB_OPERATION_INCREMENT_ID", id);
        DbHelper.insertToDb("UCBMSG", null, values);
    }

    @Test
    public void allTabListsEveryNotificationAndImportantTabOnlyTheImportantOne() {
        // Three rows with priorities 7, 4 and 1; the expected counts below are 3 on the all page
        // and 1 on each filtered page.
        addNotification(1, 7, "important");
        addNotification(2, 4, "please answer");
        addNotification(3, 1, "plain");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalvovanNotificationsActivity.class);
        // The extra names a tab by its caption, so the screen opens on the all tab.
        intent.putExtra("talvovan_notification_type", "Все");
        TalvovanNotificationsActivity activity = Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent).setup().get();
        // Runs whatever the setup posted to the main looper, so the lists and badges are filled
        // before they are read.
        ShadowLooper.idleMainLooper();

        // Pages are looked up by the tags f0, f1 and f2 in tab order; listedIn fails if a page has
        // no fragment under its tag.
        assertEquals(3, listedIn(activity, "f0"));   // Все
        assertEquals(1, listedIn(activity, "f1"));   // Важные
        assertEquals(1, listedIn(activity, "f2"));   // Нужен ответ
        TabLayout tabs = activity.findViewById(R.id.talvovanNotificationsTabLayout);
        String[] counts = {"3", "1", "1"};
        // Every tab's custom view must show its own count, in the same order as the pages, with
        // its badge circle visible.
        for (int i = 0; i < 3; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(counts[i], ((TextView) tab.findViewById(R.id.talvovanNotificationTabCount)).getText().toString());
            assertEquals(View.VISIBLE, tab.findViewById(R.id.talvovanNotificationCircleLayout).getVisibility());
        }
        // a row without answers shows no answer buttons
        ListView all = activity.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.talvovanNotificationsListView);
        assertFalse(all.getChildAt(0).findViewById(R.id.talvovanNotificationContentButtonYes).isShown());
    }

    @Test(timeout = 120000)
    public void aNotificationFromTheServerShowsAndTheAnswerReachesThePortal() throws Exception {
        // The messaging connection needs the user area set up first.
        MsgSubscrTest.startUserArea();
        PortalServer portal = new PortalServer();
        portal.start();
        // Points the app's notification-state URL setting at the portal's /mitigate path, where
        // answers are recorded.
        CommunitiesTest.portalUrls(portal, "talvovan_url_for_change_notification_state", "/mitigate");
        try (MessagingServer server = new MessagingServer("secret")) {
            // The returned message is kept for its send date, which the row's time text is
            // compared against.
            MessagingServer.Message sent = server.notify(100, "<skin>EVENT_DIALOG_YESNO</skin><DIALOGMSG>Собрание в пять?</DIALOGMSG>"
                    + "<BTNYES>Приду</BTNYES><BTNNO>Нет</BTNNO><eventpriority>4</eventpriority>");
            // a quiz that names no caption for its answer button
            server.notify(100, "<skin>EVENT_QUIZ</skin><qwest>Где?</qwest><rb1>Здесь</rb1><rb2>Там</rb2>");
            MsgSubscrTest.connectTo(server);
            // The screen is opened only after both notifications are stored, so the list is built
            // from two rows.
            MsgSubscrTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM UCBMSG", 0) == 2);
            // The sid of the yes/no row is the key under which the portal records its answer.
            String sid = DbHelper.getOneString("SELECT UCB_SID FROM UCBMSG WHERE UCB_CONTENT LIKE '%YESNO%'", null);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalvovanNotificationsActivity.class);
            TalvovanNotificationsActivity activity = Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();
            ListView list = activity.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.talvovanNotificationsListView);
            assertEquals(2, list.getAdapter().getCount());
            // Row 1 is the quiz, sent second; with no caption in the message, its answer button
            // falls back to OK.
            View quiz = list.getAdapter().getView(1, null, list);
            assertEquals("OK", ((TextView) quiz.findViewById(R.id.talvovanNotificationContentRadioButtonsOkBtn)).getText().toString());
            // Row 0 is the yes/no notification, so its yes button carries the caption from BTNYES.
            View item = list.getAdapter().getView(0, null, list);
            TextView yes = item.findViewById(R.id.talvovanNotificationContentButtonYes);
            assertEquals("Приду", yes.getText().toString());
            // the row shows when it was sent
            assertEquals(StringUtils.formatDateTime(sent.date, false, true),
                    ((TextView) item.findViewById(R.id.talvovanNotificationContentButtonsTimeText)).getText().toString());
            // the button's size holds its word
            assertTrue(yes.getTotalPaddingLeft() + yes.getTotalPaddingRight() + yes.getPaint().measureText("Приду") <= yes.getLayoutParams().width);
            yes.performClick();
            // Waits until the portal's answers for user 100 map this sid to 2, the value the yes
            // tap is expected to send.
            MsgSubscrTest.waitFor(() -> Integer.valueOf(2).equals(portal.notificationAnswers("100").get(sid)));
            // one that comes while the list is open joins it
            server.notify(100, "<skin>EVENT_DIALOG_YESNO</skin><DIALOGMSG>А в шесть?</DIALOGMSG><BTNYES>Да</BTNYES><BTNNO>Нет</BTNNO>");
            // The looper is idled on each poll because the new row reaches the adapter through the
            // main thread.
            MsgSubscrTest.waitFor(() -> {
                ShadowLooper.idleMainLooper();
                return list.getAdapter().getCount() == 3;
            });
        } finally {
            // Runs even when an assertion fails, so no later test starts with this session or a
            // running portal.
            NClient.getInstance().setSession(null);
            portal.stop();
        }
    }

    /**
     * Finds a tab page by its fragment tag and returns how many rows its list adapter holds.
     */
    private static int listedIn(TalvovanNotificationsActivity activity, String pageTag) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(pageTag);
        assertNotNull(page);
        ListView list = page.getView().findViewById(R.id.talvovanNotificationsListView);
        return list.getAdapter().getCount();
    }
}
