/*
 * Opens a rename dialog prefilled with the entry's current name. Once a name passes the checks, it
 * starts a WebDAV rename from entry.path to the same parent folder with the new name as the last
 * segment. The validator callback rejects empty names and names already listed by
 * panel.getItemNames. The second callback builds the target path and runs the task with the
 * panel's account and a fresh request tag.
 */
package ru.talvovan.app_288000059642.marks;

import android.view.View;
import android.widget.Toast;

import java.util.List;

import ru.talvovan.app_288000059642.adapters.EntryInfo;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.FolderDialog;
import ru.talvovan.app_288000059642.utils.PathUtils;
import ru.talvovan.app_288000059642.utils.WebDavUtils;

//-------------------------------------------------------------------------
// Делегат: переименовать файл/папку веб-ресурса
//-------------------------------------------------------------------------
class RenameClick implements View.OnClickListener {
    final ItemContextMenuListener itemMenu;
    final EntryInfo entry;

    RenameClick(ItemContextMenuListener itemMenu, EntryInfo entry) {
        this.itemMenu = itemMenu;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        // Without an entry, no dialog is shown.
        if (entry == null)
            return;
        // The name list is taken once, when the menu item is clicked, and is captured by the
        // validator. It therefore reflects the panel's items at that moment.
        final List<String> folderNames = itemMenu.panel.getItemNames();

        // entry.path is treated as the full resource path, both for splitting off the name and as
        // the source of the rename.
        final String path = entry.path;
        PathUtils.FilePath pathValue = new PathUtils.FilePath();
        pathValue.setPath(path);
        final String name = StringUtils.formatName(pathValue.getName());
        final String parentPath = pathValue.getParentPath();
        // isHiddenOrReadOnly chooses the folder or file wording of the dialog title.
        String s = (entry.isHiddenOrReadOnly() ? "папки" : "файла");
        String title = String.format("Новое имя %s", s);

        FolderDialog.ValidatorCallback validator = new FolderDialog.ValidatorCallback() {
            @Override
            public boolean validate(String text) {
                if (StringUtils.isEmpty(text)) {
                    Toast.makeText(itemMenu.panel.activity, "Имя не может быть пустым",
                        Toast.LENGTH_SHORT).show();
                    return false;
                }
                // contains compares exactly, so a name that differs from an existing one only in
                // letter case is accepted.
                if (folderNames.contains(text)) {
                    Toast.makeText(itemMenu.panel.activity, "Данное имя уже занято",
                        Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        };
        FolderDialog.ValidatorCallback callback = new FolderDialog.ValidatorCallback() {
            @Override
            public boolean validate(String text) {
                // The new path is the old path's parent plus the typed name as its last segment,
                // converted with toUrl. The entry stays in the same folder and only its name
                // changes.
                PathUtils.FilePath p = new PathUtils.FilePath();
                p.setPath(parentPath);
                p.addSegment(text);
                String newPath = p.toUrl();
                WebDavUtils.RenameResourceTask task = new WebDavUtils.RenameResourceTask(
                    path, newPath, itemMenu.panel.accountId,
                    itemMenu.panel.newRequestTag());
                task.execute();
                // Returning true tells the dialog the name was accepted, once the task has been
                // started.
                return true;
            }
        };

        FolderDialog.showRenameFolderDialog(
            itemMenu.panel.activity, title, name, validator, callback);
    }
}
