/*
 * Stores, validates and schedules periodic reminders and shows them as tagged Android
 * notifications. A schedule travels as a pipe-separated string such as
 * type=weekly|wi=1|days=m;w;|hs=6|ms=0|db=...|. parseConfig turns that string into a key map,
 * formatConfig writes one back, and isValidConfig checks the map. computeNextLaunch finds the
 * first launch at or after a pivot time, while nextLaunchMillis and computeNextLaunchFromMap step
 * from one launch to the next. processDueReminders reads due rows from the PERIODIC_REMINDERS
 * table, shows them through showReminder, writes the advanced times back and replaces the static
 * pendingCounts map; the counting helpers recognise reminder notifications by the tag shape that
 * buildTag produces.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.storage.PartnerSettings;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

/**
 * Периодические напоминания: разбор и формирование конфигурации,
 * расчёт времени следующего запуска и показ уведомлений.
 */
public class DateUtils {

    /**
     * One due reminder row, held between the database read and the notification pass in
     * processDueReminders. nextLaunchTime is in seconds and is 0 once no further launch exists.
     * Equality and hashing use the five string fields but not nextLaunchTime, so two rows with
     * equal strings collapse into one entry of the HashSet that collects due reminders.
     */
    public static class Reminder {
        public String objectId;
        public String objectType;
        public String minitelElement;
        public String caption;
        public String periodicValue;
        public long nextLaunchTime;

        public Reminder(String objectId, String objectType, String minitelElement, String caption, String periodicValue, long nextLaunchTime) {
            this.objectId = objectId;
            this.objectType = objectType;
            this.minitelElement = minitelElement;
            this.caption = caption;
            this.periodicValue = periodicValue;
            this.nextLaunchTime = nextLaunchTime;
        }

        /**
         * Two reminders are equal when every string field matches under StringUtils.equalsSafe;
         * the negated OR turns false as soon as one pair differs.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (null == o || getClass() != o.getClass()) return false;
            Reminder reminder = (Reminder) o;
            return !(
                    !StringUtils.equalsSafe(objectId, reminder.objectId) ||
                            !StringUtils.equalsSafe(objectType, reminder.objectType) ||
                            !StringUtils.equalsSafe(minitelElement, reminder.minitelElement) ||
                            !StringUtils.equalsSafe(caption, reminder.caption) ||
                            !StringUtils.equalsSafe(periodicValue, reminder.periodicValue)
            );
        }

        @Override
        public int hashCode() {
            // Folds the same five fields with the usual multiplier 31 and treats null as 0, so
            // equal reminders hash alike; nextLaunchTime is left out to stay consistent with
            // equals.
            int result = 7;
            result = 31 * result + ((null == objectId) ? 0 : objectId.hashCode());
            result = 31 * result + ((null == objectType) ? 0 : objectType.hashCode());
            result = 31 * result + ((null == minitelElement) ? 0 : minitelElement.hashCode());
            result = 31 * result + ((null == caption) ? 0 : caption.hashCode());
            result = 31 * result + ((null == periodicValue) ? 0 : periodicValue.hashCode());
            return result;
        }
    }

    /**
     * Month lengths indexed 0 to 11 like Calendar months; only isValidConfig reads this table.
     * February is given 29 days, so a yearly 29 February passes validation, and computeNextLaunch
     * later clamps the day with getActualMaximum, which gives 28 February in a common year.
     */
    public static int[] daysInMonth = new int[]{
            31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };

    // количество напоминаний по элементу (каталог, образец) с последнего прохода
    public static HashMap<SessionManager.IntPair, Integer> pendingCounts = new HashMap<>();

    /**
     * Maps a schedule type word, compared without case, to the numeric type used across this
     * class: daily 0, weekly 1, monthly 2, yearly 3. Empty or unknown words give -1, which
     * isRepeatType rejects and which makes parseConfig return null.
     */
    public static int parseTypeCode(String typeCode) {
        if (StringUtils.isEmpty(typeCode)) return -1;
        switch (typeCode.toLowerCase()) {
            case "daily":
                return 0;
            case "weekly":
                return 1;
            case "monthly":
                return 2;
            case "yearly":
                return 3;
        }
        return -1;
    }

    /**
     * Maps a weekday selector to a code: 0 a plain day of the month, 1 workdays, 2 weekend days, 3
     * to 9 Monday through Sunday. Matching is case sensitive, unlike parseTypeCode. The schedulers
     * turn codes 3 to 8 into Calendar constants by subtracting 1, so m (3) becomes Calendar.MONDAY
     * (2) and sa (8) becomes Calendar.SATURDAY (7), while su (9) maps to Calendar.SUNDAY (1)
     * separately.
     */
    public static int parseWeekdayCode(String weekdayCode) {
        if (StringUtils.isEmpty(weekdayCode)) return -1;
        switch (weekdayCode) {
            case "everyday":
                return 0;
            case "workday":
                return 1;
            case "weekend":
                return 2;
            case "m":
                return 3;
            case "tu":
                return 4;
            case "w":
                return 5;
            case "th":
                return 6;
            case "f":
                return 7;
            case "sa":
                return 8;
            case "su":
                return 9;
        }
        return -1;
    }

    /**
     * True for Calendar.MONDAY through FRIDAY; the workday searches in the monthly and yearly
     * schedules use it as their match test.
     */
    public static boolean isWeekday(int dayOfWeek) {
        return (
                (Calendar.MONDAY == dayOfWeek) ||
                        (Calendar.TUESDAY == dayOfWeek) ||
                        (Calendar.WEDNESDAY == dayOfWeek) ||
                        (Calendar.THURSDAY == dayOfWeek) ||
                        (Calendar.FRIDAY == dayOfWeek)
        );
    }

    /**
     * True only for Calendar.SATURDAY and SUNDAY; this is the match test for weekday code 2.
     */
    public static boolean isWeekend(int dayOfWeek) {
        return (
                (Calendar.SATURDAY == dayOfWeek) ||
                        (Calendar.SUNDAY == dayOfWeek)
        );
    }

    /**
     * Accepts exactly the four type codes parseTypeCode can return; every scheduler checks it
     * before switching on the type.
     */
    public static boolean isRepeatType(int type) {
        return (
                (0 == type) ||
                        (1 == type) ||
                        (2 == type) ||
                        (3 == type)
        );
    }

    /**
     * Проверка валидности конфигурации
     */
    public static boolean isValidConfig(HashMap<String, String> config) {
        // An absent or empty map is invalid. The type is read back as an integer because
        // parseConfig stores the numeric code, not the word.
        if (
                (null == config) ||
                        (0 == config.size())
        ) return false;

        // result stays false unless the branch for the type finds a complete set of fields, so
        // unknown or partial configurations are rejected.
        boolean result = false;

        int type = StringUtils.parseInt(config.get("type"), -1);
        if (!isRepeatType(type)) return false;

        switch (type) {
            case 0: { // daily
                // Daily accepts the word workday or a positive day interval; for example day 2
                // passes, while 0, a negative value or a non-number fails.
                String day = config.get("day");
                // для дня может быть или число или слово "workday"
                if (null != day) {
                    if (
                            (!result) &&
                                    day.equals("workday")
                    ) {
                        result = true;
                    } else if (StringUtils.parseInt(day, -1) > 0) result = true;
                }

            }
            break;
            case 1: { // weekly
                // Weekly needs a positive week_index and a days list. The exact value all; passes
                // at once. Otherwise the list is split on semicolons and at least one of the seven
                // day tokens must appear, so days=m;f; passes and days=x; fails.
                String weekIndex = config.get("week_index");
                if (
                        (null != weekIndex) &&
                                (StringUtils.parseInt(weekIndex, -1) > 0)
                ) {
                    String sDays = config.get("days");
                    if (null != sDays) {
                        if (sDays.equals("all;")) {
                            result = true;
                        } else {
                            String[] days = sDays.split(";");
                            int selectedDays = 0;
                            if ((null != days) && (days.length > 0)) {
                                ArrayList<String> daysList = new ArrayList<>(Arrays.asList(days));
                                if (daysList.contains("m")) ++selectedDays;
                                if (daysList.contains("tu")) ++selectedDays;
                                if (daysList.contains("w")) ++selectedDays;
                                if (daysList.contains("th")) ++selectedDays;
                                if (daysList.contains("f")) ++selectedDays;
                                if (daysList.contains("sa")) ++selectedDays;
                                if (daysList.contains("su")) ++selectedDays;
                            }
                            if (selectedDays > 0) result = true;
                        }
                    }
                }
            }
            break;
            case 2: { // monthly
                // For monthly, month_index is a positive interval in months, not a calendar month.
                // A month_day_index in 1 to 31 is enough; otherwise weekday_index 0 to 4 must come
                // with a known weekday selector, for example di=4 with wd=f for the last Friday.
                int monthIdx = StringUtils.parseInt(config.get("month_index"), -1);
                if (monthIdx > 0) {
                    int monthDayIdx = StringUtils.parseInt(config.get("month_day_index"), -1);
                    if (
                            (monthDayIdx > 0) &&
                                    (monthDayIdx <= 31)
                    ) result = true;
                    else {
                        int weekdayIdx = StringUtils.parseInt(config.get("weekday_index"), -1);
                        if (
                                (weekdayIdx >= 0) &&
                                        (weekdayIdx <= 4) &&
                                        (parseWeekdayCode(config.get("weekday")) >= 0)
                        ) result = true;
                    }
                }
            }
            break;
            case 3: { // yearly
                // For yearly, month_index is a calendar month from 0 to 11 and doubles as the
                // index into daysInMonth.
                int monthIdx = StringUtils.parseInt(config.get("month_index"), -1);
                if (
                        (monthIdx >= 0) &&
                                (monthIdx <= 11)
                ) {
                    // A month_day in 1 to 31 must also fit that month's length from daysInMonth,
                    // so month 3 with day 31 fails because April has 30. Such a day does not fall
                    // back to the weekday fields, which are tried only when month_day is missing
                    // or outside 1 to 31.
                    int monthDay = StringUtils.parseInt(config.get("month_day"), -1);
                    if (
                            (monthDay >= 1) &&
                                    (monthDay <= 31)
                    ) {
                        if (monthDay <= daysInMonth[monthIdx]) result = true;
                    } else {
                        int weekdayIdx = StringUtils.parseInt(config.get("weekday_index"), -1);
                        if (
                                (weekdayIdx >= 0) &&
                                        (weekdayIdx <= 4) &&
                                        (parseWeekdayCode(config.get("weekday")) >= 0)
                        ) result = true;
                    }
                }
            }
            break;
        }

        return result;
    }

