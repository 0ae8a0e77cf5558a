package ru.talvovan.app_288000059642.appinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

/**
 * Server objects (key=value sets) of the current user, kept in the SEROBJ table under their type
 * code. MainSubscr subscribes every code in pendingIds and hands the received content to
 * receiveData(); local edits made between beginBatch() and endBatch() are stored and sent back,
 * and both run the code's update callbacks.
 */
public class ObjectStore {

    /** Codes subscribed by MainSubscr; iterate under its own lock. */
    public static final HashSet<Integer> pendingIds = new HashSet<Integer>();

    private static final ConcurrentHashMap<Integer, StoredObject> objects = new ConcurrentHashMap<Integer, StoredObject>();
    private static final HashMap<Integer, Integer> modes = new HashMap<Integer, Integer>();
    private static final HashMap<Integer, ArrayList<Runnable>> callbacks = new HashMap<Integer, ArrayList<Runnable>>();

    /** A new user area starts with no cached objects; they are read again from its database. */
    public ObjectStore() {
        objects.clear();
    }

    /** Subscribes the user object (base type 3) of the given sub type. */
    public static void queueType(int subType) {
        queueWithMode(NetworkCodes.combine(3, subType), 1);
    }

    /**
     * Subscribes a full code. Mode 2 marks an object the server only sends (read-only here), any
     * other mode an object edited here and sent back.
     */
    public static void queueWithMode(int code, int mode) {
        synchronized (modes) {
            modes.put(code, mode);
        }
        synchronized (pendingIds) {
            pendingIds.add(code);
        }
    }

    /** The runnable is queued each time the code's content changes: received, or a local change saved. */
    public static void addUpdateCallback(int code, Runnable callback) {
        synchronized (callbacks) {
            ArrayList<Runnable> list = callbacks.get(code);
            if (list == null) {
                list = new ArrayList<Runnable>();
                callbacks.put(code, list);
            }
            if (!list.contains(callback))
                list.add(callback);
        }
    }

    /** Returns the object for the code, read from the database the first time. */
    public static StoredObject getObject(int code) {
        StoredObject obj = objects.get(code);
        if (obj == null) {
            StoredObject created = new StoredObject(code, 0);
            created.loadFromDb();
            obj = objects.putIfAbsent(code, created);
            if (obj == null)
                obj = created;
        }
        return obj;
    }

    /** Looks an object up by its request name, as NetworkCodes.getRequestName gives it. */
    public static StoredObject findObject(String requestName) {
        if (requestName == null)
            return null;
        ArrayList<Integer> codes = new ArrayList<Integer>(objects.keySet());
        synchronized (pendingIds) {
            codes.addAll(pendingIds);
        }
        for (Integer code : codes) {
            if (requestName.equals(NetworkCodes.getRequestName(NetworkCodes.baseTypeOf(code), NetworkCodes.subTypeOf(code))))
                return getObject(code);
        }
        return null;
    }

    /**
     * New content from the server replaces the object's values, then the update callbacks run and
     * event 66 tells the screens the sub type that changed.
     */
    public static void receiveData(int code, int dateRcv, String content) {
        StoredObject obj = getObject(code);
        synchronized (obj) {
            obj.loadContent(content, null);
            obj.dateRcv = dateRcv;
            obj.changed = false;
        }
        // The row keeps the text as the server sent it, not getContent(): ForumHistorySync.loadState reads its subscription lines from it.
        DbHelper.execSql(SqlQueries.SerObj.buildUpsert(NClient.getRvsId(), code, 0, dateRcv, 0, content == null ? "" : content, ""));
        runCallbacks(code);
        EventBus.post(66, NetworkCodes.subTypeOf(code), 0, obj);
    }

    private static void runCallbacks(int code) {
        ArrayList<Runnable> list;
        synchronized (callbacks) {
            list = callbacks.get(code);
            list = list == null ? null : new ArrayList<Runnable>(list);
        }
        if (list != null) {
            for (Runnable r : list)
                WakeLockJobQueue.addJob(r);
        }
    }

