/*
 * Measures named intervals: start records the current time under a tag, and logElapsed logs the
 * milliseconds since then and forgets the tag, so each start is reported at most once.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.HashMap;

public class LoadTimer
{
    /**
     * Static and unsynchronized, so timings are shared process-wide; starting a tag again
     * overwrites its earlier start time.
     */
    static private HashMap<String, Long> timeMap = new HashMap<String, Long>();

    public static void logElapsed(String tag)	{
        long currentTime = System.currentTimeMillis();
        if (tag == null)
            return;
        Long startTime = timeMap.get(tag);
        if (startTime == null)
            return;
        long elapsedTime = currentTime - startTime;
        AppLogger.logInfo("<-LT->", String.format("%s > %d ms", tag, elapsedTime) );
        timeMap.remove(tag);
    }

    public static void stopContactsTimer() {
        logElapsed("loading_contacts");
    }

    public static void start(String tag) {
        if (tag == null)
            return;
        timeMap.put(tag, System.currentTimeMillis());
    }

    public static void startContactsTimer() {
        start("loading_contacts");
    }


}
