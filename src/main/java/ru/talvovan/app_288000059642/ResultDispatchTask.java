package ru.talvovan.app_288000059642;

import android.os.Message;

class ResultDispatchTask implements Runnable {
    final UploadUnreadTask task;
    final Message message;

    ResultDispatchTask(UploadUnreadTask task, Message message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        task.chat.handleMessage(message);
    }
}
