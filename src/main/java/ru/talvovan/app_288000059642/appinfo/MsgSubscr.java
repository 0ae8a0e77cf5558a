package ru.talvovan.app_288000059642.appinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.database.StatusTable;
import ru.talvovan.app_288000059642.marks.DraftStore;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.AttachmentSender;
import ru.talvovan.app_288000059642.network.JobSender;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.network.SessionManager.StatusInfo;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.ProtocolMessage;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.BitFlags;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.PushTokenHelper;
import ru.talvovan.app_288000059642.utils.UserMessagePush;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

/**
 * Message subscription handler. Static counters set between dispatches are turned into change
 * flags in dispatch() and then reset to zero there.
 */
public class MsgSubscr extends BufferReceiver {

    public final String tag = MsgSubscr.class.getSimpleName();

    /**
     * Raised by markDeleted(); dispatch() reports it as the third change flag.
     */
    public static volatile int sendErrorCount;

    public static volatile int insertCount;

    public static volatile int statusCount;

    public static volatile int duplicateCount;

    /**
     * Set in dispatch() from SqlQueries.Msgs.maxModStatus(); handleMessage() writes it as
     * MSG_SERMODSTATUS of rows that got error 37.
     */
    private static volatile int unreadCount;
    /**
     * Lower MSG_DATE bound for the unread scans. It is raised only when no unread rows remain, so
     * later scans skip older history.
     */
    public static int minDateForValidation;
    public static int lastSubscrDate;
    public static int connectTime;
    public static MsgSubscr instance;
    private Runnable emptyRunnable = null;

    /**
     * Holds statuses that arrived before their message row. updateSerStatus() saves them and
     * onShortMsg() applies them once the message is inserted.
     */
    public static StatusTable statusCorrector = new StatusTable("MSG_STATUSES_CORRECTOR");
    /**
     * -1 means not loaded yet; nextIncrementId() seeds it from the table on first use.
     */
    private volatile int incrementId = -1;
    private boolean validationDone = false;

    static {
        // Event 92 is turned into event 165 only while an instance exists and is online; otherwise
        // the pending runnable does nothing.
        EventBus.addPending(92, new Runnable() {
            @Override
            public void run() {
                if (isInstanceReady()) {
                    EventBus.post(165);
                }
            }
        });
    }

    public static boolean paused = false;

    /**
     * The newest instance replaces the static one that the static helpers use. It handles packet
     * types 12 and 1542 in onShortMsg().
     */
    public MsgSubscr() {
        super();
        instance = this;
        baseType = 4;
        msgType = 4;
        acceptedTypes = new int[]{12, 1542};
    }

    /**
     * Users whose messages were inserted since the last dispatch(). It is created on the first
     * insert and set to null after each dispatch().
     */
    private static HashSet<Integer> userIdsToUpdate = null;

    /**
     * Highest OPERATION_INCREMENT_ID already handled by sendReadStatuses(). Starting at -1 makes
     * the first pass scan every row.
     */
    private static volatile int maxIncrementId = -1;

    /**
     * Adds one catalog element of kind 2 per positive id. It does nothing when either set is null
     * or the source set is empty.
     */
    public static void addUserKeys(Set<Integer> sourceIds, HashSet<Element> targetKeys) {
        if (sourceIds == null || sourceIds.size() == 0 || targetKeys == null) return;
        for (int userId : sourceIds) {
            if (userId <= 0) continue;
            Element key = Catalog.getElement(userId, 2);
            targetKeys.add(key);
        }
    }

    /**
     * True once requestLastMessages() has closed without an error; the stored value is the time it
     * succeeded.
     */
    public static boolean hasRequestedLastMessages() {
        return DbHelper.params.getInt("requestLastMessagesDate", 0) > 0;
    }

