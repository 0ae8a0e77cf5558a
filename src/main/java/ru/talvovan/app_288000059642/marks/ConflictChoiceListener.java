/*
 * Handles the answer to the name-conflict dialog of a copy or move. Choice 0 starts the transfer
 * with no new name. Choice 1 starts it under the first free numbered name among the names
 * collected by CopyMoveClickListener, and any other choice does nothing.
 */
package ru.talvovan.app_288000059642.marks;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.utils.CopyMoveDialog;

class ConflictChoiceListener implements CopyMoveDialog.ChoiceCallback {
    final ArrayList names;
    final CopyMoveClickListener parent;

    ConflictChoiceListener(final CopyMoveClickListener parent, final ArrayList names) {
        this.parent = parent;
        this.names = names;
    }

    @Override
    public void onChoice(final int choice) {
        if (choice != 0) {
            if (choice == 1) {
                String name = this.parent.item.name;
                final int index;
                String extension;
                // folders keep their whole name, files keep the extension after the counter
                if (!this.parent.item.folder && (index = name.lastIndexOf(".")) >= 0 && index < name.length() - 1) {
                    extension = name.substring(index);
                    name = name.substring(0, index);
                }
                else {
                    // This branch also covers a name with no dot or with the dot last, so "a."
                    // becomes "a. (1)".
                    extension = "";
                }
                // Counts up from 1 until the name is unused: with "report (1).txt" taken,
                // "report.txt" becomes "report (2).txt".
                int i = 1;
                while (true) {
                    final String newName = String.format("%s (%d)%s", name, i, extension);
                    if (!this.names.contains(newName)) {
                        this.parent.outer.startTransfer(this.parent.item.path, this.parent.outer.currentUrl, newName, this.parent.item.isCopy);
                        break;
                    }
                    ++i;
                }
            }
        }
        else {
            this.parent.outer.startTransfer(this.parent.item.path, this.parent.outer.currentUrl, null, this.parent.item.isCopy);
        }
    }
}
