/*
 * Builds Android popup menus from lists of MenuEntry rows and keeps at most one main menu and one
 * submenu open through static fields. showMenu and showMenuPositioned first close the window they
 * are about to replace. They then run markDividers to set each row's divider flags, inflate and
 * measure every row with buildItemView, wrap the rows in a ScrollView and size a PopupWindow
 * against the given limits. The window is shown on a later pass of the target view's message
 * queue, either where a MenuPositioner puts it or as a drop-down under the view. Row clicks and
 * window dismissal lead back into dismissMenu or dismissSubmenu, which clear the static fields.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;

/**
 * Builds popup menus from MenuEntry lists. At most one main menu and one submenu are tracked, in
 * static fields.
 */
public class ContextMenus {

    /**
     * Set by showMenuPositioned when a main menu is built and cleared by dismissMenu. The row
     * click listener compares it before and after the handler runs to tell whether the handler
     * replaced the menu.
     */
    public static PopupWindow menuWindow;   // теперь меню можем быть только одно.
    public static PopupWindow submenuWindow;   // теперь субменю может быть только одно.
    /**
     * Holds the measured width in pixels of the widest row of the current main menu, and -1 when
     * none is open. A submenu built while the main menu is open uses it as the width of its layout
     * params.
     */
    public static int menuWidth = -1;    // ширина основного меню запоминается
    public static int menuMargin = -1;

    /**
     * Sizes in pixels, converted from dp on the first buildItemView call using that call's context
     * and kept for every later menu. A value of -1 means not yet computed.
     */
    public static int itemSpacing = -1;
    public static int itemPadding = -1;

    /**
     * Closes the submenu before the main menu, then resets menuWidth so the next main menu starts
     * from -1. Exceptions from dismissing are swallowed, so callers, including the window's own
     * dismiss listener, never see them.
     */
    public static void dismissMenu(){
        try {
            // сначала закрываем суб-меню
            dismissSubmenu();
            if(menuWindow != null && menuWindow.isShowing()) {
                menuWindow.dismiss();
            }
            menuWindow = null;
            menuWidth = -1;
        }catch(Exception ignored){}
    }

    /**
     * Works like dismissMenu but for the submenu window only; the main menu and menuWidth are left
     * as they are.
     */
    public static void dismissSubmenu(){
        try {
            if(submenuWindow != null && submenuWindow.isShowing()) {
                submenuWindow.dismiss();
            }
            submenuWindow = null;
        }catch(Exception ignored){}
    }

