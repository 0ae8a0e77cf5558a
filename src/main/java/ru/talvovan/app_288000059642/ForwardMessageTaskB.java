package ru.talvovan.app_288000059642;

import android.os.Message;

class ForwardMessageTaskB implements Runnable {
    final ForumFragment.ListLoader loader;
    final Message message;

    ForwardMessageTaskB(ForumFragment.ListLoader task, Message msg) {
        // Both the loader and the message are fixed at construction; running this only hands the
        // message to loader.host.handleMessage.
        this.loader = task;
        this.message = msg;
    }

    @Override
    public void run() {
        this.loader.host.handleMessage(this.message);
    }
}
