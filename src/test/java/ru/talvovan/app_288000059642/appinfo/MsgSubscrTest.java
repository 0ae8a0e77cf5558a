/*
 * Runs the client end to end under Robolectric against a local MessagingServer listening on a
 * loopback port. Each test resets the database and signs in user 100 through startUserArea, points
 * the client at the server with connectTo, then polls the database or the server's records with
 * waitFor until the expected sync has happened. The tests cover chat messages in both directions,
 * a rejected password, contacts, group names, chat history, signing out everywhere, forum posts
 * across a fresh process and rebuilding the forum read cache. Every networked test drops the
 * client's session in a finally block, before try-with-resources closes the server.
 */
package ru.talvovan.app_288000059642.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.LauncherTest;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class MsgSubscrTest {

    @Test(timeout = 120000)
    public void messagesTravelBothWaysThroughTheServer() throws Exception {
        startUserArea();
        // The server's password must equal the "secret" that startUserArea gives user 100 for
        // sign-in to succeed; the wrong-password test passes a different one.
        try (MessagingServer server = new MessagingServer("secret")) {
            connectTo(server);
            try {
                // restart only begins connecting, so the test waits until the client reports
                // itself online before sending.
                waitFor(() -> NClient.isOnline());
                // The status the client sent last is kept by the server; it must name the mobile
                // client.
                assertTrue(server.lastStatus.contains("mobile"));

                // Recipient 300 and the text; the other arguments are kept as the app passes them,
                // and 1 means the message was queued.
                assertEquals("queued", 1, MsgSubscr.sendMessage(300, "Привет", false, -1, true));
                // The outgoing row is awaited in status 0, while the incoming message below is
                // stored with status 1.
                waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID=300 AND MSG_SERSTATUS=0", 0) == 1);
                MessagingServer.Message m = server.messages.get(0);
                assertEquals(100, m.from);
                assertEquals(300, m.to);
                assertEquals("Привет", m.text);
                // The server's ids and date are written back into the local row, so both sides
                // identify the message by the pair MSG_SER_ID and MSG_NUM_ID.
                Cursor c = DbHelper.queryRaw("SELECT MSG_SER_ID, MSG_NUM_ID, MSG_DATE FROM MSGS WHERE MSG_USER_ID=300");
                assertTrue(c.moveToFirst());
                assertEquals(m.serId, c.getInt(0));
                assertEquals(m.numId, c.getInt(1));
                assertEquals(m.date, c.getInt(2));
                c.close();
                // The send buffer must drain to zero rows once the message has gone out; -1 as the
                // default keeps a failed query from passing.
                waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM SEND_BUFF", -1) == 0);

                // deliver makes the server push a new message from user 300 to this client.
                MessagingServer.Message in = server.deliver(300, "Здравствуй");
                waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID=300", 0) == 2);
                c = DbHelper.queryRaw("SELECT MSG_DIRECTION, MSG_CONTENT, MSG_SERSTATUS, MSG_DATE FROM MSGS WHERE MSG_SER_ID="
                        + in.serId + " AND MSG_NUM_ID=" + in.numId);
                assertTrue(c.moveToFirst());
                // Direction 1 is the received side; the history test also finds the message from
                // 301 to user 100 under direction 1.
                assertEquals(1, c.getInt(0));
                assertEquals("Здравствуй", c.getString(1));
                assertEquals(1, c.getInt(2));
                assertEquals(in.date, c.getInt(3));
                c.close();
                // failure holds whatever the server recorded as going wrong; null means nothing
                // did.
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void wrongPasswordEndsTheConnectionForGood() throws Exception {
        startUserArea();
        try (MessagingServer server = new MessagingServer("another")) {
            connectTo(server);
            try {
                waitFor(() -> SessionManager.isAuthFailedByServer());
                // One session only: the client made no second attempt after the rejection.
                assertEquals(1, server.sessions);
                assertFalse(NClient.isOnline());
                assertEquals("a wrong password: no reconnect", -4, NClient.errorCode);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void theContactListComesFromTheServer() throws Exception {
        startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            // Contact 300 appears for user 100 inside group 7301, which the query below reads back
            // as CN_GROUP.
            server.addContact(100, 7301, 300, "Bob");
            connectTo(server);
            try {
                waitFor(() -> "Bob".equals(DbHelper.getOneString("SELECT CN_LOCAL_NAME FROM CONTACTS WHERE CN_ID=300 AND CN_GROUP=7301", null)));
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void theOwnGroupsNameComesFromTheServer() throws Exception {
        startUserArea();
        // Set after startUserArea, since that call installs a new session object.
        NClient.getSession().groupId = 17;
        try (MessagingServer server = new MessagingServer("secret")) {
            server.groups.put(17, "Рога и копыта");
            connectTo(server);
            try {
                waitFor(() -> "Рога и копыта".equals(Catalog.getElement(17, 1).getCaption()));
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aChatsHistoryComesFromTheServer() throws Exception {
        startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            // One message each way between 301 and user 100; both are stored under
            // MSG_USER_ID=301, the other party's id.
            MessagingServer.Message old = server.addMessage(301, 100, "Давно");
            server.addMessage(100, 301, "Ответ");
            connectTo(server);
            try {
                waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID=301", 0) == 2);
                assertEquals("Давно", DbHelper.getOneString("SELECT MSG_CONTENT FROM MSGS WHERE MSG_SER_ID="
                        + old.serId + " AND MSG_NUM_ID=" + old.numId + " AND MSG_DIRECTION=1", null));
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void signingOutOnAllDevicesReachesTheServer() throws Exception {
        startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            connectTo(server);
            try {
                waitFor(() -> NClient.isOnline());
                // Logs out with the arguments that should end in the server's signedOutEverywhere
                // flag.
                BaseActivity.performLogout(0, true, null);
                waitFor(() -> server.signedOutEverywhere);
                // the client ends its connection and does not come back; a later session starts anew
                waitFor(() -> NClient.getInstance().getState() == 0);
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aForumPostIsSeenInAFreshSession() throws Exception {
        startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            // The forum shows up locally as element 500 in catalog 9, which the wait below polls.
            server.addForum(500, "Новости");
            connectTo(server);
            try {
                waitFor(() -> "Новости".equals(DbHelper.getOneString("SELECT EL_NAME FROM ELEMENTS WHERE EL_ID=500 AND EL_CAT_ID=9", null)));
                ForumModule.sendForumMessage(Catalog.getCatalog(9).createElement(500, true), "Тема", "Первый", 0, 0, 0, 0, 0, 0, false, 0);
                waitFor(() -> server.posts(500).size() == 1);
                MessagingServer.Message post = server.posts(500).get(0);
                assertEquals("Первый", post.text);

                // Kept as a Condition because the same check runs again after the fresh start.
                Condition stored = () -> "Первый".equals(DbHelper.getOneString("SELECT MSG_CONTENT FROM FORUM_MESSAGES WHERE MSG_SERID="
                        + post.serId + " AND MSG_NUMID=" + post.numId + " AND FORUM_ID=500", null));
                // the session goes on until the server's copy of the post has reached the client
                waitFor(stored);

                // a fresh start on an empty store gets the post back with its ids (a reconnect would
                // resume the session, whose streams have sent it already)
                NClient.getInstance().setSession(null);
                // freshProcess followed by startUserArea resets the database, so the post can only
                // come back from the server.
                LauncherTest.freshProcess();
                startUserArea();
                connectTo(server);
                waitFor(stored);
                assertNull(server.failure);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    @Test(timeout = 120000)
    public void aReadMarkForAPostNotYetHeldCountsAfterTheReadCacheIsRebuilt() throws Exception {
        startUserArea();
        // The handler is looked up by the same packet code that the record head below carries.
        BufferReceiver sync = MainSubscr.findHandler(NetworkCodes.codeOf(4, 47));
        // a read mark as the read marks' stream brings it: the record head (ids, sender, type, date,
        // addressee), then version 1, two bytes, field 27, record size 5 and one record: forum 9, post 77
        PacketBuffer packet = new PacketBuffer();
        packet.writeInts(1, 5, 0, NetworkCodes.codeOf(4, 47), 1700000000, 100);
        packet.writeBytes(new byte[]{1, 0, 0, 27, 5, 9});
        packet.writeInt(77);
        // Rewound so readFrom parses the head from the first byte.
        packet.setPosition(0);
        SessionManager.StatusInfo info = new SessionManager.StatusInfo();
        // readFrom consumes the head and leaves the position at the version byte that
        // processShortBuf expects.
        info.readFrom(packet);
        sync.processShortBuf(info, packet);

        // a new start drops the read cache, which is then read back from the stored marks
        sync.restart();
        sync.start();
        assertTrue("the kept read mark names forum 9, post 77", ForumMessageSync.isRead(9, 77));
    }

    /**
     * Resets the database, installs user 100 with the password the servers here expect, then opens
     * that user's area; connectTo relies on this session.
     */
    public static void startUserArea() {
        // each test's server numbers its messages from 1: rows kept from an earlier test would
        // hold the same ids, and the app rightly ignores a message it already has
        DbHelper.resetInstance();
        NClient.UserSession user = new NClient.UserSession();
        user.rvsId = 100;
        user.password = "secret";
        NClient.getInstance().setSession(user);
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
    }

    /** Points the client at the stand-in server through the RVS_SERVERS setting and connects. */
    public static void connectTo(MessagingServer server) {
        // the app's process has Firebase started by its provider before it goes online
        LauncherTest.startProviders();
        // The RVS_SERVERS setting lives in catalog 7 and lists one server: the loopback host and
        // this server's port.
        ContentValues servers = new ContentValues();
        servers.put("EL_ID", 1);
        servers.put("EL_CAT_ID", 7);
        servers.put("EL_STATE", 0);
        servers.put("EL_CONTENT", "<code>RVS_SERVERS</code><Count>1</Count><name_1>127.0.0.1</name_1><port_1>"
                + server.getPort() + "</port_1>");
        DbHelper.insertReplaceToDb("ELEMENTS", null, servers);
        // The server list is read again before restart so that the new port is used.
        NClient.updateServers();
        NClient.getInstance().restart("test");
    }

    /**
     * Lets the tests pass lambdas and method references that waitFor re-evaluates.
     */
    public interface Condition {
        boolean met();
    }

    /**
     * Checks the condition before each 20 ms sleep, so a condition already met returns at once;
     * after 752 failed checks (751 sleeps, about 15 s of wall time) it fails.
     */
    public static void waitFor(Condition condition) throws InterruptedException {
        // the clock stands still under Robolectric: count the waits
        for (int i = 0; !condition.met(); i++) {
            if (i > 750) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
