/*
 * Shows the contacts tab: an expandable list of contact groups filled from a ContactManager cache,
 * with an alarm panel, an important-notifications panel and a preloader above it. onCreateView
 * inflates the layout once, and initViews builds the adapter with handlers for group menus, user
 * menus, public-note long clicks and message or info shortcuts. Lifecycle callbacks and
 * handleMessage then call refreshContacts, refreshVisibleItems, updateAlarms and
 * updateTalvovanNotifications to keep the screen current. saveExpandedGroups writes which groups
 * are expanded to preferences as a "|id=bool|" string on pause and stop, and restoreExpandedGroups
 * reads it back. Group and user edits start RequestJobs whose handles are kept in static soft
 * references, so handleMessage can recognise a finished job and toast a failure.
 */
package ru.talvovan.app_288000059642;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.adapters.ContactListExpandableListAdapter;
import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ContactManager;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.bbcode.Labels;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.ElementTabs;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.AlarmPanelHelper;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry;
import ru.talvovan.app_288000059642.utils.CreateFolderDialog;
import ru.talvovan.app_288000059642.utils.DialogFactory;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.IndexUtils;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Contacts tab: expandable list of contact groups with the alarm panel,
 * the important notifications panel and the preloader.
 */
public class ContactListFragment extends BaseFragment implements Handler.Callback, View.OnClickListener
{
    /**
     * Handles of the last user-move, user-remove, group-move and group-delete jobs. The
     * package-visible ones are set by MoveUserCallback, RemoveUserCallback and
     * DeleteGroupCallback, and movedGroupRef is set by the group menu here. handleMessage compares
     * finished jobs against them; if a reference has been cleared, no failure toast is shown for
     * that job.
     */
    static SoftReference<RequestJob> movedUserRef;
    static SoftReference<RequestJob> removedUserRef;
    private static SoftReference<RequestJob> movedGroupRef;
    static SoftReference<RequestJob> deletedGroupRef;

    /**
     * The public-note dialog currently on screen. It is static so that a new long click can
     * dismiss the previous dialog first, and every close path sets it back to null.
     */
    private static Dialog liveToastDialog;

    private ExpandableListView contactsListView;
    /**
     * Read from the "tab_name" argument or from saved state, and passed to invalidateTab so the
     * activity knows which tab is refreshing.
     */
    private String tabName;

    private ContactListExpandableListAdapter contactsAdapter;

    // Alarm panel views
    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    /**
     * Holder returned by AlarmPanelHelper.bindAlarmPanel and passed back on the next call, so the
     * alarm panel keeps reusing the same animation state.
     */
    private ItemHolder alarmAnimator;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;

    // Talvovan notifications views
    private LinearLayout notificationsLayout;
    private ImageView notificationsImage;
    private TextView notificationsCaption;
    /**
     * Holder registered with IconAnimator to blink the count badge; updateTalvovanNotifications
     * creates it on first use and refills its fields on every call.
     */
    private ItemHolder notificationsBlinker;
    private RelativeLayout notificationsAnimationLayout;
    private TextView notificationsCountText;

    // Preloader views
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    /**
     * Created on first use by invalidateContactsCache and reloaded on every invalidation.
     */
    private ContactManager contactsCache;
    /**
     * The same list instance is handed to the adapter, so it is refilled in place and never
     * reassigned. Index 0 is special: the group menu never offers to move it, and
     * saveExpandedGroups does not store its state.
     */
    private ArrayList<Element> contacts = new ArrayList<Element>();

    /**
     * Guards initViews so it runs once per content view. onCreateView resets it to false before initializing
     * a newly inflated view.
     */
    private boolean viewCreated = false;

