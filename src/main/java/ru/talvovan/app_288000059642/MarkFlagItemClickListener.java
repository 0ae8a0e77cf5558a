/*
 * Applies a color picked from the menu opened by MarkFlagClickListener: the clicked item's Integer
 * tag is taken as the new color and written to the mark's cell only when it differs from the color
 * read when the menu opened.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.utils.AppLogger;

class MarkFlagItemClickListener implements View.OnClickListener {
	final MarkFlagClickListener parent;
	private final int color;

	MarkFlagItemClickListener(MarkFlagClickListener parent, int color) {
		this.parent = parent;
		this.color = color;
	}

	@Override
	public void onClick(View v) {
		if (parent.markInfo == null || parent.markInfo.cell == null || parent.outer.currentChat == null) {
			AppLogger.logWarning("OFF", "setFlag2 popup no mark info!!!");
			return;
		}

		// A missing view, a missing tag or a tag that is not an Integer is ignored.
		if (v == null) {
			return;
		}

		Object tag = v.getTag();
		if (tag == null) {
			return;
		}

		if ((tag instanceof Integer)) {
			int cl = (Integer) tag;
			// For example, with color 3, a tag of 3 writes nothing, while a tag of 5 updates the
			// color and passes null for the other two fields.
			if (cl != color) {
				MarkManager.updateMarkFields(parent.outer.currentChat, parent.markInfo.cell.x,
						parent.markInfo.cell.y, null, cl, null);
			}
		}
	}
}
