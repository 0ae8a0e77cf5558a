/*
 * Lazily starts one shared HandlerThread and hands out a single Handler bound to its looper
 * through getHandler.
 */
package ru.talvovan.app_288000059642.utils;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import ru.talvovan.app_288000059642.network.SessionManager;

public class BackgroundHandler {

    private static HandlerThread workerThread = null;
    private static Handler workerHandler = null;

    public static Handler getHandler() {
        try {
            if (workerHandler == null) {
                if (workerThread == null) {
                    workerThread = new HandlerThread(FileLogger.class.getSimpleName(), 19);
                    workerThread.start();
                }
                // From P on, Handler.createAsync makes posted messages asynchronous, so sync
                // barriers on that looper do not hold them back.
                workerHandler = SessionManager.isSdkAtLeast(Build.VERSION_CODES.P) ? Handler.createAsync(workerThread.getLooper()) : new Handler(workerThread.getLooper());
            }
        } catch (Exception ignore) {
            // On failure the caller gets null; the next call tries again and reuses the thread if
            // it was already created.
            workerHandler = null;
        }
        return workerHandler;
    }

}
