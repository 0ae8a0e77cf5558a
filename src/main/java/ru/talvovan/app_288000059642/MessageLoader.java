/*
 * Loads messages for one forum view from the local database on a background thread and hands the
 * merged result back to a fragment. run copies the source fragment's lists, counters and range map
 * into this loader's fields, then uses the anchor to decide whether a query is needed. It scans
 * cursor rows and puts each new, unfiltered message at the front of loadedItems. When anything was
 * added, recalculate merges the pending and loaded lists, marks date headers and counts unread
 * items. The finally block then packs the whole state into a MessagePageRequest and posts it to
 * the UI thread as message 176, or calls finishTask(176) on the anchor fragment.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.PartnerObject;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JsonUtils;

class MessageLoader implements Runnable {
    /**
     * Set to source at the start of run; the result is posted through it only while it is non-null
     * and its activity is alive.
     */
    ForumFragment target;
    final ForumFragment anchor;
    final ForumFragment source;
    /**
     * Constructor arguments, kept unchanged; run copies them into the working fields below on each
     * call.
     */
    final int kindArg;
    final int anchorIdArg;
    final int anchorKeyArg;
    final boolean forceReloadArg;
    final int flagsArg;

    private int kind;
    private int accountId;
    private int peerId;
    private int folderId;
    private int sortKey;
    private int maxA;
    private int maxB;
    private boolean filterEnabled;
    /**
     * allItems is the merged, date-sorted list that mergeLists rebuilds; loadedItems holds
     * database rows and gains new rows at index 0; pendingItems is the list copied from
     * source.messages that is filtered and merged in.
     */
    private ArrayList<ForumMsgItem> allItems;
    private ArrayList<ForumMsgItem> loadedItems;
    private ArrayList<ForumMsgItem> pendingItems;
    /**
     * Filled through ForumFragment.addCount from the two column pairs of each row whose second
     * pair is positive.
     */
    private HashMap<SessionManager.IntPair, SessionManager.IntPair.PairSet> ranges;
    private int count;
    private int flaggedCount;
    /**
     * Set by mergeLists: hasDuplicates when a filtered pending item's key is already loaded,
     * prependCount as the number of pending items placed ahead of the loaded ones.
     */
    private boolean hasDuplicates;
    private int prependCount;
    private int anchorId;
    private int anchorKey;
    private int addedCount;
    private int mode;
    /**
     * Mode values returned by resolveMode: -1 when no anchor is given, 0 when the anchor is
     * already loaded, 1 when the database must be read up to the anchor.
     */
    private int modeNone;
    private int modeFirst;
    private int modeAll;
    private boolean forceReload;
    public int flags;
    private String token;

    MessageLoader(ForumFragment anchor, ForumFragment source, int kind, int anchorId, int anchorKey, boolean forceReload, int flags) {
        this.anchor = anchor;
        this.source = source;
        this.kindArg = kind;
        this.anchorIdArg = anchorId;
        this.anchorKeyArg = anchorKey;
        this.forceReloadArg = forceReload;
        this.flagsArg = flags;
        this.modeNone = -1;
        this.modeFirst = 0;
        this.modeAll = 1;
        this.allItems = new ArrayList<>();
        this.loadedItems = new ArrayList<>();
        this.pendingItems = new ArrayList<>();
        this.ranges = new HashMap<>();
        this.count = 0;
        this.flaggedCount = 0;
        this.anchorId = -1;
        this.anchorKey = -1;
        this.mode = modeNone;
        this.forceReload = false;
        this.flags = 0;
        this.token = "";
    }

    /**
     * An anchor needs both id and key non-negative; a loaded item matching both means no query is
     * needed, otherwise loading continues until the anchor row is reached.
     */
    private int resolveMode() {
        if (anchorId < 0 || anchorKey < 0) {
            return modeNone;
        }
        for (int i = 0, n = loadedItems.size(); i < n; i++) {
            ForumMsgItem item = loadedItems.get(i);
            if (item.serverId == anchorId && item.msgNo == anchorKey) {
                return modeFirst;
            }
        }
        return modeAll;
    }

    /**
     * Rebuilds allItems from scratch. With items (1,1),(1,2) loaded and pending (1,2),(1,3), the
     * backward walk prepends (1,3) with prependCount 1, flags (1,2) as a duplicate, and then
     * everything is sorted by date.
     */
    private void mergeLists(ArrayList<ForumMsgItem> pending, ArrayList<ForumMsgItem> loaded) {
        allItems.clear();
        boolean sort = false;
        hasDuplicates = false;
        prependCount = 0;
        ArrayList<ForumMsgItem> filtered = ForumFragment.filterItems(pending);
        boolean hasLoaded = false;
        if (loaded != null) {
            // Sorts the caller's list in place, so loadedItems itself ends up in date order.
            Collections.sort(loaded, new ForumFragment.MessageDateComparator());
            hasLoaded = loaded.size() > 0;
        }
        boolean hasFiltered = filtered != null && filtered.size() > 0;
        if (hasLoaded && hasFiltered) {
            SessionManager.IntPair.PairSet keySet = new SessionManager.IntPair.PairSet();
            sort = true;
            for (int i = 0; i < loaded.size(); i++) {
                ForumMsgItem item = loaded.get(i);
                allItems.add(item);
                keySet.addPair(item.serverId, item.msgNo);
            }
            // Walking backwards while inserting at index 0 keeps the pending items in their
            // original relative order.
            for (int i = filtered.size() - 1; i >= 0; i--) {
                ForumMsgItem item = filtered.get(i);
                if (keySet.containsPair(item.serverId, item.msgNo)) {
                    hasDuplicates = true;
                } else {
                    allItems.add(0, item);
                    prependCount++;
                }
            }
        } else {
            // When either side is empty no key check or sort happens; pending items simply come
            // first, followed by the loaded ones.
            if (filtered != null) {
                allItems.addAll(filtered);
                prependCount = filtered.size();
            }
            if (loaded != null) {
                allItems.addAll(loaded);
            }
        }
        if (sort) {
            Collections.sort(allItems, new ForumFragment.MessageDateComparator());
        }
    }

    /**
     * Must run after new rows are added: it overwrites count and flaggedCount, which were copied
     * from the source, and raises maxA and maxB.
     */
    public void recalculate() {
        mergeLists(pendingItems, loadedItems);
        count = 0;
        flaggedCount = 0;
        if (allItems == null || allItems.size() == 0) {
            return;
        }
        int prevDay = -1;
        for (int i = 0; i < allItems.size(); i++) {
            ForumMsgItem item = allItems.get(i);
            // Despite the name, this is true when a date header should show: for the first item,
            // or when the day differs from the previous item's postTime.
            boolean sameDay = prevDay < 0 || !MessagesHistoryFragment.isSameDay(item.postTime, prevDay);
            prevDay = item.postTime;
            // Virtual items do not raise maxA or maxB.
            if (!item.virtual) {
                if (item.messageId > maxA) maxA = item.messageId;
                if (item.threadId > maxB) maxB = item.threadId;
            }
            item.showDate = sameDay;
            // count covers every unread item; flaggedCount covers only the unread ones that are
            // reply items.
            if (item.isUnread()) {
                count++;
                if (item.isReplyItem()) flaggedCount++;
            }
        }
    }

    @Override
    public void run() {
        target = source;
        kind = kindArg;
        anchorId = anchorIdArg;
        anchorKey = anchorKeyArg;
        forceReload = forceReloadArg;

        accountId = target.elementId;
        peerId = source.elementType;
        folderId = source.rootSerId;
        sortKey = source.rootNumId;
        maxA = source.firstVisiblePos;
        maxB = source.lastMessageIndex;
        filterEnabled = source.filterEnabled;
        // Whatever is copied into allItems here is discarded if recalculate runs, because
        // mergeLists clears it first.
        if (source.shownMessages != null) allItems.addAll(source.shownMessages);
        if (source.extraMessages != null) loadedItems.addAll(source.extraMessages);
        if (source.messages != null) pendingItems.addAll(source.messages);
        if (source.messageCache != null) ranges.putAll(source.messageCache);
        count = source.loadedCount;
        flaggedCount = source.importantCount;
        hasDuplicates = source.hasMoreHistory;
        prependCount = source.hasMoreBottom;
        flags = flagsArg;
        token = source.getTagString();
        try {
            mode = resolveMode();
            // The anchor is already present, so there is nothing to read; the finally block still
            // runs, and if addedCount is still zero nothing is delivered.
            if (mode == modeFirst) {
                return;
            }
            String sql = SqlQueries.ForumMessages.selectRecentPage(accountId, peerId, folderId, sortKey, kind, -1);
            int rvsId = NClient.getRvsId();
            // Counts only rows newly added in this call; rows already in loadedItems are not
            // counted.
            addedCount = 0;
            Cursor c = null;
            try {
                c = DbHelper.queryRaw(sql);
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    boolean foundAnchor = false;
                    do {
                        int id = c.getInt(0);
                        int historyId = c.getInt(1);
                        int senderId = c.getInt(2);
                        int col19 = c.getInt(19);
                        PartnerObject store;
                        // A row is skipped when filtering is on, ForumModule.serviceApi is set,
                        // and hasAnyPartner rejects its first two columns. Skipped rows count
                        // toward neither the anchor search nor the 40-row limit.
                        if (!filterEnabled || (store = ForumModule.serviceApi) == null || store.hasAnyPartner(id, historyId)) {
                            int col3 = c.getInt(3);
                            int pairAFirst = c.getInt(4);
                            int pairASecond = c.getInt(5);
                            int pairBFirst = c.getInt(6);
                            int pairBSecond = c.getInt(7);
                            int authorId = c.getInt(8);
                            int col9 = c.getInt(9);
                            int col10 = c.getInt(10);
                            int col11 = c.getInt(11);
                            int col12 = c.getInt(12);
                            int col13 = c.getInt(13);
                            String col14Text = c.getString(14);
                            String rawText = c.getString(15);
                            int col16 = c.getInt(16);
                            int col17 = c.getInt(17);
                            JsonUtils.MessageData md = new JsonUtils.MessageData();
                            md.parse(authorId, 2, rawText);
                            String messageStr = md.getMessage();
                            JsonUtils.RepostInfo repost = md.repostFields != null ? new JsonUtils.RepostInfo(md.repostFields) : null;
                            JsonUtils.OriginalPost news = md.newsFields != null ? new JsonUtils.OriginalPost(md.newsFields) : null;
                            String materialId = md.materialId;
                            String postId = md.postId;
                            String postType = md.postType;
                            // A row already in loadedItems is not added again, but it still
                            // updates ranges and can still match the anchor below.
                            ForumMsgItem existing = ForumFragment.findMessage(loadedItems, senderId, id, historyId, materialId);
                            if (existing == null) {
                                // The boolean after col16 is true when column 8 equals
                                // NClient.getRvsId(), read once before the scan.
                                ForumMsgItem created = new ForumMsgItem(
                                        senderId,
                                        col19,
                                        id,
                                        historyId,
                                        col3,
                                        pairAFirst,
                                        pairASecond,
                                        pairBFirst,
                                        pairBSecond,
                                        authorId,
                                        col9,
                                        col10,
                                        col11,
                                        col12,
                                        col13,
                                        col14Text,
                                        messageStr,
                                        false,
                                        col16,
                                        authorId == rvsId,
                                        col17,
                                        repost,
                                        news,
                                        materialId,
                                        postId,
                                        postType
                                );
                                // Prepending reverses the cursor order; mergeLists sorts the lists
                                // by date afterwards.
                                loadedItems.add(0, created);
                                addedCount++;
                            }
                            if (pairBFirst > 0 && pairBSecond > 0) {
                                ForumFragment.addCount(id, historyId, pairAFirst, pairASecond, ranges);
                                ForumFragment.addCount(id, historyId, pairBFirst, pairBSecond, ranges);
                            }
                            if (mode == modeAll) {
                                // The check comes before the match test, so the row holding the
                                // anchor sets the flag and the scan stops at the next accepted
                                // row, after that row has been processed.
                                if (foundAnchor) break;
                                if (id == anchorId && historyId == anchorKey) {
                                    foundAnchor = true;
                                }
                            } else if (addedCount >= 40) {
                                break;
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                // Closing the cursor in finally frees it even when parsing or item construction
                // throws.
                if (c != null) c.close();
            }
            AppLogger.logInfo("OFF", String.format("%s doInBg>after_load_from_db", toString()));
            // Lists are merged and counters recomputed only when the scan added something.
            if (addedCount > 0) {
                recalculate();
                AppLogger.logInfo("OFF", String.format("%s doInBg>after_sort", toString()));
            }
        } finally {
            // Hand the loaded page to the fragment on the UI thread, or notify it directly
            if (addedCount > 0) {
                new ForumFragment.MessagePageRequest(accountId, peerId, flags, token);
                AppLogger.logInfo("OFF", String.format("%s end<", toString()));
                if (addedCount <= 0 && mode == modeNone) {
                    AppLogger.logWarning("OFFR", "!!!OFFR.uploadMessagesFromDBAsyncTask noupload!!!");
                } else {
                    // Carries every working field, including the merged lists and the range map,
                    // to the fragment in one object.
                    ForumFragment.MessagePageRequest upload = new ForumFragment.MessagePageRequest(kind, accountId, peerId, folderId, sortKey, maxA, maxB, 0, filterEnabled, allItems, loadedItems, pendingItems, ranges, hasDuplicates, prependCount, count, flaggedCount, addedCount, anchorId, anchorKey, mode, forceReload, flags, token);
                    // The message is posted only while the target's activity is alive;
                    // ForwardMessageLoaderResult delivers it on the UI thread.
                    if (target != null && BaseActivity.isAlive(target.getMainActivity())) {
                        Message msg = new Message();
                        EventBus.fillMessage(msg, 176, 0, 0, upload);
                        BaseActivity.runOnUi(target.getMainActivity(), new ForwardMessageLoaderResult(this, msg));
                    } else {
                        // Without a live target, the anchor fragment is told that task 176 ended,
                        // so the result is not delivered.
                        anchor.finishTask(176);
                    }
                }
            }
            // Runs after any outcome: the early return, a normal finish, or an exception thrown
            // from the query.
            AppLogger.logInfo("OFF", String.format("%s doInBg<", toString()));
        }
    }
}
