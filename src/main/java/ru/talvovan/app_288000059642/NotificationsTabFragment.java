/*
 * Shows notifications from the local database in a ListView, filtered by one of three modes, and
 * keeps that list up to date. reloadItems fills the list when the view is set up and updates it on
 * each resume, and message 78 in handleMessage adds rows newer than the last load. Both build a
 * copy of the list and swap it into the shared items list inside a runnable passed to
 * BaseActivity.runOnFragment. Scrolling marks visible status-0 rows as old and queues a delayed
 * task, which clears their dismissed flag and sends message 10200 to redraw. The date caption
 * above the list is rebuilt from the rows on screen whenever the scroll offset changes.
 */
package ru.talvovan.app_288000059642;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000059642.adapters.NotificationAdapter;
import ru.talvovan.app_288000059642.adapters.NotificationItem;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.Labels;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.ListViewWithOverscroll;
import ru.talvovan.app_288000059642.utils.MessageBanner;
import ru.talvovan.app_288000059642.utils.SwipeScrollView;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

/**
 * Handles its own messages through handleMessage: 86 redraws one item, 79 applies a status result,
 * 78 adds new rows from the database and 10200 redraws the visible rows.
 */
public class NotificationsTabFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {

    /**
     * The adapter gets this same list object in setupViews, so updates clear and refill it rather
     * than replace it; replacing it would leave the adapter showing the old list.
     */
    private ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
    /**
     * Highest incrId loaded so far; message 78 treats rows at or below it as updates of existing
     * items, not as new ones.
     */
    private int newestLoadedId = -1;
    /**
     * Highest msgSeq (cursor column 15) seen so far; queryForMode passes it to the query, and it
     * is -1 before the first load.
     */
    private int newestSeq = -1;
    private ListViewWithOverscroll listView;
    private NotificationAdapter adapter;
    /**
     * incrId of the first row, in cursor order, that isUnreadMode accepts for this mode; -1 means
     * none, which scrollToItem treats as "scroll to the last row".
     */
    private int firstUnreadId = -1;
    /**
     * Vertical offset recorded by the last checkScrollOffset call; the caption is rebuilt only
     * when the current offset differs from it.
     */
    private int lastScrollOffset = -100;
    private RelativeLayout dateCaptionLayout;
    private TextView dateCaptionView;
    /**
     * One of the MODE_* constants; set from the fragment arguments in setupViews and kept across
     * recreation under "mode_id".
     */
    private int mode = MODE_UNKNOWN;
    /**
     * Banner that shows the date caption; onPause drops it and setupCaptionController in onResume
     * builds or rebinds it.
     */
    private MessageBanner captionController = null;
    private boolean viewCreated = false;
    /**
     * Items waiting for dropNewMarkTask, held through soft references; the set is created on first
     * use.
     */
    private HashSet<SoftReference<NotificationItem>> postponedItems = null;
    /**
     * Created once and reused; every postponeDropNewMark call schedules this same runnable again.
     */
    private Runnable dropNewMarkTask = null;

    /**
     * Called from onScroll and after each reload, so the caption work in onSessionReady runs only
     * when the list has actually moved.
     */
    private void checkScrollOffset() {

        if (this.listView != null) {
            final int ySO = this.listView.getYScrollOffset();
            if (ySO != this.lastScrollOffset) {
                onSessionReady();
            }
            this.lastScrollOffset = ySO;
        }
    }


    /**
     * Returns false for an unflagged row. For a flagged row, it binds the row with child 0 as the
     * reused view and checks whether the top of its visible rectangle equals the list's top
     * padding.
     */
    private boolean isHeaderPinned(int firstItemPosition) {

        boolean result = true;

        NotificationItem item = this.items.get(firstItemPosition);

        result = item.flagged;

        if (result) {

            View v = this.listView.getChildAt(0);

            final ListAdapter adapter = this.listView.getAdapter();

            final View itemView = adapter.getView(firstItemPosition, v, this.listView);

            // when the row is not visible at all the flag is kept as is
            final Rect rect = new Rect();
            boolean globalVisible = itemView.getLocalVisibleRect(rect);
            if (globalVisible) {
                result = rect.top == listView.getPaddingTop();
            }

        }

        return result;
    }


