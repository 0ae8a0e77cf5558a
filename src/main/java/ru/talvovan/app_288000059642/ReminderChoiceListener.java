/*
 * Applies the reminder dialog's result to the mark chosen from the context menu. It compares the
 * answer with the date and period read before the dialog opened and writes to MarkManager only
 * when something changed. Code 1 clears an existing reminder, code 0 sets a date and period, and
 * any other code does nothing.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;

class ReminderChoiceListener implements ReminderDialogs.ReminderCallback {
    final ReminderMenuClickListener menu;
    /**
     * These are the values the dialog opened with; a remindDate of zero or less means no reminder
     * was set.
     */
    final int remindDate;
    final String currentPeriod;

    ReminderChoiceListener(ReminderMenuClickListener menu, int remindDate, String currentPeriod) {
        this.menu = menu;
        this.remindDate = remindDate;
        this.currentPeriod = currentPeriod;
    }

    @Override
    public void onResult(int code, int remind, String period) {
        // Without a mark cell or a current chat there is nothing to write to, so the result is
        // only logged.
        if(menu.markInfo == null || menu.markInfo.cell == null || menu.markMenu.fragment.currentChat == null) { // Что-то пошло не так
            AppLogger.logWarning("OFF", "setMarkReminder onUserChoice no mark info!!!");
        } else {
            switch(code) {
                case 1: {
                    if (remindDate <= 0) return;  // Напоминание не установлено.
                    // Удаляет напоминание для помет.
                    MarkManager.updateMarkFields(menu.markMenu.fragment.currentChat, menu.markInfo.cell.x,
                            menu.markInfo.cell.y, null, null, 0);
                    // Clearing writes a zero date, then stores a null period for the same cell.
                    MarkManager.storeMark(menu.markMenu.fragment.currentChat, menu.markInfo.cell.x,
                            menu.markInfo.cell.y, null);
                    break;
                }
                case 0:  {
                    // Confirming the same date and period returns early, but changing only the
                    // period still counts as a change and is saved.
                    if(remind == remindDate && StringUtils.safeEquals(period, currentPeriod)) return; // Ничего не изменилось
                    // Устанавливает напоминание для помет.
                    MarkManager.updateMarkFields(menu.markMenu.fragment.currentChat, menu.markInfo.cell.x,
                            menu.markInfo.cell.y, null, null, remind);
                    // The date goes through updateMarkFields and the period through storeMark,
                    // both for the same cell.
                    MarkManager.storeMark(menu.markMenu.fragment.currentChat, menu.markInfo.cell.x,
                            menu.markInfo.cell.y, period);
                    break;
                }
            }
        }
    }
}
