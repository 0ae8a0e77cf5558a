package ru.talvovan.app_288000059642;

import android.os.Message;

class DispatchTask implements Runnable {
    final OlderMessagesLoader loader;
    final Message message;

    DispatchTask(OlderMessagesLoader owner, Message msg) {
        this.loader = owner;
        this.message = msg;
    }

    @Override
    public void run() {
        loader.owner.handleMessage(message);
    }
}
