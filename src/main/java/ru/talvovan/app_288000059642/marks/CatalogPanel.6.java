package ru.talvovan.app_288000059642.marks;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.adapters.ContactListAdapter;
import ru.talvovan.app_288000059642.adapters.HistoryChunk;
import ru.talvovan.app_288000059642.adapters.ListItem;
import ru.talvovan.app_288000059642.adapters.Notice;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;

/**
 * Entry points for adding catalog users or groups to contacts and removing them. Each one checks
 * connectivity, works out an action state, validates it and asks for confirmation before sending a
 * request.
 */
public class CatalogPanel implements View.OnClickListener {
    private static boolean useActionMenu = true;
    /**
     * These hold the latest request of each kind. They are static, so they are shared by every
     * panel, and a newer request replaces the older one. Being soft references, the garbage
     * collector may clear them when memory runs low.
     */
    private static SoftReference<RequestJob> contactsRequest;
    private static SoftReference<RequestJob> addRequest;
    private static SoftReference<RequestJob> dRequest;
    private boolean isLoading = false;
    private BaseActivity mBaseAct = null;
    private ArrayList<UserNode> contactsArr = new ArrayList();
    private ContactListAdapter contactsAdapter = null;
    private LinearLayout headerLayout = null;
    private ImageView arrowView = null;
    private HashMap<String, Drawable> drawableCache = new HashMap<>();
    private HashSet<Element> selectedElements = null;

    private HorizontalScrollView headerScroll = null;
    private LinearLayout checkBoxLayout = null;
    private LinearLayout contentLayout;
    private ImageView iconView;

