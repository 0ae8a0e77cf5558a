/*
 * Final step of the scroll-to-bottom chain: after the scroll, it marks the screen visible with a
 * reason naming the original caller.
 */
package ru.talvovan.app_288000059642;

class ScrollToBottomPostTask implements Runnable {
    final ScrollToBottomTask owner;

    ScrollToBottomPostTask(ScrollToBottomTask owner) {
        this.owner = owner;
    }

    @Override public void run() {
        owner.starter.fragment.markScreenAsVisible("all:scrollToBottom->" + owner.starter.reason);
    }

}
