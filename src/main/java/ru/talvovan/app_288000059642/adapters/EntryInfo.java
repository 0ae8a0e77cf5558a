package ru.talvovan.app_288000059642.adapters;

import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class EntryInfo
{
	public String  title;
	public String  path;
	public boolean hidden;
	public boolean readOnly;
	public String  kindLabel;
	public int     kind;
	public String  mimeType;
	public long    size;
	public String  sizeText;
	
	public EntryInfo(
		String title, String path,
		boolean hidden, boolean readOnly,
		String kindLabel,
		int kind, String mimeType,
		String sizeText
	) {
		this.title = title;
		this.path = path;
		this.hidden = hidden;
		this.readOnly = readOnly;
		this.kind = kind;
		this.mimeType = mimeType;
		this.sizeText = sizeText;
		// size is always parsed from sizeText. kindLabel is always derived from kind, and the
		// kindLabel argument is not stored.
		size = StringUtils.parseLong(sizeText);
		this.kindLabel = StringUtils.formatKind(kind);
	}
	
	public boolean isHiddenOrReadOnly() { return hidden || readOnly; }
	public boolean isReadOnly() { return readOnly; }
	
}
