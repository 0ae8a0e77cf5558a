/*
 * Click handler run after messages are reloaded. It restores the saved list position and sets the
 * scroll lock, then picks a scroll target from the values captured at construction and redraws the
 * list. Last, it marks messages read and runs the optional follow-up task. The fragment's
 * scrollPending flag is cleared whenever a scroll decision is made here.
 */
package ru.talvovan.app_288000059642;

import android.os.Parcelable;
import android.view.View;

class ReloadMessagesClickListener implements View.OnClickListener {
    final ChatFragment chat;
    final ChatFragment.ChatKey chat_key;
    final Parcelable pListState;

    final boolean back_from_read_chat; final boolean scroll_down; final int idx; final boolean changed; final int changed_from;
    final int added;
    final int changed_user_msgs_count;
    final int users_count;
    final int previous_msg_count;
    final Runnable after_upload;
    ReloadMessagesClickListener(ChatFragment chat, ChatFragment.ChatKey chat_key, Parcelable pListState,
                                boolean back_from_read_chat, int idx, boolean scroll_down, boolean changed, int changed_from,
                                int added, int changed_user_msgs_count, int users_count, int previous_msg_count, Runnable after_upload){
        this.chat = chat;
        this.chat_key = chat_key;
        this.pListState = pListState;


        this.back_from_read_chat = back_from_read_chat;
        this.idx = idx;
        this.scroll_down = scroll_down;
        this.changed = changed;
        this.changed_from = changed_from;

        this.added = added;
        this.changed_user_msgs_count = changed_user_msgs_count;
        this.users_count = users_count;
        this.previous_msg_count = previous_msg_count;
        this.after_upload = after_upload;
    }
    @Override
    public void onClick(View view) {
        // 1 once the list has already been scrolled
        int running = 0;
        chat.restoreListState(chat_key, true, pListState);

        chat.setScrollLock(back_from_read_chat, idx);
        // A forced scroll or a change goes to the first changed position when changed_from is zero
        // or more, and to the bottom otherwise.
        if(scroll_down|| changed){

            chat.scrollPending = false;

            if(changed_from >= 0){
                chat.scrollToChanged(changed_from, "reloadChangedMessages done");
            }else{
                chat.scrollToBottom("reloadChangedMessages done");
            }


            running = 1;

        }else{

            // When messages were added, the pending scroll is just dropped. Otherwise, a pending
            // scroll goes to the bottom only when the changed user messages equal users_count, for
            // example 3 of 3.
            if(added > 0) {
                chat.scrollPending = false;
            }else{
                if (changed_user_msgs_count > 0) {

                    if (chat.scrollPending && changed_user_msgs_count == users_count) {
                        chat.scrollToBottom(String.format("msgs with %s changed added my", ""));
                        chat.scrollPending = false;


                        running = 1;
                    }else {
                        chat.scrollPending = false;
                    }
                }
            }

        }
        chat.updateMessagesView("reloadnewmessages onpostexecute"); //after loading chat
        // A chat that had no messages before scrolls to the bottom once, unless an earlier branch
        // already scrolled. Example: previous_msg_count 0, added 5 and nothing changed leaves
        // running at 0, so this scroll happens.
        if(previous_msg_count ==0 && running== 0){
            chat.scrollToBottom(String.format("msgs with %s added for the first time", ""));
            chat.scrollPending = false;
        }
        // Messages are marked read only while the activity is in the foreground, so a background
        // reload leaves them unread.
        if(BaseActivity.isInForeground(chat.getBaseActivity()))chat.markMessagesRead();
        if(after_upload !=null) after_upload.run();
    }
}
