package ru.talvovan.app_288000059642.marks;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.common.StringHelper;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ServerUrls;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter;
import ru.talvovan.app_288000059642.adapters.Notice;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.Row;
import ru.talvovan.app_288000059642.adapters.UserCatalogExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.ContactsExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter2;

public class CatalogPanel implements View.OnClickListener {

    /**
     * These fields are static, so the mode and the pending add/remove requests are shared by every
     * CatalogPanel instance.
     */
    private static boolean catalogMode = true;
    private static SoftReference<RequestJob> cachedRequest;
    private static SoftReference<RequestJob> cachedPageB;
    private static SoftReference<RequestJob> cachedPageC;
    private static SoftReference<RequestJob> cachedPageD;
    private LinearLayout headerLayout = null;
    private TextView statusText = null;
    private ExpandableListView contactsList = null;
    private ExpandableListView groupList = null;
    private ListView listView = null;
    private HashMap<String, Drawable> drawableCache = new HashMap<>();
    private ArrayList<Row> allItems = new ArrayList<>();
    private ContactListAdapter2 searchAdapter = null;

    private HashSet<Element> searchResultKeys = null;

    private boolean isLoading = false;

    private ArrayList<UserNode> groups = new ArrayList<>();
    private ContactsExpandableAdapter userAdapter = null;

    private ArrayList<UserCatalogUtils.CatalogNode> groupItems = new ArrayList<>();
    private UserCatalogExpandableAdapter groupAdapter = null;

    /**
     * groupRows exists only if catalogMode was true when this panel was created. The code that
     * locks and fills it relies on that.
     */
    private ArrayList<HistoryChunk> groupRows = catalogMode ? new ArrayList<>() : null;
    private ContactListAdapter contactAdapter = null;
    private BaseActivity activity;

    private HashSet<String> addedUserIds = new HashSet<>();
    private Element lastOrg = null;
    private int selectedPosition = -1;

    private HashSet<String> checkedKeys = new HashSet<>();
    private MembersTask contactsTask = null;
    private ReloadTask groupsTask = null;
    private HashMap<Integer, CheckBox> checkBoxes;
    private boolean initialized;

    /**
     * This result is carried as the obj of message 180. By default index is -1, which means no
     * scroll, and expanded is false. handleResult passes them to showGroups as scrollPosition and
     * isGroup.
     */
    public static class CatalogLoadResult {
        public String error;
        public String key;
        public String title;
        public ArrayList<HistoryChunk> items = null;
        public ArrayList<Notice> members = null;
        public int position;
        public String query;
        public int index;
        public boolean expanded;

        public CatalogLoadResult(String error, String key, String title, ArrayList<HistoryChunk> items, ArrayList<Notice> members, int position, String query) {
            this.error = error;
            this.key = key;
            this.title = title;
            this.items = items;
            this.members = members;
            this.position = position;
            this.query = query;
            this.index = -1;
            this.expanded = false;
        }
    }

    public interface CatalogMarker {

    }