    private static boolean isReadOnly(int code) {
        synchronized (modes) {
            Integer mode = modes.get(code);
            return mode != null && mode == 2;
        }
    }

    public static class StoredObject {
        private final int code;
        private int dateRcv;
        private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        private int batchDepth = 0;
        private boolean changed = false;

        public StoredObject(int code, int dateRcv) {
            this.code = code;
            this.dateRcv = dateRcv;
        }

        void loadFromDb() {
            int rvsId = NClient.getRvsId();
            String content = DbHelper.getOneString(SqlQueries.SerObj.buildSelectByType("SO_SERCNT", code, rvsId), null);
            dateRcv = DbHelper.getOneInt(SqlQueries.SerObj.buildSelectByType("SO_SERMOD", code, rvsId), 0);
            if (content != null)
                loadContent(content, null);
        }

        /** Parses content into the values without marking a change; every caller passes a null changelog. */
        public synchronized void loadContent(String content, String changelog) {
            values.clear();
            if (content == null)
                return;
            TagParser p = new TagParser(content);
            while (p.hasNext()) {
                String key = p.nextKey();
                values.put(key, p.nextValue());
            }
        }

        public synchronized String getContent() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet())
                TagParser.appendEntry(sb, e.getKey(), e.getValue());
            return sb.toString();
        }

        /** Replaces the whole content as a local change. */
        public synchronized void setContent(String content, String changelog) {
            loadContent(content, changelog);
            changed = true;
            if (batchDepth == 0)
                save(true);
        }

        public int getType() {
            return code;
        }

        public int getDateRcv() {
            return dateRcv;
        }

        public synchronized ArrayList<String> getKeys() {
            return new ArrayList<String>(values.keySet());
        }

        public synchronized ConcurrentHashMap<String, String> getAll() {
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (e.getValue() != null)
                    map.put(e.getKey(), e.getValue());
            }
            return map;
        }

        public synchronized String getValue(String key) {
            return values.get(key);
        }

        public synchronized String getValueOr(String key, String defaultValue) {
            String v = values.get(key);
            return v == null ? defaultValue : v;
        }

        public int getInt(String key, int defaultValue) {
            return StringUtils.toInt(getValue(key), defaultValue);
        }

        public long getLong(String key, long defaultValue) {
            return StringUtils.toLong(getValue(key), defaultValue);
        }

        public synchronized void beginBatch() {
            batchDepth++;
        }

        /** Closing the outermost batch stores and sends the object if anything changed. */
        public synchronized void endBatch() {
            if (batchDepth > 0)
                batchDepth--;
            if (batchDepth == 0 && changed)
                save(true);
        }

        /** A null value removes the key. */
        public synchronized void putValue(String key, String value) {
            if (key == null)
                return;
            String old = value == null ? values.remove(key) : values.put(key, value);
            if (old == null ? value != null : !old.equals(value))
                changed = true;
            if (batchDepth == 0 && changed)
                save(true);
        }

        /** Removes the key, or sets it to clearedValue when that is not empty. */
        public void clearKey(String key, String clearedValue) {
            putValue(key, StringUtils.isNullOrEmpty(clearedValue) ? null : clearedValue);
        }

        synchronized void save(boolean send) {
            String content = getContent();
            changed = false;
            int rvsId = NClient.getRvsId();
            DbHelper.execSql(SqlQueries.SerObj.buildUpsert(rvsId, code, 0, dateRcv,
                    send ? (int) (System.currentTimeMillis() / 1000L) : 0, content, ""));
            runCallbacks(code);
            if (!send || isReadOnly(code))
                return;
            if (NClient.isOnline()) {
                RequestJob rj = new RequestJob();
                rj.writeStringPacketSafe(rvsId, code, content);
                rj.description = "storedObject " + code;
                if (!NClient.getInstance().addJob(rj))
                    AppLogger.logWarning("OBJSTORE", "object not sent: " + code);
            }
        }
    }
}
