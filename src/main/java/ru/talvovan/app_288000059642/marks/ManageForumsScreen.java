/*
 * Drives a screen that lists the user's forum channels, searches the server for more channels and
 * pages through the search results. The host calls bindViews with every view; it stores them and
 * runs setupViews to style both lists, attach the two adapters and wire the listeners, and the
 * host then passes messages to handleMessage. A search button click runs search, whose
 * ForumLoadTask fetches the first page on a background thread and hands it to showSearchResults.
 * Tapping the trailing load-more row starts a ForumSearchTask, whose page reaches onSearchResult
 * only while its request tag is still in pendingRequests.
 */
package ru.talvovan.app_288000059642.marks;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.ApplicationListAdapter;
import ru.talvovan.app_288000059642.adapters.ContactRef;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Screen controller rather than an Activity: it holds the host activity and the bound views, and
 * acts as the click listener for the add button and the search button.
 */
public class ManageForumsScreen implements View.OnClickListener {

    /**
     * Callback the host supplies so the screen can report a tap on the "create new channel" row
     * without knowing what that action does.
     */
    public interface AddClickListener {
        void onAddClick();
    }

    private BaseActivity activity;
    private AddClickListener addClickListener;

    private LinearLayout rootLayout = null;
    private TextView addPlusText = null;
    private TextView addCaptionText = null;
    private ListView channelsList = null;
    private ListView searchResultsList = null;
    private EditText searchInput = null;
    private ImageView clearSearchButton = null;
    private LinearLayout emptyStateLayout = null;
    private TextView emptyStateText = null;

    // Search input box views
    private LinearLayout searchBox = null;
    private LinearLayout searchButtonLayout = null;
    private ImageView searchImage = null;

    // Loading indicator views
    private LinearLayout loadingLayout = null;
    private ImageView loadingImage = null;

    /**
     * Model of the channel list; channelsAdapter reads it, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<ContactRef> channels = new ArrayList<>();
    /**
     * Model of the search list, filled by showList in search mode and extended page by page in
     * onSearchResult; its last entry may be an enabled load-more marker.
     */
    private ArrayList<ContactRef> searchResults = new ArrayList<>();
    private ApplicationListAdapter channelsAdapter = null;
    private ApplicationListAdapter searchAdapter = null;

    /**
     * Avatar cache shared by both adapters; showSearchResults clears it and handleMessage removes
     * single keys from it.
     */
    private HashMap<String, Drawable> avatarCache = new HashMap<>();
    /**
     * Map from Element to cache key, shared with both adapters; handleMessage uses it to find
     * which avatarCache entry to drop when the message carries an Element.
     */
    private HashMap<Element, String> forumByRequest = new HashMap<>();
    /**
     * Tags of page requests still in flight; a non-empty set blocks further load-more taps, and
     * onSearchResult accepts a page only if it can remove that page's tag.
     */
    private HashSet<String> pendingRequests = new HashSet<>();

    public ManageForumsScreen(BaseActivity activity, AddClickListener addClickListener) {
        this.activity = activity;
        this.addClickListener = addClickListener;
    }

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    private void onAddClicked() {
        // A null listener makes taps on the add row do nothing.
        if (addClickListener != null) {
            addClickListener.onAddClick();
        }
    }

    /**
     * Makes a tag unique among pending requests and registers it, so the caller must start a task
     * that eventually removes it; otherwise load-more stays blocked until search clears the set.
     */
    private String newRequestTag() {
        // Base is this object's toString plus the current time, e.g. "X_1000" for a time of 1000.
        String base = String.format("%s_%d", this.toString(), System.currentTimeMillis());
        String tag = base;
        // If the base is already pending, it is appended again until unused: "X_1000" becomes
        // "X_1000X_1000".
        while (pendingRequests.contains(tag)) {
            tag = String.format("%s%s", tag, base);
        }
        pendingRequests.add(tag);
        return tag;
    }

    /**
     * Shortcut that always includes the current root group filter.
     */
    public static String getSearchParams(String search, int offset) {
        return buildSearchParams(search, offset, true);
    }

