/*
 * Opens the contact's marks for the id taken from the menu tag; the element only serves as a null
 * check, so an unknown user opens nothing.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Element;

class ShowUserMarksListener implements View.OnClickListener
{
    final UserMenuClickListener menu;
    final Element element;
    final int userId;

    ShowUserMarksListener(UserMenuClickListener m, Element el, int id)
    {
        menu = m;
        element = el;
        userId = id;
    }

    @Override
    public void onClick(View v)
    {
        if (element == null) return;
        ContactsMainMenuActivity a = (ContactsMainMenuActivity) menu.fragment.getActivity();
        a.openUserMarks(userId, true);
    }
}
