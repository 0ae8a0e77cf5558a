/*
 * Opens the reminder dialog for a mark. It first reads the mark's current reminder date and
 * period, then passes them to ReminderChoiceListener so the result can be compared with them.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;

class ReminderMenuClickListener implements View.OnClickListener {
    final MarkMenuClickListener markMenu;
    final MarkManager.MarkInfo markInfo;

    ReminderMenuClickListener(MarkMenuClickListener markMenu, MarkManager.MarkInfo markInfo) {
        this.markMenu = markMenu;
        this.markInfo = markInfo;
    }

    @Override public void onClick(View v) {
        if(markInfo == null || markInfo.cell == null) { // Что-то пошло не так
            AppLogger.logWarning("OFF", "setReminder no mark info!!!");
            return;
        }

        // A value of zero or less is treated as no reminder set.
        int remindDate = SqlQueries.Marks.remindDateOf(markInfo.cell.x, markInfo.cell.y);
        // Текущее время в секундах.
        int now = (int)(System.currentTimeMillis() / 1000);
        String period = MarkManager.getMarkPeriod(markInfo.cell.x, markInfo.cell.y);

        ReminderDialogs.showSimpleReminderDialog(markMenu.fragment.getMainActivity(), remindDate > 0 ? remindDate : now,
                period, true, new ReminderChoiceListener(this, remindDate, period));
    }


}
