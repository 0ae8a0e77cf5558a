/*
 * Watches one number field and stores its value as one static component in ColorPicker, after
 * which ColorTextWatcherCallback moves the matching bar and refreshes the hex field and preview.
 */
package ru.talvovan.app_288000059642.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

final class ColorTextWatcher implements TextWatcher {
    final BaseActivity activity;
    final SeekBar bar;
    final int index;
    private String lastText = "";
    /**
     * The shared hex field, not the watched number field.
     */
    final EditText text;
    final LinearLayout layout;

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Saves the full new text, which afterTextChanged parses once the edit is complete.
        this.lastText = charSequence.toString();
    }

    ColorTextWatcher(int index, BaseActivity baseActivity, SeekBar bar, EditText text, LinearLayout layout) {
        this.index = index;
        this.activity = baseActivity;
        this.bar = bar;
        this.text = text;
        this.layout = layout;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Skips changes made by ColorPicker's own update methods.
        if (ColorPicker.isUpdating) {
            return;
        }
        // The -1 fallback lies outside 0 to 255, so a value that falls back to it is rejected with
        // a toast and the color is kept.
        ColorPicker.setCurrentColorComponent(StringUtils.parseIntOrDefault(this.lastText, -1), this.index, this.activity, new ColorTextWatcherCallback(this));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }
}
