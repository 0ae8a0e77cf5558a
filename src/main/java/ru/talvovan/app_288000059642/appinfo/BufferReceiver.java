/*
 * Buffers messages received for one subscription type in the RBUFF table and replays them through
 * a small state machine driven by a job queue. handleMessage stores incoming data packets as
 * command-0 rows. On a matching acknowledgement it moves a subscribing store to status 3 and
 * schedules this object on WakeLockJobQueue. run() hands processTask to DedupExecutor, which reads
 * this type's RBUFF rows in RB_CMD then RB_ID order, feeds each decoded status record through
 * processShortBuf, deletes handled rows and re-queues this object. The flags firstRunDone and
 * secondRunDone and the counter extraRunCount record finished passes and decide whether run()
 * subscribes, goes online or processes again, while activeTasks and endTask keep passes from
 * overlapping and trigger fire() and pending completions once the last task ends.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.PacketInputStream;
import ru.talvovan.app_288000059642.network.ProtocolMessage;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DedupExecutor;
import ru.talvovan.app_288000059642.utils.DelayedAction;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

/**
 * Base class for subscription stores that buffer received messages in the RBUFF table.
 * <p>
 * Lifecycle:
 * start() -> IS_WAIT -> subscribeCurrent() -> IS_SUBSCRIBING
 * -> (ACK) -> IS_SHORT_RECIEVED -> processFromDb -> (second run) -> IS_ONLINE
 * <p>
 * An ACK with an error code -> IS_FAILED.
 * reset() or restart() to retry.
 */
public class BufferReceiver extends DelayedAction implements Runnable, Handler.Callback
{
    // ── Static shared state ──────────────────────────────────────────────
    public static SessionManager.DbWriteBatch writeBatch = new SessionManager.DbWriteBatch();
    /**
     * Static, so the PSBLOG warnings in processDbMessages are throttled across all stores together
     * rather than per store.
     */
    private static long lastLogMillis = 0;
    private static long logIntervalMillis = 5000;
    /**
     * Logs through AppLogger.logWarning only when enabled is true; every caller in this class
     * passes true, so the CAT_SUBSCR traces are always written.
     */
    private static void logDebug(boolean enabled, String tag, String msg) { if (enabled) AppLogger.logWarning(tag, msg); }
    /**
     * Returns true at most once per logIntervalMillis and stores the time of that call; with 5000
     * ms, calls at t=10000 and t=13000 give true then false, and a call at t=15000 gives true
     * again.
     */
    private static boolean isLogDue() {
        long now = System.currentTimeMillis();
        if (now - lastLogMillis >= logIntervalMillis) { lastLogMillis = now; return true; }
        return false;
    }

    // ── State flags ──────────────────────────────────────────────────────
    private boolean firstRunDone = false;      // first processFromDb() done
    /**
     * Set by the second finished pass; in status 3, run() moves to online only once this is true.
     */
    private boolean secondRunDone = false;     // second processFromDb() done
    /**
     * Counts passes after the second; in status 4, run() starts a pass while this is zero and
     * resets it after that pass.
     */
    private int extraRunCount = 0;
    /**
     * Incremented by onStatusChanged on each real transition into status 4.
     */
    public int onlineCount = 0;

