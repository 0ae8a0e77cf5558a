package ru.talvovan.app_288000059642.marks;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.GlobalSearchActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.NewsJsonUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.Notice;

public class CatalogPanel implements View.OnClickListener
{
	public static class CatalogLoadResult {
		public CatalogLoadResult(String error, String key, String title, ArrayList<HistoryChunk> items, ArrayList<Notice> members, int position, String request) {
			this.error = error;
			this.key = key;
			this.title = title;
			this.items = items;
			this.members = members;
			this.position = position;
			this.request = request;
			index = -1;
			expanded = false;
		}
		public String error;
		public String key;
		public String title;
		public ArrayList<HistoryChunk> items = null;
		public ArrayList<Notice> members = null;
		public int position;
		public String request;
		public int index;
		public boolean expanded;
	}

	// chooses between requesting the catalog root and reloading the own catalog on tab changes
	private static boolean enabled = true;

	private EditText searchField = null;

	private HashSet<Element> searchResultKeys = null;
	private boolean isLoading = false;
	private ArrayList<UserNode> groups = new ArrayList<UserNode>();
	/**
	 * Evaluated per instance from the current static flag, so panels built while it is false get
	 * no row list.
	 */
	private ArrayList<HistoryChunk> groupRows = enabled ? new ArrayList<HistoryChunk>() : null;
	private ContactListAdapter contactAdapter = null;
	private HashMap<String, Drawable> drawableCache2 = new HashMap<String, Drawable>();
	private HashSet<String> addedUserIds = new HashSet<String>();
	private int selectedPosition = -1;
	private HashSet<String> checkedKeys = new HashSet<String>();
	private HashMap<Integer, CheckBox> checkBoxes;
	private LinearLayout actionsLayout;
	private HorizontalScrollView checkBoxScroll;
	private LinearLayout checkBoxContainer;
	private ImageView arrowIcon;
	private LinearLayout rootLayout;
	private boolean initialized;
	int activeLoads = 0;
	private BaseActivity activity;

