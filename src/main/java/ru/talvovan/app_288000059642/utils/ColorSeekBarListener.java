/*
 * Turns a move of any of the three color seek bars into a change of the matching static component
 * in ColorPicker, then lets ColorSeekBarListenerCallback refresh that component's number field,
 * the hex field and the preview.
 */
package ru.talvovan.app_288000059642.utils;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

final class ColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Shared by all three bars; the fields keep the views the callback must refresh.
     */
    final BaseActivity activity;
    final EditText blueEdit;
    final LinearLayout chosenLayout;
    final EditText greenEdit;
    final EditText htmlEdit;
    final EditText redEdit;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    ColorSeekBarListener(EditText redEdit, EditText greenEdit, EditText blueEdit, BaseActivity baseActivity, EditText htmlEdit, LinearLayout chosenLayout) {
        this.redEdit = redEdit;
        this.greenEdit = greenEdit;
        this.blueEdit = blueEdit;
        this.activity = baseActivity;
        this.htmlEdit = htmlEdit;
        this.chosenLayout = chosenLayout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        EditText componentEdit;
        // Returns while ColorPicker writes to the views itself, so setProgress calls from
        // updateColorSeekBar or syncAllViews are not taken as user moves.
        if (ColorPicker.isUpdating || seekBar == null) {
            return;
        }
        // индекс компоненты цвета хранится в теге ползунка
        int tagIndex = StringUtils.getTagIndex(seekBar, -1);
        if (tagIndex >= 0) {
            if (tagIndex == 0) {
                componentEdit = this.redEdit;
            }
            else if (tagIndex == 1) {
                componentEdit = this.greenEdit;
            }
            else {
                // An index above 2 gets no field; setCurrentColorComponent then rejects that
                // component anyway.
                componentEdit = tagIndex != 2 ? null : this.blueEdit;
            }
            ColorPicker.setCurrentColorComponent(progress, tagIndex, this.activity, new ColorSeekBarListenerCallback(this, tagIndex, componentEdit));
        }
    }
}
