package ru.talvovan.app_288000059642.marks;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.adapters.Row;
import ru.talvovan.app_288000059642.adapters.UserCatalogExpandableAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.NewsJsonUtils;
import ru.talvovan.app_288000059642.utils.ServerUrls;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;

/**
 * Панель каталога пользователей форума
 */
public class CatalogPanel implements View.OnClickListener {

	private static boolean enabledByDefault = true;

	private static SoftReference<RequestJob> cachedPageC;

	/** Родительская активность */
	private BaseActivity activity;
	/** Стрелка показа кнопок управления */
	private ImageView arrowIcon;
	/** Лейаут с действиями */
	private LinearLayout actionsLayout;

	/** Группы пользователей */
	private ArrayList<UserNode> groups = new ArrayList<UserNode>();
	/** Адаптер для групп пользователей */
	private UserCatalogExpandableAdapter groupAdapter = null;

	private HashMap<String, Drawable> drawableCache2 = new HashMap<String, Drawable>();

	/**
	 * Задача поиска пользователей
	 */
	public static class SearchUsersTask extends BaseAsyncTask {
		private String message = "";
		private ArrayList<Row> results = new ArrayList<Row>();
		private String query = "";
		private int offset = 0;
		private CatalogPanel panel;
		private BaseActivity context;
		private String description = "";
		private String tag = null;
		private String sessionId = null;

		/**
		 * @param query - текст для поиска
		 * @param offset - смещение
		 */
		public SearchUsersTask(String icon, String description, BaseActivity context, String query,
				int offset, CatalogPanel panel, String tag)
		{
			this.description = description;
			this.context = context;
			this.query = query;
			this.offset = offset;
			this.panel = panel;
			if (panel != null && panel.activity != null) {
				// The session key is read when the task is built and stays null if there is no
				// panel or activity.
				this.sessionId = panel.activity.getSessionKey();
			}
			this.tag = tag;
		}

