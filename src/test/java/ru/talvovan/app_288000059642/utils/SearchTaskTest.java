/*
 * Fills a cleared MARKS table with four marks that have fixed change dates, then runs SearchTask
 * over the marks query. The task posts its results to a Handler on the main looper, and each
 * message is recorded as "what:arg2:obj". The test checks case-insensitive matching, the split
 * into batches and the starting offset.
 */
package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {

    /** Runs a marks search as global search does and gives "what:part:texts" for each message. */
    private static List<String> search(String query, int batchSize, int offset) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // Records the message code, the part index and the batch of texts; returning true marks
        // the message as handled.
        Handler handler = new Handler(Looper.getMainLooper(), m -> {
            got.add(m.what + ":" + m.arg2 + ":" + m.obj);
            return true;
        });
        SearchTask task = new SearchTask(query, SqlQueries.Marks.buildMarksQuery(-1, -1, -1, -1, true), "MRK_TEXT",
                handler, batchSize, offset, (Cursor c) -> c.getString(13));
        task.start();
        // Polls up to 100 times at 20 ms each, running the paused main looper so posted messages
        // reach the handler, and stops once a message with code 15222 arrives, which the test
        // treats as the final one.
        for (int i = 0; i < 100 && (got.isEmpty() || !got.get(got.size() - 1).startsWith("15222")); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return got;
    }

    @Test
    public void matchesIgnoreCaseComeInBatchesAndLoadMoreSkipsWhatIsShown() throws Exception {
        // The user area and MarkManager are set up before the table is touched or marks are
        // created.
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        MarkManager.getInstance().start();
        DbHelper.execSql("DELETE FROM MARKS");
        Element contact = Catalog.getElement(5, 2);
        String[] texts = {"Milk", "bread", "buy milk", "milkshake"};
        for (int i = 0; i < texts.length; i++) {
            int id = MarkManager.createMark(contact, texts[i], 0, 0, null, "", false, null, null, null);
            // the list goes newest first
            DbHelper.execSql("UPDATE MARKS SET MRK_DATEMOD=" + (1000 + i) + " WHERE MRK_INCREMENT_ID=" + id);
        }

        // With dates 1000 to 1003, "milkshake" is newest, then "buy milk", then "Milk", and
        // "bread" never matches. With a batch size of 2, part 0 (code 15221) carries two matches
        // and part 1 (code 15222) carries the last.
        assertEquals("[15221:0:[milkshake, buy milk], 15222:1:[Milk]]", search("MILK", 2, 0).toString());
        // "load more" after the two shown starts from the third match
        assertEquals("[15222:0:[Milk]]", search("milk", 2, 2).toString());
    }
}
