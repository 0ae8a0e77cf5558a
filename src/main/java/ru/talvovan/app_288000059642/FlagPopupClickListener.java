/*
 * Applies a color picked in the flag popup to the tapped mark. The clicked view's Integer tag is
 * the picked color, and it is compared with the color read when the popup was opened. Only a
 * different color triggers MarkManager.updateMarkFields for the mark's cell in the fragment's
 * current chat.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.AppLogger;

class FlagPopupClickListener implements View.OnClickListener {
    /**
     * Mark color at popup creation, taken from SqlQueries.Marks.colorOf in SetFlagClickListener;
     * picking the same color again makes no update.
     */
    final int color;
    final SetFlagClickListener parent;

    FlagPopupClickListener(SetFlagClickListener setFlagClickListener, int color) {
        this.parent = setFlagClickListener;
        this.color = color;
    }

    @Override
    public void onClick(View view) {
        MarkManager.MarkInfo info = this.parent.markInfo;
        if (info != null && info.cell != null) {
            if (view == null) {
                return;
            }
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }
            if (tag instanceof Integer) {
                int selectedColor = ((Integer) tag).intValue();
                if (selectedColor != this.color) {
                    Element currentElement = this.parent.menu.fragment.currentChat;
                    MarkManager.MarkInfo markInfo = this.parent.markInfo;
                    // Only the color is passed; the two other field arguments are null.
                    MarkManager.updateMarkFields(currentElement, markInfo.cell.x, markInfo.cell.y, null, selectedColor, null);
                    return;
                }
                return;
            }
            return;
        }
        AppLogger.logWarning("OFF", "setFlag popup no mark info!!!");
    }
}
