/*
 * Posted by ShowFocusListener after a dialog shows. It moves the EditText's cursor to the end,
 * ignoring any exception, and then opens the keyboard for that field.
 */
package ru.talvovan.app_288000059642.utils;

import android.widget.EditText;

import ru.talvovan.app_288000059642.BaseActivity;

class FocusRunnable implements Runnable {

    final ShowFocusListener listener;

    FocusRunnable(ShowFocusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Move cursor to last character
            listener.editText.setSelection(listener.editText.getEditableText().length());
        } catch (Exception each) {

        }
        BaseActivity.showKeyboard(listener.activity, listener.editText);
    }

}
