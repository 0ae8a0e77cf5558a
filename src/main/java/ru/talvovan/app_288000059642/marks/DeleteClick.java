/*
 * Asks the user to confirm deleting a file or folder, then starts a WebDAV delete task for the
 * entry's path. The click builds a ChoiceSet titled with the entry's name and shows it through
 * DialogActivity. The task is launched only from the choice callback, not by the click itself, and
 * gets the panel's account, session token and a new request tag.
 */
package ru.talvovan.app_288000059642.marks;

import android.view.View;

import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.adapters.EntryInfo;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.PathUtils;
import ru.talvovan.app_288000059642.utils.WebDavUtils;

//-------------------------------------------------------------------------
// Делегат: удалить файл/папку веб-ресурса
//-------------------------------------------------------------------------
class DeleteClick implements View.OnClickListener {
    final ItemContextMenuListener itemMenu;
    final EntryInfo entry;

    DeleteClick(ItemContextMenuListener itemMenu, EntryInfo entry) {
        this.itemMenu = itemMenu;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        // Without an entry no dialog is built, so the click is silently ignored.
        if (entry == null)
            return;
        PathUtils.FilePath pathValue = new PathUtils.FilePath();
        pathValue.setPath(entry.path);
        String name = StringUtils.formatName(pathValue.getName());
        // entry.hidden chooses the folder or file wording here and also the isDirectory flag
        // passed to the task, so the question and the request always agree.
        String title = String.format("%s \"%s\"?",
            (entry.hidden ? "Удалить папку" : "Удалить файл"),
            name);
        ChoiceSet dlg = new ChoiceSet("Общие файлы", title, 2, -1);

        ChoiceSet.OnChoiceListener listener = new ChoiceSet.OnChoiceListener() {
            @Override
            public void onChoice(ChoiceSet dialog, int which) {
                // Only choice 2 starts the delete, and any other choice ends without a request.
                if (which == 2) {
                    boolean isDirectory = entry.hidden;
                    // The session token of the panel's activity is handed to the delete task
                    // along with the path, account and connection info.
                    WebDavUtils.DeleteResourceTask task = new WebDavUtils.DeleteResourceTask(
                        entry.path, itemMenu.panel.accountId,
                        itemMenu.panel.activity.getSessionToken(),
                        isDirectory, itemMenu.panel.newRequestTag());
                    task.execute();
                }
            }
        };

        boolean textCentered = false;
        DialogActivity.showDialog(itemMenu.panel.activity, dlg, listener, textCentered);
    }
}
