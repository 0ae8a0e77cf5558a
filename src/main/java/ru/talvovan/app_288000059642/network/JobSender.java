/*
 * Keeps outgoing RequestJobs as rows of the SEND_BUFF table so they can be queued on NClient now
 * and replayed later. sendJob stores the job under a fresh increment id and session id, then tries
 * to queue it; if the client is offline or refuses the job, it calls resetSession for that
 * session. resendStored claims the rows whose session id is 0 (optionally only one type) by
 * stamping them with a new session id, rebuilds a job from each row, and queues them. Both paths
 * set cleanupTask as the job's close listener, and it deletes the row once the job ends
 * acceptably. The two id counters are seeded from the table once and then kept in memory.
 */
package ru.talvovan.app_288000059642.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import java.util.HashMap;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;

/**
 * Helper for persisting network jobs to a send buffer and flushing them to the transport.
 */
public class JobSender {
    /**
     * -1 means not yet seeded; the first call reads the stored maximum, or 0 when there is none.
     */
    private static volatile int lastIncrementId = -1;
    private static volatile int lastSessionId = -1;

    /**
     * If the stored maximum is 41, the first call returns 42 and the next returns 43, with no
     * further database reads.
     */
    public static synchronized int nextIncrementId() {
        if (lastIncrementId < 0) {
            lastIncrementId = DbHelper.getOneInt(SqlQueries.SendBuffer.maxIncrementId(), 0);
        }
        lastIncrementId = lastIncrementId + 1;
        return lastIncrementId;
    }

    /**
     * Seeded by the same maximum query as nextIncrementId but counted separately.
     */
    public static synchronized int nextSessionId() {
        if (lastSessionId < 0) {
            lastSessionId = DbHelper.getOneInt(SqlQueries.SendBuffer.maxIncrementId(), 0);
        }
        lastSessionId = lastSessionId + 1;
        return lastSessionId;
    }

    public static void clearSendBufferNow() {
        clearSendBuffer();
    }

    /**
     * Only conditions are put on the builder before its update statement is run through safeExec.
     */
    public static void storeJob(int type, int numId, int serId) {
        QueryBuilder qb = new QueryBuilder("SEND_BUFF");
        qb.conditions.put("SB_TYPE", type);
        qb.conditions.put("SB_LOC_SERID", serId);
        qb.conditions.put("SB_LOC_NUMID", numId);
        DbHelper.safeExec(qb.buildUpdate());
    }

    /**
     * Sets SB_SESSION_ID to 0 with an empty where clause, which makes those rows claimable by the
     * next resendStored.
     */
    public static void clearSendBuffer() {
        ContentValues values = new ContentValues();
        values.put("SB_SESSION_ID", 0);
        DbHelper.makeUpdateToDB("SEND_BUFF", values, "", null);
    }

    // Removes the stored copy once the current job has completed
    private static Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            NetJob job = NetJob.currentJob;
            if (!(job instanceof RequestJob)) {
                return;
            }
            RequestJob requestJob = (RequestJob) job;
            int errorCode = requestJob.errorCode;
            // Deletes the stored row by the job's tag, which was set to the row's increment id,
            // when the job ended with no error or with the error code its header reports; any
            // other error leaves the row for a later resend.
            if (errorCode == 0 || errorCode == requestJob.header.errCode) {
                SqlQueries.SendBuffer.deleteByIncrementId(job.tag);
            }
        }
    };

    /**
     * Returns how many jobs were queued, or 0 as soon as one cannot be queued; type 0 means every
     * type.
     */
    public static int resendStored(int type, Handler.Callback callback, String desc) {
        AppLogger.logInfo("SENDJOBKEEP",
                String.format("sendStored type=%d desc=%s", Integer.valueOf(type), StringUtils.orDefault(desc, "null")));
        int sessionId = nextSessionId();
        QueryBuilder qb = new QueryBuilder("SEND_BUFF");
        // The claiming update matches only rows still at session 0, so rows already claimed by
        // another call with a different session id are not picked up again.
        qb.values.put("SB_SESSION_ID", sessionId);
        qb.conditions.put("SB_SESSION_ID", 0);
        if (type != 0) {
            qb.conditions.put("SB_TYPE", type);
        }
        DbHelper.execSql(qb.buildUpdate());
        QueryBuilder selectBuilder = new QueryBuilder("SEND_BUFF");
        selectBuilder.conditions.put("SB_SESSION_ID", sessionId);
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(selectBuilder.buildSelect("*"));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Column 11 holds the job's parameters; a job_mode of "attachments" selects
                    // AttachmentSender. Column 0 becomes the tag used by cleanupTask.
                    HashMap<String, String> params = TagParser.parseMap(cursor.getString(11));
                    RequestJob job = "attachments".equals(params.get("job_mode")) ? new AttachmentSender() : new RequestJob();
                    job.fill(cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getBlob(10));
                    job.pendingCount = job.pendingCount + 1;
                    job.readParams(params);
                    job.tag = cursor.getInt(0);
                    job.setCloseListener(cleanupTask);
                    // The description falls back to desc, and then to "resend_data".
                    if (StringUtils.isNullOrEmpty(job.description)) {
                        job.description = desc;
                    }
                    if (StringUtils.isNullOrEmpty(job.description)) {
                        job.description = "resend_data";
                    }
                    job.setCallback(callback);
                    count++;
                    // A single refusal resets the whole claimed session and returns 0, even if
                    // earlier rows were already queued; the finally block still closes the cursor.
                    if (!NClient.isOnline() || !NClient.getInstance().addJob(job)) {
                        SqlQueries.SendBuffer.resetSession(sessionId);
                        return 0;
                    }
                } while (cursor.moveToNext());
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns 1 when the job was queued, 0 when it was stored but not queued, and -1 for a null
     * job, a failed insert or any exception.
     */
    public static int sendJob(RequestJob job) {
        if (job == null) {
            AppLogger.logError("SJK", "SJK: sendJob !!! no job !!!");
            return -1;
        }
        job.getReadBuffer().rollbackLength();
        HashMap<String, String> params = new HashMap<>();
        job.writeParams(params);
        String paramsJson = TagParser.toRecord(params).toString();
        int result = -1;
        try {
            int incrementId = nextIncrementId();
            int sessionId = nextSessionId();
            job.getReadBuffer().setPosition(0);
            long inserted = SqlQueries.SendBuffer.insert(incrementId, sessionId, NClient.getElapsedSeconds(),
                    job.type, job.getType(), job.getObjId(), job.serId, job.numId, job.getReadBuffer().getBytes(), paramsJson);
            result = inserted > 0 ? 0 : -1;
            job.tag = incrementId;
            job.setCloseListener(cleanupTask);
            // Rewound again after the insert so that the transport reads from position 0.
            job.getReadBuffer().setPosition(0);
            if (NClient.isOnline() && NClient.getInstance().addJob(job)) {
                result = 1;
            } else {
                AppLogger.logError("SJK", "SJK: sendJob !!! session cancelled !!! " + "job=" + job.toString());
                SqlQueries.SendBuffer.resetSession(sessionId);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            // Runs on every path, including exceptions, so each call logs its result.
            AppLogger.logInfo("SJK", String.format("SJK: sendJob job=%s result=%s", job.toString(), String.valueOf(result)));
        }
        return result;
    }

    public static void clearSendBufferOnExit() {
        clearSendBuffer();
    }
}
