/*
 * When posted by ShowFocusOnRename.onShow, calls BaseActivity.showKeyboard with the activity and
 * text field of the listener held in this$0.
 */
package ru.talvovan.app_288000059642.utils;

import ru.talvovan.app_288000059642.BaseActivity;

class ShowFocusOnRenameRunnable implements Runnable {
    final ShowFocusOnRename this$0;

    ShowFocusOnRenameRunnable(ShowFocusOnRename showFocusOnRename) {
        this.this$0 = showFocusOnRename;
    }

    public void run() {
        BaseActivity.showKeyboard(this.this$0.activity, this.this$0.text);
    }
}
