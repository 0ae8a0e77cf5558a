/*
 * Shows the conversation with one user in a list fed by background loads: each load kind is
 * started through startLoad, runs on ThreadJobRunner, and its result arrives as handler event 169
 * carrying a LoadResult. applyResult copies that result into the fragment's lists and then hands
 * control to a scroll or refresh step chosen by the kind. Other events rebuild the favourites bar,
 * pick up changed messages and retry a pending jump once the wanted message reaches the database,
 * or copy search results under the searchData lock. The scroll position is kept as the first
 * visible message's ids plus a pixel offset, saved on pause and in the saved state. visibleCount
 * tracks how many chats are resumed, which decides whether read marking is allowed.
 */
package ru.talvovan.app_288000059642;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import ru.talvovan.app_288000059642.adapters.MainPagerAdapter;
import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.adapters.MessageListAdapter;
import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.adapters.ChatPinnedMessageAdapter;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkRecord;
import ru.talvovan.app_288000059642.appinfo.MsgSubscr;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.RequestQueue;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.network.SessionManager.IntTriple;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AsyncSearch;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.ThreadJobRunner;

/**
 * The chat with one user: messages from the database and the push store, sending, search and the
 * scroll position kept between visits.
 */
public class ChatFragment extends BaseFragment {

    /**
     * Shared by every ChatFragment: onResume adds one and onPause takes one away, so the count is
     * above zero only while at least one chat is resumed.
     */
    private static int visibleCount = 0;

    /** Stored scroll position of a chat and the way it was opened. */
    public static class ChatKey {
        /**
         * getChatKey fills topicId and messageId from storedMsgId and storedSeq, the ids of the
         * first visible message, and extra and pushCount as 0 or 1 from the highlight and
         * from-push flags.
         */
        public int topicId;
        public int messageId;
        public int extra;
        public int pushCount;

        public ChatKey(int topicId, int messageId, int extra, int pushCount) {
            this.topicId = topicId;
            this.messageId = messageId;
            this.extra = extra;
            this.pushCount = pushCount;
        }
    }

    /** Result of a background load, delivered as event 169 with arg2 telling the kind of load. */
    public static class LoadResult {
        /**
         * applyResult copies these list and counter fields into the fragment as they are; the
         * index fields default to -1, meaning the load found no such position.
         */
        public ArrayList<MessageItem> serverMessages;
        public ArrayList<MessageItem> dbMessages;
        public ArrayList<MessageItem> messages;
        public boolean needsRefresh;
        public int maxNumber;
        public int maxReadId;
        public int unreadCount;
        public int unreadBadgeCount;
        public int unreadIndex = -1;
        public int chatIndex = -1;
        public int targetIndex = -1;
        public int scrollMode = -1;
        public boolean alignBottom;
        public int firstUnreadDate = -1;
        public ChatKey chatKey;
        public IntPair anchorPos;
        public IntPair target;
        public Runnable callback;
    }

    /** What replaceMessage and updateMessageState found. */
    public static class InsertResult {
        /** A matching message was found and removed or updated. */
        public boolean changed;
        /** The matching message came from the push store. */
        public boolean removed;
        /** The matching message counted as unread. */
        public boolean wasUnread;
    }

    /** Orders messages by date, then by server ids. */
    public static class MessageComparator implements Comparator<MessageItem> {
        /**
         * Compares textId first, then topicId, then messageId; for example (textId 100, topicId 5)
         * sorts before (textId 100, topicId 7), and equal dates and topics fall back to messageId.
         */
        @Override
        public int compare(MessageItem a, MessageItem b) {
            if (a.textId != b.textId) return a.textId < b.textId ? -1 : 1;
            if (a.topicId != b.topicId) return a.topicId < b.topicId ? -1 : 1;
            return Integer.compare(a.messageId, b.messageId);
        }
    }

    /** Shows a message that may not be loaded yet: from the database or, failing that, asked from the server. */
    public static class PendingRequest {
        /**
         * range.x and range.y are the topic and message ids of the wanted message; highlight
         * decides whether loadRange marks it once it is found.
         */
        public ChatFragment fragment;
        public IntTriple range;
        public int scrollMode;
        public boolean highlight;
        public String tag;

        /**
         * When the message is not in the database yet, this request is parked in
         * fragment.pendingRequest and history for the date is asked; event 56 later retries
         * loadRange once existsMsg turns true. The before and after counts are only logged here.
         */
        public void start(int userId, int date, int before, int after) {
            AppLogger.logInfo("OUMF", String.format("%s start u=%d date=%d -%d+%d", tag, userId, date, before, after));
            if (SqlQueries.Msgs.existsMsg(range.x, range.y)) {
                fragment.loadRange(range.x, range.y, highlight);
            } else {
                fragment.pendingRequest = this;
                RequestQueue.requestDateHistory(userId, date);
            }
        }
    }

    /** Results of the last search, filled from the search thread. */
    public static class SearchData {
        /**
         * handleMessage replaces both collections while holding this object's monitor, so code on
         * other threads reading them should lock the same object.
         */
        public IntPair.PairSet pairs = new IntPair.PairSet();
        public ArrayList<IntTriple> ranges = new ArrayList<>();
    }

