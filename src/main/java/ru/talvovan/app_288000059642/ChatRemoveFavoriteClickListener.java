/*
 * Asks the user to confirm removing a chat message from favourites and hands the dialog's answer
 * to RemoveFavoriteDialogListener. That listener gets this object, so the mark, message item and
 * chat fragment stored here travel with the answer.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class ChatRemoveFavoriteClickListener implements View.OnClickListener {

    /**
     * Stored as given and may be null. Nothing is checked when the listener is built.
     */
    final MarkManager.MarkInfo markInfo;
    final MessageItem item;
    final ChatFragment chat;

    ChatRemoveFavoriteClickListener(ChatFragment chat, MarkManager.MarkInfo markInfo, MessageItem item){
        this.chat = chat;
        this.markInfo = markInfo;
        this.item = item;
    }


    @Override
    public void onClick(View v) {
        // RemoveFavoriteDialogListener acts only when the dialog returns action 2.
        ChoiceSet set = new ChoiceSet("Переписка", "Убрать из избранного?", 2, -1);
        DialogActivity.showDialog(chat.getMainActivity(), set, new RemoveFavoriteDialogListener(this), false);
    }
}
