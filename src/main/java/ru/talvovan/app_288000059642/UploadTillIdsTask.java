/*
 * Background job that reads a chat's messages from the database up to a target topic:message pair,
 * merges them with the fragment's lists and hands the result to the UI thread. run copies the
 * fragment's lists and counters into fields and scans the cursor into loadedList.
 * sortAndMarkMessages then calls mergeLists and recomputes grouping flags, unread counts and the
 * target's index. The lists are appended to without clearing, so each instance serves one run. A
 * LoadResult is posted only when rows were loaded and the target was found in the merged list.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair.PairSet;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils;

/**
 * Loads rows for the chat from the database until the row matching argId:argNum and one row after
 * it, merges them with the previous list, and posts a LoadResult to the activity. If there is no
 * result, it calls owner.finishLoading(2) instead.
 */
class UploadTillIdsTask implements Runnable {

    final ChatFragment owner;
    final ChatFragment source;
    private int accountId;
    private int chatType;
    private String logTag;
    /**
     * Number of cursor rows turned into items during this run; zero means no result is built.
     */
    private int loadedCount;
    ChatFragment chat;
    final int argChatType;
    final int argId;
    final int argNum;
    /**
     * Starts as a copy of the fragment's messages, used only to build the id sets, and is rebuilt
     * by mergeLists; prevList holds serverMessages and loadedList holds dbMessages plus the rows
     * read here.
     */
    private ArrayList<MessageItem> mergedList;
    private ArrayList<MessageItem> prevList;
    private ArrayList<MessageItem> loadedList;
    /**
     * Index of the target pair in the sorted merged list, or -1 until sortAndMarkMessages finds
     * it.
     */
    private int targetIndex;
    private int targetId;
    private int targetNum;
    /**
     * Highest column-2 value and highest push id seen, seeded from the fragment's maxNumber and
     * maxReadId so they never go below those.
     */
    private int lastMsgId;
    private int lastPushId;
    private int unreadCount;
    private int unreadTotal;
    /**
     * Page values and topic/message pairs of the displayed messages, used during the scan to spot
     * rows already shown.
     */
    private HashSet<Integer> idSet;
    private PairSet positionSet;
    /**
     * Seeded from the fragment's needsRefresh, then reset by mergeLists and set again only when an
     * overlap drops a duplicate pair.
     */
    private boolean duplicatesFound;

    UploadTillIdsTask(ChatFragment owner, int id, int num, ChatFragment s, int chatType) {
        this.owner = owner;
        this.argId = id;
        this.argNum = num;
        this.source = s;
        this.argChatType = chatType;
        this.unreadCount = 0;
        this.unreadTotal = 0;
        prevList = new ArrayList<>();
        loadedList = new ArrayList<>();
        mergedList = new ArrayList<>();
        logTag = "";
    }

    /**
     * Reuses the existing sets when present; with a null or empty list it returns before touching
     * them, so the sets keep their previous state, null on the first call.
     */
    private void fillIdSets(){
        if(mergedList==null) return;
        int mergedCount = mergedList.size();
        if(mergedCount==0) return;
        if(idSet==null) idSet = new HashSet<>();
        else idSet.clear();
        if(positionSet==null) positionSet = new PairSet();
        else positionSet.clear();
        for(int i=0;i<mergedCount;i++){
            MessageItem mi = mergedList.get(i);
            if(mi!=null){
                idSet.add(mi.page);
                positionSet.addPair(mi.topicId, mi.messageId);
            }
        }
    }

    /**
     * methods merge loaded and current list
     * @param msgs current list
     * @param upMsgs loaded list
     */
    private void mergeLists(ArrayList<MessageItem> msgs, ArrayList<MessageItem> upMsgs) {
        this.mergedList.clear();
        this.duplicatesFound = false;
        boolean sortFlag = false;
        // textId of the first non-readable loaded item after sorting, or -1 when every item is
        // readable or the list is empty.
        int upMinId = -1;
        if (upMsgs != null) {
            Collections.sort(upMsgs, new ChatFragment.MessageComparator());
            if (upMsgs.size() > 0) {
                for (int i = 0; i < upMsgs.size(); i++) {
                    MessageItem mi = upMsgs.get(i);
                    if (mi != null && !mi.readable) {
                        upMinId = mi.textId;
                        break;
                    }
                }
            }
        }
        // textId of the last current item after sorting, or -1 for an empty or null list.
        int msgMaxId = -1;
        if (msgs != null) {
            Collections.sort(msgs, new ChatFragment.MessageComparator());
            if (msgs.size() > 0)
                msgMaxId = msgs.get(msgs.size() - 1).textId;
        }
        if (upMinId > 0 && msgMaxId > 0) {
            // Overlap case: all loaded items are kept, and only current items with textId <=
            // upMinId are placed in front; pairs already among the loaded items are skipped and
            // set duplicatesFound. E.g. current 10, 20, 30 with upMinId 25 keep 10 and 20 and
            // leave out 30; the result is re-sorted.
            if (msgMaxId >= upMinId) {
                sortFlag = true;
                IntPair.PairSet upContained = new IntPair.PairSet();
                for (int i = 0; i < upMsgs.size(); i++) {
                    MessageItem mi = upMsgs.get(i);
                    mergedList.add(mi);
                    upContained.addPair(mi.topicId, mi.messageId);
                }
                // Walking backwards while inserting at index 0 keeps the current items in their
                // sorted order.
                for (int i = msgs.size()-1; i >=0 ; i--) {
                    MessageItem mi = msgs.get(i);
                    if(mi.textId<=upMinId){
                        if (upContained.containsPair(mi.topicId, mi.messageId)) {
                            duplicatesFound = true;
                        } else {
                            mergedList.add(0, mi);
                        }
                    }
                }
            } else {
                // No overlap: current items first, then loaded ones, without a re-sort.
                mergedList.addAll(msgs);
                mergedList.addAll(upMsgs);
            }
        } else {
            // When either id is not positive, the lists are concatenated as they are.
            if (msgs != null) mergedList.addAll(msgs);
            if (upMsgs != null) mergedList.addAll(upMsgs);
        }
        if (sortFlag) Collections.sort(mergedList, new ChatFragment.MessageComparator());
    }

