/*
 * Loads one ELEMENTS row, matched on EL_ID and EL_CAT_ID, into a map from column name to its text
 * value, which getField then reads. Query errors are logged and swallowed, so a failed read looks
 * the same as a missing row.
 */
package ru.talvovan.app_288000059642.store;

import android.database.Cursor;

import java.util.HashMap;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.utils.AppLogger;

/**
 * Rows of the ELEMENTS table.
 */
public class ElementTable {

    public static class Entry {
        private final HashMap<String, String> fields = new HashMap<>();

        /** The stored row of the element; without one every field reads as null. */
        public static Entry find(int id, int type) {
            Entry entry = new Entry();
            Cursor c = null;
            try {
                c = DbHelper.getReadableDb().rawQuery("SELECT * FROM ELEMENTS WHERE EL_ID=? AND EL_CAT_ID=?",
                        new String[]{String.valueOf(id), String.valueOf(type)});
                // Only the first matching row is copied; if several rows share the id and type,
                // the rest are ignored.
                if (c != null && c.moveToFirst()) {
                    for (int i = 0; i < c.getColumnCount(); i++)
                        entry.fields.put(c.getColumnName(i), c.getString(i));
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            } finally {
                if (c != null)
                    c.close();
            }
            return entry;
        }

        public String getField(String column) {
            return fields.get(column);
        }
    }
}
