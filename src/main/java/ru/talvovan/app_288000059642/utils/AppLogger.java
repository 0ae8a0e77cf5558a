/*
 * Collects the app's diagnostics. The level helpers write to Android Log and, when
 * SessionManager.isEnabled(), also to FileLogger. logToFile queues records onto
 * BackgroundHandler's handler, which appends them to named files under the cache's logs folder
 * through one cached java.util.logging FileHandler per file name. Crash dumps and full log files
 * join logcat output with the text from buildReport, and they go under the cache's crash and logs
 * folders. Before upload, prepareLogToSend closes a log's cached handler and renames its file to a
 * to-send name, so later writes start a fresh file. The send helpers all build a
 * LogSender.LogSendTask and execute it.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.TimeZone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import androidx.appcompat.app.AppCompatActivity;
import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.marks.FontSettingsController;

public class AppLogger {
	/**
	 * Maps a file name (the tag) to its open FileHandler. getLogHandler and prepareLogToSend both
	 * lock on this map, so creating and closing handlers cannot interleave.
	 */
	private static HashMap<String, FileHandler> fileHandlers = new HashMap<String, FileHandler>();
	/**
	 * Per-process counter that starts at 0. nextLogSequence raises it so that crash file names
	 * made in the same minute still differ.
	 */
	public static volatile long logSequence = 0;

	/**
	 * This always passes false, so it never reaches Log or FileLogger. Call logInfoIf with true to
	 * actually emit a line.
	 */
	public static void logInfo(String tag, String text) {
        logInfoIf(tag, text, false);
    }

	/**
	 * Output happens only when enabled is true.
	 */
	public static void logInfoIf(String tag, String text, boolean enabled) {
		if (!enabled) {
			return;
		}

		tag = StringUtils.orDefault(tag, "(NULL)");
		text = StringUtils.orDefault(text, "(empty)");
		Log.i(tag, text);
		if (SessionManager.isEnabled()) {
			FileLogger.logInfo(tag, text);
		}
	}

	/**
	 * The text becomes the record message. "service_log.txt" is the handler key, and through
	 * getLogFilePath it is also the file name under the cache's logs folder.
	 */
	public static void writeServiceLog(String text) {
		AppLogger.logToFile(text, "service_log.txt", true);
	}

	public static void noOpLog(String text) {
	}

	/**
	 * Delegates with enabled=false, so this call emits nothing. Use logVerboseIf with true for
	 * output.
	 */
	public static void logVerbose(String tag, String text) {
		AppLogger.logVerboseIf(tag, text, false);
	}

	/**
	 * Same flow as logInfoIf but at verbose level: null tag or text get placeholders, then Log.v,
	 * then FileLogger if the session flag is set.
	 */
	public static void logVerboseIf(String tag, String text, boolean enabled) {
		if (!enabled) {
			return;
		}

		tag = StringUtils.orDefault(tag, "(NULL)");
		text = StringUtils.orDefault(text, "(empty)");
		Log.v(tag, text);
		if (SessionManager.isEnabled()) {
			FileLogger.logVerbose(tag, text);
		}
	}
	
	/**
	 * Unlike logInfo, warnings and errors always reach Log. Missing tag and text become
	 * placeholders. The line is mirrored to FileLogger only when SessionManager.isEnabled().
	 */
	public static void logWarning(String tag, String text) {
		tag = StringUtils.orDefault(tag, "(NULL)");
		text = StringUtils.orDefault(text, "(empty)");
		Log.w(tag, text);
		if (SessionManager.isEnabled()) {
			FileLogger.logWarning(tag, text);
		}
	}

	/**
	 * The throwable goes to both Log.w and FileLogger, so its stack trace appears in each.
	 */
	public static void logWarningWithThrowable(String tag, String text, Throwable t) {
		tag = StringUtils.orDefault(tag, "(NULL)");
		text = StringUtils.orDefault(text, "(empty)");
		Log.w(tag, text, t);
		if (SessionManager.isEnabled()) {
			FileLogger.logWarningWithThrowable(tag, text, t);
		}
	}

	/**
	 * Queued to the background handler and appended to cache/logs/warnings_log.txt.
	 * getWarningsLogSize, getWarningsLogs and hasWarningsToSend all read that same file.
	 */
	public static void writeWarningsLog(String text) {
		AppLogger.logToFile(text, "warnings_log.txt", true);
	}

	/**
	 * Runs without an activity (null) and with refreshLayout -1, passing mode value 1 to the task.
	 * sendReportQuietly differs only in passing 3.
	 */
	public static void sendLogsQuietly(String caller) {
		LogSender.LogSendTask task = new LogSender.LogSendTask(null, caller, false, 1,
				-1, "Идет отправка отчета...");
		task.execute();
	}
	
	public static void sendLogsWithDialog(AppCompatActivity activity, String caller, String screen, boolean screenShot, int refreshLayout, Runnable onSuccess, Runnable onFail, String comment) {
		logInfo("SENDLOGS", String.format("activity=%s, ui=%s, r=%s,screen=%s", activity == null ? "(null)" : activity.toString(), StringUtils.orDefault(caller, "null"), StringUtils.orDefault(screen, null),
				String.valueOf(screenShot)));
		// The progress text picks one of two wordings, depending on whether a screenshot or a
		// report is being sent.
		String message = String.format("Идет отправка %s...", screenShot ? "снимка экрана" : "отчета");
		// The fourth argument is 0 here, while the quiet senders pass 1 or 3. All callbacks and
		// the comment are handed to the task unchanged.
		LogSender.LogSendTask task = new LogSender.LogSendTask(activity, caller, screenShot, 0, refreshLayout, message, onSuccess, onFail, comment);
		task.execute();
	}

	/**
	 * Convenience form with no callbacks, no screenshot and no comment.
	 */
	public static void sendLogs(AppCompatActivity activity, String caller, String screen, int refreshLayout) {
		sendLogsWithCallbacks(activity, caller, screen, refreshLayout, null, null);
	}

	public static void sendLogsWithCallbacks(AppCompatActivity activity, String caller, String screen, int refreshLayout, Runnable onSuccess, Runnable onFail) {
		sendLogsWithDialog(activity, caller, screen, false, refreshLayout, onSuccess, onFail, null);
	}

	/**
	 * Same as sendLogs but with refreshLayout fixed at 1.
	 */
	public static void sendLogsSimple(AppCompatActivity activity, String caller, String screen) {
		sendLogsWithDialog(activity, caller, screen, false, 1, null, null, null);
	}

	public static void sendLogsWithOptions(AppCompatActivity activity, String caller, String screen, boolean screenShot, int refreshLayout, Runnable onSuccess, Runnable onFail, String comment) {
		sendLogsWithDialog(activity, caller, screen, screenShot, refreshLayout, onSuccess, onFail, comment);
	}

	public static void sendReportQuietly(String caller) {
		LogSender.LogSendTask task = new LogSender.LogSendTask(null, caller, false, 3,
				-1, "Идет отправка отчета...");
		task.execute();
	}

	/**
	 * Writes cache/crash/crash_log_<UTC yyyy_MM_dd_HH_mm>_<sequence>.txt. The logcat dump comes
	 * first, and the short buildReport text is appended at the end. Only IOException is caught,
	 * and it is ignored, so a failed write leaves at most a partial file.
	 */
	public static void writeCrashLog(Context context, String errorDescription) {
		try {
			File cacheDir = context.getCacheDir();
			if (cacheDir == null) {
				return;
			}
			File spd = new File(cacheDir, "crash");
			spd.mkdirs();
			SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
			sf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The sequence suffix keeps names unique within one process. For example, two crashes
			// in the same UTC minute get suffixes 1 and 2.
			String filename = String.format("crash_log_%s_%d.txt", sf.format(new Date()), nextLogSequence());
			File logFile = new File(spd, filename);
			FileOutputStream outputStream = new FileOutputStream(logFile);
			Process process = null;
			try {
			// The report is built before logcat runs, but it is written after the dump, so it ends
			// up at the tail of the file.
			String stringAppInfo = buildReport(context, errorDescription, true);
			// read logcat
			String[] arrayOfString =
			{ "logcat", "-v", "threadtime", "-d" };
			// logcat with -d dumps the current buffer and exits, so this read loop ends at end of
			// stream instead of following new output.
			process = Runtime.getRuntime().exec(arrayOfString);
			InputStream inputStream = process.getInputStream();
			byte[] buffer = new byte[512];
			int bufferLength = 0;
			// The loop copies until read returns -1, in 512-byte chunks.
			while ((bufferLength = inputStream.read(buffer)) > -1) {
				outputStream.write(buffer, 0, bufferLength);
			}
			outputStream.write(stringAppInfo.getBytes());
			}
			finally {
				// Closing the stream and destroying the process runs even when reading logcat
				// fails.
				outputStream.close();
				if (process != null) {
					process.destroy();
				}
			}
		}
		catch (IOException ioe) {
		}
	}

	/**
	 * Null or empty data writes nothing. Otherwise cache/data/data.txt is replaced, so it holds
	 * only the latest data, and findDataFile later reports its path.
	 */
	public static void writeDataFile(String data) {
		if (data != null && data.length() > 0) {
			try {
				File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
				if (cacheDir == null) {
					throw new IOException("Cache directory inaccessible");
				}

				File spd = new File(cacheDir, "data");
				spd.mkdirs();
				String filename = "data.txt";
				File logFile = new File(spd, filename);
				// Opening a PrintWriter on the file and closing it empties any previous content
				// before the new bytes are written.
				PrintWriter writer = new PrintWriter(logFile);
				writer.print("");
				writer.close();
				FileOutputStream outputStream = new FileOutputStream(logFile);

				try {
					// Uses getBytes() with no charset argument, so the platform default encoding
					// decides the bytes.
					outputStream.write(data.getBytes());
				}
				finally {
					outputStream.close();
				}
			}
			catch (Throwable t) {
				// Any failure, including a missing cache directory, is logged here and not
				// rethrown.
				AppLogger.logException(t);
			}
		}
	}

	/**
	 * Creates an empty marker <configId>.config in the cache root. getConfigNames later lists
	 * these markers. A blank or null id and an existing file are both left alone.
	 */
	public static void touchConfigFile(Context context, String configId) {
		try {
			if (configId == null || configId.trim().length() == 0) {
				return;
			}
			File cacheDir = context.getCacheDir();
			if (cacheDir == null) {
				return;
			}
			String filename = configId + ".config";
			File logFile = new File(cacheDir, filename);
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
		}
		catch (IOException ioe) { // silently ignore
		}
	}

	/**
	 * The first argument is the record text and the second is the file name. If doLog is false or
	 * no background handler exists, the message is dropped. Otherwise the write runs later on that
	 * handler's thread.
	 */
	public static void logToFile(final String logName, final String tag, boolean doLog) {
		if (!doLog) {
			return;
		}
		Handler h = BackgroundHandler.getHandler();
		if (h != null) {
			h.post(new Runnable() {
				@Override
				public void run() {
					// Empty text or file name is checked inside the task and silently skipped.
					if (logName != null && logName.length() > 0 && tag != null && tag.length() > 0) {
						try {
							final FileHandler logHandler = getLogHandler(tag);
							if (logHandler != null) {
								// Level FINEST is fixed, so the formatter writes that level name
								// on every line.
								logHandler.publish(new LogRecord(Level.FINEST, logName));
							}
						}
						catch (Throwable ex) {
							logException(ex);
						}
					}
				}
			});
		}
	}

	public static void printLine(String text) {
		System.out.println(text);
	}

	/**
	 * Produces <logName><UTC yyyy_MM_dd_HH_mm>_<logId>.zip with no separator after logName. For
	 * example, logName "logs_" with logId 7 gives logs_YYYY_MM_DD_HH_mm_7.zip.
	 */
	public static String buildZipName(String logName, long logId) {
		SimpleDateFormat sformat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		sformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return String.format("%s%s_%d.zip", logName, sformat.format(new Date()), logId);
	}

	/**
	 * Joins GroupSeeder.getBrandName() with the SessionManager.getDefaultPort() value as "<brand>
	 * v=<n>".
	 */
	public static String getAreaAndVersion() {
		return String.format("%s v=%d", GroupSeeder.getBrandName(), SessionManager.getDefaultPort());
	}

	/**
	 * Returns absolute paths of the plain files in cache/crash, which is where writeCrashLog puts
	 * its files. Subfolders are skipped. The list is empty when the folder or cache dir is absent.
	 */
	public static ArrayList<String> listCrashFiles() {
		Context context = ApplicationCustom.getAppContext();
		ArrayList<String> crashFiles = new ArrayList<String>();
		File cacheDir = context.getCacheDir();
		if (cacheDir != null) {
			File spd = new File(cacheDir, "crash");
			if (spd.exists()) {
				for (File file : spd.listFiles()) {
					if (!file.isDirectory()) {
						crashFiles.add(file.getAbsolutePath());
					}
				}
			}
		}
		return crashFiles;
	}

	/**
	 * Looks only at cache/data/data.txt, the file writeDataFile fills, and returns its path only
	 * if it exists, otherwise null.
	 */
	public static String findDataFile() {
		try {
			File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
			if (cacheDir == null) {
				return null;
			}
			String cachePath = cacheDir.getAbsolutePath();
			if (cachePath.length() > 0) {
				String data = String.format("%s%s%s%s%s", cachePath, File.separator, "data", File.separator,
						"data.txt");
				File dataFile = new File(data);
				if (dataFile.exists()) {
					return data;
				}
			}
			return null;
		}
		catch (Exception ex) {
			logException(ex);
			return null;
		}
	}

	public static String getStackTrace(Throwable t) {
		return Log.getStackTraceString(t);
	}

	/**
	 * Returns null for an empty tag, for a path that cannot be built, or when opening the handler
	 * fails. In that last case nothing is cached, so the next call tries again.
	 */
	public static FileHandler getLogHandler(String tag) {
		if (StringUtils.isEmpty(tag)) {
			return null;
		}
		FileHandler handler = null;
		// There is one FileHandler per tag, created on first use under the map's lock so two
		// threads cannot open the same file twice. Handlers stay open until prepareLogToSend moves their file.
		synchronized (fileHandlers) {
			handler = fileHandlers.get(tag);
			if (handler == null) {
				try {
					String logFile = getLogFilePath(tag);
					if (StringUtils.isEmpty(logFile)) {
						return null;
					}
					// Appends to the file at the path (true), and the limit is 1024 * 1024 =
					// 1,048,576 bytes with a single file in rotation.
					handler = new FileHandler(logFile, 1024 * 1024, 1, true);
					// Each line reads "<time> <LEVEL>: <message>", then the stack trace on a new
					// line if one is attached, then a line separator. A null record or a
					// formatting error yields "", so nothing is written.
					handler.setFormatter(new Formatter() {
						@Override
						public String format(LogRecord record) {
							try {
								if (record != null) {
									StringBuilder buf = new StringBuilder();
									buf.append(StringUtils.formatTime(record.getMillis()));
									buf.append(" " + record.getLevel() + ": ");
									buf.append(formatMessage(record));
									Throwable thrown = record.getThrown();
									if (thrown != null) {
										buf.append(StringUtils.lineSeparator());
										buf.append(AppLogger.getStackTrace(thrown));
									}
									buf.append(StringUtils.lineSeparator());
									return buf.toString();
								}
							}
							catch (Exception ex) {
							}
							return "";
						}
					});
					fileHandlers.put(tag, handler);
				}
				catch (final Exception ex) {
					logException(ex);
				}
			}
		}
		return handler;
	}

	/**
	 * Builds <cache>/logs/<tag> and creates the logs folder if needed. For example, tag
	 * "warnings_log.txt" maps to <cache>/logs/warnings_log.txt, the same path logFileExists and
	 * prepareLogToSend compute. Any exception gives null.
	 */
	public static String getLogFilePath(String tag) {
		if (StringUtils.isEmpty(tag)) {
			return null;
		}
		try {
			File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
			File logFolder = new File(cacheDir, "logs");
			logFolder.mkdirs();
			return String.format("%s%s%s", logFolder.getAbsolutePath(), File.separator, tag);
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * shortVersion=true gives the compact text appended to crash files, starting with
	 * errorDescription. false gives the fuller text at the head of prepareLogsFile output, which
	 * adds font sizes, densities, connection state, free space and notification details.
	 */
	public static String buildReport(Context context, String errorDescription, boolean shortVersion) {
		StringBuilder sb = null;
		// Always true, so the "androidx:" line always reads true.
		boolean appcompat = true;
		String stringAppInfo;
		if (shortVersion) {
			sb = new StringBuilder(errorDescription);
			sb.append("\r\n");
			sb.append(String.format("current user = %s", String.valueOf(NClient.getRvsId())));
			sb.append("\r\n");

			sb.append("App version:\n");
			sb.append(String.valueOf(SessionManager.getDefaultPort()));
			sb.append("\r\n");

			sb.append("androidx:\n");
			sb.append(String.valueOf(appcompat));
			sb.append("\r\n");

			sb.append("Device fingerprint:\n");
			sb.append(Build.FINGERPRINT);
			sb.append("\r\n");

			sb.append("Time zone:\n");
			sb.append(AppLogger.getTimeZoneInfo());
			sb.append("\r\n");

			String android_sdk_and_os_version = Build.VERSION.RELEASE;
			String line = String.format("Android SDK: %d (%s)\r\n", Build.VERSION.SDK_INT, android_sdk_and_os_version);
			sb.append(line);

			line = String.format("area: %s\r\n", GroupSeeder.getBrandName());
			sb.append(line);

			line = String.format("version=%s\r\n", GroupSeeder.buildHostName());
			sb.append(line);

			line = String.format("%s %s\r\n", ScreenUtils.describeDisplaySize(), ScreenUtils.getScreenSizeName());
			sb.append(line);

			line = String.format("largeScreen=%s\r\n", String.valueOf(SessionManager.isScreenTestLayout()));
			sb.append(line);

			line = String.format("UserAuthFailedByServer -> %s", String.valueOf(SessionManager.isAuthFailedByServer()));
			sb.append(line);

			String installer = SessionManager.getInstallerPackage(context);
			line = String.format("installed from -> %s", StringUtils.orDefault(installer, "(null)"));
			sb.append(line);

			// The cache directory line describes ImageCache's directory, not the Context cache dir
			// used for the log files.
			File cacheDir = ImageCache.getCacheDir();
			String cacheDirInfo = "cache dir =";
			if (cacheDir != null) {
				cacheDirInfo = String.format("%s \"%s\"", cacheDirInfo, cacheDir.getAbsolutePath());
			}

			String dbDesc = DbHelper.describeState();
			sb.append(dbDesc);
			sb.append("\r\n");

			String catDesc = Catalog.describeState();
			sb.append(catDesc);
			sb.append("\r\n");

			sb.append(cacheDirInfo);
			sb.append("\r\n");
		}
		else {
			sb = new StringBuilder();
			String userInfo = "current user = " + String.valueOf(NClient.getRvsId());
			sb.append("\r\n");
			sb.append(userInfo);
			sb.append("\r\n");
			// The logInfo calls in this branch emit nothing. Values passed only to logInfo, such
			// as area, host name, screen size, largeScreen, the auth flag and installer, do not
			// appear in the long report.
			logInfo("AppInfo", userInfo);

			String packageInfo = String.format("App version:\n%d", SessionManager.getDefaultPort());
			String fingerPrint = String.format("Device fingerprint:\n%s", Build.FINGERPRINT);
			sb.append(packageInfo);
			sb.append("\r\n");

			sb.append("androidx:\n");
			sb.append(String.valueOf(appcompat));
			sb.append("\r\n");

			sb.append(fingerPrint);
			sb.append("\r\n");

			sb.append("Time zone:\n");
			sb.append(AppLogger.getTimeZoneInfo());
			sb.append("\r\n");

			logInfo("AppInfo", packageInfo);
			logInfo("AppInfo", fingerPrint);

			String fontSizes = FontSettingsController.describeSizes();
			sb.append(fontSizes);
			logInfo("AppInfo", fontSizes);

			// Display metrics are optional: if they cannot be read, the line is left out and the
			// report continues.
			try {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				String sizes = String.format("dp=%s sp=%s \r\n", String.valueOf(dm.density),
						String.valueOf(dm.scaledDensity));
				sb.append(sizes);
				logInfo("AppInfo", sizes);
			}
			catch (Exception ex) {
			}

			stringAppInfo = String.format("client is online = %s", String.valueOf(NClient.isOnline()));
			sb.append(stringAppInfo);
			sb.append("\r\n");
			logInfo("AppInfo", stringAppInfo);

			stringAppInfo = String.format("last connected server=\"%s\"", NClient.serverAddress);
			sb.append(stringAppInfo);
			sb.append("\r\n");
			sb.append(NClient.activeClientInfo);
			sb.append("\r\n");
			logInfo("AppInfo", stringAppInfo);
			logInfo("AppInfo", NClient.activeClientInfo);

			stringAppInfo = String.format("area:%s", GroupSeeder.getBrandName());
			logInfo("AppInfo", stringAppInfo);
			stringAppInfo = String.format("version=%s\r\n", GroupSeeder.buildHostName());
			logInfo("AppInfo", stringAppInfo);

			String android_sdk_and_os_version = Build.VERSION.RELEASE;
			stringAppInfo = String.format("Android SDK: %d (%s)", Build.VERSION.SDK_INT, android_sdk_and_os_version);
			sb.append(stringAppInfo);
			sb.append("\r\n");
			logInfo("AppInfo", stringAppInfo);

			stringAppInfo = String.format("%s %s", ScreenUtils.describeDisplaySize(), ScreenUtils.getScreenSizeName());
			logInfo("AppInfo", stringAppInfo);

			stringAppInfo = String.format("largeScreen=%s", String.valueOf(SessionManager.isScreenTestLayout()));
			logInfo("AppInfo", stringAppInfo);

			stringAppInfo = String.format("UserAuthFailedByServer -> %s",
					String.valueOf(SessionManager.isAuthFailedByServer()));
			logInfo("AppInfo", stringAppInfo);

			String installer = SessionManager.getInstallerPackage(context);
			stringAppInfo = String.format("installed from -> %s", StringUtils.orDefault(installer, "(null)"));
			logInfo("AppInfo", stringAppInfo);

			File cacheDir = ImageCache.getCacheDir();
			String cacheDirInfo = "cache dir =";
			if (cacheDir != null) {
				cacheDirInfo = String.format("%s \"%s\"", cacheDirInfo, cacheDir.getAbsolutePath());
			}

			// The download free-space line appears only when ImageCache has a directory. The
			// install free-space line is always present.
			if (cacheDir != null) {
				sb.append(String.format("memory_download=%d",  SessionManager.getFileFreeMb(cacheDir)));
				sb.append("\r\n");
			}
			sb.append(String.format("memory_install=%d",  SessionManager.getDataFreeMb()));
			sb.append("\r\n");


			String dbDesc = DbHelper.describeState();
			String catDesc = Catalog.describeState();
			sb.append(dbDesc);
			sb.append("\r\n");
			sb.append(catDesc);
			sb.append("\r\n");
			sb.append(cacheDirInfo);
			sb.append("\r\n");

			sb.append("NotifLay:");
			sb.append("\r\n");
			sb.append(AppNotificationManager.getLayoutName());
			sb.append("\r\n");
			sb.append("WrongElemsInfo:");
			sb.append(OrgNameFormatter.getCacheSummary());
			sb.append("\r\n");
			logInfo("AppInfo", dbDesc);
			logInfo("AppInfo", catDesc);
			logInfo("AppInfo", cacheDirInfo);
		}
		return sb.toString();
	}

	/**
	 * Writes cache/logs/bim_log_<UTC yyyy_MM_dd_HH_mm>_<timeStamp>.txt with the long report first,
	 * then screen if it is non-empty, then the logcat dump. Returns the absolute path, or "" on
	 * IOException after logging it as an error.
	 */
	public static String prepareLogsFile(AppCompatActivity activity, long timeStamp, String screen) {
		String result = "";
		File logFile = null;
		String stringAppInfo = null;
		Context context = ApplicationCustom.getAppContext();
		try {
			File cacheDir = context.getCacheDir();
			if (cacheDir == null) {
				throw new IOException("Cache directory inaccessible");
			}
			File lpd = new File(cacheDir, "logs");
			lpd.mkdirs();
			SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
			sf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String filename = String.format("bim_log_%s_%d.txt", sf.format(new Date()), timeStamp);
			logFile = new File(lpd, filename);
			FileOutputStream outputStream = new FileOutputStream(logFile);
			Process process = null;
			try {
			stringAppInfo = buildReport(context, null, false);
			outputStream.write(stringAppInfo.getBytes());
			if (!StringUtils.isEmpty(screen)) {
				outputStream.write(screen.getBytes());
			}
			// read logcat
			String[] arrayOfString =
			{ "logcat", "-v", "threadtime", "-d" };
			process = Runtime.getRuntime().exec(arrayOfString);
			InputStream inputStream = process.getInputStream();
			byte[] buffer = new byte[512];
			int bufferLength = 0;
			while ((bufferLength = inputStream.read(buffer)) > -1) {
				outputStream.write(buffer, 0, bufferLength);
			}
			}
			finally {
				outputStream.close();
				if (process != null) {
					process.destroy();
				}
			}
			result = logFile.getAbsolutePath();
		}
		catch (IOException ex) {
			AppLogger.logErrorWithThrowable("error", "Error preparing app's logs", ex);
		}
		return result;
	}
	/**
	 * Checks for a file of that name under cache/logs. It returns false for an empty name, a
	 * missing cache dir or an exception.
	 */
	public static boolean logFileExists(String warningsLogFinalName) {
		if (warningsLogFinalName == null || warningsLogFinalName.length() == 0) {
			return false;
		}
		try {
			File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
			if (cacheDir == null) {
				return false;
			}
			String cachePath = cacheDir.getAbsolutePath();
			if (cachePath.length() > 0) {
				String fromFileName = String.format("%s%s%s%s%s", cachePath, File.separator, "logs", File.separator,
						warningsLogFinalName);
				File logFile = new File(fromFileName);
				return logFile.exists();
			}
		}
		catch (Exception ex) {
			AppLogger.logException(ex);
		}
		return false;
	}

	/**
	 * Renames cache/logs/<warningsLogName> to <warningsLogFinalName> and returns the new path. If
	 * the final file already exists, its path is returned and the source keeps accumulating. A
	 * missing source or a failed rename yields null.
	 */
	public static String prepareLogToSend(String warningsLogName, String warningsLogFinalName) {
		if (warningsLogName == null || warningsLogName.length() == 0 || warningsLogFinalName == null || warningsLogFinalName.length() == 0) {
			return null;
		}
		try {
			File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
			if (cacheDir == null) {
				return null;
			}
			String cachePath = cacheDir.getAbsolutePath();
			if (cachePath.length() > 0) {
				String fromFileName = String.format("%s%s%s%s%s", cachePath, File.separator, "logs", File.separator,
						warningsLogName);
				String toFileName = String.format("%s%s%s%s%s", cachePath, File.separator, "logs", File.separator,
						warningsLogFinalName);

				File toLog = new File(toFileName);
				if (toLog.exists()) {
					return toFileName;
				}

				File logFile = new File(fromFileName);
				if (logFile.exists()) {
					toLog = new File(toFileName);
					toLog.createNewFile();
					// The cached handler is removed and closed before the rename, so it releases
					// the file. The next logToFile for this name then opens a new handler on a
					// new, empty source file.
					synchronized (fileHandlers) {
						FileHandler handler = fileHandlers.remove(warningsLogName);
						if (handler != null) {
							handler.close();
						}
					}
					if (logFile.setWritable(true) && logFile.renameTo(toLog)) {
						return toFileName;
					}
				}
			}
		}
		catch (Exception ex) {
			AppLogger.logException(ex);
		}
		return null;
	}

	/**
	 * True while a renamed warnings file is waiting in cache/logs, for example after
	 * getWarningsLogs moved it and before anything removes it.
	 */
	public static boolean hasWarningsToSend() {
		return logFileExists("warnings_log_to_send.txt");
	}

	/**
	 * Format is "<display name>;id=<id>;offset=<raw ms>". The raw offset ignores daylight saving.
	 * For example, a zone three hours ahead of UTC gives offset=10800000 (3 × 3600 × 1000).
	 */
	public static String getTimeZoneInfo() {
		TimeZone tz = null;
		String result = "unknownTZ";
		try {
			Calendar c = Calendar.getInstance();
			if (c != null) {
				tz = c.getTimeZone();
				if (tz != null) {
					result = String.format("%s;id=%s;offset=%d", tz.getDisplayName(), tz.getID(), tz.getRawOffset());
				}
			}
		}
		catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Returns a list with zero or one path: the token refresh log after it has been moved to its
	 * to-send name by prepareLogToSend.
	 */
	public static ArrayList<String> getTokenRefreshLogs() {
		Context context = ApplicationCustom.getAppContext();
		ArrayList<String> crashFiles = new ArrayList<String>();
		String logFinalName = "token_refresh_log_to_send.txt";
		String refreshLog = prepareLogToSend("token_refresh_log.txt", logFinalName);
		if (refreshLog != null && refreshLog.length() > 0) {
			crashFiles.add(refreshLog);
		}
		return crashFiles;
	}

	/**
	 * Pre-increment, so the first call in a process returns 1.
	 */
	public static long nextLogSequence() {
		return ++logSequence;
	}

	/**
	 * Builds a space-separated list of "cu=<id>" (only when the id is above 0) followed by every
	 * *.config marker name without the extension. When nothing is found, or an exception occurs
	 * before anything is added, it returns "unknown ".
	 */
	public static String getConfigNames() {
		StringBuilder sb = new StringBuilder();
		try {
			// current user id
			int user = NClient.getRvsId();
			if (user > 0) {
				sb.append("cu=");
				sb.append(user);
				sb.append(" ");
			}

            File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
			if (cacheDir != null && cacheDir.exists()) {
				for (File configFile : cacheDir.listFiles()) {
					if (configFile.isDirectory()) {
						continue;
					}
					String appConfigName = configFile.getName();
					if (appConfigName.endsWith(".config")) {
						String name = appConfigName;
						// Removes the 7 characters of ".config". For example, "abc.config" becomes
						// "abc".
						name = name.substring(0, name.length() - 7);
						sb.append(name);
						sb.append(" ");
					}
				}
			}
		}
		catch (Exception ex) {
		}
		return sb.length() == 0 ? "unknown " : sb.toString();
	}

	/**
	 * Size of the active cache/logs/warnings_log.txt as reported by SessionManager.getFileSize. It
	 * returns 0 without a cache dir or on an exception.
	 */
	public static long getWarningsLogSize() {
		try {
			File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
			if (cacheDir == null) {
				return 0;
			}
			String cachePath = cacheDir.getAbsolutePath();
			if (cachePath.length() > 0) {
				String fromFileName = String.format("%s%s%s%s%s", cachePath, File.separator, "logs", File.separator,
						"warnings_log.txt");
				return SessionManager.getFileSize(fromFileName);
			}
		}
		catch (Exception ex) {
			AppLogger.logException(ex);
		}
		return 0;
	}

	/**
	 * Same pattern as getTokenRefreshLogs for warnings_log.txt, which becomes
	 * warnings_log_to_send.txt. The result has at most one entry.
	 */
	public static ArrayList<String> getWarningsLogs() {
		Context context = ApplicationCustom.getAppContext();
		ArrayList<String> crashFiles = new ArrayList<String>();
		String logFinalName = "warnings_log_to_send.txt";
		String warningLog = prepareLogToSend("warnings_log.txt", logFinalName);
		if (warningLog != null && warningLog.length() > 0) {
			crashFiles.add(warningLog);
		}
		return crashFiles;
	}

	/**
	 * Passes false, so nothing is logged. Only logDebugIf with true writes to Log.d and
	 * FileLogger.
	 */
	public static void logDebug(String tag, String text) {
		logDebugIf(tag, text, false);
	}

	public static void logDebugIf(String tag, String text, boolean enabled) {
		if(!enabled) {
			return;
		}

		tag = StringUtils.orDefault(tag, "(NULL)");
		text = StringUtils.orDefault(text, "(empty)");
		Log.d(tag, text);
		if (SessionManager.isEnabled()) {
			FileLogger.logDebug(tag, text);
		}
	}

	/**
	 * Errors, like warnings, always reach Log.e, and they reach FileLogger only when the session
	 * flag is set.
	 */
	public static void logError(String tag, String text) {
		tag = StringUtils.orDefault(tag, "(NULL)");
		text = StringUtils.orDefault(text, "(empty)");
		Log.e(tag, text);
		
		if (SessionManager.isEnabled()) {
			FileLogger.logError(tag, text);
		}
	}

	public static void logErrorWithThrowable(String tag, String text, Throwable t) {
		tag = StringUtils.orDefault(tag, "(NULL)");
		text = StringUtils.orDefault(text, "(empty)");
		Log.e(tag, text, t);
		
		if (SessionManager.isEnabled()) {
			FileLogger.logErrorWithThrowable(tag, text, t);
		}
	}

	/**
	 * A null throwable is ignored. Otherwise the stack trace goes to standard error, and also to
	 * FileLogger when enabled.
	 */
	public static void logException(Throwable t) {
		if (t == null) {
			return;
		}
		t.printStackTrace();
		if (SessionManager.isEnabled()) {
			FileLogger.logException(t);
		}
	}

	/**
	 * Always logs one warning. If c is null or reading the headers throws, the text ends at "wrong
	 * response headers=" with nothing after it.
	 */
	public static void logResponseHeaders(HttpURLConnection c) {
		String headers = "";
		if (c != null) {
			try {
				headers = c.getHeaderFields().toString() + " response message=" + StringUtils.orDefault(c.getResponseMessage(), "");
			}
			catch (Exception ex) {
			}
		}
		AppLogger.logWarning("HEADERS", "wrong response headers=" + headers);
	}
}
