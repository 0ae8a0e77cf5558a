/*
 * Click handler that restores the saved list state for current_key and then redraws the messages
 * view, so the redraw happens with the restored position already in place.
 */
package ru.talvovan.app_288000059642;

import android.os.Parcelable;
import android.view.View;

class UploadClickListener implements View.OnClickListener {
    final ChatFragment chat;
    final ChatFragment.ChatKey current_key;
    final Parcelable pListState;
    UploadClickListener(ChatFragment chat, ChatFragment.ChatKey current_key, Parcelable pListState){
        this.chat = chat;
        this.current_key = current_key;
        this.pListState = pListState;
    }
    @Override
    public void onClick(View view) {
        chat.restoreListState(current_key, true, pListState);
        chat.updateMessagesView("uploadFromDB onPostExecute");
    }
}
