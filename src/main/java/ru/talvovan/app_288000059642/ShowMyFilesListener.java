/*
 * Opens the files screen for the user's own element with mode 7; a null element ignores the click.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Element;

class ShowMyFilesListener implements View.OnClickListener
{
    final UserMenuClickListener menu;
    final Element element;

    ShowMyFilesListener(UserMenuClickListener m, Element el) { menu = m; element = el; }

    @Override public void onClick(View v)
    {
        if (element == null) return;
        BaseActivity.openElementFiles((ContactsMainMenuActivity) menu.fragment.getActivity(), element, 7, null, null);
    }
}
