package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;

/**
 * Opens the reminder dialog for the mark's cell.
 */
class ChatMarkReminderClickListener implements View.OnClickListener {
    final ChatMarkMenuClickListener parent;
    final MarkInfo mark;

    ChatMarkReminderClickListener(ChatMarkMenuClickListener menuListener, MarkInfo markInfo) {
        parent = menuListener;
        mark = markInfo;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (mark != null) {
            if (mark.cell != null) {
                // The stored remind date and the period are captured now. The callback compares
                // the dialog result against them to skip writes when nothing changed.
                int t = SqlQueries.Marks.remindDateOf(mark.cell.x, mark.cell.y);
                // Current time in whole seconds, truncated to int. For example, 1700000000123 ms
                // becomes 1700000000.
                int currentTime = (int) (System.currentTimeMillis() / 1000);
                String period = MarkManager.getMarkPeriod(mark.cell.x, mark.cell.y);
                ReminderDialogs.showSimpleReminderDialog(parent.activity, t > 0 ? t : currentTime, period, true, new ReminderCallback(this, t, period));
                return;
            }
        }
        AppLogger.logWarning("OUMF", "setReminder2 no mark info!!!");
    }
}
