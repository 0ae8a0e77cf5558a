/*
 * Keeps two SQLite tables, one of integer values and one of message records, each keyed by a
 * subtype and a pair of ids, and syncs them with the server in both directions. Local saves write
 * a row in state 3 and schedule syncTask. syncTask gives all state-3 rows a new batch number,
 * builds one payload per subtype and queues a RequestJob for each; sendTask then sets an
 * acknowledged batch to state 0. importMessages stores server rows as state 0 unless a local
 * unsynced row has a newer date. Saves and imports run registered callbacks and post an event, or
 * only record the subtype while batchDepth is positive.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.ProtocolMessage.CounterMessage;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class OnlineTable
{
    /**
     * Batch nesting depth. While it is above zero, dispatchOrDefer records subtypes in
     * pendingSaved or pendingSent instead of running callbacks. createTables sets it back to 0.
     */
    private static volatile int batchDepth = 0;
    /**
     * Subtypes saved locally while batchDepth was above zero. Access is guarded by synchronizing
     * on the set itself.
     */
    private static HashSet<Integer> pendingSaved = new HashSet();
    /**
     * Subtypes imported from the server while batchDepth was above zero. It uses the same locking
     * as pendingSaved.
     */
    private static HashSet<Integer> pendingSent = new HashSet();

    /**
     * Set by start and cleared by stop and createTables. isReady needs this flag and a live
     * connection, so syncTask does nothing while it is false.
     */
    private static boolean enabled;

    /**
     * isSave is true for a local save and false for a server import. A positive batchDepth only
     * stores the subtype; otherwise callbacks and the event fire at once. Duplicates collapse
     * because the targets are sets.
     */
    private static void dispatchOrDefer(int subType, boolean isSave) {
        if (batchDepth > 0) {
            if (isSave) {
                synchronized (pendingSaved) {
                    pendingSaved.add(subType);
                }
            } else {
                synchronized (pendingSent) {
                    pendingSent.add(subType);
                }
            }
        } else {
            fireCallbacks(subType, isSave);
        }
    }

    /**
     * Runs the subtype's callbacks, then posts event 111 with the subtype and 1 for a local save
     * or 0 for an import.
     */
    private static void fireCallbacks(int subType, boolean isSave) {
        if (isSave) {
            runOnUpdate(subType);
        } else {
            runOnSent(subType);
        }
        EventBus.post(111, subType, isSave ? 1 : 0, null);
    }

    /**
     * Subtypes that subscribe() asks the server about. addCallback adds to it even when its
     * callback is null.
     */
    private static HashSet<Integer> subscribedIds = new HashSet();
    /**
     * Created lazily by the first addCallback with a non-null callback. It maps each subtype to
     * its callbacks in registration order.
     */
    private static HashMap<Integer, ArrayList<Runnable>> onUpdateCallbacks = null;
    private static HashMap<Integer, ArrayList<Runnable>> onSentCallbacks = null;
    /**
     * Last batch number handed out by syncTask. resetState sets it to 11111, so every batch number
     * it hands out is above 100, the range that buildResetStates returns to pending state 3.
     */
    private static int stateVersion = 0;

    /**
     * Sends every pending row to the server. It claims the rows under a new batch number, builds
     * one payload string per subtype from both tables, and queues a RequestJob per subtype whose
     * close runs sendTask. It returns at once when isReady is false.
     */
    public static Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            if (!isReady()) {
                return;
            }
            int state;
            // marks the rows waiting to be sent with a new state number
            synchronized (OnlineTable.syncTask) {
                stateVersion++;
                state = stateVersion;
                DbHelper.execSql(IntQueries.buildStateUpdate(0, 3, state, 0));
                DbHelper.execSql(MsgQueries.buildStateUpdate(0, 3, state, 0));
            }

            // --- IntParam ---
            HashMap<Integer, StringBuilder> intMap = null;
            // Reads back only the rows just claimed. Ordering by subtype and date keeps each
            // subtype's entries in modification order.
            QueryBuilder qb = new QueryBuilder("SERTABLE_INTPARAM");
            qb.conditions.put("SI_STATE", state);
            qb.orderBy("SI_SUB_TYPE", "SI_DATEMOD");
            Cursor c = DbHelper.queryRaw(qb.buildSelect("*"));
            try {
                // A null or empty cursor adds nothing for this table.
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        // Column indexes follow the CREATE TABLE order in createTables: subtype,
                        // serid, numid, value.
                        int subType = c.getInt(0);
                        int serId = c.getInt(1);
                        int numId = c.getInt(2);
                        int val = c.getInt(3);
                        if (intMap == null) {
                            intMap = new HashMap();
                        }
                        StringBuilder sb = (StringBuilder)intMap.get(subType);
                        if (sb == null) {
                            sb = new StringBuilder();
                            intMap.put(subType, sb);
                        }
                        // Entries of one subtype are joined by a newline. For example, serId 5,
                        // numId 7 and value 3 give "5:7":{"int":"3"}, while value 0 gives
                        // "5:7":{}.
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append('"');
                        sb.append(serId);
                        sb.append(':');
                        sb.append(numId);
                        sb.append("\":{");
                        if (val != 0) {
                            sb.append("\"int\":\"");
                            sb.append(val);
                            sb.append('"');
                        }
                        sb.append('}');
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // --- MsgParam ---
            HashSet<Integer> jsonTypes = new HashSet();
            // Message rows use the same intMap, keyed by subtype, so each subtype ends with a
            // single payload builder.
            QueryBuilder qb2 = new QueryBuilder("SERTABLE_MSGPARAM");
            qb2.conditions.put("SM_STATE", state);
            qb2.orderBy("SM_SUB_TYPE", "SM_DATEMOD");
            try {
                c = DbHelper.queryRaw(qb2.buildSelect("*"));
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        // Indexes 4 to 8 are sender, receiver, message date, direction and text,
                        // in table order.
                        int subType = c.getInt(0);
                        int serId = c.getInt(1);
                        int numId = c.getInt(2);
                        int val = c.getInt(3);
                        String sender = c.getString(4);
                        String receiver = c.getString(5);
                        int msgDate = c.getInt(6);
                        int direction = c.getInt(7);
                        String txt = c.getString(8);
                        if (intMap == null) {
                            intMap = new HashMap();
                        }
                        jsonTypes.add(subType);
                        StringBuilder sb = (StringBuilder)intMap.get(subType);
                        if (sb == null) {
                            sb = new StringBuilder();
                            intMap.put(subType, sb);
                        }
                        // For each row, the builder's text is parsed as a JSON array, one object
                        // is appended, and the whole array is written back. When the parse gives
                        // null, a new array is started and replaces the text.
                        JSONArray arr = JsonUtils.parseJsonArray(sb.toString());
                        JSONObject entry = new JSONObject();
                        try {
                            // IDS is serId and numId joined by a colon, for example 5:7. With a
                            // value of 0 only IDS and int are sent, which is what saveEmptyMessage
                            // produces.
                            entry.put("IDS", String.format("%d%s%d", new Object[] { Integer.valueOf(serId), Character.valueOf(':'), Integer.valueOf(numId) }));
                            entry.put("int", val);
                            if (val != 0) {
                                entry.put("sender", sender);
                                entry.put("receiver", receiver);
                                entry.put("msgdate", msgDate);
                                entry.put("direction", direction);
                                entry.put("txt", txt);
                            }
                        } catch (Exception ignored) {
                        }
                        if (arr == null) {
                            arr = new JSONArray();
                        }
                        arr.put(entry);
                        sb.setLength(0);
                        sb.append(arr.toString());
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // --- Send ---
            if (intMap != null && intMap.size() != 0) {
                Iterator<Map.Entry<Integer, StringBuilder>> it = intMap.entrySet().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Map.Entry entry = (Map.Entry)it.next();
                    int subType = ((Integer)entry.getKey()).intValue();
                    StringBuilder sb = (StringBuilder)entry.getValue();
                    // Wraps each payload in braces: an int payload becomes {"5:7":{...}} and a
                    // message payload becomes {[...]}. That is the outer pair importMessages
                    // strips before parsing messages.
                    sb.insert(0, '{');
                    sb.append('}');
                    // The job carries the batch number in timestamp and the subtype in tag. This
                    // lets sendTask, run when the job closes, mark exactly these rows as synced.
                    RequestJob job = new RequestJob();
                    job.wlrEnabled = false;
                    job.setCloseListener(sendTask);
                    job.timestamp = state;
                    job.tag = subType;
                    job.description = "OnlineTable.send." + String.valueOf(subType);
                    job.writeStringPacket(NClient.getRvsId(), NetworkCodes.buildCommand(15, subType), sb.toString());
                    // When the client refuses a job, the remaining subtypes are not queued. Their
                    // rows keep the batch number until resetState moves states above 100 back to
                    // 3.
                    if (!NClient.getInstance().addJob(job)) {
                        break;
                    }
                }
                return;
            }
        }
    };

    /**
     * Close listener of every job queued by syncTask. It sets a batch to synced only when the
     * closing job finished with errorCode 0.
     */
    private static Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            // Reads the closing job from NetJob.currentJob. A non-zero errorCode leaves the rows
            // at their batch number, so they are resent only after resetState.
            NetJob job = NetJob.currentJob;
            if (job != null && job.errorCode == 0 && job instanceof RequestJob) {
                // The reply header's msgType becomes the new DATEMOD. Example: tag 123 and batch
                // 11112 set SM_STATE to 0 where SM_SUB_TYPE is 123 and SM_STATE is 11112, plus
                // SM_DATEMOD when msgType is above 0. A row saved again during the flight is back
                // at state 3, so this update leaves it pending.
                String sql = OnlineTable.buildSyncQuery(job.tag, (int)job.timestamp, 0, ((RequestJob)job).header.msgType);
                if (sql.length() > 0) {
                    DbHelper.execSql(sql);
                }
            }
        }
    };

    /**
     * Subtype 113 selects the int table and 123 the message table. Any other subtype yields an
     * empty string, which sendTask skips.
     */
    private static String buildSyncQuery(int subType, int fromState, int toState, int lastDateMod) {
        switch (subType) {
            case 113:
                return IntQueries.buildStateUpdate(subType, fromState, toState, lastDateMod);
            case 123:
                return MsgQueries.buildStateUpdate(subType, fromState, toState, lastDateMod);
            default:
                return "";
        }
    }

    /**
     * Stores a message row with value 0 and no message fields. syncTask then sends it as just IDS
     * and an int of 0.
     */
    public static void saveEmptyMessage(int subType, int serId, int numId) {
        saveMsgParam(subType, serId, numId, 0, null, null, 0, 0, null);
    }

    /**
     * syncTask checks this before doing anything. stop, or a lost connection, makes it false.
     */
    public static boolean isReady() {
        return NClient.isConnected() && enabled;
    }

    /**
     * Returns the SM_MSG_DATE of the row with these keys, with -1 passed as getOneInt's default.
     * The primary key allows at most one such row.
     */
    public static int countMessages(int subType, int elementType, int elementId) {
        QueryBuilder qb = new QueryBuilder("SERTABLE_MSGPARAM");
        qb.conditions.put("SM_SUB_TYPE", subType);
        qb.conditions.put("SM_SERID", elementType);
        qb.conditions.put("SM_NUMID", elementId);
        return DbHelper.getOneInt(qb.buildSelect("SM_MSG_DATE"), -1);
    }

    /**
     * Returns the open cursor over all columns. The caller must close it.
     */
    public static Cursor queryByReceiver(int subType, String receiverId) {
        QueryBuilder qb = new QueryBuilder("SERTABLE_MSGPARAM");
        qb.conditions.put("SM_SUB_TYPE", subType);
        qb.conditions.put("SM_RECEIVER_MINITEL", receiverId);
        return DbHelper.queryRaw(qb.buildSelect("*"));
    }

    /**
     * The three key columns allow at most one row, so the count is 0 or 1. A result of -1 from
     * getOneInt also gives false.
     */
    public static boolean hasPendingValue(int subType, int elementType, int elementId) {
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s>%d", new Object[] {
            "SERTABLE_MSGPARAM", "SM_SUB_TYPE", Integer.valueOf(subType),
            "SM_SERID", Integer.valueOf(elementType),
            "SM_NUMID", Integer.valueOf(elementId),
            "SM_VALUE", Integer.valueOf(0)});
        return DbHelper.getOneInt(sql, -1) > 0;
    }

    /**
     * Looks at the subtype 123 row for these ids with a value above 0. It returns true only when
     * that row's direction is 2 and its receiver parses to a positive id other than this client's
     * own id.
     */
    public static boolean hasUnsentOwn(int elementType, int elementId) {
        String sql = String.format("SELECT %s,%s FROM %s WHERE %s=%d AND %s=%d AND %s=%d AND %s>%d", new Object[] {
            "SM_RECEIVER_MINITEL", "SM_MSG_DIRECTION",
            "SERTABLE_MSGPARAM",
            "SM_SUB_TYPE", Integer.valueOf(123),
            "SM_SERID", Integer.valueOf(elementType),
            "SM_NUMID", Integer.valueOf(elementId),
            "SM_VALUE", Integer.valueOf(0)});
        Cursor c = null;
        try {
            c = DbHelper.queryRaw(sql);
            // Column 1 is SM_MSG_DIRECTION in this two-column select. Any direction other than 2
            // gives false.
            if (c == null || c.getCount() <= 0 || !c.moveToFirst() || c.getInt(1) != 2) {
                return false;
            }
            int receiverId = Element.getIdFromTalvovanId(c.getString(0));
            if (receiverId <= 0) {
                return false;
            }
            if (receiverId != NClient.getRvsId()) {
                return true;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Disables syncing, resets batchDepth, creates both tables if absent and then resets batch
     * states. Running it on existing tables keeps their rows.
     */
    public static void createTables() {
        enabled = false;

        batchDepth = 0;
        // Column order matters, because syncTask, importMessages and fixSwappedDateDirection read
        // columns by index. The primary key on subtype and both ids makes every insert-replace
        // overwrite the earlier row for that key.
        String createIntParam = String.format(
            "CREATE TABLE IF NOT EXISTS [%s] (["
            + "SI_SUB_TYPE]      INTEGER NOT NULL,\n["
            + "SI_SERID]         INTEGER NOT NULL,\n["
            + "SI_NUMID]         INTEGER NOT NULL,\n["
            + "SI_VALUE]         INTEGER NULL,\n["
            + "SI_DATEMOD]       INTEGER NULL,\n["
            + "SI_STATE]         INTEGER NULL,\n"
            + "  CONSTRAINT SEROBJKEYS PRIMARY KEY (SI_SUB_TYPE, SI_SERID, SI_NUMID))", new Object[] {
                "SERTABLE_INTPARAM"
        });
        DbHelper.execSql(createIntParam);
        String createMsgParam = String.format(
            "CREATE TABLE IF NOT EXISTS [%s] (["
            + "SM_SUB_TYPE]      INTEGER NOT NULL,\n["
            + "SM_SERID]         INTEGER NOT NULL,\n["
            + "SM_NUMID]         INTEGER NOT NULL,\n["
            + "SM_VALUE]         INTEGER NULL,\n["
            + "SM_SENDER_MINITEL]         TEXT NULL,\n["
            + "SM_RECEIVER_MINITEL]         TEXT NULL,\n["
            + "SM_MSG_DATE]         INTEGER NULL,\n["
            + "SM_MSG_DIRECTION]         INTEGER NULL,\n["
            + "SM_MSG_TEXT]         TEXT NULL,\n["
            + "SM_DATEMOD]       INTEGER NULL,\n["
            + "SM_STATE]         INTEGER NULL,\n"
            + "  CONSTRAINT SEROBJMSGKEYS PRIMARY KEY (SM_SUB_TYPE, SM_SERID, SM_NUMID))", new Object[] {
                "SERTABLE_MSGPARAM"
        });
        DbHelper.execSql(createMsgParam);
        // Returns rows left in an unacknowledged batch to pending and starts the batch counter.
        resetState();
    }

    /**
     * Rows in any state above 100 belong to a batch that was never acknowledged, and become state
     * 3 again. The counter restarts at 11111, above that threshold.
     */
    private static void resetState() {
        DbHelper.execSql(IntQueries.buildResetStates());
        DbHelper.execSql(MsgQueries.buildResetStates());
        stateVersion = 11111;
    }

    /**
     * Registering a subtype, even with a null callback, makes subscribe() request it. The same
     * callback added twice is stored and run twice, and nothing here removes callbacks.
     */
    public static void addCallback(int subType, Runnable callback) {
        subscribedIds.add(subType);
        if (callback == null) {
            return;
        }
        if (onUpdateCallbacks == null) {
            onUpdateCallbacks = new HashMap();
        }
        ArrayList cbList = onUpdateCallbacks.get(subType);
        if (cbList == null) {
            cbList = new ArrayList();
            onUpdateCallbacks.put(subType, cbList);
        }
        cbList.add(callback);
    }

    /**
     * Runs the subtype's callbacks on the calling thread in registration order. With no map or no
     * list for the subtype, nothing runs.
     */
    private static void runOnUpdate(int subType) {
        if (onUpdateCallbacks == null) {
            return;
        }
        ArrayList<Runnable> cbList = onUpdateCallbacks.get(subType);
        if (cbList == null) {
            return;
        }
        Iterator<Runnable> it = cbList.iterator();
        while (it.hasNext()) {
            Runnable cb = (Runnable)it.next();
            cb.run();
        }
    }

    /**
     * Reads the same list as runOnUpdate, the one addCallback fills, so an import runs the same
     * callbacks as a save.
     */
    private static void runOnSent(int subType) {
        if (onUpdateCallbacks == null) {
            return;
        }
        ArrayList<Runnable> cbList = onUpdateCallbacks.get(subType);
        if (cbList == null) {
            return;
        }
        Iterator<Runnable> it = cbList.iterator();
        while (it.hasNext()) {
            Runnable cb = (Runnable)it.next();
            cb.run();
        }
    }

    /**
     * Enables syncing and schedules a first syncTask run with a delay of 600.
     */
    public static void start() {
        enabled = true;
        WakeLockJobQueue.addDelayedJob(syncTask, 600);
    }

    /**
     * Replaces the row for this key with the new value, the current elapsed seconds as DATEMOD and
     * pending state 3. It then notifies listeners and schedules syncTask with a delay of 2000.
     */
    public static void saveIntParam(int subType, int serId, int numId, int value) {
        ContentValues values = new ContentValues();
        values.put("SI_SUB_TYPE", subType);
        values.put("SI_SERID", serId);
        values.put("SI_NUMID", numId);
        values.put("SI_VALUE", value);
        values.put("SI_DATEMOD", NClient.getElapsedSeconds());
        // State 3 marks the row pending. Because the replace resets the state, a row already in an
        // in-flight batch leaves that batch, and the batch's acknowledgement will not mark it
        // synced.
        values.put("SI_STATE", 3);
        DbHelper.insertReplaceToDb("SERTABLE_INTPARAM", null, values);
        // Listeners are notified after the insert, so they see the new row before it is sent.
        dispatchOrDefer(subType, true);
        WakeLockJobQueue.addDelayedJob(syncTask, 2000);
    }

    /**
     * Same flow as saveIntParam for the message table. Sender, receiver and text go through
     * StringUtils.ifNull with an empty-string default.
     */
    public static void saveMsgParam(int subType, int serId, int numId, int value, String sender, String receiver, int msgDate, int direction, String text) {
        ContentValues values = new ContentValues();
        values.put("SM_SUB_TYPE", subType);
        values.put("SM_SERID", serId);
        values.put("SM_NUMID", numId);
        values.put("SM_VALUE", value);
        values.put("SM_SENDER_MINITEL", StringUtils.ifNull(sender, ""));
        values.put("SM_RECEIVER_MINITEL", StringUtils.ifNull(receiver, ""));
        values.put("SM_MSG_DATE", msgDate);
        values.put("SM_MSG_DIRECTION", direction);
        values.put("SM_MSG_TEXT", StringUtils.ifNull(text, ""));
        values.put("SM_DATEMOD", NClient.getElapsedSeconds());
        values.put("SM_STATE", 3);
        DbHelper.insertReplaceToDb("SERTABLE_MSGPARAM", null, values);
        dispatchOrDefer(subType, true);
        WakeLockJobQueue.addDelayedJob(syncTask, 2000);
    }

    /**
     * Appends one packet per subscribed subtype to msg. Each packet carries the latest confirmed
     * DATEMOD for that subtype, or 0 when there is none.
     */
    public static void subscribe(CounterMessage msg) {
        // Resetting first returns rows stuck in an unacknowledged batch to state 3, so the next
        // syncTask run resends them.
        resetState();
        AppLogger.logInfo("OnlineTable", "subscribe()");
        HashMap subscribeMap = new HashMap();
        // Collects, per subtype, the greatest DATEMOD among synced rows, those in state 0, from
        // both tables.
        DbHelper.fillMap(subscribeMap, IntQueries.buildLastModified());
        DbHelper.fillMap(subscribeMap, MsgQueries.buildLastModified());
        Iterator<Integer> it = subscribedIds.iterator();
        while (it.hasNext()) {
            int subType = it.next().intValue();
            Integer lastModified = (Integer)subscribeMap.remove(Integer.valueOf(subType));
            msg.appendPacketFor(15, subType, NClient.getRvsId(), NetworkCodes.valueOrDefault(lastModified, 0));
        }
    }

    /**
     * Merges a server payload for subtype 113 or 123 into the matching table as synced rows. An
     * incoming entry is dropped only when a local unsynced row with the same ids has a strictly
     * newer date. If anything was written, listeners are notified as an import.
     */
    public static void importMessages(int subType, int flags, PacketBuffer buf) {
        boolean isIntParam = subType == 113;
        boolean isMsgParam = subType == 123;
        int dateFieldIdx = 0;
        QueryBuilder tableQuery = null;
        if (isIntParam) {
            tableQuery = new QueryBuilder("SERTABLE_INTPARAM");
            tableQuery.conditions.put("SI_SUB_TYPE", subType);
            // Only local rows that are not yet confirmed, with state above 0, are collected, since
            // those are the ones an import must not silently overwrite.
            tableQuery.conditions.put("SI_STATE>", Integer.valueOf(0));
            // Index of the DATEMOD column: 4 in the int table and 9 in the message table.
            dateFieldIdx = 4;
        } else if (isMsgParam) {
            tableQuery = new QueryBuilder("SERTABLE_MSGPARAM");
            tableQuery.conditions.put("SM_SUB_TYPE", subType);
            tableQuery.conditions.put("SM_STATE>", Integer.valueOf(0));
            dateFieldIdx = 9;
        }
        HashMap existingMap = null;
        if (tableQuery != null) {
            Cursor c = null;
            try {
                c = DbHelper.queryRaw(tableQuery.buildSelect("*"));
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        if (existingMap == null) {
                            existingMap = new HashMap();
                        }
                        // Maps (serid, numid) to the local DATEMOD.
                        existingMap.put(new IntPair(c.getInt(1), c.getInt(2)),
                            Integer.valueOf(c.getInt(dateFieldIdx)));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        int imported = 0;
        if (isIntParam) {
            // Parses entries of the form "serId:numId":{"int":"v","date":"d"} by scanning text
            // instead of using a JSON parser.
            StringUtils.Tokenizer tok = new StringUtils.Tokenizer(buf.readString(false));
            tok.skipPast('{');
            ContentValues values = new ContentValues();
            values.put("SI_SUB_TYPE", subType);
            // Imported rows are stored as synced, state 0, so syncTask never sends them back.
            values.put("SI_STATE", 0);
            // Used only as a lookup key for remove and never stored, so changing it for each entry
            // leaves the map's own keys untouched.
            IntPair reusableKey = null;
            while (!tok.isAtEnd()) {
                tok.skipPast('"');
                // For "5:7":{"int":"3","date":"1200"} this reads elementType 5, then elementId 7,
                // then the body up to "}," giving value 3 and dateMod 1200. A missing int or date
                // becomes 0.
                int elementType = tok.readIntBefore(':', -1);
                int elementId = tok.readIntBeforeText("\":{", -1);
                if (elementType != -1 && elementId != -1) {
                    String content = tok.readStringBefore("},");
                    int val = StringUtils.parseIntBetween(content, "\"int\":\"", "\"", 0);
                    int dateMod = StringUtils.parseIntBetween(content, "\"date\":\"", "\"", 0);
                    boolean skip = false;
                    if (existingMap != null && existingMap.size() > 0) {
                        if (reusableKey == null) {
                            reusableKey = new IntPair(elementType, elementId);
                        } else {
                            reusableKey.set(elementType, elementId);
                        }
                        Integer existingDate = (Integer)existingMap.remove(reusableKey);
                        // Equal dates let the server value win. Removing the key means a later
                        // entry with the same ids is no longer checked against the local row.
                        if (existingDate != null && existingDate.intValue() > dateMod) {
                            skip = true;
                        }
                    }
                    if (!skip) {
                        values.put("SI_SERID", elementType);
                        values.put("SI_NUMID", elementId);
                        values.put("SI_VALUE", val);
                        values.put("SI_DATEMOD", dateMod);
                        DbHelper.insertReplaceToDb("SERTABLE_INTPARAM", null, values);
                        imported++;
                    }
                }
            }
        } else if (isMsgParam) {
            // Strips one leading { and one trailing }, the envelope syncTask puts around a
            // payload. A lone "{" is left unchanged.
            String payload = buf.readString(false);
            if (payload.length() > 0) {
                if (payload.startsWith("{") && payload.length() > 1) {
                    payload = payload.substring(1);
                }
                if (payload.endsWith("}")) {
                    payload = payload.substring(0, payload.length() - 1);
                }
            }
            // either an array of objects with "IDS", or an object keyed by "serId:numId"
            JSONArray arr = JsonUtils.parseJsonArray(payload);
            if (arr == null) {
                // Any JSON or parse error ends the loop silently. Rows inserted before it stay in
                // the table and still count toward imported.
                try {
                    // Wraps the stripped text in braces again and reads each key as serId:numId,
                    // so key 5:7 gives serId 5 and numId 7.
                    JSONObject objData = new JSONObject(String.format("{%s}", payload));
                    Iterator<String> keys = objData.keys();
                    if (keys != null) {
                        IntPair reusableKey = null;
                        while (keys.hasNext()) {
                            String idsStr = keys.next();
                            if (idsStr != null) {
                                StringUtils.Tokenizer tok = new StringUtils.Tokenizer(idsStr);
                                int serId = tok.readIntBefore(':', -1);
                                int numId = tok.readIntBeforeText(":", -1);
                                JSONObject entryObj = objData.getJSONObject(idsStr);
                                if (serId != -1 && numId != -1 && entryObj != null) {
                                    int dateMod = JsonUtils.optInt(entryObj, "date", 0);
                                    boolean skip = false;
                                    if (existingMap != null && existingMap.size() > 0) {
                                        if (reusableKey == null) {
                                            reusableKey = new IntPair(serId, numId);
                                        } else {
                                            reusableKey.set(serId, numId);
                                        }
                                        Integer existingDate = (Integer)existingMap.remove(reusableKey);
                                        if (existingDate != null && existingDate.intValue() > dateMod) {
                                            skip = true;
                                        }
                                    }
                                    if (!skip) {
                                        int val = JsonUtils.optInt(entryObj, "int", 0);
                                        String sender = JsonUtils.optString(entryObj, "sender", "");
                                        String receiver = JsonUtils.optString(entryObj, "receiver", "");
                                        int msgDate = JsonUtils.optInt(entryObj, "msgdate", 0);
                                        int direction = JsonUtils.optInt(entryObj, "direction", 0);
                                        String txt = JsonUtils.optString(entryObj, "txt", "");
                                        // a date of 2 or less is a direction: the two values are swapped
                                        if (msgDate <= 2) {
                                            // For example, msgdate 1 with direction 86400 is
                                            // stored as date 86400 and direction 1.
                                            int swapped = direction;
                                            direction = msgDate;
                                            msgDate = swapped;
                                        }
                                        ContentValues values2 = new ContentValues();
                                        values2.put("SM_SUB_TYPE", subType);
                                        values2.put("SM_STATE", 0);
                                        values2.put("SM_SERID", serId);
                                        values2.put("SM_NUMID", numId);
                                        values2.put("SM_VALUE", val);
                                        values2.put("SM_SENDER_MINITEL", sender);
                                        values2.put("SM_RECEIVER_MINITEL", receiver);
                                        values2.put("SM_MSG_DATE", msgDate);
                                        values2.put("SM_MSG_DIRECTION", direction);
                                        values2.put("SM_MSG_TEXT", txt);
                                        values2.put("SM_DATEMOD", dateMod);
                                        DbHelper.insertReplaceToDb("SERTABLE_MSGPARAM", null, values2);
                                        imported++;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            } else {
                // Array form, as built by syncTask: each element names its ids in IDS and
                // otherwise uses the same fields and date check as the object form.
                IntPair reusableKey = null;
                try {
                    for (int i = 0; i < arr.length(); i++) {
                        // getJSONObject throws on an element that is not an object, which skips
                        // all remaining elements through the catch below.
                        JSONObject entryObj = arr.getJSONObject(i);
                        if (entryObj != null) {
                            // Elements without IDS are skipped.
                            String idsStr = JsonUtils.optString(entryObj, "IDS", null);
                            if (idsStr != null) {
                                StringUtils.Tokenizer tok = new StringUtils.Tokenizer(idsStr);
                                int serId = tok.readIntBefore(':', -1);
                                int numId = tok.readIntBeforeText(":", -1);
                                if (serId != -1 && numId != -1) {
                                    int dateMod = JsonUtils.optInt(entryObj, "date", 0);
                                    boolean skip = false;
                                    if (existingMap != null && existingMap.size() > 0) {
                                        if (reusableKey == null) {
                                            reusableKey = new IntPair(serId, numId);
                                        } else {
                                            reusableKey.set(serId, numId);
                                        }
                                        Integer existingDate = (Integer)existingMap.remove(reusableKey);
                                        if (existingDate != null && existingDate.intValue() > dateMod) {
                                            skip = true;
                                        }
                                    }
                                    if (!skip) {
                                        int val = JsonUtils.optInt(entryObj, "int", 0);
                                        String sender = JsonUtils.optString(entryObj, "sender", "");
                                        String receiver = JsonUtils.optString(entryObj, "receiver", "");
                                        int msgDate = JsonUtils.optInt(entryObj, "msgdate", 0);
                                        int direction = JsonUtils.optInt(entryObj, "direction", 0);
                                        String txt = JsonUtils.optString(entryObj, "txt", "");
                                        // a date of 2 or less is a direction: the two values are swapped
                                        if (msgDate <= 2) {
                                            int swapped = direction;
                                            direction = msgDate;
                                            msgDate = swapped;
                                        }
                                        ContentValues values2 = new ContentValues();
                                        values2.put("SM_SUB_TYPE", subType);
                                        values2.put("SM_STATE", 0);
                                        values2.put("SM_SERID", serId);
                                        values2.put("SM_NUMID", numId);
                                        values2.put("SM_VALUE", val);
                                        values2.put("SM_SENDER_MINITEL", sender);
                                        values2.put("SM_RECEIVER_MINITEL", receiver);
                                        values2.put("SM_MSG_DATE", msgDate);
                                        values2.put("SM_MSG_DIRECTION", direction);
                                        values2.put("SM_MSG_TEXT", txt);
                                        values2.put("SM_DATEMOD", dateMod);
                                        DbHelper.insertReplaceToDb("SERTABLE_MSGPARAM", null, values2);
                                        imported++;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Callbacks and the event fire only when at least one row was written. Subtypes other than
        // 113 and 123 parse nothing, so nothing fires for them.
        if (imported > 0) {
            dispatchOrDefer(subType, false);
        }
    }

    /**
     * Only clears the flag. syncTask runs that are already scheduled return at their isReady
     * check.
     */
    public static void stop() {
        enabled = false;
    }

    /**
     * SQL builders for the int table. The private builders serve syncTask, sendTask, subscribe and
     * resetState.
     */
    public static class IntQueries extends SqlQueries
    {
        /**
         * Moves rows in states above 100, which are batches never acknowledged, back to pending
         * state 3.
         */
        private static String buildResetStates() {
            QueryBuilder qb = new QueryBuilder("SERTABLE_INTPARAM");
            qb.conditions.put("SI_STATE>", 100);
            qb.values.put("SI_STATE", 3);
            return qb.buildUpdate();
        }

        /**
         * A subType of 0 adds no subtype filter, and a dateModTo of 0 or less leaves SI_DATEMOD
         * unchanged. For example, (0, 3, 11112, 0) moves every pending row into batch 11112.
         */
        private static String buildStateUpdate(int subType, int oldState, int newState, int dateModTo) {
            QueryBuilder qb = new QueryBuilder("SERTABLE_INTPARAM");
            if (subType != 0) {
                qb.conditions.put("SI_SUB_TYPE", subType);
            }
            qb.conditions.put("SI_STATE", oldState);
            qb.values.put("SI_STATE", newState);
            if (dateModTo > 0) {
                qb.values.put("SI_DATEMOD", dateModTo);
            }
            return qb.buildUpdate();
        }

        /**
         * One row per subtype with the greatest SI_DATEMOD among synced rows, read by subscribe.
         */
        private static String buildLastModified() {
            QueryBuilder qb = new QueryBuilder("SERTABLE_INTPARAM");
            qb.conditions.put("SI_STATE", 0);
            qb.groupBy("SI_SUB_TYPE");
            return qb.buildSelect("SI_SUB_TYPE", maxExpression("SI_DATEMOD"));
        }
    }

    /**
     * SQL builders and updates for the message table. The private builders mirror IntQueries with
     * SM_ columns.
     */
    public static class MsgQueries extends SqlQueries
    {
        /**
         * Selects subtype 123 rows whose sender or receiver is null or empty.
         */
        public static String buildMissingParticipants() {
            return String.format("SELECT * FROM %s WHERE %s=%d AND ((%s IS NULL OR %s='') OR (%s IS NULL OR %s=''))", new Object[] {
                "SERTABLE_MSGPARAM", "SM_SUB_TYPE", Integer.valueOf(123),
                "SM_SENDER_MINITEL", "SM_SENDER_MINITEL", "SM_RECEIVER_MINITEL", "SM_RECEIVER_MINITEL"
            });
        }

        /**
         * The first argument is matched against SM_SERID and the second against SM_NUMID, with no
         * subtype filter, so rows of every subtype with those ids are returned.
         */
        public static String buildSelectByIds(int subType, int elementId) {
            QueryBuilder qb = new QueryBuilder("SERTABLE_MSGPARAM");
            qb.conditions.put("SM_SERID", subType);
            qb.conditions.put("SM_NUMID", elementId);
            return qb.buildSelect("*");
        }

        /**
         * Same reset as the int table: states above 100 go back to 3.
         */
        private static String buildResetStates() {
            QueryBuilder qb = new QueryBuilder("SERTABLE_MSGPARAM");
            qb.conditions.put("SM_STATE>", 100);
            qb.values.put("SM_STATE", 3);
            return qb.buildUpdate();
        }

        /**
         * Same rules as IntQueries.buildStateUpdate, applied to SM_ columns.
         */
        private static String buildStateUpdate(int subType, int oldState, int newState, int dateModTo) {
            QueryBuilder qb = new QueryBuilder("SERTABLE_MSGPARAM");
            if (subType != 0) {
                qb.conditions.put("SM_SUB_TYPE", subType);
            }
            qb.conditions.put("SM_STATE", oldState);
            qb.values.put("SM_STATE", newState);
            if (dateModTo > 0) {
                qb.values.put("SM_DATEMOD", dateModTo);
            }
            return qb.buildUpdate();
        }

        /**
         * One row per subtype with the greatest SM_DATEMOD among synced rows.
         */
        private static String buildLastModified() {
            QueryBuilder qb = new QueryBuilder("SERTABLE_MSGPARAM");
            qb.conditions.put("SM_STATE", 0);
            qb.groupBy("SM_SUB_TYPE");
            return qb.buildSelect("SM_SUB_TYPE", maxExpression("SM_DATEMOD"));
        }

        // swaps date and direction back in rows whose date is 2 or less
        public static void fixSwappedDateDirection() {
            Cursor c = null;
            try {
                // Matches rows of every subtype whose date is 2 or less and updates each through
                // its full primary key. For example, date 2 with direction 86400 becomes date
                // 86400 and direction 2. SM_STATE is unchanged, so these edits are not queued for
                // sending.
                String sql = String.format("SELECT * FROM %s WHERE %s<=%d", new Object[] {
                    "SERTABLE_MSGPARAM", "SM_MSG_DATE", Integer.valueOf(2)
                });
                c = DbHelper.queryRaw(sql);
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        int newMsgDate = c.getInt(6);
                        int newDirection = c.getInt(7);
                        QueryBuilder qb = new QueryBuilder("SERTABLE_MSGPARAM");
                        qb.conditions.put("SM_SUB_TYPE", c.getInt(0));
                        qb.conditions.put("SM_SERID", c.getInt(1));
                        qb.conditions.put("SM_NUMID", c.getInt(2));
                        qb.values.put("SM_MSG_DIRECTION", newMsgDate);
                        qb.values.put("SM_MSG_DATE", newDirection);
                        DbHelper.execSql(qb.buildUpdate());
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                // An Exception closes the cursor and returns without reporting, and rows updated
                // before it keep their change. Any other Throwable is rethrown after the cursor is
                // closed.
                if (c != null) {
                    c.close();
                }
                return;
            } catch (Throwable th) {
                if (c != null) {
                    c.close();
                }
                throw th;
            }
            if (c != null) {
                c.close();
            }
        }

        /**
         * Sets the sender and receiver of every row with these ids, across all subtypes, to
         * Element.buildTalvovanId(2, ...) of the third and fourth arguments, and sets the
         * direction. SM_STATE is unchanged, so syncTask does not send this change.
         */
        public static void updateParticipants(int subType, int elementId, int subtype, int numId, int direction) {
            QueryBuilder qb = new QueryBuilder("SERTABLE_MSGPARAM");
            qb.conditions.put("SM_SERID", subType);
            qb.conditions.put("SM_NUMID", elementId);
            qb.values.put("SM_SENDER_MINITEL", Element.buildTalvovanId(2, subtype));
            qb.values.put("SM_RECEIVER_MINITEL", Element.buildTalvovanId(2, numId));
            qb.values.put("SM_MSG_DIRECTION", direction);
            DbHelper.execSql(qb.buildUpdate());
        }
    }
}
