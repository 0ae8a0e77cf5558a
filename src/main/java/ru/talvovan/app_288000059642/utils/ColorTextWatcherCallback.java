/*
 * After an accepted number field edit, moves that component's bar and rewrites the hex field and
 * preview through ColorPicker.updateColorSeekBar.
 */
package ru.talvovan.app_288000059642.utils;

class ColorTextWatcherCallback implements ColorPicker.ColorChangeListener {
    final ColorTextWatcher owner;

    ColorTextWatcherCallback(ColorTextWatcher owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        ColorPicker.updateColorSeekBar(this.owner.index, this.owner.bar, this.owner.text, this.owner.layout);
    }
}
