/*
 * Performs the removal once the user confirms with choice 2; any other choice changes nothing. For
 * a favorite mark it updates the mark's status in the fragment's catalog element. Otherwise it
 * notifies the forum state and clears the favorite mark for the pair.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class RemoveFavoriteConfirmListener implements ChoiceSet.OnChoiceListener {
    final RemoveFavoriteClickListener owner;

    RemoveFavoriteConfirmListener(RemoveFavoriteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onChoice(ChoiceSet session, int choiceIdx) {
        if (choiceIdx == 2) {
            if (owner.favorite) {
                // A favorite without a cell cannot be updated, so the case is only logged.
                if (owner.markInfo == null || owner.markInfo.cell == null) {
                    AppLogger.logWarning("OFF", "removeFromFav0 dialog no mark info!!!");
                    return;
                }
                // A failure in the catalog lookup or the status update is logged rather than
                // propagated to the dialog.
                try {
                    Element el = Catalog.getElement(owner.markMenu.fragment.elementId, owner.markMenu.fragment.elementType);
                    MarkManager.updateMarkStatus(el, owner.markInfo.cell.x, owner.markInfo.cell.y,
                            owner.pair.x, owner.pair.y, "feed_msgs");
                } catch (Exception ex) {
                    AppLogger.logException(ex);
                    AppLogger.logError("OFF", "MarksSubscriber.uiRemoveMark " + "removeFromFav0");
                }
            } else {
                // Without a pair there is no key to notify or clear.
                if (owner.pair == null) return;
                ForumModule.notifyForumState(owner.pair.x, owner.pair.y, owner.markMenu.fragment.elementType, owner.markMenu.fragment.elementId);
                MarkManager.clearFavoriteMark(owner.pair.x, owner.pair.y, "feed_msgs");
            }
        }
    }

}
