/*
 * Wraps a string map of tagged attributes describing one item and exposes typed getters over fixed
 * keys. Some keys act as flags by mere presence, others carry text or integers, and the list tree
 * key holds contact and group id pairs that are resolved against the catalog.
 */
package ru.talvovan.app_288000059642.adapters;

import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;

public class ItemParams {
	private HashMap<String, String> params = new HashMap<String, String>();
	public int position;
	
	public ItemParams(HashMap<String, String> m) {
		// Entries are copied in, so later changes to the caller's map do not reach this object;
		// position starts at -1 until the caller sets it.
		params.putAll(m);
		position = -1;
	}
	
	public String getCommunicationTag() {
		return params.get("item_communication_tag");
	}

	public String getCopyText() {
		return params.get("item_copy_text");
	}

	public HashSet<Element> getTreeItems() {
		HashSet<Element> res = new HashSet<Element>();
		// A non-list item yields an empty set rather than null.
		if (!isList()) return res;
		String tag = params.get("item_list_tree_tag");
		StringUtils.Tokenizer t = new StringUtils.Tokenizer(tag);
		String ct;
		// The tag is a run of pairs, each read as a token delimited by ':' for the contact id and
		// then one delimited by ';' for the group id; pairs where either id fails to parse
		// (fallback -1) or is negative are skipped, and the set drops repeats.
		while (!t.isEmpty()) {
			ct = t.nextToken(":");
			String g = t.nextToken(";");
			int contactID = StringUtils.parseInt(ct, -1), groupID = StringUtils.parseInt(g, -1);
			if (contactID >= 0 && groupID >= 0)
				res.add(Catalog.getElement(groupID, contactID));
		}
		return res;
	}
	
	public HashSet<UserNode> getTreeGroups() {
		// Returns null both for non-list items and when no valid pair was found, so callers must
		// check for null rather than an empty set.
		if (!isList()) return null;
		HashSet<Element> contacts = getTreeItems();
		return contacts.size() == 0 ? null : UserNode.buildTrees(contacts);
	}
	
	public Element getTreeItem() {
		// Only the first pair of the tree tag is read.
		if (!isList()) return null;
		String tag = params.get("item_list_tree_tag");
		StringUtils.Tokenizer t = new StringUtils.Tokenizer(tag);
		String ct = t.nextToken(":"), g = t.nextToken(";");
		int contactID = StringUtils.parseInt(ct, -1), groupID = StringUtils.parseInt(g, -1);
		if (contactID >= 0 && groupID >= 0)
			return Catalog.getElement(groupID, contactID);
		else
			return null;
	}

	public String getIconResName() {
		return StringUtils.valueOrDefault(params.get("icon_res_name_tag"), "");
	}

	public String getCaption() {
		return StringUtils.valueOrDefault(params.get("item_caption_tag"), "");
	}

	public int getPriority() {
		return StringUtils.parseInt(params.get("item_priority_tag"), 0);
	}

	public String getThirdString() {
		return StringUtils.valueOrDefault(params.get("item_third_string_tag"), "");
	}

	public String getValue() {
		return StringUtils.valueOrDefault(params.get("item_value_tag"), "");
	}
	
	public String getSecondLineCopyText() {
		return params.get("item_second_line_copy_text");
	}

	public HashMap<String, String> getParams() {
		// This is the internal map itself, so changes made through it affect every getter.
		return params;
	}

	public boolean isActualizing() {
		return params.get("item_actualizing_tag") != null;
	}
	
	public boolean isAvatar() {
		return params.get("item_is_avatar_tag") != null;
	}
	
	public boolean hasCommunicationTag() {
		return getCommunicationTag() != null;
	}

	public boolean isList() {
		// An item counts as a list only when the list flag is present, the count parses to a
		// positive number and the tree tag exists; missing any of these makes the tree getters
		// return an empty set or null.
		String s = params.get("item_is_list_tag"); 
		if (s == null) return false;
		s = params.get("item_list_count_tag");
		int count = StringUtils.parseInt(s, 0);
		if (count <= 0) return false;
		s = params.get("item_list_tree_tag");
		if (s == null) return false;
		return true;
	}

	public boolean isText() {
		return params.get("item_is_text_tag") != null;
	}
}
