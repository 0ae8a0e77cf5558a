/*
 * Handles the group chosen in the group dialog opened by MoveUserListener. With mode 0 and the
 * client online, it moves the contact either into an existing group or into a group given by name,
 * and stores the job in ContactListFragment.movedUserRef so the fragment can report a failed move.
 */
package ru.talvovan.app_288000059642;

import java.lang.ref.SoftReference;

import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.utils.ContactGroupDialog;

/** Moves the contact into the group chosen in the group dialog. */
class MoveUserCallback implements ContactGroupDialog.GroupSelectListener
{
    final MoveUserListener moveListener;

    MoveUserCallback(MoveUserListener ml)
    {
        moveListener = ml;
    }

    @Override
    public void onGroupSelected(int selectedMode, Element.ContainerElement targetGroup, String groupName)
    {
        // Any other mode, or an offline client, ends here with no job started.
        if (selectedMode != 0)
            return;
        if (!NClient.isOnline())
            return;

        RequestJob job = null;

        // An existing group takes priority over a typed name; with neither given, or an empty
        // name, no job is started.
        if (targetGroup != null)
        {
            MoveUserListener ml = moveListener;
            job = ContactsEditor.moveUserToOtherGroup(
                    ml.element, ml.target, targetGroup,
                    ml.menu.fragment.getMainHandler(), null);
        }
        else if (groupName != null && groupName.length() > 0)
        {
            MoveUserListener ml = moveListener;
            job = ContactsEditor.moveUserBetweenGroups(
                    ml.element, ml.target, groupName,
                    ml.menu.fragment.getMainHandler(), null);
        }

        if (job != null)
            ContactListFragment.movedUserRef = new SoftReference<>(job);
    }
}
