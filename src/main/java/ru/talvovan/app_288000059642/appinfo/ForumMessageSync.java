/*
 * Receives forum message status packets as a BufferReceiver and keeps the local read state of
 * forum messages in step with them. start resets MSG_FLAG_NEW values above 100 to 1, runs
 * buildMarkRead with the date 31 days back, drops the cached read set, and seeds ForumReadCache
 * from the stored minimum actual date. onShortMsg parses fixed-size records of object type and id.
 * A record that updates FORUM_MESSAGES counts as new; otherwise it goes into FORUM_READING_INFO.
 * Up to 20 pairs are collected, and dispatch posts them with the new-message count and then resets
 * both. readingInfo is a lazily loaded mirror of FORUM_READING_INFO used by isRead and
 * needsRefresh.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.HashMap;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.ProtocolMessage;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DateUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class ForumMessageSync extends BufferReceiver {
    /**
     * Counts records that updated at least one FORUM_MESSAGES row since the last dispatch.
     */
    private int newMessageCount = 0;

    /**
     * Static and shared by all instances; restart and dispatch set it back to null.
     */
    private static SessionManager.IntPair.PairSet pendingReadMarks;
    /**
     * Null means not yet loaded; isRead loads it on demand and start discards it.
     */
    private static SessionManager.IntPair.PairSet readingInfo; 

    private static String minActualDateKey = "FORUMS_MIN_ACTUAL_DATE_AFTER_INSTALL";

    /**
     * A value of 0 or less means no minimum date has been stored yet.
     */
    public static int minActualDate;

    public ForumMessageSync() {
        baseType = 4;
        msgType = NetworkCodes.codeOf(4, 47);
    }

    private void loadForumReadInfo() {
        // Does nothing until a minimum date exists. Each distinct forum in FORUM_MESSAGES with
        // both ids positive gets minActualDate as its max read date.
        if (minActualDate <= 0) return;

        HashMap<Element, Long> forumsMaxReadDate = new HashMap<>();
        Cursor data = null;
        try {
            data = DbHelper.queryRaw(SqlQueries.ForumMessages.selectDistinctForumIds());
            if (data != null && data.getCount() > 0 && data.moveToFirst()) {
                do {
                    int forumUserId = data.getInt(0);
                    int forumId = data.getInt(1);

                    if (forumUserId <= 0 || forumId <= 0) continue;
                    forumsMaxReadDate.put(Catalog.getElement(forumId, forumUserId), (long) minActualDate);
                } while (data.moveToNext());
            }
        } finally {
            if (data != null) data.close();
        }

        ForumReadCache.setForumsMaxReadDates(forumsMaxReadDate);
    }

    public static int monthAgoDate() {
        // Midnight of today by the device clock minus 31*86400 = 2678400 seconds, i.e. 31 days
        // back.
        return (int) DateUtils.withTimeOfDay(System.currentTimeMillis() / 1000, 0, 0) - 31*86400;
    }

    /** Минимальная дата актуальных сообщений; при первом вызове это начало дня минус двое суток, значение сохраняется */
    public static int getMinActualDate() {
        if (minActualDate <= 0) {
            // Uses NClient's elapsed seconds, not the device clock. Any time on a given day
            // becomes that day's 00:00 minus 172800 s, and the result is persisted so later starts
            // keep the same bound.
            int date = minActualDate = (int) DateUtils.withTimeOfDay(NClient.getElapsedSeconds(), 0, 0) - 2 * 86400;
            DbHelper.params.putInt(minActualDateKey, date);
        }
        return minActualDate;
    }

    public static boolean needsRefresh(int userId, int time, int forumId, int msgId) {
        boolean read = isRead(forumId, msgId);
        
        // True for the user's own messages, messages older than 31 days or than the minimum actual
        // date, and pairs present in FORUM_READING_INFO. isRead runs first and may load the table.
        return // свои сообщения, старые сообщения или уже прочитанные
                userId == NClient.getRvsId() || time < monthAgoDate() || time < getMinActualDate() || read;
    }
    
    public static boolean isRead(int forumId, int msgId) {
        if (readingInfo == null) loadReadingInfo();
        // A local copy is used, so a reset of the static field to null after loading is not seen
        // by the lookup.
        SessionManager.IntPair.PairSet readingInfo = ForumMessageSync.readingInfo;
        if (readingInfo == null) return false;
        return readingInfo.containsPair(forumId, msgId);
    }
    
    private static void loadReadingInfo() {
        readingInfo = new SessionManager.IntPair.PairSet();
        
        Cursor c = null;
        try {
            String sql = "SELECT * FROM FORUM_READING_INFO";
            c = DbHelper.queryRaw(sql);
            
            if (c != null && c.getCount() > 0) {
                if (!c.moveToFirst()) return;
                
                do {
                    int forumId = c.getInt(0);
                    int msgId = c.getInt(1);
                    readingInfo.addPair(forumId, msgId);
                } while(c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
    }

    public static void markRead(int forumId, int msgId) {
        SessionManager.IntPair.PairSet readingInfo = ForumMessageSync.readingInfo;
        // Removes the pair from both the cache, if loaded, and the FORUM_READING_INFO table.
        if (readingInfo != null)
            readingInfo.removePair(forumId, msgId);
        SqlQueries.ForumReadingInfo.delete(forumId, msgId);
    }

    @Override
    public boolean start() {
        if (!super.start()) return false;

        ContentValues cv = new ContentValues();
        cv.put("MSG_FLAG_NEW", Integer.valueOf(1));

        DbHelper.makeUpdateToDB("FORUM_MESSAGES", cv, "MSG_FLAG_NEW>100", null);

        // Сбрасываем кэш прочитанных
        if (readingInfo != null) readingInfo = null;

        // Must be read before loadForumReadInfo, which returns early while the value is 0 or less.
        minActualDate = DbHelper.params.getInt(minActualDateKey, 0);

        DbHelper.execSql(SqlQueries.ForumMessages.buildMarkRead(monthAgoDate()));
        loadForumReadInfo();
        return true;
    }

    @Override
    protected void onShortMsg(SessionManager.StatusInfo flags, PacketBuffer buffer) throws IOException {
        super.onShortMsg(flags, buffer);

        int forums = sequenceOf(ForumModule.instance);
        
        // A version byte and two ignored bytes; records of versions above 1 are skipped entirely.
        byte recVersion = buffer.readByte();
        buffer.readByte();
        buffer.readByte();

        if (recVersion > 1) return;

        byte fieldType = buffer.readByte();
        // Only field type 27 is parsed. Its payload is a record-size byte followed by records of
        // that size.
        if (fieldType == 27) {
            byte size = buffer.readByte(); // размер одной записи

            // A record needs a type byte and a 4-byte id. With size 8, 5 bytes are read and 3
            // skipped; a trailing partial record is left unread.
            if (size < 5) return;

            while(buffer.remaining() >= size) {
                byte objType = buffer.readByte();
                int objId = buffer.readInt();

                if (size>5)
                    buffer.skip(size-5);

                // updateFlagAndOperation receives the operation 2 and the forums sequence. A
                // record that changes no row is written to FORUM_READING_INFO and to the cache if
                // it is loaded.
                if (SqlQueries.ForumMessages.updateFlagAndOperation(objType, objId, 2, forums) > 0)
                    newMessageCount++;
                else {
                    SqlQueries.ForumReadingInfo.insert(objType, objId, 2, flags.flags);
                    SessionManager.IntPair.PairSet readingInfo = ForumMessageSync.readingInfo;
                    if (readingInfo != null)
                        readingInfo.addPair(objType, objId);
                }

                // Deleted in both branches.
                SqlQueries.ForumMsgPush.delete(objType, objId);

                // Only the first 20 pairs since the last dispatch are kept; later ones still
                // update the database.
                if (pendingReadMarks == null)
                    pendingReadMarks = new SessionManager.IntPair.PairSet();

                // Запоминаем не больше 20 записей
                if (pendingReadMarks.size() < 20)
                    pendingReadMarks.add(new SessionManager.IntPair(objType, objId));
            }
        }
    }

    @Override
    public void restart() {
    	pendingReadMarks = null;
        super.restart();
    }

    @Override
    protected void dispatch() {
        super.dispatch();

        ForumModule.reloadLastInfo();

        // Posted only when something was counted and pairs exist; both are reset either way.
        if (newMessageCount > 0 && pendingReadMarks != null)
            EventBus.post(76, newMessageCount, pendingReadMarks.size(), pendingReadMarks);

        newMessageCount = 0;
        pendingReadMarks = null;
    }

    @Override
    protected void onStatusChanged() {
        super.onStatusChanged();

        if (getStatus() != 4) return;

        // Status 4 queues ForumModule.syncTask.
        WakeLockJobQueue.addJob(ForumModule.syncTask);
    }

    @Override
    protected int countStored(ProtocolMessage m) {
        return 0;
    }
    
    @Override
    protected int extraParam(int m) {
        // For m == 103 this returns the selectByCategoryMax value with the flag false. Otherwise
        // it uses the flag true and raises the result to at least monthAgoDate() and
        // getMinActualDate(). For example, a query result of 0 yields the later of those two
        // dates.
        boolean filterByNew = (m == 103);
        int dateToOrigin = DbHelper.getOneInt(SqlQueries.ForumMessages.selectByCategoryMax("MSG_DATE_BEG", !filterByNew), 0);
        if (filterByNew) return dateToOrigin;

        int dateToOldInterval = monthAgoDate();
        if (dateToOrigin < dateToOldInterval) dateToOrigin = dateToOldInterval;

        int dateToActualDate = getMinActualDate();
        if (dateToOrigin < dateToActualDate) dateToOrigin = dateToActualDate;

        return dateToOrigin;
    }
}
