/*
 * Click handler for a mark's reminder action: it reads the stored reminder date and period text
 * for the mark's cell, opens the simple reminder dialog and hands the user's choice to a
 * ChatReminderChoiceListener carrying the original values.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;

class ReminderClickListener implements View.OnClickListener {
    final ChatFragment chat;
    final MarkManager.MarkInfo markInfo;

    ReminderClickListener(ChatFragment chat, MarkManager.MarkInfo markInfo){
        this.chat = chat;
        this.markInfo = markInfo;
    }


    @Override
    public void onClick(View view) {
        if (markInfo == null || markInfo.cell == null) {
            AppLogger.logWarning("OUMF", "setReminder no mark info!!!");
            return;
        }
        // A value of 0 or less means no stored reminder, so the dialog starts at the current time
        // in seconds; e.g. remindTime 0 shows curTime, while the choice listener still receives 0.
        int remindTime = SqlQueries.Marks.remindDateOf(markInfo.cell.x, markInfo.cell.y);
        int curTime = (int) (System.currentTimeMillis() / 1000);
        String curText = MarkManager.getMarkPeriod(markInfo.cell.x, markInfo.cell.y);
        ReminderDialogs.showSimpleReminderDialog(chat.getMainActivity(), remindTime > 0 ? remindTime : curTime, curText, true, new ChatReminderChoiceListener(this, remindTime, curText));
    }
}
