/*
 * Shows a confirmation dialog for deleting a contacts group and hands the answer to a
 * DeleteGroupCallback that keeps a reference to this listener.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

/** Asks for confirmation before deleting a contacts group. */
class DeleteGroupListener implements View.OnClickListener
{
    final ContactListFragment fragment;
    final Element element;

    DeleteGroupListener(ContactListFragment f, Element group)
    {
        fragment = f;
        element = group;
    }

    @Override
    public void onClick(View v)
    {
        if (element == null)
            return;

        // An empty group gets the short question; a group that still has child links is warned
        // that its users go with it.
        String msg = element.getChildLinkCount() == 0
                ? "Удалить группу из контактов?"
                : "Удалить группу вместе с пользователями из контактов?";

        ChoiceSet choices = new ChoiceSet("Контакты", msg, 2, -1);
        DialogActivity.showDialog((BaseActivity) fragment.getActivity(), choices, new DeleteGroupCallback(this), false);
    }
}
