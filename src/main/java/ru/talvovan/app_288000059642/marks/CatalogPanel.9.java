package ru.talvovan.app_288000059642.marks;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.Notice;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.NewsJsonUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;

public class CatalogPanel implements View.OnClickListener {
    private static boolean firstLaunch = true;
    private static SoftReference<RequestJob> requestJobRef;
    private ArrayList<UserNode> nodes = new ArrayList<>();
    private HashMap<String, Drawable> drawableCache = new HashMap<>();
    private Element lastOrg = null;
    private int selectedIndex = -1;
    private HashSet<String> expandedKeys = new HashSet<>();

    public static class RootInfoTask extends BaseAsyncTask {
        private String requestUrl;
        private boolean firedOnly;
        private String subgroupType;
        public int pageSize;
        private String minitelId;
        private String groupId;
        public int selectedPosition;
        public boolean expanded = false;
        private String title;
        private String error;
        private boolean privateOnly;
        private ArrayList<HistoryChunk> items = null;
        private int itemCount = -1;

        /**
         * True only when this task was given a group id and the chunk's peer id equals it. A null
         * id, a null chunk or a null peer id all give false.
         */
        private boolean belongsTo(HistoryChunk root) {
            String groupId = this.groupId;
            if (groupId == null)
                return false;
            return root == null || root.getPeerId() == null ? false : root.getPeerId().equals(groupId);
        }

