/*
 * Scrolls the message list to its target item, ends the "scrollToBottom" operation, then posts the
 * visibility step.
 */
package ru.talvovan.app_288000059642;

class ScrollToBottomTask implements Runnable {
    final ScrollToBottomStarter starter;

    ScrollToBottomTask(ScrollToBottomStarter starter) {
        this.starter = starter;
    }

    @Override public void run() {
        try {
            if (starter.fragment.messageList != null && starter.fragment.adapter != null) {
                // With 10 items the target is position 9, unless an anchor position is set.
                int bottomPos = starter.fragment.adapter.getCount() - 1;
                boolean isLastMsgToScrollToExists = starter.fragment.anchorPosition >= 0;
                if (isLastMsgToScrollToExists) {
                    bottomPos = starter.fragment.anchorPosition;
                }
                boolean focus = starter.focus;
                if (focus) {
                    BaseActivity ba = starter.fragment.getMainActivity();
                    // A missing activity does not block focus; only suppressFocus does.
                    focus = ba == null || !ba.suppressFocus;
                }
                if (focus) {
                    starter.fragment.messageList.requestFocusFromTouch();
                }
                // The anchor is used only once, so later scrolls go to the real bottom.
                starter.fragment.anchorPosition = -1; // Сбрасываем якорь перехода
                // A saved position takes precedence and scrolls with the stored offset, then is
                // dropped. The target item may still be the anchor.
                if ((starter.fragment.savedSerId > 0 && starter.fragment.savedNumId > 0)||
                        starter.fragment.savedUnauthId > 0) {
                    starter.fragment.scrollToItem(bottomPos, starter.fragment.savedScroll, "scrollToBottom storedPosition");
                    starter.fragment.dropStoredPos("scrollToBottom " + starter.reason);
                } else if (isLastMsgToScrollToExists) {
                    starter.fragment.scrollToItem(bottomPos, 0, "scrollToBottom msgToScrollToExists");
                } else {
                    starter.fragment.scrollToItem(bottomPos, starter.fragment.messageList.getYForScrollingToBottom(), "scrollToBottom toBottom");
                }
            }
        } finally {
            // The finally block ends the operation even if scrolling throws, matching the
            // starter's path when there is no list.
            starter.fragment.endOperation("scrollToBottom");
        }
        // The visibility step is posted to the list's queue after the scroll has been requested.
        if (starter.fragment.messageList != null) {
            starter.fragment.messageList.post(new ScrollToBottomPostTask(this));
        }
    }
}
