/*
 * Keeps the pinned messages of one forum session and draws each as a row with the author, the
 * text, mark and reminder icons, and close controls. buildPinnedQuery writes SQL that left-joins
 * messages with their integer parameter rows. loadMessages runs that SQL, merges the rows into a
 * message list and a key set, and raises the adapter's two cutoff fields. refresh repeats the load
 * with a timestamp query built from those cutoffs, so only rows whose pin date or parameter date
 * passes the cutoffs are read. It then swaps the results into the adapter on the UI thread, as
 * updateData does for a list the caller supplies.
 */
package ru.talvovan.app_288000059642.adapters;

import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class PinnedForumAdapter extends ArrayAdapter {
    private BaseActivity context = null;
    private ArrayList<ForumMsgItem> items = null;
    /**
     * Holds a (server id, message number) pair for each pinned item. It is replaced together with
     * items, so the two stay in step.
     */
    private SessionManager.IntPair.PairSet pinnedKeys = null;
    private View.OnClickListener onMarkClick = null;
    private View.OnClickListener onLayoutClick = null;
    private Element session = null;
    /**
     * Tracks the largest pin date and the largest parameter date seen so far, where -1 means none
     * yet. refresh passes them to the timestamp query.
     */
    private int pinnedDateCutoff = -1;
    private int dateModCutoff = -1;
    /**
     * Runs on the UI thread after each swap of items and keys.
     */
    private Runnable onDataChanged = null;
    private String serverKey = null;

    public PinnedForumAdapter(BaseActivity context, ArrayList<ForumMsgItem> items, View.OnClickListener onMarkClick, View.OnClickListener onLayoutClick, Element session, Runnable onDataChanged, String serverKey) {
        super(context, R.layout.pinned_forum_message_layout);
        this.items = items;
        this.pinnedKeys = new SessionManager.IntPair.PairSet();
        this.context = context;
        this.onMarkClick = onMarkClick;
        this.onLayoutClick = onLayoutClick;
        this.session = session;
        this.onDataChanged = onDataChanged;
        this.serverKey = serverKey;
    }

    public static final class PinnedViewHolder {
        ImageView markFlag = null;
        ImageView reminderIcon = null;
        ImageView pinIcon = null;
        ImageView closeIcon = null;
        LinearLayout closeLayout = null;
        TextView authorName = null;
        TextView messageText = null;
        LinearLayout messageLayout = null;
    }

    /**
     * Builds the query from fixed table and column names. For example, useTimestamp false with
     * catId 5 and forumId 7 gives WHERE (sub type filter) AND (FORUM_CAT_ID=5 AND FORUM_ID=7 AND
     * MSG_STATUS=0) AND ((MSG_PINNED_STATE>0) OR (SI_VALUE>0)).
     */
    public static String buildPinnedQuery(boolean useTimestamp, int catId, int forumId, int pinnedDateCutoff, int dateModCutoff) {
        String intParamValueCol = String.format("%s.%s", "SERTABLE_INTPARAM", "SI_VALUE");
        String intParamDateModCol = String.format("%s.%s", "SERTABLE_INTPARAM", "SI_DATEMOD");
        String msgSerId = String.format("%s.%s", "FORUM_MESSAGES", "MSG_SERID");
        String siSerId = String.format("%s.%s", "SERTABLE_INTPARAM", "SI_SERID");
        String msgNumId = String.format("%s.%s", "FORUM_MESSAGES", "MSG_NUMID");
        String siNumId = String.format("%s.%s", "SERTABLE_INTPARAM", "SI_NUMID");
        // Keeps rows whose parameter sub type is 113 and also messages with no parameter row at
        // all, because the LEFT JOIN leaves those columns NULL.
        String subTypeFilter = String.format("%s.%s=%d OR %s.%s IS NULL", "SERTABLE_INTPARAM", "SI_SUB_TYPE", 113, "SERTABLE_INTPARAM", "SI_SUB_TYPE");
        String whereBase = String.format("%s.%s=%d AND %s.%s=%d AND %s.%s=%d", "FORUM_MESSAGES", "FORUM_CAT_ID", catId, "FORUM_MESSAGES", "FORUM_ID", forumId, "FORUM_MESSAGES", "MSG_STATUS", 0);
        String joinOn = String.format("%s=%s AND %s=%s", msgSerId, siSerId, msgNumId, siNumId);
        String pinnedPart;
        String markPart;
        // In timestamp mode the two parts become MSG_PINNED_DATE>pinnedDateCutoff and
        // SI_DATEMOD>dateModCutoff. With cutoffs of -1, any positive date passes.
        if (useTimestamp) {
            pinnedPart = String.format("%s.%s>%d", "FORUM_MESSAGES", "MSG_PINNED_DATE", pinnedDateCutoff);
            markPart = String.format("%s.%s>%d", "SERTABLE_INTPARAM", "SI_DATEMOD", dateModCutoff);
        } else {
            pinnedPart = String.format("%s.%s>0", "FORUM_MESSAGES", "MSG_PINNED_STATE");
            markPart = String.format("%s.%s>0", "SERTABLE_INTPARAM", "SI_VALUE");
        }
        // The two parameter columns are appended after every message column. loadMessages reads
        // them at indices 21 and 22, so changing this select list shifts those indices.
        String query = String.format("SELECT %s.*, %s, %s FROM %s LEFT JOIN %s ON (%s) WHERE (%s) AND (%s) AND ((%s) OR (%s))", "FORUM_MESSAGES", intParamValueCol, intParamDateModCol, "FORUM_MESSAGES", "SERTABLE_INTPARAM", joinOn, subTypeFilter, whereBase, pinnedPart, markPart);
        SessionManager.logEvent("PINNED", String.format("forTime=%s query=%s", String.valueOf(useTimestamp), query));
        return query;
    }

    /**
     * Removes only the first entry matching both ids and then stops. Null entries are skipped, and
     * with no match the list is left unchanged.
     */
    public static void removeMessage(List<ForumMsgItem> items, int serId, int numId) {
        for (int i = 0; i < items.size(); i++) {
            ForumMsgItem msg = items.get(i);
            if (msg != null && msg.serverId == serId && msg.msgNo == numId) {
                items.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the number of additions plus removals made to outMessages and outPinnedKeys. It
     * returns 0 for a null or empty query, for an empty result, and when every row matches the
     * state already held. Along the way it also raises this adapter's two cutoff fields.
     */
    public int loadMessages(String query, ArrayList<ForumMsgItem> outMessages, SessionManager.IntPair.PairSet outPinnedKeys) {
        if (query == null || query.length() == 0) {
            return 0;
        }
        int changeCount = 0;
        int catId = session.getId();
        int forumId = session.getType();
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(query);
            // An empty result closes the cursor and falls through to the log with a count of 0.
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                do {
                    boolean pinnedByDateMod;
                    int serId = cursor.getInt(0);
                    int numId = cursor.getInt(1);
                    int catIdFromDb = cursor.getInt(2);
                    int pinnedState = cursor.getInt(19);
                    int threadId = cursor.getInt(8);
                    String json = cursor.getString(15);
                    JsonUtils.MessageData messageData = new JsonUtils.MessageData();
                    messageData.parse(threadId, 2, json);
                    String renderedText = messageData.getMessage();
                    HashMap<String, String> repostMap = messageData.repostFields;
                    JsonUtils.RepostInfo repostInfo = repostMap != null ? new JsonUtils.RepostInfo(repostMap) : null;
                    HashMap<String, String> newsMap = messageData.newsFields;
                    JsonUtils.OriginalPost originalPost = newsMap != null ? new JsonUtils.OriginalPost(newsMap) : null;
                    String materialId = messageData.materialId;
                    String postId = messageData.postId;
                    String postType = messageData.postType;
                    // A message with no joined parameter row reads 0 from these columns, so it
                    // counts as unmarked and has no parameter date.
                    boolean isMarked = cursor.getInt(21) > 0;
                    int dateModVal = cursor.getInt(22);
                    int siatePinnedState = cursor.getInt(17);
                    int pinnedDate = cursor.getInt(18);
                    // When both dates exist, the newer one decides. For example, pinnedDate 100
                    // and dateModVal 150 follow isMarked, while dateModVal 50 follows the pinned
                    // state column. With only a parameter date, the mark decides. With only a pin
                    // date, the pinned state must also be positive.
                    if (pinnedDate > 0 && dateModVal > 0) {
                        pinnedByDateMod = dateModVal > pinnedDate ? isMarked : siatePinnedState > 0;
                    } else if (dateModVal > 0) {
                        pinnedByDateMod = isMarked;
                    } else {
                        pinnedByDateMod = pinnedDate > 0 && siatePinnedState > 0;
                    }
                    if (dateModVal > 0) {
                        // The cutoffs only grow. A cutoff of 100 and a row at 150 give 150, while
                        // a row at 90 leaves it at 100.
                        if (dateModCutoff < 0 || dateModVal > dateModCutoff) {
                            dateModCutoff = dateModVal;
                        }
                    }
                    if (pinnedDate > 0) {
                        if (pinnedDateCutoff < 0 || pinnedDate > pinnedDateCutoff) {
                            pinnedDateCutoff = pinnedDate;
                        }
                    }
                    if (pinnedByDateMod) {
                        stringBuilder.append(String.format("%d:%d|", serId, numId));
                        count++;
                        SessionManager.IntPair key = new SessionManager.IntPair(serId, numId);
                        // A key that is already present is neither added again nor counted, so
                        // repeated loads do not duplicate rows.
                        if (!outPinnedKeys.contains(key)) {
                            changeCount++;
                            // Only the ids, thread, text and post fields come from the row. The
                            // other constructor arguments are fixed placeholders.
                            ForumMsgItem item = new ForumMsgItem(catIdFromDb, pinnedState, serId, numId, catId, -1, -1, -1, -1, threadId, -1, -1, 0, 0, 0, "", renderedText, false, forumId, false, -1, repostInfo, originalPost, materialId, postId, postType);
                            outMessages.add(item);
                            outPinnedKeys.add(key);
                        }
                    } else {
                        SessionManager.IntPair key = new SessionManager.IntPair(serId, numId);
                        // A message that is no longer pinned counts as a change only if it was
                        // held before. Unknown keys are ignored.
                        if (outPinnedKeys.remove(key)) {
                            removeMessage(outMessages, serId, numId);
                            changeCount++;
                        }
                    }
                } while (cursor.moveToNext());
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        // count and ids cover only the rows judged pinned in this load, including ones that were
        // already held.
        AppLogger.logInfo("PINNED", String.format("query=%s, count=%d, ids=%s", query, count, stringBuilder.toString()));
        return changeCount;
    }

    /**
     * Copies the caller's list and key set on the calling thread, so later edits by the caller do
     * not reach the adapter. The cutoffs change at once, but items and keys change only when the
     * posted runnable runs.
     */
    public void updateData(final List<ForumMsgItem> newItems, final SessionManager.IntPair.PairSet newPinnedKeys, int newPinnedDateCutoff, int newDateModCutoff) {
        ArrayList<ForumMsgItem> newItemsList = new ArrayList();
        if (newItems != null) {
            newItemsList.addAll(newItems);
        }
        SessionManager.IntPair.PairSet newKeysSet = new SessionManager.IntPair.PairSet();
        if (newPinnedKeys != null) {
            newKeysSet.addAll(newPinnedKeys);
        }
        this.pinnedDateCutoff = newPinnedDateCutoff;
        this.dateModCutoff = newDateModCutoff;
        BaseActivity.postToUi(this.context, new Runnable() {
            @Override
            public void run() {
                if (PinnedForumAdapter.this != null) {
                    PinnedForumAdapter.this.items.clear();
                    PinnedForumAdapter.this.items.addAll(newItemsList);
                    PinnedForumAdapter.this.pinnedKeys.clear();
                    PinnedForumAdapter.this.pinnedKeys.addAll(newKeysSet);
                    // Notifies only after both the items and the keys have been replaced, so the
                    // rows redrawn next see a matching pair.
                    PinnedForumAdapter.this.notifyDataSetChanged();
                    if (PinnedForumAdapter.this.onDataChanged != null) {
                        PinnedForumAdapter.this.onDataChanged.run();
                    }
                }
            }
        });
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ForumMsgItem msg = (ForumMsgItem) getItem(position);
        // A null item returns convertView as given, and no holder is touched.
        if (msg == null) {
            return convertView;
        }
        PinnedViewHolder viewHolder;
        if (convertView == null) {
            view = BaseActivity.getInflater(this.context).inflate(R.layout.pinned_forum_message_layout, parent, false);
            viewHolder = new PinnedViewHolder();
            viewHolder.markFlag = (ImageView) view.findViewById(R.id.pinnedForumMsgMarkFlag);
            viewHolder.reminderIcon = (ImageView) view.findViewById(R.id.pinnedForumMsgMarkReminder);
            viewHolder.pinIcon = (ImageView) view.findViewById(R.id.pinnedForumMsgPinImg);
            viewHolder.closeIcon = (ImageView) view.findViewById(R.id.pinnedForumMsgCloseImg);
            viewHolder.closeLayout = (LinearLayout) view.findViewById(R.id.pinnedForumMsgCloseLayout);
            viewHolder.authorName = (TextView) view.findViewById(R.id.pinnedForumMsgAuthorName);
            viewHolder.messageText = (TextView) view.findViewById(R.id.pinnedForumMsgText);
            viewHolder.messageLayout = (LinearLayout) view.findViewById(R.id.pinnedForumMsgLayout);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (PinnedViewHolder) convertView.getTag();
        }
        String authorStr = msg.getAuthorDisplayName();
        String text = msg.normalizeReply(msg.bodyText);
        // This key goes into the tags of the close and message views, so the click listeners can
        // tell which message was tapped.
        SessionManager.IntPair pinnedKey = new SessionManager.IntPair(msg.serverId, msg.msgNo);
        boolean hasAttention = false;
        boolean hasAlarmsRec = false;
        // -1: no alarm, 0: alarm still pending, 1: alarm time reached
        int alarmState = -1;
        int attentionValue = -1;
        try {
            MarkManager.MarkInfo info = MarkManager.getCorrespondingMark(new MarkManager.MarkRecord(msg.serverId, msg.msgNo, this.serverKey));
            // The database is queried only when the message's mark has an alarm, has children and
            // has a cell. Otherwise the defaults above stand.
            if (info != null && info.hasAlarm && info.hasChildren && info.cell != null) {
                Cursor cursor = null;
                try {
                    cursor = DbHelper.queryRaw(SqlQueries.Marks.selectUnsent(info.cell.x, info.cell.y));
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        // Column 11 holds the attention value, and only a positive value shows the
                        // flag. The raw value still picks the flag icon even when the flag is
                        // hidden.
                        attentionValue = cursor.getInt(11);
                        if (attentionValue > 0) {
                            hasAttention = true;
                        }
                        int firstAlarmDate = cursor.getInt(12);
                        if (firstAlarmDate > 0) {
                            hasAlarmsRec = true;
                            // The alarm date is compared in seconds. For example, a first alarm at
                            // 1000 with the time now at 2000 seconds gives 1 (due), and a future
                            // date gives 0 (pending).
                            alarmState = firstAlarmDate <= System.currentTimeMillis() / 1000L ? 1 : 0;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // A failed lookup is logged and the row is still drawn, without any mark or reminder.
            AppLogger.logException(e);
            AppLogger.logError("FPMA", "markFavoriteInfo");
        }
        int dp5 = TextStyleUtils.dpToPx(5.0f, this.context);
        if (viewHolder.markFlag != null) {
            viewHolder.markFlag.setVisibility(hasAttention ? View.VISIBLE : View.GONE);
            int paddingBottom = 0;
            if (hasAlarmsRec) {
                paddingBottom = dp5;
            }
            // Each icon is 15 dp square, plus 5 dp of bottom padding when the reminder also shows.
            // At a density of 2 that is 30 by 40 pixels.
            LinearLayout.LayoutParams markLpt = new LinearLayout.LayoutParams(dp5 * 3, (dp5 * 3) + paddingBottom);
            viewHolder.markFlag.setPadding(0, 0, 0, paddingBottom);
            viewHolder.markFlag.setLayoutParams(markLpt);
            viewHolder.markFlag.setImageDrawable(SearchItem.attentionIcon(attentionValue));
        }
        if (viewHolder.reminderIcon != null) {
            viewHolder.reminderIcon.setImageDrawable(SearchItem.alarmIcon(alarmState));
            // Only a due reminder is registered as animating. A pending reminder is registered as
            // not animating.
            if (alarmState > 0) {
                IconAnimator.registerTarget(111, viewHolder.reminderIcon, true, "allMarksAlarmsIcon", this.context);
            } else {
                IconAnimator.registerTarget(111, viewHolder.reminderIcon, false, "allMarksAlarmsIcon", this.context);
                // Clears any rotation left on a recycled view, so an icon that is not due is drawn
                // upright from its top-left pivot.
                viewHolder.reminderIcon.setPivotX(0.0f);
                viewHolder.reminderIcon.setPivotY(0.0f);
                viewHolder.reminderIcon.setRotation(0.0f);
            }
            viewHolder.reminderIcon.setVisibility(hasAlarmsRec ? View.VISIBLE : View.GONE);
        }
        if (viewHolder.pinIcon != null) {
            int paddingTop = 0;
            // Pushes the pin icon down by 5 dp whenever the flag or the reminder shows above it.
            if (hasAttention || hasAlarmsRec) {
                paddingTop = dp5;
            }
            LinearLayout.LayoutParams pinFlagLpt = new LinearLayout.LayoutParams(dp5 * 3, (dp5 * 3) + paddingTop);
            viewHolder.pinIcon.setPadding(0, paddingTop, 0, 0);
            viewHolder.pinIcon.setLayoutParams(pinFlagLpt);
            // Passing null clears the pin icon's background, so a recycled row keeps no earlier
            // background.
            WebCompat.setBackgroundCompat(viewHolder.pinIcon, null);
        }
        if (viewHolder.authorName != null) {
            viewHolder.authorName.setSingleLine(true);
            TextStyleUtils.applyTypeface(viewHolder.authorName, this.context);
            viewHolder.authorName.setTypeface(viewHolder.authorName.getTypeface(), Typeface.BOLD);
            // The author name is drawn bold and 2 units larger than the message text setting.
            TextStyleUtils.setViewTextSize(viewHolder.authorName, FontSettingsController.getMessagesTextSize() + 2.0f);
            viewHolder.authorName.setText(authorStr);
        }
        if (viewHolder.messageText != null) {
            TextStyleUtils.applyTypeface(viewHolder.messageText, this.context);
            // Attachment tags are stripped before markup is applied, so they do not show as raw
            // text in the preview.
            String strippedText = new StringUtils.Tokenizer(text).stripTag("[attachment]");
            TextStyleUtils.setViewTextSize(viewHolder.messageText, FontSettingsController.getMessagesTextSize());
            // The markup is sized from the text size just set, so the size must be applied before
            // this call.
            viewHolder.messageText.setText(StringUtils.applyMarkup(strippedText, viewHolder.messageText.getTextSize(), null));
            TextStyleUtils.makeFocusable(viewHolder.messageText);
        }
        if (viewHolder.closeIcon != null) {
            viewHolder.closeIcon.setTag(pinnedKey);
            // The close icon and its surrounding layout share one listener and one tag, so a tap
            // on either acts the same way.
            viewHolder.closeIcon.setOnClickListener(this.onMarkClick);
        }
        if (viewHolder.closeLayout != null) {
            viewHolder.closeLayout.setTag(pinnedKey);
            viewHolder.closeLayout.setOnClickListener(this.onMarkClick);
        }
        if (viewHolder.messageLayout != null) {
            viewHolder.messageLayout.setTag(pinnedKey);
            viewHolder.messageLayout.setOnClickListener(this.onLayoutClick);
        }
        return view;
    }

    /**
     * Works on copies of the current items and keys, so the live adapter data is not changed until
     * the posted swap runs.
     */
    public void refresh() {
        final ArrayList<ForumMsgItem> newItems = new ArrayList();
        newItems.addAll(this.items);
        final SessionManager.IntPair.PairSet newKeys = new SessionManager.IntPair.PairSet();
        newKeys.addAll(this.pinnedKeys);
        // Passes the session type as the category argument and the session id as the forum
        // argument of buildPinnedQuery.
        String query = PinnedForumAdapter.buildPinnedQuery(true, this.session.getType(), this.session.getId(), this.pinnedDateCutoff, this.dateModCutoff);
        // Posts a swap only when the load added or removed something, so a refresh that finds no
        // change does not redraw the list.
        if (loadMessages(query, newItems, newKeys) > 0) {
            BaseActivity.postToUi(this.context, new Runnable() {
                @Override
                public void run() {
                    if (PinnedForumAdapter.this != null) {
                        // Replaces the keys and the items together before notifying, so getView
                        // and later loads see matching data.
                        PinnedForumAdapter.this.pinnedKeys.clear();
                        PinnedForumAdapter.this.pinnedKeys.addAll(newKeys);
                        PinnedForumAdapter.this.items.clear();
                        PinnedForumAdapter.this.items.addAll(newItems);
                        PinnedForumAdapter.this.notifyDataSetChanged();
                        if (PinnedForumAdapter.this.onDataChanged != null) {
                            PinnedForumAdapter.this.onDataChanged.run();
                        }
                    }
                }
            });
        }
    }
}
