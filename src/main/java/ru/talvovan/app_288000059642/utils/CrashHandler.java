/*
 * Writes an uncaught exception's text and stack trace to the crash log, then passes the exception
 * to the default handler that was in place when this object was built. It must therefore be
 * constructed before it is installed as the default handler.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashHandler(Context context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String stackTrace = throwable == null ? "null throwable" : throwable.toString();

        if (throwable != null) {
            try {
                // A failure while building the stack trace is ignored, so at least the toString
                // text still reaches the crash log.
                stackTrace += AppLogger.getStackTrace(throwable);
            }
            catch (Exception ignored) {
                // NOP
            }
        }

        AppLogger.writeCrashLog(context, stackTrace);

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
