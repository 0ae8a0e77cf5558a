/*
 * Hands a chat refresh to the messages view's queue; when the fragment has no messages view,
 * nothing is refreshed.
 */
package ru.talvovan.app_288000059642;

class RefreshRunnable implements Runnable{
    final ChatFragment chat;

    RefreshRunnable(ChatFragment chat){
        this.chat = chat;
    }

    @Override
    public void run() {
        // refresh on the view's thread
        if(chat.messagesView !=null)chat.messagesView.post(new MessagesChangedRunnable(this));
    }
}
