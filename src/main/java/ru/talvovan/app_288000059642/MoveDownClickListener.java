/*
 * Moves a message one place later in the fragment's pending list and saves the new key order. If
 * the message is already last or is missing, a toast is shown instead.
 */
package ru.talvovan.app_288000059642;

import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.network.SessionManager;

class MoveDownClickListener implements View.OnClickListener {
    final MarkMenuClickListener markMenu;
    final SessionManager.IntPair pair;

    MoveDownClickListener(MarkMenuClickListener markMenu, SessionManager.IntPair pair) {
        this.markMenu = markMenu;
        this.pair = pair;
    }

    @Override public void onClick(View v) {
        int pos = markMenu.fragment.indexOfMessage(pair, markMenu.fragment.pendingMessages);
        // The position is looked up again at click time rather than taken from the menu. For
        // example, pos 1 in a list of 3 moves to 2, while pos 2 or -1 shows the toast.
        if (pos >= 0 && pos < markMenu.fragment.pendingMessages.size() - 1 ) {
            markMenu.fragment.moveMessageTo(pair, pos + 1, markMenu.fragment.pendingMessages);
            markMenu.fragment.saveMessageKeys(markMenu.fragment.pendingMessages);
        } else {
            Toast.makeText(markMenu.fragment.getActivity(), "Нельзя подвинуть ниже", Toast.LENGTH_LONG).show();
        }

    }

}
