/*
 * Opens the users catalog from a contact's context menu. It does nothing for the default brand,
 * which matches the check in the group menu's catalog item.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.view.View;

import ru.talvovan.app_288000059642.database.GroupSeeder;

class OpenCatalogListener implements View.OnClickListener
{
    final UserMenuClickListener menu;

    OpenCatalogListener(UserMenuClickListener m) { menu = m; }

    @Override
    public void onClick(View v)
    {
        if (GroupSeeder.isDefaultBrand()) return;
        Intent intent = new Intent((ContactsMainMenuActivity) menu.fragment.getActivity(), UsersCatalogActivity.class);
        BaseActivity.startActivityLogged((ContactsMainMenuActivity) menu.fragment.getActivity(), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
    }
}
