/*
 * Handles the answer to the remove-from-favorites dialog that FavoriteToggleClickListener opens,
 * reading the message and fragment through that listener. Only a choice of 2 acts. A mark with an
 * alarm, children and a non-zero cell has its status updated in the chat user's catalog element.
 * Anything else empties the stored message entry and clears the favorite mark.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class FavoriteDialogCallback implements ChoiceSet.OnChoiceListener {
    /**
     * The mark the owner looked up when it opened the dialog; may be null.
     */
    final MarkInfo mark;
    final FavoriteToggleClickListener owner;

    FavoriteDialogCallback(FavoriteToggleClickListener toggleListener, MarkInfo markInfo) {
        owner = toggleListener;
        mark = markInfo;
    }

    @Override
    public void onChoice(ChoiceSet choiceSet, int chosen) {
        if (chosen == 2) {
            if (owner.message == null) {
                return;
            }

            // A cell at (0,0) counts as no cell: (0,3) passes here, while (0,0) falls through to
            // the clearing path.
            if (mark != null && mark.hasAlarm && mark.hasChildren && mark.cell != null && (mark.cell.x > 0 || mark.cell.y > 0)) {
                try {
                    Element element = Catalog.getElement(owner.fragment.userId, 2);
                    MarkManager.updateMarkStatus(element, mark.cell.x, mark.cell.y, owner.message.topicId, owner.message.messageId, "msgs_with_user");
                    return;
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("OUMF", "MarksSubscriber.uiRemoveMark pinned removeFromFav");
                    return;
                }
            }

            // Undoes what the toggle listener stores: the entry saved under the same 123 key and
            // ids is emptied, then the mark is cleared.
            OnlineTable.saveEmptyMessage(123, owner.message.topicId, owner.message.messageId);
            MarkManager.clearFavoriteMark(owner.message.topicId, owner.message.messageId, "msgs_with_user");
        }
    }
}