    /**
     * Checks a stored schedule string; an empty or unparsable string becomes null and is therefore
     * invalid.
     */
    public static boolean isValidConfigString(String sConfig) {
        return isValidConfig(parseConfig(sConfig));
    }

    /**
     * Парсинг конфигурации из строки
     */
    public static HashMap<String, String> parseConfig(String sConfig) {
        // Empty input gives null, so callers must handle null as well as an empty map.
        if (StringUtils.isEmpty(sConfig)) return null;

        // A string may carry a period= marker before the schedule; the Tokenizer is advanced past
        // it and only its remainder is parsed.
        if (sConfig.contains("period=")) {
            StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(sConfig);
            tokens.nextToken("period=");
            sConfig = tokens.remainder();
        }

        // Tokens are separated by pipes. String.split drops trailing empty strings, so the closing
        // pipe that formatConfig writes leaves no empty last token, and empty tokens in between
        // are skipped in the loop.
        String[] tokens = sConfig.split("\\|");
        if ((null == tokens) || (tokens.length == 0)) return null;

        HashMap<String, String> result = new HashMap<>();

        // парсим тэги
        int type = -1;
        // type is set when the type= token is met, and type-specific tags are kept only once it is
        // known, so such tags placed before type= are dropped. For example d=3 means the day for
        // daily, month_day for yearly, and is ignored for weekly. formatConfig writes type= first,
        // which keeps its output readable by this loop.
        for (int i = 0; i < tokens.length; ++i) {
            String token = tokens[i];
            if (StringUtils.isEmpty(token)) continue;

            String pTag = null;
            String pValue = null;

            // The stored value is the numeric code, so type=Weekly is saved as 1; an unknown type
            // word aborts the whole parse with null rather than returning partial data.
            if (token.startsWith("type=")) {
                token = token.replace("type=", "");
                pTag = "type";
                type = parseTypeCode(token);
                if ((type < 0) || (type > 3)) return null;

                pValue = String.valueOf(type);
            } else if (token.startsWith("d=")) { // day
                if (0 == type) {
                    pValue = token.replace("d=", "");
                    pTag = "day";
                } else if (3 == type) {
                    pValue = token.replace("d=", "");
                    pTag = "month_day";
                }
            } else if (token.startsWith("wi=")) { // week index
                if (1 == type) {
                    pValue = token.replace("wi=", "");
                    pTag = "week_index";
                }
            } else if (token.startsWith("days=")) { // days flags
                if (1 == type) {
                    pValue = token.replace("days=", "");
                    pTag = "days";
                }
            } else if (token.startsWith("md=")) { // month day index
                if (2 == type) {
                    pValue = token.replace("md=", "");
                    pTag = "month_day_index";
                }
            } else if (token.startsWith("m=")) { // month index
                if ((2 == type) || (3 == type)) {
                    pValue = token.replace("m=", "");
                    pTag = "month_index";
                }
            } else if (token.startsWith("di=")) { // weekday index
                if ((2 == type) || (3 == type)) {
                    pValue = token.replace("di=", "");
                    pTag = "weekday_index";
                }
            } else if (token.startsWith("wd=")) { // weekday
                if ((2 == type) || (3 == type)) {
                    pValue = token.replace("wd=", "");
                    pTag = "weekday";
                }
            } else if (token.startsWith("hs=")) { // hours
                // Start time and date range tags are kept for every type and stored as raw text;
                // computeNextLaunch and its helpers parse them later. date_begin and date_end hold
                // epoch milliseconds.
                pValue = token.replace("hs=", "");
                pTag = "hours_start";
            } else if (token.startsWith("ms=")) { // minutes
                pValue = token.replace("ms=", "");
                pTag = "minutes_start";
            } else if (token.startsWith("db=")) { // date begin
                pValue = token.replace("db=", "");
                pTag = "date_begin";
            } else if (token.startsWith("de=")) { // date end
                pValue = token.replace("de=", "");
                pTag = "date_end";
            }

            // Only recognised tags with a value reach the map; a later duplicate tag overwrites an
            // earlier one.
            if (
                    (null != pTag) &&
                            (null != pValue)
            ) result.put(pTag, pValue);
        } // разобрали тэги

        return result;
    }

    /**
     * Формирование строкового значения конфигурации по типу и набору параметров
     */
    public static String formatConfig(int type, HashMap<String, String> template) {
        // Writes the type-specific tags into sb first and prepends type= at the end, giving for
        // example type=weekly|wi=1|days=m;w;|hs=6|ms=0|db=...| from a weekly template. The keys
        // read from template are the keys parseConfig produces, so a parsed map can be formatted
        // back.
        StringBuilder sb = new StringBuilder();

        String typeCode;
        String value;

        // An unknown type returns null before any time or date tags are written. Template entries
        // that are null are simply left out of the string.
        switch (type) {
            case 0: { // ежедневно
                typeCode = "daily";
                value = template.get("day");
                if (null != value) sb.append(String.format("d=%s|", value));
            }
            break;
            case 1: { // еженедельно
                typeCode = "weekly";
                value = template.get("week_index");
                if (null != value) sb.append(String.format("wi=%s|", value));
                value = template.get("days");
                if (null != value) sb.append(String.format("days=%s|", value));
            }
            break;
            case 2: { // ежемесячно
                typeCode = "monthly";
                value = template.get("month_day_index");
                if (null != value) sb.append(String.format("md=%s|", value));
                value = template.get("month_index");
                if (null != value) sb.append(String.format("m=%s|", value));
                value = template.get("weekday_index");
                if (null != value) sb.append(String.format("di=%s|", value));
                value = template.get("weekday");
                if (null != value) sb.append(String.format("wd=%s|", value));
            }
            break;
            case 3: { // ежегодно
                typeCode = "yearly";
                // Yearly reuses the d= prefix for month_day; parseConfig tells it apart from the
                // daily day only by the type it has already read.
                value = template.get("month_day");
                if (null != value) sb.append(String.format("d=%s|", value));
                value = template.get("month_index");
                if (null != value) sb.append(String.format("m=%s|", value));
                value = template.get("weekday_index");
                if (null != value) sb.append(String.format("di=%s|", value));
                value = template.get("weekday");
                if (null != value) sb.append(String.format("wd=%s|", value));
            }
            break;
            default:
                return null;
        }

        // время начала, по умолчанию 06:00
        String hours = template.get("hours_start");
        if (null == hours) hours = String.valueOf(6);
        String minutes = template.get("minutes_start");
        if (null == minutes) minutes = String.valueOf(0);
        sb.append(String.format(
                "hs=%s|ms=%s|",
                hours,
                minutes
        ));

        // дата начала
        String dateBegin = template.get("date_begin");
        // если не задана, установить на сегодня
        if (null == dateBegin) {
            // Without a date_begin, the current Calendar with its HOUR, MINUTE, SECOND and
            // MILLISECOND fields zeroed is written as epoch milliseconds. computeNextLaunch later
            // replaces the time of day with the start time, so only the date of this value matters
            // there.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            dateBegin = String.valueOf(c.getTimeInMillis());
        }

        sb.append(String.format(
                "db=%s|",
                dateBegin
        ));

        // дата окончания
        String dateEnd = template.get("date_end");
        if (null == dateEnd) {
            // если не задана, не включаем этот параметр, напоминания будут идти неограниченно
            dateEnd = "";
        } else {
            dateEnd = String.format(
                    "de=%s|",
                    dateEnd
            );
        }

        sb.append(dateEnd);

        // The type tag goes in at position 0 only now because typeCode is known only after the
        // switch, and parseConfig needs it ahead of the type-specific tags.
        sb.insert(0, String.format("type=%s|", typeCode));
        return sb.toString();
    }

