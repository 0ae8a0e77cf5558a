package ru.talvovan.app_288000059642;

import android.os.Message;

class MessageDispatchTask implements Runnable {
    final MarksLoader loader;
    final Message message;

    MessageDispatchTask(MarksLoader loader, Message message) {
        this.loader = loader;
        this.message = message;
    }

    @Override
    public void run() {
        // loader.owner is read when this runs on the UI thread, not when it is posted.
        loader.owner.handleMessage(message);
    }
}
