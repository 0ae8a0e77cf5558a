/*
 * On a click, asks through a two-choice dialog whether to remove a message from favorites, and
 * passes the answer to FavoriteRemoveCallback, which reads this listener's mark, fragment and item
 * fields.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class MarkFavoriteClickListener implements View.OnClickListener {
	final MarkManager.MarkInfo markInfo;
	final ForumFragment outer;
	final ForumMsgItem item;

	MarkFavoriteClickListener(ForumFragment outer, MarkManager.MarkInfo markInfo, ForumMsgItem item) {
		this.outer = outer;
		this.markInfo = markInfo;
		this.item = item;
	}

	@Override
	public void onClick(View view) {

		ChoiceSet choiceSet = new ChoiceSet("Переписка", "Убрать из избранного?", 2, -1);
		// The callback holds a reference to this listener, so these final fields are what it sees
		// when the dialog is answered.
		DialogActivity.showDialog(outer.getMainActivity(), choiceSet, new FavoriteRemoveCallback(MarkFavoriteClickListener.this), false);
	}
}
