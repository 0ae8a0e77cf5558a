/*
 * Shows and handles the reminder panel, either for one element or for everything at once. Reminder
 * state comes from two places: due marks queried from the local database, and active status-bar
 * notifications whose tag contains "minitel=", ",objid=" and ",objtype=". bindAlarmPanel fills the
 * panel views, registers their animations with IconAnimator and puts the text from getAlarmSummary
 * into the summary view. On a tap, openAlarmMark and openActiveReminders count reminders from the
 * same two sources and open the mark editor when a single mark is known, or a list otherwise. All
 * of them stop counting once a second reminder is seen, because only none, one or many matter.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import ru.talvovan.app_288000059642.AllMarksFragment;
import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.MarkEditActivity;
import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.bbcode.BbcodeParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.SessionManager;

public class AlarmPanelHelper
{
    /**
     * Prefix of the holder payload set in bindAlarmPanel; an element's panel adds ">" and the
     * element's position string after it.
     */
    private static final String ALARMS_NOTIFICATIONS_ICON_TAG = "ALARMS_NOTIFICATIONS_ICON_TAG";

    /**
     * Returns the panel's summary text. It is empty when no reminder is known. With one reminder
     * it is that reminder's text, kept on one line and with a picture in front when the text
     * carries attachments. With two or more it is a fixed generic message. A null element widens
     * the database query to all due reminders.
     */
    public static CharSequence getAlarmSummary(Element element, BaseFragment baseFragment)
    {
        boolean hasElement = element != null;

        Cursor cursor = null;

        String text = null;
        // counting stops as soon as more than one reminder is known
        int count = 0;
        try
        {
            String sql;
            // With an element only its due marks are read; without one, every due reminder.
            if (hasElement)
                sql = SqlQueries.Marks.selectDueByCatElement(element.getType(), element.getId());
            else
                sql = SqlQueries.Marks.selectDueRemind();

            cursor = DbHelper.queryRaw(sql);

            // getCount is checked before moveToFirst, so an empty result leaves count at 0 and
            // text null.
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst())
            {
                boolean found = false;
                do
                {
                    // On the second row count reaches 2 and the loop ends; the text kept is column
                    // 13 of the first row.
                    if (found)
                    {
                        ++count;
                        break;
                    }
                    text = cursor.getString(13);
                    ++count;
                    found = true;
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            // Closed in finally so the cursor is released even if reading a column throws.
            if (cursor != null)
                cursor.close();
        }

        {
            NotificationManager notificationManager = (NotificationManager)ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // getActiveNotifications exists only from API 23 (M), so on older systems only the
            // database count applies.
            if ((notificationManager != null) && (SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)))
            {
                StatusBarNotification[] statusBarNotificationArray = notificationManager.getActiveNotifications();
                if ((statusBarNotificationArray != null) && (statusBarNotificationArray.length > 0))
                {
                    for (StatusBarNotification statusBarNotification : statusBarNotificationArray)
                    {
                        if (statusBarNotification == null)
                            continue;
                        String tag = statusBarNotification.getTag();
                        // Only tags containing all three markers count as reminders; every other
                        // notification is skipped.
                        if ((tag != null) && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype="))
                        {
                            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                            tokenizer.readUntil(",objid=");
                            String objTypeStr = tokenizer.readUntil(",objtype=");

                            String minitel = tokenizer.rest();
                            // A notification's text is not in its tag. When it is the first
                            // reminder seen, its text is column 3 of the first periodic reminder
                            // found by the parsed parts. Any later notification, whether after a
                            // database row or an earlier notification, raises count to 2 and stops
                            // the scan. Example: one due mark plus one matching notification gives
                            // count 2 and the generic message.
                            if (count == 0)
                            {
                                String sql = SqlQueries.PeriodicReminders.selectByObjectAll(objTypeStr, minitel);

                                Cursor reminderCursor = null;
                                try
                                {
                                    reminderCursor = DbHelper.queryRaw(sql);

                                    if ((reminderCursor != null) && (reminderCursor.getCount() > 0) && reminderCursor.moveToFirst())
                                    {
                                        text = reminderCursor.getString(3);
                                    }
                                }
                                finally
                                {
                                    if (reminderCursor != null)
                                        reminderCursor.close();
                                }
                                // count rises even if the lookup finds nothing, so text stays null
                                // and is handled by the default below.
                                ++count;
                            }
                            else
                            {
                                ++count;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (count > 0)
        {
            if (count == 1)
            {
                // An empty or missing text is replaced with a fixed placeholder, so the parsing
                // below always works on a string.
                text = StringUtils.defaultIfEmpty(text, "<без текста>");
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(text);

                boolean hasAttachments = false;
                // A leading attachments block is dropped from the shown text and kept only as a
                // flag; attachments anywhere else stay in the text.
                if (text.startsWith("[attachments]"))
                {
                    tokenizer.readUntil("[/attachments]");
                    hasAttachments = true;
                }

                // Every style of line break becomes a space before the bbcode is stripped, so the
                // summary stays on one line. "\r\n" is replaced first so that it yields one space,
                // not two.
                String text2 = BbcodeParser.toPlainText(tokenizer.rest()
                        .replace("\r\n", " ")
                        .replace("\r", " ")
                        .replace("\n", " "));

                if (hasAttachments)
                {
                    // Two spaces are put in front. The picture span below covers the first one,
                    // and the second separates the picture from the text.
                    text2 = String.format("%s%s"
                            , "  "
                            , text2);

                    // A new mutable drawable is made from the constant state, so the bounds set
                    // below apply to this copy only.
                    Drawable picture = DrawableUtils.getDrawable("@drawable;vmg_picture").getConstantState().newDrawable().mutate();
                    if (picture != null)
                    {
                        float largeSize = FontSettingsController.getContactsUserNameSize();

                        float k = 0.8f;
                        // The picture is a square 80% of the contacts user-name text size in
                        // pixels. For example, a size that toPx turns into 50 gives pix = (int)(50
                        // * 0.8) = 40.
                        int pix = (int)(TextStyleUtils.toPx(largeSize, baseFragment.getMainActivity()) * k);

                        picture.setBounds(0, 0, pix, pix);

                        SpannableStringBuilder ssb = new SpannableStringBuilder(text2);

                        CenteredImageSpan span = new CenteredImageSpan(picture, false);
                        // The span covers index 0 to 1, the first of the two prefixed spaces, so
                        // the picture replaces that space.
                        ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        return ssb;
                    }
                }

                // Without attachments, or when no picture is available, the plain one-line text is
                // returned.
                return text2;
            }
            else
            {
                return "Есть активные напоминания";
            }
        }

        // No reminder known: the empty text clears the summary view.
        return "";
    }

    /**
     * Handles a tap on a single element's panel. It opens the mark editor when exactly one mark
     * reminder is known across database and notifications. It reloads the element's mark list when
     * more are known, and does nothing when none is known or the fragment is null.
     */
    public static void openAlarmMark(BaseFragment fragment, int elementType, int elementId, MarkListView markList)
    {
        if (fragment == null)
            return;

        // Fields of the mark to open. The -1 and empty values hold until the single row found
        // below replaces them.
        int markSerId = -1;
        int markNumId = -1;
        int markIncrementId = -1;
        int flag = -1;
        int markReminder = -1;
        int markDateModify = -1;
        String markText = "";
        String periodicReminders = "";

        // counting stops as soon as more than one mark is known
        int count = 0;

        // exactly one mark has been found and read
        boolean needTo = false;

        Cursor cursor = null;
        try
        {
            // Only due marks of this element are read from the database.
            String sql = SqlQueries.Marks.selectDueByCatElement(elementType, elementId);

            cursor = DbHelper.queryRaw(sql);

            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst())
            {
                do
                {
                    // A second row means more than one mark. needTo is cleared and count stays 1,
                    // which later shows the list instead of the editor.
                    if (count != 0)
                    {
                        needTo = false;
                        break;
                    }
                    markSerId = cursor.getInt(0);
                    markNumId = cursor.getInt(1);
                    markIncrementId = cursor.getInt(2);
                    flag = cursor.getInt(11);
                    markReminder = cursor.getInt(12);
                    markDateModify = cursor.getInt(8);
                    markText = cursor.getString(13);
                    // The periodic setting is looked up separately by the mark's two ids.
                    periodicReminders = MarkManager.getMarkPeriod(markSerId, markNumId);
                    needTo = true;
                    ++count;
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        boolean openMark = false;

        search:
        {
            // Notifications are checked only while zero or exactly one mark is known; with more,
            // the answer is already the list.
            if ((count == 0) || needTo)
            {
                NotificationManager notificationManager = (NotificationManager)ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Active notifications can only be read from API 23 (M); below that only the
                // database result counts.
                if ((notificationManager != null) && (SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)))
                {
                    StatusBarNotification[] statusBarNotificationArray = notificationManager.getActiveNotifications();
                    if ((statusBarNotificationArray != null) && (statusBarNotificationArray.length > 0))
                    {
                         for (StatusBarNotification statusBarNotification : statusBarNotificationArray)
                        {
                            if (statusBarNotification == null)
                                continue;
                            String tag = statusBarNotification.getTag();
                            if ((tag != null) && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype="))
                            {
                                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                                tokenizer.readUntil("minitel=");
                                tokenizer.readUntil(",objid=");
                                String objTypeStr = tokenizer.readUntil(",objtype=");

                                String minitel = tokenizer.rest();
                                // Only notifications whose last tag part is "mark" are counted
                                // here.
                                if (minitel.equals("mark"))
                                {
                                    // a second mark means the list has to be shown instead
                                    if (count != 0)
                                        break search;

                                    // The "mark=" prefix is removed so the rest parses as an
                                    // element position key. A key with a type or id of 0 or less
                                    // is not looked up but is still counted.
                                    objTypeStr = objTypeStr.replace("mark=", "");

                                    Element.PositionKey positionKey = Element.parseKey(objTypeStr);
                                    if (positionKey != null && positionKey.elementType > 0 && positionKey.elementId > 0)
                                    {
                                        SqlQueries.Query sql = SqlQueries.Marks.selectByElement(positionKey.elementType, positionKey.elementId);

                                        Cursor markCursor = null;
                                        try
                                        {
                                            markCursor = DbHelper.queryRaw(sql);

                                            if ((markCursor != null) && (markCursor.getCount() > 0) && markCursor.moveToFirst())
                                            {
                                                markSerId = markCursor.getInt(0);
                                                markNumId = markCursor.getInt(1);
                                                markIncrementId = markCursor.getInt(2);
                                                flag = markCursor.getInt(11);
                                                markReminder = markCursor.getInt(12);
                                                markDateModify = markCursor.getInt(8);
                                                markText = markCursor.getString(13);
                                                // Element type and id come from the found mark, so
                                                // the editor opens on the element that the
                                                // notification's mark belongs to.
                                                elementId = markCursor.getInt(5);
                                                elementType = markCursor.getInt(4);
                                                periodicReminders = MarkManager.getMarkPeriod(markSerId, markNumId);
                                                needTo = true;
                                            }
                                        }
                                        finally
                                        {
                                            if (markCursor != null)
                                                markCursor.close();
                                        }
                                    }
                                    // Counted even if no mark was found. When count was 0, needTo
                                    // then stays false, so a failed lookup leads to the list
                                    // reload instead of the editor.
                                    ++count;
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when the scan ends without a second mark; leaving through the label
            // keeps openMark false.
            openMark = needTo;
        }

        Intent intent = null;

        // Example: one due mark and no mark notifications give count 1 and needTo true, so the
        // editor opens. The same mark plus one mark notification breaks the search, so markList
        // reloads.
        if (openMark)
        {
            intent = new Intent(fragment.getMainActivity(), MarkEditActivity.class);

            BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(elementType, elementId));

            BundleUtils.putInt(intent, "mark_ser_id", markSerId);
            BundleUtils.putInt(intent, "mark_num_id", markNumId);
            BundleUtils.putInt(intent, "mark_increment_id", markIncrementId);
            BundleUtils.putInt(intent, "mark_flag", flag);
            BundleUtils.putInt(intent, "mark_reminder", markReminder);
            BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.defaultIfEmpty(periodicReminders, ""));
            BundleUtils.putInt(intent, "mark_date_modify", markDateModify);
            BundleUtils.putString(intent, "mark_text", markText);
        }
        else
        {
            // With no reminder at all nothing happens; markList must be non-null whenever a
            // reminder is found.
            if (count > 0)
                markList.startLoad();
        }

        if (intent != null)
            BaseActivity.startActivityForFragment(fragment, intent, "elem_mark_fragment:alarms_panel_click");
    }

    /**
     * Handles a tap on the overall reminder panel. It opens the mark editor when exactly one mark
     * is known. It opens one element's mark list when every known reminder belongs to that
     * element. Otherwise it opens the all-marks screen, or reloads it in place when the fragment
     * already is that screen.
     */
    public static void openActiveReminders(BaseFragment baseFragment)
    {
        if (baseFragment == null)
            return;

        // Fields of the single mark and its element; the -1 and empty values hold until a row is
        // read.
        int elementType = -1;
        int elementId = -1;
        int markSerId = -1;
        int markNumId = -1;
        int markIncrementId = -1;
        int flag = -1;
        int markReminder = -1;
        int markDateModify = -1;
        String markText = "";
        String periodicReminders = "";

        int count = 0;

        // all reminders found so far belong to the same element
        boolean shouldBeElement = false;
        // exactly one mark has been found and read
        boolean shouldBeMark = false;

        Cursor cursor = null;
        try
        {
            String sql = SqlQueries.Marks.selectDueRemind();

            cursor = DbHelper.queryRaw(sql);

            // The first row fills every field. Each later row on the same element only clears
            // shouldBeMark, while a row on another element clears both flags and ends the loop.
            // Example: two due marks on element (2, 7) leave count 2, shouldBeMark false and
            // shouldBeElement true.
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst())
            {
                do
                {
                    if (count == 0)
                    {
                        markSerId = cursor.getInt(0);
                        markNumId = cursor.getInt(1);
                        markIncrementId = cursor.getInt(2);
                        flag = cursor.getInt(11);
                        markReminder = cursor.getInt(12);
                        markDateModify = cursor.getInt(8);
                        markText = cursor.getString(13);
                        elementId = cursor.getInt(5);
                        elementType = cursor.getInt(4);
                        periodicReminders = MarkManager.getMarkPeriod(markSerId, markNumId);
                        shouldBeMark = true;
                        shouldBeElement = true;
                    }
                    else
                    {
                        int rowElementId = cursor.getInt(5);
                        if ((cursor.getInt(4) != elementType) || (rowElementId != elementId))
                        {
                            shouldBeMark = false;
                            shouldBeElement = false;
                            break;
                        }
                        shouldBeMark = false;
                    }
                    ++count;
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        // Notifications are scanned only while the outcome could still be one mark or one element.
        boolean needTo = (count == 0) || shouldBeMark || shouldBeElement;

        boolean openMark = false;

        search:
        {
            if (needTo)
            {
                NotificationManager notificationManager = (NotificationManager)ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if ((notificationManager != null) && (SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)))
                {
                    StatusBarNotification[] statusBarNotificationArray = notificationManager.getActiveNotifications();
                    if ((statusBarNotificationArray != null) && (statusBarNotificationArray.length > 0))
                    {
                         for (StatusBarNotification statusBarNotification : statusBarNotificationArray)
                        {
                            if (statusBarNotification == null)
                                continue;
                            String tag = statusBarNotification.getTag();
                            if ((tag != null) && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype="))
                            {
                                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                                tokenizer.readUntil("minitel=");
                                String objIdStr = tokenizer.readUntil(",objid=");

                                String objTypeStr = tokenizer.readUntil(",objtype=");

                                String minitel = tokenizer.rest();
                                // Only "mark" notifications take part; the others are skipped
                                // without being counted.
                                if (minitel.equals("mark"))
                                {
                                    // When nothing is known yet, the notification's mark is loaded
                                    // like a database row, and both flags are set if it is found.
                                    if (count == 0)
                                    {
                                        String objTypeStrForPk = objTypeStr.replace("mark=", "");
                                        Element.PositionKey positionKey = Element.parseKey(objTypeStrForPk);
                                        if (positionKey != null && positionKey.elementType > 0 && positionKey.elementId > 0)
                                        {
                                            SqlQueries.Query sql = SqlQueries.Marks.selectByElement(positionKey.elementType, positionKey.elementId);

                                            Cursor markCursor = null;
                                            try
                                            {
                                                markCursor = DbHelper.queryRaw(sql);

                                                if ((markCursor != null) && (markCursor.getCount() > 0) && markCursor.moveToFirst())
                                                {
                                                    markSerId = markCursor.getInt(0);
                                                    markNumId = markCursor.getInt(1);
                                                    markIncrementId = markCursor.getInt(2);
                                                    flag = markCursor.getInt(11);
                                                    markReminder = markCursor.getInt(12);
                                                    markDateModify = markCursor.getInt(8);
                                                    markText = markCursor.getString(13);
                                                    elementId = markCursor.getInt(5);
                                                    elementType = markCursor.getInt(4);
                                                    periodicReminders = MarkManager.getMarkPeriod(markSerId, markNumId);
                                                    shouldBeElement = true;
                                                    shouldBeMark = true;
                                                }
                                            }
                                            finally
                                            {
                                                if (markCursor != null)
                                                    markCursor.close();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Later notifications are compared by the type and id
                                        // parsed from their objid part. A match keeps the element
                                        // flag and rules out a single mark; a mismatch clears it
                                        // and leaves the scan.
                                        SessionManager.IntPair intPair = Element.parseTalvovanId(objIdStr);
                                        int objType = intPair.x;
                                        int objId = intPair.y;

                                        if ((objType == elementType) && (objId == elementId))
                                            shouldBeElement = true;
                                        else
                                            shouldBeElement = false;

                                        if (shouldBeElement)
                                        {
                                            shouldBeMark = false;
                                        }
                                        else
                                        {
                                            // openMark is not assigned on this path, so it stays
                                            // false, and with shouldBeElement false the all-marks
                                            // screen is shown.
                                            break search;
                                        }
                                    }
                                    // Counted even when the first lookup found nothing; later
                                    // notifications are then compared with type and id -1.
                                    ++count;
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when the scan ends without a mismatch; shouldBeMark is still true only
            // if exactly one mark was read.
            openMark = shouldBeMark;
        }

        Intent intent = null;

        if (openMark)
        {
            intent = new Intent(baseFragment.getMainActivity(), MarkEditActivity.class);

            BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(elementType, elementId));

            BundleUtils.putInt(intent, "mark_ser_id", markSerId);
            BundleUtils.putInt(intent, "mark_num_id", markNumId);
            BundleUtils.putInt(intent, "mark_increment_id", markIncrementId);
            BundleUtils.putInt(intent, "mark_flag", flag);
            BundleUtils.putInt(intent, "mark_reminder", markReminder);
            BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.defaultIfEmpty(periodicReminders, ""));
            BundleUtils.putInt(intent, "mark_date_modify", markDateModify);
            BundleUtils.putString(intent, "mark_text", markText);
        }
        else
        {
            // Several reminders on one element open that element's mark list.
            if (shouldBeElement)
                BaseActivity.showElementMarks(baseFragment.getMainActivity(), elementId, elementType, true);
            else
            {
                // Reminders on different elements, or none at all, lead to the all-marks screen.
                if (baseFragment instanceof AllMarksFragment)
                    ((AllMarksFragment)baseFragment).reload();
                else
                {
                    // Otherwise the main activity switches to the all-marks tab with a flag to
                    // show active reminders. The cast requires the hosting activity to be a
                    // ContactsMainMenuActivity.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));
                    ContactsMainMenuActivity activity = (ContactsMainMenuActivity)baseFragment.getMainActivity();
                    activity.selectTab("all_marks_fragment_code", params, false, true, "main_fragm:alarms_panel_click");
                }

            }
        }

        if (intent != null)
            BaseActivity.startActivityForFragment(baseFragment, intent, "main_fragm:alarms_panel_click");
    }

    /**
     * Fills one reminder panel. It shows or hides the panel by the reminder count, sets the count
     * badge and the alarm icon and registers their animations, sets the summary text and gives
     * every view the same click listener. It returns the holder used for the badge and creates one
     * if none was given. If any view is null, it returns the given holder untouched, which may be
     * null.
     */
    public static ItemHolder bindAlarmPanel(BaseFragment baseFragment, Element element, LinearLayout alarmButtonPanel, ImageView imageViewAlarm, TextView summaryText, ItemHolder holder, RelativeLayout layoutAlarmCountContainer, TextView alarmsCountText, View.OnClickListener listener)
    {
        if (alarmButtonPanel == null)
            return holder;

        if (imageViewAlarm == null)
            return holder;

        if (summaryText == null)
            return holder;

        if (layoutAlarmCountContainer == null)
            return holder;

        if (alarmsCountText == null)
            return holder;

        if (holder == null)
            holder = new ItemHolder();

        int alarmsCount;
        // The overall panel takes its count from Element.getCountC(); an element's panel takes the
        // element's own alarm count.
        if (element == null)
            alarmsCount = Element.getCountC();
        else
            alarmsCount = element.getAlarmCount(3);

        holder.layout = layoutAlarmCountContainer;
        holder.label = alarmsCountText;
        // The payload is the tag alone for the overall panel, and the tag plus ">" and the
        // position string for an element, so each panel gets its own key.
        holder.payload = String.format("%s%s", ALARMS_NOTIFICATIONS_ICON_TAG, element == null ? "" : String.format(">%s", element.toPosString()));

        boolean panelVisible = alarmsCount > 0;
        if (panelVisible)
        {
            String strAlarms = StringUtils.formatCount(alarmsCount);
            alarmsCountText.setText(strAlarms);

            int length = strAlarms.length();
            // A count that formats to an empty string hides the badge even though the panel itself
            // stays visible.
            boolean animate = length != 0;
            if (animate)
            {
                IconAnimator.registerTarget(333, holder, true, "contactsAlarmPanelBlink", baseFragment);
                layoutAlarmCountContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                IconAnimator.registerTarget(333, holder, false, "contactsAlarmPanelBlink", baseFragment);
                layoutAlarmCountContainer.setVisibility(View.GONE);
            }

        }
        else
        {
            // With no reminders the badge is hidden and registered with false, as in the
            // empty-text case.
            IconAnimator.registerTarget(333, holder, false, "contactsAlarmPanelBlink", baseFragment);
            layoutAlarmCountContainer.setVisibility(View.GONE);
        }

        // The summary is computed even when the panel is hidden, so each bind runs its database
        // and notification queries.
        CharSequence sequence = getAlarmSummary(element, baseFragment);
        summaryText.setText(sequence);

        if (panelVisible)
        {
            // Visible panel: the alarm icon gets its drawable and its own animation registration,
            // and the alarm animation is started.
            imageViewAlarm.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_alarm"));

            IconAnimator.registerTarget(111, imageViewAlarm, true, "contactsAlarmPanelAlarm", baseFragment);
            imageViewAlarm.setVisibility(View.VISIBLE);
            BaseActivity.startAlarmAnimation(imageViewAlarm);
        }
        else
        {
            IconAnimator.registerTarget(111, imageViewAlarm, false, "contactsAlarmPanelAlarm", baseFragment);
            // Hidden panel: pivot and rotation are reset to 0, so the icon is left unrotated.
            imageViewAlarm.setPivotX(0);
            imageViewAlarm.setPivotY(0);
            imageViewAlarm.setRotation(0);
        }

        alarmButtonPanel.setVisibility(panelVisible ? View.VISIBLE : View.GONE);
        // The same listener goes on all five views, so a tap on any part of the panel does the
        // same thing.
        alarmButtonPanel.setOnClickListener(listener);
        imageViewAlarm.setOnClickListener(listener);
        summaryText.setOnClickListener(listener);
        layoutAlarmCountContainer.setOnClickListener(listener);
        alarmsCountText.setOnClickListener(listener);

        return holder;
    }

}
