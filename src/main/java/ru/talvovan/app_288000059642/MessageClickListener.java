/*
 * Handles taps on chat message views whose tag is a MessageItem with positive topic and message
 * ids. If the message has a usable favorite mark (alarm, children and a cell away from (0,0)), it
 * shows a context menu sized from the activity display, with entries to open the mark or remove
 * the favorite. Otherwise, when OnlineTable holds a pending value for the message and a current
 * group is set, it asks for confirmation in a ChoiceSet dialog answered by
 * FavoriteStarConfirmListener. Every listener it creates keeps a reference to this object and
 * reaches the fragment through it.
 */
package ru.talvovan.app_288000059642;

import android.graphics.Point;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkRecord;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry;

class MessageClickListener implements View.OnClickListener {
    /**
     * This is the fragment whose main activity hosts the menu and the dialogs; the child listeners
     * also read it through owner.chat.
     */
    final ChatFragment chat;

    MessageClickListener(ChatFragment chat) {
        this.chat = chat;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Object tag = view.getTag();
        // Views with no MessageItem tag, and items with ids of zero or below, end the click
        // without any feedback.
        if (tag != null && (tag instanceof MessageItem)) {
            MessageItem item = (MessageItem) tag;
            if (item.topicId <= 0) {
                return;
            }
            if (item.messageId <= 0) {
                return;
            }

            // attempt to locate corresponding mark for this message
            MarkInfo mark = null;
            MarkRecord key = new MarkRecord(item.topicId, item.messageId, "msgs_with_user");
            mark = MarkManager.getCorrespondingMark(key);
            boolean hasValidMark = false;
            if (mark != null) {
                if (mark.hasAlarm && mark.hasChildren) {
                    if (mark.cell != null && (mark.cell.x > 0 || mark.cell.y > 0)) {
                        hasValidMark = true;
                    }
                }
            }

            if (hasValidMark) {
                ArrayList<MenuEntry> list = new ArrayList<>();
                list.add(new MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "Открыть пометку", new OpenMarkListener(this, mark)));
                list.add(new MenuEntry("@drawable;vmg_empty;vmg_favorites_star_scale=2.75f", "Удалить из избранного", new RemoveFavoriteListener(this, item, mark)));

                BaseActivity ma = chat.getMainActivity();
                Point dim = ma.getDisplaySize();
                ContextMenus.showMenu(list, ma, view, dim.x, dim.y, ma.getMenuWidth(), ma.getMenuHeight(), false);
            } else {
                // With no pending value, a message that has no usable mark gets no action at all.
                if (!OnlineTable.hasPendingValue(123, item.topicId, item.messageId)) {
                    return;
                }
                if (NClient.getGroup() == null) {
                    // Shows a toast saying no current user is set, in place of the dialog.
                    Toast.makeText(chat.getContext(), "Не задан текущий пользователь", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    ChoiceSet choice = new ChoiceSet("Переписка", "Убрать из избранного?", 2, -1);
                    DialogActivity.showDialog(chat.getMainActivity(), choice, new FavoriteStarConfirmListener(this, item), false);
                }
            }

        }
    }

}
