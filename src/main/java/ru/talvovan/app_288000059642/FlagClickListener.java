/*
 * Applies the flag picked in a chat flag popup to the popup's mark. The picked flag id comes from
 * the clicked view's Integer tag and is compared with the flag the listener was built with. Only a
 * different id updates the mark fields for the fragment's contact at the mark's cell. A missing
 * mark or cell is logged as a warning.
 */
package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.utils.AppLogger;

class FlagClickListener implements View.OnClickListener {
    /**
     * The flag the listener was built with; picking that same flag again changes nothing.
     */
    final int currentFlag;
    final ChatFlagPopupClickListener owner;

    FlagClickListener(ChatFlagPopupClickListener popupListener, int flag) {
        owner = popupListener;
        currentFlag = flag;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (owner.mark != null) {
            if (owner.mark.cell != null) {
                // A null view and a null or non-Integer tag return quietly, without the warning
                // below.
                if (view == null) {
                    return;
                }
                Object tag = view.getTag();
                if (tag == null) {
                    return;
                }
                if (tag instanceof Integer) {
                    int id = ((Integer) tag).intValue();
                    if (id != currentFlag) {
                        Contact contact = owner.parent.fragment.contact;
                        IntPair pair = owner.mark.cell;
                        // Only the flag slot is filled and the other two are null; for example,
                        // tag 3 on a mark built with flag 1 sends 3.
                        MarkManager.updateMarkFields(contact, pair.x, pair.y, null, id, null);
                        return;
                    }
                    return;
                }
                return;
            }
        }
        AppLogger.logWarning("OUMF", "setFlag2 popup no mark info!!!");
    }
}
