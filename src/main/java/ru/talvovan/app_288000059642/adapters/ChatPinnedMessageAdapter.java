/*
 * Displays pinned messages as list rows, building each row from a PinnedMessage and reusing child
 * views through a PinnedMessageHolder kept in the row's tag. For every row, getView looks up the
 * message's mark through MarkManager and, only when that mark has both an alarm and children,
 * reads a flag colour and an alarm time from the database. Those two values decide which of the
 * flag, reminder and pin icons are shown and how their widths and paddings fit together. Each
 * clickable child gets the same IntTriple of owner, message and category ids as its tag, so the
 * close, text and pin listeners can tell which message was tapped. The message text is rendered
 * into the author view, and the separate message view is always hidden.
 */
package ru.talvovan.app_288000059642.adapters;

import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

//класс адаптера для закрепленных сообщений
public class ChatPinnedMessageAdapter extends ArrayAdapter {

    /** One pinned message: its owner, message and category ids and its text. */
    public static class PinnedMessage {
        /**
         * These three ids are packed into the IntTriple tag that every clickable child of the row
         * carries to the listeners.
         */
        public int ownerId;
        public int messageId;
        public int categoryId;
        public String text;
    }

    /**
     * Used to inflate rows, convert dp to pixels and apply the typeface.
     */
    private BaseActivity activity = null;
    /**
     * Held by reference, not copied; getCount and getItem read this list directly, so it must not
     * be null.
     */
    private ArrayList<PinnedMessage> pinnedMessages = null; //массив закрепленных сообщений
    private View.OnClickListener closeListener = null; //лисенер кнопки закрытия
    private View.OnClickListener textListener = null; //лисенер текстового поля
    private View.OnClickListener pinListener = null; //лисенер кнопки закрепа
    /**
     * Passed into each MarkRecord so that the mark lookup is made for this account.
     */
    private String accountKey; //ключ аккаунта

