/*
 * Runs on the list view after a scroll pass: it logs the pass's reason and, if clickAfter was set,
 * clicks the scroll button, but only while the view is alive and the button exists.
 */
package ru.talvovan.app_288000059642;

class ScrollAfterPostRunnable implements Runnable {
    final ScrollHistoryRunnable parent;

    ScrollAfterPostRunnable(ScrollHistoryRunnable owner) {
        this.parent = owner;
    }

    @Override
    public void run() {
        parent.chat.logScroll("scrollHistoryToFirstUnreadOrBottom." + parent.reason);
        ScrollHistoryRunnable owner = parent;
        if (owner.clickAfter && owner.chat.isViewAlive() && parent.chat.scrollButton != null) {
            parent.chat.scrollButton.performClick();
        }
    }
}
