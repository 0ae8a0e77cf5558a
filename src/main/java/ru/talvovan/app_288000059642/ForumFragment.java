/*
 * Shows the messages of one forum feed on a pager page, with a list of pinned favourites above and
 * an input line for posting. createView builds the views and calls reloadAll, which runs a
 * background job. The jobs send their results back as events through handleMessage, and
 * dispatchResult routes them to the apply methods. Those replace the message lists, the link map
 * and the counters, then call setList. A counter per operation name in operations keeps the
 * loading view visible while any load runs. A change reload asked for during the first load waits
 * in changesPending until that load ends.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.talvovan.app_288000059642.adapters.ForumMessageAdapter;
import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.adapters.NotePagerAdapter;
import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.adapters.PinnedMessageAdapter;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair.PairSet;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.ThreadJobRunner;

/**
 * The message feed of a forum (or of a user): messages from the database, older pages, the
 * pinned favourites, posting and the scroll position kept between visits.
 */
public class ForumFragment extends BaseFragment {

    public static int activeInstances = 0;
    /**
     * Shared by every instance. onResume raises it and onPause lowers it, so isUserActive stays
     * true while any feed is resumed.
     */
    private static int visibleCount = 0;

    /** Saved scroll position: the message at the top of the list and its offset. */
    public static class ScrollPosition {
        public int serId;
        public int numId;
        public int unauthId;
        public int expanded;
        public int offset;

        public ScrollPosition(int serId, int numId, int unauthId, int expanded, int offset) {
            this.serId = serId;
            this.numId = numId;
            this.unauthId = unauthId;
            this.expanded = expanded;
            this.offset = offset;
        }
    }

    /** Orders messages by date, then by server ids. */
    public static class MessageDateComparator implements Comparator<ForumMsgItem> {
        @Override
        public int compare(ForumMsgItem a, ForumMsgItem b) {
            // Compares with < rather than subtracting, so large times or ids cannot overflow the
            // result. For example, two posts at the same postTime with serverIds 5 and 7 give -1,
            // so 5 comes first. msgNo decides only when both earlier keys are equal.
            if (a.postTime != b.postTime) return a.postTime < b.postTime ? -1 : 1;
            if (a.serverId != b.serverId) return a.serverId < b.serverId ? -1 : 1;
            return Integer.compare(a.msgNo, b.msgNo);
        }
    }

    /** Date order that keeps messages without a server id (not sent yet) at the end. */
    public static class SentFirstDateComparator implements Comparator<ForumMsgItem> {
        @Override
        public int compare(ForumMsgItem a, ForumMsgItem b) {
            // A serverId of 0 or below counts as not sent. For example, a with serverId 0 and b
            // with serverId 3 gives 1, which puts a after b. Two items on the same side fall back
            // to the plain date order.
            boolean sentA = a.serverId > 0, sentB = b.serverId > 0;
            if (sentA != sentB) return sentA ? -1 : 1;
            return new MessageDateComparator().compare(a, b);
        }
    }

    /** First load of the feed (event 174). */
    public static class ChatState {
        /**
         * applyState ignores the whole state unless tag equals the fragment's getTagString, so a
         * result for another feed changes nothing.
         */
        final String tag;
        final int categoryId, listType;
        final ArrayList<ForumMsgItem> pendingItems, loadedItems, sortedItems;
        final HashMap<IntPair, PairSet> positionMap;
        final List<ForumMsgItem> pinnedItems, favoriteItems;
        final PairSet pinnedKeys, favoriteKeys;
        /**
         * applyState copies headCount to hasMoreBottom, itemCount to loadedCount, replyCount to
         * importantCount, maxTop to firstVisiblePos, maxSecond to lastMessageIndex, and focusA,
         * focusB to msgSerId, msgNumId.
         */
        final int maxY, maxX, headCount, itemCount, replyCount, maxTop, maxSecond, minKey, focusA, focusB, targetIndex;
        /**
         * hasDuplicates becomes hasMoreHistory. keepScroll makes applyState scroll to the bottom
         * with focus once the list is set.
         */
        final boolean hasDuplicates, dirty, keepScroll, replaceExisting;
        /**
         * Run last in applyState, after the list is set and after any scrolling.
         */
        final Runnable onDone;
        /**
         * When set, it takes precedence over targetIndex. Its position in the shown list becomes
         * anchorPosition, and that is -1 when the message is not shown.
         */
        final IntPair anchorKey;

        ChatState(String tag, int categoryId, int listType, ArrayList<ForumMsgItem> pendingItems,
                  ArrayList<ForumMsgItem> loadedItems, HashMap<IntPair, PairSet> positionMap,
                  ArrayList<ForumMsgItem> sortedItems, List<ForumMsgItem> pinnedItems, PairSet pinnedKeys,
                  int maxY, int maxX, List<ForumMsgItem> favoriteItems, PairSet favoriteKeys,
                  boolean hasDuplicates, int headCount, int itemCount, int replyCount, boolean dirty,
                  int maxTop, int maxSecond, int unused, int minKey, int focusA, int focusB,
                  int targetIndex, boolean keepScroll, boolean replaceExisting, Runnable onDone, IntPair anchorKey) {
            this.tag = tag;
            this.categoryId = categoryId;
            this.listType = listType;
            this.pendingItems = pendingItems;
            this.loadedItems = loadedItems;
            this.positionMap = positionMap;
            this.sortedItems = sortedItems;
            this.pinnedItems = pinnedItems;
            this.pinnedKeys = pinnedKeys;
            this.maxY = maxY;
            this.maxX = maxX;
            this.favoriteItems = favoriteItems;
            this.favoriteKeys = favoriteKeys;
            this.hasDuplicates = hasDuplicates;
            this.headCount = headCount;
            this.itemCount = itemCount;
            this.replyCount = replyCount;
            this.dirty = dirty;
            this.maxTop = maxTop;
            this.maxSecond = maxSecond;
            this.minKey = minKey;
            this.focusA = focusA;
            this.focusB = focusB;
            this.targetIndex = targetIndex;
            this.keepScroll = keepScroll;
            this.replaceExisting = replaceExisting;
            this.onDone = onDone;
            this.anchorKey = anchorKey;
        }
    }

    /** Changed and new messages merged into the feed (event 175). */
    public static class MessageListRequest {
        /**
         * applyChanges stores newMessages as extraMessages and cachedMessages as messages.
         * sortedMessages becomes the shown list.
         */
        final ArrayList<ForumMsgItem> newMessages, cachedMessages, sortedMessages;
        final boolean forceReload, filterEnabled, hasNewer, selected;
        /**
         * applyChanges maps maxMessageId to firstVisiblePos, maxReceivedDate to lastMessageIndex,
         * unreadCount to loadedCount, unreadUserCount to importantCount, addedCount to
         * hasMoreBottom, and targetId, targetTopicId to msgSerId, msgNumId.
         */
        final int topicId, forumId, maxMessageId, maxReceivedDate, firstVisibleIndex, totalCount,
                unreadCount, unreadUserCount, addedCount, selectedIndex, targetId, targetTopicId, skippedCount;
        final ScrollPosition scrollState;
        final HashMap<IntPair, PairSet> messageLinks;
        /**
         * Compared with getTagString in applyChanges. A request whose value differs is dropped.
         */
        final String searchQuery;
        final Runnable onFinished;
        /**
         * Not final, so it can be set after construction. Together with forceReload, it makes
         * applyChanges copy selectedIndex into anchorPosition and scroll to the bottom.
         */
        public boolean needsScroll;

