/*
 * Builds and shows a context menu for a message view whose tag holds the message's key pair. Mark
 * entries appear only for a favorite mark with an alarm, children and a nonzero cell. Move entries
 * depend on the message's place in pendingMessages, and the remove entry is always added. Each
 * entry's listener keeps a reference back here to reach the fragment.
 */
package ru.talvovan.app_288000059642;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.ContextMenus;

class MarkMenuClickListener implements View.OnClickListener {
    final ForumFragment fragment;

    MarkMenuClickListener(ForumFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onClick(View v) {
        if(v == null) return;
        Object to = v.getTag();
        // A view without an IntPair tag gets no menu at all.
        final SessionManager.IntPair pair = (to != null && to instanceof SessionManager.IntPair) ? (SessionManager.IntPair)to : null;
        if(to != null && to instanceof SessionManager.IntPair) {
            // The lookup uses a fresh copy of the pair under the "feed_msgs" kind.
            MarkManager.MarkInfo markInfo = pair != null ? MarkManager.getCorrespondingMark(new MarkManager.MarkRecord(
                    new SessionManager.IntPair(pair.x, pair.y), "feed_msgs")) : null;
            // A cell of (0, 0) counts as no cell, so such a mark gets only the move and remove
            // entries.
            boolean favorite = markInfo != null && markInfo.hasAlarm && markInfo.hasChildren && markInfo.cell != null &&
                    (markInfo.cell.x > 0 || markInfo.cell.y > 0);
            ArrayList<ContextMenus.MenuEntry> menu = new ArrayList<ContextMenus.MenuEntry>();

            if (favorite) {
                ContextMenus.MenuEntry openMark = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                        "Открыть пометку", new FavoriteMarkClickListener(this, markInfo));
                ContextMenus.MenuEntry setFlag = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_flag_outline_white",
                        "Установить флажок", new SetFlagClickListener(this, markInfo, v));
                ContextMenus.MenuEntry setReminder = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_clock_empty",
                        "Установить напоминание", new ReminderMenuClickListener(this, markInfo));

                menu.add(openMark);
                menu.add(setFlag);
                menu.add(setReminder);
            }
            // With three pending messages, index 0 offers only moving down, index 2 only moving
            // up, and index 1 both. An index of -1, meaning not found, offers neither.
            int index = fragment.indexOfMessage(pair, fragment.pendingMessages);
            boolean hasMarkBefore = index > 0;
            boolean hasMarkAfter = index >= 0 && index < fragment.pendingMessages.size() - 1;
            if (hasMarkBefore) {
                ContextMenus.MenuEntry moveUp = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_more_btn_up",
                        "Подвинуть выше", new MoveUpClickListener(this, pair));
                menu.add(moveUp);
            }
            if (hasMarkAfter) {
                ContextMenus.MenuEntry moveDown = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_more_btn_down",
                        "Подвинуть ниже", new MoveDownClickListener(this, pair));
                menu.add(moveDown);
            }

            // The favorite flag passed here tells the confirm step which removal path to take.
            ContextMenus.MenuEntry removeFront = new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_favorites_star_standard",
                    "Удалить из избранного", new RemoveFavoriteClickListener(this, favorite, markInfo, pair));
            menu.add(removeFront);
            BaseActivity ba = fragment.getMainActivity();
            // The menu opens at the last touch point and is bounded by the screen size.
            Point start = ba.getLastTouchPoint();
            ContextMenus.showMenu(menu, ba, v, start.x, start.y, ba.getScreenWidth(), ba.getScreenHeight(), false);


        }

    }

}
