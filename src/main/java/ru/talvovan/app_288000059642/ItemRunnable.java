package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.network.SessionManager.IntPair;

class ItemRunnable implements Runnable{
        final ChatFragment chat;
        final IntPair opp;
        ItemRunnable(ChatFragment dlg, IntPair opp){
            this.chat = dlg;
            this.opp = opp;
        }

        @Override
        public void run() {
            // opp must not be null; unlike ItemClickListener, this path does not check it.
            chat.openRange(opp.x, opp.y);
        }
    }
