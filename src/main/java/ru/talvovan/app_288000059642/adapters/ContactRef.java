/*
 * Wraps an optional catalog Element and answers id, name and count from it when one is present.
 * Otherwise the answers come from fallback values. The six-argument constructor supplies those
 * fallbacks, while the one-argument constructor sets them to -1 and null.
 */
package ru.talvovan.app_288000059642.adapters;

import ru.talvovan.app_288000059642.catalog.Element;

public class ContactRef {

	public String label;
	public boolean enabled;
	public int sourceId;
	public String getTitle()
	{
		return title;
	}
	private Element source;
	private int fallbackId;
	private int fallbackCount;
	private String fallbackName;
	private String title = null;
	public ContactRef(Element source, int id, int source_id, String source_type, String subtitle, String extra)
	{
		this.source = source;
		this.fallbackId = id;
		this.fallbackCount = source_id;
		this.fallbackName = source_type;
		this.title = extra;
	}
	public ContactRef(Element source)
	{
		this.source = source;
		this.fallbackId = -1;
		this.fallbackCount = -1;
		this.fallbackName = null;
		this.title = null;
	}
	public String getSubtitle()
	{
		return "";
	}
	public Element getSource()
	{
		return source;
	}
	public int getCount()
	{
		// With a source present, the count is the element's type value rather than a stored count.
		return source != null ? source.getType() : this.fallbackCount;
	}
	public int getId()
	{
		return source != null ? source.getId() : this.fallbackId;
	}
	public String getName()
	{
		return source != null ? source.getCaption() : this.fallbackName;
	}
}
