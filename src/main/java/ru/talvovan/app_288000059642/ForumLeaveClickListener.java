/*
 * Handles the join-or-leave entry of a forum's context menu: it asks for confirmation through
 * EntityJoinDialogs and passes the answer to LeaveConfirmListener, which starts the fragment's
 * EntityEntryTask with this listener's forum and join flag.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.EntityJoinDialogs;

class ForumLeaveClickListener implements View.OnClickListener {

    final ForumsFragment fragment;
    final Element forum;
    final String label;
    final boolean join;

    ForumLeaveClickListener(ForumsFragment fragment, Element forum, String label, boolean join) {
        this.fragment = fragment;
        this.forum = forum;
        this.label = label;
        this.join = join;
    }

    @Override
    public void onClick(View view) {
        boolean canSubscribeToChannel = ForumHistorySync.hasAccess(forum);
        String channelTitle = forum.getTitle();
        // The prompt is the action label followed by the forum title and a question mark, e.g.
        // label "Leave" and title "News" give "Leave News?".
        String message = String.format("%s %s?", label, channelTitle);
        EntityJoinDialogs.showJoinActionDialog(
                fragment.getMainActivity(), message, join, canSubscribeToChannel,
                new LeaveConfirmListener(this));
    }

}
