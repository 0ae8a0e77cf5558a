/*
 * Keeps a local SQLite copy of a server catalog (catalogs, elements and links between elements) in
 * step with binary packets pushed over the session. start() migrates the schema, restores the
 * operation sequence from the stored maximum and loads the catalog into memory. onShortMsg() then
 * writes each record of an incoming packet straight to the database, and dispatch() reloads new
 * rows and pushes one registry's elements to the notification manager. The static instance and
 * firstNotifyCatalogDone let other code ask whether the store is online and whether its first full
 * flush has finished; the flag is set on the first online flush and cleared when the status drops
 * to zero or below.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.content.ContentValues;

import java.io.IOException;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.catalog.UnknownRequests;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.ComplaintUtils;
import ru.talvovan.app_288000059642.utils.EventBus;

public class CatalogStore extends BufferReceiver
{
    /**
     * Set by the constructor, so the most recently built store is the one the static helpers use;
     * while it is null, insertElement writes nothing and both status checks return false.
     */
    public static CatalogStore instance;
    /**
     * Becomes true on the first flushPending() that runs while online and returns to false only
     * when onStatusChanged() sees a status of zero or below, so event 171 is posted once per
     * online period.
     */
    private boolean firstNotifyCatalogDone = false;

    public CatalogStore()
    {
        instance = this;
        baseType =          9;
        msgType =           1006;
    }

    /**
     * Writes one element row as live (EL_STATE 0) and tags it with a fresh sequence number, the
     * same way onShortMsg() stores table 2 records. The keyIn deletion of the matching
     * ElementsInfo row runs even when no instance exists and the element itself was not written.
     */
    public static void insertElement(int elemId, int catId, String name, String content, int date, boolean keyIn)
    {
        if(instance != null)
        {
            int opIncId = instance.nextSequence();
            final ContentValues cv = new ContentValues();
            cv.put("EL_ID", elemId);
            cv.put("EL_CAT_ID", catId);
            cv.put("EL_NAME", DbHelper.stripZeroChars(name));
            cv.put("EL_CONTENT", DbHelper.stripZeroChars(content));
            cv.put("EL_DATE", date);
            cv.put("EL_STATE", 0);
            cv.put("OPERATION_INCREMENT_ID", opIncId);
            DbHelper.replaceRecord("ELEMENTS", null, cv);
        }
        if(keyIn)
            SqlQueries.ElementsInfo.delete(elemId, catId);
    }

    public static boolean isStoreOnline() {
        return instance != null && instance.isOnline();
    }

    public static boolean isReadyToNotify() {
        return instance != null && instance.isOnline() && instance.firstNotifyCatalogDone;
    }

    /**
     * Passes true, so the notification entries for type 5 are replaced rather than merged.
     */
    public static void notifyTalvovanSettingsChanged()
    {
        notifyTalvovanSettingsChanged(true);
    }
    public static void notifyTalvovanSettingsChanged(boolean replaceEntries)
    {
        // Registry 7 is read from the in-memory catalog, so callers should refresh it from the
        // database first, as dispatch() does.
        ElementRegistry reg = Catalog.getCatalog(7);
        AppNotificationManager.getInstance().setElementsForType(5, reg.getElements().values(), replaceEntries);
    }

    @Override
    public boolean start()
    {
        // Nothing is migrated or loaded if the base receiver fails to start.
        boolean result = super.start();
        if(!result)
            return false;
        UnknownRequests.resetState();

        int maxOpIncId = 0;
        // On an old schema the column is added and every existing row gets 0, so the sequence
        // restarts at 1 instead of being read back.
        if(!DbHelper.columnExists("ELEMENTS", "OPERATION_INCREMENT_ID"))
        {
            DbHelper.addColumnToTable("ELEMENTS", "OPERATION_INCREMENT_ID", "INTEGER NULL");
            String sql = String.format("UPDATE %s SET %s=%d", "ELEMENTS", "OPERATION_INCREMENT_ID", 0);
            DbHelper.execSql(sql);
            maxOpIncId = 1;
        }
        else
        {
            String sql = SqlQueries.Elements.buildMaxQuery("OPERATION_INCREMENT_ID");
            // With the column present the sequence resumes from the highest stored id; an empty
            // table yields the default 0.
            maxOpIncId = DbHelper.getOneInt(sql, 0);
        }
        sequence = maxOpIncId;
        // Composite primary key (CEI_MINITEL, CEI_TYPE) allows one info row per pair.
        if(!DbHelper.tableExists("CATALOG_ELEMENT_INFOS"))
        {
            String sql = "CREATE TABLE IF NOT EXISTS [CATALOG_ELEMENT_INFOS]\n" +
                    "(\n" +
                    "  [CEI_MINITEL] TEXT not null,\n" +
                    "  [CEI_TYPE] integer NULL,\n" +
                    "  [CEI_JSON] TEXT null,\n" +
                    "  [CEI_LAST_DATE] integer NULL,\n" +
                    "    CONSTRAINT CATALOG_ELEMENT_INFOKEYS PRIMARY KEY (CEI_MINITEL, CEI_TYPE)\n" +
                    ")";
            DbHelper.execSql(sql);
        }
        if(!DbHelper.columnExists("LINKS", "OPERATION_INCREMENT_ID"))
        {
            DbHelper.addColumnToTable("LINKS", "OPERATION_INCREMENT_ID", "INTEGER NULL");
            String sql = String.format("UPDATE %s SET %s=%d", "LINKS", "OPERATION_INCREMENT_ID", 0);
            DbHelper.execSql(sql);
            maxOpIncId = 1;
        }
        else
        {
            // For example, if ELEMENTS tops out at 40 and LINKS at 55, sequence ends up as 55.
            maxOpIncId = DbHelper.getOneInt(SqlQueries.Links.maxOfColumn("OPERATION_INCREMENT_ID"), 0);
        }
        // sequence takes the larger of the ELEMENTS and LINKS maximums, so new sequence ids
        // exceed both.
        if(maxOpIncId > sequence)
            sequence = maxOpIncId;

        // The root page must be set before loadFromDb() so loaded entries have a root to hang
        // from; the schema work above also has to finish first, because the load reads these
        // tables.
        ElementRegistry.RootRegistry rootReg = (ElementRegistry.RootRegistry)Catalog.getCatalog(-1);
        Contact group = NClient.getGroup();
        rootReg.setRootPage(group);

        Catalog.loadFromDb();
        ForumCache.init();
        ComplaintUtils.initStorage();
        return true;
    }

    @Override
    protected void onShortMsg(SessionManager.StatusInfo info, PacketBuffer pb) throws IOException
    {
        super.onShortMsg(info, pb);
        // One sequence number is taken per packet, so every record written from this packet shares
        // the same OPERATION_INCREMENT_ID.
        int opIncId = nextSequence();
        pb.skip(4);
        // Packets of type or subtype 1006 carry 16 more header bytes before the first record.
        if(info.type == 1006 || info.subType == 1006)
            pb.skip(16);
        // Each record has a 4-byte header (operation byte, table byte, 2-byte length); the loop
        // stops once no more than 4 bytes remain, so a trailing partial header is ignored.
        while(pb.remaining() > 4)
        {
            byte operCode = pb.readByte();	// p0 код операции (1,2 - наполнение/обновление, 3 - удаление)
            byte tableIndex = pb.readByte();	// p1 таблица (1 - справочник каталогов, 2 - элементы каталога, 3 - связи)
            int reclen = pb.readShort();
            // Reads are bounded to this record, and the returned position is where the next record
            // begins, which lets the loop skip any fields a case leaves unread.
            int nextRecPos = pb.setLimitAhead(reclen);
            if(operCode == 1 || operCode == 2)
            {
                switch(tableIndex)
                {
                    // Catalog records are written through dbPut(), so a database error is logged
                    // and the packet carries on.
                    case 1:
                    {
                        int catId = pb.readInt();
                        pb.skip(4);
                        int nameLen = pb.readInt();
                        int dataLen = pb.readInt();
                        String catName = pb.readStringOfLength(nameLen);
                        String extraData = pb.readStringOfLength(dataLen);
                        QueryBuilder qb = new QueryBuilder("CATALOGS");
                        qb.putValue("CAT_ID", catId);
                        qb.values.put("CAT_NAME", catName);
                        qb.values.put("CAT_CONTENT", extraData);
                        dbPut(qb);
                    }
                    break;
                    case 2:
                    {
                        int elemId = pb.readInt();
                        int catId = pb.readInt();
                        int nameLen = pb.readInt();
                        int contentLen = pb.readInt();
                        String name = pb.readStringOfLength(nameLen);
                        String content = pb.readStringOfLength(contentLen);
                        // The element date comes from the packet's status flags, not from the
                        // record body.
                        int date = info.flags;
                        // A date in the future is only logged; the row is still stored with that
                        // date.
                        if(date > NClient.getElapsedSeconds())
                            AppLogger.logError("CSUBSCR", String.format("!!! processShortMsg element %d:%d date=%d > currentTime !!!", catId, elemId, date));
                        ContentValues values = new ContentValues();
                        values.put("EL_ID", elemId);
                        values.put("EL_CAT_ID", catId);
                        values.put("EL_NAME", DbHelper.stripZeroChars(name));
                        values.put("EL_CONTENT", DbHelper.stripZeroChars(content));
                        values.put("EL_DATE", date);
                        values.put("EL_STATE", 0);
                        values.put("OPERATION_INCREMENT_ID", opIncId);
                        DbHelper.replaceRecord("ELEMENTS", null, values);
                    }
                    break;
                    case 3:
                    {
                        int elId_1 = pb.readInt();
                        int cat_1 = pb.readInt();
                        int elId_2 = pb.readInt();
                        int cat_2 = pb.readInt();
                        int linkTag = pb.readInt();
                        ContentValues values = new ContentValues();
                        values.put("LINK_EL_ID_1", elId_1);
                        values.put("LINK_CAT_ID_1", cat_1);
                        values.put("LINK_EL_ID_2", elId_2);
                        values.put("LINK_CAT_ID_2", cat_2);
                        values.put("LINK_TAG", linkTag);
                        values.put("LINK_DATE", info.flags);
                        values.put("OPERATION_INCREMENT_ID", opIncId);

                        DbHelper.replaceRecord("LINKS", null, values);
                    }
                    break;
                    default:
                        // An unknown table or operation throws and abandons the rest of the
                        // packet, including records that follow.
                        throw new IOException("unknown table index "+tableIndex);
                }
            }
            else if(operCode == 3)
            {
                switch(tableIndex)
                {
                    case 1:
                    {
                        int catId = pb.readInt();
                        QueryBuilder qb = new QueryBuilder("CATALOGS");
                        qb.conditions.put("CAT_ID", catId);
                        String delSql = qb.buildDelete();
                        // Only catalog rows are physically deleted; elements and links are marked
                        // instead.
                        dbDelete(delSql);
                    }
                    break;
                    case 2:
                    {
                        int msgId = pb.readInt();
                        int catId = pb.readInt();
                        QueryBuilder qb = new QueryBuilder("ELEMENTS");
                        qb.conditions.put("EL_ID", msgId);
                        qb.conditions.put("EL_CAT_ID", catId);
                        // Element deletion is soft: EL_STATE 1 marks the row, and insertElement()
                        // or a later update resets it to 0.
                        qb.values.put("EL_STATE", 1);
                        String delSql = qb.buildUpdate();
                        dbDelete(delSql);
                    }
                    break;
                    case 3:
                    {
                        int elId_1 = pb.readInt();
                        int cat_1 = pb.readInt();
                        int elId_2 = pb.readInt();
                        int cat_2 = pb.readInt();
                        QueryBuilder qb = new QueryBuilder("LINKS");
                        qb.conditions.put("LINK_EL_ID_1", elId_1);
                        qb.conditions.put("LINK_CAT_ID_1", cat_1);
                        qb.conditions.put("LINK_EL_ID_2", elId_2);
                        qb.conditions.put("LINK_CAT_ID_2", cat_2);
                        // A deleted link is kept with LINK_TAG -1 and the packet's date.
                        qb.values.put("LINK_TAG", -1);
                        qb.values.put("LINK_DATE", info.flags);
                        String delSql = qb.buildUpdate();
                        dbDelete(delSql);
                    }
                    break;
                    default:
                        throw new IOException("unknown table index "+tableIndex);
                }
            }
            else
            {
                throw new IOException("unknown command "+operCode);
            }
            // Clears the per-record limit before jumping, so the next header is read from the
            // whole buffer.
            pb.setLimitAhead(-1);
            pb.setPosition(nextRecPos);
        }
    }

    @Override
    public void reset()
    {
        super.reset();
        UnknownRequests.resetState();
    }

    /**
     * Runs any SQL, including the soft-delete UPDATEs above; failures are logged and swallowed, so
     * the caller cannot tell whether the row changed.
     */
    public void dbDelete(String query)
    {
        try {
            DbHelper.execSql(query);
        }catch (Exception e)
        {
            AppLogger.logErrorWithThrowable("CatStore", "dbDelete: ", e);
        }
    }

    /**
     * Builds INSERT OR REPLACE, so a repeated catalog id overwrites the earlier row; failures are
     * logged and swallowed.
     */
    public void dbPut(QueryBuilder qb)
    {
        try {
            String query = qb.buildInsertOrReplace();
            DbHelper.execSql(query);
        }catch (Exception e)
        {
            AppLogger.logErrorWithThrowable("CatStore", "dbPut: ", e);
        }
    }

    @Override
    protected void dispatch()
    {
        AppLogger.logWarning("CAT_SUBSCR", String.format("doNotifyDone>> count=%d", dirtyCount));
        super.dispatch();

        AppLogger.logWarning("CAT_SUBSCR", "doNotifyDone.before-doAfterCatalogChanged");
        // New rows must reach the in-memory catalog before the notification step, because
        // notifyTalvovanSettingsChanged() reads registry 7 from memory.
        Catalog.loadNewFromDb();
        AppLogger.logWarning("CAT_SUBSCR", "doNotifyDone.after-doAfterCatalogChanged");

        AppLogger.logWarning("CAT_SUBSCR", "doNotifyDone.before-notifyAboutTalvovanSettingsChanged");
        notifyTalvovanSettingsChanged();
        AppLogger.logWarning("CAT_SUBSCR", "doNotifyDone.after-notifyAboutTalvovanSettingsChanged");
        AppLogger.logWarning("CAT_SUBSCR", "doNotifyDone<<");
    }

    @Override
    protected void flushPending()
    {
        AppLogger.logWarning("CAT_SUBSCR", String.format("doProcessingDone>> count=%d", dirtyCount));
        super.flushPending();

        // Once the flag is set, later flushes skip this block until the status resets it.
        if(!firstNotifyCatalogDone)
        {
            AppLogger.logWarning("CAT_SUBSCR", "doProcessingDone-not firstNotifyCatalogDone");
            if(isStoreOnline())
            {
                AppLogger.logWarning("CAT_SUBSCR", "doProcessingDone- subscrOnline");
                firstNotifyCatalogDone = true;
                AppLogger.logWarning("CAT_SUBSCR", "doProcessingDone-beforeDoEvent");
                // Posted only on the first flush that finds the store online; if it is offline,
                // the next flush tries again.
                EventBus.clearRunnablesAndPost(171, true);
                AppLogger.logWarning("CAT_SUBSCR", "doProcessingDone-afterDoEvent");
            }
            else
                AppLogger.logWarning("CAT_SUBSCR", "doProcessingDone- subscrNotOnline");
        }
    }

    @Override
    protected void onStatusChanged()
    {
        super.onStatusChanged();
        int curStatus = getStatus();
        // Status 4 schedules the unknown-request flush; statuses 1 to 3 leave the flag unchanged.
        if(curStatus == 4)
        {
            UnknownRequests.scheduleFlush();
        }
        else
        {
            if(curStatus <= 0)
                firstNotifyCatalogDone = false;
        }
    }

    @Override
    public void run()
    {
        super.run();
    }
}