    /**
     * Builds the query suffix appended to the search URL, or returns "" for a null or empty query
     * or when encoding fails; callers treat "" as "nothing to search".
     */
    public static String buildSearchParams(String search, int offset, boolean useRootGroup) {
        if (search == null || search.length() == 0) {
            return "";
        }
        String url = "";
        try {
            // URLEncoder turns spaces into '+', so "a b" at offset 0 gives
            // "&word=a+b&limit=30&offset=0", then "&mode=subjects" is appended.
            String encoded = URLEncoder.encode(search, "utf-8");
            // The page size 30 here is the same limit ForumLoadTask.parseResponse compares
            // numfound against when it decides to add a load-more row.
            url = String.format("&word=%s&limit=%d&offset=%d", encoded, 30, offset);
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError("MFRC", "getSearchParams error " + e.getMessage());
            return "";
        }
        url += "&mode=subjects";
        // The root_group filter is added only when a current group exists; with no group the
        // search is not restricted.
        if (useRootGroup) {
            Element root = GroupSeeder.getCurrentGroup();
            if (root != null) {
                url = String.format("%s&root_group=%s", url, root.getTalvovanId());
            }
        }
        return url;
    }

    // -----------------------------------------------------------------------
    // UI setup
    // -----------------------------------------------------------------------

