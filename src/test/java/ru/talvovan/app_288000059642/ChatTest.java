/*
 * Tests the chat with user 300 inside the user's card, the recent-conversations list and the
 * favourites strip above the chat. Offline tests sign in and open the chat directly. Online tests
 * use a local MessagingServer with password secret: they mark a Wi-Fi network as connected and
 * poll until NClient reports online. openChat also starts a portal, kept in a field so the @After
 * method can stop it. The waits poll with 20 ms sleeps while idling the main looper, and each
 * online test clears the client session in finally. Helpers find rows by their text and drive
 * context menus through ContextMenus.menuWindow.
 */
package ru.talvovan.app_288000059642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.appinfo.MsgSubscrTest;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;
import ru.talvovan.app_288000059642.stub.PortalServer;
import ru.talvovan.app_288000059642.utils.ContextMenus;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void aMessageTypedInTheChatIsStoredAndShown() throws Exception {
        ContactsMainMenuActivity main = ContactsTest.signedIn();
        Catalog.getCatalog(2).createElement(300, true).setContent("Друг", "", 0);
        // openUserMessages only records a started activity in Robolectric, so the test builds
        // OtherUserActivity from that intent itself.
        main.openUserMessages(300, true);
        OtherUserActivity screen = Robolectric.buildActivity(OtherUserActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ChatFragment chat = ContactsTest.tab(screen, ChatFragment.class);
        View page = chat.getView();
        ((EditText) page.findViewById(R.id.chatMessageInput)).setText("Привет");
        page.findViewById(R.id.chatSendButton).performClick();
        ShadowLooper.idleMainLooper();

        // A sent message clears the input and is stored as one row for user 300 with direction 2.
        assertEquals("", ((EditText) page.findViewById(R.id.chatMessageInput)).getText().toString());
        assertEquals(1, DbHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID=300 AND MSG_DIRECTION=2", 0));
        ArrayList<View> shown = new ArrayList<>();
        // Any view carrying the text shows the message reached the chat's views.
        page.findViewsWithText(shown, "Привет", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(shown.size() > 0);
    }

    @Test
    public void theChatsSearchActionShowsAndHidesItsSearchBar() {
        ContactsMainMenuActivity main = ContactsTest.signedIn();
        Catalog.getCatalog(2).createElement(300, true).setContent("Друг", "", 0);
        main.openUserMessages(300, true);
        OtherUserActivity screen = Robolectric.buildActivity(OtherUserActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        View bar = ContactsTest.tab(screen, ChatFragment.class).getView().findViewById(R.id.chatSearchBar);
        // The options menu is built into a RoboMenu by calling onCreateOptionsMenu directly; 10034
        // is the search item and 10022 holds a submenu.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem search = menu.findItem(10034);
        assertEquals("Поиск", search.getTitle().toString());
        // the card's other options: each entry shown has a caption
        SubMenu other = menu.findItem(10022).getSubMenu();
        // Fails on any title made only of digits, using the title itself as the failure message.
        for (int i = 0; i < other.size(); i++)
            assertFalse(other.getItem(i).getTitle().toString(), other.getItem(i).getTitle().toString().matches("\\d+"));

        // The same item toggles the bar: the first selection shows it and the second hides it.
        screen.onOptionsItemSelected(search);
        assertEquals(View.VISIBLE, bar.getVisibility());
        screen.onOptionsItemSelected(search);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Signed in and online with the messaging stand-in. */
    static ContactsMainMenuActivity online(MessagingServer server) throws Exception {
        return online(ContactsTest.signedIn(), server);
    }

    /**
     * Marks a connected Wi-Fi network as active, connects to the server and polls NClient.isOnline
     * every 20 ms. It fails after the 751st check, about 15 seconds. It returns the given activity
     * unchanged, so calls can be chained.
     */
    static ContactsMainMenuActivity online(ContactsMainMenuActivity main, MessagingServer server) throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MsgSubscrTest.connectTo(server);
        for (int i = 0; !NClient.isOnline(); i++) {
            if (i > 750) throw new AssertionError("not online");
            Thread.sleep(20);
        }
        return main;
    }

    /** The portal stand-in that the chat partner's card asks (started by openChatOnline). */
    private PortalServer portal;

    /**
     * portal stays null in tests that never call openChat.
     */
    @After
    public void stopPortal() throws Exception {
        if (portal != null)
            portal.stop();
        // the jobs of this test that end later would still post their events to its screens
        LauncherTest.freshProcess();
    }

    /** The chat with user 300 open, the client online with the messaging and portal stand-ins. */
    private ChatFragment openChatOnline(MessagingServer server) throws Exception {
        // each test's stand-in numbers messages and marks afresh: favourites kept from an earlier
        // test would hold the ids of this test's messages
        LauncherTest.freshProcess();
        // online signs in through ContactsTest.signedIn before connecting, so openChat receives
        // the signed-in main activity.
        return openChat(online(server));
    }

    /**
     * Starts a portal into the field through ForumsTest.joinPortal, so a second call replaces the
     * reference, and the fresh-start test stops the first portal itself. It then puts user 300 in
     * catalog 2, opens that user's messages, builds the card from the started intent and returns
     * its ChatFragment tab.
     */
    private ChatFragment openChat(ContactsMainMenuActivity main) throws Exception {
        portal = ForumsTest.joinPortal();
        Catalog.getCatalog(2).createElement(300, true).setContent("Друг", "", 0);
        main.openUserMessages(300, true);
        OtherUserActivity screen = Robolectric.buildActivity(OtherUserActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return ContactsTest.tab(screen, ChatFragment.class);
    }

    /** Waits for the stand-in's messages to reach the database and the chat's list. */
    private static void waitForShown(ChatFragment chat, int incoming) throws InterruptedException {
        // Loops until the database holds exactly incoming rows from user 300 with direction 1 and
        // the fragment holds at least that many, failing after about 15 seconds. One stored
        // message too many keeps it waiting until that limit.
        for (int i = 0; DbHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID=300 AND MSG_DIRECTION=1", 0) != incoming
                || chat.messages.size() < incoming; i++) {
            if (i > 750) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Matches any TextView whose text contains the given text as a substring; callers treat a null
     * result as not found.
     */
    public static View find(View v, String text) {
        return SignInTest.find(v, view -> view instanceof TextView && ((TextView) view).getText().toString().contains(text));
    }

    /** Long-presses the message row and clicks the menu entry with this caption. */
    private static void messageMenu(ChatFragment chat, String text, String entry) {
        // Each row is built fresh from the adapter instead of being taken from the list's laid-out
        // children. The test relies on a long click on that row's bubble opening the message menu.
        ListView list = chat.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                row.findViewById(R.id.messageTextLayout).performLongClick();
                break;
            }
        }
        // If no row matched, no menu was opened and the lookup in menuEntry fails.
        menuEntry(entry);
    }

    static void menuEntry(String entry) {
        // Clicks the popup entry whose caption contains entry, then drains the main looper so its
        // action runs. A missing entry ends in a NullPointerException on find's null.
        find(ContextMenus.menuWindow.getContentView(), entry).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test(timeout = 120000)
    public void aMessageFromAnotherUserReachesTheOpenChatAndIsForwarded() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ChatFragment chat = openChatOnline(server);
            try {
                server.deliver(300, "Здравствуй");
                waitForShown(chat, 1);
                assertTrue(find(chat.getView(), "Здравствуй") != null);

                // Forwarding must start FilesSendActivity carrying the author's id, name, text and
                // a positive date as extras.
                messageMenu(chat, "Здравствуй", "Переслать");
                Intent forward = Shadows.shadowOf(chat.getActivity()).getNextStartedActivity();
                assertEquals(FilesSendActivity.class.getName(), forward.getComponent().getClassName());
                assertEquals(300, forward.getIntExtra("AUTHOR_ID", -1));
                assertEquals("Друг", forward.getStringExtra("AUTHOR_NAME"));
                assertEquals("Здравствуй", forward.getStringExtra("AUTHOR_MESSAGE"));
                assertTrue(forward.getIntExtra("AUTHOR_MESSAGE_DATE", -1) > 0);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aDroppedConnectionResumesTheSessionAndBringsWhatCameMeanwhile() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ChatFragment chat = openChatOnline(server);
            try {
                // The web session id is read only once the client has asked to resume, so there is
                // a value to compare after reconnecting.
                MsgSubscrTest.waitFor(() -> NClient.getInstance().resumeRequested);
                int session = NClient.getInstance().getWebSessionId();
                server.drop();
                // the user writes: the client finds the connection gone
                ((EditText) chat.getView().findViewById(R.id.chatMessageInput)).setText("Я тут");
                chat.getView().findViewById(R.id.chatSendButton).performClick();
                MsgSubscrTest.waitFor(() -> !NClient.isOnline());
                // Added while the client is offline, so it can reach the chat only through the
                // resumed session.
                server.addMessage(300, NClient.getRvsId(), "Пока тебя не было");
                // the client comes back on its session (the hello gave the new connection another id)
                for (int i = 0; !NClient.isOnline(); i++) {
                    // Reconnecting gets twice the usual limit, about 30 seconds.
                    if (i > 1500) throw new AssertionError("not online again");
                    Thread.sleep(20);
                }
                assertEquals(session, NClient.getInstance().getWebSessionId());
                MsgSubscrTest.waitFor(() -> {
                    ShadowLooper.idleMainLooper();
                    return find(chat.getView(), "Пока тебя не было") != null;
                });
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void theHistoryShowsBothSidesInTheOrderHeldEachAsACompactBubble() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            // freshProcess runs before sign-in, so no messages from earlier tests are counted in
            // this chat.
            LauncherTest.freshProcess();
            ContactsMainMenuActivity main = ContactsTest.signedIn();
            // held by the server within one second, before the client connects
            server.addMessage(NClient.getRvsId(), 300, "Как дела?");
            server.addMessage(300, NClient.getRvsId(), "Хорошо");
            ChatFragment chat = openChat(online(main, server));
            try {
                MsgSubscrTest.waitFor(() -> {
                    ShadowLooper.idleMainLooper();
                    // Waits for both messages and at least one laid-out row, since the height
                    // comparison below needs a measured row.
                    return chat.messages.size() == 2 && chat.listView.getChildCount() > 0;
                });
                assertEquals("Как дела?", chat.messages.get(0).text);
                assertEquals("Хорошо", chat.messages.get(1).text);
                // a short message is its bubble holding its text, not a stack of empty containers
                View row = chat.listView.getChildAt(chat.listView.getChildCount() - 1), bubble = row.findViewById(R.id.messageTextLayout);
                assertTrue(find(bubble, "Хорошо") != null);
                assertTrue(row.getHeight() < 3 * bubble.getHeight());
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aMessageFromAnotherUserShowsInRecentConversationsAndItsRowOpensTheChat() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ContactsMainMenuActivity main = online(server);
            try {
                Catalog.getCatalog(2).createElement(300, true).setContent("Друг", "", 0);
                server.deliver(300, "Как дела?");
                // Rebuilds the first child of group 0 on each poll until the adapter has one, for
                // up to about 15 seconds.
                ExpandableListView list = ContactsTest.tab(main, MessagesHistoryFragment.class).getView()
                        .findViewById(R.id.messagesHistoryList);
                View row = null;
                for (int i = 0; row == null; i++) {
                    if (i > 750) throw new AssertionError("no row");
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(20);
                    ExpandableListAdapter ad = list.getExpandableListAdapter();
                    if (ad.getGroupCount() > 0 && ad.getChildrenCount(0) > 0)
                        row = ad.getChildView(0, 0, false, null, list);
                }
                assertTrue(find(row, "Как дела?") != null);
                row.findViewById(R.id.msgHistoryMsgLayout).performClick();
                Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
                assertEquals(OtherUserActivity.class.getName(), chat.getComponent().getClassName());
                // The extra pairs catalog 2 with element 300, the contact created above.
                assertEquals("2:300", chat.getStringExtra("bundle_param_element"));
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    /** Waits for the chat's favourites to show this many, as the app refreshes them itself. */
    private static ListView waitForFavourites(ChatFragment chat, int count) throws InterruptedException {
        // Polls with the looper idled until the favourites adapter holds exactly count entries,
        // then returns the list for the caller's clicks.
        ListView favorites = chat.getView().findViewById(R.id.chatFavoritesList);
        MsgSubscrTest.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return favorites.getAdapter().getCount() == count;
        });
        return favorites;
    }

    @Test(timeout = 120000)
    public void favouritesAreSentOnceAndShownAgainOnAFreshStart() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ChatFragment chat = openChatOnline(server);
            try {
                server.deliver(300, "Первое");
                server.deliver(300, "Второе");
                waitForShown(chat, 2);
                messageMenu(chat, "Первое", "Избранное");
                // the local mark takes the ids the server gave it, the favourites table reaches the server
                String sent = "SELECT COUNT(*) FROM SERTABLE_MSGPARAM WHERE SM_STATE=0";
                // After the first favourite, waits until no mark lacks a server id and exactly one
                // message-parameter row has state 0.
                MsgSubscrTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SERID=0", -1) == 0
                        && DbHelper.getOneInt(sent, -1) == 1);
                messageMenu(chat, "Второе", "Избранное");
                waitForFavourites(chat, 2);
                // After the second, both marks must have send status 0 and two rows must be sent.
                // The server then holds two marks, all sent over the one session it counted.
                MsgSubscrTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS=0", 0) == 2
                        && DbHelper.getOneInt(sent, -1) == 2);
                assertEquals(2, server.items(NClient.getRvsId(), MessagingServer.MARKS).size());
                assertEquals(1, server.sessions);

                // the same account on a fresh start, nothing stored here: the chat's strip shows both
                NClient.UserSession session = NClient.getSession();
                NClient.getInstance().setSession(null);
                // This portal is stopped here because the next openChat stores another in the same
                // field, and @After stops only that one.
                portal.stop();
                LauncherTest.freshProcess();
                NClient.getInstance().setSession(session);
                SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
                // A new main activity built with ACTION_MAIN serves as the restart; both
                // favourites must come back from the server into the strip.
                waitForFavourites(openChat(online(Robolectric.buildActivity(ContactsMainMenuActivity.class,
                        new Intent(Intent.ACTION_MAIN)).setup().get(), server)), 2);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aFavouriteFlaggedFromItsStarShowsTheFlagOnTheStrip() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ChatFragment chat = openChatOnline(server);
            try {
                server.deliver(300, "Позвони");
                waitForShown(chat, 1);
                messageMenu(chat, "Позвони", "Избранное");
                // the favourite's mark, without a reminder, takes the ids the server gave it
                String sent = "SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS<>0";
                // Waits for the single mark to get a server id with nothing left unsent.
                MsgSubscrTest.waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SERID<>0", -1) == 1 && DbHelper.getOneInt(sent, -1) == 0);
                ListView favorites = waitForFavourites(chat, 1);
                // The star on the strip's first row opens the menu with the flag entry; the colour
                // is then picked by MarkListView's name for colour 2.
                favorites.getAdapter().getView(0, null, favorites).findViewById(R.id.pinnedForumMsgPinImg).performClick();
                menuEntry("Установить флажок");
                menuEntry(MarkListView.getColorName(2));
                // The highest flag colour among marks with send status above -1 must be the chosen
                // 2.
                assertEquals(2, DbHelper.getOneInt("SELECT MAX(MRK_FLAG_COLOR) FROM MARKS WHERE MRK_SEND_STATUS>-1", -1));
                // the flag (record 31) changes the mark the server keeps
                MsgSubscrTest.waitFor(() -> DbHelper.getOneInt(sent, -1) == 0);
                // The server still holds one mark, so the flag changed the existing mark rather
                // than adding another.
                assertEquals(1, server.items(NClient.getRvsId(), MessagingServer.MARKS).size());
                // the strip shows it
                CommunitiesTest.waitFor(() -> favorites.getChildAt(0).findViewById(R.id.pinnedForumMsgMarkFlag).isShown());
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void favouritesShowAboveTheChatMoveUpAndClose() throws Exception {
        try (MessagingServer server = new MessagingServer("secret")) {
            ChatFragment chat = openChatOnline(server);
            try {
                server.deliver(300, "Первое");
                server.deliver(300, "Второе");
                waitForShown(chat, 2);
                messageMenu(chat, "Первое", "Избранное");
                messageMenu(chat, "Второе", "Избранное");
                ListView favorites = chat.getView().findViewById(R.id.chatFavoritesList);
                CommunitiesTest.waitFor(() -> favorites.getAdapter().getCount() == 2);

                // the second favourite's star opens its menu
                favorites.getAdapter().getView(1, null, favorites).findViewById(R.id.pinnedForumMsgPinImg).performClick();
                // Moving the second favourite up must put it at index 0.
                menuEntry("Подвинуть выше");
                assertTrue(find(favorites.getAdapter().getView(0, null, favorites), "Второе") != null);
                // its "Закрыть" takes it out of the favourites once the user confirms
                favorites.getAdapter().getView(0, null, favorites).findViewById(R.id.pinnedForumMsgCloseImg).performClick();
                // Closing takes effect only after the confirmation dialog is accepted.
                ShadowDialog.getLatestDialog().findViewById(2).performClick();
                waitForFavourites(chat, 1);
                // The one favourite left must be the first message.
                assertTrue(find(favorites.getAdapter().getView(0, null, favorites), "Первое") != null);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }
}
