package ru.talvovan.app_288000059642.marks;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkLog;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.store.AccessRights;
import ru.talvovan.app_288000059642.store.ElementTable;
import ru.talvovan.app_288000059642.store.StoreUtils;
import ru.talvovan.app_288000059642.helpers.ParamUtils;
import ru.talvovan.app_288000059642.helpers.StringHelper;
import ru.talvovan.app_288000059642.utils.ContactGroupDialog;
import ru.talvovan.app_288000059642.utils.IniSettings;
import ru.talvovan.app_288000059642.utils.NewsJsonUtils;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter;
import ru.talvovan.app_288000059642.adapters.Notice;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.Row;
import ru.talvovan.app_288000059642.adapters.UserCatalogExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.ContactsExpandableAdapter;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter2;

public class CatalogPanel implements View.OnClickListener {

    private static boolean enabled = true;
    private static SoftReference<RequestJob> cachedRequest;
    private HashMap<Integer, CheckBox> checkBoxes;
    private LinearLayout headerLayout = null;
    private ExpandableListView contactsList = null;
    private ExpandableListView groupList = null;
    private ListView listView = null;
    private ImageView arrowView = null;
    private ArrayList<Row> allItems = new ArrayList<Row>();
    private ContactListAdapter2 searchAdapter = null;
    private HashSet<Element> searchResultKeys = null;
    private boolean isLoading = false;
    private ArrayList<UserNode> groups = new ArrayList<UserNode>();
    private ContactsExpandableAdapter userAdapter = null;
    private UserCatalogExpandableAdapter groupAdapter = null;
    private ContactListAdapter contactAdapter = null;
    private HashSet<String> addedUserIds = new HashSet<String>();
    private Element currentUser = null;
    private Element lastOrg = null;
    private int selectedPosition = -1;
    private HashSet<String> checkedKeys = new HashSet<String>();
    private BaseActivity activity;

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

