/*
 * Runnable that, when run, opens the message range given by opp's x and y in the chat fragment it
 * was built with.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.network.SessionManager.IntPair;

class ItemRunnable implements Runnable{
        final ChatFragment chat;
        final IntPair opp;
        ItemRunnable(ChatFragment chat, IntPair opp){
            this.chat = chat;
            this.opp = opp;
        }

        @Override
        public void run() {
            chat.openRange(opp.x, opp.y);
        }
    }
