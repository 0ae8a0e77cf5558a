package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;

/**
 * Action 0 saves the chosen time and text, and action 1 clears the reminder. Any other action does
 * nothing.
 */
class ChatReminderChoiceListener implements ReminderDialogs.ReminderCallback {
    final ReminderClickListener outer;
    final int oldRemind;
    final String oldText;

    ChatReminderChoiceListener(ReminderClickListener listener, int remindTime, String curText){
        this.outer = listener;
        this.oldRemind = remindTime;
        this.oldText = curText;
    }

    @Override
    public void onResult(int action, int remindTime, String text) {
        if (outer.markInfo == null || outer.markInfo.cell == null) {
            AppLogger.logWarning("OUMF", "setReminder onUserChoice no mark info!!!");
            return;
        }
        switch (action) {
            case 0: {
                // An unchanged time and text means nothing is written.
                if (remindTime == oldRemind && StringUtils.isSameText(text, oldText))
                    break;
                if (outer.markInfo == null || outer.markInfo.cell == null) {
                    AppLogger.logWarning("OUMF", "setReminder ok no mark info!!!");
                    return;
                }
                // Both writes use the same mark cell: first the remind time, then the text.
                MarkManager.updateMarkFields(outer.chat.contact, outer.markInfo.cell.x, outer.markInfo.cell.y, null, null, remindTime);
                MarkManager.storeMark(outer.chat.contact, outer.markInfo.cell.x, outer.markInfo.cell.y, text);
            }
            break;
            case 1: {
                // Nothing to delete when there was no reminder time and no text.
                if (oldRemind <= 0 && oldText == null) return;
                if (outer.markInfo == null || outer.markInfo.cell == null) {
                    AppLogger.logWarning("OUMF", "setReminder delete no mark info!!!");
                    return;
                }
                // Deleting means a remind time of 0 and a null text.
                MarkManager.updateMarkFields(outer.chat.contact, outer.markInfo.cell.x, outer.markInfo.cell.y, null, null, 0);
                MarkManager.storeMark(outer.chat.contact, outer.markInfo.cell.x, outer.markInfo.cell.y, null);

            }
            break;
        }
    }

}
