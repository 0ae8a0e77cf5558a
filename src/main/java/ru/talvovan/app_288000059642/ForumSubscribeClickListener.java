/*
 * Handles the subscribe/unsubscribe entry of a forum's context menu by showing a confirmation
 * dialog whose text depends on the forum's current access state; the choice goes to
 * SubscribeDialogListener together with that state.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class ForumSubscribeClickListener implements View.OnClickListener {

    final ForumsFragment fragment;
    final Element forum;

    ForumSubscribeClickListener(ForumsFragment fragment, Element forum) {
        this.fragment = fragment;
        this.forum = forum;
    }

    @Override
    public void onClick(View view) {
        boolean canSubscribeToChannel = ForumHistorySync.hasAccess(forum);
        // The state is read at click time, so the question offered (unsubscribe when hasAccess is
        // true, subscribe otherwise) matches what SubscribeDialogListener will toggle.
        String message = canSubscribeToChannel
                ? "Отписаться от канала?"
                : "Подписаться на канал?";
        ChoiceSet choiceSet = new ChoiceSet("Каналы", message, 2, -1);
        BaseActivity baseActivity = (BaseActivity) fragment.getActivity();
        DialogActivity.showDialog(baseActivity, choiceSet,
                new SubscribeDialogListener(this, canSubscribeToChannel), false);
    }
}
