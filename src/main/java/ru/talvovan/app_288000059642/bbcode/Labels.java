package ru.talvovan.app_288000059642.bbcode;

import android.database.Cursor;
import android.text.Html;

/**
 * Texts of the notifications (UCBMSG rows): their tagged content and the caption shown for them.
 */
public class Labels {

    /** Content fields that hold a notification's text, by kind of notification. */
    private static final String[] TEXT_FIELDS = {"caption", "title", "word", "HTMLTEXT", "qwest", "DIALOGMSG"};

    /** The tagged content of the notification row the cursor stands on. */
    public static String fromCursor(Cursor cursor) {
        int column = cursor.getColumnIndex("UCB_CONTENT");
        String content = column < 0 ? null : cursor.getString(column);
        return StringUtils.nullSafe(content);
    }

    /** The caption of a notification: its first text field as plain text. */
    public static String process(String content) {
        for (String field : TEXT_FIELDS) {
            String text = TagParser.getString(content, field, "");
            if (text.trim().length() > 0)
                return Html.fromHtml(text).toString().trim();
        }
        return "";
    }

    /** The caption to show for a notification's content, null when it has none. */
    public static String toDisplayText(String content) {
        String text = process(content);
        return text.length() > 0 ? text : null;
    }
}
