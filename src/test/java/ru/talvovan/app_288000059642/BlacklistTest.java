/*
 * Exercises the blacklist through its own screen and through a user's card. setUp starts from
 * LauncherTest.freshProcess, prepares the complaint storage and puts contacts 9501 and 9502 into
 * catalog 2. tearDown empties and reloads the blacklist, so no entry reaches the next test. One
 * test clears the list from the blacklist screen. A second blacklists from the card, then checks
 * that after a fresh start the list is fetched from a local messaging server. A third sends a
 * complaint typed into the card's dialog to a local PortalServer.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import ru.talvovan.app_288000059642.appinfo.MsgSubscrTest;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.ComplaintUtils;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshProcess();
        ComplaintUtils.initStorage();
        // The blacklist screen's rows and the card look these contacts up; the card test creates
        // 9501 again after it resets the process.
        Catalog.getCatalog(2).createElement(9501, true).setContent("Boris", "", 0);
        Catalog.getCatalog(2).createElement(9502, true).setContent("Vera", "", 0);
    }

    @After
    public void tearDown() {
        // Both calls run after each test, so the next one starts with nobody blacklisted.
        ComplaintUtils.clearBlacklist();
        ComplaintUtils.reloadBlacklist();
    }

    @Test
    public void blacklistedUsersShownAndClearedAll() throws Exception {
        ComplaintUtils.updateBlacklistUser(9501, true);
        ComplaintUtils.updateBlacklistUser(9502, true);
        // The test waits for the second entry before opening the screen, which must then list both
        // rows and hide the no-users layout.
        CommunitiesTest.waitFor(() -> ComplaintUtils.isBlacklisted(9502));

        BlacklistActivity screen = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.activityBlacklistUsersListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());

        screen.findViewById(R.id.activityBlacklistMainClearListCaptionText).performClick();
        // The caption's dialog must be confirmed before the list clears. The test then waits for
        // an empty adapter, the no-users layout and 9501 no longer blacklisted.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        CommunitiesTest.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
        assertFalse(ComplaintUtils.isBlacklisted(9501));
    }

    /** The user's card (OtherUserActivity) of 9501, as the contact list opens it. */
    private static OtherUserActivity card() {
        // Builds the card for element 9501 in catalog 2 and drains the main looper, so its toolbar
        // menu is filled before option() reads it.
        OtherUserActivity card = Robolectric.buildActivity(OtherUserActivity.class, BaseActivity.createElementIntent(
                RuntimeEnvironment.getApplication(), 9501, 2, R.string.action_other_user_info, R.string.action_element_info)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return card;
    }

    /**
     * Looks the item up on the AppCompat action bar Toolbar's menu; Menu.findItem returns null
     * when no item has that id.
     */
    private static MenuItem option(OtherUserActivity card, int id) {
        return ((Toolbar) card.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    @Test(timeout = 120000)
    public void aUserBlacklistedFromHisCardIsOfferedRemovalAfterAFreshStart() throws Exception {
        // The server is created with password secret, the same password the rebuilt session below
        // signs in with.
        try (MessagingServer server = new MessagingServer("secret")) {
            ChatTest.online(server);
            int me = NClient.getRvsId();
            try {
                Catalog.getCatalog(2).createElement(9501, true).setContent("Boris", "", 0);
                OtherUserActivity card = card();
                // Item 10021 toggles the blacklist: its title offers adding before the change and
                // removal after it.
                assertEquals("Добавить в черный список", option(card, 10021).getTitle().toString());
                card.onOptionsItemSelected(option(card, 10021));
                ShadowDialog.getLatestDialog().findViewById(2).performClick();
                // The server's copy of the complaint storage object shows the change was sent: the
                // test waits until its text holds 9501.
                CommunitiesTest.waitFor(() -> String.valueOf(server.object(me, ComplaintUtils.getStorageId())).contains("9501"));
                // the open card's menu offers removal at once, before any word from the server
                CommunitiesTest.waitFor(() -> "Убрать из черного списка".equals(option(card, 10021).getTitle().toString()));

                // the same account on a fresh start: nothing stored here, the list comes from the server
                NClient.getInstance().setSession(null);
                LauncherTest.freshProcess();
                // The session is rebuilt from the id saved before the reset and the server's
                // password, so the client signs in as the same account.
                NClient.UserSession session = new NClient.UserSession();
                session.rvsId = me;
                session.password = "secret";
                NClient.getInstance().setSession(session);
                SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
                // The contact is created again after the fresh start, before the client connects
                // and fetches the list.
                Catalog.getCatalog(2).createElement(9501, true).setContent("Boris", "", 0);
                MsgSubscrTest.connectTo(server);
                // No list is stored locally after the reset, so this wait passes only once the
                // client has fetched the list from the server.
                CommunitiesTest.waitFor(() -> ComplaintUtils.isBlacklisted(9501));
                assertEquals("Убрать из черного списка", option(card(), 10021).getTitle().toString());
            } finally {
                // The session is cleared even when an assertion fails, so later tests do not start
                // signed in.
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 60000)
    public void aComplaintFromTheCardSendsTheTypedText() throws Exception {
        // Only this test needs the portal, so it is started here and stopped in finally.
        PortalServer portal = new PortalServer();
        portal.start();
        try {
            ContactsTest.signedIn();
            // The complaint URL is mapped to a path on the local portal, whose complaints() list
            // the test reads back.
            CommunitiesTest.portalUrls(portal, "complain_url", "/registry/?module=complain&area=portal");
            Catalog.getCatalog(2).createElement(9501, true).setContent("Boris", "", 0);
            OtherUserActivity card = card();
            // Item 10020 opens the complaint dialog.
            card.onOptionsItemSelected(option(card, 10020));
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText text = dialog.findViewById(R.id.addComplaintToUserDialogOwnMessageEditText);
            // a tap focuses the field, then the keyboard types into it
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            // commitText goes through the same input connection a keyboard uses, so the field's
            // own text handling runs.
            text.onCreateInputConnection(new EditorInfo()).commitText("Шлёт рекламу", 1);
            dialog.findViewById(R.id.addComplaintToUserDialogBtnOk).performClick();
            // A second dialog follows OK, and the complaint reaches the portal only after that
            // dialog is confirmed.
            ShadowDialog.getLatestDialog().findViewById(-3).performClick();
            CommunitiesTest.waitFor(() -> portal.complaints().size() == 1);
            Map<String, String> sent = portal.complaints().get(0);
            // The three fields are joined with spaces, so one assertion covers the type, the typed
            // text and the user's id.
            assertEquals("spam Шлёт рекламу 9501", sent.get("complain_type") + " " + sent.get("complain_text") + " " + sent.get("subject_id"));
        } finally {
            portal.stop();
            NClient.getInstance().setSession(null);
        }
    }
}