    /**
     * Добавляет новые строки в список результатов поиска.
     * Если checkKey2 истинно, список обновляется только когда ключ checkKey ожидался.
     * Убирает последний строку-заполнитель и добавляет в конец переданные строки.
     */
    public void appendResults(final ArrayList<Row> rows, String checkKey, boolean checkKey2) {
        // When checkKey2 is true, the rows are applied only if checkKey was still pending in
        // checkedKeys. The remove consumes the key, so a second delivery with the same key is
        // dropped. search() clears the set, so pages that answer an earlier query are discarded.
        if (checkKey2 && !checkedKeys.remove(checkKey)) {
            return;
        }

        if (listView == null) {
            return;
        }

        // The list change and the adapter notification run on the UI thread.
        BaseActivity.runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                // Only the last row is checked. A placeholder row anywhere else stays, and the new
                // rows go after the real rows.
                int size = allItems.size();
                if (size > 0) {
                    Row last = allItems.get(size - 1);
                    if (last != null && last.isPlaceholder) {
                        allItems.remove(size - 1);
                    }
                }

                if (rows != null) {
                    allItems.addAll(rows);
                }

                if (searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void search(String query) {
        checkedKeys.clear();
        String params = getSearchParams(query, 0);
        String url;
        // Empty params means there is no query, so the search keys are dropped and the panel goes
        // back to browsing. In catalog mode the root is requested again only while the flat result
        // list is visible.
        if (params.length() == 0) {
            searchResultKeys = null;
            if (catalogMode) {
                if (listView != null && listView.getVisibility() == View.VISIBLE) {
                    requestCatalogRoot();
                }
            } else {
                showUsers(false, false, allItems, reloadOwnCatalog(null), true);
            }
        } else {
            // When a local structure is loaded (count > 0), the search runs locally and no server
            // request is made.
            int catalogCount = UserCatalogUtils.loadStructure();
            if (catalogCount > 0) {
                ArrayList<Row> catalogRows = UserCatalogUtils.searchMinitels(query, 0, 30);
                ArrayList<Row> rows = new ArrayList<>();
                if (catalogRows != null) {
                    rows.addAll(catalogRows);
                }
                showGroups(true, true, rows, null, false, -1);
            } else {
                // The server search URL is the template with its tokens replaced, plus the query
                // params. isLoading is set before the task starts.
                url = SessionManager.replaceTemplateTokens(ServerUrls.solrSearchUrl()) + params;
                AppLogger.logInfo("UCRC", "solr=" + url);
                isLoading = true;
                new FetchUsersTask(url, "Поиск", "search params=" + params, activity, query, this).execute(new Void[0]);
            }
        }
    }

    /**
     * This does nothing if the header or status text is missing. show=true hides all three lists.
     * show=false only hides the header, so the list visibility set by the caller is kept.
     */
    public void showStatus(boolean show, String message) {
        if (headerLayout != null && statusText != null) {
            statusText.setText(message);
            headerLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                if (contactsList != null) {
                    contactsList.setVisibility(View.GONE);
                }
                if (groupList != null) {
                    groupList.setVisibility(View.GONE);
                }
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Показывает каталог пользователей.
     * - Если {@code showResults} истинно и {@code canEditCatalog()}: показывает дерево пользователей
     *   {@code groupList}.
     * - Если {@code showResults} истинно, а {@code canEditCatalog()} ложно: показывает плоский список
     *   {@code items}.
     * - Иначе показывает дерево пользователей {@code groupList}.
     * Если показывать нечего, выводится сообщение об этом.
     */
    public void showUsers(boolean showResults, boolean refreshUi, final ArrayList<Row> items, final ArrayList<UserNode> groupList, boolean isGroup) {
        // All three list views must exist. Before they do, the call has no effect, not even on the
        // status header.
        if (contactsList == null || this.groupList == null || listView == null) {
            return;
        }

        // isGroup discards the saved collapse state. Otherwise the current state is saved so
        // restoreCollapsedGroups can reapply it after the adapter refresh.
        if (isGroup) {
            clearCollapsedGroups();
        } else {
            saveCollapsedGroups();
        }

        String statusMessage = "Не найдено ни одного пользователя";
        boolean hasData;
        if (showResults) { // Mode: Results found
            if (items != null && items.size() > 0) {
                hasData = true;
            } else {
                hasData = false;
            }
            if (canEditCatalog()) {
                if (searchResultKeys != null && searchResultKeys.size() == 0) {
                    hasData = true;
                } else {
                    hasData = false;
                }
                this.listView.setVisibility(View.GONE);
                this.contactsList.setVisibility(hasData ? View.VISIBLE : View.GONE);
                if (refreshUi) {
                    BaseActivity.runOnUi(this.activity, new Runnable() {
                        public void run() {
                            groups.clear();
                            // groupList must be non-null whenever refreshUi is true, because
                            // addAll is called on it.
                            groups.addAll(groupList);
                            if (userAdapter != null) {
                                userAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }
                        }
                    });
                }
            } else {
                this.contactsList.setVisibility(View.GONE);
                this.groupList.setVisibility(View.GONE);
                this.listView.setVisibility(View.VISIBLE);

                // Without refreshUi, allItems is replaced on the calling thread and the adapter is
                // not notified.
                if (refreshUi) {
                    BaseActivity.runOnUi(this.activity, new Runnable() {
                        public void run() {
                            allItems.clear();
                            if (items != null) {
                                allItems.addAll(items);
                            }
                            if (searchAdapter != null) {
                                searchAdapter.notifyDataSetChanged();
                            }
                            listView.setSelection(0);
                        }
                    });
                } else {
                    allItems.clear();
                    if (items != null) {
                        allItems.addAll(items);
                    }
                }
            }
        } else {
            // There is data if either the groupList argument or the loaded groupItems has entries.
            int hasCatalog = (this.groupItems == null || this.groupItems.size() <= 0) ? 0 : 1;
            if ((groupList == null || groupList.size() <= 0) && hasCatalog == 0) {
                hasData = false;
            } else {
                hasData = true;
            }
            this.listView.setVisibility(View.GONE);
            this.contactsList.setVisibility(View.VISIBLE);
            if (refreshUi) {
                BaseActivity.runOnUi(this.activity, new Runnable() {
                    public void run() {
                        groups.clear();
                        groups.addAll(groupList);
                        if (userAdapter != null) {
                            userAdapter.notifyDataSetChanged();
                            restoreCollapsedGroups();
                        }
                    }
                });
            }
            statusMessage = "Нет пользователей";
        }

        // The status header appears only when there is nothing to show.
        showStatus(!hasData, statusMessage);
    }

    /**
     * Показывает результаты поиска или каталог групп.
     *
     * Если searchMode истинно, заполняет и выводит список результатов поиска, иначе отображает
     * либо загруженную структуру каталога, либо список групп chunks; при scrollPosition >= 0
     * список прокручивается к этой позиции.
     */
    public void showGroups(boolean searchMode, final boolean refreshUi, final ArrayList<Row> rows, final ArrayList<HistoryChunk> chunks, boolean isGroup, final int scrollPosition) {
        if (contactsList == null || groupList == null || listView == null) {
            return;
        }

        if (isGroup) {
            clearCollapsedGroups();
        } else {
            saveCollapsedGroups();
        }

        String statusLabel = "Не найдено ни одного пользователя";
        boolean hasItems = false;

        if (searchMode) {
            isLoading = true;
            hasItems = rows != null && rows.size() > 0;
            contactsList.setVisibility(View.GONE);
            groupList.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (refreshUi) {
                BaseActivity.runOnUi(activity, new Runnable() {
                    public void run() {
                        allItems.clear();
                        if (rows != null) {
                            allItems.addAll(rows);
                        }
                        if (searchAdapter != null) {
                            searchAdapter.notifyDataSetChanged();
                        }
                        listView.setSelection(0);
                    }
                });
            } else {
                allItems.clear();
                if (rows != null) {
                    allItems.addAll(rows);
                }
            }
        } else {
            // A loaded catalog structure selects the groupList tree. Otherwise contactsList shows
            // groupRows.
            boolean hasCatalog = groupItems != null && groupItems.size() > 0;
            hasItems = hasCatalog || (chunks != null && chunks.size() > 0);
            listView.setVisibility(View.GONE);
            contactsList.setVisibility(hasCatalog ? View.GONE : View.VISIBLE);
            groupList.setVisibility(hasCatalog ? View.VISIBLE : View.GONE);
            if (refreshUi) {
                // Visibility is decided now, while the adapter refresh and scroll happen later on
                // the UI thread, so the mode is captured here.
                final boolean isCatalogMode = hasCatalog;
                BaseActivity.runOnUi(activity, new Runnable() {
                    public void run() {
                        if (isCatalogMode) {
                            if (groupAdapter != null) {
                                groupAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }
                            // A negative scrollPosition (callers pass -1) leaves the scroll
                            // position unchanged.
                            if (scrollPosition >= 0) {
                                groupList.smoothScrollToPositionFromTop(scrollPosition, 0);
                            }
                        } else {
                            // groupRows is replaced under its own lock, which is the same lock
                            // handleResult uses when it rewrites the list.
                            synchronized (groupRows) {
                                groupRows.clear();
                                if (chunks != null) {
                                    groupRows.addAll(chunks);
                                }
                            }
                            if (contactAdapter != null) {
                                contactAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }
                            if (scrollPosition >= 0) {
                                contactsList.smoothScrollToPositionFromTop(scrollPosition, 0);
                            }
                        }
                    }
                });
            } else {
                groupRows.clear();
                if (chunks != null) {
                    groupRows.addAll(chunks);
                }
            }
            statusLabel = "Нет пользователей";
        }

        showStatus(!hasItems, statusLabel);
    }

    /**
     * The contacts are copied into a new list; null gives an empty one.
     */
    public void setContacts(List<Row> contacts, HashSet<Element> keys) {
        ArrayList<Row> rows = new ArrayList<>();
        if (contacts != null) {
            rows.addAll(contacts);
        }

        // The keys are stored before dispatch because showUsers reads searchResultKeys.
        searchResultKeys = keys;
        if (catalogMode) {
            showGroups(true, true, rows, null, false, -1);
        } else if (canEditCatalog()) {
            showUsers(true, true, null, reloadOwnCatalog(keys), false);
        } else {
            showUsers(true, true, rows, groups, false);
        }
    }

    /**
     * Обрабатывает результаты фоновых заданий: добавление/удаление
     * контактов, групп, обновление статуса загрузки и итоговые сообщения.
     */
    public boolean handleResult(Message m) {
        // Cases that end in break fall to the final return false, so the message is not reported
        // as consumed.
        switch (m.what) {
            case 3:
            case 56:
                if (isGroupListVisible()) {
                    saveCollapsedGroups();
                    reloadOwnCatalog(searchResultKeys);
                }
                break;

            case 15:
                if (m.obj instanceof NetJob) {
                    NetJob nj = (NetJob) m.obj;
                    // Only jobs posted for this activity's handler are considered here.
                    if (nj.getHandler() == activity.getHandlerId()) {
                        String message;
                        // The pending requests are held through static SoftReferences. If one has
                        // been cleared, its job no longer matches any branch and falls through to
                        // return false with no toast.
                        if (cachedRequest != null && cachedRequest.get() != null && cachedRequest.get().equals(nj)) {
                            boolean ok = (nj.errorCode == 0);
                            message = "Контакт " + (ok ? "добавлен" : "не добавлен");
                        } else if (cachedPageB != null && cachedPageB.get() != null && cachedPageB.get().equals(nj)) {
                            boolean ok = (nj.errorCode == 0);
                            if (!ok) {
                                message = "Контакт " + (ok ? "удален" : "не удален");
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        } else if (cachedPageC != null && cachedPageC.get() != null && cachedPageC.get().equals(nj)) { // добавление группы в контакты
                            boolean ok = (nj.errorCode == 0);
                            message = "Группа " + (ok ? "добавлена" : "не добавлена") + " в контакты";
                        } else if (cachedPageD != null && cachedPageD.get() != null && cachedPageD.get().equals(nj)) { // удаление группы
                            boolean ok = (nj.errorCode == 0);
                            if (!ok) {
                                message = "Группа " + (ok ? "удалена" : "не удалена");
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        } else {
                            return false;
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                return false; // не наш запрос

            case 21:
                // obj must be a tag that is still pending in addedUserIds. arg2 == 0 turns the
                // loading indicator on.
                if (m.obj != null && m.obj instanceof String && addedUserIds.contains((String) m.obj)) {
                    showLoading(m.arg2 == 0);
                    return true;
                }
                return false;

            case 86:
                refreshAdapters();
                break;

            case 180:
                if (m.obj != null && m.obj instanceof CatalogLoadResult) {
                    final CatalogLoadResult data = (CatalogLoadResult) m.obj;
                    // A load result is accepted only if its title is still a pending tag in
                    // addedUserIds. The remove makes this one-shot, so duplicate results, or
                    // results arriving after reset(), return false and change nothing.
                    if (addedUserIds.remove(data.title)) {
                        isLoading = false;
                        boolean changed = false;
                        try {
                            if (data.error != null) {
                                Toast.makeText(activity, data.error, Toast.LENGTH_SHORT).show();
                            } else if (data.key == null) {
                                // A null key means a top-level result: the items replace
                                // groupRows, expanded becomes isGroup and index becomes the scroll
                                // position.
                                showGroups(false, true, null, data.items, data.expanded, data.index);
                            } else {
                                // Данные для конкретной группы
                                if (data.members != null && data.members.size() > 0) {
                                    // The search runs on a copy of groupRows. The first row whose
                                    // peer id equals the key receives the members.
                                    ArrayList<HistoryChunk> tempRows = new ArrayList<>();
                                    tempRows.addAll(groupRows);

                                    HistoryChunk target = null;
                                    for (int i = 0; i < tempRows.size(); i++) {
                                        HistoryChunk candidate = (HistoryChunk) tempRows.get(i);
                                        if (candidate != null && data.key.equals(candidate.getPeerId())) {
                                            target = candidate;
                                            break;
                                        }
                                    }

                                    if (target != null) {
                                        // data.position >= 0 is passed as a flag; the position
                                        // value itself is not used.
                                        target.appendEntries(data.members, data.position >= 0, data.query);
                                        changed = true;
                                    } else {
                                        AppLogger.logError("UCRC", String.format("RM_WEB_GET_INFO_RESULT group %s not found", StringHelper.valueOrDefault(data.key, "null")));
                                        Toast.makeText(activity, "Группа не найдена", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (data.items != null && data.items.size() > 0) {
                                    changed = true;
                                    ArrayList<HistoryChunk> updated = new ArrayList<>();
                                    updated.addAll(groupRows);

                                    // A trailing row that reports isFinished is dropped before the
                                    // new page is appended.
                                    if (updated.size() > 0) {
                                        HistoryChunk lastRow = (HistoryChunk) updated.get(updated.size() - 1);
                                        if (lastRow != null && lastRow.isFinished()) {
                                            updated.remove(updated.size() - 1);
                                        }
                                    }

                                    updated.addAll(data.items);
                                    synchronized (groupRows) {
                                        groupRows.clear();
                                        groupRows.addAll(updated);
                                    }
                                }
                            }

                            // The adapter is notified only when groupRows actually changed.
                            if (changed) {
                                if (contactAdapter != null) {
                                    contactAdapter.notifyDataSetChanged();
                                    restoreCollapsedGroups();
                                }
                            }
                        } finally {
                            if (contactsTask != null && contactsTask.progressTag.equals(data.title)) {
                                contactsTask = null;
                            }
                            if (groupsTask != null && groupsTask.progressTag.equals(data.title)) {
                                groupsTask = null;
                            }
                        }
                        return true;
                    }
                }
                return false;

            case 187:
                updateListVisibility();
                break;

            case 188:
                if (groupAdapter != null) {
                    groupAdapter.notifyDataSetChanged();
                }
                break;

            default:
                return false;
        }
        return false;
    }

    /**
     * Clearing the pending tags makes any late 21 or 180 messages for them return false.
     */
    public void reset() {
        saveCollapsedGroups();
        groupsTask = null;
        contactsTask = null;
        addedUserIds.clear();
    }

    /**
     * initialized is consumed on the first call. In catalog mode, lastOrg and selectedPosition are
     * each used once and then reset. A selectedPosition of 0 counts as no selection, because only
     * values > 0 are passed on.
     */
    public void refresh() {
        if (initialized) {
            initialized = false;
            Element element = null;
            int index = -1;
            if (catalogMode) {
                if (lastOrg != null) {
                    element = lastOrg;
                    lastOrg = null;
                }
                if (selectedPosition > 0) {
                    index = selectedPosition;
                    selectedPosition = -1;
                }
                sendCatalogRequest(element, index, true);
            } else {
                showUsers(false, false, allItems, reloadOwnCatalog(searchResultKeys), false);
            }
        } else if (isGroupListVisible()) {
            if (catalogMode) {
                requestCatalogRoot();
            } else {
                showUsers(false, false, allItems, reloadOwnCatalog(searchResultKeys), false);
            }
        }
        // The collapse state is reapplied on every path, even when nothing was reloaded.
        restoreCollapsedGroups();
    }
}
