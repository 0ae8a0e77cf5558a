/*
 * Groups search items under one calendar day. The constructor snaps any Unix-seconds timestamp to
 * local midnight and stores it as dayStart. add keeps non-null items in insertion order, and
 * itemAt and count give bounds-checked reads. ItemComparator orders items but is never applied
 * here.
 */
package ru.talvovan.app_288000059642.adapters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class DayGroup {
    public int dayStart;
    public List<SearchItem> items;

    // Newest first, then by id descending; nulls go last.
    public static final class ItemComparator implements Comparator<SearchItem> {
        public int compare(SearchItem a, SearchItem b) {
            if (a == null && b == null) {
                return 0;
            } else if (a != null && b == null) {
                return -1;
            } else if (a == null) {
                return 1;
            } else {
                // tc is only tested for zero. With times 200 and 100 the result is -100, so the
                // newer item sorts first. With equal times and ids 5 and 7 the result is 2, so the
                // higher id sorts first.
                int tc = a.time - b.time;

                if (tc == 0) {
                    return b.id - a.id;
                } else {
                    return b.time - a.time;
                }
            }
        }
    }

    public DayGroup(int dayStart) {
        items = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        // The cast to long happens before multiplying by 1000, so second values past about 2.1
        // million cannot overflow int.
        cal.setTimeInMillis((long) dayStart * 1000);
        // Zeroing every field below the day in the default time zone maps any moment of a day to
        // the same dayStart.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        this.dayStart = (int) (cal.getTimeInMillis() / 1000);
    }

    public void add(SearchItem item) {
        if (item == null) {
            return;
        }
        items.add(item);
    }

    public SearchItem itemAt(int index) {
        // An out-of-range index yields null instead of an exception.
        if (index < 0 || index >= items.size()) {
            return null;
        }

        return items.get(index);
    }

    public int count() {
        return items.size();
    }

}