    private void setupViews() {
        // Hide loading indicator
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        // Starts the spinner on the loading image even though its layout is hidden; setLoading
        // later only toggles visibility and its animator registration.
        BaseActivity.startSpinner(loadingImage);

        // Set up plus text
        addPlusText.setIncludeFontPadding(false);
        // Most views below are used without null checks, so bindViews must receive non-null views
        // except where a check is written.
        addCaptionText.setIncludeFontPadding(false);

        // Setup clear search button
        if (clearSearchButton != null) {
            clearSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchInput != null) searchInput.setText("");
                }
            });
            // Hidden until the search field holds non-blank text; the TextWatcher below toggles
            // it.
            clearSearchButton.setVisibility(View.GONE);
        }

        float fontSize = FontSettingsController.getContactsUserNameSize();
        TextStyleUtils.applyTypeface(addPlusText, activity);
        TextStyleUtils.applyTypeface(addCaptionText, activity);
        // The plus sign is drawn at one and a half times the user's contact-name size, e.g. 24 for
        // a size of 16.
        TextStyleUtils.setViewTextSize(addPlusText, 1.5f * fontSize);
        TextStyleUtils.setViewTextSize(addCaptionText, fontSize);
        addPlusText.setText("+");
        addPlusText.setTypeface(addPlusText.getTypeface(), Typeface.BOLD);
        addCaptionText.setText(" Создать новый канал");

        // The background is copied and mutated so that recoloring affects only this row and not
        // other views sharing the same drawable state.
        Drawable bg = rootLayout.getBackground().getConstantState().newDrawable().mutate();
        int color = DrawableUtils.getColor(activity, R.color.colorPrimary);
        ((GradientDrawable) bg).setColor(color);
        WebCompat.setBackgroundCompat(rootLayout, bg);

        // Wire click listeners
        rootLayout.setOnClickListener(this);
        addPlusText.setOnClickListener(this);
        addCaptionText.setOnClickListener(this);
        channelsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        channelsList.setDivider(null);
        channelsList.setScrollbarFadingEnabled(false);
        channelsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewUtils.styleListView(channelsList, activity, true);
        searchResultsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        searchResultsList.setDivider(null);
        searchResultsList.setScrollbarFadingEnabled(false);
        searchResultsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewUtils.styleListView(searchResultsList, activity, true);

        // Load and display channels
        channels.clear();
        // Channel list is loaded synchronously from ForumHistorySync before the adapters are
        // built.
        channels.addAll(loadChannels());

        // One click listener serves both lists; each row's tag carries its ContactRef, and an
        // enabled ContactRef marks the load-more row.
        View.OnClickListener contactOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) return;
                Object extra = view.getTag();
                if (extra instanceof ContactRef) {
                    ContactRef contact = (ContactRef) extra;
                    if (contact.enabled) {
                        // "load more" item: fetch the next page unless a request is still running
                        if (pendingRequests.size() > 0) {
                            return;
                        }
                        // The marker carries the next offset in sourceId and the search word in
                        // label, both set by parseResponse.
                        int offset = contact.sourceId;
                        String word = contact.label;
                        ForumSearchTask task = new ForumSearchTask("Поиск", String.format("offset=%d,word=%s", offset, word),
                                activity, word, ManageForumsScreen.this, offset, newRequestTag());
                        task.execute();
                    } else {
                        // Ordinary rows open the contact with its id and count.
                        BaseActivity.openContact(activity, contact.getId(), contact.getCount());
                    }
                }
            }
        };

        // Despite being a plain click listener, this is passed to the adapters in the long-click
        // slot and opens the contact menu.
        View.OnClickListener contactOnLongClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) return;
                Object extra = view.getTag();
                if (extra instanceof ContactRef) {
                    BaseActivity.openContactMenu(activity, ((ContactRef) extra).getId(), ((ContactRef) extra).getCount());
                }
            }
        };

        // Both adapters get the same cache and key map, so clearing either map affects both lists.
        channelsAdapter = new ApplicationListAdapter(activity, channels, contactOnClickListener, contactOnLongClickListener, avatarCache, forumByRequest);
        channelsList.setAdapter(channelsAdapter);

        searchAdapter = new ApplicationListAdapter(activity, searchResults, contactOnClickListener, contactOnLongClickListener, avatarCache, forumByRequest);
        searchResultsList.setAdapter(searchAdapter);

        // Setup empty state TextView
        float fontSize1 = FontSettingsController.getMarksTextSize();
        TextStyleUtils.applyTypeface(emptyStateText, activity);
        TextStyleUtils.setViewTextSize(emptyStateText, fontSize1);
        // Search box padding equals the empty-state text size in pixels, so it scales with the
        // user's font size.
        int pad = (int) emptyStateText.getTextSize();
        searchBox.setPadding(pad, pad, pad, pad);
        searchBox.setBackground(null);
        searchButtonLayout.setOnClickListener(this);
        searchImage.setOnClickListener(this);
        WebCompat.setBackgroundCompat(searchInput, null);
        searchInput.setText("");
        searchInput.setSingleLine(true);

        // Setup search active logic
        searchInput.addTextChangedListener(new TextWatcher() {
            // Only blank text switches the view back to the channel list; typing non-blank text
            // does not start a search, which runs only from the search buttons.
            public void afterTextChanged(Editable s) {
                String text = s != null ? s.toString() : null;
                boolean forumsShown = !StringUtils.isBlank(text);
                if (!forumsShown) {
                    // Passing false for updateModel reshows the current channels without reloading
                    // them.
                    showList(false, false, channels);
                }
                if (clearSearchButton != null) {
                    clearSearchButton.setVisibility(forumsShown ? View.VISIBLE : View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Screen starts in channel mode, with the empty message shown if no channels were loaded.
        showList(false, false, channels);
    }

    // -----------------------------------------------------------------------
    // Callbacks used by ForumLoadTask / ForumSearchTask via onSearchResult()
    // and showSearchResults()
    // -----------------------------------------------------------------------

    public void onSearchResult(ArrayList<ContactRef> result, String requestTag) {
        // remove both checks and releases the tag; if search cleared the set after this task
        // started, the stale page is dropped here.
        if (!pendingRequests.remove(requestTag)) {
            return;
        }
        if (searchResultsList == null) return;
        // The model and adapter change on the UI thread, since this can be called from a task
        // callback.
        BaseActivity.runOnUi(activity, new Runnable() {
            public void run() {
                // drop the trailing "load more" item before appending the next page
                int size = searchResults.size();
                if (size > 0) {
                    ContactRef contact = searchResults.get(size - 1);
                    if (contact != null && contact.enabled) {
                        // Example: 30 rows plus a marker, then a page of 30 with its own marker,
                        // gives 60 rows and one marker.
                        searchResults.remove(size - 1);
                    }
                }
                if (result != null) {
                    searchResults.addAll(result);
                }
                if (searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    // Message handling
    // -----------------------------------------------------------------------

    public boolean handleMessage(Message msg) {
        // Returns false in every case so the caller's own handling can continue.
        switch (msg.what) {
            case 86:
                // Case 86 drops one avatar from the cache and redraws the visible rows; msg.obj is
                // either the cache key itself or an Element looked up in forumByRequest.
                if (msg.obj == null) {
                    break;
                }
                String setCode = null;
                if (msg.obj instanceof String) {
                    setCode = (String) msg.obj;
                } else if (msg.obj instanceof Element) {
                    synchronized (forumByRequest) {
                        setCode = forumByRequest.get((Element) msg.obj);
                    }
                }
                // An Element with no entry in forumByRequest gives a null key, and then only the
                // redraw below runs.
                if (setCode != null && avatarCache.containsKey(setCode)) {
                    synchronized (avatarCache) {
                        avatarCache.remove(setCode);
                    }
                }
                if (searchResultsList != null) {
                    try {
                        int firstPos = searchResultsList.getFirstVisiblePosition();
                        int lastPos = searchResultsList.getLastVisiblePosition();
                        // Rebinds each visible search row in place by passing its current child
                        // view to getView; child index is position minus the first visible
                        // position, e.g. position 12 with first visible 10 is child 2.
                        for (int i = firstPos; i <= lastPos; i++) {
                            View vv = searchResultsList.getChildAt(i - firstPos);
                            searchResultsList.getAdapter().getView(i, vv, searchResultsList);
                        }
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        AppLogger.logError("MFRC", "ManageForumsActivity repaintAllVisible exception");
                    }
                }
                if (channelsList != null) {
                    // The channel adapter is notified through the list's message queue rather than
                    // directly.
                    channelsList.post(new Runnable() {
                        public void run() {
                            if (channelsAdapter != null) {
                                channelsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                break;
            case 3:
                // Case 3 only redraws the channel list from its current model; it does not reload
                // channels.
                refreshChannels();
                break;
            case 66:
                // Case 66 acts only when arg1 equals NetworkCodes.STATUS_CHANGED; then it reloads
                // the channels from ForumHistorySync on the UI thread.
                if (msg.arg1 != NetworkCodes.STATUS_CHANGED) {
                    break;
                }
                BaseActivity.runOnUi(ManageForumsScreen.this.activity, new Runnable() {
                    @Override
                    public void run() {
                        channels.clear();
                        channels.addAll(loadChannels());
                        if (channelsAdapter != null) {
                            channelsAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
        }
        return false;
    }

    public void setLoading(boolean state) {
        // Does nothing until bindViews has supplied both loading views.
        if (loadingLayout == null || loadingImage == null) return;
        if (state) {
            // The loading image is registered with IconAnimator under id 444, with true when
            // showing and false when hiding.
            IconAnimator.registerTarget(444, loadingImage, true, "mfrc.load->show", activity);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            IconAnimator.registerTarget(444, loadingImage, false, "mfrc.load->hide", activity);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        // Dispatch is by view id, so only the views wired in setupViews with these ids reach a
        // branch; other ids are ignored.
        switch (v.getId()) {
            case R.id.manageForumsAddBtnLayout:
            case R.id.manageForumsAddBtnPlusText:
            case R.id.manageForumsAddBtnCaptionText:
                onAddClicked();
                break;
            case R.id.manageForumsBtnSearch:
            case R.id.manageForumsImgSearch:
                // Passes the raw field text; search decides whether it is searchable.
                search(searchInput != null ? searchInput.getText().toString() : null);
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    public void bindViews(LinearLayout rootLayout, TextView addPlusText, TextView addCaptionText,
                          ListView channelsList, ListView searchResultsList, EditText searchInput,
                          ImageView clearSearchButton, LinearLayout emptyStateLayout,
                          TextView emptyStateText, LinearLayout searchBox,
                          LinearLayout searchButtonLayout, ImageView searchImage,
                          LinearLayout loadingLayout, ImageView loadingImage) {
        // All views are stored before setupViews runs, since setupViews reads the fields rather
        // than the parameters.
        this.rootLayout = rootLayout;
        this.addPlusText = addPlusText;
        this.addCaptionText = addCaptionText;
        this.channelsList = channelsList;
        this.searchResultsList = searchResultsList;
        this.searchInput = searchInput;
        this.clearSearchButton = clearSearchButton;
        this.emptyStateLayout = emptyStateLayout;
        this.emptyStateText = emptyStateText;
        this.searchBox = searchBox;
        this.searchButtonLayout = searchButtonLayout;
        this.searchImage = searchImage;
        this.loadingLayout = loadingLayout;
        this.loadingImage = loadingImage;
        // Calling bindViews again re-runs setupViews and adds another TextWatcher to the search
        // field.
        setupViews();
    }

    /**
     * Always returns a new list, empty when ForumHistorySync returns null or no forums.
     */
    public ArrayList<ContactRef> loadChannels() {
        ArrayList<ContactRef> result = new ArrayList<ContactRef>();
        HashSet<Element> forums = ForumHistorySync.findGroupForums();
        if (forums != null && forums.size() > 0) {
            // Order follows HashSet iteration, so it is not guaranteed to be stable between loads.
            for (Element el : forums) {
                ContactRef contactRef = new ContactRef(el);
                result.add(contactRef);
            }
        }
        return result;
    }

    public void refreshChannels() {
        if (channelsList != null) {
            // Posting to the list defers the refresh to the UI thread and does nothing before
            // bindViews has set the list.
            channelsList.post(new Runnable() {
                public void run() {
                    if (channelsAdapter != null) {
                        channelsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public void search(String search) {
        // Clearing the tags first makes onSearchResult discard pages from any earlier load-more
        // request and unblocks load-more taps.
        pendingRequests.clear();
        String params = getSearchParams(search, 0);
        // A null or empty query, or an encoding failure, reloads the channels and shows the
        // channel list instead of searching.
        if (params.length() == 0) {
            showList(false, true, loadChannels());
            return;
        }
        // The first page uses offset 0; its result comes back through showSearchResults, not
        // through pendingRequests.
        String url = SessionManager.replaceTemplateTokens(TalvovanUrls.solrSearchUrl()) + params;
        AppLogger.logInfo("MFRC", "solr=" + url);
        ForumLoadTask task = new ForumLoadTask(url, "Поиск", "search params=" + params, activity, search, this);
        task.execute();
    }

    public void setEmptyState(boolean empty, String message) {
        // Without both empty-state views nothing changes, including the list visibility.
        if (emptyStateLayout == null || emptyStateText == null) {
            return;
        }
        emptyStateText.setText(message);
        emptyStateLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Lists are hidden only when empty; when not empty their visibility is left as showList
        // just set it.
        if (empty) {
            if (channelsList != null) channelsList.setVisibility(View.GONE);
            if (searchResultsList != null) searchResultsList.setVisibility(View.GONE);
        }
    }

    /**
     * Switches which list is visible, optionally replaces that list's model with contacts, then
     * updates the empty state.
     */
    public void showList(boolean searchResultsMode, boolean updateModel, ArrayList<ContactRef> contacts) {
        if (channelsList == null || searchResultsList == null) {
            return;
        }
        boolean isEmpty;
        String emptyMessage;
        if (searchResultsMode) {
            // In search mode emptiness is judged from contacts; a result holding only a load-more
            // marker would count as not empty.
            isEmpty = (contacts.size() == 0);
            channelsList.setVisibility(View.GONE);
            searchResultsList.setVisibility(View.VISIBLE);
            if (updateModel) {
                BaseActivity.runOnUi(activity, new Runnable() {
                    public void run() {
                        searchResults.clear();
                        searchResults.addAll(contacts);
                        if (searchAdapter != null) searchAdapter.notifyDataSetChanged();
                        // Scrolls to the top so a new search starts at its first row.
                        searchResultsList.setSelection(0);
                    }
                });
            }
            emptyMessage = "Не найдено ни одного канала";
        } else {
            // In channel mode emptiness is judged from the channels field as it stands at this
            // call, before any posted model update runs.
            isEmpty = (channels.size() == 0);
            searchResultsList.setVisibility(View.GONE);
            channelsList.setVisibility(View.VISIBLE);
            if (updateModel) {
                BaseActivity.runOnUi(activity, new Runnable() {
                    public void run() {
                        channels.clear();
                        channels.addAll(contacts);
                        if (channelsAdapter != null) channelsAdapter.notifyDataSetChanged();
                    }
                });
            }
            emptyMessage = "Нет доступных каналов";
        }
        setEmptyState(isEmpty, emptyMessage);
    }

    public void showSearchResults(ArrayList<ContactRef> results) {
        // Both shared maps are cleared before a new result set is shown, so avatars from earlier
        // rows are not reused for new ones.
        avatarCache.clear();
        forumByRequest.clear();
        if (results == null) {
            // A null result becomes an empty list, which shows the "no channels found" empty
            // state.
            results = new ArrayList<>();
        }
        showList(true, true, results);
    }

    // -----------------------------------------------------------------------
    // Inner AsyncTask classes
    // -----------------------------------------------------------------------

    public static class ForumLoadTask extends BaseAsyncTask {
        /**
         * Fetches the first page of a search for the given full URL and delivers it to the
         * screen's showSearchResults.
         */
        private String url;
        private String label = "";
        private String query = "";
        private ArrayList<ContactRef> results = new ArrayList<>();
        private String errorMessage = "";
        private BaseActivity activity;
        private String sessionKey = null;
        private ManageForumsScreen screen;

        public ForumLoadTask(String url, String label, String info, BaseActivity activity, String query, ManageForumsScreen screen) {
            this.url = url;
            // label is set from the info argument and appears only in error logs; the label
            // argument itself is not stored.
            this.label = info;
            this.activity = activity;
            this.query = query;
            this.screen = screen;
            if (screen != null && screen.activity != null) {
                // The host activity's session key is captured here and registered with JobWorker
                // while the request runs.
                this.sessionKey = screen.activity.getSessionKey();
            }
        }

        @Override
        public boolean isReady() {
            // Every stage checks that the activity is still alive, so a closed screen gets no
            // result or toast.
            return BaseActivity.isAlive(activity);
        }

        protected void onPreExecute() {
            errorMessage = "";
            // Resets state so a reused instance does not carry old rows or an old error.
            results.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skipped requests leave errorMessage empty and results empty, but onPostExecute also
            // returns early in that case.
            if (!isReady()) return null;
            // Added before the try so the finally block always removes the key, whatever the
            // outcome.
            JobWorker.addActiveKey(sessionKey);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.setUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String jsonString = StringUtils.readAll(connection.getInputStream());
                    // parseResponse returns "" on success, so any non-empty value here is the
                    // message shown to the user.
                    errorMessage = parseResponse(jsonString);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppLogger.logError("MFRC", String.format("parse error=%s url=%s text=%s",
                                errorMessage, url, jsonString));
                    }
                } else {
                    // Any status other than 200 becomes an error showing the code, and the
                    // response headers are logged.
                    errorMessage = "Неправильный код ответа = " + responseCode;
                    String detailsString = String.format("responseCode error=%s url=%s search_info=%s",
                            errorMessage, url, label);
                    AppLogger.logError("MFRC", detailsString);
                    AppLogger.logResponseHeaders(connection);
                }
            } catch (IOException e) {
                AppLogger.logException(e);
                String detailsString = String.format("exception sending %s url=%s", label, url);
                AppLogger.logErrorWithThrowable("MFRC", detailsString, e);
                // Network failures produce a search error message with a suffix from NClient.
                errorMessage = "Ошибка поиска" + NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
            } finally {
                JobWorker.removeActiveKey(sessionKey);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if (!isReady()) return;
            // Success hands the rows to the screen; any error shows a long toast and leaves the
            // lists unchanged.
            if (errorMessage.length() == 0) {
                if (screen != null) {
                    screen.showSearchResults(results);
                }
            } else {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Fills results from the JSON reply and returns "" on success, the server's error text, a
         * no-data message, or a format-error message if parsing throws.
         */
        public String parseResponse(String text) {
            try {
                results.clear();
                JSONObject obj = new JSONObject(text);
                String errorValue = JsonUtils.optString(obj, "error", "");
                // A non-empty top-level "error" field is returned as is and no rows are added.
                if (errorValue.length() > 0) return errorValue;
                JSONArray dataArray = JsonUtils.optJsonArray(obj, "data", null);
                int numFound = JsonUtils.optInt(obj, "numfound", 0);
                // A missing data array or numfound of zero or less is reported as no data rather
                // than as an empty success.
                if (dataArray != null && numFound > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        Object data = dataArray.get(i);
                        if (data instanceof JSONObject) {
                            JSONObject objItem = (JSONObject) data;
                            String name = JsonUtils.optString(objItem, "name", "");
                            String subName = JsonUtils.optString(objItem, "subname", "");
                            String avatarUrl = JsonUtils.optString(objItem, "avatar", "");
                            String idValue = JsonUtils.optString(objItem, "id", "");
                            String totalValue = JsonUtils.optString(objItem, "numFound", "");
                            String forumRaw = JsonUtils.optString(objItem, "forum", "");
                            int classId;
                            int objId;
                            // Items with a "forum" value take their id from it and the fixed class
                            // 9; others split their "id" field through Element.parseTalvovanId
                            // into class (x) and object (y).
                            if (forumRaw.length() > 0) {
                                objId = StringUtils.parseIntOr(forumRaw, -1);
                                classId = 9;
                            } else {
                                SessionManager.IntPair pair = Element.parseTalvovanId(idValue);
                                objId = pair.y;
                                classId = pair.x;
                            }
                            StringUtils.parseIntOr(totalValue, -1);
                            // Items whose id or class parse negative, such as an unparsable forum
                            // value giving -1, are skipped, and non-object entries are skipped
                            // above.
                            if (objId >= 0 && classId >= 0) {
                                ContactRef contact = new ContactRef(null, objId, classId, name, subName, avatarUrl);
                                results.add(contact);
                            }
                        }
                    }
                    // more results than one page: append a "load more" item
                    if (numFound > 30) {
                        // Marker row has id and class -1 so it never matches a real contact; the
                        // click listener recognizes it by enabled.
                        ContactRef contact = new ContactRef(null, -1, -1, "", "", "");
                        contact.enabled = true;
                        contact.sourceId = dataArray.length();
                        contact.label = this.query;
                        results.add(contact);
                    }
                    return "";
                } else {
                    return "Нет данных";
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("MFRC", "error parseResponse()=" + text, e);
                return "Неправильный формат ответа";
            }
        }
    }

    /**
     * Fetches a later page for a load-more tap, building its URL from query and offset, and
     * delivers the rows to onSearchResult under its request tag.
     */
    public static class ForumSearchTask extends BaseAsyncTask {
        private String label = "";
        private String query = "";
        private int offset = 0;
        private ArrayList<ContactRef> results = new ArrayList<>();
        private String errorMessage = "";
        private BaseActivity activity;
        private String sessionKey = null;
        private String requestTag = null;
        private ManageForumsScreen screen;

        public ForumSearchTask(String name, String params, BaseActivity activity, String query, ManageForumsScreen screen, int offset, String requestTag) {
            this.label = params;
            this.activity = activity;
            this.query = query;
            this.screen = screen;
            if (screen != null && screen.activity != null) {
                this.sessionKey = screen.activity.getSessionKey();
            }
            this.offset = offset;
            // The tag was registered by newRequestTag; the task must pass it back on success or
            // remove it on error so load-more is not blocked.
            this.requestTag = requestTag;
        }

        @Override
        public boolean isReady() {
            return BaseActivity.isAlive(activity);
        }

        protected void onPreExecute() {
            errorMessage = "";
            results.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the activity is gone the task returns early and the tag stays pending until
            // search clears the set.
            if (!isReady()) return null;
            JobWorker.addActiveKey(sessionKey);
            String url = "";
            try {
                url = TalvovanUrls.solrSearchUrl();
                url = SessionManager.replaceTemplateTokens(url);
                // getSearchParams also adds the root group filter, so later pages keep the same
                // filter as the first page only if the current group has not changed.
                url += getSearchParams(query, offset);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.setUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String jsonString = StringUtils.readAll(connection.getInputStream());
                    errorMessage = parseResponse(jsonString);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppLogger.logError("MFRC", String.format("parse error=%s url=%s text=%s",
                                errorMessage, url, jsonString));
                    }
                } else {
                    errorMessage = "Неправильный код ответа = " + responseCode;
                    String detailsString = String.format("responseCode error=%s url=%s search_info=%s",
                            errorMessage, url, label);
                    AppLogger.logError("MFRC", detailsString);
                    AppLogger.logResponseHeaders(connection);
                }
            } catch (IOException e) {
                AppLogger.logException(e);
                String detailsString = String.format("exception sending %s url=%s", label, url);
                AppLogger.logErrorWithThrowable("MFRC", detailsString, e);
                errorMessage = "Ошибка поиска" + NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
            } finally {
                JobWorker.removeActiveKey(sessionKey);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // A dead activity skips both delivery and tag release.
            if (!isReady()) return;
            if (errorMessage.length() == 0) {
                if (screen != null) {
                    // An error shows a toast but never reaches onSearchResult. The error branch
                    // releases the tag so that the load-more item can be tapped again.
                    screen.onSearchResult(results, requestTag);
                }
            } else {
                if (screen != null) {
                    // Releasing the tag on error is what lets the marker be tapped again to retry
                    // the same offset.
                    screen.pendingRequests.remove(requestTag);
                }
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same parsing as ForumLoadTask.parseResponse, except that the load-more decision counts
         * the rows already fetched rather than comparing with one page.
         */
        public String parseResponse(String text) {
            try {
                results.clear();
                JSONObject obj = new JSONObject(text);
                String errorValue = JsonUtils.optString(obj, "error", "");
                if (errorValue.length() > 0) return errorValue;
                JSONArray dataArray = JsonUtils.optJsonArray(obj, "data", null);
                int numFound = JsonUtils.optInt(obj, "numfound", 0);
                // A later page with numfound of zero or no data array is shown as a toast, and the
                // existing marker stays in the list.
                if (dataArray != null && numFound > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        Object data = dataArray.get(i);
                        if (data instanceof JSONObject) {
                            JSONObject objItem = (JSONObject) data;
                            String name = JsonUtils.optString(objItem, "name", "");
                            String subName = JsonUtils.optString(objItem, "subname", "");
                            String avatarUrl = JsonUtils.optString(objItem, "avatar", "");
                            String idValue = JsonUtils.optString(objItem, "id", "");
                            String totalValue = JsonUtils.optString(objItem, "numFound", "");
                            String forumRaw = JsonUtils.optString(objItem, "forum", "");
                            int classId;
                            int objId;
                            // Items are mapped to ids and classes the same way as in the
                            // first-page parser, with class 9 for forum items.
                            if (forumRaw.length() > 0) {
                                objId = StringUtils.parseIntOr(forumRaw, -1);
                                classId = 9;
                            } else {
                                SessionManager.IntPair pair = Element.parseTalvovanId(idValue);
                                objId = pair.y;
                                classId = pair.x;
                            }
                            StringUtils.parseIntOr(totalValue, -1);
                            // Skipped items still count towards totalOffset below, because it uses
                            // the raw array length.
                            if (objId >= 0 && classId >= 0) {
                                ContactRef contact = new ContactRef(null, objId, classId, name, subName, avatarUrl);
                                results.add(contact);
                            }
                        }
                    }
                    // Counts every item the server returned so far. For example, offset 30 with 30
                    // returned gives 60; with numfound 100, the marker asks for offset 60.
                    int totalOffset = offset + dataArray.length();
                    // more results remain: append a "load more" item
                    if (numFound > totalOffset) {
                        ContactRef contact = new ContactRef(null, -1, -1, "", "", "");
                        contact.enabled = true;
                        // The next tap requests exactly this offset, so pages continue without
                        // gaps or repeats as long as numfound stays the same.
                        contact.sourceId = totalOffset;
                        contact.label = this.query;
                        results.add(contact);
                    }
                    return "";
                } else {
                    return "Нет данных";
                }
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logErrorWithThrowable("MFRC", "error parseResponse()=" + text, e);
                return "Неправильный формат ответа";
            }
        }
    }
}
