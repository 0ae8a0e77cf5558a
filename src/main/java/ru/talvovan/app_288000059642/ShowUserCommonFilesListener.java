/*
 * Opens the files shared with another user by calling openElementFiles with mode 2; a null element
 * ignores the click.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Element;

class ShowUserCommonFilesListener implements View.OnClickListener
{
    final UserMenuClickListener menu;
    final Element element;

    ShowUserCommonFilesListener(UserMenuClickListener m, Element el) { menu = m; element = el; }

    @Override public void onClick(View v)
    {
        if (element == null) return;
        BaseActivity.openElementFiles(
                (ContactsMainMenuActivity) menu.fragment.getActivity(), element, 2, null, null);
    }
}
