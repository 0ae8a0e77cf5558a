/*
 * Carries a finished load result: when the activity runs it, the task's host fragment handles the
 * message that finishTask built.
 */
package ru.talvovan.app_288000059642;

import android.os.Message;

class LoadResultDispatch implements Runnable {
    final LoadMessagesTask task;
    final Message message;

    LoadResultDispatch(LoadMessagesTask task, Message message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        task.host.handleMessage(message);
    }
}