        public CatalogLoadResult(
                String errorString, String elementKey, String elementTitle, ArrayList<HistoryChunk> reqItems,
                ArrayList<Notice> memberList, int position, String query) {
            this.error = errorString;
            this.key = elementKey;
            this.title = elementTitle;
            this.items = reqItems;
            this.members = memberList;
            this.position = position;
            this.query = query;
            // index -1 and expanded false are the defaults until the caller sets them.
            index = -1;
            expanded = false;
        }
    }

    public interface CatalogMarker {
    }

    private boolean requestAddUser(final int selectedId) {
        if (selectedId > 0) {
            ContactGroupDialog.showAddToGroupDialog(activity, selectedId, null, currentUser, new ContactGroupDialog.GroupSelectListener() {
                @Override
                public void onGroupSelected(int index, Element.ContainerElement groupEl, String groupName) {
                    // Only choice index 0 acts; any other index ends with no request sent.
                    if (index == 0) {
                        if (NClient.isOnline()) {
                            RequestJob reqUser = null;
                            // An existing group takes precedence. A new group is created only from
                            // a non-empty name; otherwise nothing is sent.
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
                                // The static field is shared by all panels and holds only the last
                                // request, through a soft reference. The garbage collector may
                                // clear it under memory pressure.
                                cachedRequest = new SoftReference<RequestJob>(reqUser);
                            }
                        } else if (BaseActivity.isActivityAlive(activity)) {
                            Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                            AppLogger.logWarning("UCRC", "add user to contacts group from menuitem nclient not online");
                        }
                    }
                }
            }, 0);
        }
        // Always true, even when selectedId is not positive and no dialog is shown.
        return true;
    }

    private boolean requestAddFromItem(final Contact selected) {
        if (selected != null) {
            // Same flow as requestAddUser, but the whole contact and its main section go to the
            // dialog and the editor.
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
                                cachedRequest = new SoftReference<RequestJob>(reqUser);
                            }
                        } else if (BaseActivity.isActivityAlive(activity)) {
                            Toast.makeText(activity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                            AppLogger.logWarning("UCRC", "add user to contacts group from menuitem nclient not online");
                        }
                    }
                }
            }, 0);
        }
        // Always true, even for a null contact.
        return true;
    }

    /**
     * Compares the members of the node's group with the members of the contact group
     * that has the same title.
     */
    public static ActionState getGroupMemberState(UserNode node) {
        Element contactGroup = null;
        if (node == null) {
            // A null node or element gives null, not an empty state.
            return null;
        }
        Element nodeElement = node.getElement();
        if (nodeElement == null) {
            return null;
        }
        ActionState state = new ActionState();
        HashSet<Element> members = collectMembers(node);
        if (NClient.getCurrentUser() != null) {
            // The current user is never counted. A node holding only the current user returns an
            // empty state before any group lookup.
            members.remove(NClient.getCurrentUser());
        }
        if (members.size() == 0) {
            return state;
        }
        state.setMembers(members);
        ElementRegistry registry = Catalog.getCatalog(-1);
        ArrayList<Element> list = new ArrayList<Element>();
        registry.copyTo(list);
        Iterator<Element> iterator = list.iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                Element candidate = iterator.next();
                if (candidate != null && !candidate.isDeleted() && !candidate.isHidden()
                        && candidate instanceof Element.ContainerElement) {
                    // The first non-deleted, non-hidden container whose title equals the node
                    // title is taken. Titles are compared exactly, case included, and later
                    // same-titled groups are ignored.
                    if (candidate.getTitle().equals(nodeElement.getTitle())) {
                        contactGroup = candidate;
                        break;
                    }
                }
            }
        }
        // Without a same-titled group every member is reported as other.
        if (contactGroup == null) {
            state.addOtherMembers(members);
            return state;
        }
        state.groupFound = true;
        HashSet<Element> groupMembers = contactGroup.getChildLinks().asSet();
        if (groupMembers.size() == 0) {
            state.addOtherMembers(members);
            return state;
        }
        for (Element member : members) {
            if (member != null) {
                // Matches are removed from groupMembers, so each group member is counted as common
                // at most once.
                if (groupMembers.remove(member)) {
                    state.addCommonMember(member);
                    continue;
                }
                state.addOtherMember(member);
            }
        }
        return state;
    }

    public static GroupActionState getChatMemberState(int creatorId, int chatId, String title, boolean personal,
            boolean active, ArrayList<String> memberIds) {
        Element contactGroup = null;
        // Only active, non-personal chats with positive creator and chat ids get a state; every
        // other case returns null at the end.
        if (creatorId > 0 && chatId > 0 && !personal && active) {
            GroupActionState state = new GroupActionState();
            HashSet<String> ids = new HashSet<String>();
            if (memberIds != null) {
                ids.addAll(memberIds);
            }
            Element self = NClient.getCurrentUser();
            if (self != null) {
                ids.remove(self.getStringId());
            }
            if (ids.size() == 0) {
                return state;
            }
            // The list is stored as passed, before the current user's id was removed; only the
            // local set ids lacks it.
            state.setMemberIds(memberIds);
            ElementRegistry registry = Catalog.getCatalog(-1);
            ArrayList<Element> list = new ArrayList<Element>();
            registry.copyTo(list);
            Iterator<Element> iterator = list.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Element candidate = iterator.next();
                    if (candidate != null && !candidate.isDeleted() && !candidate.isHidden()
                            && candidate instanceof Element.ContainerElement) {
                        if (candidate.getTitle().equals(title)) {
                            contactGroup = candidate;
                            break;
                        }
                    }
                }
            }
            if (contactGroup == null) {
                state.addOtherMemberIds(memberIds);
                return state;
            }
            state.groupFound = true;
            HashSet<Element> groupMembers = contactGroup.getChildLinks().asSet();
            if (groupMembers.size() == 0) {
                state.addOtherMemberIds(memberIds);
                return state;
            }
            // This loop runs over the contact group, so "other" ids are group members absent from
            // the chat. getGroupMemberState does the reverse and reports node members absent from
            // the group.
            for (Element member : groupMembers) {
                if (member != null) {
                    String memberId = member.getStringId();
                    if (memberId != null) {
                        if (ids.remove(memberId)) {
                            state.addCommonMemberId(memberId);
                            continue;
                        }
                        state.addOtherMemberId(memberId);
                    }
                }
            }
            return state;
        }
        return null;
    }

    public static GroupActionState getChatEntryState(HistoryChunk chat) {
        Element contactGroup = null;
        // Null is returned for closed, personal or inactive chats and for non-positive creator or
        // chat ids. Callers must tell null apart from an empty state.
        if (chat != null && !chat.isClosed() && !chat.isPersonal() && chat.isActive()) {
            int creatorId = chat.getCreatorId();
            int chatId = chat.getChatId();
            if (creatorId > 0 && chatId > 0) {
                GroupActionState state = new GroupActionState();
                HashSet<String> ids = getMemberIds(chat);
                Element self = NClient.getCurrentUser();
                if (self != null) {
                    ids.remove(self.getStringId());
                }
                if (ids.size() == 0) {
                    return state;
                }
                state.setMembers(chat.getMembers());
                ElementRegistry registry = Catalog.getCatalog(-1);
                ArrayList<Element> list = new ArrayList<Element>();
                registry.copyTo(list);
                Iterator<Element> iterator = list.iterator();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        Element candidate = iterator.next();
                        if (candidate != null && !candidate.isDeleted() && !candidate.isHidden()
                                && candidate instanceof Element.ContainerElement) {
                            if (candidate.getTitle().equals(chat.getTitle())) {
                                contactGroup = candidate;
                                break;
                            }
                        }
                    }
                }
                if (contactGroup != null) {
                    state.groupFound = true;
                    HashSet<Element> groupMembers = contactGroup.getChildLinks().asSet();
                    if (groupMembers.size() != 0) {
                        for (Element member : groupMembers) {
                            if (member != null) {
                                String memberId = member.getStringId();
                                if (memberId != null) {
                                    // Entries carry only the member id and the chat key; name and
                                    // photo fields are left null.
                                    Notice entry = new Notice(false, memberId, null, null, null, null, false, chat.getKey(), -1);
                                    if (ids.remove(memberId)) {
                                        state.addCommonMember(entry);
                                        continue;
                                    }
                                    state.addOtherMember(entry);
                                }
                            }
                        }
                        return state;
                    }
                }
                // Reached when no same-titled group exists or it has no members; the chat's own
                // members are then all reported as other.
                state.addOtherMembers(chat.getMembers());
                return state;
            }
        }
        return null;
    }

    /**
     * Saves the collapsed groups of the visible list; each collapsed group is stored as "|key=false|".
     */
    private void storeCollapsedGroups() {
        // When enabled, groups are stored by their string key; otherwise by numeric element id.
        // Both forms share one setting, so entries of the other form are carried along unchanged.
        if (enabled) {
            ExpandableListView view = groupList;
            boolean useGroupList = view != null && view.getVisibility() == View.VISIBLE;
            // The group list is used only while visible. Otherwise the contacts list and
            // contactAdapter are stored.
            ExpandableListView listView = useGroupList ? groupList : contactsList;
            BaseExpandableListAdapter adapter;
            if (useGroupList) {
                adapter = groupAdapter;
            } else {
                adapter = contactAdapter;
            }
            // Nothing is written when the chosen list or its adapter is missing.
            if (listView != null && adapter != null) {
                String collapsed = IniSettings.readString("INI_SECTION_USER_CATALOG",
                        "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
                int groupCount = adapter.getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    String key;
                    if (useGroupList) {
                        UserCatalogUtils.CatalogGroup group = (UserCatalogUtils.CatalogGroup) adapter.getGroup(i);
                        key = group != null ? group.key : null;
                    } else {
                        HistoryChunk group = (HistoryChunk) adapter.getGroup(i);
                        key = group != null ? group.getKey() : null;
                    }
                    if (key != null) {
                        boolean groupExpanded = listView.isGroupExpanded(i);
                        String entry = String.format("|%s=%s|", key, String.valueOf(false));
                        // Any earlier entry for this key is dropped first, so a group is listed at
                        // most once and an expanded group ends up with no entry at all. Entries
                        // for keys not in the current adapter stay in the string untouched.
                        collapsed = collapsed.replace(entry, "");
                        if (!groupExpanded) {
                            collapsed = String.format("%s%s", collapsed, entry);
                        }
                    }
                }
                NetworkLog.debug("UCRC", "catalogStore:collapsed>" + collapsed);
                IniSettings.writeString("INI_SECTION_USER_CATALOG",
                        "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", collapsed, true);
            }
        } else if (contactsList != null && userAdapter != null) {
            String collapsed = IniSettings.readString("INI_SECTION_USER_CATALOG",
                    "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "", true);
            int groupCount = userAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                UserNode group = (UserNode) userAdapter.getGroup(i);
                Element element = group == null ? null : group.getElement();
                if (element != null) {
                    int elementId = element.getId();
                    boolean groupExpanded = contactsList.isGroupExpanded(i);
                    // Same "|key=false|" format as the keyed branch but built from the element id,
                    // e.g. id 42 gives "|42=false|".
                    String entry = String.format("|%d=%s|", Integer.valueOf(elementId), String.valueOf(false));
                    collapsed = collapsed.replace(entry, "");
                    if (!groupExpanded) {
                        collapsed = String.format("%s%s", collapsed, entry);
                    }
                }
            }
            NetworkLog.debug("UCRC", "catalogStore:collapsed>" + collapsed);
            IniSettings.writeString("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE",
                    collapsed, true);
        }
    }

    /**
     * Removes all stored collapsed entries, in both the key and the id form.
     */
    private void clearCollapsedGroups() {
        IniSettings.writeString("INI_SECTION_USER_CATALOG", "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE", "",
                true);
    }

    private boolean isFeedEnabled(int type, int id) {
        HashMap<String, String> params = ParamUtils.parseParams(StoreUtils.valueOrDefault(ElementTable.Entry.find(id,
                type).getField("EL_CONTENT"), "null"));
        // Type 2 defaults to off and all other types to on. Only the exact value "1" enables the
        // feed.
        String defaultValue = type == 2 ? "0" : "1";
        return StringHelper.orDefault(params.get("feed_enabled"), defaultValue).equals("1");
    }

    private void addFiredMembers(Element element, HashSet<Element> result) {
        if (element != null && result != null) {
            String firedMembers = element.getProperty("fired_members", null);
            if (firedMembers == null) {
                return;
            }
            try {
                JSONArray array = NewsJsonUtils.parseArray(firedMembers);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (jsonObject != null) {
                            // The -1000 default makes entries without user_guid fail the positive
                            // check, so they are skipped.
                            int userGuid = NewsJsonUtils.getInt(jsonObject, "user_guid", -1000);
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

    private void addSections(Element element, HashSet<Element> result) {
        if (element != null && result != null) {
            if (AccessRights.hasSectionAccess() || AccessRights.hasSectionEditAccess()) {
                ElementRegistry registry = Catalog.getCatalog(10);
                HashSet<Element> sections = new HashSet<Element>();
                // Filtering works on a local set, so iterator.remove never changes the registry.
                registry.copyTo(sections);
                Iterator<Element> iterator = sections.iterator();
                while (iterator.hasNext()) {
                    Element section = iterator.next();
                    // Only non-deleted sections that belong to the element are kept.
                    if (section != null && !section.isDeleted() && section.belongsTo(element, false)) {
                        continue;
                    }
                    iterator.remove();
                }
                result.addAll(sections);
            }
            // all_sections is parsed whether or not section access was granted.
            String allSections = element.getProperty("all_sections", null);
            if (allSections == null) {
                return;
            }
            Catalog.parseElements(result, allSections, 4);
        }
    }

    /**
     * Keeps only the departments, branches and other units that are switched on.
     */
    private void filterByOrgType(ArrayList<Element> list, Element parent, boolean showDepartments,
            boolean showBranches, boolean showOthers) {
        if (list != null && list.size() != 0) {
            // With every type on, or every type off, the list is left unchanged. All off means no
            // filtering, not an empty list.
            if (showDepartments && showBranches && showOthers) {
                return;
            }
            if (!showDepartments && !showBranches && !showOthers) {
                return;
            }
            Iterator<Element> iterator = list.iterator();
            if (iterator == null) {
                return;
            }
            while (iterator.hasNext()) {
                Element element = iterator.next();
                // Null entries are removed, but only when filtering actually runs.
                boolean remove = element == null;
                if (!remove) {
                    // Type 10 elements count as departments whatever their org type.
                    if (element.getType() != 10) {
                        String orgType = getOrgType(element);
                        // The org type arrives lowercased, so the match ignores case. An empty or
                        // unknown type falls under others.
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

    private void reloadCatalog() {
        // Full reload: no group, position -1 and onlyChanges false.
        sendRequestForCatalog(null, -1, false);
    }

    private void sendRequestForCatalog(Element group, int position, boolean onlyChanges) {
        if (enabled) {
            // While a request is running, a new call does nothing; it is not queued.
            if (isRequestRunning()) {
                return;
            }
            Element parent = getParentElement();
            // Without a parent element no request is built; the failure is only logged.
            if (parent == null) {
                AppLogger.logError("UCPC", "sendRequestForCatalog no parent!");
                return;
            }
            boolean hasAccess = AccessRights.hasCatalogAccess() || AccessRights.hasCatalogEditAccess();
            boolean filterChecked = isFilterChecked(3);
            String filterText = getFilterText();
            String groupId = group != null ? group.getStringId() : null;
            new RootInfoTask(parent.getStringId(), groupId, position, onlyChanges, filterChecked, hasAccess, filterText,
                    getRequestTag()).execute(new Void[0]);
        }
    }

    private String getOrgType(Element element) {
        if (element == null) {
            return "";
        }
        // Lowercased here so filterByOrgType can compare with lowercase literals. A null element
        // gives "".
        return element.getProperty("group_in_org_type", "").toLowerCase();
    }

    private static Notice parseMember(JSONObject object, boolean selected, String chatKey) {
        Notice member = null;
        if (object == null) {
            return null;
        }
        String minitel = NewsJsonUtils.getString(object, "minitel", null);
        // Entries without minitel give null. The minitel value serves as the member id.
        if (minitel != null) {
            String firstName = NewsJsonUtils.getString(object, "name_1", null);
            String lastName = NewsJsonUtils.getString(object, "name_2", null);
            String photoUrl = NewsJsonUtils.getString(object, "photo_url", null);
            String name = NewsJsonUtils.getString(object, "name", null);
            member = new Notice(selected, minitel, photoUrl, name, firstName, lastName, false, chatKey, -1);
        }
        return member;
    }
}