    /**
     * Linear search by incrId that returns the first match, or null when the list is null, empty
     * or has no match.
     */
    private static NotificationItem findItemById(int idToFind, final ArrayList<NotificationItem> preItems) {

        int n = preItems != null ? preItems.size() : 0;

        if (n > 0) {
            for (int i = 0; i < n; i++) {
                NotificationItem item = preItems.get(i);
                if (item.incrId == idToFind) {
                    return item;
                }
            }
        }

        return null;
    }


    /**
     * Uses the default Calendar to find local midnight of the day holding the given epoch seconds.
     * For example, with a UTC zone, 90000 (01:00 on the second day) gives 86400.
     */
    private long dayStartSeconds(int secs) {

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(((long) secs) * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (int) (cal.getTimeInMillis() / 1000L);

    }


    /**
     * Walks the visible rows from the first one until a row falls on a different day, then shows
     * the date of the last row of the first day. For example, first=5 and count=3, with rows 5 and
     * 6 on day A and row 7 on day B, stops at i=7 and formats the date of row 6. The result is
     * empty when the first row is pinned.
     */
    private String buildCaptionText(int firstVisibleItemIndex, int visibleItemCount) {

        String caption = "";

        boolean hasDifferentDays = false;

        if (firstVisibleItemIndex < 0) {
            return "";
        }

        long firstVisibleDayStarts = 0;

        // Both checks are always evaluated because of the non-short-circuit or; an empty list or a
        // range reaching past the list gives no caption.
        if (items.size() == 0 | visibleItemCount + firstVisibleItemIndex > items.size()) {
            return "";
        }

        // A zero count still reads the first visible row, so a caption can appear.
        if (visibleItemCount == 0)
            visibleItemCount = 1;

        int visibleFinish = firstVisibleItemIndex + visibleItemCount;
        int i = firstVisibleItemIndex;
        while (i < visibleFinish) {
            NotificationItem item = items.get(i);
            int ts = item.time;
            // Zero marks "day not yet taken from the first row".
            if (firstVisibleDayStarts == 0) {
                firstVisibleDayStarts = dayStartSeconds(ts);
            } else {
                long itemDayStarts = dayStartSeconds(ts);
                if (itemDayStarts != firstVisibleDayStarts) {
                    hasDifferentDays = true;
                    break;
                }
            }
            i++;
        }

        // When the first visible row is flagged and sits at the list's top padding, the caption
        // stays empty.
        boolean headerPinned = isHeaderPinned(firstVisibleItemIndex);

        if (!headerPinned) {
            int position = hasDifferentDays ? i - 1 : firstVisibleItemIndex;
            NotificationItem item = items.get(position);
            int ts = item.time;
            caption = StringUtils.formatDate(ts, true);
        }

        return caption;

    }


    /**
     * For example, mode 1 gives "talvovan_notifications->1".
     */
    private static final String MODES_MAP = "talvovan_notifications->%d";


    /**
     * Also used as this fragment's log tag through getLogTag.
     */
    public static String tagForMode(int mode) {
        return String.format(MODES_MAP, mode);
    }


    /**
     * Stores mode under the same "mode_id" key that newInstance puts in the arguments; errors
     * while writing are ignored.
     */
    @Override
    public void saveStateExtra(final Bundle outState) {

        if (outState == null) {
            return;
        }

        try {
            BundleUtils.putInt(outState, "mode_id", this.mode);
        } catch (Exception ignore) {
        }

    }


    public void setSwipeCallback(SwipeScrollView.SwipeActionListener callback) {
    }



    /**
     * Overwrites mode only when the bundle actually holds "mode_id", so a missing key keeps the
     * current value.
     */
    @Override
    protected void restoreSavedState(final Bundle savedInstanceState) {

        super.restoreSavedState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        BundleUtils.BundleValue bundleValue = BundleUtils.findInt(savedInstanceState, "mode_id", this.mode);

        if (bundleValue != null && bundleValue.present) {
            this.mode = bundleValue.intValue;
        }

    }


    /**
     * Passes the mode through the arguments bundle; setupViews reads it back with MODE_ALL as the
     * default.
     */
    public static NotificationsTabFragment newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt("mode_id", mode);
        NotificationsTabFragment fragment = new NotificationsTabFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public String getLogTag() {
        return tagForMode(this.mode);
    }


    /**
     * Returns the Russian tab title for the mode ("All", "Important", "Reply needed"), or a
     * diagnostic string for any other value.
     */
    @Override
    public String describe() {
        String result;
        switch (this.mode) {
            case MODE_ALL:
                result = "Все";
                break;
            case MODE_IMPO: {
                result = "Важные";
                break;
            }
            case MODE_QRSP: {
                result = "Нужен ответ";
                break;
            }
            default:
                result = String.format("unknown_mode=%d", mode);
        }
        return result;
    }


    /**
     * Lets the base class try the message first. This method returns true only when the base
     * handled it or on the 79 error path; every other case returns false, even after doing its
     * work.
     */
    @Override
    public boolean handleMessage(final Message msg) {

        boolean handled = super.handleMessage(msg);

        if (handled) {
            return true;
        }

        switch (msg.what) {

            case 86: {
                // refresh the item passed with the message
                this.refreshItem(true, msg.obj);

                break;

            }

            case 79: {
                // status update result: arg1 is the item id, arg2 its new status
                int ucbMsgId = msg.arg1;
                int newStatus = msg.arg2;
                final String errorDescription = StringUtils.valueOrDefault((String) msg.obj, "");
                // A negative id marks a failed update. The error text from obj is logged, and a
                // toast is shown only if the activity is still alive.
                if (ucbMsgId < 0) {
                    final BaseActivity activity = getMainActivity();
                    final String fmt = StringUtils.valueOrDefault((String) msg.obj, "(unknown error)");
                    AppLogger.logError("BNA", fmt);
                    if (BaseActivity.isActivityAlive(activity)) {
                        Toast.makeText(activity, "Ошибка установки статуса уведомления", Toast.LENGTH_LONG).show();
                    }

                    return true;
                }

                // A result for an item that is not in the current list is reported as not handled.
                NotificationItem notification = findItemById(ucbMsgId, items);

                if (notification == null) {
                    return false;
                }

                notification.setStatus(newStatus);

                this.refreshItem(true, notification);

                break;
            }

            case 78: {
                // reload the list from the database
                if (this.mode == MODE_ALL) {
                    firstUnreadId = -1;
                }
                final SqlQueries.Query query = this.queryForMode(mode);
                // Works on a copy so the list the adapter reads is changed only inside the
                // runnable below, all at once.
                final ArrayList<NotificationItem> preItems = new ArrayList<NotificationItem>();
                preItems.addAll(items);
                boolean listChanged = false;
                int changed = 0;
                int added = 0;
                Cursor cursor = null;
                int maxId = 0;
                int maxSeq = 0;
                int maxUcbType = 0;
                NotificationItem previous;
                int n = preItems.size();
                if (n > 0) {
                    previous = preItems.get(n - 1);
                } else {
                    previous = null;
                }
                try {
                    cursor = DbHelper.queryRaw(query);
                    // Uses the same column layout as reloadItems: 0 incrId, 1 object id, 3 sid, 5
                    // status, 7 time, 8 type, 11 content, 14 importance, 15 sequence.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            int objectId = cursor.getInt(1);
                            int incrId = cursor.getInt(0);
                            String sid = cursor.getString(3);
                            String labelStr = Labels.fromCursor(cursor);
                            String contentStr = cursor.getString(11);
                            contentStr = TagParser.getString(contentStr, "skin", "");
                            int status = cursor.getInt(5);
                            int importance = cursor.getInt(14);
                            final int ucbType = cursor.getInt(8);
                            final int imTime = cursor.getInt(7);
                            final int msgSeq = cursor.getInt(15);
                            // A row at or below newestLoadedId updates its matching item. If no
                            // match exists, previous becomes null, so the next new row starts its
                            // own date group.
                            if (incrId <= newestLoadedId) {
                                NotificationItem similarItem = findItemById(incrId, preItems);
                                if (similarItem != null) {
                                    changed++;
                                    similarItem.payload = labelStr;
                                    similarItem.eventType = contentStr;
                                    similarItem.time = imTime;
                                    similarItem.setStatus(status);
                                    similarItem.reset();
                                }
                                previous = similarItem;
                            } else {
                                NotificationItem item;
                                // A new row joins the previous row's date group only if both fall
                                // on the same day. For example, a previous row at 23:50 and a new
                                // row at 00:10 the next day start a new group.
                                boolean itemShouldBeGrouped = previous != null && MessagesHistoryFragment.isSameDay(imTime, previous.time);
                                item = new NotificationItem(objectId, labelStr, contentStr, incrId, status, importance, imTime, !itemShouldBeGrouped, sid);
                                added++;
                                preItems.add(item);
                                previous = item;
                            }

                            if (this.firstUnreadId < 0 && isUnreadMode(status, this.mode)) {
                                this.firstUnreadId = incrId;
                            }

                            if (incrId > maxId) {
                                maxId = incrId;
                            }

                            if (ucbType > maxUcbType) {
                                maxUcbType = ucbType;
                            }

                            if (msgSeq > maxSeq) {
                                maxSeq = msgSeq;
                            }

                        } while (cursor.moveToNext());
                        // Set whenever the cursor returned any row, even if every row was an
                        // update with no matching item.
                        listChanged = true;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                AppLogger.logInfo("BNA", String.format("RVSHandler.RM_UCB_MSG_CHANGED changed=%d added=%d", changed, added));
                // The markers only move forward, so the next query starts after the newest row
                // seen.
                if (maxId > newestLoadedId) {
                    newestLoadedId = maxId;
                }
                if (maxSeq > newestSeq) {
                    newestSeq = maxSeq;
                }
                // Only MODE_ALL scrolls to the first unread row; -1 makes scrollToItem jump to the
                // last row.
                final int scrollId = this.mode == MODE_ALL ? firstUnreadId : -1;
                final boolean shouldNotifyAdapter = listChanged;
                BaseActivity.runOnFragment(
                        this,
                        new Runnable() {
                            @Override
                            public void run() {
                                items.clear();
                                items.addAll(preItems);
                                if (adapter != null && shouldNotifyAdapter) {
                                    adapter.notifyDataSetChanged();
                                }
                                scrollToItem(scrollId, false);
                            }
                        }
                );

                break;

            }
            case 10200:
                // refresh the visible rows
                refreshItem(false, null);
                break;
        }

        return false;
    }


    // Updates the date caption for the rows currently on screen.
    @Override
    public void onSessionReady() {
        // The finally block shows the banner even if building the caption throws, falling back to
        // an empty caption.
        String caption = "";

        try {
            if (listView != null) {
                int firstVisibleItemIndex = listView.getFirstVisiblePosition();
                // Counts the positions from first to last visible inclusive; for example, 3 to 7
                // gives 5 rows.
                int visibleItemCount = listView.getLastVisiblePosition() - firstVisibleItemIndex + 1;
                caption = buildCaptionText(firstVisibleItemIndex, visibleItemCount);
            }
        } finally {
            MessageBanner.show(caption, captionController);
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final long ACS = SessionManager.getLongStub("BNF.onActivityCreated>", 0L);
        SessionManager.getLongStub("BNF.onActivityCreated<", ACS);
    }


    @Override
    public void onClick(View view) {
    }


    @Override
    public void onPause() {
        super.onPause();
        captionController = null;
    }


    /**
     * Gives the adapter the new screen width, then calls refreshItem with false, which ends in
     * notifyDataSetChanged so every row is laid out again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            Point screenSize = getScreenSize();
            adapter.availableWidth = screenSize.x;
        }
        refreshItem(false, null);
    }


    public int getMode() {
        return this.mode;
    }


    /**
     * Each mode selects a query in queryForMode and a title in describe; MODE_UNKNOWN is the
     * starting value before setupViews reads the arguments.
     */
    private static final int MODE_ALL = 0;
    private static final int MODE_IMPO = 1;
    private static final int MODE_QRSP = 2;
    private static final int MODE_UNKNOWN = -1;


    /**
     * In MODE_QRSP both status 0 and 1 count as unread; every other mode counts only status 0. For
     * example, status 1 is unread in MODE_QRSP but not in MODE_ALL.
     */
    public static boolean isUnreadMode(int status, int mode) {

        boolean result = false;

        switch (mode) {
            case MODE_QRSP:
                result = status >= 0 && status <= 1;
                break;
            default:
                result = status == 0;
                break;
        }

        return result;
    }


    /**
     * Inflates and sets up the layout only when no content view exists yet. viewCreated is reset
     * first so setupViews runs for the new view; otherwise the existing content view is cleared
     * and returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        if (getContentView() == null) {
            view = inflater.inflate(R.layout.fragment_talvovan_notifications_tab, container, false);
            viewCreated = false;
            setContentView(view);
            setupViews(view, savedInstanceState);
        } else {
            clearContentView();
        }

        return getContentView();

    }


    /**
     * Handles each visible row that still has status 0: marks it dismissed, sends its leaveStatus
     * to the server side when that is positive, copies leaveStatus into status, and queues the row
     * for the delayed drop of its "new" mark.
     */
    private void markVisibleAsOld(int firstVisibleItemIndex, int visibleItemCount) {

        // Non-short-circuit ors: any negative start, empty window, empty list or range past the
        // end stops here.
        if (firstVisibleItemIndex < 0 | visibleItemCount <= 0) {
            return;
        }

        if (items.size() == 0 | visibleItemCount + firstVisibleItemIndex > items.size()) {
            return;
        }

        int visibleFinish = firstVisibleItemIndex + visibleItemCount;
        int i = firstVisibleItemIndex;
        int count = 0;
        while (i < visibleFinish) {
            NotificationItem item = items.get(i);
            if (item != null && item.status == 0) {
                count++;
                item.dismissed = true;
                int leaveStatus = item.leaveStatus;
                if (leaveStatus > 0) {
                    item.sendStatus(leaveStatus);
                }
                // When leaveStatus is 0 the row keeps status 0, so a later scroll processes it
                // again.
                item.status = item.leaveStatus;
                this.postponeDropNewMark(item);
            }
            i++;
        }

        AppLogger.logInfo("BNA", String.format("markNotificationsAsOld marked=%d", count));

    }


    /**
     * Adds the item to postponedItems, creates the shared task on first use, and schedules it 5000
     * ms later through WakeLockJobQueue. Several calls can therefore schedule several runs, and
     * each run walks the whole set.
     */
    private void postponeDropNewMark(NotificationItem item) {

        AppLogger.logInfo("BNA", String.format("postponeDropNewFromItem %d", item.incrId));

        if (this.postponedItems == null) {
            this.postponedItems = new HashSet<SoftReference<NotificationItem>>();
        }

        if (item != null) {
            postponedItems.add(new SoftReference<NotificationItem>(item));

            if (this.dropNewMarkTask == null) {

                dropNewMarkTask = new Runnable() {

                    @Override
                    public void run() {
                        // Uses the iterator so entries can be removed while walking the set.
                        Iterator<SoftReference<NotificationItem>> iterator = postponedItems.iterator();
                        final int[] changed = new int[1];
                        while (iterator.hasNext()) {
                            final SoftReference<NotificationItem> ref = iterator.next();
                            if (ref != null && ref.get() != null) {
                                NotificationItem oneUcbMessage = ref.get();
                                // Only rows that are dismissed and have left status 0 get their
                                // flag cleared; the rest stay in the set for a later run.
                                if (oneUcbMessage.status != 0 && oneUcbMessage.dismissed) {
                                    AppLogger.logInfo("BNA", String.format("dropAsNewMark run need to drop show from %d", oneUcbMessage.incrId));
                                    oneUcbMessage.dismissed = false;
                                    changed[0]++;
                                } else {
                                    AppLogger.logInfo("BNA", String.format("dropAsNewMark run no need to drop show from %d status=%d", oneUcbMessage.incrId, oneUcbMessage.status));
                                    // kept for a later run
                                    continue;
                                }
                            }
                            // Reached both for references whose item is gone and for items whose
                            // mark was just dropped, so both leave the set.
                            iterator.remove();
                        }

                        if (changed[0] > 0) {
                            // Message 10200 leads to refreshItem(false, null), which redraws the
                            // list once for all changed rows.
                            getMainHandler().sendEmptyMessage(10200);
                        }

                    }

                };

            }

            WakeLockJobQueue.addDelayedJob(dropNewMarkTask, 5000);

        }

    }


    /**
     * Maps MODE_IMPO to the high-priority query and MODE_QRSP to the mid-priority query; MODE_ALL
     * and any other value use the low-priority query. Each query starts from newestSeq.
     */
    private SqlQueries.Query queryForMode(int mode) {

        switch (mode) {
            case MODE_IMPO:
                return SqlQueries.UcbMessages.selectNextHighPriority(this.newestSeq, false);
            case MODE_QRSP:
                return SqlQueries.UcbMessages.selectNextMidPriority(this.newestSeq, false);
            default:
                return SqlQueries.UcbMessages.selectNextLowPriority(this.newestSeq, false);
        }

    }


    /**
     * With firstTime, drops all items and resets the markers so the query starts from -1.
     * Otherwise it updates items whose incrId matches in place and appends the rest after the
     * existing ones.
     */
    private void reloadItems(int mode, boolean firstTime) {

        final ArrayList<NotificationItem> preItems = new ArrayList<NotificationItem>();
        preItems.addAll(this.items);

        int maxId = -1;
        int maxSeq = -1;
        int previousTime;
        if (firstTime) {
            preItems.clear();
            newestLoadedId = -1;
            firstUnreadId = -1;
            newestSeq = -1;
            previousTime = -1;
        } else {
            int n = preItems.size();
            if (n > 0) {
                // Seeds the day check from the last existing item, so the first appended row
                // starts a date group only if it is on a different day.
                previousTime = preItems.get(n - 1).time;
            } else {
                previousTime = -1;
            }
        }

        SqlQueries.Query query = this.queryForMode(mode);
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(query);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {

                    final int number = cursor.getInt(1);
                    String sid = cursor.getString(3);
                    final int status = cursor.getInt(5);
                    final int importance = cursor.getInt(14);
                    final int id = cursor.getInt(0);
                    final int disappearTime = cursor.getInt(8);
                    final int messageTime = cursor.getInt(7);
                    final int msgSeq = cursor.getInt(15);
                    // The first row of an empty list always starts a group. Later rows start one
                    // when their day differs from the row before; for example, 22:00 and 23:00 on
                    // the same day give false.
                    final boolean dateStarted = previousTime != -1 ? !MessagesHistoryFragment.isSameDay(messageTime, previousTime) : true;

                    // Unlike message 78, this reset happens only on a first load, so a resume
                    // keeps the earlier first unread row.
                    if (this.firstUnreadId < 0 && isUnreadMode(status, mode)) {
                        this.firstUnreadId = id;
                    }

                    String labelStr = Labels.fromCursor(cursor);
                    String contentStr = cursor.getString(11);
                    contentStr = TagParser.getString(contentStr, "skin", "");

                    NotificationItem item = findItemById(id, preItems);

                    if (id > maxId) {
                        maxId = id;
                    }

                    if (msgSeq > maxSeq) {
                        maxSeq = msgSeq;
                    }

                    previousTime = messageTime;

                    // Existing items get fresh fields and are reset, but keep their original
                    // date-group flag.
                    if (item != null) {

                        item.objectId = number;
                        item.payload = labelStr;
                        item.eventType = contentStr;
                        item.status = status;
                        item.importance = importance;
                        item.time = messageTime;
                        item.sid = sid;
                        item.reset();

                    } else {

                        item = new NotificationItem(
                                number,
                                labelStr,
                                contentStr,
                                id,
                                status,
                                importance,
                                messageTime,
                                dateStarted,
                                sid
                        );

                        preItems.add(item);

                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (maxId > newestLoadedId) {
            newestLoadedId = maxId;
        }

        if (maxSeq > newestSeq) {
            newestSeq = maxSeq;
        }

        // The swap, caption check and scroll run only in the runnable passed to
        // BaseActivity.runOnFragment. The scroll targets firstUnreadId, or the last row when it is
        // -1.
        BaseActivity.runOnFragment(
                this,
                new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(preItems);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            NotificationsTabFragment.this.checkScrollOffset();
                            scrollToItem(firstUnreadId, false);
                        }
                    }
                }
        );

    }


    /**
     * With refreshList set, searches the visible rows for one equal to item or whose Contact
     * matches it through Element.containsValue, and rebinds only that row. If nothing matches,
     * nothing is redrawn. Without refreshList, found stays true and the whole adapter is notified.
     */
    private void refreshItem(final boolean refreshList, final Object item) {

        BaseActivity.runOnFragment(
                this,
                new Runnable() {
                    @Override
                    public void run() {

                        if (listView == null) return;

                        int firstPosition = listView.getFirstVisiblePosition();
                        int lastPosition = listView.getLastVisiblePosition();
                        int targetPosition = -1;

                        NotificationItem messageItem;
                        Contact object;
                        boolean found = true;

                        if (refreshList) {

                            found = false;

                            for (int i = firstPosition; i <= lastPosition; i++) {

                                messageItem = (NotificationItem) listView.getItemAtPosition(i);

                                if (messageItem == null) {
                                    found = false;
                                    continue;
                                }

                                found = messageItem.equals(item);

                                if (!found) {
                                    object = messageItem.getObject();
                                    found = item != null && Element.containsValue(item, object);
                                }

                                if (found) {
                                    targetPosition = i;
                                    break;
                                }

                            }
                        }

                        if (targetPosition >= 0) {
                            // The child index is relative to the first visible position; for
                            // example, target 12 with first 10 gives child 2.
                            View v = listView.getChildAt(targetPosition - firstPosition);
                            final ListAdapter adapter = listView.getAdapter();
                            // Passes the row already on screen as the reused view, so the adapter
                            // can update it without rebuilding the whole list.
                            adapter.getView(targetPosition, v, listView);
                        } else {
                            if (found && adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                }
        );

    }


    /**
     * Posts to the list so the jump runs after pending layout. A negative id selects the last row,
     * and an id that is not in the list causes no scroll. For example, with 8 items and id -1,
     * selection goes to 7.
     */
    private void scrollToItem(final int itemIdToScroll, final boolean requestFocus) {

        listView.post(new Runnable() {

            @Override
            public void run() {

                if (listView == null || items == null) {
                    return;
                }

                int scrollTo = -1;

                if (itemIdToScroll >= 0) {
                    for (int i = 0; i < items.size(); i++) {
                        NotificationItem item = items.get(i);
                        if (item != null && item.incrId == itemIdToScroll) {
                            scrollTo = i;
                            break;
                        }
                    }
                } else {
                    scrollTo = items.size() - 1;
                }

                if (scrollTo >= 0) {
                    if (requestFocus) {
                        // Both shown callers pass false, so focus is not requested on these paths.
                        listView.requestFocusFromTouch();
                    }
                    listView.setSelection(scrollTo);
                }

            }

        });

    }


    /**
     * Creates the banner if needed and binds it to the current activity and caption views each
     * time; any exception leaves the controller as it was.
     */
    public void setupCaptionController() {

        try {
            if (captionController == null) {
                captionController = new MessageBanner();
            }
            captionController.activity = getMainActivity();
            captionController.textView = dateCaptionView;
            captionController.container = dateCaptionLayout;
            captionController.displayDuration = 0;
            captionController.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };

        } catch (Exception ignore) {
        }

    }


    /**
     * An incremental reload: known items are refreshed and new rows are appended, without
     * resetting the markers.
     */
    @Override
    public void onResume() {
        super.onResume();
        notifyTextListener(getTag());
        setupCaptionController();
        this.reloadItems(this.mode, false);
    }


    @Override
    public void onStart() {
        super.onStart();
        notifyTextListener(getTag());
    }


    public void setupViews(View view, Bundle savedInstanceState) {

        // Runs once per created view. viewCreated is reset in onCreateView before this call.
        if (this.viewCreated) {
            return;
        }

        if (view == null) {
            return;
        }

        // Defaults to MODE_ALL unless the arguments returned by getArgsOrDefault hold "mode_id".
        this.mode = MODE_ALL;

        Bundle args = getArgsOrDefault(savedInstanceState);

        if (args != null) {
            this.mode = BundleUtils.getInt(args, "mode_id", MODE_ALL);
        }

        dateCaptionLayout = (RelativeLayout) view.findViewById(R.id.oneNotificationDateCaptionLayout);
        dateCaptionView = (TextView) view.findViewById(R.id.oneNotificationDateCaptionView);

        // The caption layout starts hidden; the banner controls it afterwards.
        dateCaptionLayout.setVisibility(View.GONE);

        DrawableUtils.init();

        listView = (ListViewWithOverscroll) view.findViewById(R.id.talvovanNotificationsListView);
        // Disabled so new data does not make the list jump on its own; scrollToItem decides the
        // position.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        firstUnreadId = -1;

        final Point screenSize = this.getScreenSize();

        // Rows tagged with a Contact open that contact's info screen when clicked; other tags are
        // ignored.
        View.OnClickListener infoListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (view == null) {
                    return;
                }

                Object tag = view.getTag();

                if (tag != null && tag instanceof Contact) {
                    Contact contact = (Contact) tag;
                    BaseActivity.showElementInfo(getMainActivity(), contact);
                }

            }

        };

        // The adapter reads the same items list that the reload runnables clear and refill.
        adapter = new NotificationAdapter(getMainActivity(), items, infoListener);
        adapter.availableWidth = screenSize.x;
        listView.setAdapter(adapter);
        listView.setDivider(null);

        listView.setScrollbarFadingEnabled(false);

        ListViewUtils.styleListView(listView, this.getMainActivity(), true);

        // Every onScroll callback both updates the caption and marks the rows now on screen as
        // old, so just displaying a row counts as reading it.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScroll(AbsListView view, int firstVisibleItemIndex, int visibleItemCount, int totalItemCount) {
                checkScrollOffset();
                markVisibleAsOld(firstVisibleItemIndex, visibleItemCount);
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

        });

