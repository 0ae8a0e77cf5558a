/*
 * Drives a user-catalog screen. It binds the views it is given, builds context menus and
 * add/remove toggles for each kind of row, and fills one of three lists: a catalog tree
 * (groupList), a list of group rows with members (contactsList) and a flat search list (listView).
 * Background tasks download catalog pages or search hits and report back in one of two ways: as
 * EventBus messages that handleMessage accepts by request tag, or by calling appendResults or
 * setContacts directly. The static enabled flag chooses between adapters fed by the server and a
 * tree that reloadOwnCatalog builds from the in-memory Catalog. Collapsed groups survive in a
 * preference string that saveCollapsedGroups writes and restoreCollapsedGroups replays; bindViews
 * must run before any other call.
 */
package ru.talvovan.app_288000059642.marks;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter;
import ru.talvovan.app_288000059642.adapters.Notice;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.UserCatalogExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.ContactsExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.ContactSearchAdapter;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.BaseExpandableListAdapter;
import android.widget.Toast;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.Row;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;
import android.database.Cursor;
import java.util.Collections;
import java.util.List;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.talvovan.app_288000059642.store.AccessRights;
import ru.talvovan.app_288000059642.store.ElementTable;
import ru.talvovan.app_288000059642.utils.ContactGroupDialog;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import java.net.URLEncoder;
import android.os.Message;
import ru.talvovan.app_288000059642.network.NetJob;
import android.content.Intent;
import java.net.HttpURLConnection;
import java.net.URL;
import ru.talvovan.app_288000059642.GlobalSearchActivity;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.UserAgentHelper;
import java.io.IOException;
import java.io.InputStream;

/**
 * The panel is itself the click listener that setupViews gives to the filter button, the action
 * layout and the arrow view. onClick dispatches on the view id, and only the search and
 * global-search ids do anything.
 */
public class CatalogPanel implements View.OnClickListener {
	/**
	 * Host activity. It supplies the touch point and screen size for every context menu, the
	 * handlers for contact edits and the session key for searches, and its liveness decides
	 * whether toasts are shown.
	 */
	private BaseActivity activity;
	private LinearLayout headerLayout;

	private LinearLayout contactsView = null;
	private TextView statusText = null;

	private ExpandableListView contactsList = null;
	private ExpandableListView groupList = null;

	private ListView listView = null;
	private ImageView filterButton = null;
	private EditText searchField = null;
	private ImageView clearButton = null;

	private LinearLayout actionLayout = null;
	private ImageView arrowView = null;
	private HashMap<String, Drawable> searchDrawableCache = new HashMap<String, Drawable>();

	/**
	 * Backing list of searchAdapter. showGroups and showUsers replace its contents and
	 * appendResults extends it. A trailing row with isMore set is the load-more placeholder, and
	 * appendResults drops it before appending.
	 */
	private ArrayList<ru.talvovan.app_288000059642.adapters.Row> allItems = new ArrayList<ru.talvovan.app_288000059642.adapters.Row>();
	private ContactSearchAdapter searchAdapter = null;
	/**
	 * Elements found by the last server search, delivered through setContacts. reloadOwnCatalog
	 * uses them instead of the whole user catalog when the set is non-null, and showUsers bases
	 * hasData on it in the edit mode. Clearing the search field resets it to null.
	 */
	private HashSet<Element> searchResultKeys = null;
	/**
	 * Set while a search listing is shown or a server search is running; sendCatalogRequest
	 * returns without doing anything while it is set. It is cleared by a 180 result in
	 * handleMessage and by emptying the search field, so after a local search the tree cannot be
	 * re-requested until one of those happens.
	 */
	private boolean isLoading = false;

	private ArrayList<UserNode> groups = new ArrayList<UserNode>();
	private ContactsExpandableAdapter userAdapter = null;
	/**
	 * Nodes of the locally loaded catalog structure that groupAdapter displays. Where the list is
	 * replaced it is locked on itself, and the change is made on the UI thread. Its last element
	 * may be a paging placeholder, which the top-level paging handler assumes when it removes the
	 * last item.
	 */
	private ArrayList<UserCatalogUtils.CatalogNode> groupItems = new ArrayList<UserCatalogUtils.CatalogNode>();
	private UserCatalogExpandableAdapter groupAdapter = null;
	/**
	 * Rows for contactAdapter, allocated only in the enabled mode and null otherwise. Static
	 * fields are initialized before any instance exists, so enabled already holds its value when
	 * this initializer runs.
	 */
	private ArrayList<HistoryChunk> groupRows = CatalogPanel.enabled ? new ArrayList<HistoryChunk>() : null;

	private ContactListAdapter contactAdapter = null;

	private HashMap<String, Drawable> contactDrawableCache = new HashMap<String, Drawable>();

	/**
	 * Request tags from newRequestTag whose results have not arrived yet. handleMessage acts on
	 * progress (21) and result (180) messages only for tags in this set, and removes a tag when
	 * its result arrives, so a second delivery with the same tag is ignored.
	 */
	private HashSet<String> addedUserIds = new HashSet<String>();

	/**
	 * Passed to ContactGroupDialog whenever a user is added to a contact group.
	 */
	private Element currentUser = null;
	/**
	 * Org element to scroll to on the first refresh. refresh sends it once with the root request
	 * and then sets it to null.
	 */
	private Element lastOrg = null;

	/**
	 * Payload of message 180, posted by all three catalog tasks. title carries the request tag
	 * that handleMessage looks up in addedUserIds. key is null for a root response and otherwise
	 * names the subgroup the page belongs to. items carries group rows, members carries member
	 * entries, and query receives the request URL from each task.
	 */
	public static class CatalogLoadResult {
		public String query;
		public String error;
		public String key;
		public String title;
		/**
		 * For member pages this is the next offset, or -1 after the last page. handleMessage
		 * passes position >= 0 to appendEntries as the flag that more members can be loaded.
		 */
		public int position;
		/**
		 * Row to scroll to after a root response, -1 for none. Only RootInfoTask sets it, from its
		 * computed selectedPosition.
		 */
		public int index;
		/**
		 * Copied from RootInfoTask's reload flag and passed on to showGroups as isGroup. When
		 * true, showGroups clears the saved collapsed state instead of saving it.
		 */
		public boolean expanded;
		public ArrayList<HistoryChunk> items = null;
		public ArrayList<Notice> members = null;

		public CatalogLoadResult(String error, String key, String title, ArrayList<HistoryChunk> items, ArrayList<Notice> members, int position, String query) {
			this.error = error;
			this.key = key;
			this.title = title;
			this.items = items;
			this.members = members;
			this.position = position;
			this.query = query;
			// MembersTask and ReloadTask keep these defaults. Only RootInfoTask.onPostExecute
			// overwrites index and expanded after construction.
			this.index = -1;
			this.expanded = false;
		}
	}

	/**
	 * Chooses the mode. True uses groupAdapter and contactAdapter, fed by server requests and the
	 * local structure. False uses userAdapter, fed by reloadOwnCatalog. The flag is read in a
	 * field initializer, in setupViews and in most display methods, so a change to one path needs
	 * matching changes in the other.
	 */
	private static boolean enabled = true;

	/**
	 * Catalog position for the first refresh. refresh sends it as the position argument of
	 * sendCatalogRequest only when positive, then resets it to -1.
	 */
	private int selectedPosition = -1;
	/**
	 * Keys from generateUniqueId for server search pages that are still pending. appendResults
	 * removes a key when its page arrives, performSearch empties the set, and while the set is
	 * non-empty a tap on a server load-more row does nothing.
	 */
	private HashSet<String> checkedKeys = new HashSet<String>();

	/**
	 * Read only by the filter listener in updateTabs. In the local-tree mode, filter clicks are
	 * ignored while it is positive.
	 */
	int activeLoads = 0;

	/**
	 * At most one task of each kind runs at a time: the row handlers start one only while its
	 * field is null. handleMessage clears the field when the task's result arrives, and reset
	 * clears it as well.
	 */
	private MembersTask contactsTask = null;
	private ReloadTask groupsTask = null;

	/**
	 * The last submitted edit jobs, shared by every panel because the fields are static.
	 * handleMessage compares an incoming NetJob with each one to choose the toast. A soft
	 * reference can be cleared by the garbage collector, and then the job's result is no longer
	 * recognised and is reported as unhandled.
	 */
	private static SoftReference<RequestJob> addContactJob;
	private static SoftReference<RequestJob> removeContactJob;
	private static SoftReference<RequestJob> addGroupJob;
	private static SoftReference<RequestJob> removeGroupJob;
	public interface CatalogMarker {}
	/**
	 * Set at the end of setupViews. The next refresh sees it, sends the first root request and
	 * clears it.
	 */
	private boolean initialized;
	private HorizontalScrollView checkBoxScroll;
	private LinearLayout checkBoxContainer;
	private LinearLayout rootLayout;
	/**
	 * Filter checkboxes keyed by the ids given to addCheckBox. isFilterChecked reads them by
	 * index: 0 to 2 are the category switches and 3 is the former-staff switch.
	 */
	private HashMap<Integer, CheckBox> checkBoxes;
	private ImageView arrowIcon;

	/**
	 * Only stores context. No views exist until bindViews is called, and lastOrg and
	 * selectedPosition wait for the first refresh, which sends them once.
	 */
	public CatalogPanel(BaseActivity activity, CatalogMarker marker, Element currentUser, Element lastOrg, int selectedPosition) {
		this.activity = activity;
		this.currentUser = currentUser;
		this.lastOrg = lastOrg;
		this.selectedPosition = selectedPosition;
	}

	// Collects the addresses of entries of type 2 (getCount gives the address type, 0 when expanded).
	private static HashSet<String> getMemberIds(HistoryChunk members) {
		HashSet<String> result = new HashSet<String>();
		if (members != null) {
			if (members.getEntryCount() == 0) return result;
			Iterator<Notice> i = members.entryIterator();
			while (i.hasNext()) {
				Notice item = i.next();
				// Null entries are skipped, and so are expanded entries, whose count is 0.
				if (item != null && item.getCount() == 2) {
					// Because the result is a set, repeated addresses collapse into one.
					// computeContactDelta removes matches from this set to decide which members
					// are already in the matching contact group.
					result.add(item.getAddress());
				}
			}
		}
		return result;
	}

    /**
     * Optional row of actions. setupViews hides it when it is present, and null is allowed.
     */
    private LinearLayout actionsLayout;

