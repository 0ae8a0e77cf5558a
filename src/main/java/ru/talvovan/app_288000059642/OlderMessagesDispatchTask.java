/*
 * Wraps a message so that running it hands it unchanged to the loader's owner handler.
 */
package ru.talvovan.app_288000059642;

import android.os.Message;

class OlderMessagesDispatchTask implements Runnable {
    final OlderMessagesLoader loader;
    final Message message;

    OlderMessagesDispatchTask(OlderMessagesLoader owner, Message msg) {
        this.loader = owner;
        this.message = msg;
    }

    @Override
    public void run() {
        // The owner is read when this runs, not at construction.
        loader.owner.handleMessage(message);
    }
}
