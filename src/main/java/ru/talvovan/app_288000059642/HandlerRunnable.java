package ru.talvovan.app_288000059642;

import android.os.Message;

// Hands the prepared message to the owning task's host
class HandlerRunnable implements Runnable {
    final UploadTillIdsTask owner;
    final Message message;

    HandlerRunnable(UploadTillIdsTask host, Message msg) {
        owner = host;
        message = msg;
    }

    @Override
    public void run() {
        // owner.chat is read when this runs, not when it was created.
        owner.chat.handleMessage(message);
    }
}
