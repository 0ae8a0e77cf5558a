package ru.talvovan.app_288000059642.marks;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter2;
import ru.talvovan.app_288000059642.adapters.ContactsExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.Notice;
import ru.talvovan.app_288000059642.adapters.Row;
import ru.talvovan.app_288000059642.adapters.UserCatalogExpandableAdapter;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.network.CatalogRequest;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Catalog screen panel. The static enabled flag decides whether the tree adapters (groupList plus
 * ContactListAdapter) or ContactsExpandableAdapter drive contactsList.
 */
public class CatalogPanel implements View.OnClickListener {
    /**
     * Read when each instance is built and again in setupViews. Changing it between those points
     * leaves groupRows and the adapters out of step.
     */
    private static boolean enabled = true;
    private static SoftReference<CatalogRequest> primaryRequestRef;
    private static SoftReference<CatalogRequest> secondaryRequestRef;
    private LinearLayout rootLayout;
    private HorizontalScrollView filterScroll;
    private LinearLayout checkBoxContainer;
    private LinearLayout actionsLayout;
    private ImageView arrowIcon;
    private boolean initialized;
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
    private HashMap<String, Drawable> drawableCache2 = new HashMap<>();
    private ArrayList<Row> allItems = new ArrayList<>();
    private ContactListAdapter2 listViewAdapter = null;
    private HashSet<Element> searchResultKeys = null;
    private boolean isLoading = false;
    private ArrayList<UserNode> groups = new ArrayList<>();
    private ContactsExpandableAdapter contactAdapter = null;
    private ArrayList<UserCatalogUtils.CatalogNode> groupItems = new ArrayList<>();
    private UserCatalogExpandableAdapter groupAdapter = null;
    /**
     * Allocated only when enabled is true, since only ContactListAdapter, built in that branch,
     * reads it.
     */
    private ArrayList<HistoryChunk> groupRows = CatalogPanel.enabled ? new ArrayList<>() : null;
    private ContactListAdapter contactAdapter2 = null;
    private HashMap<String, Drawable> drawableCache3 = new HashMap<>();
    private HashSet<String> keys = new HashSet<>();
    private int currentDepth = -1;
    private HashSet<String> checkedKeys = new HashSet<>();
    private MembersTask contactsTask = null;
    private ReloadTask groupsTask = null;
    private BaseActivity activity;

    /**
     * Result of one catalog load. index starts at -1 and expanded at false until a caller sets
     * them; items and members stay null unless passed in.
     */
    public static class CatalogLoadResult {
        public ArrayList<HistoryChunk> items = null;
        public ArrayList<Notice> members = null;
        public String error;
        public String key;
        public String title;
        public int position;
        public String query;
        public int index;
        public boolean expanded;

        /**
         * All fields come straight from the arguments except index and expanded, which always
         * start at their defaults.
         */
        public CatalogLoadResult(String error2, String key2, String title2, ArrayList<HistoryChunk> items2, ArrayList<Notice> members2, int position2, String query2) {
            this.error = error2;
            this.key = key2;
            this.title = title2;
            this.items = items2;
            this.members = members2;
            this.position = position2;
            this.query = query2;
            this.index = -1;
            this.expanded = false;
        }
    }

