/*
 * Builds reminder rules the way the reminder dialog stores them and serialises them with
 * DateUtils.formatConfig. The tests then check where the next run lands for daily (type 0), weekly
 * (1), monthly (2) and yearly (3) rules. computeNextLaunch takes the current time in milliseconds,
 * while computeNextLaunchFromMap takes the previous launch in seconds. Both return seconds, and 0
 * once the rule has ended. All dates are local times in early 2030.
 */
package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /** Local time on a day of January 2030 (the 15th is a Tuesday), in milliseconds. */
    private static long jan(int day, int hour, int minute) {
        // clear() zeroes every field, milliseconds included, so each result divides exactly by
        // 1000.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.JANUARY, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /** A rule as the reminder dialog stores it: dates without time of day, in milliseconds. */
    private static String rule(int type, String key, String value, int hour, int minute, long begin, long end) {
        HashMap<String, String> m = new HashMap<>();
        m.put(key, value);
        // Every rule built here gets week_index 1; only the key passed in varies.
        m.put("week_index", "1");
        m.put("hours_start", String.valueOf(hour));
        m.put("minutes_start", String.valueOf(minute));
        m.put("date_begin", String.valueOf(begin));
        // An open-ended rule is written by leaving date_end out rather than storing 0.
        if (end > 0)
            m.put("date_end", String.valueOf(end));
        return DateUtils.formatConfig(type, m);
    }

    @Test
    public void dailyRuleStartsOnItsStartDayAtItsStartTime() {
        String today = rule(0, "day", "1", 15, 30, jan(15, 0, 0), 0);
        assertTrue(DateUtils.isValidConfigString(today));
        // an afternoon start later the same day
        assertEquals(jan(15, 15, 30) / 1000, DateUtils.computeNextLaunch(today, jan(15, 13, 0)));

        String later = rule(0, "day", "1", 9, 0, jan(18, 0, 0), 0);
        assertEquals(jan(18, 9, 0) / 1000, DateUtils.computeNextLaunch(later, jan(15, 13, 0)));
        // From the launch at 9:00 on the 18th, a rule with day 1 fires again 24 hours later, on
        // the 19th.
        assertEquals(jan(19, 9, 0) / 1000,
                DateUtils.computeNextLaunchFromMap(DateUtils.parseConfig(later), jan(18, 9, 0) / 1000));
    }

    @Test
    public void weeklyRuleGoesToTheNextChosenDay() {
        assertEquals(Calendar.TUESDAY, dayOfWeek(jan(15, 0, 0)));
        String monFri = rule(1, "days", "m;f;", 9, 0, jan(15, 0, 0), 0);
        HashMap<String, String> config = DateUtils.parseConfig(monFri);
        // From Tuesday the 15th at 10:00, the next Monday or Friday is Friday the 18th; from there
        // the rule wraps to Monday the 21st.
        assertEquals(jan(18, 9, 0) / 1000, DateUtils.computeNextLaunch(monFri, jan(15, 10, 0)));
        assertEquals(jan(21, 9, 0) / 1000, DateUtils.computeNextLaunchFromMap(config, jan(18, 9, 0) / 1000));
    }

    @Test
    public void ruleEndsOnItsEndDate() {
        String until17 = rule(0, "day", "1", 9, 0, jan(15, 0, 0), jan(17, 0, 0));
        HashMap<String, String> config = DateUtils.parseConfig(until17);
        // date_end is midnight of the 17th, yet a 9:00 launch that day is still produced, so the
        // end day counts in full. The launch after it yields 0.
        assertEquals(jan(17, 9, 0) / 1000, DateUtils.computeNextLaunchFromMap(config, jan(16, 9, 0) / 1000));
        assertEquals(0, DateUtils.computeNextLaunchFromMap(config, jan(17, 9, 0) / 1000));
        assertEquals(0, DateUtils.computeNextLaunch(until17, jan(17, 10, 0)));
    }

    @Test
    public void dailyRuleSetAfterItsStartTimeBeginsTheNextDay() {
        String today = rule(0, "day", "1", 9, 0, jan(15, 0, 0), 0);
        // The 9:00 start has passed by 13:00 on the start day, so the first launch moves to 9:00
        // on the 16th.
        assertEquals(jan(16, 9, 0) / 1000, DateUtils.computeNextLaunch(today, jan(15, 13, 0)));
    }

    @Test
    public void monthlyRuleGoesToTheChosenOccurrenceOfItsWeekday() {
        HashMap<String, String> m = new HashMap<>();
        m.put("month_index", "1");
        m.put("weekday_index", "1");   // the second ...
        m.put("weekday", "m");         // ... Monday of the month
        m.put("hours_start", "9");
        m.put("minutes_start", "0");
        m.put("date_begin", String.valueOf(jan(1, 0, 0)));
        HashMap<String, String> config = DateUtils.parseConfig(DateUtils.formatConfig(2, m));
        // from the second Monday of January 2030 to that of February (the 4th is the first)
        assertEquals(feb(11, 9, 0) / 1000, DateUtils.computeNextLaunchFromMap(config, jan(14, 9, 0) / 1000));
    }

    @Test
    public void yearlyRuleStartsInItsMonth() {
        HashMap<String, String> m = new HashMap<>();
        m.put("month_day", "10");
        m.put("month_index", "2");     // March
        m.put("hours_start", "9");
        m.put("minutes_start", "0");
        m.put("date_begin", String.valueOf(jan(15, 0, 0)));
        String march10 = DateUtils.formatConfig(3, m);
        assertTrue(DateUtils.isValidConfigString(march10));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.MARCH, 10, 9, 0, 0);
        // Counted from 15 January, the next 10 March at 9:00 falls in the same year.
        assertEquals(c.getTimeInMillis() / 1000, DateUtils.computeNextLaunch(march10, jan(15, 13, 0)));
    }

    private static long feb(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.FEBRUARY, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Reads the weekday in the default time zone, the same zone jan() builds its times in.
     */
    private static int dayOfWeek(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_WEEK);
    }
}
