/*
 * Keeps info groups for elements in two static in-memory maps, with a database table as the
 * backing store. The Contact map holds InfoGroup and the Element map holds ExpandableInfoGroup.
 * The setters put a group into its map and write it to the table as JSON; the getters check the
 * map first and, on a miss, read the stored JSON, parse it and keep the result.
 * parseInfo/parseInfoItem and toInfoJson/toInfoItemJson convert between the groups and one JSON
 * layout: an "infoItems" array of objects with "infoValues" and optional "customId" and
 * "moreBtnExpanded", plus top-level "editSettingsUrl" and "parentGroupAsStr". Each map is guarded
 * by its own lock.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.adapters.ItemParams;
import ru.talvovan.app_288000059642.adapters.ListItemData;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;

public class ElementInfoCache {

    /**
     * Entries are found through the key's equals and hashCode, and leave only through
     * setElementInfo with null, so the map grows with every distinct contact read or set.
     */
    private static HashMap<Contact, InfoGroup> elementInfoCache = new HashMap<Contact, InfoGroup>();
    private static HashMap<Element, ExpandableInfoGroup> groupInfoCache = new HashMap<Element, ExpandableInfoGroup>();

    /**
     * Updates memory and persists while holding the map's lock. A null element is ignored. Passing
     * null info removes only the in-memory entry; the stored row stays, so the next getGroupInfo
     * reads it back from the table.
     */
    public static void setGroupInfo(Element element, ExpandableInfoGroup info) {

        if (element == null)
            return;

        synchronized (groupInfoCache) {

            if (info != null) {

                groupInfoCache.put(element, info);
                saveInfo(element, info);
            } else {
                groupInfoCache.remove(element);
            }
        }
    }

    /**
     * Expandable form built from ListItemData items; only this form reads and writes
     * parentGroupAsStr in the JSON.
     */
    public static class ExpandableInfoGroup {

        public ArrayList<ListItemData> items;
        public String editSettingsUrl;
        public String parentGroupAsStr;

        public ExpandableInfoGroup(ArrayList<ListItemData> items, String editSettingsUrl, String parentGroupAsStr) {
            this.items = items;
            this.editSettingsUrl = editSettingsUrl;
            this.parentGroupAsStr = parentGroupAsStr;
        }
    }

    /**
     * Flat form built from ItemParams items, with no parent group string.
     */
    public static class InfoGroup {

        public ArrayList<ItemParams> items;
        public String editSettingsUrl;

        public InfoGroup(ArrayList<ItemParams> items, String editSettingsUrl) {
            this.items = items;
            this.editSettingsUrl = editSettingsUrl;
        }
    }

    /**
     * Same contract as setGroupInfo, for the Contact-keyed map; saveInfo persists the contact
     * under its type and id like any element.
     */
    public static void setElementInfo(Contact element, InfoGroup info) {

        if (element == null)
            return;

        synchronized (elementInfoCache) {

            if (info != null) {

                elementInfoCache.put(element, info);
                saveInfo(element, info);
            } else {
                elementInfoCache.remove(element);
            }
        }
    }

    /**
     * Returns an InfoGroup when getInfoGroup is true and an ExpandableInfoGroup otherwise. Returns
     * null when the text is blank, is not a JSON object, has no non-empty "infoItems" array or
     * yields no usable item. Parse errors are swallowed, so a damaged stored value reads as no
     * info instead of throwing.
     */
    public static Object parseInfo(String strInfo, boolean getInfoGroup) {
        if (StringUtils.isBlank(strInfo))
            return null;

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(strInfo);
        } catch (Exception e) {
        }

        if (jsonObject == null)
            return null;

        JSONArray infoArray = JsonUtils.optJsonArray(jsonObject, "infoItems", null);
        if (infoArray == null || infoArray.length() == 0)
            return null;

        ArrayList<ItemParams> items = null;
        ArrayList<ListItemData> listItems = null;

        boolean anyItem = false;

        // Entries that are not objects, or that parseInfoItem rejects or throws on, are skipped
        // one at a time, so one bad entry does not drop the others.
        for (int i = 0; i < infoArray.length(); i++) {
            JSONObject itemObj = null;
            try {
                itemObj = infoArray.getJSONObject(i);
            } catch (Exception e) {

            }

            if (itemObj == null)
                continue;

            try {

                Object item = parseInfoItem(itemObj, getInfoGroup);
                if (item == null)
                    continue;

                if (getInfoGroup) {
                    if (items == null)
                        items = new ArrayList<ItemParams>();

                    items.add((ItemParams) item);
                } else {

                    if (listItems == null)
                        listItems = new ArrayList<ListItemData>();

                    listItems.add((ListItemData) item);
                }

                anyItem = true;

            } catch (Exception e) {

            }
        }

        if (!anyItem)
            return null;

        // Read only once at least one item was parsed, so an object carrying just a URL and no
        // items gives null.
        String editSettingsUrl = JsonUtils.optString(jsonObject, "editSettingsUrl", null);

        // getInfoGroup decides which list was filled, so only one branch can apply;
        // parentGroupAsStr is looked up only for the expandable form.
        if (getInfoGroup && items != null && items.size() > 0) {

            return new InfoGroup(items, editSettingsUrl);

        } else if (listItems != null && listItems.size() > 0) {

            String parentGroupAsStr = JsonUtils.optString(jsonObject, "parentGroupAsStr", null);
            return new ExpandableInfoGroup(listItems, editSettingsUrl, parentGroupAsStr);
        }

        return null;
    }

    /**
     * Reads through the cache: a hit is returned as is, and a miss loads the stored JSON, parses
     * it as an ExpandableInfoGroup and caches it. When nothing usable is stored, the null result
     * is not cached, so each later call queries the table again. The query runs while the lock is
     * held, so other callers of this map wait for it.
     */
    public static ExpandableInfoGroup getGroupInfo(Element element) {

        if (element == null)
            return null;

        synchronized (groupInfoCache) {

            ExpandableInfoGroup info = groupInfoCache.get(element);

            if (info == null) {

                String infoJson = ElementInfoCache.groupCacheKey(element);

                Object parsed = ElementInfoCache.parseInfo(infoJson, false);

                if (parsed != null && parsed instanceof ExpandableInfoGroup) {
                    info = (ExpandableInfoGroup) parsed;
                    groupInfoCache.put(element, info);
                }
            }

            return info;
        }
    }

    /**
     * For {"infoValues":{"title":"A","note":""},"customId":3}, the blank "note" is dropped, params
     * become {title=A} and position (or index) becomes 3. Without "customId" the value is -1.
     * Returns null when "infoValues" is missing or empty, or holds only blank keys or values.
     */
    public static Object parseInfoItem(JSONObject itemObj, boolean getParams) {
        if (itemObj == null)
            return null;

        JSONObject valuesObj = JsonUtils.optJsonObject(itemObj, "infoValues", null);
        if (valuesObj == null || valuesObj.length() == 0)
            return null;

        HashMap<String, String> params = new HashMap<String, String>();

        Iterator<String> it = valuesObj.keys();

        if (it != null) {

            while (it.hasNext()) {

                String key = it.next();
                if (StringUtils.isBlank(key))
                    continue;

                String value = JsonUtils.optString(valuesObj, key, null);
                if (StringUtils.isBlank(value))
                    continue;

                params.put(key, value);
            }
        }

        if (params.size() == 0)
            return null;

        int customId = JsonUtils.optInt(itemObj, "customId", -1);

        Object result;
        if (getParams) {

            ItemParams item = new ItemParams(params);
            item.position = customId;

            result = item;

        } else {

            ListItemData item = new ListItemData(params);
            item.index = customId;
            // Only list items carry the expanded flag, read from "moreBtnExpanded" into selected.
            item.selected = JsonUtils.optBoolean(itemObj, "moreBtnExpanded", false);

            result = item;
        }

        return result;
    }

    /**
     * Inverse of parseInfoItem. Non-blank params go under "infoValues", "customId" is written only
     * when it is 0 or more, and "moreBtnExpanded" only when true, which only a ListItemData can
     * set. Because -1 is omitted and parseInfoItem defaults to -1, an unset id survives a round
     * trip. Returns null for null, for another type, or when no param passes the blank filter.
     */
    public static JSONObject toInfoItemJson(Object infoItem) {

        if (infoItem == null)
            return null;

        HashMap<String, String> params;
        boolean selected = false;
        int customId = -1;

        if (infoItem instanceof ListItemData) {

           ListItemData listItem = (ListItemData) infoItem;
            selected = listItem.selected;
            customId = listItem.index;
            params = listItem.getMap();

        } else if (infoItem instanceof ItemParams) {

            ItemParams itemParams = (ItemParams) infoItem;

            customId = itemParams.position;
            params = itemParams.getParams();

        } else {

            params = null;
        }

        if (params == null || params.size() == 0)
            return null;

        JSONObject paramsObj = null;

        for (Map.Entry<String, String> entry : params.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();

            if (StringUtils.isBlank(key))
                continue;
            if (StringUtils.isBlank(value))
                continue;

            if (paramsObj == null) {
                paramsObj = new JSONObject();
            }

            try {
                paramsObj.put(key, value);
            } catch (Exception e) {

            }
        }

        JSONObject itemObj = null;

        if (paramsObj != null) {

            try {
                itemObj = new JSONObject();
                itemObj.put("infoValues", paramsObj);
            } catch(Exception e) {

            }
        }

        if (itemObj != null && customId >= 0){

            try {
                itemObj.put("customId", customId);
            } catch(Exception e) {

            }
        }

        if (itemObj != null && selected){

            try {
                itemObj.put("moreBtnExpanded", selected);
            } catch(Exception e) {

            }
        }

        return itemObj;
    }

    /**
     * Returns the info JSON stored for the element's type and id, or null when none is stored or
     * for a null element.
     */
    public static String groupCacheKey(Element element) {
        if (element == null)
            return null;

        return SqlQueries.ElementInfoCaches.selectInfoJson(element.getType(), element.getId());
    }

    /**
     * Serializes either group type; anything else gives null. The top-level object is created only
     * when at least one item serializes, so a group whose items all drop out yields null even with
     * editSettingsUrl or parentGroupAsStr set.
     */
    public static String toInfoJson(Object info) {

        if (info == null)
            return null;

        JSONObject infoObj = null;
        JSONArray infoArray = null;
        String editSettingsUrl = null;
        String parentGroupAsStr = null;

        if (info instanceof ExpandableInfoGroup) {

            ExpandableInfoGroup infoGroup = (ExpandableInfoGroup) info;
            editSettingsUrl = infoGroup.editSettingsUrl;
            parentGroupAsStr = infoGroup.parentGroupAsStr;

            if (infoGroup.items != null) {

                for (int i = 0; i < infoGroup.items.size(); i++) {

                    JSONObject infoItem = toInfoItemJson(infoGroup.items.get(i));
                    if (infoItem != null) {

                        if (infoObj == null)
                            infoObj = new JSONObject();

                        if (infoArray == null)
                            infoArray = new JSONArray();

                        infoArray.put(infoItem);
                    }
                }
            }

        } else if (info instanceof InfoGroup) {

            InfoGroup infoGroup = (InfoGroup) info;
            editSettingsUrl = infoGroup.editSettingsUrl;

            if (infoGroup.items != null) {

                for (int i = 0; i < infoGroup.items.size(); i++) {

                    JSONObject infoItem = toInfoItemJson(infoGroup.items.get(i));
                    if (infoItem != null) {

                        if (infoObj == null)
                            infoObj = new JSONObject();

                        if (infoArray == null)
                            infoArray = new JSONArray();

                        infoArray.put(infoItem);
                    }
                }
            }
        } else {
            return null;
        }

        if (infoObj != null && infoArray != null && infoArray.length() > 0){

            try {
                infoObj.put("infoItems", infoArray);
            } catch (Exception e) {

            }
        }

        if (infoObj != null && editSettingsUrl != null) {

            try {
                infoObj.put("editSettingsUrl", editSettingsUrl);
            } catch (Exception e) {

            }
        }

        if (infoObj != null && parentGroupAsStr != null) {

            try {
                infoObj.put("parentGroupAsStr", parentGroupAsStr);
            } catch (Exception e) {

            }
        }

        String resultJson = null;

        if (infoObj != null) {
            resultJson = infoObj.toString();
        }

        return resultJson;
    }

    /**
     * Same read-through and locking as getGroupInfo, parsing the InfoGroup form; misses are not
     * cached here either.
     */
    public static InfoGroup getElementInfo(Contact element) {

        if (element == null)
            return null;

        synchronized (elementInfoCache) {

            InfoGroup info = elementInfoCache.get(element);

            if (info == null) {

                String infoJson = ElementInfoCache.groupCacheKey(element);

                Object parsed = ElementInfoCache.parseInfo(infoJson, true);

                if (parsed != null && parsed instanceof InfoGroup) {
                    info = (InfoGroup) parsed;
                    elementInfoCache.put(element, info);
                }
            }

            return info;
        }
    }

    /**
     * Creates the backing table once; the composite primary key on the two id columns keeps at
     * most one stored JSON per pair.
     */
    public static void createTable() {

        if (DbHelper.tableExists("ELEMENT_INFO_CACHES"))
            return;

        String query = "CREATE TABLE IF NOT EXISTS [ELEMENT_INFO_CACHES]\n" +
                "(\n" +
                "  [EIC_CAT_ID] integer NOT NULL,\n" +
                "  [EIC_EL_ID] integer NOT NULL,\n" +
                "  [EIC_INFO_JSON] TEXT NULL,\n" +
                "    CONSTRAINT ELEMENT_INFO_CACHES_KEY PRIMARY KEY (EIC_CAT_ID, EIC_EL_ID)\n" +
                ")";

        DbHelper.execSql(query);
    }

    /**
     * A group that serializes to nothing is still passed on, as null JSON.
     */
    public static void saveInfo(Element group, Object info) {

        if (group == null || info == null)
            return;

        String infoJson = toInfoJson(info);

        SqlQueries.ElementInfoCaches.save(group.getType(), group.getId(), infoJson);
    }
}
