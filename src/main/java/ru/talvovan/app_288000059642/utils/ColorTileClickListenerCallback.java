/*
 * After a preset tile's color was stored, refreshes all three number fields, all three bars, the
 * hex field and the preview through ColorPicker.syncAllViews.
 */
package ru.talvovan.app_288000059642.utils;

class ColorTileClickListenerCallback implements ColorPicker.ColorChangeListener {
    final ColorTileClickListener owner;

    ColorTileClickListenerCallback(ColorTileClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        ColorPicker.syncAllViews(this.owner.redEdit, this.owner.greenEdit, this.owner.blueEdit, this.owner.redBar, this.owner.greenBar, this.owner.blueBar, this.owner.htmlEdit, this.owner.chosenLayout);
    }
}
