package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils;

class ChangedMessagesReloader implements Runnable {
    ChatFragment owner;
    private int accountId;
    private ChatFragment.ChatKey chatKey;
    private ArrayList<MessageItem> storedMessages;
    private int addedCount;
    private int inRangeCount;
    private int maxReadId;
    private int unreadCount;
    private int unreadExtra;
    private String lockKey;
    private int maxNumber;
    private int ownCount;
    private int removedCount;
    private int rowCount;
    private int newUnreadCount;
    private int statusChangedCount;
    private Runnable callback;
    private ArrayList<MessageItem> mergedMessages;
    private int unreadIndex;
    private int chatIndex;
    private int filterId;
    private boolean needsRefresh;
    final ChatFragment ownerFragment;
    private int targetIndex;
    private ArrayList<MessageItem> pendingMessages;
    final Runnable doneCallback;
    final ChatFragment outer;

    ChangedMessagesReloader(ChatFragment outer, ChatFragment fragment, Runnable task) {
        this.outer = outer;
        this.ownerFragment = fragment;
        this.doneCallback = task;
        storedMessages = new ArrayList<MessageItem>();
        mergedMessages = new ArrayList<MessageItem>();
        pendingMessages = new ArrayList<MessageItem>();
        targetIndex = -1;
        unreadIndex = -1;
        chatIndex = -1;
        lockKey = "";
        filterId = -1;
    }