    /**
     * @param iconName Имя иконки для item'а
     * @param caption Заголовок item'а
     * @param hasCheckBox Управляемый параметр с чекбоксом
     * @param dividerAbove Обрамляющий divider сверху
     * @param dividerBelow Обрамляющий divider снизу
     * @param startsSection Первый item секции
     */
    public static View buildItemView(String iconName, String caption, boolean hasCheckBox, boolean checked, boolean hasSubmenu, boolean dividerAbove, boolean dividerBelow, boolean startsSection, boolean enabled, boolean leaveOpen, Context context, View.OnClickListener onClickListener){
        // Builds one row view and returns null when no inflater is available for the context.
        // These three sizes are static and computed only while negative, so the first context's
        // display density fixes them for every later menu.
        if(itemSpacing < 0) itemSpacing = TextStyleUtils.dpToPx(5, context);
        if(itemPadding < 0) itemPadding = TextStyleUtils.dpToPx(15, context);
        if(menuMargin < 0) menuMargin = TextStyleUtils.dpToPx(15, context);

        LayoutInflater inflater = BaseActivity.inflaterFor(context);
        if(inflater == null) return null;

        // Rows that are disabled, or marked leaveOpen, draw their icon and caption at half
        // opacity; enabled rows that close the menu stay opaque.
        final float disabledAlpha = enabled && !leaveOpen ? 1.0f : 0.5f;

        View v = inflater.inflate(R.layout.context_menu_item_layout, null);
        v.setEnabled(enabled);

        ImageView img = v.findViewById(R.id.contextMenuItemLayoutIcon);

        //--------- собираем listener queue -------------------
        View.OnClickListener ocl = new View.OnClickListener(){
            // One listener is shared by the icon, caption, checkbox, arrow, divider and row
            // layouts, so a tap anywhere on the row does the same thing. A disabled row ignores
            // taps entirely, its handler included.
            public void onClick(View v){
                if(enabled) {
                    PopupWindow open = menuWindow;
                    PopupWindow openSub = submenuWindow;
                    if(onClickListener != null) onClickListener.onClick(v);
                    // Runs after the handler. keepOpen rows close nothing, rows with a submenu
                    // close only a submenu window that the handler did not just open, and other
                    // rows close the main menu together
                    // with its submenu. A handler that opened another menu (the flag colours) has
                    // closed this one already, and the new one stays.
                    if(!leaveOpen && menuWindow == open) if(hasSubmenu) { if(submenuWindow == openSub) dismissSubmenu(); } else dismissMenu();
                }
            }
        };

        //--------- собираем imageView -------------------
        if(img != null) {
            // A failure while loading the icon is swallowed and leaves the row without an icon,
            // but the click listener is still attached afterwards.
            try {
                img.setImageDrawable(DrawableUtils.getDrawable(iconName));
                img.setEnabled(enabled);
                img.setAlpha(disabledAlpha);
            }catch(Exception ignored){}
            img.setOnClickListener(ocl);
        }

        //--------- собираем textView -------------------
        TextView tv = v.findViewById(R.id.contextMenuItemLayoutCaption);
        // With a null caption the text view keeps its layout text and gets neither the listener
        // nor the enabled state.
        if(tv != null && caption != null){
            tv.setText(caption);
            tv.setOnClickListener(ocl);
            tv.setEnabled(enabled);
            tv.setAlpha(disabledAlpha);
        }

        //--------- собираем checkbox -------------------
        CheckBox cb = null;
        // The checkbox starts with the entry's checked value. Clicking it runs the shared row
        // listener, and nothing here writes the new state back into the MenuEntry.
        if(hasCheckBox) {
            cb = v.findViewById(R.id.contextMenuItemLayoutCheckBox);
            if (cb != null) {
                cb.setChecked(checked);
                cb.setVisibility(View.VISIBLE);
                cb.setOnClickListener(ocl);
                cb.setEnabled(enabled);
            }
        }

        //--------- собираем submenu -------------------
        ImageView smenu = null;
        if(hasSubmenu) {
            smenu = v.findViewById(R.id.contextMenuItemSubmenuIcon);
            if (smenu != null) {
                Drawable arrowDrawable = DrawableUtils.getDrawable("@drawable;vmg_submenu_arrow");
                // клонируем drawable, чтобы изменения не затронули общий экземпляр
                Drawable newDrawable = arrowDrawable.getConstantState().newDrawable().mutate();
                smenu.setImageDrawable(newDrawable);
                smenu.setVisibility(View.VISIBLE);
                smenu.setOnClickListener(ocl);
            }
        }

        LinearLayout divLayout = v.findViewById(R.id.contextMenuItemLayoutDividerLayout);
        LinearLayout lLayout = v.findViewById(R.id.contextMenuItemLayoutTotalLayout);
        if(divLayout != null) divLayout.setOnClickListener(ocl);
        // The outer row layout gets the primary colour background and the enabled flag, so the
        // whole row reflects the entry's state.
        if(lLayout != null) {
            lLayout.setOnClickListener(ocl);
            lLayout.setEnabled(enabled);
            WebCompat.setBackgroundCompat(lLayout, DrawableUtils.getDrawable(context, R.color.colorPrimary));
        }
        // Hands all the row parts to ListItemLayout.bindRowFull together with the section and
        // divider flags from markDividers and the cached itemSpacing.
        ListItemLayout.bindRowFull(divLayout, lLayout, img, null, tv, null, null, smenu, context, startsSection, dividerAbove, dividerBelow, false, itemSpacing, false, false, cb);

        return v;
    }

    /**
     * Converts a MenuEntry to a row view; keepOpen becomes the leaveOpen argument.
     */
    public static View inflateItem(MenuEntry item, Context context){
        return buildItemView(item.iconName, item.caption, item.hasCheckBox, item.checked, item.hasSubmenu, item.dividerAbove, item.dividerBelow, item.startsSection, item.enabled, item.keepOpen, context, item.clickListener);
    }

    /**
     * Overwrites dividerAbove and dividerBelow of every non-null entry according to its position.
     * Every row except the first gets a divider above and every row except the last gets one
     * below. A row with startsSection gets none above and removes the one below its predecessor.
     * Example: with three rows where only the second starts a section, row 0 ends with no
     * dividers, row 1 with one below and row 2 with one above.
     */
    public static void markDividers(ArrayList<MenuEntry> menuItems){

        if(menuItems != null && menuItems.size() != 0)
        for(int i=0;i<menuItems.size(); i++){
            MenuEntry item = menuItems.get(i);
            if(item != null){
                if(item.startsSection){
                    if(i > 0) {
                        MenuEntry prev = menuItems.get(i-1);
                        if(prev != null) prev.dividerBelow = false;
                    }
                    item.dividerAbove = false;
                }else {
                    item.dividerAbove = i > 0;
                }
                // Set after the branch, so a section start still gets a divider below unless it is
                // the last row or the next row also starts a section.
                item.dividerBelow = i < menuItems.size()-1;
            }
        }

    }

