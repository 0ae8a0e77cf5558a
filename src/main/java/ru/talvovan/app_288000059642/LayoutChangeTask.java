/*
 * Finds the activity's content view and attaches a one-shot LayoutChangeListener to it. The
 * listener carries the relayout flag that decides what happens after the next layout.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.utils.AppLogger;

class LayoutChangeTask implements Runnable {
    final ForumFragment fragment;
    final boolean relayout;

    LayoutChangeTask(ForumFragment fragment, boolean relayout) {
        this.fragment = fragment;
        this.relayout = relayout;
    }

    @Override public void run() {
        View contentView = null;
        try {
            // A failure anywhere in this chain is logged and leaves contentView null, so no
            // listener is registered.
            contentView = fragment.getMainActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        } catch(Exception ex) {
            AppLogger.logException(ex);
            AppLogger.logError("BasAct", "setGlobalLayoutListener get contentView error");

        }
        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener(this, contentView));
        }

    }

}