    /**
     * Wires every listener and adapter once the views are bound. It dereferences filterButton,
     * actionLayout, arrowView, searchField, both expandable lists, listView, statusText,
     * rootLayout and headerLayout without checking for null, so bindViews must pass them all. It
     * ends by building the filter tabs and setting initialized for the first refresh.
     */
    private void setupViews() {
        LinearLayout linearLayout = this.actionsLayout;
        if (linearLayout != null) {
            // GONE, so the actions row takes no space until something shows it.
            linearLayout.setVisibility(View.GONE);
        }
        BaseActivity.applyIconTint(this.arrowIcon);
        this.filterButton.setOnClickListener(this);
        this.actionLayout.setOnClickListener(this);
        this.arrowView.setOnClickListener(this);
        if (this.clearButton != null) {
            this.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CatalogPanel.this.searchField != null) {
                        CatalogPanel.this.searchField.setText("");
                    }
                }
            });
            this.clearButton.setVisibility(View.GONE);
        }
        // Publishes the current group's uid as UserCatalogUtils.structureKey. The person-paging
        // handler further down compares a node's parent key with getCurrentGroupId to decide its
        // sync flag.
        UserCatalogUtils.structureKey = getCurrentGroupId();
        // Passing null removes the default background drawn behind the text field.
        WebCompat.setBackgroundCompat(this.searchField, null);
        // isUserSearch just returns enabled, so in the local-tree mode the hint is the generic
        // word. In the enabled mode the staff wording is used when the current group has type 10,
        // and the member wording otherwise.
        String hint = isUserSearch()
                ? isStaffCatalog() ? "Поиск сотрудника" : "Поиск участника"
                : "Поиск";
        this.searchField.setHint(hint);
        this.searchField.setSingleLine(true);
        // Only an emptied field triggers work. Typed text waits until the search button calls
        // performSearch, so typing sends no requests.
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s != null ? s.toString() : null;
                boolean empty = StringUtils.isEmpty(text);
                // an empty query brings back the full catalog
                if (empty) {
                    // Dropping the search set and the loading flag lets requestCatalogRoot get
                    // past its isLoading check, and lets reloadOwnCatalog take the whole catalog
                    // again.
                    CatalogPanel.this.searchResultKeys = null;
                    CatalogPanel.this.isLoading = false;
                    if (CatalogPanel.enabled) {
                        CatalogPanel.this.requestCatalogRoot();
                    } else {
                        ArrayList<Row> searchItems = CatalogPanel.this.allItems;
                        CatalogPanel catalogPanel = CatalogPanel.this;
                        // searchResultKeys was just set to null, so reloadOwnCatalog rebuilds the
                        // full tree. showUsers with showResults false then shows contactsList and
                        // refreshes groups on the UI thread.
                        catalogPanel.showUsers(false, true, searchItems, catalogPanel.reloadOwnCatalog(catalogPanel.searchResultKeys), true);
                    }
                }
                if (CatalogPanel.this.clearButton != null) {
                    // 8 and 0 are View.GONE and View.VISIBLE, so the clear button shows only while
                    // there is text.
                    CatalogPanel.this.clearButton.setVisibility(empty ? 8 : 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Context menu for rows of the local tree (userAdapter), reused by that adapter's
        // long-click handler. A Contact tag gets personal actions, a UserNode tag gets group
        // actions, and any other tag shows nothing. Both branches gather the touch point and
        // screen size for the single showMenu call at the end.
        final View.OnClickListener contactMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null) {
                    Object tag = v.getTag();
                    int px;
                    int py;
                    BaseActivity menuActivity;
                    int width;
                    int height;
                    ArrayList<ContextMenus.MenuEntry> items;
                    if (tag instanceof Contact) {
                        final Contact contact = (Contact) tag;
                        // self compares the contact id with the id from NClient.getRvsId. It
                        // decides the add entry and which files entry is listed.
                        final boolean self = contact.getId() == NClient.getRvsId();
                        items = new ArrayList<>();
                        // For self the condition is true, so the delete entry is listed but its
                        // handler returns at once. For anyone else the entry appears only when
                        // isInSection is true for the contact.
                        if (!self ? contact.isInSection() : self) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                                    StringUtils.getString(R.string.users_catalog_action_delete_user_from_contacts),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    if (self) {
                                        return;
                                    }
                                    CatalogPanel.this.confirmRemoveContactItem(contact);
                                }
                            }));
                        }
                        if (!self) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
                                    StringUtils.getString(R.string.users_catalog_action_add_user_to_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    if (self) {
                                        return;
                                    }
                                    CatalogPanel.this.requestAddFromItem(contact);
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_new_messages",
                                StringUtils.getString(R.string.users_catalog_action_user_messages_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openUserMessages(CatalogPanel.this.activity, contact.getId());
                            }
                        }));
                        if (contact.isFeedEnabled()) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_forums_white",
                                    StringUtils.getString(R.string.users_catalog_action_user_forum_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    BaseActivity.openElementForum(CatalogPanel.this.activity, contact);
                                }
                            }));
                        }
                        // filesEnabled is read once to build the menu and read again at click
                        // time, so an entry built while storage was enabled does nothing if
                        // storage has been disabled since.
                        boolean filesEnabled = PublicFileStorage.isEnabled();
                        if (filesEnabled && !self) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                    "Общие файлы с пользователем",
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    if (PublicFileStorage.isEnabled()) {
                                        BaseActivity.openElementFiles(CatalogPanel.this.activity, contact, 2, null, null);
                                    }
                                }
                            }));
                        }
                        if (filesEnabled && self) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                    "Мои файлы", new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    if (PublicFileStorage.isEnabled()) {
                                        BaseActivity.openElementFiles(CatalogPanel.this.activity, contact, 7, null, null);
                                    }
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                StringUtils.getString(R.string.users_catalog_action_user_marks_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openElementMarks(CatalogPanel.this.activity, contact, false);
                            }
                        }));
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
                                StringUtils.getString(R.string.users_catalog_action_user_info_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openElementInfo(CatalogPanel.this.activity, contact);
                            }
                        }));
                        // The menu is anchored at the last touch point the activity recorded and
                        // kept within the screen size. These values are collected in each branch
                        // because the shared call below needs all of them.
                        Point touch = CatalogPanel.this.activity.getTouchPoint();
                        px = touch.x;
                        py = touch.y;
                        menuActivity = CatalogPanel.this.activity;
                        width = CatalogPanel.this.activity.getScreenWidth();
                        height = CatalogPanel.this.activity.getScreenHeight();
                    } else {
                        if (!(tag instanceof UserNode)) {
                            return;
                        }
                        final UserNode userNodeElem = (UserNode) tag;
                        items = new ArrayList<>();
                        // memberDelta compares the group's contacts with the contact group that
                        // has the same title. A null result, for a node without an element, leaves
                        // only the forum, marks and info entries.
                        ActionState memberDelta = CatalogPanel.computeMemberDelta(userNodeElem);
                        // Remove and add are independent, so both can appear when some of the
                        // group's contacts are already in the matching contact group and others
                        // are not.
                        if (memberDelta != null && memberDelta.canRemove()) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                                    StringUtils.getString(R.string.users_catalog_group_remove_group_from_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserNode userNode = userNodeElem;
                                    if (userNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    CatalogPanel.this.deleteGroupFromContacts(userNode, null);
                                }
                            }));
                        }
                        if (memberDelta != null && memberDelta.canAdd()) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
                                    StringUtils.getString(R.string.users_catalog_group_add_group_to_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserNode userNode = userNodeElem;
                                    if (userNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    CatalogPanel.this.addGroupToContacts(userNode, null);
                                }
                            }));
                        }
                        // The forum entry depends on the group element's own feed flag, read from
                        // the element, not from the stored content that isFeedEnabled parses.
                        Element forumGroup = userNodeElem.getUser();
                        if (forumGroup != null && forumGroup.isFeedEnabled()) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_forums_white",
                                    StringUtils.getString(R.string.users_catalog_action_group_open_forum_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserNode userNode = userNodeElem;
                                    if (userNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    Element group = userNode.getUser();
                                    if (group == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                        }
                                        return;
                                    }
                                    BaseActivity.openElementForum(CatalogPanel.this.activity, group);
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                StringUtils.getString(R.string.users_catalog_action_group_open_marks_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                UserNode userNode = userNodeElem;
                                if (userNode == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                        AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                    }
                                    return;
                                }
                                Element group = userNode.getUser();
                                if (group == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                        AppLogger.logInfo("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                    }
                                    return;
                                }
                                BaseActivity.openElementMarks(CatalogPanel.this.activity, group, false);
                            }
                        }));
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
                                StringUtils.getString(R.string.users_catalog_action_group_open_info_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                UserNode userNode = userNodeElem;
                                if (userNode == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                        AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                    }
                                    return;
                                }
                                Element group = userNode.getUser();
                                if (group == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                        AppLogger.logInfo("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                    }
                                    return;
                                }
                                BaseActivity.openElementInfo(CatalogPanel.this.activity, group);
                            }
                        }));
                        Point touch = CatalogPanel.this.activity.getTouchPoint();
                        px = touch.x;
                        py = touch.y;
                        menuActivity = CatalogPanel.this.activity;
                        width = CatalogPanel.this.activity.getScreenWidth();
                        height = CatalogPanel.this.activity.getScreenHeight();
                    }
                    ContextMenus.showMenu(items, menuActivity, v, px, py, width, height, false);
                }
            }
        };
        // In the server-driven mode two adapters are built. groupAdapter shows the locally loaded
        // catalog structure and contactAdapter shows group rows sent by the server. Each listener
        // passed below reads the clicked view's tag and ignores tags of other types.
        if (enabled) {
            this.groupAdapter = new UserCatalogExpandableAdapter(this.activity, this.groupItems, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    Object tag = v.getTag();
                    if (tag == null) {
                        return;
                    }
                    if (tag instanceof UserCatalogUtils.CatalogNode) {
                        final UserCatalogUtils.CatalogNode catalogNodeElem = (UserCatalogUtils.CatalogNode) tag;
                        ArrayList<ContextMenus.MenuEntry> items;
                        ContextMenus.MenuEntry infoItem;
                        // For person nodes, getSubtype serves as the user id and getType as the
                        // element type in every call below, including the membership check and the
                        // open calls.
                        if (catalogNodeElem.isPerson) {
                            final boolean self = catalogNodeElem.getSubtype() == NClient.getRvsId();
                            items = new ArrayList<>();
                            // As in the tree menu, the current user always gets the delete entry,
                            // whose handler returns at once. Other people get it only when
                            // hasMemberInGroup finds them among the contacts.
                            if (!self ? Contact.hasMemberInGroup(catalogNodeElem.getSubtype()) : self) {
                                items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                                        StringUtils.getString(R.string.users_catalog_action_delete_user_from_contacts),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        if (self) {
                                            return;
                                        }
                                        CatalogPanel.this.confirmRemoveContact(catalogNodeElem.getSubtype());
                                    }
                                }));
                            }
                            if (!self) {
                                items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
                                        StringUtils.getString(R.string.users_catalog_action_add_user_to_contacts_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        if (self) {
                                            return;
                                        }
                                        CatalogPanel.this.requestAddUser(catalogNodeElem.getSubtype());
                                    }
                                }));
                            }
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_new_messages",
                                    StringUtils.getString(R.string.users_catalog_action_user_messages_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    BaseActivity.openUserMessages(CatalogPanel.this.activity, catalogNodeElem.getSubtype());
                                }
                            }));
                            if (CatalogPanel.this.isFeedEnabled(catalogNodeElem.getType(), catalogNodeElem.getSubtype())) {
                                items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_forums_white",
                                        StringUtils.getString(R.string.users_catalog_action_user_forum_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        BaseActivity.openForum(CatalogPanel.this.activity, catalogNodeElem.getSubtype(), catalogNodeElem.getType());
                                    }
                                }));
                            }
                            boolean filesEnabled = PublicFileStorage.isEnabled();
                            if (filesEnabled && !self) {
                                items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                        "Общие файлы с пользователем",
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        if (PublicFileStorage.isEnabled()) {
                                            BaseActivity.openFiles(CatalogPanel.this.activity, catalogNodeElem.getSubtype(), catalogNodeElem.getType(), 2, null, null);
                                        }
                                    }
                                }));
                            }
                            if (filesEnabled && self) {
                                items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                        "Мои файлы",
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        if (PublicFileStorage.isEnabled()) {
                                            BaseActivity.openFiles(CatalogPanel.this.activity, catalogNodeElem.getSubtype(), catalogNodeElem.getType(), 7, null, null);
                                        }
                                    }
                                }));
                            }
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                    StringUtils.getString(R.string.users_catalog_action_user_marks_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    BaseActivity.openMarks(CatalogPanel.this.activity, catalogNodeElem.getSubtype(), catalogNodeElem.getType(), false);
                                }
                            }));
                            infoItem = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
                                    StringUtils.getString(R.string.users_catalog_action_user_info_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    BaseActivity.openInfo(CatalogPanel.this.activity, catalogNodeElem.getSubtype(), catalogNodeElem.getType());
                                }
                            });
                        } else {
                            // Only department, branch and group nodes get a group menu. Other
                            // non-person nodes, such as placeholders, show nothing.
                            if (!catalogNodeElem.isDepartment && !catalogNodeElem.isBranch && !catalogNodeElem.isGroup) {
                                return;
                            }
                            ArrayList<String> allKeys = new ArrayList<>();
                            boolean canAddAll = true;
                            // Collects child keys. Any placeholder among the children sets
                            // canAddAll to false, and computeGroupDelta then returns null, so the
                            // add and remove entries appear only once every child is loaded.
                            // Example: children [a, b, more] give keys [a, b] and canAddAll false.
                            for (int i = 0; i < catalogNodeElem.children.size(); i++) {
                                UserCatalogUtils.CatalogNode node = catalogNodeElem.children.get(i);
                                if (node != null) {
                                    if (node.isMore) {
                                        canAddAll = false;
                                    } else {
                                        allKeys.add(node.key);
                                    }
                                }
                            }
                            // The arguments map to computeGroupDelta as creatorId = type, chatId =
                            // subtype, personal = isMore and active = canAddAll.
                            GroupActionState state = CatalogPanel.computeGroupDelta(catalogNodeElem.getType(), catalogNodeElem.getSubtype(), catalogNodeElem.name, catalogNodeElem.isMore, canAddAll, allKeys);
                            items = new ArrayList<>();
                            if (state != null && state.canRemove()) {
                                items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                                        StringUtils.getString(R.string.users_catalog_group_remove_group_from_contacts_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                        if (catalogNode == null) {
                                            if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                                Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                                AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                            }
                                            return;
                                        }
                                        CatalogPanel.this.removeGroupFromContacts(catalogNode, null);
                                    }
                                }));
                            }
                            if (state != null && state.canAdd()) {
                                items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
                                        StringUtils.getString(R.string.users_catalog_group_add_group_to_contacts_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                        if (catalogNode == null) {
                                            if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                                Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                                AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                            }
                                            return;
                                        }
                                        CatalogPanel.this.addContactGroupFromRequest(catalogNode, null);
                                    }
                                }));
                            }
                            if (catalogNodeElem != null && CatalogPanel.this.isFeedEnabled(catalogNodeElem.getType(), catalogNodeElem.getSubtype())) {
                                items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_forums_white",
                                        StringUtils.getString(R.string.users_catalog_action_group_open_forum_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                        if (catalogNode == null) {
                                            if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                                Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                                AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                            }
                                            return;
                                        }
                                        // Forum, marks and info need a positive subtype and a
                                        // positive type. Without them only a debug-mode toast and
                                        // a log line follow.
                                        if (catalogNode.getSubtype() > 0 && catalogNodeElem.getType() > 0) {
                                            BaseActivity.openForum(CatalogPanel.this.activity, catalogNodeElem.getSubtype(), catalogNodeElem.getType());
                                            return;
                                        }
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                        }
                                    }
                                }));
                            }
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                    StringUtils.getString(R.string.users_catalog_action_group_open_marks_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                    if (catalogNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    if (catalogNode.getSubtype() > 0 && catalogNodeElem.getType() > 0) {
                                        BaseActivity.openMarks(CatalogPanel.this.activity, catalogNodeElem.getSubtype(), catalogNodeElem.getType(), false);
                                        return;
                                    }
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                        AppLogger.logInfo("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                    }
                                }
                            }));
                            infoItem = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
                                    StringUtils.getString(R.string.users_catalog_action_group_open_info_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                    if (catalogNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    if (catalogNode.getSubtype() > 0 && catalogNodeElem.getType() > 0) {
                                        BaseActivity.openInfo(CatalogPanel.this.activity, catalogNodeElem.getSubtype(), catalogNodeElem.getType());
                                        return;
                                    }
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                        AppLogger.logInfo("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                    }
                                }
                            });
                        }
                        items.add(infoItem);
                        Point touch = CatalogPanel.this.activity.getTouchPoint();
                        int px = touch.x;
                        int py = touch.y;
                        ContextMenus.showMenu(items, CatalogPanel.this.activity, v, px, py, CatalogPanel.this.activity.getScreenWidth(),
                                CatalogPanel.this.activity.getScreenHeight(), false);
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && v.getTag() != null) {
                        Object tag = v.getTag();
                        if (tag instanceof UserCatalogUtils.CatalogNode) {
                            UserCatalogUtils.CatalogNode catalogNodeElem = (UserCatalogUtils.CatalogNode) tag;
                            if (catalogNodeElem.isMore) {
                                // placeholder row: load the next page of nodes
                                if (catalogNodeElem.isPerson) {
                                    if (catalogNodeElem.parent != null) {
                                        // Works on a copy, so the list the adapter reads is
                                        // replaced only on the UI thread under its own lock. The
                                        // copy is shallow: parentNode below is the same object the
                                        // adapter shows, so its children list changes in place.
                                        final ArrayList<UserCatalogUtils.CatalogNode> groupItemsCopy = new ArrayList<>();
                                        synchronized (CatalogPanel.this.groupItems) {
                                            groupItemsCopy.addAll(CatalogPanel.this.groupItems);
                                        }
                                        boolean sync = catalogNodeElem.parent.key.equals(CatalogPanel.this.getCurrentGroupId());
                                        // Fetches up to 50 more children, starting at the
                                        // placeholder's nextIndex. sync is true only when this
                                        // parent is the group returned by getCurrentGroupId().
                                        ArrayList<UserCatalogUtils.CatalogNode> childrenToAdd = UserCatalogUtils.pageNodes(catalogNodeElem.nextIndex, 50, -1, sync, false, catalogNodeElem.parent);
                                        if (childrenToAdd != null && childrenToAdd.size() > 0) {
                                            UserCatalogUtils.CatalogNode parentNode = null;
                                            for (int i = 0; i < groupItemsCopy.size(); i++) {
                                                UserCatalogUtils.CatalogNode node = groupItemsCopy.get(i);
                                                if (node != null) {
                                                    String key = node.key;
                                                    if (key != null && key.equals(catalogNodeElem.parent.key)) {
                                                        parentNode = node;
                                                        break;
                                                    }
                                                }
                                            }
                                            // If the parent is no longer a top-level item, because
                                            // the list was replaced in the meantime, the fetched
                                            // page is dropped.
                                            if (parentNode == null) {
                                                return;
                                            }
                                            ArrayList<UserCatalogUtils.CatalogNode> children = parentNode.children;
                                            // The placeholder is the parent's last child. It is
                                            // removed before the new page is appended, so the row
                                            // the user tapped disappears.
                                            children.remove(children.size() - 1);
                                            parentNode.children.addAll(childrenToAdd);
                                            BaseActivity.runOnUi(CatalogPanel.this.activity, new Runnable() {
                                                @Override
                                                public void run() {
                                                    synchronized (CatalogPanel.this.groupItems) {
                                                        CatalogPanel.this.groupItems.clear();
                                                        CatalogPanel.this.groupItems.addAll(groupItemsCopy);
                                                    }
                                                    if (CatalogPanel.this.groupAdapter != null) {
                                                        CatalogPanel.this.groupAdapter.notifyDataSetChanged();
                                                        CatalogPanel.this.restoreCollapsedGroups();
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                    }
                                } else {
                                    // Top-level paging fetches 15 nodes at a time. The UI step
                                    // assumes the placeholder is the last item of groupItems and
                                    // replaces it with the page.
                                    final ArrayList<UserCatalogUtils.CatalogNode> nodes = UserCatalogUtils.pageNodes(catalogNodeElem.nextIndex, 15, -1, false, true, catalogNodeElem.parent);
                                    if (nodes != null && nodes.size() > 0) {
                                        BaseActivity.runOnUi(CatalogPanel.this.activity, new Runnable() {
                                            @Override
                                            public void run() {
                                                synchronized (CatalogPanel.this.groupItems) {
                                                    CatalogPanel.this.groupItems.remove(CatalogPanel.this.groupItems.size() - 1);
                                                    CatalogPanel.this.groupItems.addAll(nodes);
                                                }
                                                if (CatalogPanel.this.groupAdapter != null) {
                                                    CatalogPanel.this.groupAdapter.notifyDataSetChanged();
                                                    CatalogPanel.this.restoreCollapsedGroups();
                                                }
                                            }
                                        });
                                    }
                                }
                            } else if (!catalogNodeElem.isPerson) {
                                // indexOf finds the node by equality among top-level items and
                                // gives -1 if the node is not there. The toggle below uses that
                                // index as the flat group position.
                                int groupIndex = CatalogPanel.this.groupItems.indexOf(catalogNodeElem);
                                if (CatalogPanel.this.groupList != null) {
                                    if (CatalogPanel.this.groupList.isGroupExpanded(groupIndex)) {
                                        CatalogPanel.this.groupList.collapseGroup(groupIndex);
                                    } else {
                                        CatalogPanel.this.groupList.expandGroup(groupIndex);
                                    }
                                }
                            } else {
                                BaseActivity.openInfo(CatalogPanel.this.activity, catalogNodeElem.getSubtype(), catalogNodeElem.getType());
                            }
                        }
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    Object tag = v.getTag();
                    if (tag == null) {
                        return;
                    }
                    if (tag instanceof UserCatalogUtils.CatalogNode) {
                        UserCatalogUtils.CatalogNode catalogNodeElem = (UserCatalogUtils.CatalogNode) tag;
                        if (!catalogNodeElem.isMore) {
                            if (catalogNodeElem.isPerson) {
                                // Check-box toggle for a person: someone already among the
                                // contacts is offered removal, anyone else gets the add dialog.
                                // Nothing happens for the current user.
                                int slotIndex = catalogNodeElem.getSubtype();
                                if (slotIndex != NClient.getRvsId()) {
                                    // The element is fetched with type 2 and cast to Contact.
                                    // Removal goes through confirmRemoveContactItem, which checks
                                    // isInSection, while the branch here is chosen by
                                    // hasMemberInGroup.
                                    Contact contactElem = (Contact) Catalog.getElement(slotIndex, 2);
                                    if (Contact.hasMemberInGroup(slotIndex)) {
                                        CatalogPanel.this.confirmRemoveContactItem(contactElem);
                                    } else {
                                        CatalogPanel.this.requestAddFromItem(contactElem);
                                    }
                                }
                            } else {
                                ArrayList<String> allKeys = new ArrayList<>();
                                boolean canAddAll = true;
                                for (int i = 0; i < catalogNodeElem.children.size(); i++) {
                                    UserCatalogUtils.CatalogNode node = catalogNodeElem.children.get(i);
                                    if (node != null) {
                                        if (node.isMore) {
                                            canAddAll = false;
                                        } else {
                                            allKeys.add(node.key);
                                        }
                                    }
                                }
                                GroupActionState state = CatalogPanel.computeGroupDelta(catalogNodeElem.getType(), catalogNodeElem.getSubtype(), catalogNodeElem.name, catalogNodeElem.isMore, canAddAll, allKeys);
                                if (state == null) {
                                    return;
                                }
                                // Removal wins when both are possible. A group with some members
                                // already in the matching contact group therefore toggles to
                                // removal first, and add is reachable only from the menu.
                                boolean canAdd = state.canAdd();
                                if (state.canRemove()) {
                                    CatalogPanel.this.removeGroupFromContacts(catalogNodeElem, state);
                                } else if (canAdd) {
                                    CatalogPanel.this.addContactGroupFromRequest(catalogNodeElem, state);
                                }
                            }
                        }
                    }
                }
            }, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            // Rows here are HistoryChunk groups whose children are Notice members, both kept in
            // groupRows. The listeners handle, in turn, the menu, row taps, group-header taps,
            // check toggles and long presses.
            this.contactAdapter = new ContactListAdapter(this.activity, this.groupRows, this.contactDrawableCache, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    Object tag = v.getTag();
                    if (tag == null) {
                        return;
                    }
                    ArrayList<ContextMenus.MenuEntry> items;
                    ContextMenus.MenuEntry infoItem;
                    if (tag instanceof Notice) {
                        final Notice notice = (Notice) tag;
                        // isSelf compares the member's slot index with the current user's id, and
                        // the slot index is the user id in every call below.
                        final boolean isSelf = notice.getSlotIndex() == NClient.getRvsId();
                        items = new ArrayList<>();
                        if (!isSelf ? Contact.hasMemberInGroup(notice.getSlotIndex()) : isSelf) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                                    StringUtils.getString(R.string.users_catalog_action_delete_user_from_contacts),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    if (isSelf) {
                                        return;
                                    }
                                    CatalogPanel.this.confirmRemoveContact(notice.getSlotIndex());
                                }
                            }));
                        }
                        if (!isSelf) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
                                    StringUtils.getString(R.string.users_catalog_action_add_user_to_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    if (isSelf) {
                                        return;
                                    }
                                    CatalogPanel.this.requestAddUser(notice.getSlotIndex());
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_new_messages",
                                StringUtils.getString(R.string.users_catalog_action_user_messages_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openUserMessages(CatalogPanel.this.activity, notice.getSlotIndex());
                            }
                        }));
                        // getCount is passed as the type and getSlotIndex as the id. The open
                        // calls below use the same pairing.
                        if (CatalogPanel.this.isFeedEnabled(notice.getCount(), notice.getSlotIndex())) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_forums_white",
                                    StringUtils.getString(R.string.users_catalog_action_user_forum_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    BaseActivity.openForum(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount());
                                }
                            }));
                        }
                        boolean filesEnabled = PublicFileStorage.isEnabled();
                        if (filesEnabled && !isSelf) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                    "Общие файлы с пользователем",
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    if (PublicFileStorage.isEnabled()) {
                                        BaseActivity.openFiles(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount(), 2, null, null);
                                    }
                                }
                            }));
                        }
                        if (filesEnabled && isSelf) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                    "Мои файлы", new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    if (PublicFileStorage.isEnabled()) {
                                        BaseActivity.openFiles(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount(), 7, null, null);
                                    }
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                StringUtils.getString(R.string.users_catalog_action_user_marks_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openMarks(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount(), false);
                            }
                        }));
                        infoItem = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
                                StringUtils.getString(R.string.users_catalog_action_user_info_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openInfo(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount());
                            }
                        });
                    } else {
                        if (!(tag instanceof HistoryChunk)) {
                            return;
                        }
                        final HistoryChunk chunk = (HistoryChunk) tag;
                        // computeContactDelta returns null for an outgoing row, a finished
                        // (load-more) row, a row that cannot load more, or one without a positive
                        // page size and page offset. Then only forum, marks and info are listed.
                        GroupActionState state = CatalogPanel.computeContactDelta(chunk);
                        items = new ArrayList<>();
                        if (state != null && state.canRemove()) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                                    StringUtils.getString(R.string.users_catalog_group_remove_group_from_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    HistoryChunk historyChunk = chunk;
                                    if (historyChunk == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    CatalogPanel.this.deleteGroupMembers(historyChunk, null);
                                }
                            }));
                        }
                        if (state != null && state.canAdd()) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
                                    StringUtils.getString(R.string.users_catalog_group_add_group_to_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    HistoryChunk historyChunk = chunk;
                                    if (historyChunk == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    CatalogPanel.this.addContactGroup(historyChunk, null);
                                }
                            }));
                        }
                        // getPageSize acts as the type and getPageOffset as the id, the same roles
                        // computeContactDelta gives them as creatorId and chatId.
                        if (chunk != null && CatalogPanel.this.isFeedEnabled(chunk.getPageSize(), chunk.getPageOffset())) {
                            items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_forums_white",
                                    StringUtils.getString(R.string.users_catalog_action_group_open_forum_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    HistoryChunk historyChunk = chunk;
                                    if (historyChunk == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    if (historyChunk.getPageOffset() > 0 && chunk.getPageSize() > 0) {
                                        BaseActivity.openForum(CatalogPanel.this.activity, chunk.getPageOffset(), chunk.getPageSize());
                                        return;
                                    }
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                        AppLogger.logInfo("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                    }
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                StringUtils.getString(R.string.users_catalog_action_group_open_marks_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                HistoryChunk historyChunk = chunk;
                                if (historyChunk == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                        AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                    }
                                    return;
                                }
                                if (historyChunk.getPageOffset() > 0 && chunk.getPageSize() > 0) {
                                    BaseActivity.openMarks(CatalogPanel.this.activity, chunk.getPageOffset(), chunk.getPageSize(), false);
                                    return;
                                }
                                if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                    Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                    AppLogger.logInfo("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                }
                            }
                        }));
                        infoItem = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
                                StringUtils.getString(R.string.users_catalog_action_group_open_info_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                HistoryChunk historyChunk = chunk;
                                if (historyChunk == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                        AppLogger.logInfo("UCRC", "addGroup no groupeleme");
                                    }
                                    return;
                                }
                                if (historyChunk.getPageOffset() > 0 && chunk.getPageSize() > 0) {
                                    BaseActivity.openInfo(CatalogPanel.this.activity, chunk.getPageOffset(), chunk.getPageSize());
                                    return;
                                }
                                if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                    Toast.makeText(CatalogPanel.this.activity, "Группа не задана", Toast.LENGTH_LONG).show();
                                    AppLogger.logInfo("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                }
                            }
                        });
                    }
                    items.add(infoItem);
                    Point touch = CatalogPanel.this.activity.getTouchPoint();
                    int px = touch.x;
                    int py = touch.y;
                    ContextMenus.showMenu(items, CatalogPanel.this.activity, v, px, py, CatalogPanel.this.activity.getScreenWidth(),
                            CatalogPanel.this.activity.getScreenHeight(), false);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && v.getTag() != null) {
                        Object tag = v.getTag();
                        if (tag instanceof HistoryChunk) {
                            HistoryChunk chunk = (HistoryChunk) tag;
                            // A finished chunk is the load-more row made by RootInfoTask or
                            // ReloadTask. Tapping it loads the next subgroup page, starting at the
                            // row's position, unless a ReloadTask is already running.
                            if (chunk.isFinished()) {
                                if (CatalogPanel.this.groupsTask != null) {
                                    return;
                                }
                                // The ReloadTask arguments are the subgroup id, the fired flag,
                                // the private-subgroups flag (from canManageCatalog), the start
                                // offset, the search query and a new tag registered in
                                // addedUserIds. handleMessage uses that tag to accept the result
                                // and clear groupsTask.
                                CatalogPanel.this.groupsTask = new ReloadTask(chunk.getSubtitle(), chunk.isOutgoing(), CatalogPanel.this.canManageCatalog(), chunk.getPosition(), chunk.getFooter(), CatalogPanel.this.newRequestTag());
                                CatalogPanel.this.groupsTask.execute(new Void[0]);
                            }
                        } else if (tag instanceof Notice) {
                            Notice notice = (Notice) tag;
                            if (notice.isExpanded()) {
                                if (CatalogPanel.this.contactsTask != null) {
                                    return;
                                }
                                // isMultiSelect always returns false, so member pages started here
                                // never ask for fired members.
                                CatalogPanel.this.contactsTask = new MembersTask(notice.getSubtitle(), CatalogPanel.this.isMultiSelect(), CatalogPanel.this.canManageCatalog(), notice.getOrder(), CatalogPanel.this.newRequestTag());
                                CatalogPanel.this.contactsTask.execute(new Void[0]);
                            } else {
                                // A member row that is not a load-more entry opens the member's
                                // info screen.
                                BaseActivity.openInfo(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount());
                            }
                        }
                    }
                }
            }, new ContactListAdapter.GroupClickListener() {
                @Override
                public void onGroupClick(int groupPosition) {
                    // Header taps toggle the group directly. The new expanded state is persisted
                    // only later, by saveCollapsedGroups.
                    if (CatalogPanel.this.contactsList != null) {
                        if (CatalogPanel.this.contactsList.isGroupExpanded(groupPosition)) {
                            CatalogPanel.this.contactsList.collapseGroup(groupPosition);
                        } else {
                            CatalogPanel.this.contactsList.expandGroup(groupPosition);
                        }
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    Object tag = v.getTag();
                    if (tag == null) {
                        return;
                    }
                    if (tag instanceof Notice) {
                        int slotIndex = ((Notice) tag).getSlotIndex();
                        if (slotIndex != NClient.getRvsId()) {
                            Contact contactElem = (Contact) Catalog.getElement(slotIndex, 2);
                            if (Contact.hasMemberInGroup(slotIndex)) {
                                CatalogPanel.this.confirmRemoveContactItem(contactElem);
                            } else {
                                CatalogPanel.this.requestAddFromItem(contactElem);
                            }
                        }
                    } else if (tag instanceof HistoryChunk) {
                        HistoryChunk chunk = (HistoryChunk) tag;
                        GroupActionState state = CatalogPanel.computeContactDelta(chunk);
                        if (state == null) {
                            return;
                        }
                        boolean canAdd = state.canAdd();
                        if (state.canRemove()) {
                            CatalogPanel.this.deleteGroupMembers(chunk, state);
                        } else if (canAdd) {
                            CatalogPanel.this.addContactGroup(chunk, state);
                        }
                    }
                }
            }, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long-pressing a load-more row or member entry logs its debug data. The event
                    // counts as consumed for any view with a tag.
                    if (v != null && v.getTag() != null) {
                        Object tag = v.getTag();
                        if (tag instanceof HistoryChunk) {
                            HistoryChunk newChunk = (HistoryChunk) tag;
                            if (newChunk.isFinished()) {
                                newChunk.logDebugNote();
                            }
                        } else if (tag instanceof Notice) {
                            Notice item = (Notice) tag;
                            if (item.isExpanded()) {
                                item.logDebugTag();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // Adapter for the local-tree mode. Its listeners are, in turn, the shared context
            // menu, info for any Element, the add/remove toggle, and a long press that opens the
            // same context menu.
            this.userAdapter = new ContactsExpandableAdapter(this.activity, this.groups, this.contactsList, contactMenuListener, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && v.getTag() != null) {
                        Object tag = v.getTag();
                        if (tag instanceof Element) {
                            Element element = (Element) tag;
                            BaseActivity.openInfo(CatalogPanel.this.activity, element.getId(), element.getType());
                        }
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && v.getTag() != null) {
                        Object tag = v.getTag();
                        if (tag instanceof Contact) {
                            Contact contact = (Contact) tag;
                            if (contact.getId() != NClient.getRvsId()) {
                                if (contact.isInSection()) {
                                    CatalogPanel.this.confirmRemoveContactItem(contact);
                                } else {
                                    CatalogPanel.this.requestAddFromItem(contact);
                                }
                            }
                        } else if (tag instanceof UserNode) {
                            UserNode userNodeElem = (UserNode) tag;
                            // For groups the toggle prefers removal over adding, as in the other
                            // modes. A null state, for a node without an element, does nothing.
                            ActionState outs = CatalogPanel.computeMemberDelta(userNodeElem);
                            if (outs == null) {
                                return;
                            }
                            boolean canAdd = outs.canAdd();
                            if (outs.canRemove()) {
                                CatalogPanel.this.deleteGroupFromContacts(userNodeElem, outs);
                            } else if (canAdd) {
                                CatalogPanel.this.addGroupToContacts(userNodeElem, outs);
                            }
                        }
                    }
                }
            }, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (v != null) {
                        contactMenuListener.onClick(v);
                        return true;
                    }
                    return false;
                }
            });
        }
        // Transcript mode 0 turns automatic scrolling off and choice mode 1 allows a single
        // selection. Removing the group indicator hides the default expand arrow, so the adapters'
        // rows are the only visual cue.
        this.contactsList.setTranscriptMode(0);
        this.contactsList.setDivider(null);
        this.contactsList.setScrollbarFadingEnabled(false);
        ListViewUtils.styleListView(this.contactsList, this.activity, false);
        this.contactsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        this.contactsList.setGroupIndicator(null);
        this.contactsList.setChoiceMode(1);
        BaseExpandableListAdapter contactsListAdapter;
        if (enabled) {
            contactsListAdapter = this.contactAdapter;
        } else {
            contactsListAdapter = this.userAdapter;
        }
        // Exactly one adapter is attached to contactsList: the server-driven one or the local-tree
        // one, depending on enabled.
        this.contactsList.setAdapter(contactsListAdapter);
        this.contactsList.setDividerHeight(0);
        this.groupList.setTranscriptMode(0);
        this.groupList.setDivider(null);
        this.groupList.setScrollbarFadingEnabled(false);
        ListViewUtils.styleListView(this.groupList, this.activity, false);
        this.groupList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        this.groupList.setGroupIndicator(null);
        this.groupList.setChoiceMode(1);
        // groupList gets an adapter only in the enabled mode. In the other mode it is styled but
        // has no adapter.
        if (enabled) {
            this.groupList.setAdapter(this.groupAdapter);
        }
        this.groupList.setDividerHeight(0);
        this.listView.setTranscriptMode(0);
        this.listView.setDivider(null);
        this.listView.setScrollbarFadingEnabled(false);
        this.listView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        // Menu for flat search rows. Only rows with elementType 2 get one, and getOrCreateElement
        // creates a catalog element from the row caption when none exists yet, so the menu works
        // for users not loaded before.
        final View.OnClickListener rowMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null) {
                    if (!(v.getTag() instanceof Row)) {
                        return;
                    }
                    Row row = (Row) v.getTag();
                    int elementType = row.elementType;
                    if (elementType != 2) {
                        return;
                    }
                    final Contact contact = (Contact) Catalog.getOrCreateElement(row.elementId, elementType, row.caption);
                    ArrayList<ContextMenus.MenuEntry> items = new ArrayList<>();
                    boolean notSelf = contact.getId() != NClient.getRvsId();
                    // The delete entry appears only for another user who is in a section. The add
                    // entry below is listed for every row, including the current user.
                    if (notSelf ? contact.isInSection() : notSelf) {
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                                StringUtils.getString(R.string.users_catalog_action_delete_user_from_contacts),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                Contact target = contact;
                                if (target == null) {
                                    return;
                                }
                                CatalogPanel.this.confirmRemoveContactItem(target);
                            }
                        }));
                    }
                    items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
                            StringUtils.getString(R.string.users_catalog_action_add_user_to_contacts_caption),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {
                            Contact target = contact;
                            if (target == null) {
                                return;
                            }
                            CatalogPanel.this.requestAddFromItem(target);
                        }
                    }));
                    items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_new_messages",
                            StringUtils.getString(R.string.users_catalog_action_user_messages_caption),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {
                            if (contact == null) {
                                return;
                            }
                            BaseActivity.openUserMessages(CatalogPanel.this.activity, contact.getId());
                        }
                    }));
                    if (contact.isFeedEnabled()) {
                        items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_forums_white",
                                StringUtils.getString(R.string.users_catalog_action_user_forum_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                if (contact == null) {
                                    return;
                                }
                                BaseActivity.openElementForum(CatalogPanel.this.activity, contact);
                            }
                        }));
                    }
                    items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                            StringUtils.getString(R.string.users_catalog_action_user_marks_caption),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {
                            if (contact == null) {
                                return;
                            }
                            BaseActivity.openElementMarks(CatalogPanel.this.activity, contact, false);
                        }
                    }));
                    items.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
                            StringUtils.getString(R.string.users_catalog_action_user_info_caption),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {
                            if (contact == null) {
                                return;
                            }
                            BaseActivity.openElementInfo(CatalogPanel.this.activity, contact);
                        }
                    }));
                    Point touch = CatalogPanel.this.activity.getTouchPoint();
                    int px = touch.x;
                    int py = touch.y;
                    ContextMenus.showMenu(items, CatalogPanel.this.activity, v, px, py, CatalogPanel.this.activity.getScreenWidth(),
                            CatalogPanel.this.activity.getScreenHeight(), false);
                }
            }
        };
        ContactSearchAdapter adapter = this.searchAdapter = new ContactSearchAdapter(this.activity, this.allItems, this.searchDrawableCache, rowMenuListener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null) {
                    Object tag = v.getTag();
                    if (tag instanceof Row) {
                        Row itemElem = (Row) tag;
                        // A load-more row pages either the local search or the server search,
                        // depending on isCatalogItem.
                        if (itemElem.isMore) {
                            if (itemElem.isCatalogItem) {
                                // Local paging asks for 30 rows starting at the row's offset.
                                // appendResults is called with key checking off, so these rows are
                                // always applied.
                                ArrayList<Row> items = UserCatalogUtils.searchMinitels(itemElem.searchText, itemElem.offset, 30);
                                if (items != null && items.size() > 0) {
                                    CatalogPanel.this.appendResults(items, null, false);
                                }
                            } else {
                                // A non-empty checkedKeys means a server page is still pending, so
                                // the tap is ignored until that page arrives or a new search
                                // empties the set.
                                if (CatalogPanel.this.checkedKeys.size() > 0) {
                                    return;
                                }
                                int offs = itemElem.offset;
                                String query = itemElem.searchText;
                                // generateUniqueId registers the key that appendResults must later
                                // find. The description string is only used in log lines.
                                new SearchUsersTask("Поиск",
                                        String.format("word=%s,offset=%d", query, Integer.valueOf(offs)), CatalogPanel.this.activity, query, offs,
                                        CatalogPanel.this, CatalogPanel.this.generateUniqueId()).execute(new Void[0]);
                            }
                        } else {
                            BaseActivity.openInfo(CatalogPanel.this.activity, itemElem.elementId, itemElem.elementType);
                        }
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null) {
                    Object tag = v.getTag();
                    if (tag instanceof Row) {
                        Row itemElem = (Row) tag;
                        // Toggle on a search row. Only user rows (type 2) react, the current user
                        // is skipped, and membership decides between the removal prompt and the
                        // add dialog.
                        if (!itemElem.isMore && itemElem.elementType == 2) {
                            if (itemElem.elementId != NClient.getRvsId()
                                    && Contact.hasMemberInGroup(itemElem.elementId)) {
                                CatalogPanel.this.confirmRemoveContact(itemElem.elementId);
                            } else if (itemElem.elementId != NClient.getRvsId()) {
                                CatalogPanel.this.requestAddUser(itemElem.elementId);
                            }
                        }
                    }
                }
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v != null) {
                    ImageView menuImg = null;
                    try {
                        // Looks up the menu button inside the row, so the menu opened by a long
                        // press is anchored on that button. If the button is missing the press is
                        // not consumed.
                        menuImg = (ImageView) v.findViewById(R.id.ContactsUserMenuImgBtn);
                    } catch (Exception e2) {
                    }
                    if (menuImg != null) {
                        rowMenuListener.onClick(menuImg);
                        return true;
                    }
                }
                return false;
            }
        });
        this.listView.setAdapter(adapter);
        // The status text takes the contact-name size from font settings. Its size in pixels is
        // then used as rootLayout's padding on all four sides; a 42 px text gives 42 px of
        // padding.
        float defaultTextSize = FontSettingsController.getContactsUserNameSize();
        TextStyleUtils.applyTypeface(this.statusText, this.activity);
        TextStyleUtils.setViewTextSize(this.statusText, defaultTextSize);
        int pad = (int) this.statusText.getTextSize();
        this.rootLayout.setPadding(pad, pad, pad, pad);
        // The header stays hidden until showStatus reports an empty result.
        this.headerLayout.setVisibility(View.GONE);
        // Filter tabs are built before initialized is set, so the first refresh already sees the
        // checkbox states.
        updateTabs();
        this.initialized = true;
    }



	// Gathers contacts under one node for the given group element
	private void collapseIntoGroup(HashSet<UserNode> nodes, Element groupField) {
		if (groupField == null) {
			return;
		}

		if (nodes != null && nodes.size() != 0) {
			// cnode is added only after the loop, because adding to the set while its iterator
			// runs would make the next call throw ConcurrentModificationException. Example:
			// {contact A, department D with two children, empty group E, null} ends as {D, cnode
			// with A}.
			UserNode cnode = UserNode.createChild(null, groupField);
			Iterator<UserNode> it = nodes.iterator();
			while (it.hasNext()) {
				UserNode n = it.next();
				boolean remove = n == null;
				if (n != null) {
					Element u = n.getUser();
					if (u != null) {
						if (u instanceof Contact) {
							cnode.addChild(n);
							remove = true;
						} else if (n.childCount() == 0) {
							remove = true;
						}
					} else {
						remove = true;
					}
				}
				if (remove) {
					it.remove();
				}
			}
			nodes.add(cnode);
		}
	}

	/**
	 * True for a super user or a user with edit rights. It selects the staff view in
	 * reloadOwnCatalog, the org-type ordering and the search-results mode of showUsers.
	 */
	public static boolean canEditCatalog() {
		return isSuperUser() || GroupSeeder.hasEditRights();
	}

	public static boolean isSuperUser() {
		return GroupSeeder.hasSuperUserRights();
	}

	/**
	 * Combines the same two rights as canEditCatalog. The result becomes the private-subgroups
	 * flag of the paging tasks.
	 */
	private boolean canManageCatalog() {
		return GroupSeeder.hasEditRights() || GroupSeeder.hasSuperUserRights();
	}

	/**
	 * Runs on message 187. loadStructure's status decides which list shows: a status of 0 or more
	 * shows the catalog tree and hides contactsList, a negative one does the reverse. Only the
	 * first case rebuilds groupItems, on the UI thread under its lock. performSearch needs a count
	 * above 0 to search locally, so with 0 the tree shows but search goes to the server.
	 */
	private boolean updateListVisibility() {
		int status = UserCatalogUtils.loadStructure();
		boolean hasCatalogs = status >= 0;

		if (this.groupList != null) {
			this.groupList.setVisibility(hasCatalogs ? View.VISIBLE : View.GONE);
		}
		if (this.contactsList != null) {
			this.contactsList.setVisibility(hasCatalogs ? View.GONE : View.VISIBLE);
		}
		if (hasCatalogs) {
			final ArrayList<UserCatalogUtils.CatalogNode> nodes = UserCatalogUtils.buildNodeList();
			BaseActivity.runOnUi(this.activity, new Runnable() {
				@Override
				public void run() {
					synchronized (groupItems) {
						groupItems.clear();
						groupItems.addAll(nodes);
						if (groupAdapter != null) {
							groupAdapter.notifyDataSetChanged();
						}

						CatalogPanel.this.restoreCollapsedGroups();
					}
				}
			});
		}
		return hasCatalogs;
	}

	/**
	 * Builds the local tree for userAdapter. The finally block publishes the result to groups on
	 * the UI thread, so an early return or an exception still replaces the list, possibly with an
	 * empty one. A non-null catalog2, the server search result, replaces the whole user catalog as
	 * the source of contacts.
	 */
	private ArrayList<UserNode> reloadOwnCatalog(HashSet<Element> catalog2) {
		final ArrayList<UserNode> result = new ArrayList<>();
		try {
			if (NClient.getGroup() == null) {
				AppLogger.logError("UCRC", "reloadOwnCatalog: !!!no current user!!!");
				return result;
			}
			boolean canEdit = canEditCatalog();
			boolean hasElements = catalog2 != null;
			int count;
			Element orgElement;
			if (canEdit) {
				boolean needId10, needId11, needId500, needShowPremium;
				// Only a super user has the filter tabs, so only for them do the checkboxes
				// decide; everyone else gets every category. Indices 0 to 2 are departments,
				// branches and groups, and 3 is the former-staff box.
				if (isSuperUser()) {
					needId10 = isFilterChecked(0);
					needId11 = isFilterChecked(1);
					needId500 = isFilterChecked(2);
					needShowPremium = isFilterChecked(3);
				} else {
					needId10 = true;
					needId11 = true;
					needId500 = true;
					needShowPremium = true;
				}

				orgElement = ActiveUser.getCurrentUser();
				if (orgElement != null) {
					// While the org element is pending, the panel queues itself with JobWorker,
					// posts 18 with arg1 1 and returns an empty list. A later call with an element
					// that is no longer pending removes the queued task and posts 18 with 1 only
					// while JobWorker.jobExists is set.
					if (orgElement.isPending()) {
						JobWorker.enqueue(this);
						EventBus.post(18, 1, 0, null);
						return result;
					}
					JobWorker.removeTask(this);
					EventBus.post(18, JobWorker.jobExists ? 1 : 0, 0, null);
					ArrayList<Element> catalogList = new ArrayList<>();
					HashSet<Element> coll = new HashSet<>();
					// Section candidates are the live type-10 sections that contain the org, when
					// section access allows, plus the elements parsed from the org's all_sections
					// attribute. App elements are removed afterwards.
					collectSectionMembers(orgElement, coll);
					catalogList.addAll(coll);

					if (catalogList.size() > 0) {
						Iterator<Element> it = catalogList.iterator();
						while (it.hasNext()) {
							Element el = it.next();
							if (el != null) {
								if (Element.isAppElement(el)) {
									it.remove();
								}
							}
						}
					}

					HashSet<Element> elements = new HashSet<>();
					ElementRegistry catEl = Catalog.getCatalog(2);
					// With a search set the found elements are taken as they are. Without one,
					// every type-2 catalog element is a candidate but must be a direct child of
					// the org. Null and state1 elements are rejected in both cases.
					if (hasElements) {
						elements.addAll(catalog2);
					} else {
						catEl.addAllTo(elements);
					}

					Iterator<Element> it = elements.iterator();
					while (it.hasNext()) {
						Element el = it.next();
						boolean rejected = el == null || el.isState1();
						if (!rejected && !hasElements) {
							rejected = !orgElement.containsChild(el);
						}
						if (rejected) {
							it.remove();
						}
					}

					count = elements.size();

					HashSet<Element> orphanedElements = new HashSet<>();
					collectFiredMembers(orgElement, orphanedElements);
					if (orphanedElements.size() > 0) {
						// Without a search set, fired members also add to the count, so an org
						// whose only users are former staff does not fall back to message history.
						if (!hasElements) {
							count += orphanedElements.size();
						}
					}

					// Sections and fired members are merged only when at least one contact
					// remained. An org that has sections but no remaining contacts produces an
					// empty list.
					if (elements.size() > 0) {
						HashSet<Element> elementsSet = new HashSet<>();
						elementsSet.addAll(elements);

						if (catalogList.size() > 0) {
							removeHiddenOrgs(catalogList);
							// Sections are filtered before the merge: hidden ones go first, then
							// the categories switched off in the tabs.
							filterListByType(catalogList, orgElement, needId10, needId11, needId500);
						}
						elementsSet.addAll(catalogList);

						if (!hasElements) {
							// The former-staff box decides whether fired members are added or
							// removed. This is done only for the whole-catalog view, so a search
							// result keeps whatever the server returned.
							if (needShowPremium) {
								elementsSet.addAll(orphanedElements);
							} else {
								elementsSet.removeAll(orphanedElements);
							}
						}

						// The org itself is removed because collapseIntoGroup makes it the parent
						// node for the loose contacts.
						elementsSet.remove(orgElement);

						HashSet<UserNode> nodeSet = UserNode.buildTrees(elementsSet);
						collapseIntoGroup(nodeSet, orgElement);
						// removeInvalidEntries runs last, so the org node from collapseIntoGroup
						// is dropped when it received no contacts, together with every other
						// childless node.
						removeInvalidEntries(nodeSet);
						result.addAll(nodeSet);
					}
				} else {
					AppLogger.logError("UCRC", "reloadOwnCatalog: no inner org element");
					count = 0;
				}
			} else {
				// Users without edit rights see only the contacts that are children of their main
				// section, plus that section's type-10 children, and only when at least one such
				// contact exists. Contact.unknownOrganization is handled like having no section.
				Element mainOrg = NClient.getGroup().getCurrentSection();
				if (mainOrg != null && mainOrg != Contact.unknownOrganization) {

					ArrayList<Element> catElements = new ArrayList<>();
					Catalog.getCatalog(2).addAllTo(catElements);
					ArrayList<Element> groupMembers2 = null;
					for (int i = 0; i < catElements.size(); i++) {
						Element el = catElements.get(i);
						if (el != null && !el.isState1()) {
							if (el instanceof Contact) {
								if (mainOrg.containsChild(el)) {
									if (groupMembers2 == null) {
										groupMembers2 = new ArrayList<>();
									}
									groupMembers2.add(el);
								}
							}
						}
					}

					Iterator<Element> it = mainOrg.getChildLinks().snapshot().iterator();
					ArrayList<Element> groupMembers = null;
					while (it.hasNext()) {
						Element el = it.next();
						if (el != null && !el.isState1() && el.getType() == 10) {
							if (groupMembers == null) {
								groupMembers = new ArrayList<>();
							}
							groupMembers.add(el);
						}
					}

					if (groupMembers2 != null && groupMembers2.size() > 0) {
						HashSet<Element> elements = new HashSet<>();
						elements.addAll(groupMembers2);

						if (groupMembers != null && groupMembers.size() > 0) {
							elements.addAll(groupMembers);
						}

						count = elements.size();

						result.addAll(UserNode.buildTrees(elements));
					} else {
						count = 0;
					}
				} else {
					AppLogger.logInfo("UCRC", "reloadOwnCatalog: no main org");
					count = 0;
				}
				orgElement = null;
			}

			// When nothing was found, and the user cannot edit or no search set was given, the
			// list is filled with users from stored messages, leaving out the own id. Each becomes
			// a root node with no children, so a user without a section still sees people they
			// have talked to.
			if (count == 0 && (!canEdit || !hasElements)) {
				AppLogger.logInfo("UCRC", "reloadOwnCatalog: get users with messages");
				Cursor cursor = null;
				try {
					cursor = DbHelper.queryRaw(SqlQueries.Msgs.selectDistinctUsers());
					if (cursor != null && cursor.getCount() > 0
							&& cursor.moveToFirst()) {
						do {
							int id = cursor.getInt(0);
							if (id != NClient.getRvsId()) {
								Element el = Catalog.getElement(id, 2);
								result.add(UserNode.createChild(null, el));
							}
						} while (cursor.moveToNext());
					}
				} finally {
					// The cursor is closed in finally, so an exception while reading rows still
					// releases it.
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// With edit rights the org node sorts first and non-contact nodes follow the org-type
			// ranking. On the other path orgElement is null, so only the contacts-first rule and
			// caption order apply.
			ItemOrder order = new ItemOrder();
			if (canEditCatalog()) {
				order.first = orgElement;
				order.sortByOrgType = true;
			}
			Collections.sort(result, order);
		} finally {
			// The list is published on every exit path, errors included
			BaseActivity.runOnUi(this.activity, new Runnable() {
				@Override
				public void run() {
					groups.clear();
					groups.addAll(result);
					if (userAdapter != null) {
						userAdapter.notifyDataSetChanged();
						restoreCollapsedGroups();
					}
				}
			});
		}
		return result;
	}

	/**
	 * Drops null and state1 elements and returns how many were removed; a null list gives 0.
	 */
	public static int removeHiddenOrgs(List<Element> list) {
		if (list == null) {
			return 0;
		}
		Iterator<Element> it = list.iterator();
		int counter = 0;
		while (it.hasNext()) {
			Element el = it.next();
			if (el == null || el.isState1()) {
				it.remove();
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Removes nodes that have no children or no element. Root contact nodes with no children are
	 * removed too, which is why collapseIntoGroup first moves contacts under the org node.
	 */
	private void removeInvalidEntries(HashSet<UserNode> nodeSet) {
		if (nodeSet == null || nodeSet.size() == 0) {
			return;
		}

		Iterator<UserNode> it = nodeSet.iterator();
		while (it.hasNext()) {
			UserNode n = it.next();

			boolean m = n == null || n.childCount() == 0;
			if (!m) {
				m = (n == null ? null : n.getUser()) == null;
			}

			if (m) {
				it.remove();
			}
		}
	}

	/**
	 * Asks before removing a user id from the contacts and always returns true. Nothing happens
	 * for a non-positive id, the own id, or a user hasMemberInGroup does not find. Only choice 2
	 * sends the request, and only while online; the job is kept for handleMessage to match.
	 */
	private boolean confirmRemoveContact(final int uid) {
		if (uid <= 0) {
			return true;
		}
		if (uid != NClient.getRvsId() && Contact.hasMemberInGroup(uid)) {
			ChoiceSet cs = new ChoiceSet("Справочник", "Удалить пользователя из контактов?", 2, -1);
			DialogActivity.showDialog(activity, cs, new ChoiceSet.OnChoiceListener() {
				@Override
				public void onChoice(ChoiceSet cs, int choice) {
					if (choice == 2) {
						if (NClient.isOnline()) {
							RequestJob job = ContactsEditor.removeUserFromContacts(uid, activity.getRequestListener(), null);
							if (job != null) {
								removeContactJob = new SoftReference<>(job);
							}
						} else {
							if (BaseActivity.isAlive(activity)) {
								Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
								AppLogger.logWarning("UCRC", "remove user from contacts from menuitem nclient not online");
							}
						}
					}
				}
			}, false);
		}
		return true;
	}

	/**
	 * Same prompt for a Contact object, with membership taken from isInSection. A null contact or
	 * the current user gets no prompt.
	 */
	private boolean confirmRemoveContactItem(final Contact user) {
		if (user == null) {
			return true;
		}
		if (user.getId() != NClient.getRvsId()) {
			if (user.isInSection()) {
				ChoiceSet cs = new ChoiceSet("Справочник", "Удалить пользователя из контактов?", 2, -1);
				DialogActivity.showDialog(activity, cs, new ChoiceSet.OnChoiceListener() {
					@Override
					public void onChoice(ChoiceSet cs, int choice) {
						if (choice == 2) {
							if (NClient.isOnline()) {
								RequestJob job = ContactsEditor.removeUserObjectFromContacts(user, activity.getRequestListener(), null);
								if (job != null) {
									removeContactJob = new SoftReference<>(job);
								}
							} else {
								if (BaseActivity.isAlive(activity)) {
									Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
									AppLogger.logWarning("UCRC", "remove user from contacts from menuitem nclient not online");
								}
							}
						}
					}
				}, false);
			}
		}
		return true;
	}

	/**
	 * Replays the saved state on whichever list is visible: in the enabled mode groupList when it
	 * shows, otherwise contactsList. Nothing happens if that list is hidden. Groups open expanded
	 * unless the string holds '|key=false|', and the delimiters keep keys apart, so '|11=false|'
	 * does not match key 1. A missing list or adapter only logs.
	 */
	private void restoreCollapsedGroups() {
		if (enabled) {
			boolean isDesktop = this.groupList != null && this.groupList.getVisibility() == View.VISIBLE;
			ExpandableListView activeList = isDesktop ? this.groupList : this.contactsList;
			BaseExpandableListAdapter activeAdapter = isDesktop ? this.groupAdapter : this.contactAdapter;
			if (activeList != null && activeAdapter != null) {
				if (activeList.getVisibility() != View.VISIBLE) {
					return;
				}

				String collapsedList = PrefsCache.getString2("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
				int cnt = activeAdapter.getGroupCount();

				SessionManager.logEvent("UCRC", "restore:collapsed>count=" + cnt);

				for (int i = 0; i < cnt; i++) {
					Object g = activeAdapter.getGroup(i);
					String key = null;
					if (isDesktop) {
						UserCatalogUtils.CatalogNode x = (UserCatalogUtils.CatalogNode) g;
						key = x != null ? x.key : null;
					} else {
						HistoryChunk n = (HistoryChunk) g;
						// Server rows use their peer id as the key, the same key
						// saveCollapsedGroups writes.
						key = n != null ? n.getPeerId() : null;
					}
					if (key == null) {
						continue;
					}
					boolean expand = true;
					if (collapsedList.length() > 0) {
						expand = !collapsedList.contains(String.format("|%s=%s|", key, String.valueOf(false)));
					}
					if (expand) {
						SessionManager.logEvent("UCRC", "restore:expand>group_" + (i));
						activeList.expandGroup(i);
					} else {
						SessionManager.logEvent("UCRC", "restore:collapse>group_" + (i));
						activeList.collapseGroup(i);
					}
				}
				return;
			}
		} else {
			if (this.contactsList != null && this.userAdapter != null) {
				if (this.contactsList.getVisibility() != View.VISIBLE) {
					return;
				}

				String collapsedList = PrefsCache.getString2("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
				int cnt = userAdapter.getGroupCount();

				SessionManager.logEvent("UCRC", "restore:collapsed>count=" + cnt);

				for (int i = 0; i < cnt; i++) {
					UserNode n = (UserNode) userAdapter.getGroup(i);
					Element user = n == null ? null : n.getUser();
					if (user == null) {
						continue;
					}
					boolean expand = true;
					if (collapsedList.length() > 0) {
						// In the local mode the key is the element id in decimal, matching the
						// format saveCollapsedGroups uses for this mode.
						expand = !collapsedList.contains(String.format("|%d=%s|", Integer.valueOf(user.getId()), String.valueOf(false)));
					}
					if (expand) {
						SessionManager.logEvent("UCRC", "restore:expand>group_" + (i));
						contactsList.expandGroup(i);
					} else {
						SessionManager.logEvent("UCRC", "restore:collapse>group_" + (i));
						contactsList.collapseGroup(i);
					}
				}
				return;
			}
		}
		SessionManager.logEvent("UCRC", "restore:!!!no lv or adapter");
	}


    /**
     * Shows the add-to-group dialog for a user id and always returns true. Only selection index 0
     * acts: an existing group receives the user, a non-empty new name creates a group with the
     * user, and anything else sends nothing. Offline, a toast replaces the request.
     */
    private boolean requestAddUser(final int selectedId) {
        if (selectedId > 0) {
            ContactGroupDialog.showAddToGroupDialog(activity, selectedId, null, currentUser, new ContactGroupDialog.GroupSelectListener() {
                @Override
                public void onGroupSelected(int index, Element.ContainerElement groupEl, String groupName) {
                    if (index == 0) {
                        if (NClient.isOnline()) {
                            RequestJob reqUser = null;
                            if (groupEl != null) {
                                reqUser = ContactsEditor.addUserToGroup(
                                        selectedId, groupEl,
                                        activity.getActivityHandler(), null
                                );
                            } else if (groupName != null && groupName.length() > 0) {
                                reqUser = ContactsEditor.addUserToNewGroup(
                                        selectedId, groupName,
                                        activity.getActivityHandler(), null
                                );
                            }
                            if (reqUser != null) {
                                addContactJob = new SoftReference<RequestJob>(reqUser);
                            }
                        } else if (BaseActivity.isActivityAlive(activity)) {
                            Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                            AppLogger.logWarning("UCRC", "add user to contacts group from menuitem nclient not online");
                        }
                    }
                }
            }, 0);
        }
        return true;
    }

    /**
     * Same dialog for a Contact, seeded with the contact's main section. Requests go through the
     * object-based ContactsEditor calls, and the job lands in the same shared addContactJob.
     */
    private boolean requestAddFromItem(final Contact selected) {
        if (selected != null) {
            ContactGroupDialog.showAddToGroupDialog(activity, selected.getId(), selected.mainSection, currentUser, new ContactGroupDialog.GroupSelectListener() {
                @Override
                public void onGroupSelected(int index, Element.ContainerElement groupEl, String groupName) {
                    if (index == 0) {
                        if (NClient.isOnline()) {
                            RequestJob reqUser = null;
                            if (groupEl != null) {
                                reqUser = ContactsEditor.addUserObjectToGroup(
                                        selected, groupEl,
                                        activity.getActivityHandler(), null
                                );
                            } else if (groupName != null && groupName.length() > 0) {
                                reqUser = ContactsEditor.addUserObjectToNewGroup(
                                        selected, groupName,
                                        activity.getActivityHandler(), null
                                );
                            }
                            if (reqUser != null) {
                                addContactJob = new SoftReference<RequestJob>(reqUser);
                            }
                        } else if (BaseActivity.isActivityAlive(activity)) {
                            Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                            AppLogger.logWarning("UCRC", "add user to contacts group from menuitem nclient not online");
                        }
                    }
                }
            }, 0);
        }
        return true;
    }

    /**
     * Compares the members of the node's group with the members of the contact group
     * that has the same title.
     */
    public static ActionState computeMemberDelta(UserNode node) {
        Element contactGroup = null;
        if (node == null) {
            return null;
        }
        Element nodeElement = node.getUser();
        if (nodeElement == null) {
            return null;
        }
        ActionState state = new ActionState();
        // extra receives every contact of the node except the element NClient.getGroup() returns.
        // Example: node contacts {A, B, C} and a contact group with the same title holding {A, D}
        // give selected {A}, items {B, C} and multiSelect true, so both remove and add are
        // offered.
        HashSet<Element> members = collectMembers(node);
        if (NClient.getGroup() != null) {
            members.remove(NClient.getGroup());
        }
        if (members.size() == 0) {
            return state;
        }
        state.addAllExtra(members);
        // The whole catalog -1 is scanned for a live container whose title equals the node's. The
        // first match wins, so two contact groups with one title resolve to whichever the registry
        // lists first.
        ElementRegistry registry = Catalog.getCatalog(-1);
        ArrayList<Element> list = new ArrayList<Element>();
        registry.addAllTo(list);
        Iterator<Element> iterator = list.iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                Element candidate = iterator.next();
                if (candidate != null && !candidate.isState1() && !candidate.isState11()
                        && candidate instanceof Element.ContainerElement) {
                    if (candidate.getTitle().equals(nodeElement.getTitle())) {
                        contactGroup = candidate;
                        break;
                    }
                }
            }
        }
        // Without a matching group every contact can be added. multiSelect stays false, so
        // canRemove is false.
        if (contactGroup == null) {
            state.addAllItems(members);
            return state;
        }
        state.multiSelect = true;
        HashSet<Element> groupMembers = contactGroup.getChildLinks().snapshot();
        // An empty matching group still sets multiSelect, but nothing can be removed because
        // selected stays null.
        if (groupMembers.size() == 0) {
            state.addAllItems(members);
            return state;
        }
        for (Element member : members) {
            if (member != null) {
                if (groupMembers.remove(member)) {
                    state.addSelected(member);
                    continue;
                }
                state.addItem(member);
            }
        }
        return state;
    }

    /**
     * Key-based counterpart for catalog nodes. It returns null unless both ids are positive, the
     * node is not a placeholder and all its children are loaded (the last two come in as personal
     * and active), so partly loaded groups get no add or remove.
     */
    public static GroupActionState computeGroupDelta(int creatorId, int chatId, String title, boolean personal,
            boolean active, ArrayList<String> memberIds) {
        Element contactGroup = null;
        if (creatorId > 0 && chatId > 0 && !personal && active) {
            GroupActionState state = new GroupActionState();
            HashSet<String> ids = new HashSet<String>();
            if (memberIds != null) {
                ids.addAll(memberIds);
            }
            Element self = NClient.getGroup();
            if (self != null) {
                // The own id is taken out of ids only. extraKeys below receives the full memberIds
                // list, own id included.
                ids.remove(self.getTalvovanId());
            }
            if (ids.size() == 0) {
                return state;
            }
            state.addAllExtraKeys(memberIds);
            ElementRegistry registry = Catalog.getCatalog(-1);
            ArrayList<Element> list = new ArrayList<Element>();
            registry.addAllTo(list);
            Iterator<Element> iterator = list.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Element candidate = iterator.next();
                    if (candidate != null && !candidate.isState1() && !candidate.isState11()
                            && candidate instanceof Element.ContainerElement) {
                        if (candidate.getTitle().equals(title)) {
                            contactGroup = candidate;
                            break;
                        }
                    }
                }
            }
            // Without a matching group every key of the node is addable and multiSelect stays
            // false.
            if (contactGroup == null) {
                state.addAllKeys(memberIds);
                return state;
            }
            state.multiSelect = true;
            HashSet<Element> groupMembers = contactGroup.getChildLinks().snapshot();
            if (groupMembers.size() == 0) {
                state.addAllKeys(memberIds);
                return state;
            }
            // This walks the contact group's members, not the node's. A member whose id is among
            // the node's keys becomes selected, and any other member goes to keys. Example: node
            // keys {a, b} and contact-group ids {a, c} give selectedKeys {a} and keys {c}.
            for (Element member : groupMembers) {
                if (member != null) {
                    String memberId = member.getTalvovanId();
                    if (memberId != null) {
                        if (ids.remove(memberId)) {
                            state.addSelectedKey(memberId);
                            continue;
                        }
                        state.addKey(memberId);
                    }
                }
            }
            return state;
        }
        return null;
    }

    /**
     * Notice-based counterpart for server group rows. A row qualifies only if it is not outgoing,
     * not finished and can load more, and its page size and page offset, which play creatorId and
     * chatId, are both positive.
     */
    public static GroupActionState computeContactDelta(HistoryChunk chat) {
        Element contactGroup = null;
        if (chat != null && !chat.isOutgoing() && !chat.isFinished() && chat.canLoadMore()) {
            int creatorId = chat.getPageSize();
            int chatId = chat.getPageOffset();
            if (creatorId > 0 && chatId > 0) {
                GroupActionState state = new GroupActionState();
                HashSet<String> ids = getMemberIds(chat);
                Element self = NClient.getGroup();
                if (self != null) {
                    ids.remove(self.getTalvovanId());
                }
                if (ids.size() == 0) {
                    return state;
                }
                // extra holds every entry of the row, own entry included. deleteGroupMembers sends
                // all of them.
                state.addAllExtra(chat.getEntries());
                ElementRegistry registry = Catalog.getCatalog(-1);
                ArrayList<Element> list = new ArrayList<Element>();
                registry.addAllTo(list);
                Iterator<Element> iterator = list.iterator();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        Element candidate = iterator.next();
                        if (candidate != null && !candidate.isState1() && !candidate.isState11()
                                && candidate instanceof Element.ContainerElement) {
                            if (candidate.getTitle().equals(chat.getTitle())) {
                                contactGroup = candidate;
                                break;
                            }
                        }
                    }
                }
                if (contactGroup != null) {
                    state.multiSelect = true;
                    HashSet<Element> groupMembers = contactGroup.getChildLinks().snapshot();
                    if (groupMembers.size() != 0) {
                        for (Element member : groupMembers) {
                            if (member != null) {
                                String memberId = member.getTalvovanId();
                                if (memberId != null) {
                                    // Each contact-group member is wrapped in a new Notice keyed
                                    // by its id and tagged with the row's peer id. If its id is
                                    // among the row's type-2 addresses it is selected; otherwise
                                    // it goes to items.
                                    Notice entry = new Notice(false, memberId, null, null, null, null, false, chat.getPeerId(), -1);
                                    if (ids.remove(memberId)) {
                                        state.addSelected(entry);
                                        continue;
                                    }
                                    state.addItem(entry);
                                }
                            }
                        }
                        return state;
                    }
                }
                // Without a matching group, or with an empty one, every entry of the row is
                // addable. multiSelect stays false only when no group matched.
                state.addAllItems(chat.getEntries());
                return state;
            }
        }
        return null;
    }

    /**
     * Saves the collapsed groups of the visible list; each collapsed group is stored as "|key=false|".
     */
    private void saveCollapsedGroups() {
        if (enabled) {
            ExpandableListView view = groupList;
            boolean useGroupList = view != null && view.getVisibility() == View.VISIBLE;
            ExpandableListView listView = useGroupList ? groupList : contactsList;
            BaseExpandableListAdapter adapter;
            if (useGroupList) {
                adapter = groupAdapter;
            } else {
                adapter = contactAdapter;
            }
            if (listView != null && adapter != null) {
                String collapsed = PrefsCache.getString("INI_SECTION_USER_CATALOG",
                        "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
                int groupCount = adapter.getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    String key;
                    if (useGroupList) {
                        UserCatalogUtils.CatalogNode group = (UserCatalogUtils.CatalogNode) adapter.getGroup(i);
                        key = group != null ? group.key : null;
                    } else {
                        HistoryChunk group = (HistoryChunk) adapter.getGroup(i);
                        key = group != null ? group.getPeerId() : null;
                    }
                    if (key != null) {
                        boolean groupExpanded = listView.isGroupExpanded(i);
                        String entry = String.format("|%s=%s|", key, String.valueOf(false));
                        // Each visible group's entry is removed first and appended again only
                        // while the group is collapsed, so expanding a group deletes its entry.
                        // Entries for groups not in the adapter are left as they are. Example:
                        // '|A=false|' with A now expanded and B collapsed becomes '|B=false|'.
                        collapsed = collapsed.replace(entry, "");
                        if (!groupExpanded) {
                            collapsed = String.format("%s%s", collapsed, entry);
                        }
                    }
                }
                AppLogger.logDebug("UCRC", "catalogStore:collapsed>" + collapsed);
                PrefsCache.putString("INI_SECTION_USER_CATALOG",
                        "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", collapsed, true);
            }
        } else if (contactsList != null && userAdapter != null) {
            String collapsed = PrefsCache.getString("INI_SECTION_USER_CATALOG",
                    "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
            int groupCount = userAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                UserNode group = (UserNode) userAdapter.getGroup(i);
                Element element = group == null ? null : group.getUser();
                if (element != null) {
                    int elementId = element.getId();
                    boolean groupExpanded = contactsList.isGroupExpanded(i);
                    // The local mode keys entries by element id, written with %d, to match
                    // restoreCollapsedGroups.
                    String entry = String.format("|%d=%s|", Integer.valueOf(elementId), String.valueOf(false));
                    collapsed = collapsed.replace(entry, "");
                    if (!groupExpanded) {
                        collapsed = String.format("%s%s", collapsed, entry);
                    }
                }
            }
            AppLogger.logDebug("UCRC", "catalogStore:collapsed>" + collapsed);
            PrefsCache.putString("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE",
                    collapsed, true);
        }
    }

    /**
     * An empty string means every group opens expanded on the next restore. showUsers and
     * showGroups call this when isGroup is true.
     */
    private void clearCollapsedGroups() {
        PrefsCache.putString("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "",
                true);
    }

    private boolean isFeedEnabled(int type, int id) {
        HashMap<String, String> params = TagParser.parseStringMap(StringUtils.valueOrDefault(ElementTable.Entry.find(id,
                type).getField("EL_CONTENT"), "null"));
        // The stored content of the element is parsed into a map. Example: a type-2 user without
        // feed_enabled gives false, any other type without it gives true, and the value '1'
        // enables either.
        String defaultValue = type == 2 ? "0" : "1";
        return StringUtils.orDefault(params.get("feed_enabled"), defaultValue).equals("1");
    }

    /**
     * Adds the type-2 elements listed in the fired_members attribute, read as a JSON array of
     * objects with user_guid. Entries without a positive id are skipped, and a parse error is
     * logged with whatever was added so far kept.
     */
    private void collectFiredMembers(Element element, HashSet<Element> result) {
        if (element != null && result != null) {
            String firedMembers = element.getAttribute("fired_members", null);
            if (firedMembers == null) {
                return;
            }
            try {
                JSONArray array = JsonUtils.parseJsonArray(firedMembers);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (jsonObject != null) {
                            // The default -1000 makes an entry without user_guid fail the positive
                            // check below.
                            int userGuid = JsonUtils.optInt(jsonObject, "user_guid", -1000);
                            if (userGuid > 0) {
                                Element user = Catalog.getElement(userGuid, 2);
                                if (user != null) {
                                    result.add(user);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    private void collectSectionMembers(Element element, HashSet<Element> result) {
        if (element != null && result != null) {
            if (AccessRights.hasSectionAccess() || AccessRights.hasSectionEditAccess()) {
                ElementRegistry registry = Catalog.getCatalog(10);
                HashSet<Element> sections = new HashSet<Element>();
                registry.addAllTo(sections);
                Iterator<Element> iterator = sections.iterator();
                while (iterator.hasNext()) {
                    Element section = iterator.next();
                    // Keeps the live type-10 sections that contain the element as a descendant;
                    // every other section is removed from the copy before it is added to the
                    // result.
                    if (section != null && !section.isState1() && section.hasDescendant(element, false)) {
                        continue;
                    }
                    iterator.remove();
                }
                result.addAll(sections);
            }
            String allSections = element.getAttribute("all_sections", null);
            if (allSections == null) {
                return;
            }
            // all_sections is read even without section access, so an org can still list its
            // sections through this attribute.
            Catalog.parseElementsWithDefault(result, allSections, 4);
        }
    }

    /**
     * Keeps only the departments, branches and other units that are switched on.
     */
    private void filterListByType(ArrayList<Element> list, Element parent, boolean showDepartments,
            boolean showBranches, boolean showOthers) {
        if (list != null && list.size() != 0) {
            if (showDepartments && showBranches && showOthers) {
                return;
            }
            // Both all-on and all-off leave the list unchanged, so unticking every box shows every
            // category.
            if (!showDepartments && !showBranches && !showOthers) {
                return;
            }
            Iterator<Element> iterator = list.iterator();
            if (iterator == null) {
                return;
            }
            while (iterator.hasNext()) {
                Element element = iterator.next();
                boolean remove = element == null;
                if (!remove) {
                    // Type-10 elements follow the departments switch whatever their attribute
                    // says. Other elements are matched by their lower-cased org type.
                    if (element.getType() != 10) {
                        String orgType = getOrgType(element);
                        if (!orgType.equals("отдел")) {
                            if (orgType.equals("филиал")) {
                                remove = !showBranches;
                            } else {
                                remove = !showOthers;
                            }
                        } else {
                            remove = !showDepartments;
                        }
                    } else {
                        remove = !showDepartments;
                    }
                }
                if (remove) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Root request without a target group, position or reload flag, so showGroups saves the
     * collapsed state instead of clearing it.
     */
    private void requestCatalogRoot() {
        sendCatalogRequest(null, -1, false);
    }

    /**
     * Starts a RootInfoTask for the current group. Nothing happens in the local mode, while
     * isLoading is set, or without a current group. In RootInfoTask's parameters, position becomes
     * pageSize (items_on_page when positive, else 15), onlyChanges becomes reload, box 3 becomes
     * firedOnly, catalog access becomes privateOnly, the filter text becomes subgroupType and a
     * new tag becomes title.
     */
    private void sendCatalogRequest(Element group, int position, boolean onlyChanges) {
        if (enabled) {
            if (isLoading) {
                return;
            }
            Element parent = getCurrentGroup();
            if (parent == null) {
                AppLogger.logError("UCPC", "sendRequestForCatalog no parent!");
                return;
            }
            boolean hasAccess = AccessRights.hasCatalogAccess() || AccessRights.hasCatalogEditAccess();
            boolean filterChecked = isFilterChecked(3);
            String filterText = getFilterTypes();
            String groupId = group != null ? group.getTalvovanId() : null;
            new RootInfoTask(parent.getTalvovanId(), groupId, position, onlyChanges, filterChecked, hasAccess, filterText,
                    newRequestTag()).execute(new Void[0]);
        }
    }

    /**
     * Lower-cased org-type attribute. A null element or a missing attribute gives an empty string,
     * which filterListByType treats as another unit.
     */
    private String getOrgType(Element element) {
        if (element == null) {
            return "";
        }
        return element.getAttribute("group_in_org_type", "").toLowerCase();
    }

    private static Notice parseContact(JSONObject object, boolean selected, String chatKey) {
        Notice member = null;
        if (object == null) {
            return null;
        }
        // An entry without minitel yields null and its caller skips it. The minitel becomes the
        // entry's address, and chatKey ties the entry to its group.
        String minitel = JsonUtils.optString(object, "minitel", null);
        if (minitel != null) {
            String firstName = JsonUtils.optString(object, "name_1", null);
            String lastName = JsonUtils.optString(object, "name_2", null);
            String photoUrl = JsonUtils.optString(object, "photo_url", null);
            String name = JsonUtils.optString(object, "name", null);
            member = new Notice(selected, minitel, photoUrl, name, firstName, lastName, false, chatKey, -1);
        }
        return member;
    }


	private static final String tag = "UCRC";

	/**
	 * Always false. Callers pass it as the fired-members flag of member paging.
	 */
	public boolean isMultiSelect() { return false; }

	/**
	 * Reports contactsList, not groupList. An INVISIBLE list also counts as visible, since only
	 * GONE returns false.
	 */
	public boolean isGroupListVisible() {
		return contactsList != null && contactsList.getVisibility() != View.GONE;
	}

	/**
	 * Runs on message 86. It redraws the adapters of the current mode and the search adapter
	 * without changing their data.
	 */
	public void refreshAdapters() {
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

		// A state handed over by the check-box path is reused. The menu path passes null, and the
		// state is computed again here, so it reflects changes made since the menu opened.
		final ActionState captured = (adapterState != null) ? adapterState : computeMemberDelta(node);

		if (captured == null) {
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
				AppLogger.logWarning(tag, "deleteGroupFromContacts no state");
			}
			return;
		}

		// Removal needs a matching contact group (multiSelect) that already holds at least one of
		// the node's contacts.
		String reason = null;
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
					if (choice == 2) {
						// captured.extra, every contact of the node, is sent with the group
						// element. The job replaces the shared removeGroupJob only when one was
						// created.
						RequestJob job = ContactsEditor.removeGroupWithUsersByGroup(node.getUser(), captured.extra, activity.getRequestListener(), null);
						// A null job leaves the previous removeGroupJob in place. Because the
						// reference is soft, the job it holds may already be cleared.
						if (job != null) {
							removeGroupJob = new SoftReference<>(job);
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

		// Same flow as deleteGroupFromContacts for a server row, reading the Notice-based
		// selection.
		final GroupActionState capturedState = (captured != null) ? captured : computeContactDelta(group);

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
						// The request gets the slot index of every entry in extra, together with
						// the row's title and page info, not only the selected entries.
						ArrayList<Integer> selected = new ArrayList<>();
						HashSet<Notice> hashSet = capturedState.extra;
						if (hashSet != null) {
							for (Notice item : hashSet) {
								if (item != null) {
									selected.add(item.getSlotIndex());
								}
							}
						}

						SessionManager.IntPair pageInfo = group.getPageInfo();
						RequestJob job = ContactsEditor.removeGroupWithUsersFromContacts(group.getTitle(), pageInfo, selected, activity.getRequestListener(), null);
						if (job != null) {
							removeGroupJob = new SoftReference<>(job);
						}
					}
				}
			}, false);
		}
	}

	/**
	 * Adds a white filter checkbox tagged with id and registers it under that id for
	 * isFilterChecked. An empty label, a missing container or a dead activity adds nothing. Adding
	 * an id again replaces the map entry, while the old view remains unless the container was
	 * cleared first, as updateTabs does.
	 */
	public void addCheckBox(String text, int id, int padding, View.OnClickListener listener, boolean checked) {

		LinearLayout cbc = checkBoxContainer;
		if (cbc == null) { return; }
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

			HashMap<Integer, CheckBox> map = checkBoxes;
			if (map != null) {
				map.put(id, checkBox);
			}
		}
	}

	/**
	 * Builds one group row from a subgroup object. 'info' gives name and minitel, and 'members'
	 * gives entries through parseContact, each tied to this group's minitel. Returns null without
	 * 'info'. Entries are appended with a load-more flag that is true unless members_last_page is
	 * set; with no members nothing is appended.
	 */
	private static HistoryChunk parseGroupInfo(JSONObject jsonObject,
											   boolean privateOwn,
											   String rootNodeMinitel,
											   String previousNodeMinitel,
											   String rootNodeName,
											   String query) {

		HistoryChunk result = null;

		if (jsonObject != null) {
			JSONObject info = JsonUtils.optJsonObject(jsonObject, "info", null);
			if (info != null) {

				String minitel = JsonUtils.optString(info, "minitel", "");
				String name = JsonUtils.optString(info, "name", "");
				result = new HistoryChunk(privateOwn, name, minitel, previousNodeMinitel, rootNodeMinitel, rootNodeName);
				JsonUtils.optInt(jsonObject, "offset", 0);
				boolean isMembersLast = JsonUtils.optBoolean(jsonObject, "members_last_page", false);
				ArrayList<Notice> membersList = new ArrayList<>();

				// Получаем массив контактов группы
				JSONArray membersArray = JsonUtils.optJsonArray(jsonObject, "members", null);

				if (membersArray != null && membersArray.length() > 0) {
					for (int i = 0; i < membersArray.length(); i++) {
						JSONObject memberObject = null;
						try {
							// Unreadable array items are skipped, so one bad member does not drop
							// the whole group.
							memberObject = membersArray.getJSONObject(i);
						} catch (Exception ignore) { }
						if (memberObject != null) {
							Notice contact = parseContact(memberObject, privateOwn, minitel);
							if (contact != null) {
								membersList.add(contact);
							}
						}
					}
				}

				if (membersList.size() > 0) {
					result.appendEntries(membersList, !isMembersLast, query);
				}
			}
		}

		return result;
	}

	/**
	 * Search parameters with the root group appended. SearchUsersTask uses this, and performSearch
	 * also uses it to decide whether a query is empty.
	 */
	public static String getSearchParams(String word, int offset) { return buildSearchParams(word, offset, true); }

	/**
	 * Example: word 'a b', offset 30, a super user whose current user has id 7:
	 * '&word=a+b&limit=30&offset=30&mode=subjects&types=user&company_id=7&is_solr_search_wildcard=1',
	 * followed by '&root_group=' and the current group's uid when isNoRandomWord is set. A null or
	 * empty word, or an encoding error, gives an empty string.
	 */
	public static String buildSearchParams(String word, int offset, boolean isNoRandomWord) {
		if (word == null || word.length() == 0) {
			return "";
		}

		String params = "";
		String companyParam = "";
		try {
			params = String.format("&word=%s&limit=%d&offset=%d", URLEncoder.encode(word, "utf-8"), 30, offset);
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logError(tag, "getSearchParams error " + e.getMessage());
			return "";
		}

		if (isSuperUser()) {
			Element currentUser = ActiveUser.getCurrentUser();
			if (currentUser != null) {
				int companyId = currentUser.getId();
				if (companyId > 0) {
					companyParam = String.format("&company_id=%d&is_solr_search_wildcard=1", companyId);
				}
			}
		}

		params = String.format("%s&mode=subjects&types=user%s", params, companyParam);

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

		// Example: departments and groups ticked give 'department,group'. Users without the tabs
		// read false for every index, so they get an empty string and no subgroup filter.
		for (int i = 0; i < list.size(); i++) {
			result = String.format("%s%s%s", result, (i > 0) ? "," : "", list.get(i));
		}

		return result;
	}

	private String generateUniqueId() {
		// Example: if 'X_100' is already pending, the result is 'X_100X_100'. The key goes into
		// checkedKeys here, which makes the search list wait for this page.
		String uniqueId = String.format("%s_%d", toString(), System.currentTimeMillis());
		String result = uniqueId;
		// Дописываем исходный идентификатор, пока результат не станет уникальным
		while(checkedKeys.contains(result)) {
			result = String.format("%s%s", result, uniqueId);
		}
		checkedKeys.add(result);
		return result;
	}

	/**
	 * Falls back to the group from GroupSeeder.getDoskaGroup when there is no current user. A null
	 * result stops sendCatalogRequest.
	 */
	private Element getCurrentGroup() {
		Element group = ActiveUser.getCurrentUser();
		if (group == null) {
			group = GroupSeeder.getDoskaGroup();
		}
		return group;
	}

	/**
	 * The user catalog is searched while the catalog tree drives the lists.
	 */
	private boolean isUserSearch() {
		return enabled;
	}

	/**
	 * Kind 10 is an organization, whose catalog lists its staff.
	 */
	private boolean isStaffCatalog() {
		Element group = getCurrentGroup();
		return group != null && group.getType() == 10;
	}

	/**
	 * Uid of the group from getCurrentGroup, or null. It seeds UserCatalogUtils.structureKey and
	 * the sync flag of person paging.
	 */
	private String getCurrentGroupId() {
		Element group = getCurrentGroup();
		return group == null ? null : group.getUid();
	}

	/**
	 * Only direct children that are Contacts count; deeper descendants are not visited.
	 */
	private static HashSet<Element> collectMembers(UserNode userNode) {
		HashSet<Element> hashSet = new HashSet<>();
		if (userNode != null) {
			Iterator<UserNode> iterator = userNode.childIterator();
			while (iterator.hasNext()) {
				UserNode childNode = iterator.next();
				if (childNode != null && childNode.getUser() != null) {
					Element group = childNode.getUser();
					if (group != null && (group instanceof Contact)) {
						hashSet.add(group);
					}
				}
			}
		}
		return hashSet;
	}

	/**
	 * False when the tabs were never built, for example for users who are not super users, and for
	 * an index with no checkbox.
	 */
	public boolean isFilterChecked(int filterIndex) {
		if (checkBoxes != null && checkBoxes.size() != 0) {
			CheckBox checkBox = checkBoxes.get(filterIndex);
			if (checkBox != null) {
				return checkBox.isChecked();
			}
		}
		return false;
	}

	/**
	 * Must be called once, with the panel's views, before onResume. It stores the views and runs
	 * setupViews, which needs most of them non-null.
	 */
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

		setupViews();
	}


    /**
     * Catalog-node version of group removal. It checks the key-based selection,
     * hasSelectedMembers(true), because computeGroupDelta fills selectedKeys rather than selected.
     */
    public void removeGroupFromContacts(UserCatalogUtils.CatalogNode catalogNode, GroupActionState groupActionState) {
        ChoiceSet dialogue;

        if (!NClient.isOnline()) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroup nclient not online");
                return;
            } else {
                return;
            }
        }

        GroupActionState state = groupActionState;
        if (state == null) {
            // Collect keys of children without a placeholder
            ArrayList<String> subKeys = new ArrayList<>();
            boolean hasNoPlaceholder = true;
            for (int i = 0; i < catalogNode.children.size(); i++) {
                UserCatalogUtils.CatalogNode child = catalogNode.children.get(i);
                if (child != null) {
                    if (child.isMore) {
                        hasNoPlaceholder = false;
                    } else {
                        subKeys.add(child.key);
                    }
                }
            }
            state = computeGroupDelta(catalogNode.getType(), catalogNode.getSubtype(), catalogNode.name, catalogNode.isMore, hasNoPlaceholder, subKeys);
        }
        // computeGroupDelta may return null, so a computed state is checked here as well as a
        // passed-in one.
        if (state == null) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "deleteGroupFromContacts no state");
                return;
            } else {
                return;
            }
        }

        String groupRemovalInfo = null;
        if (!state.multiSelect) {
            groupRemovalInfo = "Нельзя выполнить действие, группа не в контактах";
        }
        else if (!state.hasSelectedMembers(true))
            groupRemovalInfo = "Нельзя выполнить действие, нет пользователей для удаления из группы в контактах";
        if (groupRemovalInfo != null) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, groupRemovalInfo, Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", String.format("removeGroup no remove reason=\"%s\"", groupRemovalInfo));
                return;
            } else {
                return;
            }
        }

        dialogue = new ChoiceSet("Справочник", String.format("Удалить пользователей группы \"%s\" из соответствующей группы контактов?", catalogNode.name), 2, -1);
        // This copy is final so the listener can capture it, because state is
        // reassigned above.
        final GroupActionState selectedState = state;
        DialogActivity.showDialog(this.activity, dialogue, new ChoiceSet.OnChoiceListener() {
            @Override
            public void onChoice(ChoiceSet dialogue, int index) {
                if (index == 2) {
                    HashSet<String> subKeys = new HashSet();
                    if (selectedState.selectedKeys != null) {
                        Iterator<String> it = selectedState.selectedKeys.iterator();
                        if (it != null) {
                            while (it.hasNext()) {
                                // Only ids whose parsed pair has both parts non-negative are sent,
                                // as their y part, the numeric id, as the search parsers also read
                                // it. Example: a key that parses to (2, 15) adds '15'.
                                SessionManager.IntPair p = Element.parseTalvovanId(it.next());
                                if (p.x >= 0 && p.y >= 0)
                                    subKeys.add(String.valueOf(p.y));
                            }

                        }
                    }

                    RequestJob request = ContactsEditor.removeGroupWithUsersByInfo(catalogNode, subKeys, activity.getRequestContext(), null);
                    if (request != null) {
                        removeGroupJob = new SoftReference(request);
                    }
                }
            }
        }, false);
    }
    /**
     * Needs the node to have contacts (extra) and at least one that is not yet in the matching
     * group (items). Only the items are sent, so contacts already in the group are not added
     * again.
     */
    public void addGroupToContacts(final UserNode parent, ActionState actionState) {
        ChoiceSet dialogue;

        if (!NClient.isOnline()) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroup nclient not online");
                return;
            } else {
                return;
            }
        }

        ActionState recActionState = actionState == null ? computeMemberDelta(parent) : actionState;
        if (recActionState == null) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroupToContacts no state");
                return;
            } else {
                return;
            }
        }

        String addAllowedInfo = null;
        if (!recActionState.hasExtra())
            addAllowedInfo = "Нельзя выполнить действие, в группе нет пользователей";
        else if (!recActionState.hasItems())
            addAllowedInfo = "Нельзя выполнить действие, все пользователи уже добавлены";

        if (addAllowedInfo != null) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, addAllowedInfo, Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", String.format("addGroup no add reason=\"%s\"", addAllowedInfo));
                return;
            } else {
                return;
            }
        }

        dialogue = new ChoiceSet("Справочник", String.format("Добавить пользователей группы \"%s\" в соответствующую группу контактов?", parent.getUser().getCaption()), 2, -1);
        DialogActivity.showDialog(this.activity, dialogue, new ChoiceSet.OnChoiceListener() {
            @Override
            public void onChoice(ChoiceSet dialogue, int index) {
                if (index == 2) {
                    RequestJob request = ContactsEditor.addGroupOfUsersToContactsByGroup(parent.getUser(), recActionState.items, activity.getRequestContext(), null);
                    if (request != null) {
                        addGroupJob = new SoftReference(request);
                    }
                }
            }
        }, false);
    }

    /**
     * Sends the slot indices of the row's addable entries, together with its title and page info.
     */
    public void addContactGroup(final HistoryChunk historyChunk, final GroupActionState groupActionState) {
        ChoiceSet dialogue;

        if (!NClient.isOnline()) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroup nclient not online");
                return;
            } else {
                return;
            }
        }

        GroupActionState usedGroupActionState = groupActionState == null ? computeContactDelta(historyChunk) : groupActionState;
        if (usedGroupActionState == null) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroupToContacts no state");
                return;
            } else {
                return;
            }
        }

        String addAllowedInfo = null;
        if (!usedGroupActionState.hasExtraMembers())
            addAllowedInfo = "Нельзя выполнить действие, в группе нет пользователей";
        else if (!usedGroupActionState.hasMembers())
            addAllowedInfo = "Нельзя выполнить действие, все пользователи уже добавлены";

        if (addAllowedInfo != null) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, addAllowedInfo, Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", String.format("addGroup no add reason=\"%s\"", addAllowedInfo));
                return;
            } else {
                return;
            }
        }

        dialogue = new ChoiceSet("Справочник", String.format("Добавить пользователей группы \"%s\" в соответствующую группу контактов?", historyChunk.getTitle()), 2, -1);
        DialogActivity.showDialog(this.activity, dialogue, new ChoiceSet.OnChoiceListener() {
            @Override
            public void onChoice(ChoiceSet dialogue, int index) {
                if (index == 2) {
                    ArrayList<Integer> numbers = new ArrayList();
                    if (usedGroupActionState.items != null) {
                        Iterator<Notice> it = usedGroupActionState.items.iterator();
                        while (it.hasNext()) {
                            Notice userChunkData = it.next();
                            if (userChunkData != null) {
                                numbers.add(userChunkData.getSlotIndex());
                            }
                        }
                    }

                    SessionManager.IntPair pageInfo = historyChunk.getPageInfo();
                    RequestJob request = ContactsEditor.addGroupOfUsersToContacts(historyChunk.getTitle(), pageInfo, numbers, activity.getRequestContext(), null);
                    if (request != null) {
                        addGroupJob = new SoftReference(request);
                    }
                }
            }
        }, false);
    }

    public void addContactGroupFromRequest(final UserCatalogUtils.CatalogNode catalogNode, final GroupActionState groupActionState) {
        ChoiceSet dialogue;

        if (!NClient.isOnline()) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroup nclient not online");
                return;
            } else {
                return;
            }
        }

        GroupActionState state = groupActionState;
        if (state == null) {
            // Collect keys of children without a placeholder
            ArrayList<String> subKeys = new ArrayList<>();
            boolean hasNoPlaceholder = true;
            for (int i = 0; i < catalogNode.children.size(); i++) {
                UserCatalogUtils.CatalogNode child = catalogNode.children.get(i);
                if (child != null) {
                    if (child.isMore) {
                        hasNoPlaceholder = false;
                    } else {
                        subKeys.add(child.key);
                    }
                }
            }
            // The same child scan as in removeGroupFromContacts feeds computeGroupDelta.
            state = computeGroupDelta(catalogNode.getType(), catalogNode.getSubtype(), catalogNode.name, catalogNode.isMore, hasNoPlaceholder, subKeys);
        }
        if (state == null) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroupToContacts no state");
                return;
            } else {
                return;
            }
        }

        String addAllowedInfo = null;
        if (!state.hasExtraMembers())
            addAllowedInfo = "Нельзя выполнить действие, в группе нет пользователей";
        else if (!state.hasMembers())
            addAllowedInfo = "Нельзя выполнить действие, все пользователи уже добавлены";

        if (addAllowedInfo != null) {
            if (BaseActivity.isActivityAlive(activity)) {
                Toast.makeText(this.activity, addAllowedInfo, Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", String.format("addGroup no add reason=\"%s\"", addAllowedInfo));
                return;
            } else {
                return;
            }
        }

        dialogue = new ChoiceSet("Справочник", String.format("Добавить пользователей группы \"%s\" в соответствующую группу контактов?", catalogNode.name), 2, -1);
        final GroupActionState selectedState = state;
        DialogActivity.showDialog(this.activity, dialogue, new ChoiceSet.OnChoiceListener() {
            @Override
            public void onChoice(ChoiceSet dialogue, int index) {
                if (index == 2) {
                    ArrayList<Integer> numbers = new ArrayList();
                    // Each key in keys is parsed, and its y part is sent when positive. The page
                    // info comes from parsing the node's own key.
                    if (selectedState.keys != null) {
                        Iterator<String> it = selectedState.keys.iterator();
                        while (it.hasNext()) {
                            String userChunkData = it.next();
                            if (userChunkData != null) {
                                SessionManager.IntPair intPair = Element.parseTalvovanId(userChunkData);
                                if (intPair != null) {
                                    int number = intPair.y;
                                    if (number > 0) {
                                        numbers.add(Integer.valueOf(number));
                                    }
                                }
                            }
                        }
                    }

                    SessionManager.IntPair pageInfo = Element.parseTalvovanId(catalogNode.key);
                    RequestJob request = ContactsEditor.addGroupOfUsersToContacts(catalogNode.name, pageInfo, numbers, activity.getRequestContext(), null);
                    if (request != null) {
                        addGroupJob = new SoftReference(request);
                    }
                }
            }
        }, false);
    }

    /**
     * Callback for SearchUsersTask. Key checking is on, so a page for a superseded search is
     * discarded.
     */
    public void addContactsToGroup(final ArrayList<Row> catSpecArr, final String  result) {
        appendResults(catSpecArr, result, true);
    }


    /**
     * Добавляет новые строки в список результатов поиска.
     * Если checkKey2 истинно, список обновляется только когда ключ checkKey ожидался.
     * Убирает последний строку-заполнитель и добавляет в конец переданные строки.
     */
    public void appendResults(final ArrayList<Row> rows, String checkKey, boolean checkKey2) {
        // When checkKey2 is true, the rows are applied only if checkKey was still pending in
        // checkedKeys. The remove consumes the key, so a second delivery with the same key is
        // dropped. performSearch() clears the set, so pages that answer an earlier query are discarded.
        if (checkKey2 && !checkedKeys.remove(checkKey)) {
            return;
        }

        if (listView == null) {
            return;
        }

        // The list changes on the UI thread because allItems backs searchAdapter.
        BaseActivity.runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                int size = allItems.size();
                // The trailing placeholder is dropped before the new rows, which may bring their
                // own, so at most one load-more row stays at the end.
                if (size > 0) {
                    Row last = allItems.get(size - 1);
                    if (last != null && last.isMore) {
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

    /**
     * Starts a search from the field text. An empty query restores the catalog; in the enabled
     * mode this happens only while the search list shows. With a loaded local structure (count
     * above 0) the first 30 local matches show at once; otherwise a server request starts and
     * FetchUsersTask delivers its result to setContacts.
     */
    public void performSearch(String query) {
        checkedKeys.clear();
        String params = getSearchParams(query, 0);
        String url;
        if (params.length() == 0) {
            searchResultKeys = null;
            if (enabled) {
                if (listView != null && listView.getVisibility() == View.VISIBLE) {
                    requestCatalogRoot();
                }
            } else {
                showUsers(false, false, allItems, reloadOwnCatalog(null), true);
            }
        } else {
            int catalogCount = UserCatalogUtils.loadStructure();
            if (catalogCount > 0) {
                ArrayList<Row> catalogRows = UserCatalogUtils.searchMinitels(query, 0, 30);
                ArrayList<Row> rows = new ArrayList<>();
                if (catalogRows != null) {
                    rows.addAll(catalogRows);
                }
                showGroups(true, true, rows, null, false, -1);
            } else {
                url = SessionManager.replaceTemplateTokens(TalvovanUrls.solrSearchUrl()) + params;
                AppLogger.logInfo("UCRC", "solr=" + url);
                // The server path sets isLoading before the request, so root requests are held
                // back while the first page is pending.
                isLoading = true;
                new FetchUsersTask(url, "Поиск", "search params=" + params, activity, query, this).execute(new Void[0]);
            }
        }
    }

    /**
     * With show true the header shows the message and all three lists are hidden. With false only
     * the header is hidden, so the caller sets list visibility first, as showUsers and showGroups
     * do.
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
        if (contactsList == null || this.groupList == null || listView == null) {
            return;
        }

        // isGroup true forgets the collapsed state. False saves the current state before the lists
        // change.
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
            // In this mode hasData follows searchResultKeys alone and overrides the check on items
            // above.
            if (canEditCatalog()) {
                if (searchResultKeys != null && searchResultKeys.size() > 0) {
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
            // Data exists if either the tree argument or the loaded catalog structure has entries.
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
            // Search mode sets isLoading, so sendCatalogRequest ignores requests until a 180
            // result arrives or the search field is emptied.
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
            // A loaded structure takes priority: groupList shows and chunks are not stored.
            // Otherwise contactsList shows the chunks.
            boolean hasCatalog = groupItems != null && groupItems.size() > 0;
            hasItems = hasCatalog || (chunks != null && chunks.size() > 0);
            listView.setVisibility(View.GONE);
            contactsList.setVisibility(hasCatalog ? View.GONE : View.VISIBLE);
            groupList.setVisibility(hasCatalog ? View.VISIBLE : View.GONE);
            if (refreshUi) {
                final boolean isCatalogMode = hasCatalog;
                BaseActivity.runOnUi(activity, new Runnable() {
                    public void run() {
                        if (isCatalogMode) {
                            if (groupAdapter != null) {
                                groupAdapter.notifyDataSetChanged();
                                restoreCollapsedGroups();
                            }
                            if (scrollPosition >= 0) {
                                groupList.smoothScrollToPositionFromTop(scrollPosition, 0);
                            }
                        } else {
                            // groupRows is replaced under its own lock, the same lock used where a
                            // subgroup page is merged in handleMessage.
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
     * Receives a server search: rows for the flat list and keys, the type-2 elements found. The
     * enabled mode shows the rows in the search list. With edit rights the local tree is rebuilt
     * from the keys; otherwise the rows show flat and groups is passed unchanged.
     */
    public void setContacts(List<Row> contacts, HashSet<Element> keys) {
        ArrayList<Row> rows = new ArrayList<>();
        if (contacts != null) {
            rows.addAll(contacts);
        }

        searchResultKeys = keys;
        if (enabled) {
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
    public boolean handleMessage(Message m) {
        switch (m.what) {
            // Codes 3 and 56 rebuild the local tree while contactsList shows, saving the collapsed
            // state first. Like 86, 187 and 188 they break out to the final return false.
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
                    // Only jobs created with this activity's handler are considered. Each is
                    // compared by equals with the four remembered jobs.
                    if (nj.getHandler() == activity.getHandlerId()) {
                        String message;
                        if (addContactJob != null && addContactJob.get() != null && addContactJob.get().equals(nj)) {
                            boolean ok = (nj.errorCode == 0);
                            message = "Контакт " + (ok ? "добавлен" : "не добавлен");
                        } else if (removeContactJob != null && removeContactJob.get() != null && removeContactJob.get().equals(nj)) {
                            boolean ok = (nj.errorCode == 0);
                            // A successful removal is silent; only a failure shows a toast. In
                            // both cases the message counts as handled.
                            if (!ok) {
                                message = "Контакт " + (ok ? "удален" : "не удален");
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        } else if (addGroupJob != null && addGroupJob.get() != null && addGroupJob.get().equals(nj)) { // добавление группы в контакты
                            boolean ok = (nj.errorCode == 0);
                            message = "Группа " + (ok ? "добавлена" : "не добавлена") + " в контакты";
                        } else if (removeGroupJob != null && removeGroupJob.get() != null && removeGroupJob.get().equals(nj)) { // удаление группы
                            boolean ok = (nj.errorCode == 0);
                            if (!ok) {
                                message = "Группа " + (ok ? "удалена" : "не удалена");
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        } else {
                            // A job that matches none of the remembered ones is reported as
                            // unhandled, so another handler can take it.
                            return false;
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                return false; // не наш запрос

            case 21:
                // Message 21 carries a request tag in obj. arg2 0 shows the loading indicator and
                // any other value hides it.
                if (m.obj != null && m.obj instanceof String && addedUserIds.contains((String) m.obj)) {
                    setLoadingVisible(m.arg2 == 0);
                    return true;
                }
                return false;

            case 86:
                refreshAdapters();
                break;

            case 180:
                if (m.obj != null && m.obj instanceof CatalogLoadResult) {
                    final CatalogLoadResult data = (CatalogLoadResult) m.obj;
                    // Removing the tag accepts the result and keeps a duplicate from being applied
                    // twice. isLoading is cleared for every accepted result, errors included.
                    if (addedUserIds.remove(data.title)) {
                        isLoading = false;
                        boolean changed = false;
                        try {
                            if (data.error != null) {
                                Toast.makeText(activity, data.error, Toast.LENGTH_SHORT).show();
                            } else if (data.key == null) {
                                // A null key marks a root response. It replaces the list, scrolls
                                // to data.index, and clears the collapsed state when data.expanded
                                // is set.
                                showGroups(false, true, null, data.items, data.expanded, data.index);
                            } else {
                                // Данные для конкретной группы
                                if (data.members != null && data.members.size() > 0) {
                                    // A member page is appended to the row whose peer id equals
                                    // key. The search runs over a copy, so rows replaced elsewhere
                                    // do not affect the loop.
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
                                        target.appendEntries(data.members, data.position >= 0, data.query);
                                        changed = true;
                                    } else {
                                        AppLogger.logError("UCRC", String.format("RM_WEB_GET_INFO_RESULT group %s not found", StringUtils.valueOrDefault(data.key, "null")));
                                        Toast.makeText(activity, "Группа не найдена", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (data.items != null && data.items.size() > 0) {
                                    // A subgroup page replaces the trailing finished row, the
                                    // load-more entry, with the new rows; ReloadTask ends them
                                    // with a new load-more row when more subgroups remain.
                                    changed = true;
                                    ArrayList<HistoryChunk> updated = new ArrayList<>();
                                    updated.addAll(groupRows);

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

                            if (changed) {
                                if (contactAdapter != null) {
                                    contactAdapter.notifyDataSetChanged();
                                    restoreCollapsedGroups();
                                }
                            }
                        } finally {
                            // The task fields are cleared in finally, so an error result also lets
                            // the next tap start a new page.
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
     * Saves the collapsed state and forgets running tasks and pending tags, so results that arrive
     * later are ignored.
     */
    public void reset() {
        saveCollapsedGroups();
        groupsTask = null;
        contactsTask = null;
        addedUserIds.clear();
    }

    /**
     * The first call after bindViews sends a root request with the stored org and position, then
     * forgets them. Later calls reload only while contactsList shows. The collapsed state is
     * replayed in every case.
     */
    public void refresh() {
        if (initialized) {
            initialized = false;
            Element element = null;
            int index = -1;
            if (enabled) {
                if (lastOrg != null) {
                    element = lastOrg;
                    lastOrg = null;
                }
                if (selectedPosition > 0) {
                    index = selectedPosition;
                    selectedPosition = -1;
                }
                // onlyChanges true makes RootInfoTask report expanded, so showGroups clears the
                // saved collapsed state when this first root response arrives.
                sendCatalogRequest(element, index, true);
            } else {
                showUsers(false, false, allItems, reloadOwnCatalog(searchResultKeys), false);
            }
        } else if (isGroupListVisible()) {
            if (enabled) {
                requestCatalogRoot();
            } else {
                showUsers(false, false, allItems, reloadOwnCatalog(searchResultKeys), false);
            }
        }
        restoreCollapsedGroups();
    }


	/**
	 * Registers arrowIcon with IconAnimator under id 444 to start or stop its animation, and shows
	 * or hides rootLayout with it. Nothing happens unless both views exist.
	 */
	public void setLoadingVisible(boolean visible) {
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
	 * Replays the saved collapsed state when the screen starts.
	 */
	public void onStart() {
		restoreCollapsedGroups();
	}

	/**
	 * Saves the collapsed state when the screen stops.
	 */
	public void onStop() {
		saveCollapsedGroups();
	}

	/**
	 * Collapsed-group state is saved on every resume; the first resume after bindViews asks for
	 * the catalog (refresh consumes initialized).
	 */
	public void onResume() {
		saveCollapsedGroups();
		refresh();
	}

	/**
	 * Builds the filter tabs for a super user. The ids given to addCheckBox are the indices
	 * isFilterChecked reads: 0 to 2 switch departments, branches and groups and start checked, and
	 * 3 switches former staff and starts unchecked. For everyone else the tab row is hidden.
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
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A click reloads the current mode: a root request in the enabled mode
						// unless one is in flight, otherwise a local rebuild.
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
	 * Tags combine the panel's toString with the current milliseconds and are registered in
	 * addedUserIds. handleMessage ignores result messages whose tag is not there, for example
	 * those started by another panel instance.
	 */
	public String newRequestTag() {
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
				// A missing field, or an error while reading it, leaves the query null, and
				// performSearch then restores the catalog.
				String text = null;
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
					// Opens the global search with the field text. The checkbox string differs
					// only for super users.
					Intent intent = new Intent(activity, GlobalSearchActivity.class);
					BundleUtils.putInt(intent, "global_search_type", 0);
					BundleUtils.putString(intent, "global_search_string", StringUtils.orDefault(searchField.getText().toString(), ""));
					BundleUtils.putString(intent, "global_checkbox_string", isSuperUser() ? "1;0;1;" : "1;0;0;");
					BaseActivity.startActivitySafe(activity, intent, "ucrc:totalSearchBtn");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Downloads one page of up to 50 members of a subgroup and posts it as message 180, with key
	 * set to subgroupId and members set to the parsed entries. The offset is fixed at
	 * construction, so one task serves one page.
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

		private void parseMembers(String text) {
			try {
				JSONObject json = new JSONObject(text);
				JSONArray membersArray = JsonUtils.optJsonArray(json, "members", null);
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
					// Example: starting at offset 8 with 50 members on a page that is not the
					// last, offset becomes 58, which handleMessage reads as more available. On the
					// last page it becomes -1.
					items = new ArrayList<Notice>();
					items.addAll(members);
					if (JsonUtils.optBoolean(json, "members_last_page", false)) {
						offset = -1;
					} else {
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
			// The URL is kept so that onPostExecute can pass it on as CatalogLoadResult.query.
			String url = buildMembersUrl(subgroupId, offset, firedMembers, privateSubgroups);
			requestUrl = url;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				UserAgentHelper.setUserAgent(connection);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("charset", "utf-8");
				connection.setUseCaches(false);
				int code = connection.getResponseCode();
				// Every failure only sets error. onPostExecute still posts a result, and
				// handleMessage shows the error as a toast.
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
			// The same key that onPreExecute registered is released here. Without a tag, the
			// generic job started there is ended instead.
			if (progressTag != null) {
				JobWorker.removeActiveKey(progressTag);
			} else {
				JobWorker.endJob();
			}
			EventBus.post(180, 0, 0, new CatalogLoadResult(error, subgroupId, progressTag, null, items, offset, requestUrl));
		}

		@Override
		protected void onPreExecute() {
			if (progressTag != null) {
				JobWorker.addActiveKey(progressTag);
			} else {
				JobWorker.startJob("Запрос пользователей...");
			}
			error = null;
		}

		/**
		 * Fills the subgroup into the template and asks for members only, 50 per page, starting at
		 * offset. The fired-members and private-subgroups flags are added only when set.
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
	 * Downloads one page of up to 15 subgroups, with 8 members each, and posts it as 180 with key
	 * set to subgroupId and items set to the rows. handleMessage puts them in place of the
	 * load-more row.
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

		private void parseSubgroups(String text) {
			try {
				JSONObject json = new JSONObject(text);
				JSONObject subgroups = JsonUtils.optJsonObject(json, "subgroups", null);
				if (subgroups == null) {
					AppLogger.logError("UCRC", String.format("CatalogWebGetSubgroupsForSubgroupTask parseResponse no jsonobject \"subgroups\"", StringUtils.orDefault(text, "(null)")));
					error = "Ошибка формата в ответе на запрос групп";
					return;
				}
				// Departments, branches and groups are appended in that order, so each page keeps
				// the grouping of the response.
				ArrayList<HistoryChunk> result = new ArrayList<HistoryChunk>();
				JSONArray departments = JsonUtils.optJsonArray(subgroups, "departments", null);
				if (departments != null) {
					int count = departments.length();
					for (int i = 0; i < count; i++) {
						JSONObject departmentJson = departments.getJSONObject(i);
						if (departmentJson != null) {
							HistoryChunk dept = parseGroupInfo(departmentJson, firedMembers, "отдел", subgroupId, query, requestUrl);
							if (dept != null) {
								result.add(dept);
							}
						}
					}
				}
				JSONArray branches = JsonUtils.optJsonArray(subgroups, "branches", null);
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
				JSONArray groups = JsonUtils.optJsonArray(subgroups, "groups", null);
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
				// Example: starting at offset 15 with 15 subgroups parsed, the new load-more row
				// carries position 30, the offset of the next page.
				if (!JsonUtils.optBoolean(json, "subgroups_last_page", false)) {
					// trailing "more" row that continues paging from the next offset
					HistoryChunk more = new HistoryChunk(firedMembers, "", "", subgroupId, "еще", query);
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
			EventBus.post(180, 0, 0, new CatalogLoadResult(error, subgroupId, progressTag, items, null, 0, requestUrl));
		}

		@Override
		protected void onPreExecute() {
			if (progressTag != null) {
				JobWorker.addActiveKey(progressTag);
			} else {
				JobWorker.startJob("Запрос групп...");
			}
			error = null;
		}

		/**
		 * Builds the same kind of URL as buildMembersUrl but asks for subgroups only: 15 per page
		 * with 8 members per subgroup. RootInfoTask also uses it to write the next page's URL into
		 * its debug note.
		 */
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


    /**
     * Loads the root of the catalog: the group's own members as the first row, then its subgroups,
     * then a load-more row when more subgroups exist. It also works out the flat position of the
     * group named by groupId, which handleMessage uses for scrolling.
     */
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
         * True only when groupId is set and equals the row's peer id.
         */
        private boolean belongsTo(HistoryChunk root) {
            String groupId = this.groupId;
            if (groupId == null)
                return false;
            return root == null || root.getPeerId() == null ? false : root.getPeerId().equals(groupId);
        }

        /**
         * Each missing section sets error and returns. items is assigned only at the end, so a
         * partly parsed response delivers no rows.
         */
        private void parseResponse(String response) {
            try {
                JSONObject jdoc = new JSONObject(response);
                JSONObject jinfo = JsonUtils.optJsonObject(jdoc, "info", null);
                if (jinfo == null) {
                    AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse no jsonobject \"info\"", StringUtils.describe(response, "(null)")));
                    error = "Ошибка формата в ответе на запрос каталога";
                    return;
                }
                String minitel = JsonUtils.optString(jinfo, "minitel", null);
                if (minitel == null) {
                    AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse no jsonobject \"minitel\"", StringUtils.describe(response, "(null)")));
                    error = "Ошибка формата в ответе на запрос каталога";
                    return;
                }
                String name = JsonUtils.optString(jinfo, "name", null);
                HistoryChunk root = new HistoryChunk(firedOnly, name, minitel, null, "корень", subgroupType);
                // Example: a root with 3 members gives 3. A department then counts as 4, which
                // becomes selectedPosition if it is groupId, and its 2 members raise the count to
                // 6; the next department is 7. Rows from the groups array add only 1 each.
                itemCount = 0;

                JSONArray jmems = JsonUtils.optJsonArray(jdoc, "members", null);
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
                root.appendEntries(msgs, !JsonUtils.optBoolean(jdoc, "members_last_page", false), requestUrl);
                itemCount += root.getEntryCount();

                JSONObject jsubgr = JsonUtils.optJsonObject(jdoc, "subgroups", null);
                if (jsubgr == null) {
                    AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse no jsonobject \"subgroups\"", StringUtils.describe(response, "(null)")));
                    error = "Ошибка формата в ответе на запрос каталога";
                    return;
                }
                boolean isLastPage = JsonUtils.optBoolean(jdoc, "subgroups_last_page", false);

                int n = 0;
                ArrayList<HistoryChunk> list1 = new ArrayList<>();
                jmems = JsonUtils.optJsonArray(jsubgr, "departments", null);
                if (jmems != null) {
                    for (int i = 0; i < jmems.length(); ++i) {
                        JSONObject ji = jmems.getJSONObject(i);
                        if (ji == null)
                            continue;
                        HistoryChunk g = parseGroupInfo(ji, firedOnly, "отдел", minitel, subgroupType, requestUrl);
                        if (g != null) {
                            ++itemCount;
                            if (belongsTo(g)) {
                                selectedPosition = itemCount;
                            }
                            itemCount += g.getEntryCount();
                            list1.add(g);
                            ++n;
                        }
                    }
                }

                jmems = JsonUtils.optJsonArray(jsubgr, "branches", null);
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
                            itemCount += g.getEntryCount();
                            list1.add(g);
                            ++n;
                        }
                    }
                }

                jmems = JsonUtils.optJsonArray(jsubgr, "groups", null);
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
                items = new ArrayList<>();
                items.add(root);
                items.addAll(list1);

                // The load-more row's position is n, the number of subgroups on this page, and
                // ReloadTask starts there. Its debug note holds this request's URL and the next
                // page's URL.
                if (!isLastPage) {
                    HistoryChunk more = new HistoryChunk(firedOnly, "", "", minitel, "еще", subgroupType);
                    more.setPosition(n);
                    more.setFinished(true);
                    more.setDebugNote(String.format("%s\r\n%s", requestUrl, ReloadTask.buildSubgroupsUrl(minitel, n, firedOnly, false)));
                    items.add(more);
                }
            } catch (Exception ex) {
                error = "Ошибка формата в ответе на запрос каталога";
                AppLogger.logException(ex);
                AppLogger.logErrorWithThrowable("UCRC", String.format("CatalogWebGetInfoForRootTask parseResponse except %s", StringUtils.describe(response, "(null)")), ex);
            }
        }

        /**
         * Parameter order is minitel, group id, page size, reload flag, fired, private, subgroup
         * type and request tag; sendCatalogRequest fills them in that order.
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
            // Unlike the paging tasks this uses replaceParam, so values already in the template
            // are replaced rather than added a second time.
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
            // A page size that is not positive falls back to 15 subgroups. Members are limited to
            // 8, both for the root and for each subgroup.
            url = StringUtils.replaceParam(url, "items_on_page", String.valueOf(pageSize > 0 ? pageSize : 15));
            url = StringUtils.replaceParam(url, "members_on_page", String.valueOf(8));
            url = StringUtils.replaceParam(url, "subgroup_members_on_page", String.valueOf(8));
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
                    String json = StringUtils.readAll(conn.getInputStream());
                    if (json == null || json.length() == 0) {
                        error = "Нет ответа на запрос каталога";
                        AppLogger.logError("UCRC", String.format("CatalogWebGetInfoForRootTask>no response, url=%s", url));
                    } else {
                        parseResponse(json);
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
            if (title != null) {
                JobWorker.removeActiveKey(title);
            } else {
                JobWorker.endJob();
            }
            // Key stays null, which tells handleMessage this is a root response that replaces the
            // whole list.
            CatalogLoadResult res = new CatalogLoadResult(error, null, title, items, null, 0, requestUrl);
            res.index = selectedPosition;
            res.expanded = expanded;
            int code = 180;
            EventBus.post(code, 0, 0, res);
        }

        @Override
        protected void onPreExecute() {
            if (title != null) {
                JobWorker.addActiveKey(title);
            } else {
                JobWorker.startJob("Запрос каталога...");
            }
            error = null;
        }
    }

    /**
     * Outcome of computeMemberDelta. extra holds all of the node's contacts, items those that can
     * be added, selected those already in the matching contact group, and multiSelect tells
     * whether such a group exists. The sets are created on first add, so the has* methods check
     * for null.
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

        /**
         * Add needs at least one addable contact. Remove needs a matching group with at least one
         * selected contact.
         */
        public boolean canAdd() { return hasItems(); }

        public boolean canRemove() { return isSelectionActive(); }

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
     * The same split for server rows, using Notice sets, and for catalog nodes, using key sets.
     * Most queries take a byKey flag that chooses which family to read, while canAdd and canRemove
     * look at both.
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

        public boolean canAdd() { return hasMembersFor(false) || hasMembersFor(true); }

        /**
         * Remove needs a matching group plus a selection in either family, so key-based states
         * from computeGroupDelta qualify too.
         */
        public boolean canRemove() { return multiSelect && (hasSelectedMembers(false) || hasSelectedMembers(true)); }

        public boolean hasAnyMembers() { return hasMembers(); }

        public boolean hasAnyMembersFor(boolean byKey) { return hasMembersFor(byKey); }

        public boolean isSelectionActive() {
            return multiSelect && hasSelectedMembers();
        }

        // Always checks the key-based selection, whatever the argument.
        public boolean isSelectionActiveFor(boolean byKey) {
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

    /**
     * Sort order: null nodes and nodes without elements last, then the element in first, then
     * contacts before other types. With sortByOrgType, type 10 comes next, then 'отдел', then
     * 'филиал'. Captions decide the rest.
     */
    public static final class ItemOrder implements java.util.Comparator<UserNode> {
        public Element first = null;
        public boolean sortByOrgType = false;

        @Override
        public int compare(UserNode x, UserNode y) {
            if (x == null && y == null) {
                return 0;
            }
            Element xelm = null, yelm = null;
            if (x != null) {
                xelm = x.getUser();
            }
            if (y != null) {
                yelm = y.getUser();
            }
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
            // first wins over every other rule, so the org node heads the list even before
            // contacts.
            if (first != null) {
                if (first.equals(xelm)) {
                    return -1;
                } else if (first.equals(yelm)) {
                    return 1;
                }
            }
            // contacts go before groups
            if (xelm.getType() != yelm.getType()) {
                if (xelm instanceof Contact) {
                    return -1;
                } else if (yelm instanceof Contact) {
                    return 1;
                }
            }
            // The org-type ranking applies only when x is not a Contact. Two contacts, or a
            // contact and a non-contact of the same type, go straight to caption order.
            if (sortByOrgType && !(xelm instanceof Contact)) {
                int xot = xelm.getType(), yot = yelm.getType();
                if (xot != yot) {
                    if (xot == 10) {
                        return -1;
                    } else if (yot == 10) {
                        return 1;
                    }
                }
                // Ranks 'отдел' before 'филиал' before any other value; equal values fall through
                // to captions. Example: 'филиал' against 'группа' returns -1.
                String xt = xelm.getAttribute("group_in_org_type", "").toLowerCase();
                String yt = yelm.getAttribute("group_in_org_type", "").toLowerCase();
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
            // compareTo is case-sensitive and follows character codes, so upper-case captions sort
            // before lower-case ones.
            String xname = Element.getCaption(xelm);
            String yname = Element.getCaption(yelm);
            return xname.compareTo(yname);
        }
    }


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
			// The activity's session key doubles as the JobWorker key for the whole request, so
			// every search task from one activity shares it.
			if (panel != null && panel.activity != null) {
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
			// A dead activity skips the request entirely. onPostExecute checks again before
			// touching the panel.
			if (!isReady()) {
				return null;
			}
			JobWorker.addActiveKey(sessionId);
			HttpURLConnection conn = null;

			String sURL = "";
			try {
				sURL = TalvovanUrls.solrSearchUrl();
				sURL = SessionManager.replaceTemplateTokens(sURL);
				// getSearchParams adds the root group, so these pages are limited to the current
				// group like the first page.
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
					// parseResponse returns an empty string on success. Anything else is logged
					// here and later shown as a toast.
					this.message = parseResponse(responseString);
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
				// An empty message means success. Results go to the panel only then, and a failed
				// page never reaches appendResults.
				if (message.length() == 0) {
					if (panel != null) {
						panel.addContactsToGroup(results, tag);
					}
				} else {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Turns the response into rows, and returns an error text or an empty string. results is
		 * cleared first, so a failed parse leaves it empty or holding only the rows read so far.
		 */
		public String parseResponse(String response) {
			try {
				results.clear();

				JSONObject obj = new JSONObject(response);
				String error = JsonUtils.optString(obj, "error", "");
				if (error.length() > 0) {
					return error;
				}

				// parse body
				int numFound = JsonUtils.optInt(obj, "numfound", 0);
				JSONArray data = JsonUtils.optJsonArray(obj, "data", null);
				if (data == null || numFound <= 0) {
					return "Нет данных";
				}

				for (int i = 0; i < data.length(); i++) {
					Object row = data.get(i);
					if (row instanceof JSONObject == false) {
						continue;
					}

					JSONObject map = (JSONObject)row;
					String name = JsonUtils.optString(map, "name", "");
					String subname = JsonUtils.optString(map, "subname", "");
					String avatar = JsonUtils.optString(map, "avatar", "");
					String id =  JsonUtils.optString(map, "id", "");
					int users = JsonUtils.optInt(map, "numFound", 0);
					String forum =  JsonUtils.optString(map, "forum", "");

					int ownerId, ownerType;
					// A non-empty 'forum' marks a forum hit: its number becomes the id and the
					// type is 9. Otherwise the id string is parsed into type (x) and id (y). Hits
					// with a negative part are skipped.
					if (forum.length() > 0) {
						ownerId = StringUtils.parseIntOr(forum, -1);
						ownerType = 9;
					} else {
						SessionManager.IntPair pair = Element.parseTalvovanId(id);
						ownerId = pair.y;
						ownerType = pair.x;
					}

					if (ownerId < 0 || ownerType < 0) {
						continue;
					}

					// create new row
					int style = -100;
					// Each row carries the query, so a load-more row built from it pages with the
					// same word.
					Row newRow = new Row(false, false, name, subname, avatar, ownerId, ownerType,
							style, users, query);
					results.add(newRow);
				}

				// add more if exists
				int currentCount = data.length();
				// The "more" row is added only while the server reports more hits than this page
				// reaches. For example, with offset 20, 20 entries sent and numfound 50, 50 > 40, so
				// its offset becomes 40. currentCount counts every entry the server sent, kept or not.
				if (numFound > offset + currentCount) {
					Row more = new Row(false, false, "", "", "", -1, -1, -100, -1, query);
					more.isMore = true;
					more.offset = offset + currentCount;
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
			// As in SearchUsersTask, the session key serves as the JobWorker key while the request
			// runs.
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
					this.message = parseResponse(responseString);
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
						// setContacts does no key check, so a late first page replaces the results
						// even when a newer search has started.
						panel.setContacts(results, forumUsers);
					}
				} else {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
		}

		public String parseResponse(String response) {
			try {
				results.clear();

				JSONObject obj = new JSONObject(response);
				String error = JsonUtils.optString(obj, "error", "");
				if (error.length() > 0) {
					return error;
				}

				// parse body
				int numFound = JsonUtils.optInt(obj, "numfound", 0);
				JSONArray data = JsonUtils.optJsonArray(obj, "data", null);
				if (data == null || numFound <= 0) {
					return "Нет данных";
				}

				for (int i = 0; i < data.length(); i++) {
					Object row = data.get(i);
					if (row instanceof JSONObject == false) {
						continue;
					}

					JSONObject map = (JSONObject)row;
					String name = JsonUtils.optString(map, "name", "");
					String subname = JsonUtils.optString(map, "subname", "");
					String avatar = JsonUtils.optString(map, "avatar", "");
					String id =  JsonUtils.optString(map, "id", "");
					int users = JsonUtils.optInt(map, "numFound", 0);
					String forum =  JsonUtils.optString(map, "forum", "");

					int ownerId, ownerType;
					if (forum.length() > 0) {
						ownerId = StringUtils.parseIntOr(forum, -1);
						ownerType = 9;
					} else {
						SessionManager.IntPair pair = Element.parseTalvovanId(id);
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
					more.offset = data.length();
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
