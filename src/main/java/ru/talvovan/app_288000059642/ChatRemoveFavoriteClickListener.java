package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class ChatRemoveFavoriteClickListener implements View.OnClickListener {

    final MarkManager.MarkInfo markInfo;
    final MessageItem item;
    final ChatFragment chat;

    ChatRemoveFavoriteClickListener(ChatFragment c, MarkManager.MarkInfo i, MessageItem mi){
        this.chat = c;
        this.markInfo = i;
        this.item = mi;
    }


    @Override
    public void onClick(View v) {
        // RemoveFavoriteDialogListener acts only when the dialog returns action 2.
        ChoiceSet set = new ChoiceSet("Переписка", "Убрать из избранного?", 2, -1);
        DialogActivity.showDialog(chat.getMainActivity(), set, new RemoveFavoriteDialogListener(this), false);
    }
}
