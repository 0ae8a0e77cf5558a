/*
 * When posted by ShowFocusOnDialog.onShow, calls BaseActivity.showKeyboard with the activity and
 * text field of the listener held in this$0.
 */
package ru.talvovan.app_288000059642.utils;

import ru.talvovan.app_288000059642.BaseActivity;

class ShowFocusOnDialogRunnable implements Runnable {
    final ShowFocusOnDialog this$0;

    ShowFocusOnDialogRunnable(ShowFocusOnDialog showFocusOnDialog) {
        this.this$0 = showFocusOnDialog;
    }

    public void run() {
        BaseActivity.showKeyboard(this.this$0.activity, this.this$0.text);
    }
}