    /**
     * Вычисление следующего времени запуска напоминания (в секундах), 0 — запуска нет
     */
    public static long computeNextLaunch(String sPeriodicValue, long pivotTime) {
        // Finds the first launch at or after pivotTime. pivotTime and the stored dates are epoch
        // milliseconds, while the result is epoch seconds; 0 means no launch, and a pivot of 0 or
        // an empty string also gives 0.
        if (
                (StringUtils.isEmpty(sPeriodicValue)) ||
                        (0 == pivotTime)
        ) return 0;

        HashMap<String, String> config = parseConfig(sPeriodicValue);
        if (
                (null == config) ||
                        (0 == config.size())
        ) return 0;

        // A schedule without a parsable date_begin never launches. Missing start time fields fall
        // back to the ReminderDialogs defaults, and a missing date_end becomes 0, meaning no end.
        long dateBegin = StringUtils.parseLong(config.get("date_begin"), 0);
        if (0 == dateBegin) return 0;
        int hoursStart = StringUtils.parseInt(config.get("hours_start"), ReminderDialogs.getDefaultStartHour());
        int minutesStart = StringUtils.parseInt(config.get("minutes_start"), ReminderDialogs.getDefaultStartMinute());
        long dateEnd = StringUtils.parseLong(config.get("date_end"), 0);

        // начало отсчёта
        dateBegin = withTimeOfDay(dateBegin / 1000L, hoursStart, minutesStart) * 1000L;

        // конец отсчёта, если установлен
        if (dateEnd > 0) {
            // Both range ends are moved to the start time of their own day. A date_begin at
            // midnight with hs=6 and ms=0 becomes 06:00 of that date, and date_end gets the same
            // shift, so a launch at the end date's start time is still within range.
            dateEnd = withTimeOfDay(dateEnd / 1000L, hoursStart, minutesStart) * 1000L;
        }
        // если текущее время за пределами диапазона - следующего запуска нет
        if ((dateEnd > 0) && (pivotTime >= dateEnd)) return 0;
        // An end not later than the begin leaves an empty range, so no launch is scheduled.
        if ((dateEnd > 0) && (dateEnd <= dateBegin)) return 0;

        // The search starts from the later of the pivot and the begin time, so a schedule that
        // begins in the future is calculated from its first day. Seconds and milliseconds are
        // cleared so that a pivot within the start minute compares as not yet passed.
        Calendar pivot = Calendar.getInstance();
        pivot.setTimeInMillis(Math.max(pivotTime, dateBegin));
        pivot.set(Calendar.SECOND, 0);
        pivot.set(Calendar.MILLISECOND, 0);
        // The branches compare minutes since midnight, pivotHour * 60 + pivotMinute, with the
        // start time to decide whether today's launch has passed. Example: a pivot at 07:15 gives
        // 435 against 360 for 06:00, so today's launch is over.
        int pivotHour = pivot.get(Calendar.HOUR_OF_DAY);
        int pivotMinute = pivot.get(Calendar.MINUTE);

        // The type is checked only after the range checks; a bad type still yields 0, as every
        // case without a launch does.
        int type = StringUtils.parseInt(config.get("type"), -1);
        if (!isRepeatType(type)) return 0;

        long nextTime;

        switch (type) {
            case 0: { // ежедневно
                String day = config.get("day");
                if (null == day) return 0;

                int days = 1;
                // Workday offsets from the pivot day: Monday to Friday at or before the start time
                // give 0. After the start time, Monday to Thursday give 1 and Friday gives 3.
                // Saturday gives 2 and Sunday keeps 1, so each lands on the next workday. Any
                // other day value targets the pivot day, or the next day once its start time has
                // passed.
                if (day.equals("workday")) {
                    int dayOfWeek = pivot.get(Calendar.DAY_OF_WEEK);
                    switch (dayOfWeek) {
                        case Calendar.SUNDAY:
                            break;
                        case Calendar.MONDAY:
                        case Calendar.TUESDAY:
                        case Calendar.WEDNESDAY:
                        case Calendar.THURSDAY:
                        case Calendar.FRIDAY:
                            if ((pivotHour * 60 + pivotMinute) <= (hoursStart * 60 + minutesStart)) {
                                days = 0;
                                break;
                            }
                            if (Calendar.FRIDAY == dayOfWeek) {
                                days = 3;
                            }
                            break;
                        case Calendar.SATURDAY:
                            days = 2;
                            break;
                        default:
                            days = -1;
                            break;
                    }
                } else days = ((pivotHour * 60 + pivotMinute) > (hoursStart * 60 + minutesStart)) ? 1 : 0;

                if (days < 0) return 0;

                // The start time is set on the pivot's date and the offset is added in seconds.
                // From Friday 09:00 with a 06:00 start, days is 3 and the launch lands on Monday
                // 06:00.
                pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                pivot.set(Calendar.MINUTE, minutesStart);
                nextTime = days * 24 * 60 * 60 + pivot.getTimeInMillis() / 1000; // timestamp
            }
            break;
            case 1: { // еженедельно
                // Only the days list is read here; week_index is not consulted. The list must name
                // at least one day token or all, otherwise 0 is returned.
                String sDays = config.get("days");
                if (null == sDays) return 0;

                boolean daysSet = true;
                String[] days = sDays.split(";");
                if ((null != days) && (days.length > 0)) {
                    ArrayList<String> daysList = new ArrayList<>(Arrays.asList(days));
                    if (!daysList.contains("all")
                            && !daysList.contains("m")
                            && !daysList.contains("tu")
                            && !daysList.contains("w")
                            && !daysList.contains("th")
                            && !daysList.contains("f")
                            && !daysList.contains("sa")
                            && !daysList.contains("su")
                    ) {
                        daysSet = false;
                    }
                } else daysSet = false;
                if (!daysSet) return 0;

                // ставим время
                pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                pivot.set(Calendar.MINUTE, minutesStart);
                // The search for the next enabled day runs when today is not enabled or today's
                // start time has passed.
                if (!isDayEnabled(pivot.get(Calendar.DAY_OF_WEEK), sDays)
                        || (pivotHour * 60 + pivotMinute) > (hoursStart * 60 + minutesStart)) {
                    // время на сегодня уже прошло, переходим на следующий день
                    pivot.setTimeInMillis(pivot.getTimeInMillis() + 24 * 60 * 60 * 1000L);
                    // ищем ближайший включенный день
                    while (!isDayEnabled(pivot.get(Calendar.DAY_OF_WEEK), sDays)) {
                        pivot.setTimeInMillis(pivot.getTimeInMillis() + 24 * 60 * 60 * 1000L);
                    }
                }
                // The result keeps the start time set above, because only whole days of
                // milliseconds were added to it. For example, with days=m;th; and a Tuesday pivot,
                // the loop steps to Wednesday and then to Thursday, giving Thursday at the start
                // time.
                nextTime = pivot.getTimeInMillis() / 1000; // timestamp
            }
            break;
            case 2: { // ежемесячно
                // month_index must be a positive interval here, but its value is not otherwise
                // used: the launch is looked for in the pivot's month first, and in the following
                // month once that one has passed.
                if (StringUtils.parseInt(config.get("month_index"), -1) <= 0) return 0;

                int day = StringUtils.parseInt(config.get("month_day_index"), -1);
                // monthDays starts as the length of the pivot's month and becomes the target day
                // when month_day_index fits in it; a larger index is clamped, so md=31 in April
                // targets the 30th.
                int monthDays = pivot.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (
                        (day > 0) &&
                                (day <= 31)
                ) {
                    // день в месяце задан
                    if (day <= monthDays) monthDays = day;
                    int currentDay = pivot.get(Calendar.DAY_OF_MONTH);
                    if (
                            (currentDay > monthDays) ||
                                    ((currentDay == monthDays) && ((pivotHour * 60 + pivotMinute) > (hoursStart * 60 + minutesStart)))
                    ) {
                        // Day 1 is set before adding a month so that a date such as the 31st
                        // cannot spill into the month after. The target day is then clamped to the
                        // new month's length, so md=31 with 31 January already passed gives the
                        // last day of February.
                        pivot.set(Calendar.DAY_OF_MONTH, 1);
                        pivot.add(Calendar.MONTH, 1);
                        int nextMonthDays = pivot.getActualMaximum(Calendar.DAY_OF_MONTH);
                        pivot.set(Calendar.DAY_OF_MONTH, day > nextMonthDays ? nextMonthDays : day);
                    } else {
                        pivot.set(Calendar.DAY_OF_MONTH, monthDays);
                    }
                    pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                    pivot.set(Calendar.MINUTE, minutesStart);
                } else {
                    // день в месяце не задан
                    int weekday = StringUtils.parseInt(config.get("weekday_index"), -1);
                    // weekday_index 0 to 3 picks the first to fourth occurrence; 4 means the last
                    // one, searched backward from the end of the month.
                    if (weekday < 0 || weekday > 4) return 0;

                    int weekdayCode = parseWeekdayCode(config.get("weekday"));
                    if (weekdayCode < 0) return 0;

                    switch (weekdayCode) {
                        case 0: { // день месяца
                            // For weekday code 0 the index names a plain date: 0 to 3 give days 1
                            // to 4, and 4 keeps the month's last day, recomputed after moving to
                            // the next month because month lengths differ.
                            if (weekday != 4) {
                                monthDays = weekday + 1;
                            }
                            int currentDay = pivot.get(Calendar.DAY_OF_MONTH);
                            if (
                                    (currentDay > monthDays) ||
                                            ((currentDay == monthDays) && ((pivotHour * 60 + pivotMinute) > (hoursStart * 60 + minutesStart)))
                            ) {
                                pivot.set(Calendar.DAY_OF_MONTH, 1);
                                pivot.add(Calendar.MONTH, 1);
                                if (weekday == 4) {
                                    monthDays = pivot.getActualMaximum(Calendar.DAY_OF_MONTH);
                                }
                            }
                            pivot.set(Calendar.DAY_OF_MONTH, monthDays);
                            pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                            pivot.set(Calendar.MINUTE, minutesStart);
                        }
                        break;
                        case 1:
                        case 2: { // рабочие или выходные дни
                            // initialTime is the pivot before its time of day is replaced, so a
                            // match earlier in the pivot's month, or earlier on the same day,
                            // counts as passed.
                            boolean searchBackward = weekday == 4;
                            boolean searchWorkdays = weekdayCode == 1;
                            long initialTime = pivot.getTimeInMillis();
                            pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                            pivot.set(Calendar.MINUTE, minutesStart);
                            pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

                            int wd = pivot.get(Calendar.DAY_OF_WEEK);
                            boolean cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                            // The forward loop advances one day at a time and decrements count
                            // only on matching days, because the OR short-circuits. Example:
                            // second workday (weekday_index 1) in a month starting on Saturday:
                            // the 1st and 2nd do not match, the 3rd matches and count drops from 2
                            // to 1, the 4th matches and count reaches 0, so the 4th is chosen.
                            if (!searchBackward) {
                                int count = weekday + 1;
                                for (; !cmp || --count != 0; cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd)) {
                                    pivot.add(Calendar.DAY_OF_MONTH, 1);
                                    wd = pivot.get(Calendar.DAY_OF_WEEK);
                                }
                            } else {
                                // The backward search starts on the last day and steps back to the
                                // nearest matching day, giving the last workday or weekend day of
                                // the month.
                                for (; !cmp; cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd)) {
                                    pivot.add(Calendar.DAY_OF_MONTH, -1);
                                    wd = pivot.get(Calendar.DAY_OF_WEEK);
                                }
                            }

                            // A passed target is searched again from the start or end of the
                            // following month with the same rules. The second result is not
                            // compared with the pivot again, since every day of a later month lies
                            // after it.
                            if (pivot.getTimeInMillis() < initialTime) {
                                // уже прошло, ищем в следующем месяце
                                pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                                pivot.set(Calendar.MINUTE, minutesStart);
                                pivot.set(Calendar.DAY_OF_MONTH, 1);
                                pivot.add(Calendar.MONTH, 1);
                                pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                wd = pivot.get(Calendar.DAY_OF_WEEK);
                                boolean nextCmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                                if (searchBackward) {
                                    while (!nextCmp) {
                                        pivot.add(Calendar.DAY_OF_MONTH, -1);
                                        int nextWd = pivot.get(Calendar.DAY_OF_WEEK);
                                        nextCmp = searchWorkdays ? isWeekday(nextWd) : isWeekend(nextWd);
                                    }
                                } else {
                                    int count = weekday + 1;
                                    while (!nextCmp || --count > 0) {
                                        pivot.add(Calendar.DAY_OF_MONTH, 1);
                                        wd = pivot.get(Calendar.DAY_OF_WEEK);
                                        nextCmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                                    }
                                }
                            }
                        }
                        break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9: { // конкретный день недели
                            boolean searchBackward = weekday == 4;
                            // Codes 3 to 8 become Calendar.MONDAY to SATURDAY by subtracting 1,
                            // and 9 becomes Calendar.SUNDAY; for example th (6) gives 5,
                            // Calendar.THURSDAY.
                            int searchDay = (weekdayCode == 9) ? Calendar.SUNDAY : weekdayCode - 3 + 2;
                            long initialTime = pivot.getTimeInMillis();
                            pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                            pivot.set(Calendar.MINUTE, minutesStart);
                            pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

                            int wd = pivot.get(Calendar.DAY_OF_WEEK);
                            if (!searchBackward) {
                                // The forward search finds the n-th occurrence: count is
                                // weekday_index + 1 and drops only on the wanted weekday. For the
                                // third Monday (di=2, wd=m) in a month whose 1st is a Wednesday,
                                // the search passes the 6th and 13th and lands on the 20th.
                                int count = weekday + 1;
                                for (; wd != searchDay || --count > 0; wd = pivot.get(Calendar.DAY_OF_WEEK)) {
                                    pivot.add(Calendar.DAY_OF_MONTH, 1);
                                }
                            } else {
                                for (; wd != searchDay; wd = pivot.get(Calendar.DAY_OF_WEEK)) {
                                    pivot.add(Calendar.DAY_OF_MONTH, -1);
                                }
                            }

                            if (pivot.getTimeInMillis() < initialTime) {
                                // уже прошло, ищем в следующем месяце
                                pivot.set(Calendar.DAY_OF_MONTH, 1);
                                pivot.add(Calendar.MONTH, 1);
                                pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                                pivot.set(Calendar.MINUTE, minutesStart);
                                pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                int nextWd = pivot.get(Calendar.DAY_OF_WEEK);
                                if (searchBackward) {
                                    for (; nextWd != searchDay; nextWd = pivot.get(Calendar.DAY_OF_WEEK)) {
                                        pivot.add(Calendar.DAY_OF_MONTH, -1);
                                    }
                                } else {
                                    int count = weekday + 1;
                                    for (; nextWd != searchDay || --count > 0; nextWd = pivot.get(Calendar.DAY_OF_WEEK)) {
                                        pivot.add(Calendar.DAY_OF_MONTH, 1);
                                    }
                                }
                            }
                        }
                        break;
                        default:
                            return 0;
                    }
                }

                // Every monthly branch leaves pivot on the chosen date at the start time; dividing
                // by 1000 turns the value into seconds.
                nextTime = pivot.getTimeInMillis() / 1000;
            }
            break;
            case 3: { // ежегодно
                // The target lies in the month_index month of the pivot's year, or of the next year
                // once it has passed.
                int monthDay = StringUtils.parseInt(config.get("month_day"), -1);
                if (
                        (monthDay >= 1) &&
                                (monthDay <= 31)
                ) {
                    // день в месяце задан
                    long initialTime = pivot.getTimeInMillis();
                    // month_index is a calendar month 0 to 11 here, defaulting to the pivot's
                    // month. Day 1 is set before the month changes so a pivot on the 31st cannot
                    // roll the month forward; the day is clamped afterwards, so month 1 with day
                    // 30 gives 28 or 29 February.
                    int month = StringUtils.parseInt(config.get("month_index"), pivot.get(Calendar.MONTH));
                    pivot.set(Calendar.DAY_OF_MONTH, 1);
                    pivot.set(Calendar.MONTH, month);
                    pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                    pivot.set(Calendar.MINUTE, minutesStart);
                    pivot.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, pivot.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    // If that date in the pivot's year is already behind initialTime, the same
                    // month one year later is used, again with the day clamped to that month's
                    // length.
                    if (pivot.getTimeInMillis() < initialTime) {
                        pivot.set(Calendar.DAY_OF_MONTH, 1);
                        pivot.add(Calendar.YEAR, 1);
                        pivot.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, pivot.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    }
                } else {
                    // день в месяце по порядковому вхождению дня недели
                    int weekday = StringUtils.parseInt(config.get("weekday_index"), -1);
                    if (
                            (weekday < 0) ||
                                    (weekday > 4)
                    ) return 0;

                    int weekdayCode = parseWeekdayCode(config.get("weekday"));
                    if (weekdayCode < 0) return 0;
                    int month = StringUtils.parseInt(config.get("month_index"), pivot.get(Calendar.MONTH));

                    // weekday_index 4 selects the last matching day of the month, found by
                    // stepping back from its last day; 0 to 3 count occurrences forward from the
                    // 1st.
                    boolean searchBackward = weekday == 4;
                    switch (weekdayCode) {
                        case 0: { // день месяца с начала или с конца
                            long initialTime = pivot.getTimeInMillis();
                            pivot.set(Calendar.DAY_OF_MONTH, 1);
                            pivot.set(Calendar.MONTH, month);
                            pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                            pivot.set(Calendar.MINUTE, minutesStart);
                            pivot.set(Calendar.SECOND, 0);
                            pivot.set(Calendar.MILLISECOND, 0);
                            // With weekday code 0, weekday_index 0 to 3 gives the dates 1 to 4 and
                            // 4 gives the month's last day, taken from the target month's own
                            // length.
                            pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : weekday + 1);
                            if (pivot.getTimeInMillis() < initialTime) {
                                pivot.set(Calendar.DAY_OF_MONTH, 1);
                                pivot.add(Calendar.YEAR, 1);
                                pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : weekday + 1);
                            }
                        }
                        break;
                        case 1:
                        case 2: { // рабочие или выходные дни
                            boolean searchWorkdays = weekdayCode == 1;
                            long initialTime = pivot.getTimeInMillis();
                            pivot.set(Calendar.DAY_OF_MONTH, 1);
                            pivot.set(Calendar.MONTH, month);
                            pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                            pivot.set(Calendar.MINUTE, minutesStart);
                            pivot.set(Calendar.SECOND, 0);
                            pivot.set(Calendar.MILLISECOND, 0);
                            pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

                            int wd = pivot.get(Calendar.DAY_OF_WEEK);
                            boolean cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                            if (!searchBackward) {
                                int count = weekday + 1;
                                // As in the monthly search, count drops only on matching days, so
                                // weekday_index 0 stops at the first workday or weekend day on or
                                // after the 1st.
                                while (!cmp || --count > 0) {
                                    pivot.add(Calendar.DAY_OF_MONTH, 1);
                                    wd = pivot.get(Calendar.DAY_OF_WEEK);
                                    cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                                }
                            } else {
                                while (!cmp) {
                                    pivot.add(Calendar.DAY_OF_MONTH, -1);
                                    wd = pivot.get(Calendar.DAY_OF_WEEK);
                                    cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                                }
                            }

                            // A result before the pivot moves the search to the same month one
                            // year later; the search then restarts from the first or last day of
                            // that month with the same rules.
                            if (pivot.getTimeInMillis() < initialTime) {
                                // уже прошло, ищем в следующем году
                                pivot.set(Calendar.DAY_OF_MONTH, 1);
                                pivot.add(Calendar.YEAR, 1);
                                pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                wd = pivot.get(Calendar.DAY_OF_WEEK);
                                boolean nextCmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                                if (searchBackward) {
                                    while (!nextCmp) {
                                        pivot.add(Calendar.DAY_OF_MONTH, -1);
                                        wd = pivot.get(Calendar.DAY_OF_WEEK);
                                        nextCmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                                    }
                                } else {
                                    int count = weekday + 1;
                                    while (!nextCmp || --count > 0) {
                                        pivot.add(Calendar.DAY_OF_MONTH, 1);
                                        wd = pivot.get(Calendar.DAY_OF_WEEK);
                                        nextCmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                                    }
                                }
                            }
                        }
                        break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9: { // конкретный день недели
                            // found records whether the current day is the wanted weekday, using
                            // the same code-to-Calendar mapping as the monthly branch.
                            int searchDay = (weekdayCode == 9) ? Calendar.SUNDAY : weekdayCode - 3 + 2;
                            long initialTime = pivot.getTimeInMillis();
                            pivot.set(Calendar.DAY_OF_MONTH, 1);
                            pivot.set(Calendar.MONTH, month);
                            pivot.set(Calendar.HOUR_OF_DAY, hoursStart);
                            pivot.set(Calendar.MINUTE, minutesStart);
                            pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

                            boolean found = pivot.get(Calendar.DAY_OF_WEEK) == searchDay;
                            if (!searchBackward) {
                                int count = weekday + 1;
                                while (!found || --count > 0) {
                                    pivot.add(Calendar.DAY_OF_MONTH, 1);
                                    found = pivot.get(Calendar.DAY_OF_WEEK) == searchDay;
                                }
                            } else {
                                // Example: the last Sunday of March (m=2, di=4, wd=su) starts at
                                // 31 March and steps back until DAY_OF_WEEK equals
                                // Calendar.SUNDAY.
                                while (!found) {
                                    pivot.add(Calendar.DAY_OF_MONTH, -1);
                                    found = pivot.get(Calendar.DAY_OF_WEEK) == searchDay;
                                }
                            }

                            // If the found date already lies before the pivot, the search is
                            // repeated one year later in the same month.
                            if (pivot.getTimeInMillis() < initialTime) {
                                // уже прошло, ищем в следующем году
                                pivot.set(Calendar.DAY_OF_MONTH, 1);
                                pivot.add(Calendar.YEAR, 1);
                                pivot.set(Calendar.DAY_OF_MONTH, searchBackward ? pivot.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                                found = pivot.get(Calendar.DAY_OF_WEEK) == searchDay;
                                if (searchBackward) {
                                    while (!found) {
                                        pivot.add(Calendar.DAY_OF_MONTH, -1);
                                        found = pivot.get(Calendar.DAY_OF_WEEK) == searchDay;
                                    }
                                } else {
                                    int count = weekday + 1;
                                    while (!found || --count > 0) {
                                        pivot.add(Calendar.DAY_OF_MONTH, 1);
                                        found = pivot.get(Calendar.DAY_OF_WEEK) == searchDay;
                                    }
                                }
                            }
                        }
                        break;
                        default:
                            return 0;
                    }
                }

