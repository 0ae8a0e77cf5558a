/*
 * Carries one note's display data: id, color code, name, content type and grid position. The
 * matching catalog element is looked up when the item is built. Static helpers map content-type
 * codes 0, 1 and 2 to labels and decide editability. Instance helpers build an image tag string
 * and a debug line.
 */
package ru.talvovan.app_288000059642.adapters;

import android.database.Cursor;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element.ColorElement;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;

public class NoteItem {
	public String noteName;
	public ColorElement note = null;
	public int noteId;
	public int noteColor;
	public int contentType;
	public int sector;
	public int row;
	public int column;
	
	public NoteItem(int itemId, int color, String name, int contentType) {
		noteId = itemId;
		noteColor = color;
		noteName = name;
		this.contentType = contentType;
		// Looked up in catalog -10 by id; callers check the result for null before use.
		note = (ColorElement)Catalog.getElement(itemId, -10);
	}
	
	/**
	 * Any code other than 0, 1 or 2 gets a label with the number appended.
	 */
	public static String describeFormat(int format) {
		String r = null;
		switch (format) {
			case 0:
				r = "RTF";
				break;
			case 1:
				r = "Обычный текст";
				break;
			case 2:
				r = "Ссылка";
				break;
			default:
				r = "Неизвестный формат "+format;
		}
		return r;
	}
	
	/**
	 * Returns column 8 of the last matching row, or "" when the cursor is null or empty. The
	 * cursor is closed in finally even if the query throws.
	 */
	public static String queryNoteName(int noteId) {
		String r = "";
		Cursor csr = null;
		try {
			csr = DbHelper.queryRaw(SqlQueries.Notes.selectById(noteId));
			if ((csr != null) && (csr.getCount() > 0)) {
				if (csr.moveToFirst()) do {
					r = csr.getString(8);
				} while (csr.moveToNext());
			}
		} finally {
			if (csr != null) csr.close();
		}
		return r;
	}
	
	/**
	 * Returns the text after the last dot: "a.txt" gives "txt", while "note." and "note" give "".
	 */
	public String extension() {
		String r = "";
		if ((noteName != null) && (noteName.length() > 0)) {
			int pos = noteName.lastIndexOf(".");
			if ((pos >= 0) && (pos < noteName.length()-1)) {
				r = noteName.substring(pos + 1);
			}
		}
		return r;
	}
	
	/**
	 * The non-short-circuit | gives the same result as ||. Types 0 and 1 are always editable; type
	 * 2 is editable only with color -1, matching isReference.
	 */
	public static boolean isEditable(int contentType, int noteColor) {
		return (
			(contentType == 1/*Обычный текст*/) |
			(contentType == 0/*RTF*/) |
			((contentType == 2/*Ссылка*/) && (noteColor == -1)));
	}
	
	public static boolean isReference(int contentType, int noteColor) {
		return (contentType == 2) && (noteColor == -1);
	}
	
	public String imageTags() {
		StringBuilder r = new StringBuilder();
		r.append("$note_image");
		r.append(";");
		r.append("@drawable");
		r.append(";");
		r.append(String.format("notecolor=%s", String.valueOf(noteColor)));
		if (noteColor == -2) {
			r.append(";");
			r.append(String.format("extension=%s", extension()));
		}
		if (note != null) {
			// The alarm tag is added when getAlarmCount(7) returns 0.
			if (note.getAlarmCount(7) == 0) {
				r.append(";");
				r.append("alarm");
			}
		}
		return r.toString();
	}
	
	public String describe() {
		String element = "";
		if (note != null) {
			// The type:id suffix appears only when an element was found.
			element = String.format(";element=%d:%d", note.getType(), note.getId());
		}
		return String.format(
			"noteId=%d,noteColor=%d;noteName=%s;contentType=%d",
				noteId, noteColor, StringUtils.ifNull(noteName, "(null)"), contentType) + element;
	}
	
}
