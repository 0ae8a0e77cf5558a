/*
 * Holds one entry's attributes as public fields that the constructor sets once, with two flag
 * checks on top.
 */
package ru.talvovan.app_288000059642.adapters;

import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class EntryInfo
{
	public String  path;
	public String  name;
	public boolean hidden;
	public boolean readOnly;
	public String  sizeLabel;
	public int     contentLength;
	public String  creationDate;
	public long    lastModifiedTime;
	public String  lastModified;
	
	public EntryInfo(
		String path, String name,
		boolean hidden, boolean readOnly,
		String baseUrl,
		int contentLength, String creationDate,
		String lastModified
	) {
		this.path = path;
		this.name = name;
		this.hidden = hidden;
		this.readOnly = readOnly;
		this.contentLength = contentLength;
		this.creationDate = creationDate;
		this.lastModified = lastModified;
		// lastModifiedTime is always parsed from lastModified. sizeLabel is always derived from
		// contentLength, and the baseUrl argument is not stored.
		lastModifiedTime = StringUtils.parseLong(lastModified);
		this.sizeLabel = StringUtils.formatKind(contentLength);
	}
	
	/**
	 * Returns false only when both flags are false.
	 */
	public boolean isHiddenOrReadOnly() { return hidden || readOnly; }
	public boolean isReadOnly() { return readOnly; }
	
}
