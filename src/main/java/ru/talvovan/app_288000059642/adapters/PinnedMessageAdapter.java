/*
 * Shows a forum's pinned messages as rows in an Android list and keeps them in sync with a local
 * message table. loadMessages reads rows from a raw query into a caller-supplied list and id set,
 * skipping ids already present and queueing removals for rows that fail the forum service check.
 * reloadMessages and updateMessages build fresh collections first, then post a task to the UI that
 * swaps them into the adapter's list and id set in place, refreshes the list and runs the change
 * callback. getView renders each message with its mark flag, reminder icon, author and one-line
 * text, and tags every clickable part with the message ids.
 */
package ru.talvovan.app_288000059642.adapters;

import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.SettingsKeys;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.appinfo.ObjectStore.StoredObject;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair.PairSet;
import ru.talvovan.app_288000059642.network.SessionManager.IntTriple;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.bbcode.StringUtils.Tokenizer;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.JsonUtils.MessageData;
import ru.talvovan.app_288000059642.utils.JsonUtils.OriginalPost;
import ru.talvovan.app_288000059642.utils.JsonUtils.RepostInfo;

public class PinnedMessageAdapter extends ArrayAdapter {

    /**
     * Pixel size of 30dp, computed once by the first getView and then shared by every instance; -1
     * means not yet computed.
     */
    public static int avatarSizePx = -1;

    private List<ForumMsgItem> messages = null;
    /**
     * Ids (serverId, msgNo) of the messages currently in the list, replaced together with the list
     * on the UI thread.
     */
    private PairSet pinnedIds = null;

    private View.OnClickListener onCloseClick = null;
    private View.OnClickListener onContentClick = null;
    private Runnable onDataChanged = null;
    private BaseActivity activity;

    private View.OnClickListener onIconClick = null;

    /**
     * Supplies the type and id that select which forum's messages are queried, sorted and checked.
     */
    private Element userInfo;

    /**
     * When true and the list is not empty, getCount reports a single row so only the first message
     * is shown.
     */
    private boolean collapsed = false;

    /**
     * Text size in pixels taken from the first bound author or message view; -1 until then.
     */
    private int textSize = -1;

    /**
     * Settings object, fetched from ObjectStore on first use by getSettings.
     */
    private StoredObject settings = null;

    public PinnedMessageAdapter(BaseActivity activity,
                                List<ForumMsgItem> messages,
                                View.OnClickListener onCloseClick,
                                View.OnClickListener onContentClick,
                                Element userInfo,
                                Runnable onDataChanged,
                                View.OnClickListener onIconClick) {
        super(activity, R.layout.pinned_forum_message_layout);
        // The caller's list is kept as is, not copied, so later swaps clear and refill that same
        // list object.
        this.messages = messages;
        this.pinnedIds = new PairSet();
        this.activity = activity;
        this.onCloseClick = onCloseClick;
        this.onContentClick = onContentClick;
        this.userInfo = userInfo;
        this.onDataChanged = onDataChanged;
        this.onIconClick = onIconClick;
    }

    /**
     * Holds the child views of one inflated row so a recycled row is rebound without repeated
     * findViewById calls.
     */
    public static final class ViewTag {
        LinearLayout totalLayout,
            pinnedMsgLayout,
            closeLayout,
            imagesLayout,
            textLayout;
        ImageView pinIcon,
            reminderIcon,
            flagIcon,
            closeIcon;
        TextView authorName,
            message;
    }

    /**
     * Fetches the settings object on first call and caches it; later calls return the cached
     * reference.
     */
    private StoredObject getSettings()
    {
        if (settings == null)
            settings = ObjectStore.getObject(NetworkCodes.buildKey(3, 410));
        return settings;
    }

