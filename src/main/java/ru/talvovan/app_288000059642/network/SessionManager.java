/*
 * Keeps the app's session state and the helpers around it. A singleton created on demand boots the
 * common and per-user areas. A self-rescheduling job switches logging between two files in the
 * cache directory. Static helpers build MD5-based auth tokens, a per-build device key (srk) kept
 * in PrefsCache, sequence numbers and time-zone shifts, and they read screen, keyguard and storage
 * state. initForActivity runs its boot only while no instance exists, and the auto-login branch
 * finishes on a background thread. Nested value types pack pairs and triples of ints, and
 * DbWriteBatch holds message writes back while a batch is open.
 */
package ru.talvovan.app_288000059642.network;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UnknownRequests;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.AutoAway;
import ru.talvovan.app_288000059642.utils.BitmapCache;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;
import ru.talvovan.app_288000059642.utils.PushTokenHelper;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ElementInfoCache;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ConnectivityReceiver;
import ru.talvovan.app_288000059642.utils.WebDavDatabase;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.DateUtils;
import ru.talvovan.app_288000059642.appinfo.UcbSubscription;

public class SessionManager {
    /**
     * Last sequence number handed out. nextSequence seeds it from the clock while it is zero or
     * negative.
     */
    public static volatile long sequence;
    /**
     * Offset in seconds that getTimeZoneOffset uses when it is positive. At zero or below, the
     * device zone's offset is computed on each call instead.
     */
    public static int timeZoneOffset;
    /**
     * Counts calls to initCommonAreaOnce. Only the first call does the work.
     */
    public static int logInitCount;

    /**
     * Idle seconds before auto-away and auto-NA. loadOptions overwrites both, and its fallback for
     * NA is 30 minutes, not the 23 used here.
     */
    public static int autoAwaySeconds = 7 * 60;
    public static int autoNaSeconds = 23 * 60;

    /**
     * Set by handleEvent on event type 41. Nothing in this class resets it.
     */
    public static boolean serverFlag = false;

    /**
     * Paths of the two rotating log files, added by chooseLogFile. While the list is empty,
     * hasAnyLogFile and isActiveLogFile return false.
     */
    public static ArrayList<String> logFiles = new ArrayList<>();
    /**
     * Log path that the rotation job compares against. While it is empty, isLogSmall reports
     * false, so every rotation run calls chooseLogFile.
     */
    public String currentLogPath = "";
    // Once per process, as the receivers register with MainSubscr for good: a restarted session
    // (restartSession) keeps them, and initUserArea restarts them for its user.
    public static ru.talvovan.app_288000059642.appinfo.CatalogStore dataStore = null;
    public static ru.talvovan.app_288000059642.appinfo.MsgSubscr cacheStore = null;
    public static ru.talvovan.app_288000059642.appinfo.ObjectStore prefsStore = null;
    /**
     * initUserArea sets this to true even when DbHelper reports not ready; that case is only
     * logged.
     */
    public boolean dbInitialized = false;

    /**
     * Milliseconds between log rotation runs: 10 * 1000 = 10 seconds.
     */
    public static final int LOG_ROTATE_DELAY = 10 * 1000;

    /**
     * Runs every LOG_ROTATE_DELAY ms through WakeLockJobQueue. It logs the log files' state,
     * quietly sends the warnings log once it reaches 1 MiB and hasWarningsToSend is false, and
     * switches to another log file when the current one is missing or 3 MiB or larger.
     */
    public static Runnable logRotateTask = new Runnable() {
        @Override
        public void run() {
            try {
                // With no session yet the work is skipped, but the finally block still
                // reschedules, so the job keeps polling until an instance exists.
                if (instance == null) {
                    return;
                }

                instance.reportLogs();

                // The limit is 1024 * 1024 = 1,048,576 bytes. A warnings log at or above it is
                // sent, tagged "from rotate", only when hasWarningsToSend is false.
                if (!AppLogger.hasWarningsToSend()) {
                    long warningLog = AppLogger.getWarningsLogSize();
                    if (warningLog >= 1024 * 1024) {
                        AppLogger.sendReportQuietly("from rotate");
                    }
                }

                // isLogSmall is false for a missing file or one of 3 MiB or more. chooseLogFile
                // then keeps, creates or empties a file as its cases decide.
                if (!isLogSmall(instance.currentLogPath)) {
                    String logFile = instance.chooseLogFile();
                    AppLogger.logVerbose("logrotate", "new log -> " + logFile);
                    // Only a changed path calls onLogRotated, so picking the same file again does
                    // nothing.
                    if (!instance.currentLogPath.equals(logFile)) {
                        instance.onLogRotated(logFile);
                    }
                }
            } finally {
                // Rescheduling in finally keeps the loop going even if a step above throws. Each
                // run queues the next one, so a caller has to queue the first run.
                ru.talvovan.app_288000059642.utils.WakeLockJobQueue.addDelayedJob(logRotateTask, LOG_ROTATE_DELAY);
            }
        }
    };

    /**
     * Cached result of isScreenTestLayout as "true" or "false". null means it has not been
     * measured yet.
     */
    public static String screenTestResult = null;

    /**
     * Set once initSslProvider succeeds; after that the method returns at once.
     */
    private static boolean sslReady = false;

    private static SessionManager instance = null;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private SessionManager() {

    }

    /**
     * Creates the singleton on the first call. EventBus.init and the PrefsCache init run on every
     * call, not only the first.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        EventBus.init();
        ru.talvovan.app_288000059642.utils.PrefsCache.getInstance().init();
        return instance;
    }

    /** The next initForActivity starts the session again, as at app start. */
    public static void restartSession() {
        // Only the reference is dropped. The static stores, logFiles and logInitCount keep their
        // values, so on the next boot initCommonAreaOnce just logs and returns.
        instance = null;
    }

    /**
     * UI may appear only when the screen is on, the keyguard is not locked and some activity is
     * started. The checks run in that order and stop at the first one that fails.
     */
    public static boolean canShowUi() {
        if (isScreenOff()) {
            return false;
        }
        if (isKeyguardLocked()) {
            return false;
        }
        return ApplicationCustom.isAnyActivityStarted();
    }

