/*
 * Keeps a status and a date for each pair of integer ids, both in a database table named by the
 * caller and in an in-memory map. load creates the table if needed and rebuilds the map from it;
 * getStatus and removeStatus return null while the map is null. saveStatus lets a status only stay
 * the same or grow, and it writes through to the table. removeStatus deletes the row only for
 * pairs the map holds.
 */
package ru.talvovan.app_288000059642.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;

import ru.talvovan.app_288000059642.network.SessionManager;

public class StatusTable {
    private SessionManager.IntPair lastKey;
    /**
     * Null until load finds a row or saveStatus adds the first entry; an empty table leaves it
     * null.
     */
    private HashMap<SessionManager.IntPair, StatusEntry> cache;
    private String tableName;

    public StatusTable(final String tableName) {
        this.cache = null;
        this.tableName = tableName;
    }

    public boolean saveStatus(final int serId, final int numId, final int date, final int newStatus) {
        final StatusEntry status = this.getStatus(serId, numId);
        // With a stored status of 2, a new status of 2 or 3 overwrites the date and status and
        // returns true, while a new status of 1 changes nothing and returns false.
        if (status == null || status.status <= newStatus) {
            if (status == null) {
                final StatusEntry statusEntry = new StatusEntry(date, newStatus);
                if (this.cache == null) {
                    this.cache = new HashMap<SessionManager.IntPair, StatusEntry>();
                }
                // A fresh IntPair is stored here because cachedKey reuses one key object and
                // rewrites it on every lookup; storing that object would let later lookups change
                // a key already in the map.
                this.cache.put(new SessionManager.IntPair(serId, numId), statusEntry);
            }
            else {
                // The entry is the object held by the map, so changing its fields updates the
                // cache in place.
                status.date = date;
                status.status = newStatus;
            }
            this.insertStatus(serId, numId, date, newStatus);
            return true;
        }
        else {
            return false;
        }
    }

    private void deleteStatus(final int serId, final int numId) {
        DbHelper.execSql(String.format("DELETE FROM %s WHERE %s=%d AND %s=%d", this.tableName, "SER_ID", serId, "NUM_ID", numId));
    }

    private void insertStatus(final int serId, final int numId, final int date, final int status) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("SER_ID", serId);
        contentValues.put("NUM_ID", numId);
        contentValues.put("DATE", date);
        contentValues.put("STATUS", status);
        DbHelper.insertReplaceToDb(this.tableName, null, contentValues);
    }

    public StatusEntry removeStatus(final int serId, final int num_ID) {
        if (this.cache == null) {
            return null;
        }
        final StatusEntry status = this.cache.remove(this.cachedKey(serId, num_ID));
        // The table row is deleted only when the map held the pair, so a row missing from the map
        // stays in the table.
        if (status != null) {
            this.deleteStatus(serId, num_ID);
        }
        return status;
    }

    public StatusEntry getStatus(final int serId, final int num_ID) {
        if (this.cache == null) {
            return null;
        }
        return this.cache.get(this.cachedKey(serId, num_ID));
    }

    // reuses a single key object for lookups
    private SessionManager.IntPair cachedKey(final int serId, final int numId) {
        if (this.lastKey == null) {
            this.lastKey = new SessionManager.IntPair(serId, numId);
        }
        else {
            this.lastKey.set(serId, numId);
        }
        return this.lastKey;
    }

    public void load() {
        Cursor queryRaw = null;
        // Because the map is dropped first, a table with no rows leaves the cache null.
        this.cache = null;
        DbHelper.execSql("CREATE TABLE IF NOT EXISTS [" + this.tableName + "] (" + "                [SER_ID] INTEGER NOT NULL," + " " + "                [NUM_ID] INTEGER NOT NULL," + " " + "                [DATE]   INTEGER NOT NULL," + "   " + "                [STATUS] INTEGER NOT NULL," + "  " + "                CONSTRAINT SMS_KEY PRIMARY KEY (SER_ID, NUM_ID) )");
        try {
            final Cursor queryRaw2 = DbHelper.queryRaw("SELECT * FROM " + this.tableName);
            queryRaw = queryRaw2;
            if (queryRaw2 != null) {
                queryRaw = queryRaw2;
                if (queryRaw2.getCount() > 0) {
                    queryRaw = queryRaw2;
                    if (queryRaw2.moveToFirst()) {
                        do {
                            if (this.cache == null) {
                                this.cache = new HashMap<SessionManager.IntPair, StatusEntry>();
                            }
                            // Reads columns by position: with the order of the CREATE statement, 0
                            // and 1 are SER_ID and NUM_ID, 2 is DATE and 3 is STATUS.
                            this.cache.put(new SessionManager.IntPair(queryRaw2.getInt(0), queryRaw2.getInt(1)), new StatusEntry(queryRaw2.getInt(2), queryRaw2.getInt(3)));
                        } while (queryRaw2.moveToNext());
                    }
                }
            }
        }
        finally {
            if (queryRaw != null) {
                queryRaw.close();
            }
        }
    }

    public static class StatusEntry {
        public int date;
        public int status;

        public StatusEntry(final int date, final int status) {
            this.date = date;
            this.status = status;
        }
    }
}
