/*
 * Keeps per-chat message drafts in a DRAFTS database table through one shared instance. Every
 * public accessor first calls ensureReady, which creates the table when it is absent and, in that
 * same pass, copies drafts held in a preferences file into the table and then deletes them from
 * the preferences. Reads, saves and deletes all pass the constants 2 and 0 around the chat id, so
 * they address the same rows, and getDraftIds keeps only rows whose type is 2.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Map;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.PrefsCache;

public class DraftStore {

    private static DraftStore instance;
    /**
     * Set only after ensureReady has created the table; while the table already exists it stays
     * false, so each call repeats the table-exists check.
     */
    private boolean migrated = false;

    /**
     * Created on the first call and reused by every later call.
     */
    public static DraftStore getInstance() {
        if (instance == null) {
            instance = new DraftStore();
        }
        return instance;
    }

    /**
     * Table creation and any pending migration run before the text is loaded.
     */
    public String getDraft(int chatId) {
        ensureReady();
        return SqlQueries.Drafts.loadText(2, chatId, 0);
    }

    public HashSet<Integer> getDraftIds() {
        ensureReady();
        HashSet<Integer> result = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(SqlQueries.Drafts.selectByType(0, false));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Column 0 holds the type and column 1 the id; only type-2 rows with an id
                    // above zero are kept, so an empty result gives an empty set.
                    int type = cursor.getInt(0);
                    int id = cursor.getInt(1);
                    if (type != 2)
                        continue;
                    if (id > 0) {
                        result.add(id);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Creates the drafts table if it is missing and moves drafts kept in the
     * message history preferences into it.
     */
    public void ensureReady() {
        if (this.migrated)
            return;

        // Migration runs only in the pass that creates the table, so preference drafts are moved
        // at most once per table creation.
        if (!DbHelper.tableExists("DRAFTS")) {
            String createQuery = "CREATE TABLE IF NOT EXISTS [DRAFTS]\n" + "(\n"
                    + "  [DRAFT_CAT_ID] integer NOT NULL,\n" + "  [DRAFT_EL_ID] integer NOT NULL,\n"
                    + "  [DRAFT_TYPE] integer NULL,\n" + "  [DRAFT_DATE] integer NULL,\n"
                    + "  [DRAFT_TEXT] TEXT NULL,\n" + "  [DRAFT_ACTION] TEXT NULL,\n"
                    + "     CONSTRAINT DRAFTSKEYS PRIMARY KEY (DRAFT_CAT_ID, DRAFT_EL_ID)\n" + ")";
            DbHelper.execSql(createQuery);

            String prefsName = PrefsCache.prefsName("Msg_History_Prefs_File", true);
            SharedPreferences sp = ApplicationCustom.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            HashSet<Integer> movedIds = null;
            if (sp != null) {
                Map<String, ?> map = sp.getAll();
                if (map != null) {
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Only non-empty string values are considered; other preference types are
                        // skipped.
                        if (value == null || !(value instanceof String)) {
                            continue;
                        }
                        String text = (String) value;
                        if (text.length() <= 0 || key == null) {
                            continue;
                        }
                        // Date keys begin with last-msg-date-, so they never match this prefix and
                        // are read only alongside their text key.
                        if (key.startsWith("last-msg-to-user")) {
                            // For the key last-msg-to-user42 the suffix parses to 42; an
                            // unparsable suffix yields -1 and the entry is skipped.
                            int userId = StringUtils.parseInt(key.replace("last-msg-to-user", ""), -1);
                            if (userId < 0) {
                                continue;
                            }
                            // The timestamp falls back in order: the stored date string, the
                            // latest message date for the user, the latest push message date, then
                            // NClient.getElapsedSeconds; each step applies only while the value is
                            // still zero or negative.
                            int draftTime = StringUtils.parseInt(
                                    sp.getString("last-msg-date-to-user" + String.valueOf(userId), ""), -1);
                            if (draftTime <= 0) {
                                draftTime = SqlQueries.Msgs.maxDateForUser(userId);
                            }
                            if (draftTime <= 0) {
                                draftTime = SqlQueries.MsgPush.maxDateForUser(userId);
                            }
                            if (draftTime <= 0) {
                                draftTime = NClient.getElapsedSeconds();
                            }
                            SqlQueries.Drafts.save(2, userId, 0, draftTime, text, "");
                            if (movedIds == null) {
                                movedIds = new HashSet<>();
                            }
                            movedIds.add(userId);
                        }
                    }
                }

                // Keys are removed after the loop, in a single commit, and only for users whose
                // draft was saved to the table.
                if (movedIds != null && movedIds.size() > 0) {
                    SharedPreferences.Editor editor = sp.edit();
                    if (editor != null) {
                        for (Integer userId : movedIds) {
                            String textKey = String.format("%s%d", "last-msg-to-user", userId);
                            String dateKey = String.format("%s%d", "last-msg-date-to-user", userId);
                            editor.remove(textKey);
                            editor.remove(dateKey);
                        }
                    }
                    editor.commit();
                }
            }

            this.migrated = true;
        }
    }

    public void deleteDraft(int chatId) {
        ensureReady();
        SqlQueries.Drafts.delete(2, chatId, 0);
    }

    public void saveDraft(int chatId, String text, int unixTime) {
        ensureReady();
        SqlQueries.Drafts.save(2, chatId, 0, unixTime, text, "");
    }

    /**
     * Clearing the flag forces the table check again; the migration itself repeats only if the
     * table is missing.
     */
    public void reset() {
        this.migrated = false;
        ensureReady();
    }
}
