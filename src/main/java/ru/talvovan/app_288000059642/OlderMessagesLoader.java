package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils;

class OlderMessagesLoader implements Runnable {
    ChatFragment owner;
    final ChatFragment outer;
    private int unreadCount;
    private ArrayList<MessageItem> allMessages;
    private int pendingCount;
    private HashSet<Integer> loadedIds;
    private int accountId;
    private boolean needsRefresh;
    private int maxNumber;
    private int maxReadId;
    private ArrayList<MessageItem> storedMessages;
    private int loadedCount;
    final int type;
    private String lockKey;

    private ArrayList<MessageItem> mergedMessages;
    final ChatFragment ownerFragment;
    private int chatType;
    private SessionManager.IntPair.PairSet loadedPairs;

    OlderMessagesLoader(ChatFragment outer, ChatFragment owner, int type) {
        this.outer = outer;
        this.ownerFragment = owner;
        this.type = type;
        unreadCount = 0;
        pendingCount = 0;
        storedMessages = new ArrayList<MessageItem>();
        allMessages = new ArrayList<MessageItem>();
        mergedMessages = new ArrayList<MessageItem>();
        lockKey = "";
    }

    private void buildLoadedIndex() {
        if (mergedMessages != null) {
            int size = mergedMessages.size();
            if (size != 0) {
                if (loadedIds == null) {
                    loadedIds = new HashSet<Integer>();
                } else {
                    loadedIds.clear();
                }

                if (loadedPairs == null) {
                    loadedPairs = new SessionManager.IntPair.PairSet();
                } else {
                    loadedPairs.clear();
                }

                for (int i = 0; i < size; ++i) {
                    MessageItem mi = mergedMessages.get(i);
                    if (mi != null) {
                        loadedIds.add(mi.page);
                        loadedPairs.addPair(mi.topicId, mi.messageId);
                    }
                }
            }
        }
    }

    private void mergeLists(ArrayList<MessageItem> newerList, ArrayList<MessageItem> olderList) {
        int newestDbMsgId = -1;
        mergedMessages.clear();
        needsRefresh = false;
        int oldestServerId = -1;
        if (olderList != null) {
            Collections.sort(olderList, new ChatFragment.MessageComparator());
            if (olderList.size() > 0) {
                int index = 0;
                while (index < olderList.size()) {
                    MessageItem mi = olderList.get(index);
                    if (mi != null && !mi.readable) {
                        oldestServerId = mi.textId;
                        break;
                    } else {
                        ++index;
                    }
                }
            }
        }

        if (newerList != null) {
            Collections.sort(newerList, new ChatFragment.MessageComparator());
            if (newerList.size() > 0) {
                newestDbMsgId = newerList.get(newerList.size() - 1).textId;
            }
        }

        boolean needSort;
        needSort = false;
        if (oldestServerId > 0 && newestDbMsgId > 0) {
            if (newestDbMsgId >= oldestServerId) {
                // Lists overlap: keep the older list and add only the newer entries it does not contain
                SessionManager.IntPair.PairSet pairSet = new SessionManager.IntPair.PairSet();
                int i;
                for (i = 0; i < olderList.size(); i++) {
                    MessageItem mi = olderList.get(i);
                    mergedMessages.add(mi);
                    pairSet.addPair(mi.topicId, mi.messageId);
                }

                for (i = newerList.size() - 1; i >= 0; --i) {
                    MessageItem mi = newerList.get(i);
                    if (mi.textId <= oldestServerId) {
                        if (pairSet.containsPair(mi.topicId, mi.messageId)) {
                            needsRefresh = true;
                        } else {
                            mergedMessages.add(0, mi);
                        }
                    }
                }
                needSort = true;
            } else {
                mergedMessages.addAll(newerList);
                mergedMessages.addAll(olderList);
            }
        } else {
            if (newerList != null) {
                mergedMessages.addAll(newerList);
            }

            if (olderList != null) {
                mergedMessages.addAll(olderList);
            }
        }

        if (needSort) {
            Collections.sort(mergedMessages, new ChatFragment.MessageComparator());
        }
    }

    private void computeFlags() {
        unreadCount = 0;
        pendingCount = 0;
        mergeLists(storedMessages, allMessages);
        if (mergedMessages != null) {
            if (mergedMessages.size() != 0) {
                int previousMsgDate = -1;
                boolean previousOutgoing = false;

                for (int i = 0; i < mergedMessages.size(); i++) {
                    MessageItem mi = mergedMessages.get(i);
                    boolean hidden = false;
                    boolean flagged = false;
                    if (previousMsgDate != -1) {
                        hidden = mi.outgoing != previousOutgoing;
                        if (!hidden) {
                            hidden = mi.textId - previousMsgDate >= 3600;
                        }

                        flagged = MessagesHistoryFragment.isSameDay(mi.textId, previousMsgDate) ^ true;
                    } else {
                        hidden = true;
                        flagged = true;
                    }

                    if (!mi.isHiddenIcon() && (mi.isUnreadState() || mi.isReadableNow())) {
                        ++unreadCount;
                        ++pendingCount;
                    }
                    previousMsgDate = mi.textId;
                    previousOutgoing = mi.outgoing;
                    mi.flagged = flagged;
                    mi.hidden = hidden;
                }
            }
        }
    }

