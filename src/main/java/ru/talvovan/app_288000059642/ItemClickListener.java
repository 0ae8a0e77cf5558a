/*
 * Click handler that loads the message range stored in opp into the chat fragment, with the last
 * flag set to true; when opp is null the click does nothing.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.network.SessionManager.IntPair;

class ItemClickListener implements View.OnClickListener {
    final ChatFragment chat;
    final IntPair opp;
    ItemClickListener(ChatFragment chat, IntPair opp){
        this.chat = chat;
        this.opp = opp;
    }

    @Override
    public void onClick(View v) {
        if(opp!=null)
            chat.loadRange(opp.x, opp.y, true);
    }
}
