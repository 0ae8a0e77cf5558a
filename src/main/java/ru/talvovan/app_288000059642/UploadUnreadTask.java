/*
 * Work is split between run and three helpers. run snapshots the chat's lists and counters into
 * task fields, reads database rows and builds MessageItems. The helpers prepareLookup, mergeLists
 * and computeFlags then work on those fields in that order. prepareLookup indexes the chat's
 * current list before the read loop so rows already shown can be replaced. mergeLists combines the
 * server and database lists, and computeFlags marks each merged item. Results go back as copied
 * lists in a LoadResult, but the MessageItem objects are shared and get their flags set in place.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import ru.talvovan.app_288000059642.ChatFragment.InsertResult;
import ru.talvovan.app_288000059642.ChatFragment.LoadResult;
import ru.talvovan.app_288000059642.ChatFragment.MessageComparator;
import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries.Msgs;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair.PairSet;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils.MessageData;

/**
 * Background job that reads this user's messages from the database, starting at fromDate and
 * moving toward older ones. It merges them into copies of the chat's lists, marks day and group
 * boundaries, and delivers a LoadResult. When nothing was loaded, it calls outer.finishLoading(1)
 * instead.
 */
class UploadUnreadTask implements Runnable {
    /**
     * Used only for finishLoading(1), on each path that does not post a result.
     */
    final ChatFragment outer;
    /**
     * These constructor arguments are copied into chat, fromDate and minDate at the start of run.
     */
    final ChatFragment chatArg;
    final int fromDateArg;
    final int minDateArg;
    /**
     * Set in run; the delivery step in the outer finally checks it for null.
     */
    ChatFragment chat;
    private int userId;
    /**
     * Seeded from chat.needsRefresh, but mergeLists resets it to false. It ends true only when an
     * overlap merge skipped a base item already in the pending list, and it is returned as
     * needsRefresh.
     */
    private boolean hadDuplicates;
    private int fromDate;
    private int minDate;
    /**
     * Highest column-2 value seen, starting from chat.maxNumber; returned as maxNumber.
     */
    private int maxLoadedDate;
    /**
     * Highest column-9 value seen, starting from chat.maxReadId; returned as maxReadId.
     */
    private int maxLoadedIndex;
    /**
     * mergedMessages starts as a copy of chat.messages for the lookup and is then replaced by the
     * merge result. baseMessages holds chat.serverMessages, and pendingMessages holds
     * chat.dbMessages plus the rows read here.
     */
    private ArrayList<MessageItem> mergedMessages;
    private ArrayList<MessageItem> baseMessages;
    private ArrayList<MessageItem> pendingMessages;
    /**
     * Built by prepareLookup, with page values in knownIds and topic/message pairs in peerMap, and
     * passed to ChatFragment.isLoaded.
     */
    private HashSet<Integer> knownIds;
    private PairSet peerMap;
    private int unreadCount;
    private int unreadTotal;
    /**
     * Index in mergedMessages and textId of the first visible unread item, or -1 when there is
     * none; only the first match sets them, and nothing after the constructor resets them.
     */
    private int firstUnreadIndex;
    private int firstUnreadDate;
    /**
     * Counts the rows turned into items during this run; zero means no LoadResult is sent.
     */
    private int loadedCount;
    private String logTag;

    UploadUnreadTask(ChatFragment outer, ChatFragment chat, int fromDate, int minDate) {
        this.outer = outer;
        this.chatArg = chat;
        this.fromDateArg = fromDate;
        this.minDateArg = minDate;

        unreadCount = 0;
        unreadTotal = 0;

        baseMessages = new ArrayList<>();
        pendingMessages = new ArrayList<>();
        mergedMessages = new ArrayList<>();

        firstUnreadIndex = -1;
        firstUnreadDate = -1;

        logTag = "";
    }