    /**
     * API 20 and up use isInteractive; older versions use isScreenOn. Without a PowerManager the
     * screen counts as on.
     */
    public static boolean isScreenOff() {
        PowerManager pm = (PowerManager) ApplicationCustom.getAppContext()
                .getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (SessionManager.isSdkAtLeast(20)) {
                return !pm.isInteractive();
            }
            else {
                return !pm.isScreenOn();
            }
        }
        return false;
    }

    /**
     * Formats "brand:tag"; for example, tag "sync" gives "<brand>:sync". A null tag becomes
     * "some_wake_lock".
     */
    public static String buildWakeLockTag(final String tag) {
        return String.format("%s:%s",
                ru.talvovan.app_288000059642.database.GroupSeeder.getBrandName(),
                ru.talvovan.app_288000059642.bbcode.StringUtils.defaultIfNull(tag, "some_wake_lock"));
    }

    public static void clearCache() {
    }

    /**
     * Uses inKeyguardRestrictedInputMode. Returns false when no KeyguardManager is available.
     */
    public static boolean isKeyguardLocked() {
        KeyguardManager km = (KeyguardManager) ApplicationCustom.getAppContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        return (km != null) ? km.inKeyguardRestrictedInputMode() : false;
    }

    /**
     * Queues MarkManager.syncFavoritesTask. A delay of zero or below becomes 100 ms, so -5 gives
     * 100.
     */
    public static void scheduleRefresh(final int startDelay) {
        int delay = startDelay;
        if (delay <= 0) {
            delay = 100;
        }
        WakeLockJobQueue.addDelayedJob(ru.talvovan.app_288000059642.appinfo.MarkManager.syncFavoritesTask, delay);
    }

    /**
     * Queues MarkManager.delayedSyncTask, clamping the delay the same way as scheduleRefresh.
     */
    public static void scheduleDelayedSync(final int startDelay) {
        int delay = startDelay;
        if (delay <= 0) {
            delay = 100;
        }
        WakeLockJobQueue.addDelayedJob(ru.talvovan.app_288000059642.appinfo.MarkManager.delayedSyncTask, delay);
    }

    /**
     * The key is the hex MD5 of a fixed prefix plus Build.FINGERPRINT, so every device with the
     * same build fingerprint gets the same value. If hashing throws, a fixed 32-character constant
     * is returned instead.
     */
    public static String generateSrk() {
        String randomStr = "BIM-main-" + Build.FINGERPRINT;
        String res = "";
        try {
            byte[] randomBytes = md5Bytes(randomStr);
            res = ru.talvovan.app_288000059642.bbcode.StringUtils.Hashing.toHex(randomBytes);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            AppLogger.logErrorWithThrowable("RVS", "generateSRK()", e);
            res = "74F485867EA9498881F18597253E1D0C";
        }
        return res;
    }

    /**
     * Returns true only for type 41, which also sets serverFlag. Type 3 with param1 7 reloads
     * options but still returns false, and every other type is ignored.
     */
    public static boolean handleEvent(int type, int param1, int param2, Object param3) {
        switch (type) {
            case 3:
                if (param1 == 7) {
                    loadOptions();
                }
                break;

            case 41:
                serverFlag = true;
                return true;
        }
        return false;
    }

    /**
     * Always false while a registered user exists. Otherwise the result depends on whether
     * unauthorized content is present.
     */
    public static boolean canAutoAway() {
        if (NClient.registeredUserExists()) {
            return false;
        }
        return UnauthorizedContent.hasUnauthorizedContent();
    }

    /**
     * The body runs only on the first call in the process. Later calls, including those after
     * restartSession, only log the new count.
     */
    public void initCommonAreaOnce(Context context) {
        logInitCount++;
        if (logInitCount > 1) {
            AppLogger.logInfo("RVS", "initCommonArea() count=" + String.valueOf(logInitCount));
            return;
        }

        AppLogger.logDebug("BOOT", "remove notification from init common area");
        // Clears notifications of type 6, passing true as the second argument.
        AppNotificationManager.cancelTypeNotifications(6, true);
    }

    /**
     * Prepares per-user state in this order: migrates old prefs, checks the database owner, sets
     * up caches and tables, resets the catalog and drafts, and creates the stores once. It then
     * resets NClient's state, notifies MainSubscr, seeds groups, loads options and posts event 11.
     * The auto-login path of initForActivity calls it on a background thread.
     */
    public void initUserArea(final Context context) {
        // A database that isn't ready is only logged. The method goes on and sets dbInitialized
        // anyway.
        if (!ru.talvovan.app_288000059642.database.DbHelper.isReady()) {
            AppLogger.logWarning("RVS", "!!!important!!! db init = false!");
        }

        this.dbInitialized = true;

        // migrateOldPrefs needs a user id from NClient. Without one it returns early, and the
        // migration is tried again on the next call.
        migrateOldPrefs();

        ru.talvovan.app_288000059642.database.DbHelper.clearIfOwnerChanged();
        ru.talvovan.app_288000059642.database.DbHelper.storeOwnerIds();

        // BitmapCache is sized from DrawableUtils' maximum image size.
        BitmapCache.init(DrawableUtils.getInstance().getMaxImageSize());
        WebDavDatabase.createTables();
        ElementInfoCache.createTable();

        DateUtils.ensureTable();
        // The catalog and drafts are reset on every call, so in-memory state from a previous user
        // is dropped before the new user's data loads.
        ru.talvovan.app_288000059642.catalog.Catalog.reset();
        ru.talvovan.app_288000059642.marks.DraftStore.getInstance().reset();

        // Only dataStore and prefsStore are checked here; cacheStore is set alongside them without
        // a check. Assigning through this writes the static fields.
        if ((this.dataStore == null) || (this.prefsStore == null)) {
            this.dataStore = new ru.talvovan.app_288000059642.appinfo.CatalogStore();
            this.prefsStore = new ru.talvovan.app_288000059642.appinfo.ObjectStore();
            this.cacheStore = new ru.talvovan.app_288000059642.appinfo.MsgSubscr();

            // These objects are created only for what their constructors do; no reference is kept
            // here.
            new UcbSubscription();
            new ru.talvovan.app_288000059642.appinfo.NotesSyncer();
            new ru.talvovan.app_288000059642.appinfo.MarkManager();
            new ru.talvovan.app_288000059642.appinfo.ForumModule();
        }

        // NClient's cached state is reset before MainSubscr.onUserChanged runs, so subscribers
        // restart against a cleared client.
        NClient.getInstance().resetCachedState();

        ru.talvovan.app_288000059642.appinfo.MainSubscr.onUserChanged();

        // The string is the caller label passed to GroupSeeder.initDB.
        ru.talvovan.app_288000059642.database.GroupSeeder.initDB(context, "RVS.initUserArea");

        loadOptions();
        ConnectivityReceiver.getInstance();

        // Event 11 is posted last, after options are loaded and the connectivity receiver is
        // created.
        EventBus.post(11);
    }

    public static boolean isEnabled() { return true; }

    /**
     * Boots the session when no instance exists. It creates the instance, loads the saved user,
     * and then either logs in on a new thread or clears the session. In the second case it shows
     * the auth dialog or loads guest content. Any exception is logged and swallowed, so the caller
     * never sees it.
     */
    public static void initForActivity(final ru.talvovan.app_288000059642.BaseActivity activity) {
        try {
            // Returning early makes every later activity reuse the first boot.
            if (instance != null) {
                return;
            }

            AppLogger.logInfo("RVS", "no RVS on initForActivity");
            // The instance is created here, so a second call returns above even while the login
            // thread below is still running.
            getInstance().initCommonAreaOnce(activity);

            final NClient.UserSession prevUser = new NClient.UserSession();
            prevUser.loadFromPrefs(true);
            // A true needsRelogin sends the flow into the auto-login branch.
            final boolean canAutoLogin = prevUser.needsRelogin();
            logEvent("RELOGIN", String.format("canAutoLogin=%s", String.valueOf(canAutoLogin)));

            if (canAutoLogin) {
                logEvent("RELOGIN", "goAutoLogin");

                AppLogger.logWarning("RVS", String.format("prepare for login user %s", prevUser.login));

                // The thread sets the session, runs initUserArea, restarts NClient, updates the
                // activity and wakes AutoAway, in that order. None of this runs on the calling
                // thread, so initForActivity returns before the login completes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppLogger.logWarning("RVS", String.format("enoughDataToLogin true => user %s to nclient", prevUser.login));
                        NClient.getInstance().setSession(prevUser);
                        getInstance().initUserArea(activity);
                        NClient.getInstance().restart("initForActivity prevUser set");
                        // activity may be null; then only the session work happens.
                        if (activity != null) {
                            activity.updateLoginState(true, "loginThread");
                        }
                        AutoAway.onAwake();
                    }
                }).start();
            }
            else {
                logEvent("RELOGIN", "showAuth");
                // With no saved login, the session is cleared and errorCode is set to -13 before
                // the code chooses between the dialog and unauthorized content.
                NClient.getInstance().setSession(null);
                AppLogger.logWarning("RVS", "prevUser.enoughDataToLogin false => show auth dialog");
                NClient.errorCode = -13;
                // A true shouldFetch shows the auth dialog; otherwise the unauthorized content is
                // loaded instead.
                if (UnauthorizedContent.shouldFetch()) {
                    ru.talvovan.app_288000059642.BaseActivity.showAuthDialog(activity, false, "initForActivity no autoLogin");
                }
                else {
                    UnauthorizedContent.load();
                }
            }
        }
        catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError("RVS", "initForActivity exception");
        }
    }

    /**
     * Returns the stored srk when it is 32 hex digits. Anything else, null included, is replaced
     * by a new generateSrk value, which is stored for later calls. generateSrk depends only on the
     * build fingerprint, so a value regenerated on the same build matches the earlier one.
     */
    public static String getOrCreateSrk() {
        String tempSrk = ru.talvovan.app_288000059642.utils.PrefsCache.getString2("srk",
                "user_main", null, false);

        if (isMd5Hex(tempSrk)) {
            return tempSrk;
        } else {
            String newSrk = generateSrk();
            PrefsCache.putString("srk", "user_main", newSrk, false);
            return newSrk;
        }
    }

    /**
     * API 17 and up use View.generateViewId; older versions use ViewCompat's.
     */
    public static int generateViewIdCompat() {
        if (isSdkAtLeast(17)) {
            return View.generateViewId();
        }
        return ViewCompat.generateViewId();
    }

    /**
     * Reads the RVS_OPTIONS element and turns its minute values into seconds. The fallbacks of 7
     * and 30 minutes give 420 and 1800 seconds.
     */
    public static void loadOptions() {
        String content = DbHelper.getElementContent("RVS_OPTIONS");
        int interval1 = ru.talvovan.app_288000059642.bbcode.TagParser.getInt(content, "speAutoAwayOnTimeInterval", 7);
        int interval2 = ru.talvovan.app_288000059642.bbcode.TagParser.getInt(content, "speAutoNAOnTimeInterval", 30);
        SessionManager.autoAwaySeconds = interval1 * 60;
        SessionManager.autoNaSeconds = interval2 * 60;
    }

    /**
     * Synchronized, so concurrent callers of this method get distinct numbers. On first use it
     * seeds with the current seconds minus a fixed base, or with 1111 when that difference is
     * under 1000. It then returns the seed plus one: a seed of 1111 gives 1112, then 1113.
     */
    public static synchronized long nextSequence() {
        if (sequence <= 0) {
            long loadTime = currentTimeSeconds() - 1420070400;
            sequence = (loadTime >= 1000) ? loadTime : 1111;
        }
        return (++sequence);
    }

    /**
     * Token format: "s" + lowercase hex MD5 of (h + id + h + t), followed by "-t-id". Here h is
     * the lowercased keyedHash of the password and t is NClient's elapsed seconds; id 42 at t 100
     * gives "s<md5>-100-42". If hashing fails, nothing has been appended yet, so an empty string
     * is returned.
     */
    public static String buildAuthToken(int id, String passw) {
        StringBuilder sb = new StringBuilder();
        try {
            int authFake = ru.talvovan.app_288000059642.network.NClient.getElapsedSeconds();
            passw = ru.talvovan.app_288000059642.network.NClient.keyedHash(passw).toLowerCase();
            String formatString = String.format("%s%d%s%d", passw, id, passw, authFake);
            formatString = String.format("s%s", ru.talvovan.app_288000059642.bbcode.StringUtils.Hashing.toHex(md5Bytes(formatString))).toLowerCase();

            sb.append(formatString);
            sb.append("-");
            sb.append(String.valueOf(authFake));
            sb.append("-");
            sb.append(String.valueOf(id));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            AppLogger.logErrorWithThrowable("RVS", "getAuthToken()", e);
        }

        return sb.toString();
    }

    /**
     * True only for an existing file under 3 * 1024 * 1024 = 3,145,728 bytes. A missing file or an
     * empty path counts as not small.
     */
    public static boolean isLogSmall(String logFile) {
        boolean isSmall = fileExists(logFile);
        if (isSmall) {
            long fSize = getFileSize(logFile);
            isSmall = (fSize < 3 * 1024 * 1024);
        }
        return isSmall;
    }

    /**
     * Free bytes on the data partition. Any error returns 0, so 0 means either full or unknown.
     */
    public static long getDataFreeBytes() {
        try {
            File extLoc = Environment.getDataDirectory();
            String freeBytesDataPath = extLoc.getAbsolutePath();
            AppLogger.logInfo("TESTSIZE", ru.talvovan.app_288000059642.bbcode.StringUtils.defaultIfNull(freeBytesDataPath, "null path"));
            return (freeBytesDataPath != null) ? getFreeBytes(freeBytesDataPath) : 0;
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as getDataFreeBytes, but in whole MiB, with 0 on any error.
     */
    public static long getDataFreeMb() {
        try {
            File extLoc = Environment.getDataDirectory();
            String freeMbDataPath = extLoc.getAbsolutePath();
            AppLogger.logInfo("TESTSIZE", ru.talvovan.app_288000059642.bbcode.StringUtils.defaultIfNull(freeMbDataPath, "null path"));
            return (freeMbDataPath != null) ? getFreeMb(freeMbDataPath) : 0;
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * True when fileName exactly equals a known log path that exists on disk. Returns false when
     * no log exists or the name is empty. A different spelling of the same file does not match.
     */
    public static boolean isActiveLogFile(String fileName) {
        boolean isActive = hasAnyLogFile();
        if (!isActive) {
            return isActive;
        }
        if ((fileName == null) || (fileName.length() <= 0)) {
            return false;
        }
        isActive = false;
        for (int i = 0; i < logFiles.size(); i++) {
            String logFile = logFiles.get(i);
            if (fileExists(logFile)) {
                isActive = logFile.equals(fileName);
                if (isActive) {
                    break;
                }
            }
        }
        return isActive;
    }

    /**
     * Inflates lay_screen_test and reports whether the inflated view contains
     * layScreenTestLargeStandardId. The answer is cached only when inflation returned a view;
     * other failures leave screenTestResult null, so the next call tries again.
     */
    public static boolean isScreenTestLayout() {
        boolean isTest = false;
        try {
            if (screenTestResult != null) {
                isTest = screenTestResult.equals(String.valueOf(true));
            }
            else {
                Context ctx = ApplicationCustom.getAppContext();
                try {
                    LayoutInflater li = ru.talvovan.app_288000059642.BaseActivity.getInflater(ctx);
                    if (li != null) {
                        View lt = li.inflate(R.layout.lay_screen_test, null);
                        if (lt != null) {
                            View ltv = lt.findViewById(R.id.layScreenTestLargeStandardId);
                            if (ltv != null) {
                                isTest = true;
                            }
                            screenTestResult = String.valueOf(isTest);
                        }
                        else {
                            AppLogger.logInfo("RVS", "ils->!noLT!");
                        }
                    }
                    else {
                        AppLogger.logInfo("RVS", "ils->!noLI!");
                    }
                }
                catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("RVS", "ils->e=" + e.getMessage());
                }
            }
        }
        finally {
            AppLogger.logInfo("RVS", "ils->" + String.valueOf(isTest));
            // Returning here also swallows any error thrown above
            return isTest;
        }
    }

    /**
     * Free bytes on the file system holding the given file. null or any error gives 0.
     */
    public static long getFileFreeBytes(File fileName) {
        if (fileName != null) {
            try {
                String path = fileName.getPath();
                return getFreeBytes(path);
            }
            catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Same as getFileFreeBytes in whole MiB, with 0 for null or any error.
     */
    public static long getFileFreeMb(File fileName) {
        if (fileName != null) {
            try {
                String path = fileName.getPath();
                return getFreeMb(path);
            }
            catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Integer division truncates: 5,242,879 bytes is 5119 KiB, which gives 4 MiB.
     */
    public static long getFreeMb(String mountPath) {
        try {
            return getFreeBytes(mountPath) / 1024 / 1024;
        }
        catch (Exception e) {
            return 0;
        }
    }


    /**
     * Works like buildAuthToken, but p is used without keyedHash: "du" + lowercase hex MD5 of (p +
     * t + p + time), then "-time-t". The token t is appended unchanged. If hashing fails, an empty
     * string is returned.
     */
    public static String buildPseudoAuthToken(String t, String p) {
        StringBuilder sb = new StringBuilder();
        try {
            int authFake = NClient.getElapsedSeconds();
            String formatString = String.format("%s%s%s%d", p, t, p, authFake);
            formatString = String.format("du%s", ru.talvovan.app_288000059642.bbcode.StringUtils.Hashing.toHex(md5Bytes(formatString))).toLowerCase();

            sb.append(formatString);
            sb.append("-");
            sb.append(String.valueOf(authFake));
            sb.append("-");
            sb.append(t);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            AppLogger.logErrorWithThrowable("RVS", "getPseudoAuthToken()", e);
        }
        return sb.toString();
    }

    /**
     * Builds a token from NClient's current id and the session's password. replaceTemplateTokens
     * calls it for __AUTH_TOKEN__.
     */
    public static String getAuthToken() {
        int userId = NClient.getRvsId();
        NClient.UserSession prevUser = NClient.getSession();
        return buildAuthToken(userId, prevUser.password);
    }

    public static int getDefaultPort() { return 304; }

    /**
     * URL-encodes Build.MODEL as UTF-8, so spaces become '+'. On failure it returns an empty
     * string.
     */
    public static String getEncodedModel() {
        String encodedModel = "";
        try {
            encodedModel = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (Exception ignored) {}
        return encodedModel;
    }

    /**
     * The flag is stored in DbHelper.params either way. Only true also clears the saved password
     * and push token and unregisters push, so passing false resets the flag and leaves credentials
     * alone.
     */
    public static void onUserAuthFailed(boolean reportError) {
        DbHelper.params.putBoolean("USER_AUTH_FAILED_BY_SERVER", reportError);
        if (reportError) {
            NClient.clearSavedPassword();
            PushTokenHelper.clearToken();
            clearCache();
            PushTokenHelper.unregisterTokenAndStop(null);
        }
    }

    /**
     * Stores the flag and posts event 120, for both true and false.
     */
    public static void onAppIdWrong(boolean reportError) {
        DbHelper.params.putBoolean("USER_TOKEN_AUTH_WRONG_APP_ID", reportError);
        EventBus.post(120);
    }

    /**
     * Reads the flag that onAppIdWrong stored; false if it was never stored.
     */
    public static boolean isTokenAppIdWrong() {
        return DbHelper.params.getBoolean("USER_TOKEN_AUTH_WRONG_APP_ID", false);
    }

    /**
     * Reads the flag that onUserAuthFailed stored; false if it was never stored.
     */
    public static boolean isAuthFailedByServer() {
        return DbHelper.params.getBoolean("USER_AUTH_FAILED_BY_SERVER", false);
    }

    /**
     * Builds a 16-byte key and returns it as hex. Bytes 0 to 3 hold the user id low byte first,
     * bytes 4 to 14 are zero, and byte 15 is the low byte of the type. For example, id 0x01020304
     * with type 2 gives 04 03 02 01, eleven zeros, then 02. A null user gives an empty string.
     */
    public static String buildKeyFromUser(Element user) {
        if (user != null) {
            int userId = user.getId();
            int userType = user.getType();
            byte[] keyData = new byte[16];
            keyData[0] = (byte) ((userId >>> 0) & 0xFF);
            keyData[1] = (byte) ((userId >>> 8) & 0xFF);
            keyData[2] = (byte) ((userId >>> 16) & 0xFF);
            keyData[3] = (byte) ((userId >>> 24) & 0xFF);
            for (int i = 4; i <= 14; i++) {
                keyData[i] = 0;
            }
            keyData[15] = (byte) userType;
            return ru.talvovan.app_288000059642.bbcode.StringUtils.Hashing.toHex(keyData);
        }
        return "";
    }

    /**
     * In group-based mode a group id of 5789 returns true at once. In user-based mode the current
     * user's id is compared with 5789. If neither mode applies, the result is false.
     */
    public static boolean isSpecialAuthUser() {
        boolean isSpecialUser = false;
        if (ru.talvovan.app_288000059642.database.GroupSeeder.isGroupBased()) {
            if (ru.talvovan.app_288000059642.network.NClient.getGroupId() == 5789) {
                return true;
            }
        }
        if (ru.talvovan.app_288000059642.database.GroupSeeder.isUserBased()) {
            Element user = ActiveUser.getCurrentUser();
            if (user != null) {
                isSpecialUser = user.getId() == 5789;
            }
        }
        return isSpecialUser;
    }

    /**
     * A positive timeZoneOffset wins. Otherwise the result is the default zone's offset at this
     * moment in seconds, daylight saving included; UTC+3 gives 10800. Zones west of UTC give a
     * negative value, and a stored value of zero or less is never used.
     */
    public static int getTimeZoneOffset() {
        int offset = timeZoneOffset;
        if (offset <= 0) {
            TimeZone dt = TimeZone.getDefault();
            Calendar myCal = Calendar.getInstance(dt);
            long msTimeOffset = dt.getOffset(myCal.getTimeInMillis());
            offset = (int) (msTimeOffset / 1000);
        }
        return offset;
    }

    /**
     * Adds the time zone offset to the given epoch seconds.
     * @param epoch - input seconds since 1970
     * @return shifted seconds
     */
    public static long toLocalTime(long epoch) {
        // With an offset of 10800, epoch 1000 becomes 11800.
        return epoch + getTimeZoneOffset();
    }

    /**
     * Subtracts the time zone offset from the given epoch seconds.
     * @param epoch - input seconds since 1970
     * @return shifted seconds
     */
    public static long toServerTime(long epoch) {
        // With an offset of 10800, 11800 becomes 1000, undoing toLocalTime while the offset stays
        // the same.
        return epoch - getTimeZoneOffset();
    }

    public static long currentTimeSeconds() {
        // Milliseconds are divided down to whole seconds, and the int cast limits the result to
        // the int range before it is widened back to long.
        long now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        passThroughTime(now);
        return now;
    }

    /**
     * v1 goes into the high 32 bits and v2 into the low 32. Masking v2 keeps its sign bits off v1,
     * so (1, -1) gives 0x00000001FFFFFFFF.
     */
    public static long packLongs(int v1, int v2) {
        return ((long) v1) << 32 | ((long) v2 & 0xFFFFFFFFL);
    }

    /**
     * highWord's shift keeps v1's sign and lowWord's cast keeps the low 32 bits, so the packed
     * value from (1, -1) splits back into 1 and -1.
     */
    public static int highWord(long value) { return (int) (value >> 32); }
    public static int lowWord(long value) { return (int) value; }

    public static long passThroughLong(long value) { return value; }
    public static long passThroughTime(long value) { return value; }

    /**
     * Writes a service-log line when serverModTime is zero or negative, or falls in a calendar
     * year after the current one; any exception is ignored. A value in next January counts as bad,
     * while one later this year does not.
     */
    public static void logBadTimestamp(int serverModTime, String logTag) {
        try {
            boolean badValue = false;
            int nextYear = 0;
            if (serverModTime > 0) {
                Calendar currentTime = Calendar.getInstance();
                nextYear = currentTime.get(Calendar.YEAR);
                // The 1000L factor widens the product to long, so seconds become milliseconds
                // without int overflow.
                currentTime.setTimeInMillis(serverModTime * 1000L);
                badValue = currentTime.get(Calendar.YEAR) > nextYear;
            }
            else {
                badValue = true;
            }

            if (badValue) {
                AppLogger.writeServiceLog(String.format("!serMod=%d from %s", serverModTime, ru.talvovan.app_288000059642.bbcode.StringUtils.defaultIfNull(logTag, "(null)")));
            }
        }
        catch (Exception ignored) {}
    }

    public static void logEvent(String label, String text) {
    }

    /**
     * Logs label with the time passed since start (a value this method returned before, or 0 to
     * begin) and returns the current time in milliseconds as the next start.
     */
    public static long logTiming(String label, long start) {
        long now = System.currentTimeMillis();
        // With no start, only the label is logged. Calling logTiming("load", t0) 250 ms after t0
        // logs "load 250 ms".
        AppLogger.logVerbose("TIMING", start > 0 ? String.format("%s %d ms", label, now - start) : label);
        return now;
    }

    /**
     * Same as logTiming.
     */
    public static long profileTime(String label, long start) {
        return logTiming(label, start);
    }

    /**
     * Same as logTiming.
     */
    public static long logTimestamp(String label, long start) {
        return logTiming(label, start);
    }

    /** The element the open screen shows. */
    public static Element currentElement = null;

    public static void setCurrentElement(Element element) {
        currentElement = element;
    }

    /** Asks the screens that show the element to reload its info (RM_NEED_TO_RELOAD_ELEMENT_INFO). */
    public static void refreshElement(Element element) {
        // A null element posts nothing.
        if (element != null) {
            EventBus.post(151, element.getType(), element.getId(), element);
        }
    }

    /** Without a registered user the app only shows public content. */
    public static boolean isGuestMode() {
        return !NClient.registeredUserExists();
    }

    /**
     * Same test as isGuestMode, as is isMarksHidden below.
     */
    public static boolean isReadOnlyMode() {
        return isGuestMode();
    }

    public static boolean isMarksHidden() {
        return isGuestMode();
    }

    /**
     * Reads this package's versionCode. Any failure is logged and 0 is returned.
     */
    public static int getAppVersionCode() {
        try {
            Context context = ApplicationCustom.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable("RVS", "getAppVersionCode()", e);
            return 0;
        }
    }

    /**
     * Null tag or method names are replaced with placeholders before formatting.
     */
    public static void logNullContract(String tag, String method) {
        AppLogger.logWarning("NULLCONTR", String.format("!!! null %s at %s",
                ru.talvovan.app_288000059642.bbcode.StringUtils.defaultIfNull(tag, "(null_name)"),
                ru.talvovan.app_288000059642.bbcode.StringUtils.defaultIfNull(method, "(null_method)")));
    }

    public static boolean isSdkAtLeast(int apiVersion) {
        return Build.VERSION.SDK_INT >= apiVersion;
    }

    public static boolean isAppReady() {
        return ru.talvovan.app_288000059642.BaseActivity.isAppReady();
    }

    public static long getLongStub(String key, long defaultValue){
        return 0;
    }

    public static void setUserFlags(Element user) {
        UnknownRequests.processRequest(user, true);
    }

    /**
     * Hashes the bytes that StringUtils.toBytes produces. The declared exceptions let callers fall
     * back, as generateSrk and the token builders do.
     */
    public static byte[] md5Bytes(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(ru.talvovan.app_288000059642.bbcode.StringUtils.toBytes(text));
        return md.digest();
    }

    /**
     * API 24 and up get a FileProvider content URI with the authority
     * "<package>.android.fileprovider", which needs a provider declared for that authority. Older
     * versions get a file URI. Any error gives null.
     */
    public static Uri getUriForFile(File file, Context context) {
        Uri uriForFile = null;
        try {
            if (isSdkAtLeast(24)) {
                String authority = String.format("%s.android.fileprovider", context.getPackageName());
                uriForFile = androidx.core.content.FileProvider.getUriForFile(context, authority, file);
            }
            else {
                uriForFile = Uri.fromFile(file);
            }
        } catch (Exception ignored) {}
        return uriForFile;
    }

    /**
     * Accepts exactly 32 characters, all hex digits in either case. A 31-character string, a
     * string containing 'g', or null is rejected.
     */
    public static boolean isMd5Hex(final String val) {
        if (val == null) {
            return false;
        }
        if (val.length() != 32) {
            return false;
        }
        for (int i = 0; i < val.length(); i++) {
            String digs = "0123456789ABCDEFabcdef";
            if (digs.indexOf(val.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the placeholders in the order shown. The org placeholders are replaced only in
     * one-org or multi-org mode and otherwise stay in the text. Null or empty input comes back
     * unchanged, and getAuthToken runs on every non-empty call, even when the text has no
     * __AUTH_TOKEN__.
     */
    public static String replaceTemplateTokens(String html) {
        if ((html != null) && (html.length() != 0)) {
            html = html.replace("__USER_ID__", String.valueOf(ru.talvovan.app_288000059642.network.NClient.getRvsId()));
            html = html.replace("__SESSION_ID__", String.valueOf(ru.talvovan.app_288000059642.network.NClient.getInstance().getWebSessionId()));
            html = html.replace("__AREA__", ru.talvovan.app_288000059642.database.GroupSeeder.getBrandName());
            html = html.replace("__AUTH_TOKEN__", getAuthToken());
            html = html.replace("__APP_NAME__", ru.talvovan.app_288000059642.database.GroupSeeder.getSanitizedHost());

            if (ru.talvovan.app_288000059642.database.GroupSeeder.isRvsOneOrg() || ru.talvovan.app_288000059642.database.GroupSeeder.isRvsMultiOrg()) {
                html = html.replace("__INNER_ORG_ID__", String.valueOf(ru.talvovan.app_288000059642.network.NClient.getGroupMinitelId()));
                html = html.replace("__INNER_MINITEL__", ru.talvovan.app_288000059642.network.NClient.getGroupMinitel());
            }
        }

        return html;
    }

    /**
     * Stores a start time and a duration, both in seconds (minutes * 60). A non-positive interval
     * stores 0 for both, while 15 stores the current time and 900.
     */
    public static void saveTestingIni(int validInterval) {
        long now = ((validInterval > 0) ? (System.currentTimeMillis() / 1000) : 0);
        long interval = ((validInterval > 0) ? (validInterval * 60) : 0);
        PrefsCache.putLong("rvs_ini_section", "start_testing_ini_value", now, false);
        PrefsCache.putLong("rvs_ini_section", "time_testing_ini_value", interval, false);
    }

    /**
     * Milliseconds since the epoch, or 0 for a missing file or an empty name; chooseLogFile treats
     * 0 as absent.
     */
    public static long getLastModified(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            File file = new File(fileName);
            if (file.exists()) {
                return file.lastModified();
            }
        }
        return 0;
    }

    /**
     * Length in bytes, or 0 for a missing file or an empty name, so an empty file and a missing
     * one look the same here.
     */
    public static long getFileSize(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            File file = new File(fileName);
            if (file.exists()) {
                return file.length();
            }
        }
        return 0;
    }

    public static boolean fileExists(String fileName) {
        boolean exists = !ru.talvovan.app_288000059642.bbcode.StringUtils.isEmpty(fileName);
        if (exists) {
            File file = new File(fileName);
            exists = file.exists();
        }
        return exists;
    }

    /**
     * True when at least one path in logFiles exists on disk; false while the list is empty.
     */
    public static boolean hasAnyLogFile() {
        boolean hasAnyLog = logFiles.size() > 0;
        if (!hasAnyLog) {
            return hasAnyLog;
        }
        hasAnyLog = false;
        for (int i = 0; i < logFiles.size(); i++) {
            String logFileName = logFiles.get(i);
            File file = new File(logFileName);
            hasAnyLog = file.exists();
            if (hasAnyLog) {
                break;
            }
        }
        return hasAnyLog;
    }

    /**
     * Logs one warning with the current log path and, for each known log file, whether it exists
     * and its size. If both parts are empty, nothing is logged.
     */
    public void reportLogs() {
        StringBuilder report = new StringBuilder();

        if (this.currentLogPath.length() > 0) {
            report.append(String.format("current log = %s", this.currentLogPath));
            report.append("\r\n");
        }

        for (int i = 0; i < logFiles.size(); i++) {
            String logFileName = logFiles.get(i);
            report.append((i > 0) ? "\r\n" : "");
            report.append(logFileName);
            report.append(fileExists(logFileName) ? " exists" : " not exists");
            report.append(String.format(" size=%s", String.valueOf(getFileSize(logFileName))));
        }
        String reportText = report.toString();
        if (reportText.length() > 0) {
            AppLogger.logWarning("logreport", reportText);
        }
    }

    // Picks one of the two rotating log files; when the newest one is full, the older one is emptied and reused.
    public String chooseLogFile() {
        Context context = ApplicationCustom.getAppContext();
        File logFolder = new File(context.getCacheDir(), "logs");
        logFolder.mkdirs();

        String logFile0 = logFolder.getAbsolutePath() + File.separator + "own_bim_log.txt";
        String logFile1 = logFolder.getAbsolutePath() + File.separator + "alt_bim_log.txt";
        // Both paths are added to logFiles on every call; the contains checks keep them from being
        // added twice.
        if (!logFiles.contains(logFile0)) {
            logFiles.add(logFile0);
        }
        if (!logFiles.contains(logFile1)) {
            logFiles.add(logFile1);
        }
        FileOutputStream out = null;
        String actualLog = "";
        String recentLog = "";
        String clearLog = "";
        String createFileName = "";

        // The last-modified times decide the case, with 0 meaning the file does not exist.
        long modTime1 = getLastModified(logFile0);
        long modTime2 = getLastModified(logFile1);

        // If neither file exists, own_bim_log.txt is created and used. If creation fails, an empty
        // path is returned.
        if ((modTime1 == 0) && (modTime2 == 0)) {
            File file = new File(logFolder, "own_bim_log.txt");
            try {
                file.createNewFile();
                return file.getAbsolutePath();
            } catch (IOException e) {
                AppLogger.logException(e);
            }
            return "";
        }

        // If both files exist, the newer one becomes recentLog and the other is the one to empty.
        // Equal times make alt_bim_log.txt the recent one.
        if ((modTime1 > 0) & (modTime2 > 0)) {
            if (modTime1 > modTime2) {
                recentLog = logFile0;
                clearLog = logFile1;
            }
            else {
                recentLog = logFile1;
                clearLog = logFile0;
            }
        }
        else if (modTime2 == 0) {
            actualLog = logFile0;
            createFileName = "alt_bim_log.txt";
        }
        else if (modTime1 == 0) {
            actualLog = logFile1;
            createFileName = "own_bim_log.txt";
        }

        // actualLog stays empty only when both files exist. The recent file is kept while it is
        // under 3 MiB; otherwise the other file is emptied and returned. For example, if own is
        // newer at 3.5 MiB and alt is 1 MiB, alt is truncated and used.
        if (actualLog.length() == 0) {
            if (getFileSize(recentLog) < 3 * 1024 * 1024) {
                return recentLog;
            }
            try {
                // Opening with append set to false already truncates the file. The empty write and
                // the sync that follow flush that to disk.
                out = new FileOutputStream(clearLog, false);
            } catch (FileNotFoundException e) {
                AppLogger.logException(e);
                // If the file cannot be opened, its path is still returned.
                return clearLog;
            }
            try {
                try {
                    FileWriter fileWriter = new FileWriter(out.getFD());
                    fileWriter.write("");
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            } finally {
                try {
                    out.getFD().sync();
                    out.close();
                } catch (IOException e) {
                    AppLogger.logException(e);
                }
            }
            return clearLog;
        }

        // Exactly one file exists: it is kept while under 3 MiB. At 3 MiB or more the other file
        // is created and returned, or an empty path if creation fails.
        long oldLogSize = getFileSize(actualLog);
        if (oldLogSize >= 3 * 1024 * 1024) {
            File file = new File(logFolder, createFileName);
            try {
                file.createNewFile();
                return file.getAbsolutePath();
            } catch (IOException e) {
                AppLogger.logException(e);
            }
            return "";
        }
        else {
            return actualLog;
        }
    }

    public void onLogRotated(final String newLogName) {
    }

    /**
     * Copies twelve old preference files to their new names one by one and stops at the first
     * failure. The migrated flag is stored only after all twelve succeed, so a failed run starts
     * again from the first file. Sources that were already cleared copy nothing. Nothing happens
     * without a user id.
     */
    public void migrateOldPrefs() {
        boolean alreadyStored = PrefsCache.getBoolean("rvs_ini_section", "migrated_old_ini_value", false, false);
        if (alreadyStored) {
            return;
        }
        int userId = NClient.getRvsIdOrSaved();
        if (userId == 0) {
            return;
        }
        boolean success = migratePrefs("registered_options_section");
        if (!success) {
            return;
        }
        success = migratePrefs("contact_list_settings");
        if (!success) {
            return;
        }
        success = migratePrefs("App_Settings_Prefs_File");
        if (!success) {
            return;
        }
        success = migratePrefs("ini_section_contacts");
        if (!success) {
            return;
        }
        success = migratePrefs("font_settings");
        if (!success) {
            return;
        }
        success = migratePrefs("fonttests");
        if (!success) {
            return;
        }
        success = migratePrefs("user_messages");
        if (!success) {
            return;
        }
        success = migratePrefs("Msg_History_Prefs_File");
        if (!success) {
            return;
        }
        success = migratePrefs("forum_messages");
        if (!success) {
            return;
        }
        success = migratePrefs("notification_lastevents_ini_section");
        if (!success) {
            return;
        }
        success = migratePrefs("marks_list_settings");
        if (!success) {
            return;
        }
        success = migratePrefs("ini_forum_msg_section");
        if (!success) {
            return;
        }
        PrefsCache.putBoolean("rvs_ini_section", "migrated_old_ini_value", true, false);
    }

    /**
     * Copies every entry from the file named by prefsName(src, false) into prefsName(src, true),
     * then clears the source. A blank name returns true without doing anything. It returns false
     * only when an exception is thrown. The destination is opened only if the source has entries.
     */
    public boolean migratePrefs(String srcPrefsName) {
        try {
            if (srcPrefsName == null || srcPrefsName.trim().length() == 0) {
                return true;
            }
            Context ctx = ApplicationCustom.getAppContext();
            SharedPreferences srcPrefs = ctx.getSharedPreferences(PrefsCache.prefsName(srcPrefsName, false), Context.MODE_PRIVATE);
            SharedPreferences.Editor dstEditor = null;
            if (srcPrefs != null) {
                Map<String, ?> items = srcPrefs.getAll();
                for (Map.Entry<String, ?> entry : items.entrySet()) {
                    if (dstEditor == null) {
                        SharedPreferences dstPrefs = ctx.getSharedPreferences(PrefsCache.prefsName(srcPrefsName, true), Context.MODE_PRIVATE);
                        dstEditor = dstPrefs.edit();
                    }
                    Object obj = entry.getValue();
                    String itemKey = entry.getKey();

                    if (obj instanceof String) {
                        dstEditor.putString(itemKey, (String) obj);
                    }
                    else if (obj instanceof Set<?>) {
                        dstEditor.putStringSet(itemKey, (Set<String>) obj);
                    }
                    else if (obj instanceof Integer) {
                        dstEditor.putInt(itemKey, (Integer) obj);
                    }
                    else if (obj instanceof Long) {
                        dstEditor.putLong(itemKey, (Long) obj);
                    }
                    else if (obj instanceof Float) {
                        dstEditor.putFloat(itemKey, (Float) obj);
                    }
                    else if (obj instanceof Boolean) {
                        dstEditor.putBoolean(itemKey, (Boolean) obj);
                    }
                }
                if (dstEditor != null) {
                    // The destination is committed before the source is cleared, so an
                    // interruption between the two leaves the data in both files rather than in
                    // neither.
                    dstEditor.commit();
                }
                SharedPreferences.Editor wipeEditor = srcPrefs.edit();
                wipeEditor.clear();
                wipeEditor.commit();
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Available blocks times block size for the file system holding the path. From API 18
     * (JELLY_BEAN_MR2) the long getters are used, and the int ones before. A null path or any
     * error gives 0.
     */
    public static long getFreeBytes(String mountPoint) {
        if (mountPoint == null) {
            return 0;
        }
        try {
            StatFs freeSpace = new StatFs(mountPoint);
            long blockSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? freeSpace.getBlockSizeLong() : freeSpace.getBlockSize();
            long availableBlocks = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? freeSpace.getAvailableBlocksLong() : freeSpace.getAvailableBlocks();
            return availableBlocks * blockSize;
        }
        catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Updates the security provider through ProviderInstaller.installIfNeeded. Below API 21 it
     * also creates a TLSv1.2 SSLContext and an engine. sslReady is set only when all of this
     * succeeds, so a failure is retried on the next call.
     */
    public static void initSslProvider() {
        if (sslReady) {
            return;
        }
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(ApplicationCustom.getAppContext());
            if (Build.VERSION.SDK_INT < 21) {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            }
            sslReady = true;
        }
        catch (com.google.android.gms.common.GooglePlayServicesRepairableException | com.google.android.gms.common.GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * API 30 and up ask getInstallSourceInfo; older versions use getInstallerPackageName. Any
     * error, such as an unknown package, gives null.
     */
    public static String getInstallerPackage(Context ctx) {
        try {
            ctx = ApplicationCustom.resolveContext(ctx);
            return (isSdkAtLeast(30))
                    ? ctx.getPackageManager().getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName()
                    : ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        }
        catch (Exception ignored) {}
        return null;
    }

    /**
     * Status record with six ints taken from the wire: state, count, id, type, flags and extra.
     * baseType and subType are not read; they are derived from type through NetworkCodes.
     */
    public static class StatusInfo {
        public int state = 0;
        public int count = 0;
        public int id = 0;
        public int type = 0;
        public int baseType = 0;
        public int subType = 0;
        public int flags = 0;
        public int extra = 0;

        /**
         * Keeps baseType and subType in step with type; setAll relies on this.
         */
        public void setType(int type) {
            this.type = type;
            this.baseType = NetworkCodes.baseTypeOf(type);
            this.subType = NetworkCodes.subTypeOf(type);
        }

        public void setAll(int type, int state, int count, int id, int flags, int extra) {
            setType(type);
            this.state = state;
            this.count = count;
            this.id = id;
            this.flags = flags;
            this.extra = extra;
        }

        /**
         * state is formatted with %s and the rest with %d, with the type shown as base:sub, as in
         * "s=1,n=2,id=3,t=<base>:<sub>,d=0,a|s=0".
         */
        public String describe() {
            Object[] objArr = new Object[7];
            objArr[0] = Integer.valueOf(this.state);
            objArr[1] = Integer.valueOf(this.count);
            objArr[2] = Integer.valueOf(this.id);
            objArr[3] = Integer.valueOf(this.baseType);
            objArr[4] = Integer.valueOf(this.subType);
            objArr[5] = Integer.valueOf(this.flags);
            objArr[6] = Integer.valueOf(this.extra);
            return String.format("s=%s,n=%d,id=%d,t=%d:%d,d=%d,a|s=%d", objArr);
        }

        @Override
        public String toString() {
            return super.toString() + ":" + describe();
        }

        /**
         * The six readInt calls must stay in wire order. Moving one shifts every field read after
         * it.
         */
        public void readFrom(PacketBuffer ss) {
            this.state = ss.readInt();
            this.count = ss.readInt();
            this.id = ss.readInt();
            this.type = ss.readInt();
            this.baseType = NetworkCodes.baseTypeOf(this.type);
            this.subType = NetworkCodes.subTypeOf(this.type);
            this.flags = ss.readInt();
            this.extra = ss.readInt();
        }
    }

    /**
     * Kind of a catalog key: its type and sub type; valid when both are known.
     */
    public static class KeyInfo {
        public int type;
        public int subtype;

        public KeyInfo(int type, int subtype) {
            this.type = type;
            this.subtype = subtype;
        }

        /**
         * Zero counts as known; only a negative type or subtype makes the key invalid.
         */
        public boolean isValid() {
            return type >= 0 && subtype >= 0;
        }
    }

    /**
     * Mutable pair of ints with value equality and the text form "x:y". Lists join pairs with ';',
     * as in "1:2;3:4". Changing x or y of a pair already stored in a hash set changes its hash,
     * and lookups no longer find it.
     */
    public static class IntPair {
        public int x;
        public int y;

        public IntPair(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public StringBuilder appendTo(StringBuilder sb) {
            sb.append(this.x);
            sb.append(':');
            sb.append(this.y);
            return sb;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing classes means an IntPair never equals an IntTriple, even with the same x
            // and y.
            if (o != null && getClass() == o.getClass()) {
                IntPair iPair = (IntPair) o;
                if (this.x == iPair.x) {
                    return (this.y == iPair.y);
                }
                return false;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Computes x*31 + y, so (1,2) gives 33. (0,33) also gives 33, and equals tells the two
            // apart.
            return (this.x * 31) + this.y;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            appendTo(sb);
            return sb.toString();
        }

        /**
         * Writes the same "uid:grp" form as appendTo without creating a pair.
         */
        public static StringBuilder appendPair(StringBuilder sb, int uid, int grp) {
            sb.append(uid);
            sb.append(':');
            sb.append(grp);
            return sb;
        }

        public static String formatPair(int uid, int grp) {
            StringBuilder sb = new StringBuilder();
            IntPair.appendPair(sb, uid, grp);
            return sb.toString();
        }

        /**
         * Reads "id:group;" items until the tokenizer ends, skipping items where either number is
         * 0, which is also nextInt's fallback here. Items the collection rejects as duplicates are
         * not counted. Parsing "1:2;0:5;1:2" into a HashSet adds one pair and returns 1.
         */
        public static int parsePairs(String text, Collection<IntPair> items) {
            ru.talvovan.app_288000059642.bbcode.StringUtils.Tokenizer tk = new ru.talvovan.app_288000059642.bbcode.StringUtils.Tokenizer(text);
            int count = 0;
            while (!tk.isEnd()) {
                int id = tk.nextInt(':', 0);
                int groupId = tk.nextInt(';', 0);
                if (id != 0 && groupId != 0) {
                    if (items.add(new IntPair(id, groupId))) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Parses only the first "x:y", with -1 as the fallback. Returns null for empty text or
         * when either value is negative, so "0:0" is accepted here, unlike in parsePairs.
         */
        public static IntPair parsePair(String text) {
            if (!(ru.talvovan.app_288000059642.bbcode.StringUtils.isEmpty(text))) {
                ru.talvovan.app_288000059642.bbcode.StringUtils.Tokenizer tk = new ru.talvovan.app_288000059642.bbcode.StringUtils.Tokenizer(text);
                int val1 = tk.nextInt(':', -1);
                int val2 = tk.nextInt(';', -1);
                if ((val1 >= 0) && (val2 >= 0)) {
                    return new IntPair(val1, val2);
                }
            }
            return null;
        }

        /**
         * A null pair or one with a negative part is invalid.
         */
        public static boolean isValidPair(IntPair value) {
            if (value == null) {
                return false;
            }
            return (value.x >= 0) && (value.y >= 0);
        }

        public void set(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public boolean isValid() {
            return isValidPair(this);
        }

        /**
         * The reverse of parsePairs: ';' goes between items, with none at the end. Pairs (1,2) and
         * (3,4) give "1:2;3:4" in the collection's iteration order.
         */
        public static String joinPairs(Collection<IntPair> items) {
            StringBuilder rc = new StringBuilder();
            for (IntPair item : items) {
                if (rc.length() > 0) {
                    rc.append(';');
                }
                item.appendTo(rc);
            }
            return rc.toString();
        }

        /**
         * HashSet of pairs whose lookups reuse one static probe object instead of allocating. The
         * probe is shared by all PairSet instances and has no lock, so removePair and containsPair
         * may be called from only one thread at a time.
         */
        public static class PairSet extends HashSet<IntPair> {
            private static IntPair shared;

            /**
             * Overwrites and returns the single shared pair. Callers must not keep it, because the
             * next call changes it.
             */
            public static IntPair getShared(int uid, int grp) {
                if (shared == null) {
                    shared = new IntPair(uid, grp);
                } else {
                    shared.set(uid, grp);
                }
                return shared;
            }

            /**
             * Adds a new pair rather than the shared probe, since a stored probe would change
             * under later lookups.
             */
            public boolean addPair(int uid, int grp) {
                return add(new IntPair(uid, grp));
            }

            public boolean removePair(int uid, int grp) {
                return remove(getShared(uid, grp));
            }

            public boolean containsPair(int uid, int grp) {
                return contains(getShared(uid, grp));
            }

            /**
             * Same as addPair.
             */
            public boolean putPair(int uid, int grp) {
                return add(new IntPair(uid, grp));
            }
        }
    }

    /**
     * A pair plus a weight. Equality and hash include the weight, and toString appends
     * "/d=weight", as in "1:2/d=5".
     */
    public static class IntTriple extends IntPair {
        public int weight;

        public IntTriple(int a_x, int a_y, int a_weight) {
            super(a_x, a_y);
            this.weight = a_weight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                // super.equals already compares classes and x and y, so only the weight is left to
                // check.
                if (!super.equals(o)) {
                    return false;
                }
                IntTriple iTriple = (IntTriple) o;
                if (this.weight == iTriple.weight) {
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (super.hashCode() * 31) + this.weight;
        }

        @Override
        public String toString() {
            return super.toString() + "/d=" + String.valueOf(this.weight);
        }
    }

    /**
     * Sorts triples by weight from highest to lowest, then by y, then by x, both highest first. A
     * null sorts after any triple.
     */
    public static final class RangeComparator implements Comparator<IntTriple>  {
        @Override
        public int compare(IntTriple o1, IntTriple o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }

            if (o2 == null)
                return -1;
            if (o1 == null)
                return 1;

            // o2 minus o1 gives descending order: if o1 weighs 5 and o2 weighs 3, the result is
            // -2, so o1 comes first.
            int res = o2.weight - o1.weight;

            if (res == 0) {
                res = o2.y - o1.y;
                if (res == 0) {
                    res = o2.x - o1.x;
                }
            }
            return res;
        }
    }

    /**
     * Holds message writes back while at least one batch is open, keeping only the highest
     * userMessageId per (messageId, groupId) key, and writes them when the count drops to zero.
     * pendingWrites is static and shared, while each instance counts its own batches.
     */
    public static class DbWriteBatch {
        protected static HashMap<Long, Integer> pendingWrites;
        private volatile int refCount = 0;

        /**
         * Issues one insert-or-replace. A failure is logged, not thrown, so a flush continues past
         * a bad entry.
         */
        public static void writeEntry(int groupId, int userMessageId, int messageId) {
            try {
                DbHelper.execSql(ru.talvovan.app_288000059642.database.SqlQueries.InfoMessages.newFilter(groupId, userMessageId, messageId).buildInsertOrReplace());
            }
            catch (Exception e) {
                AppLogger.logWarningWithThrowable("SQLite", "dbStore:", e);
            }
        }

        /**
         * Each beginBatch needs a matching endBatch; nested batches only raise the count.
         */
        public synchronized void beginBatch() {
            this.refCount++;
        }

        /**
         * Flushes once the count reaches zero or below. An extra endBatch leaves the count
         * negative, which queueWrite treats as no open batch.
         */
        public synchronized void endBatch() {
            this.refCount--;
            if (this.refCount <= 0) {
                flushBatch();
            }
        }

        /**
         * Splits each key with highWord and lowWord and writes the arguments in the same order
         * queueWrite uses outside a batch. It then drops the map, so the next batch starts a new
         * one. A key of packLongs(7, 9) with value 12 becomes writeEntry(7, 12, 9).
         */
        public synchronized void flushBatch() {
            HashMap<Long, Integer> saved = DbWriteBatch.pendingWrites;
            if (saved == null) {
                return;
            }
            for (Map.Entry<Long, Integer> item : saved.entrySet()) {
                long pairKey = item.getKey();
                int grp = SessionManager.highWord(pairKey);
                int uid = SessionManager.lowWord(pairKey);
                writeEntry(grp, item.getValue(), uid);
            }
            saved = null;
            DbWriteBatch.pendingWrites = saved;
        }

        public void queueWrite(int messageId, int userMessageId, int groupId) {
            // The lock guards the pending map only: a write outside a batch takes DbHelper's lock,
            // which a batch's owner may hold while it waits for this one.
            synchronized (this) {
                if (this.refCount > 0) {
                    if (pendingWrites == null) {
                        pendingWrites = new HashMap<>();
                    }
                    Long pairKey = SessionManager.packLongs(messageId, groupId);
                    // Keeps the largest userMessageId per key: queuing 5 then 3, or 3 then 5,
                    // leaves 5. valueOr gives 0 for a missing key, so an id of zero or below is
                    // not stored for a new key.
                    int value = NetworkCodes.valueOr(pendingWrites.get(pairKey), 0);
                    if (value < userMessageId) {
                        pendingWrites.put(pairKey, userMessageId);
                    }
                    return;
                }
            }
            // With no open batch, the write happens at once, after the lock has been released.
            writeEntry(messageId, userMessageId, groupId);
        }
    }
}
