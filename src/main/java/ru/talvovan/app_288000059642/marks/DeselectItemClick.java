/*
 * Puts the clicked entry into the panel's clipboard slot with its final flag false, then shows the
 * clipboard row for it. The new item replaces whatever the panel held before.
 */
package ru.talvovan.app_288000059642.marks;

import android.view.View;

import ru.talvovan.app_288000059642.adapters.EntryInfo;

//----------------------------------------------------------------
// Делегат: исключить файл/папку из текущего списка действий
//----------------------------------------------------------------
class DeselectItemClick implements View.OnClickListener {
    final ItemContextMenuListener itemMenu;
    final EntryInfo entry;

    DeselectItemClick(ItemContextMenuListener itemMenu, EntryInfo entry) {
        this.itemMenu = itemMenu;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        if (entry == null)
            return;
        // The directory flag comes from isHiddenOrReadOnly, whereas DeleteClick reads entry.hidden
        // alone.
        boolean isDirectory = entry.isHiddenOrReadOnly();
        itemMenu.panel.clipboard = new WebdavPanel.ClipboardItem(entry.path, entry.name, isDirectory, false);

        itemMenu.panel.showClipboardRow(itemMenu.panel.clipboard);
    }
}