    /**
     * Rebuilds the lookup from mergedMessages, which still holds chat.messages at this point. With
     * a null or empty list it returns before creating the sets, so knownIds and peerMap stay null
     * for the isLoaded calls.
     */
    private void prepareLookup() {
        ArrayList<MessageItem> list;
        int count;

        list = this.mergedMessages;
        if (list == null) {
            return;
        }
        count = list.size();
        if (count == 0) {
            return;
        }
        if (this.knownIds == null) {
            this.knownIds = new HashSet<Integer>();
        } else {
            this.knownIds.clear();
        }
        if (this.peerMap == null) {
            this.peerMap = new PairSet();
        } else {
            this.peerMap.clear();
        }
        for (int i = 0; i < count; ++i) {
            MessageItem item = this.mergedMessages.get(i);
            if (item != null) {
                this.knownIds.add(Integer.valueOf(item.page));
                this.peerMap.addPair(item.topicId, item.messageId);
            }
        }
    }

    /**
     * base is the base list and pending the pending list. Both are sorted in place.
     * firstGap is the textId of the first pending item that is not readable. lastLocal is the
     * textId of the newest base item.
     */
    private void mergeLists(ArrayList<MessageItem> base, ArrayList<MessageItem> pending) {
        this.mergedMessages.clear();
        this.hadDuplicates = false;
        int firstGap = -1;
        int lastLocal = -1;
        // The pending list is sorted first so that firstGap comes from the first non-readable item
        // in MessageComparator order.
        if (pending != null) {
            Collections.sort(pending, new MessageComparator());
            if (pending.size() > 0) {
                for (int n = 0; n < pending.size(); ++n) {
                    MessageItem item = pending.get(n);
                    if (item != null && !item.readable) {
                        firstGap = item.textId;
                        break;
                    }
                }
            }
        }
        if (base != null) {
            Collections.sort(base, new MessageComparator());
            if (base.size() > 0) {
                lastLocal = base.get(base.size() - 1).textId;
            }
        }
        // A value of zero or below in either means there is no split point, so the lists are
        // simply joined with base first.
        if (firstGap <= 0 || lastLocal <= 0) {
            if (base != null) {
                this.mergedMessages.addAll(base);
            }
            if (pending != null) {
                this.mergedMessages.addAll(pending);
            }
        } else if (lastLocal >= firstGap) {
            // overlapping ranges: keep the pending list and prepend older local items that are not duplicates
            PairSet skip = new PairSet();
            for (int n = 0; n < pending.size(); ++n) {
                MessageItem item = pending.get(n);
                this.mergedMessages.add(item);
                skip.addPair(item.topicId, item.messageId);
            }
            for (int n = base.size() - 1; n >= 0; --n) {
                MessageItem item = base.get(n);
                // Base items with a textId above firstGap are not carried over; one with an equal
                // textId is kept unless its pair is already pending.
                if (item.textId <= firstGap) {
                    if (skip.containsPair(item.topicId, item.messageId)) {
                        this.hadDuplicates = true;
                    } else {
                        this.mergedMessages.add(0, item);
                    }
                }
            }
            Collections.sort(this.mergedMessages, new MessageComparator());
        } else {
            // Base ends before the first gap here, so the lists are joined without checking for
            // duplicates.
            this.mergedMessages.addAll(base);
            this.mergedMessages.addAll(pending);
        }
    }

    /**
     * Overwrites the counters copied from the chat in run, then merges and walks the merged list
     * in order. flagged receives the new-day marker and hidden the new-group marker. Both counters
     * rise together, each counting items that are not hidden-icon and are unread or readable now.
     */
    private void computeFlags() {
        this.unreadCount = 0;
        this.unreadTotal = 0;

        this.mergeLists(this.baseMessages, this.pendingMessages);
        if (this.mergedMessages != null && this.mergedMessages.size() != 0) {
            int prevTextId = -1;
            boolean prevOutgoing = false;
            for (int n = 0; n < this.mergedMessages.size(); ++n) {
                MessageItem item = this.mergedMessages.get(n);
                boolean newGroup;
                boolean newDay;
                // A prevTextId of -1 marks the first item, which always starts both a day and a
                // group.
                if (prevTextId != -1) {
                    // a new group starts when the direction changes or after a gap of an hour
                    newGroup = item.outgoing != prevOutgoing;
                    if (!newGroup) {
                        // Example: two outgoing items at textId 1000 and 4600 differ by exactly
                        // 3600, so the second starts a group; at 4599 it would not.
                        newGroup = item.textId - prevTextId >= 3600;
                    }
                    newDay = !MessagesHistoryFragment.isSameDay(item.textId, prevTextId);
                } else {
                    newDay = true;
                    newGroup = true;
                }
                if (!item.isHiddenIcon() && (item.isUnreadState() || item.isReadableNow())) {
                    if (this.firstUnreadIndex < 0) {
                        this.firstUnreadIndex = n;
                        this.firstUnreadDate = item.textId;
                    }
                    this.unreadCount++;
                    this.unreadTotal++;
                }
                prevTextId = item.textId;
                prevOutgoing = item.outgoing;

                item.flagged = newDay;

                item.hidden = newGroup;
            }
        }
    }

