package ru.talvovan.app_288000059642.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.ForumMessageHelper;
import ru.talvovan.app_288000059642.adapters.PinnedForumAdapter;
import ru.talvovan.app_288000059642.adapters.PinnedMessageAdapter;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /** Opens the database the way a signed-in start does, so every table the code creates exists. */
    private static SQLiteDatabase openUserArea() {
        SessionManager.getInstance().initUserArea(RuntimeEnvironment.getApplication());
        MainSubscr.onUserChanged();
        ForumMessageHelper.init();
        return DbHelper.getWritableDb();
    }

    private static Object argFor(Class<?> type) {
        if (type == int.class) return 1;
        if (type == long.class) return 1L;
        if (type == boolean.class) return true;
        if (type == String.class) return "1"; // serves as a column name and as a value
        if (type == int[].class) return new int[]{1, 2};
        if (type == byte[].class) return new byte[]{1};
        if (type == Element.class) return Catalog.getElement(1, 4);
        return null;
    }

    @Test
    public void everySqlQueriesBuilderRunsAgainstTheCreatedSchema() throws Exception {
        SQLiteDatabase db = openUserArea();
        synchronized (DbHelper.class) { // the app takes this lock around its own transactions
            db.beginTransaction(); // rolled back, so the rows the writers add stay out of other tests
            List<String> faults = new ArrayList<>();
            for (Class<?> group : SqlQueries.class.getDeclaredClasses()) {
                for (Method m : group.getDeclaredMethods()) {
                    if (!Modifier.isPublic(m.getModifiers()) || !Modifier.isStatic(m.getModifiers()))
                        continue;
                    Object[] args = new Object[m.getParameterTypes().length];
                    boolean callable = true;
                    for (int i = 0; i < args.length; i++) {
                        args[i] = argFor(m.getParameterTypes()[i]);
                        callable &= args[i] != null;
                    }
                    if (!callable)
                        continue;
                    String name = group.getSimpleName() + "." + m.getName();
                    ShadowLog.clear();
                    Object result;
                    try {
                        result = m.invoke(null, args);
                    } catch (Exception e) {
                        faults.add(name + ": " + e.getCause());
                        continue;
                    }
                    if (result instanceof QueryBuilder)
                        result = ((QueryBuilder) result).buildSelect("*");
                    String sql = result instanceof String ? ((String) result).trim() : null;
                    if (sql != null && sql.matches("(?is)^(SELECT|UPDATE|DELETE|INSERT|REPLACE).*")) {
                        try {
                            db.compileStatement(sql).close();
                        } catch (Exception e) {
                            faults.add(name + ": " + e.getMessage());
                        }
                    }
                    for (ShadowLog.LogItem item : ShadowLog.getLogs())
                        if (item.type >= Log.ERROR && item.tag.equals("SQLite"))
                            faults.add(name + ": " + item.msg);
                }
            }
            for (String sql : new String[]{PinnedForumAdapter.buildPinnedQuery(true, 1, 1, -1, -1),
                    PinnedForumAdapter.buildPinnedQuery(false, 1, 1, -1, -1), PinnedMessageAdapter.buildMessagesQuery(1, 1)}) {
                try {
                    db.compileStatement(sql).close();
                } catch (Exception e) {
                    faults.add(e.getMessage());
                }
            }
            db.endTransaction();
            assertEquals(String.join("\n", faults), 0, faults.size());
        }
    }

    @Test
    public void anUpgradeRerunsTheScriptsAndKeepsTheRows() {
        SQLiteDatabase db = openUserArea();
        synchronized (DbHelper.class) {
            db.beginTransaction();
            try {
                DbHelper.execSql(SqlQueries.Elements.buildUpsert(5, 7, "urls", "<code>REALTY_URLS</code><bizonpattern>shop.example</bizonpattern>", 10, 0, 1));
                DbHelper.getInstance().onUpgrade(db, 59, 60);
                assertEquals("shop.example", DbHelper.getRealtyParam("REALTY_URLS", "bizonpattern", "none"));
                assertEquals(10, DbHelper.getElementDate("REALTY_URLS"));
                assertEquals(-1, DbHelper.getElementDate("OTHER"));
                assertEquals(-7, DbHelper.getOneInt("SELECT NO_SUCH_COLUMN FROM ELEMENTS", -7));
            } finally {
                db.endTransaction();
            }
        }
    }
}
