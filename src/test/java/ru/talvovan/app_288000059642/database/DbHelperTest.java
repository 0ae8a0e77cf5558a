/*
 * Checks that a database upgrade keeps existing rows and that the lookup helpers return their
 * defaults for a missing element or a bad query. openUserArea creates the tables, and the test
 * then writes an element and runs onUpgrade inside a transaction that is never marked successful,
 * so endTransaction rolls everything back.
 */
package ru.talvovan.app_288000059642.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.ForumMessageHelper;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /** Opens the database the way a signed-in start does, so every table the code creates exists. */
    private static SQLiteDatabase openUserArea() {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        // These two calls create the tables that the user area alone does not.
        MainSubscr.onUserChanged();
        ForumMessageHelper.init();
        return DbHelper.getWritableDb();
    }

    @Test
    public void anUpgradeRerunsTheScriptsAndKeepsTheRows() {
        SQLiteDatabase db = openUserArea();
        // Holding the DbHelper lock keeps other database users out while the transaction is open.
        synchronized (DbHelper.class) {
            db.beginTransaction();
            try {
                // The element's date is 10, which getElementDate has to return after the upgrade.
                DbHelper.execSql(SqlQueries.Elements.buildUpsert(5, 7, "urls", "<code>REALTY_URLS</code><bizonpattern>shop.example</bizonpattern>", 10, 0, 1));
                // An upgrade from version 59 to 60 reruns the scripts over the row just written.
                DbHelper.getInstance().onUpgrade(db, 59, 60);
                assertEquals("shop.example", DbHelper.getRealtyParam("REALTY_URLS", "bizonpattern", "none"));
                assertEquals(10, DbHelper.getElementDate("REALTY_URLS"));
                // -1 is returned for a code that no element has.
                assertEquals(-1, DbHelper.getElementDate("OTHER"));
                // A query on a missing column yields the given default instead of throwing.
                assertEquals(-7, DbHelper.getOneInt("SELECT NO_SUCH_COLUMN FROM ELEMENTS", -7));
            } finally {
                db.endTransaction();
            }
        }
    }
}