    @Override
    public void run() {
        // Snapshots the arguments and the chat's lists and counters into task fields; every later
        // step works on these fields, not on the chat.
        this.chat = this.chatArg;
        this.fromDate = this.fromDateArg;
        this.minDate = this.minDateArg;
        String query;
        Cursor cur;
        int n;

        if (chatArg.dbMessages != null) {
            pendingMessages.addAll(chatArg.dbMessages);
        }
        if (chatArg.messages != null) {
            mergedMessages.addAll(chatArg.messages);
        }
        if (chatArg.serverMessages != null) {
            baseMessages.addAll(chatArg.serverMessages);
        }
        unreadCount = chatArg.unreadCount;
        unreadTotal = chatArg.unreadBadgeCount;
        userId = chatArg.userId;

        maxLoadedDate = chatArg.maxNumber;
        maxLoadedIndex = chatArg.maxReadId;

        hadDuplicates = chatArg.needsRefresh;

        logTag = chatArg.getTagString();
        try {
            loadedCount = 0;
            // This early return still runs the finally block. loadedCount is 0 there, so it ends
            // in outer.finishLoading(1).
            if (fromDate < minDate) {
                AppLogger.logWarning("OUMF", "uploadMessagesTillTopUnreadWithinLimitAsyncTask" + " " + "doInBg" + " " + "fromDateBegin < unreadMinDate!");
                return;
            }
            query = Msgs.selectByUserPaged(userId, fromDate, -1);
            // Must run before the loop, while mergedMessages still holds chat.messages, because
            // isLoaded checks each row against this lookup.
            prepareLookup();
            cur = null;
            try {
                cur = DbHelper.queryRaw(query);
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    int topicId, msgId, page, dateRaw, flags, subFlags, index;
                    boolean outgoing;
                    String rawText;
                    n = 0;
                    while (true) {
                        // Columns are read by position, so this loop depends on the column order
                        // of Msgs.selectByUserPaged.
                        topicId = cur.getInt(0);
                        msgId = cur.getInt(1);
                        page = cur.getInt(2);
                        // Column 4 equal to 2 means outgoing; any other value is treated as
                        // incoming.
                        outgoing = cur.getInt(4) == 2;
                        dateRaw = cur.getInt(5);
                        rawText = cur.getString(6);
                        flags = cur.getInt(7);
                        // Example: for the getRvsId user, flags 5 becomes 2 and flags -1 stays -1;
                        // for any other user flags is kept.
                        subFlags = userId == NClient.getRvsId() && flags >= 0 ? 2 : flags;
                        cur.getInt(8);
                        index = cur.getInt(9);
                        int pageValue = cur.getInt(2);
                        if (pageValue > maxLoadedDate) {
                            maxLoadedDate = pageValue;
                        }
                        if (index > maxLoadedIndex) {
                            maxLoadedIndex = index;
                        }
                        MessageData data = new MessageData();
                        data.parse(userId, 2, rawText);
                        String messageText = data.getMessage();

                        // A row already present in the chat's list goes to
                        // ChatFragment.replaceMessage on the copied lists before the new item is
                        // added below; only a change that removed something is logged.
                        if (ChatFragment.isLoaded(knownIds, peerMap, page, topicId, msgId)) {
                            InsertResult r = ChatFragment.replaceMessage(mergedMessages, pendingMessages, page, topicId, msgId, true);
                            if (r.changed && r.removed) {
                                AppLogger.logInfo("OUMF", String.format("%s > del push %d:%d", toString(), topicId, msgId));
                            }
                        }
                        MessageItem item = new MessageItem(topicId, msgId, page, userId, outgoing, false, false, dateRaw, messageText, subFlags, false);
                        item.topic = data.createTopic();
                        item.initialMsgDate = data.getInitialMsgDate();
                        // Inserting at index 0 reverses the cursor order, and mergeLists sorts the
                        // pending list again.
                        pendingMessages.add(0, item);

                        // n counts only visible unread or readable-now items, so other rows do not
                        // use up the limit of 100.
                        if (!item.isHiddenIcon() && (item.isUnreadState() || item.isReadableNow())) {
                            n = n + 1;
                        }
                        loadedCount++;
                        // The limit and minDate are checked after the row is added, so the 100th
                        // counted item and the first row older than minDate are both kept.
                        if (n >= 100 || dateRaw < minDate || !cur.moveToNext()) {
                            break;
                        }
                    }
                }
                // Logs the whole cursor count, which can exceed the rows read when the loop
                // stopped early.
                AppLogger.logWarning("OUMF", String.format("%s -> count=%d", toString(), cur != null ? Integer.valueOf(cur.getCount()) : -1));
            } finally {

                if (cur != null) {
                    cur.close();
                }
            }

            Object[] args = new Object[1];
            args[0] = toString();
            AppLogger.logInfo("OUMF", String.format("%s doInBg>after_load_from_db", args));
            // Reached only when the query step did not throw; this merges, counts and marks the
            // items that go into the result.
            computeFlags();
            AppLogger.logInfo("OUMF", String.format("%s doInBg>after_sort", toString()));

        } finally {
            AppLogger.logInfo("OUMF", String.format("%s doInBg<", toString()));

            // result stays null when nothing was loaded, which sends the task to finishLoading(1)
            // below.
            LoadResult result = null;
            try {

                if (loadedCount > 0) {
                    LoadResult r2 = new LoadResult();
                    // The result gets its own lists, so later changes to this task's lists do not
                    // reach the receiver.
                    r2.serverMessages = new ArrayList<>();
                    r2.serverMessages.addAll(baseMessages);

                    r2.dbMessages = new ArrayList<>();
                    r2.dbMessages.addAll(pendingMessages);

                    r2.messages = new ArrayList<>();
                    r2.messages.addAll(mergedMessages);

                    r2.needsRefresh = hadDuplicates;


                    r2.maxNumber = maxLoadedDate;

                    r2.maxReadId = maxLoadedIndex;

                    r2.unreadCount = unreadCount;
                    r2.unreadBadgeCount = unreadTotal;
                    r2.unreadIndex = firstUnreadIndex;
                    r2.firstUnreadDate = firstUnreadDate;
                    result = r2;
                } else {
                    AppLogger.logInfo("OUMF", "!!!uploadMessagesTillTopUnreadWithinLimitAsyncTask noupload!!!");
                }
            } finally {
                // Posts to the activity only when chat is set and its activity is alive. Every
                // other path reports completion through outer.finishLoading(1).
                if (result != null) {
                    if (chat != null) {
                        BaseActivity ma = chat.getMainActivity();

                        // When the activity is no longer alive, the result is dropped and the load
                        // is reported finished instead.
                        if (BaseActivity.isActivityAlive(ma)) {
                            final LoadResult fResult = result;
                            Message message = new Message();
                            // The message is wrapped in ResultDispatchTask and posted through
                            // BaseActivity.postToActivity, so delivery happens on the activity
                            // side after this job ends.
                            EventBus.fillMessage(message, 169, userId, 1, fResult);
                            Runnable initOnPostExecuteRunnable = new ResultDispatchTask(this, message);
                            BaseActivity.postToActivity(chat.getMainActivity(), initOnPostExecuteRunnable);
                        } else {
                            outer.finishLoading(1);
                        }
                    } else {
                        outer.finishLoading(1);
                    }
                } else {
                    outer.finishLoading(1);
                }

                // Reached after either delivery path, including the early return for fromDate <
                // minDate, so the waiting key for this chat's tag is released.
                JobWorker.removeWaitingKey(logTag);
            }
        }
    }
}
