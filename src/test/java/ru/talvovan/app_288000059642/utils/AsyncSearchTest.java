/*
 * Seeds three local messages from user 400, starts a stub portal server that holds one of them
 * plus two others, and runs a MessageSearch for "Milk". The search reports its phases through a
 * Handler on the main looper. The test pumps that looper until phase 2 arrives, then checks that
 * local and server hits are merged newest first and that the shared message is listed once.
 */
package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.stub.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncSearchTest {

    /**
     * Every row gets ser id 1 and user 400, so rows differ only in num id, date and text.
     */
    private static void message(int numId, int date, String text) {
        ContentValues v = new ContentValues();
        v.put("MSG_SER_ID", 1);
        v.put("MSG_NUM_ID", numId);
        v.put("MSG_USER_ID", 400);
        v.put("MSG_DIRECTION", 1);
        v.put("MSG_DATE", date);
        v.put("MSG_CONTENT", text);
        v.put("MSG_SERSTATUS", 0);
        DbHelper.insertReplaceToDb("MSGS", null, v);
    }

    @Test
    public void chatSearchJoinsLocalAndServerHitsNewestFirstWithoutDoubles() throws Exception {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        message(11, 500, "buy milk");
        message(12, 500, "MILK is out");
        message(13, 400, "bread");
        PortalServer server = new PortalServer();
        server.start();
        try {
            // the server finds one message the phone has too, and one it has not
            server.addMessage(1, 11, 500, "buy milk");
            server.addMessage(1, 14, 600, "milk shake");
            server.addMessage(1, 15, 700, "tea");
            List<Integer> phases = new ArrayList<>();
            Handler handler = new Handler(Looper.getMainLooper(), m -> phases.add(m.arg2));
            // "Milk" is expected to match "buy milk" and "MILK is out" regardless of case, but not
            // "bread" or "tea".
            AsyncSearch.MessageSearch search = new AsyncSearch.MessageSearch(400, "Milk",
                    "http://127.0.0.1:" + server.getPort() + "/msgsearch?word=Milk", handler);
            // Polls for up to 100 × 50 ms = 5 s, idling the main looper each time so the handler
            // receives what the search posts.
            for (int i = 0; i < 100 && !phases.contains(2); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("[1, 2]", phases.toString());
            assertEquals(0, search.status);
            // Messages 12 and 11 share date 500, and the expected order puts 12 first. Message 11
            // appears once although both sides hold it, and 15 ("tea") is absent.
            assertEquals("[1:14/d=600, 1:12/d=500, 1:11/d=500]", search.results.toString());
        } finally {
            server.stop();
        }
    }
}
