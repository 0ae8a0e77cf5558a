/*
 * Reacts once to the next global layout of the activity content view. It then either rebinds the
 * message list through the adapter or lays the list out again and refreshes the scroll button, as
 * the task's relayout flag decides.
 */
package ru.talvovan.app_288000059642;

import android.view.View;
import android.view.ViewTreeObserver;

class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final LayoutChangeTask task;
    final View contentView;

    LayoutChangeListener(LayoutChangeTask task, View contentView) {
        this.task = task;
        this.contentView = contentView;
    }

    @Override public void onGlobalLayout() {
        if(contentView != null) {
            // Removing itself first keeps the listener one-shot, so later layout passes do not
            // repeat the rebind.
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        if(task.relayout) {
            boolean relayouted = false;
            if(task.fragment.adapter != null) {
                task.fragment.adapter.logBindReset("onConfigurationChanged");
                relayouted = true;
                // The scroll to bottom is handed to the adapter as a pending listener rather than
                // run here.
                task.fragment.adapter.setPendingListener(new RelayoutClickListener(this));
                task.fragment.adapter.notifyDataSetChanged();
            }
            // Without an adapter there is nothing to rebind, so the list is laid out and scrolled
            // to the bottom directly.
            if(!relayouted) {
                if(task.fragment.messageList != null) task.fragment.messageList.forceLayout();
                task.fragment.scrollToBottom(false, "onConfigurationChanged");

            }
        } else {
            if(task.fragment.messageList != null) task.fragment.messageList.forceLayout();
            task.fragment.invalidateScrollBtnInfo("onConfigurationChanged");
        }
    }

}