        MessageListRequest(ArrayList<ForumMsgItem> newMessages, ArrayList<ForumMsgItem> cachedMessages,
                           ArrayList<ForumMsgItem> sortedMessages, boolean forceReload, int topicId, int forumId,
                           int pageNumber, int sortMode, int maxMessageId, int maxReceivedDate, int unused,
                           boolean filterEnabled, int firstVisibleIndex, int totalCount, int unreadCount,
                           int unreadUserCount, boolean hasNewer, int addedCount, int selectedIndex, int targetId,
                           int targetTopicId, ScrollPosition scrollState, HashMap<IntPair, PairSet> messageLinks,
                           String searchQuery, Runnable onFinished, int skippedCount, boolean selected) {
            this.newMessages = newMessages;
            this.cachedMessages = cachedMessages;
            this.sortedMessages = sortedMessages;
            this.forceReload = forceReload;
            this.topicId = topicId;
            this.forumId = forumId;
            this.maxMessageId = maxMessageId;
            this.maxReceivedDate = maxReceivedDate;
            this.filterEnabled = filterEnabled;
            this.firstVisibleIndex = firstVisibleIndex;
            this.totalCount = totalCount;
            this.unreadCount = unreadCount;
            this.unreadUserCount = unreadUserCount;
            this.hasNewer = hasNewer;
            this.addedCount = addedCount;
            this.selectedIndex = selectedIndex;
            this.targetId = targetId;
            this.targetTopicId = targetTopicId;
            this.scrollState = scrollState;
            this.messageLinks = messageLinks;
            this.searchQuery = searchQuery;
            this.onFinished = onFinished;
            this.skippedCount = skippedCount;
            this.selected = selected;
        }
    }

    /** A page of older messages (event 176). */
    public static class MessagePageRequest {
        /**
         * applyPage reads count, flaggedCount and prependCount into loadedCount, importantCount
         * and hasMoreBottom. hasDuplicates becomes hasMoreHistory.
         */
        int kind, maxA, maxB, prependCount, count, flaggedCount, addedCount, anchorId, anchorKey, mode, flags;
        final int forumId, categoryId;
        boolean filterEnabled, hasDuplicates, forceReload;
        ArrayList<ForumMsgItem> allItems, loadedItems, pendingItems;
        HashMap<IntPair, PairSet> ranges;
        /**
         * Compared with getTagString in applyPage. A page for another feed is ignored.
         */
        final String token;

        /**
         * Leaves allItems null, and applyPage drops a page whose allItems is null. A request built
         * this way is applied only after allItems is filled in.
         */
        MessagePageRequest(int forumId, int categoryId, int flags, String token) {
            this.forumId = forumId;
            this.categoryId = categoryId;
            this.flags = flags;
            this.token = token;
        }

        MessagePageRequest(int kind, int forumId, int categoryId, int rootSerId, int rootNumId, int maxA, int maxB,
                           int unused, boolean filterEnabled, ArrayList<ForumMsgItem> allItems,
                           ArrayList<ForumMsgItem> loadedItems, ArrayList<ForumMsgItem> pendingItems,
                           HashMap<IntPair, PairSet> ranges, boolean hasDuplicates, int prependCount, int count,
                           int flaggedCount, int addedCount, int anchorId, int anchorKey, int mode,
                           boolean forceReload, int flags, String token) {
            // Chains to the short constructor first, so forumId, categoryId, flags and token are
            // set in one place.
            this(forumId, categoryId, flags, token);
            this.kind = kind;
            this.maxA = maxA;
            this.maxB = maxB;
            this.filterEnabled = filterEnabled;
            this.allItems = allItems;
            this.loadedItems = loadedItems;
            this.pendingItems = pendingItems;
            this.ranges = ranges;
            this.hasDuplicates = hasDuplicates;
            this.prependCount = prependCount;
            this.count = count;
            this.flaggedCount = flaggedCount;
            this.addedCount = addedCount;
            this.anchorId = anchorId;
            this.anchorKey = anchorKey;
            this.mode = mode;
            this.forceReload = forceReload;
        }
    }

    /** Messages loaded down to the first unread one (event 177). */
    public static class MessagePageState {
        /**
         * applyUnreadPage reads loadedCount, importantCount and prependCount, then scrolls to
         * firstPendingIndex.
         */
        int startIndex, maxPosA, maxPosB, prependCount, loadedCount, importantCount, addedCount, minRows,
                firstPendingIndex, firstPendingId;
        final int forumId, categoryId;
        boolean filterEnabled, hasDuplicates, limitReached, fromCache;
        ArrayList<ForumMsgItem> sortedMarks, dbMarks, loadedMessages;
        HashMap<IntPair, PairSet> extraMarks;
        /**
         * Compared with getTagString in applyUnreadPage. A state for another feed is ignored.
         */
        final String stateKey;

        /**
         * Leaves sortedMarks null, and applyUnreadPage ignores a state whose sortedMarks is null.
         */
        MessagePageState(int forumId, int categoryId, String stateKey) {
            this.forumId = forumId;
            this.categoryId = categoryId;
            this.stateKey = stateKey;
        }

        MessagePageState(int startIndex, int forumId, int categoryId, int rootSerId, int rootNumId, int maxPosA,
                         int maxPosB, int unused, boolean filterEnabled, ArrayList<ForumMsgItem> sortedMarks,
                         ArrayList<ForumMsgItem> dbMarks, ArrayList<ForumMsgItem> loadedMessages,
                         HashMap<IntPair, PairSet> extraMarks, boolean hasDuplicates, int prependCount,
                         int loadedCount, int importantCount, int addedCount, int minRows, int firstPendingIndex,
                         int firstPendingId, boolean limitReached, boolean fromCache, String stateKey) {
            this(forumId, categoryId, stateKey);
            this.startIndex = startIndex;
            this.maxPosA = maxPosA;
            this.maxPosB = maxPosB;
            this.filterEnabled = filterEnabled;
            this.sortedMarks = sortedMarks;
            this.dbMarks = dbMarks;
            this.loadedMessages = loadedMessages;
            this.extraMarks = extraMarks;
            this.hasDuplicates = hasDuplicates;
            this.prependCount = prependCount;
            this.loadedCount = loadedCount;
            this.importantCount = importantCount;
            this.addedCount = addedCount;
            this.minRows = minRows;
            this.firstPendingIndex = firstPendingIndex;
            this.firstPendingId = firstPendingId;
            this.limitReached = limitReached;
            this.fromCache = fromCache;
        }
    }

    /** Answer of the feed history request (event 170). */
    public static class ChannelHolder {
        final Element element;
        /**
         * A non-null text is shown as a long toast when an activity exists. The load170 operation
         * ends either way.
         */
        final String errorText;

        ChannelHolder(Element element, String errorText) {
            this.element = element;
            this.errorText = errorText;
        }
    }

    /** Messages of a feed read without authorization (event 186). */
    public static class MessageBatch {
        final String forumKey;
        final ArrayList<ForumMsgItem> messages;
        /**
         * applyBatch sets unauthPage to -1 when this is true, which stops loadOlderMessages from
         * asking for more pages without authorization.
         */
        final boolean reachedEnd;
        /**
         * When set, applyBatch only shows it as a toast and keeps the current list.
         */
        final String errorText;

