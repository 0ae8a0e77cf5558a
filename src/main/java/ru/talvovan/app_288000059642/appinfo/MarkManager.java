/*
 * Keeps marks (rows of the MARKS table), their folders (elements of catalog 13), favourites and
 * mark reminders in step between the local database, three ObjectStore objects and the server, as
 * a BufferReceiver subclass whose instance is set by the constructor. Local edits write a
 * MRK_SEND_STATUS value and queue sendMarksTask; sendAllMarks turns each pending row into a
 * RequestJob packet, and onSendJobSent clears the status and moves a new mark onto the ids the
 * server returned. Packets from the server arrive in onShortMsg, which inserts, updates or retires
 * rows using the field layout sendAllMarks writes. The static Runnables and refreshAlarms rebuild
 * the shared static maps and sets on Element from the database and the stores, compare them with
 * the previous contents and post an EventBus event when they find a change. refreshAlarms also
 * arms the next alarm, and syncMarkReminders copies the 'mark=ser:num' rules of the marks store
 * into the periodic reminders table.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.Html;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.catalog.IconLoader;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.AttachmentSender;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.JobSender;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.PacketInputStream;
import ru.talvovan.app_288000059642.network.ProtocolMessage;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.ActionUtils;
import ru.talvovan.app_288000059642.utils.Alarmer;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.DateUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

// класс отвечает за работу с метками и с ToDo-списками

public class MarkManager extends BufferReceiver {
    /**
     * Log tag for this class's warnings and errors; several calls pass the literal "MARKS"
     * instead, which is the same text.
     */
    public static String TAG = "MARKS";

    /**
     * Fetched lazily by getSettingsStore (ObjectStore type combined from 3 and 335); it holds the
     * saved folder order, keyed by the parent element's position string.
     */
    private static ObjectStore.StoredObject settingsStore;
    /**
     * Legacy favourites text, fetched lazily by getFavoritesStore: keyed by element 'cat:id', each
     * value a run of ';ser:num=...;' entries, one per mark. syncFavoritesTask still reads it next
     * to the MARKS_FAVORITES table.
     */
    private static ObjectStore.StoredObject favoritesStore;
    /**
     * Reminder rules per mark, fetched lazily by getMarksStore: key 'mark=ser:num', value
     * 'minitel=...;period=...'. The static block hooks syncRemindersTask to updates of this
     * object.
     */
    private static ObjectStore.StoredObject marksStore;

    /**
     * Last local MRK_INCREMENT_ID handed out; -1 means not loaded yet, so nextMarkId reads the
     * table maximum on first use.
     */
    private static int lastMarkId = -1;

    // для миграции данных по избранному из ObjectStore в БД
    private static String favoritesMigratedKey = "FAVORITES_MIGRATED_TO_DB";
    /**
     * Params keys recording that the favourites migration ran and with which version.
     */
    private static String favoritesMigratedVersionKey = "FAVORITES_MIGRATED_TO_DB_VER";
    /**
     * Raising this number makes the pending task clear MARKS_FAVORITES and migrate again on next
     * start.
     */
    private static int favoritesMigratedVersion = 1;

    /**
     * Set by the constructor; static helpers that build packets read baseType and msgType through
     * it and either return early or fail when it is null.
     */
    private static MarkManager instance;

    /**
     * Elements created or retired by incoming packets (statuses 28 and 29 in onShortMsg); dispatch
     * hands them to Catalog.sendElementsUpdate. Created on first use.
     */
    private static HashSet<Element> pendingElements = null;

    /**
     * Written by getRootCategory, which refreshes it on every call.
     */
    private static ElementRegistry rootCategory = null;

    /**
     * Set once flushPending has run the first refreshAlarms while online; isStarted reads it from
     * the current instance.
     */
    private boolean alreadyStarted = false;

    // Declared before the static block below, which registers it.
    public static Runnable syncRemindersTask = new Runnable() {
        @Override
        public void run() {
            MarkManager.syncMarkReminders();
        }
    };

    static {
        // Java runs static field initializers and static blocks in text order, so
        // syncRemindersTask must stay above this block; declared below it, the update callback
        // registered here would be null.
        ObjectStore.queueType(335);
        ObjectStore.queueType(400);
        ObjectStore.queueType(401);
        // reminders of marks changed on the server go to the reminders table as well
        ObjectStore.addUpdateCallback(NetworkCodes.combine(3, 401), MarkManager.syncRemindersTask);

        // делаем миграцию, если нужно
        EventBus.addPending(93, new Runnable() {
            @Override
            public void run() {
                // The Params default -1 is below version 1, so a fresh install migrates; a stored
                // version lower than favoritesMigratedVersion migrates again, clearing the table
                // first if an earlier run already filled it.
                if (DbHelper.Params.getInt(MarkManager.favoritesMigratedVersionKey, -1) < MarkManager.favoritesMigratedVersion) {
                    // если уже делали, но версия стала старше - нужно очистить таблицу
                    if (DbHelper.Params.getBoolean(MarkManager.favoritesMigratedKey, false))
                        DbHelper.execSql(SqlQueries.MarksFavorites.clearAll());

                    MarkManager.migrateFavoritesToDb();

                    // The flags are written after migrateFavoritesToDb returns; its per-entry
                    // failures are logged and skipped, so a partly read store still counts as
                    // migrated.
                    DbHelper.Params.putBoolean(MarkManager.favoritesMigratedKey, true);
                    DbHelper.Params.putInt(MarkManager.favoritesMigratedVersionKey, MarkManager.favoritesMigratedVersion);
                }

                // Runs on every delivery of pending event 93, migrated or not, to ask the server
                // for sender data of messages whose participants are missing.
                MarkManager.sendReceivedMarks();
            }
        });
    }

    /**
     * Close listener of each job built by sendAllMarks. It reads the finished job from
     * NetJob.currentJob and acts only when that is a RequestJob; sendAllMarks sets rq.tag to the
     * send status (-2, 3 or 4) and rq.serId/rq.numId to the local ids, while rq.header holds the
     * ids the server answered with.
     */
    public static Runnable onSendJobSent = new Runnable() {
        @Override
        public void run() {
            NetJob job = NetJob.currentJob;

            if (!(job instanceof RequestJob))
                return;

            RequestJob rq = (RequestJob) job;

            // A non-zero error code is stored on the row and the receiver's dirty count is raised
            // so a later run through schedule resends it; the row's send status stays as it was.
            if (rq.errorCode != 0) {
                QueryBuilder builder = new QueryBuilder("MARKS");

                builder.values.put("MRK_SEND_ERROR_CODE", rq.errorCode);

                builder.conditions.put("MRK_DATEMOD", rq.header.msgType);
                builder.conditions.put("MRK_SERID", rq.serId);
                builder.conditions.put("MRK_NUMID", rq.numId);

                DbHelper.safeExec(builder.buildUpdate());

                if (MarkManager.instance == null)
                    return;

                // ошибка взаимодействия с сервером - повторим позже
                MarkManager.instance.dirtyCount++;
                MarkManager.instance.schedule(1500);
                return;
            }

            NetJob.MessageHeader header = rq.header;
            MainSubscr.addIgnoredKey(header.serId, header.numId);

            String sql;

            switch (rq.tag) {
                case -2:
                    // Deletion accepted: the row goes through buildUnsentUpdate with the local ids
                    // and the reply's msgType, and the mark's MARKS_FAVORITES entry is removed
                    // through SqlQueries.MarksFavorites.deleteMark.
                    DbHelper.safeExec(SqlQueries.Marks.buildUnsentUpdate(rq.serId, rq.numId, rq.header.msgType));
                    // обновим кэш
                    SqlQueries.MarksFavorites.deleteMark(rq.serId, rq.numId);
                    return;
                case 2:
                case 3: {
                    // пометим как отправленные
                    QueryBuilder builder = new QueryBuilder("MARKS");

                    // Status 0 takes the row out of the pending set; for an AttachmentSender the
                    // body it sent also replaces MRK_TEXT.
                    builder.values.put("MRK_SEND_STATUS", 0);
                    builder.conditions.put("MRK_SERID", rq.serId);
                    builder.conditions.put("MRK_NUMID", rq.numId);

                    // если нужно обновить текстовое описание - добавим также
                    if (rq instanceof AttachmentSender)
                        builder.values.put("MRK_TEXT", ((AttachmentSender) rq).getBody());

                    // fromId is the id pair the row has locally, finalId the pair the server
                    // confirmed; they are equal for an edit and differ for a mark created with
                    // serId 0.
                    SessionManager.IntPair fromId = new SessionManager.IntPair(rq.serId, rq.numId);
                    SessionManager.IntPair finalId = new SessionManager.IntPair(rq.header.serId, rq.header.numId);

                    Cursor cursor = null;
                    try {
                        // Reminders are rekeyed only while the local row still exists;
                        // updateMarkSentReference itself ignores a final pair with a zero or
                        // negative part.
                        cursor = DbHelper.queryRaw(SqlQueries.Marks.selectFieldBySerNum("*", fromId.x, fromId.y));

                        if (cursor != null && cursor.moveToFirst()) {
                            // обновим напоминания, ссылающиеся на метку
                            updateMarkSentReference(finalId.x, finalId.y, fromId);
                        }
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        AppLogger.logError("MARKS", "onJobSent updatePeriodicReminders");
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                    // метка создана на сервере - проставим полученные идентификаторы
                    if (rq.serId == 0 || rq.numId == 0) {
                        builder.values.put("MRK_SERID", rq.header.serId);
                        builder.values.put("MRK_NUMID", rq.header.numId);

                        SessionManager.logEvent("MARKS_CREATE", String.format("update ids %d:%d > %d:%d",
                                Integer.valueOf(rq.serId), Integer.valueOf(rq.numId),
                                Integer.valueOf(rq.header.serId), Integer.valueOf(rq.header.numId)));

                        // обновим кэш
                        moveMarkInCache(new SessionManager.IntPair(rq.serId, rq.numId),
                                new SessionManager.IntPair(rq.header.serId, rq.header.numId), rq.header.msgType);
                    }

                    // processShortMsg has already stored the reply under the new ids: the local row takes its place
                    sql = builder.buildUpdate().replaceFirst("UPDATE", "UPDATE OR REPLACE");
                    break;
                }
                // Status 4 sent only flag and reminder date, so no ids change; only the pending
                // status is cleared.
                case 4: {
                    QueryBuilder builder = new QueryBuilder("MARKS");

                    builder.values.put("MRK_SEND_STATUS", 0);
                    builder.conditions.put("MRK_SERID", rq.serId);
                    builder.conditions.put("MRK_NUMID", rq.numId);

                    sql = builder.buildUpdate();
                    break;
                }
                default:
                    return;
            }

            DbHelper.safeExec(sql);

            // a new mark has taken the server's ids: the open lists read its row again
            if (rq.tag != 4 && (rq.serId == 0 || rq.numId == 0))
                EventBus.post(67, 0, 0, null);
        }
    };

    /**
     * Queued after local edits: it resets the session counters and then builds and sends all
     * pending marks in one job group.
     */
    public static Runnable sendMarksTask = new Runnable() {
        @Override
        public void run() {
            MarkManager.resetCounters();
            MarkManager.sendAllMarks();
        }
    };

    // пересчитывает признаки папок (максимальный флаг и наличие отмеченных элементов)
    public static Runnable syncAlarmsTask = new Runnable() {
        @Override
        public void run() {
            // Walks every live folder (isState1 false) of the root registry: firstHashMap gets the
            // highest flag colour in its subtree from computeMaxRemind, markedFolders the folders
            // holding a cached favourite mark at any depth.
            HashMap<Element, Integer> firstHashMap = new HashMap<>();
            HashSet<Element> modifiedElements = new HashSet<>();
            HashSet<Element> markedFolders = new HashSet<>();

            ElementRegistry catalog = MarkManager.getRootCategory();

            HashSet<Element> tmpSet = new HashSet<>();
            catalog.addAllTo(tmpSet);

            for (Element el : tmpSet) {
                if (!el.isState1() && el instanceof Element.ChildElement) {
                    Element.ChildElement childElement = (Element.ChildElement) el;

                    firstHashMap.put(el, MarkManager.computeMaxRemind(childElement));

                    if (MarkManager.hasMarkedChild(childElement) > 0)
                        markedFolders.add(el);
                }
            }

            // базовая копия для сравнения
            HashMap<Element, Integer> secondHashMap = new HashMap<>();
            // secondHashMap starts as the previous totals; collectChangedElements collects keys
            // whose value differs or that only one map has, so an empty result means the fresh map
            // equals the old one and the copy can be written back as it is.
            secondHashMap.putAll(Element.totalCounts);

            MarkManager.collectChangedElements(firstHashMap, secondHashMap, modifiedElements);

            if (modifiedElements.size() > 0) {
                secondHashMap.clear();
                secondHashMap.putAll(firstHashMap);
            }

            // Shared maps are swapped under their own lock with clear and putAll, so readers that
            // lock the map never see it half filled.
            synchronized (Element.totalCounts) {
                Element.totalCounts.clear();
                Element.totalCounts.putAll(secondHashMap);
            }

            HashSet<Element> testSet2 = new HashSet<>();
            testSet2.addAll(Element.hiddenElements);

            // alarmCount is the size of the symmetric difference between the old hiddenElements
            // and markedFolders: each newly marked folder counts once, and whatever stays in
            // testSet2 was marked before but no longer is. Example: old {A, B}, new {B, C} counts
            // C, then A, giving 2.
            int alarmCount = 0;

            for (Element el : markedFolders) {
                if (el != null && !testSet2.remove(el))
                    alarmCount++;
            }

            alarmCount += testSet2.size();

            synchronized (Element.hiddenElements) {
                Element.hiddenElements.clear();
                Element.hiddenElements.addAll(markedFolders);
            }

            // Event 158 is posted only when the colour totals or the marked set changed.
            if (modifiedElements.size() > 0 || alarmCount > 0)
                EventBus.post(158, 0, 0, null);
        }
    };

    // пересчитывает состояния напоминаний для папок и меток
    public static Runnable syncPeriodicTask = new Runnable() {
        @Override
        public void run() {
            // Same change detection as syncAlarmsTask, applied to computeRemindState per folder (1
            // due, 0 waiting, -1 none) and stored in Element.pendingCounts.
            HashMap<Element, Integer> firstHashMap = new HashMap<>();
            HashSet<Element> modifiedElements = new HashSet<>();

            ElementRegistry catalog = MarkManager.getRootCategory();

            HashSet<Element> tmpSet = new HashSet<>();
            catalog.addAllTo(tmpSet);

            for (Element el : tmpSet) {
                if (!el.isState1() && el instanceof Element.ChildElement)
                    firstHashMap.put(el, MarkManager.computeRemindState((Element.ChildElement) el));
            }

            // базовая копия для сравнения
            HashMap<Element, Integer> secondHashMap = new HashMap<>();
            secondHashMap.putAll(Element.pendingCounts);

            MarkManager.collectChangedElements(firstHashMap, secondHashMap, modifiedElements);

            if (modifiedElements.size() > 0) {
                secondHashMap.clear();
                secondHashMap.putAll(firstHashMap);
            }

            synchronized (Element.pendingCounts) {
                Element.pendingCounts.clear();
                Element.pendingCounts.putAll(secondHashMap);
            }

            HashMap<SessionManager.IntPair, Integer> remindDates = new HashMap<>();

            Cursor cursor = null;
            try {
                // Columns 0 and 1 are the mark's ids and column 12 its reminder date; the result
                // replaces Element.counters keyed by mark id.
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectUnsentWithRemind());

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int serId = cursor.getInt(0);
                        int numId = cursor.getInt(1);
                        int date = cursor.getInt(12);

                        remindDates.put(new SessionManager.IntPair(serId, numId), date);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            HashMap<SessionManager.IntPair, Integer> previousDates = new HashMap<>();
            synchronized (Element.counters) {
                previousDates.putAll(Element.counters);
            }

            // changedCount counts marks whose date is new or different, then adds the entries left
            // in previousDates, which had a date before and have none now.
            int changedCount = 0;

            for (Map.Entry<SessionManager.IntPair, Integer> item : remindDates.entrySet()) {
                if (item == null)
                    continue;

                SessionManager.IntPair key = item.getKey();

                if (key == null)
                    continue;

                if (!item.getValue().equals(previousDates.get(key)))
                    changedCount++;

                previousDates.remove(key);
            }

            changedCount += previousDates.size();

            synchronized (Element.counters) {
                Element.counters.clear();
                Element.counters.putAll(remindDates);
            }

            // Event 159 fires when either a folder state or any mark reminder date changed.
            if (modifiedElements.size() > 0 || changedCount > 0)
                EventBus.post(159, 0, 0, null);
        }
    };

    // актуализирует кэши цветов меток и избранного
    public static Runnable syncFavoritesTask = new Runnable() {
        @Override
        public void run() {
            // Three layers are rebuilt: firstHashMap holds the highest colour per element that has
            // marks (note colours are added further down) and ends in Element.unreadCounts;
            // secondHashMap holds each mark's colour by id and ends in Element.positions;
            // classList and secondClassList rebuild Element.elementCache and Element.favoriteIds
            // from the favourites table and the legacy store.
            HashMap<Element, Integer> firstHashMap = new HashMap<>();
            HashSet<Element> modifiedElements = new HashSet<>();

            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectColorGroups());

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        // Columns 0 and 1 give the element; maxColorForElement is asked once per
                        // element row.
                        Element el = Catalog.getElement(cursor.getInt(0), cursor.getInt(1));

                        firstHashMap.put(el, SqlQueries.Marks.maxColorForElement(el));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // теперь отметки
            HashMap<SessionManager.IntPair, Integer> secondHashMap = new HashMap<>();

            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectUnsentWithColor());

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int serId = cursor.getInt(0);
                        int numId = cursor.getInt(1);
                        // Column 11 is the mark's colour; changes are counted against
                        // Element.positions the same way syncPeriodicTask counts reminder dates.
                        int color = cursor.getInt(11);

                        secondHashMap.put(new SessionManager.IntPair(serId, numId), color);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // базовая копия для сравнения
            HashMap<SessionManager.IntPair, Integer> firstHashMap1 = new HashMap<>();
            synchronized (Element.positions) {
                firstHashMap1.putAll(Element.positions);
            }

            int colorChanges = 0;

            for (Map.Entry<SessionManager.IntPair, Integer> item : secondHashMap.entrySet()) {
                if (item == null)
                    continue;

                SessionManager.IntPair key = item.getKey();

                if (key == null)
                    continue;

                if (!item.getValue().equals(firstHashMap1.get(key)))
                    colorChanges++;

                firstHashMap1.remove(key);
            }

            colorChanges += firstHashMap1.size();

            synchronized (Element.positions) {
                Element.positions.clear();
                Element.positions.putAll(secondHashMap);
            }

            HashMap<SessionManager.IntPair, MarkRecord> previousRecords = new HashMap<>();
            synchronized (Element.elementCache) {
                previousRecords.putAll(Element.elementCache);
            }

            HashSet<SessionManager.IntPair> previousFavorites = new HashSet<>();
            synchronized (Element.favoriteIds) {
                previousFavorites.addAll(Element.favoriteIds);
            }

            HashMap<SessionManager.IntPair, MarkRecord> classList = new HashMap<>();
            HashSet<SessionManager.IntPair> secondClassList = new HashSet<>();
            HashSet<SessionManager.IntPair> markIds = new HashSet<>();

            Cursor markCursor = null;
            try {
                // markIds is the set of marks that still exist; favourites from either source are
                // kept only when their mark is in it.
                markCursor = DbHelper.queryRaw(SqlQueries.Marks.selectSerNum());

                if (markCursor != null && markCursor.getCount() > 0 && markCursor.moveToFirst()) {
                    do {
                        int serId = markCursor.getInt(0);
                        int numId = markCursor.getInt(1);

                        markIds.add(new SessionManager.IntPair(serId, numId));
                    } while (markCursor.moveToNext());
                }
            } catch (Exception e) {
                // ошибки чтения пропускаем
            } finally {
                if (markCursor != null)
                    markCursor.close();
            }

            // данные по избранному из БД
            try {
                markCursor = DbHelper.queryRaw(SqlQueries.MarksFavorites.selectFavorites());

                if (markCursor != null && markCursor.getCount() > 0 && markCursor.moveToFirst()) {
                    do {
                        SessionManager.IntPair markPairId = new SessionManager.IntPair(markCursor.getInt(0), markCursor.getInt(1));

                        // Favourites rows whose mark no longer exists get no cache entry.
                        if (!markIds.contains(markPairId))
                            continue;

                        int objSerId = markCursor.getInt(2);
                        int objNumId = markCursor.getInt(3);
                        int linkSerId = markCursor.getInt(4);
                        int linkNumId = markCursor.getInt(5);

                        String objType = markCursor.getString(8);
                        String objJson = markCursor.getString(9);

                        // The record's cell is the linked object from columns 4 and 5 and its type
                        // column 8; the JSON's optional url becomes text, which
                        // MarkRecord.isActive needs for types other than the two message types.
                        MarkRecord markRec = new MarkRecord(new SessionManager.IntPair(linkSerId, linkNumId), objType);

                        String markUrl = null;
                        try {
                            markUrl = JsonUtils.optString(new JSONObject(objJson), "url", null);
                        } catch (Exception e) {
                            // json без url
                        }

                        markRec.text = markUrl;

                        classList.put(markPairId, markRec);
                        // secondClassList gathers the favourite objects from columns 2 and 3,
                        // which become Element.favoriteIds.
                        secondClassList.add(new SessionManager.IntPair(objSerId, objNumId));
                    } while (markCursor.moveToNext());
                }
            } catch (Exception e) {
                // ошибки чтения пропускаем
            } finally {
                if (markCursor != null)
                    markCursor.close();
            }

            // данные из старого хранилища избранного
            String labelString = getFavoritesStore().getContent().toString();

            // Legacy store text is merged over the table data; for the same mark id, a later put
            // from the store replaces the table's record.
            if (labelString.length() > 0) {
                TagParser parser = new TagParser(String.format(labelString));

                while (parser.hasNext()) {
                    String elKey = parser.nextKey();

                    Element.PositionKey posKey = Element.parseKey(elKey);

                    boolean hasValidKey = posKey != null && posKey.isValid();

                    // проверим, что ключ корректен
                    if (!elKey.equals("0:0") && !hasValidKey)
                        continue;

                    String objPeriod = parser.nextValue();

                    int favCount = 0;

                    if (objPeriod != null && objPeriod.length() > 0) {
                        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(objPeriod);

                        while (!tokenizer.isEnd()) {
                            String markKey = tokenizer.readUntil("=");
                            String markIsFavorite = tokenizer.readUntil("|");
                            String markType = tokenizer.readUntil("|");

                            if (markKey.length() <= 0)
                                continue;

                            // For an entry ';5:12=3:40|type=feed_msgs|;' the three reads give the
                            // mark key, the link and 'type=feed_msgs'; these replace calls strip
                            // the leftover ';', '|' and 'type=' so the parts become 5:12, 3:40 and
                            // feed_msgs.
                            markKey = markKey.replace(";", "");
                            markIsFavorite = markIsFavorite.replace(";", "").replace("|", "");
                            markType = markType.replace("type=", "").replace("|", "");

                            Element.PositionKey markObjPosKey = Element.parseKey(markKey);

                            boolean isFavorite;
                            MarkRecord markRec;

                            // Here any numeric value, 0 included, counts as favourite and leaves
                            // markRec null; a non-numeric value that parses as a key with positive
                            // parts gives a record linked to that object.
                            if (markIsFavorite.length() != 0) {
                                isFavorite = StringUtils.parseIntOrDefault(markIsFavorite, -1) >= 0;

                                Element.PositionKey markFavPosKey;

                                if (!isFavorite
                                        && (markFavPosKey = Element.parseKey(markIsFavorite)) != null
                                        && markFavPosKey.elementType > 0 && markFavPosKey.elementId > 0) {
                                    markRec = new MarkRecord(new SessionManager.IntPair(markFavPosKey.elementType, markFavPosKey.elementId), markType);
                                    isFavorite = true;
                                } else
                                    markRec = null;
                            } else {
                                isFavorite = false;
                                markRec = null;
                            }

                            // A mark still present in markIds is cached even with a null markRec;
                            // containsKey in hasPendingMark counts such an entry too.
                            if (markObjPosKey != null && markObjPosKey.elementType != 0 && markObjPosKey.elementId != 0 && isFavorite) {
                                SessionManager.IntPair markPairId = new SessionManager.IntPair(markObjPosKey.elementType, markObjPosKey.elementId);

                                if (markIds.contains(markPairId)) {
                                    classList.put(markPairId, markRec);
                                    favCount++;
                                }
                            }
                        }
                    }

                    // The element itself joins favoriteIds only when its key parsed as valid;
                    // entries under '0:0' that failed that check still fill elementCache.
                    if (favCount > 0 && hasValidKey)
                        secondClassList.add(new SessionManager.IntPair(posKey.elementType, posKey.elementId));
                }
            }

            HashSet<SessionManager.IntPair> changedRecords = new HashSet<>();

            HashSet<SessionManager.IntPair> previousRecordKeys = new HashSet<>();
            previousRecordKeys.addAll(previousRecords.keySet());

            HashSet<SessionManager.IntPair> currentRecordKeys = new HashSet<>();
            currentRecordKeys.addAll(classList.keySet());

            // Only key sets are compared, so a favourite whose link or type changed under the same
            // mark id is not counted as a record change.
            MarkManager.symmetricDifference(previousRecordKeys, currentRecordKeys, changedRecords);

            HashSet<SessionManager.IntPair> changedFavorites = new HashSet<>();
            MarkManager.symmetricDifference(previousFavorites, secondClassList, changedFavorites);

            synchronized (Element.favoriteIds) {
                Element.favoriteIds.clear();
                Element.favoriteIds.addAll(secondClassList);
            }

            synchronized (Element.elementCache) {
                Element.elementCache.clear();
                Element.elementCache.putAll(classList);
            }

            // цвета заметок
            ElementRegistry catalog = Catalog.getCatalog(-10);

            // Note colours come from the server object of type combined from 3 and 65, a run of
            // '<id>colour<' entries; text after ';' in a colour is dropped and entries starting
            // with 'x' are skipped. Example: '<7>3<' keys note 7 of registry -10 to colour 3; an
            // id or colour that is not positive is ignored.
            labelString = DbHelper.getOneString(SqlQueries.SerObj.buildSelectByType("SO_SERCNT",
                    NetworkCodes.combine(3, 65), NClient.getRvsId()), "");

            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(labelString);

            while (!tokenizer.isEnd()) {
                tokenizer.readUntilChar('<');

                if (tokenizer.peek() == 'x') {
                    tokenizer.readUntilChar('<');
                    continue;
                }

                int noteId = tokenizer.readInt('>', -1);
                String colorString = tokenizer.readUntilChar('<');

                int separator = colorString.indexOf(";");
                if (separator >= 0)
                    colorString = colorString.substring(0, separator);

                int color = StringUtils.parseIntOrDefault(colorString, -1);

                if (noteId > 0 && color > 0)
                    firstHashMap.put(catalog.load(noteId), color);
            }

            HashMap<Element, Integer> fhMap = new HashMap<>();
            fhMap.putAll(Element.unreadCounts);

            MarkManager.collectChangedElements(firstHashMap, fhMap, modifiedElements);

            if (modifiedElements.size() > 0) {
                fhMap.clear();
                fhMap.putAll(firstHashMap);
            }

            synchronized (Element.unreadCounts) {
                Element.unreadCounts.clear();
                Element.unreadCounts.putAll(fhMap);
            }

            // Favourite objects that changed are added to modifiedElements so their avatars and
            // icons reload; pairs with a zero or negative part are skipped.
            if (changedFavorites.size() > 0) {
                for (SessionManager.IntPair item : changedFavorites) {
                    if (item != null && item.x > 0 && item.y > 0)
                        modifiedElements.add(Catalog.getElement(item.y, item.x));
                }
            }

            boolean notified;

            if (modifiedElements.size() > 0) {
                AvatarUtils.refresh(modifiedElements, false);
                IconLoader.reload(modifiedElements, false);

                EventBus.post(67, 0, 0, modifiedElements);
                notified = true;
            } else
                notified = false;

            // Since && binds tighter than ||, the plain event goes out when records changed and no
            // element event was posted, or whenever a mark colour changed, even after the element
            // event.
            if (!notified && changedRecords.size() > 0 || colorChanges > 0)
                EventBus.post(67, 0, 0, null);

            // Run inline and last because hasMarkedChild reads Element.elementCache, which was
            // only just replaced above.
            MarkManager.syncAlarmsTask.run();
        }
    };

    public static Runnable delayedSyncTask = new Runnable() {
        @Override
        public void run() {
            // Full alarm refresh with updateAll set, for callers that queue it as a job.
            MarkManager.refreshAlarms(true);
        }
    };

    /**
     * There is one manager: the constructor replaces the static instance. baseType and msgType
     * combine into the owner id written into every packet.
     */
    public MarkManager() {
        instance = this;
        // baseType 9 and msgType 99 feed NetworkCodes.combine in getOwnerId and in the element
        // packets; clearAllMarks also deletes INFOMSG rows of msgType and of the combined code.
        baseType = 9;
        msgType = 99;
    }

    /**
     * True when the last syncFavoritesTask put this id into Element.elementCache, that is when an
     * existing mark has a favourites entry from the table or the legacy store, even one with a
     * null record.
     */
    public static boolean hasPendingMark(int serId, int numId) {
        return Element.elementCache.containsKey(new SessionManager.IntPair(serId, numId));
    }

    // возвращает признак того, работает ли менеджер
    public static boolean isRunning() {
        BufferReceiver receiver = instance;
        return receiver != null && receiver.isOnline();
    }

    // возвращает признак того, что менеджер уже выполнил первичную синхронизацию
    public static boolean isStarted() {
        MarkManager manager = instance;
        return manager != null && manager.alreadyStarted;
    }

    // проверка что пометка является сообщением
    public static boolean isUserMessageMark(int serId, int numId) {
        // Only an active msgs_with_user record counts; the answer then comes from
        // OnlineTable.hasUnsentOwn for the linked message.
        MarkRecord mkRec = findFavorite(new SessionManager.IntPair(serId, numId));

        if (mkRec != null && mkRec.isActive() && mkRec.type.equals("msgs_with_user")) {
            SessionManager.IntPair cell = mkRec.cell;
            return OnlineTable.hasUnsentOwn(cell.x, cell.y);
        }

        return false;
    }

    // переносит избранное из служебного хранилища в БД
    private static void migrateFavoritesToDb() {
        // Legacy favourites come from the server object of the same type code as the favourites
        // store. Each element key maps to entries 'mark=value|type=t|'; a number above 0 is a
        // plain favourite read from the MARKS row, a parsable key links a message, and 0 is
        // skipped. Each migrated entry is inserted into MARKS_FAVORITES with the current time in
        // seconds.
        String favorites = DbHelper.getOneString(SqlQueries.SerObj.buildSelectByType("SO_SERCNT",
                NetworkCodes.combine(3, 400), NClient.getRvsId()), "");

        if (favorites.length() <= 0)
            return;

        TagParser parser = new TagParser(String.format(favorites));

        while (parser.hasNext()) {
            String elKey = parser.nextKey();

            Element.PositionKey posKey = Element.parseKey(elKey);

            boolean hasValidKey = posKey != null && posKey.isValid();

            // проверим, что ключ корректен
            if (!elKey.equals("0:0") && !hasValidKey)
                continue;

            String data = parser.nextValue();

            // проверим, что записей для избранного больше нуля
            if (data == null || data.length() <= 0)
                continue;

            StringUtils.Tokenizer dataStream = new StringUtils.Tokenizer(data);

            while (!dataStream.isEnd()) {
                String markKey = dataStream.readUntil("=");
                String markIsFavorite = dataStream.readUntil("|");
                String markType = dataStream.readUntil("|");

                if (markKey.length() <= 0)
                    continue;

                markKey = markKey.replace(";", "");
                markIsFavorite = markIsFavorite.replace(";", "").replace("|", "");
                markType = markType.replace("type=", "").replace("|", "");

                Element.PositionKey markObjPosKey = Element.parseKey(markKey);

                if (!markObjPosKey.isValid() || markIsFavorite.length() == 0)
                    continue;

                int markIsFav = StringUtils.parseIntOrDefault(markIsFavorite, -1);

                Element.PositionKey markFavPosKey;
                boolean isFavorite;

                // parseIntOrDefault gives -1 for text that is not a number, which sends the value
                // to the key branch; a real number decides by being above 0.
                if (markIsFav >= 0) {
                    markFavPosKey = null;
                    isFavorite = markIsFav > 0;
                } else {
                    markFavPosKey = Element.parseKey(markIsFavorite);

                    if (!markFavPosKey.isValid()) {
                        markFavPosKey = null;
                        isFavorite = false;
                    } else
                        isFavorite = true;
                }

                if (!isFavorite)
                    continue;

                Cursor objCursor = null;

                // A plain favourite has no message: its link comes from columns 4 and 5 of the
                // mark's own row, and the JSON uses the default_mark type.
                if (markFavPosKey == null) {
                    // простая отметка без привязки к сообщению
                    try {
                        objCursor = DbHelper.queryRaw(SqlQueries.Marks.selectByIdPair(markObjPosKey.elementType, markObjPosKey.elementId));

                        if (objCursor != null && objCursor.getCount() > 0 && objCursor.moveToFirst()) {
                            int objLinkSerId = objCursor.getInt(4);
                            int objLinkNumId = objCursor.getInt(5);
                            int objSendStatus = objCursor.getInt(7);
                            int objDateMod = objCursor.getInt(8);

                            String obJson = ActionUtils.buildParams("Пометка", "", "default_mark", "", false,
                                    new SessionManager.IntPair(objLinkSerId, objLinkNumId), null, null,
                                    objSendStatus, objDateMod);

                            SqlQueries.MarksFavorites.insert(markObjPosKey.elementType, markObjPosKey.elementId, objLinkSerId,
                                    objLinkNumId, 0, 0, -1, -1, "default_mark", obJson,
                                    (int) (System.currentTimeMillis() / 1000L), -1, -1);
                        }
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        AppLogger.logError("MARKS", "migrateMarkFavoriteObjectToDB simple_fav_mark for " + markFavPosKey);
                    } finally {
                        if (objCursor != null)
                            objCursor.close();
                    }
                } else if (markType.equals("feed_msgs")) {
                    try {
                        objCursor = DbHelper.queryRaw(SqlQueries.ForumMessages.selectByMessage(markFavPosKey.elementType, markFavPosKey.elementId));

                        if (objCursor != null && objCursor.getCount() > 0 && objCursor.moveToFirst()) {
                            int objLinkSerId = objCursor.getInt(0);
                            int objLinkNumId = objCursor.getInt(1);
                            int objCellNumId = objCursor.getInt(3);
                            int objCellSerId = objCursor.getInt(16);
                            int objSendStatus = objCursor.getInt(9);
                            int objDateMod = objCursor.getInt(10);
                            int topicNumId = objCursor.getInt(8);

                            String obJson = ActionUtils.buildParams("Пометка", "", markType, "", false,
                                    new SessionManager.IntPair(objCellSerId, objCellNumId),
                                    new SessionManager.IntPair(objLinkSerId, objLinkNumId),
                                    new SessionManager.IntPair(2, topicNumId), objSendStatus, objDateMod);

                            SqlQueries.MarksFavorites.insert(markObjPosKey.elementType, markObjPosKey.elementId, objCellSerId,
                                    objCellNumId, objLinkSerId, objLinkNumId, 2, topicNumId, markType, obJson,
                                    (int) (System.currentTimeMillis() / 1000L), -1, -1);
                        }
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        AppLogger.logError("MARKS", "migrateMarkFavoriteObjectToDB FEED_MESSAGES_TYPE for "
                                + markFavPosKey.toString());
                    } finally {
                        if (objCursor != null)
                            objCursor.close();
                    }
                } else if (markType.equals("msgs_with_user")) {
                    try {
                        objCursor = DbHelper.queryRaw(SqlQueries.Msgs.selectBySerNum(markFavPosKey.elementType, markFavPosKey.elementId));

                        if (objCursor != null && objCursor.getCount() > 0 && objCursor.moveToFirst()) {
                            int objLinkSerId = objCursor.getInt(0);
                            int objLinkNumId = objCursor.getInt(1);
                            int userId = objCursor.getInt(3);
                            int msgKind = objCursor.getInt(4);
                            int objSendStatus = objCursor.getInt(5);

                            boolean isUserMsg = msgKind == 2;

                            String obJson = ActionUtils.buildParams("Пометка", "", markType, "", isUserMsg,
                                    new SessionManager.IntPair(2, userId),
                                    new SessionManager.IntPair(objLinkSerId, objLinkNumId), null, objSendStatus, 0);

                            SqlQueries.MarksFavorites.insert(markObjPosKey.elementType, markObjPosKey.elementId, 2, userId,
                                    objLinkSerId, objLinkNumId, -1, -1, markType, obJson,
                                    (int) (System.currentTimeMillis() / 1000L), -1, -1);
                        } else {
                            // The empty cursor is closed before the variable is reused, because
                            // the finally block closes only the last one assigned.
                            if (objCursor != null)
                                objCursor.close();

                            // сообщения нет среди загруженных - поищем в онлайн-таблице
                            objCursor = DbHelper.queryRaw(OnlineTable.MsgQueries.buildSelectByIds(markFavPosKey.elementType, markFavPosKey.elementId));

                            if (objCursor != null && objCursor.getCount() > 0 && objCursor.moveToFirst()) {
                                int objLinkSerId = objCursor.getInt(1);
                                int objLinkNumId = objCursor.getInt(2);

                                SessionManager.IntPair imIds = Element.parseTalvovanId(objCursor.getString(5));

                                int msgKind = objCursor.getInt(7);
                                int objSendStatus = objCursor.getInt(6);
                                int objDateMod = objCursor.getInt(9);

                                boolean isUserMsg = msgKind == 2;

                                String obJson = ActionUtils.buildParams("Пометка", "", markType, "", isUserMsg,
                                        new SessionManager.IntPair(imIds.x, imIds.y),
                                        new SessionManager.IntPair(objLinkSerId, objLinkNumId), null,
                                        objSendStatus, objDateMod);

                                SqlQueries.MarksFavorites.insert(markObjPosKey.elementType, markObjPosKey.elementId, imIds.x, imIds.y,
                                        objLinkSerId, objLinkNumId, -1, -1, markType, obJson,
                                        (int) (System.currentTimeMillis() / 1000L), -1, -1);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        AppLogger.logError("MARKS", "migrateMarkFavoriteObjectToDB MESSAGES_WITH_USER_TYPE for "
                                + markFavPosKey.toString());
                    } finally {
                        if (objCursor != null)
                            objCursor.close();
                    }
                }
            }
        }
    }

    public static void resetCounters() {
        // Both delays are 0; sendMarksTask and dispatch call this first.
        SessionManager.scheduleRefresh(0);
        SessionManager.scheduleDelayedSync(0);
    }

    public static void refreshAlarms(boolean updateAll) {
        refreshAlarms(updateAll, null);
    }

    public static void refreshAlarms(boolean updateAll, Context context) {
        // All reminder times here are Unix seconds; nowNumber splits marks into due (date not
        // after now) and waiting (date after now).
        int nowNumber = (int) (System.currentTimeMillis() / 1000L);

        HashSet<Element> elementsFullCount = new HashSet<>();
        HashSet<Element> elementsSecondEvent = new HashSet<>();
        HashSet<Element> diffSet1 = new HashSet<>();
        HashSet<Element> diffSet2 = new HashSet<>();

        // Four counters are recomputed from scratch: activeCount counts reminder rows,
        // archivedTotal those of the user's own element, hiddenCount and archivedCount sum the
        // weights of the grouped count query.
        Element.activeCount = 0;
        Element.hiddenCount = 0;
        Element.archivedCount = 0;
        Element.archivedTotal = 0;

        // соберем элементы, по которым есть хоть одна отметка
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(SqlQueries.Marks.selectRemindersGrouped());

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int remindDate = cursor.getInt(2);

                    Element element = Catalog.getElement(cursor.getInt(0), cursor.getInt(1));

                    // Per grouped row, a date after now puts the element in elementsSecondEvent
                    // (waiting), otherwise in elementsFullCount (due).
                    if (remindDate > nowNumber)
                        elementsSecondEvent.add(element);
                    else
                        elementsFullCount.add(element);

                    if (isOwnFavorite(element))
                        Element.archivedTotal++;

                    Element.activeCount++;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        HashMap<Element, Integer> currentMarksMap = new HashMap<>();
        long nowLong = nowNumber;

        try {
            cursor = DbHelper.queryRaw(SqlQueries.Marks.selectRemindGroups(nowLong));

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int remindDate = cursor.getInt(2);

                    Element element = Catalog.getElement(cursor.getInt(0), cursor.getInt(1));

                    if (element != null && remindDate > 0)
                        currentMarksMap.put(element, remindDate);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        synchronized (Element.indices) {
            Element.indices.clear();
            Element.indices.putAll(currentMarksMap);
        }

        // получим счетчики
        HashMap<Element.PositionKey, Integer> wMap = new HashMap<>();

        Cursor cursorTmp = DbHelper.queryRaw(SqlQueries.Marks.selectRemindGroupCount(nowLong));

        if (cursorTmp != null) {
            try {
                if (cursorTmp.getCount() > 0 && cursorTmp.moveToFirst()) {
                    do {
                        int weight = cursorTmp.getInt(2);

                        Element element = Catalog.getElement(cursorTmp.getInt(0), cursorTmp.getInt(1));

                        if (element != null && weight > 0) {
                            // Weights are keyed by a PositionKey built from id and type, not by
                            // the Element object.
                            wMap.put(new Element.PositionKey(element.getId(), element.getType()), weight);

                            Element.hiddenCount += weight;

                            if (isOwnFavorite(element))
                                Element.archivedCount += weight;
                        }
                    } while (cursorTmp.moveToNext());
                }
            } finally {
                cursorTmp.close();
            }
        }

        synchronized (Element.positionIndex) {
            Element.positionIndex.clear();
            Element.positionIndex.putAll(wMap);
        }

        // remindTime starts as the earliest mark reminder after now (0 when none) and is then
        // lowered by the periodic reminders' next launch and by waiting notes. Example: mark at
        // 4000 and next launch 3500 give 3500; mark 0 and launch 3500 give 3500; launch 0 keeps
        // the mark's time.
        int remindTime = SqlQueries.Marks.minRemindAfter(nowNumber);
        // processDueReminders takes milliseconds, and its result is turned back into seconds.
        long nextLaunchDate = DateUtils.processDueReminders(nowLong * 1000L) / 1000L;

        // будильник должен сработать не позже следующего периодического запуска
        remindTime = nextLaunchDate > 0L && (remindTime == 0 || remindTime > nextLaunchDate) ? (int) nextLaunchDate : remindTime;

        HashSet<Element> fObjMarKeys = new HashSet<>();
        HashSet<Element> sObjMarKeys = new HashSet<>();
        HashSet<Element> otDiffSet = new HashSet<>();
        HashSet<Element> otDiffSet2 = new HashSet<>();
        HashSet<Element> alarmMaps2 = new HashSet<>();

        ElementRegistry all = Catalog.getCatalog(-10);

        String todoStr = DbHelper.getOneString(SqlQueries.SerObj.buildSelectByType("SO_SERCNT",
                NetworkCodes.combine(3, 67), NClient.getRvsId()), "");
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(todoStr);

        HashMap<Element, Integer> todoMap = new HashMap<>();

        // разбор времен напоминаний заметок
        while (!tokenizer.isEnd()) {
            tokenizer.readUntilChar('<');

            if (tokenizer.peek() == 'x') {
                tokenizer.readUntilChar('<');
                continue;
            }

            // Note entries are "<id>time<". The time is stored as SessionManager.toLocalTime gives
            // it (as NoteEditor and ReminderEditor write it), so it is converted back with
            // toServerTime before it is compared with the clock.
            int todoIndex = tokenizer.readInt('>', -1);
            int todoTime = tokenizer.readInt('<', -1);

            if (todoIndex > 0 && todoTime > 0) {
                Element tdElement = all.load(todoIndex);
                long rmTime = SessionManager.toServerTime(todoTime);

                SessionManager.logEvent("RMTime", String.format("note=%d at %d", Integer.valueOf(todoIndex), Integer.valueOf(todoTime)));

                int currRt = (int) rmTime;

                todoMap.put(tdElement, currRt);

                if (rmTime > nowLong) {
                    SessionManager.logEvent("RMTime", String.format("note=%d wait", Integer.valueOf(todoIndex)));
                    sObjMarKeys.add(tdElement);

                    if (remindTime == 0 || remindTime > rmTime)
                        remindTime = currRt;
                } else {
                    SessionManager.logEvent("RMTime", String.format("note=%d rang", Integer.valueOf(todoIndex)));
                    fObjMarKeys.add(tdElement);
                }
            }
        }

        synchronized (Element.ColorElement.expiries) {
            Element.ColorElement.expiries.clear();
            Element.ColorElement.expiries.putAll(todoMap);
        }

        HashSet<Element> markAlarmList = new HashSet<>();
        HashSet<Element> todoAlarmList1 = new HashSet<>();

        HashSet<Element> firstLocalList = new HashSet<>();
        firstLocalList.addAll(Element.selectedElements);

        HashSet<Element> secondLocalList = new HashSet<>();
        secondLocalList.addAll(Element.cachedElements);

        // Element.collectDiff compares each fresh set with the stored one; a non-empty diff
        // replaces the stored set, and for due marks the diff itself is what goes to the
        // notification manager.
        Element.collectDiff(elementsFullCount, firstLocalList, diffSet1);
        Element.collectDiff(elementsSecondEvent, secondLocalList, diffSet2);

        if (diffSet1.size() > 0) {
            firstLocalList.clear();
            firstLocalList.addAll(elementsFullCount);
            markAlarmList.addAll(diffSet1);
        }

        if (diffSet2.size() > 0) {
            secondLocalList.clear();
            secondLocalList.addAll(elementsSecondEvent);
        }

        todoAlarmList1.addAll(diffSet1);
        todoAlarmList1.addAll(diffSet2);

        synchronized (Element.selectedElements) {
            Element.selectedElements.clear();
            Element.selectedElements.addAll(firstLocalList);
        }

        synchronized (Element.cachedElements) {
            Element.cachedElements.clear();
            Element.cachedElements.addAll(secondLocalList);
        }

        // Avatars and icons reload for elements found in either diff.
        AvatarUtils.refresh(todoAlarmList1, false);
        IconLoader.reload(todoAlarmList1, false);

        HashSet<Element> noteAlarmList = new HashSet<>();

        HashSet<Element> alarmList1 = new HashSet<>();
        alarmList1.addAll(Element.ColorElement.pinnedSet);

        HashSet<Element> combList = new HashSet<>();
        combList.addAll(Element.ColorElement.mutedSet);

        Element.collectDiff(fObjMarKeys, alarmList1, otDiffSet);
        Element.collectDiff(sObjMarKeys, combList, otDiffSet2);

        // Notes follow the same pattern, but noteAlarmList receives every due note in fObjMarKeys,
        // not only the diff.
        if (otDiffSet.size() > 0) {
            alarmList1.clear();
            alarmList1.addAll(fObjMarKeys);
            noteAlarmList.addAll(fObjMarKeys);
        }

        if (otDiffSet2.size() > 0) {
            combList.clear();
            combList.addAll(sObjMarKeys);
        }

        alarmMaps2.addAll(otDiffSet);
        alarmMaps2.addAll(otDiffSet2);

        synchronized (Element.ColorElement.pinnedSet) {
            Element.ColorElement.pinnedSet.clear();
            Element.ColorElement.pinnedSet.addAll(alarmList1);
        }

        synchronized (Element.ColorElement.mutedSet) {
            Element.ColorElement.mutedSet.clear();
            Element.ColorElement.mutedSet.addAll(combList);
        }

        SessionManager.logEvent("RMTime", "mark alarm count = " + String.valueOf(markAlarmList.size()));
        // Marks go to the notification manager as type 3 and notes as type 7; updateAll is passed
        // through unchanged.
        AppNotificationManager.getInstance().setElementsForType(3, markAlarmList, updateAll);

        SessionManager.logEvent("RMTime", "notes alarm count = " + String.valueOf(noteAlarmList.size()));
        AppNotificationManager.getInstance().setElementsForType(7, noteAlarmList, updateAll);

        EventBus.post(65, 0, 0, todoAlarmList1);
        EventBus.post(68, 0, 0, alarmMaps2);
        EventBus.clearRunnablesAndPost(70, true);

        // syncPeriodicTask runs inline so folder reminder states match the counts just computed.
        syncPeriodicTask.run();

        // A remindTime of 0 means nothing is waiting, and no alarm is set.
        if (remindTime > 0) {
            SessionManager.logEvent("RMTime", String.format("alarm > %d", Integer.valueOf(remindTime)));
            Alarmer.setAlarmAtTime(remindTime);
        }
    }

    /**
     * Used when a mark stops being a favourite, e.g. after a deletion packet; the record already
     * stored for the mark wins over the message passed in.
     */
    public static void saveFavoriteMark(int elementCatId, int elementId, int markSerId, int markNumId,
                                        int msgSerId, int msgNumId, String msgType) {
        MarkRecord cell = findFavorite(new SessionManager.IntPair(markSerId, markNumId));

        String objType = "default_mark";
        SessionManager.IntPair msgIntPairLink;

        if (cell != null && cell.isActive()) {
            msgIntPairLink = new SessionManager.IntPair(cell.cell.x, cell.cell.y);

            if (cell.type.equals("feed_msgs"))
                objType = "feed_msgs";
            else if (cell.type.equals("msgs_with_user"))
                objType = "msgs_with_user";
        } else if (msgSerId <= 0 && msgNumId <= 0 || msgType == null) {
            // Since && binds before ||, both message ids not positive or a null type give a plain
            // mark without a link.
            objType = "default_mark";
            msgIntPairLink = null;
        } else {
            msgIntPairLink = new SessionManager.IntPair(msgSerId, msgNumId);

            if (msgType.equals("feed_msgs"))
                objType = "feed_msgs";
            else if (msgType.equals("msgs_with_user"))
                objType = "msgs_with_user";
        }

        // needToSync is true only when the marks store has a period for this mark and an active
        // periodic reminder exists; it is read before storeMarkPeriod clears the rule, so the
        // alarms can be rebuilt afterwards.
        boolean needToSync = !StringUtils.isNullOrEmpty(getMarkPeriod(markSerId, markNumId))
                ? SqlQueries.PeriodicReminders.existsActive(String.format("mark=%d:%d", Integer.valueOf(markSerId),
                Integer.valueOf(markNumId)), "mark") : false;

        // With needToUpdate false, storeMarkPeriodFavorite removes the mark's entry from the
        // element's store text and updates an existing MARKS_FAVORITES row with that flag;
        // storeMarkPeriod with null clears the reminder key.
        storeMarkPeriodFavorite(elementCatId, elementId, markSerId, markNumId, false, msgIntPairLink, null, objType, null, null);
        storeMarkPeriod(elementCatId, elementId, markSerId, markNumId, null);

        // Store entries pointing at the linked message are reset to '=0|;' through
        // clearFavoriteMark.
        if (msgIntPairLink != null)
            clearFavoriteMark(msgIntPairLink.x, msgIntPairLink.y, objType);

        // Forum and direct messages are told about the change so their views refresh; a
        // default_mark has no link and skips this.
        if (objType.equals("feed_msgs")) {
            if (msgIntPairLink.isValid())
                ForumModule.notifyForumState(msgIntPairLink.x, msgIntPairLink.y, elementCatId, elementId);
        } else if (objType.equals("msgs_with_user") && msgIntPairLink.isValid()) {
            OnlineTable.saveEmptyMessage(123, msgIntPairLink.x, msgIntPairLink.y);
        }

        if (needToSync)
            refreshAlarms(true);
    }

    public static void updateMarkStatus(Element markKey, int markSerId, int markNumId,
                                                  int msgSerId, int msgNumId, String msgType) {
        // Same decision as saveFavoriteMark but keyed by an Element, which may be null: the
        // favourites key then becomes 0:0 and the forum notification is skipped.
        MarkRecord msgCell = findFavorite(new SessionManager.IntPair(markSerId, markNumId));

        String objType = "default_mark";
        SessionManager.IntPair msgIntPairLink;

        if (msgCell != null && msgCell.isActive()) {
            msgIntPairLink = new SessionManager.IntPair(msgCell.cell.x, msgCell.cell.y);

            if (msgCell.type.equals("feed_msgs"))
                objType = "feed_msgs";
            else if (msgCell.type.equals("msgs_with_user"))
                objType = "msgs_with_user";
        } else if (msgSerId <= 0 && msgNumId <= 0 || msgType == null) {
            objType = "default_mark";
            msgIntPairLink = null;
        } else {
            msgIntPairLink = new SessionManager.IntPair(msgSerId, msgNumId);

            if (msgType.equals("feed_msgs"))
                objType = "feed_msgs";
            else if (msgType.equals("msgs_with_user"))
                objType = "msgs_with_user";
        }

        boolean needToSync = !StringUtils.isNullOrEmpty(getMarkPeriod(markSerId, markNumId))
                ? SqlQueries.PeriodicReminders.existsActive(String.format("mark=%d:%d", Integer.valueOf(markSerId),
                Integer.valueOf(markNumId)), "mark") : false;

        setFavoriteLink(markKey, markSerId, markNumId, false, msgIntPairLink, null, objType, null, null);
        storeMark(markKey, markSerId, markNumId, null);

        if (msgIntPairLink != null)
            clearFavoriteMark(msgIntPairLink.x, msgIntPairLink.y, objType);

        if (objType.equals("feed_msgs")) {
            if (msgIntPairLink != null && msgIntPairLink.isValid() && markKey != null)
                ForumModule.notifyForumState(msgIntPairLink.x, msgIntPairLink.y, markKey.getType(), markKey.getId());
        } else if (objType.equals("msgs_with_user") && msgIntPairLink != null && msgIntPairLink.isValid()) {
            OnlineTable.saveEmptyMessage(123, msgIntPairLink.x, msgIntPairLink.y);
        }

        if (needToSync)
            refreshAlarms(true);
    }

    public static void clearFavoriteMark(int cellSerId, int cellNumId, String markType) {
        // Negative ids or an empty type leave the store untouched.
        if (cellSerId < 0 || cellNumId < 0 || StringUtils.isNullOrEmpty(markType))
            return;

        ObjectStore.StoredObject store = getFavoritesStore();
        store.beginBatch();
        try {
            String labels = store.getContent().toString();

            if (labels.length() == 0)
                return;

            // Every occurrence across all elements is rewritten, e.g. '=3:40|type=feed_msgs|;'
            // becomes '=0|;', leaving the mark key before '=' in place. The early return above
            // still reaches endBatch through finally.
            String comparedString = String.format("=%d:%d|type=%s|;", Integer.valueOf(cellSerId),
                    Integer.valueOf(cellNumId), markType);

            if (labels.contains(comparedString))
                store.setContent(labels.replace(comparedString, "=0|;"), null);
        } finally {
            store.endBatch();
        }
    }

    private static void resetSendStatus() {
        // Statuses above 1000 or below -1000, such as the timestamps sendAllMarks passes to
        // updateSendStatus (negated for deletions), go back to 3 and -2 so the rows are built
        // again. Runs on start and on reset.
        DbHelper.safeExec(String.format("UPDATE MARKS SET MRK_SEND_STATUS=%d WHERE MRK_SEND_STATUS %s",
                Integer.valueOf(3), "> 1000"));
        DbHelper.safeExec(String.format("UPDATE MARKS SET MRK_SEND_STATUS=%d WHERE MRK_SEND_STATUS %s",
                Integer.valueOf(-2), "<-1000"));
    }

    public static void sendAllMarks() {
        // Needs an active session and an instance, because getOwnerId reads the instance's codes.
        if (!NClient.hasActiveSession() || getInstance() == null)
            return;

        Cursor cursor = null;
        NetJob.JobGroup group = null;

        try {
            cursor = DbHelper.queryRaw(SqlQueries.Marks.selectStatusSet());

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                long timestamp = 0L;

                do {
                    // The elapsed-seconds timestamp is read once for the whole batch and also
                    // stamps the group.
                    if (timestamp <= 0L)
                        timestamp = NClient.getElapsedSeconds();

                    int ownerId = getOwnerId();
                    // Column 10 is read as the send tag; 2 is sent the same way as 3.
                    int sendTag = cursor.getInt(10);

                    if (sendTag == 2)
                        sendTag = 3;

                    RequestJob rq;

                    // Text that AttachmentSender.isMarkContent accepts goes through an
                    // AttachmentSender, whose body onSendJobSent later writes back into MRK_TEXT.
                    if (sendTag == 3 && AttachmentSender.isMarkContent(ownerId, cursor.getString(13))) {
                        rq = new AttachmentSender(ownerId, NClient.getRvsId());
                        rq.description = "SEND_MARK_CONTENT_JOB_DESCRIPTION";
                    } else
                        rq = new RequestJob(ownerId, NClient.getRvsId());

                    // поставим в хвост идентификатор метки
                    rq.description = "sendMark" + cursor.getInt(2);
                    rq.wlrEnabled = false;
                    // onSendJobSent runs when the job closes and reads the tag and the ids set on
                    // the next lines.
                    rq.setCloseListener(onSendJobSent);

                    rq.serId = cursor.getInt(0);
                    rq.numId = cursor.getInt(1);
                    rq.tag = sendTag;

                    rq.setFinalized(true);

                    PacketBuffer buf = rq.getReadBuffer();

                    // After the type byte come the mark ids, own id, owner code and two zero ints;
                    // mark() and rollbackLength() bracket header and payload, and setPosition(0)
                    // rewinds the buffer before the job is grouped.
                    buf.writeType(31);
                    buf.mark();

                    buf.writeInt(cursor.getInt(0));
                    buf.writeInt(cursor.getInt(1));
                    buf.writeInt(NClient.getRvsId());
                    buf.writeInt(ownerId);
                    buf.writeInt(0);
                    buf.writeInt(0);

                    if (sendTag == -2) {
                        // удаление метки
                        buf.writeBytes4(1, 1, 33, 24);
                        buf.writeMessage(NClient.getGroup());

                        // The deletion body is the mark ids and column 16; onShortMsg reads
                        // incoming subtype 24 as the two ids.
                        buf.writeInt(cursor.getInt(0));
                        buf.writeInt(cursor.getInt(1));
                        buf.writeLengthPrefixedString(cursor.getString(16));

                        // updateSendStatus gets -timestamp here and +timestamp for edits, the
                        // ranges resetSendStatus recognises.
                        DbHelper.execSql(SqlQueries.Marks.updateSendStatus(cursor.getInt(0), cursor.getInt(1), -timestamp));
                    } else if (sendTag == 3) {
                        // 23 - новая метка, 22 - изменение существующей
                        int subType = cursor.getInt(0) == 0 ? 23 : 22;

                        // Fields follow the order DbRecord.read parses them in: element ids
                        // (columns 4, 5), send type and colour through writeType, reminder date,
                        // text, the mark ids only for subtype 22, folder id and column 16. A mark
                        // with serId 0 goes as subtype 23 without ids.
                        buf.writeBytes4(1, 1, 33, subType);
                        buf.writeMessage(NClient.getGroup());

                        buf.writeInts(cursor.getInt(4), cursor.getInt(5));
                        buf.writeType(cursor.getInt(6));
                        buf.writeType(cursor.getInt(11));
                        buf.writeInt(cursor.getInt(12));
                        buf.writeLengthPrefixedString(cursor.getString(13));

                        if (subType == 22) {
                            buf.writeInt(cursor.getInt(0));
                            buf.writeInt(cursor.getInt(1));
                        }

                        buf.writeInt(cursor.getInt(14));
                        buf.writeLengthPrefixedString(cursor.getString(16));

                        DbHelper.execSql(SqlQueries.Marks.updateSendStatus(cursor.getInt(0), cursor.getInt(1), timestamp));
                    } else if (sendTag == 4) {
                        // Status 4 sends only the ids, colour (column 11) and reminder date
                        // (column 12), the layout case 31 of onShortMsg reads.
                        buf.writeBytes4(1, 1, 33, 31);
                        buf.writeMessage(NClient.getGroup());

                        buf.writeInt(cursor.getInt(0));
                        buf.writeInt(cursor.getInt(1));
                        buf.writeType(cursor.getInt(11));
                        buf.writeInt(cursor.getInt(12));
                    }

                    buf.rollbackLength();
                    buf.setPosition(0);

                    // One group per run, created with the first row; it is queued after the cursor
                    // closes, so jobs built before an exception still go out.
                    if (group == null) {
                        group = new NetJob.JobGroup();
                        group.timestamp = timestamp;
                        group.tag = 33;
                    }

                    group.addChild(rq);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logWarningWithThrowable(TAG, "SendAll():", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (group != null && NClient.getInstance() != null)
            NClient.getInstance().addJob(group);
    }

    /**
     * The element is retired locally first, with state one and EL_STATE 1 plus the new date;
     * subtype 29 then carries id, type and date, the fields onShortMsg reads for 29.
     */
    private void sendDeleteElement(Element el, long newDate) {
        if (el == null)
            return;

        el.setStateOne();

        int date = (int) (newDate <= 0L ? NClient.getElapsedSeconds() : newDate);

        updateElementDate(el, date);

        // getInstance() must be non-null here; both callers reach this method through
        // getInstance().
        int codes = NetworkCodes.combine(getInstance().baseType, getInstance().msgType);

        RequestJob rq = new RequestJob(codes, NClient.getRvsId());
        rq.description = "sendDeleteEl" + el.toPosString();
        rq.wlrEnabled = false;
        rq.setFinalized(true);

        PacketBuffer buf = rq.getReadBuffer();

        buf.writeType(31);
        buf.mark();

        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeInt(NClient.getRvsId());
        buf.writeInt(codes);
        buf.writeInt(0);
        buf.writeInt(0);

        buf.writeBytes4(1, 1, 33, 29);
        buf.writeMessage(NClient.getGroup());
        buf.writeInts(el.getId(), el.getType(), date);

        try {
            JobSender.sendJob(rq);
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logErrorWithThrowable(TAG, "sendDeleteElement(" + el.toPosString(), e);
        }
    }

    /**
     * Subtype 28 carries id, type, date, title and content, the order case 28 of onShortMsg reads;
     * for folders the content is the parent string.
     */
    private void sendElement(Element el, String content, long newDate) {
        if (el == null)
            return;

        long date = newDate <= 0L ? NClient.getElapsedSeconds() : newDate;

        int codes = NetworkCodes.combine(getInstance().baseType, getInstance().msgType);

        RequestJob rq = new RequestJob(codes, NClient.getRvsId());
        rq.description = "sendEl" + el.toPosString();
        rq.wlrEnabled = false;
        rq.setFinalized(true);

        PacketBuffer buf = rq.getReadBuffer();

        buf.writeType(31);
        buf.mark();

        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeInt(NClient.getRvsId());
        buf.writeInt(codes);
        buf.writeInt(0);
        buf.writeInt(0);

        buf.writeBytes4(1, 1, 33, 28);
        buf.writeMessage(NClient.getGroup());
        buf.writeInts(el.getId(), el.getType(), (int) date);

        try {
            // Only the string writes and the send sit inside the try; failures are logged, not
            // rethrown.
            buf.writeLengthPrefixedString(el.getTitle());
            buf.writeLengthPrefixedString(content);

            JobSender.sendJob(rq);
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "sendElement(" + el.toPosString(), e);
        }
    }

    // выставляет порядок сортировки элементов списка по сохраненному порядку
    public static void updateElementOrder(Element aParent, List<SearchItem> aList) {
        // Stored keys are "13:id;" as written by saveElementOrder. A listed folder gets pos -
        // count, which is always negative, and any other visible folder keeps its folder id (a folder
        // row holds it in categoryId). For example,
        // "13:7;13:3;13:9;" gives -3, -2, -1.
        if (aParent == null || aList == null || aList.size() == 0)
            return;

        // The order is read from the settings store under the parent's position string, the same
        // key saveElementOrder writes.
        String initialString = getSettingsStore().getValueOr(aParent.toPosString(), "");

        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(initialString);

        ArrayList<String> links = new ArrayList<>();

        while (!tokenizer.isEnd()) {
            String line = tokenizer.readUntil(";");
            if (line.length() > 0)
                links.add(line);
        }

        for (int i = 0; i < aList.size(); i++) {
            SearchItem item = aList.get(i);
            // Hidden items and items without a category keep their sortOrder.
            if (item != null && item.hasCategory && !item.isHidden) {
                int pos = links.indexOf(String.format("%d:%d", Integer.valueOf(13), Integer.valueOf(item.categoryId)));
                item.sortOrder = pos < 0 ? item.categoryId : pos - links.size();
            }
        }
    }

    // синхронизирует напоминания из хранилища меток с таблицей напоминаний
    public static void syncMarkReminders() {
        long currentTimeMillis = System.currentTimeMillis();

        // The scan fills four maps: knownMap gets every stored key, changedMap keys whose rule
        // text differs, addedMap keys with no reminder row, removedMap keys with an empty stored
        // value; keys that exist only in the table are added to removedMap further down.
        ConcurrentHashMap<String, String> storedMap = getMarksStore().getAll();

        HashSet<String> notificationTags = new HashSet<>();
        HashMap<String, String> removedMap = new HashMap<>();
        HashMap<String, String> changedMap = new HashMap<>();
        HashMap<String, String> addedMap = new HashMap<>();
        HashMap<String, String> knownMap = new HashMap<>();

        for (Map.Entry<String, String> entry : storedMap.entrySet()) {
            if (entry == null)
                continue;

            String key = entry.getKey();
            String value = entry.getValue();

            if (key == null)
                continue;

            knownMap.put(key, value);

            // The type is the text before '=', e.g. 'mark' for 'mark=0:17'; keys giving an empty
            // type are skipped.
            String objType = new StringUtils.Tokenizer(key).readUntil("=");

            if (objType.length() <= 0)
                continue;

            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(SqlQueries.PeriodicReminders.selectByObjectAll(key, objType));

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String minitel = cursor.getString(2);

                    // The stored value is compared with 'minitel=<column 2>;period=<column 6>'
                    // built from the first row; e.g. a row with minitel 13:5 and period P matches
                    // 'minitel=13:5;period=P' and nothing is done.
                    if (!String.format("minitel=%s;period=%s", minitel, cursor.getString(6)).equals(value)) {
                        if (value != null && value.length() != 0) {
                            changedMap.put(key, value);
                        } else {
                            notificationTags.add(DateUtils.buildTag(key, objType, minitel));
                            removedMap.put(key, objType);
                        }
                    }
                } else
                    addedMap.put(key, value);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        // напоминания, которых уже нет в хранилище
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(SqlQueries.PeriodicReminders.selectAll());

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(0);
                    String objType = cursor.getString(1);
                    String minitel = cursor.getString(2);

                    if (!knownMap.containsKey(key)) {
                        notificationTags.add(DateUtils.buildTag(key, objType, minitel));
                        removedMap.put(key, objType);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Notifications of all removed reminders are cancelled at once, before their rows are
        // touched; each tag counts as a change.
        DateUtils.cancelNotifications(notificationTags);

        int changes = notificationTags.size();

        for (Map.Entry<String, String> entry : removedMap.entrySet()) {
            if (entry == null)
                continue;

            String key = entry.getKey();
            String value = entry.getValue();

            if (key != null && value != null) {
                // Each removed key runs the statement built by selectMatching for the key and its
                // type.
                DbHelper.execSql(SqlQueries.PeriodicReminders.selectMatching(key, new StringUtils.Tokenizer(key).readUntil("=")));
                changes++;
            }
        }

        for (Map.Entry<String, String> entry : changedMap.entrySet()) {
            if (entry == null)
                continue;

            String key = entry.getKey();
            String value = entry.getValue();

            if (key != null && value != null) {
                // The next launch is computed from the new rule and the time captured at the
                // start, so every row in one run uses the same now.
                DbHelper.execSql(SqlQueries.PeriodicReminders.buildUpdatePeriodic(key, new StringUtils.Tokenizer(key).readUntil("="),
                        value, DateUtils.computeNextLaunch(value, currentTimeMillis)));
                changes++;
            }
        }

        for (Map.Entry<String, String> entry : addedMap.entrySet()) {
            if (entry == null)
                continue;

            String key = entry.getKey();
            String value = entry.getValue();

            if (key == null || value == null)
                continue;

            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(key);
            String objType = tokenizer.readUntil("=");

            // Only 'mark' keys can be added here, because the title and minitel come from the
            // MARKS row.
            if (!objType.equals("mark"))
                continue;

            SessionManager.IntPair markId = StringUtils.parseIntPair(tokenizer.rest());

            if (markId == null || markId.x < 0 || markId.y < 0)
                continue;

            Cursor markCursor = null;
            try {
                markCursor = DbHelper.queryRaw(SqlQueries.Marks.selectByIdPair(markId.x, markId.y));

                if (markCursor != null && markCursor.getCount() > 0 && markCursor.moveToFirst()) {
                    // minitel is built from the mark's element ids in columns 4 and 5; the title
                    // is the first 30 characters of the text after a leading [attachments] block
                    // is cut, the markup turned plain by toPlainText and HTML entities decoded by
                    // Html.fromHtml.
                    String minitel = Element.formatKey(markCursor.getInt(4), markCursor.getInt(5));
                    String text = markCursor.getString(13);

                    // вложения в начале текста пропускаем
                    if (text.startsWith("[attachments]")) {
                        StringUtils.Tokenizer textTokenizer = new StringUtils.Tokenizer(text);
                        textTokenizer.readUntil("[/attachments]");
                        text = textTokenizer.rest();
                    }

                    String plainText = Html.fromHtml(StringUtils.toPlainText(text)).toString();

                    DbHelper.execSql(SqlQueries.PeriodicReminders.buildInsert(key, objType, minitel,
                            plainText.substring(0, Math.min(30, plainText.length())),
                            DateUtils.computeNextLaunch(value, currentTimeMillis), value));
                    changes++;
                }
            } finally {
                if (markCursor != null)
                    markCursor.close();
            }
        }

        // Any change rebuilds the alarms so the next wake-up covers new or changed rules.
        if (changes > 0)
            refreshAlarms(true);
    }

    // возвращает id созданной метки
    public static int createMark(Element markElement, String markText, Integer markColor, Integer markDateRemind,
                                 Element folder, String markJson, boolean addToFavorites, String favoriteType,
                                 SessionManager.IntPair linkId, SessionManager.IntPair addLinkId) {
        // Only a ChildElement folder sets MRK_FOLDER_ID; anything else files the mark under folder
        // 0.
        boolean isFolder = folder instanceof Element.ChildElement;
        Integer zero = 0;
        int folderId = isFolder ? folder.getId() : 0;

        // The local increment id doubles as numId, with serId 0, until onSendJobSent moves the row
        // to the server's ids.
        int newMarkId = nextMarkId();

        // Null or negative colour and reminder are stored as 0.
        Integer color = markColor != null && markColor.intValue() >= 0 ? markColor : zero;
        Integer dateRemind = markDateRemind != null && markDateRemind.intValue() >= 0 ? markDateRemind : zero;

        QueryBuilder builder = SqlQueries.Marks.newMarkQuery(newMarkId, 0, newMarkId, markElement.getType(),
                markElement.getId(), NClient.getRvsId(), 0, NClient.getElapsedSeconds(), color, dateRemind,
                markText, folderId, markJson);

        builder.values.put("MRK_USER_DATEMOD", NClient.getElapsedSeconds());
        // Status 2 marks a row created here and never sent.
        builder.values.put("MRK_SEND_STATUS", 2);

        SessionManager.logEvent("MARKS_CREATE", String.format("created mark > %d:%d", zero, Integer.valueOf(newMarkId)));

        // Favourites are linked only after the insert succeeded, under the temporary 0:id pair
        // that moveMarkInCache rekeys later. A failed insert returns 0, which nextMarkId never
        // hands out since it returns at least 1.
        if (DbHelper.safeExec(builder.buildInsert())) {
            if (addToFavorites)
                setFavoriteLink(markElement, 0, newMarkId, true, linkId, addLinkId, favoriteType, null, markJson);

            Catalog.sendElement(markElement);
            WakeLockJobQueue.addDelayedJob(sendMarksTask, 200);
            return newMarkId;
        }

        return 0;
    }

    public static Element.ChildElement createElement(String elementName, Element parent) {
        MarkManager manager = getInstance();
        Element.ChildElement newElement = null;

        // Returns null without an instance; the finally block still calls Catalog.sendElement,
        // with null if addElement threw before newElement was set.
        if (manager == null)
            return null;

        try {
            newElement = (Element.ChildElement) getRootCategory().addElement(elementName, "", 13);

            newElement.addParent(parent, true);

            // nextSequence comes from BufferReceiver and is stored as OPERATION_INCREMENT_ID of
            // the ELEMENTS row.
            int operationId = getInstance().nextSequence();

            ContentValues values = new ContentValues();

            values.put("EL_ID", Integer.valueOf(newElement.getId()));
            values.put("EL_CAT_ID", Integer.valueOf(newElement.getType()));
            // stripZeroChars cleans name and parent string before they reach the table.
            values.put("EL_NAME", DbHelper.stripZeroChars(elementName));
            values.put("EL_CONTENT", DbHelper.stripZeroChars(newElement.getParentString()));
            values.put("EL_DATE", Long.valueOf(NClient.getElapsedSeconds()));
            values.put("EL_STATE", Integer.valueOf(0));
            values.put("OPERATION_INCREMENT_ID", Integer.valueOf(operationId));

            DbHelper.replaceRecord("ELEMENTS", null, values);

            getInstance().sendElement(newElement, newElement.getParentString(), -1L);
        } finally {
            Catalog.sendElement(newElement);
        }

        return newElement;
    }

    // удаляет папку вместе с вложенными папками и их метками
    public static void deleteFolder(Element parent, Element folder) {
        if (parent == null || folder == null)
            return;

        ArrayList<Element> storedElements = new ArrayList<>();

        // Folders are collected first while deleteFolderRecursive sets their marks to -2; each
        // collected folder then gets its own deletion packet. changed counts successful mark
        // updates, and only a positive count refreshes the parent and sends the marks.
        int changed = deleteFolderRecursive(parent, folder, storedElements);

        for (int i = 0; i < storedElements.size(); i++) {
            Element el = storedElements.get(i);
            getInstance().sendDeleteElement(el, -1L);
        }

        if (changed > 0) {
            Catalog.sendElement(parent);
            WakeLockJobQueue.addDelayedJob(sendMarksTask, 200);
        }
    }

    public static boolean updateMarkFields(Element element, int msgSerId, int msgNumId,
                                           String text, Integer color, Integer reminder) {
        QueryBuilder builder = new QueryBuilder("MARKS");

        builder.conditions.put("MRK_SERID", msgSerId);
        builder.conditions.put("MRK_NUMID", msgNumId);

        int curr = NClient.getElapsedSeconds();

        // With text the status is always 3 (full edit). Without text, a status of 2 or 3 gives 3
        // and any other gives 4, so a mark already on the server sends only flag and reminder.
        // Example: status 0, only the colour changed, gives 4.
        int stat = 3;
        if (text == null) {
            int currentStatus = DbHelper.getOneInt(builder.buildSelect("MRK_SEND_STATUS"), 3);
            if (currentStatus != 2)
                stat = currentStatus != 3 ? 4 : currentStatus;
        }

        builder.values.put("MRK_DATEMOD", curr);
        builder.values.put("MRK_USER_DATEMOD", curr);
        builder.values.put("MRK_SEND_STATUS", stat);

        if (text != null)
            builder.values.put("MRK_TEXT", text);

        // Negative colour or reminder values are stored as 0; null leaves the column unchanged.
        if (color != null)
            builder.values.put("MRK_FLAG_COLOR", color.intValue() < 0 ? Integer.valueOf(0) : color);

        if (reminder != null)
            builder.values.put("MRK_DATEREMIND", reminder.intValue() < 0 ? Integer.valueOf(0) : reminder);

        if (DbHelper.safeExec(builder.buildUpdate())) {
            Catalog.sendElement(element);
            WakeLockJobQueue.addDelayedJob(MarkManager.sendMarksTask, 200);
            return true;
        }

        return false;
    }

    /**
     * Same status and clamping rules as updateMarkFields, but the row is found by its local
     * MRK_INCREMENT_ID.
     */
    public static boolean updateMark(Element element, int markInstId, String text, Integer color, Integer reminder) {
        QueryBuilder builder = new QueryBuilder("MARKS");

        builder.conditions.put("MRK_INCREMENT_ID", markInstId);

        int curr = NClient.getElapsedSeconds();

        int stat = 3;
        if (text == null) {
            int currentStatus = DbHelper.getOneInt(builder.buildSelect("MRK_SEND_STATUS"), 3);
            if (currentStatus != 2)
                stat = currentStatus != 3 ? 4 : currentStatus;
        }

        builder.values.put("MRK_DATEMOD", curr);
        builder.values.put("MRK_USER_DATEMOD", curr);
        builder.values.put("MRK_SEND_STATUS", stat);

        if (text != null)
            builder.values.put("MRK_TEXT", text);

        if (color != null)
            builder.values.put("MRK_FLAG_COLOR", color.intValue() < 0 ? Integer.valueOf(0) : color);

        if (reminder != null)
            builder.values.put("MRK_DATEREMIND", reminder.intValue() < 0 ? Integer.valueOf(0) : reminder);

        if (DbHelper.safeExec(builder.buildUpdate())) {
            Catalog.sendElement(element);
            WakeLockJobQueue.addDelayedJob(MarkManager.sendMarksTask, 200);
            return true;
        }

        return false;
    }

    // запрашивает данные по сообщениям, отмеченным в избранном, и сохраняет их в БД
    private static void sendReceivedMarks() {
        HashSet<SessionManager.IntPair> msgIds = new HashSet<>();
        Cursor cursor = null;
        NetJob.JobGroup group = null;

        try {
            // Columns 1 and 2 are ids of messages whose participants are missing; duplicates
            // collapse in the set.
            cursor = DbHelper.queryRaw(OnlineTable.MsgQueries.buildMissingParticipants());

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int serId = cursor.getInt(1);
                    int numId = cursor.getInt(2);
                    msgIds.add(new SessionManager.IntPair(serId, numId));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // ошибки чтения пропускаем
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (msgIds.size() == 0)
            return;

        Handler.Callback handler = null;

        for (SessionManager.IntPair item : msgIds) {
            if (item == null)
                continue;

            if (group == null)
                group = new NetJob.JobGroup();

            if (handler == null) {
                // One handler serves every request in the group; it is created with the first
                // item.
                handler = new Handler.Callback() {
                    private void processBatch(int tag, PacketBuffer batch) {
                        SessionManager.StatusInfo info = new SessionManager.StatusInfo();
                        PacketBuffer in = new PacketBuffer();
                        PacketInputStream reader = null;

                        try {
                            reader = new PacketInputStream(batch.toInputStream());

                            while (reader.available() > 0) {
                                reader.readPacket(in);
                                in.setPosition(0);

                                // Each reply packet is read into a StatusInfo: state and count are
                                // the message ids, id the sender, extra the recipient.
                                info.readFrom(in);

                                int msgSerId = info.state;
                                int msgNumId = info.count;
                                int senderId = info.id;

                                int partnerId = NClient.getRvsId();
                                int direction = 1;

                                // собственное сообщение - собеседником будет получатель
                                if (senderId == NClient.getRvsId()) {
                                    direction = 2;
                                    partnerId = info.extra;
                                }

                                OnlineTable.MsgQueries.updateParticipants(msgSerId, msgNumId, senderId, partnerId, direction);
                                // The favourites row of the message is linked to 2:sender for type
                                // msgs_with_user; -1 is passed for the other id pairs.
                                SqlQueries.MarksFavorites.updateObjectLink(-1, -1, 2, senderId, msgSerId, msgNumId, -1, -1,
                                        "msgs_with_user");

                                // in.reset() empties the reused buffer before the next packet is
                                // read into it.
                                in.reset();
                            }
                        } catch (Exception e) {
                            AppLogger.logWarningWithThrowable(MarkManager.TAG, "dbProcessReceived:read:", e);
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (Exception e) {
                                    AppLogger.logWarningWithThrowable(MarkManager.TAG, "dbProcessReceived:reader.close:", e);
                                }
                            }
                        }
                    }

                    @Override
                    public boolean handleMessage(Message msg) {
                        // Only what 16 carrying a ProtocolMessage is handled; its buffer is read
                        // from position 0 and reset afterwards.
                        if (msg.what != 16)
                            return false;

                        Object obj = msg.obj;

                        if (obj != null && obj instanceof ProtocolMessage) {
                            NetJob job = (ProtocolMessage) obj;

                            try {
                                PacketBuffer batch = job.getBuffer();
                                batch.setPosition(0);

                                processBatch(job.tag, batch);

                                batch.reset();
                            } catch (Exception e) {
                                AppLogger.logException(e);
                                AppLogger.logErrorWithThrowable(MarkManager.TAG, "actualizeMessagesFavoriteObjectToDB.RM_NJOB_BUFFER: ", e);
                            }

                            return true;
                        }

                        return false;
                    }
                };
            }

            // Each request is a ProtocolMessage built with (27, 4) whose body is the ints 4, serId
            // and numId; serId and numId are also set on the job.
            NetJob rq = new ProtocolMessage((byte) 27, 4);
            rq.serId = item.x;
            rq.numId = item.y;

            PacketBuffer aBuf0 = rq.getBuffer();

            rq.setCallback(handler);

            aBuf0.writeInts(4, item.x, item.y);

            group.addChild(rq);
        }

        if (group != null)
            NClient.getInstance().addJob(group);
    }

    public static boolean moveFavoriteElement(Element.ChildElement aElement, Element newParent) {
        if (aElement == null || getInstance() == null)
            return false;

        // getLastChild is taken as the current parent; moving to that same parent returns false
        // with nothing written.
        Element parent = aElement.getLastChild();

        boolean hasUpdated;

        if (parent != newParent) {
            aElement.unlinkFrom(parent);
            aElement.addParent(newParent, true);
            hasUpdated = true;
        } else
            hasUpdated = false;

        if (!hasUpdated)
            return false;

        // The new parent string is stored and sent as the content of a subtype 28 packet, the same
        // packet createElement sends.
        int operationCode = getInstance().nextSequence();

        ContentValues valuesGroup = new ContentValues();

        valuesGroup.put("EL_ID", Integer.valueOf(aElement.getId()));
        valuesGroup.put("EL_CAT_ID", Integer.valueOf(aElement.getType()));
        valuesGroup.put("EL_CONTENT", DbHelper.stripZeroChars(aElement.getParentString()));
        valuesGroup.put("EL_DATE", Long.valueOf(NClient.getElapsedSeconds()));
        valuesGroup.put("EL_STATE", Integer.valueOf(0));
        valuesGroup.put("OPERATION_INCREMENT_ID", Integer.valueOf(operationCode));

        DbHelper.replaceRecord("ELEMENTS", null, valuesGroup);

        getInstance().sendElement(aElement, aElement.getParentString(), -1L);

        return true;
    }

    public static void storeMarkPeriodFavorite(int elementCatId, int elementId, int markSerId, int markNumId,
                                               boolean needToUpdate, SessionManager.IntPair markCell,
                                               SessionManager.IntPair todoCell, String markType,
                                               SessionManager.IntPair locatorCell, String markJson) {
        // Absent cells become 0:0 for the table insert.
        int blSer = markCell != null ? markCell.x : 0;
        int blNum = markCell != null ? markCell.y : 0;

        int todoSer = todoCell != null ? todoCell.x : 0;
        int todoNum = todoCell != null ? todoCell.y : 0;

        int locatorSer = locatorCell != null ? locatorCell.x : 0;
        int locatorNum = locatorCell != null ? locatorCell.y : 0;

        // Store text is kept per element 'cat:id'; each mark owns entries ';ser:num=value;' inside
        // it.
        String elementKey = String.format("%d:%d", Integer.valueOf(elementCatId), Integer.valueOf(elementId));

        String labelString = getFavoritesStore().getValueOr(elementKey, "");

        String lastLink;

        // With no stored text and no update there is nothing to remove or add, so the store is not
        // touched.
        if (labelString.length() != 0 || needToUpdate) {
            getFavoritesStore().beginBatch();

            try {
                StringBuilder disMultipleData = new StringBuilder();

                // With a locator, this mark's existing entries are cut from the text while their
                // stored type is kept in lastLink (the last one found wins).
                if (locatorCell != null) {
                    String formatString = String.format("%d:%d", Integer.valueOf(markSerId), Integer.valueOf(markNumId));

                    StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(labelString);

                    lastLink = null;

                    while (!tokens.isEnd()) {
                        disMultipleData.append(tokens.readUntil(String.format(";%s=", formatString)));
                        String link = tokens.readUntil(";");
                        if (link.length() > 0) {
                            StringUtils.Tokenizer labelTokens = new StringUtils.Tokenizer(link);
                            labelTokens.readUntil("|type=");
                            lastLink = labelTokens.readUntil("|");
                        }
                    }
                } else {
                    disMultipleData.append(labelString);
                    lastLink = null;
                }

                String goodLabelString = disMultipleData.toString();

                String formatString = String.format("%d:%d", Integer.valueOf(markSerId), Integer.valueOf(markNumId));

                // убираем прежнюю запись по метке
                StringBuilder cleanData = new StringBuilder();

                // This pass removes every ';ser:num=...;' entry of this mark, so the text holds
                // only other marks' entries before any new one is appended.
                StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(goodLabelString);

                while (!tokens.isEnd()) {
                    cleanData.append(tokens.readUntil(String.format(";%s=", formatString)));
                    tokens.readUntil(";");
                }

                String newLabelString = cleanData.toString();

                // An update appends one fresh entry: '1' without a cell, otherwise the cell text
                // followed by 'type=t|' when a type is known. Without an update lastLink is just
                // markType.
                if (needToUpdate) {
                    if (!StringUtils.isNullOrEmpty(markType))
                        lastLink = markType;

                    newLabelString = String.format("%s%s", newLabelString,
                            String.format(";%s=%s;", formatString,
                                    markCell == null ? "1"
                                            : String.format("%s|%s", markCell.toString(),
                                            StringUtils.isNullOrEmpty(lastLink) ? "" : String.format("type=%s|", lastLink))));
                } else
                    lastLink = markType;

                SessionManager.logEvent("MARKS_CREATE", String.format("added to fav oobject > %s", newLabelString));

                getFavoritesStore().putValue(elementKey, newLabelString);
            } finally {
                getFavoritesStore().endBatch();
            }
        } else
            lastLink = markType;

        // getFavoriteFlag below 0 means there is no MARKS_FAVORITES row: a removal stops here and
        // an add inserts; an existing row only gets its favourite flag and date updated with
        // needToUpdate.
        int index = SqlQueries.MarksFavorites.getFavoriteFlag(markSerId, markNumId);

        if (index < 0 && !needToUpdate) {
            SessionManager.logEvent("MARKS_CREATE", String.format("no need to added to db > %d:%d",
                    Integer.valueOf(markSerId), Integer.valueOf(markNumId)));
            return;
        }

        int cDate = (int) (System.currentTimeMillis() / 1000L);

        String logMessage;

        if (index < 0) {
            SqlQueries.MarksFavorites.insert(markSerId, markNumId, elementCatId, elementId, blSer, blNum, todoSer,
                    todoNum, lastLink, markJson, cDate, locatorSer, locatorNum);

            logMessage = String.format("add favoriteMark > %d:%d", Integer.valueOf(markSerId), Integer.valueOf(markNumId));
        } else {
            SqlQueries.MarksFavorites.updateFavorite(markSerId, markNumId, needToUpdate, cDate);

            logMessage = String.format("change favoriteMark status > %d:%d", Integer.valueOf(markSerId),
                    Integer.valueOf(markNumId));
        }

        SessionManager.logEvent("MARKS_CREATE", logMessage);

        SessionManager.scheduleRefresh(100);
    }

    public static boolean setMarkFolder(Element element, int insId, int newFolderId) {
        QueryBuilder builder = new QueryBuilder("MARKS");

        builder.conditions.put("MRK_INCREMENT_ID", insId);

        int curr = NClient.getElapsedSeconds();

        // Same status rule as an edit without text: 2 or 3 gives 3, anything else 4. Sending is
        // queued at once rather than after a delay.
        int currentStatus = DbHelper.getOneInt(builder.buildSelect("MRK_SEND_STATUS"), 3);
        int stat = currentStatus != 2 ? (currentStatus != 3 ? 4 : currentStatus) : 3;

        builder.values.put("MRK_DATEMOD", curr);
        builder.values.put("MRK_USER_DATEMOD", curr);
        builder.values.put("MRK_SEND_STATUS", stat);
        builder.values.put("MRK_FOLDER_ID", newFolderId);

        if (DbHelper.safeExec(builder.buildUpdate())) {
            Catalog.sendElement(element);
            WakeLockJobQueue.addJob(MarkManager.sendMarksTask);
            return true;
        }

        return false;
    }

    public static void setFavoriteLink(Element element, int markSerId, int markNumId, boolean needToUpdate,
                                               SessionManager.IntPair markCell, SessionManager.IntPair todoCell,
                                               String markType, SessionManager.IntPair locatorCell, String markJson) {
        storeMarkPeriodFavorite(element != null ? element.getType() : 0, element != null ? element.getId() : 0,
                markSerId, markNumId, needToUpdate, markCell, todoCell, markType, locatorCell, markJson);
    }

    public static boolean deleteMarkById(Element element, int markInstId) {
        QueryBuilder builder = new QueryBuilder("MARKS");
        builder.conditions.put("MRK_INCREMENT_ID", markInstId);

        // Ids default to -1 when no row has this increment id; no message link is passed.
        return deleteMark(element, DbHelper.getOneInt(builder.buildSelect("MRK_SERID"), -1),
                DbHelper.getOneInt(builder.buildSelect("MRK_NUMID"), -1), -1, -1, null);
    }

    public static void storeMarkPeriod(int elementCatId, int elementId, int markSerId, int markNumId, String period) {
        ObjectStore.StoredObject store = getMarksStore();
        store.beginBatch();
        try {
            // A null period removes the rule; otherwise the value is 'minitel=<element
            // key>;period=<period>', the text syncMarkReminders compares with the table.
            String markKey = String.format("mark=%d:%d", Integer.valueOf(markSerId), Integer.valueOf(markNumId));

            String markValue;
            if (period == null)
                markValue = null;
            else
                markValue = String.format("minitel=%s;period=%s", Element.formatKey(elementCatId, elementId), period);

            if (StringUtils.isNullOrEmpty(markValue))
                store.clearKey(markKey, null);
            else
                store.putValue(markKey, markValue);
        } finally {
            store.endBatch();
        }

        // syncRemindersTask is queued with delay 200 to bring the reminders table in line with the
        // store.
        WakeLockJobQueue.addDelayedJob(syncRemindersTask, 200);
    }

    public static boolean deleteMark(Element element, int markSerId, int markNumId, int msgSerId, int msgNumId, String msgType) {
        QueryBuilder builder = new QueryBuilder("MARKS");

        builder.conditions.put("MRK_SERID", markSerId);
        builder.conditions.put("MRK_NUMID", markNumId);
        builder.values.put("MRK_USER_DATEMOD", NClient.getElapsedSeconds());
        // A mark the server never numbered (serId 0) gets -1, others -2; sendAllMarks builds a
        // deletion packet only for -2. In dbTryUpdate, -1 always wins over an incoming edit and -2
        // only when the local date is newer.
        builder.values.put("MRK_SEND_STATUS", markSerId == 0 ? -1 : -2);

        // Favourites and the reminder are cleared before the row update, whether or not that
        // update succeeds.
        updateMarkStatus(element, markSerId, markNumId, msgSerId, msgNumId, msgType);

        if (DbHelper.safeExec(builder.buildUpdate())) {
            Catalog.sendElement(element);
            WakeLockJobQueue.addDelayedJob(sendMarksTask, 200);
            return true;
        }

        return false;
    }

    public static void storeMark(Element parentElement, int markSerId, int markNumId, String period) {
        storeMarkPeriod(parentElement == null ? 0 : parentElement.getType(),
                parentElement != null ? parentElement.getId() : 0, markSerId, markNumId, period);
    }

    private static int deleteFolderRecursive(Element parent, Element folder, List<Element> storedElements) {
        int changesCount = 0;

        // Only folders of type 13 or already retired ones are walked; children are visited first
        // from a snapshot, then every mark filed in this folder gets -2, including marks whose
        // serId is still 0.
        if (folder != null && (folder.getType() == 13 || folder.isState1())) {
            if (storedElements != null)
                storedElements.add(folder);

            for (Element el : folder.getChildLinks().snapshot()) {
                if (el instanceof Element.ChildElement)
                    changesCount += deleteFolderRecursive(parent, el, storedElements);
            }

            // метки папки помечаются на удаление
            QueryBuilder builder = new QueryBuilder("MARKS");

            builder.conditions.put("MRK_FOLDER_ID", folder.getId());
            builder.values.put("MRK_USER_DATEMOD", NClient.getElapsedSeconds());
            builder.values.put("MRK_SEND_STATUS", -2);

            if (DbHelper.safeExec(builder.buildUpdate()))
                changesCount++;
        }

        return changesCount;
    }

    private void clearAllMarks() {
        // Drops INFOMSG rows of both this manager's message codes and the whole MARKS table; start
        // calls it when catalog-20 elements exist.
        DbHelper.execSql("DELETE FROM [INFOMSG] WHERE IM_TYPE IN (" + msgType + ","
                + NetworkCodes.combine(baseType, msgType) + ")");
        DbHelper.execSql("DELETE FROM MARKS");
    }

    // сохраняет порядок элементов списка
    public static void saveElementOrder(Element aParent, List<SearchItem> aList) {
        if (aParent == null || aList == null || aList.size() == 0)
            return;

        String elParString = aParent.toPosString();

        StringBuilder sb = new StringBuilder();

        // Writes '13:<categoryId>;' per visible category item in list order, e.g. '13:7;13:3;'. An
        // empty result leaves the stored order as it was.
        for (int i = 0; i < aList.size(); i++) {
            SearchItem item = aList.get(i);
            if (item != null && item.hasCategory && !item.isHidden)
                sb.append(String.format("%d:%d;", Integer.valueOf(13), Integer.valueOf(item.categoryId)));
        }

        String order = sb.toString();

        if (order.length() > 0)
            getSettingsStore().putValue(elParString, order);
    }

    private void updateElementDate(Element element, int date) {
        if (element == null)
            return;

        QueryBuilder builder = new QueryBuilder("ELEMENTS");
        builder.conditions.put("EL_ID", element.getId());
        builder.conditions.put("EL_CAT_ID", element.getType());
        builder.values.put("EL_DATE", date);
        builder.values.put("EL_STATE", 1);

        DbHelper.execSql(builder.buildUpdate());
    }

    public static void moveMarkInCache(SessionManager.IntPair markId, SessionManager.IntPair todoPointId, int dateModification) {
        if (markId == null || todoPointId == null)
            return;

        // A non-positive date means now, in Unix seconds.
        int cDate = dateModification <= 0 ? (int) (System.currentTimeMillis() / 1000L) : dateModification;

        // a reply stored first already holds the favourite under the new ids: the local row takes its place
        DbHelper.execSql(SqlQueries.MarksFavorites.buildMarkUpdate(markId.x, markId.y, todoPointId.x, todoPointId.y, cDate)
                .replaceFirst("UPDATE", "UPDATE OR REPLACE"));

        // заменим идентификатор метки в хранилище избранного
        getFavoritesStore().beginBatch();
        try {
            String labels = getFavoritesStore().getContent().toString();

            // replaceAll takes a regex, but these keys hold only ';', digits, ':', '=' and
            // possibly '-', none of which is special outside a character class, so they match
            // literally.
            String oldKey = String.format(";%d:%d=", Integer.valueOf(markId.x), Integer.valueOf(markId.y));
            String newKey = String.format(";%d:%d=", Integer.valueOf(todoPointId.x), Integer.valueOf(todoPointId.y));

            if (labels.contains(oldKey))
                getFavoritesStore().setContent(labels.replaceAll(oldKey, newKey), null);
        } finally {
            getFavoritesStore().endBatch();
        }

        SessionManager.scheduleRefresh(100);
    }

    public static void collectChangedElements(HashMap<Element, Integer> sampleMap, HashMap<Element, Integer> currMap,
                                              Collection<Element> modifiedElements) {
        // Adds to whatever modifiedElements already holds every key whose value differs between
        // the maps or that only one map has. Example: sample {A:1, B:2} and curr {A:1, C:3} add B
        // and C.
        modifiedElements.addAll(sampleMap.keySet());

        for (Map.Entry<Element, Integer> el : currMap.entrySet()) {
            Integer date = sampleMap.get(el.getKey());

            if (date != null && date.equals(el.getValue())) {
                modifiedElements.remove(el.getKey());
                continue;
            }

            modifiedElements.add(el.getKey());
        }
    }

    /**
     * Rekeys reminders from "mark=old" to "mark=new", in the reminders table and in the marks
     * store, but only when both new ids are positive.
     */
    public static void updateMarkSentReference(int markSerId, int markNumId, SessionManager.IntPair oldId) {
        if (markSerId > 0 && markNumId > 0 && oldId != null) {
            String classMark = String.format("mark=%d:%d", Integer.valueOf(oldId.x), Integer.valueOf(oldId.y));
            String newMark = String.format("mark=%d:%d", Integer.valueOf(markSerId), Integer.valueOf(markNumId));

            DbHelper.execSql(SqlQueries.PeriodicReminders.buildUpdateObjectId(newMark, classMark, "mark"));

            // the store's rule moves too: its save runs syncRemindersTask, which arms the alarm under the new key
            String period = getMarksStore().getValue(classMark);
            if (period != null) {
                getMarksStore().beginBatch();
                try {
                    getMarksStore().clearKey(classMark, null);
                    getMarksStore().putValue(newMark, period);
                } finally {
                    getMarksStore().endBatch();
                }
            }
        }
    }

    // возвращает для указанного объекта соответствующую ему метку
    public static MarkInfo getCorrespondingMark(MarkRecord rec) {
        if (rec == null || rec.cell == null || rec.cell.x < 0 || rec.cell.y < 0)
            return null;

        SessionManager.IntPair markPair = null;
        boolean hasDate = false;

        Cursor cursor = null;
        try {
            // Takes the first MARKS_FAVORITES row selected for rec's cell and type; a positive
            // column 11 sets hasChildren, and an existing reminder for the found mark sets
            // hasAlarm.
            cursor = DbHelper.queryRaw(SqlQueries.MarksFavorites.selectFiltered(0, 0, rec.cell.x, rec.cell.y, 0, 0,
                    rec.type, false));

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int markSerId = cursor.getInt(0);
                int markNumId = cursor.getInt(1);

                markPair = new SessionManager.IntPair(markSerId, markNumId);

                hasDate = cursor.getInt(11) > 0;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError("MARKS", "getCorrespondingMarkForMsgIDs");
            hasDate = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (markPair == null)
            return null;

        boolean hasPeriod = SqlQueries.Marks.indexOfReminder(markPair.x, markPair.y) >= 0;

        MarkInfo info = new MarkInfo();
        info.cell = markPair;
        info.hasAlarm = hasPeriod;
        info.hasChildren = hasDate;

        return info;
    }

    public static void symmetricDifference(HashSet<SessionManager.IntPair> localList,
                                           HashSet<SessionManager.IntPair> newList,
                                           HashSet<SessionManager.IntPair> resultSet) {
        // resultSet is cleared first; a null input yields a copy of the other set, and null items
        // of newList are skipped. Example: {a, b} and {b, c} give {a, c}.
        if (resultSet == null)
            return;

        resultSet.clear();

        if (localList == null && newList == null)
            return;

        if (newList == null) {
            resultSet.addAll(localList);
            return;
        }

        if (localList == null) {
            resultSet.addAll(newList);
            return;
        }

        resultSet.addAll(localList);

        for (SessionManager.IntPair item : newList) {
            // если уже есть, то удаляем
            if (item != null && !resultSet.remove(item))
                resultSet.add(item);
        }
    }

    public static SessionManager.IntPair findMarkCell(int markSerId, int markNumId) {
        SessionManager.IntPair markCell = null;
        Cursor cursor = null;
        try {
            // Columns 4 and 5 of the mark row are the element it belongs to; null when no row
            // matches.
            cursor = DbHelper.queryRaw(SqlQueries.Marks.selectByIdPair(markSerId, markNumId));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int cellSerId = cursor.getInt(4);
                int cellNumId = cursor.getInt(5);
                markCell = new SessionManager.IntPair(cellSerId, cellNumId);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return markCell;
    }

    public static ObjectStore.StoredObject getMarksStore() {
        // Created lazily without locking; the type code is the one the static block hooks
        // syncRemindersTask to.
        if (marksStore == null)
            marksStore = ObjectStore.getObject(NetworkCodes.combine(3, 401));

        return marksStore;
    }

    public static int hasMarkedChild(Element.ChildElement elLink) {
        if (elLink == null)
            return 0;

        Cursor cursor = null;
        try {
            // Returns 1 as soon as a mark filed directly in the folder is in Element.elementCache,
            // then searches subfolders depth-first; 0 when none. The early return still closes the
            // cursor through finally.
            cursor = DbHelper.queryRaw(SqlQueries.Marks.selectByFolder(elLink.getId()));
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    if (hasPendingMark(cursor.getInt(0), cursor.getInt(1)))
                        return 1;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        for (Element el : elLink.getChildLinks().snapshot()) {
            if (el instanceof Element.ChildElement && hasMarkedChild((Element.ChildElement) el) == 1)
                return 1;
        }

        return 0;
    }

    public static ElementRegistry getRootCategory() {
        // Catalog.reset (a new login) replaces the registries, so the current one is taken.
        rootCategory = Catalog.getCatalog(13);

        return rootCategory;
    }

    public static synchronized int nextMarkId() {
        // synchronized so that concurrent callers cannot get the same id; e.g. a table maximum of
        // 41 makes the first call return 42.
        if (lastMarkId < 0)
            lastMarkId = DbHelper.getOneInt(SqlQueries.Marks.selectMaxOf("MRK_INCREMENT_ID"), 0);

        return ++lastMarkId;
    }

    // x - число вложенных папок, y - число меток
    public static Point computeElementBounds(Element.ChildElement elLink) {
        if (elLink == null)
            return new Point(0, 0);

        Point size = new Point(0, 0);

        for (Element el : elLink.getChildLinks().snapshot()) {
            if (el instanceof Element.ChildElement) {
                // x counts every folder below, y every mark below including this folder's own.
                // Example: children A (one subfolder) and B (none) make size.x 1 + 1 = 2 after A,
                // then 3 + 0 = 3 after B.
                int count = ++size.x;
                Element.ChildElement child = (Element.ChildElement) el;
                size.x = count + computeElementBounds(child).x;
                size.y += computeElementBounds(child).y;
            }
        }

        size.y += SqlQueries.Marks.countInFolder(elLink.getId());

        return size;
    }

    public static MarkManager getInstance() {
        return instance;
    }

    public static int computeMaxDepth(Element.ChildElement elLink) {
        if (elLink == null)
            return 0;

        // The result is the largest maxDateModInFolder value over this folder and all folders
        // below; the -1 of an empty subtree loses to any folder value above -1.
        int linkLevel = -1;

        for (Element el : elLink.getChildLinks().snapshot()) {
            if (el instanceof Element.ChildElement) {
                int tmpLevel = computeMaxDepth((Element.ChildElement) el);

                if (linkLevel < 0 || tmpLevel > linkLevel)
                    linkLevel = tmpLevel;
            }
        }

        int localMark = SqlQueries.Marks.maxDateModInFolder(elLink.getId());

        return localMark > linkLevel ? localMark : linkLevel;
    }

    // переводит цвет флага в порядок сортировки
    public static int typeToPosition(int flag) {
        // Inverse of mapRemindLevel on 1 to 5: 2 moves to the end (2 gives 5) and 3 to 5 shift
        // down by one; any other value gives 0.
        switch (flag) {
            case 1:
                return 1;
            case 2:
                return 5;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                return 0;
        }
    }

    // переводит порядок сортировки в цвет флага
    public static int mapRemindLevel(int order) {
        // Example: order 5 gives flag 2, and typeToPosition(2) gives 5 back.
        switch (order) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 2;
            default:
                return 0;
        }
    }

    public static ObjectStore.StoredObject getSettingsStore() {
        if (settingsStore == null)
            settingsStore = ObjectStore.getObject(NetworkCodes.combine(3, 335));

        return settingsStore;
    }

    public static int getOwnerId() {
        // Throws when no instance exists, so callers check getInstance first.
        return NetworkCodes.combine(getInstance().baseType, getInstance().msgType);
    }

    public static ObjectStore.StoredObject getFavoritesStore() {
        if (favoritesStore == null)
            favoritesStore = ObjectStore.getObject(NetworkCodes.combine(3, 400));

        return favoritesStore;
    }

    public static int computeMaxRemind(Element.ChildElement elLink) {
        int linkLevel = 0;

        if (elLink == null)
            return 0;

        // A subfolder returning 4 ends the walk with 4 (isStateFour); otherwise the highest of the
        // subfolders and of maxColorInFolder for this folder wins.
        for (Element el : elLink.getChildLinks().snapshot()) {
            if (el instanceof Element.ChildElement) {
                int tmpLevel = computeMaxRemind((Element.ChildElement) el);

                if (isStateFour(tmpLevel))
                    return tmpLevel;

                if (tmpLevel > linkLevel)
                    linkLevel = tmpLevel;
            }
        }

        int localMark = SqlQueries.Marks.maxColorInFolder(elLink.getId());

        return localMark > linkLevel ? localMark : linkLevel;
    }

    public static MarkRecord findFavorite(SessionManager.IntPair markId) {
        // Cache first: a record whose cell has a positive part is returned without a query.
        // Otherwise only the two message types read link columns 4 and 5; any other type gives
        // null even when a row exists, and no row falls back to the cached value.
        if (markId == null || markId.x < 0 || markId.y < 0)
            return null;

        HashMap<SessionManager.IntPair, MarkRecord> genCache = new HashMap<>();

        synchronized (Element.elementCache) {
            genCache.putAll(Element.elementCache);
        }

        MarkRecord sentData = genCache.get(markId);

        if (sentData != null && sentData.cell != null && (sentData.cell.x > 0 || sentData.cell.y > 0))
            return sentData;

        // если в кэше таких данных нет - ищем в БД
        MarkRecord result = null;

        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(SqlQueries.MarksFavorites.selectByMark(markId.x, markId.y));

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int objSerId = -1;
                int objNumId = -1;

                String objType = cursor.getString(8);

                if (objType != null && (objType.equals("msgs_with_user") || objType.equals("feed_msgs"))) {
                    objSerId = cursor.getInt(4);
                    objNumId = cursor.getInt(5);
                }

                if (objSerId >= 0 && objNumId >= 0)
                    result = new MarkRecord(new SessionManager.IntPair(objSerId, objNumId), objType);
            } else
                result = sentData;

            return result;
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError("MARKS", "getMsgRecForMark");

            // On a query error the cached record, possibly null, is returned.
            return sentData;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // 1 - есть показанное уведомление по метке, 0 - есть активное напоминание, иначе -1
    public static int hasMarkNotification(int markSerId, int markNumId) {
        String dataKey = String.format("mark=%d:%d", Integer.valueOf(markSerId), Integer.valueOf(markNumId));

        int activeCount = SqlQueries.PeriodicReminders.countByObject(dataKey, "mark");

        NotificationManager manager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService("notification");

        // NotificationManager.getActiveNotifications exists from API level 23, so older systems
        // only get the answer from the reminder count.
        if (manager != null && SessionManager.isSdkAtLeast(23)) {
            StatusBarNotification[] notifications = manager.getActiveNotifications();

            if (notifications != null && notifications.length > 0) {
                for (StatusBarNotification sbn : notifications) {
                    if (sbn == null)
                        continue;

                    String notificationString = sbn.getTag();

                    if (notificationString != null && notificationString.contains("minitel=")
                            && notificationString.contains(",objid=") && notificationString.contains(",objtype=")) {
                        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(notificationString);

                        // Tags look like '...minitel=...,objid=mark=0:17,objtype=mark': the text
                        // between ',objid=' and ',objtype=' must equal the key and the rest must
                        // be 'mark'.
                        tokenizer.readUntil(",objid=");
                        String objId = tokenizer.readUntil(",objtype=");
                        String objType = tokenizer.rest();

                        if (objId.equals(dataKey) && objType.equals("mark"))
                            return 1;
                    }
                }
            }
        }

        return activeCount <= 0 ? -1 : 0;
    }

    public static String getMarkPeriod(int markSerId, int markNumId) {
        String key = String.format("mark=%d:%d", Integer.valueOf(markSerId), Integer.valueOf(markNumId));

        String markValue = getMarksStore().getValue(key);

        if (markValue != null) {
            // Returns what follows ';period=', e.g. 'minitel=13:5;period=P' gives 'P'; null when
            // the mark has no rule.
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(markValue);
            tokenizer.readUntil(";period=");
            markValue = tokenizer.rest();
        }

        return markValue;
    }

    // 1 - напоминание уже наступило, 0 - ожидается, -1 - напоминаний нет
    public static int computeRemindState(Element.ChildElement elLink) {
        int linkLevel = -1;

        if (elLink == null)
            return -1;

        for (Element el : elLink.getChildLinks().snapshot()) {
            if (el instanceof Element.ChildElement) {
                // A due subfolder ends the walk with 1. A positive earliest reminder in this
                // folder decides on its own (1 if not after now, else 0); without one the best
                // child state, -1 when there is none, is returned.
                int tmpLevel = computeRemindState((Element.ChildElement) el);

                if (tmpLevel == 1)
                    return tmpLevel;

                if (tmpLevel > linkLevel)
                    linkLevel = tmpLevel;
            }
        }

        int remindDate = SqlQueries.Marks.minRemindInFolder(elLink.getId());

        int currentDate = (int) (System.currentTimeMillis() / 1000L);

        if (remindDate > 0)
            return remindDate <= currentDate ? 1 : 0;

        return linkLevel;
    }

    // проверяет, является ли объект собственным пользователем
    public static boolean isOwnFavorite(Element object) {
        return object != null && object.getType() == 2 && object.getId() == NClient.getRvsIdOrSaved();
    }

    public static boolean isStateFour(int state) {
        return state == 4;
    }

    @Override
    public boolean start() {
        // Returns false without touching the database when BufferReceiver refuses to start.
        boolean result = super.start();
        Integer zero = 0;

        if (!result)
            return false;

        // выведем в журнал неотправленные метки
        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw("SELECT * FROM MARKS WHERE MRK_SEND_STATUS<>0");
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String data = cursor.getString(i);
                        // Column 13, the mark text, is logged only as a hash of its first 15
                        // characters.
                        if (i == 13) {
                            if (data.length() > 0)
                                data = StringUtils.Hashing.hash(data.substring(0, Math.min(data.length(), 15)));
                            else
                                data = "(no text)";
                        }

                        sb.append(data);
                        sb.append("|");
                    }

                    AppLogger.logInfo("MARKS", sb.toString());
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Any element of catalog 20 triggers a wipe of all marks and of those elements; incoming
        // packets map catalog 20 to 13.
        if (DbHelper.getOneInt(String.format("SELECT COUNT(*) FROM %s WHERE %s=20", "ELEMENTS", "EL_CAT_ID"), -1) > 0) {
            clearAllMarks();
            DbHelper.execSql(String.format("DELETE FROM %s WHERE %s=20", "ELEMENTS", "EL_CAT_ID"));
        }

        // Columns added to an existing table are filled for all rows: folder 0, error code 3.
        if (!DbHelper.columnExists("MARKS", "MRK_FOLDER_ID")) {
            DbHelper.addColumnToTable("MARKS", "MRK_FOLDER_ID", "INTEGER NULL");
            DbHelper.execSql(String.format("UPDATE %s SET %s=%d", "MARKS", "MRK_FOLDER_ID", zero));
        }

        if (!DbHelper.columnExists("MARKS", "MRK_SEND_ERROR_CODE")) {
            DbHelper.addColumnToTable("MARKS", "MRK_SEND_ERROR_CODE", "INTEGER NULL");
            DbHelper.execSql(String.format("UPDATE %s SET %s=%d", "MARKS", "MRK_SEND_ERROR_CODE", Integer.valueOf(3)));
        }

        if (!DbHelper.columnExists("MARKS_CHANGELOG", "MRK_FOLDER_ID")) {
            DbHelper.addColumnToTable("MARKS_CHANGELOG", "MRK_FOLDER_ID", "INTEGER NULL");
            DbHelper.execSql(String.format("UPDATE %s SET %s=%d", "MARKS_CHANGELOG", "MRK_FOLDER_ID", zero));
        }

        if (!DbHelper.columnExists("MARKS", "MRK_JSON"))
            DbHelper.addColumnToTable("MARKS", "MRK_JSON", "TEXT NULL");

        // таблица избранного старого формата пересоздается
        boolean createdMF;

        // A MARKS_FAVORITES table lacking the object id columns is dropped and created again with
        // the layout below.
        if (DbHelper.tableExists("MARKS_FAVORITES") && (!DbHelper.columnExists("MARKS_FAVORITES", "MF_OBJECT_SERID")
                || !DbHelper.columnExists("MARKS_FAVORITES", "MF_OBJECT_NUMID"))) {
            DbHelper.execSql(String.format("DROP TABLE IF EXISTS [%s]", "MARKS_FAVORITES"));
            createdMF = true;
        } else
            createdMF = false;

        if (!DbHelper.tableExists("MARKS_FAVORITES")) {
            DbHelper.execSql("CREATE TABLE IF NOT EXISTS [MARKS_FAVORITES]\n(\n  [MF_MARK_SERID] INTEGER NULL,\n  [MF_MARK_NUMID] INTEGER NULL,\n  [MF_OBJECT_SERID] INTEGER NULL,\n  [MF_OBJECT_NUMID] INTEGER NULL,\n  [MF_LINK_SERID] INTEGER NULL,\n  [MF_LINK_NUMID] INTEGER NULL,\n  [MF_ADD_LINK_SERID] INTEGER NULL,\n  [MF_ADD_LINK_NUMID] INTEGER NULL,\n  [MF_TYPE] TEXT NULL,\n  [MF_JSON] TEXT NULL,\n  [MF_DATE] INTEGER NULL,\n  [MF_IS_FAVORITE] INTEGER NULL,\n       CONSTRAINT MARKS_FAVORITES_KEY PRIMARY KEY (MF_MARK_SERID, MF_MARK_NUMID)\n)");
        }

        // таблица пересоздана - избранное нужно мигрировать заново
        if (createdMF) {
            // Resetting the flags makes the pending migration run again into the new, empty table.
            DbHelper.Params.putBoolean(favoritesMigratedKey, false);
            DbHelper.Params.putInt(favoritesMigratedVersionKey, -1);
        }

        // Primes lastMarkId from the table before any packet asks for an id.
        nextMarkId();

        resetSendStatus();

        // All shared Element caches are emptied so the refresh and sync scheduled below rebuild
        // them for this session.
        Element.selectedElements.clear();
        Element.cachedElements.clear();
        Element.weights.clear();
        Element.indices.clear();
        Element.positions.clear();
        Element.ColorElement.expiries.clear();
        Element.ColorElement.pinnedSet.clear();
        Element.ColorElement.mutedSet.clear();
        Element.unreadCounts.clear();
        Element.totalCounts.clear();
        Element.pendingCounts.clear();
        Element.hiddenElements.clear();
        Element.favoriteIds.clear();
        Element.elementCache.clear();
        Element.unreadCounts.clear();
        Element.counters.clear();
        Element.levels.clear();
        Element.labels.clear();

        SessionManager.scheduleDelayedSync(100);
        SessionManager.scheduleRefresh(100);

        return true;
    }

    @Override
    protected void onShortMsg(SessionManager.StatusInfo connInfo, PacketBuffer aBuf) throws IOException {
        super.onShortMsg(connInfo, aBuf);

        // Body layout: version byte, two skipped bytes, status byte, 16 skipped bytes, then the
        // subtype fields; versions above 1 are ignored.
        byte version = aBuf.readByte();
        aBuf.readByte();
        aBuf.readByte();

        if (version > 1)
            return;

        byte status = aBuf.readByte();

        aBuf.skip(16);

        switch (status) {
            case 28: {
                // новый элемент
                int elementId = aBuf.readInt();
                int catId = aBuf.readInt();

                // Catalog 20 ids are stored as 13, and so are '<parent>20:' references in the
                // content.
                if (catId == 20)
                    catId = 13;

                int date = aBuf.readInt();

                String name = aBuf.readStringOfLength(-1);
                String cont = aBuf.readStringOfLength(-1);

                if (cont != null)
                    cont = cont.replace("<parent>20:", String.format("<parent>%d:", Integer.valueOf(13)));

                ContentValues values = new ContentValues();

                values.put("EL_ID", Integer.valueOf(elementId));
                values.put("EL_CAT_ID", Integer.valueOf(catId));
                values.put("EL_NAME", DbHelper.stripZeroChars(name));
                values.put("EL_CONTENT", DbHelper.stripZeroChars(cont));
                values.put("EL_DATE", Integer.valueOf(date));
                values.put("EL_STATE", Integer.valueOf(0));

                DbHelper.insertIgnoreToDb("ELEMENTS", null, values);

                ElementRegistry cat = Catalog.getCatalog(catId);

                if (cat == null)
                    return;

                // The registry element is filled and queued in pendingElements; dispatch reports
                // the whole set later.
                Element tsEl = cat.createElement(elementId, true);

                tsEl.setContent(name, cont, 13);

                if (pendingElements == null)
                    pendingElements = new HashSet<>();

                pendingElements.add(tsEl);
                break;
            }
            case 29: {
                // удаление элемента
                int indElId = aBuf.readInt();
                int indCatId = aBuf.readInt();

                Element tsElToUpdate = Catalog.findElement(indElId, indCatId != 20 ? indCatId : 13);

                if (tsElToUpdate == null)
                    return;

                // The retirement date is connInfo.flags, the same field DbRecord.read uses as
                // dateMod.
                tsElToUpdate.setStateOne();

                updateElementDate(tsElToUpdate, connInfo.flags);

                if (pendingElements == null)
                    pendingElements = new HashSet<>();

                pendingElements.add(tsElToUpdate);
                break;
            }
            case 31:
                // Java evaluates arguments left to right, so the buffer is read as int, int, byte,
                // int, the layout sendAllMarks writes for status 4.
                DbHelper.execSql(SqlQueries.Marks.buildFlagUpdate(aBuf.readInt(), aBuf.readInt(), aBuf.readByte(),
                        aBuf.readInt(), connInfo.flags));
                break;
            case 22: {
                DbRecord record = new DbRecord();
                record.read(status, connInfo, aBuf);

                // dbTryUpdate 0 (no row or error) inserts; 1 (updated) and -1 (local copy newer)
                // both pass the action to ActionUtils.saveAction.
                if (record.dbTryUpdate() == 0)
                    record.dbInsert();
                else
                    ActionUtils.saveAction(record.objSerId, record.objNumId, record.serId, record.numId,
                            record.dateMod, record.json);
                break;
            }
            case 23: {
                DbRecord record = new DbRecord();
                record.read(status, connInfo, aBuf);
                // Subtype 23 always inserts, under the packet's own ids since objSerId and
                // objNumId stay 0.
                record.dbInsert();
                break;
            }
            case 24: {
                // удаление метки
                int markSerId = aBuf.readInt();
                int markNumId = aBuf.readInt();

                QueryBuilder builder = new QueryBuilder("MARKS");

                builder.conditions.put("MRK_SERID", markSerId);
                builder.conditions.put("MRK_NUMID", markNumId);
                builder.values.put("MRK_DATEMOD", connInfo.flags);
                builder.values.put("MRK_SEND_STATUS", -1);

                // Status -1 marks the row as deleted by the server and makes dbTryUpdate keep it
                // over later edits; favourites and reminder are then cleared through
                // saveFavoriteMark with the mark's element.
                DbHelper.execSql(builder.buildUpdate());

                // обновим кэш
                SessionManager.IntPair elLink = findMarkCell(markSerId, markNumId);

                if (elLink != null)
                    saveFavoriteMark(elLink.x, elLink.y, markSerId, markNumId, -1, -1, null);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void reset() {
        super.reset();

        // Timestamp statuses of jobs sent before the reset go back to 3 or -2 so sendAllMarks
        // builds them again.
        resetSendStatus();
    }

    @Override
    public void restart() {
        super.restart();
    }

    @Override
    protected void dispatch() {
        super.dispatch();

        // Counters are reset on every dispatch; pendingElements gathered by onShortMsg go to
        // Catalog.sendElementsUpdate when not empty.
        resetCounters();

        HashSet<Element> pending = pendingElements;
        if (pending != null && !pending.isEmpty())
            Catalog.sendElementsUpdate(pendingElements);

        EventBus.clearRunnables(64);
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 15) {
            Object obj = message.obj;
            if (obj instanceof RequestJob) {
                NetJob job = (RequestJob) obj;
                if ("SEND_MARK_CONTENT_JOB_DESCRIPTION".equals(job.description)) {
                    int errorCode = job.errorCode;
                }
            }
        }

        // Every message, including a matched one, goes on to BufferReceiver.
        return super.handleMessage(message);
    }

    @Override
    protected void flushPending() {
        super.flushPending();

        // при первом запуске пересчитаем напоминания
        if (!alreadyStarted && isRunning()) {
            // Runs once the receiver is online for the first time: marks the manager started,
            // rebuilds alarms and posts event 70.
            MarkManager manager = MarkManager.instance;
            if (manager != null) {
                alreadyStarted = true;
                manager.alreadyStarted = true;
            }

            refreshAlarms(true);

            EventBus.clearRunnablesAndPost(70, true);
        }
    }

    @Override
    protected void onStatusChanged() {
        super.onStatusChanged();

        // Reaching status 4 sends pending marks right away.
        if (getStatus() == 4)
            sendAllMarks();
    }

    @Override
    protected int countStored(ProtocolMessage job) {
        return 0;
    }

    @Override
    protected int extraParam(int a) {
        // Passes the newest MRK_DATEMOD, 0 for an empty table, whatever a is.
        return DbHelper.getOneInt(SqlQueries.Marks.selectMaxOf("MRK_DATEMOD"), 0);
    }

    /**
     * Result of getCorrespondingMark: cell is the mark's id pair, hasAlarm whether it has a
     * reminder, hasChildren whether column 11 of its favourites row is positive.
     */
    public static class MarkInfo {
        public SessionManager.IntPair cell;
        public boolean hasAlarm;
        public boolean hasChildren;
    }

    /**
     * Favourite target of a mark: cell is the linked object, type the favourite type, text the url
     * from the favourite's JSON as set by syncFavoritesTask.
     */
    public static class MarkRecord {
        public SessionManager.IntPair cell = null;
        public String type = null;
        public String text = null;

        public MarkRecord(int cellSerId, int cellNumId, String type) {
            this.cell = new SessionManager.IntPair(cellSerId, cellNumId);
            this.type = type;
        }

        public MarkRecord(SessionManager.IntPair aId, String aType) {
            this.cell = aId;
            type = aType;
        }

        private boolean isValidType() {
            String markType = type;

            if (markType == null)
                return false;

            // The two message types are valid as they are; any other non-null type needs non-empty
            // text.
            if (!markType.equals("feed_msgs") && !markType.equals("msgs_with_user"))
                return !StringUtils.isNullOrEmpty(text);

            return true;
        }

        public boolean isActive() {
            SessionManager.IntPair markCell = cell;
            // Active needs a cell with a positive part and a valid type; e.g. a default_mark
            // record without a url is inactive.
            return markCell != null && (markCell.x > 0 || markCell.y > 0) && isValidType();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            // Apart from identity, only objects whose class is exactly MarkRecord can compare
            // equal; text is not compared.
            if (o == null || MarkRecord.class != o.getClass())
                return false;

            MarkRecord otherMark = (MarkRecord) o;

            if (cell == null && otherMark.cell == null)
                return (type == null) && (otherMark.type == null);

            if (cell == null || otherMark.cell == null)
                return false;

            if (!cell.equals(otherMark.cell))
                return false;

            if (type == null && otherMark.type == null)
                return true;

            if (type == null || otherMark.type == null)
                return false;

            return type.equals(otherMark.type);
        }

        @Override
        public int hashCode() {
            int result = 7;
            // The hash uses cell and type only, matching equals.
            result = 31 * result + (cell == null ? 0 : cell.hashCode());
            result = 31 * result + (type == null ? 0 : type.hashCode());
            return result;
        }
    }

    /**
     * One mark as read from an incoming subtype 22 or 23 packet and written to MARKS.
     */
    public static class DbRecord {
        private int insertId = 0;
        public int serId = 0;
        public int numId = 0;
        public int objSerId = 0;
        public int objNumId = 0;
        public int catId = 0;
        public int elementId = 0;
        public int dateMod = 0;
        public int ownerId = 0;
        public byte sendType = 0;
        public byte flag = 0;
        public int remindDate = 0;
        public String text = "";
        public int folderId = 0;
        public String json = "";

        public boolean dbInsert() {
            // Each insert takes a fresh local increment id. Object ids fall back to the packet's
            // own ids when not positive, so a subtype 23 mark is stored under the message ids.
            int id = insertId = nextMarkId();

            try {
                int aObjSer = objSerId > 0 ? objSerId : serId;
                int aObjNum = objNumId > 0 ? objNumId : numId;

                DbHelper.execSql(SqlQueries.Marks.newMarkQuery(id, aObjSer, aObjNum, catId, elementId, ownerId,
                        sendType, dateMod, flag, remindDate, text, folderId, json).buildInsertOrReplace());
                // syncRemindersTask is queued so store reminders for the inserted mark reach the
                // table.
                WakeLockJobQueue.addDelayedJob(syncRemindersTask, 200);

                ActionUtils.applyAction(new SessionManager.IntPair(serId, numId), json, dateMod,
                        new SessionManager.IntPair(objSerId, objNumId));
                return true;
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable(TAG, "dbInsert()", e);
                return false;
            }
        }

        // 1 - запись обновлена, 0 - записи нет или ошибка, -1 - локальные изменения новее
        public int dbTryUpdate() {
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectFieldBySerNum("*", objSerId, objNumId));

                if (cursor == null || !cursor.moveToFirst())
                    return 0;

                int recordDateMod = cursor.getInt(9);
                int currentStatus = cursor.getInt(10);

                // The local copy wins for status -1 always, and for 3 or -2 when its date in
                // column 9 is newer. Example: local status 3 at 500 against incoming 400 returns
                // -1 without writing.
                if (currentStatus == -1 || (currentStatus == 3 || currentStatus == -2) && recordDateMod > dateMod)
                    return -1;

                return dbUpdate() ? 1 : 0;
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable(TAG, "dbTryUpdate()", e);
                return 0;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        public boolean dbUpdate() {
            try {
                int aObjSer = objSerId > 0 ? objSerId : serId;
                int aObjNum = objNumId > 0 ? objNumId : numId;

                DbHelper.execSql(SqlQueries.Marks.buildUpdateText(aObjSer, aObjNum, sendType, dateMod, flag,
                        remindDate, text, json));
                return true;
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable(TAG, "dbUpdate()", e);
                return false;
            }
        }

        public void read(int type, SessionManager.StatusInfo connInfo, PacketBuffer aBuf) {
            // connInfo supplies the mark ids, owner and date; without it those stay 0.
            if (connInfo != null) {
                serId = connInfo.state;
                numId = connInfo.count;
                ownerId = connInfo.id;
                dateMod = connInfo.flags;
            }

            if (aBuf != null) {
                catId = aBuf.readInt();
                elementId = aBuf.readInt();

                sendType = aBuf.readByte();
                flag = aBuf.readByte();

                remindDate = aBuf.readInt();

                text = aBuf.readStringOfLength(-1);

                // Only subtype 22 carries object ids; folder id and JSON are read only when at
                // least four bytes remain, and a failed JSON read leaves json empty.
                if (type == 22) {
                    objSerId = aBuf.readInt();
                    objNumId = aBuf.readInt();
                }

                if (aBuf.remaining() >= 4)
                    folderId = aBuf.readInt();

                if (aBuf.remaining() >= 4) {
                    try {
                        json = aBuf.readStringOfLength(-1);
                    } catch (Exception e) {
                        // json может отсутствовать
                    }
                }
            }
        }
    }
}
