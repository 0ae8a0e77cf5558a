/*
 * Builds and shows a popup menu of the six marks, ids 0 to 5, anchored to a view. Each entry shows
 * an icon spec from attachmentIcon and a label from MarkListView.getColorName. Picking an entry
 * stores that id in the clicked view's tag, forwards the click to the caller's listener and then
 * closes the menu through ContextMenus.dismissMenu.
 */
package ru.talvovan.app_288000059642.utils;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.marks.MarkListView;

public class AttachMenu {
    private static String attachmentIcon(int markId) {
        String markIcon = "vmg_flag_outline_white";
        switch (markId) {
            case 1:
                markIcon = "vmg_atton_blue";
                break;
            case 2:
                markIcon = "vmg_atton_black";
                break;
            case 3:
                markIcon = "vmg_atton_yellow";
                break;
            case 4:
                markIcon = "vmg_atton_red";
                break;
            case 5:
                markIcon = "vmg_atton_green";
                break;
        }
        return String.format("@drawable;vmg_empty;%s", markIcon);
    }

    public static void showAttachMenu(BaseActivity activity, View anchor, final View.OnClickListener clickListener) {
        ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<>();
        // Entries are added in the order 0, 1, 5, 2, 3, 4, so the menu order is not the numeric id
        // order. Each listener writes its own id into the view's tag as an Integer before
        // forwarding, so the caller reads the choice with v.getTag().
        menuItems.add(new ContextMenus.MenuEntry(attachmentIcon(0), MarkListView.getColorName(0), new View.OnClickListener() { public void onClick(View v) {
            v.setTag(0);
            // The caller's listener may be null. The menu is still dismissed after every pick.
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            ContextMenus.dismissMenu();
        }}));
        menuItems.add(new ContextMenus.MenuEntry(attachmentIcon(1), MarkListView.getColorName(1), new View.OnClickListener() { public void onClick(View v) {
            v.setTag(1);
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            ContextMenus.dismissMenu();
        }}));
        menuItems.add(new ContextMenus.MenuEntry(attachmentIcon(5), MarkListView.getColorName(5), new View.OnClickListener() { public void onClick(View v) {
            v.setTag(5);
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            ContextMenus.dismissMenu();
        }}));
        menuItems.add(new ContextMenus.MenuEntry(attachmentIcon(2), MarkListView.getColorName(2), new View.OnClickListener() { public void onClick(View v) {
            v.setTag(2);
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            ContextMenus.dismissMenu();
        }}));
        menuItems.add(new ContextMenus.MenuEntry(attachmentIcon(3), MarkListView.getColorName(3),new View.OnClickListener() { public void onClick(View v) {
            v.setTag(3);
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            ContextMenus.dismissMenu();
        }}));
        menuItems.add(new ContextMenus.MenuEntry(attachmentIcon(4), MarkListView.getColorName(4), new View.OnClickListener() { public void onClick(View v) {
            v.setTag(4);
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            ContextMenus.dismissMenu();
        }}));
        // The screen size and the activity's top and bottom insets go to ContextMenus.showMenu
        // together with the anchor view.
        Point screen = activity.getScreenSize();
        ContextMenus.showMenu(menuItems,
                activity, anchor,
                screen.x, screen.y,
                activity.getTopInset(), activity.getBottomInset(), false);
    }

}
