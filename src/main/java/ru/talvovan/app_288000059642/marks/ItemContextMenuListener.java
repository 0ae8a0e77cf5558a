/*
 * Shows a context menu for an entry when a view tagged with an EntryInfo is clicked, and ignores
 * clicks on views without such a tag. Each menu item gets its own listener built from this
 * listener and the entry: CopyLinkClick, SelectItemClick, DeselectItemClick, RenameClick,
 * DeleteClick and ItemInfoListener. Most labels come from string resources. The menu opens at the
 * activity's last touch point with the activity's menu style and theme.
 */
package ru.talvovan.app_288000059642.marks;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.EntryInfo;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.ContextMenus;

class ItemContextMenuListener implements View.OnClickListener {
    final BaseActivity activity;
    final WebdavPanel panel;

    ItemContextMenuListener(final WebdavPanel panel, final BaseActivity activity) {
        this.panel = panel;
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final Object tag;
        if (v != null && (tag = v.getTag()) != null && tag instanceof EntryInfo) {
            final EntryInfo entryInfo = (EntryInfo)tag;
            final ArrayList<ContextMenus.MenuEntry> list = new ArrayList<ContextMenus.MenuEntry>();
            list.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_copy_html", StringUtils.getString(R.string.action_webdav_item_copy_url), new CopyLinkClick(this, entryInfo)));
            list.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_copy", StringUtils.getString(R.string.action_webdav_item_copy_resource), new SelectItemClick(this, entryInfo)));
            list.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_move_from", StringUtils.getString(R.string.action_webdav_item_cut_resource), new DeselectItemClick(this, entryInfo)));
            list.add(new ContextMenus.MenuEntry("@drawable;vmg_empty", StringUtils.getString(R.string.action_webdav_item_rename), new RenameClick(this, entryInfo)));
            // Read-only entries get no delete item, and the delete label names a folder or a file
            // depending on the hidden flag.
            if (!entryInfo.readOnly) {
                list.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete", entryInfo.hidden ? "Удалить папку" : "Удалить файл", new DeleteClick(this, entryInfo)));
            }
            list.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_webdav_item_resource_info), new ItemInfoListener(this, entryInfo)));
            // The coordinates come from the activity's getTouchPoint and are passed to showMenu
            // together with the clicked view.
            final Point point = this.activity.getTouchPoint();
            ContextMenus.showMenu(list, this.activity, v, point.x, point.y, this.activity.getMenuStyle(), this.activity.getMenuTheme(), false);
        }
    }
}
