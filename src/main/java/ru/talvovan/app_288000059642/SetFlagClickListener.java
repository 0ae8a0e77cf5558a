/*
 * Opens the flag color popup for a mark. On click it reads the mark's current color for the cell
 * from SqlQueries.Marks.colorOf. It then shows the attach menu at the anchor view with a
 * FlagPopupClickListener holding that color, so a later pick can be compared against it.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AttachMenu;
import ru.talvovan.app_288000059642.utils.AppLogger;

class SetFlagClickListener implements View.OnClickListener {
    final View anchor;
    final MarkManager.MarkInfo markInfo;
    final MarkMenuClickListener menu;

    SetFlagClickListener(MarkMenuClickListener menu, MarkManager.MarkInfo info, View anchor) {
        this.menu = menu;
        this.markInfo = info;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View view) {
        if (this.markInfo == null || this.markInfo.cell == null) {
            AppLogger.logWarning("OFF", "setFlag no mark info!!!");
            return;
        }
        int color = SqlQueries.Marks.colorOf(this.markInfo.cell.x, this.markInfo.cell.y);
        AttachMenu.showAttachMenu(this.menu.fragment.getMainActivity(), this.anchor, new FlagPopupClickListener(this, color));
    }
}
