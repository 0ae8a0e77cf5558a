/*
 * Opens the editor for the mark chosen from the message context menu. It reads the first row
 * returned by Marks.selectUnsent for the mark's cell coordinates and passes selected columns to
 * MarkListView.openMarkEditorForIds. When no row comes back, it shows a toast saying the mark was
 * not found. A missing mark or cell is only logged.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries.Marks;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.utils.AppLogger;

class OpenMarkListener implements View.OnClickListener {
    final MessageClickListener owner;
    final MarkInfo mark;

    OpenMarkListener(MessageClickListener owner, MarkInfo mark) {
        this.owner = owner;
        this.mark = mark;
    }

    @Override
    public void onClick(View view) {
        // mark.cell is dereferenced below, so both must be present.
        if (mark != null && mark.cell != null) {
            Cursor cur = null;
            boolean markFound = false;
            try {
                String query = Marks.selectUnsent(mark.cell.x, mark.cell.y);
                cur = DbHelper.queryRaw(query);
                // Only the first row is used, even if the query returns several.
                if (cur != null && cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        // Columns are read by position, so this mapping must follow the column
                        // order of the Marks.selectUnsent query.
                        int groupId = cur.getInt(2);
                        int userId = cur.getInt(11);
                        int category = cur.getInt(12);
                        int flags = cur.getInt(8);
                        String text = cur.getString(13);
                        int textUser = cur.getInt(14);
                        int date = cur.getInt(5);
                        int senderType = cur.getInt(4);
                        BaseActivity activity = owner.chat.getMainActivity();
                        MarkListView.openMarkEditorForIds(activity, groupId, mark.cell.x, mark.cell.y, userId, category, flags, text, textUser, date, senderType, "user_messages_favorite_menu", "");
                        markFound = true;
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            // Reaching the toast means the query returned no rows or the cursor could not move to
            // the first one.
            if (markFound) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Пометка");
            sb.append(" ");
            sb.append("не");
            sb.append(" ");
            sb.append("найдена");
            String msg = sb.toString();
            Toast.makeText(owner.chat.getMainActivity(), msg, Toast.LENGTH_LONG).show();
        } else {
            // no mark info
            AppLogger.logWarning("OUMF", "openMark" + " " + "no mark info!!!");
        }
    }
}
