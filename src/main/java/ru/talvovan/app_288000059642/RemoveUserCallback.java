/*
 * Handles the answer to the remove-contact confirmation. Choice 2 starts
 * ContactsEditor.removeUserFromGroup for the listener's contact and group and stores the job in
 * ContactListFragment.removedUserRef, so a failed removal can be toasted.
 */
package ru.talvovan.app_288000059642;

import java.lang.ref.SoftReference;

import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

/** Removes the contact from its group once the removal is confirmed. */
class RemoveUserCallback implements ChoiceSet.OnChoiceListener
{
    final RemoveUserListener removeListener;

    RemoveUserCallback(RemoveUserListener rl)
    {
        removeListener = rl;
    }

    @Override
    public void onChoice(ChoiceSet choices, int id)
    {
        if (id == 2)
        {
            RemoveUserListener rl = removeListener;
            RequestJob job = ContactsEditor.removeUserFromGroup(
                    rl.element, rl.target,
                    rl.menu.fragment.getMainHandler(), null);
            if (job != null)
                ContactListFragment.removedUserRef = new SoftReference<>(job);
        }
    }
}
