/*
 * Copies the entry's path to the clipboard when its menu item is clicked, converted by
 * PublicFileStorage.toDisplayPath and wrapped in angle brackets, then reports it with a toast. A
 * missing entry gets a warning toast, and nothing is copied.
 */
package ru.talvovan.app_288000059642.marks;

import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.adapters.EntryInfo;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.PublicFileStorage;

//-------------------------------------------------------------------------
// Делегат: скопировать ссылку на файл или папку веб-ресурса
//-------------------------------------------------------------------------
class CopyLinkClick implements View.OnClickListener {
    final ItemContextMenuListener itemMenu;
    final EntryInfo entry;

    CopyLinkClick(ItemContextMenuListener itemMenu, EntryInfo entry) {
        this.itemMenu = itemMenu;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        // With no entry there is no path to copy, so only the warning toast is shown.
        if (entry == null) {
            Toast.makeText(itemMenu.activity,
                "Не задан сетевой ресурс", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String text = String.format("<%s>",
                PublicFileStorage.toDisplayPath(entry.path));
            StringUtils.copyToClipboard(itemMenu.activity, text, "url_path_copy");
        }
        finally {
            // Because it sits in finally, this toast also appears when formatting or copying
            // throws, and the exception still propagates after it.
            Toast.makeText(itemMenu.activity,
                "Ссылка скопирована в буфер", Toast.LENGTH_SHORT).show();
        }
    }
}
