/*
 * Turns the confirmed choice from the join dialog into an EntityEntryTask on the owning fragment,
 * with the forum and join flag kept by ForumLeaveClickListener and the chosen subscribe flag.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.utils.EntityJoinDialogs;

class LeaveConfirmListener implements EntityJoinDialogs.JoinActionListener {

    final ForumLeaveClickListener outer;

    LeaveConfirmListener(ForumLeaveClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onChoice(boolean subscribe) {
        outer.fragment.new EntityEntryTask(outer.forum, outer.join, subscribe).execute();
    }
}
