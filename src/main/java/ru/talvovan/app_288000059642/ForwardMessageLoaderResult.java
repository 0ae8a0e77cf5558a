/*
 * Holds a loader and a message, and on run passes the message to the loader's source
 * handleMessage.
 */
package ru.talvovan.app_288000059642;

import android.os.Message;

class ForwardMessageLoaderResult implements Runnable {
    final MessageLoader loader;
    final Message message;

    ForwardMessageLoaderResult(MessageLoader task, Message msg) {
        this.loader = task;
        this.message = msg;
    }

    @Override
    public void run() {
        this.loader.source.handleMessage(this.message);
    }
}
