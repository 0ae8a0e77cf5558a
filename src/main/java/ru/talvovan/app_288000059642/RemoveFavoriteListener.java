/*
 * Handles the remove-from-favorites context menu entry. When OnlineTable holds a pending value for
 * the message and a current group is set, it shows the same confirmation dialog as
 * MessageClickListener, answered by ChatRemoveFavoriteConfirmListener; without a group it shows a
 * toast instead.
 */
package ru.talvovan.app_288000059642;

import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class RemoveFavoriteListener implements View.OnClickListener {
    final MessageClickListener owner;
    final MessageItem item;
    final MarkInfo mark;

    RemoveFavoriteListener(MessageClickListener owner, MessageItem item, MarkInfo mark) {
        this.owner = owner;
        this.item = item;
        this.mark = mark;
    }

    @Override
    public void onClick(View view) {
        // With no pending value the entry does nothing and tells the user nothing.
        if (!OnlineTable.hasPendingValue(123, item.topicId, item.messageId)) {
            return;
        }

        if (NClient.getGroup() != null) {
            ChoiceSet set2 = new ChoiceSet("Переписка", "Убрать из избранного?", 2, -1);
            DialogActivity.showDialog(owner.chat.getMainActivity(), set2, new ChatRemoveFavoriteConfirmListener(this), false);
        } else {
            Toast.makeText(owner.chat.getContext(), "Не задан текущий пользователь", Toast.LENGTH_LONG).show();
        }
    }


}