    // ── Internal task reference ──────────────────────────────────────────
    private Runnable processTask = new Runnable() {
        // Runs one database pass on the DedupExecutor, records which pass it was, clears
        // activeTasks and puts this store back on WakeLockJobQueue so that run() decides the next
        // step.
        @Override
        public void run() {
        	boolean isCat = BufferReceiver.this instanceof CatalogStore;
        	if (isCat) logDebug(true, "CAT_SUBSCR", String.format("%s>processBufsFromDb >>", describe()));
        	
            processFromDb();
            
            if (isCat) logDebug(true, "CAT_SUBSCR", String.format("%s>processBufsFromDb dbProcessReceived done", describe()));
            
            // The first pass sets firstRunDone, the second sets secondRunDone, and later ones
            // count up extraRunCount; onStatusChanged clears all three when status returns to 0.
            if (!firstRunDone)
                firstRunDone = true;
            else if (!secondRunDone)
                secondRunDone = true;
            else
                extraRunCount++;
            // run() raised activeTasks with beginTask and returned without endTask, and the
            // endTask in processDbMessages only undoes its own beginTask; without this reset run()
            // would return early on every later call.
            activeTasks = 0;
            
            if (isCat) logDebug(true, "CAT_SUBSCR", String.format("%s>processBufsFromDb before addTask", describe()));

            // CatalogStore instances go to the front of the queue, all other stores to the back.
            if (isCat) WakeLockJobQueue.moveToFront (BufferReceiver.this);
            else WakeLockJobQueue.addJob(BufferReceiver.this);
        }
    };

    // ── Instance fields ──────────────────────────────────────────────────
    private volatile int status = -10;
    /**
     * Type id this store subscribes to; used as RB_TYPE for its buffer rows, in matchesType and in
     * toString.
     */
    protected int msgType = 0;
    protected int baseType = 0;
    /**
     * Extra exact type ids matchesType accepts besides msgType and its group; null means none.
     */
    protected int[] acceptedTypes = null;

    /**
     * Counter behind nextSequence; starts at 0, so the first value handed out is 1.
     */
    protected int sequence = 0;
    /**
     * Number of running tasks; run() does nothing while it is above zero, and endTask clamps it
     * back to zero.
     */
    private volatile int activeTasks = 0;

    /**
     * (locSerId, locNumId) pairs seen in processed rows; flushPending completes them through
     * NetJob.complete and drops the set.
     */
    SessionManager.IntPair.PairSet pendingPairs = null;

    /**
     * Location ids of the row being processed, taken from cursor columns 6 and 7 in
     * processDbMessages.
     */
    protected int locSerId = 0;
    protected int locNumId = 0;
    /**
     * Short messages handled since the last fire(); endTask fires and clears it once no task is
     * active.
     */
    protected volatile int dirtyCount = 0;

    public BufferReceiver()
    {
        // Runs from the superclass constructor, so a subclass's own field initializers, such as a
        // msgType value, have not yet run when the handler is registered.
        MainSubscr.addHandler(this);
    }

    /**
     * A non-null store advances its own counter and returns the new value; without a store the
     * result is always 1.
     */
    public static int sequenceOf(BufferReceiver st)
    {
        if (st != null)
            return st.nextSequence();
        else
            return 1;
    }

    // ── DB helpers ───────────────────────────────────────────────────────

    public static void insertRecord(int rbCmd, int rbType, int rbSize, byte[] rbContent,
                                     int locSerId, int locNumId, String description)
    {
        // RB_SUB_TYPE is always 0. The command value decides how processDbMessages treats the row
        // later: 0 holds a stream of packets, 1 is a stop marker, 2 holds a single short message.
        ContentValues values = new ContentValues();
        values.put("RB_CMD", rbCmd);
        values.put("RB_SUB_TYPE", 0);
        values.put("RB_TYPE", rbType);
        values.put("RB_SIZE", rbSize);
        values.put("RB_CONTENT", rbContent);
        values.put("LOC_SER_ID", locSerId);
        values.put("LOC_NUM_ID", locNumId);
        values.put("DESCRIPTION", DbHelper.stripZeroChars(description));
        DbHelper.insertToDb("RBUFF", null, values);
    }

    // ── Status accessors ─────────────────────────────────────────────────

    public int getStatus() { return status; }

    /**
     * Status -10, the value before start(), and any code not listed here give UNKNOWN.
     */
    public String statusName()
    {
        switch (status)
        {
            case -1:  return "IS_FAILED";
            case 0:   return "IS_WAIT";
            case 2:   return "IS_SUBSCRIBING";
            case 3:   return "IS_SHORT_RECIEVED";
            case 4:   return "IS_ONLINE";
            default:  return "UNKNOWN";
        }
    }

    public String describe()
    {
        return toString();
    }

