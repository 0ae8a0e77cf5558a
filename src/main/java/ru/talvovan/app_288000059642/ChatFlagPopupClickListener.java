package ru.talvovan.app_288000059642;

import android.view.View;

import ru.talvovan.app_288000059642.appinfo.MarkManager.MarkInfo;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AttachMenu;

/**
 * Shows the flag popup anchored to the view that opened the context menu, not to the tapped menu
 * item.
 */
class ChatFlagPopupClickListener implements View.OnClickListener {
    final ChatMarkMenuClickListener parent;
    final MarkInfo mark;
    final View anchor;

    ChatFlagPopupClickListener(ChatMarkMenuClickListener menuListener, MarkInfo markInfo, View anchorView) {
        parent = menuListener;
        mark = markInfo;
        anchor = anchorView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (mark != null) {
            if (mark.cell != null) {
                // The value read here is passed on so that picking the same entry again writes
                // nothing.
                int flagColor = SqlQueries.Marks.colorOf(mark.cell.x, mark.cell.y);
                AttachMenu.showAttachMenu(parent.fragment.getBaseActivity(), anchor, new FlagClickListener(this, flagColor));
                return;
            }
        }
        AppLogger.logWarning("OUMF", "setFlag2 no mark info!!!");
    }
}
