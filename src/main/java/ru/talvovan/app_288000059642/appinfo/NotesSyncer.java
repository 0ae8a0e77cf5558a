/*
 * Keeps the local NOTES table, the notes catalog (-10), the desk catalog (-11) and several
 * ObjectStore entries in step with the server. start() resets the shared static counters,
 * registers the instance and loads all notes and the desk. Incoming packets go through onShortMsg
 * into the database, and dispatch() then reloads only rows newer than maxModified and schedules
 * sendTask. sendTask packs pending rows into RequestJobs under one JobGroup tagged 8. When that
 * group completes without failures, handleMessage updates the sent rows, so the sequence timestamp
 * shared by rows and group ties the two ends together.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.talvovan.app_288000059642.bbcode.TagParser;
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
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

/**
 * NotesSyncer — notes and desk synchronization with the server.
 */
public class NotesSyncer extends BufferReceiver {
    /**
     * Set only in start(); sendTask returns early while it is null, and it is the callback for
     * every send job and group.
     */
    private static NotesSyncer instance = null;
    /**
     * Reset to 0 in start(); the locals named state in loadNotes and onShortMsg are separate
     * variables.
     */
    private static int state = 0;
    public static String TAG = "NOTES";

    // Catalog lists
    public static ElementRegistry notesList;  // catalog -10
    public static ElementRegistry deskList;   // catalog -11

    // Pending operations
    public static HashSet<Integer> deletedIds;
    /**
     * Built lazily by scheduleSendNotes and then reused, so repeated scheduling queues the same
     * Runnable each time.
     */
    public static Runnable sendTask = null;

    // Tracking
    public static int maxModified = 0;
    /**
     * Receive date of the last desk object applied by refreshTask; with maxModified, both are
     * zeroed in start() so the first load takes everything.
     */
    public static int lastCount = 0;

    static {
        // Runs once at class load; the helpers below read objects of base type 3 with sub types
        // 65, 66, 67 and 69, and refreshTask reads 68.
        ObjectStore.queueType(65);
        ObjectStore.queueType(66);
        ObjectStore.queueType(67);
        ObjectStore.queueType(68);
        ObjectStore.queueType(69);
        ObjectStore.queueType(71);
    }

    public NotesSyncer() {
        super();
        baseType = 4;
        // Same code that sendTask uses for outgoing note jobs.
        msgType = NetworkCodes.codeFor(4, 61);
    }

    // ===== Static helpers =====

    public static void sendNoteState(int noteId, int stateId) {
        // Only states 0 to 4 are stored; any other value is dropped with no error. Sub type 66 is
        // what loadNotes later tags as "color".
        if (stateId < 0 || stateId > 4) return;
        ObjectStore.StoredObject s = ObjectStore.getObject(NetworkCodes.codeFor(3, 66));
        if (s != null) {
            s.beginBatch();
            s.putValue(String.valueOf(noteId), String.valueOf(stateId));
            s.endBatch();
        }
    }

    public static void setNoteText(int noteId, String text) {
        // Sub type 69 is what loadNotes tags as "pos".
        ObjectStore.StoredObject s = ObjectStore.getObject(NetworkCodes.codeFor(3, 69));
        if (s != null) {
            s.beginBatch();
            s.putValue(String.valueOf(noteId), text);
            s.endBatch();
        }
    }

    public static int createNote(int color, int x, int y, int w, int h) {
        ElementRegistry list = Catalog.getCatalog(-10);

        // Stays -1 when catalog -10 is missing, and in that case no database row is inserted.
        int id = -1;
        if (list != null) {
            // Find first timestamp-based id unused in the notes list
            id = nextFreeId();

            // Insert into DB
            String sql = SqlQueries.Notes.buildInsertDefault(id);
            DbHelper.execSql(sql);

            // Register in UI
            Element.ColorElement elm = (Element.ColorElement) list.createElement(id, false);
            // Example: color 3, x 10, y 20, w 100, h 50 gives
            // "<color>3</color><pos>10:-1:-1:-1:-1:20:100:50</pos>", with four -1 values between x
            // and y.
            String extra = String.format("%s%s",
                String.format("<color>%d</color>", color),
                String.format("<pos>%d:%d:%d:%d:%d:%d:%d:%d</pos>", x, -1, -1, -1, -1, y, w, h));
            elm.setContent("", extra, 13);
            elm.colorIndex = 1;
            elm.text = "Новая заметка";
        }
        return id;
    }

