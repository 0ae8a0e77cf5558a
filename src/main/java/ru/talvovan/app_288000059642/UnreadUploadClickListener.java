/*
 * Click handler run once messages up to the first unread are loaded: it scrolls to the first
 * unread message and redraws the list. When store_read is set and idx is above zero, it stores idx
 * for the user through MsgSubscr.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MsgSubscr;

class UnreadUploadClickListener implements View.OnClickListener {
    final ChatFragment chat;
    final boolean store_read;
    final int idx;
    UnreadUploadClickListener(ChatFragment chat, boolean store_read, int idx){
        this.chat = chat;
        this.store_read = store_read;
        this.idx = idx;
    }

    @Override
    public void onClick(View v) {
        chat.scrollToFirstUnread(false,"uploadMessagesTillTopUnreadWithinLimitAsyncTask to first",false);
        chat.updateMessagesView("uploadMessagesTillTopUnreadWithinLimitAsyncTask");
        if(store_read && idx> 0){
            MsgSubscr.storeUserReadMessages(chat.userId, idx);
        }
    }
}
