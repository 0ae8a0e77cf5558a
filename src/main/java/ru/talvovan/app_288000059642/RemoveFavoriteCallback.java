/*
 * Handles confirmation of removing a message from favorites in a chat mark list. The owner
 * supplies the mark and the item's topic and message pair. On a choice of 2, a mark with a
 * non-zero cell has its status updated in the chat user's catalog element. Otherwise, if an item
 * exists, its stored entry and favorite mark are cleared. Unlike FavoriteDialogCallback, no alarm
 * or children checks apply.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class RemoveFavoriteCallback implements ChoiceSet.OnChoiceListener {
    final ChatMarkRemoveFavoriteClickListener owner;

    RemoveFavoriteCallback(ChatMarkRemoveFavoriteClickListener clickListener) {
        owner = clickListener;
    }

    @Override // ru.talvovan.app_288000059642.utils.ChoiceSet.OnChoiceListener
    public void onChoice(ChoiceSet choiceSet, int chosen) {
        if (chosen == 2) {
            if (owner.mark != null) {
                if (owner.mark.cell != null) {
                    // A cell at (0,0) counts as no cell and falls through to the clearing path.
                    if (owner.mark.cell.x > 0 || owner.mark.cell.y > 0) {
                        try {
                            Element element = Catalog.getElement(owner.parent.fragment.userId, 2);
                            IntPair pair = owner.mark.cell;
                            int x = pair.x;
                            int y = pair.y;
                            IntPair pair2 = owner.item;
                            // The item's pair supplies the topic and message ids that the other
                            // callback takes from the message.
                            MarkManager.updateMarkStatus(element, x, y, pair2.x, pair2.y, "msgs_with_user");
                            return;
                        } catch (Exception e) {
                            AppLogger.logException(e);
                            AppLogger.logError("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
                            return;
                        }
                    }
                }
            }
            // Without an item there are no ids to clear.
            if (owner.item == null) {
                return;
            }
            OnlineTable.saveEmptyMessage(123, owner.item.x, owner.item.y);
            MarkManager.clearFavoriteMark(owner.item.x, owner.item.y, "msgs_with_user");
        }
    }
}
