package ru.talvovan.app_288000059642.utils;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.ReminderValuesAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * Holds only static members and static state. Each showReminderDialog call dismisses the earlier
 * dialog and popup before reusing the fields, so the fields always describe the newest dialog.
 */
public class ReminderDialogs {

    /**
     * Reports whether exact alarms may be set. On Android 12 (API S) and later it asks
     * AlarmManager.canScheduleExactAlarms, which the user can switch off in system settings, and a
     * missing AlarmManager counts as not allowed. Older releases have no such permission, so the
     * answer there is true. showReminderDialog calls this first and opens the settings screen
     * instead of the dialog when it returns false.
     */
    public static boolean canScheduleReminderAlarms(BaseActivity activity) {
        // The version gate is needed because canScheduleExactAlarms exists only from API S onward;
        // calling it on an older release would fail.
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.S)) {
            Context context = ApplicationCustom.getAppContext();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * Receives the dialog's outcome. actionCode 0 means a reminder was set, 1 that delete was
     * pressed, and 2 that the dialog was cancelled or closed. For code 0 from a quick offset or
     * the one-time tab, startTime is epoch seconds and config is null. For code 0 from the
     * periodic tab, startTime is -1 and config holds the DateUtils.formatConfig string. Codes 1
     * and 2 pass 0 and null.
     */
    public interface ReminderCallback {
        void onResult(int actionCode, int startTime, String config);
    }

    /**
     * Labels for the quick-offset spinner. Entry i pairs with relativeTimeOffsets[i], so both
     * arrays must keep the same length and order. The spinner puts a header item in front of
     * these, which shifts every spinner position up by one.
     */
    public static String[] relativeTimeLabels = new String[] {
            "Через 5 минут",
            "Через 10 минут",
            "Через 30 минут",
            "Через час",
            "Через 2 часа",
            "Через 6 часов",
            "Завтра",
            "Послезавтра",
            "Через 3 дня",
            "Через неделю",
            "Через месяц"
    };

    /**
     * A list copy of relativeTimeLabels. It is appended after the header item when the
     * quick-offset spinner's adapter is built.
     */
    public static ArrayList<String> relativeTimeLabelList = new ArrayList<>(Arrays.asList(ReminderDialogs.relativeTimeLabels));

    /**
     * Eleven labels in the same positions as relativeTimeLabels and relativeTimeOffsets, so index
     * i describes the same span in all three arrays; keep all three in step when adding or
     * removing an entry.
     */
    public static String[] absoluteTimeLabels = new String[] {
            "На 5 минут",
            "На 10 минут",
            "На 30 минут",
            "На час",
            "На 2 часа",
            "На 6 часов",
            "До завтра",
            "До послезавтра",
            "На 3 дня",
            "На неделю",
            "На месяц"
    };

    // x is the Calendar field to add to, y the amount; a negative amount also moves the time to the default start time
    public static Point[] relativeTimeOffsets = new Point[] {
            new Point(Calendar.MINUTE, 5),
            new Point(Calendar.MINUTE, 10),
            new Point(Calendar.MINUTE, 30),
            new Point(Calendar.MINUTE, 60),
            new Point(Calendar.MINUTE, 2 * 60),
            new Point(Calendar.MINUTE, 6 * 60),
            new Point(Calendar.DAY_OF_YEAR, -1),
            new Point(Calendar.DAY_OF_YEAR, -2),
            new Point(Calendar.DAY_OF_YEAR, -3),
            new Point(Calendar.DAY_OF_YEAR, -7),
            new Point(Calendar.MONTH, -1)
    };

    /**
     * Twelve month names in Calendar.MONTH order, position 0 being Calendar's first month. The
     * yearly month spinners store their selected position as month_index, and the OK handler also
     * uses that position as the index into DateUtils.daysInMonth, so this order must not change.
     */
    public static String[] monthNames = new String[] {
            "январь",
            "февраль",
            "март",
            "апрель",
            "май",
            "июнь",
            "июль",
            "август",
            "сентябрь",
            "октябрь",
            "ноябрь",
            "декабрь"
    };

    /**
     * Ten choices for the monthly and yearly weekday spinners. The OK handler maps positions 0–9
     * to the codes everyday, workday, weekend, m, tu, w, th, f, sa and su. The yearly default maps
     * Calendar weekdays onto positions 3–9. Reordering this array would break both mappings.
     */
    public static String[] weekdayNames = new String[] {
            "день",
            "рабочий день",
            "выходной",
            "понедельник",
            "вторник",
            "среда",
            "четверг",
            "пятница",
            "суббота",
            "воскресенье"
    };

    /**
     * The five ordinal choices for the nth weekday of a month. The selected position 0–4 is stored
     * as weekday_index and restored only when it lies in 0–4. The same list backs both the monthly
     * and the yearly ordinal spinners.
     */
    public static String[] monthDayLabels = new String[] {
            "1",
            "2",
            "3",
            "4",
            "последн."
    };

    /**
     * Only one dialog exists at a time. It is set to null whenever the dialog is closed.
     */
    private static Dialog reminderDialog = null;
    /**
     * Local midnight, in milliseconds, of the day last tapped in the calendar view. It is 0 when
     * no day has been tapped since setTimeFromSeconds cleared it, and computeReminderTime then
     * falls back to the calendar's own selection.
     */
    private static long calendarSelectedMillis = 0L;
    /**
     * The open half-hour picker popup, if any. Each path that opens a new popup or a new dialog
     * dismisses the old one first and nulls this field, so only the latest picker stays on screen.
     */
    private static PopupWindow timePopup = null;

    /**
     * Start day of the periodic rule as local-midnight milliseconds. It is set to today when tabs
     * are shown, or comes from the date picker or a saved date_begin. The OK handler adds the
     * HH:MM time to it to get the first moment, and 0 means unset.
     */
    private static long periodicStartMillis = 0L;
    /**
     * End day of the periodic rule in the same form, with 0 meaning none. The OK handler only
     * counts it while the end checkbox is ticked.
     */
    private static long periodicEndMillis = 0L;

    // Each flag swallows the first selection event a spinner fires after its adapter is set
    static boolean ignoreWeekdayNameSelection = true;
    static boolean ignoreWeekdayIndexSelection = true;
    static boolean ignoreMonthSelection = true;
    static boolean ignoreWeekdayNumberSelection = true;
    static boolean ignoreYearlyWeekdayNameSelection = true;
    static boolean ignoreYearlyMonthSelection = true;

    /**
     * Turns a position in the 48-row half-hour list into (hours, minutes): even positions fall on
     * the hour and odd ones at half past. Example: 19 gives 19 / 2 = 9 hours and, since 19 is odd,
     * 30 minutes. A negative position, or any position from 48 up (whose hour would reach 24),
     * gives (-1, -1).
     */
    public static Point indexToTime(int index) {
        Point pointTime = new Point(-1, -1);
        if (index < 0)
            return pointTime;
        int hours = index / 2;
        if (hours >= 24)
            return pointTime;
        int minutes = 0;
        if (index % 2 != 0)
            minutes = 30;
        pointTime.x = hours;
        pointTime.y = minutes;
        return pointTime;
    }

    /**
     * Parses "H:MM" or "HH:MM" into (hours, minutes), trimming spaces around each part. Null,
     * empty, unparseable or out-of-range text gives (-1, -1): hours must be 0–23 and minutes 0–59.
     * Callers test for that. Example: "9:05" gives (9, 5), while "24:00" and "10:60" give (-1,
     * -1).
     */
    public static Point parseTime(String text) {
        Point pointTime = new Point(-1, -1);

        if (text == null || (text.length() == 0))
            return pointTime;

        StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(text);
        String hours = tokens.nextToken(":");
        String minutes = tokens.nextToken(":");

        int hoursNum = StringUtils.parseInt(hours.trim(), -1);
        int minutesNum = StringUtils.parseInt(minutes.trim(), -1);
        // Both limits are checked before either field of pointTime is set, so a bad minute after a
        // good hour still returns (-1, -1) rather than a half-filled point.
        if ((hoursNum < 0) || (hoursNum >= 24))
            return pointTime;
        if ((minutesNum < 0) || (minutesNum >= 60))
            return pointTime;

        pointTime.x = hoursNum;
        pointTime.y = minutesNum;

        return pointTime;
    }

    /**
     * Reads an EditText as an int. It returns def when the view is null or when Integer.valueOf
     * throws, as it does for empty text, letters or a value too large for int. Example: "12" gives
     * 12, while "", "1a" and "99999999999" give def. The OK handler passes -1, so bad text fails
     * its positive-number checks.
     */
    public static int readIntOrDefault(EditText et, int def) {
        if (et == null)
            return def;
        int result = def;

        try {
            result = Integer.valueOf(et.getText().toString());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Builds the one-time reminder moment in epoch seconds from the chosen day's local midnight
     * plus the HH:MM in the time field. The day is the last calendar tap if there was one,
     * otherwise the calendar's current selection. Example: a day whose midnight is 1,000,000 s and
     * a field of "09:30" give 1,000,000 + 34,200 = 1,034,200. Null views give 0, which the OK
     * handler rejects as being in the past.
     */
    public static int computeReminderTime(CalendarView cv, EditText et) {
        if ((cv == null) || (et == null))
            return 0;

        long midnight = calendarSelectedMillis;
        if (midnight == 0)
            midnight = cv.getSelectedMillis();

        // Truncating to local midnight makes the result independent of any time of day in either
        // source, so only the text field decides the hour and minute.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        midnight = c.getTimeInMillis();
        // Milliseconds become seconds here, before the time of day (already in seconds) is added.
        midnight = midnight / 1000L;

        String editTextValue = et.getText().toString();
        int hm = timeStringToSeconds(editTextValue);

        midnight = midnight + hm;

        // The long is narrowed to int, the epoch-seconds form the callback carries.
        return (int) midnight;
    }

    /**
     * Maps a time to its row in the half-hour list, which the picker uses to scroll to the current
     * value. The hour selects rows 2h and 2h+1, and minutes above 30 select the second row.
     * Example: 14:45 gives 29 (the "14:30" row) and 14:10 gives 28 (the "14:00" row). Out-of-range
     * input gives -1, which matches no row, so the picker is left scrolled to the top.
     */
    public static int timeToHalfHourIndex(int hours, int minutes) {
        int value = -1;
        if ((hours < 0) || (hours >= 24) || (minutes < 0) || (minutes >= 60))
            return value;

        value = hours * 2;

        if (minutes > 30)
            value++;

        return value;
    }

    /**
     * Like timeToHalfHourIndex, but any minute past the hour moves to the next row. Example: 14:00
     * gives 28 and 14:01 gives 29. Invalid input gives -1.
     */
    public static int timeToIndexRoundUp(int hours, int minutes) {
        int value = -1;
        if ((hours < 0) || (hours >= 24) || (minutes < 0) || (minutes >= 60))
            return value;

        value = hours * 2;

        if (minutes > 0)
            value++;

        return value;
    }

    /**
     * Default hour for reminders that land on a whole day. It reads key reminder_start_hour from
     * App_Settings_Prefs_File with 8 as the fallback, and a stored value below 0 or above 24 is
     * replaced by 9. The quick-offset spinner, the periodic time field and the config restore all
     * use it.
     */
    public static int getDefaultStartHour() {
        int startHour = PrefsCache.getInt("App_Settings_Prefs_File", "reminder_start_hour", 8, true);
        if ((startHour < 0) || (startHour > 24))
            startHour = 9;
        return startHour;
    }

    /**
     * Default minute for the same purposes, read from key reminder_start_minute with fallback 0. A
     * stored value outside 0–59 becomes 0.
     */
    public static int getDefaultStartMinute() {
        int startMinute = PrefsCache.getInt("App_Settings_Prefs_File", "reminder_start_minute", 0, true);
        if ((startMinute < 0) || (startMinute > 59))
            startMinute = 0;
        return startMinute;
    }

    /**
     * Converts "HH:MM" text to seconds after midnight. A part that does not parse counts as 0,
     * null or empty text gives 0, and no range check is made here. Example: "09:30" gives (9·60 +
     * 30)·60 = 34,200, and "7:" gives 7·3600 = 25,200.
     */
    public static int timeStringToSeconds(String time) {
        if ((time == null) || (time.length() <= 0))
            return 0;

        StringUtils.Tokenizer tTime = new StringUtils.Tokenizer(time);

        String hourString = tTime.nextToken(":");
        String minuteString = tTime.nextToken(":");
        int hours = StringUtils.parseInt(hourString.trim(), 0);
        int minutes = StringUtils.parseInt(minuteString.trim(), 0);
        // The variable first becomes total minutes here and then, on the next step, total seconds.
        hours = hours * 60 + minutes;

        hours = hours * 60; //convert minutes to seconds

        return hours;
    }

    /**
     * Loads a stored one-time reminder into the calendar and the time field. It clears
     * calendarSelectedMillis so that computeReminderTime reads the calendar's date, set here,
     * until the user taps another day. A value of zero or less means no stored reminder and shows
     * now plus five minutes instead. Example: seconds = 0 at 14:12 shows today and "14:17".
     */
    public static void setTimeFromSeconds(CalendarView cv, EditText et, int seconds) {
        if ((cv == null) || (et == null))
            return;

        calendarSelectedMillis = 0;
        Calendar c = Calendar.getInstance();
        long millis = seconds * 1000L;
        // The product is formed in long arithmetic because of the 1000L literal, so large
        // epoch-second values do not overflow before the check.
        if (millis <= 0)
            millis = System.currentTimeMillis() + 5 * 60 * 1000;
        c.setTimeInMillis(millis);
        String s = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        cv.setDate(c.getTimeInMillis());

        et.setText(s);
    }

    /**
     * Shortcut for the common case: quick-offset choices shown, default caption, header icon
     * shown, and the caller deciding whether the one-time/periodic tabs appear.
     */
    public static void showSimpleReminderDialog(BaseActivity activity, final int seconds, final String config, boolean showTabs, final ReminderCallback callback) {
        showReminderDialog(activity, seconds, config, callback, true, null, true, showTabs);
    }

    /**
     * Builds and shows the reminder dialog. seconds is a stored one-time moment in epoch seconds
     * (zero or less for none), and config is a stored periodic rule; together they decide the
     * starting tab and whether delete shows. A non-empty headerTitle replaces the default caption.
     * With showTabs false the tabs are hidden, the periodic defaults and restore are skipped, and
     * OK takes the one-time path. Nothing is built when exact alarms are not allowed.
     */
    public static void showReminderDialog(BaseActivity activity, final int seconds, final String config, final ReminderCallback callback, final boolean showDefaultValues, String headerTitle, boolean showHeaderIcon, boolean showTabs) {
        // Without exact-alarm permission no dialog is shown at all. The user is sent to the system
        // screen for this package, where the permission can be granted, and must open the dialog
        // again afterwards.
        if (!canScheduleReminderAlarms(activity)) {

            Intent intent;
            if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                intent = new Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())
                );
            } else if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.S)) {
                intent = new Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())
                );
            } else {
                return;
            }
            BaseActivity.startActivitySafely(activity, intent, "showDialogForReminderDateTimePick");
            return;
        }

        // Any popup and dialog from an earlier call are torn down before the static fields are
        // reset, so the fields below refer only to the dialog this call builds.
        BaseActivity.dismissPopupIfShowing(timePopup);
        timePopup = null;
        BaseActivity.dismissIfShowing(reminderDialog);
        reminderDialog = null;

        // Clears the periodic date range. The tab setup further down fills periodicStartMillis
        // with today when tabs are shown; otherwise both stay 0, meaning unset.
        periodicStartMillis = 0;
        periodicEndMillis = 0;
        timePopup = null;

        // Re-arms the ignore flags, because the previous dialog's spinners cleared them when they
        // swallowed their own first events.
        ignoreWeekdayNameSelection = true;
        ignoreWeekdayIndexSelection = true;
        ignoreMonthSelection = true;
        ignoreWeekdayNumberSelection = true;
        ignoreYearlyWeekdayNameSelection = true;
        ignoreYearlyMonthSelection = true;

        LayoutInflater inflater = BaseActivity.getInflater(activity);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.mark_set_reminder_dialog_layout, null);

        // From here on reminderDialog holds this dialog. Every button path sets the field back to
        // null, and the dismiss listener does so only while the field still points at this dialog.
        reminderDialog = DialogFactory.createDialog(activity, root);

        // Removes the system title bar so the layout's own caption row is the only header.
        reminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout topPart = (LinearLayout) root.findViewById(R.id.markSetReminderDialogTopPart);
        NinePatchDrawable npdTop = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top);
        WebCompat.setBackgroundCompat(topPart, npdTop);

        // The caption, middle and bottom parts get separate nine-patch backgrounds. Their padding
        // is converted from dp to pixels: 15 dp under the caption and 10 dp at each side of the
        // middle.
        int captionLayoutBottomPaddingPx = TextStyleUtils.dpToPx(15.0f, activity);

        LinearLayout captionLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogCaptionLayout);
        NinePatchDrawable npdTopContent = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content);
        WebCompat.setBackgroundCompat(captionLayout, npdTopContent);
        captionLayout.setPadding(0, 0, 0, captionLayoutBottomPaddingPx);

        int middlePartSidePadding = TextStyleUtils.dpToPx(10.0f, activity);

        LinearLayout middlePart = (LinearLayout) root.findViewById(R.id.markSetReminderDialogMiddlePart);
        NinePatchDrawable npdMiddle = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        WebCompat.setBackgroundCompat(middlePart, npdMiddle);
        middlePart.setPadding(middlePartSidePadding, 0, middlePartSidePadding, 0);

        LinearLayout bottomPart = (LinearLayout) root.findViewById(R.id.markSetReminderDialogBottomPart);
        NinePatchDrawable npdBottom = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom);
        WebCompat.setBackgroundCompat(bottomPart, npdBottom);

        TextView captionText = (TextView) root.findViewById(R.id.markSetReminderDialogCaptionText);
        TextStyleUtils.applyTypefaceAndSize(captionText, activity);
        // A null or empty title falls back to the default caption text.
        if (StringUtils.isEmpty(headerTitle))
            headerTitle = "Напомнить";
        captionText.setText(headerTitle);
        ImageView captionImageView = (ImageView) root.findViewById(R.id.markSetReminderDialogCaptionImageView);
        // The caller controls the header icon and, on the next step, whether the tab strip shows
        // at all.
        captionImageView.setVisibility(showHeaderIcon ? View.VISIBLE : View.GONE);
        LinearLayout tabsLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogTabsLayout);
        tabsLayout.setVisibility(showTabs ? View.VISIBLE : View.GONE);

        TextView captionTextOneTime = (TextView) root.findViewById(R.id.markSetReminderDialogOneTimeCaptionText);
        // The tags tell the shared tab listener which tab was tapped: false for one-time and true
        // for periodic. Both the captions and their enclosing layouts carry a tag and the
        // listener, so a tap on either one switches tabs.
        captionTextOneTime.setTag(false);
        TextStyleUtils.applyTypeface(captionTextOneTime, activity);
        TextStyleUtils.setMediumTextSize(captionTextOneTime);
        captionTextOneTime.setTextColor(Color.BLACK);
        TextView captionTextPeriodic = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicCaptionText);
        captionTextPeriodic.setTag(true);
        TextStyleUtils.applyTypeface(captionTextPeriodic, activity);
        TextStyleUtils.setMediumTextSize(captionTextPeriodic);
        captionTextPeriodic.setTextColor(Color.BLACK);

        final LinearLayout tabLayoutOneTime = (LinearLayout) root.findViewById(R.id.markSetReminderDialogTabOneTimeLayout);
        tabLayoutOneTime.setTag(false);
        final LinearLayout tabLayoutPeriodic = (LinearLayout) root.findViewById(R.id.markSetReminderDialogTabPeriodicLayout);
        tabLayoutPeriodic.setTag(true);

        // The one-time page shows first. Near the end of this method the dialog switches to the
        // periodic page when only a saved rule exists.
        final LinearLayout oneTimeLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogOneTimeLayout);
        final LinearLayout periodicLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicLayout);
        oneTimeLayout.setVisibility(View.VISIBLE);
        periodicLayout.setVisibility(View.GONE);

        // Switches tabs by the tapped view's Boolean tag. It swaps the chosen and inactive
        // backgrounds of the two tab layouts and shows the matching page. The OK handler later
        // reads which page is visible to choose between one-time and periodic, so page visibility
        // is the only record of the chosen tab.
        android.view.View.OnClickListener tabListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == null)
                    return;
                Object tag = view.getTag();
                if (tag == null)
                    return;

                // tag.equals(true) compares against a boxed Boolean.TRUE, so only a true tag
                // selects the periodic tab and any other non-null tag selects one-time.
                boolean isPeriodic = tag.equals(true);
                tabLayoutOneTime.setBackgroundResource(isPeriodic ? R.drawable.reminder_tab_inactive_bg : R.drawable.reminder_tab_chosen_bg);
                tabLayoutPeriodic.setBackgroundResource(isPeriodic ? R.drawable.reminder_tab_chosen_bg : R.drawable.reminder_tab_inactive_bg);

                oneTimeLayout.setVisibility(isPeriodic ? View.GONE : View.VISIBLE);
                periodicLayout.setVisibility(isPeriodic ? View.VISIBLE : View.GONE);
            }

        };

        // All four tab views share one listener, so the caption text and the area around it behave
        // the same.
        captionTextOneTime.setOnClickListener(tabListener);
        captionTextPeriodic.setOnClickListener(tabListener);
        tabLayoutOneTime.setOnClickListener(tabListener);
        tabLayoutPeriodic.setOnClickListener(tabListener);

        final TextView timeEditCaption = (TextView) root.findViewById(R.id.markSetReminderDialogTimeEditCaption);
        TextStyleUtils.applyTypeface(timeEditCaption, activity);
        TextStyleUtils.setMediumTextSize(timeEditCaption);
        timeEditCaption.setTextColor(Color.BLACK);

        // The clock icon and its layout open the half-hour picker for the one-time field, and the
        // periodic pair does the same for the periodic field. Their String tags, set further down,
        // tell the listener which field to fill.
        final LinearLayout timePopupLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogTimePopupLayout);
        final ImageView timePopupImg = (ImageView) root.findViewById(R.id.markSetReminderDialogTimePopupImg);

        final LinearLayout periodicTimePopupLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicTimePopupLayout);
        final ImageView periodicTimePopupImg = (ImageView) root.findViewById(R.id.markSetReminderDialogPeriodicTimePopupImg);

        // Both time fields use a numeric keyboard. The text watcher added near the end keeps the
        // one-time field within a partial H:MM pattern.
        final EditText timeEdit = (EditText) root.findViewById(R.id.markSetReminderDialogTimeEdit);
        timeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText periodicTimeEdit = (EditText) root.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit);
        periodicTimeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Measured before layout so its natural width can size the monthly and yearly number
        // boxes, which get 5/4 of it.
        periodicTimeEdit.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int periodicTimeEditWidth = periodicTimeEdit.getMeasuredWidth();

        // The 48 picker rows "00:00", "00:30" through "23:30". Row i shows the same time that
        // indexToTime(i) returns.
        ArrayList<String> halfHourLabels = new ArrayList<>();
        for (int hours = 0; hours < 24; hours++)
        {
            String text1 = String.format("%02d:%02d", hours, 0);
            halfHourLabels.add(text1);
            String text2 = String.format("%02d:%02d", hours, 30);
            halfHourLabels.add(text2);
        }

        // Opens the half-hour picker under the time field whose icon was tapped. It builds a
        // ScrollView of 48 rows and sizes it to show five rows. It then scrolls so the row for the
        // field's current time, or the clock time if the field is invalid, sits at the top. A tap
        // on a row writes its text into the field and closes the popup.
        android.view.View.OnClickListener hhListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == null)
                    return;

                Object tagObj = view.getTag();
                if ((tagObj == null) || !(tagObj instanceof String))
                    return;
                String tag = (String)tagObj;
                // The tag is "onetime" or "periodic", and any tag containing "periodic" targets
                // the periodic field.
                boolean isPeriodic = tag.toLowerCase().contains("periodic");

                // Only one picker may exist, so any earlier popup is closed before building the
                // new one.
                BaseActivity.dismissPopupIfShowing(timePopup);
                timePopup = null;

                // Vertical padding for each row, 2.5 dp converted to pixels. Each row's right
                // padding is three times this value.
                int sysTextHeight = TextStyleUtils.dpToPx(2.5f, activity);

                ScrollView scrollView = new ScrollView(activity);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                scrollView.setBackgroundResource(android.R.drawable.editbox_background_normal);
                Drawable d = scrollView.getBackground();
                // fullHeight becomes the popup height: the background's top and bottom padding
                // plus the heights of the first five rows. Example: 8 px of padding on each side
                // and 40 px rows give 16 + 5·40 = 216 px, so five rows show and the rest scroll.
                int fullHeight = 0;
                if (d != null) {
                    Rect padding = new Rect();
                    boolean hasPadding = d.getPadding(padding);
                    if (hasPadding) {
                        fullHeight += (padding.top + padding.bottom);
                    }
                }
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                final LinearLayout linear = new LinearLayout(activity);
                linear.setOrientation(LinearLayout.VERTICAL);
                linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Reading the field sits in try/catch, so a failure leaves currentHalfHour null.
                // parseTime turns null into (-1, -1), which leads to the clock-time fallback
                // below.
                String currentHalfHour = null;
                Editable instancer = null;
                try {
                    instancer = (isPeriodic ? periodicTimeEdit.getText() : timeEdit.getText());
                    if (instancer != null)
                        currentHalfHour = instancer.toString();
                }
                catch (Exception ex) {}

                // An invalid or empty field scrolls the picker to the current clock time instead.
                // Example: at 14:45 it scrolls to the "14:30" row.
                Point pointTime = ReminderDialogs.parseTime(currentHalfHour);
                if ((pointTime.x < 0) || (pointTime.y < 0)) {
                    Calendar c = Calendar.getInstance();
                    pointTime.x = c.get(Calendar.HOUR_OF_DAY);
                    pointTime.y = c.get(Calendar.MINUTE);
                }

                // The row to scroll to. Example: a field of "14:45" gives 29, the "14:30" row.
                int index = ReminderDialogs.timeToHalfHourIndex(pointTime.x, pointTime.y);

                // Row listener for the one-time field. The tapped view's tag is its "HH:MM" text,
                // which replaces the field's text before the popup closes.
                android.view.View.OnClickListener hhListener2 = new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (view == null)
                            return;
                        String text = (String)view.getTag();
                        if (text == null)
                            return;
                        if (timeEdit != null) {
                            timeEdit.setText(text);
                            BaseActivity.dismissPopupIfShowing(timePopup);
                            timePopup = null;
                        }
                    }

                };

                // Row listener for the periodic field, working the same way as the one above.
                android.view.View.OnClickListener hhListener3 = new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (view == null)
                            return;
                        String text = (String)view.getTag();
                        if (text == null)
                            return;
                        if (periodicTimeEdit != null) {
                            periodicTimeEdit.setText(text);
                            BaseActivity.dismissPopupIfShowing(timePopup);
                            timePopup = null;
                        }
                    }

                };

                // scrolledTop is the running top offset as rows are added, and scrolledValue keeps
                // the offset of the row whose position equals index. Example: with 40 px rows and
                // index 29, scrolledValue ends up 29·40 = 1160 px. When index is -1 no row matches
                // and it stays 0.
                int scrolledValue = 0;
                int padding = sysTextHeight;
                int scrolledTop = 0;
                // Each row is measured on its own as it is built, so the height sums and scroll
                // offsets come from the real text size rather than a fixed guess.
                for (int i = 0; i < halfHourLabels.size(); i++) {
                    int rightPadding = padding * 3;
                    LinearLayout line = new LinearLayout(activity);
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    line.setPadding(0, padding, rightPadding, padding);

                    TextView tv = new TextView(activity);
                    TextStyleUtils.applyTypefaceAndSize(tv, activity);
                    tv.setTextColor(Color.parseColor("#000000"));
                    String label = halfHourLabels.get(i);
                    tv.setText(label);
                    line.addView(tv);
                    line.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int lineHeight = line.getMeasuredHeight();
                    // Only the first five rows count toward the popup height.
                    if (i < 5)
                        fullHeight += ((lineHeight));
                    line.setTag(halfHourLabels.get(i));
                    tv.setTag(halfHourLabels.get(i));
                    // Both the row and its label carry the tag and the listener, so a tap anywhere
                    // on the row selects it.
                    line.setOnClickListener(isPeriodic ? hhListener3 : hhListener2);
                    tv.setOnClickListener(isPeriodic ? hhListener3 : hhListener2);
                    linear.addView(line);
                    // The offset is recorded before this row's height is added, so it is the row's
                    // top edge.
                    if (i == index)
                        scrolledValue = scrolledTop;
                    scrolledTop += (lineHeight);
                }

                scrollView.addView(linear);

                // The picker is a PopupWindow over the dialog. It is kept in timePopup so the row
                // listeners and later calls can dismiss it.
                timePopup = new PopupWindow(activity);
                timePopup.setContentView(scrollView);
                Drawable backDrawable = DrawableUtils.getDrawable(activity, R.color.colorTransparent);
                timePopup.setBackgroundDrawable(backDrawable);
                timePopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                // The height comes from fullHeight computed above, and the width wraps the row
                // content.
                timePopup.setHeight((int) (fullHeight));
                timePopup.setTouchable(true);
                // Outside touches are enabled and a background drawable is set, so a tap elsewhere
                // closes the popup.
                timePopup.setOutsideTouchable(true);

                // The popup is anchored directly under the field it fills, with no offset.
                timePopup.showAsDropDown(isPeriodic ? periodicTimeEdit : timeEdit, 0, 0);

                // A final copy lets the Runnable below read the offset.
                final int scrolledValueFinal = scrolledValue;
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        if (scrollView != null) {
                            scrollView.scrollTo(0, scrolledValueFinal);
                        }
                    }

                };
                // The scroll is posted so it runs after the popup's content has been attached and
                // measured. Scrolling at once could run before the ScrollView has any height to
                // scroll.
                scrollView.post(r);
            }

        };

        // The picker is wired to both icons and both layouts. The String tags are what hhListener
        // reads to pick the target field.
        timePopupLayout.setOnClickListener(hhListener);
        timePopupLayout.setTag("onetime");
        timePopupImg.setOnClickListener(hhListener);
        timePopupImg.setTag("onetime");

        periodicTimePopupLayout.setOnClickListener(hhListener);
        periodicTimePopupLayout.setTag("periodic");
        periodicTimePopupImg.setOnClickListener(hhListener);
        periodicTimePopupImg.setTag("periodic");

        // Quick-offset spinner items: a header at position 0, followed by the eleven
        // relativeTimeLabels. Position p of 1 or more therefore uses relativeTimeOffsets[p - 1].
        ArrayList<String> remindLabels = new ArrayList<>();
        remindLabels.add("Напомнить через...");
        remindLabels.addAll(relativeTimeLabelList);

        ReminderValuesAdapter remindAdapter = new ReminderValuesAdapter(activity, remindLabels);

        // The order here fixes the repeat-kind positions 0–3 that the block switching, the OK
        // handler and the config restore all rely on.
        ArrayList<String> remindIntervalOptions = new ArrayList<>();
        remindIntervalOptions.add("напоминать ежедневно");
        remindIntervalOptions.add("напоминать еженедельно");
        remindIntervalOptions.add("напоминать ежемесячно");
        remindIntervalOptions.add("напоминать ежегодно");
        ReminderValuesAdapter remindIntervalAdapter = new ReminderValuesAdapter(activity, remindIntervalOptions);

        final LinearLayout dailyLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicDailyLayout);
        final LinearLayout weeklyLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyLayout);
        final LinearLayout monthlyLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyLayout);
        final LinearLayout yearlyLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyLayout);

        // Picking a repeat kind shows only that kind's settings block. The OK handler later reads
        // the selected position to know which block's controls to validate.
        final Spinner periodicSpinner = (Spinner) root.findViewById(R.id.markSetReminderDialogPeriodicSpinner);
        periodicSpinner.setAdapter(remindIntervalAdapter);
        periodicSpinner.setSelection(0);
        periodicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                boolean valid = false;
                if (arg2 >= 0)
                    valid = true;

                if (!valid)
                    return;

                // Exactly one flag is true for positions 0–3, so exactly one block is visible; any
                // other position would hide all four.
                boolean daily = (arg2 == 0);
                boolean weekly = (arg2 == 1);
                boolean monthly = (arg2 == 2);
                boolean yearly = (arg2 == 3);

                if (dailyLayout != null) {
                    dailyLayout.setVisibility(daily ? View.VISIBLE : View.GONE);
                }
                if (weeklyLayout != null) {
                    weeklyLayout.setVisibility(weekly ? View.VISIBLE : View.GONE);
                }
                if (monthlyLayout != null) {
                    monthlyLayout.setVisibility(monthly ? View.VISIBLE : View.GONE);
                }
                if (yearlyLayout != null) {
                    yearlyLayout.setVisibility(yearly ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        // Starts on the daily block to match position 0, without waiting for the spinner's first
        // selection event.
        dailyLayout.setVisibility(View.VISIBLE);
        weeklyLayout.setVisibility(View.GONE);
        monthlyLayout.setVisibility(View.GONE);
        yearlyLayout.setVisibility(View.GONE);

        TextView periodicTimeEditCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicTimeEditCaption);
        TextStyleUtils.applyTypeface(periodicTimeEditCaption, activity);
        TextStyleUtils.setMediumTextSize(periodicTimeEditCaption);
        periodicTimeEditCaption.setTextColor(Color.BLACK);

        TextView periodicDatesCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicDatesCaption);
        TextStyleUtils.applyTypeface(periodicDatesCaption, activity);
        TextStyleUtils.setMediumTextSize(periodicDatesCaption);
        periodicDatesCaption.setTextColor(Color.BLACK);
        TextView periodicDatesStartCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicDatesStartCaption);
        TextStyleUtils.applyTypeface(periodicDatesStartCaption, activity);
        TextStyleUtils.setMediumTextSize(periodicDatesStartCaption);
        periodicDatesStartCaption.setTextColor(Color.BLACK);
        CheckBox periodicDatesEndCB = (CheckBox) root.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
        TextStyleUtils.applyTypeface(periodicDatesEndCB, activity);
        TextStyleUtils.setMediumTextSize(periodicDatesEndCB);
        periodicDatesEndCB.setTextColor(Color.BLACK);

        LinearLayout periodicTimeEditLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicTimeEditLayout);
        periodicTimeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        TextStyleUtils.applyTypeface(periodicTimeEdit, activity);
        TextStyleUtils.setMediumTextSize(periodicTimeEdit);
        periodicTimeEdit.setTextColor(Color.BLACK);
        CheckBox periodicDatesEnd = (CheckBox) root.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
        TextStyleUtils.applyTypeface(periodicDatesEnd, activity);
        TextStyleUtils.setMediumTextSize(periodicDatesEnd);
        periodicDatesEnd.setTextColor(Color.BLACK);

        LinearLayout dateStartLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValueLayout);
        dateStartLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        LinearLayout dateEndLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValueLayout);
        dateEndLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        TextView dateStartValue = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue);
        TextStyleUtils.applyTypeface(dateStartValue, activity);
        TextStyleUtils.setMediumTextSize(dateStartValue);
        dateStartValue.setTextColor(Color.BLACK);
        TextView dateEndValue = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue);
        TextStyleUtils.applyTypeface(dateEndValue, activity);
        TextStyleUtils.setMediumTextSize(dateEndValue);
        // Text colours for the end-date value. The first matching state row wins, so an enabled
        // view is black and a disabled one is 0xFFC4C4C4 silver. The end checkbox toggles enabled,
        // which greys the date out while no end is set.
        int colorAlmostSilver = 0xFFC4C4C4;
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed}
        };
        int[] colors = new int[]{
                Color.BLACK,
                colorAlmostSilver,
                Color.BLACK,
                Color.BLACK
        };
        ColorStateList csl = new ColorStateList(states, colors);
        dateEndValue.setTextColor(csl);

        // Opens a DatePickerDialog for the start or the end date, depending on whether the tapped
        // view's tag contains "datestart" or "dateend". The picker opens on the stored date, or on
        // today when that date is still 0.
        android.view.View.OnClickListener dateListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == null)
                    return;

                Object tagObj = view.getTag();
                if ((tagObj == null) || !(tagObj instanceof String))
                    return;
                String tag = (String)tagObj;
                // The tag is lower-cased before the test, so tag case does not matter.
                final boolean isBegin = tag.toLowerCase().contains("datestart");
                final TextView tv = isBegin ? dateStartValue : dateEndValue;

                Calendar c = Calendar.getInstance();

                // 0 means no date has been chosen yet, so the picker opens on today.
                long dateMillis = isBegin ? periodicStartMillis : periodicEndMillis;
                if (dateMillis == 0)
                    dateMillis = (System.currentTimeMillis());

                c.setTimeInMillis(dateMillis);

                // Calendar.MONTH is 0-based, the same base DatePickerDialog uses, so the month
                // passes straight through in both directions.
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker arg0, int year, int month, int day) {
                        // The chosen day is stored in periodicStartMillis or periodicEndMillis
                        // as local midnight, and shown as "EEE dd.MM.yyyy".
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        long dateMillis = c.getTimeInMillis();
                        if (isBegin)
                            periodicStartMillis = dateMillis;
                        else
                            periodicEndMillis = dateMillis;
                        if (tv != null) {
                            SimpleDateFormat format = new SimpleDateFormat("EEE dd.MM.yyyy");
                            String text = format.format(dateMillis);
                            tv.setText(text);
                        }
                    }

                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }

        };

        // The icon, the value text and its surrounding layout each open the picker. Each carries a
        // tag so the listener knows which date it edits.
        ImageView dateStartImg = (ImageView) root.findViewById(R.id.markSetReminderDialogPeriodicDatesStartImg);
        dateStartImg.setTag("datestart");
        dateStartImg.setOnClickListener(dateListener);
        dateStartValue.setTag("datestart");
        dateStartValue.setOnClickListener(dateListener);
        dateStartLayout.setTag("datestart");
        dateStartLayout.setOnClickListener(dateListener);
        ImageView dateEndImg = (ImageView) root.findViewById(R.id.markSetReminderDialogPeriodicDatesEndImg);
        dateEndImg.setTag("dateend");
        dateEndImg.setOnClickListener(dateListener);
        dateEndValue.setTag("dateend");
        dateEndValue.setOnClickListener(dateListener);
        dateEndLayout.setTag("dateend");
        dateEndLayout.setOnClickListener(dateListener);

        // Final copies so the checkbox listener below can reach the end views.
        final ImageView dateEndImgFinal = dateEndImg;
        final TextView dateEndValueFinal = dateEndValue;
        // No end date by default: the box is unticked, and the end value and icon start disabled
        // in the silver colour.
        periodicDatesEndCB.setChecked(false);
        dateEndImgFinal.setEnabled(false);
        dateEndValueFinal.setEnabled(false);
        // Ticking enables the end value and icon, and unticking disables them again. The OK
        // handler separately ignores periodicEndMillis while the box is unticked.
        periodicDatesEndCB.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dateEndValueFinal.setEnabled(periodicDatesEndCB.isChecked());
                dateEndImgFinal.setEnabled(periodicDatesEndCB.isChecked());
            }

        });

        // Local midnight of today. It serves as the default periodic start and as the source of
        // the weekday and month defaults below.
        final Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        final long todayMillis = today.getTimeInMillis();

        // Radio for the every-N-days option of the daily block; it is the default choice.
        final RadioButton dailyEveryNumberRBtn = (RadioButton) root.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberDayRBtn);
        TextStyleUtils.applyTypeface(dailyEveryNumberRBtn, activity);
        TextStyleUtils.setMediumTextSize(dailyEveryNumberRBtn);
        dailyEveryNumberRBtn.setTextColor(Color.BLACK);

        final EditText dailyEveryNumberEdit = (EditText) root.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEdit);
        TextStyleUtils.applyTypeface(dailyEveryNumberEdit, activity);
        TextStyleUtils.setMediumTextSize(dailyEveryNumberEdit);
        dailyEveryNumberEdit.setTextColor(Color.BLACK);
        dailyEveryNumberEdit.setSingleLine(true);
        dailyEveryNumberEdit.setText("1");
        // Tapping or focusing the number field selects its radio button, so typing into it also
        // picks that option.
        dailyEveryNumberEdit.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dailyEveryNumberRBtn.performClick();
            }

        });
        // The view check guards against the listener being attached to another view; only focus
        // gained on this field selects the radio.
        dailyEveryNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if ((view == null) || !view.equals(dailyEveryNumberEdit))
                    return;

                if (hasFocus)
                    dailyEveryNumberRBtn.performClick();
            }

        });

        final LinearLayout dailyEveryNumberEditLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout);
        dailyEveryNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        final TextView dailyEveryNumberCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberCaption);
        TextStyleUtils.applyTypeface(dailyEveryNumberCaption, activity);
        TextStyleUtils.setMediumTextSize(dailyEveryNumberCaption);
        dailyEveryNumberCaption.setTextColor(Color.BLACK);
        // The widths are measured before layout. The number box is given the working-day radio's
        // width minus the number radio and its caption. Example: 300 px minus (120 + 60) px leaves
        // a 120 px box.
        dailyEveryNumberRBtn.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int drbWidth = dailyEveryNumberRBtn.getMeasuredWidth();
        dailyEveryNumberCaption.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        drbWidth += dailyEveryNumberCaption.getMeasuredWidth();
        final RadioButton dailyEveryWorkingDayRBtn = (RadioButton) root.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn);
        TextStyleUtils.applyTypeface(dailyEveryWorkingDayRBtn, activity);
        TextStyleUtils.setMediumTextSize(dailyEveryWorkingDayRBtn);
        dailyEveryWorkingDayRBtn.setTextColor(Color.BLACK);
        dailyEveryWorkingDayRBtn.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int drbWidthFinal = dailyEveryWorkingDayRBtn.getMeasuredWidth() - drbWidth;
        LinearLayout.LayoutParams lpdEwDEN = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpdEwDEN.width = drbWidthFinal;
        dailyEveryNumberEditLayout.setLayoutParams(lpdEwDEN);

        // Every-N-days is the default daily option.
        dailyEveryNumberRBtn.setChecked(true);
        dailyEveryWorkingDayRBtn.setChecked(false);

        // Keeps the two daily radio buttons exclusive by hand: the pressed one is checked and the
        // other unchecked.
        android.view.View.OnClickListener dewnrListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == null)
                    return;
                boolean pressedWorkingDay = view.equals(dailyEveryWorkingDayRBtn);
                RadioButton rbToChoose = pressedWorkingDay ? dailyEveryWorkingDayRBtn : dailyEveryNumberRBtn;
                RadioButton rbToUnchoose = pressedWorkingDay ? dailyEveryNumberRBtn : dailyEveryWorkingDayRBtn;

                rbToChoose.setChecked(true);
                rbToUnchoose.setChecked(false);
            }

        };

        dailyEveryNumberRBtn.setOnClickListener(dewnrListener);
        dailyEveryWorkingDayRBtn.setOnClickListener(dewnrListener);

        TextView weeklyEveryStartCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart);
        TextStyleUtils.applyTypeface(weeklyEveryStartCaption, activity);
        TextStyleUtils.setMediumTextSize(weeklyEveryStartCaption);
        weeklyEveryStartCaption.setTextColor(Color.BLACK);
        weeklyEveryStartCaption.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout weeklyEveryNumberLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout);
        weeklyEveryNumberLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

        final EditText weeklyEveryNumberEdit = (EditText) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit);
        TextStyleUtils.applyTypeface(weeklyEveryNumberEdit, activity);
        TextStyleUtils.setMediumTextSize(weeklyEveryNumberEdit);
        weeklyEveryNumberEdit.setTextColor(Color.BLACK);
        weeklyEveryNumberEdit.setText("1");

        TextView weeklyEveryEndCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd);
        TextStyleUtils.applyTypeface(weeklyEveryEndCaption, activity);
        TextStyleUtils.setMediumTextSize(weeklyEveryEndCaption);
        weeklyEveryEndCaption.setTextColor(Color.BLACK);
        weeklyEveryEndCaption.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        periodicSpinner.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Today's weekday ticks its own box in the weekly block, so a new weekly rule starts with
        // the current day selected.
        int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);

        boolean isDayOfWeekM = dayOfWeek == Calendar.MONDAY;
        boolean isDayOfWeekTU = dayOfWeek == Calendar.TUESDAY;
        boolean isDayOfWeekW = dayOfWeek == Calendar.WEDNESDAY;
        boolean isDayOfWeekTH = dayOfWeek == Calendar.THURSDAY;
        boolean isDayOfWeekF = dayOfWeek == Calendar.FRIDAY;
        boolean isDayOfWeekSA = dayOfWeek == Calendar.SATURDAY;
        boolean isDayOfWeekSU = dayOfWeek == Calendar.SUNDAY;

        final CheckBox weeklyMondayCb = (CheckBox) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB);
        TextStyleUtils.applyTypeface(weeklyMondayCb, activity);
        TextStyleUtils.setMediumTextSize(weeklyMondayCb);
        weeklyMondayCb.setTextColor(Color.BLACK);
        weeklyMondayCb.setChecked(isDayOfWeekM);
        final CheckBox weeklyTuesdayCb = (CheckBox) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB);
        TextStyleUtils.applyTypeface(weeklyTuesdayCb, activity);
        TextStyleUtils.setMediumTextSize(weeklyTuesdayCb);
        weeklyTuesdayCb.setTextColor(Color.BLACK);
        weeklyTuesdayCb.setChecked(isDayOfWeekTU);
        final CheckBox weeklyWednesdayCb = (CheckBox) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB);
        TextStyleUtils.applyTypeface(weeklyWednesdayCb, activity);
        TextStyleUtils.setMediumTextSize(weeklyWednesdayCb);
        weeklyWednesdayCb.setTextColor(Color.BLACK);
        weeklyWednesdayCb.setChecked(isDayOfWeekW);
        final CheckBox weeklyThursdayCb = (CheckBox) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyThursdayCB);
        TextStyleUtils.applyTypeface(weeklyThursdayCb, activity);
        TextStyleUtils.setMediumTextSize(weeklyThursdayCb);
        weeklyThursdayCb.setTextColor(Color.BLACK);
        weeklyThursdayCb.setChecked(isDayOfWeekTH);
        final CheckBox weeklyFridayCb = (CheckBox) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklyFridayCB);
        TextStyleUtils.applyTypeface(weeklyFridayCb, activity);
        TextStyleUtils.setMediumTextSize(weeklyFridayCb);
        weeklyFridayCb.setTextColor(Color.BLACK);
        weeklyFridayCb.setChecked(isDayOfWeekF);
        final CheckBox weeklySaturdayCb = (CheckBox) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklySaturdayCB);
        TextStyleUtils.applyTypeface(weeklySaturdayCb, activity);
        TextStyleUtils.setMediumTextSize(weeklySaturdayCb);
        weeklySaturdayCb.setTextColor(Color.BLACK);
        weeklySaturdayCb.setChecked(isDayOfWeekSA);
        final CheckBox weeklySundayCb = (CheckBox) root.findViewById(R.id.markSetReminderDialogPeriodicWeeklySundayCB);
        TextStyleUtils.applyTypeface(weeklySundayCb, activity);
        TextStyleUtils.setMediumTextSize(weeklySundayCb);
        weeklySundayCb.setTextColor(Color.BLACK);
        weeklySundayCb.setChecked(isDayOfWeekSU);

        final RadioButton monthlyEveryDayNumberDayRBtn = (RadioButton) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);
        TextStyleUtils.applyTypeface(monthlyEveryDayNumberDayRBtn, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryDayNumberDayRBtn);
        monthlyEveryDayNumberDayRBtn.setTextColor(Color.BLACK);
        final RadioButton monthlyEveryDayNumberEveryWeekdayRBtn = (RadioButton) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn);
        TextStyleUtils.applyTypeface(monthlyEveryDayNumberEveryWeekdayRBtn, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryDayNumberEveryWeekdayRBtn);
        monthlyEveryDayNumberEveryWeekdayRBtn.setTextColor(Color.BLACK);

        // Keeps the two monthly radios exclusive by hand. A tap on the day-number radio checks it,
        // and a tap on any other view passed here checks the weekday radio.
        android.view.View.OnClickListener mdnrListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == null)
                    return;
                boolean pressedEveryNumber = view.equals(monthlyEveryDayNumberDayRBtn);
                monthlyEveryDayNumberDayRBtn.setChecked(pressedEveryNumber);
                monthlyEveryDayNumberEveryWeekdayRBtn.setChecked(!pressedEveryNumber);
            }

        };

        monthlyEveryDayNumberDayRBtn.setOnClickListener(mdnrListener);
        monthlyEveryDayNumberEveryWeekdayRBtn.setOnClickListener(mdnrListener);

        TextView monthlyEveryStartCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption);
        TextStyleUtils.applyTypeface(monthlyEveryStartCaption, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryStartCaption);
        monthlyEveryStartCaption.setTextColor(Color.BLACK);
        TextView monthlyEveryMidCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption);
        TextStyleUtils.applyTypeface(monthlyEveryMidCaption, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryMidCaption);
        monthlyEveryMidCaption.setTextColor(Color.BLACK);
        TextView monthlyEveryEndCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption);
        TextStyleUtils.applyTypeface(monthlyEveryEndCaption, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryEndCaption);
        monthlyEveryEndCaption.setTextColor(Color.BLACK);

        // The monthly and yearly number boxes are 5/4 of the periodic time field's measured width.
        // Example: an 80 px field gives 100 px boxes.
        int lWidth = periodicTimeEditWidth * 5 / 4;
        LinearLayout monthlyEveryDayNumberEditLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout);
        monthlyEveryDayNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        monthlyEveryDayNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(lWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        final EditText monthlyEveryDayNumberEdit = (EditText) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit);
        TextStyleUtils.applyTypeface(monthlyEveryDayNumberEdit, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryDayNumberEdit);
        monthlyEveryDayNumberEdit.setTextColor(Color.BLACK);
        monthlyEveryDayNumberEdit.setText("1");
        // Both number fields on the monthly day-number row select the day-number radio when tapped
        // or focused.
        monthlyEveryDayNumberEdit.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                monthlyEveryDayNumberDayRBtn.performClick();
            }

        });
        monthlyEveryDayNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if ((view == null) || !view.equals(monthlyEveryDayNumberEdit))
                    return;

                if (hasFocus)
                    monthlyEveryDayNumberDayRBtn.performClick();
            }

        });

        LinearLayout monthlyEveryMonthNumberEditLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout);
        monthlyEveryMonthNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        monthlyEveryMonthNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(lWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        final EditText monthlyEveryMonthNumberEdit = (EditText) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit);
        TextStyleUtils.applyTypeface(monthlyEveryMonthNumberEdit, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryMonthNumberEdit);
        monthlyEveryMonthNumberEdit.setTextColor(Color.BLACK);
        monthlyEveryMonthNumberEdit.setText("1");
        monthlyEveryMonthNumberEdit.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                monthlyEveryDayNumberDayRBtn.performClick();
            }

        });
        monthlyEveryMonthNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if ((view == null) || !view.equals(monthlyEveryMonthNumberEdit))
                    return;

                if (hasFocus)
                    monthlyEveryDayNumberDayRBtn.performClick();
            }

        });

        TextView monthlyEveryWeekdayNumberStartCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption);
        TextStyleUtils.applyTypeface(monthlyEveryWeekdayNumberStartCaption, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryWeekdayNumberStartCaption);
        monthlyEveryWeekdayNumberStartCaption.setTextColor(Color.BLACK);
        TextView monthlyEveryWeekdayNumberEndCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption);
        TextStyleUtils.applyTypeface(monthlyEveryWeekdayNumberEndCaption, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryWeekdayNumberEndCaption);
        monthlyEveryWeekdayNumberEndCaption.setTextColor(Color.BLACK);
        LinearLayout monthlyEveryWeekdayMonthNumberEditLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout);
        monthlyEveryWeekdayMonthNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        monthlyEveryWeekdayMonthNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(lWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

        FlowLayout monthlyEveryWeekdayNumberFlowLayout = (FlowLayout) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout);
        int verticalOffset = TextStyleUtils.dpToPx(10.0f, activity);
        monthlyEveryWeekdayNumberFlowLayout.setVerticalOffset(verticalOffset);

        final EditText monthlyEveryWeekdayMonthNumberEdit = (EditText) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit);
        TextStyleUtils.applyTypeface(monthlyEveryWeekdayMonthNumberEdit, activity);
        TextStyleUtils.setMediumTextSize(monthlyEveryWeekdayMonthNumberEdit);
        monthlyEveryWeekdayMonthNumberEdit.setTextColor(Color.BLACK);
        monthlyEveryWeekdayMonthNumberEdit.setText("1");
        // The month-count field on the weekday row selects the weekday radio instead.
        monthlyEveryWeekdayMonthNumberEdit.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                monthlyEveryDayNumberEveryWeekdayRBtn.performClick();
            }

        });
        monthlyEveryWeekdayMonthNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if ((view == null) || !view.equals(monthlyEveryWeekdayMonthNumberEdit))
                    return;

                if (hasFocus)
                    monthlyEveryDayNumberEveryWeekdayRBtn.performClick();
            }

        });

        // The ordinal spinner built from monthDayLabels shares its adapter with the yearly ordinal
        // spinner further down.
        ArrayList<String> monthlyEveryDayNumberIntervalOptions = new ArrayList<>();

        for (int i = 0; i < monthDayLabels.length; i++)
        {
            monthlyEveryDayNumberIntervalOptions.add(monthDayLabels[i]);
        }

        ReminderValuesAdapter monthlyEveryDayNumberIntervalAdapter = new ReminderValuesAdapter(activity, monthlyEveryDayNumberIntervalOptions);
        final Spinner monthlyEveryDayNumberSpinner = (Spinner) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner);
        monthlyEveryDayNumberSpinner.setAdapter(monthlyEveryDayNumberIntervalAdapter);
        monthlyEveryDayNumberSpinner.setSelection(0);
        // After its first automatic event has been swallowed, any real pick on this spinner
        // selects the monthly weekday radio it belongs to.
        monthlyEveryDayNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (ignoreWeekdayIndexSelection) {
                    ignoreWeekdayIndexSelection = false;
                    return;
                }
                monthlyEveryDayNumberEveryWeekdayRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        ArrayList<String> monthlyEveryWeekdayNumberIntervalOptions = new ArrayList<>();

        for (int i = 0; i < weekdayNames.length; i++)
        {
            monthlyEveryWeekdayNumberIntervalOptions.add(weekdayNames[i]);
        }

        ReminderValuesAdapter monthlyEveryWeekdayNumberIntervalAdapter = new ReminderValuesAdapter(activity, monthlyEveryWeekdayNumberIntervalOptions);
        final Spinner monthlyEveryWeekdayNumberSpinner = (Spinner) root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner);
        monthlyEveryWeekdayNumberSpinner.setAdapter(monthlyEveryWeekdayNumberIntervalAdapter);
        monthlyEveryWeekdayNumberSpinner.setSelection(0);
        monthlyEveryWeekdayNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (ignoreWeekdayNameSelection) {
                    ignoreWeekdayNameSelection = false;
                    return;
                }
                monthlyEveryDayNumberEveryWeekdayRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        // The arrow images beside the two monthly spinners open them by forwarding the tap with
        // performClick.
        View monthlyEveryWeekdayMonthNameSpinnerImg = root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinnerImg);
        monthlyEveryWeekdayMonthNameSpinnerImg.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                monthlyEveryDayNumberSpinner.performClick();
            }

        });
        monthlyEveryWeekdayMonthNameSpinnerImg = root.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinnerImg);
        monthlyEveryWeekdayMonthNameSpinnerImg.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                monthlyEveryWeekdayNumberSpinner.performClick();
            }

        });

        // The day-number option is the monthly default.
        monthlyEveryDayNumberDayRBtn.setChecked(true);
        monthlyEveryDayNumberEveryWeekdayRBtn.setChecked(false);

        FlowLayout yearlyEveryMonthWeekdayFlowLayout = (FlowLayout) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayFlowLayout);
        verticalOffset = TextStyleUtils.dpToPx(10.0f, activity);
        yearlyEveryMonthWeekdayFlowLayout.setVerticalOffset(verticalOffset);

        final RadioButton yearlyEveryMonthDayNumberRBtn = (RadioButton) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn);
        TextStyleUtils.applyTypeface(yearlyEveryMonthDayNumberRBtn, activity);
        TextStyleUtils.setMediumTextSize(yearlyEveryMonthDayNumberRBtn);
        yearlyEveryMonthDayNumberRBtn.setTextColor(Color.BLACK);

        LinearLayout yearlyEveryMonthNumberEditLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout);
        yearlyEveryMonthNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        yearlyEveryMonthNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(lWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        final EditText yearlyEveryMonthNumberEdit = (EditText) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
        TextStyleUtils.applyTypeface(yearlyEveryMonthNumberEdit, activity);
        TextStyleUtils.setMediumTextSize(yearlyEveryMonthNumberEdit);
        yearlyEveryMonthNumberEdit.setTextColor(Color.BLACK);
        yearlyEveryMonthNumberEdit.setText("1");
        yearlyEveryMonthNumberEdit.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                yearlyEveryMonthDayNumberRBtn.performClick();
            }

        });
        yearlyEveryMonthNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if ((view == null) || !view.equals(yearlyEveryMonthNumberEdit))
                    return;

                if (hasFocus)
                    yearlyEveryMonthDayNumberRBtn.performClick();
            }

        });

        TextView yearlyEveryMonthDayNumberStartCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption);
        TextStyleUtils.applyTypeface(yearlyEveryMonthDayNumberStartCaption, activity);
        TextStyleUtils.setMediumTextSize(yearlyEveryMonthDayNumberStartCaption);
        yearlyEveryMonthDayNumberStartCaption.setTextColor(Color.BLACK);
        TextView yearlyEveryMonthDayNumberMiddleCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption);
        TextStyleUtils.applyTypeface(yearlyEveryMonthDayNumberMiddleCaption, activity);
        TextStyleUtils.setMediumTextSize(yearlyEveryMonthDayNumberMiddleCaption);
        yearlyEveryMonthDayNumberMiddleCaption.setTextColor(Color.BLACK);

        ArrayList<String> yearlyEveryMonthMonthNameOptions = new ArrayList<>();

        for (int i = 0; i < monthNames.length; i++)
        {
            yearlyEveryMonthMonthNameOptions.add(monthNames[i]);
        }

        // One month-name adapter serves both yearly month spinners.
        final ReminderValuesAdapter yearlyEveryMonthMonthNameAdapter = new ReminderValuesAdapter(activity, yearlyEveryMonthMonthNameOptions);
        final Spinner yearlyEveryMonthMonthNameSpinner = (Spinner) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner);
        yearlyEveryMonthMonthNameSpinner.setAdapter(yearlyEveryMonthMonthNameAdapter);
        yearlyEveryMonthMonthNameSpinner.setSelection(0);
        // A real month pick, after the swallowed first event, selects the yearly date radio.
        yearlyEveryMonthMonthNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (ignoreMonthSelection) {
                    ignoreMonthSelection = false;
                    return;
                }
                yearlyEveryMonthDayNumberRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        View yearlyEveryMonthMonthNameSpinnerImg = root.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinnerImg);
        yearlyEveryMonthMonthNameSpinnerImg.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                yearlyEveryMonthMonthNameSpinner.performClick();
            }

        });

        // Radio for the yearly nth-weekday-of-a-month option. The three spinners after it select
        // this radio when the user changes them.
        final RadioButton yearlyEveryMonthNumberRBtn = (RadioButton) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);
        TextStyleUtils.applyTypeface(yearlyEveryMonthNumberRBtn, activity);
        TextStyleUtils.setMediumTextSize(yearlyEveryMonthNumberRBtn);
        yearlyEveryMonthNumberRBtn.setTextColor(Color.BLACK);

        final Spinner yearlyEveryMonthNumberSpinner = (Spinner) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner);
        // Reuses the monthly ordinal adapter, so both ordinal spinners show the same five items.
        yearlyEveryMonthNumberSpinner.setAdapter(monthlyEveryDayNumberIntervalAdapter);
        yearlyEveryMonthNumberSpinner.setSelection(0);
        yearlyEveryMonthNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (ignoreWeekdayNumberSelection) {
                    ignoreWeekdayNumberSelection = false;
                    return;
                }
                yearlyEveryMonthNumberRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        // Reuses the monthly weekday adapter, which holds the ten weekdayNames entries.
        final Spinner yearlyEveryMonthNameSpinner = (Spinner) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner);
        yearlyEveryMonthNameSpinner.setAdapter(monthlyEveryWeekdayNumberIntervalAdapter);
        yearlyEveryMonthNameSpinner.setSelection(0);
        yearlyEveryMonthNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (ignoreYearlyWeekdayNameSelection) {
                    ignoreYearlyWeekdayNameSelection = false;
                    return;
                }
                yearlyEveryMonthNumberRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        View yearlyEveryMonthNumberSpinnerImg = root.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinnerImg);
        yearlyEveryMonthNumberSpinnerImg.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                yearlyEveryMonthNumberSpinner.performClick();
            }

        });
        yearlyEveryMonthNumberSpinnerImg = root.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinnerImg);
        yearlyEveryMonthNumberSpinnerImg.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                yearlyEveryMonthNameSpinner.performClick();
            }

        });

        TextView yearlyEveryMonthNumberStartCaption = (TextView) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption);
        TextStyleUtils.applyTypeface(yearlyEveryMonthNumberStartCaption, activity);
        TextStyleUtils.setMediumTextSize(yearlyEveryMonthNumberStartCaption);
        yearlyEveryMonthNumberStartCaption.setTextColor(Color.BLACK);

        // Month spinner for the yearly ordinal option, separate from the one used by the yearly
        // date option.
        final Spinner yearlyEveryMonthNumberMonth = (Spinner) root.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner);
        yearlyEveryMonthNumberMonth.setAdapter(yearlyEveryMonthMonthNameAdapter);
        yearlyEveryMonthNumberMonth.setSelection(0);
        yearlyEveryMonthNumberMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (ignoreYearlyMonthSelection) {
                    ignoreYearlyMonthSelection = false;
                    return;
                }
                yearlyEveryMonthNumberRBtn.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        View yearlyEveryMonthNumberMonthImg = root.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinnerImg);
        yearlyEveryMonthNumberMonthImg.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                yearlyEveryMonthNumberMonth.performClick();
            }

        });

        // Keeps the two yearly radios exclusive by hand.
        android.view.View.OnClickListener yemnrListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == null)
                    return;
                boolean pressedEveryNumber = view.equals(yearlyEveryMonthNumberRBtn);
                yearlyEveryMonthNumberRBtn.setChecked(pressedEveryNumber);
                yearlyEveryMonthDayNumberRBtn.setChecked(!pressedEveryNumber);
            }

        };

        // The yearly default is a fixed day of a month.
        yearlyEveryMonthNumberRBtn.setChecked(false);
        yearlyEveryMonthDayNumberRBtn.setChecked(true);
        yearlyEveryMonthNumberRBtn.setOnClickListener(yemnrListener);
        yearlyEveryMonthDayNumberRBtn.setOnClickListener(yemnrListener);

        // The calendar for the one-time tab is built into calendarLayout. Each tap stores that
        // day's local midnight in calendarSelectedMillis, which computeReminderTime prefers over
        // the view's own selection.
        CalendarView cv = new CalendarView();
        LinearLayout calendarLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogCalendarLayout);
        cv.init(activity, calendarLayout, new CalendarView.OnDateSelectedListener() {

            @Override
            public void onDateSelected(int year, int month, int day) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, day);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                calendarSelectedMillis = c.getTimeInMillis();
            }

        });

        final CalendarView cvFinal = cv;

        LinearLayout timeEditLayoutS = (LinearLayout) root.findViewById(R.id.markSetReminderDialogTimeEditLayout);
        timeEditLayoutS.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        TextStyleUtils.applyTypeface(timeEdit, activity);
        TextStyleUtils.setMediumTextSize(timeEdit);

        final EditText timeEditFinal = timeEdit;
        final EditText periodicTimeEditFinal = periodicTimeEdit;
        // Picking a quick offset sets the reminder at once, without OK. It reports code 0 with the
        // computed epoch seconds and then closes the dialog.
        final Spinner remindSpinner = (Spinner) root.findViewById(R.id.markSetReminderDialogRemindSpinner);
        remindSpinner.setAdapter(remindAdapter);
        remindSpinner.setSelection(0);
        remindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                boolean selected = false;
                // Position 0 is the header item and does nothing, which also absorbs the event the
                // spinner fires for its first selection.
                if (arg2 > 0)
                    selected = true;

                if (!selected)
                    return;

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());

                Point offsets = null;
                boolean useDefaultTime = false;

                // Position p uses relativeTimeOffsets[p - 1]. A position past the table would
                // leave offsets null and keep the current time.
                if (arg2 <= relativeTimeOffsets.length)
                {
                    offsets = relativeTimeOffsets[arg2 - 1];
                }

                if (offsets != null)
                {
                    // A negative amount adds its absolute value and then snaps to the default
                    // start time. Example: at 14:17:42, position 5 (MINUTE +120) gives 16:17:00.
                    // Position 7 (DAY_OF_YEAR −1) adds one day and sets the default start, for
                    // example 08:00 when the start hour setting is 8.
                    useDefaultTime = (offsets.y < 0);
                    c.add(offsets.x, Math.abs(offsets.y));
                }

                if (useDefaultTime)
                {
                    c.set(Calendar.HOUR_OF_DAY, getDefaultStartHour());
                    c.set(Calendar.MINUTE, getDefaultStartMinute());
                }
                // Seconds and milliseconds are cleared so the reminder falls on a whole minute.
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                long millis = c.getTimeInMillis();
                // Converted to epoch seconds for the callback.
                int seconds = (int) (millis / 1000L);

                // Config is null because a quick offset always describes a one-time moment.
                if (callback != null)
                    callback.onResult(0, seconds, null);

                // Closing goes through the same steps as the buttons: hide the keyboard, dismiss,
                // then clear the static reference.
                BaseActivity.hideKeyboard(activity, timeEditFinal);
                BaseActivity.dismissIfShowing(reminderDialog);
                reminderDialog = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        // Hides the quick-offset row when the caller asks for no default values.
        LinearLayout remindDefaultValuesLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogRemindDefaultValuesLayout);
        remindDefaultValuesLayout.setVisibility(showDefaultValues ? View.VISIBLE : View.GONE);

        // OK validates the visible tab and reports the result. On any invalid input it shows a
        // toast and returns, leaving the dialog open for correction. Only input that passes every
        // check reaches the callback and closes the dialog.
        ImageButton btnOk = (ImageButton) root.findViewById(R.id.markSetReminderDialogBtnOk);
        btnOk.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // visMap collects the periodic rule as string keys and values. dc receives the
                // formatted config string and stays null for one-time reminders. periodicInterval
                // is the repeat kind, -1 until it is read.
                final HashMap<String, String> visMap = new HashMap<>();
                String dc = null;
                boolean isOneTime = true;
                int periodicInterval = -1;

                if (showTabs)
                {
                    // Without tabs the one-time page is the only one, so isOneTime stays true.
                    // With tabs the visible page decides.
                    isOneTime = periodicLayout.getVisibility() != View.VISIBLE;

                    if (!isOneTime)
                    {
                        // Spinner positions 0–3 are daily, weekly, monthly and yearly. The same
                        // number goes to DateUtils.formatConfig and is matched against "type"
                        // when a config is loaded.
                        periodicInterval = periodicSpinner.getSelectedItemPosition();
                        switch (periodicInterval)
                        {
                            case 0:
                            {
                                // Daily: either every N days, stored as day = N, or workdays only,
                                // stored as day = workday. N must be a positive integer, and
                                // readIntOrDefault's -1 for bad text fails the same test.
                                if (dailyEveryNumberRBtn.isChecked())
                                {
                                    int value = readIntOrDefault(dailyEveryNumberEdit, -1);
                                    if (value <= 0) {
                                        Toast.makeText(activity, "Значение дня повтора должно быть целым положительным числом", 1).show();
                                        return;
                                    }
                                    visMap.put("day", String.valueOf(value));
                                }
                                else
                                {
                                    visMap.put("day", "workday");
                                }
                            }
                            break;
                            case 1:
                            {
                                // Weekly: week_index is the every-N-weeks count and must be
                                // positive.
                                int value = readIntOrDefault(weeklyEveryNumberEdit, -1);
                                if (value <= 0) {
                                    Toast.makeText(activity, "Значение недели повтора должно быть целым положительным числом", 1).show();
                                    return;
                                }
                                visMap.put("week_index", String.valueOf(value));
                                // days lists the ticked weekdays as codes, each followed by ';',
                                // in Monday-to-Sunday order. Example: Monday and Friday give
                                // "m;f;". At least one day must be ticked.
                                StringBuilder sb = new StringBuilder();
                                boolean didIt = false;
                                int count = 0;
                                if (weeklyMondayCb.isChecked())
                                {
                                    sb.append("m").append(";");
                                    didIt = true;
                                    count++;
                                }
                                if (weeklyTuesdayCb.isChecked())
                                {
                                    sb.append("tu").append(";");
                                    didIt = true;
                                    count++;
                                }
                                if (weeklyWednesdayCb.isChecked())
                                {
                                    sb.append("w").append(";");
                                    didIt = true;
                                    count++;
                                }
                                if (weeklyThursdayCb.isChecked())
                                {
                                    sb.append("th").append(";");
                                    didIt = true;
                                    count++;
                                }
                                if (weeklyFridayCb.isChecked())
                                {
                                    sb.append("f").append(";");
                                    didIt = true;
                                    count++;
                                }
                                if (weeklySaturdayCb.isChecked())
                                {
                                    sb.append("sa").append(";");
                                    didIt = true;
                                    count++;
                                }
                                if (weeklySundayCb.isChecked())
                                {
                                    sb.append("su").append(";");
                                    didIt = true;
                                    count++;
                                }
                                if (!didIt)
                                {
                                    Toast.makeText(activity, "Выберите хотя бы один день недели", 1).show();
                                    return;
                                }

                                // All seven ticked collapses to "all;", which the config restore
                                // treats as a special case.
                                if (count == 7)
                                {
                                    sb.setLength(0);
                                    sb.append("all").append(";");
                                }

                                visMap.put("days", sb.toString());
                            }
                            break;
                            case 2:
                            {
                                // Monthly by day number: month_day_index is the day 1–31, and
                                // month_index is the every-N-months count, which must be positive.
                                if (monthlyEveryDayNumberDayRBtn.isChecked())
                                {
                                    int value = readIntOrDefault(monthlyEveryDayNumberEdit, -1);
                                    if ((value <= 0) || (value > 31)) {
                                        Toast.makeText(activity, "День месяца может быть от 1 до 31", 1).show();
                                        return;
                                    }
                                    int value2 = readIntOrDefault(monthlyEveryMonthNumberEdit, -1);
                                    if (value2 <= 0)
                                    {
                                        Toast.makeText(activity, "Месяц может быть только целым положительным числом", 1).show();
                                        return;
                                    }
                                    visMap.put("month_day_index", String.valueOf(value));
                                    visMap.put("month_index", String.valueOf(value2));
                                }
                                else
                                {
                                    // Monthly by ordinal weekday: month_index is the
                                    // every-N-months count, weekday_index the ordinal position 0–4
                                    // from monthDayLabels, and weekday the code for the chosen
                                    // weekdayNames entry.
                                    int value2 = readIntOrDefault(monthlyEveryWeekdayMonthNumberEdit, -1);
                                    if (value2 <= 0)
                                    {
                                        Toast.makeText(activity, "Месяц может быть только целым положительным числом", 1).show();
                                        return;
                                    }
                                    visMap.put("month_index", String.valueOf(value2));
                                    visMap.put("weekday_index", String.valueOf(monthlyEveryDayNumberSpinner.getSelectedItemPosition()));
                                    int spinnerItemPosition = monthlyEveryWeekdayNumberSpinner.getSelectedItemPosition();
                                    String weekday = "";
                                    // Maps the position to a code in weekdayNames order: 0
                                    // everyday, 1 workday, 2 weekend, and 3–9 Monday to Sunday as
                                    // m, tu, w, th, f, sa, su. The restore passes
                                    // DateUtils.parseWeekdayCode's result straight to this
                                    // spinner's setSelection, so that result is used as this same
                                    // position.
                                    switch (spinnerItemPosition)
                                    {
                                        case 0:
                                            weekday = "everyday";
                                            break;
                                        case 1:
                                            weekday = "workday";
                                            break;
                                        case 2:
                                            weekday = "weekend";
                                            break;
                                        case 3:
                                            weekday = "m";
                                            break;
                                        case 4:
                                            weekday = "tu";
                                            break;
                                        case 5:
                                            weekday = "w";
                                            break;
                                        case 6:
                                            weekday = "th";
                                            break;
                                        case 7:
                                            weekday = "f";
                                            break;
                                        case 8:
                                            weekday = "sa";
                                            break;
                                        case 9:
                                            weekday = "su";
                                            break;
                                    }
                                    visMap.put("weekday", weekday);
                                }
                            }
                            break;
                            case 3:
                            {
                                // Yearly by date: month_day is the day, and month_index is the
                                // month position 0–11 from the month spinner.
                                if (yearlyEveryMonthDayNumberRBtn.isChecked())
                                {
                                    int value = readIntOrDefault(yearlyEveryMonthNumberEdit, -1);
                                    if (value <= 0) {
                                        Toast.makeText(activity, "Дата должна быть положительным числом", 1).show();
                                        return;
                                    }
                                    int value2 = yearlyEveryMonthMonthNameSpinner.getSelectedItemPosition();
                                    // The cap is the month's length from DateUtils.daysInMonth, as
                                    // in the loader, and 29 when the month position is 1 (February).
                                    int maxValue = DateUtils.daysInMonth[value2];
                                    if (value2 == 1)
                                        maxValue = 29;
                                    // Example: month position 1 with day 30 is above the cap of 29
                                    // and is rejected with the toast.
                                    if (value > maxValue)
                                    {
                                        Toast.makeText(activity, String.format("В выбранном месяце не бывает больше %d дней", maxValue), 1).show();
                                        return;
                                    }
                                    visMap.put("month_day", String.valueOf(value));
                                    visMap.put("month_index", String.valueOf(value2));
                                }
                                else
                                {
                                    // Yearly by ordinal weekday: month_index is the month position
                                    // 0–11, weekday_index the ordinal 0–4, and weekday the code
                                    // mapped below in the same way as the monthly case.
                                    visMap.put("month_index", String.valueOf(yearlyEveryMonthNumberMonth.getSelectedItemPosition()));
                                    visMap.put("weekday_index", String.valueOf(yearlyEveryMonthNumberSpinner.getSelectedItemPosition()));
                                    int spinnerItemPosition = yearlyEveryMonthNameSpinner.getSelectedItemPosition();
                                    String weekday = "";
                                    switch (spinnerItemPosition)
                                    {
                                        case 0:
                                            weekday = "everyday";
                                            break;
                                        case 1:
                                            weekday = "workday";
                                            break;
                                        case 2:
                                            weekday = "weekend";
                                            break;
                                        case 3:
                                            weekday = "m";
                                            break;
                                        case 4:
                                            weekday = "tu";
                                            break;
                                        case 5:
                                            weekday = "w";
                                            break;
                                        case 6:
                                            weekday = "th";
                                            break;
                                        case 7:
                                            weekday = "f";
                                            break;
                                        case 8:
                                            weekday = "sa";
                                            break;
                                        case 9:
                                            weekday = "su";
                                            break;
                                    }
                                    visMap.put("weekday", weekday);
                                }
                            }
                            break;
                        }
                    }
                }

                // Stays -1 for periodic rules, and the callback receives that value together with
                // dc.
                int startSeconds = -1;
                if (isOneTime)
                {
                    int seconds = computeReminderTime(cvFinal, timeEditFinal);
                    // Rejects a moment that is not strictly after now, compared in whole seconds.
                    if ((int) (System.currentTimeMillis() / 1000L) >= seconds)
                    {
                        Toast.makeText(activity, "Напоминание можно ставить только на будущее", 1).show();
                        return;
                    }
                    startSeconds = seconds;
                }
                else
                {
                    // Only reachable with tabs shown, since the periodic page can only be visible
                    // then.
                    if (showTabs)
                    {
                        String text = "";
                        try {
                            text = periodicTimeEditFinal.getText().toString();
                        } catch (Exception ex) {
                        }
                        // The periodic time must parse as a valid H:MM; a -1 in either part means
                        // it did not.
                        Point point = parseTime(text);
                        int hours = point.x;
                        if (hours < 0)
                        {
                            Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", 1).show();
                            return;
                        }
                        int minutes = point.y;
                        if (minutes < 0)
                        {
                            Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", 1).show();
                            return;
                        }
                        // Time of day in milliseconds. Example: 09:30 gives (9·60 + 30)·60·1000 =
                        // 34,200,000 ms. This is added to the start day's local midnight to get
                        // the first moment, which must lie in the future.
                        long timeCorrection = hours * 60;
                        timeCorrection += minutes;
                        timeCorrection = timeCorrection * 60;
                        timeCorrection *= 1000L;
                        long absoluteStartTime = periodicStartMillis + timeCorrection;
                        long currTime = System.currentTimeMillis();
                        if (absoluteStartTime <= currTime)
                        {
                            Toast.makeText(activity, "Момент начала периодических напоминаний должен быть в будущем", 1).show();
                            return;
                        }
                        // An unticked end box or periodicEndMillis of 0 means no end date, and
                        // absoluteEndTime stays 0, which skips all end checks.
                        long absoluteEndTime = 0;
                        // An end date is used only when the box is ticked and a date has been
                        // picked. Its moment uses the same time of day as the start.
                        long withoutTimeEnd = periodicDatesEndCB.isChecked() ? periodicEndMillis : 0;
                        if (withoutTimeEnd > 0)
                            absoluteEndTime = periodicEndMillis + timeCorrection;
                        if (absoluteEndTime > 0)
                        {
                            // The end may equal the start but not precede it, and it must also be
                            // after now.
                            if (absoluteEndTime < absoluteStartTime)
                            {
                                Toast.makeText(activity, "Момент окончания периодических напоминаний не может быть раньше момента их начала", 1).show();
                                return;
                            }
                            if (absoluteEndTime <= System.currentTimeMillis())
                            {
                                Toast.makeText(activity, "Момент окончания периодических напоминаний должен быть в будущем либо отсутствовать", 1).show();
                                return;
                            }
                        }
                        // Dates go into the rule as local-midnight millis, with the time of day
                        // kept apart in hours_start and minutes_start. date_end is present only
                        // when an end is set.
                        visMap.put("date_begin", String.valueOf(periodicStartMillis));
                        if (withoutTimeEnd > 0)
                            visMap.put("date_end", String.valueOf(periodicEndMillis));
                        visMap.put("hours_start", String.valueOf(hours));
                        visMap.put("minutes_start", String.valueOf(minutes));

                        // DateUtils.formatConfig turns the repeat kind and the map into the config
                        // string, and a null result is treated as bad input.
                        dc = DateUtils.formatConfig(periodicInterval, visMap);

                        if (dc == null)
                        {
                            Toast.makeText(activity, "Ошибка во входных данных", 1).show();
                            return;
                        }
                        if (absoluteEndTime > 0) {
                            // With an end date set, the first launch is computed from the config
                            // and the start day. The result is taken as epoch seconds and scaled
                            // to millis, and it must not fall after the end moment.
                            if (DateUtils.computeNextLaunch(dc, periodicStartMillis) * 1000L > absoluteEndTime)
                            {
                                Toast.makeText(activity, "Момент завершения периодических напоминаний не может быть раньше первого напоминания", 1).show();
                                return;
                            }
                        }
                    }
                }

                // Reports code 0. A one-time reminder gives epoch seconds and a null config; a
                // periodic one gives -1 and the config string.
                if (callback != null)
                    callback.onResult(0, startSeconds, dc);

                // The keyboard is hidden from both time fields before the dialog goes away, since
                // either could hold focus.
                BaseActivity.hideKeyboard(activity, timeEditFinal);
                BaseActivity.hideKeyboard(activity, periodicTimeEditFinal);
                BaseActivity.dismissIfShowing(reminderDialog);
                reminderDialog = null;
            }

        });

        // Delete reports code 1 and closes the dialog. Whether the button shows is decided near
        // the end of this method.
        final ImageButton btnDelete = (ImageButton) root.findViewById(R.id.markSetReminderDialogBtnDelete);
        btnDelete.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onResult(1, 0, null);

                BaseActivity.hideKeyboard(activity, timeEditFinal);
                BaseActivity.hideKeyboard(activity, periodicTimeEditFinal);
                BaseActivity.dismissIfShowing(reminderDialog);
                reminderDialog = null;
            }

        });

        // Cancel and the caption's close button share this listener, which reports code 2.
        ImageButton btnCancel = (ImageButton) root.findViewById(R.id.markSetReminderDialogBtnCancel);
        android.view.View.OnClickListener dismissListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onResult(2, 0, null);

                BaseActivity.hideKeyboard(activity, timeEditFinal);
                BaseActivity.dismissIfShowing(reminderDialog);
                reminderDialog = null;
            }

        };
        btnCancel.setOnClickListener(dismissListener);

        ImageButton captionBtnClose = (ImageButton) root.findViewById(R.id.markSetReminderDialogCaptionBtnClose);
        captionBtnClose.setOnClickListener(dismissListener);

        // Fills the calendar and the one-time field from the stored moment before the watcher is
        // attached, so this first text is not checked by it.
        setTimeFromSeconds(cv, timeEdit, seconds);

        // Rolls back any edit that does not keep the text a valid partial "HH:MM"
        timeEdit.addTextChangedListener(new TextWatcher() {

            // Set while the watcher rewrites the text itself, so the afterTextChanged call caused
            // by that rewrite is skipped.
            private boolean editing = false;
            // Text before the latest change, captured in beforeTextChanged and put back on error.
            private String lastText = "";
            // Text after the latest change, captured in onTextChanged and validated in
            // afterTextChanged.
            private String finalText = "";
            // Cursor range to restore after a rollback, or -1 before any change.
            private int selectionStart = -1;
            private int selectionEnd = -1;

            @Override
            public void afterTextChanged(Editable arg0) {
                // A rewrite made by this watcher is not validated again.
                if (editing)
                {
                    editing = false;
                    return;
                }

                // Accepted texts are partial or full H:MM: at most five characters, a colon at
                // index 1 or 2, and at most two characters after it. Hours must be 0–24 and
                // minutes 0–59, and either side may be empty while typing. Example: "9:", "09:3"
                // and "23:59" pass, while "123:4", "09:599", "0930" and an empty field fail.
                int length = finalText.length();

                boolean error = length > 5;
                int colonIndex = finalText.indexOf(":");

                // A missing colon (index -1) or a leading colon (index 0) is rejected, so the
                // colon cannot be deleted.
                if (!error && (colonIndex <= 0))
                    error = true;
                if (!error) {
                    // length - colonIndex > 3 means more than two characters follow the colon.
                    if ((colonIndex > 2) || ((length - colonIndex) > 3)) {
                        error = true;
                    }
                }

                String hoursString = "";
                String minutesString = "";
                if (!error) {
                    hoursString = finalText.substring(0, colonIndex);
                    minutesString = finalText.substring(colonIndex + 1, length);
                    if (hoursString.length() != 0) {
                        int hours = StringUtils.parseInt(hoursString, -1);
                        error = (hours < 0) || (hours > 24);
                    }
                }

                if (!error) {
                    if (minutesString.length() != 0) {
                        int minutes = StringUtils.parseInt(minutesString, -1);
                        error = (minutes < 0) || (minutes > 59);
                    }
                }

                // On error, the previous text and cursor are put back. editing is set around
                // setText so the nested watcher calls neither record lastText again nor validate
                // again.
                if (error)
                {
                    editing = true;
                    timeEdit.setText(lastText);
                    // The saved cursor is applied only if both ends fit inside the restored text.
                    int length2 = lastText == null ? -1 : lastText.length();
                    if ((selectionStart >= 0) && (selectionStart <= length2) && (selectionEnd >= 0) && (selectionEnd <= length2))
                        timeEdit.setSelection(selectionStart, selectionEnd);
                    editing = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                // The saved cursor starts where the change begins and spans the replaced
                // characters. A pure deletion not at the start moves it one place right. Example:
                // deleting one character at position 3 records (4, 4), so a rejected deletion
                // leaves the cursor after the restored character.
                if (!editing){
                    lastText = arg0.toString();
                    selectionStart = arg1;
                    selectionEnd = selectionStart + arg2;
                    if ((arg3 == 0) && (arg1 != 0))
                        selectionStart = arg1 + 1;
                }
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                // Only the latest text is kept; afterTextChanged checks it as a whole.
                finalText = arg0.toString();
            }

        });

        // visMap stays null when tabs are hidden. The delete-button check below then depends on
        // seconds and on what DateUtils.isValidConfig returns for null.
        HashMap<String, String> visMap = null;
        if (showTabs) {
            // Defaults for the yearly block come from today. DAY_OF_WEEK_IN_MONTH says which
            // occurrence of its weekday today is, from 1 to 5. Example: the 15th is the third of
            // its weekday, so the ordinal spinner gets position 2.
            int weekday = today.get(Calendar.DAY_OF_WEEK);
            int weekOfMonth = today.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            // Converts Calendar's weekday, where Sunday is 1 and Saturday 7, to a weekdayNames
            // position. Monday 2 becomes 3 and Saturday 7 becomes 8, while Sunday 1 becomes 9.
            switch (weekday)
            {
                case Calendar.SUNDAY:
                {
                    weekday += 8;
                }
                break;
                case Calendar.MONDAY:
                {
                    weekday += 1;
                }
                break;
                case Calendar.TUESDAY:
                {
                    weekday += 1;
                }
                break;
                case Calendar.WEDNESDAY:
                {
                    weekday += 1;
                }
                break;
                case Calendar.THURSDAY:
                {
                    weekday += 1;
                }
                break;
                case Calendar.FRIDAY:
                {
                    weekday += 1;
                }
                break;
                case Calendar.SATURDAY:
                {
                    weekday += 1;
                }
                break;
            }
            // The yearly date option is pre-set to today's day and month. The ordinal option is
            // pre-set to today's occurrence, weekday and month.
            int dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
            int month = today.get(Calendar.MONTH);
            yearlyEveryMonthDayNumberRBtn.setChecked(true);
            yearlyEveryMonthNumberRBtn.setChecked(false);
            yearlyEveryMonthNumberEdit.setText(String.valueOf(dayOfMonth));
            yearlyEveryMonthMonthNameSpinner.setSelection(month);
            yearlyEveryMonthNumberSpinner.setSelection(weekOfMonth - 1);
            yearlyEveryMonthNameSpinner.setSelection(weekday);
            yearlyEveryMonthNumberMonth.setSelection(month);

            // The periodic time defaults to the default start time, written as two-digit hours and
            // minutes.
            periodicTimeEditFinal.setText(String.format("%02d:%02d", getDefaultStartHour(), getDefaultStartMinute()));
            // The default start is today at local midnight. The OK handler adds the time of day
            // to this.
            periodicStartMillis = todayMillis;
            periodicEndMillis = 0;

            // Both date labels show today. The end label stays disabled until the box is ticked,
            // and periodicEndMillis stays 0.
            SimpleDateFormat format = new SimpleDateFormat("EEE dd.MM.yyyy");
            String text = format.format(todayMillis);
            dateStartValue.setText(text);
            dateEndValue.setText(text);

            // This restores a saved periodic rule over the defaults set just above. Null or empty
            // parse results keep the defaults, and so does a type that DateUtils.isRepeatType
            // refuses.
            visMap = DateUtils.parseConfig(config);
            if (visMap != null)
            {
                if (visMap.size() > 0) {
                    // The rule's kind comes from its type key, and the cases below match the
                    // repeat spinner positions 0–3.
                    int type = StringUtils.parseInt(visMap.get("type"), -1);
                    if (DateUtils.isRepeatType(type))
                    {
                        switch (type)
                        {
                            case 0:
                            {
                                // Daily: a workday rule selects the working-day radio, and a
                                // positive number restores every-N-days. Anything else keeps the
                                // defaults.
                                String day = visMap.get("day");
                                if (day != null)
                                {
                                    if (day.equals("workday"))
                                    {
                                        periodicSpinner.setSelection(0);
                                        dailyEveryWorkingDayRBtn.setChecked(true);
                                        dailyEveryNumberRBtn.setChecked(false);
                                    }
                                    else
                                    {
                                        int intValue = StringUtils.parseInt(day, -1);
                                        if (intValue > 0) {
                                            periodicSpinner.setSelection(0);
                                            dailyEveryWorkingDayRBtn.setChecked(false);
                                            dailyEveryNumberRBtn.setChecked(true);
                                            dailyEveryNumberEdit.setText(day);
                                        }
                                    }
                                }
                            }
                            break;
                            case 1:
                            {
                                // Weekly: needs a positive week_index and a days list naming at
                                // least one known day code; otherwise the weekly block keeps
                                // today's box ticked.
                                String weekIndex = visMap.get("week_index");
                                if ((weekIndex != null) && (StringUtils.parseInt(weekIndex, -1) > 0))
                                {
                                    String daysString = visMap.get("days");
                                    if (daysString != null)
                                    {
                                        boolean m = false;
                                        boolean tu = false;
                                        boolean w = false;
                                        boolean th = false;
                                        boolean f = false;
                                        boolean sa = false;
                                        boolean su = false;
                                        // "all;" is the form the OK handler writes when all seven
                                        // days are ticked. Other lists are split on ';', so "m;f;"
                                        // yields m and f and ticks Monday and Friday.
                                        if (daysString.equals("all;"))
                                        {
                                            m = true;
                                            tu = true;
                                            w = true;
                                            th = true;
                                            f = true;
                                            sa = true;
                                            su = true;
                                        }
                                        else
                                        {
                                            String[] daysArray = daysString.split(";");
                                            if ((daysArray != null) && (daysArray.length > 0))
                                            {
                                                ArrayList<String> daysList = new ArrayList<>(Arrays.asList(daysArray));
                                                m = daysList.contains("m");
                                                tu = daysList.contains("tu");
                                                w = daysList.contains("w");
                                                th = daysList.contains("th");
                                                f = daysList.contains("f");
                                                sa = daysList.contains("sa");
                                                su = daysList.contains("su");
                                            }
                                        }

                                        // The count only decides whether anything was recognised,
                                        // which guards the switch to the weekly block below.
                                        int count = 0;
                                        if (m)
                                            count++;
                                        if (tu)
                                            count++;
                                        if (w)
                                            count++;
                                        if (th)
                                            count++;
                                        if (f)
                                            count++;
                                        if (sa)
                                            count++;
                                        if (su)
                                            count++;

                                        // Only a list with at least one recognised day switches
                                        // the spinner to weekly and overwrites the boxes.
                                        if (count > 0) {
                                            periodicSpinner.setSelection(1);
                                            weeklyEveryNumberEdit.setText(weekIndex);
                                            weeklyMondayCb.setChecked(m);
                                            weeklyTuesdayCb.setChecked(tu);
                                            weeklyWednesdayCb.setChecked(w);
                                            weeklyThursdayCb.setChecked(th);
                                            weeklyFridayCb.setChecked(f);
                                            weeklySaturdayCb.setChecked(sa);
                                            weeklySundayCb.setChecked(su);
                                        }
                                    }
                                }
                            }
                            break;
                            case 2:
                            {
                                // Monthly: month_index is the every-N-months count and must be
                                // positive. A day number 1–31 restores the day-number option;
                                // otherwise an ordinal 0–4 together with a known weekday code
                                // restores the weekday option.
                                int intValue = StringUtils.parseInt(visMap.get("month_index"), -1);
                                if (intValue > 0)
                                {
                                    int monthDayIndex = StringUtils.parseInt(visMap.get("month_day_index"), -1);
                                    if ((monthDayIndex > 0) && (monthDayIndex <= 31))
                                    {
                                        monthlyEveryDayNumberDayRBtn.setChecked(true);
                                        monthlyEveryDayNumberEveryWeekdayRBtn.setChecked(false);
                                        monthlyEveryDayNumberEdit.setText(String.valueOf(monthDayIndex));
                                        periodicSpinner.setSelection(2);
                                        monthlyEveryMonthNumberEdit.setText(String.valueOf(intValue));
                                    }
                                    else
                                    {
                                        int weekdayIndex = StringUtils.parseInt(visMap.get("weekday_index"), -1);
                                        if ((weekdayIndex >= 0) && (weekdayIndex <= 4)) {
                                            // A negative result from
                                            // DateUtils.parseWeekdayCode means an unknown
                                            // code, and the controls are then left unchanged.
                                            int typeWeekOption = DateUtils.parseWeekdayCode(visMap.get("weekday"));
                                            if (typeWeekOption >= 0)
                                            {
                                                monthlyEveryDayNumberDayRBtn.setChecked(false);
                                                monthlyEveryDayNumberEveryWeekdayRBtn.setChecked(true);
                                                monthlyEveryWeekdayMonthNumberEdit.setText(String.valueOf(intValue));
                                                periodicSpinner.setSelection(2);
                                                monthlyEveryDayNumberSpinner.setSelection(weekdayIndex);
                                                monthlyEveryWeekdayNumberSpinner.setSelection(typeWeekOption);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                            case 3:
                            {
                                // Yearly: a day 1–31 within that month's DateUtils.daysInMonth
                                // length restores the date option. A day 1–31 beyond that length
                                // restores neither option. Without a day in 1–31, an ordinal 0–4
                                // and a known weekday code restore the ordinal option.
                                int intValue = StringUtils.parseInt(visMap.get("month_index"), -1);
                                // For yearly rules, month_index is a month position 0–11. It is
                                // also the index into DateUtils.daysInMonth.
                                if ((intValue >= 0) && (intValue <= 11))
                                {
                                    int monthDayIndex = StringUtils.parseInt(visMap.get("month_day"), -1);
                                    if ((monthDayIndex >= 1) && (monthDayIndex <= 31))
                                    {
                                        if (monthDayIndex <= DateUtils.daysInMonth[intValue])
                                        {
                                            yearlyEveryMonthDayNumberRBtn.setChecked(true);
                                            yearlyEveryMonthNumberRBtn.setChecked(false);
                                            yearlyEveryMonthNumberEdit.setText(String.valueOf(monthDayIndex));
                                            yearlyEveryMonthMonthNameSpinner.setSelection(intValue);
                                            periodicSpinner.setSelection(3);
                                        }
                                    }
                                    else
                                    {
                                        int weekdayIndex = StringUtils.parseInt(visMap.get("weekday_index"), -1);
                                        if ((weekdayIndex >= 0) && (weekdayIndex <= 4)) {
                                            int typeWeekOption = DateUtils.parseWeekdayCode(visMap.get("weekday"));
                                            if (typeWeekOption >= 0)
                                            {
                                                yearlyEveryMonthDayNumberRBtn.setChecked(false);
                                                yearlyEveryMonthNumberRBtn.setChecked(true);
                                                yearlyEveryMonthNumberSpinner.setSelection(weekdayIndex);
                                                yearlyEveryMonthNameSpinner.setSelection(typeWeekOption);
                                                yearlyEveryMonthNumberMonth.setSelection(intValue);
                                                periodicSpinner.setSelection(3);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }

                    // Time and dates are restored whenever the map is non-empty, even when the
                    // type was refused. An hour outside 0–23 or a minute outside 0–59 falls back
                    // to the defaults.
                    int hours = StringUtils.parseInt(visMap.get("hours_start"), -1);
                    int defaultStartHour = getDefaultStartHour();
                    if ((hours < 0) || (hours >= 24))
                        hours = defaultStartHour;
                    int minutes = StringUtils.parseInt(visMap.get("minutes_start"), -1);
                    int defaultStartMinute = getDefaultStartMinute();
                    if ((minutes < 0) || (minutes >= 60))
                        minutes = defaultStartMinute;
                    periodicTimeEditFinal.setText(String.format("%02d:%02d", hours, minutes));

                    // Saved dates replace today only when positive, and the end box is ticked
                    // exactly when a positive end was saved.
                    long periodicAbsoluteStart = StringUtils.parseLong(visMap.get("date_begin"), 0L);
                    if (periodicAbsoluteStart > 0) {
                        periodicStartMillis = periodicAbsoluteStart;
                        dateStartValue.setText(format.format(periodicStartMillis));
                    }

                    long periodicAbsoluteEnd = StringUtils.parseLong(visMap.get("date_end"), 0L);
                    if (periodicAbsoluteEnd > 0) {
                        periodicEndMillis = periodicAbsoluteEnd;
                        dateEndValue.setText(format.format(periodicEndMillis));
                    }

                    periodicDatesEndCB.setChecked(periodicAbsoluteEnd > 0);
                }
            }
        }
        // A stored one-time moment, or a stored rule that DateUtils.isValidConfig accepts, shows
        // the delete button and its spacer; otherwise both are hidden.
        if ((seconds > 0) || DateUtils.isValidConfig(visMap))
        {
            btnDelete.setVisibility(View.VISIBLE);
            LinearLayout dummyLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogBtnDeleteDummyLayout);
            if (dummyLayout != null)
                dummyLayout.setVisibility(View.VISIBLE);
            // With no one-time moment the stored reminder can only be the rule, so the periodic
            // tab is opened directly, as the tab listener would open it.
            if (seconds <= 0)
            {
                tabLayoutOneTime.setBackgroundResource(R.drawable.reminder_tab_inactive_bg);
                tabLayoutPeriodic.setBackgroundResource(R.drawable.reminder_tab_chosen_bg);
                oneTimeLayout.setVisibility(View.GONE);
                periodicLayout.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            btnDelete.setVisibility(View.GONE);
            LinearLayout dummyLayout = (LinearLayout) root.findViewById(R.id.markSetReminderDialogBtnDeleteDummyLayout);
            if (dummyLayout != null)
                dummyLayout.setVisibility(View.GONE);
        }

        final EditText timeEditFinal2 = timeEditFinal;
        // Runs on every close of the dialog, whatever closed it, so code 2 can follow a 0 or 1
        // that a button already reported. The field is cleared only while it still refers to this
        // dialog, because a newer call may already have replaced it.
        reminderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                if (callback != null)
                    callback.onResult(2, 0, null);

                BaseActivity.hideKeyboard(activity, timeEditFinal2);
                if (reminderDialog == arg0)
                    reminderDialog = null;
            }

        });

        // A transparent window background leaves only the layout's own nine-patch parts visible.
        reminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        reminderDialog.show();

        return;
    }

}