        MessageBatch(String forumKey, ArrayList<ForumMsgItem> messages, boolean reachedEnd, String errorText) {
            this.forumKey = forumKey;
            this.messages = messages;
            this.reachedEnd = reachedEnd;
            this.errorText = errorText;
        }
    }

    /**
     * Both ids stay -1 until readArguments parses the element code. Together they form the key
     * that getTagString returns and that every loaded result is checked against.
     */
    public int elementType = -1;
    public int elementId = -1;
    public int rootSerId = -1;
    public int rootNumId = -1;
    /**
     * Start from the arguments, with -1 when missing. applyState and applyChanges then overwrite
     * them with the focus ids of each load.
     */
    public int msgSerId = -1;
    public int msgNumId = -1;
    public boolean filterEnabled;
    /**
     * scrollToFirstUnreadMessage loads toward the first unread message only when this is positive.
     * At 0 or -1 it scrolls to the bottom instead.
     */
    public int firstUnreadPos = -1;
    public int firstVisiblePos;
    public int lastMessageIndex;
    public ArrayList<ForumMsgItem> messages = new ArrayList<>();
    /**
     * The adapter was given this very list, so setList refills it in place instead of replacing
     * it.
     */
    public ArrayList<ForumMsgItem> shownMessages = new ArrayList<>();
    public ArrayList<ForumMsgItem> extraMessages = new ArrayList<>();
    /**
     * Passed to the adapter at construction. The apply methods clear and refill it so the adapter
     * keeps seeing the current links.
     */
    public HashMap<IntPair, PairSet> messageCache = new HashMap<>();
    /**
     * Handed to the favourites adapter, so applyState refills it in place and then notifies that
     * adapter.
     */
    public ArrayList<ForumMsgItem> pendingMessages = new ArrayList<>();
    private List<ForumMsgItem> pinnedMessages = new ArrayList<>();
    public int loadedCount;
    public int importantCount;
    public boolean hasMoreHistory;
    public int hasMoreBottom;
    public int currentIndex = -1;
    /**
     * Set by markScreenAsVisible and reset in onPause.
     */
    public boolean isMarkedVisible;
    /**
     * True when the arguments name a message with positive ids. applyState clears it after the
     * first load is applied.
     */
    public boolean scrollToMsgFromMark;
    public Element currentChat;
    private String tabTitle;
    private String pageElementCode;
    /**
     * Decided once in readArguments. It routes loads to the task that needs no authorization,
     * hides the input bar and drops the edit and reply menu items.
     */
    private boolean unauthorized;
    /**
     * Starts at 1, grows by one for each batch, and becomes -1 once a batch reports the end.
     */
    private int unauthPage = 1;
    /**
     * Lets requestHistory ask the server only once. loadOlderMessages resets it each time a new
     * top message is requested.
     */
    private boolean historyRequested;
    /**
     * Compared by reference with the current top item. A second request for the same top item
     * turns into a history request.
     */
    private ForumMsgItem requestedOlder;
    /**
     * Counts started operations by name. For example, two starts of "load174" need two
     * endOperation calls before the name is removed.
     */
    private final HashMap<String, Integer> operations = new HashMap<>();
    /** Stored messages reported while the whole list loads: read once it is shown, as changes read from the list it gives. */
    private boolean changesPending;

    public int anchorPosition = -1;
    /**
     * -1 means no saved position. loadScrollPosition returns null when both savedSerId and
     * savedUnauthId are negative.
     */
    public int savedSerId = -1;
    public int savedNumId;
    public int savedScroll;
    public int savedUnauthId = -1;
    private int savedExpanded;

    /**
     * The view fields stay null until createView runs, which is why so many methods check them
     * first.
     */
    public MessagesListView messageList;
    public ForumMessageAdapter adapter;
    private PinnedMessageAdapter favoritesAdapter;
    private View scrollButton;
    private View inputBar;
    private EditText messageInput;
    private View loadingView;
    /**
     * The message being answered. When null, sendMessage posts under this fragment's root ids.
     */
    private ForumMsgItem replyTo;

    public static String getForumKey(int elementType, int elementId) {
        // Also used as the log and tag string, so loaded results are matched per element type and
        // id.
        return SettingsKeys.feedKey(elementType, elementId);
    }

    public static String getLastInfoKey(int elementType, int elementId) {
        return getForumKey(elementType, elementId);
    }

    /** The user is counted as active while a feed is shown and the app is in front. */
    public static boolean isUserActive() {
        // visibleCount is shared by all instances, so any resumed feed counts.
        return visibleCount > 0 && BaseActivity.isInForeground();
    }

    /** Group chats (type 3) have no feed history. */
    public static boolean isGroupChat(Element element) {
        return element != null && element.getType() == 3;
    }

