/*
 * Puts the clicked entry into the panel's clipboard slot with its final flag true, replacing any
 * earlier item, and shows the clipboard row for it. DeselectItemClick builds the same item with
 * that flag false.
 */
package ru.talvovan.app_288000059642.marks;

import android.view.View;

import ru.talvovan.app_288000059642.adapters.EntryInfo;

//-------------------------------------------------
// Делегат: выбрать файл/папку для дальнейших
// операций
//-------------------------------------------------
class SelectItemClick implements View.OnClickListener {
    final ItemContextMenuListener itemMenu;
    final EntryInfo entry;

    SelectItemClick(ItemContextMenuListener itemMenu, EntryInfo entry) {
        this.itemMenu = itemMenu;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        // Without an entry, the panel's clipboard is left as it was.
        if (entry == null)
            return;
        boolean isDirectory = entry.isHiddenOrReadOnly();
        itemMenu.panel.clipboard = new WebdavPanel.ClipboardItem(entry.path, entry.name, isDirectory, true);

        itemMenu.panel.showClipboardRow(itemMenu.panel.clipboard);
    }
}