    /**
     * The super call gets only the layout id and no list, so ArrayAdapter's own storage stays
     * empty; row counts and items come from the overrides that read pinnedMessages.
     */
    public ChatPinnedMessageAdapter(BaseActivity activity, ArrayList<PinnedMessage> pinnedMessages, View.OnClickListener closeListener, View.OnClickListener textListener, String accountKey, View.OnClickListener pinListener) {
        super(activity, R.layout.pinned_forum_message_layout);

        this.pinnedMessages = pinnedMessages;
        SessionManager.IntPair.PairSet s = new SessionManager.IntPair.PairSet();

        this.activity = activity;
        this.closeListener = closeListener;
        this.textListener = textListener;
        this.accountKey = accountKey;
        this.pinListener = pinListener;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException when the adapter was built with a null list.
        return this.pinnedMessages.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns a PinnedMessage, and throws IndexOutOfBoundsException for an index outside the
        // list.
        return this.pinnedMessages.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        //получаем сообщение по индексу
        PinnedMessage item = (PinnedMessage) this.getItem(i);
        // A null entry leaves the row untouched and returns the view that was passed in, which may
        // itself be null.
        if(item == null) {
            return view;
        }

        PinnedMessageHolder holder;

        // Child lookups happen only when a row is first inflated; recycled rows take the holder
        // from the tag. A child missing from the layout leaves its holder field null, and the
        // matching block below is then skipped.
        if(view == null) {
            view = BaseActivity.layoutInflaterOf(this.activity).inflate(R.layout.pinned_forum_message_layout, parent, false);
            holder = new PinnedMessageHolder();

            holder.pinView = (ImageView) view.findViewById(R.id.pinnedForumMsgPinImg);
            holder.flagView = (ImageView) view.findViewById(R.id.pinnedForumMsgMarkFlag);
            holder.reminderView = (ImageView) view.findViewById(R.id.pinnedForumMsgMarkReminder);
            holder.closeView = (ImageView) view.findViewById(R.id.pinnedForumMsgCloseImg);
            holder.closeLayout = (LinearLayout) view.findViewById(R.id.pinnedForumMsgCloseLayout);
            holder.authorView = (TextView) view.findViewById(R.id.pinnedForumMsgAuthorName);
            holder.messageView = (TextView) view.findViewById(R.id.pinnedForumMsgText);
            holder.headerLayout = (LinearLayout) view.findViewById(R.id.pinnedForumMsgLayout);
            holder.imagesLayout = (LinearLayout) view.findViewById(R.id.pinnedMsgImgsLayout);
            holder.textLayout = (LinearLayout) view.findViewById(R.id.pinnedMsgTextLayout);
            view.setTag(holder);
        } else {
            holder = (PinnedMessageHolder) view.getTag();
        }

        String html = item.text;

        boolean flagExist = false;
        boolean alarmExist = false;
        int alarmState = -1; //-1 - нет напоминания, 0 - время ещё не наступило, 1 - время наступило
        // Stays -1 when no database row is found, which the flag icon lookup then receives.
        int flagColor = -1;
        // One triple is shared as the tag of every clickable child in this row.
        SessionManager.IntTriple triple = new SessionManager.IntTriple(item.ownerId, item.messageId, item.categoryId);

        //проверяем, есть ли в БД запись с данными ответа
        try {
            MarkManager.MarkRecord rec = new MarkManager.MarkRecord(item.ownerId, item.messageId, this.accountKey);
            MarkManager.MarkInfo info = MarkManager.getCorrespondingMark(rec);
            if(info != null) {
                // The database is read only when the mark has both an alarm and children;
                // otherwise both icons stay hidden and alarmState stays -1.
                if(info.hasAlarm && info.hasChildren) {
                    SessionManager.IntPair pair = info.cell;
                    if(pair != null) {
                        Cursor cr = null;
                        //есть запись
                        try {
                            // The cursor is closed in the finally block even if reading a column
                            // throws.
                            cr = DbHelper.queryRaw(SqlQueries.Marks.selectUnsent(pair.x, pair.y));
                            if(cr != null && cr.getCount() > 0 && cr.moveToFirst()) {
                                // Column 11 holds the flag colour, and any value above zero shows
                                // the flag.
                                flagColor = cr.getInt(11);
                                if(flagColor > 0) {
                                    flagExist = true;
                                }

                                // Column 12 holds the alarm time in seconds, and any value above
                                // zero shows the reminder.
                                int alarmVal = cr.getInt(12);
                                if(alarmVal > 0) {
                                    alarmExist = true;
                                }
                                if(alarmExist) {
                                    long time = (long)alarmVal;
                                    // The alarm time is compared with the current time in seconds,
                                    // and equality counts as due: with an alarm at 1000 and now at
                                    // 1500 the state is 1, and with an alarm at 2000 it is 0.
                                    if(time <= System.currentTimeMillis() / 1000L) {
                                        alarmState = 1;
                                    } else {
                                        alarmState = 0;
                                    }
                                }
                            }
                        } finally {
                            if(cr != null) {
                                cr.close();
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Any failure is logged and the row is still drawn with the defaults: no flag, no
            // reminder.
            AppLogger.logException(e);
            AppLogger.logError("PMA", "markFavoriteInfo");
        }

        //задаем отступ для иконок
        int padding = TextStyleUtils.dpToPx(5.0f, this.activity);

        //задаем параметры для флага
        if(holder.flagView != null) {
            holder.flagView.setVisibility(flagExist ? View.VISIBLE : View.GONE);

            LinearLayout.LayoutParams param;

            // Extra right padding only when a reminder follows the flag. With a 10 px unit and an
            // alarm present, the flag is 30 + 10 + 10 = 50 px wide and 30 px high.
            int right = (alarmExist) ? padding : 0;
            int w = padding * 3;

            param = new LinearLayout.LayoutParams(w + padding + right, w);
            holder.flagView.setPadding(padding, 0, right, 0);
            holder.flagView.setLayoutParams(param);
            // The drawable is chosen from flagColor even when it is -1, since the view is hidden
            // in that case anyway.
            holder.flagView.setImageDrawable(SearchItem.attentionIcon(flagColor));
            holder.flagView.setTag(triple);
            holder.flagView.setOnClickListener(this.pinListener);
        }

        //задаем параметры для иконки будильника
        if(holder.reminderView != null) {
            LinearLayout.LayoutParams param;

            int w = padding * 3;
            int h = w + padding;
            // The reminder is 3 units wide and 4 units high, for example 30 x 40 px with a 10 px
            // unit.
            param = new LinearLayout.LayoutParams(w, h);

            holder.reminderView.setImageDrawable(SearchItem.alarmIcon(alarmState));
            holder.reminderView.setPadding(0, 0, padding, 0);
            holder.reminderView.setLayoutParams(param);

            // A due alarm registers the icon with animation on. Otherwise it is registered with
            // animation off, and the rotation and pivot are reset so that a recycled row does not
            // keep a tilt from an earlier binding.
            if(alarmState > 0) {
                IconAnimator.registerTarget(111, holder.reminderView, true, "allMarksAlarmsIcon", this.activity);
            } else {
                IconAnimator.registerTarget(111, holder.reminderView, false, "allMarksAlarmsIcon", this.activity);
                holder.reminderView.setPivotX(0);
                holder.reminderView.setPivotY(0);
                holder.reminderView.setRotation(0);
            }

            holder.reminderView.setVisibility(alarmExist ? View.VISIBLE : View.GONE);
            holder.reminderView.setTag(triple);
            holder.reminderView.setOnClickListener(this.pinListener);
        }

        //задаем параметры для пина
        if(holder.pinView != null) {
            LinearLayout.LayoutParams param;

            // The pin gets a left gap only when a flag or reminder stands before it, so its width
            // is 3 units plus that gap.
            int left = (flagExist || alarmExist) ? padding : 0;
            int w = padding * 3;
            int h = w;

            param = new LinearLayout.LayoutParams(w + left, h);
            holder.pinView.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_favorites_star"));
            holder.pinView.setPadding(left, 0, 0, 0);
            holder.pinView.setLayoutParams(param);

            WebCompat.setBackgroundCompat(holder.pinView, null);
            holder.pinView.setTag(triple);
            holder.pinView.setOnClickListener(this.pinListener);
        }

        //автор
        if(holder.authorView != null) {
            TextStyleUtils.applyTypeface(holder.authorView, this.activity);
            holder.authorView.setSingleLine(true);
            holder.authorView.setEllipsize(TextUtils.TruncateAt.END);
            // The view shows item.text, rendered as one line with an ellipsis at the end, at the
            // user's message text size.
            TextStyleUtils.setViewTextSize(holder.authorView, FontSettingsController.getMessagesTextSize());

            // The icon size is passed as the size for inline images inside the rendered text.
            int width = (int) (DrawableUtils.getIconSize().width * 1.0f);
            int height = (int) (DrawableUtils.getIconSize().height * 1.0f);

            SpannableStringBuilder sp = (SpannableStringBuilder) StringUtils.buildSpannable(
                    html,
                    holder.authorView.getTextSize(),
                    null,
                    width,
                    height,
                    null,
                    null,
                    3,
                    holder.authorView.getPaint(),
                    false);
            holder.authorView.setText(sp);

            holder.authorView.setTag(triple);
            holder.authorView.setOnClickListener(this.textListener);
            TextStyleUtils.makeFocusable(holder.authorView);
        }

        //лейаут изображений
        if(holder.imagesLayout != null) {
            holder.imagesLayout.setTag(triple);
            holder.imagesLayout.setOnClickListener(this.pinListener);
        }

        //лейаут текста
        if(holder.textLayout != null) {
            holder.textLayout.setTag(triple);
            holder.textLayout.setOnClickListener(this.textListener);
        }

        //вьюха текста
        if(holder.messageView != null) {
            // Always hidden; the text is shown only through the author view.
            holder.messageView.setVisibility(View.GONE);
        }

        //задаем тэг для кнопки закрытия
        if(holder.closeView != null) {
            holder.closeView.setTag(triple);
            holder.closeView.setOnClickListener(this.closeListener);
        }

        //задаем тэг для лейаута кнопки закрытия
        if(holder.closeLayout != null) {
            holder.closeLayout.setTag(triple);
            holder.closeLayout.setOnClickListener(this.closeListener);
        }

        //задаем тэг для общего лейаута
        if(holder.headerLayout != null) {
            // The right padding of the header's parent is zeroed on every bind, while its other
            // paddings are kept.
            ViewParent vp = holder.headerLayout.getParent();
            if(vp != null && vp instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) vp;
                ll.setPadding(ll.getPaddingLeft(), ll.getPaddingTop(), 0, ll.getPaddingBottom());
            }

            holder.headerLayout.setTag(triple);
            // Taps on the header, the author line and the text layout all go to textListener,
            // while the icons and the images layout go to pinListener.
            holder.headerLayout.setOnClickListener(this.textListener);
        }

        return view;
    }

    //вложенный класс для элемента списка
    public static final class PinnedMessageHolder {
        /**
         * Filled once when a row is inflated, and read on every later bind of that recycled row.
         */
        ImageView pinView;
        ImageView flagView;
        ImageView reminderView;
        ImageView closeView;
        TextView messageView;
        TextView authorView;
        LinearLayout closeLayout;
        LinearLayout headerLayout;
        LinearLayout textLayout;
        LinearLayout imagesLayout;
    }
}
