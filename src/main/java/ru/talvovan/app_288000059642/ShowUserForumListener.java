/*
 * Opens the contact's forum through the activity, using the element's own id and type; a null
 * element ignores the click.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Element;

class ShowUserForumListener implements View.OnClickListener
{
    final UserMenuClickListener menu;
    final Element element;

    ShowUserForumListener(UserMenuClickListener m, Element el) { menu = m; element = el; }

    @Override public void onClick(View v)
    {
        if (element == null) return;
        ContactsMainMenuActivity a = (ContactsMainMenuActivity) menu.fragment.getActivity();
        a.openForum(element.getId(), element.getType(), true);
    }
}