    /**
     * Wires listeners, adapters and styling. filterButton, actionLayout, arrowView, searchField,
     * contactsList, groupList, listView, statusText, rootLayout and headerLayout must be non-null;
     * actionsLayout and clearButton may be null.
     */
    private void setupViews() {
        LinearLayout linearLayout = this.actionsLayout;
        if (linearLayout != null) {
            // 8 is View.GONE, so the actions row takes no space until something shows it.
            linearLayout.setVisibility(8);
        }
        BaseActivity.applyIconTint(this.arrowIcon);
        this.filterButton.setOnClickListener(this);
        this.actionLayout.setOnClickListener(this);
        this.arrowView.setOnClickListener(this);
        ImageView imageView2 = this.clearButton;
        if (imageView2 != null) {
            imageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CatalogPanel.this.searchField != null) {
                        CatalogPanel.this.searchField.setText("");
                    }
                }
            });
            // The clear button starts hidden (GONE) because the field starts empty.
            this.clearButton.setVisibility(8);
        }
        // The current group key is stored on UserCatalogUtils before any adapter is built or any
        // paging call below can read it.
        UserCatalogUtils.structureKey = getCurrentGroupId();
        WebCompat.setBackgroundCompat(this.searchField, null);
        // Three hint texts: one for staff catalogs, one for other user searches, and a plain one
        // for anything else.
        String hint = isUserSearch()
                ? isStaffCatalog() ? "Поиск сотрудника" : "Поиск участника"
                : "Поиск";
        this.searchField.setHint(hint);
        // Single-line entry, so Enter cannot add a line break to the query.
        this.searchField.setSingleLine(true);
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s2) {
                // A null Editable becomes a null string, which StringUtils.isEmpty treats the same
                // way as an empty query.
                String text = s2 != null ? s2.toString() : null;
                boolean empty = StringUtils.isEmpty(text);
                // an empty query brings back the full catalog
                if (empty) {
                    // Clears the search state before reloading. When enabled is false, this null
                    // is what gets passed to reloadOwnCatalog below.
                    CatalogPanel.this.searchResultKeys = null;
                    CatalogPanel.this.isLoading = false;
                    // The static enabled flag picks the data source. When set, the tree is
                    // requested again through requestCatalogRoot; otherwise the flat row list is
                    // redrawn from allItems.
                    if (CatalogPanel.enabled) {
                        CatalogPanel.this.requestCatalogRoot();
                    } else {
                        ArrayList<Row> searchItems = CatalogPanel.this.allItems;
                        CatalogPanel catalogPanel = CatalogPanel.this;
                        catalogPanel.showUsers(false, true, searchItems, catalogPanel.reloadOwnCatalog(catalogPanel.searchResultKeys), true);
                    }
                }
                if (CatalogPanel.this.clearButton != null) {
                    // The clear button is hidden (8, GONE) while the field is empty and shown (0,
                    // VISIBLE) otherwise.
                    CatalogPanel.this.clearButton.setVisibility(empty ? 8 : 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s2, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s2, int start, int before, int count) {
            }
        });
        // Used only when enabled is false. It serves both as the menu button handler and as the
        // long-press handler of ContactsExpandableAdapter.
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
                    ArrayList<ContextMenus.MenuItem2> items;
                    if (tag instanceof Contact) {
                        final Contact contact = (Contact) tag;
                        final boolean self = contact.getId() == NClient.getRvsId();
                        items = new ArrayList<>();
                        // True for the own account, and otherwise only when the contact is in the
                        // list. For the own account the item's click handler returns without
                        // removing.
                        if (!self ? contact.isInContacts() : self) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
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
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty",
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
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_new_messages",
                                StringUtils.getString(R.string.users_catalog_action_user_messages_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openUserMessages(CatalogPanel.this.activity, contact.getId());
                            }
                        }));
                        if (contact.isFeedEnabled()) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_forums_white",
                                    StringUtils.getString(R.string.users_catalog_action_user_forum_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    BaseActivity.openElementForum(CatalogPanel.this.activity, contact);
                                }
                            }));
                        }
                        boolean filesEnabled = PublicFileStorage.isEnabled();
                        if (filesEnabled && !self) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                    "Общие файлы с пользователем",
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    // Storage availability is checked again at tap time, because
                                    // it is read once when the menu is built and may change before
                                    // the tap.
                                    if (PublicFileStorage.isEnabled()) {
                                        BaseActivity.openElementFiles(CatalogPanel.this.activity, contact, 2, null, null);
                                    }
                                }
                            }));
                        }
                        if (filesEnabled && self) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                    "Мои файлы", new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    // Re-checked at tap time like the shared-files item. The two
                                    // entries differ only in the mode argument passed to
                                    // openElementFiles.
                                    if (PublicFileStorage.isEnabled()) {
                                        BaseActivity.openElementFiles(CatalogPanel.this.activity, contact, 7, null, null);
                                    }
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                StringUtils.getString(R.string.users_catalog_action_user_marks_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openElementMarks(CatalogPanel.this.activity, contact, false);
                            }
                        }));
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                                StringUtils.getString(R.string.users_catalog_action_user_info_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openElementInfo(CatalogPanel.this.activity, contact);
                            }
                        }));
                        // The last touch point positions the popup next to the finger, clamped by
                        // the screen size passed along.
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
                        // A null result means neither remove nor add is offered for this group.
                        ActionState memberDelta = CatalogPanel.computeMemberDelta(userNodeElem);
                        if (memberDelta != null && memberDelta.canRemove()) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
                                    StringUtils.getString(R.string.users_catalog_group_remove_group_from_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserNode userNode = userNodeElem;
                                    if (userNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            // 1 is Toast.LENGTH_LONG. Toast and log appear only in
                                            // debug mode; otherwise the tap silently does nothing.
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    CatalogPanel.this.deleteGroupFromContacts(userNode, null);
                                }
                            }));
                        }
                        if (memberDelta != null && memberDelta.canAdd()) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty",
                                    StringUtils.getString(R.string.users_catalog_group_add_group_to_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserNode userNode = userNodeElem;
                                    if (userNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    CatalogPanel.this.addGroupToContacts(userNode, null);
                                }
                            }));
                        }
                        Element forumGroup = userNodeElem.getUser();
                        if (forumGroup != null && forumGroup.isFeedEnabled()) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_forums_white",
                                    StringUtils.getString(R.string.users_catalog_action_group_open_forum_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserNode userNode = userNodeElem;
                                    if (userNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    Element group = userNode.getUser();
                                    if (group == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                        }
                                        return;
                                    }
                                    BaseActivity.openElementForum(CatalogPanel.this.activity, group);
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                StringUtils.getString(R.string.users_catalog_action_group_open_marks_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                UserNode userNode = userNodeElem;
                                if (userNode == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                        AppLogger.log("UCRC", "addGroup no groupeleme");
                                    }
                                    return;
                                }
                                Element group = userNode.getUser();
                                if (group == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                        AppLogger.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                    }
                                    return;
                                }
                                BaseActivity.openElementMarks(CatalogPanel.this.activity, group, false);
                            }
                        }));
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                                StringUtils.getString(R.string.users_catalog_action_group_open_info_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                UserNode userNode = userNodeElem;
                                if (userNode == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                        AppLogger.log("UCRC", "addGroup no groupeleme");
                                    }
                                    return;
                                }
                                Element group = userNode.getUser();
                                if (group == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                        AppLogger.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                    }
                                    return;
                                }
                                BaseActivity.openElementInfo(CatalogPanel.this.activity, group);
                            }
                        }));
                        Point touch2 = CatalogPanel.this.activity.getTouchPoint();
                        px = touch2.x;
                        py = touch2.y;
                        menuActivity = CatalogPanel.this.activity;
                        width = CatalogPanel.this.activity.getScreenWidth();
                        height = CatalogPanel.this.activity.getScreenHeight();
                    }
                    ContextMenus.showMenu(items, menuActivity, v, px, py, width, height, false);
                }
            }
        };
        // Chooses between the two adapter sets. Only the matching list is given an adapter further
        // down.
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
                        ArrayList<ContextMenus.MenuItem2> items;
                        ContextMenus.MenuItem2 infoItem;
                        if (catalogNodeElem.leaf) {
                            final boolean self = catalogNodeElem.getNumber() == NClient.getRvsId();
                            items = new ArrayList<>();
                            // Same rule as the Contact menu: the own account always gets the item,
                            // but its handler returns before confirmRemoveContact.
                            if (!self ? Contact.isInContactsById(catalogNodeElem.getNumber()) : self) {
                                items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
                                        StringUtils.getString(R.string.users_catalog_action_delete_user_from_contacts),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        if (self) {
                                            return;
                                        }
                                        CatalogPanel.this.confirmRemoveContact(catalogNodeElem.getNumber());
                                    }
                                }));
                            }
                            if (!self) {
                                items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty",
                                        StringUtils.getString(R.string.users_catalog_action_add_user_to_contacts_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        if (self) {
                                            return;
                                        }
                                        CatalogPanel.this.requestAddUser(catalogNodeElem.getNumber());
                                    }
                                }));
                            }
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_new_messages",
                                    StringUtils.getString(R.string.users_catalog_action_user_messages_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    BaseActivity.openUserMessages(CatalogPanel.this.activity, catalogNodeElem.getNumber());
                                }
                            }));
                            if (CatalogPanel.this.isFeedEnabled(catalogNodeElem.getKind(), catalogNodeElem.getNumber())) {
                                items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_forums_white",
                                        StringUtils.getString(R.string.users_catalog_action_user_forum_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        BaseActivity.openForum(CatalogPanel.this.activity, catalogNodeElem.getNumber(), catalogNodeElem.getKind());
                                    }
                                }));
                            }
                            boolean filesEnabled = PublicFileStorage.isEnabled();
                            if (filesEnabled && !self) {
                                items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                        "Общие файлы с пользователем",
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        // Checked again at tap time, because the menu was built
                                        // from the earlier filesEnabled value.
                                        if (PublicFileStorage.isEnabled()) {
                                            BaseActivity.openFiles(CatalogPanel.this.activity, catalogNodeElem.getNumber(), catalogNodeElem.getKind(), 2, null, null);
                                        }
                                    }
                                }));
                            }
                            if (filesEnabled && self) {
                                items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                        "Мои файлы",
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        if (PublicFileStorage.isEnabled()) {
                                            BaseActivity.openFiles(CatalogPanel.this.activity, catalogNodeElem.getNumber(), catalogNodeElem.getKind(), 7, null, null);
                                        }
                                    }
                                }));
                            }
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                    StringUtils.getString(R.string.users_catalog_action_user_marks_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    BaseActivity.openMarks(CatalogPanel.this.activity, catalogNodeElem.getNumber(), catalogNodeElem.getKind(), false);
                                }
                            }));
                            infoItem = new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                                    StringUtils.getString(R.string.users_catalog_action_user_info_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    BaseActivity.openInfo(CatalogPanel.this.activity, catalogNodeElem.getNumber(), catalogNodeElem.getKind());
                                }
                            });
                        } else {
                            // Nodes that are not in a department, branch or group get no context
                            // menu at all.
                            if (!catalogNodeElem.inDepartment && !catalogNodeElem.inBranch && !catalogNodeElem.inGroup) {
                                return;
                            }
                            ArrayList<String> allKeys = new ArrayList<>();
                            boolean canAddAll = true;
                            // Gathers the keys of every real child and marks the group as not
                            // fully addable while any child is still a placeholder. For example,
                            // children [A, B, placeholder] give allKeys [A, B] and canAddAll
                            // false.
                            for (int i = 0; i < catalogNodeElem.children.size(); i++) {
                                UserCatalogUtils.CatalogNode node = catalogNodeElem.children.get(i);
                                if (node != null) {
                                    if (node.placeholder) {
                                        canAddAll = false;
                                    } else {
                                        allKeys.add(node.key);
                                    }
                                }
                            }
                            // A null result means the menu offers neither removal nor addition,
                            // but forum, marks and info are still added.
                            GroupActionState s2 = CatalogPanel.computeGroupDelta(catalogNodeElem.getKind(), catalogNodeElem.getNumber(), catalogNodeElem.fullName, catalogNodeElem.placeholder, canAddAll, allKeys);
                            items = new ArrayList<>();
                            if (s2 != null && s2.canRemove()) {
                                items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
                                        StringUtils.getString(R.string.users_catalog_group_remove_group_from_contacts_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                        if (catalogNode == null) {
                                            if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                                Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                                AppLogger.log("UCRC", "addGroup no groupeleme");
                                            }
                                            return;
                                        }
                                        CatalogPanel.this.removeGroupFromContacts(catalogNode, null);
                                    }
                                }));
                            }
                            if (s2 != null && s2.canAdd()) {
                                items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty",
                                        StringUtils.getString(R.string.users_catalog_group_add_group_to_contacts_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                        if (catalogNode == null) {
                                            if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                                Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                                AppLogger.log("UCRC", "addGroup no groupeleme");
                                            }
                                            return;
                                        }
                                        CatalogPanel.this.addContactGroupFromRequest(catalogNode, null);
                                    }
                                }));
                            }
                            if (catalogNodeElem != null && CatalogPanel.this.isFeedEnabled(catalogNodeElem.getKind(), catalogNodeElem.getNumber())) {
                                items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_forums_white",
                                        StringUtils.getString(R.string.users_catalog_action_group_open_forum_caption),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                        if (catalogNode == null) {
                                            if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                                Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                                AppLogger.log("UCRC", "addGroup no groupeleme");
                                            }
                                            return;
                                        }
                                        // Forum, marks and info open only when both the number and
                                        // the kind are positive. Any other node just shows the
                                        // debug toast and log line.
                                        if (catalogNode.getNumber() > 0 && catalogNodeElem.getKind() > 0) {
                                            BaseActivity.openForum(CatalogPanel.this.activity, catalogNodeElem.getNumber(), catalogNodeElem.getKind());
                                            return;
                                        }
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                        }
                                    }
                                }));
                            }
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                    StringUtils.getString(R.string.users_catalog_action_group_open_marks_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                    if (catalogNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    if (catalogNode.getNumber() > 0 && catalogNodeElem.getKind() > 0) {
                                        BaseActivity.openMarks(CatalogPanel.this.activity, catalogNodeElem.getNumber(), catalogNodeElem.getKind(), false);
                                        return;
                                    }
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                        AppLogger.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                    }
                                }
                            }));
                            infoItem = new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                                    StringUtils.getString(R.string.users_catalog_action_group_open_info_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    UserCatalogUtils.CatalogNode catalogNode = catalogNodeElem;
                                    if (catalogNode == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    if (catalogNode.getNumber() > 0 && catalogNodeElem.getKind() > 0) {
                                        BaseActivity.openInfo(CatalogPanel.this.activity, catalogNodeElem.getNumber(), catalogNodeElem.getKind());
                                        return;
                                    }
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                        AppLogger.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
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
                            // A placeholder row marks the end of a loaded page. Tapping it fetches
                            // the next page, as a leaf child list or as top-level groups.
                            if (catalogNodeElem.placeholder) {
                                // placeholder row: load the next page of nodes
                                if (catalogNodeElem.leaf) {
                                    if (catalogNodeElem.parent != null) {
                                        // Shallow copy made under the lock. The node objects stay
                                        // shared with groupItems, and only the list itself is
                                        // swapped back on the UI thread below.
                                        final ArrayList<UserCatalogUtils.CatalogNode> groupItemsCopy = new ArrayList<>();
                                        synchronized (CatalogPanel.this.groupItems) {
                                            groupItemsCopy.addAll(CatalogPanel.this.groupItems);
                                        }
                                        // Compares keys by value, so a placeholder whose parent
                                        // key is null would throw here.
                                        boolean sync = catalogNodeElem.parent.key.equals(CatalogPanel.this.getCurrentGroupId());
                                        // Fetches up to 50 more children, starting at the
                                        // placeholder's pageOffset. sync is true only when this
                                        // parent is the group returned by getCurrentGroupId().
                                        ArrayList<UserCatalogUtils.CatalogNode> childrenToAdd = UserCatalogUtils.pageNodes(catalogNodeElem.pageOffset, 50, -1, sync, false, catalogNodeElem.parent);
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
                                            // If the parent is no longer among the top-level
                                            // items, the fetched page is discarded and nothing
                                            // changes.
                                            if (parentNode == null) {
                                                return;
                                            }
                                            ArrayList<UserCatalogUtils.CatalogNode> children = parentNode.children;
                                            // Assumes the parent's last child is the placeholder
                                            // row that was tapped. The fetched page replaces it,
                                            // so an empty children list would throw here.
                                            // parentNode is shared by reference with groupItems,
                                            // so this edit changes the live node before the UI
                                            // runnable swaps the list.
                                            children.remove(children.size() - 1);
                                            parentNode.children.addAll(childrenToAdd);
                                            BaseActivity.runOnUi(CatalogPanel.this.activity, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Takes the same lock as the copy above, so readers
                                                    // of groupItems never see a half-replaced list.
                                                    synchronized (CatalogPanel.this.groupItems) {
                                                        CatalogPanel.this.groupItems.clear();
                                                        CatalogPanel.this.groupItems.addAll(groupItemsCopy);
                                                    }
                                                    if (CatalogPanel.this.groupAdapter != null) {
                                                        CatalogPanel.this.groupAdapter.notifyDataSetChanged();
                                                        // Expanded or collapsed state is re-applied after
                                                        // every data change, because notifyDataSetChanged
                                                        // alone would leave it as the list view last had it.
                                                        CatalogPanel.this.restoreCollapsedGroups();
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                    }
                                } else {
                                    // Top-level paging: 15 nodes per page, the sync flag off, and
                                    // the boolean after it on.
                                    final ArrayList<UserCatalogUtils.CatalogNode> nodes = UserCatalogUtils.pageNodes(catalogNodeElem.pageOffset, 15, -1, false, true, catalogNodeElem.parent);
                                    if (nodes != null && nodes.size() > 0) {
                                        BaseActivity.runOnUi(CatalogPanel.this.activity, new Runnable() {
                                            @Override
                                            public void run() {
                                                synchronized (CatalogPanel.this.groupItems) {
                                                    // The last top-level entry is taken to be the
                                                    // placeholder row that was tapped. It is dropped and
                                                    // the next page of up to 15 nodes takes its place.
                                                    // With an empty list this would throw.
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
                            } else if (!catalogNodeElem.leaf) {
                                // indexOf gives -1 when the node is not a top-level item, so
                                // expand and collapse are then called with -1.
                                int groupIndex = CatalogPanel.this.groupItems.indexOf(catalogNodeElem);
                                if (CatalogPanel.this.groupList != null) {
                                    if (CatalogPanel.this.groupList.isGroupExpanded(groupIndex)) {
                                        CatalogPanel.this.groupList.collapseGroup(groupIndex);
                                    } else {
                                        CatalogPanel.this.groupList.expandGroup(groupIndex);
                                    }
                                }
                            } else {
                                // Tapping a leaf opens its info screen, and tapping a group
                                // toggles it.
                                BaseActivity.openInfo(CatalogPanel.this.activity, catalogNodeElem.getNumber(), catalogNodeElem.getKind());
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
                        // Placeholder rows carry no contact action, and a tap on them is ignored.
                        if (!catalogNodeElem.placeholder) {
                            if (catalogNodeElem.leaf) {
                                // Own id excluded: tapping one's own row changes nothing.
                                int slotIndex = catalogNodeElem.getNumber();
                                if (slotIndex != NClient.getRvsId()) {
                                    // The element looked up with type 2 is cast to Contact. The
                                    // own id is skipped above, so tapping one's own row does
                                    // nothing.
                                    Contact contactElem = (Contact) Catalog.getElement(slotIndex, 2);
                                    if (Contact.isInContactsById(slotIndex)) {
                                        CatalogPanel.this.confirmRemoveContactItem(contactElem);
                                    } else {
                                        CatalogPanel.this.requestAddFromItem(contactElem);
                                    }
                                }
                            } else {
                                ArrayList<String> allKeys = new ArrayList<>();
                                boolean canAddAll = true;
                                // Same key collection as the group context menu: placeholder
                                // children clear canAddAll and are left out of allKeys.
                                for (int i = 0; i < catalogNodeElem.children.size(); i++) {
                                    UserCatalogUtils.CatalogNode node = catalogNodeElem.children.get(i);
                                    if (node != null) {
                                        if (node.placeholder) {
                                            canAddAll = false;
                                        } else {
                                            allKeys.add(node.key);
                                        }
                                    }
                                }
                                // Without a computed state, a tap on a group's action button does
                                // nothing.
                                GroupActionState s2 = CatalogPanel.computeGroupDelta(catalogNodeElem.getKind(), catalogNodeElem.getNumber(), catalogNodeElem.fullName, catalogNodeElem.placeholder, canAddAll, allKeys);
                                if (s2 == null) {
                                    return;
                                }
                                boolean canAdd = s2.canAdd();
                                // When both actions are allowed, removal wins and adding is never
                                // attempted in the same tap.
                                if (s2.canRemove()) {
                                    CatalogPanel.this.removeGroupFromContacts(catalogNodeElem, s2);
                                } else if (canAdd) {
                                    CatalogPanel.this.addContactGroupFromRequest(catalogNodeElem, s2);
                                }
                            }
                        }
                    }
                }
            }, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, so the view's default
                    // handling still applies.
                    return false;
                }
            });
            this.contactAdapter2 = new ContactListAdapter(this.activity, this.groupRows, this.drawableCache3, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) {
                        return;
                    }
                    Object tag = v.getTag();
                    if (tag == null) {
                        return;
                    }
                    ArrayList<ContextMenus.MenuItem2> items;
                    ContextMenus.MenuItem2 infoItem;
                    if (tag instanceof Notice) {
                        final Notice notice = (Notice) tag;
                        final boolean isSelf = notice.getSlotIndex() == NClient.getRvsId();
                        items = new ArrayList<>();
                        // The own slot always gets the delete item, but its click handler returns
                        // before confirmRemoveContact.
                        if (!isSelf ? Contact.isInContactsById(notice.getSlotIndex()) : isSelf) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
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
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty",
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
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_new_messages",
                                StringUtils.getString(R.string.users_catalog_action_user_messages_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openUserMessages(CatalogPanel.this.activity, notice.getSlotIndex());
                            }
                        }));
                        // getCount() goes in the first argument and getSlotIndex() in the second.
                        // These are the positions where catalog nodes pass getKind() and
                        // getNumber().
                        if (CatalogPanel.this.isFeedEnabled(notice.getCount(), notice.getSlotIndex())) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_forums_white",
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
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                    "Общие файлы с пользователем",
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    // Checked again at tap time, because the menu was built from
                                    // the earlier filesEnabled value.
                                    if (PublicFileStorage.isEnabled()) {
                                        BaseActivity.openFiles(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount(), 2, null, null);
                                    }
                                }
                            }));
                        }
                        if (filesEnabled && isSelf) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                                    "Мои файлы", new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    if (PublicFileStorage.isEnabled()) {
                                        BaseActivity.openFiles(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount(), 7, null, null);
                                    }
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                StringUtils.getString(R.string.users_catalog_action_user_marks_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                BaseActivity.openMarks(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount(), false);
                            }
                        }));
                        infoItem = new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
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
                        GroupActionState s2 = CatalogPanel.computeContactDelta(chunk);
                        items = new ArrayList<>();
                        if (s2 != null && s2.canRemove()) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
                                    StringUtils.getString(R.string.users_catalog_group_remove_group_from_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    HistoryChunk historyChunk = chunk;
                                    if (historyChunk == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    CatalogPanel.this.deleteGroupMembers(historyChunk, null);
                                }
                            }));
                        }
                        if (s2 != null && s2.canAdd()) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty",
                                    StringUtils.getString(R.string.users_catalog_group_add_group_to_contacts_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    HistoryChunk historyChunk = chunk;
                                    if (historyChunk == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    CatalogPanel.this.addContactGroup(historyChunk, null);
                                }
                            }));
                        }
                        // getPageSize() goes in the position other calls use for the kind, and
                        // getPageOffset() in the position used for the number. The open calls
                        // below use the same pairing.
                        if (chunk != null && CatalogPanel.this.isFeedEnabled(chunk.getPageSize(), chunk.getPageOffset())) {
                            items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_forums_white",
                                    StringUtils.getString(R.string.users_catalog_action_group_open_forum_caption),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v2) {
                                    HistoryChunk historyChunk = chunk;
                                    if (historyChunk == null) {
                                        if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                            Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                            AppLogger.log("UCRC", "addGroup no groupeleme");
                                        }
                                        return;
                                    }
                                    // Opens only when both values are positive. Otherwise the tap
                                    // does nothing, apart from a toast and a log line in debug
                                    // mode.
                                    if (historyChunk.getPageOffset() > 0 && chunk.getPageSize() > 0) {
                                        BaseActivity.openForum(CatalogPanel.this.activity, chunk.getPageOffset(), chunk.getPageSize());
                                        return;
                                    }
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                        AppLogger.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                    }
                                }
                            }));
                        }
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                                StringUtils.getString(R.string.users_catalog_action_group_open_marks_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                HistoryChunk historyChunk = chunk;
                                if (historyChunk == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                        AppLogger.log("UCRC", "addGroup no groupeleme");
                                    }
                                    return;
                                }
                                if (historyChunk.getPageOffset() > 0 && chunk.getPageSize() > 0) {
                                    BaseActivity.openMarks(CatalogPanel.this.activity, chunk.getPageOffset(), chunk.getPageSize(), false);
                                    return;
                                }
                                if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                    Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                    AppLogger.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                }
                            }
                        }));
                        infoItem = new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                                StringUtils.getString(R.string.users_catalog_action_group_open_info_caption),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v2) {
                                HistoryChunk historyChunk = chunk;
                                if (historyChunk == null) {
                                    if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                        Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                        AppLogger.log("UCRC", "addGroup no groupeleme");
                                    }
                                    return;
                                }
                                if (historyChunk.getPageOffset() > 0 && chunk.getPageSize() > 0) {
                                    BaseActivity.openInfo(CatalogPanel.this.activity, chunk.getPageOffset(), chunk.getPageSize());
                                    return;
                                }
                                if (BaseActivity.isDebugMode(CatalogPanel.this.activity)) {
                                    Toast.makeText(CatalogPanel.this.activity, "Группа не задана", 1).show();
                                    AppLogger.log("UCRC", String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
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
                            // Only finished chunks start a reload. Taps on any other chunk do
                            // nothing.
                            if (chunk.isFinished()) {
                                // Only one reload runs at a time. A tap while groupsTask is still
                                // set is ignored.
                                if (CatalogPanel.this.groupsTask != null) {
                                    return;
                                }
                                // The task is stored in groupsTask before execute, so the guard
                                // above blocks re-entry from the moment it starts.
                                CatalogPanel.this.groupsTask = new ReloadTask(chunk.getSubtitle(), chunk.isOutgoing(), CatalogPanel.this.canManageCatalog(), chunk.getPosition(), chunk.getFooter(), CatalogPanel.this.newRequestTag());
                                CatalogPanel.this.groupsTask.execute(new Void[0]);
                            }
                        } else if (tag instanceof Notice) {
                            Notice notice = (Notice) tag;
                            // Expanded notices load their members, and collapsed ones open the
                            // info screen instead.
                            if (notice.isExpanded()) {
                                // Only one members load runs at a time. A tap while contactsTask
                                // is still set is ignored.
                                if (CatalogPanel.this.contactsTask != null) {
                                    return;
                                }
                                // Stored in contactsTask before execute, so the guard above blocks
                                // a second load right away.
                                CatalogPanel.this.contactsTask = new MembersTask(notice.getTitle(), CatalogPanel.this.isMultiSelect(), CatalogPanel.this.canManageCatalog(), notice.getOrder(), CatalogPanel.this.newRequestTag());
                                CatalogPanel.this.contactsTask.execute(new Void[0]);
                            } else {
                                BaseActivity.openInfo(CatalogPanel.this.activity, notice.getSlotIndex(), notice.getCount());
                            }
                        }
                    }
                }
            }, new ContactListAdapter.GroupClickListener() {
                @Override
                public void onGroupClick(int groupPosition) {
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
                            // Same toggle as for catalog leaves: remove when the user is already a
                            // contact, otherwise request an add. The own slot is ignored.
                            Contact contactElem = (Contact) Catalog.getElement(slotIndex, 2);
                            if (Contact.isInContactsById(slotIndex)) {
                                CatalogPanel.this.confirmRemoveContactItem(contactElem);
                            } else {
                                CatalogPanel.this.requestAddFromItem(contactElem);
                            }
                        }
                    } else if (tag instanceof HistoryChunk) {
                        HistoryChunk chunk = (HistoryChunk) tag;
                        GroupActionState s2 = CatalogPanel.computeContactDelta(chunk);
                        // Without a computed state, a tap on a chunk's action button does nothing.
                        if (s2 == null) {
                            return;
                        }
                        boolean canAdd = s2.canAdd();
                        // As with catalog nodes, removal takes precedence over adding when both
                        // are allowed.
                        if (s2.canRemove()) {
                            CatalogPanel.this.deleteGroupMembers(chunk, s2);
                        } else if (canAdd) {
                            CatalogPanel.this.addContactGroup(chunk, s2);
                        }
                    }
                }
            }, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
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
                        // Any tagged view consumes the long press, even when nothing was logged.
                        return true;
                    }
                    // Untagged views do not consume the long press.
                    return false;
                }
            });
        } else {
            this.contactAdapter = new ContactsExpandableAdapter(this.activity, this.groups, this.contactsList, contactMenuListener, new View.OnClickListener() {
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
                            // The own contact is never toggled.
                            if (contact.getId() != NClient.getRvsId()) {
                                if (contact.isInContacts()) {
                                    CatalogPanel.this.confirmRemoveContactItem(contact);
                                } else {
                                    CatalogPanel.this.requestAddFromItem(contact);
                                }
                            }
                        } else if (tag instanceof UserNode) {
                            UserNode userNodeElem = (UserNode) tag;
                            ActionState outs = CatalogPanel.computeMemberDelta(userNodeElem);
                            // Without a computed state, the tap changes nothing.
                            if (outs == null) {
                                return;
                            }
                            boolean canAdd = outs.canAdd();
                            // As with the other adapters, removal is chosen over adding when both
                            // are allowed.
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
                        // A long press opens the same context menu as the menu button, using the
                        // pressed view's tag.
                        contactMenuListener.onClick(v);
                        return true;
                    }
                    // A null view leaves the long press unconsumed.
                    return false;
                }
            });
        }
        // 0 is TRANSCRIPT_MODE_DISABLED, so new data does not scroll the list to the bottom.
        this.contactsList.setTranscriptMode(0);
        this.contactsList.setDivider(null);
        this.contactsList.setScrollbarFadingEnabled(false);
        ListViewUtils.styleListView(this.contactsList, this.activity, false);
        this.contactsList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        this.contactsList.setGroupIndicator(null);
        // 1 is CHOICE_MODE_SINGLE.
        this.contactsList.setChoiceMode(1);
        BaseExpandableListAdapter contactsListAdapter;
        // Must match the branch taken above; only that adapter was created, and the other field is
        // still null.
        if (enabled) {
            contactsListAdapter = this.contactAdapter2;
        } else {
            contactsListAdapter = this.contactAdapter;
        }
        this.contactsList.setAdapter(contactsListAdapter);
        this.contactsList.setDividerHeight(0);
        this.groupList.setTranscriptMode(0);
        this.groupList.setDivider(null);
        this.groupList.setScrollbarFadingEnabled(false);
        ListViewUtils.styleListView(this.groupList, this.activity, false);
        this.groupList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        this.groupList.setGroupIndicator(null);
        this.groupList.setChoiceMode(1);
        // When enabled is false, groupList keeps no adapter and stays empty.
        if (enabled) {
            this.groupList.setAdapter(this.groupAdapter);
        }
        this.groupList.setDividerHeight(0);
        this.listView.setTranscriptMode(0);
        this.listView.setDivider(null);
        this.listView.setScrollbarFadingEnabled(false);
        this.listView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        final View.OnClickListener rowMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null) {
                    if (!(v.getTag() instanceof Row)) {
                        return;
                    }
                    Row row = (Row) v.getTag();
                    int elementType = row.elementType;
                    // Only rows of element type 2 get a menu. The element built from the row is
                    // cast to Contact on the next line.
                    if (elementType != 2) {
                        return;
                    }
                    final Contact contact = (Contact) Catalog.getOrCreateElement(row.elementId, elementType, row.name);
                    ArrayList<ContextMenus.MenuItem2> items = new ArrayList<>();
                    boolean notSelf = contact.getId() != NClient.getRvsId();
                    // For the own account this is false, so the delete item appears only for other
                    // users who are already contacts.
                    if (notSelf ? contact.isInContacts() : notSelf) {
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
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
                    items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty",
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
                    items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_new_messages",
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
                        items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_forums_white",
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
                    items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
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
                    items.add(new ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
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
        // The adapter is stored in the field and kept locally for the setAdapter call below.
        ContactListAdapter2 adapter = this.listViewAdapter = new ContactListAdapter2(this.activity, this.allItems, this.drawableCache2, rowMenuListener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null) {
                    Object tag = v.getTag();
                    if (tag instanceof Row) {
                        Row itemElem = (Row) tag;
                        // A load-more row pages either the local search or the server search,
                        // depending on isLocalSearch.
                        if (itemElem.isLoadMore) {
                            if (itemElem.isLocalSearch) {
                                // Local search is paged 30 rows at a time from the row's stored
                                // offset. An empty or null page appends nothing.
                                ArrayList<Row> items = UserCatalogUtils.searchMinitels(itemElem.query, itemElem.offset, 30);
                                if (items != null && items.size() > 0) {
                                    CatalogPanel.this.appendResults(items, null, false);
                                }
                            } else {
                                // Server-side paging is skipped while any keys are checked.
                                // Local-search paging above is not affected.
                                if (CatalogPanel.this.checkedKeys.size() > 0) {
                                    return;
                                }
                                int offs = itemElem.offset;
                                String query = itemElem.query;
                                // The second argument records the query and offset. For example,
                                // query "ivan" at offset 30 gives "word=ivan,offset=30".
                                new SearchUsersTask("Поиск",
                                        String.format("word=%s,offset=%d", query, Integer.valueOf(offs)), CatalogPanel.this.activity, query, offs,
                                        CatalogPanel.this, CatalogPanel.this.generateUniqueId()).execute(new Void[0]);
                            }
                        } else {
                            // An ordinary row opens the info screen for its element id and type.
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
                        // Load-more rows and rows of other element types ignore the action button.
                        if (!itemElem.isLoadMore && itemElem.elementType == 2) {
                            if (itemElem.elementId != NClient.getRvsId()
                                    && Contact.isInContactsById(itemElem.elementId)) {
                                CatalogPanel.this.confirmRemoveContact(itemElem.elementId);
                            } else {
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
                        // Looks up the row's menu button. Any lookup failure leaves menuImg null,
                        // and the long press is then not consumed.
                        menuImg = (ImageView) v.findViewById(R.id.ContactsUserMenuImgBtn);
                    } catch (Exception e2) {
                    }
                    if (menuImg != null) {
                        // The menu button, not the row, is passed on, so the Row tag has to be on
                        // that button for a menu to appear.
                        rowMenuListener.onClick(menuImg);
                        return true;
                    }
                }
                return false;
            }
        });
        this.listView.setAdapter(adapter);
        float defaultTextSize = FontSettingsController.getDefaultTextSize();
        TextStyleUtils.applyTypeface(this.statusText, this.activity);
        TextStyleUtils.setViewTextSize(this.statusText, defaultTextSize);
        // Padding equals the text size in pixels. For example, 16 px text gives 16 px of padding
        // on every side.
        int pad = (int) this.statusText.getTextSize();
        this.rootLayout.setPadding(pad, pad, pad, pad);
        // The header starts hidden (GONE).
        this.headerLayout.setVisibility(8);
        updateTabs();
        // Set last, so initialized is true only once every view and adapter above has been wired.
        this.initialized = true;
    }
}
