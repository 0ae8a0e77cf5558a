/*
 * Writes app log lines to rotating files in a logs folder under the cache directory, using
 * java.util.logging. Each static log method queues a task on the shared background handler. That
 * task gets the lazily created singleton, builds a LogRecord whose message is "tag: message", and
 * publishes it through a FileHandler with a custom line format. A message is dropped when no
 * background handler is available or the file handler could not be opened. listLogFiles returns
 * the paths of the files written.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class FileLogger
{

    /**
     * Incremented by the warning, error and exception methods.
     */
    private static volatile int logCount = 0;
    private static FileLogger instance = null;
    /**
     * Null when the log file could not be opened; the queued tasks then return without writing.
     */
    private FileHandler fileHandler = null;

    private FileLogger()
    {

    }

    /**
     * Creates the logs folder under the cache directory if needed and returns the base path
     * <cache>/logs/app_log.txt, or null if anything throws.
     */
    private static String getLogFilePath()
    {
        try
        {
            Context context = ApplicationCustom.getAppContext();
            File cacheDir = context.getCacheDir();

            File logDir=null;
            logDir = new File(cacheDir, "logs");
            logDir.mkdirs();

            return String.format("%s%s%s%s", logDir.getAbsolutePath(), File.separator, "app_log", ".txt");
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * With a count of two and no %g in the pattern, FileHandler adds the generation after a dot,
     * giving app_log.txt.0 and app_log.txt.1, and it keeps a lock file ending in .lck; the name
     * filter keeps the log files and skips the lock. Returns null rather than an empty list when
     * the folder is missing or holds no log file.
     */
    public static ArrayList<String> listLogFiles()
    {
        ArrayList<String> lst = null;
        try
        {
            Context context = ApplicationCustom.getAppContext();
            File cacheDir = context.getCacheDir();
            if (cacheDir==null) return lst;

            File logDir = new File(cacheDir, "logs");
            if (!logDir.exists()) return lst;

            File[] flst = logDir.listFiles();

            for (File f : flst)
            {
                if (f.isDirectory()) continue;

                String n = f.getName();

                if (n==null) continue;

                if (!n.startsWith("app_log")) continue;
                if (n.endsWith(".lck")) continue;

                if (lst==null) lst = new ArrayList<>();
                lst.add(f.getAbsolutePath());

            }
        } catch (Exception e)
        {
            AppLogger.logException(e);
        }
        return lst;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    public static FileLogger getInstance()
    {
        if (instance==null)
        {
            instance = new FileLogger();
            instance.initFileHandler();
        }

        return instance;
    }

    /**
     * Maps the five levels this class uses to short codes: FINE to V, CONFIG to D, INFO to I,
     * WARNING to W and SEVERE to E; any other level prints its name, and null prints UN.
     */
    public static String levelToCode(Level l)
    {
        //если вдруг мы не сможем идентифицировать уровень
        if (l==null) return "UN";

        int level = l.intValue();
        if (level== Level.FINE.intValue()) return "V";
        if (level==Level.CONFIG.intValue()) return "D";
        if (level==Level.INFO.intValue()) return "I";
        if (level==Level.WARNING.intValue()) return "W";
        if (level==Level.SEVERE.intValue()) return "E";

        return l.toString();
    }
    private void initFileHandler()
    {
        try
        {
            String logPath = getLogFilePath();
            if (logPath!=null)
            {
                try
                {

                    // Up to 2048*1024 = 2,097,152 bytes per file across two rotating files, and
                    // output is appended to existing files when the handler opens.
                    fileHandler = new FileHandler(logPath, 2048*1024, 2, true);
                    fileHandler.setFormatter(new Formatter()
                    {
                        // A record becomes one line, e.g. "<timestamp> D/NIR: text" for a debug
                        // call with tag NIR, with the stack trace after it when one is attached;
                        // any exception while formatting yields an empty string.
                        @Override
                        public String format(LogRecord aLogRecord)
                        {
                            try
                            {
                                if (aLogRecord == null)
                                {
                                    return "";
                                }

                                StringBuilder logLine = new StringBuilder();
                                logLine.append(StringUtils.formatTimestamp(aLogRecord.getMillis()));
                                logLine.append(" " + levelToCode(aLogRecord.getLevel()) + "/");
                                logLine.append(formatMessage(aLogRecord));
                                Throwable t = aLogRecord.getThrown();
                                if (t != null)
                                {
                                    logLine.append(StringUtils.lineSeparator());
                                    logLine.append(AppLogger.getStackTrace(t));
                                }
                                logLine.append(StringUtils.lineSeparator());
                                return logLine.toString();

                            } catch (Exception e)
                            {

                            }
                            return "";
                        }
                    });
                } catch (Exception e)
                {
                    // A failed open leaves fileHandler null, and logging then stays off without
                    // any error.
                    fileHandler = null;
                }

            }
        } catch (Exception e)
        {
            fileHandler = null;
        }

    }

    /**
     * Debug messages use CONFIG, so they appear with code D.
     */
    public static void logDebug(String tag, String message)
    {
        postLog(Level.CONFIG, tag, message);
    }

    public static void logError(String tag, String message)
    {
        logCount++;
        postLog(Level.SEVERE, tag, message);
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable throwable)
    {
        logCount++;
        postLogWithThrowable(Level.SEVERE, tag, message, throwable);
    }

    /**
     * The exception is written as an error with tag EXCEPT, with its stack trace as the message.
     */
    public static void logException(Throwable e)
    {
        try
        {

            String stackTraceText = AppLogger.getStackTrace(e);
            logCount++;
            logError("EXCEPT", stackTraceText);
        } catch (Exception e2)
        {
            //nothing
        }
    }

    public static void logInfo(String tag, String message)
    {
        postLog(Level.INFO, tag, message);
    }

    public static void logVerbose(String tag, String message)
    {
        postLog(Level.FINE, tag, message);
    }

    public static void logWarning(String tag, String message)
    {
        logCount++;
        postLog(Level.WARNING, tag, message);
    }

    public static void logWarningWithThrowable(String tag, String message, Throwable throwable)
    {
        logCount++;
        postLogWithThrowable(Level.WARNING, tag, message, throwable);
    }

    /**
     * Nothing is written when the background handler is missing, and the caller never waits for
     * the file write.
     */
    private static void postLog(final Level level, final String tag, final String message)
    {
        Handler h = BackgroundHandler.getHandler();
        if (h != null)
        {
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // If the singleton does not exist yet, the first queued task to run
                        // creates it, and the file handler with it.
                        FileLogger inst = FileLogger.getInstance();
                        if (inst!=null)
                        {
                            if (inst.fileHandler==null) return;
                        }

                        // A null tag prints as (NULL) and a null message as (empty).
                        LogRecord logRecord = new LogRecord(level,
                                String.format("%s: %s",
                                        StringUtils.valueOrDefault(tag, "(NULL)"),
                                        StringUtils.valueOrDefault(message, "(empty)")
                                )
                        );
                        inst.fileHandler.publish(logRecord);
                    } catch (Exception e)
                    {
                        //do nothing
                    }
                }
            });
        }
    }

    /**
     * Works like postLog, but attaches the throwable so the formatter adds its stack trace.
     */
    private static void postLogWithThrowable(final Level level, final String tag,
                                             final String message,
                                             final Throwable throwable)
    {
        Handler h = BackgroundHandler.getHandler();
        if (h != null)
        {
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        FileLogger inst = FileLogger.getInstance();
                        if (inst!=null)
                        {
                            if (inst.fileHandler==null) return;
                        }

                        LogRecord logRecord = new LogRecord(level,
                                String.format("%s: %s",
                                        StringUtils.valueOrDefault(tag, "(NULL)"),
                                        StringUtils.valueOrDefault(message, "(empty)")
                                )
                        );
                        logRecord.setThrown(throwable);
                        inst.fileHandler.publish(logRecord);
                    } catch (Exception e)
                    {
                        //do nothing
                    }
                }
            });
        }
    }
}
