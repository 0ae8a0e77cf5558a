/*
 * Runs on the UI thread once UnauthForumMessagesTask posts it, handing the prepared event message
 * to that task's screen fragment through handleMessage.
 */
package ru.talvovan.app_288000059642;

import android.os.Message;

class MessageHandlerRunnable implements Runnable {
    final Message message;
    final UnauthForumMessagesTask task;

    MessageHandlerRunnable(UnauthForumMessagesTask unauthForumMessagesTask, Message message) {
        this.task = unauthForumMessagesTask;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.screen.handleMessage(this.message);
    }
}
