/*
 * Handles a tap on the favorite-mark menu entry by looking up the unsent mark stored for the
 * tapped cell. It opens the mark editor prefilled with that row's values, or shows a long toast
 * when no row is found. The menu listener supplies the fragment whose activity hosts the editor,
 * and the mark info supplies the cell coordinates.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.utils.AppLogger;

class FavoriteMarkClickListener implements View.OnClickListener {
    final MarkMenuClickListener menu;
    final MarkManager.MarkInfo markInfo;

    FavoriteMarkClickListener(MarkMenuClickListener menu, MarkManager.MarkInfo markInfo) {
        this.menu = menu;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View v) {
        // Without mark info or a cell there are no coordinates to query, so the tap is only logged
        // as a warning.
        if (this.markInfo != null && this.markInfo.cell != null) {
            Cursor cursor = null;
            boolean opened = false;
            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectUnsent(this.markInfo.cell.x, this.markInfo.cell.y));
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // Values are read by fixed column position, so these indexes must stay in step
                    // with the column order of the selectUnsent query.
                    int markId = cursor.getInt(2);
                    int alarmTime = cursor.getInt(11);
                    int repeatDays = cursor.getInt(12);
                    int rangeType = cursor.getInt(8);
                    String rangeValue = cursor.getString(13);
                    int alarmEnabled = cursor.getInt(14);
                    int folderId = cursor.getInt(5);
                    int color = cursor.getInt(4);

                    MarkListView.openMarkEditorForIds(this.menu.fragment.getMainActivity(),
                            markId, this.markInfo.cell.x,
                            this.markInfo.cell.y, alarmTime, repeatDays,
                            rangeType, rangeValue, alarmEnabled, folderId, color,
                            "forum_messages_favorite_menu",
                            "");

                    // Set only after the editor call returns. If no row matched, or the cursor was
                    // null or empty, it stays false and the toast below is shown.
                    opened = true;
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!opened) {
                Toast.makeText(this.menu.fragment.getMainActivity(),
                        "Пометка не найдена", Toast.LENGTH_LONG).show();
            }
        } else {
            AppLogger.logWarning("OFF", "openMark no mark info!!!");
        }
    }

}