    private void finishReload() {
        ChatFragment.LoadResult result = null;
        try {
            if (inRangeCount == 0 && statusChangedCount == 0 && removedCount == 0 && addedCount == 0) {
                AppLogger.logWarning("OUMF", String.format("%s !!!nothing loaded", new Object[]{this.toString()}));
                if (rowCount == 0) {
                    AppLogger.logWarning("OUMF", String.format("%s !!!nothing loaded and changed => exit", new Object[]{this.toString()}));
                }
            }
            // Without any loaded or changed row the result stays null and nothing is posted
            if (inRangeCount != 0 || statusChangedCount != 0 || removedCount != 0 || addedCount != 0 || rowCount != 0) {
                result = new ChatFragment.LoadResult();
                result.maxNumber = maxNumber;
                result.maxReadId = maxReadId;
                result.unreadCount = unreadCount;
                result.unreadBadgeCount = unreadExtra;
                result.unreadIndex = unreadIndex;
                result.chatIndex = chatIndex;
                result.targetIndex = targetIndex;
                boolean alignBottom = true;
                result.scrollMode = -1;
                if (targetIndex < 0) {
                    if (unreadIndex < 0) {
                        if (chatIndex >= 0) {
                            result.scrollMode = 1;
                        }
                    } else {
                        result.scrollMode = 0;
                    }
                } else {
                    result.scrollMode = 2;
                }
                if (targetIndex < 0 && unreadIndex != mergedMessages.size() - 1) {
                    alignBottom = false;
                }

                result.alignBottom = alignBottom;
                result.serverMessages = new ArrayList<MessageItem>();
                result.serverMessages.addAll(pendingMessages);
                result.dbMessages = new ArrayList<MessageItem>();
                result.dbMessages.addAll(storedMessages);
                result.messages = new ArrayList<MessageItem>();
                result.messages.addAll(mergedMessages);
                result.needsRefresh = needsRefresh;
                result.callback = callback;
                SessionManager.logEvent("UPLOADTEST", "reloadChangedMessages totalmsgs now = " + mergedMessages.size());
            }
        } catch (Throwable e) {
            if (result != null && owner != null && BaseActivity.isActive(owner.getMainActivity())) {
                Message msg = new Message();
                EventBus.fillMessage(msg, 169, accountId, 4, result);
                BaseActivity.runOnUi(owner.getMainActivity(), new SendMessageRunnable(this, msg));
            } else {
                outer.finishLoading(4);
            }
            JobWorker.removeWaitingKey(lockKey);
            throw e;
        }
        if (result != null && owner != null && BaseActivity.isActive(owner.getMainActivity())) {
            Message msg = new Message();
            EventBus.fillMessage(msg, 169, accountId, 4, result);
            BaseActivity.runOnUi(owner.getMainActivity(), new SendMessageRunnable(this, msg));
        } else {
            outer.finishLoading(4);
        }
        JobWorker.removeWaitingKey(lockKey);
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
                        index++;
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

        boolean needSort = false;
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

    private void computeIndexes() {
        mergeLists(pendingMessages, storedMessages);
        unreadIndex = -1;
        chatIndex = -1;
        boolean needScrollToFilterId = false;
        int scrollToFilterIndex = -1;
        if (mergedMessages != null && mergedMessages.size() != 0) {
            int previousMsgDate = -1;
            boolean previousOutgoing = false;
            int targetTopicId = chatKey.topicId;
            int targetMsgId = chatKey.messageId;
            boolean openFromPush = chatKey.pushCount > 0;

            boolean foundTarget = false;
            for (int i = 0; i < mergedMessages.size(); ++i) {
                MessageItem mi = mergedMessages.get(i);

                boolean flagged;
                boolean hidden;
                if (previousMsgDate != -1) {
                    flagged = mi.outgoing != previousOutgoing;
                    if (!flagged) {
                        flagged = mi.textId - previousMsgDate >= 3600;
                    }

                    hidden = !MessagesHistoryFragment.isSameDay(mi.textId, previousMsgDate);
                } else {
                    flagged = true;
                    hidden = true;
                }

                previousMsgDate = mi.textId;
                previousOutgoing = mi.outgoing;
                mi.flagged = hidden;
                mi.hidden = flagged;

                if (targetTopicId > 0 && targetMsgId > 0) {
                    foundTarget = mi.topicId == targetTopicId && mi.messageId == targetMsgId;
                    if (foundTarget) {
                        mi.highlighted = openFromPush;
                        chatIndex = i;
                    }
                }

                if (!foundTarget && unreadIndex < 0 && (mi.isReadable() ? mi.isReadableNow() : mi.isUnreadState())) {
                    unreadIndex = i;
                    AppLogger.logWarning("FUMI", mi.toString());
                }

                if (filterId > 0 && mi.page == filterId) {
                    scrollToFilterIndex = i;
                    needScrollToFilterId = true;
                }
            }

            if (needScrollToFilterId) {
                targetIndex = scrollToFilterIndex < mergedMessages.size() - 1
                        ? scrollToFilterIndex + 1
                        : scrollToFilterIndex;
            }
        }
    }

    @Override
    public void run() {
        try {
            this.owner = ownerFragment;
            callback = doneCallback;
            if (this.ownerFragment.dbMessages != null) {
                storedMessages.addAll(this.ownerFragment.dbMessages);
            }
            if (this.ownerFragment.messages != null) {
                mergedMessages.addAll(this.ownerFragment.messages);
            }
            if (this.ownerFragment.serverMessages != null) {
                pendingMessages.addAll(this.ownerFragment.serverMessages);
            }
            unreadCount = this.ownerFragment.unreadCount;
            unreadExtra = this.ownerFragment.unreadBadgeCount;
            chatKey = this.ownerFragment.getChatKey();
            accountId = this.ownerFragment.userId;
            maxNumber = this.ownerFragment.maxNumber;
            maxReadId = this.ownerFragment.maxReadId;
            int initialUnreadCount = this.ownerFragment.unreadCount;
            needsRefresh = this.ownerFragment.needsRefresh;
            lockKey = this.ownerFragment.getTagString();
            filterId = this.ownerFragment.filterId;
            JobWorker.addWaitingKey(lockKey);
            int oldListSize = mergedMessages.size();
            newUnreadCount = 0;
            statusChangedCount = 0;
            inRangeCount = 0;
            ownCount = 0;
            rowCount = 0;
            addedCount = 0;
            SessionManager.IntPair.PairSet loadedPairs = null;
            int newestDbMsgId = -1;
            int oldestServerId = -1;
            int storedCount = storedMessages.size();
            if (storedCount > 0) {
                loadedPairs = new SessionManager.IntPair.PairSet();
                newestDbMsgId = storedMessages.get(storedCount - 1).textId;
                oldestServerId = storedMessages.get(0).textId;
                for (int i = 0; i < storedMessages.size(); ++i) {
                    MessageItem item = storedMessages.get(i);
                    loadedPairs.putPair(item.topicId, item.messageId);
                }
            }

            int tempMaxMsgId = 0;
            int maxTextId = 0;
            int tempMaxReadId = 0;
            if (oldestServerId > 0) {
                removedCount = 0;
                Cursor cursor = null;
                try {
                    String query = SqlQueries.Msgs.selectUnsyncedForUser(accountId, maxNumber, maxReadId, oldestServerId);
                    AppLogger.logWarning("OUMF_RACM", "query=" + query);
                    cursor = DbHelper.queryRaw(query);
                    if (cursor != null && cursor.getCount() > 0) {
                        boolean moveSuccess = cursor.moveToFirst();
                        if (moveSuccess) {
                            do {
                                ++rowCount;
                                int topicId = cursor.getInt(0);
                                int messageId = cursor.getInt(1);
                                int forumId = cursor.getInt(2);
                                boolean outgoing = cursor.getInt(4) == 2;
                                int textId = cursor.getInt(5);
                                String textData = cursor.getString(6);
                                int localMsgState = cursor.getInt(7);
                                int serverMsgState = cursor.getInt(8);
                                int readId = cursor.getInt(9);
                                JsonUtils.MessageData mData = new JsonUtils.MessageData();
                                mData.parse(accountId, 2, textData);
                                String text = mData.getMessage();
                                int page = cursor.getInt(2);
                                boolean exists;
                                if (oldestServerId <= 0 || textId >= oldestServerId) {
                                    boolean inRange;
                                    if (textId >= newestDbMsgId) {
                                        ++inRangeCount;
                                        if (page > tempMaxMsgId) {
                                            tempMaxMsgId = page;
                                        }
                                        if (textId > maxTextId) {
                                            maxTextId = textId;
                                        }
                                        inRange = true;
                                    } else {
                                        inRange = false;
                                    }

                                    if (readId > maxReadId) {
                                        if (readId > tempMaxReadId) {
                                            tempMaxReadId = readId;
                                        }
                                    }

                                    if (newestDbMsgId != -1 && inRange && textId <= newestDbMsgId && !loadedPairs.containsPair(topicId, messageId)) {
                                        ++removedCount;
                                        --inRangeCount;
                                    }

                                    if (inRange) {
                                        MessageItem mi = new MessageItem(topicId, messageId, forumId, accountId, outgoing, false, false, textId, text, localMsgState, false);
                                        mi.topic = mData.createTopic();
                                        mi.initialMsgDate = mData.getInitialMsgDate();
                                        ChatFragment.InsertResult result = ChatFragment.replaceMessage(mergedMessages, storedMessages, forumId, topicId, messageId, true);
                                        if (result.removed) {
                                            ++addedCount;
                                        }

                                        if (result.changed && result.wasUnread) {
                                            --unreadCount;
                                            --unreadExtra;
                                        }

                                        storedMessages.add(mi);
                                        AppLogger.logWarning("OUMF_RACM", "msg from db = " + String.format("%d:%d > %s", new Object[]{topicId, messageId, StringUtils.formatTime(textId)}));
                                        if (!outgoing) {
                                            if (localMsgState < 2) {
                                                ++newUnreadCount;
                                            }
                                        } else {
                                            ++ownCount;
                                        }
                                    } else {
                                        if (localMsgState == 3) {
                                            ChatFragment.InsertResult result = ChatFragment.replaceMessage(mergedMessages, storedMessages, forumId, topicId, messageId, false);
                                            if (result.removed) {
                                                ++addedCount;
                                            }

                                            exists = result.changed;
                                            if (exists && result.wasUnread) {
                                                --unreadCount;
                                                --unreadExtra;
                                            }
                                        } else {
                                            ChatFragment.InsertResult result = ChatFragment.updateMessageState(storedMessages, forumId, topicId, messageId, localMsgState, text);
                                            exists = result.changed;
                                            if (result.removed) {
                                                ++addedCount;
                                            }

                                            if (exists && result.wasUnread) {
                                                --unreadCount;
                                                --unreadExtra;
                                            }
                                        }

                                        if (exists) {
                                            SessionManager.logEvent("TESTMSGSSTATUS", String.format("reloadChangedMessages changed status for %d(%d:%d) now status=%d", new Object[]{page, topicId, messageId, localMsgState}));
                                            ++statusChangedCount;
                                        }
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            if (tempMaxMsgId > maxNumber) {
                maxNumber = tempMaxMsgId;
            }

            if (tempMaxReadId > maxReadId) {
                maxReadId = tempMaxReadId;
            }
            if (inRangeCount == 0 && statusChangedCount == 0 && removedCount == 0 && rowCount == 0 && addedCount == 0) {
                return;
            }

            int loadedFromPush = ChatFragment.loadFromPush(accountId, storedMessages, mergedMessages);
            AppLogger.logInfo("OUMF", String.format("%s doInBg>after_load_from_push", new Object[]{this.toString()}));
            newUnreadCount += loadedFromPush;
            unreadCount += newUnreadCount;
            unreadExtra += newUnreadCount;
            computeIndexes();
        } finally {
            finishReload();
        }
    }
}
