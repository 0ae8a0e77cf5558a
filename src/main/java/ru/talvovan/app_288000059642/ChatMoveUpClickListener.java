package ru.talvovan.app_288000059642;

import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.network.SessionManager.IntTriple;

/**
 * Moves the entry one place up, then refreshes the list.
 */
class ChatMoveUpClickListener implements View.OnClickListener {
    final ChatMarkMenuClickListener parent;
    final IntTriple item;

    ChatMoveUpClickListener(ChatMarkMenuClickListener menuListener, IntTriple element) {
        parent = menuListener;
        item = element;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        ChatFragment fragment = parent.fragment;
        // The position is looked up again at click time because the list may have changed after
        // the menu was built. Position 0 or not found shows a toast.
        int elementPos = fragment.indexOfElement(item.x, item.y);
        if (elementPos <= 0) {
            Toast.makeText(parent.fragment.getHostContext(), "Нельзя подвинуть выше", Toast.LENGTH_LONG).show();
            return;
        }
        fragment.moveElement(item, elementPos - 1, fragment.items);
        fragment.refreshList(fragment.items);
    }
}
