package ru.talvovan.app_288000059642;

import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.network.SessionManager.IntTriple;

/**
 * Moves the entry one place down, then refreshes the list.
 */
class ChatMoveDownClickListener implements View.OnClickListener {
    final ChatMarkMenuClickListener parent;
    final IntTriple item;

    ChatMoveDownClickListener(ChatMarkMenuClickListener menuListener, IntTriple element) {
        parent = menuListener;
        item = element;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        ChatFragment fragment = parent.fragment;
        // The position is looked up again at click time. Not found and last place both end in the
        // same toast; for example, position 4 of 5 items cannot move.
        int elementPos = fragment.indexOfElement(item.x, item.y);
        if (elementPos < 0) {
            Toast.makeText(parent.fragment.getHostContext(), "Нельзя подвинуть ниже", Toast.LENGTH_LONG).show();
            return;
        }
        if (elementPos < fragment.items.size() - 1) {
            fragment.moveElement(item, elementPos + 1, fragment.items);
            fragment.refreshList(fragment.items);
            return;
        }
        Toast.makeText(parent.fragment.getHostContext(), "Нельзя подвинуть ниже", Toast.LENGTH_LONG).show();
    }
}
