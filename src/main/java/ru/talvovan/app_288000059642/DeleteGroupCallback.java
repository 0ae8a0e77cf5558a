/*
 * Handles the answer to the delete-group confirmation. Choice 2 starts
 * ContactsEditor.removeGroupFromContacts for the group held by the DeleteGroupListener and stores
 * the job in ContactListFragment.deletedGroupRef, so a failed deletion is reported by a toast; any
 * other choice does nothing.
 */
package ru.talvovan.app_288000059642;

import java.lang.ref.SoftReference;

import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

/** Deletes the contacts group once the deletion is confirmed. */
class DeleteGroupCallback implements ChoiceSet.OnChoiceListener
{
    final DeleteGroupListener deleteListener;

    DeleteGroupCallback(DeleteGroupListener dl)
    {
        deleteListener = dl;
    }

    @Override
    public void onChoice(ChoiceSet choices, int id)
    {
        // 2 is the same value that DeleteGroupListener passes to its ChoiceSet.
        if (id == 2)
        {
            DeleteGroupListener dl = deleteListener;
            RequestJob job = ContactsEditor.removeGroupFromContacts(
                    dl.element, dl.fragment.getMainHandler(), null);
            if (job != null)
                ContactListFragment.deletedGroupRef = new SoftReference<>(job);
        }
    }
}
