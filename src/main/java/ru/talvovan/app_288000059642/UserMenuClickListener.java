/*
 * Builds the context menu for a contact row from the row's "userId;groupId" tag. It looks up both
 * elements in Catalog and creates one listener object per action, each holding this menu so it can
 * reach the fragment. The entries depend on whether the row shows the signed-in user, whether the
 * feed is enabled, whether public file storage is enabled and on the brand. The menu is then shown
 * at the activity's last click point.
 */
package ru.talvovan.app_288000059642;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;

/**
 * Shows the context menu for a contact in the contacts list.
 */
class UserMenuClickListener implements View.OnClickListener
{
    final ContactListFragment fragment;

    UserMenuClickListener(ContactListFragment f)
    {
        fragment = f;
    }

    @Override
    public void onClick(View v)
    {
        if (v == null || v.getTag() == null) return;

        // tag: userId;groupId
        String objectInfo=v.getTag().toString();

        StringUtils.Tokenizer tokenizer=new StringUtils.Tokenizer(objectInfo);

        // Missing or unparsable parts become -1; a negative user id ends the click with no menu.
        int userId = tokenizer.nextInt(";", -1);
        int groupId = tokenizer.nextInt(";", -1);

        if(userId<0) return;

        Element user=Catalog.getElement(userId, 2);
        // groupId may be -1 here, and the resulting group is passed to the move and remove
        // listeners without a check.
        Element group=Catalog.getElement(groupId,-1);

        // The signed-in user's own row gets "my" labels and its own files item, and it never gets
        // move or remove entries.
        boolean isOwnUser=(userId==NClient.getRvsId());

        ArrayList<MenuEntry> menuList=new ArrayList<MenuEntry>();

        menuList.add(new MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",StringUtils.getString(isOwnUser? R.string.action_show_my_user_info:R.string.action_show_user_info),new ShowUserInfoListener(this,user,userId)));

        menuList.add(new MenuEntry("@drawable;vmg_empty;vmg_new_messages",StringUtils.getString(isOwnUser? R.string.action_my_messages_name:R.string.action_messages_name),new ShowUserMessagesListener(this,user)));

        // The forum item needs a known user with its feed enabled; an unknown user gets no forum
        // entry.
        boolean userForumEnabled=(user!=null?user.isFeedEnabled():false);

        if(userForumEnabled){
            menuList.add(new MenuEntry("@drawable;vmg_empty;vmg_forums_white",StringUtils.getString(isOwnUser? R.string.action_show_my_user_forum:R.string.action_show_user_forum),new ShowUserForumListener(this,user)));
        }

        menuList.add(new MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",StringUtils.getString(isOwnUser? R.string.action_show_my_user_marks:R.string.action_show_user_marks),new ShowUserMarksListener(this,user,userId)));

        boolean showUserFiles=PublicFileStorage.isEnabled();

        // Shared files and the user's files are offered only for other users, and only when public
        // file storage is enabled.
        boolean showOtherUserFiles=(showUserFiles&&(userId!=NClient.getRvsId()));

        if(showOtherUserFiles){
            MenuEntry item=new MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered","Общие файлы с пользователем",new ShowUserCommonFilesListener(this,user));
            item.dividerAbove=false;
            item.startsSection=true;
            menuList.add(item);

            menuList.add(new MenuEntry("@drawable;vmg_empty;vmg_context_menu_files_of_user","Файлы пользователя",new ShowUserFilesListener(this,user)));
        }

        boolean showMyFiles=(showUserFiles&&(userId==NClient.getRvsId()));
        if(showMyFiles){
            MenuEntry item=new MenuEntry("@drawable;vmg_empty;vmg_context_menu_files_of_user","Мои файлы",new ShowMyFilesListener(this,user));
            item.dividerAbove=false;
            item.startsSection=true;
            menuList.add(item);
        }

        boolean hasMoveItem=false;

        boolean canMove=(userId!=NClient.getRvsId());
        if(canMove){
            MenuEntry item=new MenuEntry("@drawable;vmg_empty;vmg_context_menu_move_from",StringUtils.getString(R.string.action_move_user_to_group_name),new MoveUserListener(this,user,group));
            item.dividerAbove=false;
            item.startsSection=true;
            menuList.add(item);
            hasMoveItem=true;
        }

        boolean canRemove=(userId!=NClient.getRvsId());
        if(canRemove){
            MenuEntry item=new MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",StringUtils.getString(R.string.action_remove_user_from_contacts),new RemoveUserListener(this,user,group));
            // Remove gets a divider when the move entry precedes it; otherwise it starts a new
            // section itself.
            item.dividerAbove=hasMoveItem;
            item.startsSection=!hasMoveItem;
            menuList.add(item);
        }

        if (GroupSeeder.isBrandedWithGroup())
        {
            MenuEntry item=new MenuEntry("@drawable;vmg_empty;vmg_com_app_icon_inverted","Справочник и добавление контактов",new OpenCatalogListener(this));
            item.dividerAbove=false;
            item.startsSection=true;
            menuList.add(item);
        }

        BaseActivity ma= fragment.getMainActivity();
        Point cachedClickPos=ma.getLastClickPoint();

        ContextMenus.showMenu(menuList,ma,v,cachedClickPos.x,cachedClickPos.y,
                ma.getMenuAreaWidth(),ma.getMenuAreaHeight(),false);
    }
}
