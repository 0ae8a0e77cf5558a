/*
 * Handles clicks on the preset color tiles: the tile's tag holds a color string, which is parsed
 * into the static ColorPicker color. On success, ColorTileClickListenerCallback pushes that color
 * into every control of the dialog.
 */
package ru.talvovan.app_288000059642.utils;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000059642.BaseActivity;

final class ColorTileClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final SeekBar blueBar;
    final EditText blueEdit;
    final LinearLayout chosenLayout;
    final SeekBar greenBar;
    final EditText greenEdit;
    final EditText htmlEdit;
    final SeekBar redBar;
    final EditText redEdit;

    ColorTileClickListener(BaseActivity activity, EditText redEdit, EditText greenEdit, EditText blueEdit, SeekBar redBar, SeekBar greenBar, SeekBar blueBar, EditText htmlEdit, LinearLayout chosenLayout) {
        this.activity = activity;
        this.redEdit = redEdit;
        this.greenEdit = greenEdit;
        this.blueEdit = blueEdit;
        this.redBar = redBar;
        this.greenBar = greenBar;
        this.blueBar = blueBar;
        this.htmlEdit = htmlEdit;
        this.chosenLayout = chosenLayout;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            AppLogger.logError("CPD", "color view is null");
            return;
        }
        String str = (String) view.getTag();
        // A missing or empty tag is only logged, and the color stays unchanged.
        if (str == null || str.length() == 0) {
            AppLogger.logError("CPD", "color view tag is null/empty");
        }
        else {
            // Parse failures are handled inside setCurrentColorFromHtml, which then skips the
            // callback.
            ColorPicker.setCurrentColorFromHtml(str, this.activity, new ColorTileClickListenerCallback(this));
        }
    }
}