    /**
     * Counters restart at 0, so whenever this runs the counts seeded from the fragment are
     * replaced by a fresh count over the merged list.
     */
    private void sortAndMarkMessages() {
        unreadCount = unreadTotal = 0;
        mergeLists(prevList, loadedList);
        int cnt = (mergedList != null) ? mergedList.size() : 0;
        if (cnt == 0) return;
        int dayId = -1;
        boolean lastSent;
        lastSent = false;
        int lastMsgTime = -1;
        for (int i = 0; i < cnt; i++) {
            MessageItem mi = mergedList.get(i);
            boolean isFirstOfDay;
            boolean isMSGChain = false;
            // A new group starts at the first item, on a switch between outgoing and incoming, or
            // after a gap of at least 3600 in textId; e.g. 1000 then 4600 in the same direction
            // starts a group, 4599 would not.
            if (lastMsgTime!=-1) {
                if (mi.outgoing != lastSent)
                    isMSGChain = true;
                if (!isMSGChain)
                    isMSGChain = (mi.textId - lastMsgTime) >= 3600;
                isFirstOfDay = !MessagesHistoryFragment.isSameDay(mi.textId, lastMsgTime);
            } else isFirstOfDay = isMSGChain = true;
            // Items with a hidden icon never count; every other item counts toward both totals
            // when it is in unread state or readable now.
            if (!mi.isHiddenIcon()) {
                if (mi.isUnreadState()) {
                    unreadCount++;
                    unreadTotal++;
                } else if (mi.isReadableNow()) {
                    unreadCount++;
                    unreadTotal++;
                }
            }
            // If the pair occurs more than once, the last index wins.
            if (mi.topicId == argId && mi.messageId == argNum) {
                targetIndex = i;
                dayId = mi.textId;
            }
            lastMsgTime = mi.textId;
            lastSent = mi.outgoing;
            // flagged marks the first item of a day as judged by isSameDay; hidden carries the
            // group-start result.
            mi.flagged = isFirstOfDay;
            mi.hidden = isMSGChain;
        }
    }

