/*
 * Keeps one shared network client that logs a user in over HTTP and then holds a socket session
 * with the server. `restart` starts a `ClientThread`, which races the configured hosts, runs the
 * hello and RSA/RC4 key exchange, sends the user's status and then loops: it drains incoming
 * packets, sends queued jobs in order and pings when idle. The `state` field moves from IS_WAIT
 * through IS_CONNECTING and IS_CONNECTED to IS_ONLINE. On any failure the thread drops all jobs,
 * returns to IS_WAIT and, if the error code allows it, schedules `ReconnectTask`, which calls
 * `restart` again. `UserSession` holds the credentials saved under the "last_logged_user"
 * preferences, and the static helpers fall back to those saved values when no session is set.
 */
package ru.talvovan.app_288000059642.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AutoAway;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.Rc4Cipher;
import ru.talvovan.app_288000059642.utils.RsaEncryptor;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;
import ru.talvovan.app_288000059642.utils.WakeLockManager;

/**
 * Most static helpers read the single `instance` created at class load, so they describe the main
 * connection rather than any other NClient built with its own name.
 */
public class NClient {

    public static String TAG = "NClient";

    /**
     * Holds "host:port" of the connection that won the race, set by `connectToServer`;
     * `SessionResumeJob` splits it on ':' and later compares against it to refuse resuming on a
     * different server.
     */
    public static String serverAddress = "";

    public static String activeClientInfo = "";

    /**
     * Shared result code of the current connection attempt, where 0 means no error. The client
     * thread resets it on each pass, and `goOnline` and the thread's cleanup pass it to
     * `NetworkCodes.isRecoverable` to decide whether to reconnect.
     */
    public static int errorCode;

    /**
     * Persisted in `DbHelper.params` by `setExpectedStatus` and read back by `resetCachedState`,
     * so it survives process restarts.
     */
    public static String expectedStatus = "online";

    /**
     * Fallback that `getSession` returns while the instance has no session, so callers of
     * `getSession` never get null; it is created lazily and never filled from preferences here.
     */
    private static UserSession defaultSession;

    private static NClient instance = new NClient("main instance");

    /**
     * This pair links the server clock to the local clock: `baseSeconds` is the last server time
     * seen and `baseTimeMillis` is the local time when it arrived.
     */
    private static long baseTimeMillis = 0L;
    private static int baseSeconds = 0;

    private ClientThread clientThread;
    private UserSession session;
    private PacketInputStream inStream;
    private EncodingDataOutputStream outStream;
    /**
     * Volatile because the client thread writes it while UI and scheduler threads read it through
     * `isOnline`, `isConnected` and `goOnline`.
     */
    private volatile int state = 0;
    public String name = "";
    /**
     * When true, the client thread tries to continue the previous server session with `resumeJob`
     * instead of doing the full offline/status setup.
     */
    public boolean resumeRequested = false;
    private Socket socket = null;
    /**
     * Server-assigned session number read from the hello reply; `dropAllJobs` zeroes it, and a
     * snapshot taken while it is 0 cannot be resumed.
     */
    private int webSessionId = 0;
    /**
     * FIFO queue with the head at index 0, guarded by synchronizing on the list itself; the client
     * thread pops from the head and `addJobFirst` pushes to it.
     */
    private List<NetJob> jobQueue = new ArrayList<>();
    /**
     * Snapshot of rvsId, web session id and server address taken after each full setup; null means
     * the next connection must go through full setup.
     */
    SessionResumeJob resumeJob = null;

    public NClient(String name) {
        this.name = name;
    }

    /**
     * The base only moves forward. For example, with baseSeconds 1000 a call with 1005 re-anchors
     * both fields to now, while a call with 990 is ignored, so elapsed time never jumps backwards.
     */
    public static void updateStatsBase(int currTime) {
        if (currTime > baseSeconds) {
            baseTimeMillis = System.currentTimeMillis();
            baseSeconds = currTime;
        }
    }

