package ru.talvovan.app_288000059642.adapters;

import ru.talvovan.app_288000059642.bbcode.StringUtils;

/**
 * One archived version of a note (a NOTE_ARCHIVE row). date is the archive time in seconds
 * counted from 2010-01-01 UTC, as NoteArchive.archiveNote stores it.
 */
public class NoteArchiveItem {
    public int date;
    public String name;
    public String text;

    public NoteArchiveItem(int date, String name, String text) {
        this.date = date;
        this.name = name;
        this.text = text;
    }

    public String getDateText() {
        return StringUtils.formatDateTime(date + 1262304000L);
    }
}
