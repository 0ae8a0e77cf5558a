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
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.JANUARY, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /** A rule as the reminder dialog stores it: dates without time of day, in milliseconds. */
    private static String rule(int type, String key, String value, int hour, int minute, long begin, long end) {
        HashMap<String, String> m = new HashMap<>();
        m.put(key, value);
        m.put("week_index", "1");
        m.put("hours_start", String.valueOf(hour));
        m.put("minutes_start", String.valueOf(minute));
        m.put("date_begin", String.valueOf(begin));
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
        assertEquals(jan(19, 9, 0) / 1000,
                DateUtils.computeNextLaunchFromMap(DateUtils.parseConfig(later), jan(18, 9, 0) / 1000));
    }

    @Test
    public void weeklyRuleGoesToTheNextChosenDay() {
        assertEquals(Calendar.TUESDAY, dayOfWeek(jan(15, 0, 0)));
        String monFri = rule(1, "days", "m;f;", 9, 0, jan(15, 0, 0), 0);
        HashMap<String, String> config = DateUtils.parseConfig(monFri);
        assertEquals(jan(18, 9, 0) / 1000, DateUtils.computeNextLaunch(monFri, jan(15, 10, 0)));
        assertEquals(jan(21, 9, 0) / 1000, DateUtils.computeNextLaunchFromMap(config, jan(18, 9, 0) / 1000));
    }

    @Test
    public void ruleEndsOnItsEndDate() {
        String until17 = rule(0, "day", "1", 9, 0, jan(15, 0, 0), jan(17, 0, 0));
        HashMap<String, String> config = DateUtils.parseConfig(until17);
        assertEquals(jan(17, 9, 0) / 1000, DateUtils.computeNextLaunchFromMap(config, jan(16, 9, 0) / 1000));
        assertEquals(0, DateUtils.computeNextLaunchFromMap(config, jan(17, 9, 0) / 1000));
        assertEquals(0, DateUtils.computeNextLaunch(until17, jan(17, 10, 0)));
    }

    private static int dayOfWeek(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_WEEK);
    }
}