		@Override
		public boolean isReady() {
			return BaseActivity.isActivityAlive(context);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// If the activity is gone, the task returns before addActiveKey, so the finally block
			// never runs without a matching add.
			if (!isReady()) {
				return null;
			}
			JobWorker.addActiveKey(sessionId);
			HttpURLConnection conn = null;

			String sURL = "";
			try {
				sURL = ServerUrls.solrSearchUrl();
				sURL = SessionManager.replaceTemplateTokens(sURL);
				// Search parameters are appended after token replacement, so the user's query text
				// is never run through replaceTemplateTokens.
				sURL += getSearchParams(query, offset);
				URL aURL = new URL(sURL);

				// Send data
				conn = (HttpURLConnection)aURL.openConnection();
				UserAgentHelper.setUserAgent(conn);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("charset", "utf-8");
				conn.setUseCaches(false);

				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream response = conn.getInputStream();
					String responseString = StringUtils.readStream(response);
					this.message = parseResponse18(responseString);
					if (message != null && message.length() > 0) {
						AppLogger.logError("UCRC", String.format("search users url=%s, error=%s," +
								" response=%s", sURL, message, responseString));
					}
				} else {
					message = "Неправильный код ответа = " + responseCode;
					AppLogger.logError("UCRC", String.format("responseCode error=%s, url=%s," +
							" info=%s", message, sURL, description));
					AppLogger.logResponseHeaders(conn);
				}
			} catch (IOException ex) {
				AppLogger.logException(ex);
				AppLogger.logErrorWithThrowable("UCRC", String.format("exception sending %s," +
						" url=%s", description, sURL), ex);
				message = "Ошибка отправки" + NClient.getStatusOrDefault(
						" - не удалось сделать запрос на сервер");
			} finally {
				// This runs on success, on IOException and on any other exception, so every
				// addActiveKey above is paired with a remove.
				JobWorker.removeActiveKey(sessionId);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			this.message = "";
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isReady()) {
				// An empty message means success. onPreExecute resets it to "", and both parse
				// methods return "" only after a complete parse.
				if (message.length() == 0) {
					if (panel != null) {
						panel.addContactsToGroup(results, tag);
					}
				} else {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
		}

		public String parseResponse18(String response) {
			try {
				// results is cleared first, so parsing a response again does not append to the
				// rows of an earlier parse.
				results.clear();

				JSONObject obj = new JSONObject(response);
				String error = NewsJsonUtils.optString(obj, "error", "");
				if (error.length() > 0) {
					return error;
				}

				// parse body
				int numFound = NewsJsonUtils.optInt(obj, "numfound", 0);
				JSONArray data = NewsJsonUtils.optJsonArray(obj, "data", null);
				// A missing "data" array or a numfound of zero or less is reported as an error
				// message, so the panel is not updated and a toast is shown instead.
				if (data == null || numFound <= 0) {
					return "Нет данных";
				}

				for (int i = 0; i < data.length(); i++) {
					Object row = data.get(i);
					// Array entries that are not JSON objects are skipped silently.
					if (row instanceof JSONObject == false) {
						continue;
					}

					JSONObject map = (JSONObject)row;
					String name = NewsJsonUtils.optString(map, "name", "");
					String subname = NewsJsonUtils.optString(map, "subname", "");
					String avatar = NewsJsonUtils.optString(map, "avatar", "");
					String id =  NewsJsonUtils.optString(map, "id", "");
					int users = NewsJsonUtils.optInt(map, "numFound", 0);
					String forum =  NewsJsonUtils.optString(map, "forum", "");

					int ownerId, ownerType;
					// A non-empty "forum" field takes priority over "id" and gives owner type 9.
					// If it does not parse as an integer, ownerId becomes -1 and the row is
					// dropped below.
					if (forum.length() > 0) {
						ownerId = StringUtils.parseIntOr(forum, -1);
						ownerType = 9;
					} else {
						SessionManager.IntPair pair = Element.parseOwnerId(id);
						ownerId = pair.y;
						ownerType = pair.x;
					}

					// Rows whose owner id or type came out negative are skipped. They add nothing
					// to results or to the "more" count.
					if (ownerId < 0 || ownerType < 0) {
						continue;
					}

					// create new row
					int style = -100;
					Row newRow = new Row(false, false, name, subname, avatar, ownerId, ownerType,
							style, users, query);
					results.add(newRow);
				}

				// add more if exists
				int currentCount = results.size();
				// The "more" row is added only while the server reports more hits than this page
				// reaches. For example, with offset 20, 15 kept rows and numfound 50, 50 > 35, so
				// moreCount becomes 35. currentCount counts only rows that passed the owner
				// checks, not every entry the server sent.
				if (numFound > offset + currentCount) {
					// The placeholder uses -1 for owner id, type and user count and carries the
					// query as the last argument, like the result rows.
					Row more = new Row(false, false, "", "", "", -1, -1, -100, -1, query);
					more.isMore = true;
					more.moreCount = offset + currentCount;
					results.add(more);
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
				AppLogger.logErrorWithThrowable("UCRC", "error parseResponse()=" + response, ex);
				return "Неправильный формат ответа";
			}
			return "";
		}
	}

	/**
	 * Задача загрузки пользователей по заданному адресу
	 */
	public static class FetchUsersTask extends BaseAsyncTask {
		private String message = "";
		private ArrayList<Row> results = new ArrayList<Row>();
		private HashSet<Element> forumUsers = new HashSet<Element>();
		private CatalogPanel panel;
		private BaseActivity context;
		private String description = "";
		private String tag = "";
		private String sessionId = null;
		private String url;

		public FetchUsersTask(String url, String icon, String description, BaseActivity activity,
				String tag, CatalogPanel panel)
		{
			this.url = url;
			this.description = description;
			this.context = activity;
			this.tag = tag;
			this.panel = panel;
			if (panel != null && panel.activity != null) {
				this.sessionId = panel.activity.getSessionKey();
			}
		}

		@Override
		public boolean isReady() {
			return BaseActivity.isActivityAlive(context);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (!isReady()) {
				return null;
			}
			JobWorker.addActiveKey(sessionId);
			try {
				URL aURL = new URL(url);

				// Send data
				HttpURLConnection conn = (HttpURLConnection)aURL.openConnection();
				UserAgentHelper.setUserAgent(conn);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("charset", "utf-8");
				conn.setUseCaches(false);

				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream response = conn.getInputStream();
					String responseString = StringUtils.readStream(response);
					this.message = parseResponse19(responseString);
					if (message != null && message.length() > 0) {
						AppLogger.logError("UCRC", String.format("search users url=%s, error=%s," +
								" response=%s", url, message, responseString));
					}
				} else {
					message = "Неправильный код ответа = " + responseCode;
					AppLogger.logError("UCRC", String.format("responseCode error=%s, url=%s," +
							" info=%s", message, url, description));
					AppLogger.logResponseHeaders(conn);
				}
			} catch (IOException ex) {
				AppLogger.logException(ex);
				AppLogger.logErrorWithThrowable("UCRC", String.format("exception sending %s," +
						" url=%s", description, url), ex);
				message = "Ошибка отправки" + NClient.getStatusOrDefault(
						" - не удалось сделать запрос на сервер");
			} finally {
				JobWorker.removeActiveKey(sessionId);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			this.message = "";
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isReady()) {
				if (message.length() == 0) {
					if (panel != null) {
						panel.setContacts(results, forumUsers);
					}
				} else {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
		}

		public String parseResponse19(String response) {
			try {
				results.clear();

				JSONObject obj = new JSONObject(response);
				String error = NewsJsonUtils.optString(obj, "error", "");
				if (error.length() > 0) {
					return error;
				}

				// parse body
				int numFound = NewsJsonUtils.optInt(obj, "numfound", 0);
				JSONArray data = NewsJsonUtils.optJsonArray(obj, "data", null);
				if (data == null || numFound <= 0) {
					return "Нет данных";
				}

				for (int i = 0; i < data.length(); i++) {
					Object row = data.get(i);
					if (row instanceof JSONObject == false) {
						continue;
					}

					JSONObject map = (JSONObject)row;
					String name = NewsJsonUtils.optString(map, "name", "");
					String subname = NewsJsonUtils.optString(map, "subname", "");
					String avatar = NewsJsonUtils.optString(map, "avatar", "");
					String id =  NewsJsonUtils.optString(map, "id", "");
					int users = NewsJsonUtils.optInt(map, "numFound", 0);
					String forum =  NewsJsonUtils.optString(map, "forum", "");

					int ownerId, ownerType;
					if (forum.length() > 0) {
						ownerId = StringUtils.parseIntOr(forum, -1);
						ownerType = 9;
					} else {
						SessionManager.IntPair pair = Element.parseOwnerId(id);
						ownerId = pair.y;
						ownerType = pair.x;
					}

					if (ownerId < 0 || ownerType < 0) {
						continue;
					}

					// create new row
					int style = -100;
					Row newRow = new Row(false, false, name, subname, avatar, ownerId, ownerType,
							style, users, tag);
					results.add(newRow);

					// add to group user
					if (ownerType == 2) {
						Element element = Catalog.getOrCreateElement(ownerId, ownerType, name);
						element.setAvatarUrl(avatar);
						this.forumUsers.add(element);
					}
				}

				// add more if there are over 30 results
				if (numFound > 30) {
					Row more = new Row(false, false, "", "", "", -1, -1, -100, -1, tag);
					more.isMore = true;
					more.moreCount = results.size();
					results.add(more);
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
				AppLogger.logErrorWithThrowable("UCRC", "error parseResponse()=" + response, ex);
				return "Неправильный формат ответа";
			}
			return "";
		}
	}

}
