/*
 * Keeps the local UCBMSG table in step with messages from the server and pushes local status
 * changes back. onShortMsg parses each incoming packet into an insert or an update; dispatch then
 * reloads rows into task elements of catalog -12, refreshes the important/unread counters, posts
 * events and schedules a send. setMsgStatus marks a row pending (UCB_SEND_STATUS 1); the delayed
 * send task stamps pending rows with a sequence value above 999, and handleMessage resets them to
 * 0 or 1 when the job reports back. start must run first, since it resets state, adds the
 * operation-id column if absent and requeues rows left stamped; static methods act through the
 * last constructed instance.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.Labels;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.NotificationSender;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.ProtocolMessage;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class UcbSubscription extends BufferReceiver {
    /**
     * Set by the constructor and read by the static methods and the send task; it stays null until
     * an instance exists.
     */
    private static UcbSubscription instance;

    /**
     * Built on the first scheduleSendRetry call and reused for every later delayed schedule.
     */
    private static Runnable sendTaskRef;
    /**
     * Both counters hold -1 until refreshCounters has counted the table, and start puts them back
     * to -1 before recounting.
     */
    public static int importantCount;
    public static int unreadCount;
    /**
     * Highest UCB_INCR_ID known here; each inserted message takes the pre-incremented value, so
     * after a reload that finds max 41 the next insert gets 42.
     */
    private int uclMsgIncrement;
    /**
     * Counts packets of kinds 21, 24 and 125 handled since the last dispatch; a nonzero value
     * makes dispatch post event 78.
     */
    private int notilfyCount;
    /**
     * Maps a doc type to column 4 of the first matching element row; only hits found in the
     * database are cached, so misses query again each call.
     */
    public static HashMap<String, String> skinCache;

    public UcbSubscription() {
        this.uclMsgIncrement = -1;
        this.notilfyCount = 0;
        instance = this;
        baseType = 9;
        msgType = 0x32;
    }

    public static void notifyElement(Element element, String reason) {
        notifyElements(element, true, reason);
    }

    /**
     * A null element hands every element of catalog -12 to the notification manager; otherwise a
     * one-item list is built, and both paths use type 4.
     */
    public static void notifyElements(Element element, boolean notify, String reason) {
        AppLogger.logInfo("UCBSUBSCR", String.format("talvovanNotificationToAppNotifController for e=%s r=%s",
                element == null ? "(null)" : element.toString(), StringUtils.orDefault(reason, "(null)")));
        ElementRegistry registry = Catalog.getCatalog(-12);
        AppNotificationManager manager;
        Collection collection;
        if (element == null) {
            manager = AppNotificationManager.getInstance();
            collection = registry.getElements().values();
        } else {
            ArrayList<Element> list = new ArrayList<>(1);
            collection = list;
            list.add(element);
            manager = AppNotificationManager.getInstance();
        }

        manager.setElementsForType(4, collection, notify);
    }

    /**
     * Returns the empty string for a null or empty doc type, for no matching row, or when the
     * query throws; the cursor is closed in every case.
     */
    public static String getSkinByDocType(String docType) {
        String skin = "";
        if (docType != null && docType.length() > 0) {
            String cached = skinCache.get(docType);
            if (cached != null) {
                return cached;
            }
            String query = SqlQueries.Elements.filterByContent(docType).buildSelect("*");
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(query);
                if (cursor != null && cursor.moveToFirst()) {
                    skin = cursor.getString(4);
                    skinCache.put(docType, skin);
                }
            } catch (Exception e) {
                AppLogger.logErrorWithThrowable("UcbSubscr", "getSkinByDocType " + query, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return skin;
    }

    /**
     * Rows are applied without per-element notification, because dispatch notifies all elements at
     * once afterwards; uclMsgIncrement is reset even when catalog -12 is missing, so inserts
     * continue after the table's highest id.
     */
    private void reloadUcbMessages() {
        if (Catalog.getCatalog(-12) != null) {
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(SqlQueries.UcbMessages.selectAfterIncrement(sequence));
                // Checking the count before moveToFirst keeps an empty result out of the do-while
                // loop, which would otherwise read a row before testing.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        applyCursorRow(cursor, false);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                AppLogger.logErrorWithThrowable("UcbSubscr", "getUCBMsgsForElements", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        uclMsgIncrement = SqlQueries.UcbMessages.maxIncrementId();
    }

    /**
     * Reads the row by column position: 0 id, 5 status, 7 stamp, 11 content, 14 priority; status 0
     * goes through registry.load and any other status through registry.get, and a null result
     * skips the row.
     */
    private void applyCursorRow(Cursor cursor, boolean notify) {
        ElementRegistry registry = Catalog.getCatalog(-12);
        int id = cursor.getInt(0);
        int status = cursor.getInt(5);
        int priority = cursor.getInt(14);
        long stamp = cursor.getLong(7);
        String content = cursor.getString(11);
        Element.TaskElement element = (Element.TaskElement) (status == 0 ? registry.load(id) : registry.get(id));
        if (element != null) {
            element.deadline = stamp;
            // priority 6+ is important, 3..5 needs an answer
            String important = "true";
            String needAnswer = "";
            // Example: priority 7 gives important "true" and need_answer empty; priority 4 gives
            // important empty and need_answer "true"; priority 1 leaves both empty.
            if (priority < 6) {
                if (priority >= 3) {
                    needAnswer = "true";
                    important = "";
                } else {
                    important = "";
                }
            }

            // Example: status 2 with priority 4 yields
            // "<status>2</status><important></important><need_answer>true</need_answer>".
            String extra = String.format("<%s>%d</%s><%s>%s</%s><%s>%s</%s>", "status", Integer.valueOf(status), "status",
                    "important", important, "important", "need_answer", needAnswer, "need_answer");
            element.setContent(Labels.process(content), extra, 0);
            if (notify) {
                notifyElement(element, "UcbSubscr.invalidateTalvovanNotificationOneElement");
            }
        }
    }

    /**
     * The delay is passed straight to the wake-lock queue; each call enqueues the same shared
     * runnable again.
     */
    public static void scheduleSendRetry(int delay) {
        if (sendTaskRef == null) {
            sendTaskRef = new Runnable() {
                @Override
                public void run() {
                    // When offline nothing is sent and rows keep their current send status for a
                    // later attempt.
                    if (!NClient.isOnline()) {
                        return;
                    }
                    // This value becomes both the job timestamp and each row's UCB_SEND_STATUS,
                    // which lets handleMessage find the rows of a finished job by that value.
                    long sequence = SessionManager.nextSequence();
                    NotificationSender.NotificationBatch batch = NotificationSender.loadNotifications();
                    if (batch != null) {
                        String json = batch.json;
                        if (json != null && json.length() != 0) {
                            NotificationSender sender = new NotificationSender();
                            sender.notificationsJson = batch.json;
                            sender.timestamp = sequence;
                            // Tag 35 is what handleMessage checks to recognise these jobs.
                            sender.tag = 35;
                            sender.setCallback(UcbSubscription.instance);
                            HashSet<Integer> ids = batch.ids;
                            if (ids != null) {
                                // Rows are stamped one by one before the job is queued, so they
                                // already carry the stamp when the job can complete.
                                for (Integer id : ids) {
                                    QueryBuilder query = new QueryBuilder("UCBMSG");
                                    query.conditions.put("UCB_INCR_ID", id);
                                    query.values.put("UCB_SEND_STATUS", sequence);
                                    query.values.put("UCB_OPERATION_INCREMENT_ID", BufferReceiver.sequenceOf(UcbSubscription.instance));
                                    DbHelper.execSql(query.buildUpdate());
                                }
                            }

                            NClient.getInstance().addJob(sender);
                        }
                    }
                }
            };
        }

        WakeLockJobQueue.addDelayedJob(sendTaskRef, delay);
    }

    /**
     * Order matters: the row is written as pending, a send is scheduled after 900, the row is
     * reapplied to its element with notification, the counters are refreshed and event 79 carries
     * id, status and answer.
     */
    public static void setMsgStatus(int id, int status, String answer) {
        QueryBuilder query = new QueryBuilder("UCBMSG");
        int operationId = BufferReceiver.sequenceOf(instance);
        query.values.put("UCB_SEND_STATUS", 1);
        query.values.put("UCB_STATUS", status);
        query.values.put("UCB_DATEMOD", NClient.getElapsedSeconds());
        query.values.put("UCB_ANSWER_USERID", NClient.getRvsId());
        query.values.put("UCB_ANSWER", answer);
        query.values.put("UCB_OPERATION_INCREMENT_ID", operationId);
        query.conditions.put("UCB_INCR_ID", id);
        DbHelper.execSql(query.buildUpdate());
        scheduleSendRetry(900);
        Cursor cursor = null;
        try {
            // The row is read back after the update, so the element shows the new status, datemod
            // and answer.
            cursor = DbHelper.queryRaw(SqlQueries.UcbMessages.selectByIncrementId(id));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                UcbSubscription current = instance;
                if (current != null) {
                    current.applyCursorRow(cursor, true);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logErrorWithThrowable("UcbSubscr", "setUcbMsgStatus/invalidateElement", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        refreshCounters(String.format("setUcbMsgStatus id=%d > status=%d", Integer.valueOf(id), Integer.valueOf(status)));
        EventBus.post(79, id, status, answer);
    }

    /**
     * Counts come from two table queries; event 80 is posted through clearRunnablesAndPost after
     * the log line.
     */
    private static void refreshCounters(String reason) {
        importantCount = SqlQueries.UcbMessages.countHighPriority();
        unreadCount = SqlQueries.UcbMessages.countPending();
        AppLogger.logInfo("UcbSubscr", String.format("important=%d , unread=%d, reason=%s", importantCount, unreadCount, StringUtils.orDefault(reason, "(null)")));
        EventBus.clearRunnablesAndPost(80, true);
    }

    @Override
    public boolean start() {
        // A failed superclass start returns false before any state is reset.
        if (!super.start()) {
            return false;
        } else {
            notilfyCount = 0;
            sequence = -1;
            uclMsgIncrement = -1;
            importantCount = -1;
            unreadCount = -1;
            // The catalog is emptied before reloading so elements of messages no longer in the
            // table do not survive a restart.
            Catalog.getCatalog(-12).clearElements();
            reloadUcbMessages();
            int lastOperationId;
            // When the column is first added, every existing row gets operation id 0 and the
            // sequence floor becomes 1.
            if (!DbHelper.columnExists("UCBMSG", "UCB_OPERATION_INCREMENT_ID")) {
                DbHelper.addColumnToTable("UCBMSG", "UCB_OPERATION_INCREMENT_ID", "INTEGER NULL");
                DbHelper.execSql(String.format("UPDATE %s SET %s=%d", "UCBMSG", "UCB_OPERATION_INCREMENT_ID", 0));
                lastOperationId = 1;
            } else {
                lastOperationId = DbHelper.getOneInt(SqlQueries.UcbMessages.maxOfColumn("UCB_OPERATION_INCREMENT_ID"), 0);
            }

            // sequence only ever rises here, never below the highest stored operation id.
            if (lastOperationId > sequence) {
                sequence = lastOperationId;
            }

            // messages left in sending state are marked for resending
            QueryBuilder query = new QueryBuilder("UCBMSG");
            // Values above 999 are stamps written by the send task; a job that never reported back
            // leaves them there, so they are turned back into pending rows.
            query.conditions.put("UCB_SEND_STATUS>", 999);
            query.values.put("UCB_SEND_STATUS", 1);
            query.values.put("UCB_OPERATION_INCREMENT_ID", BufferReceiver.sequenceOf(instance));
            DbHelper.execSql(query.buildUpdate());
            refreshCounters("UcbSubscr.init");
            return true;
        }
    }

    @Override
    protected void onShortMsg(SessionManager.StatusInfo status, PacketBuffer packet) throws IOException {
        super.onShortMsg(status, packet);
        byte[] header = packet.read4Bytes();
        String uid = packet.readHex16();
        String sid = packet.readHex16();
        int type = status.type;
        // Type 50 is replaced by the value resolveSubType gives for base 9, so stored types match
        // what kind 24 and 125 updates look up.
        if (type == 50) {
            type = NetworkCodes.resolveSubType(9, 50);
        }

        int operationId = nextSequence();
        byte kind = header[3];
        if (kind == 21) {
            int msgStatus = packet.readInt();
            String json = packet.readStringOfLength(-1);
            int dateStart = TagParser.getInt(json, "eventdatestart", 0);
            int dateEnd = TagParser.getInt(json, "eventdateend", 0);
            String answer = TagParser.getString(json, "answer", "");
            String sender = TagParser.getString(json, "sender", "");
            int priority = TagParser.getInt(json, "eventpriority", 0);
            // The receive time is the default datemod; only a non-empty answer lets answer_date
            // and answer_userid override it, otherwise the answer user id is 0.
            int dateMod = status.flags;
            int answerUserId;
            if (answer != null && answer.length() > 0) {
                dateMod = TagParser.getInt(json, "answer_date", dateMod);
                answerUserId = TagParser.getInt(json, "answer_userid", status.id);
            } else {
                answerUserId = 0;
            }

            ContentValues values = new ContentValues();
            // Pre-increment keeps ids unique within this session, e.g. 41 becomes 42 for this row.
            values.put("UCB_INCR_ID", Integer.valueOf(++uclMsgIncrement));
            values.put("UCB_TYPE", Integer.valueOf(type));
            int forumId = TagParser.getInt(json, "forumid", -1);
            int forumCatId = TagParser.getInt(json, "forumcatid", 9);
            // Example: forumid 12 with the default forumcatid 9 stores -9; with forumid absent
            // (-1) the received status is stored.
            int storedStatus = forumId > 0 && forumCatId > 0 ? -9 : msgStatus;
            values.put("UCB_DATEADD", Integer.valueOf(status.flags));
            values.put("UCB_CREATOR_ID", DbHelper.stripZeroChars(sender));
            values.put("UCB_DATEMOD", Integer.valueOf(dateMod));
            values.put("UCB_STATUS", Integer.valueOf(storedStatus));
            values.put("UCB_ANSWER", DbHelper.stripZeroChars(answer));
            values.put("UCB_ANSWER_USERID", Integer.valueOf(answerUserId));
            values.put("UCB_CONTENT", DbHelper.stripZeroChars(json));
            values.put("UCB_DATESTART", Integer.valueOf(dateStart));
            values.put("UCB_DATEEND", Integer.valueOf(dateEnd));
            // Zero means nothing to send for this row, since it came from the server.
            values.put("UCB_SEND_STATUS", Integer.valueOf(0));
            values.put("UCB_UID", DbHelper.stripZeroChars(uid));
            values.put("UCB_SID", DbHelper.stripZeroChars(sid));
            values.put("UCB_PRIORITY", Integer.valueOf(priority));
            values.put("UCB_OPERATION_INCREMENT_ID", Integer.valueOf(operationId));
            DbHelper.insertToDb("UCBMSG", null, values);
        } else if (kind == 24) {
            int msgStatus = packet.readInt();
            String answer = packet.readStringOfLength(-1);
            QueryBuilder query = new QueryBuilder("UCBMSG");
            query.conditions.put("UCB_TYPE", type);
            query.conditions.put("UCB_SID", sid);
            query.values.put("UCB_STATUS", msgStatus);
            query.values.put("UCB_DATEMOD", status.flags);
            query.values.put("UCB_ANSWER", answer);
            query.values.put("UCB_ANSWER_USERID", status.id);
            query.values.put("UCB_OPERATION_INCREMENT_ID", operationId);
            DbHelper.execSql(query.buildUpdate());
        } else {
            // Kind 125 counts itself and returns, so it skips the shared increment after the
            // branches.
            if (kind == 125) {
                ++notilfyCount;
                DbHelper.execSql(SqlQueries.UcbMessages.buildUpdateStatus(-1001, status.flags, sid, type, operationId));
            }

            return;
        }

        ++notilfyCount;
    }

    @Override
    protected void dispatch() {
        super.dispatch();
        reloadUcbMessages();
        refreshCounters("UcbSubscr.doNotifyDone");
        notifyElement(null, "UcbSubscr.doNotifyDone");
        if (notilfyCount > 0) {
            EventBus.post(78);
        }

        scheduleSendRetry(2000);
        notilfyCount = 0;
    }

    @Override
    public boolean handleMessage(Message message) {
        // What 15 carries a finished job; only tag 35 jobs with a stamp above 999 are handled
        // here, everything else goes to the superclass.
        if (message.what == 15) {
            Object obj = message.obj;
            NetJob job;
            QueryBuilder query;
            if (obj instanceof NetJob.JobGroup) {
                NetJob.JobGroup group = (NetJob.JobGroup) obj;
                job = group;
                // Only a group without failures clears its rows; one with failures falls through
                // to the superclass handler and its rows keep their stamp.
                if (job.tag == 35 && job.timestamp > 999L && group.getFailedCount() <= 0) {
                    query = new QueryBuilder("UCBMSG");
                    if (group.getFailedCount() > 0) {
                        query.conditions.put("UCB_SEND_STATUS", 1);
                    } else {
                        query.conditions.put("UCB_SEND_STATUS", job.timestamp);
                    }
                    query.values.put("UCB_SEND_STATUS", 0);
                    query.values.put("UCB_OPERATION_INCREMENT_ID", BufferReceiver.sequenceOf(instance));
                    DbHelper.execSql(query.buildUpdate());
                    return true;
                }
            } else if (obj instanceof NotificationSender) {
                job = (NotificationSender) obj;
                if (job.tag == 35 && job.timestamp > 999L) {
                    query = new QueryBuilder("UCBMSG");
                    if (job.getErrorCode() != 0) {
                        query.conditions.put("UCB_SEND_STATUS", job.timestamp);
                    } else {
                        query.conditions.put("UCB_SEND_STATUS", job.timestamp);
                    }
                    // A nonzero error code puts the rows back to pending (1), the same value
                    // setMsgStatus writes; success sets them to 0.
                    query.values.put("UCB_SEND_STATUS", job.getErrorCode() != 0 ? 1 : 0);
                    query.values.put("UCB_OPERATION_INCREMENT_ID", BufferReceiver.sequenceOf(instance));
                    DbHelper.execSql(query.buildUpdate());
                    return true;
                }
            }
        }

        return super.handleMessage(message);
    }

    @Override
    protected void onStatusChanged() {
        super.onStatusChanged();
        // Status 4 makes all catalog elements be handed to the notification manager again.
        if (getStatus() == 4) {
            notifyElement(null, "UcbSubscr.doStatusChanged");
        }

    }

    @Override
    protected int countStored(ProtocolMessage message) {
        return 0;
    }

    @Override
    protected int extraParam(int value) {
        // The argument is ignored; the result is the latest stored UCB_DATEMOD, or with none
        // stored, elapsed seconds minus 31622400.
        int lastDateMod = DbHelper.getOneInt(SqlQueries.UcbMessages.maxDateMod(), 0);
        // without stored messages, start 366 days back
        return lastDateMod <= 0 ? NClient.getElapsedSeconds() - 31622400 : lastDateMod;
    }

    static {
        // The counters start at -1 until refreshCounters runs, and the cache starts empty.
        importantCount = -1;
        unreadCount = -1;
        skinCache = new HashMap<>();
    }
}
