/*
 * Refreshes the chat after its messages change: it reloads messages and users and rebuilds the
 * menu before it redraws the message list and the unread state.
 */
package ru.talvovan.app_288000059642;

class MessagesChangedRunnable implements Runnable{
    final RefreshRunnable refreshRunnable;

    MessagesChangedRunnable(RefreshRunnable refreshRunnable){
        this.refreshRunnable = refreshRunnable;
    }

    @Override
    public void run() {
        refreshRunnable.chat.reloadMessages();
        refreshRunnable.chat.reloadUsers();
        refreshRunnable.chat.refreshMenu();
        refreshRunnable.chat.updateMessagesView("RM_MESSAGES_CHANGED");
        refreshRunnable.chat.updateUnreadState("RM_MESSAGES_CHANGED");
    }
}