    /**
     * Removes only the first item whose serverId equals topicID and whose msgNo equals forumID,
     * skipping null entries; the break also stops the loop after a removal shifts the later
     * indices.
     */
    public static void removeMessage(List<ForumMsgItem> messages, int topicID, int forumID) {
        ForumMsgItem item;
        for (int itemIndex = 0; itemIndex < messages.size(); itemIndex++) {
            item = messages.get(itemIndex);
            if (!(item == null)) {
                if (item.serverId == topicID && item.msgNo == forumID) {
                    messages.remove(itemIndex);
                    break;
                }
            }
        }
    }

    /**
     * Lists that are null or hold at most one item return at once, so the saved order below is
     * then not applied either.
     */
    private void sortMessages(ArrayList<ForumMsgItem> messages)
    {
        if (messages == null || messages.size() <= 1)
            return;

        Collections.sort(messages, new Comparator<ForumMsgItem>() {
            @Override
            public int compare(ForumMsgItem o1, ForumMsgItem o2) {
                // Null entries sort after every real item.
                if (o1 == null && o2 == null)
                    return 0;
                else if (o2 == null)
                    return -1;
                else if (o1 == null)
                    return 1;

                // Ascending pinOrder, so an item with pinOrder 1 comes before one with pinOrder 4.
                return o1.pinOrder - o2.pinOrder;
            }
        });

        // Сохранённые в настройках сообщения переносятся в начало списка в заданном порядке
        String keyValue = SettingsKeys.feedKey(userInfo.getType(), userInfo.getId());
        // The saved value is a ';'-separated list of element strings, each parsed into a
        // (serverId, msgNo) pair.
        String[] topicIDs = getSettings().getValueOr(keyValue, "").split(";");

        if (topicIDs != null && topicIDs.length > 0) {
            int currentIndex = 0;
            IntPair currentIDs;
            for (int stringIndex = 0; stringIndex < topicIDs.length; stringIndex++) {
                currentIDs = Element.parseElementString(topicIDs[stringIndex]);
                // currentIndex only advances when a move succeeds, so ids that are malformed or
                // not in the list leave no gap: for saved ids A;B;C where B is absent, A goes to
                // position 0 and C to position 1.
                if (currentIDs.x >= 0 && currentIDs.y >= 0 && moveToPosition(currentIDs, currentIndex, messages)) {
                    currentIndex++;
                }
            }
        }
    }

    /**
     * Moves the first item matching currentIDs to newIndex and reports whether it moved; false
     * leaves the list unchanged.
     */
    private boolean moveToPosition(IntPair currentIDs,
                                   int newIndex,
                                   ArrayList<ForumMsgItem> publicationsList) {
        // newIndex must lie within the list as it is before removal, so 0 to size-1.
        if (currentIDs == null || currentIDs.x < 0 || currentIDs.y < 0
            || publicationsList == null || publicationsList.size() == 0
            || newIndex < 0 || newIndex > publicationsList.size() - 1) {
            return false;
        } else {
            // Ищем выбранную нами публикацию.
            int remoteIndex = -1;
            {
                ForumMsgItem convertedInfo;
                for (int itemIndex = 0; itemIndex < publicationsList.size(); itemIndex++) {
                    convertedInfo = publicationsList.get(itemIndex);
                    if (!(convertedInfo == null)) {
                        if (convertedInfo.serverId == currentIDs.x
                                && convertedInfo.msgNo == currentIDs.y) {
                            remoteIndex = itemIndex;
                            break;
                        }
                    }
                }
            }
            // No item with these ids was found.
            if (remoteIndex < 0) {
                return false;
            }

            // Удаляем найденную публикацию из списка...
            ForumMsgItem selectedItem = publicationsList.remove(remoteIndex);
            // ... и добавляем на нужное нам место.
            if (newIndex == publicationsList.size()) {
                // The removal shrinks the list by one, so newIndex may now equal the size: moving
                // index 0 to index 2 in a list of three removes it, leaves two items, and appends
                // it at the end.
                publicationsList.add(selectedItem);
            } else {
                publicationsList.add(newIndex, selectedItem);
            }

            return true;
        }
    }