    public static void deleteNote(int id) {
        String key = String.valueOf(id);
        ObjectStore.StoredObject s;

        // Clears the id from sub types 66, 65 and 67 (the last one also under "xmsg"+id) and
        // writes null for it in 69; nothing here touches the NOTES table or the server.
        s = ObjectStore.getObject(NetworkCodes.codeFor(3, 66));
        if (s != null) { s.beginBatch(); s.clearKey(key, null); s.endBatch(); }

        s = ObjectStore.getObject(NetworkCodes.codeFor(3, 69));
        if (s != null) { s.beginBatch(); s.putValue(key, null); s.endBatch(); }

        s = ObjectStore.getObject(NetworkCodes.codeFor(3, 65));
        if (s != null) { s.beginBatch(); s.clearKey(key, null); s.endBatch(); }

        s = ObjectStore.getObject(NetworkCodes.codeFor(3, 67));
        if (s != null) { s.beginBatch(); s.clearKey(key, null); s.clearKey("xmsg" + key, null); s.endBatch(); }
    }

    public static void ensureNotesList() {
        notesList = Catalog.getCatalog(-10);
    }

    public static void ensureDeskList() {
        deskList = Catalog.getCatalog(-11);
    }

    /**
     * Parse a packed id/value string and append each value, tagged with prefix, to the note's entry in map.
     */
    public static void appendFields(Map<Integer, String> map, String prefix, String data) {
        TagParser p = new TagParser(data);
        while (p.hasNext()) {
            String key = p.nextKey();
            String value = p.nextValue();
            // Keys starting with 'x' and keys that do not parse to a non-negative id are skipped.
            if (StringUtils.firstChar(key) == 'x') continue;
            int id = StringUtils.parseIntOr(key, -1);
            if (id < 0) continue;

            // Appends to what is already stored for the id, so calling with "color" and then "pos"
            // leaves both tagged entries in one string.
            StringBuilder sb = new StringBuilder();
            String prev = map.get(id);
            if (prev != null) sb.append(prev);
            TagParser.appendEntry(sb, prefix, value);
            map.put(id, sb.toString());
        }
    }

    /**
     * Like appendFields, but keys look like "id_suffix"; a non-empty suffix replaces the prefix as tag.
     */
    public static void appendFieldsByKey(Map<Integer, String> map, String prefix, String data) {
        TagParser p = new TagParser(data);
        while (p.hasNext()) {
            String keyRaw = p.nextKey();
            String value = p.nextValue();
            // As in appendFields, 'x' keys and negative or unparsable ids are ignored.
            if (StringUtils.firstChar(keyRaw) == 'x') continue;

            // Split key into id and suffix
            StringUtils.Tokenizer t = new StringUtils.Tokenizer(keyRaw);
            String idStr = t.readUntil('_');
            String suffix = t.remainder();

            int id = StringUtils.parseIntOr(idStr, -1);
            if (id < 0) continue;

            StringBuilder sb = new StringBuilder();
            String prev = map.get(id);
            if (prev != null) sb.append(prev);
            // An empty suffix falls back to the caller's prefix, so a plain id key behaves exactly
            // as in appendFields.
            if (suffix.isEmpty()) {
                TagParser.appendEntry(sb, prefix, value);
            } else {
                TagParser.appendEntry(sb, suffix, value);
            }
            map.put(id, sb.toString());
        }
    }

    /**
     * Get singleton instance.
     */
    public static NotesSyncer getInstance() { return instance; }