    /**
     * Stays -1 until readArguments parses the element string; handleMessage drops load results
     * whose arg1 differs from this value.
     */
    public int userId = -1;
    public Contact contact;
    public ArrayList<MessageItem> serverMessages = new ArrayList<>();
    public ArrayList<MessageItem> dbMessages = new ArrayList<>();
    /**
     * The list object given to MessageListAdapter; applyResult clears and refills it in place
     * instead of replacing it, while serverMessages and dbMessages are swapped for the result's
     * own lists.
     */
    public ArrayList<MessageItem> messages = new ArrayList<>();
    public boolean needsRefresh;
    public int maxNumber;
    public int maxReadId;
    public int unreadCount;
    public int unreadBadgeCount;
    public int filterId = -1;
    /**
     * Set only when both ids in the arguments are positive; a full load (kind 3) clears it
     * together with hasAnchor.
     */
    public IntPair pendingTarget;
    public boolean hasAnchor;
    public int firstUnreadMsgId = -1;
    /**
     * storedMsgId and storedSeq hold the topic and message ids of the first visible message, and
     * storedY its pixel offset from the list top; -1 means no position is stored.
     */
    public int storedMsgId = -1;
    public int storedSeq = -1;
    public int storedY;
    private boolean storedHighlight;
    private boolean fromPush;
    public boolean scrollPending;
    /**
     * Set by scrollToFirstUnread and cleared only by finishScrollTask, so a second scroll request
     * is dropped until the posted one reports it is done.
     */
    private boolean scrollTaskRunning;
    /**
     * Until a load marks the list as loaded, scrolling to the top does not ask for older messages
     * and onResume does not reload changes.
     */
    private boolean messagesLoaded;
    /**
     * One busy flag per load kind, indexed 0 to 4 by the kinds applyResult handles; startLoad sets
     * a flag and finishLoading clears it.
     */
    private final boolean[] loading = new boolean[5];
    /**
     * requestedOlderDate is the oldest date last passed to OlderMessagesLoader, and
     * historyRequested notes that the server was already asked for that same date.
     */
    private int requestedOlderDate = -1;
    private boolean historyRequested;
    public PendingRequest answerRequest;
    public PendingRequest searchRequest;
    PendingRequest pendingRequest;
    public final SearchData searchData = new SearchData();
    public int searchIndex;
    public int searchTotal;
    /**
     * Ids of the messages to highlight, given to the adapter; loadRange clears it and adds at most
     * one pair.
     */
    public IntPair.PairSet pairItems = new IntPair.PairSet();
    /**
     * Search hits that showSearchResult steps through with searchIndex.
     */
    public ArrayList<IntTriple> rangeItems = new ArrayList<>();
    /**
     * Favourites as (ownerId, messageId, categoryId) in display order; loadFavorites rebuilds it
     * and favorites follows the same order.
     */
    public ArrayList<IntTriple> items = new ArrayList<>();
    /** The favourites shown above the messages, in the order of items. */
    public final ArrayList<ChatPinnedMessageAdapter.PinnedMessage> favorites = new ArrayList<>();
    private ChatPinnedMessageAdapter favoritesAdapter;
    private AsyncSearch searchTask;
    private Handler searchHandler;

    public View contentView;
    public View messagesView;
    public MessagesListView listView;
    public MessageListAdapter messagesAdapter;
    public View scrollButton;
    private TextView unreadText;
    private View searchBar;
    private View searchNav;
    public EditText searchInput;
    private TextView searchCounter;
    private EditText messageInput;
    private ViewPager pager;