    /**
     * Null layouts are ignored; a null listener clears the one set by an earlier binding of a
     * recycled row.
     */
    private void setGroupClickListener(ViewGroup layout, View.OnClickListener listener) {
        if (layout == null)
            return;

        layout.setOnClickListener(listener);
    }

    /**
     * Stores the message ids as the view's tag so the shared listener can tell which row was
     * clicked.
     */
    private void bindClick(View view, IntTriple info, View.OnClickListener listener) {
        if (view == null) return;
        view.setTag(info);
        view.setOnClickListener(listener);
    }

    /**
     * Same as bindClick, for layout groups.
     */
    private void bindGroupClick(ViewGroup target, IntTriple info, View.OnClickListener listener) {
        if (target == null) return;
        target.setTag(info);
        target.setOnClickListener(listener);
    }

    /**
     * Reads rows of the given query into the passed list and id set, not the adapter's fields.
     * Returns the count of rows added plus the count of ids queued for removal; a null or empty
     * query does nothing and returns 0.
     */
    public int loadMessages(String query, List<ForumMsgItem> messages, PairSet pinnedIds) {

        int messagesCount = 0;

        if (query != null && query.length() != 0) {
            int channelID = userInfo.getId();
            int channelType = userInfo.getType();

            ForumMsgItem messageInfo;
            Cursor cursor = null;
            StringBuilder stringBuilder = new StringBuilder();
            int readIndex = 0;
            try {
                PairSet idsToBeRemoved = new PairSet();
                // The column indices read below depend on the column order of the queried table,
                // because the query built by buildMessagesQuery selects every column.
                cursor = DbHelper.queryRaw(query);

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    MessageData messageData;
                    RepostInfo repostInfo;
                    OriginalPost originalPost;

                    IntPair currentIDs;
                    int responseIndex,
                            channelIndex,
                            messageStatus,
                            messageType,
                            extraStatus,
                            publicationTime,
                            officialDate;
                    String htmlText, materialID, postID, postType;
                    do {
                        // получаем текущие данные поста
                        channelIndex = cursor.getInt(0);
                        responseIndex = cursor.getInt(1);
                        messageStatus = cursor.getInt(9);
                        extraStatus = cursor.getInt(10);

                        // The (forum index, response index) pair identifies a message in the id
                        // set and in the removal queue.
                        currentIDs = new IntPair(channelIndex, responseIndex);

                        // Rows that pass the service check are added once; a repeated id, within
                        // this query or already in the set, is skipped.
                        if (ForumModule.serviceCheck(userInfo,
                                channelIndex, responseIndex)) {
                            if (!pinnedIds.contains(currentIDs)) {
                                publicationTime = cursor.getInt(2);
                                officialDate = cursor.getInt(19);
                                messageType = cursor.getInt(8);

                                htmlText = cursor.getString(15);

                                messageData = new MessageData();
                                // The raw column-15 text is parsed with the message type, and the
                                // parsed message then replaces it as the body.
                                messageData.parse(
                                        messageType, 2, htmlText
                                );

                                htmlText = messageData.getMessage();

                                if (messageData.repostFields == null) {
                                    repostInfo = null;
                                }
                                else {
                                    repostInfo = new RepostInfo(messageData.repostFields);
                                }

                                if (messageData.newsFields == null) {
                                    originalPost = null;
                                }
                                else {
                                    originalPost = new OriginalPost(messageData.newsFields);
                                }

                                materialID = messageData.materialId;
                                postID = messageData.postId;
                                postType = messageData.postType;

                                // Author, reply and counter fields are left as -1, 0 or empty,
                                // since the query supplies only these columns.
                                messageInfo = new ForumMsgItem(
                                        publicationTime,
                                        officialDate,
                                        channelIndex, responseIndex,
                                        channelID, -1,
                                        -1, -1, -1,
                                        messageType, messageStatus, extraStatus,
                                        0, 0, 0,
                                        "",
                                        htmlText,
                                        false,
                                        channelType,
                                        false,
                                        -1,
                                        repostInfo,
                                        originalPost,
                                        materialID, postID, postType
                                );

                                messages.add(messageInfo);
                                pinnedIds.add(currentIDs);
                                // Builds a "forum:response|" list of added ids for the log line
                                // below.
                                stringBuilder.append(String.format("%d:%d|", channelIndex, responseIndex));

                                ++readIndex;
                            }
                        } else
                        {
                            // A row that fails the check but is already in the set is removed
                            // after the cursor is closed, not during iteration.
                            if (pinnedIds.contains(currentIDs)) {
                                idsToBeRemoved.add(currentIDs);
                            }
                        }

                    } while (cursor.moveToNext());
                }

                if (cursor != null) {
                    cursor.close();
                }
                // Nulling the cursor after closing it keeps the finally block from closing it a
                // second time; the finally block closes it only if an exception skipped this
                // point.
                cursor = null;

                messagesCount = readIndex;

                // Each queued id adds one to the count whether or not removeMessage finds a
                // matching item: 2 rows added and 1 queued gives 3.
                for (IntPair itemPair : idsToBeRemoved) {
                    if (itemPair != null) {
                        removeMessage(messages, itemPair.x, itemPair.y);
                        ++messagesCount;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Logs the query, the number of rows added and their ids.
            AppLogger.logInfo("FAVORITE", String.format("query=%s, count=%d, ids=%s", query, readIndex, stringBuilder.toString()));
        }

        return messagesCount;
    }

    /**
     * Builds fresh collections from this forum's query and sorts them before anything on the
     * adapter is touched; the count returned by loadMessages is not used.
     */
    public void reloadMessages() {
        final ArrayList<ForumMsgItem> loaded = new ArrayList<>();
        final PairSet loadedIds = new PairSet();
        loadMessages(
                buildMessagesQuery(userInfo.getType(), userInfo.getId()),
                loaded, loadedIds);

        sortMessages(loaded);

        // Only the posted task clears and refills the adapter's list and id set, then notifies the
        // list and runs the change callback.
        BaseActivity.postToUi(activity, new Runnable() {
            @Override
            public void run() {
                messages.clear();
                messages.addAll(loaded);
                pinnedIds.clear();
                pinnedIds.addAll(loadedIds);

                ArrayAdapter adapter = PinnedMessageAdapter.this;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                    if (onDataChanged != null) {
                        onDataChanged.run();
                    }
                }
            }
        });
    }

    /**
     * Example: buildMessagesQuery(1, 42) gives SELECT * FROM FORUM_MESSAGES WHERE FORUM_ID=42 AND
     * FORUM_CAT_ID=1 AND MSG_STATUS<>2; the id is matched to FORUM_ID, the type to FORUM_CAT_ID,
     * and rows with status 2 are excluded.
     */
    public static String buildMessagesQuery(int channelType, int channelId) {
        return String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d AND %s<>%d",
                "FORUM_MESSAGES",
                "FORUM_ID", channelId,
                "FORUM_CAT_ID", channelType,
                "MSG_STATUS", 2);
    }

