/*
 * Shows a long toast, duration 1 being Toast.LENGTH_LONG, with an entry's size, creation date and
 * last change, one per line. Each part is added only when it is present, and lines are joined with
 * \r\n. If nothing was added, the toast says the information could not be obtained.
 */
package ru.talvovan.app_288000059642.marks;

import android.view.View;
import android.widget.Toast;

import ru.talvovan.app_288000059642.adapters.EntryInfo;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

class ItemInfoListener implements View.OnClickListener {
    final EntryInfo entry;
    final ItemContextMenuListener parent;

    ItemInfoListener(final ItemContextMenuListener parent, final EntryInfo entry) {
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    public void onClick(final View v) {
        // A null entry gets its own message saying no network resource is set.
        if (this.entry == null) {
            Toast.makeText(this.parent.activity, "Не задан сетевой ресурс", 1).show();
            return;
        }
        String s = "Не удалось получить информацию";
        try {
            final StringBuilder sb = new StringBuilder();
            // b records that a line was already written, so the separator goes only between lines.
            boolean b = false;
            // The size line appears only for entries that are neither hidden nor read-only and
            // whose contentLength is positive.
            if (!this.entry.isHiddenOrReadOnly() && this.entry.contentLength > 0) {
                b = true;
                sb.append(String.format("Размер: %s", new Object[]{this.entry.sizeLabel}));
            }
            if (this.entry.creationDate != null) {
                final String r = StringUtils.formatDate(this.entry.creationDate);
                // A date that formatDate turns into null is left out as if it were missing.
                if (r != null) {
                    if (b) {
                        sb.append("\r\n");
                    }
                    b = true;
                    sb.append(String.format("Дата создания: %s", new Object[]{r}));
                }
            }
            if (this.entry.lastModified != null) {
                final String r2 = StringUtils.formatDate(this.entry.lastModified);
                if (r2 != null) {
                    if (b) {
                        sb.append("\r\n");
                    }
                    sb.append(String.format("Последнее изменение: %s", new Object[]{r2}));
                }
            }
            if (sb.toString().length() > 0) {
                s = sb.toString();
            }
        }
        catch (final Throwable e) {
            // Any failure still shows the fallback toast before the throwable propagates to the
            // caller.
            Toast.makeText(this.parent.activity, "Не удалось получить информацию", 1).show();
            throw e;
        }
        Toast.makeText(this.parent.activity, s, 1).show();
    }
}
