package ru.talvovan.app_288000059642.utils;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000059642.BaseActivity;

/**
 * On show, queues focus handling on the edit. The keyboard request runs 300 ms after the dialog
 * appears, not inside onShow.
 */
final class ShowFocusListener implements DialogInterface.OnShowListener {

    final EditText editText;
    final BaseActivity activity;

    ShowFocusListener(EditText editText, BaseActivity activity) {
        this.editText = editText;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Move the cursor to the end and show the keyboard after a short delay
        editText.postDelayed(new FocusRunnable(this), 300L);
    }

}
