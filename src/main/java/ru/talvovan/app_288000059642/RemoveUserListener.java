/*
 * Asks for confirmation before removing a contact from a contacts group and passes the answer to a
 * RemoveUserCallback that keeps this listener.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class RemoveUserListener implements View.OnClickListener
{
    final UserMenuClickListener menu;
    final Element element;
    final Element target;

    RemoveUserListener(UserMenuClickListener m, Element el, Element tgt)
    {
        menu = m;
        element = el;
        target = tgt;
    }

    @Override public void onClick(View v)
    {
        if (element == null) return;
        // No dialog is shown while the client is offline, so the click has no visible effect.
        if (!NClient.isOnline()) return;

        ChoiceSet choices = new ChoiceSet("Контакты",
                "Удалить пользователя из группы контактов?",
                2, -1);
        DialogActivity.showDialog((BaseActivity) menu.fragment.getActivity(), choices,
                new RemoveUserCallback(this), false);
    }
}
