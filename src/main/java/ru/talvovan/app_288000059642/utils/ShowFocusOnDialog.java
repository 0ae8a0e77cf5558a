/*
 * When the dialog is shown, posts a ShowFocusOnDialogRunnable on the stored text field with a 300
 * ms delay. That runnable reads activity and text back from this listener to open the keyboard.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000059642.BaseActivity;

final class ShowFocusOnDialog implements DialogInterface.OnShowListener {
    final BaseActivity activity;
    final EditText text;

    ShowFocusOnDialog(EditText editText, BaseActivity baseActivity) {
        this.text = editText;
        this.activity = baseActivity;
    }

    public void onShow(DialogInterface dialog) {
        this.text.postDelayed(new ShowFocusOnDialogRunnable(this), 300);
    }
}
