/*
 * Handles the answer to the dialog opened by MarkFavoriteClickListener: when button 2 is chosen,
 * it updates the status of the parent's message mark through MarkManager, and logs instead when
 * the mark or its cell is missing.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class FavoriteRemoveCallback implements ChoiceSet.OnChoiceListener {
	final MarkFavoriteClickListener parent;

	FavoriteRemoveCallback(MarkFavoriteClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onChoice(ChoiceSet data, int button) {
		// Any other button value does nothing, and the mark is read from the parent only when the
		// answer arrives.
		if (button == 2) {
			if (this.parent.markInfo == null || this.parent.markInfo.cell == null) {
				AppLogger.logWarning("OFF", "removeFromFav no mark info!!!");
				return;
			}

			try {

				// Errors from the update are caught and logged, so they do not leave the dialog
				// callback.
				MarkManager.updateMarkStatus(parent.outer.currentChat, this.parent.markInfo.cell.x, this.parent
						.markInfo.cell.y, parent.item.serverId, parent.item.msgNo, "feed_msgs");

			} catch (Exception e) {
				AppLogger.logException(e);
				AppLogger.logError("OFF", "MarksSubscriber.uiRemoveMark removeFromFav");
			}
		}
	}
}