    /**
     * Builds a comma list of saved users whose marker value is the string "1" and whose normalized
     * key parses to a positive integer. For example, keys normalizing to "123", "bob" and "77",
     * all marked "1", give "123,77". Any exception is logged and yields "", as does a missing
     * context.
     */
    public static String getAutoLoginUsers() {
        StringBuilder res = new StringBuilder();
        try {
            Context context = ApplicationCustom.getAppContext();
            if (context != null) {
                SharedPreferences prescache = context.getSharedPreferences(PrefsCache.prefsName("AUTH_INI_LAST_USERS", false), Context.MODE_PRIVATE);
                if (prescache != null) {
                    Map<String, ?> map = prescache.getAll();
                    if (map != null) {
                        for (Map.Entry<String, ?> me : map.entrySet()) {
                            String key = me.getKey();
                            Object val = me.getValue();

                            if (key != null && val != null) {
                                if ((val instanceof String) && ((String) val).equals("1")) {
                                    String l = StringUtils.normalizeLogin(key);
                                    if (StringUtils.parseIntOrDefault(l, -1) > 0) {

                                        if (res.length() > 0) {
                                            res.append(",");
                                        }
                                        res.append(l);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return res.toString();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return "";
    }

    public static NClient getInstance() {
        return instance;
    }

    /**
     * Keeps the server-sent status and its delay for `buildStatusString`; a null `s` is only shown
     * as "(null)" in the log and is stored as null.
     */
    public static void setUserStatusFromServer(String s, int d) {
        String status = StringUtils.stringOrDefault(s, "(null)");
        AppLogger.logInfo(TAG, String.format("userStatusFromServer > s=\"%s\" , d=%d", status, d));
        userStatus = s;
        userStatusDelay = d;
    }

    /**
     * Writes the "1" marker that `isFirstLogin` and `getAutoLoginUsers` look for; `authenticate`
     * calls it with both the login and the numeric rvsId, which is why numeric keys appear in the
     * auto-login list.
     */
    public static void saveLastUser(final String login) {
        if (login != null && login.length() != 0) {
            PrefsCache.putString("AUTH_INI_LAST_USERS", StringUtils.normalizeLogin(login), "1", false);
        }
    }

    /**
     * Prefers the live session's group minitel and, when that is blank, falls back to the brand
     * title or the saved root element.
     */
    public static String getActiveUser() {
        String s = NClient.getGroupMinitel();
        if (StringUtils.isBlank(s)) {
            s = getSavedRootElement();
        }
        return s;
    }

    public static int getActiveUserId() {
        return Element.getIdFromTalvovanId(getActiveUser());
    }

    /**
     * Treats a null or empty login as a first login; otherwise any non-empty stored value for the
     * normalized login means the user has logged in before.
     */
    public static boolean isFirstLogin(final String login) {
        boolean res = (null == login || login.length() == 0);
        if (!res) {
            String firstLogDate = PrefsCache.getString("AUTH_INI_LAST_USERS", StringUtils.normalizeLogin(login), "", false);
            res = firstLogDate.length() == 0;
        }
        return res;
    }

    /**
     * Makes sure the shared instance and its session exist, loading the session from preferences
     * if needed, and then answers with `needsRelogin`: a nonzero rvsId and a stored password,
     * unless the server or the user has denied auto-login.
     */
    public static boolean registeredUserExists() {
        NClient client = instance;
        UserSession newSession;
        if (client == null) {
            Log.d(TAG, "!!!registeredUserExists no instance!!!");
            instance = new NClient("main instance");
            newSession = new UserSession();
            newSession.loadFromPrefs(false);
            instance.session = newSession;
        } else if (client.session == null) {
            newSession = new UserSession();
            newSession.loadFromPrefs(false);
            instance.session = newSession;
        }
        return instance.session.needsRelogin();
    }

    /**
     * Same check as `registeredUserExists`, but it never creates a session and returns false when
     * none is set.
     */
    public static boolean hasActiveSession() {
        NClient client = instance;
        if (null != client) {
            UserSession clientSession = client.session;
            if (null != clientSession) {
                return clientSession.needsRelogin();
            }
        }
        return false;
    }

    /**
     * The session only wins when its rvsId is positive; otherwise the saved "spwd" value is
     * returned, which may be "".
     */
    public static String getPasswordOrSaved() {
        // Пароль текущей сессии приоритетнее сохранённого.
        if (getSession().getRvsId() > 0) {
            return getSession().password;
        }
        return getSavedPassword();
    }

    /**
     * Only exactly 0 triggers the fallback to the saved id, so a negative session id is returned
     * as is, unlike `getPasswordOrSaved`, which needs a positive id.
     */
    public static int getRvsIdOrSaved() {
        int id = getSession().getRvsId();
        if (0 == id) {
            id = getSavedRvsId();
        }
        return id;
    }

    /**
     * Adds whole local seconds since the anchor to the last server time. For example, baseSeconds
     * 5000 anchored 2500 ms ago gives 5000 + 2 = 5002. Before any hello both fields are 0, so the
     * result is the current Unix time in seconds.
     */
    public static int getElapsedSeconds() {
        return baseSeconds + (int) ((System.currentTimeMillis() - baseTimeMillis) / 1000L);
    }

    /**
     * Never returns null: it returns the instance's session, or else the shared placeholder
     * session.
     */
    public static UserSession getSession() {
        UserSession current = instance.session;
        if (current != null) {
            return current;
        }
        if (defaultSession == null) {
            defaultSession = new UserSession();
        }
        return defaultSession;
    }

    public static Contact getGroup() {
        return getSession().getGroupRecord();
    }

    /**
     * In the one-organization brand mode this returns the active user; otherwise it returns the
     * group's current section, and null both when no group record exists and when the section is
     * the `Contact.unknownOrganization` sentinel.
     */
    public static Element getCurrentGroup() {
        if (GroupSeeder.isRvsOneOrg()) {
            return ActiveUser.getCurrentUser();
        }
        Contact r = NClient.getGroup();
        if (null != r) {
            Element alt = r.getCurrentSection();
            if (alt != Contact.unknownOrganization) {
                return alt;
            }
        }
        return null;
    }

    public static int getInnerOrgId() {
        return Element.getIdFromTalvovanId(getSession().getInnerOrg());
    }

    public static int getGroupMinitelId() {
        return Element.getIdFromTalvovanId(getSession().getGroupMinitel());
    }

    public static int getGroupId() {
        return getSession().getGroupId();
    }

    public static int getRvsId() {
        return getSession().getRvsId();
    }

    public static String getGroupMinitel() {
        return getSession().getGroupMinitel();
    }

    /**
     * Formats the parsed id as "x_y" only when parsing succeeded with y >= 0; for example (12, 3)
     * gives "12_3", and anything else gives "".
     */
    public static String getGroupKey() {
        SessionManager.IntPair p = Element.parseTalvovanId(getSession().getGroupMinitel());
        if (null != p && p.y >= 0)
            return String.format("%d_%d", p.x, p.y);
        else
            return "";
    }

    /**
     * Same "x_y" format as `getGroupKey`, but outside the org/community brand modes the id comes
     * from the homepage element instead of the session, and no homepage gives "".
     */
    public static String getGroupKeyForMode() {
        SessionManager.IntPair p;
        if (GroupSeeder.isAnyOrgOrComBrand()) {
            p = Element.parseTalvovanId(getSession().getGroupMinitel());
        } else {
            Element e = HomepageManager.getPage();
            if (null != e) {
                p = e.toIdKey();
            } else {
                p = null;
            }
        }
        if (null != p && p.y >= 0)
            return String.format("%d_%d", p.x, p.y);
        else
            return "";
    }

    /**
     * Elapsed-second time at which DND was last switched on; `buildStatusString` appends it as
     * "d=" while the status contains dnd.
     */
    public static long dndSince;

    /**
     * Does nothing while already online, and restarts the connection only when
     * `SessionManager.serverFlag` is set.
     */
    public static void onUserActivity() {

        if (null == instance) {
            AppLogger.logInfo(TAG, "userActivityDetected/no_instance");
            return;
        }

        if (isOnline()) {
            AppLogger.logInfo(TAG, "userActivityDetected/online");
            return;
        }

        if (!SessionManager.serverFlag) {
            AppLogger.logInfo(TAG, "userActivityDetected/no_client_restart");
        } else {
            getInstance().goOnline("userActivityDetected");
        }
    }

    /**
     * Relies on the numeric order of the state constants: both IS_CONNECTED (8) and IS_ONLINE (9)
     * count as connected.
     */
    public static boolean isConnected() {
        NClient client = instance;
        return (null != client && client.state >= NClient.IS_CONNECTED);
    }

    public static boolean isOnline() {
        NClient client = instance;
        return (null != client && client.state >= NClient.IS_ONLINE);
    }

    public static String getSavedInnerOrg() {
        return PrefsCache.getString("last_logged_user", "inner_org", "", false);
    }

    public static String getSavedRootElement() {
        String res = GroupSeeder.getBrandTitle();
        if (null != res && res.length() > 0) {
            return res;
        }
        return PrefsCache.getString("last_logged_user", "root_element_minitel", "", false);
    }

    public static int getSavedRvsId() {
        return PrefsCache.getInt("last_logged_user", "rvsid", 0, false);
    }

    public static String getSavedPassword() {
        return PrefsCache.getString("last_logged_user", "spwd", "", false);
    }

    /**
     * After the stored password is blanked, `needsRelogin` on a session loaded from preferences
     * returns false.
     */
    public static void clearSavedPassword() {
        PrefsCache.putString("last_logged_user", "spwd", "", false);
        BaseActivity.onSavedPasswordCleared();
    }

    /**
     * Only negative codes are looked up. For example, -3 gives the no-network text, -9 gives the
     * unknown-error text with the number, and 404 or 0 give "Ошибка" followed by the number.
     */
    public static String getErrorText(int code) {
        if (code < 0) {
            switch (code) {
                case -2:
                    return "Не удалось сделать запрос на сервер";
                case -3:
                    return "Нет связи с сетью";
                case -4:
                    return "Неправильный пароль";
                default:
                    return String.format("Неизвестная ошибка (%d)", code);
            }
        } else {
            return "Ошибка " + String.valueOf(code);
        }
    }

    /**
     * The base word comes from the user's own DND setting when it was made after the server delay,
     * otherwise from the server status; away and DND details are then appended, and ";mobile;" is
     * always added. For example, online and away since 120 gives "away;idlefd=120;;mobile;", while
     * DND since 500 and not away gives "dnd;d=500;;mobile;".
     */
    public static String buildStatusString() {
        String status;
        // `setDndStatus` sets the delay to 0 and the time to the current elapsed seconds, so after
        // a user click the setting wins until the server sends a larger delay.
        if (userStatusTime > userStatusDelay && null != userStatusSetting) {
            if (userStatusSetting.toLowerCase().contains("dnd")) {
                status = ("dnd");
            } else {
                status = ("online");
            }
        } else if (null != userStatus && userStatus.toLowerCase().contains("dnd")) {
            status = ("dnd");
        } else {
            status = ("online");
        }
        status = status.toLowerCase();

        if (AutoAway.isAway()) {
            long since = AutoAway.getAwaySince();
            // Removing "online" leaves "" or "dnd", so a separator is only inserted between dnd
            // and the away part.
            status = status.replace("online", "");
            if (status.length() > 0) {
                status += ";";
            }
            if (since > 0L) {
                status += String.format("away;idlefd=%d;", since);
            } else {
                status += "away;";
            }

        }

        if (status.toLowerCase().contains("dnd")) {
            NClient client = getInstance();
            long since = 0L;
            if (null != client)
                since = dndSince;
            if (since > 0L) {
                status += String.format(";d=%d;", since);
            }
        }
        if (!status.contains(";mobile;")) {
            status += ";mobile;";
        }
        return status;
    }

    /**
     * Example: with lastActivitySec 125 seconds ago this returns "2 min 5 sec", and with 42
     * seconds it returns "42 sec".
     */
    public static String getIdleTimeText() {
        long idleSec = (int) (System.currentTimeMillis() / 1000L) - lastActivitySec;
        String idleTimeText;
        if (idleSec >= 60) {
            idleTimeText = String.valueOf(idleSec / 60) + " min " + String.valueOf(idleSec % 60) + " sec";
        } else {
            idleTimeText = String.valueOf(idleSec) + " sec";
        }
        return idleTimeText;
    }

    /**
     * Any failure, including one while creating the srk key, becomes "" rather than an exception.
     */
    public static String keyedHash(String s) {
        try {
            return StringUtils.Hashing.keyedHash(s, SessionManager.getOrCreateSrk());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The network message takes priority, so callers show the offline hint instead of their own
     * status whenever no network is active.
     */
    public static String getStatusOrDefault(String defaultStatus) {
        String checkInnet = NClient.getNetworkErrorMessage(" - ");
        if (null != checkInnet && checkInnet.length() > 0) {
            return checkInnet;
        } else
            return defaultStatus;
    }

    /**
     * Serializes `stopClientThread` so two callers cannot interrupt and join the same thread at
     * once.
     */
    private final static Object lock = new Object();

    /**
     * The order matters: checks such as `state >= IS_CONNECTING` treat 7 and above as a connection
     * in progress or established, and `state > 0` means any thread activity since IS_WAIT.
     */
    final static int IS_WAIT = 0;
    final static int IS_RESTARTING = 1;
    final static int IS_DROPPING = 2;
    final static int IS_RECONNECTING = 3;
    final static int IS_CONNECTING = 7;
    final static int IS_CONNECTED = 8;
    final static int IS_ONLINE = 9;

    /**
     * Values without a constant are returned as their number, for log output.
     */
    public static String statusName(int state) {
        switch (state) {
            case IS_CONNECTING:
                return "IS_CONNECTING";
            case IS_RESTARTING:
                return "IS_RESTARTING";
            case IS_RECONNECTING:
                return "IS_RECONNECTING";
            case IS_DROPPING:
                return "IS_DROPPING";
            case IS_ONLINE:
                return "IS_ONLINE";
            case IS_WAIT:
                return "IS_WAIT";
            case IS_CONNECTED:
                return "IS_CONNECTED";
        }
        return String.valueOf(state);
    }

    /**
     * A null prefix is treated as "", and the message is only returned when `isNetworkAvailable`
     * reports no usable network.
     */
    public static String getNetworkErrorMessage(String prefix) {
        if (!isNetworkAvailable()) {
            return String.format("%sпроверьте подключение к сети", StringUtils.stringOrDefault(prefix, ""));
        }
        return "";
    }

    public static int pendingCount;

    /**
     * Set by `finishJob` only when a job completes with error code 0.
     */
    public static long lastJobTimeMillis = 0L;

    /**
     * Host-to-port map, chosen at class initialization according to the brand mode, whose
     * insertion order is kept for `ConnectRace`; `updateServers` may later replace its contents.
     */
    public static Map<String, Integer> serverPorts = new LinkedHashMap<String, Integer>() {
        {
            if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsCommunity()) {
                put("e.server.example", 12802);
                put("g.server.example", 12802);
            } else {
                put("d.server.example", 12801);
                put("b.server.example", 12801);
                put("c.server.example", 12801);
                put("a.server.example", 12801);
            }
        }
    };

    public static boolean ready = false;

    /**
     * Unix seconds of the client thread's last loop activity; `OfflineJob` resets it to 0.
     */
    public static long lastActivitySec = 0L;

    /**
     * Counts failed connections and offline `ReconnectTask` passes; a successful connect resets
     * it, and its value picks the reconnect delay and the forced retry every fifth pass.
     */
    static int reconnectAttempts = 0;

    /**
     * Set by `httpGet` to -1 at the start, to the HTTP status after the request, or to -2 on an
     * I/O error.
     */
    static private int lastResponseCode = 0;

    // Заменяет список серверов на список из настройки RVS_SERVERS, если он не пуст.
    public static void updateServers() {
        Map<String, Integer> servers = new LinkedHashMap<>();
        String content = DbHelper.getElementContent("RVS_SERVERS");
        if (content.isEmpty()) {
            AppLogger.logError(TAG, "server element content is empty");
            return;
        }
        // The content is read as key/value tags: "Count" followed by name_i and port_i for i =
        // 1..Count. For example, Count=2 with port_1=0 and name_2/port_2 filled keeps only the
        // second host. If no entry is valid, the previous list stays.
        Map<String, String> fields = TagParser.parseMap(content);
        int count = StringUtils.parseIntOrDefault(fields.get("Count"), 0);
        for (int i = 1; i <= count; i++) {
            String host = StringUtils.stringOrDefault(fields.get("name_" + String.valueOf(i)), "");
            int port = StringUtils.parseIntOrDefault(fields.get("port_" + String.valueOf(i)), 0);
            if (!host.isEmpty() && port > 0) {
                servers.put(host, port);
            }
        }
        if (servers.isEmpty()) {
            AppLogger.logError(TAG, "no servers info in content=" + content);
            return;
        }
        serverPorts.clear();
        serverPorts.putAll(servers);
    }

    /**
     * Logs in over HTTP and reports the outcome in `resultCode`: 0 for OK, -620, -621 or -622 for
     * the group-choice statuses, -4 for any other answer, and the HTTP code (or -3 with no
     * network) when the request itself failed. Any throwable is rethrown unchecked through
     * `sneakyThrow`.
     */
    public static AuthResult authenticate(String login, String password, String innerOrg, UserSession session) {
        try {
            BaseActivity.userAuthFailed = false;
            AuthResult result = new AuthResult();

            // The template's placeholders must match the two `String.format` calls below: mode,
            // srk, user and hash for org/community brands, and srk, user, hash, brand name and
            // postfix for all other brands.
            String urlTemplate = TalvovanUrls.loginUrl().replace("__APP_NAME__", GroupSeeder.getSanitizedHost());
            String user = StringUtils.normalizeLogin(login);

            AppLogger.logWarning(TAG, String.format("checkPwd for %s", user));

            String userHash = StringUtils.Hashing.hash(StringUtils.normalizeLogin(password));
            String url;
            String mode;
            String postfix = "";
            if (GroupSeeder.isAnyOrgOrComBrand()) {
                // A positive id in innerOrg selects logging into that organization with
                // "&minitel=" added; otherwise the request only asks for the list of organizations
                // or communities.
                boolean authMinitelCom = Element.getIdFromTalvovanId(innerOrg) > 0;
                if (authMinitelCom) {
                    postfix = String.format("&minitel=%s", innerOrg);
                }

                if (GroupSeeder.isRvsOneOrg()) {
                    mode = authMinitelCom
                            ? String.format("inner_company_login%s", postfix)
                            : "get_inner_companies";
                } else if (GroupSeeder.isRvsCommunity()) {
                    mode = authMinitelCom
                            ? String.format("inner_community_login%s", postfix)
                            : "get_inner_communities";
                } else if (GroupSeeder.isOuterOrgBrand()) {
                    mode = authMinitelCom
                            ? String.format("company_login%s", postfix)
                            : "get_companies";
                } else if (GroupSeeder.isOuterComBrand()) {
                    mode = authMinitelCom
                            ? String.format("community_login%s", postfix)
                            : "get_communities";
                } else {
                    mode = "";
                }
                url = String.format(urlTemplate, mode, URLEncoder.encode(SessionManager.getOrCreateSrk(), "utf-8"), URLEncoder.encode(user, "utf-8"), userHash);
            } else {
                // For a first login the postfix also carries the saved numeric users. For example,
                // saved "123,77" gives "&is_first=1&rvs_id=123,77", and with none saved it stays
                // "&is_first=1".
                String first = NClient.isFirstLogin(user) ? "&is_first=1" : "";
                postfix = first;
                if (!first.equals("")) {
                    String auto_logins = NClient.getAutoLoginUsers();
                    if (auto_logins.length() > 0) {
                        postfix = "&is_first=1&rvs_id=" + auto_logins;
                    }
                }
                url = String.format(urlTemplate, URLEncoder.encode(SessionManager.getOrCreateSrk(), "utf-8"), URLEncoder.encode(user, "utf-8"), userHash,
                        GroupSeeder.getBrandName(), postfix);
            }

            String auth = NClient.httpGet(url);
            int responseCode = NClient.getLastResponseCode();
            // On this early return `fields` stays null; a response code of 0 or less means
            // `httpGet` never got an answer, and it is reported as -3 only when the network is
            // also down.
            if (responseCode != 200) {
                if (responseCode <= 0 && !NClient.isNetworkAvailable()) {
                    responseCode = -3;
                }
                result.resultCode = responseCode;
                return result;
            }

            boolean success = false;
            AppLogger.logVerbose(TAG, "auth length=" + auth.length());
            // The body's "edit" value holds the answer as tags; its "status" field, compared
            // case-insensitively, chooses the branch below.
            Map<String, String> map = new TagParser(TagParser.extractValue(auth, "edit", "")).toMap();
            result.fields = map;
            String status = StringUtils.stringOrDefault(map.get("status"), "").toUpperCase();

            if (status.equals("OK")) {
                result.resultCode = 0;
                success = true;
                saveLastUser(user);
                // the answer tells the user's home page: only the keys HomepageManager.parseJson reads
                try {
                    // `putOpt` skips null values, so missing keys are left out; a malformed "urls"
                    // value only logs the JSONException and the login still counts as successful.
                    JSONObject homepage = new JSONObject();
                    homepage.putOpt("homepage_type", map.get("homepage_type"));
                    homepage.putOpt("minitel", map.get("minitel"));
                    if (map.get("urls") != null)
                        homepage.put("urls", new JSONArray(map.get("urls")));
                    HomepageManager.save(homepage.toString());
                } catch (JSONException e) {
                    AppLogger.logException(e);
                }

                // The session takes its rvsId, group and password from the answer, and the numeric
                // rvsId is also marked as a saved user so that `getAutoLoginUsers` can list it on
                // later first logins.
                if (null != session) {
                    session.applyAuthResponse(result.fields);
                    if (session.rvsId > 0) {
                        String rvsIdString = String.valueOf(session.rvsId);
                        saveLastUser(rvsIdString);
                    }
                }
            } else {
                AppLogger.logError(TAG, "auth=" + auth);
                // These statuses count as handled answers with their own codes instead of the
                // generic -4, so the caller can offer a group choice.
                if (status.equals("CHOOSE_GROUP")) {
                    success = true;
                    result.resultCode = -620;
                } else if (status.equals("WRONG_GROUP")) {
                    success = true;
                    result.resultCode = -621;
                } else if (status.equals("ERROR_NO_GROUP")) {
                    success = true;
                    result.resultCode = -622;
                }

            }
            // Сервер может попросить подождать перед следующей попыткой (не более 60 секунд).
            int wait = StringUtils.parseIntOrDefault(result.fields.get("wait"), -1);
            if (wait > 0) {
                AppLogger.logWarning(TAG, String.format("cpwd wait > %d", wait));
                // The sleep is wait + 1 seconds capped at 60. For example, wait=5 sleeps 6 s and
                // wait=100 sleeps 60 s, on the calling thread.
                Thread.sleep(Math.min(60, wait + 1) * 1000);
            }

            if (!success) {
                result.resultCode = -4;
            }
            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void checkSessionId() {
        NClient client = instance;
        if (client != null) {
            int id = client.webSessionId;
        }
    }

    /**
     * Returns false when there is no client or session, when not online, or when `addJob` rejects
     * the request; otherwise it queues a type-1 request carrying `buildStatusString()` for the
     * client thread to send.
     */
    public static boolean sendCurrentStatus(String msg) {
        AppLogger.logInfo(TAG, String.format("sendCurrentStatusIfOnline from %s", StringUtils.stringOrDefault(msg, "(null)")));
        boolean isOk = true;
        NClient client = NClient.getInstance();
        if (null == client || null == client.getUserSession()) {
            AppLogger.logWarning(TAG, "sendCurrentStatusIfOnline ! no client/user => exit");
            isOk = false;
        } else if (!NClient.isOnline()) {
            AppLogger.logWarning(TAG, "sendCurrentStatusIfOnline ! not online => exit");
            isOk = false;
        } else {
            String status_for_send = NClient.buildStatusString();
            AppLogger.logInfo(TAG, String.format("sendCurrentStatusIfOnline: status_for_send=\"%s\"", status_for_send));

            RequestJob reqJob = new RequestJob();
            // Tagging the job with the client lets `finishJob` recognize a successful status
            // request from this client and promote the state to IS_ONLINE.
            reqJob.tagObject = client;
            reqJob.writeStringPacket(client.session.rvsId, 1, status_for_send);
            boolean addResult = client.addJob(reqJob);
            if (!addResult) {
                AppLogger.logWarning(TAG, "sendCurrentStatusIfOnline ! no add job");
                isOk = false;
            }
        }
        return isOk;
    }

    /**
     * Returns the body only for HTTP 200 and "" otherwise, leaving the outcome in
     * `lastResponseCode`. A null address gives "" with code -1, and on a non-200 answer the error
     * stream is closed without being read.
     */
    public static String httpGet(final String address) {
        HttpURLConnection urlConnection = null;
        StringBuilder html = new StringBuilder();
        lastResponseCode = -1;
        if (null != address) {
            try {
                URL url = new URL(address);
                urlConnection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                // `getResponseCode` is what actually sends the request and waits for the status
                // line, so connection failures surface here as an IOException.
                lastResponseCode = urlConnection.getResponseCode();
                if (lastResponseCode != 200) {
                    String failCause = "Неправильный код ответа = " + String.valueOf(lastResponseCode);
                    AppLogger.logError("NAUTH", String.format("responseCode error=%s", failCause));
                    AppLogger.logResponseHeaders(urlConnection);
                    InputStream errorStream = urlConnection.getErrorStream();
                    if (errorStream != null) {
                        try {
                            errorStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                } else {
                    html.append(StringUtils.readAll(urlConnection.getInputStream()));
                }
            } catch (IOException e) {
                AppLogger.logException(e);
                lastResponseCode = -2;
                String failCause = "Ошибка отправки - не удалось сделать запрос на сервер";
                AppLogger.logErrorWithThrowable("NAUTH", String.format("Error %s", failCause), e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return html.toString();
    }

    public static int getLastResponseCode() {
        return lastResponseCode;
    }

    public static String userStatus = null;

    /**
     * Records the user's choice with the current elapsed time and clears the server status and
     * delay, so `buildStatusString` prefers the choice. If `goOnline` starts no connection because
     * the client is online or cannot reconnect, the status is sent directly; when offline, that
     * send then reports false.
     */
    public static void setDndStatus(boolean on) {
        String status;
        if (on) {
            status = "dnd";
        } else {
            status = "online";
        }
        userStatusTime = getElapsedSeconds();
        userStatusSetting = status;
        userStatus = null;
        userStatusDelay = 0L;
        NClient client = getInstance();
        if (client != null) {
            if (on) {
                // Only switching DND on updates the timestamp; after switching off, the old value
                // remains but is not sent, because the status no longer contains dnd.
                dndSince = userStatusTime;
            }
        }

        boolean statusChanged = getInstance().goOnline("user_click dnd=" + String.valueOf(on));
        if (!statusChanged) {
            sendCurrentStatus("user_click dnd=" + String.valueOf(on));
        }
    }

    /**
     * Null or unchanged values are ignored; a change is persisted and announced with event 8.
     */
    public static void setExpectedStatus(String status) {
        if (status != null && !status.equals(expectedStatus)) {
            expectedStatus = status;
            DbHelper.params.putString("expected_status", status);
            EventBus.post(8);
        }
    }

    /**
     * Counts a network that is still connecting as available; a missing connectivity service, no
     * active network, or any exception gives false.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ApplicationCustom.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNI = cm.getActiveNetworkInfo();
                if (activeNI == null) {
                    AppLogger.logWarning(TAG, "checkInnet activeNI = null");
                    return false;
                }
                boolean connectedOrConnecting = activeNI.isConnectedOrConnecting();
                AppLogger.logWarning(TAG, String.format("checkInnet activeNI.isConnectedOrConnecting() = %s",
                        Boolean.valueOf(activeNI.isConnectedOrConnecting())));
                return connectedOrConnecting;
            }
            AppLogger.logWarning(TAG, "checkInnet ! no cm");
            return false;
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logWarning(TAG, String.format("checkInnet except = %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Acts only when the state is above IS_WAIT, and always sets code -4 in that case. Closing the
     * socket after the interrupt makes a blocked read in the thread fail, so the join can finish;
     * the thread's own cleanup then sets the state.
     */
    private void stopClientThread() {
        synchronized (lock) {
            if (state > 0) {
                errorCode = -4;
                Thread thread = this.clientThread;
                if (thread != null && thread.isAlive() && !this.clientThread.isInterrupted()) {
                    this.clientThread.interrupt();
                    try {
                        try {
                            Socket currentSocket = socket;
                            if (currentSocket != null && !currentSocket.isClosed()) {
                                socket.close();
                            }
                        } catch (IOException e) {
                            AppLogger.logException(e);
                        }
                        this.clientThread.join();
                    } catch (InterruptedException e) {
                        AppLogger.logException(e);
                    } finally {
                        this.clientThread = null;
                    }
                }
            }
        }
    }

    /**
     * Closes any previous socket while ignoring errors, then lets `ConnectRace` try all hosts and
     * adopts the winner's socket and streams, recording "host:port", for example "host:12801".
     * With no connected socket the code becomes -3 and the method returns false.
     */
    private boolean connectToServer() {
        try {
            Socket currentSocket = socket;
            if (currentSocket != null) {
                currentSocket.close();
            }
        } catch (Exception e) {
        }
        socket = null;
        ConnectRace connector = new ConnectRace();
        if (connector.connect(serverPorts)) {
            ConnectRace.ConnectThread connection = connector.winner;
            socket = connection.socket;
            inStream = connection.input;
            outStream = connection.output;
            serverAddress = String.format("%s:%d", connection.host, Integer.valueOf(connection.port));
        }
        Socket currentSocket = socket;
        if (currentSocket != null && currentSocket.isConnected()) {
            return socket.isConnected();
        }
        errorCode = -3;
        AppLogger.logError(TAG, "!!! connect to servers failed !!!");
        return false;
    }

    public static long userStatusDelay = 0L;
    public static long userStatusTime = 0L;
    public static String userStatusSetting = null;

    /**
     * Code 0 is replaced with -8 so that no dropped job looks successful. The current job is put
     * back at the head only if it was never sent, so it fails along with the rest; every queued
     * job then gets the code, is released, and the queue is emptied, while the web session id is
     * zeroed.
     */
    protected void dropAllJobs(int code) {
        if (code == 0) {
            AppLogger.logError(TAG, "dropAllJob with code=0 -> set to default !!!");
            code = -8;
        } else {
            AppLogger.logError(TAG, String.format("dropAllJob with code=%d text=%s", Integer.valueOf(code),
                    NetworkCodes.getText(code)));
        }
        NetJob.clearAll();
        synchronized (jobQueue) {
            webSessionId = 0;
            NetJob activeJob = NetJob.currentJob;
            if (activeJob != null && activeJob.sendCount < 1 && !jobQueue.contains(activeJob)) {
                jobQueue.add(0, NetJob.currentJob);
                AppLogger.logError(TAG, "dropActiveJob");
            }
            for (NetJob job : jobQueue) {
                job.setErrorCode(code);
                job.release();
            }
            jobQueue.clear();
        }
    }

    /**
     * Checks the shared instance rather than this object, and restarts only when that instance is
     * below IS_CONNECTING.
     */
    public void ensureOnline(String reason) {
        AppLogger.logInfo(TAG, "ensureOnline <= " + reason);
        NClient client = instance;
        if (client != null && client.state >= IS_CONNECTING) {
            return;
        }
        restart("ensureOnline <= " + reason);
    }

    public int getWebSessionId() {
        return webSessionId;
    }

    public PacketInputStream getInStream() {
        return inStream;
    }

    public int getState() {
        return state;
    }

    public UserSession getUserSession() {
        return session;
    }

    /**
     * Clearing the cached group makes `getGroupRecord` look it up again from the catalog on the
     * next call.
     */
    public void resetCachedState() {
        UserSession current = session;
        if (current != null) {
            current.group = null;
        }
        expectedStatus = DbHelper.params.getString("expected_status", "online");
    }

    public EncodingDataOutputStream getOutStream() {
        return outStream;
    }

    /**
     * Returns true when a connection is being started or is already under way, where IS_WAIT
     * triggers a restart. It returns false when already online, and for IS_DROPPING or
     * IS_RECONNECTING, where it only schedules `ReconnectTask` (100 ms from IS_RECONNECTING,
     * otherwise 500 ms) if the error code allows it.
     */
    public boolean goOnline(String reason) {
        AppLogger.logInfo(TAG, String.format("goOnline << %s", StringUtils.stringOrDefault(reason, "(null)")));
        int currentState = this.state;
        if (currentState == IS_WAIT) {
            if (!isOnline()) {
                restart(String.format("goOnline,wait,not_online - prev_status=%s", statusName(this.state)));
            } else {
                AppLogger.logInfo(TAG, "goOnline -> do nothing,online,status=IS_WAIT");
            }
            return true;
        }
        if (currentState == IS_RESTARTING || currentState == IS_CONNECTING || currentState == IS_CONNECTED) {
            AppLogger.logInfo(TAG, String.format("goOnline -> do nothing, status=%s", statusName(this.state)));
            return true;
        }
        if (currentState == IS_ONLINE) {
            AppLogger.logInfo(TAG, "goOnline -> do nothing,online");
            return false;
        }
        if (NetworkCodes.isRecoverable(errorCode)) {
            AppLogger.logInfo(TAG, "goOnline -> addReconnectTask");
            int delay = this.state == IS_RECONNECTING ? 100 : 500;
            WakeLockJobQueue.addDelayedJob(ReconnectTask.getInstance(), delay);
        } else {
            AppLogger.logWarning(TAG, String.format("goOnline !!! reconnectNotAllowed code=%d", Integer.valueOf(errorCode)));
        }
        return false;
    }

    /**
     * Skips the key and duplicate checks that `addJob` applies, and always returns true.
     */
    public boolean addJobFirst(NetJob job) {
        synchronized (jobQueue) {
            jobQueue.add(0, job);
            return true;
        }
    }

    /**
     * Any running thread is stopped first. Setting IS_RESTARTING before the new thread starts
     * makes a later restart that still sees that state return without starting a second thread;
     * event 41 announces the restart.
     */
    public void restart(String reason) {
        AppLogger.logWarning("RESTART", String.format("NClient.restart() -> %s", StringUtils.stringOrDefault(reason, "(null)")));
        stopClientThread();
        if (state == IS_RESTARTING) {
            return;
        }
        state = IS_RESTARTING;
        (clientThread = new ClientThread()).start();
        EventBus.post(41);
    }

    /**
     * Rejects a job with code -40 in two stages: first when its key already belongs to a waiting
     * job or to the thread's current job, then, under the queue lock, when `isDuplicate` finds an
     * equal `Distinct` job. Null returns false with no code set.
     */
    public boolean addJob(NetJob job) {
        if (job == null) {
            return false;
        }
        // Задание с ключом не ставится повторно, пока такое же ждёт или выполняется.
        synchronized (NetJob.jobsByKey) {
            if (job.getKey() != null) {
                if (NetJob.jobsByKey.get(job.getKey()) != null) {
                    job.setErrorCode(-40);
                    return false;
                }
                ClientThread thread = this.clientThread;
                if (thread != null) {
                    NetJob running = thread.currentJob;
                    if (running != null && running.getKey() != null && running.getKey().equals(job.getKey())) {
                        job.setErrorCode(-40);
                        return false;
                    }
                }
                NetJob.jobsByKey.put(job.getKey(), job);
            }
        }
        // Once accepted, a job that is already released is also handed to `JobWorker`, and a
        // finalized one gets a wake lock through `WakeLockManager`.
        synchronized (jobQueue) {
            if (!isDuplicate(job)) {
                jobQueue.add(job);
                if (job.isReleased()) {
                    JobWorker.enqueue(job);
                }
                if (job.isFinalized()) {
                    WakeLockManager.acquire(job, null);
                }
                return true;
            }
            job.setErrorCode(-40);
            return false;
        }
    }

    /**
     * Setting the same state does nothing. Leaving IS_ONLINE posts event 46 and tells `MainSubscr`
     * that subscriptions dropped, reaching IS_ONLINE posts 42, and other changes post 44, each
     * with the new state, old state and this client. For example, ONLINE to DROPPING posts 46, and
     * CONNECTING to CONNECTED posts 44.
     */
    public void setState(int newState) {
        if (this.state == newState) {
            return;
        }
        int oldState = this.state;
        this.state = newState;
        if (this.state == IS_ONLINE) {
            NetworkCodes.onOnline();
        }
        int event;
        if (oldState == IS_ONLINE) {
            event = 46;
            MainSubscr.onSubscrDropped();
        } else {
            event = this.state == IS_ONLINE ? 42 : 44;
        }
        EventBus.post(event, this.state, oldState, this);
    }

    /**
     * Only `NetJob.Distinct` jobs can be duplicates; they are compared by `sameAs` with the
     * thread's current job and every queued job. `addJob` calls this while holding the queue lock,
     * and an exception while checking the current job is ignored.
     */
    public boolean isDuplicate(NetJob job) {
        if (!(job instanceof NetJob.Distinct)) {
            return false;
        }
        try {
            ClientThread thread = this.clientThread;
            if (thread != null) {
                NetJob running = thread.currentJob;
                if (running instanceof NetJob.Distinct
                        && ((NetJob.Distinct) running).sameAs(job)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        for (NetJob queued : jobQueue) {
            if (queued instanceof NetJob.Distinct
                    && ((NetJob.Distinct) queued).sameAs(job)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The old connection thread is stopped even when the new session is null, in which case the
     * old session is kept.
     */
    public void setSession(UserSession newSession) {
        stopClientThread();
        if (newSession != null) {
            session = newSession;
            newSession.group = null;
        }
    }

    @Override
    public String toString() {
        return NClient.class.getSimpleName() + " " + name;
    }

    /**
     * Because T is erased, the cast does nothing at run time, so any checked exception is rethrown
     * without being declared; the RuntimeException return type only lets callers write `throw
     * sneakyThrow(e)`.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * `fields` is null when the HTTP request failed, so callers must check `resultCode` before
     * reading it.
     */
    public static class AuthResult {
        public int resultCode;
        public Map<String, String> fields;
    }

    public static class UserSession {

        /**
         * Returns false when the server has flagged an auth failure or auto-login is denied;
         * otherwise it logs and returns true only for a nonzero rvsId together with a non-empty
         * password.
         */
        public boolean needsRelogin() {
            if (SessionManager.isAuthFailedByServer())
                return false;
            if (autoDenied)
                return false;
            SessionManager.logEvent("RELOGIN", String.format("rvsId=%d, sPwdExists=%s", rvsId, String.valueOf(password.length() > 0)));
            return (rvsId != 0 && password.length() > 0);
        }

        public int rvsId = 0;
        public int groupId = 0;
        public String innerOrg = "";
        public String groupMinitel = "";
        public String password = "";
        public Contact group = null;
        public boolean autoLogin = false;
        public boolean autoDenied = false;
        public long lastLoginTime = 0L;
        public String login = "";
        public int connectState = 0;

        /**
         * Looks the record up once by rvsId and caches it until `group` is cleared, as
         * `setSession` and `resetCachedState` do.
         */
        public Contact getGroupRecord() {
            if (null == group) {
                group = (Contact) Catalog.getElement(rvsId, 2);
            }
            return group;
        }

        public String getInnerOrg() {
            return innerOrg;
        }

        public int getGroupId() {
            return groupId;
        }

        public String getGroupMinitel() {
            return groupMinitel;
        }

        public int getRvsId() {
            return rvsId;
        }

        /**
         * Reads the fields "rvsid", "gr_id", "inner_orgid", "group_minitel" and "spwd". innerOrg
         * is normalized with type 4 for communities and 1 otherwise, and groupMinitel defaults to
         * innerOrg in the two inner brand modes and to "" otherwise.
         */
        public void applyAuthResponse(Map<String, String> authMap) {
            rvsId = StringUtils.parseIntValue(authMap.get("rvsid"));
            groupId = StringUtils.parseIntValue(authMap.get("gr_id"));
            int type = GroupSeeder.isRvsCommunity() ? 4 : 1;
            innerOrg = Element.normalizeId(StringUtils.stringOrDefault(authMap.get("inner_orgid"), ""), type);
            String innerOrgDefault = GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsCommunity() ? innerOrg : "";

            groupMinitel = StringUtils.stringOrDefault(authMap.get("group_minitel"), innerOrgDefault);
            password = StringUtils.stringOrDefault(authMap.get("spwd"), "");
            StringUtils.stringOrDefault(authMap.get("rights"), "");
        }

        /**
         * Reads the same "last_logged_user" keys that `saveToPrefs` writes. When a brand title
         * exists it becomes groupMinitel, and innerOrg is then not loaded and keeps its current
         * value.
         */
        public void loadFromPrefs(boolean toLog) {
            String rootOrUsDefault = "";
            login = StringUtils.normalizeLogin(PrefsCache.getString("last_logged_user", "login", "", false));

            password = PrefsCache.getString("last_logged_user", "spwd", "", false);

            rvsId = PrefsCache.getInt("last_logged_user", "rvsid", 0, false);

            groupId = PrefsCache.getInt("last_logged_user", "orgid", 0, false);

            int type = GroupSeeder.isRvsCommunity() ? 4 : 1;
            String title = GroupSeeder.getBrandTitle();
            if (null != title) {
                groupMinitel = title;
            } else {
                innerOrg = Element.normalizeId(PrefsCache.getString("last_logged_user", "inner_org", "", false), type);
                groupMinitel = PrefsCache.getString("last_logged_user", "root_element_minitel", GroupSeeder.isRvsCommunity() ? innerOrg : rootOrUsDefault, false);
            }

            lastLoginTime = PrefsCache.getLong("last_logged_user", "time", 0L, false);
            autoLogin = PrefsCache.getBoolean("last_logged_user", "auto", false, false);
            autoDenied = PrefsCache.getBoolean("last_logged_user", "auto_denied", false, false);
            boolean sPwdExists = password.length() > 0;
            if (toLog) {
                AppLogger.logWarning("ULFI", String.format("l=%s sPwdExists=%s r=%d o=%d inner=%s time=%d aL=%s aLD=%s", login,
                        String.valueOf(sPwdExists), rvsId, groupId, innerOrg, lastLoginTime,
                        String.valueOf(autoLogin), String.valueOf(autoDenied)));
            }
        }

        /**
         * Event 12 is posted only on the first switch to connectState 2, and only if this session
         * belongs to the active user; a second call posts nothing.
         */
        public void markConnected() {
            boolean receivedFirstConnect = (connectState != 2);
            connectState = 2;
            UnauthorizedContent.reset();
            if (receivedFirstConnect && NClient.getRvsId() == this.getRvsId()) {
                EventBus.post(12);
            }
        }

        /**
         * Writing resets "auto_denied" to false, so a later `needsRelogin` is not blocked by an
         * earlier denial; the "auto" flag is not written here.
         */
        public void saveToPrefs() {
            PrefsCache.putString("last_logged_user", "login", StringUtils.normalizeLogin(login), false);
            PrefsCache.putString("last_logged_user", "spwd", password, false);
            PrefsCache.putInt("last_logged_user", "rvsid", rvsId, false);
            PrefsCache.putInt("last_logged_user", "orgid", groupId, false);
            PrefsCache.putString("last_logged_user", "inner_org", innerOrg, false);
            PrefsCache.putString("last_logged_user", "root_element_minitel", groupMinitel, false);

            PrefsCache.putLong("last_logged_user", "time", lastLoginTime, false);
            PrefsCache.putBoolean("last_logged_user", "auto_denied", false, false);
        }
    }

    /**
     * Sends a single byte 1 and requires the reply type checked by `processReply` to be 1.
     */
    private static class PingJob extends NetJob {
        @Override
        public void send(NClient c) throws IOException, NetworkException {
            c.outStream.writeByteLogged((byte) 1);
            c.outStream.flush();
            processReply(c, c.inStream.readSignedByte(0), (byte) 1);
        }
    }

    class HelloJob extends NetJob {
        public int session = 0;
        public boolean requireAuth = false;

        /**
         * Reused by every `authenticateSecure` call on this job; it is reset before each use.
         */
        private final PacketBuffer pairReusableBuffer = new PacketBuffer();

        public HelloJob() {
            super();
        }

        /**
         * Runs the key exchange: it expects reply 1, sends an int 0, expects reply 6, then reads
         * the server's public key. It encrypts the keyed password hash, the srk and a random
         * session key, sends them, and on reply 8 switches both streams to RC4 with that session
         * key. A failed exchange inside the crypto step leaves this job's error code at -15 unless
         * it already holds another code.
         */
        private void authenticateSecure(NClient c) throws IOException, NetworkException {
            String srk = SessionManager.getOrCreateSrk();
            UserSession session = c.session;
            PacketInputStream in = c.inStream;
            if (!processReply(c, in.readSignedByte(0), (byte) 1)) {
                return;
            }
            c.outStream.writeIntLogged(0);
            c.outStream.flush();
            if (!processReply(c, c.inStream.readSignedByte(0), (byte) 6)) {
                return;
            }
            int pubKeyLength = c.inStream.readHeaderInt();
            // A zero or negative length means no usable key, so the exchange stops with -15 before
            // anything is allocated.
            if (pubKeyLength <= 0) {
                AppLogger.logError(NClient.TAG, String.format("authSecure wrong pubSize=%d !!!", Integer.valueOf(pubKeyLength)));
                errorCode = -15;
                return;
            }
            byte[] pubKeyData = new byte[pubKeyLength];
            c.inStream.read(pubKeyData);

            pairReusableBuffer.reset();
            pairReusableBuffer.writeBytes(StringUtils.Hashing.toBytes(StringUtils.Hashing.keyedHash(session.password, srk)));
            pairReusableBuffer.writeBytes(StringUtils.Hashing.toBytes(srk));
            byte[] sessionKey = Rc4Cipher.randomBytes();
            pairReusableBuffer.writeBytes(sessionKey);
            pairReusableBuffer.setPosition(0);

            boolean connected = false;
            try {
                // Пакет с ключом сессии шифруется открытым ключом сервера.
                byte[] enchipered = RsaEncryptor.encryptRsa(pubKeyData, pairReusableBuffer);
                c.outStream.writeIntLogged(enchipered.length);
                c.outStream.write(enchipered);
                c.outStream.flush();
                // The streams switch ciphers only after the server acknowledges with 8, so every
                // later byte in both directions is RC4-encoded with the same session key.
                if (processReply(c, c.inStream.readSignedByte(0), (byte) 8)) {
                    c.inStream.readIntLogged();
                    c.inStream.decryptor = new Rc4Cipher(sessionKey);
                    c.outStream.filter = new Rc4Cipher(sessionKey);
                    session.markConnected();
                    connected = true;
                }
            } catch (NoSuchAlgorithmException e) {
                AppLogger.logErrorWithThrowable(NClient.TAG, "CRYPTO.ERROR.Alg", e);
            } catch (InvalidKeySpecException e) {
                AppLogger.logErrorWithThrowable(NClient.TAG, "CRYPTO.ERROR.Key", e);
            } catch (NoSuchPaddingException e) {
                AppLogger.logErrorWithThrowable(NClient.TAG, "CRYPTO.ERROR.padding", e);
            } catch (InvalidKeyException e) {
                AppLogger.logErrorWithThrowable(NClient.TAG, "CRYPTO.ERROR.InvKey", e);
            } catch (BadPaddingException e) {
                AppLogger.logErrorWithThrowable(NClient.TAG, "CRYPTO.ERROR.bad.padding", e);
            } catch (IllegalBlockSizeException e) {
                AppLogger.logErrorWithThrowable(NClient.TAG, "CRYPTO.ERROR.IBS", e);
            } finally {
                if (!connected && 0 == errorCode) {
                    errorCode = -15;
                }
            }
        }

        @Override
        public void send(NClient c) throws IOException, InterruptedException, NetworkException {
            super.send(c);
            UserSession session = c.session;
            if (requireAuth) {
                if (!processReply(c, c.inStream.readSignedByte(0), (byte) 82)) {
                    return;
                }
            }
            c.inStream.readIntLogged();
            c.inStream.readIntLogged();
            c.webSessionId = c.inStream.readIntLogged();
            c.inStream.readIntLogged();
            int currTime = c.inStream.readIntLogged();
            updateStatsBase(currTime);

            int rvs_id = 0;
            if (null != session)
                rvs_id = session.rvsId;
            c.outStream.writeIntLogged(1026);
            c.outStream.writeIntLogged(rvs_id);
            c.outStream.writeIntLogged(SessionManager.getDefaultPort());
            c.outStream.flush();
            NClient.activeClientInfo = String.format("УСТАНОВЛЕН АКТИВНЫЙ КЛИЕНТ %s web_session_id=%d currTime=%d", NClient.serverAddress, c.webSessionId, currTime);
            AppLogger.logWarning(NClient.TAG, NClient.activeClientInfo);
            authenticateSecure(c);
            int wid = errorCode;
            if (0 == wid) {
                SessionManager.onUserAuthFailed(false);
            } else if (NetworkCodes.isAuthFailure(wid)) {
                SessionManager.onUserAuthFailed(true);
            }
        }

        @Override
        public String toString() {
            return "HelloJob{"
                    + "} session=" + String.valueOf(session);
        }
    }

    /**
     * Sends a type-2 packet with the ints 44, 0, 0 and expects reply type 3; the client thread
     * stops itself right after sending this job.
     */
    public static class OfflineJob extends NetJob {
        @Override
        public void send(NClient source) throws IOException, InterruptedException, NetworkException {
            super.send(source);
            PacketBuffer hpb;
            hpb = new PacketBuffer();
            hpb.writeType(2);
            hpb.writeInts(44, 0, 0);
            source.getOutStream().writeMessage(hpb, "offline all");
            source.getOutStream().flush();
            processReply(source, source.getInStream().readSignedByte(0), (byte) 3);
        }
    }

    /**
     * The snapshot is taken when the client goes online through full setup and is checked against
     * the live session and address before it is used.
     */
    private static class SessionResumeJob extends NetJob {
        private int rvsId = 0;
        private int webSessionId = 0;
        private String address;
        private int port;

        public SessionResumeJob(NClient source) {
            rvsId = source.session.rvsId;
            webSessionId = source.webSessionId;
            // Splits "host:port" at the colon. For example, "h:12801" gives address "h" and port
            // 12801, and a missing port gives 0.
            StringUtils.Tokenizer tk = new StringUtils.Tokenizer(serverAddress);
            address = tk.nextField(":");
            port = tk.nextInt(0);
        }

        @Override
        public void send(NClient c) throws IOException, NetworkException {
            String addrAndPort = this.address + ":" + String.valueOf(port);
            // Продолжаем сеанс только на том же сервере и для того же пользователя.
            if (c.session.rvsId != rvsId || !addrAndPort.equals(serverAddress)) {
                errorCode = -5;
            } else if (webSessionId == 0 || port == 0) {
                errorCode = -5;
            } else {
                c.outStream.writeByteLogged((byte) 25);
                c.outStream.writeIntLogged(webSessionId);
                c.outStream.flush();
                processReply(c, c.inStream.readSignedByte(0), (byte) 1);
            }
        }
    }

    /**
     * Each thread serves one connection: every exit path runs the cleanup and leaves the outer
     * loop, and a new connection needs a new thread from `restart`.
     */
    private class ClientThread extends Thread {
        protected NetJob currentJob;
        /**
         * Reused to read unsolicited packets; it is set to null while a queued job runs and is
         * created again on the next read.
         */
        private NetJob pendingJob = new NetJob();
        private NetJob pingJob = new PingJob();

        /**
         * Stamps the time of a successful job and dispatches event 15 with the job's code. A
         * successful type-1 request tagged with this client promotes the state to IS_ONLINE; the
         * current-job slot is cleared only if it still holds this job.
         */
        protected void finishJob(NetJob job) {
            if (null != job) {
                if (0 == job.errorCode) {
                    lastJobTimeMillis = System.currentTimeMillis();
                }
                job.dispatch(15, job.errorCode, 0, job);

                if (0 == job.errorCode) {
                    Object tag = job.tagObject;
                    if (tag == NClient.this && job instanceof RequestJob
                            && ((RequestJob) job).header.msgType == 1 && NClient.this.state < NClient.IS_ONLINE) {
                        NClient.this.setState(NClient.IS_ONLINE);
                    }
                }
            }
            if (this.currentJob == job) {
                this.currentJob = null;
            }
        }

        @Override
        public void run() {
            AppLogger.logInfo(TAG, "NClient.run() started");
            int idleTimeMs = 0;
            threadLoop:
            while (!isInterrupted()) {
                try {
                    errorCode = 0;
                    lastActivitySec = System.currentTimeMillis() / 1000L;
                    // Full setup runs only while the state is below IS_CONNECTING, which is always
                    // true on the first pass after `restart` sets IS_RESTARTING.
                    if (state < IS_CONNECTING) {
                        if (!isNetworkAvailable()) {
                            AppLogger.logError(TAG, "checkInnet() failed");
                            errorCode = -14;
                            break;
                        }
                        setState(IS_CONNECTING);

                        if (!connectToServer()) {
                            AppLogger.logWarning(TAG, "connect() failed");
                            errorCode = -3;
                            break;
                        }

                        setState(IS_CONNECTED);
                        // A successful connect resets the failure count and drops the shared
                        // `ReconnectTask`, so the next failure gets a fresh task instance.
                        NClient.reconnectAttempts = 0;
                        ReconnectTask.instance = null;

                        HelloJob hJob = new HelloJob();
                        hJob.send(NClient.this);
                        if (0 != hJob.errorCode) {
                            errorCode = hJob.errorCode;
                            AppLogger.logError(TAG, "(hJob.errorCode==" + hJob.errorCode);
                            break;
                        }
                        MainSubscr.getOwnStatusOffline(NClient.this);
                        // Without a resume request the snapshot is discarded. With one, a failed
                        // resume clears both the request and the snapshot so full setup follows,
                        // while a successful one reuses the old web session id.
                        if (!NClient.getInstance().resumeRequested) {
                            resumeJob = null;
                        } else if (resumeJob != null && NClient.getInstance().resumeRequested) {
                            resumeJob.send(NClient.this);
                            if (0 != resumeJob.errorCode) {
                                NClient.getInstance().resumeRequested = false;
                                resumeJob = null;
                            } else {
                                webSessionId = resumeJob.webSessionId;
                            }
                        }

                        // Full setup sends the status request directly on this thread rather than
                        // through the queue, and any error from it ends the connection.
                        if (null == resumeJob) {
                            MainSubscr.startOfflineJob(NClient.this);
                            MainSubscr.getStatusesOffline(NClient.this);
                            RequestJob req = new RequestJob();
                            req.tagObject = this;
                            req.writeStringPacket(session.rvsId, 1, buildStatusString());
                            req.send(NClient.this);
                            req.release();

                            AppLogger.logInfo(TAG, "goToOnline job code=" + String.valueOf(req.errorCode));
                            if (0 != req.errorCode) {
                                errorCode = req.errorCode;
                                AppLogger.logError(TAG, "(ojoob.errorCode==" + req.errorCode);
                                break;
                            }
                        }
                        setState(IS_ONLINE);
                    }
                    // After full setup a new snapshot is taken for a later resume; after a resume
                    // only the lighter `startAfterFastOnline` path runs.
                    if (null == resumeJob) {
                        MainSubscr.startOnlineJob();
                        resumeJob = new SessionResumeJob(NClient.this);
                    } else {
                        MainSubscr.startAfterFastOnline();
                    }

                    // Each pass checks the socket, drains incoming packets, runs the queued jobs,
                    // and sleeps 25 ms only when nothing happened.
                    while (!isInterrupted()) {
                        if (socket == null) {
                            AppLogger.logError(TAG, "(NULL==socket)");
                            break;
                        }
                        if (!socket.isConnected()) {
                            AppLogger.logError(TAG, "(!socket.isConnected())");
                            break;
                        }
                        int jobCount = 0;
                        // Packet type 32 is handled as a reply and finished like a job; any other
                        // type goes to `pendingJob` with 1 as the expected type, and a nonzero
                        // code there ends the whole thread loop.
                        while (inStream.available() > 0) {
                            jobCount++;
                            byte type = inStream.readSignedByte(50);
                            if (type == 32) {
                                ReplyHandler replyHandler = new ReplyHandler(true);
                                replyHandler.send(NClient.this);
                                finishJob(replyHandler);
                                continue;
                            }
                            if (pendingJob == null) {
                                pendingJob = new NetJob();
                            } else {
                                pendingJob.reset();
                            }
                            pendingJob.processReply(NClient.this, type, (byte) 1);
                            if (0 != pendingJob.errorCode) {
                                AppLogger.logError(TAG, "defJob.errorCode==" + pendingJob.errorCode);
                                break threadLoop;
                            }
                        }
                        int pingCount = 0;
                        while (!isInterrupted()) {
                            synchronized (jobQueue) {
                                if (jobQueue.size() > 0) {
                                    currentJob = jobQueue.get(0);
                                    jobQueue.remove(0);
                                }
                            }
                            lastActivitySec = System.currentTimeMillis() / 1000L;
                            // Долго нет обмена с сервером - отправляем пинг.
                            if (null == currentJob && jobCount <= 0 && idleTimeMs > 30000) {
                                // The ping fires after more than 30 s of idle passes. For example,
                                // 1201 empty passes of 25 ms reach 30025 ms, the next pass pings,
                                // and the counter then resets to 0 because that pass counts as
                                // work.
                                currentJob = pingJob;
                                AutoAway.update();
                                pingCount++;
                            }

                            NetJob job = currentJob;
                            if (null == job) {
                                break;
                            }
                            pendingJob = null;
                            jobCount++;
                            // Jobs run synchronously on this thread and read their own replies, so
                            // a slow job blocks both incoming packets and later jobs.
                            job.send(NClient.this);
                            currentJob.release();
                            // After an offline job the connection is torn down on purpose with
                            // code 0, and the cleanup below still runs.
                            if (currentJob instanceof OfflineJob) {
                                lastActivitySec = 0L;
                                currentJob = null;
                                errorCode = 0;
                                stopClientThread();
                                break threadLoop;
                            }
                            currentJob = null;
                            NetJob.currentJob = null;
                        }

                        // The idle task is scheduled 600 ms later only when real jobs ran, not
                        // just pings. For example, 3 jobs with 1 ping schedule it, while 1 job
                        // that was the ping does not.
                        if (jobCount > 0 && jobCount > pingCount) {
                            WakeLockJobQueue.addDelayedJob(MainSubscr.onIdleTask, 600);
                        }

                        if (jobCount <= 0) {
                            Thread.sleep(25L);
                            idleTimeMs += 25;
                            continue;
                        }
                        idleTimeMs = 0;
                    }

                    // Reached when the inner loop ends because of an interrupt or a bad socket;
                    // the outer loop is left, so the cleanup decides what happens next.
                    break;
                } catch (NetworkException e) {
                    // The exception's code replaces the shared code, and auth-failure codes also
                    // mark the user as failed so the UI can ask for a login again.
                    errorCode = e.errorCode;
                    if (NetworkCodes.isAuthFailure(errorCode)) {
                        BaseActivity.userAuthFailed = true;
                        SessionManager.onUserAuthFailed(true);
                    }
                    AppLogger.logErrorWithThrowable(TAG, "NException", e);
                    break;
                } catch (SocketTimeoutException e) {
                    AppLogger.logErrorWithThrowable(TAG, "SocketTimeoutException", e);
                    errorCode = -33;
                    break;
                } catch (IOException e) {
                    AppLogger.logErrorWithThrowable(TAG, "IOException", e);
                    break;
                } catch (InterruptedException e) {
                    AppLogger.logWarningWithThrowable(TAG, "InterruptedException", e);
                    break;
                } finally {
                    // If the failure set no code, a socket that is present but not connected gives
                    // -3 and a missing socket gives -6, so cleanup and the reconnect decision see
                    // a nonzero reason.
                    if (null != socket) {
                        if (socket.isConnected()) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                AppLogger.logErrorWithThrowable(TAG, "socket.close();", e);
                            }
                        } else if (0 == errorCode) {
                            errorCode = -3;
                        }
                    } else {
                        AppLogger.logError(TAG, "socket is null");
                        if (0 == errorCode) {
                            errorCode = -6;
                        }
                    }

                    // The order is DROPPING, drop jobs, then WAIT, so listeners see the drop
                    // before queued jobs fail; the self-interrupt ends the outer loop after this
                    // block.
                    setState(IS_DROPPING);
                    dropAllJobs(errorCode);

                    reconnectAttempts++;
                    setState(IS_WAIT);

                    if (!isInterrupted()) {
                        interrupt();
                    }

                    // Переподключаемся только если код ошибки это допускает.
                    if (NetworkCodes.isRecoverable(errorCode)) {
                        // The first failure waits 10 s and later ones 3 s. For example,
                        // reconnectAttempts becomes 1 after the first drop, giving 10000 ms, and 2
                        // after the next, giving 3000 ms.
                        int delay = (reconnectAttempts > 1) ? 3000 : 10000;
                        WakeLockJobQueue.addDelayedJob(ReconnectTask.getInstance(), delay);
                        setState(IS_RECONNECTING);
                    } else {
                        AppLogger.logError(TAG, String.format("no reconnect with code=%d", errorCode));
                    }
                }
            }
        }
    }

    /**
     * A single shared task is reused so repeated scheduling refers to the same object; it restarts
     * the client only when conditions allow and otherwise reschedules itself.
     */
    private static class ReconnectTask implements Runnable {
        public static ReconnectTask instance;

        public static ReconnectTask getInstance() {
            if (null == instance) {
                instance = new ReconnectTask();
            }
            return instance;
        }

        @Override
        public void run() {
            AppLogger.logWarning(TAG, "ReconnectTask: run started");
            boolean checkInnet = isNetworkAvailable();
            if (!checkInnet) {
                AppLogger.logWarning(TAG, "ReconnectTask: no checkInnet");
                // Без сети ждём, но каждую пятую попытку переподключаемся принудительно.
                if (++reconnectAttempts % 5 != 0) {
                    // Starting from reconnectAttempts 1 after one failure, offline passes raise it
                    // to 2, 3 and 4 and retry in 10 s each time; the pass that reaches 5 falls
                    // through to the reconnect checks.
                    WakeLockJobQueue.addDelayedJob(this, 10000);
                    return;
                }
                AppLogger.logWarning(TAG, "no checkInnet -> force reconnect");
            } else {
                AppLogger.logWarning(TAG, "ReconnectTask: checkInnet ok");
            }

            try {
                // While the app cannot show UI, the task checks again only every 120 s instead of
                // reconnecting.
                if (!SessionManager.canShowUi()) {
                    AppLogger.logWarning(TAG, "no reconnect => Application is NOT ACTIVE");
                    WakeLockJobQueue.addDelayedJob(this, 120000);
                    return;
                }
                // A restart happens only with a session and only from IS_WAIT or IS_RECONNECTING,
                // so a connection already in progress or online is left alone and the reason is
                // logged.
                if (null != NClient.getInstance().session &&
                        (NClient.getInstance().state == NClient.IS_WAIT || NClient.getInstance().state == NClient.IS_RECONNECTING)) {
                    AppLogger.logWarning(TAG, "ReconnectTask: go to restart");
                    NClient.getInstance().restart("ReconnectTask");
                } else {
                    StringBuilder msg = new StringBuilder("");
                    if (null == NClient.getInstance().session) {
                        msg.append("user==null;");
                    }
                    msg.append(String.format("NClientStatus=%d;", NClient.getInstance().state));
                    AppLogger.logWarning(TAG, "ReconnectTask: no restart -> " + msg.toString());
                }
            } catch (Exception e) {
                AppLogger.logWarningWithThrowable(TAG, "ReconnectTask:", e);
            }
        }
    }
}
