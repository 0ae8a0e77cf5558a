/*
 * On a click, reads the remind date and period stored for the mark's cell and opens the reminder
 * dialog with them. MarkReminderCallback receives the dialog result together with those original
 * values so it can tell whether anything changed.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;

class MarkReminderClickListener implements View.OnClickListener {
	final MarkManager.MarkInfo markInfo;
	final ForumFragment outer;

	MarkReminderClickListener(ForumFragment outer, MarkManager.MarkInfo minfo) {
		this.outer = outer;
		markInfo = minfo;
	}

	@Override
	public void onClick(View view) {
		if (markInfo == null || markInfo.cell == null) {
			AppLogger.logWarning("OFF", "setReminder2 no mark info!!!");
			return;
		}
		int remindDate = SqlQueries.Marks.remindDateOf(markInfo.cell.x, markInfo.cell.y);
		// The current time in seconds, used as the dialog's starting date when the stored date is
		// not positive.
		int now = (int) (System.currentTimeMillis() / 1000);

		String savedPeriod = MarkManager.getMarkPeriod(markInfo.cell.x, markInfo.cell.y);

		// The callback gets the raw stored date, not the substituted now, so confirming a dialog
		// opened without a reminder counts as a change, because the result differs from 0.
		ReminderDialogs.showSimpleReminderDialog(outer.getMainActivity(), remindDate > 0 ? remindDate : now, savedPeriod, true, new MarkReminderCallback(MarkReminderClickListener.this, remindDate, savedPeriod));
	}
}
