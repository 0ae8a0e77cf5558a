/*
 * Turns forum message packets that carry a material-id JSON prefix into rows of FORUM_MESSAGES,
 * and ignores all other messages. For each such message it looks up an earlier row with the same
 * material id: when that row belongs to the same forum and category, its dates, content and
 * operation id are overwritten; otherwise a new row is inserted with ids taken from ForumModule.
 * After either write it bumps ForumModule's dirty counter and records the forum and category in
 * its pending updates, and dispatch() then lets ForumModule deliver them. extraParam() gives the
 * start date for requests: the newest stored message date, or a two-day window limited by the
 * sync's earliest valid date.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.database.Cursor;

import java.io.IOException;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.ProtocolMessage;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;

public class ForumMessageStore extends BufferReceiver
{
    public ForumMessageStore()
    {
        baseType = 4;
        msgType = NetworkCodes.combine(4, 555);
    }

    @Override
    protected int countStored(ProtocolMessage msg)
    {
        // Reports zero for every message, whatever its contents.
        return 0;
    }

    @Override
    protected void onShortMsg(SessionManager.StatusInfo info, PacketBuffer pb) throws IOException
    {
        SessionManager.logEvent("FORUMMSG", "bms from ipm > " + (info != null ? info.toString() : "(null_info)"));
        super.onShortMsg(info, pb);

        byte msgSubtype = pb.readByte();
        byte operType = pb.readByte();
        byte filterType = pb.readByte();
        // Subtypes above 1 end parsing before the record type is read; the operation and filter
        // bytes are read only to advance the buffer.
        if(msgSubtype > 1)
            return;
        byte recordType = pb.readByte();

        if(recordType != 23 && recordType != 26) // 26 - приоритетный (важное сообщение)
            return;

        int isPriority = recordType == 26 ? 1 : 0;

        pb.skip(15);

        byte catType = pb.readByte();
        int forumId = pb.readInt();
        int forumCat = pb.readInt();
        // A zero category becomes 9, and catType 4 then forces category 4; for example, category 0
        // with catType 4 ends as 4.
        if(forumCat == 0)
            forumCat = 9;
        if(catType == 4)
            forumCat = 4;
        int rootSerId = pb.readInt();
        int rootMsgNum = pb.readInt();
        int prevSerId = pb.readInt();
        int prevMsgNum = pb.readInt();

        String subject = pb.readStringOfLength(-1);

        // content может содержать json с "talvovan_material_id"
        String content = pb.readStringOfLength(-1);
        // Only content that starts with the talvovan_material_id JSON prefix is stored. Any other
        // message is read in full and then dropped.
        if(content.startsWith("{\"bizon_material_id\":"))
        {
            final String idendRegex = ",";
            // The id is the text between the prefix and the first comma. For example,
            // {"talvovan_material_id":"42","t":1} yields "42", and stripping quotes and braces leaves
            // 42.
            String bmidPart = StringUtils.substringBetween(content, "{\"bizon_material_id\":", idendRegex, "");
            bmidPart = bmidPart.trim();
            int talvovanMaterialId = 0;
            if(bmidPart.length() > 0)
            {
                bmidPart = bmidPart.replace("\"", "").replace("}", "");
                talvovanMaterialId = StringUtils.toInt(bmidPart, 0);
            }
            // A missing, non-numeric or non-positive id (toInt falls back to 0) drops the message
            // without writing anything.
            if(talvovanMaterialId <= 0)
                return;
            // теперь надо найти msg, который относится к такому material_id
            int dateBeg = info.flags;
            int dateModified = 0;
            int findMsgSerId = 0;
            int findMsgNumId = 0;
            Cursor cursor = null;
            try
            {
                cursor = DbHelper.queryRaw(SqlQueries.ForumMessages.selectByMaterial(talvovanMaterialId));
                // Only the first matching row is used; columns 0, 1, 3 and 16 give its serial id,
                // message number, forum and category, and column 2 gives dateModified.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    findMsgSerId = cursor.getInt(0);
                    findMsgNumId = cursor.getInt(1);
                    int findForumId = cursor.getInt(3);
                    int findCatId = cursor.getInt(16);

                    // An earlier row from another forum or category leaves dateModified at 0, so
                    // the message is inserted as new.
                    if(findCatId != forumCat || findForumId != forumId)
                        dateModified = 0; // не опознали, в которой категории было такое
                    else
                    {
                        dateModified = cursor.getInt(2);
                        AppLogger.logInfo("FORUMMSG", String.format("bms found msg%d:%d incId=%d with bmd=%d > %d:%d", findMsgSerId, findMsgNumId, dateModified, talvovanMaterialId, info.state, info.count));
                        AppLogger.logWarning("BIZ_M_ID", String.format("f%d:%d got prev msg %d:%d", findCatId, findForumId, findMsgSerId, findMsgNumId));
                    }
                }
            } catch (Exception e)
            {
                AppLogger.logErrorWithThrowable("rcvStore", "bms:processShortMsg ", e);
            }finally
            {
                if(cursor != null)
                    cursor.close();
            }


            // Uses ForumModule's current sequence rather than taking a new one, so this row groups
            // with that module's current operation.
            int incrementId = BufferReceiver.sequenceOf(ForumModule.instance);

            QueryBuilder query = new QueryBuilder("FORUM_MESSAGES");
            if(dateModified > 0)
            {
                query.putValue("TALVOVAN_MATERIAL_ID", talvovanMaterialId);
                query.values.put("MSG_DATE_BEG", dateBeg);
                query.values.put("MSG_DATE_MOD", info.flags);
                query.values.put("MSG_CONTENT", content);
                query.values.put("OPERATION_INCREMENT_ID", incrementId);
            }
            else
            {
                // A new row gets serial id 0 and a message number and increment id from
                // ForumModule's counters.
                int realIncrementId = ForumModule.nextIncrementId();
                int newSerId = 0;
                int nextMsgId = ForumModule.nextMessageId();
                query.values.put("MSG_SERID", newSerId);
                query.values.put("MSG_NUMID", nextMsgId);
                query.values.put("SENDER_ID", info.id);
                query.values.put("MSG_DATE_BEG", dateBeg);
                query.values.put("MSG_DATE_MOD", info.flags);
                query.values.put("FORUM_ID", forumId);
                query.values.put("FORUM_CAT_ID", forumCat);
                query.values.put("PARENT_SERID", prevSerId);
                query.values.put("PARENT_NUMID", prevMsgNum);
                // When the packet names no root, the message's own id from the status info (state
                // and count) is used as its root.
                if (rootSerId == 0 && rootMsgNum == 0)
                {
                    rootSerId = info.state;
                    rootMsgNum = info.count;
                }
                query.values.put("ROOT_SERID", rootSerId);
                query.values.put("ROOT_NUMID", rootMsgNum);
                query.values.put("INCREMENT_ID", realIncrementId);
                query.values.put("MSG_SEBJECT", subject);
                query.values.put("MSG_CONTENT", content);
                query.values.put("MSG_STATUS", 0);
                // New rows are stored as status 0, new-flag 2, with the priority taken from record
                // type 26.
                query.values.put("MSG_FLAG_NEW", 2);
                query.values.put("MSG_PRIORITY", isPriority);
                query.values.put("OPERATION_INCREMENT_ID", incrementId);

                query.values.put("TALVOVAN_MATERIAL_ID", talvovanMaterialId);
            }
            if(dateModified > 0)
                DbHelper.execSql("UPDATE FORUM_MESSAGES SET MSG_DATE_BEG=" + dateBeg
                        + ", MSG_DATE_MOD=" + info.flags
                        + ", MSG_CONTENT='" + content.replace("'", "''") + "'"
                        + ", OPERATION_INCREMENT_ID=" + incrementId
                        + " WHERE MSG_SERID=" + findMsgSerId + " AND MSG_NUMID=" + findMsgNumId);
            else
                DbHelper.execSql(query.buildInsertOrReplace());

            // Both updates are skipped when ForumModule has not been set up, so the write itself
            // is not announced.
            if(ForumModule.instance != null)
                ForumModule.instance.dirtyCount++;

            if(ForumModule.pendingUpdates != null)
                ForumModule.pendingUpdates.addKey(forumId, forumCat);
        }
    }

    @Override
    protected void dispatch()
    {
        super.dispatch();
        // ForumModule dispatches right after this receiver, so the forums marked above are
        // processed in the same pass.
        if(ForumModule.instance != null)
            ForumModule.instance.dispatch();
    }

    @Override
    protected int extraParam(int requestSubtype)
    {
        long curTime = System.currentTimeMillis() / 1000L;
        // The flag passed depends on whether requestSubtype is 103, and selects which categories
        // the maximum is taken over.
        int realDateBegin = DbHelper.getOneInt(SqlQueries.ForumMessages.selectByCategoryMax("MSG_DATE_BEG", requestSubtype != 103), 0);
        if(realDateBegin <= 0)
        {
            // Example: with no stored messages and the clock at 1,000,000 seconds, the start is
            // 827,200; if the earliest valid date is 900,000, 900,000 is returned.
            realDateBegin = (int)curTime - 24*3600*2; // за последние два дня
            int fromDate = ForumMessageSync.getMinActualDate();
            if(realDateBegin < fromDate)
                realDateBegin = fromDate;
        }
        return realDateBegin;
    }
}
