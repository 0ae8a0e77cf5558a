/*
 * Scrolls the chat list to one of four places: the bottom for a pending scroll, a stored position,
 * the first unread message, or the bottom again. Every branch after the null check ends in
 * finishScrollTask through the finally. Only branches that finish the try normally go on to post a
 * ScrollAfterPostRunnable.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.network.SessionManager;

class ScrollHistoryRunnable implements Runnable {
    final boolean clickAfter;
    final ChatFragment chat;
    final String reason;
    final boolean focus;

    ScrollHistoryRunnable(ChatFragment chat, String reason, boolean focus, boolean clickAfter) {
        this.chat = chat;
        this.reason = reason;
        this.focus = focus;
        this.clickAfter = clickAfter;
    }

    @Override
    public void run() {
        if (chat.listView == null || chat.messages == null) {
            chat.finishScrollTask();
            return;
        }
        try {
            int itemToScroll = chat.messages.size() - 1;
            // A pending scroll goes to the last item and clicks the button at once, then returns;
            // the finally still runs, but the follow-up post below is skipped.
            if (chat.scrollPending) {
                chat.scrollPending = false;
                chat.resetScrollFlags();
                chat.scrollToItem(itemToScroll, chat.listView.getYForScrollingToBottom(),
                        "scrollHistoryToFirstUnreadOrBottom  needToScrollType " + reason);
                if (chat.scrollButton != null) {
                    chat.scrollButton.performClick();
                }
                return;
            }
            // firstUnreadMsgId is used directly as a list index, and it is reset to -1 further
            // down so that a later pass falls back to the bottom.
            boolean unreadMsgExists = chat.firstUnreadMsgId >= 0;
            if (unreadMsgExists) {
                itemToScroll = chat.firstUnreadMsgId;
            }
            SessionManager.logEvent("OUMF", String.format("scrollHistoryToFirstUnreadOrBottom u=%d reason=\"%s\" firstUnreadMsgId=%d itemToScroll=%d msgs_count=%d",
                    chat.userId, reason, chat.firstUnreadMsgId, itemToScroll, chat.messages.size()));
            boolean doFocus = focus;
            if (doFocus) {
                BaseActivity activity = chat.getMainActivity();
                if (activity != null && activity.focusLocked) {
                    doFocus = false;
                }
            }
            if (doFocus) {
                chat.listView.requestFocusFromTouch();
            }
            chat.firstUnreadMsgId = -1;
            // A stored position takes priority, but it still scrolls to itemToScroll, which is the
            // first unread or the last item, using storedY as the offset.
            if (chat.storedSeq > 0 && chat.storedMsgId > 0) {
                SessionManager.logEvent("OUMF", String.format("scrollHistoryToFirstUnreadOrBottom storedPosition itemToScroll=%d msg %d:%d y=%d",
                        itemToScroll, chat.storedMsgId, chat.storedSeq, chat.storedY));
                chat.scrollToItem(itemToScroll, chat.storedY,
                        "scrollHistoryToFirstUnreadOrBottom storedPosition " + reason);
                chat.resetScrollFlags();
            } else if (unreadMsgExists) {
                chat.scrollToItem(itemToScroll, 0, "scrollHistoryToFirstUnreadOrBottom unreadMsgExists");
            } else {
                chat.scrollToItem(itemToScroll, chat.listView.getYForScrollingToBottom(), "scrollHistoryToFirstUnreadOrBottom toBottom");
            }
        } finally {
            chat.finishScrollTask();
        }
        // This line comes after the finally, so it is reached only when the try did not return
        // early or throw.
        chat.listView.post(new ScrollAfterPostRunnable(this));
    }
}
