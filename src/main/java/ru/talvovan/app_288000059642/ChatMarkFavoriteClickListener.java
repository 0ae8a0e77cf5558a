package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.utils.AppLogger;

/**
 * Opens the mark editor for the mark's cell, filled from the first row that selectUnsent returns.
 */
class ChatMarkFavoriteClickListener implements View.OnClickListener {
    final ChatMarkMenuClickListener parent;
    final MarkInfo mark;

    ChatMarkFavoriteClickListener(ChatMarkMenuClickListener menuListener, MarkInfo markInfo) {
        parent = menuListener;
        mark = markInfo;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View bm) {
        if (mark != null) {
            if (mark.cell != null) {
                Cursor marks = null;
                boolean find = false;
                try {
                    // The column indexes below are positional and must match the column order of
                    // the selectUnsent query. Changing that order shifts every value read here.
                    marks = DbHelper.queryRaw(SqlQueries.Marks.selectUnsent(mark.cell.x, mark.cell.y));
                    // Only the first row is used. A null or empty cursor leaves find false, which
                    // leads to the toast.
                    if (marks != null && marks.getCount() > 0 && marks.moveToFirst()) {
                        int markKind = marks.getInt(2);
                        int color = marks.getInt(11);
                        int dueDate = marks.getInt(12);
                        int priority = marks.getInt(8);
                        String text = marks.getString(13);
                        int flag = marks.getInt(14);
                        int group = marks.getInt(5);
                        int scope = marks.getInt(4);
                        find = true;
                        MarkListView.openMarkEditorForIds(
                                parent.fragment.getBaseActivity(), markKind,
                                mark.cell.x, mark.cell.y,
                                color, dueDate, priority, text, flag, group, scope,
                                "user_messages_favorite_menu", "");
                    }
                } finally {
                    // The cursor is closed on every path, including when opening the editor
                    // throws.
                    if (marks != null) {
                        marks.close();
                    }
                }
                if (!find) {
                    Toast.makeText(parent.fragment.getBaseActivity(), "Пометка не найдена", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    return;
                }
            }
        }
        // Reached only when mark or its cell is null, and nothing is shown to the user then.
        AppLogger.logWarning("OUMF", "to mark2 no mark info!!!");
    }
}