    /**
     * Shows the menu as a drop-down under targetView, with no dismiss listener and no positioner.
     */
    public static void showMenu(ArrayList<MenuEntry> menuItems, Context context, View targetView, int maxWidth, int maxHeight, int calcMaxWidth, int calcMaxHeight, boolean useSubmenuWindow){
        showMenuPositioned(menuItems, context, targetView, maxWidth, maxHeight, calcMaxWidth, calcMaxHeight, useSubmenuWindow, null, null);
    }

    /**
     * Supplies gravity and offsets for showAtLocation, computed from the final window size and the
     * limits. Returning null falls back to the drop-down.
     */
    public static interface MenuPositioner{
        MenuLocation position(View targetView, int outWidth, int outHeight, int maxWidth, int maxHeight);
    }

    public static class MenuLocation{
        public int gravity;
        public int offsetX;
        public int offsetY;
    }

    public static void showMenuPositioned(final ArrayList<MenuEntry> menuItems, final Context context, final View targetView, int maxWidth, int maxHeight, int calcMaxWidth, int calcMaxHeight, final boolean useSubmenuWindow, final PopupWindow.OnDismissListener dismissListener, final MenuPositioner menuPositioner){

        // Opening a main menu closes both windows and resets menuWidth. Opening a submenu closes
        // only the previous submenu and keeps the main menu and its width. A null or empty list,
        // or a null target, returns after this step, so the old window is still closed.
        if(useSubmenuWindow) dismissSubmenu(); else dismissMenu();
        if(menuItems == null || menuItems.size() == 0) return; // нечего выводить

        if(targetView == null) return;
        markDividers(menuItems);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        int maxWidthFound = 0;
        // Each row is measured on its own to find the widest one. Rows whose inflation returned
        // null are left out.
        for(int i=0;i<menuItems.size(); i++ ) {
            MenuEntry item = menuItems.get(i);
            View mi_view = inflateItem(item, context);
            if(mi_view != null) {
                mi_view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int measuredWidth = mi_view.getMeasuredWidth();
                if (measuredWidth > maxWidthFound) maxWidthFound = measuredWidth;
                mainLayout.addView(mi_view);
            }
        }
        // menuWidth is read here before it is updated below. For a main menu it is -1 from
        // dismissMenu, which is the value of MATCH_PARENT. For a submenu it is the pixel width of
        // the main menu's widest row.
        androidx.appcompat.widget.LinearLayoutCompat.LayoutParams layoutParams = new androidx.appcompat.widget.LinearLayoutCompat.LayoutParams(menuWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(layoutParams);

        ScrollView sv = new ScrollView(context);
        sv.setScrollbarFadingEnabled(false);
        sv.setLayoutParams(new LinearLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        sv.setFillViewport(true);
        sv.addView(mainLayout);

        mainLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int outHeight = mainLayout.getMeasuredHeight();
        int padding = 0; int paddingHeight = 0;
        // The padding of the platform dialog frame, which also becomes the window background, is
        // added to the content size so the frame does not overlap the rows.
        Drawable menuBorderDrawable = DrawableUtils.getDrawable(context, android.R.drawable.dialog_holo_light_frame);
        if(menuBorderDrawable != null) {
            Rect rect = new Rect();
            boolean padded = menuBorderDrawable.getPadding(rect);
            if (padded) {
                padding = Math.abs(rect.left) + Math.abs(rect.right);
                paddingHeight = Math.abs(rect.top) + Math.abs(rect.bottom);
            }
        }

        // высота окна ограничена maxHeight с учётом отступа и menuMargin
        int windowHeight = outHeight + paddingHeight;
        // Example: content height 900, frame padding 20, calcMaxWidth 100, menuMargin 40 and
        // maxHeight 800 give 1060 > 800. The height becomes 800 - 100 - 40 = 660 and the
        // ScrollView scrolls the rest. Under the limit the height would be 920.
        if(calcMaxWidth+outHeight+paddingHeight+menuMargin > maxHeight) {
            windowHeight = maxHeight - calcMaxWidth - menuMargin;
        }

        // Only a main menu records its width, so a submenu opened from it inherits that width.
        if(!useSubmenuWindow) menuWidth = maxWidthFound;

        // ширина окна ограничена maxWidth с учётом отступа и itemPadding
        int windowWidth = maxWidthFound + padding;
        // Width gets the same cut. Example: rows 300 wide, padding 16, calcMaxHeight 50,
        // itemPadding 40 and maxWidth 350 give 406 > 350, so the width becomes 260. A result of
        // zero or less falls back to WRAP_CONTENT below.
        if(windowWidth+calcMaxHeight+itemPadding > maxWidth) {
            windowWidth = maxWidth - calcMaxHeight - itemPadding;
        }

        PopupWindow popupWindow;

        // The new window is stored in the static field before it is shown, so dismiss calls and
        // row listeners see it at once.
        if(useSubmenuWindow){
            popupWindow = new PopupWindow(context);
            submenuWindow = popupWindow;
        }else{
            popupWindow = new PopupWindow(context);
            menuWindow = popupWindow;
        }

        popupWindow.setContentView(sv);
        popupWindow.setBackgroundDrawable(menuBorderDrawable);
        popupWindow.setWidth(windowWidth > 0 ? windowWidth : LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(windowHeight);
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);
        // Runs the caller's listener first, then clears the matching static field, so a window
        // closed by the system leaves no stale reference.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(dismissListener != null) dismissListener.onDismiss();
                if(useSubmenuWindow) dismissSubmenu(); else dismissMenu();
            }
        });