    // ── Lifecycle transitions ────────────────────────────────────────────

    /**
     * Moves from the initial state to IS_WAIT and inserts a start record.
     * Does nothing if already started.
     */
    public boolean start()
    {
        // Only the initial value -10 allows a start, so repeated calls insert just one command-1
        // row; restart() sets -10 again first.
        if (status == -10)
        {
            status = 0;
            insertRecord(1, msgType, 0, null, 0, 0, null);
            return true;
        }
        return false;
    }

    /**
     * Processes a single short message and acknowledges it.
     */
    public void processShortBuf(SessionManager.StatusInfo statusInfo, PacketBuffer packetBuffer)
    {
        // A failing onShortMsg is logged and swallowed, so the buffer is still reset and the
        // status still acknowledged.
        try
        {
            onShortMsg(statusInfo, packetBuffer);
        }
        catch (Exception ex)
        {
            AppLogger.logError("rcvStore", "processShortMsg:" + statusInfo.describe());
        }
        packetBuffer.reset();
        acknowledge(statusInfo);
    }

    /**
     * Hook for subclass handling of short messages.
     */
    protected void onShortMsg(SessionManager.StatusInfo statusInfo, PacketBuffer packetBuffer) throws IOException
    {
        // Default handling only counts the message so that endTask will call fire(); subclasses
        // read packetBuffer here.
        dirtyCount += 1;
    }

    /**
     * Sets status and runs the status-change hook.
     */
    public void setStatus(int newStatus)
    {
        // An unchanged status skips the hook, so onStatusChanged runs only on real transitions.
        if (status == newStatus) return;
        status = newStatus;
        onStatusChanged();
        AppLogger.logVerbose("rcvStore", "newStatus:" + toString());
    }

    public void beginTask() { activeTasks++; }

    protected void notifyStore(int state, int count, int type)
    {
        // Goes to the shared static writeBatch; processDbMessages wraps each command-0 row between
        // beginBatch and endBatch around these writes.
        writeBatch.queueWrite(state, count, type);
    }

    /**
     * Forward ACK status info to store processing.
     */
    protected void acknowledge(SessionManager.StatusInfo statusInfo)
    {
        // A status record whose state and count are both zero is not forwarded.
        if (statusInfo.state == 0 && statusInfo.count == 0) return;
        notifyStore(statusInfo.state, statusInfo.count, statusInfo.type);
    }

    /**
     * Upload subscription for the current message type to server.
     */
    protected boolean subscribeCurrent()
    {
        return subscribe(baseType, msgType);
    }

    public void reset()
    {
        // Going through setStatus(0) makes onStatusChanged clear the pass flags, so the next run()
        // processes the buffer again before subscribing.
        setStatus(0);
    }

    protected boolean subscribe(int baseType, int msgType)
    {
        // Offline, it returns false before writing anything and leaves status unchanged.
        if (!NClient.isOnline()) return false;
        // Adds a command-1 row for msgType before sending; processDbMessages stops at such a row.
        insertRecord(1, msgType, 0, null, 0, 0, null);
        AppLogger.logInfo("rcvStore", getClass().getSimpleName() + ".subscribe(" + msgType + "):");
        // Base types 8 and 9 also send a RequestJob carrying the code from
        // NetworkCodes.requestCode and the id from NClient.getRvsId, with this store as its
        // callback.
        if (baseType == 8 || baseType == 9)
        {
            RequestJob reqJob = new RequestJob();
            reqJob.setCallback(this);
            reqJob.writeRequest(NetworkCodes.requestCode(baseType, msgType), NClient.getRvsId());
            NClient.getInstance().addJob(reqJob);
        }

        // Subtype is 36 for base type 4 and 11 for every other base type.
        ProtocolMessage pmsg = new ProtocolMessage(subTypeFor(baseType), msgType);
        pmsg.sent = true;
        pmsg.setReleased(true);
        pmsg.description = toString();

        if (this instanceof MsgSubscr)
        {
            pmsg.reserved = true;
        }

        // countStored fills the buffer from the stored keys and returns how many it found; with
        // none, the message is retyped through msgTypeFor and carries msgType followed by
        // extraParam(msgType).
        if (countStored(pmsg) <= 0)
        {
            pmsg.setType(msgTypeFor(baseType));
            pmsg.getBuffer().writeInt(msgType);
            pmsg.getBuffer().writeInt(extraParam(msgType));
        }

        pmsg.setCallback(this);
        // Only a job NClient accepts moves the store to status 2, the state in which a matching
        // answer to message 15 advances it to 3.
        boolean res = NClient.getInstance().addJob(pmsg);
        if (res)
            setStatus(2);

        return res;
    }

