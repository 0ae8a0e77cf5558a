/*
 * Shows a screen for adding services, with two lists shown one at a time: the user's available
 * applications and the results of a server search. bindViews stores the views and runs setupViews,
 * and this has to happen before search, refreshList or handleMessage can touch the lists. A search
 * builds query parameters and runs SearchAppsTask in the background, which parses the JSON reply
 * into ServerEntry items. Back on the UI side, setSearchResults fills searchItems and
 * refreshListVisibility picks the visible list and the empty-state message. Both adapters share
 * one icon cache and one element-to-key map, and handleMessage evicts icons from that cache when
 * they change.
 */
package ru.talvovan.app_288000059642.marks;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.ApplicationsAdapter;
import ru.talvovan.app_288000059642.adapters.ServerEntry;
import ru.talvovan.app_288000059642.appinfo.AppInfo;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.FollowUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class AddApplicationView implements View.OnClickListener {

    /**
     * Only one of appList and searchList is visible at a time, and refreshListVisibility decides
     * which. showMessage hides both when the empty-state message is shown.
     */
    private ListView appList = null; //Все приложения
    private ListView searchList = null;
    private LinearLayout messageLayout = null;
    private TextView messageText = null;
    private EditText searchInput = null;
    private ImageView clearButton = null;
    private LinearLayout searchButton = null;
    private ImageView searchIcon = null;
    private LinearLayout searchContainer = null;

    private LinearLayout loadingLayout;
    private ImageView loadingImage;

    private BaseActivity mainActivity;

    private ApplicationsAdapter appListAdapter = null;
    private ApplicationsAdapter searchListAdapter = null;

    /**
     * Each adapter is built around one of these lists, and the lists are only changed in place
     * with clear and addAll, never reassigned. After any change, the matching adapter needs
     * notifyDataSetChanged to show it.
     */
    private List<ServerEntry> appItems = new ArrayList<>();
    private List<ServerEntry> searchItems = new ArrayList<>();

    /**
     * This cache is keyed by icon key and shared by both adapters. handleMessage removes entries
     * from it while holding its lock.
     */
    private HashMap<String, Drawable> iconCache = new HashMap<>();

    // Ключи иконок по элементам
    private HashMap<Element, String> groupNames = new HashMap<>();

    /**
     * Only the activity is stored here. Every view field stays null until bindViews runs.
     */
    public AddApplicationView(BaseActivity activity) {

        mainActivity = activity;
    }
    /**
     * Same as buildSearchParams, with the root group filter turned on.
     */
    public static String getSearchParams(String search, int offset) {
        return buildSearchParams(search, offset, true);
    }
    /**
     * Returns "" for a null or empty query, and search treats that as "show the main list". For
     * example, "mail" at offset 0 gives
     * "&word=mail&mode=subjects&types=application&limit=30&offset=0", followed by "&root_group="
     * and the root group's id when GroupSeeder has one.
     */
    public static String buildSearchParams(String search, int offset, boolean includeRootGroup) {
        if (search == null || search.length() == 0) { return ""; }

        String str = "";
        try {
            // URLEncoder turns a space into '+', so "my app" becomes "my+app". If encoding fails,
            // the error is logged and "" is returned, so the caller handles it like an empty
            // query.
            str = String.format("&word=%s", URLEncoder.encode(search, "utf-8"));
        }
        catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError("GSEARCH", "getSearchParams error " + e.getMessage());
            return "";
        }

        // The page size is fixed at 30. parseResponse compares "numfound" against the same number
        // to decide whether to append a placeholder entry.
        String ret = String.format("%s&mode=subjects&types=application&limit=%d&offset=%d", str, 30, offset);
        if (includeRootGroup) {
            Element rootGroupElement = GroupSeeder.getRootGroup();
            if (rootGroupElement != null) {
                ret = String.format("%s&root_group=%s", ret, rootGroupElement.getTalvovanId());
            }
        }

        return ret;
    }


    /**
     * Reads the fields set by bindViews. appList, searchList, searchButton, searchIcon,
     * searchInput, messageText and searchContainer are used without null checks, while
     * loadingLayout and clearButton are checked first.
     */
    private void setupViews() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        BaseActivity.setupLoadingImage(loadingImage);

        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchInput != null) {
                        searchInput.setText("");
                    }
                }
            });
            clearButton.setVisibility(View.GONE);
        }

        // Both lists get the same styling, so switching between them does not change how the
        // screen looks.
        appList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        appList.setDivider(null);
        appList.setScrollbarFadingEnabled(false);
        appList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewUtils.styleListView(appList, mainActivity, true);

        searchList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        searchList.setDivider(null);
        searchList.setScrollbarFadingEnabled(false);
        searchList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewUtils.styleListView(searchList, mainActivity, true);

        // The main list is filled before its adapter is created, so the adapter starts out with
        // the apps already in place.
        appItems.clear();
        appItems.addAll(loadApps());

        // Handles taps on a row's image. It opens the app only when the view's tag is an
        // AppInfo.AppItem and ignores any other tag.
        View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null && view.getTag() != null) {
                    Object object = view.getTag();
                    if (!(object instanceof AppInfo.AppItem)) {
                        return;
                    }

                    AppInfo.AppItem t = (AppInfo.AppItem) object;

                    BaseActivity.openApplication(mainActivity, t.elementId, t.elementType);
                }
            }
        };

        // Клик по строке приложения — открываем приложение,
        // игнорируем клики по заглушке.
        View.OnClickListener appClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                Object tag = view.getTag();
                if (!(tag instanceof ServerEntry)) {
                    return;
                }
                ServerEntry entry = (ServerEntry) tag;
                if (entry.selected) {
                    // Заглушка — ничего не открываем
                    return;
                }
                // An entry with no target does nothing when tapped.
                final AppInfo.AppItem item = entry.getTarget();
                if (item != null) {
                    Element element = Catalog.getElement(item.elementId, item.elementType);
                    // A service that ForumHistorySync reports as available opens right away, with
                    // no subscription step.
                    if (ForumHistorySync.isAvailable(element)) {
                        BaseActivity.openApplication(mainActivity, item.elementId, item.elementType);
                        return;
                    }
                    // A service not yet added is subscribed first (follow=1) and opens once the
                    // server has taken it.
                    FollowUtils.subscribeWithCallback(element, mainActivity, TalvovanUrls.addAppUrl(), true,
                        "Установка сервиса", new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.openApplication(mainActivity, item.elementId, item.elementType);
                            }
                        }, true);
                }
            }
        };

        // The two adapters share the click listeners, icon cache and key map, but each gets its
        // own list of items.
        appListAdapter = new ApplicationsAdapter(mainActivity, appItems,
                appClickListener, iconCache, groupNames,
                imageClickListener);
        appList.setAdapter(appListAdapter);

        searchListAdapter = new ApplicationsAdapter(mainActivity, searchItems,
                appClickListener, iconCache, groupNames,
                imageClickListener);
        searchList.setAdapter(searchListAdapter);

        // A search starts only from the search button or the icon. onClick tells them apart by
        // view id, and typing alone never sends a request.
        searchButton.setOnClickListener(this);
        searchIcon.setOnClickListener(this);

        WebCompat.setBackgroundCompat(searchInput, null);

        // Keeps the query on a single line.
        searchInput.setSingleLine(true);
        searchInput.setText("");
        searchInput.setSingleLine(true);

        // Of the three callbacks, only afterTextChanged does anything.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null or empty text counts as empty. It switches back to the main list without
                // reloading it, and a non-empty text does not start a search.
                boolean isEmpty = StringUtils.isEmpty(s != null ? s.toString() : null);

                // Как только юзер удалил всё — сразу переключаем на основной список.
                if (isEmpty) {
                    refreshList(false, false);
                }

                // Кнопка очистки видна только когда в поле есть текст
                if (clearButton != null) {
                    clearButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                }
            }
        });

        // The message text uses the contacts user-name font size. Its size in pixels then sets the
        // padding of the search container.
        float defaultSize = FontSettingsController.getContactsUserNameSize();
        TextStyleUtils.applyTypeface(messageText, mainActivity);
        TextStyleUtils.setViewTextSize(messageText, defaultSize);

        // getTextSize returns pixels, so text of 16sp on a screen of density 2 gives 32 px of
        // padding on every side.
        int buttonPaddings = (int) messageText.getTextSize();
        searchContainer.setPadding(buttonPaddings, buttonPaddings, buttonPaddings, buttonPaddings);
        searchContainer.setBackground(null);

        // Показываем основной список
        refreshList(false, false);

    }

    /**
     * Always returns false, so the message is never marked as handled here. Only codes 66 and 86
     * are acted on, and any other code is ignored.
     */
    public boolean handleMessage(Message message) {

        switch (message.what) {
            case 66: {
                // The list is reloaded only when arg1 is NetworkCodes.SERVICE_STATE_CHANGED or
                // 333.
                boolean needReload = (message.arg1 == NetworkCodes.SERVICE_STATE_CHANGED || message.arg1 == 333);
                if (needReload) {
                    // Перечитываем список приложений и обновляем адаптер
                    final ArrayList<ServerEntry> loadedApps = loadApps();
                    BaseActivity.runOnUi(mainActivity, new Runnable() {
                        @Override
                        public void run() {
                            appItems.clear();
                            appItems.addAll(loadedApps);

                            if (appListAdapter != null) {
                                appListAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                }
            }
            break;

            case 86: {
                // Обновилась иконка — сбрасываем кэш и
                // перерисовываем все видимые ячейки searchList.
                if (message.obj != null) {
                    // A String object is used directly as the icon key. An Element is looked up in
                    // groupNames, and any other type leaves the key null, so nothing is evicted
                    // but the visible rows are still redrawn.
                    String key = null;
                    if (message.obj instanceof String) {
                        // Ключ иконки передан явно
                        key = (String) message.obj;
                    }
                    else if (message.obj instanceof Element) {
                        synchronized (groupNames) {
                            key = groupNames.get(((Element) message.obj));
                        }
                    }
                    // Сбрасываем кэш и форсируем reload
                    if (key != null && iconCache.containsKey(key)) {
                        // Once the entry is removed, the next lookup of this key in the shared
                        // cache finds nothing.
                        synchronized (iconCache) {
                            iconCache.remove(key);
                        }
                    }

                    if (searchList != null) {
                        try {
                            // getChildAt is indexed from the first visible row: with first=5 and
                            // last=8, rows 5 to 8 map to children 0 to 3. Passing each existing
                            // child to getView as the convert view rebinds it in place without a
                            // full notifyDataSetChanged.
                            int first = searchList.getFirstVisiblePosition();
                            int last = searchList.getLastVisiblePosition();
                            for (int i = first; i <= last; i++) {
                                View childView = searchList.getChildAt(i - first);
                                ListAdapter adapter = searchList.getAdapter();
                                adapter.getView(i, childView, searchList);
                            }
                        } catch (Exception e) {
                            // Any exception ends the repaint loop, so later rows are not redrawn,
                            // and the error is only logged.
                            AppLogger.logException(e);
                            AppLogger.logError("AARC", "AddApplicationActivity repaintAllVisible exception");
                        }
                    }

                    // Дополнительно инвалидируем appList
                    if (appList != null) {
                        // Posting to appList makes the notification run on the UI thread after the
                        // work already queued there.
                        appList.post(new Runnable() {
                            @Override
                            public void run() {
                                if (appListAdapter != null) {
                                    appListAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
            break;
        }

        return false;
    }

    /**
     * Does nothing before bindViews. Otherwise it starts or stops the animation of loadingImage
     * through IconAnimator under id 444, then shows or hides the panel to match.
     */
    public void showLoading(boolean isShown) {
        if (loadingLayout == null || loadingImage == null) {
            return;
        }
        if (isShown) {
            IconAnimator.registerTarget(444, loadingImage,
                true, "aarc.load->show", mainActivity);
        }
        else {
            IconAnimator.registerTarget(444, loadingImage,
                false, "aarc.load->hide", mainActivity);
        }
        loadingLayout.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }


    /**
     * Call this once the views exist. It ends by calling setupViews, which loads the apps, wires
     * up the listeners and shows the main list.
     */
    public void bindViews(ListView appListView, ListView searchListView, LinearLayout messageLayoutView,
                          TextView messageTextView, EditText searchInputView, ImageView clearButtonView,
                          LinearLayout searchButtonView, ImageView searchIconView,
                          LinearLayout searchContainerView,
                          LinearLayout loadingWrapPanel, ImageView loadingSmallImageView) {

        this.appList = appListView;
        this.searchList = searchListView;
        this.messageLayout = messageLayoutView;
        this.messageText = messageTextView;
        this.searchInput = searchInputView;
        this.clearButton = clearButtonView;
        this.searchButton = searchButtonView;
        this.searchIcon = searchIconView;
        this.searchContainer = searchContainerView;

        this.loadingLayout = loadingWrapPanel;
        this.loadingImage = loadingSmallImageView;

        setupViews();
    }

    /**
     * Creates one ServerEntry per AppItem from the visible groups, with no image and no group
     * name. A null or empty set gives an empty list.
     */
    public ArrayList<ServerEntry> loadApps() {
        ArrayList<ServerEntry> list = new ArrayList<>();

        HashSet<AppInfo.AppItem> apps = AppInfo.getAppListFor(AppInfo.getVisibleGroups());
        if (apps != null && apps.size() > 0) {
            for (AppInfo.AppItem item: apps) {
                ServerEntry entry = new ServerEntry(item, null, null);
                list.add(entry);
            }
        }

        // The items come from a HashSet, which has no order of its own, so sorting by name here
        // keeps the order the same from one load to the next.
        Collections.sort(list, new AppNameComparator());

        return list;
    }


    /**
     * An empty or null query reloads the main list from AppInfo and shows it. This path needs
     * appListAdapter, so setupViews must already have run.
     */
    public void search(String search) {
        String params = getSearchParams(search, 0);
        if (params.length() == 0) {
            appItems.clear();
            appItems.addAll(loadApps());
            appListAdapter.notifyDataSetChanged();

            refreshList(false, true);
            return; // нет текста - показываем основной список
        }

        // The session's template tokens are replaced in the base search URL before the query
        // parameters are added to it.
        String solr = SessionManager.replaceTemplateTokens(TalvovanUrls.solrSearchUrl());
        String url = solr + params;

        AppLogger.logInfo("AARC", "solr=" + url);

        // The task keeps a reference to this view so it can pass its results to setSearchResults.
        SearchAppsTask task = new SearchAppsTask(url, "Поиск", "search params=" + params,
            mainActivity, search, this);
        task.execute();
    }

    @Override
    public void onClick(View view) {
        if ( view == null) return;

        int id = view.getId();
        if (id == R.id.addApplicationBtnSearch
            ||
            id == R.id.addApplicationImgSearch) {

            // If searchInput is missing the query is null, and search then falls back to the main
            // list.
            String query = searchInput != null ? searchInput.getText().toString():null;

            search(query);
        }
    }

    /**
     * When the message is shown, both lists are hidden. When it is hidden, list visibility is left
     * unchanged, which is why refreshListVisibility sets the lists before calling this.
     */
    public void showMessage(boolean visible, String newMessage) {
        if ( messageLayout == null || messageText == null) return;

        messageText.setText(newMessage);
        messageLayout.setVisibility((visible?View.VISIBLE:View.GONE));

        if (visible) {
            if (appList != null) appList.setVisibility(View.GONE);
            if (searchList != null) searchList.setVisibility(View.GONE);
        }
    }

    /***
     * Обновляет список
     * @param search показывать результаты поиска вместо основного списка
     * @param notifyDataChanged уведомить адаптер об изменении данных
     */
    public void refreshList(boolean search, boolean notifyDataChanged) {
        refreshListVisibility(search, notifyDataChanged, false);
    }

    /***
     * Обновляет список
     * @param search показывать результаты поиска вместо основного списка
     * @param notifyDataChanged уведомить адаптер об изменении данных
     * @param keepScroll не прокручивать результаты поиска в начало
     */
    public void refreshListVisibility(boolean search, boolean notifyDataChanged, final boolean keepScroll) {

        // Returns silently until bindViews has provided both lists.
        if ( appList == null || searchList == null) return;

        String msg =  "Нет доступных сервисов";
        boolean visible =  true;

        // For search results, the message appears only when searchItems is empty. The visibility
        // switch itself runs right away.
        if (search) {
            visible = searchItems.size() == 0;
            msg = "Не найдено ни одного сервиса";

            appList.setVisibility(View.GONE);
            searchList.setVisibility(View.VISIBLE);
            if (notifyDataChanged) {
                // The adapter notification and the scroll reset are posted together. keepScroll is
                // true when another page is being appended, so the user's position in the list is
                // kept.
                BaseActivity.runOnUi(mainActivity, new Runnable() {
                    @Override
                    public void run() {
                        if (searchListAdapter != null) searchListAdapter.notifyDataSetChanged();

                        if (!keepScroll) {
                            searchList.setSelection(0);
                        }
                    }
                });
            }
        }
        else {
            // For the main list, the "no services" message appears only when appItems is empty.
            visible = appItems.size() == 0;

            searchList.setVisibility(View.GONE);
            appList.setVisibility(View.VISIBLE);

            if (notifyDataChanged) {
                BaseActivity.runOnUi(mainActivity, new Runnable() {
                    @Override
                    public void run() {
                        if (appListAdapter != null) appListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        showMessage(visible, msg);

    }

    /**
     * When addToCurrent is true, one page is appended after a trailing placeholder is removed, so
     * at most one placeholder ends up at the end. For example, 30 results plus a placeholder,
     * followed by a page of 30 plus a placeholder, gives 60 results plus one placeholder. When
     * addToCurrent is false, the list is replaced.
     */
    public void setSearchResults(ArrayList<ServerEntry> newItems, boolean addToCurrent) {

        List<ServerEntry> resultList = searchItems;

        if (addToCurrent) {
            // Если заглушка уже была в конце текущей выдачи - убираем ее
            int size = resultList.size();
            if (size > 0) {
                ServerEntry entry = resultList.get(size - 1);
                if (entry != null && entry.selected) {
                    resultList.remove(size - 1);
                }
            }
        }
        else {
            resultList.clear();
        }

        // A null newItems leaves the list cleared, or just trimmed when appending.
        if (newItems != null) {
            resultList.addAll(newItems);
        }

        // При дозагрузке сохраняем позицию прокрутки
        refreshListVisibility(true, true, addToCurrent);
    }



    // Сортировка по имени приложения
    public static final class AppNameComparator implements Comparator<ServerEntry> {
        /**
         * Nulls sort after non-null values, first for entries and then for their targets. Names
         * are compared without regard to case, so "mail" comes before "Notes".
         */
        @Override
        public int compare(ServerEntry o1, ServerEntry o2) {
            if (o1 == null && o2 == null) return 0;
            if (o2 == null) return -1;
            if (o1 == null) return 1;

            AppInfo.AppItem app1 = o1.getTarget();
            AppInfo.AppItem app2 = o2.getTarget();
            if (app1 == null && app2 == null) return 0;
            if (app2 == null) return -1;
            if (app1 == null) return 1;

            return app1.getName().compareToIgnoreCase(app2.getName());
        }
    }


    /**
     * Runs one search request. doInBackground fills results and errorMessage, and onPostExecute
     * either passes the results to the view or shows a toast with the error.
     */
    public static class SearchAppsTask extends BaseAsyncTask {

        private BaseActivity activity = null;

        private String requestId = null;

        private String url = "";
        private String errorMessage = "";
        private ArrayList<ServerEntry> results = new ArrayList<>();
        private String searchInfo = "";
        private AddApplicationView view = null;


        public SearchAppsTask(String url, String message, String searchInfo,
                              BaseActivity activity, String search, AddApplicationView view) {
            super();

            this.url = url;
            this.searchInfo = searchInfo;
            this.activity = activity;
            this.view = view;
            // The activity's job key marks this request as active in JobWorker while it runs.
            this.requestId = activity.getJobKey();
        }

        /**
         * Checked before the request is sent and again before the results are delivered.
         */
        @Override
        public boolean isReady() {
            return BaseActivity.isActivityActive(activity);
        }

        @Override
        protected void onPreExecute() {
            // Clears any error or results left over, so each run starts empty.
            errorMessage = "";
            results.clear();
        }
        @Override
        protected Void doInBackground(Void ...voids) {

            if (!isReady()) {
                return null;
            }

            HttpURLConnection httpURLConnection = null;
            // The key is added before the try block and removed in finally, so it is cleared
            // however the request ends.
            JobWorker.addActiveKey(requestId);
            try {
                URL url = new URL(this.url);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                UserAgentHelper.setUserAgent(httpURLConnection);
                httpURLConnection.setRequestMethod("GET");

                httpURLConnection.setRequestProperty("charset", "utf-8");
                httpURLConnection.setUseCaches(false);

                int responseCode = httpURLConnection.getResponseCode();
                // Only a 200 reply is parsed. Any other code sets an error message and logs the
                // response headers.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream stream = httpURLConnection.getInputStream();

                    String response = StringUtils.readStream(stream);
                    // parseResponse returns "" on success, so a non-empty value here is an error
                    // to show to the user.
                    errorMessage = parseResponse(response);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppLogger.logError("AARC", String.format("search apps url=%s search_error=%s response=%s", this.url, errorMessage, response));
                    }
                } else {
                    errorMessage = "Неправильный код ответа = " + String.valueOf(responseCode);
                    AppLogger.logError("AARC", String.format("error=%s url=%s search_info=%s", errorMessage, this.url, searchInfo));

                    AppLogger.logResponseHeaders(httpURLConnection);
                }

            } catch (IOException e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("AARC", String.format("exception sending %s url=%s", searchInfo, this.url), e);
                // The text after "Ошибка поиска" comes from NClient.getStatusOrDefault, which is
                // given a fallback suffix.
                errorMessage = "Ошибка поиска" + NClient.getStatusOrDefault( " - не удалось сделать запрос на сервер");
            } finally {
                JobWorker.removeActiveKey(requestId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (!isReady()) {
                return;
            }
            // An empty errorMessage means success, and the results replace the search list instead
            // of being appended. Otherwise a toast appears and the search list stays as it was.
            if (errorMessage.length() == 0) {
                if (view != null) {
                    view.setSearchResults(results, false);
                }

            }
            else {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();

            }

        }

        /**
         * Returns "" on success, or an error text. The parsed entries are collected in results.
         */
        public String parseResponse(String objectData) {
            String result = "";
            try {
                results.clear();
                JSONObject tmp = new JSONObject(objectData);

                // A non-empty "error" field in the reply is returned as is, and no items are
                // parsed.
                result = JsonUtils.optString(tmp, "error", "");

                if (result.length() > 0) {
                    return result;
                }

                JSONArray dataArray = JsonUtils.optJsonArray(tmp, "data", null);
                int numFound = JsonUtils.optInt(tmp, "numfound", 0);
                // A missing "data" array counts as an error: the search list is then left
                // unchanged and "Нет данных" is toasted. Zero hits are an empty result.
                if (dataArray != null) {
                    int size = dataArray.length();
                    // These are declared outside the loop, but both branches assign them for each
                    // item, so no value carries over from the previous item.
                    int objectId= -1, objectType = -1;
                    for (int i = 0; i < size; i++) {
                        Object obj = dataArray.get(i);
                        if (obj instanceof  JSONObject) {

                            JSONObject item = (JSONObject)obj;

                            String name = JsonUtils.optString(item, "name", "");
                            String subname = JsonUtils.optString(item, "subname", "");
                            String image = JsonUtils.optString(item, "avatar", "");
                            String id = JsonUtils.optString(item, "id", "");
                            String forumId = JsonUtils.optString(item, "forum", "");
                            String visualGroup = JsonUtils.optString(item, "parent_name", "");

                            // "forum" takes precedence over "id". For example, forum "123" gives
                            // objectId 123 and type 9, while a non-numeric forum gives -1 and the
                            // item is skipped.
                            if (forumId.length() > 0) {
                                // идентификатор форума, тип 9
                                objectId = StringUtils.parseIntOr(forumId, -1);
                                objectType = 9;
                            }
                            else {
                                // Element.parseElementString gives the type in x and the id in y.
                                SessionManager.IntPair pairOut = Element.parseElementString(id);

                                objectId = pairOut.y;
                                objectType = pairOut.x;

                            }

                            if (objectId < 0 || objectType < 0) {
                                // Не смогли выделить объектId и objectType
                                continue;
                            }

                            // The AppItem holds the name, subname, id and type. The avatar and
                            // parent_name values go into the ServerEntry.
                            AppInfo.AppItem appItem = new AppInfo.AppItem(
                                name, subname, "", "",
                                objectId, objectType, null);
                            ServerEntry newEntry = new ServerEntry(appItem, image, visualGroup);
                            results.add(newEntry);
                        }

                    }

                    // If numfound is above the page size of 30, a placeholder entry is added, with
                    // a null target and selected set to true. The row click listener ignores it,
                    // and setSearchResults removes it when the next page is appended.
                    if (numFound > 30) {
                        ServerEntry item = new ServerEntry(null,"","");
                        item.selected = true;

                        // Заглушка в конце выдачи
                        results.add(item);
                    }

                    // Success is returned even if every item was skipped. In that case the search
                    // list ends up empty and shows the "not found" message.
                    return "";
                }
                else {
                    return "Нет данных";
                }

            }
            catch (Exception ex)
            {
                // The whole response is logged. Items parsed before the failure stay in results,
                // but onPostExecute does not deliver them because the error text is not empty.
                AppLogger.logErrorWithThrowable("AARC", "error parseResponse()=" + objectData, ex);

                return "Неправильный формат ответа";
            }
        }
    }

}
