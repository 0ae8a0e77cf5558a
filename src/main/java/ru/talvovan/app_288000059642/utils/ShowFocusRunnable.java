/*
 * When posted by ShowFocusAfterDelay.onShow, calls BaseActivity.showKeyboard with the activity and
 * text field read from this$0.
 */
package ru.talvovan.app_288000059642.utils;

import ru.talvovan.app_288000059642.BaseActivity;

class ShowFocusRunnable implements Runnable {
    final ShowFocusAfterDelay this$0;

    ShowFocusRunnable(ShowFocusAfterDelay showFocusAfterDelay) {
        this.this$0 = showFocusAfterDelay;
    }

    public void run() {
        BaseActivity.showKeyboard(this.this$0.activity, this.this$0.text);
    }
}
