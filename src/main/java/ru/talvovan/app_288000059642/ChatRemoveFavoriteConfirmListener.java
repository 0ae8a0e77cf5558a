package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ChoiceSet.OnChoiceListener;

/**
 * Confirmation callback for removing a message from a mark. It acts only when res is 2.
 */
class ChatRemoveFavoriteConfirmListener implements OnChoiceListener {
    final RemoveFavoriteListener listener;

    ChatRemoveFavoriteConfirmListener(RemoveFavoriteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChoice(ChoiceSet set, int res) {
        if (res == 2) {
            // The mark comes from the listener and may be null, so it is checked again here.
            if (listener.mark != null && listener.mark.cell != null) {
                // Lookup or update failures are logged and not rethrown out of the dialog
                // callback.
                try {
                    Element elem = Catalog.getElement(listener.owner.chat.userId, 2);
                    MarkManager.updateMarkStatus(elem, listener.mark.cell.x, listener.mark.cell.y, listener.item.topicId, listener.item.messageId, "msgs_with_user");
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("OUMF", "MarksSubscriber.uiRemoveMark" + " " + "removeFromMark3");
                }
            } else {
                // no mark info
                AppLogger.logWarning("OUMF", "removeFromMark3" + " " + "no mark info!!!");
            }

        }
    }
}
