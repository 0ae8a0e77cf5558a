package ru.talvovan.app_288000059642.marks;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter2;
import ru.talvovan.app_288000059642.adapters.ContactsExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.Notice;
import ru.talvovan.app_288000059642.adapters.UserCatalogExpandableAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.CurrentUser2;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.NewsJsonUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

/**
 * Панель отображения и управления каталогом
 */
public class CatalogPanel implements View.OnClickListener {

	private static final String tag = "UCRC";

	private BaseActivity activity;

	private static boolean enabled = true;
	private static SoftReference<RequestJob> cachedPageC = null;
	private static SoftReference<RequestJob> cachedRequest = null;
	private static SoftReference<RequestJob> cachedPageD = null;

	private LinearLayout headerLayout = null;
	private TextView statusText = null;
	private ExpandableListView contactsList = null;
	private ExpandableListView groupList = null;
	private ListView listView = null;
	private ImageView filterButton = null;
	private EditText searchField = null;
	private ImageView clearButton = null;
	private LinearLayout actionLayout = null;
	private ImageView arrowView = null;
	private ContactListAdapter2 searchAdapter = null;
	private HashSet<Element> searchResultKeys = null;
	private ArrayList<UserNode> groups = new ArrayList<>();
	private ContactsExpandableAdapter userAdapter = null;
	private UserCatalogExpandableAdapter groupAdapter = null;
	private ContactListAdapter contactAdapter = null;
	private LinearLayout rootLayout = null;
	private HorizontalScrollView checkBoxScroll = null;
	private LinearLayout checkBoxContainer = null;
	private LinearLayout actionsLayout = null;
	private ImageView arrowIcon = null;
	private HashSet<String> checkedKeys = new HashSet<String>();
	private HashMap<Integer, CheckBox> checkBoxes = null;

	public boolean isMultiSelect() { return false; }

	public boolean isGroupListVisible() {
		// Returns true unless contactsList is unbound or GONE. INVISIBLE still counts as visible.
		return contactsList != null && contactsList.getVisibility() != View.GONE;
	}

	public void refreshAdapters() {
		// The static enabled flag decides which adapters are refreshed: the contact and group
		// adapters, or the user adapter. The search adapter is refreshed in both cases.
		if (enabled) {
			if (contactAdapter != null) {
				contactAdapter.notifyDataSetChanged();
			}
			if (groupAdapter != null) {
				groupAdapter.notifyDataSetChanged();
			}
		} else {
			if (userAdapter != null) {
				userAdapter.notifyDataSetChanged();
			}
		}
		if (searchAdapter != null) {
			searchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Удаляет пользователей группы из соответствующей группы контактов
	 */
	public void deleteGroupFromContacts(final UserNode node, ActionState adapterState) {
		if (!NClient.isOnline()) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
				AppLogger.logWarning(tag, "addGroup nclient not online");
			}
			return;
		}

		// A state passed in takes priority over one looked up from the node. If both are null, the
		// action stops with a toast.
		final ActionState captured = (adapterState != null) ? adapterState : getActionState(node);

		if (captured == null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
				AppLogger.logWarning(tag, "deleteGroupFromContacts no state");
			}
			return;
		}

		String reason = null;
		// multiSelect is checked before the selection, so an item that is not multi-select reports
		// that reason even when nothing is selected.
		if (!captured.multiSelect) {
			reason = "Нельзя выполнить действие, группа не в контактах";
		} else if (!captured.hasSelected()) {
			reason = "Нельзя выполнить действие, нет пользователей для удаления из группы в контактах";
		}

