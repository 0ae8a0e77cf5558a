/*
 * Runs a search screen with a text box, a history list and a result list, for one search kind held
 * in searchType: 0 subjects with type checkboxes, 1 messages, 2 walls, and 3 marks searched
 * locally. A search starts from the button, a tapped history row, or text restored from arguments.
 * search() saves the word to history, then either runs UrlSearchTask for the first remote page or
 * restarts the marks loader. The remote tasks post a SearchResult under code 173, the code
 * handleMessage consumes, where first pages replace the list and later pages, asked for by tapping
 * a trailing "more" row, are appended. usedSearchIds tracks the outstanding page request, and
 * marksLoaderId filters marks batches.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.Row;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.adapters.SearchResultAdapter;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.HotWordTable;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.GlobalSearchController;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.RowMapper;
import ru.talvovan.app_288000059642.utils.SearchTask;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class GlobalSearchFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {
  /**
   * Carries one remote search outcome: an empty or null error means success, searchType lets a
   * fragment of another kind ignore it, and a non-null searchId marks a later page that is
   * appended rather than shown as a new list.
   */
  public static class SearchResult {
    public String error = null;
    public int searchType = -1;
    public ArrayList<Row> items = new ArrayList<>();
    public String searchId = null;

    /**
     * searchId stays null here; only GlobalSearchTask sets it after construction.
     */
    public SearchResult(String error, ArrayList<Row> items, int searchType) {
      this.error = error;
      this.items = items;
      this.searchType = searchType;
    }
  }

  /**
   * Fetches the first page of a remote search from a ready-built URL, parses it into Row items and
   * posts the outcome; doInBackground fills resultMessage and items, which onPostExecute then
   * reads.
   */
  public static class UrlSearchTask extends BaseAsyncTask {
    private String resultMessage = "";
    private String url = null;
    private String requestLabel = "";
    private String searchText = "";
    private ArrayList<Row> items = new ArrayList<Row>();
    private int searchType = -1;
    private String fragmentTag = null;
    /**
     * Extra query parameters, the checkbox types filter, copied onto the "more" row so later pages
     * keep the same filter.
     */
    private String addParams = null;

    public UrlSearchTask(
      String url,
      String label,
      String requestLabel,
      GlobalSearchFragment fragment,
      String searchText,
      String addParams
    ) {
      this.url = url;
      this.requestLabel = requestLabel;

      // The kind is captured now so the result can be matched against the fragment's kind when it
      // arrives.
      this.searchType = fragment != null ? fragment.searchType : -1;
      this.searchText = searchText;
      // This tag keys the JobWorker waiting entry that brackets the request.
      this.fragmentTag = fragment.getTagString();
      this.addParams = addParams;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Posts under code 173 also on failure; with no searchId, handleMessage treats it as a first
      // page and shows it through showSearchResults.
      EventBus.post(173, 0, 0, new SearchResult(resultMessage, items, searchType));
    }

    @Override
    protected void onPreExecute() {
      // Each run starts with no error, so an empty message after doInBackground means success.
      resultMessage = "";
    }

    /**
     * Returns an error message, or an empty string on success with items holding the parsed rows.
     * The expected body is an object with an optional error, a data array of entries and a
     * numfound total; a non-empty error is returned before anything else is read.
     */
    public String parseResponse(String response) {
      String ret = "";
      try {
        // Cleared first so items holds only rows from this response, also when parsing stops
        // partway through on an exception.
        items.clear();

        JSONObject json = new JSONObject(response);
        final String ERROR_FIELD_NAME = "error";
        final String DATA_FIELD_NAME = "data";
        final String NUMFOUND_FIELD_NAME = "numfound";

        ret = JsonUtils.optString(json,ERROR_FIELD_NAME,"");
        // A server error text is handed on unchanged and ends up as the toast text.
        if(ret != null && ret.length() > 0) return ret;

        JSONArray dataArray = JsonUtils.optJsonArray(json,DATA_FIELD_NAME,null);
        int numFound = JsonUtils.optInt(json,NUMFOUND_FIELD_NAME,0);

        // A missing data array is returned as a non-empty result, which handleMessage shows as an
        // error toast. Zero hits are an empty result, shown as the nothing-found layout.
        if(dataArray==null)
        {
          ret = "Нет данных";
          return ret;
        }

        // Entries that are not JSON objects are skipped.
        for(int i=0;i<dataArray.length();i++)
        {
          Object object1 = dataArray.get(i);

          final String NAME_FIELD_NAME = "name";
          final String SUBNAME_FIELD_NAME = "subname";
          final String AVATAR_FIELD_NAME = "avatar";
          final String ID_FIELD_NAME = "id";
          final String NUMFOUND_FIELD_NAME_1 = "numFound";
          final String FORUM_FIELD_NAME = "forum";

          if(object1 instanceof JSONObject)
          {
            JSONObject jsonObject = (JSONObject)object1;
            String name = JsonUtils.optString(jsonObject,NAME_FIELD_NAME,"");
            String subname = JsonUtils.optString(jsonObject,SUBNAME_FIELD_NAME,"");
            String avatarName = JsonUtils.optString(jsonObject,AVATAR_FIELD_NAME,"");
            String id = JsonUtils.optString(jsonObject,ID_FIELD_NAME,"");
            String numFoundStr = JsonUtils.optString(jsonObject,NUMFOUND_FIELD_NAME_1,"");
            String forum = JsonUtils.optString(jsonObject, FORUM_FIELD_NAME, "");

            int elementId = -1, elementType = -1;

            // An entry with a forum field becomes element type 9 with the forum number as id;
            // otherwise the id string is split by Element.parseTalvovanId, whose x is taken as
            // type and y as id.
            if(forum != null && forum.length() > 0)
            {
              elementId = StringUtils.parseIntOrDefault(forum, -1);
              elementType = 9;
            }
            else
            {
              SessionManager.IntPair p = Element.parseTalvovanId(id);
              elementId = p.y;
              elementType = p.x;
            }

            // Per-entry hit count; a missing or non-numeric value becomes -1.
            int numFound1 = StringUtils.parseIntOrDefault(numFoundStr, -1);

            // Entries whose id or type came out negative, for example an unparsable forum value,
            // are dropped and not counted in items.
            if(elementId >= 0 && elementType >= 0) {
              Row searchResultItem = new Row(false, false, name, subname, avatarName, elementId, elementType, searchType, numFound1, searchText);

              items.add(searchResultItem);
            }
          }
        }

        // The total is compared with one page of 30. The "more" row's offset is the number of rows
        // kept, e.g. numfound 75 with 30 kept rows gives a "more" row at offset 30, which
        // GlobalSearchTask then sends as its offset.
        if(numFound > 30) {
          // The "more" row has empty captions and -1 id and type; the click handler only uses
          // isMore, offset, addParams, searchType and searchText.
          final Row searchResultItem = new Row(false, false, "", "", "", -1, -1, searchType, 0, searchText);
          searchResultItem.isMore = true;
          searchResultItem.offset = items.size();
          searchResultItem.addParams = addParams;
          items.add(searchResultItem);
        }
      }
      catch(Exception ex)
      {
        // Any parse failure, such as a body that is not JSON, replaces ret with a format message;
        // items may keep the rows added before the failure.
        ret = "Неправильный формат ответа";

        AppLogger.logException(ex);

        AppLogger.logErrorWithThrowable("GSEARCH",String.format("error parseResponse()=%s",response),ex);
      }

        return ret;
    } // parseResponse()

    /**
     * Sends one GET to url and parses the body only on HTTP 200; any other status, or an
     * IOException, is turned into resultMessage instead. Only IOException is caught here.
     */
    @Override
    protected Void doInBackground(Void... unused) {
      // The waiting key is held for the whole request and removed in finally, so it is released on
      // success, bad status and exceptions alike.
      JobWorker.addWaitingKey(fragmentTag);
      try {
        String targetUrl = url;

        final HttpURLConnection urlConnection = (HttpURLConnection) (new URL(targetUrl)).openConnection();
        UserAgentHelper.setUserAgent(urlConnection);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setUseCaches(false);
        int responseCode = urlConnection.getResponseCode();
        // Only 200 counts as success; any other code yields a message containing that code, and
        // the response headers are logged.
        if (responseCode == HttpURLConnection.HTTP_OK) {
          final InputStream inputStream = urlConnection.getInputStream();

          final String response = StringUtils.readStream(inputStream);

          resultMessage = parseResponse(response);

          // A non-empty parse result is logged together with the raw body.
          if (resultMessage != null && resultMessage.length() > 0) {
            AppLogger.logError("GSEARCH", String.format("error url=%s result=%s", targetUrl, response));
          }
        } else {
          resultMessage = String.format("Неправильный код ответа = %d", responseCode);
          AppLogger.logError("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", resultMessage, targetUrl, requestLabel));
          AppLogger.logResponseHeaders(urlConnection);
        }
      } catch (IOException ioe) {
        AppLogger.logException(ioe);

        AppLogger.logErrorWithThrowable("GSEARCH", String.format("exception sending %s post url=%s", requestLabel, url), ioe);
        // The user-facing text is followed by NClient's status, or by the given default suffix.
        resultMessage = String.format("Ошибка отправки%s", NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер"));
      } finally {
        JobWorker.removeWaitingKey(fragmentTag);
      }

      return null;
    }
  } // UrlSearchTask

  /**
   * Fetches a later page of a remote search. Unlike UrlSearchTask it builds the URL itself from
   * text, kind, offset and addParams, and tags its result with a searchId so handleMessage appends
   * it, and drops it once a newer search has cleared that id.
   */
  public static class GlobalSearchTask extends BaseAsyncTask {
    private String resultMessage = "";
    private String requestLabel = "";
    private String searchText = "";
    private ArrayList<Row> items = new ArrayList<Row>();
    private int searchType = -1;
    private String fragmentTag = null;
    private int offset = 0;
    private String addParams = null;
    private String searchId = null;

    public GlobalSearchTask(
      String label,
      String requestLabel,
      GlobalSearchFragment fragment,
      String searchText,
      String addParams,
      int offset,
      String searchId
    ) {
      this.requestLabel = requestLabel;

      this.searchType = fragment != null ? fragment.searchType : -1;
      this.searchText = searchText;
      this.fragmentTag = fragment.getTagString();
      this.addParams = addParams;
      // offset is the first hit index to request, taken from the tapped "more" row.
      this.offset = offset;
      this.searchId = searchId;
    }

    @Override
    protected void onPostExecute(Void result) {
      final SearchResult searchResult = new SearchResult(resultMessage, items, searchType);
      // The searchId sends this result to displaySearchResults, and only while usedSearchIds still
      // holds it.
      searchResult.searchId = searchId;
      EventBus.post(173, 0, 0, searchResult);
    }

    @Override
    protected void onPreExecute() {
      resultMessage = "";
    }

    public String parseResponse(String response) {
      String ret = "";
      try {
        items.clear();

        JSONObject json = new JSONObject(response);
        final String ERROR_FIELD_NAME = "error";
        final String DATA_FIELD_NAME = "data";
        final String NUMFOUND_FIELD_NAME = "numfound";

        ret = JsonUtils.optString(json,ERROR_FIELD_NAME,"");
        if(ret != null && ret.length() > 0) return ret;

        JSONArray dataArray = JsonUtils.optJsonArray(json,DATA_FIELD_NAME,null);
        int numFound = JsonUtils.optInt(json,NUMFOUND_FIELD_NAME,0);

        // Unlike the first page, a zero or negative numfound counts as a failure here, so
        // handleMessage shows the message as a toast and frees the search id.
        if(dataArray==null || numFound<=0)
        {
          ret = "Нет данных";
          return ret;
        }

        for(int i=0;i<dataArray.length();i++)
        {
          Object object1 = dataArray.get(i);

          final String NAME_FIELD_NAME = "name";
          final String SUBNAME_FIELD_NAME = "subname";
          final String AVATAR_FIELD_NAME = "avatar";
          final String ID_FIELD_NAME = "id";
          final String NUMFOUND_FIELD_NAME_1 = "numFound";
          final String FORUM_FIELD_NAME = "forum";

          if(object1 instanceof JSONObject)
          {
            JSONObject jsonObject = (JSONObject)object1;
            String name = JsonUtils.optString(jsonObject,NAME_FIELD_NAME,"");
            String subname = JsonUtils.optString(jsonObject,SUBNAME_FIELD_NAME,"");
            String avatarName = JsonUtils.optString(jsonObject,AVATAR_FIELD_NAME,"");
            String id = JsonUtils.optString(jsonObject,ID_FIELD_NAME,"");
            String numFoundStr = JsonUtils.optString(jsonObject,NUMFOUND_FIELD_NAME_1,"");
            String forum = JsonUtils.optString(jsonObject, FORUM_FIELD_NAME, "");

            int elementId = -1, elementType = -1;

            if(forum != null && forum.length() > 0)
            {
              elementId = StringUtils.parseIntOrDefault(forum, -1);
              elementType = 9;
            }
            else
            {
              SessionManager.IntPair p = Element.parseTalvovanId(id);
              elementId = p.y;
              elementType = p.x;
            }

            int numFound1 = StringUtils.parseIntOrDefault(numFoundStr, -1);

            if(elementId >= 0 && elementType >= 0) {
              Row searchResultItem = new Row(false, false, name, subname, avatarName, elementId, elementType, searchType, numFound1, searchText);

              items.add(searchResultItem);
            }
          }
        }

        // The next offset counts every returned entry, dropped ones included. Example: offset 30,
        // 30 entries and numfound 75 give foundSoFar 60 and a "more" row at 60; a following page
        // of 15 gives 75, which is not above 75, so no row is added.
        final int foundSoFar = offset + dataArray.length();
        if(numFound > foundSoFar) {
          final Row searchResultItem = new Row(false, false, "", "", "", -1, -1, searchType, 0, searchText);
          searchResultItem.isMore = true;
          searchResultItem.offset = foundSoFar;
          searchResultItem.addParams = addParams;
          items.add(searchResultItem);
        }
      }
      catch(Exception ex)
      {
        ret = "Неправильный формат ответа";

        AppLogger.logException(ex);

        AppLogger.logErrorWithThrowable("GSEARCH",String.format("error parseResponse()=%s",response),ex);
      }

        return ret;
    } // parseResponse()

    /**
     * Same request and error handling as UrlSearchTask, but it holds the active key rather than
     * the waiting key, and the URL is built inside the try.
     */
    @Override
    protected Void doInBackground(Void... unused) {
      JobWorker.addActiveKey(fragmentTag);
      // Declared outside the try so the IOException log shows the URL as far as it was built.
      String targetUrl = "";
      try {
        // The URL is the search endpoint with template tokens replaced, followed by the tail from
        // buildSearchParams, e.g. "&word=x&mode=walls&limit=30&offset=30" plus addParams and
        // root_group.
        targetUrl = TalvovanUrls.solrSearchUrl();
        targetUrl = SessionManager.replaceTemplateTokens(targetUrl);
        targetUrl += buildSearchParams(searchText, searchType, offset, addParams);

        final HttpURLConnection urlConnection = (HttpURLConnection) (new URL(targetUrl)).openConnection();
        UserAgentHelper.setUserAgent(urlConnection);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setUseCaches(false);
        int responseCode = urlConnection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
          final InputStream inputStream = urlConnection.getInputStream();

          final String response = StringUtils.readStream(inputStream);

          resultMessage = parseResponse(response);

          if(! (resultMessage == null || resultMessage.length() == 0)) {
            AppLogger.logError("GSEARCH", String.format("error url=%s result=%s", targetUrl, response));
          }
        } else {
          resultMessage = String.format("Неправильный код ответа = %d", responseCode);
          AppLogger.logError("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", resultMessage, targetUrl, requestLabel));
          AppLogger.logResponseHeaders(urlConnection);
        }
      } catch (IOException ioe) {
        AppLogger.logException(ioe);

        AppLogger.logErrorWithThrowable("GSEARCH", String.format("exception sending %s post url=%s", requestLabel, targetUrl), ioe);
        resultMessage = String.format("Ошибка отправки%s", NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер"));
      } finally {
        JobWorker.removeActiveKey(fragmentTag);
      }

      return null;
    }
  } // GlobalSearchTask

  /**
   * History rows go in lastQueriesList and results in currentSearchList; updateLists makes one of
   * the two visible.
   */
  private ListView lastQueriesList = null;
  private ListView currentSearchList = null;

  /**
   * Shown by setNothingFoundVisible(true), which also hides both lists.
   */
  private android.widget.LinearLayout nothingFoundLayout = null;
  private android.widget.TextView nothingFoundCaption = null;
  private ImageView clearImage = null;
  private EditText searchText = null;

  /**
   * Backing lists handed to the adapters; updateLists replaces their contents in place while
   * holding the list's own lock, so the adapters keep the same instances.
   */
  private ArrayList<Row> lastQueryItems = new ArrayList<Row>();
  private ArrayList<Row> currentSearchItems = new ArrayList<Row>();

  private SearchResultAdapter lastQueriesAdapter = null;
  private SearchResultAdapter currentSearchAdapter = null;

  private android.widget.HorizontalScrollView checkBoxScroll = null;
  private android.widget.CheckBox userCheckBox = null;
  private android.widget.CheckBox companyCheckBox = null;
  private android.widget.CheckBox groupCheckBox = null;

  /**
   * Mark rows for kind 3, shared with marksAdapter and replaced in place under their own lock like
   * the row lists.
   */
  private ArrayList<SearchItem> markItems = new ArrayList<SearchItem>();
  private MarkListAdapter marksAdapter = null;

  /**
   * Run id of the marks loader whose batches are accepted; -1 while none is.
   */
  private int marksLoaderId = -1;
  private SearchTask marksLoader = null;
  // The text the marks loader searches now; its rows carry it, also when the loader is reused.
  private String marksSearchText = null;

  /**
   * Image cache shared with both SearchResultAdapters; emptied whenever a result list is rebuilt
   * and evicted per key on message 86.
   */
  private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();

  /**
   * Maps elements to their image cache key, so message 86 can evict an entry when it names only an
   * Element.
   */
  private HashMap<Element, String> searchTextByElement = new HashMap<Element, String>();

  /**
   * Search kind: 0 subjects, 1 messages, 2 walls, 3 marks; -1 until arguments are read.
   */
  public int searchType = -1;

  /**
   * Text to search once the fragment starts; the posted runnable clears it before searching.
   */
  private String pendingSearchText = null;
  private Element defaultElement = null;

  /**
   * Saved checkbox states as "u;c;g;" with 1 for checked, e.g. "1;0;1;"; empty means use the
   * defaults.
   */
  private String checkboxString = "";

  /**
   * Makes initViews a no-op once it has completed for this fragment.
   */
  private boolean viewsCreated = false;

  /**
   * Ids of page requests whose results are still wanted. search() clears it, so a page asked for
   * before a new search fails the remove in handleMessage and is dropped.
   */
  private HashSet<String> usedSearchIds = new HashSet<String>();

  /**
   * Searches whatever the text box holds; with no text box the null word makes search() show
   * history.
   */
  private void searchFromInput() {
    String text = null;
    if(searchText != null) {
      text = searchText.getText().toString();
    }
    search(text);
  }

  /**
   * Builds an id from this fragment's toString and the current time; on a clash the base is
   * appended again until unused, e.g. "X_5" becomes "X_5X_5". Registering it here also blocks
   * further "more" taps until it is removed.
   */
  private String generateSearchId() {
    String ret = String.format("%s_%d", this.toString(), System.currentTimeMillis());
    final String def = ret;

    while(usedSearchIds.contains(ret)) {
      ret = String.format("%s%s", ret, def);
    }

    usedSearchIds.add(ret);

    return ret;
  }

  /**
   * Same as buildSearchParamsWithRoot with the current root group appended.
   */
  public static String buildSearchParams(String word, int searchType, int offset, String addParams) {
    return buildSearchParamsWithRoot(word, searchType, offset, addParams, true);
  }

  /**
   * Builds the query tail for a remote search, returns the raw word for marks, and returns "" for
   * an empty word, which search() takes as a cue to show history. Example: word "a b", kind 0,
   * offset 0, addParams "&types=user" gives
   * "&word=a+b&mode=subjects&limit=30&offset=0&types=user", then &root_group when a current group
   * exists.
   */
  public static String buildSearchParamsWithRoot(String word, int searchType, int offset, String addParams, boolean addRoot) {
    if (word == null || word.length() == 0) return "";

    // marks are searched locally with the raw text
    if (searchType == 3) return word;

    String ret = "";

    // This page size must match the 30 used in UrlSearchTask.parseResponse to decide whether a
    // "more" row is needed.
    int limit = 30;

    try {
      // The word is URL-encoded as UTF-8; if encoding throws, the whole result is "" so no partial
      // query is sent.
      ret = String.format("&word=%s", URLEncoder.encode(word, "utf-8"));
    } catch (Exception ex) {
      AppLogger.logException(ex);

      AppLogger.logError("GSEARCH", String.format("getSearchParams error %s", ex.getMessage()));

      return "";
    }

    if (searchType == 0) {
      ret = String.format("%s&mode=subjects", ret);
    } else if (searchType == 1) {
      // Message search adds inner_orgid set to the current user's id, only in either Rvs mode and
      // only for a current user with a positive id.
      String orgIdClause = "";

      if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsMode()) {
        final Element current = ActiveUser.getCurrentUser();
        if (current != null) {
          final int id = current.getId();
          if (id > 0) {
            orgIdClause = String.format("&inner_orgid=%d", id);
          }
        }
      }

      ret = String.format("%s&mode=messages%s", ret, orgIdClause);
    } else if(searchType == 2) {
      ret = String.format("%s&mode=walls", ret);
    }

    ret = String.format("%s&limit=%d&offset=%d", ret, limit, offset);

    // addParams is appended as is, so it must already start with & and be encoded.
    if (addParams != null && addParams.length() > 0) {
      ret = String.format("%s%s", ret, addParams);
    }

    // root_group carries the current group's id string; with no current group it is left out.
    if(addRoot) {
      Element rootGroup = GroupSeeder.getCurrentGroup();
      if (rootGroup != null) {
        final String s1 = rootGroup.getTalvovanId();
        ret = String.format("%s&root_group=%s", ret, s1);
      }
    }

    return ret;
  }

  /**
   * Runs the restored search after onStart by posting it to the text view, so it happens in a
   * later pass of the view's message queue and not inside onStart. The search reads the text box,
   * which initViews filled with the same string.
   */
  private void applyPendingSearch()
  {
    if(pendingSearchText != null && this.searchText != null)
    {
      this.searchText.post(new Runnable() {
        @Override
        public void run() {
          // Cleared before searching so a later onStart does not search again.
          GlobalSearchFragment.this.pendingSearchText = null;
          GlobalSearchFragment.this.searchFromInput();
        }
      });
    }
  }

  /**
   * Creates the fragment with kind, initial text, checkbox string and default element in its
   * arguments, under the keys initViews and restoreSavedState read; defElement is in the form
   * Element.parseKey reads, which saveStateExtra writes as "type:id".
   */
  public static GlobalSearchFragment newInstance(int type, String searchText, String checkString, String defElement)
  {
    final Bundle args = new Bundle();
    args.putInt("search_fragment_type", type);
    args.putString("search_fragment_search_string", searchText);
    args.putString("search_fragment_checkbox_string", checkString);
    args.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT", defElement);

    final GlobalSearchFragment ret = new GlobalSearchFragment();
    ret.setArguments(args);

    return ret;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // The tag is reported and notifyClosed called on both onStart and onResume.
    notifyTextListener(this.getTag());
    notifyClosed();

    {
      // The keyboard is requested 300 ms later, only when the text view and the main activity
      // exist at resume time.
      if(this.searchText != null && this.getMainActivity() != null) {
        this.searchText.postDelayed(new Runnable() {
          @Override
          public void run() {
            BaseActivity.showKeyboard(GlobalSearchFragment.this.getMainActivity(), GlobalSearchFragment.this.searchText, true);
          }
        }, 300);
      }
    }
  }

  /**
   * Appends a later page: a trailing "more" row is removed first, then the new items, which may
   * end with their own "more" row, are added, and the list is shown without scrolling. Example: 30
   * rows plus "more", then a page of 30 plus "more", gives 60 rows plus one "more" row.
   */
  public void displaySearchResults(ArrayList<Row> items)
  {
    // Emptying the caches makes images be looked up again for the rebuilt list.
    drawableCache.clear();

    searchTextByElement.clear();

    {
      final int len = currentSearchItems.size();
      if(len > 0) {
        final Row item = currentSearchItems.get(len - 1);
        if (item != null && item.isMore) {
          currentSearchItems.remove(len - 1);
        }
      }
    }

    ArrayList<Row> allItems = new ArrayList<Row>();
    allItems.addAll(currentSearchItems);
    if(items != null) {
      allItems.addAll(items);
    }

    // markItems is passed unchanged; for kinds other than 3 only allItems is used.
    updateLists(true, true, false, allItems, markItems);
  }

  /**
   * Appends type to a comma list, e.g. "user" then "group" gives "user,group"; an empty or null
   * type leaves the list as it is.
   */
  public String appendType(String src, String type)
  {
    String ret = StringUtils.valueOrDefault(src, "");
    if(type != null && type.length() > 0)
    {
      ret = ret.length() > 0 ? String.format("%s,%s", ret, type) : type;
    }

    return ret;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    notifyTextListener(this.getTag());
    notifyClosed();

    // A pending search from arguments runs here, only while pendingSearchText is set.
    applyPendingSearch();
  }

  /**
   * Returns the checkbox state string for kind 0, e.g. "0;1;0;" when only the middle box is
   * checked, and s unchanged for other kinds; a missing box counts as unchecked.
   */
  public String buildCheckboxParams(String s)
  {
      String ret = s;

      if(searchType == 0)
      {
        final int uchecked = userCheckBox != null ? (userCheckBox.isChecked() ? 1 : 0) : 0;
        final int cchecked = companyCheckBox != null ? (companyCheckBox.isChecked() ? 1 : 0) : 0;
        final int gchecked = groupCheckBox != null ? (groupCheckBox.isChecked() ? 1 : 0) : 0;

        ret = String.format("%s;%s;%s;", uchecked != 0 ? "1" : "0", cchecked != 0 ? "1" : "0", gchecked != 0 ? "1" : "0");
      }

    return ret;
  }

  /**
   * Returns the current text; any exception, such as a text view not yet created, gives "".
   */
  public String getSearchText()
  {
    String ret = "";

    try {
      ret = this.searchText.getEditableText().toString();
    }
    catch (Exception ex)
    {
      ret = "";
    }

    return ret;
  } // getSearchText()

  /**
   * Builds the history list for this kind from the saved hot words: a caption row first, then one
   * row per word, or an empty list when there is no history.
   */
  public ArrayList<Row> buildHistoryItems()
  {
    ArrayList<Row> ret = new ArrayList<Row>();

    ArrayList<String> hotWords = new ArrayList<String>();

    String searchTypeName = GlobalSearchController.searchTypeName(searchType);
    HotWordTable.loadHotWords(searchTypeName, hotWords, 0);

    if(hotWords.size() > 0)
    {
      // The caption row is the one the row click handler ignores.
      ret.add(new Row(true, true, "История поисковых запросов:", "", "", -1, -1, searchType, -1, null));

      for(int i=0;i<hotWords.size();i++)
      {
        String aWord = hotWords.get(i);

        ret.add(new Row(true, false, aWord, "", "", -1, -1, searchType, -1, null));
      }
    }


    return ret;
  } // buildHistoryItems()

  /**
   * Saves kind, current text, checkbox states and default element for restoreSavedState; the
   * checkbox string is "" for kinds without checkboxes, and the element key is written only when
   * one is set.
   */
  @Override
  public void saveStateExtra(Bundle destination)
  {
    if(destination == null) return;

    try {
      BundleUtils.putInt(destination, "search_fragment_type", searchType);
      BundleUtils.putString(destination, "search_fragment_search_string", getSearchText());

      String cbstr = "";

      if(searchType == 0)
      {
        final int uchecked = userCheckBox != null ? (userCheckBox.isChecked() ? 1 : 0) : 0;
        final int cchecked = companyCheckBox != null ? (companyCheckBox.isChecked() ? 1 : 0) : 0;
        final int gchecked = groupCheckBox != null ? (groupCheckBox.isChecked() ? 1 : 0) : 0;

        cbstr = String.format("%s;%s;%s;", uchecked != 0 ? "1" : "0", cchecked != 0 ? "1" : "0", gchecked != 0 ? "1" : "0");
      }

      BundleUtils.putString(destination, "search_fragment_checkbox_string", cbstr);

      if(defaultElement != null) {
        // Written as type, ':' and id, e.g. "2:15".
        BundleUtils.putString(destination, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%c%d", defaultElement.getType(), ':', this.defaultElement.getId()));
      }
    }
    catch(Exception ex)
    {
    }
  } // saveStateExtra()

  /**
   * Each value overrides its field only when the bundle holds its key; absent keys leave the
   * current values.
   */
  @Override
  protected void restoreSavedState(Bundle arguments)
  {
    super.restoreSavedState(arguments);

    if(arguments == null) return;

    {
      final BundleUtils.BundleValue item = BundleUtils.findInt(arguments, "search_fragment_type", this.searchType);
      if(item != null && item.present) {
        this.searchType = item.intValue;
      }
    }

    {
      final BundleUtils.BundleValue item = BundleUtils.findString(arguments, "search_fragment_search_string", this.pendingSearchText);
      if(item != null && item.present) {
        final String searchString = item.value;

        // An empty saved text clears the pending search, so none runs on start.
        this.pendingSearchText = searchString.length() > 0 ? searchString : null;
      }
    }

    {
      final BundleUtils.BundleValue item = BundleUtils.findString(arguments, "search_fragment_checkbox_string", this.checkboxString);
      if(item != null && item.present) {
        this.checkboxString = item.value;
      }
    }

    {
      final BundleUtils.BundleValue item = BundleUtils.findString(arguments, "SEARCH_FRAGMENT_DEFAULT_ELEMENT",this.defaultElement != null?Element.toPairString(this.defaultElement):"");
      if(item != null && item.present) {
        final Element.PositionKey key = Element.parseKey(item.value);
        // An unparsable or empty element key clears defaultElement rather than keeping the old
        // one.
        if(Element.hasKey(key)) {
          this.defaultElement = Catalog.getElement(key.elementId, key.elementType);
        }
        else {
          this.defaultElement = null;
        }
      }
    }
  } // restoreSavedState()

  /**
   * Builds the &types filter from the checked boxes for kind 0, e.g. user and group checked gives
   * "&types=user,group"; no box checked, or another kind, gives "" and leaves the filter out. The
   * middle box maps to "fired" in the one-organisation mode.
   */
  public String buildTypesParam() {
    String ret = "";

    if(searchType == 0) {
      String types = "";

      if(userCheckBox != null && userCheckBox.isChecked()) {
        types = appendType(types, "user");
      }

      if(companyCheckBox != null && companyCheckBox.isChecked()) {
        types = appendType(types, GroupSeeder.isRvsOneOrg() ? "fired" : "company");
      }

      if(groupCheckBox != null && groupCheckBox.isChecked()) {
        types = appendType(types, "group");
      }

      if(types.length() > 0) {
        ret = String.format("&types=%s", types);
      }
    }

    return ret;
  } // buildTypesParam()

  /**
   * Wires the inflated layout once: reads kind, text, checkbox string and default element, sets up
   * checkboxes for kind 0, both lists, the search controls, clear icon and text box, installs row
   * click handling, picks the adapter for the kind and shows history. The fields are reset before
   * arguments are read so values from an earlier state do not carry over.
   */
  public void initViews(View view, Bundle arguments) {
    if (viewsCreated) return;

    if (view == null) return;

    lastQueriesList = (ListView) view.findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
    currentSearchList = (ListView) view.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);
    checkBoxScroll = (android.widget.HorizontalScrollView) view.findViewById(R.id.fragmentGlobalSearchCBScroll);

    {
      checkBoxScroll.setScrollbarFadingEnabled(false);
      checkBoxScroll.setHorizontalScrollBarEnabled(true);
    }

    String searchString = "";

    checkboxString = "";
    pendingSearchText = null;
    defaultElement = null;

    {
      // Values come from the bundle getArgsOrDefault returns; missing keys give -1 or "".
      final Bundle args = getArgsOrDefault(arguments);

      if (args != null) {
        searchType = BundleUtils.getInt(args, "search_fragment_type", -1);
        searchString = BundleUtils.getString(args, "search_fragment_search_string", "");
        checkboxString = BundleUtils.getString(args, "search_fragment_checkbox_string", "");
        final Element.PositionKey key = Element.parseKey(BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", ""));
        if (Element.hasKey(key)) {
          this.defaultElement = Catalog.getElement(key.elementId, key.elementType);
        }
      }

      if (searchString.length() > 0) {
        this.pendingSearchText = searchString;
      }
    }

    // Only kind 0 has the three type checkboxes; for other kinds those fields stay null, which the
    // builders treat as unchecked.
    final boolean hasCheckboxes = (searchType == 0);

    if (hasCheckboxes) {
      userCheckBox = (android.widget.CheckBox) view.findViewById(R.id.fragmentGlobalSearchFirstCheckBox);
      companyCheckBox = (android.widget.CheckBox) view.findViewById(R.id.fragmentGlobalSearchSecondCheckBox);
      groupCheckBox = (android.widget.CheckBox) view.findViewById(R.id.fragmentGlobalSearchThirdCheckBox);

      userCheckBox.setText(GroupSeeder.isRvsOneOrg() ? "Сотрудники" : "Пользователи");
      companyCheckBox.setText(GroupSeeder.isRvsOneOrg() ? "Бывшие" : "Организации");
      groupCheckBox.setText(GroupSeeder.isRvsOneOrg() ? "Группы" : "Сообщества");

      userCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
      companyCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
      groupCheckBox.setTextColor(Color.parseColor("#FFFFFF"));

      TextStyleUtils.applyTypeface(userCheckBox, this.getMainActivity());
      TextStyleUtils.setSmallTextSize(userCheckBox);

      TextStyleUtils.applyTypeface(companyCheckBox, this.getMainActivity());
      TextStyleUtils.setSmallTextSize(companyCheckBox);

      TextStyleUtils.applyTypeface(groupCheckBox, this.getMainActivity());
      TextStyleUtils.setSmallTextSize(groupCheckBox);

      // Defaults with no saved string: user and group checked in the one-organisation mode, all
      // unchecked otherwise.
      boolean uchecked = GroupSeeder.isRvsOneOrg();
      boolean cchecked = false;
      boolean gchecked = GroupSeeder.isRvsOneOrg();

      if (checkboxString.length() > 0) {
        StringUtils.Tokenizer t = new StringUtils.Tokenizer(checkboxString);

        // Each state is read up to ";" with 0 as fallback, and only exactly 1 counts as checked.
        uchecked = t.nextInt(";", 0) == 1;
        cchecked = t.nextInt(";", 0) == 1;
        gchecked = t.nextInt(";", 0) == 1;
      }

      userCheckBox.setChecked(uchecked);
      companyCheckBox.setChecked(cchecked);
      groupCheckBox.setChecked(gchecked);
    }

    checkBoxScroll.setVisibility(hasCheckboxes ? View.VISIBLE : View.GONE);

    lastQueriesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    lastQueriesList.setDivider(null);
    lastQueriesList.setScrollbarFadingEnabled(false);
    lastQueriesList.setBackgroundColor(Color.parseColor("#F3F4F7"));
    ListViewUtils.styleListView(lastQueriesList, this.getMainActivity(), true);

    currentSearchList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    currentSearchList.setDivider(null);
    currentSearchList.setScrollbarFadingEnabled(false);
    currentSearchList.setBackgroundColor(Color.parseColor("#F3F4F7"));
    ListViewUtils.styleListView(currentSearchList, this.getMainActivity(), true);

    android.widget.LinearLayout btnSearch = (android.widget.LinearLayout) view.findViewById(R.id.fragmentGlobalSearchBtnSearch);
    android.widget.ImageView imgSearch = (android.widget.ImageView) view.findViewById(R.id.fragmentGlobalSearchImgSearch);

    // Both the button and the icon lead to onClick, which searches the current text.
    btnSearch.setOnClickListener(this);
    imgSearch.setOnClickListener(this);

    clearImage = (ImageView) view.findViewById(R.id.fragmentGlobalSearchTextClearImage);

    if (clearImage != null) {
      // Emptying the text fires the text watcher, which shows history and hides this icon.
      clearImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (searchText != null) {
            searchText.setText("");
          }
        }
      });

      // Initial visibility follows the text restored from arguments.
      clearImage.setVisibility(StringUtils.isNullOrEmpty(searchString) ? View.GONE : View.VISIBLE);
    }

    {
      searchText = (EditText) view.findViewById(R.id.fragmentGlobalSearchSearchText);
      WebCompat.setBackgroundCompat(searchText, null);
      TextStyleUtils.setMediumTextSize(searchText);
      // setText runs before the watcher is added, so restoring text does not trigger showHistory.
      searchText.setText(searchString);
      searchText.setSelection(searchString.length());
      searchText.setSingleLine(true);

      searchText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The keyboard is requested 100 ms after the tap, not inside the click itself.
          searchText.postDelayed(new Runnable() {
            @Override
            public void run() {
              BaseActivity.showKeyboard(GlobalSearchFragment.this.getMainActivity(), searchText, true);
            }
          }, 100);
        }
      });

      {
        searchText.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
          }

          @Override
          public void afterTextChanged(Editable editable) {
            final String s = editable != null ? editable.toString() : null;

            boolean empty = StringUtils.isNullOrEmpty(s);

            // Typing never searches; only an emptied box changes the lists, back to history.
            if (empty) {
              showHistory();
            }

            if (clearImage != null) {
              clearImage.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
          }
        });
      }
    } // edittext

    nothingFoundLayout = (android.widget.LinearLayout) view.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundLayout);
    nothingFoundCaption = (android.widget.TextView) view.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundCaption);

    TextStyleUtils.setMediumTextSize(nothingFoundCaption);

    // Starts hidden; setNothingFoundVisible returns early while either view is missing.
    setNothingFoundVisible(false);

    // Second listener of the result adapter; opens the row's element whatever the kind.
    final View.OnClickListener openElementOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (view != null) {
          Row item = (Row) view.getTag();
          openElement(item);
        }
      }
    };

    // Handles taps on history and result rows: a "more" row starts GlobalSearchTask for the next
    // page, a history word is put into the box and searched, and a result row opens the screen its
    // kind calls for.
    final View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (view != null) {
          Row item = (Row) view.getTag();

          if (item != null) {
            if (item.isMore) {
              // Only one page request may be outstanding at a time. While any search id is still
              // registered, further "more" taps are ignored. The set empties when that page's
              // result or error arrives, or when search() starts a new query.
              if(usedSearchIds.size() > 0) return;

              final String searchText = item.searchText;
              // The page request carries the row's text, offset and addParams, so it repeats the
              // original query; generateSearchId registers its id before the task runs.
              new GlobalSearchTask("Поиск", String.format("offset=%d,word=%s,searchType=%d,addParams=%s", item.offset, searchText, item.searchType, item.addParams), GlobalSearchFragment.this, searchText, item.addParams, item.offset, generateSearchId()).execute();
              return;
            }

            if (item.isHistory) {
              if (item.isHeader) return;

              // The tapped word replaces the text, the cursor moves to its end, and the word is
              // searched at once.
              final String word = item.caption;

              if (searchText != null) {
                searchText.setText(word);
                if (word != null) {
                  searchText.setSelection(word.length());
                }
              }

              search(word);
            } else {
              if (searchType == 0) {
                openElement(item);
              } else if (searchType == 1) {
                final Intent intent = new Intent(getActivity(), OtherUserActivity.class);
                BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(2, item.elementId));
                BundleUtils.putString(intent, "user_activity", StringUtils.getFragmentString(GlobalSearchFragment.this, R.string.action_messages_with_user));
                BundleUtils.putString(intent, "messages_start_search_string", item.searchText);
                BundleUtils.putBoolean(intent, "from_default", true);

                BaseActivity.startActivityLogged(GlobalSearchFragment.this.getActivity(), intent, String.format("gsf:glob_search user_msgs u=%s w=%s", item.elementId, StringUtils.valueOrDefault(item.searchText, "(null)")));
              } else if (searchType == 2) {
                // The row's elementId and elementType are handed to createForumIntent as its user
                // and forum arguments; a null intent opens nothing.
                final int userId = item.elementId;
                final int forumId = item.elementType;
                final Intent intent = BaseActivity.createForumIntent(GlobalSearchFragment.this.getActivity(), userId, forumId, true, item.searchText);
                if (intent != null) {
                  BaseActivity.startActivityLogged(GlobalSearchFragment.this.getActivity(), intent, String.format("gsf:glob_search forum %d:%d t=%s", userId, forumId, StringUtils.valueOrDefault(item.searchText, "(null)")));
                }
              }
            }
          }
        }
      }
    };

    // History rows get only the row listener; the second listener slot is null.
    lastQueriesAdapter = new SearchResultAdapter(this.getMainActivity(), lastQueryItems, onClickListener, null, drawableCache, searchTextByElement);
    lastQueriesList.setAdapter(lastQueriesAdapter);

    // Marks use MarkListAdapter over markItems; every other kind uses a SearchResultAdapter over
    // currentSearchItems.
    if (searchType == 3) {
      // Opens a context menu for a mark row: rename, go to folder when the mark has an element,
      // and delete after confirmation. Rows with hasCategory or isHidden set get no menu.
      final android.view.View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if(view == null) return;

          final SearchItem item = (SearchItem) view.getTag();

          if(item == null || item.hasCategory || item.isHidden) return;

          final Element element = item.category;

          final ArrayList<ContextMenus.MenuEntry> items = new ArrayList<ContextMenus.MenuEntry>();

          items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getResString( R.string.action_mark_change_name), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if(element == null) return;

              MarkListView.openMarkEditorForMark(GlobalSearchFragment.this.getMainActivity(), item, element.getId(), element.getType(), "emrc_popup:change_mark");
            }
          }));

          if(element != null) {
            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_open", StringUtils.getResString( R.string.action_mark_go_to_folder), new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                if(element == null) return;

                MarkListView.openMarkFolder(GlobalSearchFragment.this.getMainActivity(), item);
              }
            }));
          }

          items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getResString( R.string.action_mark_delete_name), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              final ChoiceSet dlg = new ChoiceSet("Пометка", "Удалить пометку?", 2,-1);

              DialogActivity.showDialog(GlobalSearchFragment.this.getMainActivity(), dlg, new ChoiceSet.OnChoiceListener() {
                @Override
                public void onChoice(ChoiceSet sender, int btnChoice) {
                  // Only choice 2 deletes the mark.
                  if(btnChoice == 2) {
                    try {
                      MarkManager.deleteMarkById(item.category, item.id);

                    } catch (Exception ex) {
                      AppLogger.logException(ex);

                      AppLogger.logError("GSF", "MarksSubscriber.uiRemoveMark();");
                    }

                    {
                      // The row is dropped in its own block after the try, so this runs even when
                      // deleteMarkById throws; the list lock is held while the adapter is
                      // notified.
                      if (markItems != null) {
                        synchronized (markItems) {
                          markItems.remove(item);

                          if (marksAdapter != null) {
                            marksAdapter.notifyDataSetChanged();
                          }
                        }
                      }
                    }
                  }
                } // onChoice
              }, false);
            }
          }));

          final BaseActivity activity = GlobalSearchFragment.this.getMainActivity();

            // The menu opens at the activity's last touch point, bounded by the screen size.
            final Point coords = activity.getLastTouchPoint();

          ContextMenus.showMenu(items,activity,view,coords.x,coords.y,activity.getScreenWidth(),activity.getScreenHeight(),false);
        }
      };

      marksAdapter = new MarkListAdapter(getMainActivity(), markItems, menuListener, new MarkListAdapter.MarkActionListener() {
        @Override
        public void onMarkSelected(final SearchItem item) {
          if (item == null) return;

          // A load-more row replaces the loader: the old one is stopped and its id invalidated
          // first, so its remaining batches fail the id check in handleMessage. The new loader
          // continues from the row's nextOffset with the row's search text, in pages of 30.
          if (item.isLoadMore) {
            if (marksLoader != null) {
              marksLoader.stop();
            }

            marksLoaderId = -1;

            String query = SqlQueries.Marks.buildMarksQuery(-1, -1, -1, -1, true);

            final String searchUrl = item.searchText;

            marksLoader = new SearchTask(searchUrl, query, "MRK_TEXT", getMainHandler(), 30, item.nextOffset, new RowMapper() {
              // Maps one mark cursor row to a SearchItem by column position, so the positions must
              // match the query from buildMarksQuery; each item is tagged with marksSearchText.
              @Override
              public Object mapRow(Cursor cur) {
                Object ret = null;

                if (cur != null) {
                  int _id = cur.getInt(0);

                  int ser_id = cur.getInt(1);
                  int num_id = cur.getInt(2);

                  int mark_flag = cur.getInt(7);
                  int elementTypeId = cur.getInt(4);
                  int elementId = cur.getInt(5);
                  int reminder_time = cur.getInt(8);
                  int date_modify = cur.getInt(10);
                  int page_num = cur.getInt(11);
                  int comment_len = cur.getInt(12);
                  String comment = cur.getString(13);
                  int order_index = cur.getInt(14);

                  Element element1 = Catalog.getElement(elementId, elementTypeId);

                  SearchItem item2 = new SearchItem(element1, num_id, comment, page_num, comment_len, date_modify, mark_flag, reminder_time, order_index, -1, false, false, _id, ser_id);
                  item2.searchText = marksSearchText;

                  ret = (Object) item2;
                }

                return ret;
              }
            });

            // start returns the run id that batches carry in arg1; storing it lets them through
            // again.
            marksLoaderId = marksLoader.start();

            return;
          }

          final Element element = item.category;
          int element2Id = -1;
          int element2TypeId = -1;

          if (element != null) {
            element2Id = element.getId();
            element2TypeId = item.category.getType();
          }

          // Marks without an element, or with a negative id or type, are ignored.
          if (element2Id < 0 || element2TypeId < 0) return;

          // The edit screen gets the element pair and the mark's ids, flag, reminder, periodic
          // reminder or "", modify time, text and search text under the extra names given here.
          final Intent intent = new Intent(getMainActivity(), MarkEditActivity.class);
          BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(element2TypeId, element2Id));
          BundleUtils.putInt(intent, "mark_ser_id", item.peerId);
          BundleUtils.putInt(intent, "mark_num_id", item.peerType);
          BundleUtils.putInt(intent, "mark_increment_id", item.id);
          BundleUtils.putInt(intent, "mark_flag", item.status);
          BundleUtils.putInt(intent, "mark_reminder", item.deadline);
          BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.valueOrDefault(MarkManager.getMarkPeriod(item.peerId, item.peerType), ""));
          BundleUtils.putInt(intent, "mark_date_modify", item.time);
          BundleUtils.putString(intent, "mark_text", item.text);
          BundleUtils.putString(intent, "mark_search_text", item.searchText);

          BaseActivity.startActivityFromFragment(GlobalSearchFragment.this, intent, String.format("gsf:global_search:mark e=%d:%d inc=%d", element2TypeId, element2Id, item.id));
        } // onMarkSelected()
      }, new MarkListAdapter.MarkActionListener() {
        // Second listener: opens the screen of the mark's element when its id and type are not
        // negative.
        @Override
        public void onMarkSelected(final SearchItem item) {
          if (item == null) return;

          final Element element = item.category;
          int elementId = -1;
          int elementType = -1;
          if (element != null) {
            elementId = element.getId();
            elementType = item.category.getType();
          }

          if (elementId < 0 || elementType < 0) return;

          BaseActivity.openElementScreen(GlobalSearchFragment.this.getMainActivity(), elementId, elementType);
        }
      }, null, new View.OnLongClickListener() {
        // A long press opens the same menu as the menu button by passing that button's view to
        // menuListener; it reports handled for any non-null view, even if the button is not found.
        @Override
        public boolean onLongClick(View view) {
          if(view != null) {
            ImageView v_menuBtn = null;

            try {
              v_menuBtn = (ImageView) view.findViewById(R.id.oneMarkMenuBtn);
            }
            catch(Exception ex)
            {
              v_menuBtn = null;
            }

            if(v_menuBtn != null) menuListener.onClick((View) v_menuBtn);

            return true;
          }

          return false;
        }
      }, null, this, true);

      currentSearchList.setAdapter(marksAdapter);
    } else {
      currentSearchAdapter = new SearchResultAdapter(this.getMainActivity(), currentSearchItems, onClickListener, openElementOnClickListener, drawableCache, searchTextByElement);
      currentSearchList.setAdapter(currentSearchAdapter);
    }

    // History is shown first; results replace it only after a search.
    showHistory();

    searchText.requestFocus();

    // Set last, so an exception above leaves initViews able to run again.
    viewsCreated = true;
  } // initViews()

  /**
   * Names the fragment with its kind for logging or diagnostics.
   */
  @Override
  public String describe()
  {
    return String.format("GlobalSearchFragment>%s", GlobalSearchController.searchTypeName(this.searchType));
  } // describe()

  /**
   * Starts a new search with the current checkbox filter. Clearing usedSearchIds drops any page
   * still in flight and unblocks "more" taps. An empty word shows history; otherwise the word is
   * saved to history, then marks restart the local loader and other kinds fetch the first remote
   * page.
   */
  public void search(String word) {
    usedSearchIds.clear();

    final String types = buildTypesParam();

    // Offset 0 for the first page; types goes in as addParams so the "more" row passes it on to
    // later pages.
    String queryString = buildSearchParams(word, searchType, 0, types);

    if (queryString.length() == 0) {
      showHistory();

      return;
    }

    if (word != null) {
      String searchTypeName = GlobalSearchController.searchTypeName(searchType);
      HotWordTable.saveHotWord(searchTypeName, word);
    }

    if (searchType == 3) {
      // The old run id is invalidated before stop, so late batches from it fail the check in
      // handleMessage.
      marksLoaderId = -1;

      if (marksLoader != null) {
        marksLoader.stop();
      }

      if (marksAdapter != null) {
        // The mark list is emptied on the UI thread, ahead of the new run's batches.
        BaseActivity.runOnUi(getMainActivity(), new Runnable() {
          @Override
          public void run() {
            synchronized(markItems) {
              markItems.clear();

              if(marksAdapter != null) marksAdapter.notifyDataSetChanged();
            }
          }
        });
      }

      // The loader is created once and reused. Later searches only change its query and the text
      // its rows carry before start issues a new id.
      marksSearchText = queryString;

      if(marksLoader == null) {
        String query = SqlQueries.Marks.buildMarksQuery(-1, -1, -1, -1, true);

        marksLoader = new SearchTask(queryString, query, "MRK_TEXT", getMainHandler(), 30, -1, new RowMapper() {
          // Same cursor mapping as the load-more loader.
          @Override
          public Object mapRow(Cursor cur) {
            Object ret = null;

            if(cur != null) {
              int _id = cur.getInt(0);

              int ser_id = cur.getInt(1);
              int num_id = cur.getInt(2);
              int mark_flag = cur.getInt(7);
              int elementTypeId = cur.getInt(4);
              int elementId = cur.getInt(5);
              int reminder_time = cur.getInt(8);
              int date_modify = cur.getInt(10);
              int page_num = cur.getInt(11);
              int comment_len = cur.getInt(12);
              String comment = cur.getString(13);
              int order_index = cur.getInt(14);

              Element element = Catalog.getElement(elementId, elementTypeId);

              SearchItem item = new SearchItem(element, num_id, comment, page_num, comment_len, date_modify, mark_flag, reminder_time, order_index, -1, false, false, _id, ser_id);
              item.searchText = marksSearchText;

              ret = (Object) item;
            }

            return ret;
          }
        });
      }
      else
      {
        marksLoader.setQuery(queryString);
      }

      // start issues the id that new batches must carry.
      marksLoaderId = marksLoader.start();
    } else {
      // Endpoint with template tokens replaced plus the query tail, e.g.
      // "...&word=x&mode=messages&limit=30&offset=0".
      final String url = SessionManager.replaceTemplateTokens(TalvovanUrls.solrSearchUrl()) + queryString;

      AppLogger.logInfo("GSF",String.format("solr=%s",url));

      // word becomes the search text stored on each row, and types the addParams for the "more"
      // row.
      new UrlSearchTask(url, "Поиск", String.format("search params=%s",queryString), this, word, types).execute();
    }
  } // search()

  /**
   * Shows history through the UI runnable path and scrolls it to the top.
   */
  public void showHistory() {
    updateLists(false, true, true, buildHistoryItems(), markItems);
  }

  /**
   * Opens the element screen for a result row; null and history rows do nothing.
   */
  public void openElement(Row item) {
    if (item == null || item.isHistory) return;

    final int elementId = item.elementId;
    final int elementTypeId = item.elementType;

    BaseActivity.openElementScreen(GlobalSearchFragment.this.getMainActivity(), elementId, elementTypeId);
  }

  /**
   * Showing hides both lists; hiding only hides this layout and leaves list visibility to
   * updateLists.
   */
  public void setNothingFoundVisible(final boolean visible) {
    if (nothingFoundLayout == null || nothingFoundCaption == null) return;

    if (visible) {
      if (lastQueriesList != null) {
        lastQueriesList.setVisibility(View.GONE);
        lastQueriesList.requestLayout();
      }

      if (currentSearchList != null) {
        currentSearchList.setVisibility(View.GONE);
        currentSearchList.requestLayout();
      }
    }

    nothingFoundCaption.setText("Ничего не найдено");

    nothingFoundLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Switches between history and results and replaces the backing lists. displayResults picks
   * which; syncronize picks between replacing data directly on the calling thread with no adapter
   * notice, and doing it in a UI runnable with notifyDataSetChanged; scrollToTop resets the shown
   * list. For results, kind 3 fills markItems and other kinds currentSearchItems.
   */
  public void updateLists(final boolean displayResults, boolean syncronize, final boolean scrollToTop, final ArrayList<Row> newItems, final ArrayList<SearchItem> newMarkItems) {
    // Does nothing before initViews has found both lists.
    if (lastQueriesList == null || currentSearchList == null) return;

    final Runnable runnable;

    // In history mode visibility is switched at once on the calling thread, before the data is
    // replaced.
    if (!displayResults) {
      currentSearchList.setVisibility(View.GONE);
      currentSearchList.requestLayout();

      lastQueriesList.setVisibility(View.VISIBLE);
      lastQueriesList.requestLayout();

      if (!syncronize) {
        synchronized (lastQueryItems) {
          lastQueryItems.clear();

          lastQueryItems.addAll(newItems);
        }

        return;
      }

      runnable = new Runnable() {
        @Override
        public void run() {
          synchronized (lastQueryItems) {
            lastQueryItems.clear();

            lastQueryItems.addAll(newItems);

            if (lastQueriesAdapter != null) {
              lastQueriesAdapter.notifyDataSetChanged();
            }
          }

          if (scrollToTop) {
            lastQueriesList.setSelection(0);
          }
        }
      };
    } else {
      // Computed up front so the runnable switches to the result list only when there is something
      // to show; an empty result leaves visibility to setNothingFoundVisible.
      final boolean hasItems = searchType == 3 ? (newMarkItems != null && newMarkItems.size() > 0) : (newItems != null && newItems.size() > 0);

      if (!syncronize) {
        if (searchType == 3) {
          synchronized (markItems) {
            markItems.clear();
            markItems.addAll(newMarkItems);
          }

          return;
        }

        synchronized (currentSearchItems) {
          currentSearchItems.clear();

          currentSearchItems.addAll(newItems);
        }

        return;
      }

      runnable = new Runnable() {
        @Override
        public void run() {
          if (hasItems) {
            lastQueriesList.setVisibility(View.GONE);
            lastQueriesList.requestLayout();

            currentSearchList.setVisibility(View.VISIBLE);
            currentSearchList.requestLayout();
          }

          if (searchType == 3) {
            synchronized (markItems) {
              markItems.clear();
              markItems.addAll(newMarkItems);

              if (marksAdapter != null) {
                marksAdapter.notifyDataSetChanged();
              }
            }
          } else {
            synchronized (currentSearchItems) {
              currentSearchItems.clear();

              currentSearchItems.addAll(newItems);

              if (currentSearchAdapter != null) {
                currentSearchAdapter.notifyDataSetChanged();
              }
            }
          }

          if (scrollToTop) {
            currentSearchList.setSelection(0);
          }
        }
      };
    }

    // Both synchronized paths end here, running their runnable through BaseActivity.runOnUi with
    // the main activity.
    BaseActivity.runOnUi(getMainActivity(), runnable);
  } // updateLists()

  /**
   * Replaces the results with a first page, scrolls as asked, and shows the nothing-found layout
   * for a null or empty list.
   */
  public void showSearchResults(ArrayList<Row> results, boolean scrollToTop)
  {
    drawableCache.clear();
    searchTextByElement.clear();

    ArrayList<Row> allItems = new ArrayList<Row>();
    if(results != null) {
      allItems.addAll(results);
    }

    setNothingFoundVisible(results == null || results.size()==0);

    updateLists(true, true, scrollToTop, allItems, markItems);
  } // showSearchResults()

  /**
   * Handles message 3 by refreshing the marks list, 86 by evicting a downloaded image and
   * repainting visible rows, 173 as a remote SearchResult, and 15221/15222 as marks loader
   * batches. It returns true only for a 173 result of this kind and an accepted marks batch;
   * anything else returns false.
   */
  @Override
  public boolean handleMessage(Message msg) {
    boolean ret = false;

    switch(msg.what)
    {
      case 3: {
        if(this.marksAdapter != null) {
          this.marksAdapter.notifyDataSetChanged();
        }
      }
      break;

      case 86: {
        String key = null;

        if (msg.obj != null) {
          if (msg.obj instanceof String) {
            key = (String) msg.obj;
          } else if (msg.obj instanceof Element) {
            synchronized (searchTextByElement) {
              key = searchTextByElement.get((Element) msg.obj);
            }
          }

          if (key != null && drawableCache.containsKey(key)) {
            synchronized (drawableCache) {
              drawableCache.remove(key);
            }
          }

          // redraw the visible rows so they pick up the downloaded image
          if(this.currentSearchList != null) {
              try {
                  int firstVisiblePosition = this.currentSearchList.getFirstVisiblePosition();
                  // Each visible position is rebuilt into its existing child; children are indexed
                  // from the first visible position, e.g. positions 5 to 9 use children 0 to 4.
                  int lastVisiblePosition = this.currentSearchList.getLastVisiblePosition();

                  for(int i=firstVisiblePosition;i<=lastVisiblePosition;i++)
                  {
                      View itemView = this.currentSearchList.getChildAt(i-firstVisiblePosition);

                      this.currentSearchList.getAdapter().getView(i, itemView, this.currentSearchList);
                  }
              }
              catch(Exception ex)
              {
                  AppLogger.logException(ex);

                  AppLogger.logError("GSEARCH", "GlobalSearchFragment repaintAllVisible exception");
              }
          }
        }
      }
      break;

      case 173:
      {
        if (msg.obj != null && msg.obj instanceof SearchResult) {
          final SearchResult result = (SearchResult)msg.obj;

          // Results for another kind fall through and return false.
          if(result.searchType == searchType) {
            if (result.error != null && result.error.length() > 0) {
              // A failed page frees its id, so its "more" row can be tapped again.
              if (result.searchId != null) usedSearchIds.remove(result.searchId);

              Toast miniErrorWindow = Toast.makeText(this.getMainActivity(), result.error, Toast.LENGTH_SHORT);
              miniErrorWindow.show();

              return true;
            } else {
              if(result.searchId != null)
              {
                // A later page is shown only if its id was still registered; after a new search()
                // cleared the set the remove fails and the stale page is dropped.
                if(usedSearchIds.remove(result.searchId)) {
                  displaySearchResults(result.items);
                }
              }
              else {
                // A result without an id is a first page and replaces the list.
                showSearchResults(result.items, true);
              }
            }

            return true;
          }
        }
      }
      break;

      case 15222:
      case 15221:
      {
        if (searchType != 3) return false;

        // marksLoaderId changes on every start, and is set to -1 before a stop. Batches from a
        // stopped or replaced loader therefore fail this check and are ignored.
        if (msg.arg1 != this.marksLoaderId) return false;

        // arg2 above 0 marks the run's final batch.
        final boolean wasEnd = msg.arg2 > 0;

        // A search with no match finishes with a null list: that is an empty result.
        ArrayList<SearchItem> newItems = new ArrayList<SearchItem>();
        if (msg.obj != null && msg.obj instanceof ArrayList) {
          final ArrayList tempItems = (ArrayList) msg.obj;

          newItems = new ArrayList<SearchItem>();

          for (int i = 0; i < tempItems.size(); i++) {
            final Object anItem = tempItems.get(i);
            if (anItem instanceof SearchItem) {
              newItems.add((SearchItem) anItem);
            }
          }
        }

        // On the final batch, rows already listed but absent from it, as SearchItem.equals
        // decides, are put in front, e.g. listed [A,B] and final batch [B,C] give [A,B,C]; a
        // non-final batch replaces the list outright.
        if (wasEnd) {
          if (markItems != null && markItems.size() > 0) {
            ArrayList<SearchItem> leftOver = new ArrayList<SearchItem>();
            leftOver.addAll(markItems);

            if (newItems == null) {
              newItems = new ArrayList<SearchItem>();
            }

            for (int i = 0; i < newItems.size(); i++) {
              final SearchItem item = newItems.get(i);
              if (leftOver.contains(item)) {
                leftOver.remove(item);
              }
            }

            newItems.addAll(0, leftOver);
          }
        }

        final boolean hasMarks = (newItems != null && newItems.size() > 0);

        // The nothing-found layout follows the merged list, so a run that ends with no rows shows
        // it.
        setNothingFoundVisible(!hasMarks);

        {
          // currentSearchItems is passed unchanged; for kind 3 only newItems is used.
          updateLists(true, true, true, currentSearchItems, newItems);
        }

        return true;
      }
    }

    return ret;
  } // handleMessage()

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    SessionManager.getLongStub("GSF.onActivityCreated<", SessionManager.getLongStub("GSF.onActivityCreated>", 0L));
  } // onActivityCreated()

  /**
   * Both search controls lead here and search the text box contents; other views are ignored.
   */
  @Override
  public void onClick(View view)
  {
    if(view!=null)
    {
      int viewId = view.getId();

      if(viewId == R.id.fragmentGlobalSearchBtnSearch || viewId == R.id.fragmentGlobalSearchImgSearch)
      {
        searchFromInput();
      }
    }

  }

  /**
   * Only the first call inflates; viewsCreated is reset just before so initViews runs for the new
   * view. Later calls run clearContentView and return getContentView as it then stands.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if(getContentView() == null) {
      View v = inflater.inflate(R.layout.fragment_global_search_tab, container, false);

      viewsCreated = false;

      setContentView(v);

      // savedInstanceState goes to initViews, which reads its values through getArgsOrDefault.
      initViews(v, savedInstanceState);
    }
    else
    {
      clearContentView();
    }

    return getContentView();
  }
}