        /**
         * Builds the rows in display order: the root chunk, then departments, then branches, then
         * groups, then an optional "more" row. On any format error it sets error and returns
         * before items is assigned, so the result carries no rows.
         */
        private void parseResponse17(String response) {
            try {
                JSONObject jdoc = new JSONObject(response);
                JSONObject jinfo = NewsJsonUtils.getObject(jdoc, "info", null);
                if (jinfo == null) {
                    AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse no jsonobject \"info\"", StringUtils.describe(response, "(null)")));
                    error = "Ошибка формата в ответе на запрос каталога";
                    return;
                }
                // The root needs "info" and "info.minitel". "name" is optional and may stay null.
                String minitel = NewsJsonUtils.getString(jinfo, "minitel", null);
                if (minitel == null) {
                    AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse no jsonobject \"minitel\"", StringUtils.describe(response, "(null)")));
                    error = "Ошибка формата в ответе на запрос каталога";
                    return;
                }
                String name = NewsJsonUtils.getString(jinfo, "name", null);
                HistoryChunk root = new HistoryChunk(firedOnly, name, minitel, null, "корень", subgroupType);
                // itemCount tracks flat row positions with the root row at 0. Each root member
                // adds one row, and each department or branch adds one row for itself plus its
                // member count.
                itemCount = 0;

                JSONArray jmems = NewsJsonUtils.getArray(jdoc, "members", null);
                if (jmems == null) {
                    AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse no jsonobject \"members\"", StringUtils.describe(response, "(null)")));
                    error = "Ошибка формата в ответе на запрос каталога";
                    return;
                }

                ArrayList<Notice> msgs = new ArrayList<>();
                for (int i = 0; i < jmems.length(); ++i) {
                    JSONObject jobj = jmems.getJSONObject(i);
                    if (jobj == null)
                        continue;
                    Notice c = parseContact(jobj, firedOnly, minitel);
                    if (c != null) {
                        msgs.add(c);
                    }
                }
                // The second argument is true unless the server sets members_last_page. A missing
                // flag therefore counts as more members to load.
                root.addMembers(msgs, !NewsJsonUtils.getBoolean(jdoc, "members_last_page", false), requestUrl);
                itemCount += root.getMemberCount();

                JSONObject jsubgr = NewsJsonUtils.getObject(jdoc, "subgroups", null);
                if (jsubgr == null) {
                    AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse no jsonobject \"subgroups\"", StringUtils.describe(response, "(null)")));
                    error = "Ошибка формата в ответе на запрос каталога";
                    return;
                }
                // A missing subgroups_last_page counts as not the last page, so a "more" row is
                // appended.
                boolean isLastPage = NewsJsonUtils.getBoolean(jdoc, "subgroups_last_page", false);

                // n counts only subgroups that parsed to a non-null chunk. It becomes the offset
                // for the next page.
                int n = 0;
                ArrayList<HistoryChunk> list1 = new ArrayList<>();
                jmems = NewsJsonUtils.getArray(jsubgr, "departments", null);
                if (jmems != null) {
                    for (int i = 0; i < jmems.length(); ++i) {
                        JSONObject ji = jmems.getJSONObject(i);
                        if (ji == null)
                            continue;
                        HistoryChunk g = parseGroupInfo(ji, firedOnly, "отдел", minitel, subgroupType, requestUrl);
                        if (g != null) {
                            ++itemCount;
                            if (belongsTo(g)) {
                                // This is the row index of the matching subgroup. With 3 root
                                // members, the first department lands at 3 + 1 = 4. If none match,
                                // selectedPosition keeps the -1 set by the constructor.
                                selectedPosition = itemCount;
                            }
                            itemCount += g.getMemberCount();
                            list1.add(g);
                            ++n;
                        }
                    }
                }

                jmems = NewsJsonUtils.getArray(jsubgr, "branches", null);
                if (jmems != null) {
                    for (int i = 0; i < jmems.length(); ++i) {
                        JSONObject ji = jmems.getJSONObject(i);
                        if (ji == null)
                            continue;
                        HistoryChunk g = parseGroupInfo(ji, firedOnly, "филиал", minitel, subgroupType, requestUrl);
                        if (g != null) {
                            ++itemCount;
                            if (belongsTo(g)) {
                                selectedPosition = itemCount;
                            }
                            itemCount += g.getMemberCount();
                            list1.add(g);
                            ++n;
                        }
                    }
                }

                jmems = NewsJsonUtils.getArray(jsubgr, "groups", null);
                if (jmems != null) {
                    for (int i = 0; i < jmems.length(); ++i) {
                        JSONObject ji = jmems.getJSONObject(i);
                        if (ji == null)
                            continue;
                        HistoryChunk g = parseGroupInfo(ji, firedOnly, "группа", minitel, subgroupType, requestUrl);
                        if (g != null) {
                            ++itemCount;
                            if (belongsTo(g)) {
                                selectedPosition = itemCount;
                            }
                            list1.add(g);
                            ++n;
                        }
                    }
                }
                // items is assigned only after every subgroup list has been read, so an early
                // return leaves it null.
                items = new ArrayList<>();
                items.add(root);
                items.addAll(list1);

                if (!isLastPage) {
                    // The "more" row holds two URLs joined by CRLF: the request that produced this
                    // page, then the subgroups URL starting at offset n.
                    HistoryChunk more = new HistoryChunk(firedOnly, "", "", minitel, "еще", subgroupType);
                    more.setOffset(n);
                    more.setMoreItem(true);
                    more.setLoadUrl(String.format("%s\r\n%s", requestUrl, ReloadTask.buildSubgroupsUrl(minitel, n, firedOnly, false)));
                    items.add(more);
                }
            } catch (Exception ex) {
                error = "Ошибка формата в ответе на запрос каталога";
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse except %s", StringUtils.describe(response, "(null)")), ex);
            }
        }

        /**
         * The reload flag is stored in expanded and passed through unchanged to
         * CatalogLoadResult.expanded.
         */
        public RootInfoTask(String minitel, String id, int pageSize, boolean reload, boolean firedOnly, boolean privateOnly, String subgroupType, String title) {
            this.minitelId = minitel;
            this.groupId = id;
            this.expanded = reload;
            this.firedOnly = firedOnly;
            this.privateOnly = privateOnly;
            this.subgroupType = subgroupType;
            this.title = title;
            this.selectedPosition = -1;
            this.pageSize = pageSize;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection conn = null;
            // replaceAll treats minitelId as a regex replacement string. A '$' or '\' in it is
            // read as a group reference or an escape, not taken literally.
            String url = SessionManager.replaceTemplateTokens(TalvovanUrls.catalogInfoUrl()).replaceAll("__MINITEL__", minitelId);
            if (firedOnly) {
                url = StringUtils.replaceParam(url, "fired_members", "1");
            }
            if (privateOnly) {
                url = StringUtils.replaceParam(url, "private_subgroups", "1");
            }
            if (!StringUtils.isBlank(subgroupType)) {
                url = StringUtils.replaceParam(url, "subgroup_type", subgroupType);
            }
            // A pageSize of zero or less falls back to 15 subgroups per page. Root members and
            // subgroup members are fixed at 8 per page.
            url = StringUtils.replaceParam(url, "items_on_page", String.valueOf(pageSize > 0 ? pageSize : 15));
            url = StringUtils.replaceParam(url, "members_on_page", String.valueOf(8));
            url = StringUtils.replaceParam(url, "subgroup_members_on_page", String.valueOf(8));
            // requestUrl is saved before connecting, so the posted result carries it even when the
            // request fails.
            requestUrl = url;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                UserAgentHelper.setUserAgent(conn);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                int responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    error = "Ошибка запроса каталога";
                    AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask>responseCode not ok=%d url=%s", responseCode, url));
                } else {
                    // A null or empty body is reported as no response rather than handed to the
                    // parser.
                    String json = StringUtils.readAll(conn.getInputStream());
                    if (json == null || json.length() == 0) {
                        error = "Нет ответа на запрос каталога";
                        AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask>no response, url=%s", url));
                    } else {
                        // On success this returns before the header logging below. Headers are
                        // logged only for a non-200 code or an empty body.
                        parseResponse17(json);
                        return null;
                    }
                }
                AppLogger.logResponseHeaders(conn);
            } catch (Exception ex) {
                error = "Ошибка во время запроса каталога";
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable("UCRC", "CatalogWebGetInfoForRootTask doInBg except", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Must mirror onPreExecute: a titled task releases its active key, and an untitled one
            // ends the global job.
            if (title != null) {
                JobWorker.removeActiveKey(title);
            } else {
                JobWorker.endJob();
            }
            // Root info fills only items and query. key and members stay null and position is 0.
            CatalogLoadResult res = new CatalogLoadResult(error, null, title, items, null, 0, requestUrl);
            // index is the flat row of the group matching the requested id, or -1.
            res.index = selectedPosition;
            res.expanded = expanded;
            int code = 180;
            // Listeners pick up this result by the code 180.
            EventBus.post2(code, 0, 0, res);
        }

        @Override
        protected void onPreExecute() {
            // A titled request registers its title as an active key instead of starting the global
            // "loading" job. onPostExecute releases whichever was taken.
            if (title != null) {
                JobWorker.addActiveKey(title);
            } else {
                JobWorker.startJob("Запрос каталога...");
            }
            // Cleared here, so only failures from this run reach onPostExecute.
            error = null;
        }
    }

    /**
     * Carries one catalog load to EventBus listeners. index defaults to -1 and expanded to false
     * unless the sender sets them.
     */
    public static class CatalogLoadResult {
        public String error;
        public String query;
        public ArrayList<HistoryChunk> items = null;
        public ArrayList<Notice> members = null;
        public int index;
        public boolean expanded;
        public String key;
        public String title;
        public int position;

        public CatalogLoadResult(String error, String key, String title, ArrayList<HistoryChunk> subgroups, ArrayList<Notice> members, int position, String query) {
            this.error = error;
            this.key = key;
            this.title = title;
            this.items = subgroups;
            this.members = members;
            this.position = position;
            this.query = query;
            this.index = -1;
            this.expanded = false;
        }
    }

    /**
     * Each set is created on first add. A null set and an empty set mean the same thing to the
     * has* checks, and the add methods ignore null items and empty collections.
     */
    public static class ActionState {
        public java.util.HashSet<Element> items = null;
        public boolean multiSelect = false;
        public java.util.HashSet<Element> selected = null;
        public java.util.HashSet<Element> extra = null;

        public void addSelected(Element item) {
            if (item == null)
                return;
            if (selected == null)
                selected = new java.util.HashSet<>();
            selected.add(item);
        }

        public void addAllItems(java.util.Collection<Element> items) {
            if (items == null || items.size() == 0)
                return;
            if (this.items == null) {
                this.items = new java.util.HashSet<>();
            }
            this.items.addAll(items);
        }

        public void addItem(Element e) {
            if (e == null)
                return;
            if (items == null) {
                items = new java.util.HashSet<>();
            }
            items.add(e);
        }

        public void addAllExtra(java.util.HashSet<Element> items) {
            if (items == null || items.size() == 0)
                return;
            if (extra == null) {
                extra = new java.util.HashSet<>();
            }
            extra.addAll(items);
        }

        public boolean hasAnyItems() { return hasItems(); }

        public boolean isSelectionActive() {
            return multiSelect && hasSelected();
        }

        public boolean hasSelected() {
            return selected != null && selected.size() > 0;
        }

        public boolean hasExtra() {
            return extra != null && extra.size() > 0;
        }

        public boolean hasItems() {
            return items != null && items.size() > 0;
        }
    }

    /**
     * Tracks members two parallel ways: as Notice objects and as String keys. The byKey argument
     * chooses which set a check reads, and the no-argument forms read the object sets.
     */
    public static class GroupActionState {
        public java.util.HashSet<Notice> items = null;
        public java.util.HashSet<String> keys = null;
        public boolean multiSelect = false;
        public java.util.HashSet<Notice> selected = null;
        public java.util.HashSet<String> selectedKeys = null;
        public java.util.HashSet<Notice> extra = null;
        public java.util.HashSet<String> extraKeys = null;

        public void addSelected(Notice item) {
            if (item == null)
                return;
            if (selected == null)
                selected = new java.util.HashSet<>();
            selected.add(item);
        }

        public void addSelectedKey(String key) {
            if (key == null)
                return;
            if (selectedKeys == null)
                selectedKeys = new java.util.HashSet<>();
            selectedKeys.add(key);
        }

        public void addAllItems(java.util.Collection<Notice> items) {
            if (items == null || items.size() == 0)
                return;
            if (this.items == null) {
                this.items = new java.util.HashSet<>();
            }
            this.items.addAll(items);
        }

        public void addItem(Notice e) {
            if (e == null)
                return;
            if (items == null) {
                items = new java.util.HashSet<>();
            }
            items.add(e);
        }

        public void addKey(String key) {
            if (key == null)
                return;
            if (keys == null)
                keys = new java.util.HashSet<>();
            keys.add(key);
        }

        public void addAllKeys(java.util.Collection<String> keys) {
            if (keys == null || keys.size() == 0)
                return;
            if (this.keys == null) {
                this.keys = new java.util.HashSet<>();
            }
            this.keys.addAll(keys);
        }

        public void addAllExtra(java.util.Collection<Notice> members) {
            if (members == null || members.size() == 0)
                return;
            if (extra == null) {
                extra = new java.util.HashSet<>();
            }
            extra.addAll(members);
        }

        public void addAllExtraKeys(java.util.Collection<String> keys) {
            if (keys == null || keys.size() == 0)
                return;
            if (extraKeys == null) {
                extraKeys = new java.util.HashSet<>();
            }
            extraKeys.addAll(keys);
        }

        public boolean hasAnyMembers() { return hasMembers(); }

        public boolean hasAnyMembersFor(boolean byKey) { return hasMembersFor(byKey); }

        public boolean isSelectionActive() {
            return multiSelect && hasSelectedMembers();
        }

        // Always checks the key-based selection, whatever the argument.
        public boolean isSelectionActive(boolean byKey) {
            return multiSelect && hasSelectedMembers(true);
        }

        public boolean hasSelectedMembers() {
            return hasSelectedMembers(false);
        }

        public boolean hasSelectedMembers(boolean byKey) {
            return byKey ? selectedKeys != null && selectedKeys.size() > 0 : selected != null && selected.size() > 0;
        }

        public boolean hasExtraMembers() {
            return hasExtraMembers(false);
        }

        public boolean hasExtraMembers(boolean byKey) {
            return byKey ? extraKeys != null && extraKeys.size() > 0 : extra != null && extra.size() > 0;
        }

        public boolean hasMembers() {
            return hasMembersFor(false);
        }

        public boolean hasMembersFor(boolean byKey) {
            return byKey ? keys != null && keys.size() > 0 : items != null && items.size() > 0;
        }
    }

    public interface CatalogMarker {
    }

    /**
     * Sort order: null nodes and nodes without an element go last. Then `first` goes before
     * everything, then contacts before other kinds. With sortByOrgType set, the next rule puts
     * kind 10 first, then "отдел", then "филиал". Sort name decides the rest.
     */
    public static final class ItemOrder implements java.util.Comparator<UserNode> {
        public Element first = null;
        public boolean sortByOrgType = false;

        @Override
        public int compare(UserNode x, UserNode y) {
            // Two null nodes, or two nodes with null elements, compare as equal.
            if (x == null && y == null) {
                return 0;
            }
            Element xelm = null, yelm = null;
            if (x != null) {
                xelm = x.getElement();
            }
            if (y != null) {
                yelm = y.getElement();
            }
            // A null node sorts after any node that has an element.
            if (y == null && xelm != null)
                return -1;
            if (x == null && yelm != null)
                return 1;
            if (xelm == null && yelm == null) {
                return 0;
            }
            if (yelm == null) {
                return -1;
            }
            if (xelm == null) {
                return 1;
            }
            // The check tests x first, so if both elements equal `first`, x still sorts before y.
            if (first != null) {
                if (first.equals(xelm)) {
                    return -1;
                } else if (first.equals(yelm)) {
                    return 1;
                }
            }
            // contacts go before groups
            if (xelm.getKind() != yelm.getKind()) {
                if (xelm instanceof Contact) {
                    return -1;
                } else if (yelm instanceof Contact) {
                    return 1;
                }
            }
            // This is reached for a non-contact x only when both sides are non-contacts, because
            // differing kinds with a contact have already returned.
            if (sortByOrgType && !(xelm instanceof Contact)) {
                int xot = xelm.getKind(), yot = yelm.getKind();
                if (xot != yot) {
                    if (xot == 10) {
                        return -1;
                    } else if (yot == 10) {
                        return 1;
                    }
                }
                // A missing group_in_org_type counts as empty and sorts after "отдел" and
                // "филиал". Lowercasing makes the match ignore case.
                String xt = xelm.getProperty("group_in_org_type", "").toLowerCase();
                String yt = yelm.getProperty("group_in_org_type", "").toLowerCase();
                if (!xt.equals(yt)) {
                    if (xt.equals("отдел")) {
                        return -1;
                    } else if (yt.equals("отдел")) {
                        return 1;
                    } else if (xt.equals("филиал")) {
                        return -1;
                    } else if (yt.equals("филиал")) {
                        return 1;
                    }
                }
            }
            // If every earlier rule ties, the order falls back to String.compareTo on the sort
            // names, which is case-sensitive.
            String xname = Element.getSortName(xelm);
            String yname = Element.getSortName(yelm);
            return xname.compareTo(yname);
        }
    }
}
