/*
 * Shows a history list in which each group is one calendar day and each child is one conversation
 * entry, along with an alarm panel and a caption that appears when the list is empty. loadHistory
 * builds the entries from three database sources: rows from the messages query, the first push
 * row, and draft rows with type 2 and a positive user. It then sorts them newest first and cuts
 * them into DaySection groups through groupByDay and isSameDay. The groups list is created once in
 * initViews and handed to the adapter, so every reload clears and refills that same list before
 * notifying the adapter. Full reloads happen in onResume and on handler messages with what 56,
 * while the other handled codes only redraw the list or rebind the alarm panel.
 */
package ru.talvovan.app_288000059642;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000059642.adapters.DaySection;
import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.adapters.MessagesHistoryExpandableListAdapter;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.DraftStore;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AlarmPanelHelper;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BitFlags;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class MessagesHistoryFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {

    /**
     * Comparator для сортировки сообщений по убыванию времени
     */
    public static final class ByTimeDescComparator implements Comparator<DaySection.NotificationEntry> {
        /**
         * Orders entries newest first and puts null entries after all non-null ones. For example,
         * times 100 and 250 give 250 - 100 = 150 > 0, so the entry at 250 comes first.
         */
        @Override
        public int compare(DaySection.NotificationEntry itemA, DaySection.NotificationEntry itemB) {
            if (itemA == null && itemB == null)
                return 0;
            if (itemB == null)
                return -1;
            if (itemA == null)
                return +1;
            return itemB.time - itemA.time;
        }
    }
    /**
     * Set from the arguments or the saved state, and cleared on the first main-thread load that
     * acts on it, so the list scrolls to the unread entry at most once per request.
     */
    private boolean scrollToUnreadOnLoad = false;
    private String tabName;
    private MessagesHistoryExpandableListAdapter adapter;
    private ExpandableListView messagesList;
    /**
     * Created in initViews and shared with the adapter by reference; loadHistory and the adapter
     * both depend on it staying the same list object, so it must be refilled, not reassigned.
     */
    private List<DaySection> groups;
    private ItemHolder alarmController;
    private RelativeLayout alarmAnimationLayout;
    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private LinearLayout noMessagesLayout;
    private TextView alarmCaption;
    private TextView alarmCountText;
    /**
     * Reset to 0 at the start of each loadHistory, then raised to the largest serial number
     * (column 8) seen among the message rows.
     */
    private int latestMessageId;

    /**
     * Константа вкладки
     */
    public static String getTabName() {
        // The same constant is returned by getLogTag, so log lines from this fragment carry this
        // tab name.
        return "main:messages";
    }

    /**
     * Добавляет в список записи с черновыми сообщениями, если такие имеются
     */
    private void addDraftMessages(ArrayList<DaySection.NotificationEntry> result) {
        if (result == null)
            return;

        // The draft store is made ready before its table is queried; the query below reads rows of
        // type 0 with the flag false.
        DraftStore.getInstance().ensureReady();

        String query = SqlQueries.Drafts.selectByType(0, false);
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(query);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns 0, 1, 3 and 4 hold type, user, time and text; column 2 is not
                        // read.
                        int draftType = cursor.getInt(0);
                        int userId = cursor.getInt(1);
                        int textTime = cursor.getInt(3);
                        String text = cursor.getString(4);

                        if (text != null) {
                            StringBuilder builder = new StringBuilder(text);

                            // Draft text may end with an image block. The block's body lies
                            // between the 14-character opening tag and the 15-character closing
                            // tag, so for "hi<draft_images>B</draft_images>" idx is 2 and the body
                            // is the substring from 16 up to length minus 15, that is "B".
                            if (text.endsWith("</draft_images>")) {
                                int idx = text.lastIndexOf("<draft_images>");
                                if (idx >= 0) {
                                    String body = text.substring(idx + 14, text.length() - 15);
                                    // If the count tag is missing, -1 makes the loop below run
                                    // zero times, so only the text before the block is kept.
                                    int imgCount = TagParser.getIntOr(body, "draft_img_count", -1);
                                    String rest = text.substring(0, idx);
                                    // The line break goes before each image only when there was
                                    // text before the block; with no text, the image links are
                                    // joined with nothing between them.
                                    boolean empty = rest.length() == 0;
                                    builder = new StringBuilder(rest);
                                    for (int index = 0; index < imgCount; index++) {
                                        String img = TagParser.getStringOr(body, String.format("img_%d", index), null);
                                        if (img != null && img.length() > 0) {
                                            if (!empty)
                                                builder.append("\r\n");
                                            // Each image URL is written as a linked image, with
                                            // the URL used both as the link and as the picture.
                                            builder.append(String.format("[url=%s][img]%s[/img][/url]", img, img));
                                        }
                                    }
                                }
                            }

                            text = builder.toString();
                        }

                        // Only drafts of type 2 for a positive user become entries. Their group
                        // and source ids are the negated user id and time, and they are marked
                        // resolved, so mergePushMessages and findFirstUnread pass over them.
                        if (draftType == 2 && userId > 0) {
                            DaySection.NotificationEntry item = new DaySection.NotificationEntry(-userId, -textTime, userId, textTime, -1, text);
                            item.resolved = true;
                            result.add(item);
                        }

                    } while (cursor.moveToNext());
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Проверяет два timestamp'а в смысле принадлежности к одному дню в системном часовом поясе
     */
    public static boolean isSameDay(int timeA, int timeB) {
        // A zero timestamp never matches any day. groupByDay depends on this: it starts with
        // prevDate 0, so the first entry always opens a new group.
        if (timeA == 0 || timeB == 0)
            return false;

        Calendar calendar = Calendar.getInstance();

        // Timestamps are in seconds; the cast to long happens before the multiplication by 1000,
        // so seconds past about 2,147,483 do not overflow int arithmetic.
        calendar.setTimeInMillis(1000 * (long) timeA);
        int dayA = calendar.get(Calendar.DATE);
        int monthA = calendar.get(Calendar.MONTH);
        int yearA = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(1000 * (long) timeB);
        int dayB = calendar.get(Calendar.DATE);
        int monthB = calendar.get(Calendar.MONTH);
        int yearB = calendar.get(Calendar.YEAR);

        // Day, month and year are all compared in the default time zone, so the same day of the
        // month in two different months does not count as a match.
        return (dayA == dayB) && (monthA == monthB) && (yearA == yearB);
    }

    /**
     * Добавляет к списку сообщений сообщение из push, если оно есть
     */
    private void mergePushMessages(ArrayList<DaySection.NotificationEntry> resultList, HashSet<Integer> userIds) {

        if (resultList == null)
            return;

        Cursor cursor = null;
        try {
            // Column 0 holds the group, 1 the content id, 2 the user, 3 the time, 4 the text and 5
            // a cache name. Only the row the cursor is on after moveToFirst is read.
            cursor = DbHelper.queryRaw(SqlQueries.MsgPush.selectLatestPerUser());
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int groupId = cursor.getInt(0);
                    int contentId = cursor.getInt(1);
                    int userId = cursor.getInt(2);
                    int msgTime = cursor.getInt(3);
                    String msgText = cursor.getString(4);
                    String cacheName = cursor.getString(5);
                    boolean appended = true;

                    // userIds must hold every user that loadHistory read from the messages query;
                    // a null set is not checked here.
                    if (userIds.contains(userId)) { // есть ли в истории сообщения от этого пользователя
                        for (int index = 0; index < resultList.size(); index++) {
                            DaySection.NotificationEntry item = resultList.get(index);
                            if (item == null)
                                continue;
                            // The first unresolved entry for this user is the one matched. If the
                            // push is newer and points to a different group or content, that entry
                            // is overwritten: its status goes to -1 and its cached rendering is
                            // dropped, so the adapter builds the text again.
                            if (!item.resolved && item.userId == userId) {
                                if ((item.groupId != groupId || item.sourceId != contentId) && item.time < msgTime) {
                                    AppLogger.logInfo("MHA", String.format("push modify:u>%d(%d)", userId, msgTime, item.time));
                                    item.groupId = groupId;
                                    item.sourceId = contentId;
                                    item.time = msgTime;
                                    item.status = -1;
                                    item.message = msgText;
                                    item.spannableText = null;
                                    item.cacheText = false;
                                }
                                // Once the user has an unresolved entry, no new entry is added,
                                // even when the push was older and nothing changed.
                                appended = false;
                                break;
                            }
                        }
                    }

                    // If appended is still true, the push row is added as a new unresolved entry
                    // with status -1 that carries the cache name.
                    if (appended) {
                        // записей от данного пользователя не было вообще, либо были только записи с флагом resolved
                        DaySection.NotificationEntry resolvedItem = new DaySection.NotificationEntry(groupId, contentId, userId, msgTime, -1, msgText, cacheName);
                        AppLogger.logInfo("MHA", String.format("push new:u>%d", userId, msgTime));
                        resultList.add(resolvedItem);
                    }
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void openChat(int userID) {
        // Ids of zero or less, including the -1 default that the click listeners use when a view
        // has no tag, are ignored.
        if (userID > 0) {
            ContactsMainMenuActivity mainActivity = (ContactsMainMenuActivity) getActivity();
            mainActivity.openUserMessages(userID, true);
        }
    }

    public void openGroupChat(int userID) {
        if (userID > 0) {
            ContactsMainMenuActivity mainActivity = (ContactsMainMenuActivity) getActivity();
            // Despite the method name, this path opens user info for the id, not the user's
            // messages.
            mainActivity.openUserInfo(userID, true);
        }
    }

    /**
     * Группирует записи по дню
     */
    private ArrayList<DaySection> groupByDay(ArrayList<DaySection.NotificationEntry> items) {
        ArrayList<DaySection> result = new ArrayList<>();
        if (items == null || items.size() == 0)
            return result;

        // The input list is sorted in place, newest first, so each day's entries become a single
        // run. A new DaySection starts whenever an entry falls on a different day from the
        // previous group's date.
        Collections.sort(items, new ByTimeDescComparator());

        DaySection curGroup = null;
        int prevDate = 0;
        for (int index = 0; index < items.size(); index++) {
            DaySection.NotificationEntry item = items.get(index);
            if (item == null)
                continue;
            int date = item.time;
            if (!isSameDay(prevDate, date)) {
                curGroup = new DaySection(date);
                prevDate = date;
                result.add(curGroup);
            }
            // curGroup cannot be null here, because the first non-null entry always fails
            // isSameDay against prevDate 0 and creates a group.
            curGroup.addEntry(item);
        }

        return result;
    }

    /**
     * Находит позицию первой непросмотренной записи в списке (0, если такой нет)
     */
    private int findFirstUnread() {
        if (groups == null || groups.size() == 0)
            return 0;

        // result counts flat list rows with every group expanded: one row for each group header
        // plus one for each child. For a first group with two children where only the second is
        // unread, result goes -1, 0 (header), 1, 2, and 2 is returned.
        int result = -1;
        int count = groups.size();
        for (int index = 0; index < count; index++) {
            DaySection group = groups.get(index);
            if (group == null)
                continue;
            result++;
            for (int innerIdx = 0; innerIdx < group.getEntryCount(); innerIdx++) {
                DaySection.NotificationEntry noti = group.getEntry(innerIdx);
                if (noti == null)
                    continue;
                result++;
                // A resolved entry is skipped before user is read, so draft and push entries never
                // reach getCount. The first entry with unread messages wins.
                if (noti.resolved || noti.user.getCount(1) <= 0) {
                    continue;
                }
                return result;
            }
        }

        return 0;
    }

    /**
     * Загрузка истории сообщений
     */
    private void loadHistory(boolean mainThread) {

        AppLogger.logInfo("msghist", "initHistory");

        // latestMessageId is cleared first so it reflects only the rows read in this load.
        latestMessageId = 0;

        final ArrayList<DaySection.NotificationEntry> messageEntries = new ArrayList<DaySection.NotificationEntry>();
        final HashSet<Integer> userIds = new HashSet<Integer>();

        Cursor cursor = null;
        try {
            // Each row gives group, message, user, time, type, status, urgency (read but not
            // used), JSON data and serial number, in column order 0 to 8.
            cursor = DbHelper.queryRaw(SqlQueries.Msgs.selectUsersLatest());
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        int groupID = cursor.getInt(0);
                        int msgID = cursor.getInt(1);
                        int userID = cursor.getInt(2);
                        int time = cursor.getInt(3);
                        int type = cursor.getInt(4);
                        int status = cursor.getInt(5);
                        int urgency = cursor.getInt(6);
                        String crmData = cursor.getString(7);
                        int sernum = cursor.getInt(8);
                        userIds.add(userID);
                        if (sernum > this.latestMessageId)
                            this.latestMessageId = sernum;

                        // The status is also forced to -1 for the user id returned by
                        // NClient.getRvsId, even for messages of type 2.
                        if (type != 2 || userID == NClient.getRvsId()) // статус нужен только для сообщений типа 2
                            status = -1;

                        JsonUtils.MessageData data = new JsonUtils.MessageData();
                        // The message text comes from parsing the JSON in column 7 for this user
                        // with kind 2.
                        data.parse(userID, 2, crmData);
                        String message = data.getMessage();

                        DaySection.NotificationEntry item = new DaySection.NotificationEntry(groupID, msgID, userID, time, status, message);
                        messageEntries.add(item);

                    } while (cursor.moveToNext());
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        // The push merge runs after the query loop because it needs userIds filled; drafts are
        // added last, and because they are resolved, they never take part in the push matching.
        mergePushMessages(messageEntries, userIds);
        addDraftMessages(messageEntries);

        final ArrayList<DaySection> grouped = groupByDay(messageEntries);

        final boolean hasItems = (grouped != null && grouped.size() > 0);

        // This report describes the groups list as it stands before the swap below, so in the
        // main-thread path it shows the previous contents.
        AppLogger.logInfo("msghist", "gr_report=" + describeGroups());

        // With mainThread true, the list swap, the adapter refresh, the expanding and the one-time
        // scroll are posted through runOnFragment. With false, only the list and the empty state
        // change, and the adapter is not notified.
        if (mainThread) {
            BaseActivity.runOnFragment(this, new Runnable() {
                @Override
                public void run() {
                    groups.clear();
                    groups.addAll(grouped);
                    updateEmptyState(hasItems);
                    if (hasItems && adapter != null) {
                        adapter.notifyDataSetChanged();
                        expandAllGroups();

                        // The flag is cleared before scrolling, so later reloads keep the user's
                        // position.
                        if (scrollToUnreadOnLoad) {
                            scrollToUnreadOnLoad = false;
                            scrollToFirstUnread();
                        }
                    }
                }
            });
        } else {
            groups.clear();
            groups.addAll(grouped);
            updateEmptyState(hasItems);
        }
    }

    /**
     * The list and the "no messages" caption are shown in turn; each view is touched only after
     * initViews has found it.
     */
    private void updateEmptyState(boolean hasItems) {
        if (messagesList != null) {
            messagesList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }
        if (noMessagesLayout != null) {
            noMessagesLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }
    }

    public static MessagesHistoryFragment newInstance(String tabName, boolean scrollToUnreadMessagesOnOpen) {
        Bundle bundle = new Bundle();
        bundle.putString("tab_name", tabName);
        // The boolean is stored as the string "true" or an empty string, and initViews and
        // restoreSavedState read any non-empty value as true.
        bundle.putString("NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", scrollToUnreadMessagesOnOpen ? String.valueOf(true) : "");
        MessagesHistoryFragment f = new MessagesHistoryFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Раскрывает все группы с сообщениями
     */
    public void expandAllGroups() {
        if (messagesList == null || adapter == null)
            return;

        int groupCount = adapter.getGroupCount();
        // Every group is expanded again after each adapter refresh, since the list is meant to
        // show all days open.
        for (int index = 0; index < groupCount; index++) {
            messagesList.expandGroup(index);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            Point size = this.getScreenSize();
            // The adapter measures text using this width, so it is recomputed on rotation before
            // the list is redrawn on the fragment's thread.
            adapter.viewWidth = size.x; // надо пересчитать ширину view для текста
            // обновим список
            BaseActivity.runOnFragment(this, new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        expandAllGroups();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long clock = SessionManager.getLongStub("MHA.onActivityCreated>", 0);
        clock = SessionManager.getLongStub("MHA.onActivityCreated<", clock);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view is built only once; later calls reuse it after clearContentView, and
        // the viewsInitialized guard in initViews stops a second setup.
        if (this.getContentView() == null) {
            View v = inflater.inflate(R.layout.activity_messages_history, container, false);
            this.viewsInitialized = false;
            this.setContentView(v);
            initViews(v, savedInstanceState);
        } else {
            clearContentView();
        }
        return getContentView();
    }

    private boolean viewsInitialized = false;

    public void initViews(View content, Bundle savedInstanceState) {
        if (this.viewsInitialized)
            return;
        if (content == null)
            return;
        latestMessageId = 0;
        messagesList = (ExpandableListView) content.findViewById(R.id.messagesHistoryList);
        ListViewUtils.styleListView(messagesList, getMainActivity(), true);

        // инициализация панели аварий
        alarmsLayout = (LinearLayout) content.findViewById(R.id.msgHistoryAlarmsLayout);
        alarmImage = (ImageView) content.findViewById(R.id.msgHistoryAlarmImage);
        alarmCaption = (TextView) content
                .findViewById(R.id.msgHistoryAlarmCaption);
        alarmAnimationLayout = (RelativeLayout) content.findViewById(R.id.msgHistoryAlarmAnimationLayout);
        alarmCountText = (TextView) content.findViewById(R.id.msgHistoryAlarmAnimationCountText);
        TextStyleUtils.applyTypeface(alarmCaption, getMainActivity());
        alarmCaption.setIncludeFontPadding(false);
        float baseTextSize = 1.0f;
        // The alarm caption takes the group-name font size, multiplied by a base factor of 1.0.
        TextStyleUtils.setViewTextSize(alarmCaption, baseTextSize * FontSettingsController.getContactsGroupNameSize());
        TextStyleUtils.applyTypeface(alarmCountText, getMainActivity());
        alarmCountText.setIncludeFontPadding(false);
        // The alarm counter uses five sixths of the message text size; for example, 18 gives 15.
        TextStyleUtils.setViewTextSize(alarmCountText, FontSettingsController.getMessagesTextSize() * 5.0f / 6.0f);
        TextStyleUtils.setDefaultPadding(alarmCountText, getMainActivity());
        alarmCountText.setText("0");
        alarmsLayout.setVisibility(View.GONE);

        noMessagesLayout = (LinearLayout) content.findViewById(R.id.messagesHistoryNoMessagesLayout);

        TextView tvNoMessages = (TextView) content.findViewById(R.id.messagesHistoryNoMessagesCaptionView);
        LinearLayout viewNoMessages = (LinearLayout) content.findViewById(R.id.messagesHistoryNoMessagesCaptionViewLayout);
        TextStyleUtils.applyTypeface(tvNoMessages, getMainActivity());
        TextStyleUtils.setViewTextSize(tvNoMessages, FontSettingsController.getMessagesTextSize());
        tvNoMessages.setIncludeFontPadding(false);
        TextStyleUtils.setDefaultPadding(tvNoMessages, getMainActivity());

        // The caption box gets padding on all four sides equal to the caption's text size in
        // pixels, so a 42 px text size gives 42 px of padding on each side.
        int paddingTotal = (int) tvNoMessages.getTextSize();
        viewNoMessages.setPadding(paddingTotal, paddingTotal, paddingTotal, paddingTotal);
        viewNoMessages.setBackground(null);

        tvNoMessages.setText("Сообщений нет");

        noMessagesLayout.setVisibility(View.GONE);

        // This is the only place where groups is created; loadHistory assumes initViews has
        // already run.
        groups = new ArrayList<>();

        addSubscription(null, 1);

        adapter = new MessagesHistoryExpandableListAdapter((BaseActivity) getActivity(), groups, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each row view's tag holds the user id, and -1 is used when no tag is present,
                // which openChat then ignores.
                int index = StringUtils.getTagInt(v, -1);
                openChat(index);
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = StringUtils.getTagInt(v, -1);
                openGroupChat(index);
            }
        }, messagesList, this);

        Point size = getScreenSize();
        // The starting text width comes from the screen width; onConfigurationChanged updates it
        // later.
        adapter.viewWidth = size.x;

        messagesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        messagesList.setGroupIndicator(null);
        messagesList.setAdapter(adapter);
        messagesList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // группы не сворачиваются по нажатию
                return true;
            }
        });

        Bundle actual = getArgsOrDefault(savedInstanceState);
        if (actual != null) {
            // The scroll request and tab name are read from the saved state if present, otherwise
            // from the arguments, so a restored fragment keeps them.
            String tmp = BundleUtils.getString(actual, "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", "");
            scrollToUnreadOnLoad = tmp.length() > 0;

            tabName = BundleUtils.getString(actual, "tab_name", "");
        }

        ((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "messagesHistoryActivity_create");

        // The flag is set last, so if an early return occurs because the content is null, setup
        // can still run on a later call.
        this.viewsInitialized = true;
    }

    public void initAlarms() {
        // The panel binding returns the controller, and it is passed back in on each rebind so the
        // same controller can be reused across onResume and alarm messages.
        this.alarmController = AlarmPanelHelper.bindAlarmPanel(this,
                null,
                this.alarmsLayout,
                this.alarmImage,
                this.alarmCaption,
                this.alarmController,
                this.alarmAnimationLayout,
                this.alarmCountText,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlarmPanelHelper.openActiveReminders(MessagesHistoryFragment.this);
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "messagesHistoryActivity_resume");

        // The history is reloaded on every resume, with the result posted to the fragment, before
        // the alarm panel is bound.
        loadHistory(true);

        initAlarms();
    }

    /**
     * Скроллит список к первой непросмотренной записи
     */
    public void scrollToFirstUnread() {

        AppLogger.logInfo("MHA", "scrollToFirstUnreadPosition");
        // pos is a flat row index that counts group headers, which is the form setSelection
        // expects for an ExpandableListView with every group expanded.
        int pos = findFirstUnread();
        if (pos < 0)
            pos = 0;
        AppLogger.logInfo("MHA", "scrollToFirstUnreadPosition pos=" + pos);

        if (messagesList != null) {
            if (SessionManager.isSdkAtLeast(android.os.Build.VERSION_CODES.LOLLIPOP)) {
                // On Lollipop and later, setSelectionFromTop with offset 0 places the row at the
                // very top of the list.
                messagesList.setSelectionFromTop(pos, 0);
            } else messagesList.setSelection(pos);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "messagesHistoryActivity_start");
    }

    @Override
    public void saveStateExtra(Bundle extra) {
        if (extra == null)
            return;

        try {
            // Only the tab name is written here; the scroll request is not saved by this method.
            BundleUtils.putString(extra, "tab_name", StringUtils.stringOrDefault(this.tabName, ""));

        } catch (Exception eee) {
        }
    }

    @Override
    protected void restoreSavedState(Bundle actual) {
        super.restoreSavedState(actual);

        if (actual == null)
            return;

        // The current values act as defaults, and a field changes only when its key is actually
        // present in the bundle.
        String sScroll = this.scrollToUnreadOnLoad ? String.valueOf(true) : "";
        BundleUtils.BundleValue value = BundleUtils.findString(actual, "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", sScroll);
        if (value != null && value.present) {
            this.scrollToUnreadOnLoad = value.value.length() > 0;
        }

        value = BundleUtils.findString(actual, "tab_name", tabName);
        if (value != null && value.present) {
            this.tabName = value.value;
        }
    }

    @Override
    public String getLogTag() {
        return MessagesHistoryFragment.getTabName();
    }

    private String describeGroups() {
        StringBuilder report = new StringBuilder();
        if (this.groups == null) {
            report.append("groups=null");
        } else if (this.groups.size() == 0) {
            report.append("groups count=0");
        } else {
            for (int index = 0; index < this.groups.size(); index++) {
                DaySection g = this.groups.get(index);
                if (g == null) {
                    report.append(String.format("g(null) at %d |", index));
                    continue;
                }
                report.append(String.format("g\"%s\"", g.getDateLabel()));
                int count = g.getEntryCount();
                for (int innerIdx = 0; innerIdx < count; innerIdx++) {
                    // Children are read straight from the entries list, with the count coming from
                    // getEntryCount.
                    DaySection.NotificationEntry entry = g.entries.get(innerIdx);
                    if (entry == null)
                        continue;
                    // Resolved entries, meaning drafts, are marked with ",v+" in the report.
                    String resolvedSuf = entry.resolved ? ",v+" : "";
                    report.append(String.format(" u%d>%d%s", entry.userId, entry.time, resolvedSuf));
                }
                report.append("|");
            }
        }
        return report.toString();
    }

    @Override
    public String describe() {
        return "MessagesHistoryActivity";
    }

    // поддержка обновления по сигналу

    @Override
    public boolean handleMessage(Message msg) {
        // Нужно возвращать true если сообщение скушано, иначе false
        if (super.handleMessage(msg))
            return true;

        // The method returns false after handling each case, so only super.handleMessage can mark
        // a message as consumed.
        switch (msg.what) {
            case 56: {
                // A reload happens when any of bits 0 to 3 of arg1 is set; if none is set, the
                // message is ignored.
                boolean isPushUpdate = BitFlags.isBitSet(msg.arg1, 0);
                boolean isAnyUpdate = BitFlags.isBitSet(msg.arg1, 1) | BitFlags.isBitSet(msg.arg1, 2);
                boolean isCallUpdate = BitFlags.isBitSet(msg.arg1, 3);
                isAnyUpdate = isPushUpdate || isAnyUpdate || isCallUpdate;
                if (isAnyUpdate) {
                    loadHistory(true);
                }
            }
            break;
            case 3:
            case 9:
            case 67:
            case 64:
            case 65: {
                // For codes 64 and 65, the alarm panel is rebound before the redraw; all five
                // codes redraw the list without reloading it from the database.
                if (msg.what == 65 || msg.what == 64)
                    initAlarms();
                if (adapter == null)
                    return false;
                adapter.notifyDataSetChanged();
                expandAllGroups();
            }
            break;
            case 86: {
                // The redraw happens only when the string in obj is among the adapter's tags; any
                // other object type is ignored.
                if (msg.obj instanceof String) {
                    String stat = (String) msg.obj;
                    if (adapter == null || !adapter.tags.contains(stat))
                        return false;
                    adapter.notifyDataSetChanged();
                    expandAllGroups();
                }

            }
            break;
            case 60: {
                // Code 60 only rebinds the alarm panel and leaves the list unchanged.
                initAlarms();
            }
            break;
        }
        return false;
    }

}
