/*
 * Holds a loader task and a message, and on run passes the message to the task's owner
 * handleMessage.
 */
package ru.talvovan.app_288000059642;

import android.os.Message;

class ForwardMessageLoaderTaskResult implements Runnable {
    final MessageLoaderTask loader;
    final Message message;

    ForwardMessageLoaderTaskResult(MessageLoaderTask task, Message msg) {
        this.loader = task;
        this.message = msg;
    }

    @Override
    public void run() {
        this.loader.owner.handleMessage(this.message);
    }
}
