package ru.talvovan.app_288000059642;

import android.os.Message;

class ForwardListLoaderResult implements Runnable {
    final ListLoader loader;
    final Message message;

    ForwardListLoaderResult(ListLoader task, Message msg) {
        // Both the loader and the message are fixed at construction; running this only hands the
        // message to loader.fragment.handleMessage.
        this.loader = task;
        this.message = msg;
    }

    @Override
    public void run() {
        this.loader.fragment.handleMessage(this.message);
    }
}
