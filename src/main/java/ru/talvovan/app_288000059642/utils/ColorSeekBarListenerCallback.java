/*
 * Runs once a seek bar value has been stored, passing the bar's component and number field, plus
 * the owner's hex field and preview, to ColorPicker.updateColorTexts.
 */
package ru.talvovan.app_288000059642.utils;

import android.widget.EditText;

class ColorSeekBarListenerCallback implements ColorPicker.ColorChangeListener {
    final int component;
    final EditText edit;
    final ColorSeekBarListener owner;

    ColorSeekBarListenerCallback(ColorSeekBarListener owner, int component, EditText edit) {
        this.owner = owner;
        this.component = component;
        this.edit = edit;
    }

    @Override
    public void onChanged() {
        ColorPicker.updateColorTexts(this.component, this.edit, this.owner.htmlEdit, this.owner.chosenLayout);
    }
}