    @Override
    public void run() {
        owner = ownerFragment;
        chatType = type;
        ChatFragment.LoadResult result = null;

        if (this.ownerFragment.dbMessages != null) {
            allMessages.addAll(this.ownerFragment.dbMessages);
        }

        if (this.ownerFragment.messages != null) {
            mergedMessages.addAll(this.ownerFragment.messages);
        }

        if (this.ownerFragment.serverMessages != null) {
            storedMessages.addAll(this.ownerFragment.serverMessages);
        }

        unreadCount = this.ownerFragment.unreadCount;
        pendingCount = this.ownerFragment.unreadBadgeCount;
        accountId = this.ownerFragment.userId;
        maxNumber = this.ownerFragment.maxNumber;
        maxReadId = this.ownerFragment.maxReadId;
        needsRefresh = this.ownerFragment.needsRefresh;
        lockKey = this.ownerFragment.getTagString();
        JobWorker.addWaitingKey(lockKey);

        try {
            loadedCount = 0;
            Cursor cursor = null;
            String query = SqlQueries.Msgs.selectByUserPaged(accountId, chatType, -1);
            buildLoadedIndex();
            try {
                cursor = DbHelper.queryRaw(query);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int localMessageId = cursor.getInt(0);
                        int localTopicId = cursor.getInt(1);
                        int filterId = cursor.getInt(2);
                        boolean uploaded = cursor.getInt(4) == 2;
                        int sentDate = cursor.getInt(5);
                        String messageText = cursor.getString(6);
                        int msgState = cursor.getInt(7);
                        if (accountId == NClient.getRvsId() && msgState >= 0) {
                            msgState = 2;
                        }
                        int serverState = cursor.getInt(8);
                        int localVersion = cursor.getInt(9);
                        int msgId = cursor.getInt(2);
                        if (msgId > maxNumber) {
                            maxNumber = msgId;
                        }

                        if (localVersion > maxReadId) {
                            maxReadId = localVersion;
                        }

                        JsonUtils.MessageData mData = new JsonUtils.MessageData();
                        mData.parse(accountId, 2, messageText);
                        messageText = mData.getMessage();

                        if (ChatFragment.isLoaded(loadedIds, loadedPairs, filterId, localMessageId, localTopicId)) {
                            ChatFragment.InsertResult insertResult = ChatFragment.replaceMessage(mergedMessages, allMessages, filterId, localMessageId, localTopicId, true);
                            if (insertResult.changed && insertResult.removed) {
                                AppLogger.logInfo("OUMF", String.format("%s > del push %d:%d", new Object[]{this.toString(), localMessageId, localTopicId}));
                            }

                            boolean changed = insertResult.changed;
                        }

                        MessageItem mi = new MessageItem(localMessageId, localTopicId, filterId, accountId, uploaded, false, false, sentDate, messageText, msgState, false);
                        mi.topic = mData.createTopic();
                        mi.initialMsgDate = mData.getInitialMsgDate();
                        allMessages.add(0, mi);
                    } while (++loadedCount < 40 && cursor.moveToNext());
                }

                AppLogger.logWarning("OUMF", String.format("%s -> count=%d", new Object[]{this.toString(), cursor != null ? cursor.getCount() : -1}));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            AppLogger.logInfo("OUMF", String.format("%s doInBg>after_load_from_db", new Object[]{this.toString()}));
            computeFlags();
            AppLogger.logInfo("OUMF", String.format("%s doInBg>after_sort", new Object[]{this.toString()}));
        } finally {
            try {
                AppLogger.logInfo("OUMF", String.format("%s end<", new Object[]{this.toString()}));
                if (loadedCount > 0) {
                    result = new ChatFragment.LoadResult();
                    result.serverMessages = new ArrayList<MessageItem>();
                    result.serverMessages.addAll(storedMessages);
                    result.dbMessages = new ArrayList<MessageItem>();
                    result.dbMessages.addAll(allMessages);
                    result.messages = new ArrayList<MessageItem>();
                    result.messages.addAll(mergedMessages);
                    result.needsRefresh = needsRefresh;
                    result.maxNumber = maxNumber;
                    result.maxReadId = maxReadId;
                    result.unreadCount = unreadCount;
                    result.unreadBadgeCount = pendingCount;
                } else {
                    AppLogger.logInfo("OUMF", "!!!uploadFromDB noupload!!!");
                    result = null;
                }
            } finally {
                if (result != null && owner != null && BaseActivity.isActive(owner.getMainActivity())) {
                    Message msg = new Message();
                    EventBus.fillMessage(msg, 169, accountId, 0, result);
                    BaseActivity.runOnUi(owner.getMainActivity(), new OlderMessagesDispatchTask(this, msg));
                } else {
                    outer.finishLoading(0);
                }
                JobWorker.removeWaitingKey(lockKey);
            }
        }
    }
}