    /**
     * Only rows with OPERATION_INCREMENT_ID >= maxModifyId are scanned. Per user, it takes the
     * largest MSG_SERMODSTATUS of direction-2 rows with status 2, or of direction-1 rows with
     * status below 3. Any direction-2 row still below status 2 with an older MSG_SERMODSTATUS is
     * then raised to status 2 at that date.
     */
    public static void sendReadStatuses(int maxModifyId) {
        // Starts from the current watermark, so maxIncrementId never moves backwards even when
        // nothing matches.
        int lastOperationId = maxIncrementId;
        HashMap<Integer, Integer> readDates = null;
        String sql = String.format("SELECT %s, MAX(%s), MAX(%s) FROM %s WHERE " +
                        "((%s=%d AND %s=%d) OR (%s=%d AND %s<%d)) AND %s>=%d GROUP BY %s",
                "MSG_USER_ID", "MSG_SERMODSTATUS", "OPERATION_INCREMENT_ID",
                "MSGS",
                "MSG_DIRECTION", 2, "MSG_SERSTATUS", 2,
                "MSG_DIRECTION", 1, "MSG_SERSTATUS", 3,
                "OPERATION_INCREMENT_ID", maxModifyId, "MSG_USER_ID");
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(sql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int userId = cursor.getInt(0);
                    // Rows for the account's own id are skipped in both passes.
                    if (userId == NClient.getRvsId()) continue;
                    final int maxReadDate = cursor.getInt(1);
                    if (readDates == null) readDates = new HashMap<>();
                    readDates.put(userId, maxReadDate);
                    // Tracks the largest operation id seen, so the next call scans only newer
                    // rows. For example, rows 5, 9 and 7 leave the watermark at 9.
                    int increadId = cursor.getInt(2);
                    if (increadId>lastOperationId) lastOperationId = increadId;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // The second query runs only if some user had a read date in the first pass.
        if (readDates != null && readDates.size()>0) {
            int sequence = -1;
            QueryBuilder inboxBuilder = new QueryBuilder("MSGS");
            inboxBuilder.conditions.put("MSG_DIRECTION", 2);
            inboxBuilder.conditions.put("MSG_SERSTATUS<", 2);
            inboxBuilder.groupBy("MSG_USER_ID");
            String sqlInbox = inboxBuilder.buildSelect("MSG_USER_ID", "MIN(MSG_SERMODSTATUS)");
            try {
                cursor = DbHelper.queryRaw(sqlInbox);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int userId = cursor.getInt(0);
                        if (userId == NClient.getRvsId()) continue;
                        int dateInInbox = cursor.getInt(1);
                        Integer maxReadDate = readDates.get(userId);
                        // Only users whose read date is strictly newer than their oldest pending
                        // row are updated; equal dates are left alone.
                        if (maxReadDate == null || maxReadDate <= dateInInbox) continue;
                        AppLogger.logWarning("READSTATUS", String.format("user_id=%d date=%d < read !!!", userId, dateInInbox));
                        // One sequence value is taken lazily and shared by every update in this
                        // pass.
                        if (sequence < 0) sequence = BufferReceiver.sequenceOf(instance);
                        String sqlUpdate = SqlQueries.Msgs.buildUpdateMsgQuery(userId,
                                maxReadDate, 2, 2,
                                maxReadDate, sequence);
                        DbHelper.execSql(sqlUpdate);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        maxIncrementId = lastOperationId;
    }

    /**
     * Rebuilds Contact.pendingIds and Contact.statusByUserId from the database. Users from both
     * the old and the new contents go into the refresh event, so users who leave a set are redrawn
     * as well as users who join it.
     */
    public static void syncSerStatuses() {
        HashSet<Element> elementsToUpdate = new HashSet<>();

        // The old content is copied before the query replaces it. This lets users that drop out
        // still get a refresh.
        HashSet<Integer> pendingIds = new HashSet<>();
        pendingIds.addAll(Contact.pendingIds);
        AvatarUtils.preloadAvatars(pendingIds, false);
        addUserKeys(pendingIds, elementsToUpdate);
        pendingIds.clear();

        QueryBuilder serBuilder = new QueryBuilder("MSGS");
        serBuilder.conditions.put("MSG_DIRECTION", 1);
        serBuilder.conditions.put("MSG_SERSTATUS<", 2);
        serBuilder.groupBy("MSG_USER_ID");
        String serSql = serBuilder.buildSelect("MSG_USER_ID", "MIN(MSG_DATE)");
        DbHelper.fillList(pendingIds, serSql);
        AvatarUtils.preloadAvatars(pendingIds, false);
        addUserKeys(pendingIds, elementsToUpdate);
        // The shared set is swapped under its own lock so readers never see it half filled.
        synchronized (Contact.pendingIds) {
            Contact.pendingIds.clear();
            Contact.pendingIds.addAll(pendingIds);
        }

        HashMap<Integer, IntPair> statuses = new HashMap<>();
        statuses.putAll(Contact.statusByUserId);
        AvatarUtils.preloadAvatars(statuses.keySet(), false);
        addUserKeys(statuses.keySet(), elementsToUpdate);
        statuses.clear();
        QueryBuilder statusBuilder = new QueryBuilder("MSGS");
        statusBuilder.conditions.put("MSG_DIRECTION", 2);
        statusBuilder.conditions.put("MSG_SERSTATUS<", 2);
        statusBuilder.groupBy("MSG_USER_ID");
        String statusSql = statusBuilder.buildSelect("MSG_USER_ID", "MIN(MSG_SERSTATUS)", "MIN(MSG_SERMODSTATUS)");
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(statusSql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int userId = cursor.getInt(0);
                    int status = cursor.getInt(1);
                    int date = cursor.getInt(2);
                    statuses.put(userId, new IntPair(status, date));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AvatarUtils.preloadAvatars(statuses.keySet(), false);
        addUserKeys(statuses.keySet(), elementsToUpdate);
        synchronized (Contact.statusByUserId) {
            Contact.statusByUserId.clear();
            Contact.statusByUserId.putAll(statuses);
        }
        // Event 9 is posted only when at least one element is affected.
        if (elementsToUpdate.size()>0)
            EventBus.post(9, 0, elementsToUpdate.size(), elementsToUpdate);
    }

    /**
     * Only users who newly have a draft are notified: those already in typingUserIds are removed
     * before posting. The shared set is then replaced by the current draft ids.
     */
    public static void syncPushUsers() {
        HashSet<Integer> pushUsers = new HashSet<>();
        HashSet<Integer> draftIds = DraftStore.getInstance().getDraftIds();
        pushUsers.addAll(draftIds);
        pushUsers.removeAll(Contact.typingUserIds);
        synchronized (Contact.typingUserIds) {
            Contact.typingUserIds.clear();
            Contact.typingUserIds.addAll(draftIds);
        }
        if (pushUsers.size()>0)
            EventBus.post(9, 0, pushUsers.size(), pushUsers);
    }

    /**
     * Returns the current elapsed seconds when the user has no dated messages.
     */
    public static int resolveDate(int userId) {
        final int minDate = SqlQueries.Msgs.minDateForUser(userId);
        //если дат например нет
        if (minDate <= 0) return NClient.getElapsedSeconds();
        return minDate;
    }

    public static int queryMaxDate() {
        //возвращает максимальную дату, у которой MSG_SER_ID>0, и статус не 3
        String qMaxDate = String.format("SELECT MAX(%s) FROM %s WHERE %s>0 AND %s<>%d",
                "MSG_DATE", "MSGS", "MSG_SER_ID",
                "MSG_SERSTATUS", 3);
        return DbHelper.getOneInt(qMaxDate, 0);
    }

    public static Runnable notificationsRunnable = null;

    public static Runnable getNotificationsRunnable() {
        if (notificationsRunnable == null) {
            notificationsRunnable = new Runnable() {
                @Override
                public void run() {
                    notifyUnreadSubscriptions(true);
                }
            };
        }
        return notificationsRunnable;
    }

    public static boolean isSubscrActive() {
        return instance != null && instance.validationDone;
    }

    public static boolean isInstanceReady() {
        return instance != null && instance.isOnline();
    }

    /**
     * True only when the newest unread incoming message is at most 15 seconds old and the
     * NClient.getGroup() contact is online, not busy and away. With a newest date of 1000, the
     * call returns true at time 1010 if the contact conditions hold, and false at 1020.
     */
    public static boolean needToPostpone() {
        QueryBuilder counterBuilder = new QueryBuilder("MSGS");
        counterBuilder.conditions.put("MSG_DIRECTION", 1);
        counterBuilder.conditions.put("MSG_SERSTATUS<", 2);

        String selectMinForInbox = counterBuilder.buildSelect("MAX(MSG_DATE)");
        int maxDate = DbHelper.getOneInt(selectMinForInbox, 0);
        // No unread incoming messages means nothing to delay.
        if (maxDate == 0) return false;
        maxDate = maxDate + 15;
        if (maxDate<NClient.getElapsedSeconds()) return false;

        Contact admin = NClient.getGroup();
        if (admin == null) return false;
        if (!admin.status.isOnline()) return false;
        if (admin.status.isDnd()) return false;
        return admin.status.isAway();
    }

    public static void syncAll() {
        resyncAll(true);
    }

    public static void resyncAll(boolean post) {
        UserMessagePush.removeAllPushNotifications();

        syncPushAndMsgs();

        notifyAboutNewMessages(post);
    }

    public static boolean hasFlag(int flags) {
        return BitFlags.isBitSet(flags, 4);
    }

    /**
     * Collects users with unread incoming messages newer than minDateForValidation, or with unread
     * push rows. It hands them to the notification manager as type 1. Push rows here are not
     * filtered by MP_FLAG.
     */
    public static void notifyUnreadSubscriptions(final boolean notifyEvents) {
        HashSet<Element> elements = new HashSet<>();

        QueryBuilder elementsBuilder = new QueryBuilder("MSGS");
        // Strictly greater than the bound, while notifyAboutNewMessages() uses >= for MSGS.
        elementsBuilder.conditions.put("MSG_DATE>", minDateForValidation);
        elementsBuilder.conditions.put("MSG_DIRECTION", 1);
        elementsBuilder.conditions.put("MSG_SERSTATUS<", 2);
        elementsBuilder.groupBy("MSG_USER_ID");
        String qElements = elementsBuilder.buildSelect("MSG_USER_ID", "COUNT(*)", String.format("MAX(%s)", "MSG_DATE"));

        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(qElements);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int userId = cursor.getInt(0);
                    int count = cursor.getInt(1);
                    if (userId <= 0 || count == 0) continue;
                    Element key = Catalog.getElement(userId, 2);
                    elements.add(key);
                    AppLogger.logInfo("MSGSUBSCR", String.format("notificationsRunnable user=%d count=%d", userId, count));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        QueryBuilder pushElementsBuilder = new QueryBuilder("MSG_PUSH");
        pushElementsBuilder.conditions.put("MP_DATE>", minDateForValidation);
        pushElementsBuilder.conditions.put("MP_READ_STATUS", 0);
        pushElementsBuilder.groupBy("MP_USER_ID");
        String qPushElements = pushElementsBuilder.buildSelect("MP_USER_ID", "COUNT(*)", String.format("MAX(%s)", "MP_DATE"));
        try {
            cursor = DbHelper.queryRaw(qPushElements);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int userId = cursor.getInt(0);
                    int count = cursor.getInt(1);
                    if (userId <= 0 || count == 0) continue;
                    Element key = Catalog.getElement(userId, 2);
                    elements.add(key);
                    AppLogger.logInfo("MSGSUBSCR", String.format("notificationsRunnable push user=%d count=%d", userId, count));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AppNotificationManager.getInstance().setElementsForType(1, elements, notifyEvents);


    }

    /**
     * Recomputes per-user unread counts and latest times from MSGS plus flagged unread MSG_PUSH
     * rows. It then replaces Contact.intValues and Contact.longValues and schedules or runs the
     * notification step.
     */
    public static void notifyAboutNewMessages(final boolean notifyEvents) {
        AvatarUtils.preloadAvatars(Contact.intValues.keySet(), false);

        HashMap<Element, Integer> newValues = new HashMap<>();
        HashMap<Element, Long> timeValues = new HashMap<>();
        // X becomes the total unread count and Y the number of distinct users with unread items.
        // Both are rebuilt from zero on every call.
        Contact.sharedCounterX = 0;
        Contact.sharedCounterY = 0;
        int countUnread = 0;
        QueryBuilder unreadBuilder = new QueryBuilder("MSGS");
        unreadBuilder.conditions.put("MSG_DATE>=", minDateForValidation);
        unreadBuilder.conditions.put("MSG_DIRECTION", 1);
        unreadBuilder.conditions.put("MSG_SERSTATUS<", 2);
        unreadBuilder.groupBy("MSG_USER_ID");
        String qUnReadMsgsCounters = unreadBuilder.buildSelect("MSG_USER_ID", "COUNT(*)", String.format("MAX(%s)", "MSG_DATE"));
        Cursor cursor = null;
        Cursor cursorPush = null;
        try {
            cursor = DbHelper.queryRaw(qUnReadMsgsCounters);
            if (cursor != null && cursor.getCount()>0 && cursor.moveToFirst()) {
                do {
                    int userId = cursor.getInt(0);
                    int count = cursor.getInt(1);
                    if (userId <= 0 || count == 0) continue;
                    long maxTime = cursor.getLong(2);
                    Element key = Catalog.getElement(userId, 2);
                    newValues.put(key, count);
                    Contact.sharedCounterX = Contact.sharedCounterX + count;
                    Contact.sharedCounterY++;
                    timeValues.put(key, maxTime);
                    countUnread++;
                    AppLogger.logInfo("MSGSUBSCR", String.format("notifyAboutNewMessages user=%d count=%d last_time=%d", userId, count, maxTime));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        //смотрим push сообещния
        QueryBuilder pushUnreadBuilder = new QueryBuilder("MSG_PUSH");
        // Push rows must carry exactly the flag value built below, besides being unread and newer
        // than the bound.
        pushUnreadBuilder.conditions.put("MP_DATE>", minDateForValidation);
        pushUnreadBuilder.conditions.put("MP_READ_STATUS", 0);
        BitFlags pushFlags = new BitFlags();
        pushFlags.setFlags(true);
        pushUnreadBuilder.conditions.put("MP_FLAG", pushFlags.getFlags());
        pushUnreadBuilder.groupBy("MP_USER_ID");
        String qPushUnReadMsgs = pushUnreadBuilder.buildSelect("MP_USER_ID", "COUNT(*)", String.format("MAX(%s)", "MP_DATE"));
        try {
            cursorPush = DbHelper.queryRaw(qPushUnReadMsgs);
            if (cursorPush != null && cursorPush.getCount()>0 && cursorPush.moveToFirst()) {
                do {
                    int userId = cursorPush.getInt(0);
                    int count = cursorPush.getInt(1);
                    if (userId <= 0 || count == 0) continue;
                    long maxTime = cursorPush.getLong(2);
                    Element key = Catalog.getElement(userId, 2);
                    // Push counts are added to any count from MSGS for the same user. For example,
                    // 3 messages plus 2 pushes store 5, and the later of the two times is kept.
                    int countBefore = NetworkCodes.intOrDefault(newValues.get(key), 0);
                    long timeBefore = NetworkCodes.longOrDefault(timeValues.get(key), 0L);
                    int total = countBefore + count;
                    newValues.put(key, total);
                    Contact.sharedCounterX = Contact.sharedCounterX + count;
                    // A user is counted in Y only once, even when they appear in both queries.
                    if (countBefore == 0) Contact.sharedCounterY++;
                    maxTime = Math.max(maxTime, timeBefore);
                    timeValues.put(key, maxTime);
                    // This counts result rows, so a user found in both queries adds 2. The value
                    // is only compared with zero.
                    countUnread++;
                    AppLogger.logInfo("MSGSUBSCR", String.format("notifyAboutNewMessages + push user=%d count=%d last_time=%d", userId, total, maxTime));
                } while (cursorPush.moveToNext());
            }
        } finally {
            if (cursorPush != null) {
                cursorPush.close();
            }
        }

        synchronized (Contact.intValues) {
            Contact.intValues.clear();
            Contact.intValues.putAll(newValues);
        }
        synchronized (Contact.longValues) {
            Contact.longValues.clear();
            Contact.longValues.putAll(timeValues);
        }

        AvatarUtils.preloadAvatars(Contact.intValues.keySet(), false);
        // When postponing, the notification job runs 10 seconds later instead of at once.
        boolean aPostpone = needToPostpone();
        if (countUnread>0) AppLogger.logInfo("MSGSUBSCR", String.format("newmsgs:needToPostpone -> %s", String.valueOf(aPostpone)));
        if (notifyEvents) {
            int delaySecs = aPostpone ? 10 : 0;
            WakeLockJobQueue.addDelayedJob(getNotificationsRunnable(), delaySecs * 1000);
        }
        else {
            notifyUnreadSubscriptions(false);
        }
        // With nothing unread, the bound moves up to the newest delivered, non-deleted date, so
        // later scans start there.
        if (countUnread==0) {
            minDateForValidation = queryMaxDate();
            AppLogger.logInfo("MSGSUBSCR", String.format("no unread: minDateForValidation -> %d", minDateForValidation));
        }
    }

    /**
     * Asks once for the latest history of all users. The success date is stored only when the job
     * closes with error code 0, so a failed request is repeated on the next subscribeCurrent().
     */
    private void requestLastMessages() {
        if (hasRequestedLastMessages()) return;
        NetJob lastJob = new ProtocolMessage.ShortMessage(4, 0);
        lastJob.setCallback(this);
        lastJob.description = "requestLastMessagesFromHistoryForAllUsers";
        lastJob.reserved = true;
        lastJob.setCloseListener(new Runnable() {
            @Override
            public void run() {
                NetJob currentJob = NetJob.currentJob;
                if (currentJob != null && currentJob.errorCode == 0) {
                    DbHelper.params.putInt("requestLastMessagesDate", NClient.getElapsedSeconds());
                }
            }
        });
        NClient.getInstance().addJob(lastJob);
    }


    /**
     * Queues a runnable that does nothing, 100 ms later. The same instance is reused across calls.
     */
    private void scheduleEmptyTask() {
        if (emptyRunnable == null) {
            emptyRunnable = new Runnable() {
                @Override
                public void run() {

                }
            };
        }
        WakeLockJobQueue.addDelayedJob(emptyRunnable, 100);
    }

    /**
     * Only the text is kept; the two id pairs are accepted and not stored.
     */
    public static class SendPayload {
        public String text;
        public SendPayload(String text, IntPair idOld, IntPair idNew) {
            this.text = text;
        }
    }

    /**
     * Returns -3 without an instance and -2 if the local insert is ignored; otherwise it returns
     * the value from JobSender.sendJob(). The stored row starts with status -2 and serId 0 until
     * handleMessage() gets the server reply.
     */
    public static int sendMessage(int userId, String content, boolean isAttached, int newNum, boolean toDatabase) {
        if (instance == null) return -3;
        int messageId = -2;
        int date = NClient.getElapsedSeconds();
        // A negative newNum means a fresh local increment id is taken.
        if (newNum<0) newNum = instance.nextIncrementId();
        int eventId;
        if (toDatabase) {
            int operationId = instance.nextSequence();
            Point inserted = instance.insertMessage(0, newNum, date, userId, 2,
                    content, messageId, date, operationId);
            if (inserted.x < 1) return -2;
            eventId = inserted.y;
        } else {
            // Without a database row, the local number itself is the id sent with event 56.
            eventId = newNum;
        }

        RequestJob newJob = isAttached ? new AttachmentSender() : new RequestJob();
        newJob.serId = 0;
        newJob.numId = newNum;
        newJob.writeStringPacketSafe(userId, 4, content);
        newJob.setCallback(instance);
        newJob.description = "SEND_MESSAGE_JOB_DESCRIPTION";
        newJob.wlrEnabled = false;
        newJob.setFinalized(true);
        int maxId = JobSender.sendJob(newJob);

        BitFlags flagsToSend = new BitFlags();
        flagsToSend.setFlags(true, true, false);
        EventBus.post(56, flagsToSend.getFlags(), eventId, 0);
        return maxId;
    }

    /**
     * Event 101 is posted only when the state actually changes.
     */
    public static void setPaused(boolean aPaused) {
        if (paused == aPaused) return;
        paused = aPaused;
        EventBus.clearRunnablesAndPost(101, true);
    }

    private static HashMap<Integer, Integer> userReadDates = new HashMap<>();
    private static Runnable userReadRunnable = null;

    /**
     * Merges read marks per user and sends them in one job after 400 ms. Returns 0 when an equal
     * or newer date is already pending for the user, otherwise 1.
     */
    public static int storeUserReadMessages(final int userId, final int maxDate) {
        int incrementId = BufferReceiver.sequenceOf(instance);
        synchronized (userReadDates) {
            Integer valueForCheck = userReadDates.get(userId);
            //in this case a message already be in pool and it is obsolete
            if (valueForCheck != null && valueForCheck >= maxDate) return 0;
            userReadDates.put(userId, maxDate);
        }
        // The runnable is created once and reused for every later call.
        if (userReadRunnable == null) {
            userReadRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        int unreadCount = 0;
                        final int incrementId = BufferReceiver.sequenceOf(instance);
                        String sql;
                        Cursor cursor = null;
                        RequestJob job = null;
                        PacketBuffer packetBuffer = null;
                        final int checkDate;
                        try {
                            // One timestamp marks the rows updated in this pass. The same value
                            // selects them for the packet and sets their final status afterwards.
                            checkDate = NClient.getElapsedSeconds();
                            synchronized (userReadDates) {
                                // Returning here still runs the outer finally, so the full resync
                                // happens even when nothing is pending.
                                if (userReadDates.size() <= 0) {
                                    AppLogger.logInfo("MSGSubscr", "doStoreArrayUserReadMessages no messages");
                                    return;
                                }
                                for (Map.Entry<Integer, Integer> pair : userReadDates.entrySet()) {
                                    Integer pairUserId = pair.getKey();
                                    Integer pairMaxDate = pair.getValue();
                                    if (pairUserId == null || pairMaxDate == null) continue;
                                    AppLogger.logInfo("MSGSubscr", String.format("doStoreArrayUserReadMessages mark as read u=%d maxDate=%d", pairUserId, pairMaxDate));
                                    final int currentTime = NClient.getElapsedSeconds();
                                    SessionManager.logBadTimestamp(currentTime, String.format("mr u=%d d=%d", pairUserId, pairMaxDate));
                                    DbHelper.execSql(SqlQueries.Msgs.buildUpdateCounts(pairUserId, pairMaxDate,
                                            1, checkDate, 2, currentTime, incrementId));
                                }
                                // The map is drained while the lock is held, so marks added during
                                // sending start a new batch.
                                userReadDates.clear();
                            }
                            sql = SqlQueries.Msgs.selectIdsByStatus(checkDate);
                            cursor = DbHelper.queryRaw(sql);
                            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                do {
                                    final int serId = cursor.getInt(0);
                                    final int serNumId = cursor.getInt(1);
                                    if (job == null) {
                                        job = new RequestJob();
                                        packetBuffer = job.getReadBuffer();
                                        // All id pairs go into one type-17 packet. mark() and
                                        // rollbackLength() frame the length around them.
                                        packetBuffer.writeType(17);
                                        packetBuffer.mark();
                                    }
                                    if (packetBuffer == null) continue;
                                    packetBuffer.writeInts(serId, serNumId);
                                    unreadCount++;
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        AppLogger.logInfo("MSGSubscr", "doStoreArrayUserReadMessages read_messages_count=" + String.valueOf(unreadCount));
                        if (packetBuffer != null) packetBuffer.rollbackLength();
                        if (job != null) {
                            AppLogger.logInfo("MSGSubscr", "doStoreArrayUserReadMessages job sent");
                            JobSender.sendJob(job);
                        }
                        else {
                            AppLogger.logError("MSGSubscr", "doStoreArrayUserReadMessages !!! job not sent");
                        }
                        // Rows tagged with checkDate move to status 2 whether or not a job was
                        // sent.
                        String updateStatusSql = SqlQueries.Msgs.buildUpdateStatus(checkDate, 2, incrementId);
                        DbHelper.execSql(updateStatusSql);
                    } finally {
                        // Local state is always resynced, even if the update or send above throws.
                        syncAll();
                        sendReadStatuses(maxIncrementId);
                        syncSerStatuses();
                        syncPushUsers();
                    }
                }

            };
        }

        WakeLockJobQueue.addDelayedJob(userReadRunnable, 400);
        return 1;
    }

    /**
     * MSG_PUSH rows that also exist in MSGS are duplicates. They are deleted, and each affected
     * user's push notification is refreshed once.
     */
    public static void syncPushAndMsgs() {
        HashSet<IntPair> messageIds = new IntPair.PairSet();
        HashSet<Integer> userIds = new HashSet<>();
        String sql = SqlQueries.MsgPush.selectJoinMsgs();
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(sql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int serId = cursor.getInt(0);
                    int numId = cursor.getInt(1);
                    int userId = cursor.getInt(2);
                    messageIds.add(new IntPair(serId, numId));
                    // Feeds the fourth change flag in dispatch().
                    duplicateCount++;
                    userIds.add(userId);
                    AppLogger.logInfo("MSGSUBSCR", String.format("syncPushAndMsgs user=%d duplicate msg %d:%d", userId, serId, numId));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The pair set collapses repeated ids, so each pair is deleted once.
        for (IntPair pair : messageIds) {
            DbHelper.execSql(SqlQueries.MsgPush.buildDeleteByIds(pair.x, pair.y));
        }
        for (Integer userId : userIds) {
            UserMessagePush.postRefresh(userId, userId + "_pushDel", ApplicationCustom.getAppContext(), false);
        }
    }

    /**
     * Order matters: corrector statuses and the date bounds are loaded first, then the schema is
     * upgraded, then everything is resynced. Returns false without doing anything if the base
     * start fails.
     */
    @Override
    public boolean start() {
        if (!super.start()) return false;
        statusCorrector.load();
        setPaused(false);
        minDateForValidation = getMinDate();
        lastSubscrDate = DbHelper.getOneInt(SqlQueries.Msgs.maxDateWithSer(), 0);
        // The column upgrades below add a missing column and backfill existing rows, so the later
        // queries never meet NULL in those columns.
        if (!DbHelper.columnExists("MSG_PUSH", "MP_NOTIFICATION_ID")) {
            DbHelper.addColumnToTable("MSG_PUSH", "MP_NOTIFICATION_ID", "INTEGER NULL");
            DbHelper.execSql(String.format("UPDATE %s SET %s=%d", "MSG_PUSH",
                    "MP_NOTIFICATION_ID", -1));
        }
        if (!DbHelper.columnExists("MSG_PUSH", "MP_READ_STATUS")) {
            DbHelper.addColumnToTable("MSG_PUSH", "MP_READ_STATUS", "INTEGER NULL");
            // Existing push rows count as unread after the upgrade.
            DbHelper.execSql(String.format("UPDATE %s SET %s=%d", "MSG_PUSH",
                    "MP_READ_STATUS", 0));
        }
        if (!DbHelper.columnExists("MSG_PUSH", "MP_USER_NAME")) {
            DbHelper.addColumnToTable("MSG_PUSH", "MP_USER_NAME", "TEXT NULL");
        }
        if (!DbHelper.columnExists("MSGS", "OPERATION_INCREMENT_ID")) {
            DbHelper.addColumnToTable("MSGS", "OPERATION_INCREMENT_ID", "INTEGER NULL");
            // Existing rows get operation id 0, and the counter restarts at 1.
            DbHelper.execSql(String.format("UPDATE %s SET %s=%d", "MSGS",
                    "OPERATION_INCREMENT_ID", 0));
            sequence = 1;
        }
        else {
            sequence = DbHelper.getOneInt(String.format("SELECT MAX(%s) FROM %s",
                    "OPERATION_INCREMENT_ID", "MSGS"), 1);
        }
        if (!DbHelper.columnExists("MSGS", "NOTIFIED_STATUS")) {
            DbHelper.addColumnToTable("MSGS", "NOTIFIED_STATUS", "INTEGER NULL");
            // Existing messages count as already notified; new inserts store 0.
            DbHelper.execSql(String.format("UPDATE %s SET %s=%d", "MSGS",
                    "NOTIFIED_STATUS", 1));
        }
        if (!DbHelper.columnExists("MSG_PUSH", "MP_NOTIFIED_STATUS")) {
            DbHelper.addColumnToTable("MSG_PUSH", "MP_NOTIFIED_STATUS", "INTEGER NULL");
            DbHelper.execSql(String.format("UPDATE %s SET %s=%d", "MSG_PUSH",
                    "MP_NOTIFIED_STATUS", 1));
        }

        OnlineTable.addCallback(123, null);
        syncAll();
        sendReadStatuses(maxIncrementId);
        syncSerStatuses();
        syncPushUsers();
        return true;
    }

    /**
     * Types 4 and 12 carry a single message; type 1542 carries a list of status updates.
     */
    @Override
    protected void onShortMsg(StatusInfo status, PacketBuffer packetBuffer) throws IOException {
        super.onShortMsg(status, packetBuffer);
        int operationId = nextSequence();
        switch (status.type) {
            case 4:
            case 12:
                int modStatusDate = status.flags;
                int interlocutorId = status.id;
                int serStatus;
                int direction;
                // A message from the account's own id is outgoing (direction 2), and the peer is
                // the recipient. A message to itself is stored with status 2 at once.
                if (interlocutorId == NClient.getRvsId()) {
                    interlocutorId = status.extra;
                    if (interlocutorId == NClient.getRvsId()) {
                        serStatus = 2;
                    }
                    else {
                        serStatus = 0;
                    }
                    direction = 2;
                }
                else {
                    serStatus = 1;
                    direction = 1;
                }
                String content;
                if (status.type == 12) {
                    // A type-12 body ends with three 4-byte ints: status, status date and message
                    // id. The content is everything before them; for example, 40 remaining bytes
                    // leave 28 bytes of text.
                    content = packetBuffer.readStringOfLength(packetBuffer.remaining() - 12);
                    serStatus = packetBuffer.readInt();
                    modStatusDate = packetBuffer.readInt();
                    int messageId = packetBuffer.readInt();
                    BufferReceiver.writeBatch.queueWrite(messageId, modStatusDate, 12);
                }
                else {
                    content = packetBuffer.readString(true);
                }

                // A status saved before this message arrived is removed and applied, but only if
                // it is higher. A stored status is never lowered here.
                StatusTable.StatusEntry lastStatus = statusCorrector.removeStatus(status.state, status.count);
                if (lastStatus != null && lastStatus.status > serStatus) {
                    String warningMessage = String.format("got msg %d:%d " +
                            "with prev received status %d", status.state, status.count, lastStatus.status);
                    AppLogger.writeWarningsLog(warningMessage);
                    AppLogger.logWarning("MSGSUBSC", warningMessage);
                    serStatus = lastStatus.status;
                }
                insertMessage(status.state, status.count, status.flags, interlocutorId,
                        direction, content, serStatus, modStatusDate, operationId);
                break;
            case 1542:
                BufferReceiver.writeBatch.beginBatch();
                try {
                    // Each record is five 4-byte ints, 20 bytes. A shorter tail is ignored.
                    final int partLen = 5 * 4;
                    while (packetBuffer.remaining() >= partLen) {
                        int serIdContact = packetBuffer.readInt();
                        int numIdContact = packetBuffer.readInt();
                        int serStatusContact = packetBuffer.readInt();
                        int serDate = packetBuffer.readInt();
                        int serModStatusDate = packetBuffer.readInt();
                        BufferReceiver.writeBatch.queueWrite(serModStatusDate, serDate, 12);
                        updateSerStatus(serIdContact, numIdContact, serStatusContact, serDate, operationId);
                    }
                }
                finally {
                    // The batch is closed even when reading throws.
                    BufferReceiver.writeBatch.endBatch();
                }
                break;
        }
    }

    /**
     * Status 4 records the time and asks the server for every push message not yet marked missing.
     */
    @Override
    public void setStatus(int currentStatus) {
        super.setStatus(currentStatus);
        if (currentStatus == 4) {
            connectTime = NClient.getElapsedSeconds();
            requestAllValidPushMsgs();
        }
    }

    /**
     * Only directions 4 and 12 are forwarded, always as 4; all other values are dropped.
     */
    @Override
    protected void notifyStore(int serId, int numId, int direction) {
        switch (direction) {
            case 4:
            case 12:
                super.notifyStore(serId, numId, 4);
                break;
        }
    }
    /**
     * Rows with status below -1000 are reset to -2 before the one-time history request.
     */
    @Override
    protected boolean subscribeCurrent() {
        boolean success = super.subscribeCurrent();
        resetSerStatus(0);
        requestLastMessages();
        return success;
    }

    /**
     * Always 0 for this subscription.
     */
    @Override
    protected int countStored(ProtocolMessage protocolMessage) {
        return 0;
    }

    @Override
    public void reset() {
        super.reset();
        lastSubscrDate = DbHelper.getOneInt(SqlQueries.Msgs.maxDateWithSer(), 0);
        setPaused(false);
    }

    @Override
    protected byte subTypeFor(int msgDirection) {
        return 16;
    }

    @Override
    protected byte msgTypeFor(int msgDirection) {
        return 15;
    }

    /**
     * Start date for the subscription. It falls back to the newest stored date with a server id,
     * then to now minus 2592000 seconds (30 days).
     */
    @Override
    protected int extraParam(int mode) {
        int time = lastSubscrDate;
        if (time <= 0) {
            time = DbHelper.getOneInt(SqlQueries.Msgs.maxDateWithSer(), 0);
            if (time<=0) time = NClient.getElapsedSeconds() - 2592000;
        }
        Log.d(tag, "SubscrMSG(time=" + time + ")");
        return time;
    }

    public Point insertMessage(int serId, int numId, int date,
            int userId, int direction, String content, int status, int modStatusDate, int operationId) {
        return insertMessageFull(serId, numId, date, userId, direction, content,
                status, modStatusDate, 0, operationId);
    }

    /**
     * Inserts with conflict ignored. Returns (1, increment id) on insert and (0, 0) when the row
     * is ignored. The user is queued for dispatch() and an increment id is used up in both cases.
     */
    public Point insertMessageFull(int serId, int numId,
                                   int date, int userId, int messageDirection, String content, int serStatus,
                                   int serModStatusDate, int messageIncrementId, int operationIncrementId) {
        SessionManager.logEvent("MSD", "dbInsertMsg(ser=" + serId
                + ", num=" + numId
                + ", status=" + serStatus
                + ", date=" + serModStatusDate + ")");
        // A value <= 0 means a new local increment id is taken.
        if (messageIncrementId<=0) messageIncrementId = nextIncrementId();
        ContentValues cv = new ContentValues();
        cv.put("MSG_SER_ID", serId);
        cv.put("MSG_NUM_ID", numId);
        cv.put("MSG_INCREMENT_ID", messageIncrementId);
        cv.put("MSG_USER_ID", userId);
        cv.put("MSG_DIRECTION", messageDirection);
        cv.put("MSG_DATE", date);
        cv.put("MSG_CONTENT", DbHelper.stripZeroChars(content));
        cv.put("MSG_SERSTATUS", serStatus);
        cv.put("MSG_SERMODSTATUS", serModStatusDate);
        cv.put("OPERATION_INCREMENT_ID", operationIncrementId);
        cv.put("NOTIFIED_STATUS", 0);
        if (userIdsToUpdate == null) userIdsToUpdate = new HashSet<>();
        userIdsToUpdate.add(userId);
        long insertId = DbHelper.insertIgnoreToDb("MSGS", null, cv);
        if (insertId < 1) return new Point(0, 0);
        insertCount++;
        return new Point(1, messageIncrementId);
    }

    /**
     * Sets status 3 and counts it in sendErrorCount; errors are logged, not thrown.
     */
    public void markDeleted(int serId, int numId, int date, int incrementId) {
        try {
            sendErrorCount++;
            final String sql = SqlQueries.Msgs.buildUpdateSerStatus(serId, numId, 3, date, incrementId);
            DbHelper.execSql(sql);
        } catch (Exception ex) {
            AppLogger.logErrorWithThrowable(tag, "dbMarkDeleted:", ex);
        }
    }
    /**
     * Status 3 is treated as a delete. For an unknown message, the status is stored in
     * statusCorrector for onShortMsg(). A status lower than the stored one is ignored.
     */
    public void updateSerStatus(int serId, int numId, int serStatus, int date, int incrementId) {
        if (serStatus == 3) {
            markDeleted(serId, numId, date, incrementId);
            return;
        }
        statusCount++;
        String sql = SqlQueries.Msgs.selectBySerNum(serId, numId);
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(sql);
            if (cursor == null || !cursor.moveToFirst()) {
                AppLogger.logWarning(tag, String.format("dbUpdateSerStatus(ser=%d,num=%d,sts=%d,date=%d): MSG NOT FOUND", serId, numId, serStatus, date));
                statusCorrector.saveStatus(serId, numId, date, serStatus);
                AppLogger.writeWarningsLog(String.format("serStatus=%d (%d) for no msg %d:%d", serStatus, date, serId, numId));
                return;
            }
            // Column positions 3, 4, 5 and 7 follow the select built by selectBySerNum().
            int userId = cursor.getInt(3);
            int oldModStatusDate = cursor.getInt(4);
            int oldDate = cursor.getInt(5);

            int oldStatus = cursor.getInt(7);
            cursor.getInt(8);
            if (oldStatus>serStatus) {
                AppLogger.logWarning(tag, "dbUpdateSerStatus:(oldStatus>newSerStatus):" + sql);
                return;
            }

            try {
                SessionManager.logBadTimestamp(date, String.format("dUSS %d:%d u=%d", serId, numId, userId));
                DbHelper.execSql(SqlQueries.Msgs.buildUpdateMsgQuery(userId,
                        oldDate, oldModStatusDate, serStatus, date, incrementId));
            } catch (Exception ex) {
                AppLogger.logError(tag, "dbUpdateSerStatus:update:");
            }
        } catch (Exception ex) {
            AppLogger.logErrorWithThrowable(tag, "dbUpdateSerStatus:getItem:" + sql, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }


    /**
     * Rejects ids <= 0. The row is marked deleted locally only after the delete request was queued
     * with a result > 0.
     */
    public boolean deleteMessage(int serId, int numId) {
        if (serId <= 0) {
            AppLogger.logWarning("MSGSUBSCR", "deleteMessage serID<=0");
            return false;
        }
        RequestJob request = new RequestJob();
        PacketBuffer packetBuffer = request.getReadBuffer();
        packetBuffer.writeType(37);
        packetBuffer.mark();
        packetBuffer.writeInts(serId, numId);
        packetBuffer.rollbackLength();
        if (JobSender.sendJob(request) <= 0) {
            AppLogger.logWarning("MSGSUBSCR", "deleteMessage sendJob<=0");
            return false;
        }
        markDeleted(serId, numId, NClient.getElapsedSeconds(), BufferReceiver.sequenceOf(instance));
        return true;
    }

    /**
     * After the base dispatch, the derived state is rebuilt in this order. One event 56 then
     * carries which counters changed, and the counters restart at zero.
     */
    @Override
    protected void dispatch() {
        super.dispatch();
        if (userIdsToUpdate != null) {
            Contact.clearTypingFor(userIdsToUpdate);
        }

        syncAll();
        sendReadStatuses(maxIncrementId);
        syncSerStatuses();
        syncPushUsers();

        scheduleEmptyTask();
        // This result is not used.
        DbHelper.getOneInt(SqlQueries.Msgs.maxIncrement(), 0);
        unreadCount = DbHelper.getOneInt(SqlQueries.Msgs.maxModStatus(), 0);
        userIdsToUpdate = null;
        BitFlags flagsToSend = new BitFlags();
        flagsToSend.setFlags(insertCount > 0, statusCount > 0, sendErrorCount > 0, duplicateCount>0);
        EventBus.post(56, flagsToSend.getFlags(), 0, 0);
        insertCount = 0;
        statusCount = 0;
        sendErrorCount = 0;
        duplicateCount = 0;
    }

    /**
     * 0 resets every row with status below -1000; any other value resets only rows with exactly
     * that status. Both set status -2.
     */
    public void resetSerStatus(long currentSerStatus) {
        QueryBuilder builderSerReset = new QueryBuilder("MSGS");
        if (currentSerStatus==0) {
            builderSerReset.conditions.put("MSG_SERSTATUS<", -1000);
        } else {
            builderSerReset.conditions.put("MSG_SERSTATUS", currentSerStatus);
        }

        builderSerReset.values.put("MSG_SERSTATUS", -2);
        DbHelper.execSql(builderSerReset.buildUpdate());
    }

    /**
     * Synchronized so two callers never get the same id. With a stored maximum of 41, the first
     * call returns 42.
     */
    public synchronized int nextIncrementId() {
        if (incrementId < 0) {
            incrementId = DbHelper.getOneInt(SqlQueries.Msgs.maxIncrement(), 0);
        }
        incrementId = incrementId + 1;
        return incrementId;
    }

    /**
     * Oldest date of a message with status below 2, or 0 when there is none.
     */
    public int getMinDate() {
        QueryBuilder builderMinDate = new QueryBuilder("MSGS");
        builderMinDate.conditions.put("MSG_SERSTATUS<", 2);
        String qMinDate = builderMinDate.buildSelect("MIN(MSG_DATE)");
        return DbHelper.getOneInt(qMinDate, 0);
    }

    /**
     * Handles finished send and resend jobs. Error 37 and other errors return false without
     * calling super; the finally block still schedules a flush.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 15 && msg.obj instanceof RequestJob) {
            RequestJob job = (RequestJob)msg.obj;
            if ("resend_messages".equals(job.description) ||
                    "SEND_MESSAGE_JOB_DESCRIPTION".equals(job.description)) {
                // Only type-4 send jobs post event 105; resend jobs never do.
                boolean sendFinished = job.getType() == 4 && "SEND_MESSAGE_JOB_DESCRIPTION".equals(job.description);
                int operationId = job.getObjId();
                IntPair idOld = new IntPair(job.serId, job.numId);
                IntPair idNew = new IntPair(job.header.serId, job.header.numId);
                SendPayload payload = new SendPayload(null, idOld, idNew);
                //смотрим ошибки, которые приходят с сервера
                try {
                    // Error 37 marks the row with status -1. The row is located by the job's local
                    // ids.
                    if (job.errorCode == 37) {
                        statusCount++;
                        instance.dirtyCount++;
                        int counter = unreadCount;
                        QueryBuilder updateBuilder = new QueryBuilder("MSGS");
                        updateBuilder.values.put("MSG_SERSTATUS", -1);
                        updateBuilder.values.put("MSG_SERMODSTATUS", counter);
                        updateBuilder.values.put("OPERATION_INCREMENT_ID", BufferReceiver.sequenceOf(instance));
                        updateBuilder.conditions.put("MSG_SER_ID", job.serId);
                        updateBuilder.conditions.put("MSG_NUM_ID", job.numId);
                        String sqlUpdate = updateBuilder.buildUpdate();
                        DbHelper.execSql(sqlUpdate);
                        payload.text = "Пользователь добавил Вас в черный список";
                        return false;
                    }
                    if (job.errorCode == 0) {

                        // The header's msgType field carries the server date, used both as the
                        // status date and as the new message date.
                        final int newServModifyDate = job.header.msgType;
                        AppLogger.logInfo("MSD", "serModStatusDate -> " + String.valueOf(newServModifyDate));

                        //редактируем сообщение
                        QueryBuilder updateBuilder = new QueryBuilder("MSGS");
                        // The row is looked up by its old local ids and rewritten with the server
                        // ids from the reply header.
                        updateBuilder.values.put("MSG_SER_ID", job.header.serId);
                        updateBuilder.values.put("MSG_NUM_ID", job.header.numId);
                        updateBuilder.values.put("MSG_SERSTATUS", 0);
                        updateBuilder.values.put("MSG_SERMODSTATUS", newServModifyDate);
                        updateBuilder.values.put("MSG_DATE", job.header.msgType);
                        updateBuilder.values.put("OPERATION_INCREMENT_ID", BufferReceiver.sequenceOf(instance));
                        boolean isAttachment = job instanceof AttachmentSender;
                        if (isAttachment) {
                            updateBuilder.values.put("MSG_CONTENT", job.getText());
                        }
                        updateBuilder.conditions.put("MSG_SER_ID", job.serId);
                        updateBuilder.conditions.put("MSG_NUM_ID", job.numId);
                        String sql = updateBuilder.buildUpdate();

                        DbHelper.execSql(sql);
                        // The placeholder attachment record is removed only after the row update
                        // ran.
                        if (isAttachment) {
                            SqlQueries.SendAttachments.deleteByPlaceId(job.numId);
                        }

                        payload.text = "Сообщение отправлено";
                        statusCount++;
                        instance.dirtyCount++;
                    } else {
                        payload.text = "Ошибка при отправке сообщения";
                        AppLogger.logError("SENDMSG", "RM_NJOB_DONE error code = " + String.valueOf(job.errorCode));
                        return false;
                    }
                } finally {
                    schedule(100);
                    if (sendFinished && payload.text != null) {
                        EventBus.post(105, operationId, 0, payload);
                    }
                }
                return super.handleMessage(msg);
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    protected boolean processFromDb() {
        return super.processFromDb();
    }

    @Override
    protected void flushPending() {
        super.flushPending();
        // Runs once per instance, and only when the instance is online; later calls only flush.
        if (validationDone || !isInstanceReady()) return;
        if (instance!=null) {
            validationDone = true;
            instance.validationDone = true;
        }
        syncAll();
        sendReadStatuses(maxIncrementId);
        syncSerStatuses();
        syncPushUsers();
        EventBus.clearRunnablesAndPost(56, true);
    }

    /**
     * Asks the server, in one job group, for every stored push message not yet marked missing.
     * Children that fail get bit 4 set, so they are skipped on later calls.
     */
    public void requestAllValidPushMsgs() {
        String sql;
        Cursor cursor = null;
        NetJob.JobGroup group = null;
        AppLogger.logInfo(tag, "requestAllValidPushMsgs");
        //загрузка с сервера с пушей
        try {
            sql = SqlQueries.MsgPush.selectAllOrdered();
            cursor = DbHelper.queryRaw(sql);
            if (cursor != null && cursor.getCount()>0 && cursor.moveToFirst()) {
                do {
                    int serId = cursor.getInt(0);
                    int numId = cursor.getInt(1);
                    int userId = cursor.getInt(2);
                    int flag = cursor.getInt(4);
                    // Bit 4 means an earlier request found no such message on the server.
                    if (hasFlag(flag)) continue;


                    if (group == null) {
                        group = new NetJob.JobGroup();
                        group.description = "get unknown push msgs";
                        group.setCloseListener(new Runnable() {
                            @Override
                            public void run() {
                                NetJob.JobGroup currentGroup = NetJob.currentGroup;
                                if (currentGroup == null) return;
                                for (NetJob net : currentGroup.getChildren()) {
                                    if (net.getErrorCode() != 0) {
                                        int failedSerId = net.serId;
                                        int failedNumId = net.numId;
                                        AppLogger.logError("PUSHERROR", String.format("!!! no push msg %d:%d on server !!!",
                                                failedSerId, failedNumId));
                                        int failedFlag = SqlQueries.MsgPush.readFlag(failedSerId, failedNumId);
                                        failedFlag = BitFlags.setBit(failedFlag, 4, true);
                                        SqlQueries.MsgPush.updateFlag(failedSerId, failedNumId, failedFlag);
                                    }
                                }
                            }
                        });
                    }
                    NetJob request = new ProtocolMessage((byte) 27, 4);
                    request.serId = serId;
                    request.numId = numId;
                    PacketBuffer packetBuffer = request.getBuffer();
                    request.setCallback(this);
                    packetBuffer.writeInts(4, serId, numId);
                    AppLogger.logInfo(tag, String.format("requestAllValidPushMsgs: need msg %d:%d user=%d", serId, numId, userId));
                    group.addChild(request);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // Nothing is queued when no push row needs fetching.
        if (group != null) NClient.getInstance().addJob(group);
    }

    /**
     * At status 4 the push token is refreshed and stored jobs are resent as "resend_messages",
     * which handleMessage() recognises.
     */
    @Override
    protected void onStatusChanged() {
        super.onStatusChanged();
        if (getStatus() == 4) {
            PushTokenHelper.updateToken(null, "msgSubscr.doStatusChanged", false, true);
            JobSender.resendStored(msgType, instance, "resend_messages");
        }
    }


}