    /**
     * Reset and start again.
     */
    public void restart()
    {
        // Sets the initial status directly, skipping setStatus and its hook, so start() succeeds
        // again; the pass flags are left as they are.
        status = -10;
        start();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean consumed = false;

        switch (msg.what)
        {
        // Message 15 answers a subscription: for a type this store accepts, no error code or an
        // unsent message counts as success, and anything else sets status -1.
        case 15:
        {
            if (msg.obj instanceof ProtocolMessage)
            {
                ProtocolMessage pMsg = (ProtocolMessage) msg.obj;
                if (matchesType(pMsg.mType))
                {
                    if (pMsg.getErrorCode() == 0 || !pMsg.sent)
                    {
                        // Only an answer for the store's own msgType while subscribing advances to
                        // status 3; answers for group or accepted types only trigger processing.
                        if (pMsg.mType == msgType && status == 2)
                            setStatus(3);

                        // Runs the SQL built for command 1 and the answered type, then schedules
                        // this store on the job queue after 200 ms so run() continues the
                        // lifecycle.
                        String sqlDflt = SqlQueries.ReceiveBuffer.buildSelectByCmdType(1, pMsg.mType);
                        DbHelper.execSql(sqlDflt);
                        WakeLockJobQueue.addDelayedJob(this, 200);
                        consumed = true;
                    }
                    else
                    {
                        setStatus(-1);
                        consumed = true;
                    }
                }
            }
            break;
        }

        // Message 16 carries data: the whole buffer, read from position 0, becomes a command-0 row
        // with the job's location ids and description, and the buffer is reset afterwards.
        case 16:
        {
            if (msg.obj instanceof ProtocolMessage)
            {
                ProtocolMessage netJob = (ProtocolMessage) msg.obj;
                PacketBuffer packetBuffer = netJob.getBuffer();
                packetBuffer.setPosition(0);

                insertRecord(0, msgType, 0,
                             packetBuffer.getBytes(),
                             netJob.serId, netJob.numId,
                             netJob.description);

                packetBuffer.reset();

                if (this instanceof CatalogStore) 
                	logDebug(true, "CAT_SUBSCR", "dbInsertRBUF");
                
                consumed = true;
            }
            break;
        }

        default:
            break;
        }

        return consumed;
    }

    // ── DB-based message processing ──────────────────────────────────────

    /**
     * Read buffered records from DB and dispatch to processing methods.
     * Supports CMD_BUFFER (data), CMD_RIPM_STOP (end-of-batch) and CMD_RIPM (short message) records.
     */
    protected boolean processFromDb()
    {
        return processDbMessages(baseType, msgType);
    }

