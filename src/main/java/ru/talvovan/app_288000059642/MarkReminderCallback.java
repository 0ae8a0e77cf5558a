/*
 * Receives the result of the reminder dialog opened by MarkReminderClickListener and writes
 * changes back to the mark's cell. It keeps the remind date and period that were stored when the
 * dialog opened, so it writes only when the result differs from them. Op 0 confirms a reminder and
 * op 1 deletes it; other ops are ignored. Each write first updates the remind date field and then
 * stores the period through MarkManager.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;

class MarkReminderCallback implements ReminderDialogs.ReminderCallback {

	final String periodText;
	final MarkReminderClickListener parent;
	final int remindDate;

	MarkReminderCallback(MarkReminderClickListener parent, int remindDate, String periodText) {
		this.parent = parent;
	    this.remindDate = remindDate;
		this.periodText = periodText;
	}

	@Override
	public void onResult(int op, int remlong, String period) {

		switch (op) {

			// reminder confirmed
			case 0:

				// For example, opened with date 1000 and period "d", confirming 1000 with "d"
				// writes nothing, while confirming 2000 writes both the new date and the period.
				if (remlong != remindDate || !StringUtils.isSameText(period, periodText)) {

					if (this.parent.markInfo == null || this.parent.markInfo.cell == null) {
						AppLogger.logWarning("OFF", "setReminder2 ok no mark info!!!");
						return;
					}

					MarkManager.updateMarkFields(parent.outer.currentChat, this.parent.markInfo.cell.x,
							this.parent.markInfo.cell.y, null, null, remlong);

					MarkManager.storeMark(parent.outer.currentChat, this.parent.markInfo.cell.x,
							this.parent.markInfo.cell.y, period);

				}

				break;

			// reminder deleted
			case 1:

				// A delete writes only when a reminder existed, meaning a positive date or a
				// non-null period; it then sets the date to 0 and stores a null period.
				if (remindDate > 0 || periodText != null) {

					if (this.parent.markInfo == null || this.parent.markInfo.cell == null) {
						AppLogger.logWarning("OFF", "setReminder2 delete no mark info!!!");
						return;
					}

					MarkManager.updateMarkFields(parent.outer.currentChat, this.parent.markInfo.cell.x,
							this.parent.markInfo.cell.y, null, null, 0);

					MarkManager.storeMark(parent.outer.currentChat, this.parent.markInfo.cell.x,
							this.parent.markInfo.cell.y, null);

				}

				break;
		}
	}
}
