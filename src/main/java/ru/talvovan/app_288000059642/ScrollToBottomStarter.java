/*
 * First step of the scroll-to-bottom chain. It posts ScrollToBottomTask to the message list, or,
 * when there is no list, ends the "scrollToBottom" operation at once, so the operation is ended on
 * both paths.
 */
package ru.talvovan.app_288000059642;

class ScrollToBottomStarter implements Runnable {
    final ForumFragment fragment;
    final boolean focus;
    final String reason;

    ScrollToBottomStarter(ForumFragment fragment, boolean focus, String reason) {
        this.fragment = fragment;
        this.focus = focus;
        this.reason = reason;
    }

    @Override public void run() {
        if(fragment.messageList != null) {
            fragment.messageList.post(new ScrollToBottomTask(this));
        } else {
            fragment.endOperation("scrollToBottom");
        }
    }

}
