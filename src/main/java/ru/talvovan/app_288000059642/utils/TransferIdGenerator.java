/*
 * Produces transfer names such as download_<millis>_<id>; the synchronized counter restarts at 0
 * on reaching Integer.MAX_VALUE.
 */
package ru.talvovan.app_288000059642.utils;

public class TransferIdGenerator {
    public static int counter = 0;

    public static synchronized  int nextId()
    {
        ++counter;

        if(counter >= Integer.MAX_VALUE)
            counter = 0;

        return counter;
    }

    public static String generateName(boolean isDownload)
    {
        return String.format("%s_%d_%d", isDownload ? "download" : "upload", System.currentTimeMillis(), nextId());
    }
}
