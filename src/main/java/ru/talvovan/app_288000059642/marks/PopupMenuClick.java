/*
 * Builds the panel's drop-down menu and shows it as a PopupWindow under the menu button. A click
 * closes any open menu and fills a vertical layout with nodes from panel.buildMenuItem. It then
 * measures the layout to size the window, limits the height to the space below the button, and
 * stores the window in panel.contextPopup. One shared listener reads each node's depth as its id
 * and dispatches to permissions, folder creation, downloads, panel actions, the detail toggle or
 * sorting, then dismisses the menu. An expand listener shifts panel.popupOffsetY as submenus open
 * and close.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.WebDavDownloadedFilesActivity;
import ru.talvovan.app_288000059642.adapters.MenuAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.FolderDialog;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ListItemLayout;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.WebDavUtils;

//—————————————————————————
// Делегат: показ всплывающего меню панели
//—————————————————————————
class PopupMenuClick implements View.OnClickListener {
    /**
     * The panel supplies the menu nodes, the popup state and the targets of every action. The
     * activity field is used for permissions, dialogs, toasts and starting the downloads screen,
     * while building the layout goes through panel.activity.
     */
    final WebdavPanel panel;
    final BaseActivity activity;

    PopupMenuClick(WebdavPanel panel, BaseActivity activity) {
        this.panel = panel;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        //-- Закрыть предыдущее меню
        BaseActivity.dismissPopup(panel.contextPopup);
        // The reference is reset here and is assigned again only after the new window has been
        // built below.
        panel.contextPopup = null;

        //-- Контейнер для содержимого (скроллинг при необходимости)
        ScrollView scroll = new ScrollView(panel.activity);
        // Scrollbars stay visible and the viewport fills the window, because the window height may
        // later be cut to the space left below the button.
        scroll.setScrollbarFadingEnabled(false);
        scroll.setFillViewport(true);

        LinearLayout vc = new LinearLayout(panel.activity);
        vc.setOrientation(LinearLayout.VERTICAL);

        ///////////////////////////////////////////////////////////////////////////////////////

        //-- Обработчик раскрытия/свёртывания подменю (для корректной высоты окна)
        MenuAdapter.OnExpandListener listener = new MenuAdapter.OnExpandListener() {
            @Override
            public void onExpandChanged(int amount, boolean isExpand) {
                // amount is added on expand and subtracted on collapse, so popupOffsetY follows
                // the content height. For example, 600 plus a 300 submenu gives 900, and
                // collapsing it returns to 600.
                if (isExpand)
                    panel.popupOffsetY = panel.popupOffsetY + amount;
                else
                    panel.popupOffsetY = panel.popupOffsetY - amount;

                //-- Пересчитать позицию окна
                panel.updatePopupPosition();
            }
        };

        ///////////////////////////////////////////////////////////////////////////////////////

        //-- Обработчик выбора пункта меню
        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == null)
                    return;
                Object tag = v.getTag();
                // A view without a MenuNode tag is ignored, and the menu stays open because this
                // returns before the dismiss at the end.
                if (tag == null || !(tag instanceof MenuAdapter.MenuNode))
                    return;
                MenuAdapter.MenuNode item = (MenuAdapter.MenuNode) tag;
                Element element = item.extra;
                // The node's depth field is read as the action id that the switch below dispatches
                // on.
                int id = item.depth;

                switch (id) {
                    case 0: {

                        // Id 0 only runs WebDavUtils' attachment permission check against this
                        // activity.
                        WebDavUtils.checkAttachmentPermission(activity);
                        break;
                    }

                    // Создать папку
                    case 1: {

                        // The existing names are collected in lower case before the dialog opens,
                        // and are handed to FolderDialog together with the callback.
                        final java.util.Set<String> folderNames = panel.getFolderNamesLowerCase();
                        FolderDialog.ConfirmCallback callback = new FolderDialog.ConfirmCallback() {
                            @Override
                            public void onConfirm(String text) {
                                // An empty name produces a long toast and sends no request.
                                if (StringUtils.isEmpty(text)) {
                                    Toast.makeText(activity, "Не выбрано имя папки", Toast.LENGTH_LONG)
                                         .show();
                                    return;
                                }

                                String folder = panel.currentUrl;
                                // Slashes are stripped so that the typed name stays a single path
                                // segment. If replace throws, the name is used as typed.
                                try {
                                    //-- Убрать символы '/' из имени
                                    text = text.replace("/", "");
                                } catch (Exception ex) {
                                    //-- Оставить имя без изменений
                                }
                                // The result does not depend on whether currentUrl ends with a
                                // slash. With currentUrl "/docs" and text "new", folder becomes
                                // "/new" and then "/docs/new/". With "/docs/" it becomes "new" and
                                // then again "/docs/new/".
                                if (!folder.endsWith("/"))
                                    folder = String.format("/%s", text);
                                else
                                    folder = text;
                                folder = String.format("%s%s/", panel.currentUrl, folder);

                                // The task gets the joined path with its trailing slash, the
                                // panel's account and a fresh request tag. Unlike the delete task,
                                // it receives no session token.
                                WebDavUtils.CreateDirectoryTask task = new WebDavUtils.CreateDirectoryTask(
                                    folder, panel.accountId, panel.newRequestTag());
                                task.execute();
                            }
                        };
                        FolderDialog.showCreateFolder(
                            activity, folderNames, callback, null);
                        break;
                    }

                    // Открыть загруженные
                    case 2: {
                        Intent intent = new Intent(activity, WebDavDownloadedFilesActivity.class);
                        // The string is the tracking label passed to startActivityTracked with the
                        // intent.
                        BaseActivity.startActivityTracked(activity, intent, "wdpfc:showDownloadsClick");
                        break;
                    }

                    case 3: {

                        // Ids 3 to 8 each call performAction with the id minus one and the node's
                        // Element, so id 5 runs action 4. A node without an Element does nothing,
                        // but the menu is still dismissed.
                        if (element != null) {
                            panel.performAction(2, null, null, null, element);
                        }
                        break;
                    }

                    case 4: {

                        if (element != null) {
                            panel.performAction(3, null, null, null, element);
                        }
                        break;
                    }

                    case 5: {

                        if (element != null) {
                            panel.performAction(4, null, null, null, element);
                        }
                        break;
                    }

                    case 6: {

                        if (element != null) {
                            panel.performAction(5, null, null, null, element);
                        }
                        break;
                    }

                    case 7: {

                        if (element != null) {
                            panel.performAction(6, null, null, null, element);
                        }
                        break;
                    }

                    case 8: {

                        if (element != null) {
                            panel.performAction(7, null, null, null, element);
                        }
                        break;
                    }

                    // Переключить вид списка
                    case 9: {

                        String section = "WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION";
                        String prefName = "SHOW_DATE_AND_SIZE_TAG";
                        // The stored flag is read fresh on every click, defaulting to false when
                        // unset, rather than taken from the node's selected mark.
                        boolean showDetails = PrefsCache.getBoolean(
                            section, prefName, false, true);
                        // The adapter switch and saving the inverted flag both happen only when an
                        // adapter exists. With no adapter, the stored setting stays unchanged.
                        if (panel.adapter != null) {
                            panel.adapter.setSelectionMode(!showDetails);

                            //-- Сохранить признак (глобально)
                            PrefsCache.putBoolean(
                                section, prefName, !showDetails, true);
                        }
                        break;
                    }

                    // Сортировка
                    case 10: {

                        // Ids 10 to 15 map to sort modes 0 to 5 (id minus 10). These are the same
                        // values compared with panel.sortMode to mark the selected child when the
                        // submenu is built.
                        panel.sortItems(0, true);
                        break;
                    }

                    case 11: {

                        panel.sortItems(1, true);
                        break;
                    }

                    case 12: {

                        panel.sortItems(2, true);
                        break;
                    }

                    case 13: {

                        panel.sortItems(3, true);
                        break;
                    }

                    case 14: {

                        panel.sortItems(4, true);
                        break;
                    }

                    case 15: {

                        panel.sortItems(5, true);
                        break;
                    }
                }

                //-- Закрыть меню
                panel.contextPopup.dismiss();
            }
        };

        ///////////////////////////////////////////////////////////////////////////////////////

        int maxWidth = 0;
        // maxWidth collects the largest width returned by addMenuItem across all rows, and later
        // becomes both the content width and the window width.
        int newWidth = maxWidth;
        MenuAdapter.MenuNode item;

        // Dimensions are initialised first so that mRowPadding holds the row padding passed to
        // every addMenuItem call.
        ListItemLayout.initDimens(panel.activity);
        int baseHPadding = ListItemLayout.mRowPadding;

        // Each top-level row has its isFirst, isMiddle and isLast flags set here before
        // addMenuItem is called. None of the top-level rows is marked first.
        item = panel.buildMenuItem(0);
        if (item != null) {
            item.isMiddle = false;
            item.isLast = true;
            item.isFirst = false;
            newWidth = panel.addMenuItem(panel.activity, vc, item, listener2, listener, baseHPadding);
            if (newWidth > maxWidth)
                maxWidth = newWidth;
        }

        item = panel.buildMenuItem(1);
        if (item != null) {
            item.isMiddle = true;
            item.isLast = false;
            item.isFirst = false;
            newWidth = panel.addMenuItem(panel.activity, vc, item, listener2, listener, baseHPadding);
            if (newWidth > maxWidth)
                maxWidth = newWidth;
        }

        item = panel.buildMenuItem(2);
        if (item != null) {
            item.isMiddle = false;
            item.isLast = false;
            item.isFirst = false;
            newWidth = panel.addMenuItem(panel.activity, vc, item, listener2, listener, baseHPadding);
            if (newWidth > maxWidth)
                maxWidth = newWidth;
        }

        //-- Переключить вид списка
        item = panel.buildMenuItem(9);
        if (item != null) {
            item.isMiddle = false;
            item.isLast = true;
            item.isFirst = false;
            String section = "WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION";
            String prefName = "SHOW_DATE_AND_SIZE_TAG";
            boolean showDetails = PrefsCache.getBoolean(
                section, prefName, false, true);
            // The toggle's selected mark mirrors the flag stored under the same section and key
            // that the click handler inverts.
            item.selected = showDetails;
            newWidth = panel.addMenuItem(panel.activity, vc, item, listener2, listener, baseHPadding);
            if (newWidth > maxWidth)
                maxWidth = newWidth;
        }

        //-- Сортировать по
        item = panel.buildMenuItem(16);
        if (item != null) {
            item.isMiddle = true;
            item.isLast = false;
            item.isFirst = false;
            // Sort options 10 to 15 become children of node 16 instead of top-level rows. Each
            // child is marked selected when its mode number equals panel.sortMode, so at most one
            // of them is checked.
            ArrayList<MenuAdapter.MenuNode> children = new ArrayList<MenuAdapter.MenuNode>();
            MenuAdapter.MenuNode childItem = panel.buildMenuItem(10);
            if (childItem != null) {
                childItem.isMiddle = false;
                childItem.isLast = true;
                // Only the first child, mode 0, is marked first.
                childItem.isFirst = true;
                childItem.selected = panel.sortMode == 0;
                children.add(childItem);
            }
            childItem = panel.buildMenuItem(11);
            if (childItem != null) {
                childItem.isMiddle = true;
                childItem.isLast = true;
                childItem.isFirst = false;
                childItem.selected = panel.sortMode == 1;
                children.add(childItem);
            }
            childItem = panel.buildMenuItem(12);
            if (childItem != null) {
                childItem.isMiddle = true;
                childItem.isLast = true;
                childItem.isFirst = false;
                childItem.selected = panel.sortMode == 2;
                children.add(childItem);
            }
            childItem = panel.buildMenuItem(13);
            if (childItem != null) {
                childItem.isMiddle = true;
                childItem.isLast = true;
                childItem.isFirst = false;
                childItem.selected = panel.sortMode == 3;
                children.add(childItem);
            }
            childItem = panel.buildMenuItem(14);
            if (childItem != null) {
                childItem.isMiddle = true;
                childItem.isLast = true;
                childItem.isFirst = false;
                childItem.selected = panel.sortMode == 4;
                children.add(childItem);
            }
            childItem = panel.buildMenuItem(15);
            if (childItem != null) {
                childItem.isMiddle = true;
                childItem.isLast = false;
                childItem.isFirst = false;
                childItem.selected = panel.sortMode == 5;
                children.add(childItem);
            }
            item.children = children;
            newWidth = panel.addMenuItem(panel.activity, vc, item, listener2, listener, baseHPadding);
            if (newWidth > maxWidth)
                maxWidth = newWidth;
        }

        //-- Действия с выбранным
        if (panel.sourceType == 2 && panel.sourceId > 0) {

            // Action rows appear only when sourceType is 2 and sourceId is positive. They are
            // gathered into a list first so that their flags can depend on their position.
            List<MenuAdapter.MenuNode> actions = new ArrayList<MenuAdapter.MenuNode>();
            Element file = null;

            boolean hasUpload = false;
            // When sourceId equals the value from NClient.getRvsId, node 8 is offered first.
            // Otherwise it is tried after node 7, and hasUpload keeps it from being added twice.
            boolean canUpload = panel.sourceId == NClient.getRvsId();
            if (canUpload) {
                item = panel.buildMenuItem(8);
                if (item != null) {
                    actions.add(item);
                    hasUpload = true;
                }
            }
            item = panel.buildMenuItem(3);
            if (item != null)
                actions.add(item);
            item = panel.buildMenuItem(4);
            if (item != null)
                actions.add(item);
            item = panel.buildMenuItem(5);
            if (item != null) {
                // Node 5's Element is kept so that node 6 can be compared against it.
                file = (Element)item.extra;
                actions.add(item);
            }
            //-- Не добавлять, если пункт относится к тому же элементу
            item = panel.buildMenuItem(6);
            // Node 6 is left out when its Element equals node 5's, so one element never gets both
            // rows.
            if (item != null && (file == null || !file.equals(item.extra)))
                actions.add(item);
            item = panel.buildMenuItem(7);
            if (item != null)
                actions.add(item);
            if (!hasUpload) {
                item = panel.buildMenuItem(8);
                if (item != null)
                    actions.add(item);
            }

            //-- Действия
            for (int i = 0; i < actions.size(); i++) {
                item = actions.get(i);
                // Flags follow position. With three actions, i=0 gives isMiddle false and isLast
                // true, i=1 gives true and true, and i=2 gives true and false, so isLast is false
                // only on the final row.
                item.isMiddle = (i > 0);
                item.isLast = (i < (actions.size() - 1));
                item.isFirst = false;
                newWidth = panel.addMenuItem(panel.activity, vc, item, listener2, listener, baseHPadding);
                if (newWidth > maxWidth)
                    maxWidth = newWidth;
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////

        //-- Измерить размеры содержимого
        vc.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        //-- Установить размеры содержимого
        panel.popupOffset = vc.getMeasuredHeight();
        // popupOffset keeps the measured content height as a base, while popupOffsetY starts from
        // it and is then changed by the expand listener. popupOffsetX holds the measured width.
        panel.popupOffsetY = panel.popupOffset;
        int width = vc.getMeasuredWidth();
        panel.popupOffsetX = width;
        int newHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The scroll view and its content both take maxWidth, and the content's height fills the
        // scroll view.
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(maxWidth, newHeight);
        scroll.setLayoutParams(sl);
        vc.setLayoutParams(new LinearLayoutCompat.LayoutParams(maxWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        scroll.addView(vc);

        ///////////////////////////////////////////////////////////////////////////////////////

        Point p = panel.activity.getDisplaySize();
        int deviceWidth = p.x;
        int deviceHeight = p.y;

        Rect buttonRect = new Rect();
        // The button's on-screen rectangle supplies the top edge used for the height limit and the
        // anchor point. The window is shown with its left edge at buttonRect.right minus the
        // measured width, so its right side lines up with the button's right edge, and its top at
        // buttonRect.bottom.
        panel.menuButton.getGlobalVisibleRect(buttonRect);

        newHeight = panel.popupOffset;
        int yPos = buttonRect.bottom;
        // The height is cut to the space between the button's bottom and the display's bottom.
        // With a display height of 1920, a button bottom of 1500 and content 600 high, the height
        // becomes 420 and the scroll view covers the rest. Content 300 high keeps its 300.
        newHeight = (yPos + newHeight > deviceHeight) ? (deviceHeight - yPos) : panel.popupOffset;

        ///////////////////////////////////////////////////////////////////////////////////////

        //-- Create popup window
        panel.contextPopup = new PopupWindow(panel.activity);
        panel.contextPopup.setContentView(scroll);

        panel.contextPopup.setBackgroundDrawable(DrawableUtils.getDrawable(
            panel.activity, R.color.colorPrimary));

        // A maxWidth of 0, which means no row reported a width, falls back to WRAP_CONTENT.
        panel.contextPopup.setWidth((maxWidth > 0) ? maxWidth : WindowManager.LayoutParams.WRAP_CONTENT);
        panel.contextPopup.setHeight(newHeight);

        // A focusable window takes input focus while it is shown, so with the background set,
        // touches outside it and the back key dismiss it.
        panel.contextPopup.setFocusable(true);

        // With clipping disabled, the window may extend past the screen edges instead of being
        // moved inside them.
        panel.contextPopup.setClippingEnabled(false);

        //-- При закрытии контекстного меню
        panel.contextPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the field on every dismissal, including the one after a menu choice,
                // leaves panel.contextPopup null between menus.
                panel.contextPopup = null;
            }
        });

        ///////////////////////////////////////////////////////////////////////////////////////

        //-- Обновить размеры
        scroll.forceLayout();

        ///////////////////////////////////////////////////////////////////////////////////////

        panel.contextPopup.showAtLocation(panel.menuButton, Gravity.TOP|Gravity.LEFT,
            buttonRect.right - width, buttonRect.bottom);
    }
}