    /**
     * Removes the group's users from the matching contacts group. A null groupActionState is
     * rebuilt from the catalog node and its children.
     */
    public void removeGroupFromContacts(UserCatalogUtils.CatalogNode catalogNode, GroupActionState groupActionState) {
        ChoiceSet dialogue;

        // Connectivity is checked before any state is built or any dialog is shown. A toast
        // appears only while the activity is alive; otherwise the method returns silently.
        if (!NClient.isOnline()) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroup nclient not online");
                return;
            } else {
                return;
            }
        }

        // A separate variable is needed because the parameter may be replaced by a computed state.
        GroupActionState groupActionState2 = groupActionState;
        if (groupActionState2 == null) {
            // Collect keys of children without a placeholder
            ArrayList<String> subKeys = new ArrayList<>();
            // This stays true only if no non-null child has a placeholder. Children with
            // placeholders add no key, and null children are skipped entirely.
            boolean hasNoPlaceholder = true;
            for (int i = 0; i < catalogNode.children.size(); i++) {
                UserCatalogUtils.CatalogNode child = catalogNode.children.get(i);
                if (child != null) {
                    if (child.hasPlaceholder) {
                        hasNoPlaceholder = false;
                    } else {
                        subKeys.add(child.key);
                    }
                }
            }
            groupActionState2 = selectGroupState(catalogNode.getKind(), catalogNode.getNumber(), catalogNode.fullName, catalogNode.hasPlaceholder, hasNoPlaceholder, subKeys);
        }
        // selectGroupState may return null, so a computed state is checked here as well as a
        // passed-in one.
        if (groupActionState2 == null) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "deleteGroupFromContacts no state");
                return;
            } else {
                return;
            }
        }

        String groupRemovalInfo = null;
        // The checks run in order, so only the first failing reason is shown: not in contacts
        // comes before nothing to remove.
        if (!groupActionState2.inContacts) {
            groupRemovalInfo = "Нельзя выполнить действие, группа не в контактах";
        }
        else if (!groupActionState2.hasMembersToRemove())
            groupRemovalInfo = "Нельзя выполнить действие, нет пользователей для удаления из группы в контактах";
        if (groupRemovalInfo != null) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, groupRemovalInfo, Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", String.format("removeGroup no remove reason=\"%s\"", groupRemovalInfo));
                return;
            } else {
                return;
            }
        }

        dialogue = new ChoiceSet("Справочник", String.format("Удалить пользователей группы \"%s\" из соответствующей группы контактов?", catalogNode.fullName), 2, -1);
        // This copy is final so the listener can capture it, because groupActionState2 is
        // reassigned above.
        final GroupActionState selectedState = groupActionState2;
        DialogActivity.showDialog(this.mBaseAct, dialogue, new ChoiceSet.OnChoiceListener() {
            @Override
            public void onChoice(ChoiceSet dialogue, int index) {
                // Only choice index 2 sends the request; any other index does nothing.
                if (index == 2) {
                    // A set, so keys that parse to the same second component are sent once.
                    HashSet<String> subKeys = new HashSet();
                    if (selectedState.userKeys != null) {
                        Iterator<String> it = selectedState.userKeys.iterator();
                        if (it != null) {
                            while (it.hasNext()) {
                                SessionManager.IntPair p = Element.parseTalvovanId(it.next());
                                // A key counts only when both parsed parts are zero or more, and
                                // only the second part (y) is kept, as a string.
                                if (p.x >= 0 && p.y >= 0)
                                    subKeys.add(String.valueOf(p.y));
                            }

                        }
                    }

                    RequestJob request = ContactsEditor.removeGroupWithUsersByInfo(catalogNode, subKeys, mBaseAct.getRequestContext(), null);
                    if (request != null) {
                        // The reference is stored only when a request was actually created, so a
                        // null result keeps the previous one.
                        dRequest = new SoftReference(request);
                    }
                }
            }
        }, false);
    }
    /**
     * Adds the users under parent to the contacts group that matches it. A null actionState is
     * computed by selectUserState.
     */
    public void addUserToContacts(final UserNode parent, ActionState actionState) {
        ChoiceSet dialogue;

        if (!NClient.isOnline()) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroup nclient not online");
                return;
            } else {
                return;
            }
        }

        // This is assigned once, so the confirmation listener can capture it.
        ActionState recActionState = actionState == null ? selectUserState(parent) : actionState;
        if (recActionState == null) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroupToContacts no state");
                return;
            } else {
                return;
            }
        }

        String addAllowedInfo = null;
        // "Group has no users" is checked before "all users already added", so an empty group
        // always reports the first message.
        if (!recActionState.hasExtra())
            addAllowedInfo = "Нельзя выполнить действие, в группе нет пользователей";
        else if (!recActionState.hasItems())
            addAllowedInfo = "Нельзя выполнить действие, все пользователи уже добавлены";

        if (addAllowedInfo != null) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, addAllowedInfo, Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", String.format("addGroup no add reason=\"%s\"", addAllowedInfo));
                return;
            } else {
                return;
            }
        }

        dialogue = new ChoiceSet("Справочник", String.format("Добавить пользователей группы \"%s\" в соответствующую группу контактов?", parent.getUser().getCaption()), 2, -1);
        DialogActivity.showDialog(this.mBaseAct, dialogue, new ChoiceSet.OnChoiceListener() {
            @Override
            public void onChoice(ChoiceSet dialogue, int index) {
                if (index == 2) {
                    RequestJob request = ContactsEditor.addGroupOfUsersToContactsByGroup(parent.getUser(), recActionState.users, mBaseAct.getRequestContext(), null);
                    if (request != null) {
                        addRequest = new SoftReference(request);
                    }
                }
            }
        }, false);
    }

    /**
     * Adds the users of a history chunk to the matching contacts group. A null groupActionState is
     * computed by selectChunkState.
     */
    public void addContactGroup(final HistoryChunk historyChunk, final GroupActionState groupActionState) {
        ChoiceSet dialogue;

        if (!NClient.isOnline()) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroup nclient not online");
                return;
            } else {
                return;
            }
        }

        GroupActionState usedGroupActionState = groupActionState == null ? selectChunkState(historyChunk) : groupActionState;
        if (usedGroupActionState == null) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroupToContacts no state");
                return;
            } else {
                return;
            }
        }

        String addAllowedInfo = null;
        // The same order as the other add paths: the empty-group check wins over the already-added
        // check.
        if (!usedGroupActionState.hasExtraMembers())
            addAllowedInfo = "Нельзя выполнить действие, в группе нет пользователей";
        else if (!usedGroupActionState.hasMembers())
            addAllowedInfo = "Нельзя выполнить действие, все пользователи уже добавлены";

        if (addAllowedInfo != null) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, addAllowedInfo, Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", String.format("addGroup no add reason=\"%s\"", addAllowedInfo));
                return;
            } else {
                return;
            }
        }

        dialogue = new ChoiceSet("Справочник", String.format("Добавить пользователей группы \"%s\" в соответствующую группу контактов?", historyChunk.getTitle()), 2, -1);
        DialogActivity.showDialog(this.mBaseAct, dialogue, new ChoiceSet.OnChoiceListener() {
            @Override
            public void onChoice(ChoiceSet dialogue, int index) {
                if (index == 2) {
                    // Each non-null member adds its slot index. Duplicates are not removed.
                    ArrayList<Integer> numbers = new ArrayList();
                    if (usedGroupActionState.members != null) {
                        Iterator<Notice> it = usedGroupActionState.members.iterator();
                        while (it.hasNext()) {
                            Notice userChunkData = it.next();
                            if (userChunkData != null) {
                                numbers.add(userChunkData.getSlotIndex());
                            }
                        }
                    }

                    // The target group is identified by the chunk's title together with its page
                    // info.
                    SessionManager.IntPair pageInfo = historyChunk.getPageInfo();
                    RequestJob request = ContactsEditor.addGroupOfUsersToContacts(historyChunk.getTitle(), pageInfo, numbers, mBaseAct.getRequestContext(), null);
                    if (request != null) {
                        addRequest = new SoftReference(request);
                    }
                }
            }
        }, false);
    }

    /**
     * Adds a catalog group's users to the matching contacts group. The state is rebuilt from the
     * node's children when none is passed.
     */
    public void addContactGroupFromRequest(final UserCatalogUtils.CatalogNode catalogNode, final GroupActionState groupActionState) {
        ChoiceSet dialogue;

        if (!NClient.isOnline()) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroup nclient not online");
                return;
            } else {
                return;
            }
        }

        GroupActionState groupActionState2 = groupActionState;
        if (groupActionState2 == null) {
            // Collect keys of children without a placeholder
            ArrayList<String> subKeys = new ArrayList<>();
            boolean hasNoPlaceholder = true;
            for (int i = 0; i < catalogNode.children.size(); i++) {
                UserCatalogUtils.CatalogNode child = catalogNode.children.get(i);
                if (child != null) {
                    if (child.hasPlaceholder) {
                        hasNoPlaceholder = false;
                    } else {
                        subKeys.add(child.key);
                    }
                }
            }
            // The same child scan as in removeGroupFromContacts feeds selectGroupState.
            groupActionState2 = selectGroupState(catalogNode.getKind(), catalogNode.getNumber(), catalogNode.fullName, catalogNode.hasPlaceholder, hasNoPlaceholder, subKeys);
        }
        if (groupActionState2 == null) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", "addGroupToContacts no state");
                return;
            } else {
                return;
            }
        }

        String addAllowedInfo = null;
        if (!groupActionState2.hasExtraMembers())
            addAllowedInfo = "Нельзя выполнить действие, в группе нет пользователей";
        else if (!groupActionState2.hasMembers())
            addAllowedInfo = "Нельзя выполнить действие, все пользователи уже добавлены";

        if (addAllowedInfo != null) {
            if (BaseActivity.isActivityAlive(mBaseAct)) {
                Toast.makeText(this.mBaseAct, addAllowedInfo, Toast.LENGTH_LONG).show();
                AppLogger.logWarning("UCRC", String.format("addGroup no add reason=\"%s\"", addAllowedInfo));
                return;
            } else {
                return;
            }
        }

        dialogue = new ChoiceSet("Справочник", String.format("Добавить пользователей группы \"%s\" в соответствующую группу контактов?", catalogNode.fullName), 2, -1);
        // This is a final copy so the anonymous listener can capture the possibly recomputed
        // state.
        final GroupActionState selectedState = groupActionState2;
        DialogActivity.showDialog(this.mBaseAct, dialogue, new ChoiceSet.OnChoiceListener() {
            @Override
            public void onChoice(ChoiceSet dialogue, int index) {
                if (index == 2) {
                    ArrayList<Integer> numbers = new ArrayList();
                    if (selectedState.userKeys != null) {
                        Iterator<String> it = selectedState.userKeys.iterator();
                        while (it.hasNext()) {
                            String userChunkData = it.next();
                            if (userChunkData != null) {
                                SessionManager.IntPair intPair = Element.parseTalvovanId(userChunkData);
                                // Keys that are null or fail to parse are skipped.
                                if (intPair != null) {
                                    int number = intPair.y;
                                    // Only positive second parts are sent, so a y of 0 is dropped
                                    // here. The removal path, by contrast, accepts 0.
                                    if (number > 0) {
                                        numbers.add(Integer.valueOf(number));
                                    }
                                }
                            }
                        }
                    }

                    // The target group is addressed by the parsed node key, not by the node's own
                    // number.
                    SessionManager.IntPair pageInfo = Element.parseTalvovanId(catalogNode.key);
                    RequestJob request = ContactsEditor.addGroupOfUsersToContacts(catalogNode.fullName, pageInfo, numbers, mBaseAct.getRequestContext(), null);
                    if (request != null) {
                        addRequest = new SoftReference(request);
                    }
                }
            }
        }, false);
    }

    /**
     * Passes true as the third argument of appendResults.
     */
    public void addContactsToGroup(final ArrayList<ListItem> catSpecArr, final String  result) {
        appendResults(catSpecArr, result, true);
    }

}
