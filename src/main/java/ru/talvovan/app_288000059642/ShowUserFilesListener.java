/*
 * Opens another user's files by calling openElementFiles with mode 3; a null element ignores the
 * click.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Element;

class ShowUserFilesListener implements View.OnClickListener
{
    final UserMenuClickListener menu;
    final Element element;

    ShowUserFilesListener(UserMenuClickListener m, Element el) { menu = m; element = el; }

    @Override public void onClick(View v)
    {
        if (element == null) return;
        BaseActivity.openElementFiles((ContactsMainMenuActivity) menu.fragment.getActivity(), element, 3, null, null);
    }
}
