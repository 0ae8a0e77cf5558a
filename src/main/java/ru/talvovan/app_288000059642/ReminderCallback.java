/*
 * Receives the outcome of a reminder dialog for a chat mark and writes it to the mark stored for
 * the fragment's contact. Action 0 sets a date and text, action 1 deletes the reminder, and any
 * other action is ignored. Each write first updates the date field and then stores the text with
 * storeMark at the same cell. A missing mark or cell ends in a warning log.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;

class ReminderCallback implements ReminderDialogs.ReminderCallback {
    /**
     * Holds the remindDate passed in; zero or less together with null text means no reminder
     * existed when the dialog opened.
     */
    final int originalIndex;
    final String originalText;
    final ChatMarkReminderClickListener owner;

    ReminderCallback(ChatMarkReminderClickListener clickListener, int remindDate, String text) {
        owner = clickListener;
        originalIndex = remindDate;
        originalText = text;
    }

    @Override // ru.talvovan.app_288000059642.utils.ReminderDialogs.ReminderCallback
    public void onResult(int action, int date, String text) {
        String str;
        if (action != 0) {
            if (action != 1) {
                return;
            } else {
                // There is nothing to delete when no reminder existed, so no write and no warning.
                if (originalIndex <= 0 && originalText == null) {
                    return;
                }
                if (owner.mark != null) {
                    if (owner.mark.cell != null) {
                        Contact contact = owner.parent.fragment.contact;
                        IntPair pair = owner.mark.cell;
                        // Deleting sets the date to 0 and then stores null text at the same cell.
                        MarkManager.updateMarkFields(contact, pair.x, pair.y, null, null, 0);
                        Contact contact2 = owner.parent.fragment.contact;
                        IntPair pair2 = owner.mark.cell;
                        MarkManager.storeMark(contact2, pair2.x, pair2.y, null);
                        return;
                    }
                }
                str = "setReminder2 delete no mark info!!!";
            }
        } else if (date == originalIndex && StringUtils.equalsNullable(text, originalText)) {
            return;
        } else {
            if (owner.mark != null) {
                if (owner.mark.cell != null) {
                    Contact contact3 = owner.parent.fragment.contact;
                    IntPair pair3 = owner.mark.cell;
                    // The date is written before the text, in the same order as the delete branch.
                    MarkManager.updateMarkFields(contact3, pair3.x, pair3.y, null, null, date);
                    Contact contact4 = owner.parent.fragment.contact;
                    IntPair pair4 = owner.mark.cell;
                    MarkManager.storeMark(contact4, pair4.x, pair4.y, text);
                    return;
                }
            }
            str = "setReminder2 ok no mark info!!!";
        }
        // Reached only when the mark or its cell is missing; the message names which branch
        // failed.
        AppLogger.logWarning("OUMF", str);
    }
}
