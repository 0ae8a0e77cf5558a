/*
 * Loads one chat's message history for a fragment as a Runnable. run copies what it needs from its
 * ChatFragment, reads recent rows from the database into dbMessages and adds push messages.
 * sortMessages then merges the lists through mergeMessages and works out the display flags and the
 * indices of the saved position, the pending target and the first unread message. finishTask,
 * reached from run's finally, packs counters, indices and copies of the lists into a LoadResult
 * and posts it to the activity, or tells the outer fragment that loading ended. The fragment's tag
 * string is held as a JobWorker waiting key in between.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils;

class LoadMessagesTask implements Runnable {
    /**
     * outer only receives finishLoading(3) when no result can be delivered; chat is the fragment
     * whose state run reads.
     */
    final ChatFragment outer;
    /**
     * Set from chat at the start of run; while it is null, finishTask falls back to outer.
     */
    ChatFragment host;
    private String cacheKey;
    private ArrayList<MessageItem> tempRows;
    private ArrayList<MessageItem> cachedMessages;
    private boolean hasDuplicates;
    private ArrayList<MessageItem> mergedMessages;
    private ArrayList<MessageItem> dbMessages;
    /**
     * Saved reading position: topicId and messageId name one message, and a positive extra marks
     * that message as highlighted once it is found.
     */
    private ChatFragment.ChatKey lastPosition;
    private int userId;
    private int incomingCount;
    private int incomingTotal;
    /**
     * Each of these indices points into mergedMessages and stays -1 when nothing matched, which is
     * what the LoadResult carries on.
     */
    private int firstUnreadIdx;
    /**
     * Set only when the fragment has an anchor, and cleared in finishTask once the pending target
     * was found in the merged list.
     */
    private SessionManager.IntPair anchorPos;
    private int lastPosIdx;
    /**
     * maxSeqNo and maxMsgId start from the database maxima for the user and only grow while rows
     * are read.
     */
    private int maxSeqNo;
    private int pendingIdx;
    private long startTime;
    private int rowCount;
    private int maxMsgId;
    /**
     * Pending jump target: x is matched against a message's topicId and y against its messageId.
     */
    private SessionManager.IntPair targetPos;
    final ChatFragment chat;
    final Runnable callback;

    LoadMessagesTask(ChatFragment outer, Runnable callback, ChatFragment chat) {
        this.outer = outer;
        this.callback = callback;
        this.chat = chat;
        this.incomingCount = 0;
        this.incomingTotal = 0;
        this.firstUnreadIdx = -1;
        this.lastPosIdx = -1;
        this.pendingIdx = -1;
        this.cachedMessages = new ArrayList<>();
        this.dbMessages = new ArrayList<>();
        this.mergedMessages = new ArrayList<>();
        this.tempRows = new ArrayList<>();
        this.startTime = 0;
        this.cacheKey = "";
        this.targetPos = null;
        this.anchorPos = null;
    }

    /**
     * Decides whether the saved position is still worth keeping. The walk starts at the last row
     * of the user's 100 recent rows and moves backwards. It gives false at the first row whose
     * number is above the position's, and true at the first row that is below it or is the
     * position itself. With a position number of 7, rows ending 6, 7(position) give true; rows
     * ending 7, 8 give false at 8.
     */
    private boolean checkLastPosition() {
        AppLogger.logInfo("OUMF", String.format("%s lastposcheck>", toString()));
        Cursor cur = null;
        try {
            if (!hasValidPosition()) {
                return false;
            }

            int maxTopicId = lastPosition.topicId;
            int maxMsgIdx = lastPosition.messageId;

            // Выбираем серийный номер интересующей позиции
            int maxSerNum = SqlQueries.Msgs.selectDateBySerNum(maxTopicId, maxMsgIdx);

            // A value of zero or less drops the position without querying the recent rows.
            if (maxSerNum <= 0) {
                return false;
            }

            boolean keepPosition = false;

            // Выбираем последние сообщения от данного юзера
            cur = DbHelper.queryRaw(SqlQueries.Msgs.selectRecentPaged(userId, 100));

            // Если хоть что-то вернулось...
            if (cur != null && cur.getCount() > 0) {
                // ...проверяем записи с конца на предмет интересующей позиции
                if (cur.moveToLast()) {
                    do {
                        int topicId = cur.getInt(0);
                        int index = cur.getInt(1);
                        int serNum = cur.getInt(2);
                        if (serNum > maxSerNum) {
                            break;
                        }
                        // A row with the same number but other ids leaves keepPosition false and
                        // the walk goes on; using up all rows also returns false.
                        keepPosition = ((serNum < maxSerNum) || ((topicId == maxTopicId) && (index == maxMsgIdx)));
                    } while (!keepPosition && cur.moveToPrevious());
                }
            }
            return keepPosition;
        } finally {
            if (cur != null) {
                cur.close();
            }
            AppLogger.logInfo("OUMF", String.format("%s lastposcheck<", toString()));
        }
    }

    /**
     * Runs in run's finally, so a result or a finish signal still goes out after a failed load.
     */
    private void finishTask() {
        ChatFragment.LoadResult res = null;
        try {
            long delta = System.currentTimeMillis() - startTime;
            // The elapsed time is logged in whole seconds, since delta / 1000 truncates.
            AppLogger.logInfo("OUMF", String.format("%s end< time=%s", toString(), String.valueOf(delta / 1000)));
            res = new ChatFragment.LoadResult();
            res.maxNumber = maxMsgId;
            res.maxReadId = maxSeqNo;
            res.unreadCount = incomingCount;
            res.unreadBadgeCount = incomingTotal;
            // A found target takes over from the anchor, so the result then carries a null
            // anchorPos.
            if ((pendingIdx >= 0) && (pendingIdx >= 0)) {
                anchorPos = null;
            }
            res.targetIndex = pendingIdx;
            res.chatIndex = lastPosIdx;
            res.unreadIndex = firstUnreadIdx;
            // The lists are copied into new ArrayLists, so clearing the task's own lists
            // afterwards does not change what the result holds.
            res.serverMessages = new ArrayList<>();
            res.serverMessages.addAll(cachedMessages);
            res.dbMessages = new ArrayList<>();
            res.dbMessages.addAll(dbMessages);
            res.messages = new ArrayList<>();
            res.messages.addAll(mergedMessages);
            res.needsRefresh = hasDuplicates;
            res.chatKey = lastPosition;
            res.callback = callback;
            res.anchorPos = anchorPos;
            SessionManager.logEvent("UPLOADTEST", "loadUserMessagesFromDBTask totalmsgs now = " + mergedMessages.size());
        } finally {
            Message msg;
            // res is still null here only when building it threw.
            if ((res == null) || (host == null) || !BaseActivity.isUsable(host.getMainActivity())) {
                outer.finishLoading(3);
            } else {
                msg = new Message();
                EventBus.fillMessage(msg, 169, userId, 3, res);
                BaseActivity.runOnActivity(host.getMainActivity(), new LoadResultDispatch(this, msg));
            }
            // Sits in finally, so the waiting key is removed on both delivery paths.
            JobWorker.removeWaitingKey(cacheKey);
        }
    }

    private boolean hasValidPosition() {
        return (lastPosition != null) && (lastPosition.topicId >= 0) && (lastPosition.messageId >= 0);
    }

    private boolean hasPendingPosition() {
        return (targetPos != null) && (targetPos.x >= 0) && (targetPos.y >= 0);
    }

    private boolean matchesPosition(int topicId, int msgId) {
        if (lastPosition == null) {
            return false;
        }

        return (lastPosition.topicId == topicId) && (lastPosition.messageId == msgId);
    }

    /**
     * Rebuilds mergedMessages from both sorted lists. minDbTextId is the textId of the first
     * non-readable db message, and maxCachedTextId is the textId of the last cached one. When the
     * cache reaches into that range, every db message is kept. Cached messages newer than
     * minDbTextId are dropped, and cached ones that share a topicId/messageId with a db message
     * set hasDuplicates.
     */
    private void mergeMessages(ArrayList<MessageItem> cached, ArrayList<MessageItem> db) {
        mergedMessages.clear();
        hasDuplicates = false;
        int maxCachedTextId = -1;
        boolean needSort = false;
        int minDbTextId = -1;
        if (db != null) {
            Collections.sort(db, new ChatFragment.MessageComparator());
            if (db.size() > 0) {
                for (int i = 0; i < db.size(); i++) {
                    MessageItem msg = db.get(i);
                    if ((msg != null) && (!msg.readable)) {
                        minDbTextId = msg.textId;
                        break;
                    }
                }
            }
        }
        if (cached != null) {
            Collections.sort(cached, new ChatFragment.MessageComparator());
            if (cached.size() > 0) {
                maxCachedTextId = cached.get(cached.size() - 1).textId;
            }
        }
        // Both must be positive; an empty list or a db list with no non-readable message leaves -1
        // and falls through to plain concatenation.
        boolean hasOverlap = (minDbTextId > 0) && (maxCachedTextId > 0);
        if (hasOverlap) {
            if (maxCachedTextId >= minDbTextId) {
                // Кеш захватил диапазон из БД
                needSort = true;
                SessionManager.IntPair.PairSet dbKeys = new SessionManager.IntPair.PairSet();
                for (int i = 0; i < db.size(); i++) {
                    MessageItem msg = db.get(i);
                    mergedMessages.add(msg);
                    dbKeys.addPair(msg.topicId, msg.messageId);
                }
                // Добавляем сообщения из кэша, которые не пересекаются с БД
                for (int i = cached.size() - 1; i >= 0; i--) {
                    MessageItem msg = cached.get(i);
                    if (msg.textId > minDbTextId) {
                        continue;
                    }
                    if (!dbKeys.containsPair(msg.topicId, msg.messageId)) {
                        mergedMessages.add(0, msg);
                    } else {
                        hasDuplicates = true;
                    }
                }
            } else {
                // Кеш не захватил диапазон из БД
                mergedMessages.addAll(cached);
                mergedMessages.addAll(db);
            }
        } else {
            if (cached != null) {
                mergedMessages.addAll(cached);
            }
            if (db != null) {
                mergedMessages.addAll(db);
            }
        }
        if (needSort) {
            Collections.sort(mergedMessages, new ChatFragment.MessageComparator());
        }
    }

    /**
     * After merging, each message gets its flags and the three indices are recomputed from
     * scratch, so a previous run's values never remain.
     */
    private void sortMessages() {
        // Сливаем найденные сообщения из двух списков в один
        mergeMessages(cachedMessages, dbMessages);
        firstUnreadIdx = -1;
        lastPosIdx = -1;
        pendingIdx = -1;
        if ((mergedMessages == null) || (mergedMessages.size() == 0)) {
            return;
        }

        int maxTopicId = lastPosition.topicId;
        int maxMsgIdx = lastPosition.messageId;
        int maxLastTextId = lastPosition.extra;
        boolean foundMaxMsg = false;
        int lastDate = -1;
        boolean lastTarget = false;
        for (int i = 0; i < mergedMessages.size(); i++) {
            MessageItem msg = mergedMessages.get(i);

            // The first message always gets both flagged and hidden set to true.
            boolean flagDate = true;
            boolean hiddenDate = true;
            if (lastDate != -1) {
                // hidden is true when the direction changes, or for the same direction when
                // textIds differ by 3600 or more: previous 1000 and current 4700 give 3700, so
                // hidden. flagged is true when isSameDay reports a new day.
                hiddenDate = lastTarget != msg.outgoing;
                if (!hiddenDate) hiddenDate = msg.textId - lastDate >= 60 * 60;
                flagDate = !MessagesHistoryFragment.isSameDay(msg.textId, lastDate);
            }
            lastDate = msg.textId;
            lastTarget = msg.outgoing;
            msg.flagged = flagDate;
            msg.hidden = hiddenDate;
            // No break follows a match, so if the target appears twice, the later index wins.
            if (hasPendingPosition()) {
                if ((msg.topicId == targetPos.x) && (msg.messageId == targetPos.y)) {
                    pendingIdx = i;
                }
            }
            // The position is searched only when both ids are positive; foundMaxMsg is recomputed
            // on every row, so it is true just for the matching row.
            if ((maxTopicId > 0) && (maxMsgIdx > 0)) {
                foundMaxMsg = (msg.topicId == maxTopicId) && (msg.messageId == maxMsgIdx);
                if (foundMaxMsg) {
                    msg.highlighted = maxLastTextId > 0;
                    lastPosIdx = i;
                }
            }
            // Запоминаем место первого непрочитанного
            if (!foundMaxMsg && firstUnreadIdx < 0) {
                if (msg.isReadable()) {
                    if (msg.isReadableNow()) {
                        firstUnreadIdx = i;
                    }
                } else if (msg.isUnreadState()) {
                    firstUnreadIdx = i;
                }
            }
        }
    }

    @Override
    public void run() {
        // Fragment state is copied into fields before any database work, so the rest of the load
        // works on this snapshot.
        ChatFragment host = this.chat;
        this.host = host;
        this.maxMsgId = host.maxNumber;
        this.maxSeqNo = this.chat.maxReadId;
        this.userId = this.chat.userId;
        this.lastPosition = this.chat.getChatKey();
        this.cacheKey = this.chat.getTagString();
        this.targetPos = this.chat.pendingTarget;
        // anchorPos refers to the same pendingTarget object as targetPos.
        if (this.chat.hasAnchor) {
            this.anchorPos = this.chat.pendingTarget;
        }
        // The key is registered before the try, and finishTask in the finally removes it.
        JobWorker.addWaitingKey(this.cacheKey);
        try {
            this.incomingCount = 0;
            this.incomingTotal = 0;
            this.mergedMessages.clear();
            this.dbMessages.clear();
            this.tempRows.clear();
            this.rowCount = 0;
            // The database maxima replace the values copied from the fragment just above.
            this.maxMsgId = SqlQueries.Msgs.maxIncrementForUser(this.userId);
            this.maxSeqNo = SqlQueries.Msgs.maxOperationForUser(this.userId);
            boolean hasLastPosition = hasValidPosition();
            if (hasLastPosition) {
                // A saved position counts only if checkLastPosition agrees, and a target only if
                // its message exists in the database.
                hasLastPosition = checkLastPosition();
            }
            boolean hasTarget = hasPendingPosition();
            if (hasTarget) {
                hasTarget = SqlQueries.Msgs.existsMsg(targetPos.x, targetPos.y);
            }
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(SqlQueries.Msgs.selectPagedNoUser(this.userId, -1));
                if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                    int addedCount = 0;
                    boolean foundLastMsg = false;
                    boolean foundTarget = false;
                    boolean extraRowAfterTarget = false;
                    boolean extraRowAfterLastMsg = false;
                    do {
                        this.rowCount++;
                        int topicId = cursor.getInt(0);
                        int messageId = cursor.getInt(1);
                        int flags = cursor.getInt(2);
                        boolean outgoing = cursor.getInt(4) == 2;
                        int textId = cursor.getInt(5);
                        String data = cursor.getString(6);
                        int state = cursor.getInt(7);
                        // For the user id returned by NClient.getRvsId, every non-negative state
                        // becomes 2, so none of that chat's incoming rows are counted as unread
                        // below.
                        if ((userId == NClient.getRvsId()) && (state >= 0)) {
                            state = 2;
                        }
                        cursor.getInt(8);
                        int increment = cursor.getInt(9);
                        // maxMsgId is raised from column 2, the same column read as flags, and
                        // maxSeqNo is raised from column 9.
                        int incr = cursor.getInt(2);
                        if (incr > this.maxMsgId) {
                            this.maxMsgId = incr;
                        }
                        if (increment > this.maxSeqNo) {
                            this.maxSeqNo = increment;
                        }
                        // Both counters grow together, once for each incoming row whose state is
                        // not 2.
                        if (!outgoing && (state != 2)) {
                            this.incomingCount++;
                            this.incomingTotal++;
                        }
                        JsonUtils.MessageData md = new JsonUtils.MessageData();
                        md.parse(this.userId, 2, data);
                        String message = md.getMessage();
                        MessageItem msg = new MessageItem(topicId, messageId, flags, this.userId, outgoing, false, false, textId, message, state, false);
                        msg.topic = md.createTopic();
                        msg.initialMsgDate = md.getInitialMsgDate();
                        // Inserting at index 0 leaves dbMessages in reverse cursor order;
                        // mergeMessages sorts it again anyway.
                        this.dbMessages.add(0, msg);
                        addedCount++;
                        if (hasLastPosition && !foundLastMsg) {
                            foundLastMsg = matchesPosition(topicId, messageId);
                        }
                        if (hasTarget && !foundTarget) {
                            foundTarget = (targetPos.x == topicId) && (targetPos.y == messageId);
                        }
                        // From row 40 on, a false keepReading ends the loop.
                        // Without a position or target it reads exactly 40 rows. With either one
                        // it reads until the wanted row has passed, then one more row. If found at
                        // row 10, it stops after row 41. The target is ignored when a position
                        // exists.
                        if (addedCount >= 40) {
                            boolean keepReading;
                            if (hasLastPosition) {
                                keepReading = true;
                                if (foundLastMsg) {
                                    if (!extraRowAfterLastMsg) {
                                        extraRowAfterLastMsg = true;
                                    } else {
                                        keepReading = false;
                                    }
                                }
                            } else if (!hasTarget) {
                                keepReading = false;
                            } else if (!foundTarget) {
                                keepReading = true;
                            } else {
                                if (!extraRowAfterTarget) {
                                    keepReading = true;
                                    extraRowAfterTarget = true;
                                } else {
                                    keepReading = false;
                                }
                            }
                            if (!keepReading) {
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            AppLogger.logInfo("OUMF", String.format("%s doInBg>loaded_from_db", this.toString()));
            // The number of push messages it returns is added to rowCount.
            int pushCount = ChatFragment.loadPushMessages(this.userId, this.dbMessages, this.mergedMessages);
            AppLogger.logInfo("OUMF", String.format("%s doInBg>loaded_from_push", this.toString()));
            this.rowCount += pushCount;
            sortMessages();
            AppLogger.logInfo("OUMF", String.format("%s doInBg>after_sort", this.toString()));
        } finally {
            finishTask();
        }
    }
}
