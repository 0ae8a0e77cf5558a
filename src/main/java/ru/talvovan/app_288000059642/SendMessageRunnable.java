/*
 * Passes a prepared Message to the reloader owner's handleMessage when run, so the call can be
 * posted as a Runnable.
 */
package ru.talvovan.app_288000059642;

import android.os.Message;

class SendMessageRunnable implements Runnable {
    final ChangedMessagesReloader reloader;
    final Message message;

    SendMessageRunnable(ChangedMessagesReloader reloader, Message message) {
        this.reloader = reloader;
        this.message = message;
    }

    @Override
    public void run() {
        reloader.owner.handleMessage(message);
    }
}
