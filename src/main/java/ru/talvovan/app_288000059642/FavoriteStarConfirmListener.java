/*
 * Confirms removal of a message from favorites once the user answers the dialog built in
 * MessageClickListener. For the answer 2, it looks up the mark for the item's topic and message in
 * the "msgs_with_user" set. If that mark has an alarm, has children and has a cell other than
 * (0,0), its status is updated through the chat user's catalog element. Otherwise the message is
 * saved empty in OnlineTable with 123 and its favorite mark is cleared.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkRecord;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ChoiceSet.OnChoiceListener;

class FavoriteStarConfirmListener implements OnChoiceListener {
    final MessageClickListener owner;
    final MessageItem item;

    FavoriteStarConfirmListener(MessageClickListener owner, MessageItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onChoice(ChoiceSet set, int res) {
        // Any other answer leaves the mark and OnlineTable unchanged.
        if (res == 2) {
            if (item == null) {
                AppLogger.logWarning("OUMF", "favstar" + " " + "no msgItem!");
                return;
            }

            MarkRecord q = new MarkRecord(item.topicId, item.messageId, "msgs_with_user");
            MarkInfo mark = MarkManager.getCorrespondingMark(q);
            // This is the same test MessageClickListener.onClick uses for hasValidMark, so both
            // places agree on which branch a message takes; a cell at (0,0) counts as no cell.
            if (mark != null && mark.hasAlarm && mark.hasChildren && mark.cell != null && (mark.cell.x > 0 || mark.cell.y > 0)) {
                try {
                    Element elem = Catalog.getElement(owner.chat.userId, 2);
                    MarkManager.updateMarkStatus(elem, mark.cell.x, mark.cell.y, item.topicId, item.messageId, "msgs_with_user");
                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.logError("OUMF", "MarksSubscriber.uiRemoveMark" + " " + "favstar click");
                }
            } else {
                OnlineTable.saveEmptyMessage(123, item.topicId, item.messageId);
                MarkManager.clearFavoriteMark(item.topicId, item.messageId, "msgs_with_user");

            }


        }
    }
}
