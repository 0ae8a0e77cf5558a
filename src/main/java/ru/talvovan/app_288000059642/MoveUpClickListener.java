/*
 * Moves a message one place earlier in the fragment's pending list and saves the key order. If it
 * is first or not found, a toast is shown instead.
 */
package ru.talvovan.app_288000059642;

import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.network.SessionManager;

class MoveUpClickListener implements View.OnClickListener {
    final MarkMenuClickListener markMenu;
    final SessionManager.IntPair pair;

    MoveUpClickListener(MarkMenuClickListener markMenu, SessionManager.IntPair pair) {
        this.markMenu = markMenu;
        this.pair = pair;
    }


    @Override public void onClick(View v) {
        int pos = markMenu.fragment.indexOfMessage(pair, markMenu.fragment.pendingMessages);
        // Both pos 0 (already first) and -1 (not found) land here. Otherwise, for example, pos 2
        // moves to 1.
        if (pos <= 0) {
            Toast.makeText(markMenu.fragment.getActivity(), "Нельзя подвинуть выше", Toast.LENGTH_LONG).show();
        } else {
            markMenu.fragment.moveMessageTo(pair, pos - 1, markMenu.fragment.pendingMessages);
            // Saving right after the move persists the reordered keys.
            markMenu.fragment.saveMessageKeys(markMenu.fragment.pendingMessages);
        }

    }

}