    /**
     * Builds and shows the context menu for a contact group, anchored at the given view. It
     * returns false without showing anything when the anchor is null, the group id is -1000, or
     * the group is not in contacts. Menu order is: optional parent items (info, channel, marks,
     * files), a move entry that opens a submenu, rename, add user, delete, new group, and an
     * optional catalog entry.
     */
    private boolean showGroupMenu(final Element owner, View anchor)
    {
        if (anchor==null)
            return false;

        if (owner.getId()==-1000)
            return false;

        // The group's position in contacts decides which move directions are offered.
        int ownerIndex=contacts.indexOf(owner);

        if (ownerIndex<0)
            return false;

        // Worked example: index 0 gets no move entry at all, because hasUsers starts false. Index
        // 1 cannot move first or higher (1>1 is false), so only lower and last remain, subject to
        // the IndexUtils checks against the list size. Index 3 can move first and higher.
        boolean hasUsers=ownerIndex!=0;
        boolean canMoveFirst=ownerIndex>1;            // можно поднять в самый верх
        boolean canMoveHigher=ownerIndex>1;           // можно поднять на одну строчку в списке групп контактов
        boolean canMoveLower=IndexUtils.isBeforeLast(ownerIndex,contacts.size());           // можно подвинуть ниже в списке групп контактов
        boolean canMoveLast=IndexUtils.isBeforeLastIndex(ownerIndex,contacts.size());       // можно подвинуть в конец списка групп

        // After this, hasUsers is true only when at least one move direction exists, and it
        // controls whether the move submenu entry is added.
        if (hasUsers)
            hasUsers=canMoveFirst||canMoveHigher||canMoveLower||canMoveLast;

        ArrayList<MenuEntry> menuItems=new ArrayList<MenuEntry>();

        boolean createdHeader=false;

        Element parentInfo=null;

        // Only container elements carry a mainParent. A null parent passes the first test below,
        // but the parentInfo check then drops it, so parent items appear only for a non-null
        // parent with a positive type or a positive id.
        if (owner instanceof Element.ContainerElement)
        {
            Element parent=((Element.ContainerElement)owner).mainParent;

            if (parent==null || parent.getType()>0 || parent.getId()>0)
            {
                parentInfo=parent;
            }
        }

        if (parentInfo!=null)
        {
            createdHeader=true;

            String parentTitle=ElementTabs.getElementTitle(parentInfo);
            final Element parent=parentInfo;
            menuItems.add(new MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",String.format("Информация о %s",parentTitle),new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (parent==null)
                        return;

                    BaseActivity.showElementInfo((ContactsMainMenuActivity)getActivity(),parent);
                }
            }));


            menuItems.add(new MenuEntry("@drawable;vmg_empty;vmg_forums_white",String.format("Канал %s",parentTitle),new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (parent==null)
                        return;

                    BaseActivity.openElementChannel((ContactsMainMenuActivity)getActivity(),parent);
                }
            }));


            menuItems.add(new MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",String.format("Пометки к %s",parentTitle),new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (parent==null)
                        return;

                    BaseActivity.openElementMarks((ContactsMainMenuActivity)getActivity(),parent,false);
                }
            }));

            // The files item is added only when public file storage is enabled. It starts a new
            // section without a divider.
            if (PublicFileStorage.isEnabled())
            {
                MenuEntry item=new MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",String.format("Файлы %s",parentTitle),new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (parent==null)
                            return;

                        BaseActivity.openElementFiles((ContactsMainMenuActivity)getActivity(),parent,1,null,null);
                    }
                });

                item.startsSection=true;
                item.dividerAbove=false;
                menuItems.add(item);
            }
        }

        // the next item gets a divider only when no header items were added
        boolean withDivider=!createdHeader;

        if (hasUsers)
        {
            // menuItems2 collects the move actions for a nested menu. list2 is the final alias
            // that the submenu entry's listener captures.
            ArrayList<MenuEntry> menuItems2=new ArrayList<MenuEntry>();
            final ArrayList<MenuEntry> list2=menuItems2;

            if (canMoveFirst)
            {
                final boolean atBeginning=canMoveFirst;
                menuItems2.add(new MenuEntry("@drawable;vmg_empty",StringUtils.getString(R.string.action_move_item_to_list_start),new View.OnClickListener()
                                             {
                                                 @Override
                                                 public void onClick(View v)
                                                 {
                                                     if (owner==null)
                                                         return;

                                                     if (!atBeginning)
                                                         return;

                                                     // Each move item passes two flags to
                                                     // moveContactsGroupInList: (true,true) here for the
                                                     // list start, (true,false) for one step higher,
                                                     // (false,false) for one step lower and (false,true)
                                                     // for the list end.
                                                     RequestJob job=ContactsEditor.moveContactsGroupInList(owner,true,true,getMainHandler(),null);

                                                     if (job!=null)
                                                     {
                                                         // Storing the job lets handleMessage match its
                                                         // completion and toast "Группа не перемещена" if the
                                                         // move fails.
                                                         movedGroupRef=new SoftReference<RequestJob>(job);
                                                     }
                                                 }
                                             }
                ));

            }

            if (canMoveHigher)
            {
                final boolean canHigher=canMoveHigher;
                menuItems2.add(new MenuEntry("@drawable;vmg_empty",StringUtils.getString(R.string.action_move_item_in_list_higher),new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (owner==null)
                            return;

                        if (!canHigher)
                            return;

                        RequestJob job=ContactsEditor.moveContactsGroupInList(owner,true,false,getMainHandler(),null);

                        if (job!=null)
                        {
                            movedGroupRef=new SoftReference<RequestJob>(job);
                        }
                    }
                })
                );
            }

            if (canMoveLower)
            {
                menuItems2.add(new MenuEntry("@drawable;vmg_empty",StringUtils.getString(R.string.action_move_item_in_list_lower),new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (owner==null)
                            return;

                        if (!canMoveLower)
                            return;

                        RequestJob job=ContactsEditor.moveContactsGroupInList(owner,false,false,getMainHandler(),null);

                        if (job!=null)
                        {
                            movedGroupRef=new SoftReference<RequestJob>(job);
                        }
                    }
                })
                );
            }

            if (canMoveLast)
            {
                final boolean atEnd=canMoveLast;

                menuItems2.add(new MenuEntry("@drawable;vmg_empty",StringUtils.getString(R.string.action_move_item_to_list_end),new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (owner==null)
                            return;

                        if (!atEnd)
                            return;

                        RequestJob job=ContactsEditor.moveContactsGroupInList(owner,false,true,getMainHandler(),null);

                        if (job!=null)
                        {
                            movedGroupRef=new SoftReference<RequestJob>(job);
                        }
                    }
                })
                );
            }


            // This entry does nothing by itself; clicking it opens list2 as a second menu anchored
            // at the clicked menu row.
            MenuEntry item=new MenuEntry("@drawable;vmg_empty",StringUtils.getString(R.string.action_move_contacts_group_in_list),false,false,true,false,false,false,new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (owner==null)
                        return;

                    if (v==null)
                        return;

                    View anchor=v;

                    // If the click came from a child view, its parent becomes the anchor, and the
                    // cast below requires that anchor to be a LinearLayout.
                    if (v.getId()!=R.id.contextMenuItemLayoutTotalLayout)
                    {
                        anchor=(View)(v.getParent());
                    }

                    LinearLayout anchorLayout=(LinearLayout)anchor;

                    BaseActivity ma=getMainActivity();
                    Point cachedClickPos=ma.getLastClickPoint();

                    ContextMenus.showMenu(list2,ma,anchorLayout,cachedClickPos.x,cachedClickPos.y,ma.getMenuAreaWidth(),ma.getMenuAreaHeight(),true);
                }
            });

            // When there are parent items above, the move entry starts a new section; when there
            // are none, it gets a divider instead. withDivider is then set true so the items that
            // follow are divided from it.
            item.startsSection=!withDivider;
            item.dividerAbove=withDivider;
            menuItems.add(item);
            withDivider=true;
        }

        {
            ContextMenus.MenuEntry item=new ContextMenus.MenuEntry("@drawable;vmg_empty",StringUtils.getString(R.string.action_rename_contact_group_name),new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (owner==null)
                        return;

                    BaseActivity ma=getMainActivity();
                    // Rename reuses the create-folder dialog with the existing group passed as
                    // owner; the new-group item below passes null instead.
                    CreateFolderDialog.showCreateFolderDialog(ma,owner,null);
                }
            });
            // Rename gets a divider when the move entry or no parent items come before it; when it
            // follows the parent items directly, it starts a section.
            item.dividerAbove=withDivider;
            item.startsSection=!withDivider;
            menuItems.add(item);
        }

        {
            MenuEntry item=new MenuEntry("@drawable;vmg_empty",StringUtils.getString(R.string.action_add_user_contact_to_group_name),new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (owner==null)
                        return;

                    BaseActivity ma=getMainActivity();

                    // The add-user action runs only while the activity is alive and is a
                    // ContactsMainMenuActivity, and it passes the group as the target of
                    // openSearchOrCatalog.
                    if (BaseActivity.isAlive(ma))
                    {
                        if (ma instanceof ContactsMainMenuActivity)
                            ((ContactsMainMenuActivity)ma).openSearchOrCatalog(false,owner);
                    }
                }
            });
            item.dividerAbove=true;
            item.startsSection=false;
            menuItems.add(item);
        }

        {
            // Deletion goes through DeleteGroupListener, which asks for confirmation;
            // DeleteGroupCallback then starts the job.
            MenuEntry item=new MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",StringUtils.getString(R.string.action_delete_contacts_group_name),new DeleteGroupListener(this,owner));
            item.dividerAbove=true;
            item.startsSection=false;
            menuItems.add(item);
        }
        {
            MenuEntry item=new MenuEntry("@drawable;vmg_empty;vmg_plus_white","Новая группа контактов",new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CreateFolderDialog.showCreateFolderDialog(getMainActivity(),null,null);
                }
            });
            item.dividerAbove=true;
            item.startsSection=false;
            menuItems.add(item);
        }

        // The catalog entry appears only in branded builds, and its click also returns early for
        // the default brand, the same check OpenCatalogListener makes.
        if (GroupSeeder.isBrandedWithGroup())
        {
            MenuEntry item=new MenuEntry("@drawable;vmg_empty;vmg_com_app_icon_inverted","Справочник и добавление контактов",new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (GroupSeeder.isDefaultBrand())
                        return;

                    Intent intent=new Intent((ContactsMainMenuActivity)getActivity(),UsersCatalogActivity.class);
                    BaseActivity.startActivityLogged((ContactsMainMenuActivity)getActivity(),intent,"cmma:userCatalogueMenuItemClick>app_catalogue");
                }
            });
            item.dividerAbove=false;
            item.startsSection=true;
            menuItems.add(item);
        }

        // The menu is placed at the activity's last recorded click point, within the activity's
        // menu area.
        BaseActivity ma=getMainActivity();
        Point cachedClickPos=ma.getLastClickPoint();
        ContextMenus.showMenu(menuItems,ma,anchor,cachedClickPos.x,cachedClickPos.y,ma.getMenuAreaWidth(),ma.getMenuAreaHeight(),false);

        return true;
    }

    /** Tag of the contacts tab. */
    public static String getTabTag()
    {
        return "main:contacts";
    }


    /**
     * Reloads contacts and notifies the adapter. With refreshVisible it also posts a UI task that
     * notifies again, restores expanded groups and scrolls back to the saved row. The first
     * visible position and its top offset are captured before the reload so the list does not
     * jump. Example: if row 12 is first and its top is 8px above the padding, pos=12 and off=-8,
     * and the task calls setSelectionFromTop(12,-8).
     */
    private void refreshContacts(boolean refreshVisible, String tag)
    {
        int pos = -1;
        int off = 0;
        if (contactsListView != null)
        {
            View focused;
            // pos stays -1 when the list is not built or shows no rows, and the posted task then
            // skips scrolling.
            if ((focused = contactsListView.getChildAt(0)) != null)
            {
                pos = contactsListView.getFirstVisiblePosition();
                off = focused.getTop() - contactsListView.getPaddingTop();
            }
        }
        
        // Without an adapter nothing is reloaded here, which is why initViews calls
        // invalidateContactsCache itself right after this call.
        if (contactsAdapter != null)
        {
            invalidateContactsCache("CLA.initCatalogs>" + StringUtils.orDefault(tag, "(null)"));
            contactsAdapter.notifyDataSetChanged();
        }

        if (refreshVisible)
        {
            final int savedPosition = pos;
            final int savedOffset = off;

            // The posted task re-checks the adapter and the list view because they may change
            // before it runs; expansion is restored after the notify so it applies to the
            // refreshed group count.
            BaseActivity.postToUi(this, new Runnable()
            {
                @Override
                public void run()
                {
                    if (contactsAdapter != null)
                    {
                        contactsAdapter.notifyDataSetChanged();
                        restoreExpandedGroups();
                    }
                    if (savedPosition >= 0 && contactsListView != null)
                    {
                        contactsListView.setSelectionFromTop(savedPosition, savedOffset);
                    }
                }
            });
        }
    }

    /**
     * Reloads the contacts cache and refills the list with its contacts.
     */
    private void invalidateContactsCache(final String tag)
    {
        SessionManager.logEvent("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", StringUtils.orDefault(tag,"(null)")));

        if (contactsCache == null)
        {
            contactsCache=new ContactManager();
        }

        // The tag is passed on with a prefix, so the cache's log shows which caller triggered the
        // reload.
        contactsCache.reloadContacts("CLA.invalidateContactsCache>"+StringUtils.orDefault(tag,"(null)"));

        // The list is cleared and refilled rather than replaced because the adapter holds this
        // same instance.
        contacts.clear();
        contacts.addAll(contactsCache.getContacts());
    }


    /** Create a new instance with arguments. */
    public static ContactListFragment newInstance(String tabName)
    {
        // The tab name travels in the arguments under "tab_name"; initViews reads it back through
        // getArgsOrDefault.
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);

        ContactListFragment fragment=new ContactListFragment();

        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Refresh visible ExpandableListView items without full invalidation.
     */
    private void refreshVisibleItems(final boolean onlyAffectedByStatus, final Object user){
        // The work is posted to the UI thread. With onlyAffectedByStatus, it scans the visible
        // flat positions and notifies only if one of them matches the user through
        // Element.containsValue; a null user never matches, so nothing is refreshed. Example: rows
        // 4 to 9 are visible and the user is in row 6, so the scan stops at 6 and the adapter is
        // notified. Without the flag, the adapter is notified whenever it exists.
        BaseActivity.postToUi(this, new Runnable()
        {
            @Override
            public void run()
            {
                if(contactsListView!=null){
                    int first=contactsListView.getFirstVisiblePosition();
                    int last=contactsListView.getLastVisiblePosition();
                    boolean isAffected=true;
                    if(onlyAffectedByStatus){
                        isAffected=false;
                        for(;first<=last;first++){
                            Element el=(Element)contactsListView.getItemAtPosition(first);
                            isAffected=user!=null&&Element.containsValue(user,el);
                            if(isAffected){
                                break;
                            }
                        }
                    }

                    if(isAffected&&contactsAdapter!=null){
                        contactsAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Restore expanded group state from preferences.
     */
    private void restoreExpandedGroups(){
        // An empty default means nothing is recorded as collapsed, so every group is expanded.
        String expandedIds=PrefsCache.getString2("ini_section_contacts", "ini_expanded_groups_value", "", true);
        SessionManager.logEvent("CLA","restore:expand>"+expandedIds);
        contactsListView.expandGroup(0);//always expanded
        if(contactsListView!=null&&contactsAdapter!=null){
            int groupCount=contactsAdapter.getGroupCount();
            SessionManager.logEvent("CLA","restore:expand>count="+groupCount);
            // Only an explicit "|id=false|" token collapses a group; groups with no saved token,
            // such as newly added ones, are expanded. Example: "|12=true||15=false|" collapses id
            // 15 and expands 12 and 20. The surrounding bars stop "|2=false|" from matching inside
            // "|12=false|". Groups with id -1000 are left as they are.
            for(int i=0;i<groupCount;i++){
                Element group=(Element)contactsAdapter.getGroup(i);
                if(group!=null){
                    int groupId=group.getId();
                    if(groupId!=-1000){
                        boolean cond1=(expandedIds.length()>0)&&(expandedIds.contains(String.format("|%d=%s|",groupId,String.valueOf(false))));
                        if(cond1==false){
                            SessionManager.logEvent("CLA","restore:expand>group_"+i);
                            contactsListView.expandGroup(i);
                        }else{
                            SessionManager.logEvent("CLA","restore:collapse>group_"+i);
                            contactsListView.collapseGroup(i);
                        }
                    }
                }
            }
        }else SessionManager.logEvent("CLA","restore:!!!no lv or adapter");
    }

    /**
     * Show public note toast for a contact.
     */
    private boolean showPublicNoteToast(int userId)
    {
        // Any previous note dialog is dismissed first, so at most one exists at a time, even if
        // this call then shows nothing.
        BaseActivity.dismissDialog(ContactListFragment.liveToastDialog);

        ContactListFragment.liveToastDialog=null;

        // Returns true only when a dialog was shown. The long-click listener returns this value,
        // so a false result leaves the long click unconsumed.
        if (userId>0)
        {
            Contact user=(Contact)Catalog.getElement(userId,2);

            if (user!=null)
            {
                if (user.hasLiveInfo())
                {
                    Contact.LiveInfo liveInfo=user.liveInfo;

                    String liveMsg=liveInfo.liveMessage;
                    String dateGmt=StringUtils.formatDate(liveInfo.dateGmt);

                    // The dialog needs both a non-empty note and a non-empty formatted date; if
                    // either is missing, the method falls through to false.
                    if (liveMsg!=null && liveMsg.length()>0 && dateGmt.length()>0)
                    {
                        BaseActivity ma=getMainActivity();
                        LayoutInflater layoutInf = BaseActivity.getInflater(ma);

                        LinearLayout liveToastLayout=(LinearLayout)layoutInf.inflate(R.layout.livemsg_toast_layout,null);


                        ContactListFragment.liveToastDialog = DialogFactory.createDialog(ma,liveToastLayout);
                        ContactListFragment.liveToastDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        // android transparent background
                        ContactListFragment.liveToastDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                        LinearLayout topLayout=(LinearLayout)liveToastLayout.findViewById(R.id.liveMsgToastTopLayout);

                        // top part
                        NinePatchDrawable usualTopBackgorund=(NinePatchDrawable)DrawableUtils.getDrawable(ma,R.mipmap.login_top);
                        WebCompat.setBackgroundCompat(topLayout,usualTopBackgorund);

                        // The caption area gets 15dp of bottom padding; the content area below
                        // uses 10dp on its left, right and bottom.
                        int padding=TextStyleUtils.dpToPx(15,ma);

                        LinearLayout topCaptionLayout=(LinearLayout)liveToastLayout.findViewById(R.id.liveMsgToastTopCaptionLayout);

                        NinePatchDrawable usualTopContentBackgorund=(NinePatchDrawable)DrawableUtils.getDrawable(ma,R.mipmap.login_top_content);

                        WebCompat.setBackgroundCompat(topCaptionLayout,usualTopContentBackgorund);
                        topCaptionLayout.setPadding(0,0,0,padding);

                        padding=TextStyleUtils.dpToPx(10,ma);

                        // content
                        LinearLayout middlePartLayout=(LinearLayout)liveToastLayout.findViewById(R.id.liveMsgToastMiddlePartLayout);
                        NinePatchDrawable usualMiddleBackgorund=(NinePatchDrawable)DrawableUtils.getDrawable(ma,R.mipmap.login_bottom_content);

                        WebCompat.setBackgroundCompat(middlePartLayout,usualMiddleBackgorund);
                        middlePartLayout.setPadding(padding,0,padding,padding);


                        // bottom part
                        LinearLayout botLayout=(LinearLayout)liveToastLayout.findViewById(R.id.liveMsgToastBottomLayout);

                        NinePatchDrawable usualBotBackgorund=(NinePatchDrawable)DrawableUtils.getDrawable(ma,R.mipmap.login_bottom);

                        WebCompat.setBackgroundCompat(botLayout,usualBotBackgorund);


                        TextView captionText=(TextView)liveToastLayout.findViewById(R.id.liveMsgToastCaptionText);
                        TextStyleUtils.applyTypefaceAndSize(captionText,ma);
                        captionText.setText("Публичная заметка");

                        TextView dateText=(TextView)liveToastLayout.findViewById(R.id.liveMsgToastDateText);
                        TextStyleUtils.applyTypefaceAndSize(dateText,ma);
                        dateText.setText(dateGmt);


                        ImageView liveMsgToastImg = (ImageView) liveToastLayout.findViewById(R.id.liveMsgToastImg);
                        // The shared drawable's constant state is cloned and mutated, so changes
                        // to this image do not affect other views that use the same resource.
                        liveMsgToastImg.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_live").getConstantState().newDrawable().mutate());

                        TextView liveMsgText=(TextView)liveToastLayout.findViewById(R.id.liveMsgToastText);
                        TextStyleUtils.applyTypefaceAndSize(liveMsgText,ma);
                        liveMsgText.setText(liveMsg);
                        // ScrollingMovementMethod lets a long note scroll inside its TextView
                        // instead of stretching the dialog.
                        liveMsgText.setMovementMethod(new ScrollingMovementMethod());

                        // One listener serves both the OK and the close button; it dismisses the
                        // dialog and clears the static field.
                        View.OnClickListener listener=new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                BaseActivity.dismissDialog(ContactListFragment.liveToastDialog);
                                ContactListFragment.liveToastDialog = null;
                            }
                        };


                        ImageButton btnOk=(ImageButton)liveToastLayout.findViewById(R.id.liveMsgToastBtnOk);
                        btnOk.setOnClickListener(listener);

                        ImageButton btn=(ImageButton)liveToastLayout.findViewById(R.id.liveMsgToastCaptionBtnClose);
                        btn.setOnClickListener(listener);


                        LinearLayout btnsLayout=(LinearLayout)liveToastLayout.findViewById(R.id.liveMsgToastBtnsLayout);
                        btnsLayout.setVisibility(View.GONE);

                        // This also clears the static field when the dialog closes by other means,
                        // such as the back key.
                        DialogInterface.OnDismissListener dismissListener=new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                BaseActivity.dismissDialog(ContactListFragment.liveToastDialog);
                                ContactListFragment.liveToastDialog = null;
                            }
                        };

                        ContactListFragment.liveToastDialog.setOnDismissListener(dismissListener);

                        ContactListFragment.liveToastDialog.show();

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Save expanded group state to preferences.
     */
    private void saveExpandedGroups(){
        // Writes one "|id=bool|" token per group from index 1 on, skipping id -1000. Example:
        // groups [first, 12 expanded, 15 collapsed] produce "|12=true||15=false|". If the list or
        // the adapter is missing, an empty string is stored, and restoreExpandedGroups then
        // expands every group.
        StringBuilder expandedGroups=new StringBuilder();
        boolean cond0=(contactsListView!=null)&&(contactsAdapter!=null);
        if(cond0){
            int groupCount=contactsAdapter.getGroupCount();
            boolean cond1;
            for(int i=1;i<groupCount;i++){//groups except the first one
                Element group=(Element)contactsAdapter.getGroup(i);
                if(group!=null){
                    int groupId=group.getId();
                    cond1=(groupId!=-1000);
                    if(cond1){
                        expandedGroups.append(String.format("|%d=%s|",groupId,String.valueOf(contactsListView.isGroupExpanded(i))));
                    }
                }
            }
        }
        String expandedIds=expandedGroups.toString();
        SessionManager.logEvent("CLA","store:expand>"+expandedIds);
        PrefsCache.putString("ini_section_contacts", "ini_expanded_groups_value", expandedIds, true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The hide-offline toggle flips the check mark, passes the new value to the adapter and
        // stores it under the same key that initViews reads at startup.
        int id=item.getItemId();
        if(id==R.id.action_hide_offline){
            boolean selected=item.isChecked();
            if(contactsAdapter!=null){
                contactsAdapter.setSelectable(!selected);
                PrefsCache.putBoolean("contact_list_settings","hide_offline_contacts",!selected, true);
            }
            item.setChecked(!selected);
        }else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onPause()
    {
        // State is saved in both onPause and onStop, so it is current whichever callback comes
        // last.
        super.onPause();
        // Save expanded group state
        saveExpandedGroups();
    }

    /**
     * Get formatted last notification text.
     */
    public String getLastNotificationText(){
        // Reads at most two rows of the failed-messages query; column 1 of the first row is the
        // text. Zero rows give "", one row gives its display text (or "<без текста>" when that is
        // empty), and two or more give the generic "Есть важные уведомления". count never goes
        // above 2 because the loop breaks on the second row.
        String notifMsg=null;

        Cursor c=null;

        int count=0;

        try {
            c = DbHelper.queryRaw(SqlQueries.UcbMessages.selectFailed());

            if (c != null)
            {
                if (c.getCount() > 0)
                {
                    if (c.moveToFirst())
                    {
                        do {
                            if (count==0)
                            {
                                notifMsg=c.getString(1);
                                count++;
                            }
                            else
                            {
                                count++;
                                break;
                            }
                        } while (c.moveToNext());
                    }
                }
            }
        }
        finally {
            if (c!=null)
            {
                // The cursor is closed in finally, so it is released even if reading a row throws.
                c.close();
            }
        }

        String res="";

        if (count>0)
        {
            if (count==1)
            {
                res=StringUtils.orDefault(Labels.toDisplayText(notifMsg),"<без текста>");
            }
            else
            {
                res="Есть важные уведомления";
            }
        }

        return res;
    }

    /**
     * Initialize all views.
     */
    public void initViews(View view, Bundle savedInstanceState)
    {
        // Runs once per content view and ignores a null view.
        if (viewCreated) return;
        if (view == null) return;

        Bundle args=this.getArgsOrDefault(savedInstanceState);

        if (args!=null)
        {
            this.tabName=BundleUtils.getString(args,"tab_name","");
        }

        // On the first call the adapter is still null, so refreshContacts only records the scroll
        // state; invalidateContactsCache then fills contacts before the adapter is built on that
        // list.
        refreshContacts(false,"CLA.onCreateView");
        invalidateContactsCache("CLA.onCreateView");

        // Initialize adapter
        contactsAdapter = new ContactListExpandableListAdapter(
                (BaseActivity) getActivity(), contacts, new UserMenuClickListener(this),new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Group header views carry their Element in the view tag; clicks on any other tag
                // are ignored.
                if(view==null) return;
                Object tag=view.getTag();
                if(tag==null) return;
                if(!(tag instanceof Element)) return;

                Element groupItem=(Element)tag;
                showGroupMenu(groupItem,view);
            }
        }, new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                // User rows keep the user id in their tag. A missing tag yields -1, and
                // showPublicNoteToast then shows nothing and returns false.
                int userId= StringUtils.getIntTag(v,-1);
                return showPublicNoteToast(userId);
            }
        },
        new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(v==null) return;

                // The row click opens that user's messages, and the next listener opens the user
                // info; both ignore ids that are not positive.
                int userId= StringUtils.getIntTag(v,-1);

                if (userId>0)
                {
                    ContactsMainMenuActivity a=(ContactsMainMenuActivity)getActivity();

                    a.openUserMessages(userId,true);
                }
            }
        },
        new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int userId= StringUtils.getIntTag(v,-1);

                if (userId>0)
                {
                    ContactsMainMenuActivity a=(ContactsMainMenuActivity)getActivity();

                    a.openUserInfo(userId,true);
                }
            }
        },false,null,null,this
        );


        // Hiding offline contacts defaults to false and uses the same preference that
        // onOptionsItemSelected writes.
        boolean hideOffline=PrefsCache.getBoolean("contact_list_settings","hide_offline_contacts",false, true);
        contactsAdapter.setSelectable(hideOffline);

        contactsListView = (ExpandableListView) view.findViewById(R.id.contactsListView);

        // A null group indicator removes the platform's expand arrow, and a divider height of 0
        // removes the gaps between rows.
        contactsListView.setGroupIndicator(null);

        contactsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        contactsListView.setAdapter(contactsAdapter);

        contactsListView.setDividerHeight(0);

        contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The flat position is converted to a packed expandable position. Only group rows
                // open the group menu, indexed into contacts, which is the list given to the
                // adapter. Child rows return false, so their long click stays unconsumed.
                long ePos=contactsListView.getExpandableListPosition(position);
                int pType=ExpandableListView.getPackedPositionType(ePos);
                int pIndex=ExpandableListView.getPackedPositionGroup(ePos);

                boolean cond0=(pType==ExpandableListView.PACKED_POSITION_TYPE_GROUP)&&(pIndex>=0)&&(pIndex<=contacts.size());
                if(cond0){
                    Element item=contacts.get(pIndex);
                    boolean cond1=(item==null);
                    if(cond1) return false;

                    // The menu is anchored at the row's menu-button layout rather than at the
                    // whole row.
                    return showGroupMenu(item,view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout));
                }

                return false;
            }
        });

        preloaderLayout = (LinearLayout) view.findViewById(R.id.contactListActivityPreloaderLayout);
        preloaderImage = (ImageView) view.findViewById(R.id.contactListActivityPreloaderImageView);

        // The preloader starts hidden with its animation stopped; onSelected shows it later.
        preloaderLayout.setVisibility(View.GONE);

        BaseActivity.stopAnimation(preloaderImage);

        // Alarm panel views
        alarmsLayout = (LinearLayout) view.findViewById(R.id.contactlistAlarmsLayout);
        alarmImage = (ImageView) view.findViewById(R.id.contactlistAlarmImage);
        alarmCaption = (TextView) view.findViewById(R.id.contactlistAlarmCaption);
        alarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.contactlistAlarmAnimationLayout);
        alarmCountText = (TextView) view.findViewById(R.id.contactlistAlarmAnimationCountText);

        TextStyleUtils.applyTypeface(alarmCaption, this.getMainActivity());
        alarmCaption.setIncludeFontPadding(false);
        float groupTextSize = FontSettingsController.getContactsGroupNameSize();
        // The alarm caption uses the group-name size, and the count uses 5/6 of the message size:
        // for example, 18 becomes 15. The notifications caption below uses 0.75 of the group-name
        // size, so 20 becomes 15.
        TextStyleUtils.setViewTextSize(alarmCaption, groupTextSize * 1.0f);

        TextStyleUtils.applyTypeface(alarmCountText, this.getMainActivity());
        alarmCountText.setIncludeFontPadding(false);
        float baseTextSize = FontSettingsController.getMessagesTextSize();
        TextStyleUtils.setViewTextSize(alarmCountText, baseTextSize * 5.0f / 6.0f);
        TextStyleUtils.setDefaultPadding(alarmCountText, this.getMainActivity());

        // Both panels start hidden with a count of "0"; updateAlarms and updateTalvovanNotifications
        // decide whether they are shown.
        alarmCountText.setText("0");
        alarmsLayout.setVisibility(View.GONE);

        // Talvovan notifications views
        notificationsLayout = (LinearLayout) view.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        notificationsImage = (ImageView) view.findViewById(R.id.contactlistTalvovanNotificationsImage);
        notificationsCaption = (TextView) view.findViewById(R.id.contactlistTalvovanNotificationsCaption);
        notificationsAnimationLayout = (RelativeLayout) view.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
        notificationsCountText = (TextView) view.findViewById(R.id.contactlistTalvovanNotificationsCountText);

        TextStyleUtils.applyTypeface(notificationsCaption, this.getMainActivity());
        notificationsCaption.setIncludeFontPadding(false);
        float notifTextSize = FontSettingsController.getContactsGroupNameSize();
        TextStyleUtils.setViewTextSize(notificationsCaption, notifTextSize * 0.75f);

        TextStyleUtils.applyTypeface(notificationsCountText, this.getMainActivity());
        notificationsCountText.setIncludeFontPadding(false);
        float notifCountSize = FontSettingsController.getMessagesTextSize();
        TextStyleUtils.setViewTextSize(notificationsCountText, notifCountSize * 5.0f / 6.0f);
        TextStyleUtils.setDefaultPadding(notificationsCountText, this.getMainActivity());

        notificationsCountText.setText("0");
        notificationsLayout.setVisibility(View.GONE);

        // The test button is optional in the layout and is wired only if present; its click is
        // handled by onClick below.
        Button buttonTest = (Button) view.findViewById(R.id.contactlistButtonTest);
        if(buttonTest!=null){
            buttonTest.setOnClickListener(this);
        }

        ((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName,"contactListActivity_create");

        // Set last, after every view field is assigned, so initViews stays guarded for this
        // content view.
        viewCreated = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Order matters: the data is reloaded and expansion restored before the visible rows, the
        // alarm panel and the notifications panel are refreshed.
        refreshContacts(true,"CLA.onResume");

        ((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName,"contactListActivity_resume");
        restoreExpandedGroups();

        //reload list for refresh status of users
        refreshVisibleItems(false,null);

        // Update alarm panel
        updateAlarms();

        updateTalvovanNotifications();
    }

    public void updateAlarms()
    {
        // The returned holder is stored and passed back on the next call. A click on the panel
        // opens the active reminders.
        alarmAnimator = AlarmPanelHelper.bindAlarmPanel(
                this, null, alarmsLayout, alarmImage, alarmCaption,
                alarmAnimator, alarmAnimationLayout, alarmCountText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlarmPanelHelper.openActiveReminders(ContactListFragment.this);
                    }
                });
    }

    /**
     * Updates the important notifications indicator of the contacts list.
     */
    public void updateTalvovanNotifications()
    {
        getMainActivity();
        // The count is read before the view checks, so the method simply returns when called
        // before initViews has assigned the panel views.
        int count = BaseActivity.countImportantNotifications();

        if (notificationsLayout == null)
            return;
        if (notificationsImage == null)
            return;
        if (notificationsCaption == null)
            return;
        if (notificationsAnimationLayout == null)
            return;
        if (notificationsCountText == null)
            return;

        // The holder is created once and then refilled on each call, so IconAnimator sees the same
        // target object each time.
        if (notificationsBlinker == null)
        {
            notificationsBlinker = new ItemHolder();
        }
        notificationsBlinker.layout = notificationsAnimationLayout;
        notificationsBlinker.label = notificationsCountText;
        notificationsBlinker.text = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
        notificationsBlinker.payload = this.getMainActivity();

        // The panel is visible only when count is positive.
        boolean shouldBeVisible = count > 0;

        if (shouldBeVisible)
        {
            String countText = StringUtils.formatCount(count);

            notificationsCountText.setText(countText);

            // If formatCount yields an empty string, blinking is stopped and the count badge is
            // hidden while the panel itself stays visible.
            if (countText.length() != 0)
            {
                // IconAnimator is called with true to blink the badge and with false to stop it,
                // the same way onSelected drives the preloader.
                IconAnimator.registerTarget(333, notificationsBlinker, true, "talvovanNotifCountBlinnk",this);
            }
            else
            {
                IconAnimator.registerTarget(333, notificationsBlinker, false, "talvovanNotifCountBlinnk",this);
                notificationsAnimationLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            IconAnimator.registerTarget(333, notificationsBlinker, false, "talvovanNotifCountBlinnk",this);
            notificationsAnimationLayout.setVisibility(View.GONE);
        }

        String talvovanNotifIconName = "@drawable;vmg_menu_warning_yellow";

        // The caption runs its own query through getLastNotificationText, separate from the count
        // above.
        String talvovanNotifMessage = getLastNotificationText();

        notificationsCaption.setText(talvovanNotifMessage);
        notificationsImage.setImageDrawable(DrawableUtils.getDrawable(talvovanNotifIconName));

        int visibility = shouldBeVisible ? View.VISIBLE : View.GONE;
        notificationsLayout.setVisibility(visibility);

        // Click on the panel opens the important notifications
        View.OnClickListener talvovanClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTalvovanNotifications();
            }
        };

        // The same listener is set on all five views, so a tap anywhere on the panel opens the
        // notifications.
        notificationsLayout.setOnClickListener(talvovanClickListener);
        notificationsImage.setOnClickListener(talvovanClickListener);
        notificationsCaption.setOnClickListener(talvovanClickListener);
        notificationsAnimationLayout.setOnClickListener(talvovanClickListener);
        notificationsCountText.setOnClickListener(talvovanClickListener);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).invalidateTab(tabName,"contactListActivity_start");
        // Expansion is restored on start as well as on resume, so both paths back to the screen
        // apply the saved state.
        restoreExpandedGroups();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        //save expanded groups
        saveExpandedGroups();
    }

    /**
     * Opens the important notifications screen; the notification id is passed
     * only when exactly one important notification is found.
     */
    public void openTalvovanNotifications()
    {
        // Opens the notifications screen only when the failed-messages query returns rows.
        // Example: one row with id 42 passes id 42; three rows keep found=1 but reset messageId to
        // -1, so no id is passed; zero rows start nothing.
        Intent intent = null;
        int messageId = -1;
        boolean shouldSetId = false;
        int found = 0;

        Cursor crs = null;

        try
        {
            crs = DbHelper.queryRaw(SqlQueries.UcbMessages.selectFailed());

            if (crs != null)
            {
                if (crs.getCount() > 0)
                {
                    if (crs.moveToFirst())
                    {
                        do {
                            if (found == 0)
                            {
                                messageId = crs.getInt(0);
                                found = 1;
                                shouldSetId = true;
                            }
                            else
                            {
                                messageId = -1;
                                shouldSetId = false;
                            }
                        } while (crs.moveToNext());
                    }
                }
            }
        }
        finally
        {
            if (crs != null){
                crs.close();
            }
        }

        if (found!=0)
        {
            Intent notificationsIntent=new Intent(getMainActivity(),TalvovanNotificationsActivity.class);
            BundleUtils.putString(notificationsIntent,"talvovan_notification_type", "Важные");

            if (shouldSetId && messageId >= 0)
            {
                BundleUtils.putInt(notificationsIntent,"talvovan_notification_id", messageId);
            }

            intent=notificationsIntent;
        }

        if (intent!=null)
        {
            BaseActivity.startActivityFromFragment(this,intent,"cla:talvovan_notifications id="+messageId);
        }
    }

    @Override
    public void saveStateExtra(Bundle savedState)
    {
        // Any exception while saving the tab name is ignored, so saving state never fails here.
        if (savedState == null) return;

        try
        {
            BundleUtils.putString(savedState, "tab_name", StringUtils.orDefault(tabName,""));
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    protected void restoreSavedState(Bundle savedState)
    {
        super.restoreSavedState(savedState);
        if (savedState == null) return;

        // The tab name is overwritten only when the key is actually present in the bundle.
        BundleUtils.BundleValue bundleValue=BundleUtils.findString(savedState,"tab_name",this.tabName);

        if (bundleValue!=null)
        {
            if (bundleValue.present)
            {
                this.tabName=bundleValue.value;
            }
        }
    }

    @Override
    public String getLogTag(){
        return getTabTag();
    }


    @Override
    public String describe() {
        return "ContactListActivity";
    }

    @Override
    public String getTagString()
    {
        return "Актуализация данных";
    }

    @Override
    public boolean handleMessage(Message msg)
    {

        // The base class handles the message first. This method returns true only for a job
        // completion that matches a stored reference; every other case returns false even after it
        // has acted.
        if (super.handleMessage(msg))
        {
            return true;
        }

        boolean handled = false;

        switch (msg.what)
        {
            // A status change refreshes the visible rows only if they show the affected user, then
            // passes the payload to canSelect and notifies the adapter unconditionally.
            case 9: {
                System.out.println("RM_USER_STATUS_CHANGED");
                AppLogger.logError("STATUSES","RM_USER_STATUS_CHANGED");
                refreshVisibleItems(true,msg.obj);
                if(contactsAdapter!=null){
                    contactsAdapter.canSelect(msg.obj);
                    contactsAdapter.notifyDataSetChanged();
                }
            } break;

            case 3:
            case 86: {
                // These codes refresh every visible row; the payload is passed but not used for
                // filtering.
                refreshVisibleItems(false,msg.obj);
            } break;
            case 63: {
                System.out.println("contactlist changed");
                // A changed contact list needs a full reload with scroll and expansion restored.
                refreshContacts(true,"CLA.RM_CONTACTLIST_CHANGED");
            } break;

            // The payload is an int[] of loaded catalog ids, and only an id of -1 triggers a
            // reload. Example: {5,-1} reloads; {5,7} does nothing.
            case 1:
            {
                Object obj=msg.obj;

                if (obj!=null)
                {
                    if (obj instanceof int[])
                    {
                        int[] ids=(int[])obj;

                        for (int val=0;val<ids.length;val++)
                        {
                            if (ids[val]==-1)
                            {
                                refreshContacts(true,"CLA.RM_CATALOGS_LOADED");
                                break;
                            }
                        }
                    }
                }

            } break;

            case 65:
            {
                refreshVisibleItems(false, null);
                updateAlarms();
            } break;

            case 60:
            {
                updateAlarms();
            } break;

            case 66:
            {
                // Only these two network codes refresh the visible rows; any other arg1 is
                // ignored.
                if (msg.arg1==NetworkCodes.FORUMS_STATE_CODE || msg.arg1==NetworkCodes.STATUS_CHANGED)
                {
                    refreshVisibleItems(false, null);
                }
            } break;

            case 78:
            {
                updateTalvovanNotifications();
            } break;

            case 56:
            case 64:
            case 67: {
                refreshVisibleItems(false, null);

                // Code 64 refreshes the alarm panel as well as the rows.
                if (msg.what==64)
                {
                    updateAlarms();
                }
            } break;


            // Handles a finished NetJob, but only one posted to this fragment's main handler. The
            // four references are checked in order; the first match shows a toast if errorCode is
            // non-zero and leaves the switch with handled=true.
            case 15: {

                Object payload=msg.obj;

                if(payload instanceof NetJob){
                    if(((NetJob)payload).getHandler()==this.getMainHandler()){
                        NetJob jobInfo=(NetJob)msg.obj;

                        boolean success=jobInfo.errorCode==0;

                        RequestJob target=null;

                        if (movedUserRef!=null)
                        {
                            target=movedUserRef.get();

                            if (target!=null)
                            {
                                if (target.equals(jobInfo))
                                {
                                    if (!success)
                                    {
                                        String msgText=String.format("Контакт %s","не перемещен");
                                        Toast.makeText(getActivity(),msgText,Toast.LENGTH_SHORT).show();
                                    }

                                    handled=true;
                                    break;
                                }
                            }
                        }

                        if (removedUserRef!=null)
                        {
                            target=removedUserRef.get();

                            if (target!=null)
                            {
                                if (target.equals(jobInfo))
                                {
                                    if (!success)
                                    {
                                        String msgText=String.format("Контакт %s","не удален");
                                        Toast.makeText(getActivity(),msgText,Toast.LENGTH_SHORT).show();
                                    }

                                    handled=true;
                                    break;
                                }
                            }
                        }

                        if (movedGroupRef!=null)
                        {
                            target=movedGroupRef.get();

                            if (target!=null)
                            {
                                if (target.equals(jobInfo))
                                {
                                    if (!success)
                                    {
                                        String msgText=String.format("Группа %s","не перемещена");
                                        Toast.makeText(getActivity(),msgText,Toast.LENGTH_SHORT).show();
                                    }

                                    handled=true;
                                    break;
                                }
                            }
                        }

                        if (deletedGroupRef!=null)
                        {
                            target=deletedGroupRef.get();

                            if (target!=null)
                            {
                                if (target.equals(jobInfo))
                                {
                                    if (!success)
                                    {
                                        String msgText=String.format("Группа %s","не удалена");
                                        Toast.makeText(getActivity(),msgText,Toast.LENGTH_SHORT).show();
                                    }

                                    handled=true;
                                    break;
                                }
                            }
                        }
                    }
                }


            } break;

            default:
                break;

        }

        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        long startTime = SessionManager.getLongStub("CLA.onActivityCreated>", 0L);
        SessionManager.getLongStub("CLA.onActivityCreated<", startTime);
    }

    @Override
    public void onClick(View v)
    {
        // Builds group 0 and user 7 with changed content and posts them on EventBus with code 9,
        // the code handleMessage handles as a status change.
        boolean cond0=(v.getId()==R.id.contactlistButtonTest);
        if(cond0){
            List<Element> data=new ArrayList<Element>();
            Element group= Catalog.getElement(0,-1);
            group.setContent("gr 0 changed", "", 0);
            Element user=Catalog.getElement(7,2);
            user.setContent("user 7 changed","",0);
            data.add(group);
            data.add(user);
            EventBus.post(9,0,2,data);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Required so that onOptionsItemSelected receives the hide-offline toggle.
        setHasOptionsMenu(true);
    }


    @Override
    public void onSelected(boolean should)
    {
        // Does nothing before initViews has found the preloader views. Otherwise it shows the
        // preloader and starts its animation, or hides it and stops the animation.
        if (this.preloaderLayout!=null && preloaderImage!=null)
        {
            int visibility = should ? View.VISIBLE : View.GONE;
            if (should)
            {
                IconAnimator.registerTarget(444, preloaderImage, true, "cla.load->show", this);
            }
            else
            {
                IconAnimator.registerTarget(444, preloaderImage, false, "cla.load->hide", this);
            }
            preloaderLayout.setVisibility(visibility);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated and initialised only when no content view is held yet, and
        // viewCreated is reset first so that initViews runs for the new view.
        View contentView= getContentView();

        if (contentView==null)
        {
            contentView=inflater.inflate(R.layout.activity_contactlist, container, false);

            viewCreated=false;

            setContentView(contentView);

            initViews(contentView,savedInstanceState);
        }
        else {
            // When a content view already exists, clearContentView is called and the method
            // returns whatever getContentView yields after that.
            clearContentView();
        }


        return  getContentView();
    }

}
