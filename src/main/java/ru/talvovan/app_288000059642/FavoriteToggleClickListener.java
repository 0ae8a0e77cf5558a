/*
 * Toggles a chat message's favorite state on click. A pending value for the message in OnlineTable
 * decides the direction. If it is present, a confirmation ChoiceSet is shown and
 * FavoriteDialogCallback does the removal, with this listener as its owner. Otherwise the message
 * parameters are saved, and a mark is either linked at an existing marked cell or created fresh. A
 * current group from NClient is required; without one a toast is shown and nothing is stored.
 */
package ru.talvovan.app_288000059642;

import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.adapters.MessageItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkRecord;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.utils.ActionUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class FavoriteToggleClickListener implements View.OnClickListener {
    final ChatFragment fragment;
    final boolean enabled;
    final MessageItem message;

    FavoriteToggleClickListener(ChatFragment chatFragment, boolean isEnabled, MessageItem item) {
        fragment = chatFragment;
        enabled = isEnabled;
        message = item;
    }

    @Override
    public void onClick(View view) {
        // Does nothing when the listener is disabled or has no message.
        if (enabled && message != null) {
            boolean isFavorite = OnlineTable.hasPendingValue(123, message.topicId, message.messageId);
            if (NClient.getGroup() == null) {
                Toast.makeText(fragment.getHostContext(), "Не задан текущий пользователь", Toast.LENGTH_LONG).show();
                return;
            }
            String favCreator = NClient.getGroup().getTalvovanId();
            String favTargetId = Element.buildTalvovanId(2, fragment.userId);
            // Outgoing messages map to 2 and incoming ones to 1; the comparison with 2 later
            // becomes the boolean passed to buildParams.
            int direction = message.outgoing ? 2 : 1;
            int msgLink = message.textId;
            String msgText = message.getPreviewText();
            // Topic id, message id and the "msgs_with_user" scope form the key; the removal
            // callbacks use the same triple.
            MarkRecord markKey = new MarkRecord(new IntPair(message.topicId, message.messageId),
                    "msgs_with_user");
            // May be null when the message has no mark; each use below checks it.
            MarkInfo marksInfo = MarkManager.getCorrespondingMark(markKey);

            if (isFavorite) {
                ChoiceSet choiceSet = new ChoiceSet("Переписка", "Убрать из избранного?", 2,
                        -1);
                DialogActivity.showDialog(fragment.getBaseActivity(), choiceSet,
                        new FavoriteDialogCallback(this, marksInfo), false);
                return;
            }

            // Saved with value 1 together with creator, target, link, direction and preview text.
            // A later click finds this entry through hasPendingValue and takes the removal branch
            // above.
            OnlineTable.saveMsgParam(123, message.topicId, message.messageId, 1,
                    favCreator, favTargetId, msgLink, direction, msgText);
            Element targetElement = Catalog.getElement(fragment.userId, 2);
            IntPair srcKey = new IntPair(message.topicId, message.messageId);
            // An existing mark with children and a cell receives the favorite link at that cell
            // instead of a new mark being created.
            if (marksInfo != null && marksInfo.hasChildren && marksInfo.cell != null) {
                MarkManager.setFavoriteLink(targetElement, marksInfo.cell.x, marksInfo.cell.y, true, srcKey, null, "msgs_with_user", null, null);
                return;
            }
            if (message == null) {
                return;
            }
            // Parameters for a new mark carry the target element's id key, the source pair and the
            // text link, with the outgoing flag taken from direction.
            String params = ActionUtils.buildParams("Пометка", "", "msgs_with_user", "",
                    direction == 2,
                    targetElement.toIdKey(), srcKey,
                    null, msgLink, 0);
            MarkManager.createMark(targetElement, message.text, null, null, null, params,
                    true, "msgs_with_user", srcKey, null);
        }
    }
}
