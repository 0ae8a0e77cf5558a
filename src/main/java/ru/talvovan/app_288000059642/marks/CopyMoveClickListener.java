/*
 * Starts a copy or move of the clipboard item into the panel's current folder when clicked. A
 * folder is accepted only if isOutsideFolder approves its path against the current URL; otherwise
 * a toast refuses the action. When a matching entry already has the item's name, a confirmation
 * dialog hands the choice to ConflictChoiceListener. Otherwise the transfer starts at once with no
 * new name.
 */
package ru.talvovan.app_288000059642.marks;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.adapters.EntryInfo;
import ru.talvovan.app_288000059642.utils.CopyMoveDialog;

class CopyMoveClickListener implements View.OnClickListener {
    final WebdavPanel.ClipboardItem item;
    final WebdavPanel outer;

    CopyMoveClickListener(final WebdavPanel outer, final WebdavPanel.ClipboardItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onClick(final View v) {
        if (!this.item.folder || this.outer.isOutsideFolder(this.item.path, this.outer.currentUrl)) {
            final ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < this.outer.items.size(); ++i) {
                final EntryInfo entryInfo = this.outer.items.get(i);
                // Only entries whose hidden flag equals the item's folder flag are collected, and
                // the same list later feeds the numbered-name search in ConflictChoiceListener.
                if (entryInfo != null && (entryInfo.hidden == this.item.folder)) {
                    list.add(entryInfo.name);
                }
            }
            if (list.contains(this.item.name)) {
                String title;
                // The dialog title reads Copying or Moving depending on isCopy.
                if (this.item.isCopy) {
                    title = "Копирование";
                }
                else {
                    title = "Перемещение";
                }
                CopyMoveDialog.showCopyMoveConfirmation(this.outer.activity, title, String.format("%s c таким именем уже существует", new Object[] { this.item.folder ? "Папка" : "Файл" }), new ConflictChoiceListener(this, list));
            }
            else {
                this.outer.startTransfer(this.item.path, this.outer.currentUrl, null, this.item.isCopy);
            }
        }
        else {
            Toast.makeText(this.outer.activity, "Действие невозможно - текущая папка вложенная", Toast.LENGTH_SHORT).show();
        }
    }
}
