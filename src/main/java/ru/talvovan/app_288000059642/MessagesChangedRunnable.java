package ru.talvovan.app_288000059642;

/**
 * Reloads messages, users and menu before updating the view, so the view uses fresh data.
 */
class MessagesChangedRunnable implements Runnable{
    final RefreshRunnable rfsh_runnable;

    MessagesChangedRunnable(RefreshRunnable rfsh_runnable){
        this.rfsh_runnable = rfsh_runnable;
    }

    @Override
    public void run() {
        rfsh_runnable.chat.reloadMessages();
        rfsh_runnable.chat.reloadUsers();
        rfsh_runnable.chat.refreshMenu();
        rfsh_runnable.chat.updateMessagesView("RM_MESSAGES_CHANGED");
        rfsh_runnable.chat.updateUnreadState("RM_MESSAGES_CHANGED");
    }
}
