/*
 * Shows the user's forums and channels as a sortable list inside a main-menu tab and builds a
 * context menu for each row. reloadForums gathers elements from caches, subscriptions and the
 * current group's parent links on the UI thread, sorts them with one of three comparators and
 * stores them, wrapped in ForumsListAdapter.ItemWrapper, in items, the list the adapter is built
 * on. Tapping a row's menu button starts ChangePositionTask off the UI thread; its result comes
 * back through EventBus code 154 to handleMessage, which opens showForumMenu. Join and leave
 * requests from that menu run in EntityEntryTask and report back under code 155 as a toast. In
 * custom sorting mode (sortingMode 1) the menu can also move rows, and tryChangeForumOrder saves
 * the new order through ForumOrder.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.adapters.ForumsListAdapter;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.ForumOrder;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.AvatarUser;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.IndexUtils;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.ThreadJobRunner;
import ru.talvovan.app_288000059642.utils.UnauthorizedContent;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;

public class ForumsFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {

	static {
		// Creates the ChangePositionTask singleton when this class loads, so instance is already
		// set before any click handler or run() locks on it.
		ChangePositionTask.getInstance();
	}

	private void openAddForum() {
		ContactsMainMenuActivity ia = (ContactsMainMenuActivity)getActivity();
		ia.openCreateCommunity();
	}

	/**
	 * Returns true only for a non-null element whose type is not 9 and for which
	 * ForumHistorySync.hasAccess is false; ForumOrderComparator uses it to push such elements
	 * below the others.
	 */
	public static boolean canShowInList(Element forum) {
		if ( forum == null )
			return false;
		if ( forum.getType() == 9 )
			return false;
		boolean canAccess = ForumHistorySync.hasAccess(forum);
		return !canAccess;
	}

	/**
	 * Negative ids, such as the -1 default from a tag that failed to parse, return null without
	 * querying Catalog.
	 */
	private Element findForum(int catalogId, int elementId) {
		if ( catalogId < 0 || elementId < 0 )
			return null;
		return Catalog.getElement(catalogId, elementId);
	}

	/**
	 * Also serves as this fragment's log tag through getLogTag.
	 */
	public static String getTabKey() { return "main:forums"; }


	private ListView listView;
	private RelativeLayout noForumsLayout;

	private String tabName;

	/**
	 * Created in setupViews on top of items; null until then, which is why the methods that notify
	 * it check for null first.
	 */
	ForumsListAdapter adapter;

	/**
	 * Rows shown by the adapter, wrapped in ItemWrapper by reloadForums; it is replaced in
	 * reloadForums and reordered by tryChangeForumOrder and setCustomSorting, each inside a
	 * runnable posted with BaseActivity.runOnUi.
	 */
	ArrayList<Object> items = new ArrayList<>();


	/**
	 * Single background job that asks the server which join/leave actions apply to one forum.
	 * Callers set forum and bump version under the object's lock before each run; run() snapshots
	 * both and, after the request, posts a ChangePositionResult only if no newer request has
	 * bumped version meanwhile. E.g. two quick taps set version 1 and then 2; the run that
	 * snapshotted 1 drops its result and only the run with 2 posts.
	 */
	private static class ChangePositionTask implements Runnable {
		private static ChangePositionTask instance;
		/**
		 * Incremented for every request and compared at the end of run() to discard the results of
		 * superseded requests.
		 */
		public int version = 0;
		public Element forum;

		public static ChangePositionTask getInstance() {
			if ( instance == null )
				instance = new ChangePositionTask();
			return instance;
		}

		@Override
		public void run() {
			int version;
			Element forum;
			// Read under the same lock the click handler writes with, so forum and version form
			// one consistent pair.
			synchronized (instance) {
				version = instance.version;
				forum = instance.forum;
			}

			// forum must be non-null here, since getTalvovanId is called on it without a check.
			String urlTemplate = TalvovanUrls.entityJoinActionsUrl();
			String talvovanId = forum.getTalvovanId();
			// __MINITEL__ is replaced with the forum's talvovan id before the session tokens. An
			// empty resulting URL ends the run without posting anything.
			String url = SessionManager.replaceTemplateTokens(urlTemplate.replace("__MINITEL__", talvovanId));
			if (StringUtils.isEmpty(url)) {
				return;
			}
			// These defaults are posted when the request throws, returns a non-200 code or an
			// empty body: leave false, join false and no message, so showForumMenu leaves out the
			// join/leave entry.
			boolean leave = false;
			boolean join = false;
			String joinMessage = null;
			try {
				URL requestUrl = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
				UserAgentHelper.setUserAgent(urlConnection);
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setUseCaches(false);
				int code = urlConnection.getResponseCode();
				if (code != 200) {
					AppLogger.logError("FA",String.format("GetChangePositionInEntityAsyncTask>responseCode not ok=%d url=%s",code, url));
					AppLogger.logResponseHeaders(urlConnection);
				} else {
					InputStream in = urlConnection.getInputStream();
					String response = StringUtils.readStream(in);
					if ( response == null || response.length() == 0 ) {
						AppLogger.logError("FA",String.format("GetChangePositionInEntityAsyncTask>no response, url=%s",url));
						AppLogger.logResponseHeaders(urlConnection);
					} else {
						// Example mappings of the actions object: {"leave":"L"} gives leave true
						// and message "L"; {"join":"J"} gives leave and join true and message "J";
						// empty strings count as absent, and a body without actions keeps the
						// defaults.
						String leaveValue = null;
						try {
							JSONObject jo = JsonUtils.parseJsonObject(response);
							JSONObject actionsJo = jo != null ? JsonUtils.optJsonObject(jo,"actions",null) : null;
							if (actionsJo != null) {
								leaveValue = JsonUtils.optString(actionsJo,"leave",null);
								if ( leaveValue != null && leaveValue.length() > 0 ) {
									leave = true;
								} else {
									leaveValue = null;
								}
								String joinValue = JsonUtils.optString(actionsJo,"join",null);
								if ( joinValue != null && joinValue.length() > 0 ) {
									// при наличии "join" флаг leave всегда выставлен
									leave = true;
									join = true;
									joinMessage = joinValue;
								} else {
									joinMessage = leaveValue;
								}
							}
						} catch (Exception e) {
							// On a parse error the message falls back to whatever leave text had
							// been read before the failure, which may be null.
							joinMessage = leaveValue;
							AppLogger.logException(e);
							AppLogger.logError("FA",String.format("GetChangePositionInEntityAsyncTask parseResponse response=%s e=%s",StringUtils.orDefault(response, "(empty)"), e.getMessage()));
						}
					}
				}
			} catch (Exception e) {
			}
			// The version check and the post share one lock, so a click that bumps version cannot
			// slip in between them; the result is handled as code 154 in handleMessage.
			synchronized (instance) {
				if ( version < instance.version ) {
					return;
				}
				EventBus.post(154, 0, 0, new ChangePositionResult(forum, leave, joinMessage, join));
			}
		}
	}

	/**
	 * Carries a ChangePositionTask outcome to handleMessage; leave and joined become
	 * showForumMenu's isJoined and subscribedToGroup arguments, and joinMessage becomes its
	 * channelUrl.
	 */
	public static class ChangePositionResult {
		public Element forum;
		public boolean leave;
		public String joinMessage;
		public boolean joined;
		public ChangePositionResult(Element forum, boolean leave, String joinMessage, boolean joined) {
			this.forum = forum;
			this.leave = leave;
			this.joinMessage = joinMessage;
			this.joined = joined;
		}
	}

	/**
	 * Carries an EntityEntryTask outcome under code 155; handleMessage uses only forum and
	 * message, showing message as a toast when it is non-empty.
	 */
	public static class EntryResult {
		public Element forum;
		public String message;
		public EntryResult(Element forum, boolean result, String message) {
			this.forum = forum;
			this.message = message;
		}
	}

	/**
	 * Sends one join/leave request for a forum with explicit join and subscribe flags, maps the
	 * server's notice to a fixed user message, and posts an EntryResult under code 155 when done.
	 * As an inner class it is created through a fragment instance, as LeaveConfirmListener does.
	 */
	public class EntityEntryTask extends BaseAsyncTask {

		private Element forum;
		private boolean subscribe;
		private boolean join;

		private boolean result;
		private String message;
		public EntityEntryTask(Element forum, boolean join, boolean subscribe) {
			this.forum = forum;
			this.join = join;
			this.subscribe = subscribe;
		}
		/**
		 * Looks up the lowercased notice among known phrases; e.g. {"result":true,"notice":"Joined
		 * Successfully"} keeps result true with the matching text. A missing or empty notice, an
		 * unknown notice or a body that parses to null forces result to false and logs the body;
		 * an exception keeps whatever was set before it.
		 */
		private void parseResponse(String response) {
			try {
				JSONObject jo = JsonUtils.parseJsonObject(response);
				if ( jo != null ) {
					result = JsonUtils.optBoolean(jo,"result",false);
					String noticeValue = JsonUtils.optString(jo,"notice", null);
					if ( StringUtils.isEmpty(noticeValue)) {
						message = "Неизвестный формат ответа";
					} else {
						noticeValue = noticeValue.toLowerCase();
						boolean found = false;
						if ( noticeValue.equals("already member") ) {
							found = true;
							message = "Вы уже там состоите";
						} else if ( noticeValue.equals("request already sent") ) {
							found = true;
							message = "Запрос уже отправлен на рассмотрение";
						} else if ( noticeValue.equals("request sent") ) {
							found = true;
							message = "Запрос успешно отправлен";
						} else if ( noticeValue.equals("joined successfully") ) {
							found = true;
							message = "Вступление прошло успешно";
						} else if ( noticeValue.equals("left successfully") ) {
							found = true;
							message = "Выход прошел успешно";
						} else if ( noticeValue.equals("subscribed successfully") ) {
							found = true;
							message = "Подписка на канал прошла успешно";
						} else if ( noticeValue.equals("unsubscribed successfully") ) {
							found = true;
							message = "Отписка от канала прошла успешно";
						} else if ( noticeValue.equals("user not found") ) {
							found = true;
							message = "Пользователь не найден";
						} else if ( noticeValue.equals("group not found") ) {
							found = true;
							message = "Группа не найдена";
						} else if ( noticeValue.equals("parent group not found") ) {
							found = true;
							message = "Родительская группа не найдена";
						} else if ( noticeValue.equals("group invitation required") ) {
							found = true;
							message = "Необходимо приглашение в группу";
						} else if ( noticeValue.equals("parent group invitation required") ) {
							found = true;
							message = "Необходимо приглашение в родительскую группу";
						} else if ( noticeValue.equals("event not found") ) {
							found = true;
							message = "Мероприятие не найдено";
						} else if ( noticeValue.equals("channel not found") ) {
							found = true;
							message = "Канал не найден";
						} else if ( noticeValue.equals("access denied") ) {
							found = true;
							message = "Действие запрещено";
						} else {
							message = "Неизвестный типа ответа от сервера";
						}
						// Only a recognised notice returns here with the server's result; every
						// other path falls through to the failure handling below.
						if ( found )
							return;
					}
				}
				result = false;
				AppLogger.logError("FA",String.format("DoEntityEntryActionAsyncTask parseResponse unknownFormatResponse=%s",StringUtils.orDefault(response, "(empty)")));
			} catch (Exception e) {
				AppLogger.logException(e);
				AppLogger.logError("FA", String.format("DoEntityEntryActionAsyncTask parseResponse response=%s e=%s", StringUtils.orDefault(response, "(empty)"), e.getMessage()));
			}
		}
		@Override
		protected void onPreExecute() {
			// Outputs start as failure with no message and stay that way when the request never
			// yields a body.
			result = false;
			message = null;
		}
		@Override
		protected Void doInBackground(Void... params) {
			if ( forum == null )
				return null;
			{
				String urlTemplate = TalvovanUrls.joinEntityUrl();
				String talvovanId = forum.getTalvovanId();
				// Each placeholder is replaced with the forum id or with 1/0 for the two flags,
				// e.g. join true and subscribe false give __JOIN_VALUE__=1 and
				// __SUBSCRIBE_VALUE__=0; session tokens are filled in next, and an empty result
				// skips the request.
				String url = urlTemplate.replace("__MINITEL__", talvovanId).replace("__JOIN_VALUE__", join ? "1" : "0").replace("__SUBSCRIBE_VALUE__", subscribe ? "1" : "0");
				url = SessionManager.replaceTemplateTokens(url);
				if (StringUtils.isEmpty(url)) {
					return null;
				}
				try {
					URL requestUrl = new URL(url);
					HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
					UserAgentHelper.setUserAgent(urlConnection);
					urlConnection.setRequestMethod("GET");
					urlConnection.setRequestProperty("charset", "utf-8");
					urlConnection.setUseCaches(false);
					int code = urlConnection.getResponseCode();
					// A non-200 code or an empty body ends without parsing, so message stays null
					// and handleMessage shows no toast.
					if (code != 200) {
						AppLogger.logError("FA", String.format("DoEntityEntryActionAsyncTask>responseCode not ok=%d url=%s", code, url));
						AppLogger.logResponseHeaders(urlConnection);
						return null;
					}
					InputStream in = urlConnection.getInputStream();
					String response = StringUtils.readStream(in);
					if (response == null || response.length() == 0) {
						AppLogger.logError("FA", String.format("DoEntityEntryActionAsyncTask>no response, url=%s", url));
						AppLogger.logResponseHeaders(urlConnection);
						return null;

					}
					parseResponse(response);
				} catch (Exception e) {
				}
			}
			return null;
		}

		/**
		 * Posted once the background step finishes, including when the forum was null or the
		 * request failed.
		 */
		@Override
		protected void onPostExecute(Void param) {
			EventBus.post(155, 0, 0, new EntryResult(forum, result, message));
		}
	}


	/**
	 * Every resume refreshes the tab, rebuilds the list while restoring scroll or consuming a
	 * pending scroll-to-unread request, and in canAutoAway mode refetches UnauthorizedContent,
	 * whose channels reloadForums lists in that mode.
	 */
	@Override
	public void onResume() {
		super.onResume();

		{
			ContactsMainMenuActivity ia = (ContactsMainMenuActivity) getActivity();
			ia.invalidateTab(tabName, "forumsActivity_resume");
		}

		{
			reloadForums(true);
			if (SessionManager.canAutoAway()) {
				UnauthorizedContent.fetch(true);
			}
		}


	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		long n = 0;
		n = SessionManager.getLongStub("FA.onActivityCreated>", n);
		n = SessionManager.getLongStub("FA.onActivityCreated<", n);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sorting mode persists in PrefsCache; it is read again here so a fragment the system
		// recreates without newInstance still gets it.
		sortingMode = PrefsCache.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
	}


	/**
	 * Returns the index of the first row whose forum has new messages per ForumCache.getNewCount;
	 * rows that hold no Element are skipped. No unread row and an unread row at index 0 both give
	 * 0.
	 */
	public int findFirstUnreadPosition() {
		if ( items == null || items.size() == 0 )
			return 0;
		for ( int i = 0; i < items.size(); i++ ) {
			Object item = items.get(i);
			if ( item == null )
				continue;
			Element forum = null;
			if ( item instanceof Element ) {
				forum = (Element)item;
			} else if ( item instanceof ForumsListAdapter.ItemWrapper) {
				ForumsListAdapter.ItemWrapper iw = (ForumsListAdapter.ItemWrapper)item;
				Object wItem = iw.item;
				if ( wItem == null || !(wItem instanceof Element) )
					continue;
				forum = (Element)wItem;
			}
			if ( forum == null )
				continue;
			int unreadCount = ForumCache.getNewCount(forum);
			if ( unreadCount > 0 ) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public String describe() { return "ForumsActivity"; }

	@Override
	public boolean handleMessage(final Message msg){
		// Messages consumed by the base class are not looked at here.
		if ( super.handleMessage(msg) )
			return true;
		boolean result = false;
		switch (msg.what) {
			// Code 3 triggers a full reload when the payload contains the current group
			// (NClient.getGroup), whose parent links feed the list; otherwise only a repaint.
			case 3:
				{
					Object obj = msg.obj;
					if ( obj != null && Element.containsValue(obj, NClient.getGroup()) ) {
						reloadForums(true);
					} else {
						notifyAdapterChanged(true, msg.obj);
					}
				}
				break;
			// Only these codes and code 155 with an EntryResult payload return true; the other
			// cases return false even when they acted.
			case 76:
			case 141:
				reloadForums(true);
				result = true;
				break;
			case 86:
				notifyAdapterChanged(true, msg.obj);
				break;
			case 96:
			case 99:
				reloadForums(true);
				break;
			case 185:
				if ( SessionManager.canAutoAway() ) {
					reloadForums(true);
				}
				break;
			case 66:
				// && binds tighter than ||: reload when arg1 is FORUMS_STATE_CODE, or when arg1 is
				// 337 and custom sorting (sortingMode 1) is on.
				if ( msg.arg1 == NetworkCodes.FORUMS_STATE_CODE || msg.arg1 == 337 && sortingMode == 1 ) {
					reloadForums(true);
				}
				break;
			case 64:
			case 65:
			case 67:
				notifyAdapterChanged(false, null);
				break;

			// Result of ChangePositionTask opens the context menu anchored to the forum's menu
			// button; if that row is no longer visible, findForumMenuButton returns null and
			// showForumMenu shows nothing.
			case 154:
				{
					Object obj = msg.obj;
					if ( obj != null && obj instanceof ChangePositionResult) {
						ChangePositionResult cpr = (ChangePositionResult)obj;
						Element forum = cpr.forum;
						if ( forum == null )
							return false;
						showForumMenu(findForumMenuButton(forum), cpr.forum, cpr.leave, cpr.joinMessage, cpr.joined);
					}
				}
				break;
			// Result of EntityEntryTask is shown as a long toast; an empty message is consumed
			// silently.
			case 155:
				{
					Object obj2 = msg.obj;
					if ( obj2 != null && obj2 instanceof EntryResult) {
						EntryResult er = (EntryResult)obj2;
						if ( er.forum == null )
							return true;
						if ( StringUtils.isEmpty(er.message) )
							return true;
						Toast.makeText(getActivity(), er.message, Toast.LENGTH_LONG).show();
					} else {
						return false;
					}
					result = true;
				}
				break;

			default:
				break;
		}
		return result;
	}

	/**
	 * Searches only the visible rows, mapping list position i to child index i - firstVisible,
	 * e.g. first visible 10 and i 12 give child 2; returns the menu button whose tag matches the
	 * forum, or null.
	 */
	public View findForumMenuButton(Element forum) {
		if ( forum == null )
			return null;
		if ( items.size() == 0 )
			return null;
		if ( adapter == null || listView == null )
			return null;
		int firstVisibleItem = listView.getFirstVisiblePosition();
		int lastVisibleItem = listView.getLastVisiblePosition();
		if ( firstVisibleItem < 0 || lastVisibleItem < 0 )
			return null;
		// тег кнопки меню: "id;type"
		String tag = String.format("%d;%d", forum.getId(), forum.getType());
		for ( int i = firstVisibleItem; i <= lastVisibleItem; i++ ) {
			View view = listView.getChildAt(i - firstVisibleItem);
			if ( view == null )
				continue;
			try {
				View menuBtn = view.findViewById(R.id.forumOneItemPopupMenuBtn);
			    if ( menuBtn != null ) {
					Object menuBtnTagObj = menuBtn.getTag();
					if (menuBtnTagObj != null && menuBtnTagObj instanceof String && ((String) menuBtnTagObj).equals(tag)) {
						return menuBtn;
					}
				}
			} catch (Exception ee) {
			}
		}
		return null;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Notifies the adapter only when some visible row is matched by changedContentObj through
	 * Element.containsValue; the loop stops at the first match. Any exception is logged instead of
	 * thrown.
	 */
	private void repaintAll(Object changedContentObj) {
		try {
			int firstVisibleItem = listView.getFirstVisiblePosition();
			int lastVisibleItem = listView.getLastVisiblePosition();
			boolean mustPaint = false;
			for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
				Element element = (Element)listView.getItemAtPosition(i);
				mustPaint = changedContentObj != null && Element.containsValue(changedContentObj, element);
				if ( mustPaint )
					break;
			}
			if ( mustPaint && adapter != null)
				adapter.notifyDataSetChanged();
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logError("FA", "ForumsActivity repaintAll error");
		}
	}

	/**
	 * Posts a notifyDataSetChanged to the UI thread whenever an adapter exists.
	 */
	private void notifyAdapterChanged(boolean forceNotify, final Object item) {
		BaseActivity.runOnUi(this, new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Opens the forum of the tapped row when its feed is enabled. The row tag holds two
	 * ';'-separated integers; the element's EL_CONTENT column is parsed into a map, and
	 * feed_enabled defaults to "0" when the second integer is 2 and to "1" otherwise, so tag "3;5"
	 * with no feed_enabled opens. A negative or missing part or a disabled feed shows a toast; a
	 * null tag does nothing.
	 */
	private void onForumClick(View listItemView) {
		if (listItemView == null)
			return;
		Object tagO = listItemView.getTag();
		if ( tagO == null ) {
			return;
		}
		String tag = tagO.toString();
		StringUtils.Tokenizer tok = new StringUtils.Tokenizer(tag);
		int catalogId = tok.nextInt(";", -1);
		int forumId = tok.nextInt(";", -1);
		if (catalogId >= 0 && forumId >= 0) {
			String contentInfo = DbHelper.getOneString(SqlQueries.Elements.filterById(catalogId, forumId).buildSelect("EL_CONTENT"), "null");
			HashMap<String, String> map = TagParser.toStringMap(contentInfo);
			boolean isChannel = forumId == 2;
			String defaultFeedEnabledS = isChannel ? "0" : "1";
			String feedEnabled = StringUtils.orDefault(map.get("feed_enabled"), defaultFeedEnabledS);
			boolean feedEnabledB = feedEnabled.equals("1");
			if ( feedEnabledB ) {
				ContactsMainMenuActivity ia = (ContactsMainMenuActivity)getActivity();
				ia.openForum(catalogId, forumId, true);
				return;
			}
		}
		String msg = "Канал не доступен";
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Moves a forum one step or to an end of items in custom sorting mode. Checks run inside the
	 * labelled block; each failing check sets a user message and breaks out to the toast at the
	 * end, while success returns after posting the move. A move onto a row with a different pinned
	 * state is refused.
	 */
	private void tryChangeForumOrder(Element fForum, boolean moveHigher,  boolean seekForNearestNotHiddenPlace) {
		boolean toStartOrEnd = seekForNearestNotHiddenPlace;
		String message = "Перемещение невозможно - не задан канал!";
		try {
			checks: {
				if ( sortingMode != 1 ) {
					message = "Нельзя перемещать каналы при данной сортировке!";
					AppLogger.logError("FA",String.format("tryToChangeForumOrder wrong sortingMode=%d",sortingMode));
					break checks;
				}
				if ( fForum == null ) {
					AppLogger.logError("FA","tryToChangeForumOrder forum=null");
					break checks;
				}
				// при ошибке в этой части сообщение не показывается
				message = null;
				int curIndex = -1;
				Object fItem = null;
				for ( int i = 0; i < items.size(); i++ ) {
					Object item = items.get(i);
					if ( item != null ) {
						Element forum = null;
						if ( item instanceof Element ) {
							forum = (Element) item;
						} else if ( item instanceof ForumsListAdapter.ItemWrapper) {
							ForumsListAdapter.ItemWrapper iw = (ForumsListAdapter.ItemWrapper)item;
							Object wItem = iw.item;
							if ( wItem == null || !(wItem instanceof Element) )
								continue;
							forum = (Element)wItem;
						}
						if ( forum != null ) {
							if (forum.equals(fForum)) {
								fItem = item;
								curIndex = i;
								break;
							}
						}
					}
				}
				if ( curIndex < 0 ) {
					message = "Перемещение невозможно - не задан канал!";
					AppLogger.logError("FA", String.format("tryToChangeForumOrder no forum in list, forum=%s",fForum.toString()));
					break checks;
				}

				// E.g. curIndex 3 gives 2 when moving higher and 4 when moving lower; with
				// toStartOrEnd the target becomes 0 or the last index before the range check
				// below.
				int newIndex = -1;
				if ( moveHigher ) {
					newIndex = curIndex - 1;
				} else {
					newIndex = curIndex + 1;
				}
				if ( toStartOrEnd ) {
					if ( moveHigher ) {
						newIndex = 0;
					} else {
						newIndex = items.size() - 1;
					}
				}

				if ( newIndex < 0 || newIndex > items.size() - 1 ) {
					message = "Перемещение невозможно - позиция за пределами списка!";
					AppLogger.logError("FA", String.format("tryToChangeForumOrder wrong move %d->%d, forum=%s", curIndex, newIndex, fForum.toString()));
					break checks;
				}

				// The target row must also hold an Element, since its pinned state is compared
				// with the moved forum's.
				Object forumItem = items.get(newIndex);
				Element newForum = null;
				if ( forumItem instanceof Element) {
					newForum = (Element)forumItem;
				} else if ( forumItem instanceof ForumsListAdapter.ItemWrapper) {
					ForumsListAdapter.ItemWrapper iw = (ForumsListAdapter.ItemWrapper)forumItem;
					Object wItem = iw.item;
					if ( wItem != null && wItem instanceof Element )
						newForum = (Element)wItem;
				}
				if ( newForum == null ) {
					message = "Перемещение невозможно - не задана новая позиция!";
					AppLogger.logError("FA", String.format("tryToChangeForumOrder forum at %d is null", newIndex));
					break checks;
				}


				boolean oldPinned = ForumCache.isPinned(fForum);
				boolean newPinned = ForumCache.isPinned(newForum);

				if ( oldPinned != newPinned ) {
					message = "Нельзя перемещать каналы с разной закрепленностью!";
					AppLogger.logError("FA", String.format("tryToChangeForumOrder mixed states - %s", String.format("%d:%d pinned=%s -> %d:%d pinned=%s",fForum.getType(),fForum.getId(),oldPinned,newForum.getType(),newForum.getId(),newPinned)));
					break checks;
				}


				final boolean moveToEnd = newIndex == items.size() - 1;
				final Object movedItem = fItem;
				final int targetIndex = newIndex;

				// Removes the row, then inserts it at the target index of the shortened list: in
				// [A,B,C,D] moving B lower gives [A,C,D] and an insert at 2, so [A,C,B,D]. The new
				// order is saved through ForumOrder before the adapter is told.
				BaseActivity.runOnUi(this, new Runnable() {
					@Override
					public void run() {
						items.remove(movedItem);
						if (moveToEnd) {
							items.add(movedItem);
						} else {
							items.add(targetIndex, movedItem);
						}
						ForumOrder.saveOrder(items);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
				return;
			}
		} catch (RuntimeException | Error ee) {
			// A runtime failure still shows the message current at that point, then rethrows.
			if ( message != null && message.length() > 0 ) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
			throw ee;
		}
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sort used in canAutoAway mode. Only AvatarUser pairs are ordered; any other pair compares
	 * equal, and nulls go last. Users with a positive level come first, higher levels earlier
	 * (levels 5 and 3 put 5 first); two users at level 0 are ordered by status text.
	 */
	public static final class ForumDefaultComparator implements Comparator<Object> {


		@Override
		public int compare(Object o1, Object o2) {
			if ( o1 == null && o2 == null )
				return 0;
			if ( o2 == null )
				return -1;
			if ( o1 == null )
				return 1;
			if ( o1 instanceof AvatarUser && o2 instanceof AvatarUser) {
				AvatarUser user1 = (AvatarUser)o1;
				AvatarUser user2 = (AvatarUser)o2;
				int u1Level = user1.getLevel();
				int u2Level = user2.getLevel();
				if ( u1Level > 0 && u2Level <= 0 )
					return -1;
				if ( u1Level <= 0 && u2Level > 0 )
					return 1;
				if ( u1Level == 0 && u2Level == 0 ) {
					String status1 = user1.getStatusText();
					String status2 = user2.getStatusText();
					return status1.compareTo(status2);
				}
				return u2Level - u1Level;
			}
			return 0;
		}
	}

	// порядок: текущий пользователь, закреплённые, доступные, с новыми сообщениями,
	// затем по значению из ForumCache.getInfo
	public static final class ForumOrderComparator implements Comparator<Object> {

		/**
		 * Rows are unwrapped from ItemWrapper first; anything that is not an Element counts as
		 * null and sorts last.
		 */
		@Override
		public int compare(Object ii1, Object ii2) {
			Element o1 = null;
			if ( ii1 != null ) {
				if (ii1 instanceof Element) {
					o1 = (Element) ii1;
				} else if (ii1 instanceof ForumsListAdapter.ItemWrapper) {
					ForumsListAdapter.ItemWrapper iw = (ForumsListAdapter.ItemWrapper) ii1;
					Object wItem = iw.item;
					if (wItem == null || !(wItem instanceof Element))
						o1 = null;
					else
						o1 = (Element) wItem;
				}
			}
			Element o2 = null;
			if ( ii2 != null ) {
				if (ii2 instanceof Element) {
					o2 = (Element) ii2;
				} else if (ii2 instanceof ForumsListAdapter.ItemWrapper) {
					ForumsListAdapter.ItemWrapper iw = (ForumsListAdapter.ItemWrapper) ii2;
					Object wItem = iw.item;
					if (wItem == null || !(wItem instanceof Element))
						o2 = null;
					else
						o2 = (Element) wItem;
				}
			}
			if ( o1 == null && o2 == null )
				return 0;
			if ( o2 == null )
				return -1;
			if ( o1 == null )
				return 1;
			{
				// The current-user rule applies only in user-first mode or in a community app, per
				// GroupSeeder.
				boolean accountSectionOrGroup = (GroupSeeder.isUserFirstMode() || GroupSeeder.isCommunityApp());
				if (accountSectionOrGroup) {
					boolean o1IsAccount = ActiveUser.isCurrentUser(o1);
					boolean o2IsAccount = ActiveUser.isCurrentUser(o2);
					// всегда пользователь в списке впереди
					if ( o1IsAccount )
					    return -1;
					if ( o2IsAccount )
						return 1;
				}
			}

			{
				boolean o1p = ForumCache.isPinned(o1);
				boolean o2p = ForumCache.isPinned(o2);
				if ( o1p != o2p ) {
					if ( o1p )
						return -1;
					return 1;
				}
			}

			// canShowInList true marks the lower-priority group, which goes after the rest.
			final boolean o1LowPriority = ForumsFragment.canShowInList(o1);
			final boolean o2LowPriority = ForumsFragment.canShowInList(o2);
			if ( o1LowPriority != o2LowPriority ) {
				if ( o1LowPriority )
					return 1;
				return -1;
			}

			int o1NewCount = ForumCache.getNewCount(o1);
			int o2NewCount = ForumCache.getNewCount(o2);

			// Unread counts decide only when exactly one side has unread messages; two forums with
			// unread are ordered by sortKey just like two without.
			if ( o1NewCount > 0 &&  o2NewCount == 0 ) {
				return -1;
			}
			if ( o2NewCount > 0 &&  o1NewCount == 0 ) {
				return 1;
			}
			// Keys are taken crosswise to sort by sortKey descending, e.g. o1 key 100 and o2 key
			// 40 give 40 - 100 = -60, so o1 comes first.
			long t1 = ForumCache.getInfo(o2).sortKey;
			long t2 = ForumCache.getInfo(o1).sortKey;

			return (int)(t1 - t2);
		}
	}


	/**
	 * Rebuilds items on the UI thread. The scroll state is captured first as the first visible
	 * position and its child's top minus the list padding, so the view stays put after the
	 * refresh. Sources are collected into a HashSet, which drops duplicates but keeps no order,
	 * hence the sort afterwards.
	 */
	private void reloadForums(final boolean needNotify) {
		BaseActivity.runOnUi(this, new Runnable(){
			@Override
			public void run() {
				int firstVisibleItem = -1;
				int scrollY = 0;
				if( listView != null ) {
					View v = listView.getChildAt(0);
					if ( v != null ) {
						firstVisibleItem = listView.getFirstVisiblePosition();
						scrollY = v.getTop() - listView.getPaddingTop();
					}
				}
				HashSet<Object> result = new HashSet<>();
				boolean isActiveProfile = false;
				// canAutoAway mode lists only the UnauthorizedContent channels and sorts them with
				// ForumDefaultComparator; otherwise the list draws from pinned forums,
				// subscriptions and the current group's parent links.
				if ( SessionManager.canAutoAway() ) {
					ArrayList<AvatarUser> channels = UnauthorizedContent.getChannels();
					if ( channels != null ) {
						result.addAll(channels);
					}
				} else {
					{
						HashSet<Element> c = ForumCache.pinnedForums;
						if (c != null) {
							result.addAll(c);
						}
					}
					ForumHistorySync.ensureLoaded();
					{
						HashMap<Element,ForumHistorySync.Subscription> subs = ForumHistorySync.subscriptions;
						if ( subs != null ) {
							// An empty subscription map falls back to GroupSeeder.activeGroups; a
							// null map adds neither.
							result.addAll(subs.size() > 0 ? ForumHistorySync.subscriptions.keySet() : GroupSeeder.activeGroups);
						}
					}
					Element user = NClient.getGroup();
					if (user != null) {
                        HashSet<Element> c = user.getParentLinks().snapshot();
						Iterator<Element> iterator = c.iterator();
						// Parent links keep only types 1, 4 and 10 and drop app elements; a
						// type-10 link is replaced by Catalog.getElement with its id and 4, e.g.
						// link id 7 adds Catalog.getElement(7, 4).
						Integer[] goodElementTypes = new Integer[] { 1, 4, 10 };
						List<Integer> list = new ArrayList<Integer>(Arrays.asList(goodElementTypes));
						while ( iterator.hasNext() ) {
							Element el = iterator.next();
							boolean delete = el == null;
							if ( !delete ) {
								delete = !list.contains(el.getType());
								if ( !delete ) {
									if (el.getType() == 10) {
										Element forum = Catalog.getElement(el.getId(), 4);
										result.add(forum);
										delete = true;
									} else {
										boolean appElem = Element.isAppElement(el);
										if (appElem)
											delete = true;
									}

								}
							}
							if ( delete )
								iterator.remove();
						}
						result.addAll(c);
					}
					isActiveProfile = true;
				}
				ArrayList<Object> newItems = new ArrayList<>();
				newItems.addAll(result);
				Comparator comp;
				// ForumOrder.sortByOrder runs first, then the comparator for the current mode;
				// Collections.sort is stable, so rows the comparator ties keep the order
				// sortByOrder left them in.
				if ( isActiveProfile ) {
					ForumOrder.sortByOrder(newItems);
					if ( sortingMode == 1 ) {
						comp = new ForumOrder.OrderComparator();
					} else{
						comp = new ForumOrderComparator();
					}
				} else {
					comp = new ForumDefaultComparator();
				}
				Collections.sort(newItems, comp);
				updateEmptyState(newItems);
				ArrayList<Object> itms = new ArrayList<>();
				for ( int i = 0; i < newItems.size(); i++ ) {
					itms.add(new ForumsListAdapter.ItemWrapper(newItems.get(i), null));
				}
				// With needNotify false the list is replaced silently, as setupViews does before
				// the adapter exists; with needNotify true and no adapter yet, items is left
				// unchanged. A pending scrollToUnread is consumed once; otherwise the saved
				// position and offset are restored.
				if ( needNotify ) {
					if ( adapter != null ) {
						items.clear();
						items.addAll(itms);
						adapter.notifyDataSetChanged();
					}
					if (scrollToUnread) {
						scrollToUnread = false;
						scrollToFirstUnread();
					} else {
						if ( firstVisibleItem >= 0 ) {
							scrollToPosition(firstVisibleItem, scrollY);
						}
					}
				} else {
					items.clear();
					items.addAll(itms);
				}
			}
		});
	}

	/**
	 * Shows the list or the empty-state layout; a null list counts as empty.
	 */
	private void updateEmptyState(ArrayList<Object> elements) {
		boolean empty = elements == null || elements.size() == 0;
		if (listView != null) {
			listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		}
		if (noForumsLayout != null) {
			noForumsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
		}
	}

	// 1 - пользовательский порядок
	private int sortingMode = 0;

	/**
	 * Set from arguments or saved state; reloadForums consumes it on its next notifying run.
	 */
	private boolean scrollToUnread = false;

    /**
     * Arguments hold the tab name and the scroll flag as the string "true" or "false", which
     * setupViews converts back; the sort mode is also read from PrefsCache here.
     */
    public static ForumsFragment newInstance(String tabName, boolean scrollToFirstUnread) {
		Bundle args = new Bundle();
		args.putString("tab_name", tabName);
		args.putString("NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", String.valueOf(scrollToFirstUnread));
        ForumsFragment frag = new ForumsFragment();
		frag.sortingMode = PrefsCache.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
		frag.setArguments(args);
		return frag;
    }


	/**
	 * Guards setupViews so views and the adapter are built once per inflated layout.
	 */
	private boolean viewsCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only the first time; later calls return the stored view after
        // clearContentView.
        if ( getContentView() == null ) {
            View v = inflater.inflate(R.layout.activity_forums_list, container, false);
			viewsCreated = false;
            setContentView(v);
            setupViews(v, savedInstanceState);
        }
        else
            clearContentView();
        return getContentView();
    }


    /**
     * Builds the adapter on the items list, wires row and menu-button clicks, styles the
     * empty-state views and the list, then reads the tab name and scroll flag from arguments or
     * saved state. reloadForums(false) comes first so items gets filled without notifying an
     * adapter that does not exist yet.
     */
    public void setupViews(View v, Bundle savedInstanceState) {

		if ( viewsCreated )
			return;
		if ( v == null )
			return;
		reloadForums(false);

		{
			adapter = new ForumsListAdapter((BaseActivity) getActivity(), items, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onForumClick(view);
				}
			}, new View.OnClickListener() {


					@Override
					public void onClick(View view) {
						if (view != null && view.getTag() != null) {
							String tag = view.getTag().toString();
							StringUtils.Tokenizer t = new StringUtils.Tokenizer(tag);
							int catalogId = t.nextInt(";", -1);
							int forumId = t.nextInt(";", -1);
							// Both tag integers must be above zero here, unlike onForumClick,
							// which accepts 0.
							if (catalogId > 0 && forumId > 0) {
								Element fForum = findForum(catalogId, forumId);
								if ( fForum == null )
									return;
								// The portal's join actions come back under code 154, which shows
								// the menu.
								ChangePositionTask task = ChangePositionTask.getInstance();
								synchronized (task) {
									task.version++;
									task.forum = fForum;
								}
								ThreadJobRunner.runJob(task);
							}
						}
					}

				}, this);
		}

		int totalbgLayoutId = R.id.forumsListBgLayout;
		RelativeLayout ll = (RelativeLayout)v.findViewById(totalbgLayoutId);

		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "bg clicked", Toast.LENGTH_LONG).show();
			}
		});

		noForumsLayout = (RelativeLayout)v.findViewById(R.id.forumsNoForumsLayout);
		noForumsLayout.setVisibility(View.GONE);

		LinearLayout noForumsCaptionLayout = (LinearLayout)v.findViewById(R.id.forumsNoForumsCaptionViewLayout);
		TextView noForumsCaptionView = (TextView)v.findViewById(R.id.forumsNoForumsCaptionView);
		float textSize = FontSettingsController.getContactsUserNameSize();

		TextStyleUtils.applyTypeface(noForumsCaptionView, getMainActivity());
		TextStyleUtils.setViewTextSize(noForumsCaptionView, textSize);

		// Caption padding equals the caption's text size in pixels on all sides.
		int padding = (int)noForumsCaptionView.getTextSize();
		noForumsCaptionLayout.setPadding(padding, padding, padding, padding);
		noForumsCaptionLayout.setBackground(null);
		LinearLayout buttonLayout = (LinearLayout)v.findViewById(R.id.forumsNoForumsAddForumLayout);
		TextView buttonText = (TextView)v.findViewById(R.id.forumsNoForumsAddForumText);
		TextStyleUtils.applyTypeface(buttonText, getMainActivity());
		TextStyleUtils.setViewTextSize(buttonText, textSize);
		buttonText.setIncludeFontPadding(false);
		{
			// Button padding follows its text size: a 40 px text gives v2 20, so 40 px left and
			// right and 20 px top and bottom.
			int v2 = (int)(buttonText.getTextSize() * 0.5F);
			buttonLayout.setPadding(v2 * 2, v2, v2 * 2, v2);
		}
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddForum();
			}
		};
		buttonLayout.setOnClickListener(listener);
		buttonText.setOnClickListener(listener);



		listView = (ListView)v.findViewById(R.id.forumsListView);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setScrollbarFadingEnabled(false);
		listView.setBackgroundColor(Color.parseColor("#F3F4F7"));
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		ListViewUtils.styleListView(listView, getMainActivity(), true);
		listView.setAdapter(adapter);
		LinearLayout topHeader = (LinearLayout)v.findViewById(R.id.forumsListTopHeader);
		if ( topHeader != null ) {
			topHeader.setOnClickListener(this);
		}
		topHeader.setVisibility(View.GONE);


			Bundle args = getArgsOrDefault(savedInstanceState);
			if ( args != null ) {
				String scrollValue = BundleUtils.getString(args,"NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS","");
				// Any non-empty value other than "false" turns scrolling on, so "true" from
				// newInstance does.
				scrollToUnread = scrollValue.length() > 0 && !scrollValue.equals(String.valueOf(false));
				tabName = BundleUtils.getString(args, "tab_name" ,"");
			}



		{
			ContactsMainMenuActivity ia = (ContactsMainMenuActivity) getActivity();
			ia.invalidateTab(tabName, "forumsActivity_create");
		}

		viewsCreated = true;

	}

	@Override
	public void onStart() {
		super.onStart();
		{
			ContactsMainMenuActivity ia = (ContactsMainMenuActivity) getActivity();
			ia.invalidateTab(tabName, "forumsActivity_start");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public boolean isCustomSorting() {
		return sortingMode == 1;
	}

	/**
	 * Ignored in canAutoAway mode. On a real change the mode is saved to PrefsCache and items is
	 * re-sorted in place on the UI thread with the same sortByOrder-then-comparator steps as
	 * reloadForums; setting the current mode again does nothing.
	 */
	public void setCustomSorting(boolean enabled) {
		if ( SessionManager.canAutoAway() )
			return;
		int oldSortingMode = sortingMode;
		sortingMode = enabled ? 1 : 0;
		if ( (enabled ? 1 : 0) != oldSortingMode ) {
			PrefsCache.putInt("forums_list", "forums_sorting_mode_ini_value", enabled ? 1 : 0, true);
			updateEmptyState(items);
			BaseActivity.runOnUi(this, new Runnable() {
				@Override
				public void run() {
					ForumOrder.sortByOrder(items);
					Comparator comp = null;
					if (sortingMode == 1) {
						comp = new ForumOrder.OrderComparator();
					} else {
						comp = new ForumOrderComparator();
					}

					Collections.sort(items, comp);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
    public void onClick(View v) {
        int id = v.getId();
		// Tapping the top header calls openForum(-1, 0, true); setupViews hides the header.
		if ( id == R.id.forumsListTopHeader) {
			ContactsMainMenuActivity ia = (ContactsMainMenuActivity) getActivity();
			ia.openForum(-1, 0, true);
        }
    }

	/**
	 * Builds and shows the context menu for one forum at anchorView; nothing is shown for a null
	 * forum or anchor, and any exception while building is swallowed. Move entries appear only in
	 * custom sorting mode when the forum is found in items and IndexUtils allows at least one
	 * direction.
	 */
	public void showForumMenu(View anchorView, final Element forum, boolean isJoined, String channelUrl, boolean subscribedToGroup) {
		if ( forum == null )
			return;
		if ( anchorView == null )
			return;
		try {
			final int catalogId = forum.getType();
			final int forumId = forum.getId();
			int curIndex = -1;
			for ( int i = 0; i < items.size(); i++ ) {
				Object item = items.get(i);
				if ( item != null ) {
					Element forum1 = null;
					if ( item instanceof Element ) {
						forum1 = (Element) item;
					} else if ( item instanceof ForumsListAdapter.ItemWrapper) {
						ForumsListAdapter.ItemWrapper iw = (ForumsListAdapter.ItemWrapper)item;
						Object wItem = iw.item;
						if ( wItem == null || !(wItem instanceof Element) )
							continue;
						forum1 = (Element)wItem;
					}
					if ( forum1 != null ) {
						if (forum1.equals(forum)) {
							curIndex = i;
							break;
						}
					}
				}
			}
			boolean moveEnabled = sortingMode == 1 && items.size() > 0 && curIndex >= 0;

			boolean canUp = false;
			boolean canDown = false;
			boolean canTop = false;
			boolean canBottom = false;
			if ( moveEnabled ) {
				int size = items.size();
				canTop = IndexUtils.isAfterFirstIndex(curIndex, size);
				canUp = IndexUtils.isAfterFirst(curIndex, size);
				canDown = IndexUtils.isBeforeLast(curIndex, size);
				canBottom = IndexUtils.isBeforeLastIndex(curIndex, size);
				moveEnabled = canTop || canUp || canDown || canBottom;
			}
			ArrayList<ContextMenus.MenuEntry> contextMenuItems = new ArrayList<>();



			{
				// The pin title reflects the state when the menu opens, but the click re-reads it,
				// so the toggle acts on the state at click time.
				boolean pinned = ForumCache.isPinned(forum);
				String title = pinned ? StringUtils.getFragmentString(ForumsFragment.this,R.string.action_forum_set_pinned_false) : StringUtils.getFragmentString(ForumsFragment.this,R.string.action_forum_set_pinned_true);
				ContextMenus.MenuEntry mi3 = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_pin_white", title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean pinned = ForumCache.isPinned(forum);
						ForumCache.storePinned(forum, !pinned);
						repaintAll(forum);
					}
				});
				contextMenuItems.add(mi3);
			}

			if ( moveEnabled ) {
				final ArrayList<ContextMenus.MenuEntry> subMenuItems2 = new ArrayList<>();
				if (canTop) {
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_to_list_start), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tryChangeForumOrder(forum, true, true);
						}
					});
					subMenuItems2.add(mi2);
				}
				if (canUp) {
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_in_list_higher), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tryChangeForumOrder(forum, true, false);
						}
					});
					subMenuItems2.add(mi2);
				}
				if (canDown) {
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_in_list_lower), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tryChangeForumOrder(forum, false, false);
						}
					});
					subMenuItems2.add(mi2);
				}
				if (canBottom) {
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_to_list_end), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tryChangeForumOrder(forum, false, true);
						}
					});
					subMenuItems2.add(mi2);
				}
				{
					// This entry opens the collected move entries as a submenu instead of acting
					// itself.
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getResString(R.string.action_forum_move_in_list), false, false, true, false, false, false, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							View view0 = v;
							if ( view0 == null ) {
								return;
							}
							{
								int id = view0.getId();
								LinearLayout anchorView;
								// подменю привязывается к корневому layout пункта меню
								if ( id != R.id.contextMenuItemLayoutTotalLayout ) {
									view0 = (LinearLayout) view0.getParent();
								}
								anchorView = (LinearLayout) view0;
								BaseActivity aa = getMainActivity();
								Point point = aa.getScreenSize();
								int screenWidth = point.x;
								int screenHeight = point.y;
								ContextMenus.showMenu(subMenuItems2, aa, anchorView, screenWidth, screenHeight, aa.getMenuTopOffset(), aa.getMenuBottomOffset(), true);
							}
						}
					});
					contextMenuItems.add(mi2);
				}
			}


			// Mark-all-read appears only while ForumCache reports new messages.
			boolean hasUnreadImportant = ForumCache.getNewCount(forum) > 0;
			{
				if ( hasUnreadImportant ) {
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getResString(R.string.action_forum_mark_all_readed), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ForumModule.markAllRead(forum);
							repaintAll(forum);
						}
					});
					contextMenuItems.add(mi2);
				}
			}


			// The join/leave entry needs type 4, a true leave flag and a non-empty label from the
			// server, so a failed ChangePositionTask request hides it.
			boolean actionLeaveChannelVisible = forum != null && forum.getType() == 4 && isJoined && !StringUtils.isEmpty(channelUrl);
			if (actionLeaveChannelVisible)
			{
				// The label is the portal's text for its join or leave action (code 154).
				// ForumLeaveClickListener gets join=true when the portal offers a join.
				boolean canJoin = subscribedToGroup;
				String message = channelUrl;
				{
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty", message, new ForumLeaveClickListener(this, forum, message, canJoin));
					contextMenuItems.add(mi2);
				}
			}

			{
				// The title follows ForumHistorySync.hasAccess, the same test
				// ForumSubscribeClickListener repeats on click.
				String title = ForumHistorySync.hasAccess(forum) ? StringUtils.getFragmentString(ForumsFragment.this,R.string.action_forum_unsubscribe_channel) : StringUtils.getFragmentString(ForumsFragment.this,R.string.action_forum_subscribe_channel);
				ContextMenus.MenuEntry mi3 = new ContextMenus.MenuEntry("@drawable;vmg_empty", title, new ForumSubscribeClickListener(this, forum));
				contextMenuItems.add(mi3);
			}

			{
				// A new post goes to the forum; a channel also takes materials.
				ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty", "Новое сообщение", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), OneForumMessageActivity.class).putExtra("forum_action_type", 0)
								.putExtra("bundle_param_element", Element.formatPair(catalogId, forumId)));
					}
				});
				contextMenuItems.add(mi2);
				if (catalogId == 4) {
					ContextMenus.MenuEntry mi3 = new ContextMenus.MenuEntry("@drawable;vmg_empty", "Добавить материал", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getActivity(), AddTalvovanMaterialActivity.class)
									.putExtra("ELEMENT_TO_POST_CAT_ID", catalogId).putExtra("ELEMENT_TO_POST_EL_ID", forumId));
						}
					});
					contextMenuItems.add(mi3);
				}
			}

			boolean canOpenApplication = ForumHistorySync.isAvailableAndActive(forum);
			{
				// Open-application is offered when the forum is available and active, and the
				// click re-checks that before opening.
				if ( canOpenApplication ) {
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted", StringUtils.getResString(R.string.action_forum_open_application), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!ForumHistorySync.isAvailableAndActive(forum)) {
								return;
							}
							BaseActivity.openApplication(forum, (BaseActivity) getActivity());
						}
					});
					contextMenuItems.add(mi2);
				}
			}

			// The messages entry is only for catalogId 2 with a positive id; the click repeats the
			// check.
			boolean canOpenForumMessages = forumId > 0 && catalogId == 2;
			if (canOpenForumMessages)
			{
				ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_new_messages", StringUtils.getResString(R.string.action_forum_open_messages), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (forumId > 0 && catalogId == 2) {
							ContactsMainMenuActivity ia = (ContactsMainMenuActivity) getActivity();
							ia.openUserMessages(forumId, true);
						}
					}
				});
				contextMenuItems.add(mi2);
			}


			{
				boolean showItem = forum != null ? forum.isFeedEnabled() : false;
				if ( showItem ) {
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_forums_white", StringUtils.getResString(R.string.action_forum_open_forum), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (forumId >= 0 && catalogId >= 0) {
								ContactsMainMenuActivity ia = (ContactsMainMenuActivity) getActivity();
								ia.openForum(forumId, catalogId, true);
							}
						}
					});
					contextMenuItems.add(mi2);
				}
			}


			{
				// Shared files with a user needs public file storage, catalogId 2 and an id other
				// than NClient.getRvsId().
				boolean showItem = PublicFileStorage.isEnabled() && forumId > 0 && catalogId == 2 && forumId != NClient.getRvsId();
				if ( showItem ) {
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", "Общие файлы с пользователем", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (BaseActivity.hasFileAccess(forumId, catalogId) && catalogId == 2 && forumId != NClient.getRvsId()) {
								ContactsMainMenuActivity ia = (ContactsMainMenuActivity) getActivity();
								BaseActivity.openFiles(ia, forumId, catalogId, 2, null,null);
							}
						}
					});
					contextMenuItems.add(mi2);
				}
			}

			{
				boolean hasFiles = BaseActivity.hasFileAccess(forumId, catalogId);
				boolean showItem = hasFiles && catalogId == 2 ? forumId == NClient.getRvsId() : hasFiles;
				// The title depends on catalogId 2, on whether the element matches the current
				// user, and on the GroupSeeder community checks.
				if ( showItem ) {
					String title = "Файлы отдела";
					if (catalogId == 2) {
						title = "Мои файлы";
					} else if (ActiveUser.matchesCurrentUser(catalogId, forumId)) {
						title = !GroupSeeder.isCommunityApp() && !GroupSeeder.isCommunityVariant() ? "Файлы организации" : "Файлы сообщества";
					}

					final String fTitle = title;
					ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", fTitle, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (BaseActivity.hasFileAccess(forumId, catalogId)) {
								ContactsMainMenuActivity ia = (ContactsMainMenuActivity) getActivity();
								// catalogId 2 opens directory type 7, anything else type 1.
								int dirType = catalogId == 2 ? 7 : 1;
								BaseActivity.openFiles(ia, forumId, catalogId, dirType, null,null);
							}
						}
					});
					contextMenuItems.add(mi2);
				}
			}


			{
				// Marks and info entries are always added; their clicks act only on non-negative
				// ids.
				ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getResString(R.string.action_forum_open_marks), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (forumId >= 0 && catalogId >= 0) {
							BaseActivity.openMarks(getMainActivity(),forumId,  catalogId, false);
						}
					}
				});
				contextMenuItems.add(mi2);
			}


			{
				ContextMenus.MenuEntry mi2 = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getResString(R.string.action_forum_open_info), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (forumId >= 0 && catalogId >= 0) {
							BaseActivity.openInfo(getMainActivity(),forumId, catalogId);
						}
					}
				});
				contextMenuItems.add(mi2);
			}

			{
				BaseActivity aa = getMainActivity();
				Point point = aa.getScreenSize();
				int screenWidth = point.x;
				int screenHeight = point.y;
				// The finished menu is shown at anchorView within the screen size and the
				// activity's top and bottom menu offsets.
				ContextMenus.showMenu(contextMenuItems, aa, anchorView, screenWidth, screenHeight, aa.getMenuTopOffset(), aa.getMenuBottomOffset(), false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Scrolls so the first row with unread messages is at the top, or to the top when there is
	 * none.
	 */
	public void scrollToFirstUnread() {
		AppLogger.logInfo("FA","scrollToFirstForumWithImportantUnread");
		int pos = findFirstUnreadPosition();
		AppLogger.logInfo("FA","scrollToFirstForumWithImportantUnread pos="+pos);
		scrollToPosition(pos, 0);
	}

	/**
	 * From Lollipop on, the pixel offset from the list top is kept; older versions only select the
	 * position.
	 */
	public void scrollToPosition(int position, int offset) {
		if ( listView != null ) {
			if ( SessionManager.isSdkAtLeast(android.os.Build.VERSION_CODES.LOLLIPOP) )
				listView.setSelectionFromTop(position, offset);
			else
				listView.setSelection(position);
		}
	}


	@Override
	public String getLogTag() {
		return getTabKey();
	}
	/**
	 * Only the tab name is written, defaulting to an empty string.
	 */
	@Override
	public void saveStateExtra(Bundle outState) {
		if ( outState == null )
			return;
		try {
			BundleUtils.putString(outState,"tab_name", StringUtils.orDefault(tabName, ""));
		} catch ( Exception e ) {

		}
	}

	/**
	 * Restores the scroll flag and tab name when present, passing the current values as findString
	 * defaults; for the scroll flag any non-empty stored value turns scrolling on.
	 */
	@Override
	protected void restoreSavedState(Bundle savedInstanceState) {
		super.restoreSavedState(savedInstanceState);
		Bundle outState = savedInstanceState;
		if ( outState == null )
			return;
		{
			BundleUtils.BundleValue p = BundleUtils.findString(outState, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", scrollToUnread ? String.valueOf(true) : "");
			if ( p != null && p.present ) {
				scrollToUnread = p.value.length() > 0;
			}
		}

		{
			BundleUtils.BundleValue p = BundleUtils.findString(outState, "tab_name", tabName);
			if ( p != null && p.present ) {
				tabName = p.value;
			}
		}
	}

}
