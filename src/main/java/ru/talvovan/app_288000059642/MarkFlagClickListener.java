/*
 * On a click, reads the stored color of the mark's cell and opens an attach menu anchored at the
 * clicked view; MarkFlagItemClickListener handles the chosen item and compares it with that color.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AttachMenu;

class MarkFlagClickListener implements View.OnClickListener {
	final MarkManager.MarkInfo markInfo;
	final ForumFragment outer;

	MarkFlagClickListener(ForumFragment outer, MarkManager.MarkInfo minfo) {
		this.outer = outer;
		markInfo = minfo;
	}

	@Override
	public void onClick(View view) {

		// Without a mark or cell there is nothing to look up, so the click is only logged.
		if (markInfo == null || markInfo.cell == null) {
			AppLogger.logWarning("OFF", "setFlag2 no mark info!!!");
			return;
		}

		// Read once here and passed along, so an unchanged choice can be skipped without another
		// query.
		int color = SqlQueries.Marks.colorOf(markInfo.cell.x, markInfo.cell.y);

		AttachMenu.showAttachMenu(outer
				.getMainActivity(), view, new MarkFlagItemClickListener(MarkFlagClickListener.this, color));
	}
}