    /**
     * Find first current-timestamp-based id not used in the notes list.
     */
    public static int nextFreeId() {
        // Seconds since the epoch, truncated to int. If 1700000000 is already taken, the loop
        // returns 1700000001, so notes created in the same second get consecutive ids.
        int tsNow = (int)(Calendar.getInstance().getTimeInMillis() / 1000L);
        ElementRegistry list = Catalog.getCatalog(-10);
        if (list != null) {
            int id = tsNow;
            while (list.get(id) != null) id++;
            return id;
        }
        // Without the catalog, no uniqueness check is possible and the raw timestamp is returned.
        return tsNow;
    }

    /**
     * Reload all notes.
     */
    public static void reloadNotes() { loadNotes(0); }

    /**
     * Load/reload notes from DB.
     * Merges stored color/pos entries into notesList elements, refreshes the desk, posts event 95.
     */
    public static void loadNotes(int lastModified) {
        // lastModified 0 loads every row. dispatch passes maxModified so later loads only fetch
        // rows changed since the last one.
        Cursor cursor = null;
        ensureNotesList();

        // Build note info map from stored data
        HashMap<Integer, String> extraMap = new HashMap<Integer, String>();

        // Read sub type 66 entries, tagged "color"
        QueryBuilder qb = new QueryBuilder("SEROBJ");
        qb.conditions.put("SO_BASE_TYPE", 3);
        qb.conditions.put("SO_SUB_TYPE", 66);
        String sql = qb.buildSelect("SO_SERCNT");
        String states = DbHelper.getOneString(sql, "");
        appendFieldsByKey(extraMap, "color", states);

        // Read sub type 69 entries, tagged "pos"
        qb.conditions.put("SO_SUB_TYPE", 69);
        sql = qb.buildSelect("SO_SERCNT");
        states = DbHelper.getOneString(sql, "");
        appendFields(extraMap, "pos", states);

        Element.ColorElement.initIcons();
        // The desk is refreshed before the query, so it updates even when no note rows changed.
        refreshTask.run();

        // Query notes from DB
        try {
            cursor = DbHelper.queryRaw(SqlQueries.Notes.selectModifiedAfter(lastModified));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    int dateModified = cursor.getInt(2);
                    // Raises maxModified to the largest date column seen; it never lowers it.
                    if (maxModified == 0 || maxModified < dateModified)
                        maxModified = dateModified;

                    int state = cursor.getInt(4);
                    String name = cursor.getString(6);

                    // remove rather than get, so each stored entry is consumed once; a row without
                    // stored extras gets an empty string.
                    String info = StringUtils.valueOrDefault(extraMap.remove(id), "");

                    Element.ColorElement elm = (Element.ColorElement) notesList.createElement(id, true);
                    elm.setContent(name, info, 11);
                    elm.text = name;
                    elm.colorIndex = state;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Mark deleted elements
        if (deletedIds != null) {
            // Rows deleted in onShortMsg are already gone from NOTES, so their elements are not
            // recreated above and are only flagged here.
            for (int i : deletedIds) {
                Element.ColorElement elm = (Element.ColorElement) notesList.get(i);
                if (elm != null) elm.setStateOne();
            }
        }

        // Posted after every load, even when the cursor was empty.
        EventBus.post(95);
    }

    // Desk refresh handler
    public static Runnable refreshTask = new Runnable() {
        @Override public void run() {
            ObjectStore.StoredObject s = ObjectStore.getObject(NetworkCodes.codeFor(3, 68));
            // Skips the rebuild unless the stored desk object was received after the last applied
            // one; a missing object also skips it.
            if (s == null || s.getDateRcv() <= lastCount) return;

            HashSet<Element> remaining = new HashSet<Element>();
            ensureDeskList();
            // Snapshot of every desk element; each key found below removes its element, and
            // whatever is left was absent from the stored object.
            deskList.addAllTo(remaining);

            boolean hasAny = false;
            int order = 1;
            for (String key : s.getKeys()) {
                String val = s.getValue(key);
                if (StringUtils.firstChar(key) == 'x') continue;
                int id = StringUtils.parseIntOr(key, -1);
                if (id < 0) continue;

                Element elm = deskList.createElement(id, true);
                elm.setContent("", val, 11);
                elm.priority = order;
                elm.refreshLoaded();
                // Priorities count down from 1 in key iteration order (1, 0, -1, ...), so earlier
                // keys rank higher.
                order--;
                remaining.remove(elm);
                hasAny = true;
            }

            // Remove elements not in response
            if (remaining.size() > 0) {
                for (Element elm : remaining) {
                    // When no usable key was applied, the root element is spared so the desk is
                    // not emptied completely.
                    if (elm != null && (hasAny || !elm.equals(Element.ColorElement.rootElement)))
                        elm.setStateOne();
                }
            }
            // Updated only after a full pass; the early return above leaves it unchanged.
            lastCount = s.getDateRcv();
        }
    };

    /**
     * Schedule sending of pending note changes to the server, 100 ms from now.
     */
    public static void scheduleSendNotes() {
        if (sendTask == null) {
            sendTask = new Runnable() {
                @Override public void run() {
                    // Aborts silently when offline or before start(); this task does not
                    // reschedule itself.
                    if (!NClient.isOnline() || NotesSyncer.getInstance() == null)
                        return;

                    Cursor cursor = null;
                    NetJob.JobGroup group = null;
                    try {
                        cursor = DbHelper.queryRaw(SqlQueries.Notes.selectByState());
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            long ts = 0;
                            do {
                                // One sequence value per run, fetched on the first row and shared
                                // by all rows. Each row is marked with it, and the group carries
                                // it, so handleMessage can match the whole batch.
                                if (ts <= 0) ts = SessionManager.nextSequence();

                                int ncode = NetworkCodes.codeFor(4, 61);
                                RequestJob job = new RequestJob(ncode, NClient.getRvsId());
                                job.description = "sendNote" + cursor.getInt(0);
                                job.setCallback(NotesSyncer.getInstance());

                                String syncField = cursor.getString(8);
                                PacketBuffer buf = job.getReadBuffer();
                                // Type byte, mark, header and body are written first;
                                // rollbackLength and setPosition(0) run afterwards, before the job
                                // is queued.
                                buf.writeType(31);
                                buf.mark();

                                // header: two zeros, client id, ncode, two zeros
                                buf.writeInt(0);
                                buf.writeInt(0);
                                buf.writeInt(NClient.getRvsId());
                                buf.writeInt(ncode);
                                buf.writeInt(0);
                                buf.writeInt(0);

                                // qtType 122 = new note, 123 = changed note
                                int op = cursor.getInt(3);
                                if (op == 1 || op == 3) {
                                    buf.writeBytes4(1, 1, 0, op == 1 ? 122 : 123);
                                    buf.writeInt(cursor.getInt(0));
                                    // Columns 0, 2, 6, 4 and 8 go out as id, date, name, type byte
                                    // and content, the same order onShortMsg reads them back.
                                    buf.writeInt(cursor.getInt(2));
                                    buf.writeLengthPrefixedString(cursor.getString(6));
                                    buf.writeType((byte)cursor.getInt(4));
                                    buf.writeLengthPrefixedString(syncField);
                                }

                                buf.rollbackLength();
                                buf.setPosition(0);

                                // The row is marked before the group is queued or sent.
                                DbHelper.execSql(SqlQueries.Notes.updateState(cursor.getInt(0), ts));

                                if (group == null) {
                                    group = new NetJob.JobGroup();
                                    group.timestamp = ts;
                                    group.tag = 8;
                                    group.setCallback(NotesSyncer.getInstance());
                                }
                                group.addChild(job);
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception ex) {
                        // Jobs built before the failure stay in the group and are still queued
                        // below.
                        AppLogger.logWarningWithThrowable(TAG, "OnlineObjects.userChanged():SELECT:", ex);
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                    // With no selected rows the group stays null and nothing is queued.
                    if (group != null && NClient.getInstance() != null)
                        NClient.getInstance().addJob(group);
                }
            };
        }
        // Every call queues a run 100 ms later, whether or not the task was just built.
        WakeLockJobQueue.addDelayedJob(sendTask, 100);
    }

    // ===== Overrides =====

    @Override
    public boolean start() {
        // If the base start fails, no static state is reset and the instance is not registered.
        if (!super.start()) return false;

        maxModified = 0;
        lastCount = 0;
        state = 0;
        instance = this;

        ensureNotesList();
        ensureDeskList();
        // Element 0 of the desk catalog gets the desk title.
        deskList.load(0).setContent("Рабочий стол", "", 0);

        reloadNotes();

        AppLogger.logVerbose(TAG, "notes count = " + DbHelper.getOneInt("SELECT count(*) FROM NOTES", 0));
        AppLogger.logVerbose(TAG, "deskNotes count = " + deskList.size());

        // Reset stuck notes (state > 999)
        QueryBuilder uq = new QueryBuilder("NOTES");
        // Runs on every start: any row whose NT_STATE is above 999 is set back to 1.
        uq.conditions.put("NT_STATE>", 999);
        uq.values.put("NT_STATE", 1);
        DbHelper.execSql(uq.buildUpdate());

        return true;
    }

    /**
     * Handle a server notes message: 122/123 store a new or changed note, 124 deletes one.
     */
    @Override
    protected void onShortMsg(SessionManager.StatusInfo status, PacketBuffer buf) throws IOException {
        super.onShortMsg(status, buf);
        // First byte is a version and the next two are skipped; versions above 1 are ignored after
        // the base handler has run.
        byte ver = buf.readByte();
        buf.readByte();
        buf.readByte();
        if (ver > 1) return;
        byte qt = buf.readByte();

        switch (qt) {
            case 122: // add
            case 123: { // change
                int id = buf.readInt();
                // The server sends a relative date; the constant is added before storing, so a raw
                // 100 is stored as 1262304100.
                int date = buf.readInt() + 1262304000;
                String name = buf.readStringOfLength(-1);
                byte state = buf.readByte();
                String contSync = buf.readStringOfLength(-1);

                ContentValues cv = new ContentValues();
                cv.put("NT_NAME", DbHelper.stripZeroChars(name));
                cv.put("NT_CONTENT", DbHelper.stripZeroChars(contSync));
                // Rows written from server packets always get state 2.
                cv.put("NT_STATE", 2);
                cv.put("NT_CNTTYPE", (int) state);
                cv.put("NT_DATEMOD", date);
                cv.put("NT_ID", id);

                // Only add messages set NT_DATEADD.
                if (qt == 122) cv.put("NT_DATEADD", date);
                else cv.put("NT_DATEMOD", date);

                DbHelper.insertReplaceToDb("NOTES", null, cv);
                break;
            }
            case 124: { // delete
                int id = buf.readInt();
                // Created lazily, read by the next loadNotes and cleared by dispatch; each note is
                // archived before its row is deleted.
                if (deletedIds == null) deletedIds = new HashSet<Integer>();
                deletedIds.add(id);
                SqlQueries.NoteArchive.archiveNote(id, status.flags);
                DbHelper.execSql(SqlQueries.Notes.deleteById(id));
                break;
            }
            default:
                AppLogger.logWarning(TAG, "unknown qtType=" + qt);
                break;
        }
    }

    /**
     * Reload changed notes and schedule sending of pending ones.
     */
    @Override
    protected void dispatch() {
        super.dispatch();
        // Reload first, while deletedIds still holds this batch's deletions, then clear them, then
        // queue the outgoing send.
        loadNotes(maxModified);
        deletedIds = null;
        scheduleSendNotes();
    }

    /**
     * When a notes job group (tag 8) finishes without failures, update the state of its sent notes.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 15 && (msg.obj instanceof NetJob.JobGroup)) {
            NetJob.JobGroup group = (NetJob.JobGroup) msg.obj;
            // what 15 with tag 8 matches groups built by sendTask; timestamps of 999 or less and
            // groups with any failed job fall through to the base handler.
            if (group.tag == 8 && group.timestamp > 999L && group.getFailedCount() <= 0) {
                DbHelper.execSql(SqlQueries.Notes.updateStateWhere(group.timestamp));
                return true;
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    protected int extraParam(int index) {
        // The index is ignored; the result is the newest modified date in NOTES, or 0 when none is
        // found.
        return DbHelper.getOneInt(SqlQueries.Notes.selectMaxModified(), 0);
    }
}
