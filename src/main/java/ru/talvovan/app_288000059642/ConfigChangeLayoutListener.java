/*
 * One-shot global layout callback that refreshes the chat fragment held by a
 * LayoutListenerRunnable once the activity's content view has been laid out again. With fullReload
 * set, it clears the adapter's selection, rebinds the rows, relayouts and calls reloadAll.
 * Otherwise it only forces layout and reapplies the configuration.
 */
package ru.talvovan.app_288000059642;

import android.view.View;
import android.view.ViewTreeObserver;

class ConfigChangeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final View content;
    final LayoutListenerRunnable runnable;

    ConfigChangeLayoutListener(LayoutListenerRunnable runnable, View content){
        this.runnable = runnable;
        this.content = content;
    }


    @Override
    public void onGlobalLayout() {
        if (content != null) {
            // Unregistering first keeps the refresh to a single run per registration; without it
            // every later layout pass would reload the chat again.
            content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        if(runnable.fullReload){
            if(runnable.chat.messagesAdapter!=null){
                runnable.chat.messagesAdapter.clearSelection();
                runnable.chat.messagesAdapter.notifyDataSetChanged();
            }
            runnable.chat.getContentView().forceLayout();
            runnable.chat.getContentView().requestLayout();
            runnable.chat.reloadAll("onConfigurationChanged");
        } else {
            runnable.chat.getContentView().forceLayout();
            runnable.chat.applyConfig("onConfigurationChanged");
        }
    }
}
