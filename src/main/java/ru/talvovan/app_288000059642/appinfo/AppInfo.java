/*
 * Builds the set of app entries from three sources: element rows in the database whose content
 * holds an app_url tag, the active groups from GroupSeeder that carry app attributes, and the
 * promo entries in extraItems. AppItem identity is only elementId plus elementType, so an app
 * found in more than one source stays in the result once. Stored preferences come from init().
 * Until init runs, prefs is null: promo filtering is skipped, markUsed and saveOrder write
 * nothing, and applyOrder resets every AppItem order to zero. saveOrder writes the element order
 * under x_app_order, and applyOrder reads it back into AppItem.order.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.talvovan.app_288000059642.BaseActivity.Payload;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;

public class AppInfo {
    /**
     * Plain value holder for one app entry; equals and hashCode use only elementId and
     * elementType, so entries that differ only in name, url or group are treated as the same app
     * in the result sets.
     */
    public static class AppItem {

        public AppItem(String appName, String appDescription, String appUrl, String appOwnUrls, int element_id, int element_type, Element firstGroup)
        {
            name = appName;
            url = appUrl;
            ownUrls = appOwnUrls;
            elementId = element_id;
            elementType = element_type;
            group = firstGroup;
            order = 0;
        }

        public String getName()
        {
            return StringUtils.valueOrDefault(name, "");
        }

        public String name;
        public String url;
        public String ownUrls;
        public int elementId = -1;
        public int elementType = -1;
        /**
         * Filled only for promo entries, from the text after the second character of their stored
         * preference value; otherwise stays 0.
         */
        public int rank = 0;
        /**
         * Set by applyOrder: a higher value means an earlier place in the saved order, and 0 means
         * not in the saved order.
         */
        public int order = 0;
        public Element group;
        public Payload payload;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || AppItem.class != obj.getClass()) return false;

            AppItem appItem = (AppItem) obj;

            if (elementId != appItem.elementId) return false;
            return elementType == appItem.elementType;
        }

        @Override
        public int hashCode() {
            // Consistent with equals because it uses the same two fields; for example id 10 and
            // type 2 give 10 + 2 * 32 = 74.
            return elementId + elementType * 32;
        }

        @Override
        public String toString()
        {
            return String.format("appItem:n=%s,url=%s,el=%d:%d",
                    StringUtils.valueOrDefault(name, "(empty)"),
                    StringUtils.valueOrDefault(url, "(no_url)"), elementType, elementId);
        }
    }

    /**
     * Parses the tagged field text of an element row; any non-empty is_app value marks it as an
     * app, and without one the method returns null.
     */
    private static AppItem parseAppItem(int elementId, int elementType, String sAppData)
    {
        HashMap<String, String> appData = TagParser.parseFields(sAppData);
        int is_app = StringUtils.valueOrDefault(appData.get("is_app"), "").length();
        if (is_app > 0)
        {
            String appParentGroup = StringUtils.valueOrDefault(appData.get("talvovan_parent_group"), "");
            String appName = StringUtils.valueOrDefault(appData.get("app_name"), "");
            String appDescription = StringUtils.valueOrDefault(appData.get("app_description"), "");
            String appUrl = StringUtils.valueOrDefault(appData.get("app_url"), "");
            String appOwnUrls = StringUtils.valueOrDefault(appData.get("app_ownurls"), "");

            Element firstGroup = null;
            HashSet<Element> groups = new HashSet<Element>();
            if (appParentGroup.length() > 0)
                Catalog.parseElementsWithDefault(groups, appParentGroup, 4);

            // With several parsed parent groups, the one picked follows HashSet iteration order
            // rather than the order in the source string.
            for (Element g : groups)
                if (g != null)
                {
                    firstGroup = g;
                    break;
                }

            // Only the main url is normalized; ownUrls is stored exactly as it was read.
            AppItem rv = new AppItem(appName, appDescription, StringUtils.normalizeUrl(appUrl), appOwnUrls, elementId, elementType, firstGroup);

            return rv;
        }
        return null;
    }

    /**
     * Same rules as parseAppItem, but the field values come in already split out, as read from
     * element attributes.
     */
    private static AppItem createAppItem(int elementId, int elementType, String sIsApp, String sParentGroup, String sName, String sDescription, String sUrl, String sOwnUrls)
    {
        int is_app = StringUtils.valueOrDefault(sIsApp, "").length();
        if (is_app > 0)
        {
            String appParentGroup = StringUtils.valueOrDefault(sParentGroup, "");
            String appName = StringUtils.valueOrDefault(sName, "");
            String appDescription = StringUtils.valueOrDefault(sDescription, "");
            String appUrl = StringUtils.valueOrDefault(sUrl, "");
            String appOwnUrls = StringUtils.valueOrDefault(sOwnUrls, "");

            Element firstGroup = null;
            HashSet<Element> groups = new HashSet<Element>();

            if (appParentGroup.length() > 0)
                Catalog.parseElementsWithDefault(groups, appParentGroup, 4);

            for (Element g : groups)
                if (g != null)
                {
                    firstGroup = g;
                    break;
                }

            return new AppItem(appName, appDescription, StringUtils.normalizeUrl(appUrl), appOwnUrls, elementId, elementType, firstGroup);
        }

        return null;
    }

    /**
     * Result holds AppItems only, and each is added after its element passes
     * ForumHistorySync.hasAccess. Database rows go in first, so they win over equal entries from
     * the later sources.
     */
    public static HashSet<Object> getAppList()
    {
        // добавлем приложения, добавленные к группам
        Cursor cur = null;
        HashSet<Object> rv = new HashSet<Object>();
        try
        {
            QueryBuilder builder = new QueryBuilder("ELEMENTS");
            // Selects rows whose EL_CONTENT matches the <app_url> tag and whose EL_STATE is 0.
            builder.whereLike("EL_CONTENT", "<app_url>", true);
            builder.conditions.put("EL_STATE", 0);
            cur = DbHelper.queryRaw(builder.buildSelect("*"));

            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                do {
                    // Columns 0, 1 and 4 are read as id, type and tagged content, so this relies
                    // on that column order in ELEMENTS under select *.
                    int elementId = cur.getInt(0);
                    int elementType = cur.getInt(1);
                    Element g = Catalog.findElement(elementId, elementType);
                    if (!ForumHistorySync.hasAccess(g))
                        continue;

                    AppItem item = parseAppItem(elementId, elementType, cur.getString(4));

                    if (item != null)
                        rv.add(item);
                     else
                        AppLogger.logError("AppInfo", "getAppList() invalid is_app for " + g.toString());
                }
                while (cur.moveToNext());
            }
        }
        finally {
            if (cur != null)
                cur.close();
        }

        // добвавляем активные группы
        HashSet<Element> groups = new HashSet<Element>();
        // The loop walks a new set built from activeGroups, so changes to activeGroups during the
        // loop do not affect this pass.
        groups.addAll(GroupSeeder.activeGroups);
        for (Element g : groups)
        {
            if (!ForumHistorySync.hasAccess(g))
                continue;

            AppItem item = createAppItem(g.getId(), g.getType(), g.getAttribute("is_app", ""),
                    g.getAttribute("talvovan_parent_group", ""),
                    g.getAttribute("app_name", ""),
                    g.getAttribute("app_description", ""),
                    g.getAttribute("app_url", ""),
                    g.getAttribute("app_ownurls", "")
                    );

            if (item == null) continue;
            // Keeps the item built from the database row when an active group has the same id and
            // type.
            if (!rv.contains(item))
                rv.add(item);
        }

        // и добавляем промо-приложения
        if (prefs != null && extraItems != null)
        {
            for (Map.Entry<Element, AppItem> item : extraItems.entrySet())
            {
                    // Visibility defaults to whether the user is a special auth user. A stored
                    // value longer than two characters overrides it: a first character of '1'
                    // means visible, and the text from index 2 becomes the rank (0 if unparsable).
                    // For example, "1:15" gives visible with rank 15. The rank is written into the
                    // shared AppItem held in extraItems.
                    boolean visible = SessionManager.isSpecialAuthUser();
                    String data = prefs.getValue(Element.toPairString(item.getKey()));
                    if (data != null && data.length() > 2)
                    {
                        visible = StringUtils.firstChar(data) == '1';
                        item.getValue().rank = StringUtils.parseInt(data.substring(2), 0);
                    }

                // No contains check is needed: HashSet.add leaves an existing equal item in place.
                if (visible)
                    rv.add(item.getValue());
            }
        }

        return rv;
    }

    /**
     * Same three sources as getAppList, but each entry must belong to gg instead of passing the
     * access check. Promo entries ignore stored preferences here.
     */
    public static HashSet<AppItem> getAppListFor(Collection<Element> gg)
    {
        // добавлем приложения, добавленные к группам
        Cursor cur = null;
        HashSet<AppItem> rv = new HashSet<>();
        try
        {
            QueryBuilder builder = new QueryBuilder("ELEMENTS");
            builder.whereLike("EL_CONTENT", "<app_url>", true);
            builder.conditions.put("EL_STATE", 0);
            cur = DbHelper.queryRaw(builder.buildSelect("*"));

            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                do {
                    int elementId = cur.getInt(0);
                    int elementType = cur.getInt(1);
                    Element g = Catalog.findElement(elementId, elementType);

                    // Catalog.findElement may give null; such rows are skipped before gg is
                    // consulted.
                    boolean exists = g != null && gg.contains(g);
                    if (!exists) continue;

                    AppItem item = parseAppItem(elementId, elementType, cur.getString(4));

                    if (item != null)
                        rv.add(item);
                     else
                        AppLogger.logError("AppInfo", "getAppList() invalid is_app for " + g.toString());
                }
                while (cur.moveToNext());
            }
        }
        finally {
            if (cur != null)
                cur.close();
        }

        // добвавляем активные группы
        HashSet<Element> groups = new HashSet<Element>();
        groups.addAll(GroupSeeder.activeGroups);
        for (Element g : groups)
        {
            boolean exists = g != null && gg.contains(g);
            if (!exists) continue;

            AppItem item = createAppItem(g.getId(), g.getType(), g.getAttribute("is_app", ""),
                    g.getAttribute("talvovan_parent_group", ""),
                    g.getAttribute("app_name", ""),
                    g.getAttribute("app_description", ""),
                    g.getAttribute("app_url", ""),
                    g.getAttribute("app_ownurls", "")
            );

            if (item == null) continue;
            if (!rv.contains(item))
                rv.add(item);
        }

        // и добавляем промо-приложения
        if (extraItems != null)
            for (Map.Entry<Element, AppItem> item : extraItems.entrySet())
            {
                // A promo entry needs its key in gg, the default brand, and group id 5789 from
                // NClient, all at once.
                boolean exists = gg.contains(item.getKey()) && GroupSeeder.isDefaultBrand() && NClient.getGroupId() == 5789;
                if (exists)
                    rv.add(item.getValue());
            }

        return rv;
    }

    /**
     * Goes by the checks, not the name. It collects each linked element that fails hasAccess under
     * a key that passes it, plus every promo key whose visibility works out to off.
     */
    public static HashSet<Element> getVisibleGroups()
    {
        HashSet<Element> rv = new HashSet<>();

        HashSet<Element> hidden = new HashSet<Element>();
        for (Map.Entry<Element, HashSet<Element>> group : Element.appLinks.entrySet())
        {
            if (!ForumHistorySync.hasAccess(group.getKey()))
                continue;

            for (Element g : group.getValue())
            {
                boolean isVisible = ForumHistorySync.hasAccess(g) && !hidden.contains(g);
                if (!isVisible)
                    rv.add(g);
            }
        }


        // и добавляем промо-приложения
        if (prefs != null && extraItems != null)
        {
            for (Map.Entry<Element, AppItem> item : extraItems.entrySet())
            {
                // As in getAppList, reading the preference also overwrites the promo item's rank.
                boolean visible = SessionManager.isSpecialAuthUser();
                String data = prefs.getValue(Element.toPairString(item.getKey()));
                if (data != null && data.length() > 2)
                {
                    visible = StringUtils.firstChar(data) == '1';
                    item.getValue().rank = StringUtils.parseInt(data.substring(2), 0);
                }

                // Promo keys are collected when the stored or default visibility is off, using the
                // same value format as getAppList.
                if (!visible)
                    rv.add(item.getKey());
            }
        }

        return rv;
    }

    /**
     * Preference store loaded by init; null before init, and every method here checks it before
     * reading or writing.
     */
    private static ObjectStore.StoredObject prefs;
    /**
     * Promo entries keyed by their element; when null, no method adds promo entries.
     */
    public static HashMap<Element, AppItem> extraItems;

    /**
     * Loads the preference object and queues its type; call this before the listing and ordering
     * methods so that preferences take effect.
     */
    public static void init() {
        prefs = ObjectStore.getObject(NetworkCodes.makeObjectId(3, 333));
        ObjectStore.queueType(333);
    }

    /**
     * Elements pass through unchanged, AppItems are resolved through Catalog by id and type, and
     * anything else, including null, gives null.
     */
    public static Element toGroup(Object g)
    {
        if (g instanceof Element)
            return (Element) g;

        if (g instanceof AppItem)
        {
            AppItem item = (AppItem) g;
            return Catalog.getElement(item.elementId, item.elementType);
        }

        return null;
    }

    /**
     * Writes "0:" plus the current time in seconds under the element's pair key. For a promo
     * entry, getAppList then reads the leading 0 as hidden and the time as its rank.
     */
    public static void markUsed(Object g)
    {
        Element group = toGroup(g);
        if (group == null || prefs == null) return;
        long now = SessionManager.currentTimeSeconds();
        String value = String.format("0:%d", now);
        prefs.putValue(Element.toPairString(group), value);
    }

    /**
     * Entries that do not resolve to an element are dropped. If none resolve, the saved order is
     * left untouched; otherwise x_app_order is overwritten with the whole list.
     */
    public static void saveOrder(List<?> list)
    {
        if (list == null || list.size() == 0) return;
        List<Element> out = new ArrayList<>();
        if (list != null)
            for (Object o : list) {
                Element c = toGroup(o);
                if (c != null)
                    out.add(c);
            }

        if (out.size() == 0)
            return;

        String orderData = Catalog.serializeElements(out);
        if (prefs != null)
            prefs.putValue("x_app_order", orderData);
    }

    /**
     * Element entries are resolved but left unchanged; only AppItems get an order.
     */
    public static void applyOrder(List<Object> list)
    {
        if (list == null || list.size() == 0) return;
        if (prefs == null) {
            for (Object item : list)
                if (item instanceof AppItem)
                    ((AppItem) item).order = 0;
            return;
        }

        List<Element> order = new ArrayList<>();
        String orderData = prefs.getValue("x_app_order");
        if (orderData != null)
            Catalog.parseElementsWithDefault(order, orderData, 4);

        int orderCount = order.size();
        for (Object item : list)
        {
            Element group = toGroup(item);
            if (group == null) continue;
            if (item instanceof AppItem)
            {
                AppItem pa = (AppItem) item;
                // A saved order of A, B, C gives A 3, B 2, C 1, and any app not in it 0, so
                // sorting by descending order restores the saved sequence.
                int iOrder = order.indexOf(group);
                if (iOrder >= 0)
                    pa.order = orderCount - iOrder;
                else
                    pa.order = 0;
            }
        }
    }
}
