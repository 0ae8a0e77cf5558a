package ru.talvovan.app_288000059642;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkRecord;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.network.SessionManager.IntTriple;
import ru.talvovan.app_288000059642.utils.ContextMenus;

/**
 * Builds and shows the context menu for a tapped entry whose view tag is an IntTriple. The
 * fragment and activity are kept so each menu item's listener can reach them.
 */
class ChatMarkMenuClickListener implements View.OnClickListener {
    final ChatFragment fragment;
    final BaseActivity activity;

    ChatMarkMenuClickListener(ChatFragment chatFragment, BaseActivity baseActivity) {
        fragment = chatFragment;
        activity = baseActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View bm) {
        if (bm == null) {
            return;
        }
        Object obj = bm.getTag();
        // Any other tag gets no menu at all; the instanceof test already rejects a null tag.
        if (obj != null && (obj instanceof IntTriple)) {
            IntTriple intTriple = (IntTriple) obj;
            MarkInfo mark = intTriple != null ? MarkManager.getCorrespondingMark(new MarkRecord(new IntPair(intTriple.x, intTriple.y), "msgs_with_user")) : null;
            // Mark items are offered only for a mark with both flags set and a cell with at least
            // one positive coordinate. For example, cell (0, 5) qualifies and (0, 0) does not.
            boolean isFavorite = mark != null && mark.hasAlarm && mark.hasChildren && mark.cell != null && (mark.cell.x > 0 || mark.cell.y > 0);
            int position = fragment.indexOfElement(intTriple.x, intTriple.y);
            int itemsCount = fragment.items.size();
            // A negative index from indexOfElement disables both move items. A one-item list,
            // position 0 of 1, allows neither.
            boolean canMoveUp = position > 0;
            boolean canMoveDown = position >= 0 && position < itemsCount - 1;
            ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<>();
            if (isFavorite) {
                ContextMenus.MenuEntry toNote = new ContextMenus.MenuEntry(
                        "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                        "К пометке", new ChatMarkFavoriteClickListener(this, mark));
                ContextMenus.MenuEntry setFlag = new ContextMenus.MenuEntry(
                        "@drawable;vmg_empty;vmg_flag_outline_white",
                        "Установить флажок", new ChatFlagPopupClickListener(this, mark, bm));
                ContextMenus.MenuEntry setReminder = new ContextMenus.MenuEntry(
                        "@drawable;vmg_empty;vmg_clock_empty",
                        "Установить напоминание", new ChatMarkReminderClickListener(this, mark));
                menuItems.add(toNote);
                menuItems.add(setFlag);
                menuItems.add(setReminder);
            }
            if (canMoveUp) {
                menuItems.add(new ContextMenus.MenuEntry(
                        "@drawable;vmg_empty;vmg_more_btn_up",
                        "Подвинуть выше", new ChatMoveUpClickListener(this, intTriple)));
            }
            if (canMoveDown) {
                menuItems.add(new ContextMenus.MenuEntry(
                        "@drawable;vmg_empty;vmg_more_btn_down",
                        "Подвинуть ниже", new ChatMoveDownClickListener(this, intTriple)));
            }
            // The remove item is added for every tagged entry, even when mark is null.
            menuItems.add(new ContextMenus.MenuEntry(
                    "@drawable;vmg_empty;vmg_favorites_star_standard",
                    "Удалить из избранного", new ChatMarkRemoveFavoriteClickListener(this, mark, intTriple)));
            // Size and insets come from the fragment's current activity, not from the activity
            // field passed to the constructor.
            BaseActivity actBase = fragment.getBaseActivity();
            Point size = actBase.getDisplaySize();
            ContextMenus.showMenu(menuItems, actBase, bm, size.x, size.y,
                    actBase.getTopInset(), actBase.getBottomInset(), false);
        }
    }
}