    @Override
    public void run(){
        String uplQuery = null;
        // Snapshot of the fragment's state: dbMessages go to loadedList, messages to mergedList,
        // serverMessages to prevList, plus the counters and max ids.
        chat = source;
        chatType = this.argChatType;
        targetId = argId;
        targetNum = argNum;
        targetIndex=-1;
        if(chat.dbMessages!=null) loadedList.addAll(chat.dbMessages);
        if(chat.messages!=null) mergedList.addAll(chat.messages);
        if(chat.serverMessages!=null) prevList.addAll(chat.serverMessages);
        unreadCount = source.unreadCount;
        unreadTotal = source.unreadBadgeCount;
        accountId = source.userId;
        lastMsgId = source.maxNumber;
        lastPushId = source.maxReadId;
        duplicatesFound = source.needsRefresh;
        logTag = source.getTagString();
        // The key is removed in the innermost finally, so it is released even when loading throws.
        JobWorker.addWaitingKey(logTag);
        try {
            loadedCount = 0;
            // A negative id or num loads nothing, which leaves loadedCount at 0 and ends in
            // owner.finishLoading(2).
            if (targetId >= 0 && targetNum >= 0) {
                uplQuery = SqlQueries.Msgs.selectByUserPaged(accountId, chatType, -1);
                // Built before the scan, while mergedList still holds the fragment's displayed
                // messages.
                fillIdSets();
                Cursor c = null;
                try {
                    AppLogger.logWarning("OUMF_UMTI", String.format("searching %d:%d , query=%s", argId, argNum, uplQuery));
                    c = DbHelper.queryRaw(uplQuery);
                    boolean targetFound = false;
                    String msgBody;
                    if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                        do {
                            int topicId = c.getInt(0);
                            int messageId = c.getInt(1);
                            int d = c.getInt(2);
                            boolean incoming = c.getInt(4) == 2;
                            int bbBits = c.getInt(5);
                            String payload = c.getString(6);
                            int messageType = c.getInt(7);
                            // For the account equal to NClient.getRvsId, any non-negative message
                            // type becomes 2.
                            if (accountId == NClient.getRvsId() && messageType >= 0)
                                messageType = 2;
                            c.getInt(8);
                            int pushId = c.getInt(9);
                            AppLogger.logWarning("OUMF_UMTI", "loaded msg = " + String.format("%d:%d > %s", topicId, messageId, StringUtils.typeName(bbBits)));
                            if (d > lastMsgId) lastMsgId = d;
                            if (pushId > lastPushId) lastPushId = pushId;
                            JsonUtils.MessageData fs = new JsonUtils.MessageData();
                            // The parsed payload supplies the item's body text, topic and initial
                            // message date.
                            fs.parse(accountId, 2, payload);
                            msgBody = fs.getMessage();
                            // A row already in the fragment's lists goes through replaceMessage
                            // before the fresh item is added.
                            if (ChatFragment.isLoaded(idSet, positionSet, d, topicId, messageId)) {
                                ChatFragment.InsertResult rmRes = ChatFragment.replaceMessage(mergedList, loadedList, d, topicId, messageId, true);
                                if (rmRes.changed && rmRes.removed) {
                                    String rStr = String.format("%s > del push %d:%d", toString(), topicId, messageId);
                                    AppLogger.logInfo("OUMF", rStr);
                                }
                            }
                            MessageItem mi = new MessageItem(topicId, messageId, d, accountId, incoming, false, false, bbBits, msgBody, messageType, false);
                            mi.topic = fs.createTopic();
                            mi.initialMsgDate = fs.getInitialMsgDate();
                            // Inserting at the front leaves loadedList in reverse cursor order
                            // until mergeLists sorts it.
                            loadedList.add(0, mi);
                            if (!mi.isHiddenIcon() && !mi.isUnreadState())
                                mi.isReadableNow();
                            loadedCount++;
                            // the row following the target is loaded as well
                            if (targetFound) break;
                            // targetFound is set after the current row is counted, so the check
                            // above breaks one row later: for rows A, T, B, C with target T, A, T
                            // and B are loaded and C is not; if T never appears, every row is
                            // loaded.
                            targetFound = topicId == targetId && messageId == targetNum;
                        } while (c.moveToNext());
                    }
                    // A null cursor is logged as count -1.
                    AppLogger.logWarning("OUMF", String.format("%s -> count=%d", toString(), c != null ? c.getCount() : -1));
                } finally {
                    if(c!=null){
                        c.close();
                    }
                }
                AppLogger.logInfo("OUMF", String.format("%s doInBg>after_load_from_db", toString()));
                // Runs only on this branch, so with a negative id targetIndex stays -1.
                sortAndMarkMessages();
                AppLogger.logInfo("OUMF", String.format("%s doInBg>after_sort", toString()));
            } else {
                AppLogger.logWarning("OUMF_UMTI", String.format("uploadMessagesTillIdsAsyncTask doInBg wrong id - %d:%d!", targetId, targetNum));
            }
        } finally {
            ChatFragment.LoadResult rs = null;
            try {
                AppLogger.logInfo("OUMF", String.format("%s end<", toString()));
                // Rows loaded but no target in the merged list also leave rs null, which ends in
                // finishLoading(2).
                if (loadedCount > 0) {
                    if (targetIndex >= 0) {
                        rs = new ChatFragment.LoadResult();
                        // The result gets fresh lists copied from the working lists.
                        rs.serverMessages = new ArrayList<>();
                        rs.serverMessages.addAll(this.prevList);
                        rs.dbMessages = new ArrayList<>();
                        rs.dbMessages.addAll(this.loadedList);
                        rs.messages = new ArrayList<>();
                        rs.messages.addAll(this.mergedList);
                        rs.needsRefresh = duplicatesFound;
                        rs.maxNumber = lastMsgId;
                        rs.maxReadId = lastPushId;
                        rs.unreadCount = unreadCount;
                        rs.unreadBadgeCount = unreadTotal;
                        rs.target = new IntPair(targetId, targetNum);
                    }
                } else {
                     AppLogger.logWarning("OUMF", "!!!uploadMessagesTillIdsAsyncTask noupload!!!");
                }
            } finally {
                // Posted only while the activity is alive; every other case, including an
                // exception above, falls back to owner.finishLoading(2).
                if(rs!=null&&chat!=null&&BaseActivity.isAlive(chat.getMainActivity())) {
                    Message msg = new Message();
                    // EventBus.fillMessage packs 169, the account id, 2 and rs into msg, which
                    // HandlerRunnable delivers through postToActivity.
                    EventBus.fillMessage(msg, 169, accountId, 2, rs);
                    BaseActivity.postToActivity(chat.getMainActivity(), new HandlerRunnable(this, msg));
                } else owner.finishLoading(2);
                JobWorker.removeWaitingKey(logTag);
            }
        }
    }


}