	/**
	 * Does nothing until both the root layout and the arrow icon exist.
	 */
	public void showLoading(boolean visible) {
		if (rootLayout != null && arrowIcon != null) {
			if (visible) {
				IconAnimator.registerTarget(444, arrowIcon, true, "ucrc.load->show", CatalogPanel.this.activity);
			} else {
				IconAnimator.registerTarget(444, arrowIcon, false, "ucrc.load->hide", CatalogPanel.this.activity);
			}
			rootLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void onPause() {
	}

	/**
	 * Collapsed-group state is saved on every resume.
	 */
	public void onResume() {
		saveCollapsedGroups();
	}

	/**
	 * Rebuilds the filter checkboxes from scratch on each call, so repeated calls do not stack
	 * duplicates. The strip is shown only to super users.
	 */
	public void updateTabs() {
		boolean visible = isSuperUser();
		if (checkBoxContainer != null) {
			if (visible) {
				checkBoxContainer.removeAllViews();
				if (checkBoxes == null) {
					checkBoxes = new HashMap<Integer, CheckBox>();
				}
				checkBoxes.clear();
				int padding = TextStyleUtils.dpToPx(2.5f, activity);
				// Ignores clicks while a request is running: isLoading guards the root request and
				// activeLoads guards the own-catalog reload.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (CatalogPanel.enabled) {
							if (CatalogPanel.this.isLoading) return;
							CatalogPanel.this.requestCatalogRoot();
						} else if (CatalogPanel.this.activeLoads > 0) {
							return;
						} else {
							if (view == null) return;
							CatalogPanel.this.saveCollapsedGroups();
							CatalogPanel.this.reloadOwnCatalog(searchResultKeys);
						}
					}
				};
				addCheckBox("Отделы", 0, padding, listener, true);
				addCheckBox("Филиалы", 1, padding, listener, true);
				addCheckBox("Группы", 2, padding, listener, true);
				addCheckBox("Бывшие", 3, padding, listener, false);
			}
			checkBoxContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		if (checkBoxScroll != null) {
			checkBoxScroll.setScrollbarFadingEnabled(false);
			checkBoxScroll.setHorizontalScrollBarEnabled(true);
			checkBoxScroll.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The tag is the panel's toString plus the current millisecond and is recorded in
	 * addedUserIds. Two calls in the same millisecond yield the same tag, and the set keeps it
	 * once.
	 */
	public String createRequestTag() {
		String tag = String.format("%s_%s", toString(), String.valueOf(System.currentTimeMillis()));
		addedUserIds.add(tag);
		return tag;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.usersCatalogBtnSearch:
			case R.id.usersCatalogImgSearch: {
				String text = null;
				// A failure reading the field is swallowed, so performSearch may receive null.
				try {
					EditText field = searchField;
					if (field != null) {
						text = field.getText().toString();
					}
				} catch (Exception e) {
				}
				performSearch(text);
				break;
			}
			case R.id.usersCatalogGlobalSearchBtn:
				if (searchField != null) {
					Intent intent = new Intent(activity, GlobalSearchActivity.class);
					BundleUtils.putIntExtra(intent, "global_search_type", 0);
					BundleUtils.putStringExtra(intent, "global_search_string", StringUtils.orDefault(searchField.getText().toString(), ""));
					// Only the third flag differs between super users and others.
					BundleUtils.putStringExtra(intent, "global_checkbox_string", isSuperUser() ? "1;0;1;" : "1;0;0;");
					BaseActivity.startActivitySafe(activity, intent, "ucrc:totalSearchBtn");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Loads one page of members of a subgroup and posts the result as event 180, with the next
	 * offset in CatalogLoadResult.position.
	 */
	public static class MembersTask extends BaseAsyncTask {
		private String error;
		private int offset = 0;
		private String subgroupId;
		private boolean firedMembers;
		private boolean privateSubgroups;
		private String requestUrl;
		private String progressTag;
		private ArrayList<Notice> items = null;

		public MembersTask(String subgroup, boolean fired, boolean privateOnly, int startOffset, String progress) {
			subgroupId = subgroup;
			firedMembers = fired;
			privateSubgroups = privateOnly;
			offset = startOffset;
			progressTag = progress;
		}

		/**
		 * On success, items holds only the parsed entries and offset moves past them, or becomes
		 * -1 once the server reports the last page. Example: offset 50 with 50 parsed members
		 * gives 100. On any failure items stays null and offset is unchanged.
		 */
		private void parseMembers(String text) {
			try {
				JSONObject json = new JSONObject(text);
				JSONArray membersArray = NewsJsonUtils.optJsonArray(json, "members", null);
				if (membersArray == null) {
					AppLogger.logError("UCRC", String.format("CatalogWebGetUsersForSubgroupTask parseResponse no jsonobject \"members\"", StringUtils.orDefault(text, "(null)")));
					error = "Ошибка формата в ответе на запрос пользователей";
				} else {
					int count = membersArray.length();
					ArrayList<Notice> members = new ArrayList<Notice>();
					for (int i = 0; i < count; ++i) {
						JSONObject memberJson = membersArray.getJSONObject(i);
						if (memberJson != null) {
							Notice notice = parseContact(memberJson, firedMembers, subgroupId);
							if (notice != null) {
								members.add(notice);
							}
						}
					}
					// Assigned only after the whole array parsed, so a failure part-way leaves
					// items null rather than partly filled.
					items = new ArrayList<Notice>();
					items.addAll(members);
					if (NewsJsonUtils.optBoolean(json, "members_last_page", false)) {
						offset = -1;
					} else {
						// Counts only entries that parsed to a non-null Notice, so skipped entries
						// do not advance the offset.
						offset += members.size();
					}
				}
			} catch (Exception e) {
				error = "Ошибка формата в ответе на запрос пользователей";
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("UCRC",
						String.format("CatalogWebGetUsersForSubgroupTask parseResponse except %s", StringUtils.orDefault(text, "(null)")), e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = buildMembersUrl(subgroupId, offset, firedMembers, privateSubgroups);
			// Kept so the posted result can report which URL produced it, including on failure.
			requestUrl = url;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				UserAgentHelper.setUserAgent(connection);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("charset", "utf-8");
				connection.setUseCaches(false);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					error = "Ошибка запроса пользователей";
					AppLogger.logError("UCRC", String.format("CatalogWebGetUsersForSubgroupTask>responseCode not ok=%d url=%s", code, url));
				} else {
					String response = StringUtils.readStream(connection.getInputStream());
					if (response == null || response.length() == 0) {
						error = "Нет ответа на запрос каталога";
						AppLogger.logError("UCRC", String.format("CatalogWebGetUsersForSubgroupTask>no response, url=%s", url));
					} else {
						parseMembers(response);
						return null;
					}
				}
				// Reached only on a non-200 code or an empty body; a parsed response returns
				// before this.
				AppLogger.logResponseHeaders(connection);
				return null;
			} catch (Exception e) {
				error = "Ошибка во время запроса пользователей";
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("UCRC", "CatalogWebGetUsersForSubgroupTask doInBg except", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Must mirror onPreExecute: a tagged task releases its active key, an untagged one
			// ends the job it started.
			if (progressTag != null) {
				JobWorker.removeActiveKey(progressTag);
			} else {
				JobWorker.endJob();
			}
			// The tag travels in the title field, and members is set while items stays null, which
			// separates this result from ReloadTask's.
			EventBus.post2(180, 0, 0, new CatalogLoadResult(error, subgroupId, progressTag, null, items, offset, requestUrl));
		}

		@Override
		protected void onPreExecute() {
			// Resets error so a reused task does not report a previous failure.
			if (progressTag != null) {
				JobWorker.addActiveKey(progressTag);
			} else {
				JobWorker.startJob("Запрос пользователей...");
			}
			error = null;
		}

		/**
		 * Requests up to 50 members starting at offset; fired and private flags are added only
		 * when set.
		 */
		public static String buildMembersUrl(String subgroupId, int offset, boolean firedMembers, boolean privateSubgroups) {
			String url = SessionManager.replaceTemplateTokens(TalvovanUrls.catalogInfoUrl());
			url = url.replaceAll("__MINITEL__", subgroupId);
			url = StringUtils.appendParam(url, "members_only", "1");
			url = StringUtils.appendParam(url, "offset", String.valueOf(offset));
			url = StringUtils.appendParam(url, "items_on_page", String.valueOf(50));
			if (firedMembers) {
				url = StringUtils.appendParam(url, "fired_members", "1");
			}
			if (privateSubgroups) {
				url = StringUtils.appendParam(url, "private_subgroups", "1");
			}
			return url;
		}
	}

	/**
	 * Loads one page of departments, branches and groups of a subgroup and posts them as event 180
	 * with members left null.
	 */
	public static class ReloadTask extends BaseAsyncTask {
		private String error;
		private int offset = 0;
		private String subgroupId;
		private boolean firedMembers;
		private boolean privateSubgroups;
		private String query;
		private String progressTag;
		private String requestUrl;
		private ArrayList<HistoryChunk> items = null;

		public ReloadTask(String subgroup, boolean fired, boolean privateOnly, int startOffset, String searchQuery, String progress) {
			subgroupId = subgroup;
			firedMembers = fired;
			privateSubgroups = privateOnly;
			offset = startOffset;
			query = searchQuery;
			progressTag = progress;
		}

		/**
		 * Rows are appended in a fixed order: departments, branches, then groups. When the server
		 * does not mark the last page, a trailing "more" row follows. A missing "subgroups" object
		 * or any exception leaves items null.
		 */
		private void parseSubgroups(String text) {
			try {
				JSONObject json = new JSONObject(text);
				JSONObject subgroups = NewsJsonUtils.optJsonObject(json, "subgroups", null);
				if (subgroups == null) {
					AppLogger.logError("UCRC", String.format("CatalogWebGetSubgroupsForSubgroupTask parseResponse no jsonobject \"subgroups\"", StringUtils.orDefault(text, "(null)")));
					error = "Ошибка формата в ответе на запрос групп";
					return;
				}
				ArrayList<HistoryChunk> result = new ArrayList<HistoryChunk>();
				JSONArray departments = NewsJsonUtils.optJsonArray(subgroups, "departments", null);
				if (departments != null) {
					int count = departments.length();
					for (int i = 0; i < count; i++) {
						JSONObject departmentJson = departments.getJSONObject(i);
						if (departmentJson != null) {
							// requestUrl is already set by doInBackground before parsing, so each
							// row carries the URL it came from.
							HistoryChunk dept = parseGroupInfo(departmentJson, firedMembers, "отдел", subgroupId, query, requestUrl);
							if (dept != null) {
								result.add(dept);
							}
						}
					}
				}
				JSONArray branches = NewsJsonUtils.optJsonArray(subgroups, "branches", null);
				if (branches != null) {
					int count = branches.length();
					for (int i = 0; i < count; i++) {
						JSONObject branchJson = branches.getJSONObject(i);
						if (branchJson != null) {
							HistoryChunk branch = parseGroupInfo(branchJson, firedMembers, "филиал", subgroupId, query, requestUrl);
							if (branch != null) {
								result.add(branch);
							}
						}
					}
				}
				JSONArray groups = NewsJsonUtils.optJsonArray(subgroups, "groups", null);
				if (groups != null) {
					int count = groups.length();
					for (int i = 0; i < count; i++) {
						JSONObject groupJson = groups.getJSONObject(i);
						if (groupJson != null) {
							HistoryChunk group = parseGroupInfo(groupJson, firedMembers, "группа", subgroupId, query, requestUrl);
							if (group != null) {
								result.add(group);
							}
						}
					}
				}
				items = new ArrayList<HistoryChunk>();
				items.addAll(result);
				if (!NewsJsonUtils.optBoolean(json, "subgroups_last_page", false)) {
					// trailing "more" row that continues paging from the next offset
					HistoryChunk more = new HistoryChunk(firedMembers, "", "", subgroupId, "еще", query);
					// Uses the size before the "more" row is added. Example: offset 0 with 15
					// parsed groups gives position 15 for the next request.
					more.setPosition(offset + items.size());
					more.setFinished(true);
					items.add(more);
				}
			} catch (Exception e) {
				error = "Ошибка формата в ответе на запрос каталога";
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("UCRC",
						String.format("CatalogWebGetUsersForSubgroupTask parseResponse except %s", StringUtils.orDefault(text, "(null)")), e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A page holds up to 15 subgroups, each with up to 8 members.
			String url = buildSubgroupsUrl(subgroupId, offset, firedMembers, privateSubgroups);
			requestUrl = url;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				UserAgentHelper.setUserAgent(connection);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("charset", "utf-8");
				connection.setUseCaches(false);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					error = "Ошибка запроса пользователей";
					AppLogger.logError("UCRC", String.format("CatalogWebGetUsersForSubgroupTask>responseCode not ok=%d url=%s", code, url));
				} else {
					String response = StringUtils.readStream(connection.getInputStream());
					if (response == null || response.length() == 0) {
						error = "Нет ответа на запрос каталога";
						AppLogger.logError("UCRC", String.format("CatalogWebGetUsersForSubgroupTask>no response, url=%s", url));
					} else {
						parseSubgroups(response);
						return null;
					}
				}
				AppLogger.logResponseHeaders(connection);
				return null;
			} catch (Exception e) {
				error = "Ошибка во время запроса каталога";
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("UCRC", "CatalogWebGetUsersForSubgroupTask doInBg except", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressTag != null) {
				JobWorker.removeActiveKey(progressTag);
			} else {
				JobWorker.endJob();
			}
			// Position is always 0 here; paging continues through the "more" row's own position.
			EventBus.post2(180, 0, 0, new CatalogLoadResult(error, subgroupId, progressTag, items, null, 0, requestUrl));
		}

		@Override
		protected void onPreExecute() {
			// Must pair with onPostExecute so the active key or job count is released exactly
			// once.
			if (progressTag != null) {
				JobWorker.addActiveKey(progressTag);
			} else {
				JobWorker.startJob("Запрос групп...");
			}
			error = null;
		}

		public static String buildSubgroupsUrl(String subgroupId, int offset, boolean firedMembers, boolean privateSubgroups) {
			String url = SessionManager.replaceTemplateTokens(TalvovanUrls.catalogInfoUrl());
			url = url.replaceAll("__MINITEL__", subgroupId);
			url = StringUtils.appendParam(url, "subgroups_only", "1");
			url = StringUtils.appendParam(url, "offset", String.valueOf(offset));
			url = StringUtils.appendParam(url, "items_on_page", String.valueOf(15));
			url = StringUtils.appendParam(url, "subgroup_members_on_page", String.valueOf(8));
			if (firedMembers) {
				url = StringUtils.appendParam(url, "fired_members", "1");
			}
			if (privateSubgroups) {
				url = StringUtils.appendParam(url, "private_subgroups", "1");
			}
			return url;
		}
	}
}
