/*
 * Choice callback for the remove-from-favorites dialog of a chat message: only action 2 acts,
 * setting the mark status of the outer listener's cell to catalog element 2 of the chat's user for
 * that message's topic and message ids.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class RemoveFavoriteDialogListener implements ChoiceSet.OnChoiceListener {
    final ChatRemoveFavoriteClickListener outer;

    RemoveFavoriteDialogListener(ChatRemoveFavoriteClickListener outer){
        this.outer = outer;
    }

    @Override
    public void onChoice(ChoiceSet cs, int action) {
        // Any other action value returns without doing anything.
        if (action == 2) {
            if (outer.markInfo == null || outer.markInfo.cell == null) {
                AppLogger.logWarning("OUMF", "removeFromFav no mark info!!!");
                return;
            }
            // Failures in the catalog lookup or the status update are logged and swallowed, so
            // onChoice always returns normally.
            try {
                Element stat = Catalog.getElement(outer.chat.userId, 2);
                MarkManager.updateMarkStatus(stat, outer.markInfo.cell.x, outer.markInfo.cell.y, outer.item.topicId, outer.item.messageId, "msgs_with_user");
            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logError("OUMF", "MarksSubscriber.uiRemoveMark removeFromFav");
            }
        }
    }
}
