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

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class MsgSubscrTest {

    @Test
    public void sentMessageIsStoredAndQueuedAsAPacket() {
        startUserArea();

        int result = MsgSubscr.sendMessage(200, "Привет", false, -1, true);
        assertEquals("stored, not sent while offline", 0, result);

        Cursor c = DbHelper.queryRaw("SELECT MSG_SER_ID, MSG_NUM_ID, MSG_DIRECTION, MSG_CONTENT, MSG_SERSTATUS FROM MSGS WHERE MSG_USER_ID=200");
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        int numId = c.getInt(1);
        assertTrue(numId > 0);
        assertEquals(2, c.getInt(2));
        assertEquals("Привет", c.getString(3));
        assertEquals(-2, c.getInt(4));
        c.close();

        c = DbHelper.queryRaw("SELECT SB_CMD, SB_TYPE, SB_OBJ_ID, SB_LOC_NUMID, SB_SESSION_ID, SB_CONTENT FROM SEND_BUFF");
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(31, c.getInt(0));
        assertEquals(4, c.getInt(1));
        assertEquals(200, c.getInt(2));
        assertEquals(numId, c.getInt(3));
        assertEquals("left for a resend", 0, c.getInt(4));
        PacketBuffer packet = new PacketBuffer(c.getBlob(5));
        c.close();
        assertEquals(31, packet.readByte());
        assertEquals(packet.size() - 5, packet.readInt());
        assertEquals(0, packet.readInt());
        assertEquals(numId, packet.readInt());
        assertEquals(200, packet.readInt());
        assertEquals(4, packet.readInt());
        packet.skip(8);
        packet.skip(3);
        assertEquals("Привет", packet.readString(false));
    }

    @Test(timeout = 120000)
    public void messagesTravelBothWaysThroughTheServer() throws Exception {
        startUserArea();
        try (MessagingServer server = new MessagingServer("secret")) {
            connectTo(server);
            try {
                waitFor(() -> NClient.isOnline());
                assertTrue(server.lastStatus.contains("mobile"));

                assertEquals("queued", 1, MsgSubscr.sendMessage(300, "Привет", false, -1, true));
                waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID=300 AND MSG_SERSTATUS=0", 0) == 1);
                MessagingServer.Message m = server.messages.get(0);
                assertEquals(100, m.from);
                assertEquals(300, m.to);
                assertEquals("Привет", m.text);
                Cursor c = DbHelper.queryRaw("SELECT MSG_SER_ID, MSG_NUM_ID, MSG_DATE FROM MSGS WHERE MSG_USER_ID=300");
                assertTrue(c.moveToFirst());
                assertEquals(m.serId, c.getInt(0));
                assertEquals(m.numId, c.getInt(1));
                assertEquals(m.date, c.getInt(2));
                c.close();
                waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM SEND_BUFF", -1) == 0);

                MessagingServer.Message in = server.deliver(300, "Здравствуй");
                waitFor(() -> DbHelper.getOneInt("SELECT COUNT(*) FROM MSGS WHERE MSG_USER_ID=300", 0) == 2);
                c = DbHelper.queryRaw("SELECT MSG_DIRECTION, MSG_CONTENT, MSG_SERSTATUS, MSG_DATE FROM MSGS WHERE MSG_SER_ID="
                        + in.serId + " AND MSG_NUM_ID=" + in.numId);
                assertTrue(c.moveToFirst());
                assertEquals(1, c.getInt(0));
                assertEquals("Здравствуй", c.getString(1));
                assertEquals(1, c.getInt(2));
                assertEquals(in.date, c.getInt(3));
                c.close();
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
                assertEquals(1, server.sessions);
                assertFalse(NClient.isOnline());
                assertEquals("a wrong password: no reconnect", -4, NClient.errorCode);
            } finally {
                NClient.getInstance().setSession(null);
            }
        }
    }

    private static void startUserArea() {
        NClient.UserSession user = new NClient.UserSession();
        user.rvsId = 100;
        user.password = "secret";
        NClient.getInstance().setSession(user);
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
    }

    /** Points the client at the stand-in server through the RVS_SERVERS setting and connects. */
    private static void connectTo(MessagingServer server) {
        ContentValues servers = new ContentValues();
        servers.put("EL_ID", 1);
        servers.put("EL_CAT_ID", 7);
        servers.put("EL_STATE", 0);
        servers.put("EL_CONTENT", "<code>RVS_SERVERS</code><Count>1</Count><name_1>127.0.0.1</name_1><port_1>"
                + server.getPort() + "</port_1>");
        DbHelper.insertReplaceToDb("ELEMENTS", null, servers);
        NClient.updateServers();
        NClient.getInstance().restart("test");
    }

    private interface Condition {
        boolean met();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        // the clock stands still under Robolectric: count the waits
        for (int i = 0; !condition.met(); i++) {
            if (i > 750) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