        // Tracks drag direction against the ACTION_DOWN position; for example, down at y=400 and a
        // move to 350 gives dy=-50, which is draggingUp. It returns false so the list still
        // scrolls normally.
        this.listView.setOnTouchListener(new View.OnTouchListener() {

            private float startY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        event.getX();
                        startY = event.getY();
                        final ListViewWithOverscroll lv = (ListViewWithOverscroll) view;
                        lv.draggingUp = false;
                        lv.draggingDown = false;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        event.getX();
                        float y = event.getY();
                        float dy = y - startY;
                        final ListViewWithOverscroll lv = (ListViewWithOverscroll) view;
                        lv.draggingUp = dy < 0;
                        lv.draggingDown = dy > 0;
                        break;
                    }
                }

                return false;
            }

        });

        // When an overscroll ends with deltaY at or below zero while dragging up, the caption is
        // rebuilt.
        listView.setOnOverScrollListener(new ListViewWithOverscroll.OverScrollListener() {

            @Override
            public void onOverScroll(final ListView v, final int deltaX, final int deltaY, final boolean touch, final boolean leave) {
                if (v instanceof ListViewWithOverscroll) {
                    boolean scrolledDown = leave && deltaY <= 0 && ((ListViewWithOverscroll) v).draggingUp;
                    if (scrolledDown) {
                        NotificationsTabFragment.this.onSessionReady();
                    }
                }
            }

        });

        // Full first load; viewCreated is set only afterwards, so repeated calls for the same view
        // return early.
        this.reloadItems(this.mode, true);

        this.viewCreated = true;

    }


}
