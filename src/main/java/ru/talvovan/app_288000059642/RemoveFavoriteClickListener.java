/*
 * Asks the user to confirm removing a message from favorites. The removal itself happens in
 * RemoveFavoriteConfirmListener, which reads the favorite flag, mark info and pair stored here.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class RemoveFavoriteClickListener implements View.OnClickListener {
    final MarkMenuClickListener markMenu;
    final boolean favorite;
    final MarkManager.MarkInfo markInfo;
    final SessionManager.IntPair pair;

    RemoveFavoriteClickListener(MarkMenuClickListener markMenu, boolean favorite, MarkManager.MarkInfo markInfo, SessionManager.IntPair pair) {
        this.markMenu = markMenu;
        this.favorite = favorite;
        this.markInfo = markInfo;
        this.pair = pair;
    }

    @Override public void onClick(View v) {
        // The confirm listener acts only on choice index 2.
        ChoiceSet cs = new ChoiceSet("Канал", "Убрать из избранного?", 2, -1);
        DialogActivity.showDialog(markMenu.fragment.getMainActivity(), cs, new RemoveFavoriteConfirmListener(this), false);

    }

}
