/*
 * Click handler that finishes opening a user's chat: it initializes the fragment's messages,
 * redraws the view and marks messages loaded. It then either runs the extra fetch task or scrolls
 * to the latest message. When opp is set, it also stores a pending request for that range on the
 * fragment and starts it, with highlighting on.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.network.SessionManager.IntTriple;

class LoadMessagesClickListener implements View.OnClickListener {
    final ChatFragment chat;
    final Runnable extraFetchMessagesTask;
    final IntPair opp;
    LoadMessagesClickListener(ChatFragment chat, Runnable extraFetchMessagesTask, IntPair opp){
        this.chat = chat;
        this.extraFetchMessagesTask = extraFetchMessagesTask;
        this.opp = opp;
    }

    @Override
    public void onClick(View v) {
        chat.initMessages("initMsgs for " + chat.userId);
        chat.updateMessagesView("loadUserMessagesFromDBTask postexecute"); //after loading chat
        chat.setMessagesLoaded(true, "OUMF.loadMessagesFromDBTask onPostExecute");
        // The extra task takes the place of the default scroll to the latest message, so the two
        // never both run.
        if(extraFetchMessagesTask !=null){
            extraFetchMessagesTask.run();
        }else{
            chat.messagesAdapter.showLatest();
        }
        if(opp !=null){

            int count = OnlineTable.countMessages(123, opp.x, opp.y);
            // The message count found for opp's range becomes the third value of the request and
            // is also the count passed to start.
            IntTriple request = new IntTriple(opp.x, opp.y, count);

            chat.answerRequest = new ChatFragment.PendingRequest();
            chat.answerRequest.fragment=chat;
            chat.answerRequest.range = request;
            chat.answerRequest.scrollMode = -1;
            chat.answerRequest.highlight =true;
            chat.answerRequest.tag ="answer>"+opp.toString();
            chat.answerRequest.start(chat.userId, count, 20, 20);
        }
    }
}