    /**
     * Read records from DB matching msgType and process them.
     * Calls removeFromDb() for each record processed.
     * Returns false when a CMD_RIPM_STOP record is reached, true otherwise.
     */
    protected boolean processDbMessages(int baseType, int msgType)
    {
    	// Returns false only when it meets a stop row; an empty table, a full pass and a failed
    	// SELECT all return true.
    	boolean isCat = this instanceof CatalogStore;

        StringBuilder logMsg;
        boolean dbComplete = false;
        
        // Build SQL using QueryBuilder
        QueryBuilder qb = new QueryBuilder("RBUFF");
        // Rows come ordered by RB_CMD then RB_ID, so data rows (0) come before the stop marker (1)
        // and single messages (2), each group oldest first.
        qb.conditions.put("RB_TYPE", msgType);
        logMsg = new StringBuilder(String.format("dbProcessReceivedMsgType baseType=%d msgType=%d", baseType, msgType));
        SessionManager.StatusInfo statusInfo = new SessionManager.StatusInfo();
        
        qb.orderBy("RB_CMD", "RB_ID");
        
        Cursor cursor = null;
        try
        {
            // The finally block's endTask balances this even when the loop returns early.
            beginTask();
            String sql = qb.buildSelect("*");
            cursor = DbHelper.queryRaw(sql);
            
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                int command;
                do {
                    // Columns are read by index: 0 is the row id passed to removeFromDb, 1 the
                    // command, 5 the blob, 6 and 7 the location ids.
                    locSerId	= cursor.getInt(6);
                    locNumId	= cursor.getInt(7);
                    cursor.getString(8);

                    // Only positive serial ids are collected for completion in flushPending.
                    if (locSerId > 0)
                    {
                    	if (pendingPairs == null)
                    		pendingPairs = new SessionManager.IntPair.PairSet();
                    	pendingPairs.add(new SessionManager.IntPair(locSerId, locNumId));
                    }

                    command = cursor.getInt(1);
                    switch (command)
                    {
                    case 0:
                    {
                        // A command-0 blob holds a stream of packets; each one is read into a
                        // fresh buffer, decoded into the shared statusInfo object and handed to
                        // processShortBuf.
                        PacketBuffer packetBuffer = new PacketBuffer(cursor.getBlob(5));

                        PacketInputStream psb = null;
                        int bufCount = 0;
                        try
                        {
                        	psb = new PacketInputStream(packetBuffer.toInputStream());
                            psb.depth++;
                            
                            if (isCat) logDebug(true, "CAT_SUBSCR", "dbProcessReceivedMsgType>CMD_BUFFER before reader");

                            // Acknowledgements from one blob are grouped into one batch; endBatch
                            // sits in finally so a read error still closes the batch.
                            writeBatch.beginBatch();
                            
                            while (psb.available() > 0)
                            {
                                packetBuffer = new PacketBuffer();
                                psb.readPacket(packetBuffer);

                                packetBuffer.setPosition(0);
                                statusInfo.readFrom(packetBuffer);

                                if (isLogDue()) AppLogger.logWarning("PSBLOG", String.format("%s:CMD_BUFFER-psb", toString()));
                                processShortBuf(statusInfo, packetBuffer);
                                
                                if (isCat) bufCount++;  
                            }
                            
                            AppLogger.logVerbose(getClass().getSimpleName(), "CMD_BUFFER:done");
                        }
                        catch (Exception rex)
                        {
                            // After a read error the rest of the blob is skipped, yet the row is
                            // still deleted below, so those packets are not read again.
                            AppLogger.logWarningWithThrowable("rcvStore", "dbProcessReceived:read: " + logMsg.toString() + " ", rex);
                        }
                        finally
                        {
                            if (psb != null) { psb.close(); }
                            
                            if (isCat) logDebug(true, "CAT_SUBSCR", String.format("dbProcessReceivedMsgType>CMD_BUFFER after reader bufCount=%d", bufCount));
                            
                            writeBatch.endBatch();
                        }
                        break;
                    }
                    case 1:
                    {
                    	if (isCat) logDebug(true, "CAT_SUBSCR", "dbProcessReceivedMsgType>CMD_RIPM_STOP");
                    	AppLogger.logWarning("rcvStore", toString() + " CMD_RIPM_STOP");
                        // Makes the loop return false before removeFromDb, so rows ordered after
                        // the marker are not reached in this pass.
                        dbComplete = true;
                        break;
                    }
                    case 2:
                    {
                        // A command-2 blob is one message, decoded from position 0 and handled
                        // like a single packet of a command-0 row.
                        PacketBuffer packetBuffer = new PacketBuffer(cursor.getBlob(5));
                        packetBuffer.setPosition(0);
                        statusInfo.readFrom(packetBuffer);
                        
                        if (isCat) logDebug(true, "CAT_SUBSCR", "dbProcessReceivedMsgType>CMD_RIPM before processShortBuf");
                        if (isLogDue()) AppLogger.logWarning("PSBLOG", String.format("%s:CMD_RIPM-psb", toString()));
                        processShortBuf(statusInfo, packetBuffer);
                        
                        if (isCat) logDebug(true, "CAT_SUBSCR", "dbProcessReceivedMsgType>CMD_RIPM after processShortBuf");
                        break;
                    }
                    default:
                        break;
                    }

                    // the stop record stays in the table
                    if (dbComplete)
                        return false;
                    // Every handled row is deleted by its id, including rows with an unknown
                    // command that fall to default.
                    removeFromDb(cursor.getInt(0));

                } while (cursor.moveToNext());

                return true;
            }
        }
        catch (Exception ex)
        {
            AppLogger.logWarningWithThrowable("rcvStore", "dbProcessReceived:SELECT:", ex);
        }
        finally
        {
            if (cursor != null) cursor.close();
            endTask();
        }