                nextTime = pivot.getTimeInMillis() / 1000;
            }
            break;
            default:
                return 0;
        }

        // проверить диапазон
        if (
                (nextTime > 0) &&
                        (dateEnd > 0) &&
                        (nextTime * 1000L > dateEnd)
        ) return 0;

        // A launch beyond the end, compared in milliseconds, was dropped just above; because the
        // end was moved to its start time earlier, a launch at exactly that moment is still
        // returned.
        return nextTime;
    }

    /**
     * Следующее время запуска (в секундах) после prevTime (в секундах) с учётом даты окончания
     */
    public static long computeNextLaunchFromMap(HashMap<String, String> config, long prevTime) {
        // Steps from a previous launch given in seconds to the next one, also in seconds, through
        // nextLaunchMillis; a zero time or an empty map gives 0.
        if (
                (0 == prevTime) ||
                        (null == config) ||
                        (0 == config.size())
        ) return 0;

        // The start time defaults come from ReminderDialogs, as in computeNextLaunch, so both
        // paths place launches at the same time of day.
        int hoursStart = StringUtils.parseInt(config.get("hours_start"), ReminderDialogs.getDefaultStartHour());
        int minutesStart = StringUtils.parseInt(config.get("minutes_start"), ReminderDialogs.getDefaultStartMinute());

        // prevTime is converted to milliseconds for nextLaunchMillis and the result back to
        // seconds; a 0 from nextLaunchMillis stays 0.
        long nextTime = nextLaunchMillis(config, prevTime * 1000L, hoursStart, minutesStart) / 1000L;
        if (nextTime > 0) {
            long dateEnd = StringUtils.parseLong(config.get("date_end"), 0);
            // date_end is moved to the start time on its own day before the comparison, so a
            // launch at the end date's start time is still allowed and anything later returns 0.
            if (dateEnd > 0) {
                // проверяем, не вышли ли за конец
                if (nextTime > withTimeOfDay(dateEnd / 1000L, hoursStart, minutesStart)) return 0;
            }
        }

        return nextTime;
    }

    /**
     * Следующее время запуска (в миллисекундах) после prevTimeMs, 0 — запуска нет
     */
    public static long nextLaunchMillis(HashMap<String, String> config, long prevTimeMs, int hoursStart, int minutesStart) {
        // Unlike computeNextLaunch, this moves one period past prevTimeMs instead of searching at
        // or after a pivot, and it reads day and month_index as intervals for daily and monthly
        // schedules. Seconds and milliseconds of the previous time are dropped before stepping.
        if (0 == prevTimeMs) return 0;
        if (
                (null == config) ||
                        (0 == config.size())
        ) return 0;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(prevTimeMs);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        int periodicTypeValue = StringUtils.parseInt(config.get("type"), -1);
        if (!isRepeatType(periodicTypeValue)) return 0;

        switch (periodicTypeValue) {
            case 0: { // daily
                String periodicDayValue = config.get("day");
                if (null == periodicDayValue) return 0;

                // For workday, Sunday and Monday to Thursday step one day, Friday steps three and
                // Saturday two, so from Friday the next launch is Monday. Any other value is an
                // interval in days, so day 2 fires every second day; 0, a negative value or a
                // non-number gives 0.
                int days = -1;
                if (periodicDayValue.equals("workday")) {
                    int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                    switch (dayOfWeek) {
                        case Calendar.SUNDAY:
                            days = 1;
                            break;
                        case Calendar.MONDAY:
                        case Calendar.TUESDAY:
                        case Calendar.WEDNESDAY:
                        case Calendar.THURSDAY:
                        case Calendar.FRIDAY:
                            if (Calendar.FRIDAY == dayOfWeek) {
                                days = 3;
                                break;
                            }
                            days = 1;
                            break;
                        case Calendar.SATURDAY:
                            days = 2;
                            break;
                    }
                } else {
                    days = StringUtils.parseInt(periodicDayValue, -1);
                    if (0 == days) return 0;
                }
                if (days < 0) return 0;

                // The start time is set on the previous launch's date before the days are added,
                // so a launch at 06:00 with day 1 moves to 06:00 the next day.
                c.set(Calendar.HOUR_OF_DAY, hoursStart);
                c.set(Calendar.MINUTE, minutesStart);
                return c.getTimeInMillis() + days * 24 * 60 * 60 * 1000L;
            }
            case 1: { // weekly
                // week_index must be positive but does not change the step; the search walks
                // forward one day at a time.
                String weekIndex = config.get("week_index");
                if (
                        (null == weekIndex) ||
                                (StringUtils.parseInt(weekIndex, -1) <= 0)
                ) return 0;

                String sDays = config.get("days");
                if (null == sDays) return 0;

                boolean daysSet = false;
                String[] days = sDays.split(";");
                if ((null != days) && (days.length > 0)) {
                    ArrayList<String> daysList = new ArrayList<>(Arrays.asList(days));
                    if (daysList.contains("all")
                            || daysList.contains("m")
                            || daysList.contains("tu")
                            || daysList.contains("w")
                            || daysList.contains("th")
                            || daysList.contains("f")
                            || daysList.contains("sa")
                            || daysList.contains("su")
                    ) {
                        daysSet = true;
                    }
                }
                if (!daysSet) return 0;

                int day = c.get(Calendar.DAY_OF_WEEK);

                long initialTime = c.getTimeInMillis();
                c.set(Calendar.HOUR_OF_DAY, hoursStart);
                c.set(Calendar.MINUTE, minutesStart);

                // initialTime is the previous launch. The loop skips disabled days and any enabled
                // slot not strictly after it. With days=m;w; and a previous launch on Monday at
                // the start time, Monday fails the time test and Tuesday is disabled, so Wednesday
                // is returned.
                while ((!isDayEnabled(day, sDays)) || (c.getTimeInMillis() <= initialTime)) {
                    c.setTimeInMillis(c.getTimeInMillis() + (24L * 60L * 60L * 1000L));
                    day = c.get(Calendar.DAY_OF_WEEK);
                }

                return c.getTimeInMillis();
            }
            case 2: { // monthly
                // Here month_index is a step in months. The date moves to day 1 before the months
                // are added, and the target day is then chosen in the new month, so from 15
                // January with m=1 and md=31 the result is the last day of February.
                int months = StringUtils.parseInt(config.get("month_index"), -1);
                if (months <= 0) return 0;

                c.set(Calendar.HOUR_OF_DAY, hoursStart);
                c.set(Calendar.MINUTE, minutesStart);
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, months);

                int day = StringUtils.parseInt(config.get("month_day_index"), -1);
                int monthDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);

                if (
                        (day > 0) &&
                                (day <= 31)
                ) {
                    // день в месяце
                    c.set(Calendar.DAY_OF_MONTH, day > monthDays ? monthDays : day);
                    return c.getTimeInMillis();
                }

                // день в месяце не задан
                int weekday = StringUtils.parseInt(config.get("weekday_index"), -1);
                if (weekday < 0 || weekday > 4) return 0;

                int weekdayCode = parseWeekdayCode(config.get("weekday"));
                if (weekdayCode < 0) return 0;

                switch (weekdayCode) {
                    case 0: {
                        // Code 0 is a plain date: weekday_index 0 to 3 gives days 1 to 4, and 4
                        // the month's last day.
                        c.set(Calendar.DAY_OF_MONTH, weekday < 4 ? weekday + 1 : c.getActualMaximum(Calendar.DAY_OF_MONTH));
                        return c.getTimeInMillis();
                    }
                    case 1:
                    case 2: {
                        boolean searchBackward = weekday == 4;
                        boolean searchWorkdays = weekdayCode == 1;
                        c.set(Calendar.DAY_OF_MONTH, searchBackward ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

                        int wd = c.get(Calendar.DAY_OF_WEEK);
                        boolean cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                        // count matters only for the forward search: it is decremented on matching
                        // days alone, so the n-th matching day is returned. The backward search
                        // returns the first match counting down from the last day.
                        int count = weekday + 1;
                        while (true) {
                            if (searchBackward) {
                                // последние дни месяца
                                if (cmp) return c.getTimeInMillis();
                                c.add(Calendar.DAY_OF_MONTH, -1);
                            } else {
                                if (cmp && --count <= 0) return c.getTimeInMillis();
                                c.add(Calendar.DAY_OF_MONTH, 1);
                            }
                            wd = c.get(Calendar.DAY_OF_WEEK);
                            cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                        }
                    }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        // какой день недели искать
                        int searchDay = (weekdayCode < 9) ? (weekdayCode + 2 - 3) : Calendar.SUNDAY;
                        boolean searchBackward = weekday == 4;
                        c.set(Calendar.DAY_OF_MONTH, searchBackward ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

                        int wd = c.get(Calendar.DAY_OF_WEEK);

                        if (searchBackward) {
                            // последний нужный день месяца
                            for (; wd != searchDay; wd = c.get(Calendar.DAY_OF_WEEK)) {
                                c.add(Calendar.DAY_OF_MONTH, -1);
                            }
                        } else {
                            // нужное по счёту вхождение дня недели
                            int count = weekday + 1;
                            for (; wd != searchDay || --count > 0; wd = c.get(Calendar.DAY_OF_WEEK)) {
                                c.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        }

                        return c.getTimeInMillis();
                    }
                    default:
                        return 0;
                }
            }
            case 3: { // yearly
                // For yearly, month_index is a calendar month 0 to 11, and the launch moves one
                // year ahead of the previous launch.
                int months = StringUtils.parseInt(config.get("month_index"), -1);
                if (
                        (months < 0) ||
                                (months > 11)
                ) return 0;

                int monthDay = StringUtils.parseInt(config.get("month_day"), -1);
                if (
                        (monthDay >= 1) &&
                                (monthDay <= 31)
                ) {
                    // The fixed-date path moves to the next year, sets month_index as the month
                    // and applies month_day, limited by Math.min to the month length that
                    // getActualMaximum reports.
                    c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
                    c.set(Calendar.MONTH, months);
                    c.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    c.set(Calendar.HOUR_OF_DAY, hoursStart);
                    c.set(Calendar.MINUTE, minutesStart);
                    return c.getTimeInMillis();
                }

                int weekday = StringUtils.parseInt(config.get("weekday_index"), -1);
                if (
                        (weekday < 0) ||
                                (weekday > 4)
                ) return 0;

                int weekdayCode = parseWeekdayCode(config.get("weekday"));
                if (weekdayCode < 0) return 0;

                // For the weekday paths, day 1 is set before the month so the previous day of the
                // month cannot spill into another month; the year is then advanced by one.
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.MONTH, months);
                c.set(Calendar.HOUR_OF_DAY, hoursStart);
                c.set(Calendar.MINUTE, minutesStart);
                c.add(Calendar.YEAR, 1);

                switch (weekdayCode) {
                    case 0: {
                        // день месяца с начала или с конца
                        c.set(Calendar.DAY_OF_MONTH, (weekday == 4) ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : weekday + 1);
                        return c.getTimeInMillis();
                    }
                    case 1:
                    case 2: {
                        boolean searchBackward = weekday == 4;
                        boolean searchWorkdays = weekdayCode == 1;
                        c.set(Calendar.DAY_OF_MONTH, searchBackward ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);

                        int wd = c.get(Calendar.DAY_OF_WEEK);
                        boolean cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                        int count = weekday + 1;
                        while (true) {
                            if (searchBackward) {
                                if (cmp) return c.getTimeInMillis();
                                c.add(Calendar.DAY_OF_MONTH, -1);
                            } else {
                                if (cmp && --count <= 0) return c.getTimeInMillis();
                                c.add(Calendar.DAY_OF_MONTH, 1);
                            }
                            wd = c.get(Calendar.DAY_OF_WEEK);
                            cmp = searchWorkdays ? isWeekday(wd) : isWeekend(wd);
                        }
                    }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        // даты заданного дня недели с начала или с конца
                        int searchDay = (weekdayCode < 9) ? (weekdayCode + 2 - 3) : Calendar.SUNDAY;
                        boolean searchBackward = weekday == 4;
                        c.set(Calendar.DAY_OF_MONTH, searchBackward ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
                        // count is 1 for the backward search, so the first match from the last day
                        // stops the loop. Forward, it is weekday_index + 1 and drops only on the
                        // wanted weekday, so di=1 with wd=f returns the second Friday.
                        int count = searchBackward ? 1 : weekday + 1;
                        while (c.get(Calendar.DAY_OF_WEEK) != searchDay || --count > 0) {
                            c.add(Calendar.DAY_OF_MONTH, searchBackward ? -1 : 1);
                        }
                        return c.getTimeInMillis();
                    }
                    default:
                        return 0;
                }
            }
            default:
                return 0;
        }
    }

    /**
     * Tests a Calendar day-of-week constant against a days list such as m;w;. The text all;
     * anywhere enables every day. Otherwise the day's token with its trailing semicolon must
     * appear, so every token in the list has to end with a semicolon. An empty list or an unknown
     * day value gives false.
     */
    public static boolean isDayEnabled(int day, String sConfigValue) {
        if (StringUtils.isEmpty(sConfigValue)) return false;
        if (sConfigValue.contains("all;")) return true;

        String dayStr = "";

        switch (day) {
            case Calendar.SUNDAY:
                dayStr = "su;";
                break;
            case Calendar.SATURDAY:
                dayStr = "sa;";
                break;
            case Calendar.FRIDAY:
                dayStr = "f;";
                break;
            case Calendar.THURSDAY:
                dayStr = "th;";
                break;
            case Calendar.WEDNESDAY:
                dayStr = "w;";
                break;
            case Calendar.TUESDAY:
                dayStr = "tu;";
                break;
            case Calendar.MONDAY:
                dayStr = "m;";
                break;
        }
        if (dayStr.length() == 0) return false;

        return sConfigValue.contains(dayStr);
    }

    /**
     * Дата (в секундах) с заданным временем суток, результат в секундах
     */
    public static long withTimeOfDay(long dateSeconds, int hour, int minute) {
        // Converts seconds to a Calendar in the default time zone, replaces the time of day and
        // clears seconds and milliseconds. Any moment on a date, with hour 6 and minute 0, gives
        // 06:00:00 of that local date, returned in seconds.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateSeconds * 1000L);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    /**
     * Показ напоминания пользователю
     *
     * @param nm системный менеджер уведомлений
     */
    public static void showReminder(NotificationManager nm, String objectId, String objectType, String minitelElement,
                                    String caption, boolean makeSound) {
        // Without a manager, an object id or an object type nothing is shown. The tag from
        // buildTag, together with id 0, identifies the notification, so showing the same reminder
        // again replaces its earlier notification instead of adding another.
        if (
                (null == nm) ||
                        StringUtils.isEmpty(objectId) ||
                        StringUtils.isEmpty(objectType)
        ) return;

        String tag = buildTag(objectId, objectType, minitelElement);
        // silentMode is read once and used twice. On API 26 and later, the second argument to
        // getChannelId is true when silent mode is reported (a value of 0 or more) or no sound is
        // requested. Before API 26, the same test decides whether setDefaults is applied.
        int silentMode = AppNotificationManager.getSilentModeStatus();

        Context ctx = ApplicationCustom.getAppContext();

        // В Android 8 (API 26+) звук задаётся каналом уведомлений
        NotificationCompat.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new NotificationCompat.Builder(ctx,
                NotificationChannels.getChannelId(
                        8,
                        (silentMode >= 0) || !makeSound
                )
        ) : new NotificationCompat.Builder(ctx);

        // Partner and provider themes get a different accent color; notification type 8 selects
        // both icons.
        boolean useWhiteLabel = PartnerSettings.isPartnerTheme() || PartnerSettings.isProviderTheme();
        String notification_color = useWhiteLabel ? "#000000" : "#6C7496";
        builder.setLargeIcon(AppNotificationManager.getTypeIconBitmap(8));
        builder.setSmallIcon(AppNotificationManager.getTypeIconResource(8, false));
        builder.setColor(Color.parseColor(notification_color));
        builder.setContentTitle("\u041d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435");
        builder.setContentText(caption); //body
        builder.setVisibility(1);

        // элемент, который нужно открыть по нажатию
        String openParam = "";
        // The element to open is passed only when it parses into a pair whose parts are both 0 or
        // more; otherwise npa_element stays an empty string.
        SessionManager.IntPair posParam = Element.parseTalvovanId(minitelElement);
        if ((null != posParam) && (posParam.x >= 0) && (posParam.y >= 0)) {
            openParam = posParam.toString();
        }

        // npa_start_notification carries the notification type and the object id joined by a
        // colon, for example 8:<object id>.
        String sStartNotification = String.format(
                "%d:%s",
                8,
                objectId
        );

        // Open Contacts menu
        Intent openContacts = new Intent(ctx, ContactsMainMenuActivity.class);
        BundleUtils.putInt(openContacts, "npa_start_obj_type", 8);
        BundleUtils.putString(openContacts, "npa_start_notification", sStartNotification);
        BundleUtils.putString(openContacts, "npa_element", openParam);
        // The action includes the current time in milliseconds, so each intent differs by action.
        // With the fixed request code 8 and FLAG_UPDATE_CURRENT, an equal intent would reuse the
        // pending intent of an earlier reminder and overwrite its extras.
        openContacts.setAction(String.format("%s_periodic_%d", "ru.talvovan.app_288000059642", System.currentTimeMillis()));
        openContacts.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(
                ctx,
                8, // requestCode по типу уведомления
                openContacts,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Auto cancel removes the notification when it is tapped, which also drops it from the
        // counts based on active notifications.
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);

        // До API 26 канала нет, поведение задаётся самим уведомлением
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && (silentMode < 0) && makeSound) {
            builder.setDefaults(7);
        }

        Notification notification = builder.build();
        AppNotificationManager.decorateNotification(ctx, notification.contentView, AppNotificationManager.getTypeIconResource(8, true), AppNotificationManager.getTypeIconResource(8, false));
        nm.notify(tag, 0, notification);
    }

    /**
     * Снять все уведомления напоминаний: по записям в БД и по тегам активных уведомлений
     */
    public static void cancelAllReminders(NotificationManager nm) {
        if (null == nm) return;

        // Runs in two passes. First the tag of every stored reminder is cancelled, whether shown
        // or not. Then every active notification whose tag carries the reminder markers is
        // cancelled, which also reaches notifications whose rows are no longer in the table.
        String sql = SqlQueries.PeriodicReminders.selectAll();

        Cursor c = null;

        try {
            c = DbHelper.queryRaw(sql);
            if (
                    (null != c) &&
                            (c.getCount() > 0) &&
                            c.moveToFirst()
            ) {
                do {
                    // Columns 0 to 2 are read as object id, type and element, the argument order
                    // of buildTag.
                    String tag = buildTag(c.getString(0), c.getString(1), c.getString(2));
                    nm.cancel(tag, 0);
                } while (c.moveToNext());
            }
        } finally {
            if (null != c) c.close();
        }

        // снимаем все уведомления с тегом напоминания
        if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)) {
            // getActiveNotifications needs API 23, hence the version check; on older systems only
            // the table pass runs.
            StatusBarNotification[] notifications = nm.getActiveNotifications();
            if (
                    (null != notifications) &&
                            (notifications.length > 0)
            ) {
                for (StatusBarNotification sbn : notifications) {
                    if (null == sbn) continue;

                    String tag = sbn.getTag();
                    if (
                            (null != tag) &&
                                    (tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype="))
                    ) nm.cancel(tag, 0);
                }
            }
        }
    }

    /**
     * Снять уведомление по тегу (если менеджер не задан, берём из ApplicationCustom)
     */
    public static void cancelNotification(String tag, NotificationManager nm) {
        // A null tag is ignored, and a null manager is fetched from the application context.
        // Cancelling uses id 0 to match the id that showReminder posts with.
        if (null == tag) return;

        if (null == nm) {
            nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (null != nm) nm.cancel(tag, 0);
    }

    /**
     * Снять уведомления по набору тегов
     */
    public static void cancelNotifications(Collection<String> tags) {
        // The manager is looked up once and handed to cancelNotification for each tag; null tags
        // in the collection are skipped there.
        if ((null == tags) || (0 == tags.size())) return;

        NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String tag : tags) {
            cancelNotification(tag, nm);
        }
    }

    /**
     * Унифицированный TAG для уведомления по object id/type и minitel
     */
    public static String buildTag(String objectId, String objectType, String minitelElement) {
        // Builds minitel=<element>,objid=<id>,objtype=<type>. The field order matters because the
        // counting methods split tags on the ,objid= and ,objtype= markers in that order. Each
        // value passes through StringUtils.formatValue first.
        return String.format(
                "minitel=%s,objid=%s,objtype=%s",
                StringUtils.formatValue(minitelElement, "object_id"),
                StringUtils.formatValue(objectId, "object_id"),
                StringUtils.formatValue(objectType, "object_type")
        );
    }

    /**
     * Напоминания для элемента (каталог, образец).
     *
     * @return количество показанных уведомлений элемента;
     * 0, если показанных нет, но напоминания для элемента есть;
     * -1, если напоминаний нет или параметры заданы неверно
     */
    public static int countOutstanding(int nSectionId, int nObjectId) {
        // Non-positive ids give -1 at once, as does an empty element id.
        if (
                (nSectionId <= 0) ||
                        (nObjectId <= 0)
        ) return -1;

        String sObjectId = Element.buildTalvovanId(nSectionId, nObjectId);
        if (sObjectId.length() == 0) return -1;

        // собираем TAG всех напоминаний элемента из БД
        HashSet<String> tags = new HashSet<>();
        // The tags of all stored reminders for the element are collected in a set, so active
        // notifications can be matched by exact tag.
        Cursor c = null;

        try {
            String sql = SqlQueries.PeriodicReminders.selectByElement(sObjectId);
            c = DbHelper.queryRaw(sql);
            if (
                    (null != c) &&
                            (c.getCount() > 0) &&
                            c.moveToFirst()
            ) {
                do {
                    String tag = buildTag(c.getString(0), c.getString(1), c.getString(2));
                    tags.add(tag);
                } while (c.moveToNext());
            }
        } finally {
            if (null != c) c.close();
        }

        // When at least one of those tags is shown, the number shown is returned. A count of zero,
        // a missing manager or an API below 23 falls through to the pendingCounts check.
        if (tags.size() > 0) {
            // проверяем видимые уведомления
            NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (
                    (null != nm) &&
                            SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)
            ) {
                StatusBarNotification[] notifications = nm.getActiveNotifications();
                if (
                        (null != notifications) &&
                                (notifications.length > 0)
                ) {
                    int size = 0;
                    for (StatusBarNotification sbn : notifications) {
                        if (null == sbn) continue;

                        String tag = sbn.getTag();
                        if (
                                (null != tag) &&
                                        (tags.contains(tag))
                        ) ++size;
                    }

                    if (size > 0) return size;
                }
            }
        }

        // считаем по результатам последнего прохода
        Integer iSize = pendingCounts.get(new SessionManager.IntPair(nSectionId, nObjectId));

        // pendingCounts comes from the last processDueReminders pass, and the lookup succeeds only
        // if this pair equals the one parsed there from the stored element. A positive count gives
        // 0, meaning reminders exist but none is shown; anything else gives -1.
        return ((null != iSize) && (iSize > 0)) ? 0 : -1;
    }

    /**
     * Количество активных уведомлений напоминаний
     */
    public static int countActiveReminderNotifications() {
        // Counts every active notification whose tag carries all three reminder markers, whatever
        // its element; below API 23 or without a manager the count is 0.
        NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int size = 0;
        if (
                (null != nm) &&
                        SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)
        ) {
            StatusBarNotification[] notifications = nm.getActiveNotifications();
            if (
                    (null != notifications) &&
                            (notifications.length > 0)
            ) {
                for (StatusBarNotification sbn : notifications) {
                    if (null == sbn) continue;

                    String tag = sbn.getTag();
                    if (
                            (null != tag) &&
                                    (tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype="))
                    ) ++size;
                }
            }
        }
        return size;
    }

    /**
     * Количество напоминаний текущего пользователя, которые ещё не показаны
     */
    public static int countPendingForCurrentUser() {
        // The current user's element is built from section 2 and the id from NClient.getRvsId, and
        // total is the number of stored reminders for that element.
        String sElement = Element.buildTalvovanId(2, NClient.getRvsId());
        int total = SqlQueries.PeriodicReminders.countByElement(sElement);
        NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = 0;
        if (
                (null != nm) &&
                        SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)
        ) {
            StatusBarNotification[] notifications = nm.getActiveNotifications();
            if (
                    (null != notifications) &&
                            (notifications.length > 0)
            ) {
                for (StatusBarNotification sbn : notifications) {
                    if (null == sbn) continue;

                    String tag = sbn.getTag();
                    if (
                            (null != tag) &&
                                    (tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype="))
                    ) {
                        // The tag is split in buildTag's order: text between minitel= and ,objid=
                        // is the element, text up to ,objtype= is the object id, and the remainder
                        // is the type. A notification counts as shown only if its row is still
                        // active and its element equals the user's.
                        StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(tag);
                        tokens.nextToken("minitel=");
                        String minitel = tokens.nextToken(",objid=");
                        if (
                                SqlQueries.PeriodicReminders.existsActive(tokens.nextToken(",objtype="), tokens.remainder()) &&
                                        minitel.equals(sElement)
                        ) ++shown;
                    }
                }
            }
        }
        // The shown count is subtracted from the total and the result floored at 0.
        return Math.max(0, total - shown);
    }

    /**
     * Количество активных уведомлений напоминаний текущего пользователя
     */
    public static int countActiveForCurrentUser() {
        // Uses the same section 2 element as countPendingForCurrentUser.
        return countActiveForElement(Element.buildTalvovanId(2, NClient.getRvsId()));
    }

    /**
     * Количество активных уведомлений напоминаний для элемента
     */
    public static int countActiveForElement(String sElement) {
        // An empty element gives 0. For each reminder tag, the text between minitel= and ,objid=
        // is compared exactly with sElement.
        if (StringUtils.isEmpty(sElement)) return 0;

        NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int size = 0;
        if (
                (null != nm) &&
                        SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)
        ) {
            StatusBarNotification[] notifications = nm.getActiveNotifications();
            if (
                    (null != notifications) &&
                            (notifications.length > 0)
            ) {
                for (StatusBarNotification sbn : notifications) {
                    if (null == sbn) continue;

                    String tag = sbn.getTag();
                    if (
                            (null != tag) &&
                                    (tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype="))
                    ) {
                        StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(tag);
                        tokens.nextToken("minitel=");
                        if (tokens.nextToken(",objid=").equals(sElement)) ++size;
                    }
                }
            }
        }
        return size;
    }

    /**
     * Количество напоминаний без показанного уведомления (не меньше 0)
     */
    public static int countUnshownReminders() {
        // Starts from the number of active reminders in the table and subtracts one for each shown
        // notification whose row is still active. The first nextToken call skips the element part,
        // leaving the object id and the type. A negative result is returned as 0.
        int pending = SqlQueries.PeriodicReminders.countActive();
        NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (
                (null != nm) &&
                        SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)
        ) {
            StatusBarNotification[] notifications = nm.getActiveNotifications();
            if (
                    (null != notifications) &&
                            (notifications.length > 0)
            ) {
                for (StatusBarNotification sbn : notifications) {
                    if (null == sbn) continue;

                    String tag = sbn.getTag();
                    if (
                            (null != tag) &&
                                    (tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype="))
                    ) {
                        StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(tag);
                        tokens.nextToken(",objid=");
                        if (SqlQueries.PeriodicReminders.existsActive(tokens.nextToken(",objtype="), tokens.remainder())) --pending;
                    }
                }
            }
        }
        return pending >= 0 ? pending : 0;
    }

    /**
     * Общее количество напоминаний за вычетом показанных (не меньше 0)
     */
    public static int countRemainingReminders() {
        // Counts shown notifications that have an active row, parsed the same way as in
        // countUnshownReminders, and returns the total minus that count, floored at 0.
        int total = SqlQueries.PeriodicReminders.countActive();
        NotificationManager nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = 0;
        if (
                (null != nm) &&
                        SessionManager.isSdkAtLeast(Build.VERSION_CODES.M)
        ) {
            StatusBarNotification[] notifications = nm.getActiveNotifications();
            if (
                    (null != notifications) &&
                            (notifications.length > 0)
            ) {
                for (StatusBarNotification sbn : notifications) {
                    if (null == sbn) continue;

                    String tag = sbn.getTag();
                    if (
                            (null != tag) &&
                                    (tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype="))
                    ) {
                        StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(tag);
                        tokens.nextToken(",objid=");
                        if (SqlQueries.PeriodicReminders.existsActive(tokens.nextToken(",objtype="), tokens.remainder())) ++shown;
                    }
                }
            }
        }
        return Math.max(0, total - shown);
    }

    /**
     * Создаёт таблицу, если не существует
     */
    public static void ensureTable() {
        // Creates PERIODIC_REMINDERS when it is absent. The primary key (PR_OBJECT_ID,
        // PR_OBJECT_TYPE) allows one schedule per object. Launch times are stored in seconds, and
        // PR_PERIODIC_VALUE holds the schedule string that parseConfig reads.
        if (!DbHelper.tableExists("PERIODIC_REMINDERS")) {
            DbHelper.execSql("CREATE TABLE IF NOT EXISTS [PERIODIC_REMINDERS]\n(\n  [PR_OBJECT_ID] TEXT,\n  [PR_OBJECT_TYPE] VARCHAR(255),\n  [PR_ELEMENT_MINITEL] VARCHAR(255),\n  [PR_CAPTION] VARCHAR(255),\n  [PR_NEXT_LAUNCH_TIME] INTEGER,\n  [PR_LAST_LAUNCH_TIME] INTEGER,\n  [PR_PERIODIC_VALUE] TEXT,\n  [PR_PERIODIC_ENABLED] int,\n       CONSTRAINT PERIODIC_REMINDERS_KEY PRIMARY KEY (PR_OBJECT_ID, PR_OBJECT_TYPE)\n)");
        }
    }

    /**
     * Показать все наступившие напоминания, сдвинуть их время запуска и обновить счётчики.
     * Возвращает ближайшее будущее время запуска (мс), либо 0.
     */
    public static long processDueReminders(long nowMs) {
        // A nowMs of 0 means the current time. Work runs in two phases: due rows are read and
        // advanced while the cursor is open, and notifications are shown and rows written after it
        // is closed.
        if (0 == nowMs) nowMs = System.currentTimeMillis();

        // counts gathers how many rows selectDue returned for each parsed element; it replaces
        // pendingCounts at the end.
        HashMap<SessionManager.IntPair, Integer> counts = new HashMap<>();
        String sql = SqlQueries.PeriodicReminders.selectDue();
        HashSet<Reminder> due = new HashSet<>();
        long nextLaunch = 0;

        Cursor c = null;
        try {
            c = DbHelper.queryRaw(sql);
            if (
                    (null != c) &&
                            (c.getCount() > 0) &&
                            c.moveToFirst()
            ) {
                do {
                    // Columns are read by position: 0 object id, 1 type, 2 element, 3 caption, 4
                    // next launch time in seconds, 6 schedule string. Column 5 is not read; this
                    // matches the table layout in ensureTable.
                    String objectId = c.getString(0);
                    String objectType = c.getString(1);
                    String minitelElement = c.getString(2);
                    String caption = c.getString(3);
                    long nextLaunchTime = c.getLong(4);
                    String periodicValue = c.getString(6);

                    // Every returned row is counted for its element, whether or not it is due now.
                    SessionManager.IntPair element = Element.parseTalvovanId(minitelElement);
                    Integer count = counts.get(element);
                    if (null == count) count = 0;
                    counts.put(element, count + 1);

                    long nextLaunchMs = nextLaunchTime * 1000L;
                    // A due time is advanced until it lies after nowMs, so missed occurrences are
                    // skipped and a single notification is shown. A daily 06:00 reminder last due
                    // yesterday at 06:00, processed today at 10:00, steps to today 06:00, which is
                    // still not after now, and then to tomorrow 06:00. A result of 0 ends the loop
                    // and marks the reminder as finished.
                    if (nextLaunchMs <= nowMs) {
                        // наступило: сдвигаем время запуска за текущий момент
                        HashMap<String, String> config = parseConfig(periodicValue);
                        while (nextLaunchTime * 1000L <= nowMs) {
                            nextLaunchTime = computeNextLaunchFromMap(config, nextLaunchTime);
                            if (0 == nextLaunchTime) break;
                        }
                        if (nextLaunchTime > 0) {
                            nextLaunch = (0 == nextLaunch) ? nextLaunchTime * 1000L : Math.min(nextLaunch, nextLaunchTime * 1000L);
                        }
                        // The reminder is queued with its advanced time; it is shown only after
                        // the cursor is closed.
                        due.add(new Reminder(objectId, objectType, minitelElement, caption, periodicValue, nextLaunchTime));
                    } else if (0 == nextLaunch) {
                        // Reminders not yet due and the times just advanced for due reminders both
                        // contribute to the returned time. The minimum is kept in milliseconds.
                        nextLaunch = nextLaunchMs;
                    } else {
                        nextLaunch = Math.min(nextLaunch, nextLaunchMs);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (null != c) c.close();
        }

        NotificationManager nm = null;
        int shown = 0;
        // The notification manager is fetched on the first due reminder. If it cannot be obtained,
        // no reminder is shown or written back.
        for (Reminder reminder : due) {
            if (null == reminder) continue;

            if (null == nm) {
                nm = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (null == nm) continue;

            // звук только для первого показанного напоминания
            showReminder(nm, reminder.objectId, reminder.objectType, reminder.minitelElement, reminder.caption, shown == 0);

            long nextLaunchTime = reminder.nextLaunchTime;
            SessionManager.IntPair element = Element.parseTalvovanId(reminder.minitelElement);
            Integer count = counts.get(element);
            if (null == count) count = 0;
            // A reminder with no further launch no longer counts for its element. When an
            // element's count reaches 0 the entry is removed, so countOutstanding returns -1 for
            // that element.
            if (0 == nextLaunchTime) {
                // напоминание больше не повторится
                Integer left = count - 1;
                if (left < 0) left = 0;
                if (left == 0) {
                    counts.remove(element);
                } else {
                    counts.put(element, left);
                }
            }

            // The new next launch (0 when finished) and the current time are stored, both in
            // seconds, in the row keyed by object id and type.
            DbHelper.execSql(SqlQueries.PeriodicReminders.buildUpdateLaunchTimes(reminder.objectId, reminder.objectType, nextLaunchTime, nowMs / 1000L));
            ++shown;
        }

        // Badge recalculation is requested only when at least one reminder was shown.
        if (shown > 0) {
            AppNotificationManager.scheduleBadgeUpdate("periodic_recalculate");
        }

        // pendingCounts is replaced as a whole inside a lock on the map, so readers that also
        // synchronize on it see either the old counts or the new ones.
        synchronized (pendingCounts) {
            pendingCounts.clear();
            pendingCounts.putAll(counts);
        }

        // The returned value is the earliest future launch in milliseconds over all rows read, or
        // 0 when none remains.
        return nextLaunch;
    }
}
