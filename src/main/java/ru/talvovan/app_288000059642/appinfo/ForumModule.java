package ru.talvovan.app_288000059642.appinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JsonUtils;

/**
 * The forum module: owns the forum streams (ForumListScreen, ForumMessageSync, ForumMessageStore),
 * stores forum messages in FORUM_MESSAGES and keeps ForumCache counts in step with the table.
 * The streams pass their short messages and dispatches on to the single instance.
 */
public class ForumModule extends BufferReceiver {

    public static ForumModule instance;
    /** Forums touched since the last dispatch; their counts are reloaded then. */
    public static HashSet<Element> changedForums;
    /** Forum keys (id, category) of messages stored since the last dispatch. */
    public static Element.PositionKey.PositionKeySet pendingUpdates = new Element.PositionKey.PositionKeySet();
    public static final Transaction db = new Transaction();
    /** Partner filter for message lists; null shows every message. */
    public static PartnerObject serviceApi = null;

    private static ForumListScreen listScreen;
    private static ForumMessageSync messageSync;

    /** Runs when the message stream goes online: counts and last messages are read again. */
    public static Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            reloadCountsImpl(null, false);
            reloadLastInfo();
        }
    };

    public ForumModule() {
        instance = this;
        baseType = 9;
        msgType = 104;
        listScreen = new ForumListScreen();
        messageSync = new ForumMessageSync();
        new ForumMessageStore();
    }

    /** Wraps the batch of buffered records that ForumListScreen processes in one transaction. */
    public static class Transaction {
        public void beginTransaction() {
            DbHelper.getWritableDb().beginTransaction();
        }

        public void endTransaction() {
            SQLiteDatabase wdb = DbHelper.getWritableDb();
            wdb.setTransactionSuccessful();
            wdb.endTransaction();
        }
    }

    public static boolean isModuleReady() {
        return listScreen != null && listScreen.isOnline()
                && messageSync != null && messageSync.isOnline();
    }

    // The streams subscribe for the module; it has no stream of its own.
    @Override
    protected boolean subscribeCurrent() {
        return false;
    }

    /** Online with its streams, so that MainSubscr counts the subscriptions ready (RequestQueue sends then). */
    @Override
    public boolean isOnline() {
        return isModuleReady();
    }

    @Override
    protected boolean processFromDb() {
        return true;
    }

    /**
     * A forum message record, laid out as ForumMessageStore reads it: the message ids, sender and
     * date come from the status info, forum and thread ids and texts from the body. A change (record
     * 22) ends with the ids of the message it changes: that message takes the new texts and its
     * earlier version goes to FORUM_EDITED_MESSAGES, which the changes history lists.
     */
    @Override
    protected void onShortMsg(SessionManager.StatusInfo info, PacketBuffer pb) throws IOException {
        pb.readByte();
        pb.readByte();
        pb.readByte();
        byte recordType = pb.readByte();
        if (recordType != 23 && recordType != 26 && recordType != 22)
            return;
        pb.skip(15);
        byte catType = pb.readByte();
        int forumId = pb.readInt();
        int forumCat = pb.readInt();
        if (forumCat == 0)
            forumCat = 9;
        if (catType == 4)
            forumCat = 4;
        int rootSerId = pb.readInt();
        int rootNumId = pb.readInt();
        int prevSerId = pb.readInt();
        int prevNumId = pb.readInt();
        String subject = pb.readStringOfLength(-1);
        String content = pb.readStringOfLength(-1);
        if (recordType == 22) {
            onChange(info, pb.readInt(), pb.readInt(), subject, content);
            return;
        }
        if (rootSerId == 0 && rootNumId == 0) {
            rootSerId = info.state;
            rootNumId = info.count;
        }

        ContentValues values = new ContentValues();
        values.put("MSG_SERID", info.state);
        values.put("MSG_NUMID", info.count);
        values.put("SENDER_ID", info.id);
        values.put("MSG_DATE_BEG", info.flags);
        values.put("MSG_DATE_MOD", info.flags);
        values.put("FORUM_ID", forumId);
        values.put("FORUM_CAT_ID", forumCat);
        values.put("PARENT_SERID", prevSerId);
        values.put("PARENT_NUMID", prevNumId);
        values.put("ROOT_SERID", rootSerId);
        values.put("ROOT_NUMID", rootNumId);
        values.put("MSG_SEBJECT", subject);
        values.put("MSG_CONTENT", content);
        values.put("MSG_STATUS", 0);
        values.put("MSG_PRIORITY", recordType == 26 ? 1 : 0);
        values.put("OPERATION_INCREMENT_ID", sequenceOf(this));
        // A message known before keeps its increment id and read flag; a material posted from here, kept with
        // server id 0 (addMaterialMessage), takes the server's ids.
        int incrementId = SqlQueries.ForumMessages.maxIncrementForMessage(info.state, info.count);
        if (incrementId > 0) {
            DbHelper.getWritableDb().update("FORUM_MESSAGES", values, "MSG_SERID=? AND MSG_NUMID=?",
                    new String[]{String.valueOf(info.state), String.valueOf(info.count)});
        } else {
            JsonUtils.MessageData data = new JsonUtils.MessageData();
            data.parse(info.id, 2, content);
            if (data.materialId == null || DbHelper.getWritableDb().update("FORUM_MESSAGES", values,
                    "MSG_SERID=0 AND TALVOVAN_MATERIAL_ID=?", new String[]{data.materialId}) == 0) {
                values.put("INCREMENT_ID", nextIncrementId());
                values.put("MSG_FLAG_NEW", ForumReadCache.isMsgAlreadyRead(forumCat, forumId, info.flags) ? 2 : 0);
                DbHelper.insertReplaceToDb("FORUM_MESSAGES", null, values);
            }
        }
        dirtyCount++;
        pendingUpdates.addKey(forumId, forumCat);
    }

    private void onChange(SessionManager.StatusInfo info, int serId, int numId, String subject, String content) {
        Cursor row = DbHelper.queryRaw(new SqlQueries.Query("SELECT SENDER_ID, MSG_DATE_MOD, MSG_SEBJECT, MSG_CONTENT, FORUM_ID,"
                + " FORUM_CAT_ID, INCREMENT_ID FROM FORUM_MESSAGES WHERE MSG_SERID=? AND MSG_NUMID=?", serId, numId));
        try {
            if (!row.moveToFirst())
                return;   // a change of a message not received
            SqlQueries.ForumEditedMessages.insert(row.getInt(6), serId, numId, info.state, info.count,
                    row.getInt(0), row.getInt(1), row.getString(2), row.getString(3));
            pendingUpdates.addKey(row.getInt(4), row.getInt(5));
        } finally {
            row.close();
        }
        ContentValues values = new ContentValues();
        values.put("MSG_SEBJECT", subject);
        values.put("MSG_CONTENT", content);
        values.put("MSG_DATE_MOD", info.flags);
        values.put("OPERATION_INCREMENT_ID", sequenceOf(this));
        DbHelper.getWritableDb().update("FORUM_MESSAGES", values, "MSG_SERID=? AND MSG_NUMID=?",
                new String[]{String.valueOf(serId), String.valueOf(numId)});
        dirtyCount++;
    }

    /** Results of the forum messages this module sent are passed on as event 106. */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 15 && msg.obj instanceof RequestJob) {
            RequestJob job = (RequestJob) msg.obj;
            EventBus.post(106, job.errorCode, 0, job);
            if (job.errorCode == 0)
                requestSync(0);
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void dispatch() {
        super.dispatch();
        HashSet<Element> changed = changedForums;
        changedForums = null;
        if (changed == null)
            changed = new HashSet<Element>();
        pendingUpdates.fillElements(changed);
        pendingUpdates.clear();
        // New messages change the forums' latest message, which the forum list sorts by.
        reloadLastInfo();
        reloadCountsImpl(changed, false);
    }

    public void requestSync(int delay) {
        schedule(delay);
    }

    public static int nextIncrementId() {
        return SqlQueries.ForumMessages.maxIncrementId() + 1;
    }

    /** Local messages have serial 0 and numbers above every stored one. */
    public static int nextMessageId() {
        return DbHelper.getOneInt(SqlQueries.ForumMessages.maxNumIdSerZero(), 0) + 1;
    }

    public static void reloadCounts(HashSet<Element> forums) {
        reloadCountsImpl(forums, false);
    }

    /** Rebuilds the forum counters and tells the screens (event 99) which forums changed. */
    public static void reloadCountsImpl(Collection<Element> forums, boolean rift) {
        ForumCache.reloadCounts();
        EventBus.post(99, rift ? 1 : 0, 0, forums);
    }

    public static void reloadLastInfo() {
        ForumCache.reloadInfo();
    }

    /** The date of the oldest stored message of the forum, now without messages: the history asks for the posts before it. */
    public static int getForumLastTime(Element forum) {
        if (forum == null)
            return 0;
        int earliest = SqlQueries.ForumMessages.selectEarliestDate(forum.getId(), forum.getType());
        return earliest < 0 ? NClient.getElapsedSeconds() : earliest;
    }

    /** A forum message is a favorite when a "feed_msgs" mark points at it. */
    public static boolean isFavorite(int forumCat, int forumId, int serId, int numId) {
        if (serId < 0 || numId < 0)
            return false;
        return MarkManager.getCorrespondingMark(new MarkManager.MarkRecord(serId, numId, "feed_msgs")) != null;
    }

    public static boolean serviceCheck(Element forum, int serId, int numId) {
        return forum != null && isFavorite(forum.getType(), forum.getId(), serId, numId);
    }

    public static void removeFavorite(int serId, int numId, int forumCat, int forumId) {
        MarkManager.clearFavoriteMark(serId, numId, "feed_msgs");
        notifyForumState(serId, numId, forumCat, forumId);
    }

    /** The favorite state of a forum message changed: the forum's views repaint it (event 97). */
    public static void notifyForumState(int serId, int numId, int forumCat, int forumId) {
        Element forum = Catalog.getElement(forumId, forumCat);
        EventBus.post(97, forumCat, forumId, new SessionManager.IntPair(serId, numId));
        if (forum != null) {
            HashSet<Element> set = new HashSet<Element>();
            set.add(forum);
            reloadCountsImpl(set, false);
        }
    }

    /** The message was read on screen: flag 1 marks it read here and not yet sent. */
    public static void markMessageNew(int incrementId) {
        ContentValues values = new ContentValues();
        values.put("MSG_FLAG_NEW", 1);
        values.put("OPERATION_INCREMENT_ID", sequenceOf(instance));
        DbHelper.getWritableDb().update("FORUM_MESSAGES", values, "INCREMENT_ID=? AND MSG_FLAG_NEW=?",
                new String[]{String.valueOf(incrementId), "0"});
    }

    /** Marks the thread read up to the message's date. */
    public static void insertMessageRow(int forumCat, int forumId, int postTime, int rootSerId, int rootNumId) {
        int cnt = SqlQueries.ForumMessages.markForumRead(forumId, forumCat, rootSerId, rootNumId, postTime,
                sequenceOf(instance), true);
        if (cnt > 0)
            ForumCache.reloadCounts();
    }

    public static void markAllRead(Element forum) {
        if (forum == null)
            return;
        ArrayList<Element> list = new ArrayList<Element>();
        list.add(forum);
        markAllRead(list);
    }

    public static void markAllRead(Collection<Element> forums) {
        if (forums == null)
            return;
        HashSet<Element> changed = new HashSet<Element>();
        for (Element forum : forums) {
            if (ForumReadCache.readAllMessagesInForum(forum, sequenceOf(instance), true) > 0)
                changed.add(forum);
        }
        reloadCountsImpl(changed, false);
    }

    /** Stores a material (news) message locally, or replaces the content of the stored one. */
    public static void addMaterialMessage(Element forum, String content, int dateBeg, int dateMod, int materialId) {
        if (forum == null)
            return;
        ContentValues values = new ContentValues();
        values.put("MSG_DATE_BEG", dateBeg);
        values.put("MSG_DATE_MOD", dateMod);
        values.put("MSG_CONTENT", content);
        values.put("OPERATION_INCREMENT_ID", sequenceOf(instance));
        if (materialId > 0 && SqlQueries.ForumMessages.existsMaterial(materialId)) {
            DbHelper.getWritableDb().update("FORUM_MESSAGES", values, "TALVOVAN_MATERIAL_ID=?",
                    new String[]{String.valueOf(materialId)});
        } else {
            int numId = nextMessageId();
            values.put("MSG_SERID", 0);
            values.put("MSG_NUMID", numId);
            values.put("SENDER_ID", NClient.getRvsId());
            values.put("FORUM_ID", forum.getId());
            values.put("FORUM_CAT_ID", forum.getType());
            values.put("PARENT_SERID", 0);
            values.put("PARENT_NUMID", 0);
            values.put("ROOT_SERID", 0);
            values.put("ROOT_NUMID", numId);
            values.put("INCREMENT_ID", nextIncrementId());
            values.put("MSG_SEBJECT", "");
            values.put("MSG_STATUS", 0);
            values.put("MSG_FLAG_NEW", 2);
            values.put("MSG_PRIORITY", 0);
            values.put("TALVOVAN_MATERIAL_ID", materialId);
            DbHelper.insertReplaceToDb("FORUM_MESSAGES", null, values);
        }
        HashSet<Element> set = new HashSet<Element>();
        set.add(forum);
        reloadCountsImpl(set, false);
    }

    /** A message posted through the web form is kept until the stream brings the server copy. */
    public static void onMessagePosted(Element forum, String postedMessage) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        addMaterialMessage(forum, postedMessage, now, now, 0);
    }

    /** Server-deleted messages get status 2; a news post is found by its material id too. */
    public static void markMessagesDeleted(Element forum, int postId, int serId, int numId, boolean isNews) {
        ContentValues values = new ContentValues();
        values.put("MSG_STATUS", 2);
        values.put("OPERATION_INCREMENT_ID", sequenceOf(instance));
        SQLiteDatabase wdb = DbHelper.getWritableDb();
        if (serId >= 0 && numId >= 0)
            wdb.update("FORUM_MESSAGES", values, "MSG_SERID=? AND MSG_NUMID=?",
                    new String[]{String.valueOf(serId), String.valueOf(numId)});
        if (isNews && postId > 0)
            wdb.update("FORUM_MESSAGES", values, "TALVOVAN_MATERIAL_ID=?", new String[]{String.valueOf(postId)});
        HashSet<Element> set = new HashSet<Element>();
        if (forum != null)
            set.add(forum);
        reloadCountsImpl(set, false);
    }

    /**
     * Sends a new message (editSerId/editNumId 0) or a changed one to the forum, under its thread's root; a new one
     * naming no parent (PostComposer passes the answered post's own) answers the root. The job is kept in
     * the send buffer, so ForumListScreen sends it again after a reconnect.
     */
    public static void sendForumMessage(Element forum, String subject, String body, int rootSerId, int rootNumId,
                                        int parentSerId, int parentNumId, int editSerId, int editNumId,
                                        boolean subscribed, int authorId) {
        if (forum == null)
            return;
        if (subscribed)
            ForumHistorySync.setSubscribed(forum, true);
        boolean isEdit = editSerId > 0 || editNumId > 0;
        RequestJob rq = new RequestJob(104, NClient.getRvsId());
        rq.description = "DESCRIPTION_SEND_NEW_FORUM_MESSAGE";
        rq.setCallback(instance);
        PacketBuffer buf = rq.getReadBuffer();
        buf.writeType(31);
        buf.mark();
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeInt(NClient.getRvsId());
        buf.writeInt(authorId > 0 ? authorId : NClient.getRvsId());
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeBytes4(1, 1, 33, isEdit ? 22 : 23);
        buf.writeMessage(NClient.getGroup());
        buf.writeType(forum.getType() == 4 ? 4 : 0);
        buf.writeInt(forum.getId());
        buf.writeInt(forum.getType());
        buf.writeInt(rootSerId);
        buf.writeInt(rootNumId);
        buf.writeInt(parentSerId > 0 || isEdit ? parentSerId : rootSerId);
        buf.writeInt(parentSerId > 0 || isEdit ? parentNumId : rootNumId);
        buf.writeLengthPrefixedString(subject);
        buf.writeLengthPrefixedString(body);
        if (isEdit) {
            buf.writeInt(editSerId);
            buf.writeInt(editNumId);
        }
        buf.rollbackLength();
        if (!NClient.getInstance().addJob(rq))
            AppLogger.logWarning("FORUMMSG", "forum message not queued for " + forum.toString());
    }
}
