/*
 * Loads a fragment's forum messages from the local database, merges them with the messages the
 * fragment already holds, and hands the result back as event 175. run() first copies the target
 * fragment's state into fields, then reads cursor rows, updating matching items in newMessages or
 * adding new ones while adjusting messageLinks. If any row changed or was added, updateSelection()
 * calls mergeAndSort() to build sortedMessages and then picks selectedIndex. The fields are packed
 * into a MessageListRequest and run on the activity through ForwardMessageLoaderTaskResult, or
 * fragment.finishTask(175) is called instead. When nothing changed, neither happens.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JsonUtils;

class MessageLoaderTask implements Runnable {
    /**
     * Set from target at the start of run(); ForwardMessageLoaderTaskResult delivers the finished
     * message to this fragment's handleMessage.
     */
    ForumFragment owner;
    final ForumFragment target;
    final Runnable done;
    final boolean forceFlag;
    /**
     * Receives finishTask(175) when the result request cannot be delivered to the owner's
     * activity.
     */
    private ForumFragment fragment;
    private boolean forceReload;
    /**
     * Starts as a copy of target.extraMessages; cursor rows are updated in place, appended or
     * removed here.
     */
    private ArrayList<ForumMsgItem> newMessages;
    private ArrayList<ForumMsgItem> cachedMessages;
    /**
     * Starts as a copy of target.shownMessages and is rebuilt by mergeAndSort; this list goes into
     * the request.
     */
    private ArrayList<ForumMsgItem> sortedMessages;
    private int firstVisibleIndex;
    private int totalCount;
    private int unreadCount;
    private int unreadUserCount;
    private boolean hasNewer;
    private int addedCount;
    private int selectedIndex;
    private int targetId;
    private int targetTopicId;
    private ForumFragment.ScrollPosition scrollState;
    /**
     * Copy of target.messageCache, adjusted by putKeyPair and addCount as rows change, so the
     * fragment's own map is not edited here.
     */
    private HashMap<SessionManager.IntPair, SessionManager.IntPair.PairSet> messageLinks;
    private String searchQuery;
    private int anchorId;
    private Runnable onFinished;
    private int topicId;
    private int forumId;
    private int pageNumber;
    private int sortMode;
    private int maxMessageId;
    private int maxReceivedDate;
    private boolean filterEnabled;
    private int skippedCount;
    private int changedCount;
    private boolean scrolledToAnchor;

    /**
     * Only stores references and defaults; no fragment state is read until run(). The value -1 in
     * selectedIndex, targetId, targetTopicId and anchorId means none.
     */
    MessageLoaderTask(ForumFragment outer, ForumFragment source, Runnable callback, boolean force) {
        this.fragment = outer;
        this.target = source;
        this.done = callback;
        this.forceFlag = force;
        this.onFinished = null;
        this.newMessages = new ArrayList<>();
        this.cachedMessages = new ArrayList<>();
        this.sortedMessages = new ArrayList<>();
        this.firstVisibleIndex = 0;
        this.totalCount = 0;
        this.unreadCount = 0;
        this.unreadUserCount = 0;
        this.hasNewer = false;
        this.addedCount = 0;
        this.selectedIndex = -1;
        this.targetId = -1;
        this.targetTopicId = -1;
        this.scrollState = null;
        this.messageLinks = new HashMap<>();
        this.searchQuery = "";
        this.anchorId = -1;
        this.scrolledToAnchor = false;
    }

    // Puts cached messages not present among the incoming ones in front of them
    private void mergeAndSort(ArrayList<ForumMsgItem> cached, ArrayList<ForumMsgItem> incoming) {
        // Returns without touching sortedMessages, hasNewer or addedCount. The list then keeps the
        // shownMessages copy made in run(), and the two flags keep the values copied from target.
        if (ForumFragment.activeInstances > 0) {
            return;
        }
        // Cleared first so the result holds only this merge, not the shownMessages copy taken in
        // run().
        this.sortedMessages.clear();
        boolean needsSort = false;
        this.hasNewer = false;
        this.addedCount = 0;
        // filterItems may return null, which the checks below treat the same as an empty list.
        ArrayList<ForumMsgItem> filtered = ForumFragment.filterItems(cached);
        boolean hasIncoming = false;
        if (incoming != null) {
            // Sorts the caller's list in place, so newMessages itself ends up in date order.
            Collections.sort(incoming, new ForumFragment.MessageDateComparator());
            if (incoming.size() > 0) {
                hasIncoming = true;
            }
        }
        boolean hasOlder = false;
        if (filtered != null && filtered.size() > 0) {
            hasOlder = true;
        }
        // With both lists non-empty, incoming items go in first, then each cached item whose
        // (serverId, msgNo) pair is absent is put in front. Example: incoming A(1:5), B(1:6) and
        // filtered X(1:4), A(1:5): A is seen and sets hasNewer, X is inserted, giving [X, A, B]
        // with addedCount 1.
        if (hasIncoming && hasOlder) {
            needsSort = true;
            SessionManager.IntPair.PairSet seen = new SessionManager.IntPair.PairSet();
            for (int i = 0; i < incoming.size(); i++) {
                ForumMsgItem msg = incoming.get(i);
                this.sortedMessages.add(msg);
                seen.addPair(msg.serverId, msg.msgNo);
            }
            // Walking backwards while inserting at index 0 keeps the filtered items in their
            // original relative order.
            for (int i = filtered.size() - 1; i >= 0; i--) {
                ForumMsgItem msg = filtered.get(i);
                if (seen.containsPair(msg.serverId, msg.msgNo)) {
                    this.hasNewer = true;
                } else {
                    this.sortedMessages.add(0, msg);
                    this.addedCount++;
                }
            }
        } else {
            // One side is empty or null, so the lists are simply joined with no final sort. A
            // non-empty filtered list stays in the order filterItems returned, and addedCount
            // counts all of it.
            if (filtered != null) {
                this.sortedMessages.addAll(filtered);
                this.addedCount = filtered.size();
            }
            if (incoming != null) {
                this.sortedMessages.addAll(incoming);
            }
        }
        // Only the merge case is re-sorted, because the inserted cached items may date from
        // between incoming ones.
        if (needsSort) {
            Collections.sort(this.sortedMessages, new ForumFragment.MessageDateComparator());
        }
    }

    public void updateSelection() {
        mergeAndSort(this.cachedMessages, this.newMessages);
        // Counters are reset before the empty check, so an empty list leaves both at 0.
        this.unreadCount = 0;
        this.unreadUserCount = 0;
        if (this.sortedMessages == null || this.sortedMessages.size() == 0) {
            return;
        }
        // A scroll target of -1 means none; the saved position is used only when it carries
        // positive ids.
        int targetSer = -1;
        int targetNum = -1;
        int targetUnauth = -1;
        if (this.scrollState != null) {
            targetSer = this.scrollState.serId;
            targetNum = this.scrollState.numId;
            targetUnauth = this.scrollState.unauthId;
        }
        this.selectedIndex = -1;
        int firstUnreadIdx = -1;
        int anchorIdx = -1;
        int prevDayDate2 = -1;
        for (int idx = 0; idx < this.sortedMessages.size(); idx++) {
            ForumMsgItem msg = this.sortedMessages.get(idx);
            // The first item always gets a date header; later items get one when their postTime
            // falls on a different day than the previous item's.
            boolean newDay = prevDayDate2 >= 0 ? !MessagesHistoryFragment.isSameDay(msg.postTime, prevDayDate2) : true;
            int currentDayDate = msg.postTime;
            // Virtual items do not raise the maxima; the starting values are those copied from the
            // target in run().
            if (!msg.virtual) {
                if (msg.messageId > this.maxMessageId) {
                    this.maxMessageId = msg.messageId;
                }
                if (msg.threadId > this.maxReceivedDate) {
                    this.maxReceivedDate = msg.threadId;
                }
            }
            msg.showDate = newDay;
            if (msg.isUnread()) {
                this.unreadCount++;
                if (msg.isReplyItem()) {
                    this.unreadUserCount++;
                }
                if (firstUnreadIdx < 0) {
                    firstUnreadIdx = idx;
                }
            }
            boolean matchByScroll = false;
            // The saved position counts only when both serId and numId are positive or unauthId is
            // positive. prevDayDate2 is advanced on both branches.
            if ((targetSer <= 0 || targetNum <= 0) && targetUnauth <= 0) {
                prevDayDate2 = currentDayDate;
            } else {
                // A message matches by its (serverId, msgNo) pair or by messageId, and a later
                // match overwrites an earlier selectedIndex.
                if ((msg.serverId == targetSer && msg.msgNo == targetNum) || msg.messageId == targetUnauth) {
                    matchByScroll = true;
                }
                if (matchByScroll) {
                    if (this.scrollState != null) {
                        msg.expandRequested = this.scrollState.expanded > 0;
                    }
                    this.selectedIndex = idx;
                }
                prevDayDate2 = currentDayDate;
            }
            // Fallback to the requested (msgSerId, msgNumId) message, tried only while nothing is
            // selected. The ids are reset to -1 on a match, so the request carries -1 for both.
            if (!matchByScroll && this.selectedIndex < 0 && msg.serverId == this.targetId && msg.msgNo == this.targetTopicId) {
                this.selectedIndex = idx;
                this.targetId = -1;
                this.targetTopicId = -1;
            }
            if (this.anchorId >= 0 && msg.messageId == this.anchorId) {
                anchorIdx = idx;
            }
        }
        // Priority: the item after the anchor wins, then the first unread item, then any position
        // or id match. Example: 10 items with the anchor at 3 give selectedIndex 4. If the anchor
        // is the last item, the earlier choice stays, but scrolledToAnchor is still set.
        if (anchorIdx >= 0) {
            this.scrolledToAnchor = true;
            if (anchorIdx < this.sortedMessages.size() - 1) {
                this.selectedIndex = anchorIdx + 1;
            }
        } else if (firstUnreadIdx >= 0) {
            this.selectedIndex = firstUnreadIdx;
        }
    }

    @Override
    public void run() {
        // Everything the load needs is copied from the target here, so later steps read only these
        // fields and lists.
        this.owner = this.target;
        this.onFinished = this.done;
        this.forceReload = this.forceFlag;
        this.topicId = this.target.elementId;
        this.forumId = this.target.elementType;
        this.pageNumber = this.target.rootSerId;
        this.sortMode = this.target.rootNumId;
        this.maxMessageId = this.target.firstVisiblePos;
        this.maxReceivedDate = this.target.lastMessageIndex;
        this.filterEnabled = this.target.filterEnabled;
        if (this.target.shownMessages != null) {
            // This copy survives as the result if mergeAndSort returns early.
            this.sortedMessages.addAll(this.target.shownMessages);
        }
        if (this.target.extraMessages != null) {
            this.newMessages.addAll(this.target.extraMessages);
        }
        if (this.target.messages != null) {
            this.cachedMessages.addAll(this.target.messages);
        }
        if (this.target.messageCache != null) {
            this.messageLinks.putAll(this.target.messageCache);
        }
        this.firstVisibleIndex = this.target.loadedCount;
        this.hasNewer = this.target.hasMoreHistory;
        this.addedCount = this.target.hasMoreBottom;
        this.targetId = this.target.msgSerId;
        this.targetTopicId = this.target.msgNumId;
        this.scrollState = this.target.loadScrollPosition();
        this.searchQuery = this.target.getTagString();
        this.anchorId = this.target.currentIndex;
        try {
            this.skippedCount = 0;
            this.changedCount = 0;
            // Size of the shown list before any rows are read.
            this.totalCount = this.sortedMessages.size();
            int oldestSavedDate = -1;
            int latestNewDate = 0;
            // Both bounds come from the first and last entries of extraMessages in the order
            // given. With no new messages, oldestSavedDate stays -1 and no row is dropped by date.
            if (this.newMessages != null && this.newMessages.size() > 0) {
                latestNewDate = this.newMessages.get(this.newMessages.size() - 1).lastEditTime;
                oldestSavedDate = this.newMessages.get(0).postTime;
            }
            // A row whose author equals this id is marked as the user's own message.
            int userId = NClient.getRvsId();
            String cursorSql = SqlQueries.ForumMessages.selectForumMessages(this.topicId, this.forumId, this.pageNumber, this.sortMode, this.maxReceivedDate);
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(cursorSql);
                // Columns are read by fixed position, so the selectForumMessages column order must
                // stay in step with these indexes.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int serId = cursor.getInt(0);
                        int numId = cursor.getInt(1);
                        // With filtering on, only rows accepted by the service API are loaded
                        if (!this.filterEnabled || ForumModule.serviceApi == null
                                || ForumModule.serviceApi.hasAnyPartner(serId, numId)) {
                            int unauthId = cursor.getInt(2);
                            int tagId = cursor.getInt(19);
                            int depth = cursor.getInt(3);
                            int parentSer = cursor.getInt(4);
                            int parentNum = cursor.getInt(5);
                            int forward1Ser = cursor.getInt(6);
                            int forward1Num = cursor.getInt(7);
                            int authorUserId = cursor.getInt(8);
                            int dayDate = cursor.getInt(9);
                            int receivedDate = cursor.getInt(10);
                            int readFlag = cursor.getInt(11);
                            int attachRef = cursor.getInt(12);
                            int replyToSer = cursor.getInt(13);
                            String attachFlags = cursor.getString(14);
                            String messageBody = cursor.getString(15);
                            int forumOwnerId = cursor.getInt(16);
                            int revisionNum = cursor.getInt(17);
                            // Rows dated before the oldest new message are ignored, so the load
                            // only touches the range newMessages covers.
                            if (oldestSavedDate <= 0 || dayDate >= oldestSavedDate) {
                                JsonUtils.MessageData msgData = new JsonUtils.MessageData();
                                msgData.parse(authorUserId, 2, messageBody);
                                String cleanText = msgData.getMessage();
                                JsonUtils.RepostInfo parentRepost = msgData.repostFields != null
                                        ? new JsonUtils.RepostInfo(msgData.repostFields) : null;
                                JsonUtils.OriginalPost attachedPost = msgData.newsFields != null
                                        ? new JsonUtils.OriginalPost(msgData.newsFields) : null;
                                String newsId = msgData.materialId;
                                String itemId = msgData.postId;
                                String itemType = msgData.postType;
                                // An existing item is looked up in newMessages by unauthId, the
                                // (serId, numId) pair or newsId.
                                ForumMsgItem existing = ForumFragment.findMessage(
                                        this.newMessages, unauthId, serId, numId, newsId);
                                if (existing != null) {
                                    // The old ids and link pairs are saved before updateMessage
                                    // can overwrite them, so messageLinks is adjusted with the
                                    // previous values.
                                    int prevSer = existing.serverId;
                                    int prevNum = existing.msgNo;
                                    int prevLink1Ser = existing.rootServerId;
                                    int prevLink1Num = existing.rootMsgNo;
                                    int prevLink2Ser = existing.replyToServerId;
                                    int prevLink2Num = existing.replyToMsgNo;
                                    // updateMessage returns true when the item changed; only then
                                    // are the links and changedCount adjusted.
                                    if (ForumFragment.updateMessage(existing, unauthId, tagId, serId, numId, depth,
                                            parentSer, parentNum, forward1Ser, forward1Num,
                                            authorUserId, dayDate, receivedDate, readFlag, attachRef, replyToSer,
                                            attachFlags, cleanText, false, forumOwnerId,
                                            (authorUserId == userId) ? true : false, revisionNum,
                                            parentRepost, attachedPost, newsId, itemId, itemType)) {
                                        this.changedCount++;
                                        ForumFragment.putKeyPair(prevSer, prevNum, prevLink1Ser, prevLink1Num, this.messageLinks);
                                        ForumFragment.putKeyPair(prevSer, prevNum, prevLink2Ser, prevLink2Num, this.messageLinks);
                                        if (forward1Ser > 0 && forward1Num > 0) {
                                            ForumFragment.addCount(serId, numId, parentSer, parentNum, this.messageLinks);
                                            ForumFragment.addCount(serId, numId, forward1Ser, forward1Num, this.messageLinks);
                                        }
                                    } else {
                                        SessionManager.logEvent("FORUMMSG", String.format("f%d:%d m%d:%d !!! not changed !!!", new Object[]{Integer.valueOf(forumOwnerId), Integer.valueOf(depth), Integer.valueOf(serId), Integer.valueOf(numId)}));
                                    }
                                    // When the flag equals 2, the item's links are recorded and it
                                    // is removed from newMessages; a successful removal also
                                    // counts as a change.
                                    if (readFlag == 2) {
                                        ForumFragment.putKeyPair(serId, numId, parentSer, parentNum, this.messageLinks);
                                        ForumFragment.putKeyPair(serId, numId, forward1Ser, forward1Num, this.messageLinks);
                                        if (this.newMessages.remove(existing)) {
                                            this.changedCount++;
                                        }
                                    }
                                } else {
                                    // A new row is left out when it is older than latestNewDate
                                    // and replyToSer is 2. Example: latestNewDate 500 and
                                    // receivedDate 400 skip it with replyToSer 2 but add it with
                                    // replyToSer 1.
                                    boolean skipForNew = receivedDate < latestNewDate && replyToSer == 2;
                                    if (!skipForNew) {
                                        // This counter rises once for each row that is added as a
                                        // new item.
                                        this.skippedCount++;
                                    }
                                    if (!skipForNew) {
                                        ForumMsgItem newItem = new ForumMsgItem(unauthId, tagId, serId, numId, depth,
                                                parentSer, parentNum, forward1Ser, forward1Num,
                                                authorUserId, dayDate, receivedDate, readFlag, attachRef, replyToSer,
                                                attachFlags, cleanText, false, forumOwnerId,
                                                (authorUserId == userId) ? true : false, revisionNum,
                                                parentRepost, attachedPost, newsId, itemId, itemType);
                                        this.newMessages.add(newItem);
                                        if (forward1Ser > 0 && forward1Num > 0) {
                                            ForumFragment.addCount(serId, numId, parentSer, parentNum, this.messageLinks);
                                            ForumFragment.addCount(serId, numId, forward1Ser, forward1Num, this.messageLinks);
                                        }
                                    }
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed on every path, including when a row throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            AppLogger.logInfo("OFFR", String.format("%s doInBg>after_load", toString()));
            // Merging and selection run only if some row changed or was added; otherwise nothing
            // is posted.
            if (this.changedCount > 0 || this.skippedCount > 0) {
                updateSelection();
                AppLogger.logInfo("OFFR", String.format("%s doInBg>after_sort", toString()));
            }
        } catch (Throwable th) {
            // On failure a partial result is still posted if anything changed before the error,
            // and the error is then rethrown.
            if (this.changedCount > 0 || this.skippedCount > 0) {
                ForumFragment.MessageListRequest pendingRequest = null;
                try {
                    pendingRequest = new ForumFragment.MessageListRequest(this.newMessages,
                            this.cachedMessages, this.sortedMessages, this.forceReload,
                            this.topicId, this.forumId, this.pageNumber,
                            this.sortMode, this.maxMessageId, this.maxReceivedDate,
                            0, this.filterEnabled, this.firstVisibleIndex, this.totalCount, this.unreadCount,
                            this.unreadUserCount, this.hasNewer, this.addedCount, this.selectedIndex,
                            this.targetId, this.targetTopicId, this.scrollState, this.messageLinks,
                            this.searchQuery, this.onFinished, this.skippedCount, this.selectedIndex > 0);
                    pendingRequest.needsScroll = this.scrolledToAnchor;
                } finally {
                    // The result goes to owner.handleMessage on the activity through
                    // ForwardMessageLoaderTaskResult. If the request could not be built or the activity is
                    // not usable, only the bare event 175 is posted to the fragment.
                    if (pendingRequest != null && this.owner != null && BaseActivity.isUsable(this.owner.getMainActivity())) {
                        Message msg2 = new Message();
                        EventBus.fillMessage(msg2, 175, 0, 0, pendingRequest);
                        BaseActivity.runOnActivity(this.owner.getMainActivity(), new ForwardMessageLoaderTaskResult(this, msg2));
                    } else {
                        this.fragment.finishTask(175);
                    }
                }
            }
            AppLogger.logInfo("OFFR", String.format("%s doInBg<", toString()));
            // Rethrown after the result is handed off, so the caller still sees the failure.
            throw th;
        }
        // Normal path: the same build and delivery as in the catch block, done only when some row
        // changed or was added.
        if (this.changedCount > 0 || this.skippedCount > 0) {
            ForumFragment.MessageListRequest request = null;
            try {
                request = new ForumFragment.MessageListRequest(this.newMessages,
                        this.cachedMessages, this.sortedMessages, this.forceReload,
                        this.topicId, this.forumId, this.pageNumber,
                        this.sortMode, this.maxMessageId, this.maxReceivedDate,
                        0, this.filterEnabled, this.firstVisibleIndex, this.totalCount, this.unreadCount,
                        this.unreadUserCount, this.hasNewer, this.addedCount, this.selectedIndex,
                        this.targetId, this.targetTopicId, this.scrollState, this.messageLinks,
                        this.searchQuery, this.onFinished, this.skippedCount, this.selectedIndex > 0);
                request.needsScroll = this.scrolledToAnchor;
            } finally {
                // Without a usable activity or a built request, the fragment is told to finish
                // event 175 instead.
                if (request != null && this.owner != null && BaseActivity.isUsable(this.owner.getMainActivity())) {
                    Message msg = new Message();
                    EventBus.fillMessage(msg, 175, 0, 0, request);
                    BaseActivity.runOnActivity(this.owner.getMainActivity(), new ForwardMessageLoaderTaskResult(this, msg));
                } else {
                    this.fragment.finishTask(175);
                }
            }
        }
        AppLogger.logInfo("OFFR", String.format("%s doInBg<", toString()));
    }
}
