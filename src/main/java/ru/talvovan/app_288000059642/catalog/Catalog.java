/*
 * Holds one ElementRegistry per category in a concurrent map; getCatalog creates registries on
 * demand, and category 2 is the main catalog. loadFromDb fills the registries from the ELEMENTS
 * and LINKS tables. loadNewFromDb then pulls only rows whose operation id is above lastOperationId
 * and posts change events through EventBus. loadStatuses applies status and live-message rows past
 * lastSerModId, and prepareOffline schedules clearing them after a delay. Helpers parse and write
 * "category:id" keys, filter private content by access level and read per-group settings. reset
 * swaps in an empty map and clears the old registries.
 */
package ru.talvovan.app_288000059642.catalog;

import android.database.Cursor;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class Catalog {
    // --- Fields ---
    private static Map<Integer, ElementRegistry> catalogs = new ConcurrentHashMap<>();

    /**
     * Declared after catalogs, so static initialization already has the map when getCatalog runs;
     * loadFromDb and reset reassign these from the current map.
     */
    public static ElementRegistry mainCatalog = getCatalog(2);
    public static ElementRegistry secondaryCatalog = getCatalog(1);

    /**
     * Highest applied operation id. applyUpdatesFromDb and loadNewFromDb read only rows above it,
     * and loadFromDb refuses to run while it is positive.
     */
    public static int lastOperationId = 0;
    /**
     * Highest SO_SERMOD already read by loadStatuses; the offline drop task sets it back to 0 so
     * the next load rereads every status row.
     */
    public static int lastSerModId = 0;

    /**
     * Null when no drop job exists; the job clears it when it runs, so calls made before that
     * reuse the same Runnable.
     */
    public static Runnable dropStatusesTask = null;

    // --- Key helpers ---

    /** Проверка: у элемента ненулевой ключ (тип или id) */
    public static boolean hasKey(Element el) {
        return el != null && isNonZeroKey(el.getType(), el.getId());
    }

    // --- DB loading & updates ---

    /** Загружает из БД изменённый профиль текущего пользователя */
    public static void applyUpdatesFromDb() {
        // Without a group record there is nothing to write the profile into.
        if (NClient.getSession().getGroupRecord() == null)
            return;

        QueryBuilder queryBuilder = new QueryBuilder("ELEMENTS");
        queryBuilder.conditions.put("EL_CAT_ID", 2);
        // Matches only the current user's own row in category 2, and only if it changed after
        // lastOperationId.
        queryBuilder.conditions.put("EL_ID", NClient.getRvsId());
        queryBuilder.conditions.put("OPERATION_INCREMENT_ID > ", lastOperationId);

        Cursor reader = null;
        try {
            reader = DbHelper.queryRaw(queryBuilder.buildSelect("*"));
            if (reader != null && reader.getCount() > 0) {
                if (reader.moveToFirst()) {
                    // Only the first matching row is applied; columns 2, 4 and 5 follow the same
                    // layout loadFromDb passes to setContent.
                    NClient.getSession().getGroupRecord().setContent(reader.getString(2), reader.getString(4), reader.getInt(5));
                }
            }
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    private static String normalizeContent(Element el, Cursor reader) {
        String res = reader.getString(4);
        // Only category 2 elements whose text holds a private section are filtered. Columns 0 and
        // 1 are the id and category, and the filtered text is written back to EL_CONTENT, so the
        // stored row is replaced with the filtered form.
        if ((el.getType() == 2) && res.contains("</private>")) {
            res = doFilterContent(reader.getInt(0), reader.getInt(1), res);
            QueryBuilder queryBuilder = new QueryBuilder("ELEMENTS");
            queryBuilder.conditions.put("EL_ID", reader.getInt(0));
            queryBuilder.conditions.put("EL_CAT_ID", reader.getInt(1));
            queryBuilder.values.put("EL_CONTENT", res);
            DbHelper.execSql(queryBuilder.buildUpdate());
        }
        return res;
    }

    public static void loadFromDb() {
        // Refetched from the current map, which reset may have replaced.
        mainCatalog = getCatalog(2);
        if (lastOperationId > 0) {
            AppLogger.logWarning("CATALOG", "dbLoad(): ignored");
            return;
        }

        AppLogger.logInfo("CATALOG", "dbLoad(): started");
        SessionManager.logEvent("CONTACTS_CHECK", "dbLoad");

        // The guard above makes this 0. The maximum tracked in both loops is overwritten with it,
        // so lastOperationId is still 0 after a full load, and the next loadNewFromDb selects
        // every row above 0.
        int _lastOperationId = lastOperationId;
        Cursor reader = null;

        try {
            QueryBuilder queryBuilder = new QueryBuilder("ELEMENTS");
            queryBuilder.conditions.put("EL_CAT_ID", ElementRegistry.TYPES);
            reader = DbHelper.queryRaw(queryBuilder.buildSelect("*"));
            if (reader != null && reader.getCount() > 0) {
                if (reader.moveToFirst()) {
                    do {
                        // getCatalog creates a registry the first time a category appears in the
                        // table.
                        ElementRegistry catalog = getCatalog(reader.getInt(1));
                        Element el = catalog.createElement(reader.getInt(0), true);
                        // Category -1 maps to the RootRegistry that getCatalog builds for
                        // 0xffffffff; these rows are also written to the session log.
                        if (catalog.type == -1) {
                            SessionManager.logEvent("CONTACTS_CHECK",
                                    String.format("%d:%d > %s", el.getType(), el.getId(), reader.getString(2)));
                        }
                        el.setContent(reader.getString(2), reader.getString(4), reader.getInt(5));
                        if (lastOperationId < reader.getInt(6))
                            lastOperationId = reader.getInt(6);
                    } while (reader.moveToNext());
                }
            }
        } finally {
            if (reader != null)
                reader.close();
        }

        // Links are read after every element row, so both ends can be looked up. Columns 0 and 1
        // are the parent's id and category, 2 and 3 the child's. A row where either end comes back
        // null is logged and skipped.
        QueryBuilder queryBuilder = new QueryBuilder("LINKS");
        queryBuilder.conditions.put("LINK_CAT_ID_1", ElementRegistry.TYPES);
        queryBuilder.conditions.put("LINK_CAT_ID_2", ElementRegistry.TYPES);
        queryBuilder.conditions.put("LINK_TAG >= ", 0); // все отношения
        try {
            reader = DbHelper.queryRaw(queryBuilder.buildSelect("*"));
            if (reader != null && reader.getCount() > 0) {
                if (reader.moveToFirst()) {
                    do {
                        Element ctx = getElement(reader.getInt(0), reader.getInt(1));
                        Element el = getElement(reader.getInt(2), reader.getInt(3));
                        if (ctx != null && el != null) {
                            // The flag passed to addParent is true only when column 4 holds 0.
                            el.addParent(ctx, reader.getInt(4) == 0);
                            if (lastOperationId < reader.getInt(6))
                                lastOperationId = reader.getInt(6);
                        } else {
                            AppLogger.logWarning("CATALOG", String.format("broken link(%d,%d,%d,%d)",
                                    reader.getInt(0), reader.getInt(1), reader.getInt(2), reader.getInt(3)));
                        }
                    } while (reader.moveToNext());
                }
            }
        } finally {
            if (reader != null)
                reader.close();
        }

        lastOperationId = _lastOperationId;

        AppLogger.logInfo("CATALOG", "dbLoad(): end");
        NClient.updateServers();

        // Rebuilt after the links, because the accessible set reads the root's child links.
        AccessibleContacts.refreshAccessible();
        PublicFileStorage.loadSettings(false);
        HomepageManager.loadSettings(false);

        // Event 1 announces that a full load finished for the categories in TYPES.
        EventBus.post(1, 0, 0, ElementRegistry.TYPES);
    }

    /**
     * Incremental load across all categories: the user's profile first, then every element row
     * above lastOperationId. The new maximum is kept in a local, so lastOperationId only advances
     * at the end.
     */
    public static void loadNewFromDb() {
        HashSet<Element> result = new HashSet<>();

        AppLogger.logInfo("CATALOG", "dbLoadNew(): started lastMaxOperationID=" + String.valueOf(lastOperationId));
        applyUpdatesFromDb();

        int newMaxOperationId = lastOperationId;

        QueryBuilder queryBuilder = new QueryBuilder("ELEMENTS");
        queryBuilder.conditions.put("OPERATION_INCREMENT_ID > ", lastOperationId);
        Cursor reader = null;
        try {
            reader = DbHelper.queryRaw(queryBuilder.buildSelect("*"));
            if (reader != null && reader.getCount() > 0) {
                if (reader.moveToFirst()) {
                    do {
                        Element el = getCatalog(reader.getInt(1)).createElement(reader.getInt(0), true);
                        result.add(el);
                        String content = reader.getString(4);
                        // The raw content is set first and replaced only when normalizeContent
                        // changed it; in that case the database row has already been rewritten
                        // too.
                        el.setContent(reader.getString(2), content, reader.getInt(5));
                        String filteredContent = normalizeContent(el, reader);
                        if (!filteredContent.equals(content))
                            el.setContent(reader.getString(2), filteredContent, reader.getInt(5));
                        onElementLoaded(el);
                        if (newMaxOperationId < reader.getInt(6))
                            newMaxOperationId = reader.getInt(6);
                    } while (reader.moveToNext());
                }
            }
        } finally {
            if (reader != null)
                reader.close();
        }
        AppLogger.logInfo("CATALOG", "dbLoadNew(): end");
        AccessibleContacts.refreshAccessible();
        PublicFileStorage.loadSettings(false);
        HomepageManager.loadSettings(false);

        sendElementsUpdate(result);
        // Advanced after sendElementsUpdate, so the posted events still carry the previous
        // lastOperationId.
        lastOperationId = newMaxOperationId;
    }

    /**
     * Empty; loadNewFromDb calls it once for each element it reads.
     */
    public static void onElementLoaded(Element el) {
        // hook
    }

    // --- Statuses ---

    public static void loadStatuses() {
        // SO_TYPE 1 rows carry a status and SO_TYPE 2 rows a live message; only rows modified
        // after lastSerModId are selected.
        String sql = SqlQueries.Contacts.selectSerObjMod(lastSerModId) + " AND SEROBJ.SO_TYPE IN (1,2)";
        // endUpdate runs in the finally block, so the update bracket closes even if a row fails.
        Contact.beginUpdate();
        Cursor reader = null;
        try {
            reader = DbHelper.queryRaw(sql);
            if (reader != null && reader.getCount() > 0) {
                if (reader.moveToFirst()) {
                    do {
                        // The cast assumes every row's id belongs to the main catalog and loads as
                        // a Contact.
                        Contact cont = (Contact) Catalog.mainCatalog.load(reader.getInt(0));
                        int type = reader.getInt(1);
                        boolean statusChanged = false;
                        if (type == 1) {
                            String state = reader.getString(5);
                            cont.status.applyStatus(state, reader.getInt(3), "doLoadStatuses");
                            SessionManager.logEvent("STATUSTEST", String.format("user=%d new status -> %s",
                                    cont.getId(), state));
                            statusChanged = true;
                        } else if (type == 2) {
                            cont.setLiveMessage(reader.getString(5));
                        }

                        // The avatar cache is updated for every row; the result is logged only for
                        // status rows.
                        boolean changed = AvatarUtils.updateCache(cont, false);
                        if (statusChanged)
                            SessionManager.logEvent("STATUSTEST", String.format("user=%d cache changed -> %s",
                                    cont.getId(), changed));
                    } while (reader.moveToNext());
                }
            }
        } finally {
            if (reader != null)
                reader.close();
            Contact.endUpdate();
        }

        // Taken from the table after the loop, so rows written during the loop also count as seen;
        // the value is 0 when there are no rows.
        lastSerModId = DbHelper.getOneInt(SqlQueries.SerObj.newFilter(1, 2)
                .buildSelect("Max(SO_SERMOD)"), 0);
    }

    // --- Event sending ---

    public static void sendElementsUpdate(HashSet<Element> changed) {
        // Copied into a list so it can be sorted; a null or empty set posts nothing.
        ArrayList<Element> list = new ArrayList<>();
        if (changed != null)
            list.addAll(changed);

        if (list.size() <= 0)
            return;

        if (list.size() == 1) {
            // One element gets the same two events as sendElement: one on channel 0 for all
            // listeners and one on its own type.
            Element el = list.get(0);
            EventBus.post(3, 0, lastOperationId, el);
            EventBus.post(3, el.getType(), lastOperationId, el);
        } else {
            // one event for all elements, then one event per catalog
            Collections.sort(list, Element.idComparator());
            // Channel 0 receives the original set, not the sorted list.
            EventBus.post(3, 0, lastOperationId, changed);

            // Splits the sorted list into runs of equal getType and posts each run. For types
            // [1,1,2] this sends (start 0, count 2) and then (start 2, count 1). The runs match
            // whole catalogs only if idComparator keeps equal types together.
            int sublistStartIdx = 0;
            int nextElementsCount = 1;
            int currentType = list.get(0).getType();
            for (int i = 1; i < list.size(); i++) {
                if (currentType == list.get(i).getType()) {
                    nextElementsCount++;
                } else {
                    sendSublist(list, sublistStartIdx, nextElementsCount);

                    currentType = list.get(i).getType();
                    sublistStartIdx = i;
                    nextElementsCount = 1;
                }
            }

            // send the last list
            sendSublist(list, sublistStartIdx, nextElementsCount);
        }
    }

    /**
     * Null is ignored; otherwise it posts to channel 0 and to the element's own type, with the
     * current lastOperationId.
     */
    public static void sendElement(Element el) {
        if (el != null) {
            EventBus.post(3, 0, lastOperationId, el);
            EventBus.post(3, el.getType(), lastOperationId, el);
        }
    }

    private static void sendSublist(ArrayList<Element> list, int start, int count) {
        if (count <= 0)
            return;

        int type = list.get(start).getType();
        if (count == 1) {
            // A run of one posts the element itself; longer runs post a subList view backed by the
            // list.
            EventBus.post(3, type, lastOperationId, list.get(start));
        } else {
            EventBus.post(3, type, lastOperationId, list.subList(start, start + count));
        }
    }

    // --- Offline handling ---

    public static void prepareOffline() {
        AppLogger.logError("STATUSES", "doPrepareOffline+");
        // The Runnable is created only once per pending drop.
        if (dropStatusesTask == null) {
            dropStatusesTask = new Runnable() {
                @Override
                public void run() {
                    AppLogger.logError("STATUSES", "dropAllStatuses>run");
                    dropStatusesTask = null;
                    // If the connection came back before the delay ran out, statuses are kept.
                    if (NClient.isConnected())
                        return;

                    lastSerModId = 0;

                    Contact.beginUpdate();
                    try {
                        // Every main-catalog element is cast to Contact and gets an empty status
                        // and live message inside one update bracket.
                        for (Element el : mainCatalog.getElements().values()) {
                            Contact cont = (Contact) el;
                            cont.status.applyStatus(null, 0, "dropAllStatuses");
                            cont.setLiveMessage(null);
                        }
                    } finally {
                        Contact.endUpdate();
                    }
                }
            };
        }

        long jobEnds = NClient.lastJobTimeMillis + 420000L; // 7-минутный таймер
        long current = System.currentTimeMillis();
        // Waits until 7 minutes after the last network job. For example, a job 60 s ago leaves
        // 420000 - 60000 = 360000 ms. If that point has passed the result is 0, which the next
        // line raises to 100 ms.
        int msecsLess = current <= jobEnds ? (int) (jobEnds - current) : 0;
        msecsLess = Math.max(100, msecsLess);
        AppLogger.logWarning("STATUSES", String.format("before dropAllStatuses = %d ms", msecsLess));

        WakeLockJobQueue.addDelayedJob(dropStatusesTask, msecsLess);
    }

    // --- Registry / lookup ---

    public static ElementRegistry getCatalog(int category) {
        ElementRegistry catalog = (ElementRegistry) catalogs.get(category);
        if (catalog == null) {
            // As an int, 0xffffffff is -1, which gets a RootRegistry; every other category gets a
            // plain ElementRegistry. The new registry is stored, so later calls reuse it.
            if (category != 0xffffffff)
                catalog = new ElementRegistry(category);
            else
                catalog = new ElementRegistry.RootRegistry(category);
            catalogs.put(category, catalog);
        }
        return catalog;
    }

    /**
     * The arguments are id then category, the reverse of the "category:id" text form.
     */
    public static Element getElement(int id, int category) {
        return getCatalog(category).load(id);
    }

    /** Parses a reference of the form category:id, e.g. 3:481923 */
    public static Element parseElement(String s) {
        // For "3:481923" this reads category 3 and id 481923, then goes through getElement, which
        // creates the registry if needed.
        StringUtils.Tokenizer toks = new StringUtils.Tokenizer(s);
        int cat = toks.readIntUntil(':', 0);
        int id = StringUtils.toInt(toks.rest(), 0);
        return getElement(id, cat);
    }

    /**
     * Reads "category:id;category:id" pairs, the format serializeElements writes. Pairs with a
     * zero part are skipped and not counted, so "2:15;0:7" adds one element and returns 1.
     */
    public static int parseElementList(Collection<Element> elements, String content) {
        if (StringUtils.isEmpty(content))
            return 0;

        StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(content);
        int count = 0;
        while (!tokens.isAtEnd()) {
            int category = tokens.readIntUntil(':', 0);
            int id = tokens.readIntUntil(';', 0);
            if ((category != 0) && (id != 0)) {
                elements.add(getElement(id, category));
                count++;
            }
        }
        return count;
    }

    public static int parseElementsWithDefault(Collection<Element> elements, String content,
            int defaultCategory) {
        if (elements == null)
            return 0;

        if (StringUtils.isEmpty(content))
            return 0;

        StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(content);
        int count = 0;
        while (!tokens.isAtEnd()) {
            // The first number is the category when a ':' follows; otherwise it is an id placed in
            // defaultCategory.
            int id = tokens.readInt(0);
            if (tokens.current() == ':') {
                tokens.skip(1);
                int realId = tokens.readInt(0);
                if ((id != 0) && (realId != 0)) {
                    Element el = Catalog.getElement(realId, id);
                    elements.add(el);
                    count++;
                }
            } else {
                // check if id is not zero
                if (id != 0) {
                    // A bare id is dropped when defaultCategory is 0, and a bare 0 stops parsing.
                    // With default 2, "5;2:9" gives (5,2) and (9,2).
                    if (defaultCategory != 0) {
                        Element el = getElement(id, defaultCategory);
                        elements.add(el);
                        count++;
                    }
                } else
                    break;
            }
            // Steps over the single separator character after each entry.
            tokens.skip(1);
        }
        return count;
    }

    public static Element getOrCreateElement(int id, int category, String code) {
        // Tries the lookup without creating anything. Only on a miss does getCatalog create the
        // registry, and loadOrPlaceholder then receives the code.
        Element c = findElement(id, category);
        if (c == null)
            c = getCatalog(category).loadOrPlaceholder(id, code);

        return c;
    }

    /** Return null if catalog does not exist */
    public static ElementRegistry findCatalog(int category) {
        return catalogs.get(category);
    }

    // --- Access / filtering ---

    private static String doFilterContent(int cid, int category, String content) {
        if (category != 2)
            return content;

        // Lower numbers mean more rights: 0 full, 10 inner contact, 20 organization, 30 none.
        int rights = getAccessLevel(cid);

        StringUtils.Tokenizer toks = new StringUtils.Tokenizer(content);
        StringBuilder sbRes = new StringBuilder(toks.readUntil("</edit>"));

        while (!toks.isEnd()) {
            sbRes.append(toks.readUntil("<private "));
            if (toks.pos > -1) {
                // A section without right= defaults to 40, which is above every level
                // getAccessLevel returns, so every reader keeps it.
                int eltRight = 40;
                if (toks.find("right=", true, true) > -1) // позиция
                                                          // после 'right='
                    eltRight = toks.readInt(40);

                toks.skipPast('>');
                String privText = toks.readUntil("</private>");
                // A section is kept when the reader's level is at or below its right. A reader at
                // 10 keeps right=20 but loses right=0.
                if (rights <= eltRight)
                    sbRes.append(privText);
            }
        }

        // The closing tag is always appended to the result.
        sbRes.append("</edit>");
        return sbRes.toString();
    }

    protected static int getAccessLevel(int id) {
        if ((NClient.getGroup() == null) || (mainCatalog == null))
            return 30; // no rights
        // Personal-organization sessions get full rights for every id.
        if (GroupSeeder.isRvsOneOrg()) // NC.Group - это
                                       // одна из личных организаций
            return 0; // max rights
        if (id == NClient.getRvsId())
            return 0; // max rights

        Contact user = (Contact) mainCatalog.get(id);
        if (user == null)
            return 30; // no rights
        boolean userIsInnerOrg = false;

        // проверяю, является ли юзер id из тега <private> внутренним контактом?
        Element group = NClient.getGroup();
        if (GroupSeeder.isRvsOneOrg()) // NC.Group - это одна из личных организаций
            userIsInnerOrg = Element.isVisible(user);
        else
            for (Element ctx : group.getParentLinks().snapshot()) {
                if (ctx.getType() != 1)
                    continue;
                userIsInnerOrg = ctx.containsChild(user);
                if (userIsInnerOrg)
                    break;
            }

        if (userIsInnerOrg) {
            return 10;
        } else {
            // Users that are not inner get level 20 only when they appear in allOrganizations.
            if (Contact.allOrganizations != null) {
                if (Contact.allOrganizations.contains(user)) { // user - это организация

                    return 20; // 3-й уровень приватности
                }
            }
        }
        return 30; // уровень "все остальные"
    }

    // --- Misc resolvers ---

    /** Return null if catalog does not exist */
    public static Element findElement(int id, int category) {
        // Unlike getElement, this never creates a registry; it returns null for an unknown
        // category.
        ElementRegistry catalog = findCatalog(category);
        if (catalog == null)
            return null;

        return catalog.get(id);
    }

    public static Element findElementByKey(String key) {
        StringUtils.Tokenizer toks = new StringUtils.Tokenizer(key);
        // The key has the same "category:id" shape as in parseElement, but the lookup does not
        // create anything.
        int cid = toks.readIntUntil(':', 0);
        ElementRegistry catalog = findCatalog(cid);
        if (catalog == null)
            return null;

        int id = StringUtils.toInt(toks.rest(), 0);
        return catalog.get(id);
    }

    // --- Serialization helpers ---

    public static String serializeElements(Collection<Element> elements) {
        if (elements == null) {
            // A null collection yields the text "null", and an empty one yields an empty string.
            // Null entries are skipped, so {2:15, null, 1:7} becomes "2:15;1:7".
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        for (Element el : elements) {
            if (el == null)
                continue;

            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(el.getType());
            sb.append(':');
            sb.append(el.getId());
        }
        return sb.toString();
    }

    // --- State / debug ---

    public static String describeState() {
        StringBuilder s = new StringBuilder("Container.state:");
        if (catalogs != null)
            s.append(String.format(" catalogs_count=%s", String.valueOf(catalogs.size())));
        else
            s.append(" no catalogs");

        return s.toString();
    }

    // --- Content fetch / helpers ---

    /**
     * Returns EL_CONTENT of the element for caption and variant, preferring the
     * group-specific variant, or defaultValue if none is found.
     */
    public static String getContent(String caption, String variant, String defaultValue) {
        // Returns the default right away only when both caption and variant are null.
        if ((caption == null) && (variant == null))
            return defaultValue;

        String result = null;
        if (DbHelper.isInstanceReady()) {
            // company selection
            String suffix = String.valueOf(NClient.getGroupId());
            if (GroupSeeder.isAnyOrgOrComBrand()) {
                suffix = NClient.getGroupKey();
            }

            if (suffix.length() > 0) {
                QueryBuilder sql = SqlQueries.Elements.newElementFilter(7,
                        caption, String.format("%s_%s", variant, suffix));
                result = DbHelper.getOneString(sql.buildSelect("EL_CONTENT"), null);
            }

            // Falls back to the plain variant. If the database is not ready, neither query runs
            // and defaultValue is returned.
            if (result == null) {
                QueryBuilder sql = SqlQueries.Elements.newElementFilter(7, caption, variant);
                result = DbHelper.getOneString(sql.buildSelect("EL_CONTENT"), defaultValue);
            }
        }

        return (result != null) ? result : defaultValue;
    }

    /** The named setting (name) in the content of caption and variant, or defaultValue. */
    public static String getSetting(String caption, String variant, String name, String defaultValue) {
        // An empty string stands in for missing content, so TagParser decides whether defaultValue
        // applies.
        return TagParser.getValue(getContent(caption, variant, ""), name, defaultValue);
    }

    public static String getFormattedContent(String caption, String variant,
            String s0, String s1) {
        String fmt = getContent(caption, variant, "");
        return TagParser.format(fmt, s0, s1);
    }

    // --- Reset ---

    public static void reset() {
        // Clearing this lets loadFromDb run again.
        lastOperationId = 0;

        Map<Integer, ElementRegistry> prevCatalogs = catalogs;
        // The map is swapped before the old registries are cleared, so lookups made from here on
        // create fresh registries.
        catalogs = new ConcurrentHashMap<Integer, ElementRegistry>();

        mainCatalog = getCatalog(2);
        secondaryCatalog = getCatalog(1);

        CurrentUser.clearCurrentUser();
        ActiveUser.reset();
        Contact.resetAppLinks();
        Element.resetAppLinks();

        try {
            // Old registries are emptied last, and any exception raised while clearing them is
            // swallowed.
            for (ElementRegistry cats : prevCatalogs.values()) {
                cats.clearElements();
            }
        } catch (Exception e) {
            // failsafe GUARD for all cases
        }
    }

    public static boolean isNonZeroKey(int category, int key) {
        // False only when both parts are 0; for example (0, 5) and (3, 0) both count as keys.
        return ((key != 0) || (category != 0)); // check id (0) and type (0)
    }
}