    /**
     * The tab's element string and first and last indexes become the arguments that readArguments
     * later parses; with a null tab the bundle stays empty and readArguments finds no target.
     */
    public static ChatFragment newInstance(NumberedTabFragmentStateAdapter.TabState tab) {
        Bundle arguments = new Bundle();
        if (tab != null) {
            arguments.putString("bundle_param_element", tab.elementString);
            arguments.putInt("forum_msg_ser_id", tab.firstIndex);
            arguments.putInt("forum_msg_num_id", tab.lastIndex);
        }
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The leading 2 is the same element kind passed with userId to Catalog.getElement; for userId
     * 17 the tag is "2:17=messages".
     */
    public static String buildUserMessagesTag(int userId) {
        return String.format("%d:%d=%s", 2, userId, "messages");
    }

    /**
     * This and getLastInfoKey both give the same tag as buildUserMessagesTag.
     */
    public static String getInfoKey(int userId) {
        return buildUserMessagesTag(userId);
    }

    public static String getLastInfoKey(int userId) {
        return buildUserMessagesTag(userId);
    }

    /** Marking read is allowed while a chat is shown and the app is in front. */
    public static boolean isMarkReadAllowed() {
        // Both conditions are needed: a resumed chat while the app is in the background does not
        // allow marking read.
        return visibleCount > 0 && BaseActivity.isInForeground();
    }

    /**
     * Only content URIs are asked for a display name; file or other schemes, and content URIs with
     * no row or a null name, fall back to the last path segment, which may itself be null. The
     * cursor is closed in finally even if the query throws.
     */
    public static String getFileName(ContentResolver resolver, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (name == null) name = uri.getLastPathSegment();
        return name;
    }

    /** True when the (page, topicId:messageId) message is among the known ones. */
    public static boolean isLoaded(HashSet<Integer> pages, IntPair.PairSet pairs, int page, int topicId, int messageId) {
        // A pair match wins first; a page only counts when positive, so page 0 or -1 can only
        // match by ids.
        if (pairs != null && pairs.containsPair(topicId, messageId)) return true;
        return page > 0 && pages != null && pages.contains(page);
    }

    /**
     * A message matches by its topic and message ids, or by page when the asked page is positive;
     * for example page 3 matches any item with page 3 whatever its ids.
     */
    private static boolean matches(MessageItem mi, int page, int topicId, int messageId) {
        return (mi.topicId == topicId && mi.messageId == messageId) || (page > 0 && mi.page == page);
    }

    /**
     * Removes the message from both lists, so a fresh copy can be added. With pushOnly only a
     * message from the push store is removed from the merged list.
     */
    public static InsertResult replaceMessage(ArrayList<MessageItem> merged, ArrayList<MessageItem> stored, int page, int topicId, int messageId, boolean pushOnly) {
        // Both loops run from the end so removing an element never shifts one still to be visited.
        // The flags are ORed, so with several matches one readable or unread match is enough to
        // set them. pushOnly limits only the merged list; matches in stored are always removed.
        InsertResult result = new InsertResult();
        for (int i = merged.size() - 1; i >= 0; i--) {
            MessageItem mi = merged.get(i);
            if (mi == null || !matches(mi, page, topicId, messageId)) continue;
            if (pushOnly && !mi.readable) continue;
            result.changed = true;
            result.removed |= mi.readable;
            result.wasUnread |= mi.isUnreadState() || mi.isReadableNow();
            merged.remove(i);
        }
        for (int i = stored.size() - 1; i >= 0; i--) {
            MessageItem mi = stored.get(i);
            if (mi != null && matches(mi, page, topicId, messageId)) stored.remove(i);
        }
        return result;
    }

    /**
     * Changes matches in place and removes nothing. wasUnread is true only when this update took a
     * message out of the unread state, and it is assigned, not ORed, so the last matching message
     * whose state changed decides it. A null text leaves the text as it is.
     */
    public static InsertResult updateMessageState(ArrayList<MessageItem> list, int page, int topicId, int messageId, int state, String text) {
        InsertResult result = new InsertResult();
        for (MessageItem mi : list) {
            if (mi == null || !matches(mi, page, topicId, messageId)) continue;
            boolean wasUnread = mi.isUnreadState();
            if (mi.state != state) {
                mi.setState(state);
                result.changed = true;
                result.wasUnread = wasUnread && !mi.isUnreadState();
            }
            if (text != null && !text.equals(mi.text)) {
                mi.setText(text);
                result.changed = true;
            }
            result.removed |= mi.readable;
        }
        return result;
    }

    /**
     * Adds the user's messages from the push store that the database does not hold yet. Returns
     * how many of them are unread.
     */
    public static int loadFromPush(int userId, ArrayList<MessageItem> stored, ArrayList<MessageItem> merged) {
        // Ids already in either list are collected first, so a push row that the database lists
        // already hold is skipped, and each added row joins the set so a duplicate push row is
        // added once. The continue inside the do-while still goes through moveToNext, so skipping
        // never stalls the loop. New items go only into stored; a read row gets state 2 and an
        // unread one state 1.
        IntPair.PairSet known = new IntPair.PairSet();
        for (MessageItem mi : stored) known.addPair(mi.topicId, mi.messageId);
        for (MessageItem mi : merged) known.addPair(mi.topicId, mi.messageId);
        int unread = 0;
        Cursor cursor = null;
        try {
            cursor = ru.talvovan.app_288000059642.database.DbHelper.queryRaw(SqlQueries.MsgPush.selectByUser(userId));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int topicId = cursor.getInt(cursor.getColumnIndex("MP_SER_ID"));
                    int messageId = cursor.getInt(cursor.getColumnIndex("MP_NUM_ID"));
                    if (known.containsPair(topicId, messageId)) continue;
                    boolean read = cursor.getInt(cursor.getColumnIndex("MP_READ_STATUS")) > 0;
                    MessageItem mi = new MessageItem(topicId, messageId, -1, userId, false, false, false,
                            cursor.getInt(cursor.getColumnIndex("MP_DATE")),
                            cursor.getString(cursor.getColumnIndex("MP_TEXT")), read ? 2 : 1, true);
                    stored.add(mi);
                    known.addPair(topicId, messageId);
                    if (mi.isUnreadState() || mi.isReadableNow()) unread++;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return unread;
    }

    /**
     * Same as loadFromPush.
     */
    public static int loadPushMessages(int userId, ArrayList<MessageItem> stored, ArrayList<MessageItem> merged) {
        return loadFromPush(userId, stored, merged);
    }

    /**
     * Used as the log tag and, through getTagString, as the fragment's tag, so two chats with the
     * same user share one tag.
     */
    @Override
    public String getLogTag() {
        return buildUserMessagesTag(userId);
    }

    /**
     * Null until initMessages has made the adapter.
     */
    @Override
    public String getImageInfo(IntPair codes) {
        return messagesAdapter != null ? messagesAdapter.getImageUrls(codes) : null;
    }

    @Override
    public String getTagString() {
        return getLogTag();
    }

    @Override
    public String describe() {
        return String.format("ChatFragment>u=%d", userId);
    }

    /**
     * These three accessors let the listener and runnable classes reach the host activity and
     * context through the fragment.
     */
    public BaseActivity getBaseActivity() {
        return getMainActivity();
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    /**
     * Packs the stored position and the two opening flags; restoreListState reads topicId and
     * messageId back into storedMsgId and storedSeq.
     */
    public ChatKey getChatKey() {
        return new ChatKey(storedMsgId, storedSeq, storedHighlight ? 1 : 0, fromPush ? 1 : 0);
    }

    /**
     * The content view is built once; when the fragment's view is asked for again the existing one
     * is reused after clearContentView instead of inflating anew. Arguments are read from
     * getArgsOrDefault, which carries the saved state since saveStateExtra copies the arguments
     * into it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getContentView() == null) {
            readArguments(getArgsOrDefault(savedInstanceState));
            View view = inflater.inflate(R.layout.fragment_chat, container, false);
            setContentView(view);
            pager = view.findViewById(R.id.chatPager);
            pager.setAdapter(new MainPagerAdapter(this));
        } else {
            clearContentView();
        }
        return getContentView();
    }

    /**
     * userId is set before reloadUsers, which looks the contact up by it. For example ser 10 with
     * num 0 sets no target, as both must be positive.
     */
    private void readArguments(Bundle args) {
        if (args == null) return;
        IntPair element = Element.parseElementString(BundleUtils.getString(args, "bundle_param_element", ""));
        userId = element.y;
        int ser = args.getInt("forum_msg_ser_id", -1);
        int num = args.getInt("forum_msg_num_id", -1);
        if (ser > 0 && num > 0) {
            pendingTarget = new IntPair(ser, num);
            hasAnchor = true;
        }
        fromPush = args.getBoolean("from_push", false);
        storedHighlight = args.getBoolean("need_to_scroll_to_first_unread", false);
        reloadUsers();
    }

    /** The page of the pager: the message list, the search bar and the input line. */
    public View createContentView() {
        // The view is inflated without a parent, so layout parameters come from whoever attaches
        // it.
        View view = LayoutInflater.from(getHostContext()).inflate(R.layout.chat_content, null);
        contentView = view;
        messagesView = view;
        listView = view.findViewById(R.id.chatMessagesList);
        scrollButton = view.findViewById(R.id.chatScrollButton);
        unreadText = view.findViewById(R.id.chatUnreadText);
        searchBar = view.findViewById(R.id.chatSearchBar);
        searchNav = view.findViewById(R.id.chatSearchNav);
        searchInput = view.findViewById(R.id.chatSearchInput);
        searchCounter = view.findViewById(R.id.chatSearchCounter);
        messageInput = view.findViewById(R.id.chatMessageInput);
        // The favourites of this chat, as ForumFragment shows its own: a tap on the text opens the
        // message, the icons open the mark menu, "Закрыть" takes the message out of the favourites
        // as the menu's "Удалить из избранного" does.
        ListView favoritesList = view.findViewById(R.id.chatFavoritesList);
        favoritesAdapter = new ChatPinnedMessageAdapter(getMainActivity(), favorites, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntTriple t = (IntTriple) v.getTag();
                new ChatMarkRemoveFavoriteClickListener(new ChatMarkMenuClickListener(ChatFragment.this, getMainActivity()),
                        MarkManager.getCorrespondingMark(new MarkRecord(new IntPair(t.x, t.y), "msgs_with_user")), t).onClick(v);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof IntTriple) openRange(((IntTriple) v.getTag()).x, ((IntTriple) v.getTag()).y);
            }
        }, "msgs_with_user", new ChatMarkMenuClickListener(this, getMainActivity()));
        favoritesList.setAdapter(favoritesAdapter);
        scrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom("scrollButton");
            }
        });
        view.findViewById(R.id.chatSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        view.findViewById(R.id.chatSearchNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchResult(searchIndex + 1);
            }
        });
        view.findViewById(R.id.chatSearchPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchResult(searchIndex - 1);
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                startSearch(v.getText().toString());
                return true;
            }
        });
        // The search bar starts hidden; performAction toggles it.
        searchBar.setVisibility(View.GONE);
        // If messages already holds rows from an earlier view, they are only redrawn; a full load
        // is started only for an empty list.
        initMessages("createContentView");
        if (messages.isEmpty()) reloadMessages();
        else updateMessagesView("createContentView");
        return view;
    }

    /**
     * Does nothing until both the list view and the activity exist, and builds the adapter and
     * scroll listener once, so calling it again keeps the same adapter.
     */
    public void initMessages(String reason) {
        AppLogger.logInfo("OUMF", String.format("%s initMessages %s", toString(), reason));
        if (listView == null || getMainActivity() == null) return;
        if (messagesAdapter == null) {
            messagesAdapter = new MessageListAdapter(getMainActivity(), listView, messages, pairItems,
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return showMessageMenu(v);
                        }
                    }, new MessageClickListener(this), null, userId, null, null, null, null);
            // the bubbles are sized from the list width, which spans the screen
            messagesAdapter.listWidth = getResources().getDisplayMetrics().widthPixels;
            listView.setAdapter(messagesAdapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int state) {
                    // Messages are marked read only when scrolling stops, not on every scroll
                    // frame.
                    if (state == SCROLL_STATE_IDLE) markMessagesRead();
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    // Reaching the first row asks for older messages, but only once a load has set
                    // messagesLoaded, so the empty list at start does not trigger it.
                    if (first == 0 && visible > 0 && total > 0 && messagesLoaded) uploadOlderMessages();
                    updateUnreadState("onScroll");
                }
            });
        }
    }

    /** Long press on a message whose view tag is its MessageItem: favourite, reminder and mark actions. */
    private boolean showMessageMenu(View view) {
        // Returns false for views that carry no MessageItem, leaving the long press unconsumed.
        if (view == null || !(view.getTag() instanceof MessageItem)) return false;
        final MessageItem item = (MessageItem) view.getTag();
        MarkInfo mark = MarkManager.getCorrespondingMark(new MarkRecord(new IntPair(item.topicId, item.messageId), "msgs_with_user"));
        // The reminder and remove-from-mark entries appear only when the message belongs to a mark
        // that has children and a cell.
        boolean hasMark = mark != null && mark.hasChildren && mark.cell != null;
        ArrayList<ContextMenus.MenuEntry> menu = new ArrayList<>();
        menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_favorites_star_standard", "Избранное",
                new FavoriteToggleClickListener(this, item.topicId > 0 && item.messageId > 0, item)));
        if (hasMark) {
            menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_clock_empty", "Установить напоминание",
                    new ReminderClickListener(this, mark)));
            menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "Убрать из пометки",
                    new ChatRemoveFavoriteClickListener(this, mark, item)));
        }
        // The quote entry is added only when the message quotes another one.
        if (item.quoteKey != null)
            menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_more_btn_up", "К цитате",
                    new ItemClickListener(this, item.quoteKey)));
        menu.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", getString(R.string.action_message_share_in_app_text_part),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        forwardMessage(item);
                    }
                }));
        BaseActivity ba = getMainActivity();
        Point size = ba.getDisplaySize();
        ContextMenus.showMenu(menu, ba, view, size.x, size.y, ba.getMenuWidth(), ba.getMenuHeight(), false);
        return true;
    }

    /** The sharing screen sends the message on to the contacts picked there, with its author and date. */
    private void forwardMessage(MessageItem item) {
        // An outgoing message is credited to the account's own id from NClient, any other to the
        // chat partner; textId is sent as the message date.
        int authorId = item.outgoing ? NClient.getRvsId() : userId;
        Intent intent = new Intent(getHostContext(), FilesSendActivity.class);
        BundleUtils.putInt(intent, "AUTHOR_ID", authorId);
        BundleUtils.putString(intent, "AUTHOR_NAME", Element.getCaption(Catalog.getElement(authorId, 2)));
        BundleUtils.putInt(intent, "AUTHOR_MESSAGE_DATE", item.textId);
        BundleUtils.putString(intent, "AUTHOR_MESSAGE", item.getPlainText());
        BaseActivity.startActivitySafe(getHostContext(), intent, "chat:forwardMessage");
    }

    /**
     * Reads the chat's favourites (the messages FavoriteToggleClickListener stored under 123 for
     * this user); those already listed keep their place in items, new ones go last.
     */
    private void loadFavorites() {
        // Rows whose SM_VALUE is zero or less are skipped, so a favourite stored with a
        // non-positive value does not show.
        ArrayList<ChatPinnedMessageAdapter.PinnedMessage> found = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = OnlineTable.queryByReceiver(123, Element.buildTalvovanId(2, userId));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(cursor.getColumnIndex("SM_VALUE")) <= 0) continue;
                    ChatPinnedMessageAdapter.PinnedMessage pm = new ChatPinnedMessageAdapter.PinnedMessage();
                    pm.ownerId = cursor.getInt(cursor.getColumnIndex("SM_SERID"));
                    pm.messageId = cursor.getInt(cursor.getColumnIndex("SM_NUMID"));
                    pm.categoryId = cursor.getInt(cursor.getColumnIndex("SM_MSG_DATE"));
                    pm.text = cursor.getString(cursor.getColumnIndex("SM_MSG_TEXT"));
                    found.add(pm);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // Old order is kept, then new ones are appended. For example items [A, B] and stored rows
        // [C, B] give [B, C]: A is dropped as no longer stored, B keeps its place and C goes last.
        // indexOfElement still sees the old items here, since items is replaced only after.
        ArrayList<IntTriple> order = new ArrayList<>();
        for (IntTriple t : items)
            for (ChatPinnedMessageAdapter.PinnedMessage pm : found)
                if (pm.ownerId == t.x && pm.messageId == t.y) order.add(t);
        for (ChatPinnedMessageAdapter.PinnedMessage pm : found)
            if (indexOfElement(pm.ownerId, pm.messageId) < 0) order.add(new IntTriple(pm.ownerId, pm.messageId, pm.categoryId));
        items.clear();
        items.addAll(order);
        favorites.clear();
        // favorites is rebuilt to follow items exactly, so position i in the adapter is the
        // favourite items[i] describes.
        for (IntTriple t : items)
            for (ChatPinnedMessageAdapter.PinnedMessage pm : found)
                if (pm.ownerId == t.x && pm.messageId == t.y) favorites.add(pm);
        if (favoritesAdapter != null) favoritesAdapter.notifyDataSetChanged();
    }

    /**
     * True only while the fragment is attached and its list view exists, so result handlers can
     * skip work on a destroyed view.
     */
    public boolean isViewAlive() {
        return isAdded() && getContentView() != null && listView != null;
    }

    /** Starts a load of the given kind unless one is running; finishLoading or the result ends it. */
    private void startLoad(int kind, Runnable task) {
        // A second request of the same kind while one runs is dropped, not queued; the flag is
        // cleared only by finishLoading, which applyResult calls.
        if (loading[kind]) return;
        loading[kind] = true;
        ThreadJobRunner.runJob(task);
    }

    public void finishLoading(int kind) {
        loading[kind] = false;
        AppLogger.logInfo("OUMF", String.format("%s load %d finished", toString(), kind));
    }

    /**
     * Kind 3 is the full load, which sets the first unread index and runs the initial scroll in
     * applyResult.
     */
    public void reloadMessages() {
        startLoad(3, new LoadMessagesTask(this, null, this));
    }

    /**
     * With nothing loaded yet a change reload has no base, so it falls back to the full load.
     */
    public void reloadChangedMessages() {
        if (messages.isEmpty()) reloadMessages();
        else startLoad(4, new ChangedMessagesReloader(this, this, null));
    }

    /**
     * Clears all three lists before loading; if a full load is already running, startLoad drops
     * this one and the running one delivers.
     */
    public void reloadAll(String reason) {
        AppLogger.logInfo("OUMF", String.format("%s reloadAll %s", toString(), reason));
        serverMessages.clear();
        dbMessages.clear();
        messages.clear();
        reloadMessages();
    }

    /**
     * Relies on messages being ordered oldest first, so index 0 holds the oldest date; -1 for an
     * empty list.
     */
    private int oldestDate() {
        return messages.isEmpty() ? -1 : messages.get(0).textId;
    }

    /**
     * Asks once per oldest date shown: the loader answers only when it found rows, so a second
     * try at the same date asks the server for older history instead.
     */
    public void uploadOlderMessages() {
        // For example with oldest 500: the first call runs the loader for 500; if nothing older
        // came, the next top scroll sees 500 again and asks the server once; later calls do
        // nothing until the oldest date changes.
        int oldest = oldestDate();
        if (oldest <= 0) return;
        if (oldest == requestedOlderDate) {
            if (!historyRequested) RequestQueue.requestDateHistory(userId, oldest);
            historyRequested = true;
            return;
        }
        requestedOlderDate = oldest;
        historyRequested = false;
        ThreadJobRunner.runJob(new OlderMessagesLoader(this, this, oldest));
    }

    public void uploadTillUnread(int minDate) {
        // Both need a loaded list, since the loaders start from the oldest date shown; minDate
        // bounds how far back the unread search goes.
        if (oldestDate() > 0) startLoad(1, new UploadUnreadTask(this, this, oldestDate(), minDate));
    }

    public void uploadTillIds(int topicId, int messageId) {
        if (oldestDate() > 0) startLoad(2, new UploadTillIdsTask(this, topicId, messageId, this, oldestDate()));
    }

    /**
     * Each branch returns true when it fully handled the event and false when other handlers may
     * also react to it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 169 && msg.obj instanceof LoadResult) {
            // A result for another user is still consumed here but not applied, so a late load for
            // an earlier chat cannot overwrite this one.
            if (msg.arg1 == userId) applyResult(msg.arg2, (LoadResult) msg.obj);
            return true;
        }
        if (msg.what == 9) {
            new RefreshRunnable(this).run();
            return false;
        }
        // && binds tighter than ||, so 67 always matches while 111 matches only with arg1 123.
        if (msg.what == 67 || msg.what == 111 && msg.arg1 == 123) {
            // a favourite was stored or removed (OnlineTable, sub type 123), or a mark's flag changed (67)
            loadFavorites();
            return false;
        }
        if (msg.what == 56) {
            reloadChangedMessages();
            // A change event may mean the history asked for by PendingRequest.start has arrived;
            // the request is cleared before loadRange so it runs only once.
            if (pendingRequest != null && SqlQueries.Msgs.existsMsg(pendingRequest.range.x, pendingRequest.range.y)) {
                PendingRequest request = pendingRequest;
                pendingRequest = null;
                loadRange(request.range.x, request.range.y, request.highlight);
            }
            return false;
        }
        // Comparing msg.obj with searchTask drops results from a search that was replaced or
        // cancelled.
        if (msg.what == 15233 && msg.obj == searchTask && searchTask != null) {
            synchronized (searchData) {
                searchData.pairs.clear();
                searchData.pairs.addAll(searchTask.matchedIds);
                searchData.ranges.clear();
                searchData.ranges.addAll(searchTask.results);
            }
            new SearchRunnable(this, true, msg.arg2 != 2).run();
            return true;
        }
        return super.handleMessage(msg);
    }

    /**
     * The list state, stored key, old row count and whether the last row was visible are captured
     * before the lists are replaced, because the scroll steps need the old layout. For example 20
     * rows with last visible 19 counts as at bottom; a missing list view counts as at bottom too.
     */
    private void applyResult(int kind, LoadResult r) {
        Parcelable listState = listView != null ? listView.onSaveInstanceState() : null;
        ChatKey key = getChatKey();
        int previousCount = messages.size();
        boolean wasAtBottom = listView == null || listView.getLastVisiblePosition() >= previousCount - 1;
        serverMessages = r.serverMessages;
        dbMessages = r.dbMessages;
        messages.clear();
        messages.addAll(r.messages);
        needsRefresh = r.needsRefresh;
        maxNumber = r.maxNumber;
        maxReadId = r.maxReadId;
        unreadCount = r.unreadCount;
        unreadBadgeCount = r.unreadBadgeCount;
        // The busy flag is cleared before the kind's follow-up runs, so a follow-up such as
        // uploadTillUnread can start a load at once.
        finishLoading(kind);
        switch (kind) {
            case 3:
                // The chat index wins over the first unread index, and a target index overrides
                // both; the opening target is then used up.
                firstUnreadMsgId = r.chatIndex >= 0 ? r.chatIndex : r.unreadIndex;
                if (r.targetIndex >= 0) firstUnreadMsgId = r.targetIndex;
                pendingTarget = null;
                hasAnchor = false;
                new LoadMessagesClickListener(this, new ScrollHistoryRunnable(this, "loaded", true, false), r.anchorPos).onClick(null);
                // Unread messages exist but none is in the loaded range, so older messages are
                // loaded until one is reached.
                if (unreadCount > 0 && r.unreadIndex < 0) uploadTillUnread(1);
                if (r.callback != null) r.callback.run();
                break;
            case 4: {
                // fresh is the growth in rows, and the newest fresh rows are split into outgoing
                // and others. For example 20 rows growing to 23 with one outgoing among the last
                // three give fresh 3, own 1, added 2. If the list shrank, fresh is negative, the
                // start lies past the end and nothing is counted.
                int added = 0, own = 0, fresh = messages.size() - previousCount;
                for (int i = Math.max(0, messages.size() - fresh); i < messages.size(); i++) {
                    if (messages.get(i).outgoing) own++;
                    else added++;
                }
                new ReloadMessagesClickListener(this, key, listState, false, r.chatIndex,
                        wasAtBottom && r.alignBottom, r.scrollMode == 2, r.targetIndex, added, fresh, own,
                        previousCount, r.callback).onClick(null);
                break;
            }
            case 0:
                new UploadClickListener(this, key, listState).onClick(null);
                if (r.callback != null) r.callback.run();
                break;
            case 1:
                firstUnreadMsgId = r.unreadIndex;
                new UnreadUploadClickListener(this, r.firstUnreadDate > 0, r.firstUnreadDate).onClick(null);
                break;
            case 2:
                updateMessagesView("uploadMessagesTillIds");
                // A target means the wanted message is now loaded and can be scrolled to.
                if (r.target != null) new ItemRunnable(this, r.target).run();
                break;
        }
    }

    /**
     * Gates both the older-messages load on scroll and the change reload in onResume.
     */
    public void setMessagesLoaded(boolean loaded, String reason) {
        messagesLoaded = loaded;
        AppLogger.logInfo("OUMF", String.format("%s loaded=%s %s", toString(), String.valueOf(loaded), reason));
    }

    /**
     * Each redraw also reloads favourites from the database and updates the unread button.
     */
    public void updateMessagesView(String reason) {
        if (messagesAdapter != null) messagesAdapter.notifyDataSetChanged();
        loadFavorites();
        updateUnreadState(reason);
    }

    public void updateUnreadState(String reason) {
        if (scrollButton == null) return;
        // The scroll button is hidden only when the last row is visible and nothing is unread; for
        // example at the bottom with 3 unread it stays visible and the label reads "3".
        boolean atBottom = listView == null || listView.getLastVisiblePosition() >= messages.size() - 1;
        scrollButton.setVisibility(atBottom && unreadCount <= 0 ? View.GONE : View.VISIBLE);
        if (unreadText != null) {
            unreadText.setText(unreadCount > 0 ? String.valueOf(unreadCount) : "");
            unreadText.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void markMessagesRead() {
        if (listView == null) return;
        boolean changed = false;
        // The visible range is clamped to the list size, because the list view may still show rows
        // beyond what messages now holds.
        int last = Math.min(listView.getLastVisiblePosition(), messages.size() - 1);
        for (int i = Math.max(0, listView.getFirstVisiblePosition()); i <= last; i++) {
            // markRead reports whether the message changed, so each message lowers the counters
            // once; the view is redrawn only if some count changed.
            if (messages.get(i).markRead()) {
                unreadCount--;
                unreadBadgeCount--;
                changed = true;
            }
        }
        if (changed) updateMessagesView("markMessagesRead");
    }

    public void reloadUsers() {
        Element element = Catalog.getElement(userId, 2);
        // contact is null when the catalog has no element for the user or the element is not a
        // Contact.
        contact = element instanceof Contact ? (Contact) element : null;
    }

    public void refreshMenu() {
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    public void applyConfig(String reason) {
        AppLogger.logInfo("OUMF", String.format("%s applyConfig %s", toString(), reason));
        updateMessagesView(reason);
    }

    public void notifyUserInteraction(String reason) {
        markMessagesRead();
    }

    /** The action bar button of the chat: shows or hides the search bar. */
    public void performAction() {
        // When the search bar was never made this asks to show it, and showSearchBar then returns
        // without effect.
        showSearchBar(searchBar == null || searchBar.getVisibility() != View.VISIBLE, false);
    }

    /**
     * Null for a null pair or a message not in the loaded list.
     */
    public String formatMessage(IntPair pair) {
        if (pair == null) return null;
        int index = indexOfMessage(pair.x, pair.y);
        return index < 0 ? null : messages.get(index).getPlainText();
    }

    private void sendMessage() {
        if (messageInput == null) return;
        // Text is trimmed, so input of only spaces sends nothing.
        String text = messageInput.getText().toString().trim();
        if (text.length() == 0) return;
        // A result below -1 leaves the text in the input; -1 and above clear it, set scrollPending
        // and reload changes so the sent message appears.
        if (MsgSubscr.sendMessage(userId, text, false, -1, true) < -1) return;
        messageInput.setText("");
        scrollPending = true;
        reloadChangedMessages();
    }

    /**
     * Linear search over the loaded list by topic and message id; -1 when absent.
     */
    private int indexOfMessage(int topicId, int messageId) {
        for (int i = 0; i < messages.size(); i++) {
            MessageItem mi = messages.get(i);
            if (mi.topicId == topicId && mi.messageId == messageId) return i;
        }
        return -1;
    }

    /**
     * An unloaded message is fetched through the kind 2 load, whose result scrolls to it. A loaded
     * one replaces any earlier highlight, so at most one message is highlighted.
     */
    public void loadRange(int topicId, int messageId, boolean highlight) {
        int index = indexOfMessage(topicId, messageId);
        if (index < 0) {
            uploadTillIds(topicId, messageId);
            return;
        }
        pairItems.clear();
        if (highlight) pairItems.addPair(topicId, messageId);
        updateMessagesView("loadRange");
        scrollToItem(index, 0, "loadRange");
    }

    public void openRange(int topicId, int messageId) {
        loadRange(topicId, messageId, true);
    }

    /**
     * Works on the chat passed in, not necessarily this one; offset is the pixel distance from the
     * list top.
     */
    public void showRange(ChatFragment chat, int offset, int topicId, int messageId) {
        int index = chat.indexOfMessage(topicId, messageId);
        if (index < 0) chat.uploadTillIds(topicId, messageId);
        else chat.scrollToItem(index, offset, "showRange");
    }

    /**
     * The list's saved state is applied only with keep set, and the stored ids only when the key
     * holds a positive topic id.
     */
    public void restoreListState(ChatKey key, boolean keep, Parcelable state) {
        if (keep && state != null && listView != null) listView.onRestoreInstanceState(state);
        if (key != null && key.topicId > 0) {
            storedMsgId = key.topicId;
            storedSeq = key.messageId;
        }
    }

    /**
     * Scrolls only when locked with a valid index, reusing storedY as the pixel offset.
     */
    public void setScrollLock(boolean locked, int index) {
        if (locked && index >= 0) scrollToItem(index, storedY, "setScrollLock");
    }

    public void resetScrollFlags() {
        storedMsgId = -1;
        storedSeq = -1;
        storedY = 0;
        storedHighlight = false;
    }

    public void finishScrollTask() {
        scrollTaskRunning = false;
    }

    public void logScroll(String reason) {
        AppLogger.logInfo("OUMF", String.format("%s scroll %s", toString(), reason));
    }

    /**
     * The top of the first visible row, negative when it is partly scrolled off; for example -40
     * means 40 pixels are hidden above.
     */
    public int getScrollOffset() {
        if (listView == null || listView.getChildCount() == 0) return 0;
        return listView.getChildAt(0).getTop();
    }

    /**
     * A negative position is ignored, so scrollToBottom on an empty list, which asks for -1, does
     * nothing.
     */
    public void scrollToItem(int position, int y, String reason) {
        if (listView == null || position < 0) return;
        listView.setSelectionFromTop(position, y);
        logScroll(reason);
    }

    public void scrollToItem(int position) {
        scrollToItem(position, 0, "scrollToItem");
    }

    public void scrollToStart() {
        scrollToItem(0, 0, "scrollToStart");
    }

    public void scrollToBottom(String reason) {
        if (listView == null) return;
        // The offset comes from the list view so the last row ends at the bottom edge instead of
        // its top.
        scrollToItem(messages.size() - 1, listView.getYForScrollingToBottom(), reason);
        updateUnreadState(reason);
    }

    public void scrollToChanged(int index, String reason) {
        scrollToItem(index, 0, reason);
    }

    public void scrollToFirstUnread(boolean focus, String reason, boolean clickAfter) {
        // The runnable is posted so it runs after the pending layout; while one is running further
        // calls are dropped until finishScrollTask.
        if (listView == null || scrollTaskRunning) return;
        scrollTaskRunning = true;
        listView.post(new ScrollHistoryRunnable(this, reason, focus, clickAfter));
    }

    public void showSearchBar(boolean show, boolean repeat) {
        if (searchBar == null) return;
        searchBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && !repeat) searchInput.requestFocus();
        // Hiding the bar with an empty query cancels the search; with text in the field the
        // running search is kept.
        if (!show && searchTask != null && searchInput.getText().length() == 0) {
            searchTask.cancel();
            searchTask = null;
        }
    }

    private void startSearch(String query) {
        // The previous search is cancelled and the handler made once on the main looper with this
        // fragment as callback, so results arrive as event 15233 in handleMessage.
        if (searchTask != null) searchTask.cancel();
        if (searchHandler == null) searchHandler = new Handler(Looper.getMainLooper(), this);
        new SearchRunnable(this, false, false).run();
        // The new task is stored after SearchRunnable has run, and only messages carrying this
        // task object are applied.
        searchTask = new AsyncSearch.MessageSearch(userId, query, null, searchHandler);
    }

    /** True when the first result is already in the loaded list. */
    public boolean isResultLoaded(ArrayList<IntTriple> results) {
        // Only the first result is checked, and only against the loaded messages.
        return results != null && !results.isEmpty() && indexOfMessage(results.get(0).x, results.get(0).y) >= 0;
    }

    private void showSearchResult(int index) {
        // There is no wrap-around: Next on the last hit or Prev on the first does nothing.
        if (index < 0 || index >= rangeItems.size()) return;
        searchIndex = index;
        IntTriple range = rangeItems.get(index);
        showRange(this, 0, range.x, range.y);
        updateSearchCounter();
    }

    public void updateSearchCounter() {
        if (searchCounter == null) return;
        searchNav.setVisibility(searchTotal > 0 ? View.VISIBLE : View.GONE);
        // The counter is 1-based; for example searchIndex 0 of 5 hits shows "1/5", and no hits
        // show "0/0" with the navigation hidden.
        searchCounter.setText(searchTotal > 0 ? String.format("%d/%d", searchIndex + 1, searchTotal) : "0/0");
    }

    /**
     * Searches the favourites order in items, not the messages.
     */
    public int indexOfElement(int x, int y) {
        for (int i = 0; i < items.size(); i++) {
            IntTriple item = items.get(i);
            if (item.x == x && item.y == y) return i;
        }
        return -1;
    }

    public void moveElement(IntTriple item, int position, ArrayList<IntTriple> list) {
        int index = list.indexOf(item);
        // The target position must be inside the list before removal; for example moving A in [A,
        // B, C] to 2 removes it, giving [B, C], then inserts at 2, giving [B, C, A].
        if (index < 0 || position < 0 || position >= list.size()) return;
        list.remove(index);
        list.add(position, item);
    }

    public void refreshList(ArrayList<IntTriple> list) {
        updateMessagesView("refreshList");
    }

    private void storePosition() {
        // Nothing is stored for an empty list or an invalid first position, so the previous stored
        // values stay.
        if (listView == null || messages.isEmpty()) return;
        int first = listView.getFirstVisiblePosition();
        if (first < 0 || first >= messages.size()) return;
        storedMsgId = messages.get(first).topicId;
        storedSeq = messages.get(first).messageId;
        storedY = getScrollOffset();
    }

    @Override
    public void saveStateExtra(Bundle extra) {
        storePosition();
        // The saved state replaces the arguments when the view is made again, so it carries them.
        if (getArguments() != null) extra.putAll(getArguments());
        // The position keys are read back by loadStateExtra, with -1 and 0 when absent.
        extra.putInt("chat_stored_msg", storedMsgId);
        extra.putInt("chat_stored_seq", storedSeq);
        extra.putInt("chat_stored_y", storedY);
    }

    @Override
    public boolean loadStateExtra(Bundle extra) {
        // Returns true after reading, with missing keys giving -1 for the ids and 0 for the
        // offset.
        storedMsgId = extra.getInt("chat_stored_msg", -1);
        storedSeq = extra.getInt("chat_stored_seq", -1);
        storedY = extra.getInt("chat_stored_y", 0);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counted before reloading, so isMarkReadAllowed sees this chat as shown during the
        // reload.
        visibleCount++;
        if (messagesLoaded) reloadChangedMessages();
    }

    @Override
    public void onPause() {
        // The position is stored while the list still shows it, before the base class pauses.
        storePosition();
        visibleCount--;
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the runnable runs after the view has been laid out for the new configuration.
        if (contentView != null) contentView.post(new LayoutListenerRunnable(this, true));
    }

    @Override
    public void onSelected(boolean selected) {
        // Becoming the selected tab marks the visible messages read; being deselected does
        // nothing.
        if (selected) markMessagesRead();
    }
}
