/*
 * Runs the deferred relayout from LayoutChangeListener: it forces the message list to lay out
 * again, then scrolls to the bottom with the same reason string.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

class RelayoutClickListener implements View.OnClickListener {
    final LayoutChangeListener owner;

    RelayoutClickListener(LayoutChangeListener owner) {
        this.owner = owner;
    }

    @Override public void onClick(View v) {
        if(owner.task.fragment.messageList != null) owner.task.fragment.messageList.forceLayout();
        owner.task.fragment.scrollToBottom(false, "onConfigurationChanged");
    }

}
