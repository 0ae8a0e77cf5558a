package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.network.SessionManager.IntTriple;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

/**
 * Asks for confirmation first. The removal itself runs in RemoveFavoriteCallback.
 */
class ChatMarkRemoveFavoriteClickListener implements View.OnClickListener {
    final ChatMarkMenuClickListener parent;
    final MarkInfo mark;
    final IntTriple item;

    ChatMarkRemoveFavoriteClickListener(ChatMarkMenuClickListener menuListener, MarkInfo markInfo, IntTriple element) {
        parent = menuListener;
        mark = markInfo;
        item = element;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Choice 2 is the value RemoveFavoriteCallback treats as confirmation, so both must change
        // together.
        ChoiceSet choiceSet = new ChoiceSet("Переписка", "Убрать из избранного?", 2, -1);
        DialogActivity.showDialog(parent.fragment.getBaseActivity(), choiceSet, new RemoveFavoriteCallback(this), false);
    }
}
