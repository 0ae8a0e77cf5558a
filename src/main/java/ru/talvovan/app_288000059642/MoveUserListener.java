/*
 * Opens the group dialog for moving a contact out of the given group. The element is cast to
 * Contact to pass its mainSection, and the choice is handled by MoveUserCallback, which reads
 * element and target back from this listener.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.ContactGroupDialog;

class MoveUserListener implements View.OnClickListener
{
    final UserMenuClickListener menu;
    final Element element;
    final Element target;

    MoveUserListener(UserMenuClickListener m, Element el, Element tgt)
    {
        menu = m;
        element = el;
        target = tgt;
    }

    @Override public void onClick(View v)
    {
        if (element == null) return;
        ContactGroupDialog.showAddToGroupDialog(
                menu.fragment.getMainActivity(), element.getId(),
                ((Contact) element).mainSection, target,
                new MoveUserCallback(this),
                1);
    }
}