    @Override
    public int getCount() {
        int totalCount = messages.size();
        // Five messages while collapsed give 1; an empty list gives 0 in either state.
        return (totalCount > 0 && collapsed) ? 1 : totalCount;
    }

    @Override
    public Object getItem(int position) {
        // No bounds check; positions come from getCount, which never exceeds the list size.
        return messages.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ForumMsgItem item = (ForumMsgItem) getItem(position);

        // A null entry gets no binding and the given convertView is returned unchanged.
        if (item == null)
            return convertView;

        ViewTag viewTag;
        // A new row is inflated without attaching it to the parent, which adds it itself, and its
        // children are cached in a ViewTag.
        if (convertView == null) {
            convertView = BaseActivity.getInflater(activity)
                .inflate(R.layout.pinned_forum_message_layout, parent, false);

            viewTag = new ViewTag();
            viewTag.totalLayout = (LinearLayout) convertView.findViewById(R.id.pinnedForumMsgTotalLayout);
            viewTag.pinIcon = (ImageView) convertView.findViewById(R.id.pinnedForumMsgPinImg);
            viewTag.reminderIcon = (ImageView) convertView.findViewById(R.id.pinnedForumMsgMarkReminder);
            viewTag.flagIcon = (ImageView) convertView.findViewById(R.id.pinnedForumMsgMarkFlag);
            viewTag.closeIcon = (ImageView) convertView.findViewById(R.id.pinnedForumMsgCloseImg);
            viewTag.closeLayout = (LinearLayout) convertView.findViewById(R.id.pinnedForumMsgCloseLayout);
            viewTag.authorName = (TextView) convertView.findViewById(R.id.pinnedForumMsgAuthorName);
            viewTag.message = (TextView) convertView.findViewById(R.id.pinnedForumMsgText);
            viewTag.pinnedMsgLayout = (LinearLayout) convertView.findViewById(R.id.pinnedForumMsgLayout);
            viewTag.imagesLayout = (LinearLayout) convertView.findViewById(R.id.pinnedMsgImgsLayout);
            viewTag.textLayout = (LinearLayout) convertView.findViewById(R.id.pinnedMsgTextLayout);

            convertView.setTag(viewTag);
        } else
            viewTag = (ViewTag) convertView.getTag();

        int totalCount = messages.size();
        // The triple (serverId, msgNo, elementId) becomes the tag of every clickable part of this
        // row.
        IntTriple triple = new IntTriple(item.serverId, item.msgNo, item.elementId);

        // Clears any click listener on the outer layout, so clicks go only to the parts bound
        // below.
        setGroupClickListener(viewTag.totalLayout, null);

        // icon click
        bindClick(viewTag.pinIcon, triple, onIconClick);
        bindClick(viewTag.reminderIcon, triple, onIconClick);
        bindClick(viewTag.flagIcon, triple, onIconClick);

        // content click
        bindClick(viewTag.authorName, triple, onContentClick);
        bindClick(viewTag.message, triple, onContentClick);
        bindGroupClick(viewTag.pinnedMsgLayout, triple, onContentClick);
        // Unlike the other layouts, the images layout goes to the icon listener.
        bindGroupClick(viewTag.imagesLayout, triple, onIconClick);
        bindGroupClick(viewTag.textLayout, triple, onContentClick);

        // The close icon and its layout both reach the close listener with the same triple.
        bindClick(viewTag.closeIcon, triple, onCloseClick);
        bindGroupClick(viewTag.closeLayout, triple, onCloseClick);

        /////////////////////////////// mark start
        {
            boolean containsMarkNotification = false;

            String imageName, markImgRequest;

            int reminderState = -1;
            boolean markFound = false;
            int markValue = 0;

            try {
                MarkManager.MarkInfo markInfo = null;
                // The mark is looked up only for messages that pass the service check on their own
                // channel; otherwise no flag or reminder is shown.
                if (ForumModule.serviceCheck(item.getChannelInfo(),
                        item.serverId, item.msgNo)) {
                    markInfo = MarkManager.getCorrespondingMark(new MarkManager.MarkRecord(
                            item.serverId, item.msgNo, "feed_msgs"
                    ));
                }

                if (markInfo != null && markInfo.cell != null) {
                    markFound = true;
                    containsMarkNotification = true;

                    // Without a colour entry for the mark cell, markValue stays 0 and the gray
                    // flag is chosen.
                    Integer colorInfo = Element.positions.get(markInfo.cell);
                    if (colorInfo != null) {
                        markValue = colorInfo;
                    }

                    // Цвет метки взяли.
                    // Теперь проверяем будильник.

                    Integer counterInfo = Element.counters.get(markInfo.cell);
                    // The counter is a time in seconds: any positive value at or before the
                    // current time sets reminderState 1, a later one sets 0, and 0 or less leaves
                    // -1. The following max lets MarkManager's notification state raise that
                    // value.
                    if (counterInfo != null) {
                        int allTime = counterInfo;
                        if (allTime > 0) {
                            if (allTime <= (System.currentTimeMillis() / 1000L)) {
                                reminderState = 1;
                            } else {
                                reminderState = 0;
                            }
                        }
                    }

                    // стоит включенный будильник или нет?
                    reminderState = Math.max(
                            reminderState,
                            MarkManager.hasMarkNotification(
                                    markInfo.cell.x,
                                    markInfo.cell.y
                            )
                    );

                }

            } catch (Exception e) {
                // Failures are logged and the row is still drawn with whatever mark values were
                // set before the exception.
                AppLogger.logError("FFMA", "markIDsWithBoolean");
                AppLogger.logException(e);
            }

            // The pin icon is visible on every row.
            if (viewTag.pinIcon != null) {
                viewTag.pinIcon.setVisibility(View.VISIBLE);
            }

            if (viewTag.flagIcon != null) {
                if (markFound) {
                    // Mark values 1 to 5 select a coloured flag image; any other value, including
                    // 0, gives the gray one.
                    switch (markValue) {
                        case 1:
                            imageName = "vmg_atton_blue";
                            break;
                        case 2:
                            imageName = "vmg_atton_black";
                            break;
                        case 3:
                            imageName = "vmg_atton_yellow";
                            break;
                        case 4:
                            imageName = "vmg_atton_red";
                            break;
                        case 5:
                            imageName = "vmg_atton_green";
                            break;
                        default:
                            imageName = "vmg_atton_gray";
                    }

                    // Builds the resource request for DrawableUtils with the chosen image and a
                    // 3.1 scale.
                    markImgRequest = String.format("$user_image;@drawable;vmg_empty_scale=%sf;%s",
                            String.valueOf(3.1f), imageName);
                    viewTag.flagIcon.setImageDrawable(DrawableUtils.getDrawable(markImgRequest));
                    viewTag.flagIcon.setVisibility(View.VISIBLE);
                } else {
                    viewTag.flagIcon.setVisibility(View.GONE);
                }
            }

            if (viewTag.reminderIcon != null) {
                // The reminder is shown only for a found mark whose reminderState is positive, as
                // when its counter time has passed.
                if (containsMarkNotification && reminderState > 0) {

                    containsMarkNotification = reminderState > 0;

                    imageName = reminderState < 0
                            ? "vmg_alarm_inactive"
                            : "vmg_alarm";
                    markImgRequest = String.format("$user_image;@drawable;vmg_empty_scale=3f;%s", imageName);

                    viewTag.reminderIcon.setImageDrawable(
                            DrawableUtils.getDrawable(markImgRequest));

                    if (containsMarkNotification) {
                        // Registers the icon with IconAnimator under id 111 and the settings key
                        // for favourite reminders.
                        IconAnimator.registerTarget(
                                111,
                                viewTag.reminderIcon,
                                true,
                                "user_msgs_fav_reminder",
                                activity);
                    } else {
                        IconAnimator.registerTarget(
                                111,
                                viewTag.reminderIcon,
                                false,
                                "user_msgs_fav_reminder",
                                activity);
                        viewTag.reminderIcon.setPivotX(0f);
                        viewTag.reminderIcon.setPivotY(0f);
                        viewTag.reminderIcon.setRotation(0f);
                    }

                    viewTag.reminderIcon.setVisibility(View.VISIBLE);
                } else {
                    // Hidden reminders get their pivot and rotation reset to 0 so a reused row
                    // starts with an upright icon.
                    viewTag.reminderIcon.setVisibility(View.GONE);
                    viewTag.reminderIcon.setPivotX(0f);
                    viewTag.reminderIcon.setPivotY(0f);
                    viewTag.reminderIcon.setRotation(0f);
                }
            }
        }
        // mark end

        String authorName = item.getAuthorDisplayName();
        String message = item.bodyText;
        // The body is normalised by the item before the attachment tag is stripped from it below.
        message = item.normalizeReply(message);

        // load name
        if (viewTag.authorName != null) {
            // The name is kept to one line, ending in an ellipsis when too long.
            viewTag.authorName.setSingleLine(true);
            viewTag.authorName.setEllipsize(TextUtils.TruncateAt.END);
            TextStyleUtils.applyTypeface(viewTag.authorName, activity);
            viewTag.authorName.setIncludeFontPadding(false);
            // Bold is applied on top of the typeface set just above, keeping that font family.
            viewTag.authorName.setTypeface(
                    viewTag.authorName.getTypeface(),
                    Typeface.BOLD);
            TextStyleUtils.setViewTextSize(
                    viewTag.authorName, FontSettingsController.getMessagesTextSize());
            viewTag.authorName.setText(authorName);

            // update default size
            if (textSize < 0) {
                // The author view's size sets textSize first; the message branch sets it only if
                // the author view is missing.
                textSize = (int) viewTag.authorName.getTextSize();
            }
        }

        // Computed once for all rows and all adapter instances.
        if (avatarSizePx < 0) {
            avatarSizePx = TextStyleUtils.dpToPx(30f, activity);
        }

        // load message text
        if (viewTag.message != null) {
            TextStyleUtils.applyTypeface(viewTag.message, activity);

            Tokenizer bbCodeTokenizer = new Tokenizer(message);
            // Strips the attachment tag, so only the text is shown in the one-line preview.
            message = bbCodeTokenizer.stripTag("[attachment]");

            // The size is set before styling because toStyledText is given the view's current text
            // size.
            TextStyleUtils.setViewTextSize(
                    viewTag.message, FontSettingsController.getMessagesTextSize());
            viewTag.message.setSingleLine(true);
            viewTag.message.setEllipsize(TextUtils.TruncateAt.END);
            viewTag.message.setText(
                    StringUtils.toStyledText(
                            message,
                            viewTag.message.getTextSize(), null));

            // The styled text is set before makeFocusable is applied to the view.
            TextStyleUtils.makeFocusable(viewTag.message);

            viewTag.message.setVisibility(View.VISIBLE);

            // update default size
            if (textSize < 0) {
                textSize = (int) viewTag.message.getTextSize();
            }
        }

        // update view
        if (viewTag.totalLayout != null) {
            // Asks the outer layout to measure again after the text and icon visibility changes.
            viewTag.totalLayout.requestLayout();
        }

        return convertView;
    }

    public void setCollapsed(boolean value) {
    }

    /**
     * Copies the given list into a new list before posting; a null list or id set results in an
     * empty list or set, which clears the adapter.
     */
    public void updateMessages(List<ForumMsgItem> newMessages, PairSet newPinnedIds) {
        final ArrayList<ForumMsgItem> updated = new ArrayList<>();
        final PairSet updatedIDs = new PairSet();

        if (newMessages != null){
            updated.addAll(newMessages);
        }
        if (newPinnedIds != null)
            updatedIDs.addAll(newPinnedIds);

        // Swaps the copies into the adapter's list and id set inside the posted task, then
        // notifies the list and runs the change callback, as reloadMessages does.
        BaseActivity.postToUi(activity, new Runnable() {
            @Override
            public void run() {
                PinnedMessageAdapter self = PinnedMessageAdapter.this;
                if (self != null) {
                    messages.clear();
                    messages.addAll(updated);
                    pinnedIds.clear();
                    pinnedIds.addAll(updatedIDs);
                    notifyDataSetChanged();
                    if (onDataChanged != null) {
                        onDataChanged.run();
                    }
                }
            }
        });
    }
}
