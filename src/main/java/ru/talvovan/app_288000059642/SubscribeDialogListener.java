/*
 * Acts on the answer from the channel subscribe dialog opened by ForumSubscribeClickListener. Only
 * selection 2 goes ahead; it then asks FollowUtils to set the subscription to the opposite of the
 * state captured when the dialog opened, passing a callback that, for an unsubscribe, drops the
 * forum's row from the fragment's items and refreshes the adapter.
 */
package ru.talvovan.app_288000059642;

import ru.talvovan.app_288000059642.adapters.ForumsListAdapter;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.FollowUtils;

class SubscribeDialogListener implements ChoiceSet.OnChoiceListener {

    final ForumSubscribeClickListener outer;
    /**
     * Whether the forum had access (ForumHistorySync.hasAccess) when the dialog was built; true
     * means this choice unsubscribes.
     */
    final boolean subscribed;

    SubscribeDialogListener(ForumSubscribeClickListener outer, boolean subscribed) {
        this.outer = outer;
        this.subscribed = subscribed;
    }

    @Override
    public void onChoice(ChoiceSet choiceSet, int selected) {
        if (selected != 2) {
            return;
        }
        // When unsubscribing, the row is removed from items once the request succeeded, so a
        // failed request leaves it. Nothing is removed if there is no adapter.
        Runnable removeRow = new Runnable() {
            @Override
            public void run() {
                if (subscribed && outer.fragment.adapter != null) {
                    // Rows may be bare Element objects or ItemWrapper instances around one; both
                    // are unwrapped, and only the first row equal to the forum is removed.
                    for (int i = 0; i < outer.fragment.items.size(); i++) {
                        Object item = outer.fragment.items.get(i);
                        if (item != null) {
                            Element forum = null;
                            if (item instanceof Element) {
                                forum = (Element) item;
                            } else if (item instanceof ForumsListAdapter.ItemWrapper) {
                                ForumsListAdapter.ItemWrapper itemWrapper = (ForumsListAdapter.ItemWrapper) item;
                                Object wrappedItem = itemWrapper.item;
                                if (wrappedItem != null && wrappedItem instanceof Element) {
                                    forum = (Element) wrappedItem;
                                }
                            }
                            if (forum != null && forum.equals(outer.forum)) {
                                outer.fragment.items.remove(item);
                                break;
                            }
                        }
                    }
                    outer.fragment.adapter.notifyDataSetChanged();
                }
            }
        };
        BaseActivity baseActivity = (BaseActivity) outer.fragment.getActivity();
        // The wanted state is !subscribed, e.g. a forum with access (subscribed true) is sent
        // false.
        FollowUtils.subscribeWithCallback(outer.forum, baseActivity, null,
                !subscribed, "Каналы", removeRow, true);
    }
}
