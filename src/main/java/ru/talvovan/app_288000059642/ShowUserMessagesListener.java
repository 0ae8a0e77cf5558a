/*
 * Opens the message screen for the element's own id; a null element ignores the click.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Element;

class ShowUserMessagesListener implements View.OnClickListener
{
    final UserMenuClickListener menu;
    final Element element;

    ShowUserMessagesListener(UserMenuClickListener m, Element el) { menu = m; element = el; }

    @Override public void onClick(View v)
    {
        if (element == null) return;
        ContactsMainMenuActivity a = (ContactsMainMenuActivity) menu.fragment.getActivity();
        a.openUserMessages(element.getId(), true);
    }
}