		if (reason != null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
				AppLogger.logWarning(tag, String.format("removeGroup no remove reason=\"%s\"", reason));
			}
		} else {
			ChoiceSet choiceSet = new ChoiceSet("Справочник", String.format("Удалить пользователей группы \"%s\" из соответствующей группы контактов?", node.getUser().getCaption()), 2, -1);
			DialogActivity.showDialog(activity, choiceSet, new ChoiceSet.OnChoiceListener() {
				@Override
				public void onChoice(ChoiceSet choiceSet, int choice) {
					// Only choice 2 starts the request. Any other choice closes the dialog without
					// doing anything.
					if (choice == 2) {
						RequestJob pageD = ContactsEditor.removeGroupFromContacts(node.getUser(), captured.extra, activity.getRequestListener(), null);
						// A null job leaves the previous cachedPageD in place. Because the
						// reference is soft, the job it holds may already be cleared.
						if (pageD != null) {
							cachedPageD = new SoftReference<>(pageD);
						}
					}
				}
			}, false);
		}
	}

	/**
	 * Удаляет пользователей группы
	 */
	public void deleteGroupMembers(final HistoryChunk group, final GroupActionState captured) {
		if (!NClient.isOnline()) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
				AppLogger.logWarning(tag, "addGroup nclient not online");
			}
			return;
		}

		final GroupActionState capturedState = (captured != null) ? captured : getGroupActionState(group);

		if (capturedState == null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
				AppLogger.logWarning(tag, "deleteGroupFromContacts no state");
			}
			return;
		}

		String reason = null;
		if (!capturedState.multiSelect) {
			reason = "Нельзя выполнить действие, группа не в контактах";
		} else if (!capturedState.hasSelectedMembers()) {
			reason = "Нельзя выполнить действие, нет пользователей для удаления из группы в контактах";
		}

		if (reason != null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
				AppLogger.logWarning(tag, String.format("removeGroup no remove reason=\"%s\"", reason));
			}
		} else {
			ChoiceSet choiceSet = new ChoiceSet("Справочник", String.format("Удалить пользователей группы \"%s\" из соответствующей группы контактов?", group.getTitle()), 2, -1);
			DialogActivity.showDialog(activity, choiceSet, new ChoiceSet.OnChoiceListener() {
				@Override
				public void onChoice(ChoiceSet choiceSet, int choice) {
					if (choice == 2) {
						ArrayList<Integer> selected = new ArrayList<>();
						HashSet<Notice> hashSet = capturedState.extra;
						// A null extra set or null entries produce a shorter or empty slot list.
						// The request is still sent with that list.
						if (hashSet != null) {
							for (Notice item : hashSet) {
								if (item != null) {
									selected.add(item.getSlotIndex());
								}
							}
						}

						SessionManager.IntPair pageInfo = group.getPageInfo();
						RequestJob pageD = ContactsEditor.removeMembersFromContacts(group.getTitle(), pageInfo, selected, activity.getRequestListener(), null);
						if (pageD != null) {
							cachedPageD = new SoftReference<>(pageD);
						}
					}
				}
			}, false);
		}
	}

	public void addCheckBox(String text, int id, int padding, View.OnClickListener listener, boolean checked) {

		LinearLayout cbc = checkBoxContainer;
		if (cbc == null) { return; }
		// Null or empty text adds nothing.
		if (text != null && !StringUtils.isEmpty(text)) {

			BaseActivity baseActivity = activity;
			if (!BaseActivity.isAlive(baseActivity)) {
				return;
			}

			CheckBox checkBox = new CheckBox(baseActivity);
			checkBox.setText(text);
			checkBox.setTag(id);
			checkBox.setTextColor(Color.parseColor("#FFFFFF"));
			TextStyleUtils.applyTypeface(checkBox, baseActivity);
			TextStyleUtils.setSmallTextSize(checkBox);
			checkBox.setButtonDrawable(R.drawable.checkbox_custom_selector);
			checkBox.setPadding(padding, 0, padding, 0);
			checkBox.setChecked(checked);
			checkBox.setOnClickListener(listener);
			cbc.addView(checkBox);

			// With no map, the check box is still shown but isFilterChecked cannot see it. A
			// repeated id keeps both views but maps only the latest one.
			HashMap<Integer, CheckBox> map = checkBoxes;
			if (map != null) {
				map.put(id, checkBox);
			}
		}
	}

	public static class CatalogLoadResult {

		public String error = null;
		public String key = null;
		public String title = null;
		public ArrayList<HistoryChunk> items = null;
		public ArrayList<Notice> members = null;
		public int position = 0;
		public int index = -1;
		public boolean expanded = false;
		public String query = null;

		/**
		 * The index argument is stored in position, while the index field always starts at -1 and
		 * expanded at false.
		 */
		public CatalogLoadResult(String error, String key, String title, ArrayList<HistoryChunk> items, ArrayList<Notice> members, int index, String query) {
			this.error = error;
			this.key = key;
			this.title = title;
			this.items = items;
			this.members = members;
			this.position = index;
			this.index = -1;
			this.expanded = false;
			this.query = query;
		}
	}

	private static HistoryChunk parseGroupInfo(JSONObject jsonObject,
											   boolean privateOwn,
											   String rootNodeMinitel,
											   String previousNodeMinitel,
											   String rootNodeName,
											   String query) {

		HistoryChunk result = null;

		// Returns null when the object or its "info" entry is missing. A missing minitel or name
		// becomes "" rather than aborting.
		if (jsonObject != null) {
			JSONObject info = NewsJsonUtils.optJsonObject(jsonObject, "info", null);
			if (info != null) {

				String minitel = NewsJsonUtils.optString(info, "minitel", "");
				String name = NewsJsonUtils.optString(info, "name", "");
				result = new HistoryChunk(privateOwn, name, minitel, previousNodeMinitel, rootNodeMinitel, rootNodeName);
				NewsJsonUtils.optInt(jsonObject, "offset", 0);
				boolean isMembersLast = NewsJsonUtils.optBoolean(jsonObject, "members_last_page", false);
				ArrayList<Notice> membersList = new ArrayList<>();

				// Получаем массив контактов группы
				JSONArray membersArray = NewsJsonUtils.optJsonArray(jsonObject, "members", null);

				if (membersArray != null && membersArray.length() > 0) {
					// Elements that are not JSON objects make getJSONObject throw. They are
					// skipped, so membersList can be shorter than the array.
					for (int i = 0; i < membersArray.length(); i++) {
						JSONObject memberObject = null;
						try {
							memberObject = membersArray.getJSONObject(i);
						} catch (Exception ignore) { }
						if (memberObject != null) {
							Notice contact = parseContact(memberObject, privateOwn, minitel);
							membersList.add(contact);
						}
					}
				}

				// The second argument is true when more member pages remain. A missing
				// members_last_page flag reads as false, so the group is treated as having more
				// pages.
				if (membersList.size() > 0) {
					result.appendEntries(membersList, !isMembersLast, query);
				}
			}
		}

		return result;
	}

	public static String getSearchParams(String word, int offset) { return buildSearchParams(word, offset, true); }

	public static String buildSearchParams(String word, int offset, boolean isNoRandomWord) {
		if (word == null || word.length() == 0) {
			return "";
		}

		String params = "";
		String companyParam = "";
		try {
			// The page size is fixed at 30. The word is URL-encoded as UTF-8, and an encoding
			// failure returns "" just like an empty word, so callers cannot tell the two apart.
			params = String.format("&word=%s&limit=%d&offset=%d", URLEncoder.encode(word, "utf-8"), 30, offset);
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logError(tag, "getSearchParams error " + e.getMessage());
			return "";
		}

		// The company filter and wildcard flag are added only for a super user whose id is
		// positive.
		if (isSuperUser()) {
			Element currentUser = CurrentUser2.getCurrentUser();
			if (currentUser != null) {
				int companyId = currentUser.getId();
				if (companyId > 0) {
					companyParam = String.format("&company_id=%d&is_solr_search_wildcard=1", companyId);
				}
			}
		}

		params = String.format("%s&mode=subjects&types=user%s", params, companyParam);

		// root_group is added only when this flag is set, and getSearchParams always sets it. It
		// is skipped when there is no current group.
		if (isNoRandomWord) {
			Element gd = GroupSeeder.getCurrentGroup();
			if (gd != null) {
				String rootGroup = gd.getUid();
				params = String.format("%s&root_group=%s", params, rootGroup);
			}
		}

		return params;
	}

	/**
	 * Возвращает строку со списком кодов типов поиска, разделенных запятыми.
	 * @return строку со списком кодов типов поиска, разделенных запятыми.
	 */
	private String getFilterTypes() {

		String result = "";

		ArrayList<String> list = new ArrayList<>();

		if (isFilterChecked(0)) {
			list.add("department");
		}

		if (isFilterChecked(1)) {
			list.add("branch");
		}

		if (isFilterChecked(2)) {
			list.add("group");
		}

		// Пустой фильтр или все включены
		if (list.size() == 0 || list.size() == 3) {
			return result;
		}

		for (int i = 0; i < list.size(); i++) {
			result = String.format("%s%s%s", result, (i > 0) ? "," : "", list.get(i));
		}

		return result;
	}

	private String generateUniqueId() {
		// Each call yields a key not yet in checkedKeys and then records it, so later calls never
		// return it again. If "X_1000" is already taken, the result becomes "X_1000X_1000", then
		// "X_1000X_1000X_1000", and so on.
		String uniqueId = String.format("%s_%d", toString(), System.currentTimeMillis());
		String result = uniqueId;
		// Дописываем исходный идентификатор, пока результат не станет уникальным
		while(checkedKeys.contains(result)) {
			result = String.format("%s%s", result, uniqueId);
		}
		checkedKeys.add(result);
		return result;
	}

	private Element getCurrentGroup() {
		// Falls back to GroupSeeder's group when there is no current user. Both can be null, and
		// then getCurrentGroupId returns null.
		Element group = CurrentUser2.getCurrentUser();
		if (group == null) {
			group = GroupSeeder.getDoskaGroup();
		}
		return group;
	}

	private String getCurrentGroupId() {
		Element group = getCurrentGroup();
		return group == null ? null : group.getUid();
	}

	private static HashSet<Element> collectGroups(UserNode userNode) {
		HashSet<Element> hashSet = new HashSet<>();
		if (userNode != null) {
			Iterator<UserNode> iterator = userNode.childIterator();
			while (iterator.hasNext()) {
				UserNode childNode = iterator.next();
				if (childNode != null && childNode.getUser() != null) {
					Element group = childNode.getUser();
					// Only Contact children are collected. The HashSet drops duplicates according
					// to Element equality.
					if (group != null && (group instanceof Contact)) {
						hashSet.add(group);
					}
				}
			}
		}
		return hashSet;
	}

	public boolean isFilterChecked(int filterIndex) {
		// Reports false when the map is missing or empty, or when no check box is registered under
		// the index.
		if (checkBoxes != null && checkBoxes.size() != 0) {
			CheckBox checkBox = checkBoxes.get(filterIndex);
			if (checkBox != null) {
				return checkBox.isChecked();
			}
		}
		return false;
	}

	public void bindViews(LinearLayout headerLayout,
						   TextView statusText,
						   ExpandableListView contactsList,
						   ExpandableListView groupList,
						   ListView searchList,
						   ImageView filterButton,
						   EditText searchField,
						   ImageView clearButton,
						   LinearLayout actionLayout,
						   ImageView arrowView,
						   LinearLayout rootLayout,
						   HorizontalScrollView checkBoxScroll,
						   LinearLayout checkBoxContainer,
						   LinearLayout actionsContainer,
						   ImageView arrowIcon) {

		this.headerLayout = headerLayout;
		this.statusText = statusText;
		this.contactsList = contactsList;
		this.groupList = groupList;
		this.listView = searchList;
		this.filterButton = filterButton;
		this.searchField = searchField;
		this.clearButton = clearButton;
		this.actionLayout = actionLayout;
		this.arrowView = arrowView;

		this.rootLayout = rootLayout;
		this.checkBoxScroll = checkBoxScroll;
		this.checkBoxContainer = checkBoxContainer;
		this.actionsLayout = actionsContainer;
		this.arrowIcon = arrowIcon;

		// Runs only after every field is assigned, so setupViews sees all the bound views.
		setupViews();
	}

}