        return true;
    }

    /**
     * Delete a processed record from DB.
     */
    protected void removeFromDb(int rbId)
    {
        try
        {
            String sqlRemove = SqlQueries.ReceiveBuffer.buildSelectById(rbId);
            DbHelper.execSql(sqlRemove);
        }
        catch (Exception rex)
        {
            AppLogger.logWarningWithThrowable("rcvStore", "dbRemoveBuf:", rex);
        }
    }

    /**
     * Completes all collected (locSerId, locNumId) pairs.
     */
    protected void flushPending()
    {
        // Each collected pair is completed once, then the set is dropped so the next task starts
        // collecting anew.
        if (pendingPairs == null || pendingPairs.size() == 0) return;
        for (SessionManager.IntPair pair : pendingPairs)
        {
            NetJob.complete(pair.x, pair.y);
        }
        pendingPairs = null;
    }

    // ── Internal hooks ───────────────────────────────────────────────────

    /**
     * Postprocessing after a status change.
     */
    protected void onStatusChanged()
    {
        // Entering status 4 clears EventBus runnables registered under 92 and counts the entry;
        // returning to 0 clears the pass flags.
        if (status == 4)
        {
            EventBus.clearRunnables(92);
            onlineCount++;
        }
        else if (status == 0)
        {
            firstRunDone = false;
            secondRunDone = false;
            extraRunCount = 0;
        }
    }

    // ── Runnable ─────────────────────────────────────────────────────────

    @Override
    public void run()
    {
        // Any active task turns this call into a no-op; processTask re-queues the store once its
        // pass ends.
        if (activeTasks > 0) return;  // skip while a task is in progress

        beginTask();

        if (status == -10)
        {
            start();
            status = 0;
        }

        // Work continues only on the WakeLockJobQueue thread; on any other thread it logs an error
        // and returns.
        if (Thread.currentThread() != WakeLockJobQueue.getInstance())
        {
            AppLogger.logError("rcvStore", toString() + " RUNNED UNDER OTHER THREAD");
            return;
        }

        switch (status)
        {
        // In status -1 or 0 the first run processes the buffer and the run after a finished pass
        // subscribes; e.g. start, run, processTask pass 1, run, subscribeCurrent.
        case -1:
        case 0:
        {
            if (firstRunDone)
            {
                subscribeCurrent();
                break;
            }
            DedupExecutor.getInstance().executeUnique(processTask);
            return;  // processTask resets the task count and re-queues this job
        }
        // Status 3 needs one more pass to drain what arrived with the ACK; after that the store
        // goes online only if NClient is online, otherwise it stays in 3.
        case 3:
        {
            if (!secondRunDone)
            {
                DedupExecutor.getInstance().executeUnique(processTask);
                return;
            }
            if (NClient.isOnline())
                setStatus(4);
            break;
        }
        // Online, a run with extraRunCount zero starts a pass; that pass sets the count to 1 and
        // re-queues, and the next run resets it to 0 and stops, so each trigger gives one pass.
        case 4:
        {
            if (extraRunCount == 0)
            {
                DedupExecutor.getInstance().executeUnique(processTask);
                return;
            }
            extraRunCount = 0;
            break;
        }
        default:
            break;
        }

        String strLog = toString() + " run() done";
        Log.d("rcvStore", strLog);

        endTask();
    }

    /**
     * Ends a task. When no tasks remain, fires if messages were processed and flushes pending pairs.
     */
    public void endTask()
    {
        // Clamped at zero so that extra calls cannot leave a negative count; fire() and
        // flushPending run only when the count reaches zero.
        activeTasks--;
        if (activeTasks <= 0)
        {
            activeTasks = 0;
            // fire() runs only if at least one short message was handled during the tasks.
            if (dirtyCount > 0)
            {
                fire();
                dirtyCount = 0;
            }
            flushPending();
        }
    }

    // ── Info count from SQLite ───────────────────────────────────────────

    /**
     * Queries SQLite for existing info message keys and writes them into the protocol message.
     * Used as initialization before sending subscription.
     */
    protected int countStored(ProtocolMessage pmsg)
    {
        // Returns how many key pairs were written; if the query fails, the exception is logged and
        // the count reached so far is returned.
        int count = 0;
        Cursor cursor = null;

        try
        {
            String sql = SqlQueries.InfoMessages.buildSelectKeys(msgType);
            cursor = DbHelper.queryRaw(sql);

            if (cursor != null)
            {
                // Writes msgType and marks the buffer, appends two ints per stored key, then calls
                // rollbackLength on the buffer.
                pmsg.getBuffer().writeInt(msgType);
                pmsg.getBuffer().mark();

                while (cursor.moveToNext())
                {
                    pmsg.getBuffer().writeInts(
                        cursor.getInt(0),
                        cursor.getInt(1));

                    count++;
                }

                pmsg.getBuffer().rollbackLength();
            }
        }
        catch (Exception e)
        {
            AppLogger.logException(e);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }

        return count;
    }

    // ── Subscription type helpers ────────────────────────────────────────

    @Override
    public String toString()
    {
        // For example a store of type 7 in status 4 prints CatalogStore[7:IS_ONLINE]; describe()
        // and most log lines use this text.
        return String.format("%s[%d:%s]",
            getClass().getSimpleName(),
            msgType,
            statusName());
    }

    protected byte subTypeFor(int baseType)
    {
        if (baseType == 4)
            return 36;
        else
            return 11;
    }

    /**
     * Message type 29 for base type 4 and 10 for every other base type.
     */
    protected byte msgTypeFor(int baseType)
    {
        if (baseType == 4)
            return 29;
        else
            return 10;
    }

    // ── State checks ─────────────────────────────────────────────────────

    public boolean isOnline()
    {
        return status == 4;
    }

    /**
     * Check whether this store accepts messages of given type.
     */
    protected boolean matchesType(int msgType)
    {
        // Accepts its own type, any type whose NetworkCodes.toGroup value equals msgType, or an
        // exact entry of acceptedTypes.
        if (this.msgType == msgType ||
            this.msgType == NetworkCodes.toGroup(msgType))
            return true;

        if (acceptedTypes != null)
        {
            for (int i = 0; i < acceptedTypes.length; i++)
                if (acceptedTypes[i] == msgType)
                    return true;
        }

        return false;
    }

    /**
     * Returns extra parameter written into the subscribe message.
     * Override to customize per stream type.
     */
    protected int extraParam(int msgType)
    {
        // Default extra parameter is 0 for every type.
        return 0;
    }

    /**
     * Returns next locally generated sequence number (1-based).
     */
    public int nextSequence()
    {
        // Pre-increment, so successive calls return 1, 2, 3 and so on.
        sequence++;
        return sequence;
    }
}