        sv.forceLayout();
        if(menuPositioner != null) {
            MenuLocation ml = menuPositioner.position(targetView, windowWidth, windowHeight, maxWidth, maxHeight);
            if (ml != null) {
                final PopupWindow finalPopupWindow = popupWindow;
                // Showing is posted to the target view's queue instead of done at once, so this
                // method returns before the window appears.
                targetView.post(new Runnable(){
                    public void run() {
                        if(finalPopupWindow != null && targetView != null) {
                            finalPopupWindow.showAtLocation(targetView, ml.gravity, ml.offsetX, ml.offsetY);
                        }
                    }
                });
                return;
            }
        }
        // Without a positioner, or when the positioner returns null, the window opens as a
        // drop-down anchored to targetView.
        final PopupWindow finalPopupWindow = popupWindow;
        targetView.post(new Runnable(){
            public void run() {
                if(finalPopupWindow != null && targetView != null) {
                    finalPopupWindow.showAsDropDown(targetView);
                }
            }
        });
    }

    /**
     * Describes one row. enabled defaults to true and keepOpen to false. Only the second
     * constructor sets enabled and none of them sets keepOpen. The divider values passed to the
     * third constructor are replaced once the list is shown.
     */
    public static class MenuEntry {
        public String iconName;
        public String caption;
        public boolean hasCheckBox;
        public boolean checked;
        public boolean hasSubmenu;
        public boolean dividerAbove;  // dividerAbove и dividerBelow расставляются в markDividers, startsSection задаётся вручную
        public boolean dividerBelow;
        public boolean startsSection;
        public boolean enabled = true;
        public boolean keepOpen = false;
        public View.OnClickListener clickListener;

        public MenuEntry(String iconName, String caption, View.OnClickListener listener){
            this.iconName = iconName;
            this.caption = caption;
            this.hasCheckBox = false;
            this.checked = false;
            this.hasSubmenu = false;
            this.dividerAbove = false;
            this.dividerBelow = false;
            this.startsSection = false;
            this.clickListener = listener;
        }

        public MenuEntry(String iconName, String caption, boolean enabled, View.OnClickListener listener){
            this.iconName = iconName;
            this.caption = caption;
            this.hasCheckBox = false;
            this.checked = false;
            this.hasSubmenu = false;
            this.dividerAbove = false;
            this.dividerBelow = false;
            this.startsSection = false;
            this.enabled = enabled;
            this.clickListener = listener;
        }

        public MenuEntry(String iconName, String caption, boolean hasCheckBox, boolean checked, boolean hasSubmenu, boolean dividerAbove, boolean dividerBelow, boolean startsSection, View.OnClickListener clickListener) {
            this.iconName = iconName;
            this.caption = caption;
            this.hasCheckBox = hasCheckBox;
            this.checked = checked;
            this.hasSubmenu = hasSubmenu;
            this.dividerAbove = dividerAbove != false;
            this.dividerBelow = dividerBelow;
            this.startsSection = startsSection;
            this.clickListener = clickListener;
        }
    }

}
