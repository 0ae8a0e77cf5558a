/*
 * Keeps a per-group list of recently used words in the HOT_WORDS table. saveHotWord stamps each
 * word with the current time in seconds, and loadHotWords reads a group's words back newest first
 * through a QueryBuilder select. createHotWordsTable must have run before either method touches
 * the table.
 */
package ru.talvovan.app_288000059642.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Collection;

import ru.talvovan.app_288000059642.network.SessionManager;

public class HotWordTable {
    /**
     * Adds the words of the group to words, most recently used first. A limit of zero or less means no
     * limit, and a null collection returns at once.
     */
    public static void loadHotWords(final String group, final Collection<String> words, final int limit) {
        if (words == null) {
            return;
        }
        // QueryBuilder starts with limit -1, so leaving it untouched here yields a select with no
        // LIMIT clause.
        final QueryBuilder queryBuilder = new QueryBuilder("HOT_WORDS");
        if (limit > 0) {
            queryBuilder.limit = limit;
        }
        queryBuilder.conditions.put("HW_GROUP", group);
        queryBuilder.orderBy("HW_DATE_USE DESC ");
        Cursor queryRaw = null;
        try {
            // The select asks only for HW_WORD, so column 0 of each row is the word; the finally
            // block closes the cursor even if adding to words throws.
            final Cursor queryRaw2 = queryRaw = DbHelper.queryRaw(queryBuilder.buildSelect(new String[] { "HW_WORD" }));
            if (queryRaw2 != null) {
                queryRaw = queryRaw2;
                if (queryRaw2.getCount() > 0) {
                    queryRaw = queryRaw2;
                    if (queryRaw2.moveToFirst()) {
                        do {
                            words.add(queryRaw2.getString(0));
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
    
    public static void createHotWordsTable() {
        // The key is the group plus the lower-cased word, so "Hello" and "hello" in one group
        // share a single key.
        DbHelper.execSql("CREATE TABLE IF NOT EXISTS [HOT_WORDS] (  [HW_GROUP] VARCHAR(255) not null,\n  [HW_WORD] VARCHAR(255) not null,\n  [HW_WORD_LOWER_CASE] VARCHAR(255) not null,\n  [HW_DATE_USE] int,\n     CONSTRAINT HOT_WORDS_KEY PRIMARY KEY (HW_GROUP, HW_WORD_LOWER_CASE))");
    }
    
    public static void saveHotWord(final String group, final String word) {
        // A null or empty word is dropped without touching the table.
        if (word != null && word.length() > 0) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("HW_GROUP", DbHelper.stripZeroChars(group));
            contentValues.put("HW_WORD", DbHelper.stripZeroChars(word));
            contentValues.put("HW_WORD_LOWER_CASE", DbHelper.stripZeroChars(word.toLowerCase()));
            contentValues.put("HW_DATE_USE", SessionManager.currentTimeSeconds());
            DbHelper.insertReplaceToDb("HOT_WORDS", null, contentValues);
        }
    }
}