    /**
     * The tab's numberCount and countLimit become the message ids, and firstIndex and lastIndex
     * become the root ids. A null tab gives empty arguments, and readArguments then falls back to
     * -1 for every id.
     */
    public static ForumFragment newInstanceFromMessage(NumberedTabFragmentStateAdapter.TabState tab) {
        Bundle arguments = new Bundle();
        if (tab != null) {
            arguments.putString("bundle_param_element", tab.elementString);
            arguments.putInt("forum_msg_ser_id", tab.numberCount);
            arguments.putInt("forum_msg_num_id", tab.countLimit);
            arguments.putInt("forum_msg_root_ser_id", tab.firstIndex);
            arguments.putInt("forum_msg_root_num_id", tab.lastIndex);
        }
        ForumFragment fragment = new ForumFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** The start tab of a channel: the feed of the home page element. */
    public static ForumFragment newInstanceByTab(String title, String elementCode) {
        // Passes no message ids, so readArguments sets them all to -1 and scrollToMsgFromMark
        // stays false.
        Bundle arguments = new Bundle();
        arguments.putString("forum_tab_title", title);
        arguments.putString("bundle_param_element", elementCode);
        ForumFragment fragment = new ForumFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** Counts (serId:numId) as a link of the (pSer:pNum) message. */
    public static void addCount(int serId, int numId, int pSer, int pNum, HashMap<IntPair, PairSet> map) {
        // Parents with a zero or negative id are not recorded. For example, addCount(5, 7, 2, 3,
        // map) creates the set for (2, 3) if needed and adds (5, 7), while a parent of (0, 3) is
        // skipped.
        if (pSer <= 0 || pNum <= 0) return;
        IntPair key = new IntPair(pSer, pNum);
        PairSet set = map.get(key);
        if (set == null) {
            set = new PairSet();
            map.put(key, set);
        }
        set.addPair(serId, numId);
    }

    /** Takes (serId:numId) off the links of the (pSer:pNum) message. */
    public static void putKeyPair(int serId, int numId, int pSer, int pNum, HashMap<IntPair, PairSet> map) {
        // No set for the parent means nothing to remove. Removing its last pair deletes the key,
        // so the map holds no empty sets.
        PairSet set = map.get(new IntPair(pSer, pNum));
        if (set == null) return;
        set.removePair(serId, numId);
        if (set.isEmpty()) map.remove(new IntPair(pSer, pNum));
    }

    /** The messages of a list that are not in the database yet and are not deleted. */
    public static ArrayList<ForumMsgItem> filterItems(ArrayList<ForumMsgItem> items) {
        // Null input gives null, not an empty list. Null entries are skipped.
        if (items == null) return null;
        ArrayList<ForumMsgItem> result = new ArrayList<>();
        for (ForumMsgItem item : items) {
            if (item != null && item.virtual && !item.isDeleted()) result.add(item);
        }
        return result;
    }

    /**
     * Returns the first item that passes any one of the three tests, checked item by item.
     * unauthId is used only when positive and materialId only when not empty.
     */
    public static ForumMsgItem findMessage(ArrayList<ForumMsgItem> items, int unauthId, int serId, int numId, String materialId) {
        for (ForumMsgItem item : items) {
            if (item == null) continue;
            if (item.serverId == serId && item.msgNo == numId) return item;
            if (unauthId > 0 && item.messageId == unauthId) return item;
            if (materialId != null && materialId.length() > 0 && materialId.equals(item.newsContent)) return item;
        }
        return null;
    }

    /** Puts the row values into an item already in the list; false when nothing changed. */
    public static boolean updateMessage(ForumMsgItem item, int messageId, int threadId, int serverId, int msgNo,
                                        int elementId, int rootServerId, int rootMsgNo, int replyToServerId,
                                        int replyToMsgNo, int userId, int postTime, int lastEditTime, int sendState,
                                        int importance, int readMark, String subject, String bodyText,
                                        boolean hasUnread, int forumId, boolean extraFlag, int pinOrder,
                                        ru.talvovan.app_288000059642.utils.JsonUtils.RepostInfo repostInfo,
                                        ru.talvovan.app_288000059642.utils.JsonUtils.OriginalPost originalPost,
                                        String newsContent, String commentContent, String postType) {
        // Only these fields decide whether the row changed. A difference only in other values,
        // such as userId, postTime or postType, returns false and copies nothing. Strings are
        // compared null-safely, and the two JSON objects with Objects.equals.
        boolean changed = item.serverId != serverId || item.msgNo != msgNo || item.lastEditTime != lastEditTime
                || item.sendState != sendState || item.readMark != readMark || item.pinOrder != pinOrder
                || !equal(item.bodyText, bodyText) || !equal(item.subject, subject)
                || item.importance != importance || item.hasUnread != hasUnread
                || !equal(item.newsContent, newsContent) || !equal(item.commentContent, commentContent)
                || !Objects.equals(item.repostInfo, repostInfo) || !Objects.equals(item.originalPost, originalPost);
        if (!changed) return false;
        // The values go through the ForumMsgItem constructor and are copied back field by field,
        // so the existing object stays in place. Lists and the adapter that hold it see the new
        // data without being rebuilt.
        ForumMsgItem fresh = new ForumMsgItem(messageId, threadId, serverId, msgNo, elementId, rootServerId, rootMsgNo,
                replyToServerId, replyToMsgNo, userId, postTime, lastEditTime, sendState, importance, readMark,
                subject, bodyText, hasUnread, forumId, extraFlag, pinOrder, repostInfo, originalPost, newsContent,
                commentContent, postType);
        item.messageId = fresh.messageId;
        item.threadId = fresh.threadId;
        item.serverId = fresh.serverId;
        item.msgNo = fresh.msgNo;
        item.elementId = fresh.elementId;
        item.rootServerId = fresh.rootServerId;
        item.rootMsgNo = fresh.rootMsgNo;
        item.replyToServerId = fresh.replyToServerId;
        item.replyToMsgNo = fresh.replyToMsgNo;
        item.userId = fresh.userId;
        item.postTime = fresh.postTime;
        item.lastEditTime = fresh.lastEditTime;
        item.sendState = fresh.sendState;
        item.importance = fresh.importance;
        item.readMark = fresh.readMark;
        item.subject = fresh.subject;
        item.bodyText = fresh.bodyText;
        item.hasUnread = fresh.hasUnread;
        item.forumId = fresh.forumId;
        item.extraFlag = fresh.extraFlag;
        item.pinOrder = fresh.pinOrder;
        item.repostInfo = fresh.repostInfo;
        item.originalPost = fresh.originalPost;
        item.newsContent = fresh.newsContent;
        item.commentContent = fresh.commentContent;
        item.postType = fresh.postType;
        // Marks the item as stored, so filterItems no longer returns it.
        item.virtual = false;
        // Cached render results are dropped so the next bind rebuilds them from the new text.
        item.cachedText = null;
        item.bodySource = null;
        item.cachedHeader = null;
        item.plainTextCache = null;
        return true;
    }

    private static boolean equal(String a, String b) {
        // Two nulls are equal. Null and any string are not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String getLogTag() {
        return getForumKey(elementType, elementId);
    }

    @Override
    public String getImageInfo(SessionManager.IntPair codes) {
        // Null before createView has built the adapter.
        return adapter != null ? adapter.getImageHtml(codes) : null;
    }

    @Override
    public String getTagString() {
        return getLogTag();
    }

    @Override
    public String describe() {
        return String.format("ForumFragment>%d:%d root=%d:%d", elementType, elementId, rootSerId, rootNumId);
    }

    public Element getElement() {
        return currentChat;
    }

    public Element getSelectedForum() {
        return currentChat;
    }

    public int getElementType() {
        return elementType;
    }

    public int getElementId() {
        return elementId;
    }

    public int getMessageSerialId() {
        return msgSerId;
    }

    public int getMessageNumericId() {
        return msgNumId;
    }

    public int getRootSerialId() {
        return rootSerId;
    }

    public int getRootNumericId() {
        return rootNumId;
    }

    public ScrollPosition loadScrollPosition() {
        if (savedSerId < 0 && savedUnauthId < 0) return null;
        // savedExpanded is passed through as stored. dropStoredPos leaves it alone.
        return new ScrollPosition(savedSerId, savedNumId, savedUnauthId, savedExpanded, savedScroll);
    }

    public void dropStoredPos(String reason) {
        AppLogger.logInfo("OFF", String.format("%s dropStoredPos %s", toString(), reason));
        // Clearing the ids makes loadScrollPosition return null until storePosition or
        // loadStateExtra sets them again.
        savedSerId = -1;
        savedNumId = -1;
        savedUnauthId = -1;
        savedScroll = 0;
    }

    private void readArguments(Bundle args) {
        if (args == null) return;
        tabTitle = args.getString("forum_tab_title");
        // The element code is parsed into x as the type and y as the id. A missing key gives an
        // empty string.
        pageElementCode = BundleUtils.getString(args, "bundle_param_element", "");
        IntPair element = Element.parseElementString(pageElementCode);
        elementType = element.x;
        elementId = element.y;
        msgSerId = args.getInt("forum_msg_ser_id", -1);
        msgNumId = args.getInt("forum_msg_num_id", -1);
        rootSerId = args.getInt("forum_msg_root_ser_id", -1);
        rootNumId = args.getInt("forum_msg_root_num_id", -1);
        // Both ids must be positive. For example, ser 4 and num 0 does not count as a request to
        // scroll to a message.
        scrollToMsgFromMark = msgSerId > 0 && msgNumId > 0;
        // Catalog is asked only for a non-negative id. Otherwise currentChat stays null, and
        // sending, history and the material editor do nothing.
        currentChat = elementId >= 0 ? Catalog.getElement(elementId, elementType) : null;
        // Checked only here, so a user who registers later is still treated as unauthorized until
        // the arguments are read again.
        unauthorized = !NClient.registeredUserExists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read and the view inflated only the first time. Later calls reuse the kept
        // content view after clearContentView.
        if (getContentView() == null) {
            // Saved state takes precedence over the arguments through getArgsOrDefault, and
            // saveStateExtra copies the arguments into it.
            readArguments(getArgsOrDefault(savedInstanceState));
            View view = inflater.inflate(R.layout.fragment_forum, container, false);
            setContentView(view);
            ViewPager pager = view.findViewById(R.id.forumPager);
            pager.setAdapter(new NotePagerAdapter(this));
        } else {
            clearContentView();
        }
        return getContentView();
    }

    /** The page of the pager: favourites, the message list and the input line. */
    public View createView() {
        View view = LayoutInflater.from(getMainActivity()).inflate(R.layout.forum_content, null);
        messageList = view.findViewById(R.id.forumMessagesList);
        scrollButton = view.findViewById(R.id.forumScrollButton);
        inputBar = view.findViewById(R.id.forumInputBar);
        messageInput = view.findViewById(R.id.forumMessageInput);
        loadingView = view.findViewById(R.id.forumLoading);
        ListView favorites = view.findViewById(R.id.forumFavoritesList);
        // Shares pendingMessages, so the favourites refresh whenever applyState refills that list.
        favoritesAdapter = new PinnedMessageAdapter(getMainActivity(), pendingMessages, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on a favourite with an IntPair tag scrolls the main list to that
                        // message. Other tags are ignored.
                        if (v.getTag() instanceof IntPair) scrollToMessage((IntPair) v.getTag());
                    }
                }, currentChat, null, new MarkMenuClickListener(this));
        favorites.setAdapter(favoritesAdapter);
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageMenu(v);
            }
        };
        View.OnClickListener replyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ForumMsgItem) {
                    // replyTo stays set until the message is sent or back is pressed.
                    replyTo = (ForumMsgItem) v.getTag();
                    openMessageEditor();
                }
            }
        };
        // The thread button, the quote and "Есть ответы" carry keys ending in "rootSer;rootNum;ser;num;": the thread opens at the message.
        View.OnClickListener threadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.split drops the trailing empty part, so n counts only real fields. For
                // example, "a;10;20;30;40;" gives n = 5, root 10:20 from ids[1] and ids[2], and
                // message 30:40 from ids[3] and ids[4].
                String[] ids = String.valueOf(v.getTag()).split(";");
                int n = ids.length;
                // Opens a new forum activity for the same element, positioned at the message and
                // its thread root.
                startActivity(BaseActivity.createForumIntent(getMainActivity(), elementId, elementType, false, "",
                        Integer.parseInt(ids[n - 2]), Integer.parseInt(ids[n - 1]))
                        .putExtra("forum_msg_root_ser_id", Integer.parseInt(ids[n - 4]))
                        .putExtra("forum_msg_root_num_id", Integer.parseInt(ids[n - 3])));
            }
        };
        // ForumMsgItem.bindView puts the content slot on the menu image, the menu slot on "Комментарии",
        // the reply slot on the thread button and the quote, the info slot on "Есть ответы".
        adapter = new ForumMessageAdapter(getMainActivity(), shownMessages, null, menuListener, replyListener, threadListener, null,
                null, threadListener, null, new PairSet(), messageCache, new ForumMessageAdapter.ToggleListener() {
                    @Override
                    public void onToggle(boolean addread) {
                        // A post read on screen lowers the forum's unread count.
                        ForumModule.reloadCounts(null);
                    }
                }, null, null, null, this);
        // The list is attached after construction, and the width below is read from the screen
        // size.
        adapter.listView = messageList;
        // The message text is laid out to the screen width, as MessagesHistoryFragment does.
        adapter.viewWidth = getScreenSize().x;
        messageList.setAdapter(adapter);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int state) {
            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // Runs on every scroll callback while the first row is visible. The requestedOlder
                // check in loadOlderMessages keeps this from repeating the same database request.
                if (first == 0 && visible > 0 && total > 0) loadOlderMessages();
                invalidateScrollBtnInfo("onScroll");
            }
        });
        scrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom(true, "scrollButton");
            }
        });
        view.findViewById(R.id.forumSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Hidden when no registered user exists, and openMessageEditor refuses to show it then.
        inputBar.setVisibility(unauthorized ? View.GONE : View.VISIBLE);
        // The first load starts as soon as the page view exists.
        reloadAll(false);
        return view;
    }

    private void startOperation(String name) {
        // Counts per name, so overlapping loads of one name need matching endOperation calls.
        Integer count = operations.get(name);
        operations.put(name, count == null ? 1 : count + 1);
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
    }

    public void endOperation(String name) {
        Integer count = operations.get(name);
        // Ending a name that was never started changes nothing. For example, with load174 at 2,
        // one call leaves 1 and the loading view stays visible.
        if (count == null || count <= 1) operations.remove(name);
        else operations.put(name, count - 1);
        // The loading view hides only after every name has been removed.
        if (operations.isEmpty() && loadingView != null) loadingView.setVisibility(View.GONE);
        // A change reload held back during the first load runs once load174 is gone, even if other
        // operations still run.
        if (changesPending && !operations.containsKey("load174")) {
            changesPending = false;
            reloadChanges(null);
        }
    }

    /** A load ended without a result for the UI: only its operation is closed. */
    public void finishTask(int event) {
        AppLogger.logInfo("OFF", String.format("%s finishTask %d", toString(), event));
        // The name comes from the event number. For example, 174 closes "load174".
        endOperation("load" + event);
    }

    /** Reads the feed from the database; with no user session, from the server without authorization. */
    public void reloadAll(boolean focus) {
        if (unauthorized) {
            // This path starts no operation, so the loading view is not shown for it.
            ThreadJobRunner.runJob(new UnauthForumMessagesTask(this, Element.buildTalvovanId(elementType, elementId), this, null, 0, -1, true));
            return;
        }
        // Closed when event 174 reaches dispatchResult, or through finishTask(174).
        startOperation("load174");
        ThreadJobRunner.runJob(new ListLoader(this, this, true, null, true, focus));
    }

    public void reloadChanges(Runnable done) {
        // Starts no operation. Its event 175 result is applied without calling endOperation.
        ThreadJobRunner.runJob(new MessageLoaderTask(this, this, done, false));
    }

    private int oldestDate() {
        // Index 0 is taken as the oldest shown post. An empty list gives -1, which stops
        // loadOlderMessages.
        return shownMessages.isEmpty() ? -1 : shownMessages.get(0).postTime;
    }

    /**
     * Asks once per oldest post shown (posts of one second are paged too): the loaders answer only
     * when they found rows, so a second try at the same post asks the server for the history instead.
     */
    public void loadOlderMessages() {
        // Nothing is loaded while the list is empty or the top post has no positive time.
        if (oldestDate() <= 0) return;
        if (shownMessages.get(0) == requestedOlder) {
            if (!unauthorized) requestHistory();
            return;
        }
        // The top item is remembered before the job runs, so a repeat call while it is still on
        // top goes to the history branch.
        requestedOlder = shownMessages.get(0);
        historyRequested = false;
        if (unauthorized) {
            // unauthPage is -1 after the last batch, so no further pages are requested.
            if (unauthPage < 0) return;
            // Passes the current list with the ids of its first and last items.
            ThreadJobRunner.runJob(new UnauthForumMessagesTask(this, Element.buildTalvovanId(elementType, elementId), this, shownMessages,
                    shownMessages.get(0).id, shownMessages.get(shownMessages.size() - 1).id, false));
            return;
        }
        // The oldest shown date bounds the next page that MessageLoader reads.
        ThreadJobRunner.runJob(new MessageLoader(this, this, oldestDate(), -1, -1, false, 0));
    }

    /** Loads down to the first unread message and then scrolls to it. */
    public void scrollToFirstUnreadMessage() {
        // With no dated posts or no unread position it only scrolls to the bottom, without focus.
        if (oldestDate() <= 0 || firstUnreadPos <= 0) {
            scrollToBottom(false, "scrollToFirstUnreadMessage");
            return;
        }
        ThreadJobRunner.runJob(new MarksLoader(this, false, this, oldestDate(), firstUnreadPos));
    }

    private void requestHistory() {
        // Sent at most once until loadOlderMessages resets the flag. Nothing happens without
        // currentChat.
        if (historyRequested || currentChat == null) return;
        historyRequested = true;
        startOperation("load170");
        ThreadJobRunner.runJob(new ForumHistoryTask(this, this, currentChat));
    }

    @Override
    public boolean handleMessage(Message msg) {
        return dispatchResult(msg);
    }

    private boolean dispatchResult(Message msg) {
        // Results return true. Events 99, 76 and 86 act and then return false, reporting them as
        // not consumed. Any other event goes to BaseFragment.
        switch (msg.what) {
            case 174:
                if (msg.obj instanceof ChatState) applyState((ChatState) msg.obj);
                // Runs even when obj is not a ChatState, so the load174 operation is closed in
                // every case.
                endOperation("load174");
                return true;
            case 175:
                if (msg.obj instanceof MessageListRequest) applyChanges((MessageListRequest) msg.obj);
                return true;
            case 176:
                if (msg.obj instanceof MessagePageRequest) applyPage((MessagePageRequest) msg.obj);
                return true;
            case 177:
                if (msg.obj instanceof MessagePageState) applyUnreadPage((MessagePageState) msg.obj);
                return true;
            case 170: {
                // Cast without a type check. A null holder only ends the operation.
                ChannelHolder holder = (ChannelHolder) msg.obj;
                if (holder != null && holder.errorText != null && getMainActivity() != null)
                    Toast.makeText(getMainActivity(), holder.errorText, Toast.LENGTH_LONG).show();
                endOperation("load170");
                return true;
            }
            case 186:
                if (msg.obj instanceof MessageBatch) applyBatch((MessageBatch) msg.obj);
                return true;
            case 99:
                // Messages were stored, e.g. the history asked for: the top of the list, when shown, reads older ones again.
                requestedOlder = null;
                if (messageList != null && messageList.getFirstVisiblePosition() == 0) loadOlderMessages();
            // Event 99 has no break and falls into this case, so stored messages also trigger a
            // change reload.
            case 76:
                // During the first load the reload is deferred, and endOperation runs it once
                // load174 ends.
                if (operations.containsKey("load174")) changesPending = true;
                else reloadChanges(null);
                return false;
            case 86:
                // The adapter is refreshed only when the image cache handed back views waiting for
                // that key.
                if (msg.obj instanceof String && adapter != null
                        && ImageCache.AttachedViewCache.getInstance().takeViews((String) msg.obj) != null)
                    adapter.notifyDataSetChanged();
                return false;
        }
        return super.handleMessage(msg);
    }

    private void setList(List<ForumMsgItem> sorted) {
        shownMessages.clear();
        shownMessages.addAll(sorted);
        // The adapter holds this same list, so clearing and refilling it in place is enough before
        // the notify.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void applyState(ChatState state) {
        // Drops a state loaded for another feed.
        if (!state.tag.equals(getTagString())) return;
        messages = state.pendingItems;
        extraMessages = state.loadedItems;
        messageCache.clear();
        messageCache.putAll(state.positionMap);
        hasMoreHistory = state.hasDuplicates;
        hasMoreBottom = state.headCount;
        loadedCount = state.itemCount;
        importantCount = state.replyCount;
        firstVisiblePos = state.maxTop;
        lastMessageIndex = state.maxSecond;
        msgSerId = state.focusA;
        msgNumId = state.focusB;
        pinnedMessages = state.pinnedItems;
        pendingMessages.clear();
        // Refilled in place because the favourites adapter holds this list, and notified before
        // the main list is set.
        pendingMessages.addAll(state.favoriteItems);
        if (favoritesAdapter != null) favoritesAdapter.notifyDataSetChanged();
        setList(state.sortedItems);
        scrollToMsgFromMark = false;
        if (state.anchorKey != null) {
            IntPair anchor = state.anchorKey;
            // indexOf searches the list just set, so the anchor is -1 when that message is not
            // shown.
            anchorPosition = indexOf(anchor.x, anchor.y);
        } else if (state.targetIndex >= 0) {
            anchorPosition = state.targetIndex;
        }
        // An empty feed after the first load asks the server for history once.
        if (shownMessages.isEmpty()) requestHistory();
        if (state.keepScroll) scrollToBottom(true, "loaded");
        if (state.onDone != null) state.onDone.run();
    }

    private void applyChanges(MessageListRequest request) {
        // Drops changes loaded for another feed.
        if (!request.searchQuery.equals(getTagString())) return;
        extraMessages = request.newMessages;
        messages = request.cachedMessages;
        messageCache.clear();
        messageCache.putAll(request.messageLinks);
        firstVisiblePos = request.maxMessageId;
        lastMessageIndex = request.maxReceivedDate;
        loadedCount = request.unreadCount;
        importantCount = request.unreadUserCount;
        hasMoreHistory = request.hasNewer;
        hasMoreBottom = request.addedCount;
        msgSerId = request.targetId;
        msgNumId = request.targetTopicId;
        // Measured before setList, so it reflects the list the user was looking at. A missing list
        // counts as at the bottom. For example, with 20 items and row 19 visible, it is true.
        boolean atBottom = messageList == null || messageList.getLastVisiblePosition() >= shownMessages.size() - 1;
        setList(request.sortedMessages);
        // A requested scroll takes precedence. Otherwise the list follows new posts only when the
        // user was already at the bottom, so reading older posts is not interrupted.
        if (request.needsScroll || request.forceReload) {
            anchorPosition = request.selectedIndex;
            scrollToBottom(false, "changes");
        } else if (atBottom) {
            scrollToBottom(false, "changes atBottom");
        }
        invalidateScrollBtnInfo("changes");
        if (request.onFinished != null) request.onFinished.run();
    }

    private void applyPage(MessagePageRequest page) {
        // A page without items or for another feed changes nothing.
        if (page.allItems == null || !page.token.equals(getTagString())) return;
        // The top item is kept so the view can be held on it after older posts are put above.
        ForumMsgItem top = shownMessages.isEmpty() ? null : shownMessages.get(0);
        extraMessages = page.loadedItems;
        messages = page.pendingItems;
        messageCache.clear();
        messageCache.putAll(page.ranges);
        loadedCount = page.count;
        importantCount = page.flaggedCount;
        hasMoreHistory = page.hasDuplicates;
        hasMoreBottom = page.prependCount;
        // Read before setList, while the rows on screen still match the old list.
        int offset = getTopOffset();
        setList(page.allItems);
        // Restores the old top item at its old pixel offset. For example, top at index 0 with
        // offset -12, after 30 older posts, becomes index 30 at -12. An item that is not found
        // gives -1, which scrollToItem ignores.
        if (top != null) scrollToItem(shownMessages.indexOf(top), offset, "olderPage");
    }

    private void applyUnreadPage(MessagePageState state) {
        // A state without sorted items or for another feed changes nothing.
        if (state.sortedMarks == null || !state.stateKey.equals(getTagString())) return;
        extraMessages = state.dbMarks;
        messages = state.loadedMessages;
        messageCache.clear();
        messageCache.putAll(state.extraMarks);
        loadedCount = state.loadedCount;
        importantCount = state.importantCount;
        hasMoreHistory = state.hasDuplicates;
        hasMoreBottom = state.prependCount;
        setList(state.sortedMarks);
        // Scrolls to the first pending index with no offset. When that index is negative it goes
        // to the last item.
        scrollToItem(state.firstPendingIndex >= 0 ? state.firstPendingIndex : shownMessages.size() - 1, 0, "firstUnread");
    }

    private void applyBatch(MessageBatch batch) {
        // On error the current list stays as it is.
        if (batch.errorText != null) {
            Toast.makeText(getMainActivity(), batch.errorText, Toast.LENGTH_LONG).show();
            return;
        }
        boolean first = shownMessages.isEmpty();
        // The batch replaces the whole shown list.
        setList(batch.messages);
        // For example, page 1 becomes 2. At the end it becomes -1, which stops further
        // unauthorized paging.
        unauthPage = batch.reachedEnd ? -1 : unauthPage + 1;
        // Only the first batch scrolls to the bottom. Later batches keep the position.
        if (first) scrollToBottom(false, "unauth");
    }

    private int indexOf(int serId, int numId) {
        // Linear search for the first match on both server id and message number. Returns -1 when
        // none matches.
        for (int i = 0; i < shownMessages.size(); i++) {
            ForumMsgItem item = shownMessages.get(i);
            if (item.serverId == serId && item.msgNo == numId) return i;
        }
        return -1;
    }

    private int getTopOffset() {
        // The first visible row's top in pixels, which is negative when that row is partly
        // scrolled off. It is 0 when there is no list or no rows.
        return messageList == null || messageList.getChildCount() == 0 ? 0 : messageList.getChildAt(0).getTop();
    }

    private void scrollToMessage(IntPair pair) {
        int index = indexOf(pair.x, pair.y);
        // A message that is not shown leaves the list where it is.
        if (index >= 0) scrollToItem(index, 0, "scrollToMessage");
    }

    public void scrollToItem(int position, int y, String reason) {
        // Negative positions, such as a failed lookup, are ignored. y is the pixel offset from the
        // list's top.
        if (messageList == null || position < 0) return;
        messageList.setSelectionFromTop(position, y);
        AppLogger.logInfo("OFF", String.format("%s scroll %d %s", toString(), position, reason));
    }

    public void scrollToBottom(boolean focus, String reason) {
        // Starts the "scrollToBottom" operation before ScrollToBottomStarter runs in this same
        // call.
        startOperation("scrollToBottom");
        new ScrollToBottomStarter(this, focus, reason).run();
    }

    public void invalidateScrollBtnInfo(String reason) {
        if (scrollButton == null || messageList == null) return;
        // Also true for an empty list, since any visible position is at least -1, so the button is
        // hidden then.
        boolean atBottom = messageList.getLastVisiblePosition() >= shownMessages.size() - 1;
        scrollButton.setVisibility(atBottom ? View.GONE : View.VISIBLE);
    }

    /** Marks the visible messages read once the screen is really shown to the user. */
    public void markScreenAsVisible(String reason) {
        isMarkedVisible = true;
        if (messageList == null || adapter == null) return;
        // Visible positions past the end of shownMessages are skipped.
        int last = Math.min(messageList.getLastVisiblePosition(), shownMessages.size() - 1);
        for (int i = Math.max(0, messageList.getFirstVisiblePosition()); i <= last; i++) {
            // A row is read once it is measured and its top or centre lies in the list.
            View row = messageList.getChildAt(i - messageList.getFirstVisiblePosition());
            shownMessages.get(i).wasMeasured = row != null && row.getHeight() > 0;
            // The row's centre must not lie above the list and its top must lie above the list's
            // bottom edge. For example, top -40 with height 100 has its centre at 10 and counts,
            // while top -60 does not.
            shownMessages.get(i).isLayoutReady = row != null && row.getTop() + row.getHeight() / 2 >= 0 && row.getTop() < messageList.getHeight();
            adapter.onItemExpanded(shownMessages.get(i), false);
        }
        invalidateScrollBtnInfo(reason);
    }

    public void onUserInteraction(String reason) {
        markScreenAsVisible(reason);
    }

    /** The action bar button: reloads the feed while the progress indicator shows. */
    public void showLoadingIndicator() {
        reloadAll(false);
    }

    public boolean handleBackAction() {
        // Back is consumed only while a reply target exists. Otherwise it returns false and the
        // caller handles back.
        if (inputBar != null && replyTo != null) {
            replyTo = null;
            hideKeyboard();
            return true;
        }
        return false;
    }

    public void openMessageEditor() {
        // Nothing opens before createView or without authorization.
        if (inputBar == null || unauthorized) return;
        inputBar.setVisibility(View.VISIBLE);
        messageInput.requestFocus();
    }

    private void sendMessage() {
        String text = messageInput.getText().toString().trim();
        // Text is trimmed first, so whitespace alone sends nothing. Nothing is sent without
        // currentChat.
        if (text.length() == 0 || currentChat == null) return;
        int parentSer = replyTo != null ? replyTo.serverId : rootSerId;
        int parentNum = replyTo != null ? replyTo.msgNo : rootNumId;
        // A reply goes into its parent's thread: the parent's root, or the parent when it has none.
        boolean parentRoot = replyTo != null && replyTo.rootServerId > 0;
        // For example, replying to 12:5 whose root is 10:1 sends root 10:1 and parent 12:5.
        // Replying to 12:5 with rootServerId 0 sends 12:5 for both.
        ForumModule.sendForumMessage(currentChat, "", text, parentRoot ? replyTo.rootServerId : parentSer,
                parentRoot ? replyTo.rootMsgNo : parentNum, parentSer, parentNum, 0, 0, false, NClient.getRvsId());
        messageInput.setText("");
        replyTo = null;
        hideKeyboard();
        // Reloads changes so the new post shows up without a full reload.
        reloadChanges(null);
    }

    public String getCaptionForElement(IntPair key) {
        if (key == null) return null;
        // key.y is the element id and key.x its type, the same order readArguments uses.
        Element element = Catalog.getElement(key.y, key.x);
        return element != null ? element.getTitle() : null;
    }

    public String formatMessage(IntPair pair) {
        if (pair == null) return null;
        int index = indexOf(pair.x, pair.y);
        // Null when the message is not in the shown list.
        return index < 0 ? null : shownMessages.get(index).bodyText;
    }

    /**
     * Menu of a message whose view tag is its ForumMsgItem: edit, reply and history of a sent post (a
     * material is edited on the portal's page), then favourite, flag and reminder of its mark.
     */
    private void showMessageMenu(View view) {
        if (!(view.getTag() instanceof ForumMsgItem)) return;
        final ForumMsgItem item = (ForumMsgItem) view.getTag();
        ArrayList<ContextMenus.MenuEntry> menu = new ArrayList<>();
        final boolean material = item.newsContent != null && item.newsContent.length() > 0;
        // Only sent posts (serverId above 0) by a registered user can be edited. Materials can be
        // edited by anyone, other posts only by their own author.
        if (!unauthorized && item.serverId > 0 && (material || item.userId == NClient.getRvsId())) {
            menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", "Редактировать", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (material) openMaterialEditor(item.newsContent);
                    else startActivity(new Intent(getMainActivity(), OneForumMessageActivity.class)
                            .putExtra("forum_action_type", 1).putExtra("bundle_param_element", Element.formatPair(elementType, elementId))
                            .putExtra("forum_msg_ser_id", item.serverId).putExtra("forum_msg_num_id", item.msgNo));
                }
            }));
        }
        if (!unauthorized && item.serverId > 0) {
            menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", "Ответить", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyTo = item;
                    openMessageEditor();
                }
            }));
            menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", "История изменений", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getMainActivity(), ForumOneMsgChangesActivity.class)
                            .putExtra("bundle_param_element", Element.formatPair(elementType, elementId))
                            .putExtra("forum_msg_ser_id", item.serverId).putExtra("forum_msg_num_id", item.msgNo));
                }
            }));
        }
        // The mark is looked up under the "feed_msgs" kind. Without one, the three mark items are
        // left out.
        MarkInfo mark = MarkManager.getCorrespondingMark(new MarkManager.MarkRecord(
                new IntPair(item.serverId, item.msgNo), "feed_msgs"));
        if (mark != null && mark.cell != null) {
            menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_favorites_star_standard", "Убрать из избранного",
                    new MarkFavoriteClickListener(this, mark, item)));
            menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_flag_outline_white", "Установить флажок",
                    new MarkFlagClickListener(this, mark)));
            menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_clock_empty", "Установить напоминание",
                    new MarkReminderClickListener(this, mark)));
        }
        // With no entries, no menu is shown.
        if (menu.isEmpty()) return;
        BaseActivity ba = getMainActivity();
        Point touch = ba.getLastTouchPoint();
        // The menu is placed at the last touch point and bounded by the screen size.
        ContextMenus.showMenu(menu, ba, view, touch.x, touch.y, ba.getScreenWidth(), ba.getScreenHeight(), false);
    }

    /** The portal's page that adds (materialId "0") or edits a material of this channel. */
    private void openMaterialEditor(String materialId) {
        if (currentChat == null) return;
        // Both placeholders are filled first, and then SessionManager replaces any remaining
        // template tokens.
        String url = TalvovanUrls.getAddEditMessageUrl().replace("__MINITEL__", currentChat.getTalvovanId())
                .replace("__MATERIAL_ID__", materialId);
        startActivity(new Intent(getMainActivity(), WebAddEditTalvovanMaterialActivity.class)
                .putExtra("web_app_title_param", currentChat.getTitle())
                .putExtra("web_app_start_url_param", SessionManager.replaceTemplateTokens(url))
                .putExtra("web_app_tag_for_log_param", "WAEBMA")
                .putExtra("web_app_need_token_param", false)
                .putExtra("web_app_element_ids_param", Element.formatPair(elementType, elementId)));
    }

    public int indexOfMessage(IntPair pair, ArrayList<ForumMsgItem> list) {
        // Matches pair.x with serverId and pair.y with msgNo. A null pair gives -1.
        if (pair == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            ForumMsgItem item = list.get(i);
            if (item.serverId == pair.x && item.msgNo == pair.y) return i;
        }
        return -1;
    }

    public void moveMessageTo(IntPair pair, int position, ArrayList<ForumMsgItem> list) {
        int index = indexOfMessage(pair, list);
        // The target position is checked against the size before removal, so size - 1 means the
        // end. For example, moving A from [A, B, C] to 2 gives [B, C, A].
        if (index < 0 || position < 0 || position >= list.size()) return;
        list.add(position, list.remove(index));
        // Only the favourites adapter is told. The new order is stored only when saveMessageKeys
        // is called.
        if (favoritesAdapter != null) favoritesAdapter.notifyDataSetChanged();
    }

    /** Stores the order of the favourites, which PinnedMessageAdapter applies on its next load. */
    public void saveMessageKeys(ArrayList<ForumMsgItem> list) {
        StringBuilder keys = new StringBuilder();
        for (ForumMsgItem item : list) {
            // Keys follow the list order with one ';' between them and none at the ends. An empty
            // list stores an empty string.
            if (keys.length() > 0) keys.append(';');
            keys.append(Element.formatPair(item.serverId, item.msgNo));
        }
        ObjectStore.getObject(NetworkCodes.buildKey(3, 410)).putValue(SettingsKeys.feedKey(elementType, elementId), keys.toString());
    }

    private void storePosition() {
        if (messageList == null || shownMessages.isEmpty()) return;
        int first = messageList.getFirstVisiblePosition();
        // Rows outside shownMessages keep the old saved position.
        if (first < 0 || first >= shownMessages.size()) return;
        ForumMsgItem item = shownMessages.get(first);
        savedSerId = item.serverId;
        savedNumId = item.msgNo;
        savedUnauthId = item.messageId;
        // The top item's ids and its pixel offset are saved together, so the same message can be
        // shown at the same height later.
        savedScroll = getTopOffset();
    }

    @Override
    public void saveStateExtra(Bundle extra) {
        // Runs first so the saved values reflect the current scroll.
        storePosition();
        // The saved state replaces the arguments when the view is made again, so it carries them.
        if (getArguments() != null) extra.putAll(getArguments());
        extra.putInt("forum_pos_ser", savedSerId);
        extra.putInt("forum_pos_num", savedNumId);
        extra.putInt("forum_pos_unauth", savedUnauthId);
        extra.putInt("forum_pos_y", savedScroll);
    }

    @Override
    public boolean loadStateExtra(Bundle extra) {
        // The defaults match a cleared position, so a bundle without these keys leaves
        // loadScrollPosition returning null. savedExpanded is not restored.
        savedSerId = extra.getInt("forum_pos_ser", -1);
        savedNumId = extra.getInt("forum_pos_num", -1);
        savedUnauthId = extra.getInt("forum_pos_unauth", -1);
        savedScroll = extra.getInt("forum_pos_y", 0);
        return true;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the task runs after the list has been laid out for the new configuration.
        if (messageList != null) messageList.post(new LayoutChangeTask(this, true));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes are reloaded only when something is already shown. The first load comes from
        // createView.
        visibleCount++;
        if (!shownMessages.isEmpty()) reloadChanges(null);
    }

    @Override
    public void onPause() {
        // The position is stored before leaving. The visible flag is reset so rows are marked read
        // again only after markScreenAsVisible.
        storePosition();
        visibleCount--;
        isMarkedVisible = false;
        super.onPause();
    }

    @Override
    public void onSelected(boolean selected) {
        // Deselecting a page does nothing here.
        if (selected) markScreenAsVisible("onSelected");
    }
}
