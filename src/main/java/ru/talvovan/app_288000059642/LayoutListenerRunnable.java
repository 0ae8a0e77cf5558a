/*
 * Runnable that attaches a ConfigChangeLayoutListener to the activity's content view, so the chat
 * refresh waits for the next layout pass; it passes itself so the listener can read the fragment
 * and the fullReload choice.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.utils.AppLogger;

class LayoutListenerRunnable implements Runnable {
    final boolean fullReload;
    final ChatFragment chat;

    LayoutListenerRunnable(ChatFragment chat, boolean fullReload){
        this.chat = chat;
        this.fullReload = fullReload;
    }

    @Override
    public void run() {
        View content = null;
        try {
            content = chat.getMainActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        }catch (Exception e){
            AppLogger.logException(e);
            AppLogger.logError("BasAct","setGlobalLayoutListener get contentView error");
        }
        if(content!=null) {
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ConfigChangeLayoutListener(this, content));
        }
    }

}
