/*
 * Opens a contact's info screen. The id comes from the menu tag, not from the element; the element
 * is only checked for null.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Element;

/** Opens the info screen of the contact. */
class ShowUserInfoListener implements View.OnClickListener
{
    final UserMenuClickListener menu;
    final Element element;
    final int userId;

    ShowUserInfoListener(UserMenuClickListener m, Element el, int id)
    {
        menu = m;
        element = el;
        userId = id;
    }

    @Override public void onClick(View v)
    {
        if (element == null) return;
        ContactsMainMenuActivity a = (ContactsMainMenuActivity) menu.fragment.getActivity();
        a.openUserInfo(userId, true);
    }
}
