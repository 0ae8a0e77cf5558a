/*
 * Converts action parameters between a JSON string and a key/value map, and records actions as
 * rows through SqlQueries.MarksFavorites. buildParams writes only the fields that are set, and
 * parseParams reads back the same keys, keeping only values that pass its checks. saveAction works
 * out a timestamp, updates an existing mark if there is one, then hands off to applyAction.
 * applyAction parses the stored parameter string, unpacks its id pairs into flat columns, inserts
 * a row and then schedules a session refresh.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.HashMap;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;

public class ActionUtils {

    /**
     * Any exception, including a malformed JSON string, is swallowed. Keys read before the failure
     * stay in the map, and a string that can't be parsed at all yields an empty map.
     */
    public static HashMap<String, Object> parseParams(String data) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        try {
            JSONObject json = new JSONObject(data);
            String title_1 = JsonUtils.optString(json, "title_1", null);
            if (title_1 != null) {
                res.put("title_1", title_1);
            }
            String title_2 = JsonUtils.optString(json, "title_2", null);
            if (title_2 != null) {
                res.put("title_2", title_2);
            }
            String type = JsonUtils.optString(json, "type", null);
            if (type != null) {
                res.put("type", type);
            }
            String url = JsonUtils.optString(json, "url", null);
            if (url != null) {
                res.put("url", url);
            }
            // Only the value 1 is kept, which mirrors buildParams writing 1 for true. Both a
            // missing key and the -1 default therefore mean no direction.
            int direction = JsonUtils.optInt(json, "direction", -1);
            if (direction == 1) {
                res.put("direction", 1);
            }
            // Pair fields are stored as strings and rebuilt by IntPair.parsePair. A null result
            // leaves the key absent.
            SessionManager.IntPair objectIds = SessionManager.IntPair.parsePair(JsonUtils.optString(json, "object_ids", null));
            if (objectIds != null) {
                res.put("object_ids", objectIds);
            }
            SessionManager.IntPair linkIds = SessionManager.IntPair.parsePair(JsonUtils.optString(json, "link_ids", null));
            if (linkIds != null) {
                res.put("link_ids", linkIds);
            }
            SessionManager.IntPair addLinkIds = SessionManager.IntPair.parsePair(JsonUtils.optString(json, "add_link_ids", null));
            if (addLinkIds != null) {
                res.put("add_link_ids", addLinkIds);
            }

            // Dates count only when positive, so the -1 default and any zero value drop the key,
            // matching the checks in buildParams.
            int mdate_b = JsonUtils.optInt(json, "msg_date_begin", -1);
            if (mdate_b > 0) {
                res.put("msg_date_begin", mdate_b);
            }
            int mdate_m = JsonUtils.optInt(json, "msg_date_mod", -1);
            if (mdate_m > 0) {
                res.put("msg_date_mod", mdate_m);
            }

        }
        catch (Exception ex) {
            //ignored
        }
        return res;
    }



    /**
     * Empty strings, invalid pairs and non-positive dates are left out, so the JSON holds only
     * meaningful keys. Parsing it back gives a map with just those keys.
     */
    public static String buildParams(String title_1, String title_2, String type, String url, boolean direction,
        SessionManager.IntPair objectIds, SessionManager.IntPair linkIds, SessionManager.IntPair addLinkIds, int msgDateBegin, int msgDateMod) {

        JSONObject json = new JSONObject();
        try {

            if (!StringUtils.isEmpty(title_1)) {
                json.put("title_1", title_1);
            }
            if (!StringUtils.isEmpty(title_2)) {
                json.put("title_2", title_2);
            }
            if (!StringUtils.isEmpty(type)) {
                json.put("type", type);
            }
            if (!StringUtils.isEmpty(url)) {
                json.put("url", url);
            }
            if (direction) {
                json.put("direction", 1);
            }
            if (SessionManager.IntPair.isValidPair(objectIds)) {
                json.put("object_ids", objectIds.toString());
            }
            if (SessionManager.IntPair.isValidPair(linkIds)) {
                json.put("link_ids", linkIds.toString());
            }
            if (SessionManager.IntPair.isValidPair(addLinkIds)) {
                json.put("add_link_ids", addLinkIds.toString());
            }
            if (msgDateBegin > 0) {
                json.put("msg_date_begin", msgDateBegin);
            }
            if (msgDateMod > 0) {
                json.put("msg_date_mod", msgDateMod);
            }

        }
        catch (Exception ex) {
            //ignored
        }
        return json.toString();
    } //buildParams



    /**
     * For msgId 0 at a current time of 5000 ms, msgDateBegin becomes 5 seconds. A positive msgId
     * is used as the date itself. The mark update runs only when a mark already exists for this
     * account and cache, but applyAction is called in every case.
     */
    public static void saveAction(int accountId, int cacheId, int objectId, int linkId, int msgId, String params) {
        int msgDateBegin = msgId > 0 ? msgId : (int) (System.currentTimeMillis() / 1000);
        if (SqlQueries.MarksFavorites.existsMark(accountId, cacheId)) {
            SqlQueries.MarksFavorites.buildMarkUpdate(accountId, cacheId, objectId, linkId, msgDateBegin);
        }
        applyAction(new SessionManager.IntPair(objectId, linkId), params, msgDateBegin, null);
    } //saveAction



    /**
     * The action is dropped without an error when params is empty or parses to nothing, or when
     * the shared pair is missing or both of its ids are 0. msgDate is passed straight through and
     * is not taken from the map's own date keys.
     */
    public static void applyAction(SessionManager.IntPair shared, String params, int msgDate, SessionManager.IntPair markOwn) {
        HashMap<String, Object> map = null;
        if ((params != null) && (params.length() > 0)) {
            map = parseParams(params);
        }
        if ((map == null) || (map.size() == 0)) {
            return;
        }
        if ((shared == null) || ((shared.x == 0) && (shared.y == 0))) {
            return;
        }
        // Pair columns default to 0 when their key is absent. The own-mark columns default to -1
        // when markOwn is null.
        int sharedObjectId = 0;
        int sharedLinkId = 0;
        int addObjectId = 0;
        int addLinkId = 0;
        int linkAddId = 0;
        int linkAddLinkId = 0;
        int markOwnObjectId = -1;
        int markOwnLinkId = -1;
        Object obj = null;

        obj = map.get("object_ids");
        if (obj != null && obj instanceof SessionManager.IntPair) {
            SessionManager.IntPair objectPair = (SessionManager.IntPair) obj;
            sharedObjectId = objectPair.x;
            sharedLinkId = objectPair.y;
        }
        obj = map.get("link_ids");
        if (obj != null && obj instanceof SessionManager.IntPair) {
            SessionManager.IntPair linkPair = (SessionManager.IntPair) obj;
            addObjectId = linkPair.x;
            addLinkId = linkPair.y;
        }
        obj = map.get("add_link_ids");
        if (obj != null && obj instanceof SessionManager.IntPair) {
            SessionManager.IntPair linkPair = (SessionManager.IntPair) obj;
            linkAddId = linkPair.x;
            linkAddLinkId = linkPair.y;
        }

        if (markOwn != null) {
            markOwnObjectId = markOwn.x;
            markOwnLinkId = markOwn.y;
        }
        String type = StringUtils.valueOrDefault((String) map.get("type"), "");

        // The raw params string is stored as given, not re-serialized from the map.
        SqlQueries.MarksFavorites.insert(shared.x, shared.y, sharedObjectId, sharedLinkId, addObjectId, addLinkId, linkAddId, linkAddLinkId,
            type, params, msgDate, markOwnObjectId, markOwnLinkId);
        SessionManager.scheduleRefresh(100);
    } //applyAction

}
