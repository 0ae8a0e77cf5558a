/*
 * Node in a tree of list entries. Each node links to its parent and children and carries display
 * flags and an optional Element. When that Element is set, its title takes priority over the
 * stored name. Depth counts only indented ancestors. setChildren copies the given list and points
 * each child's parent back at this node.
 */
package ru.talvovan.app_288000059642.adapters;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.catalog.Element;

public class TreeNode
{
	public String name;

	public String title;

	public String description;

	public boolean isMore;
	
	public boolean isSection;

	public ArrayList<TreeNode> children;

	public TreeNode parent;

	public boolean indented;

	public boolean expanded;

	public boolean selected;

	public long timestamp;

	public Element app;

	public String note;

	public String hint;
	
	public boolean pinned;

	public boolean hidden;

	public boolean isDisabled;

	// unusedFlag is accepted but not stored
	public TreeNode(String name, String title, String description, boolean isMore, boolean isSection, boolean isDisabled, ArrayList<TreeNode> children, TreeNode parent, boolean unusedFlag, boolean indented, boolean expanded, boolean selected, long timestamp)
	{
		this.name = name;
		this.title = title;
		this.description = description;
		this.isMore = isMore;
		this.isSection = isSection;
		this.isDisabled = isDisabled;
		this.parent = parent;
		this.children = children;
		this.indented = indented;
		this.expanded = expanded;
		this.selected = selected;
		this.timestamp = timestamp;
		this.app = null;
	}

	/**
	 * Same as the constructor above, but also stores the Element whose title getName returns in
	 * place of name.
	 */
	public TreeNode(String name, String title, String description, boolean isMore, boolean isSection, boolean isDisabled, ArrayList<TreeNode> children, TreeNode parent, boolean unusedFlag, boolean indented, boolean expanded, boolean selected, long timestamp, Element app)
	{
		this.name = name;
		this.title = title;
		this.description = description;
		this.isMore = isMore;
		this.isSection = isSection;
		this.isDisabled = isDisabled;
		this.parent = parent;
		this.children = children;
		this.indented = indented;
		this.expanded = expanded;
		this.selected = selected;
		this.timestamp = timestamp;
		this.app = app;
	}

	/**
	 * Builds a detached node: no parent, null children, and the indented, expanded and selected
	 * flags all false.
	 */
	public TreeNode(String name, String title, String description, boolean isMore, boolean isSection, boolean isDisabled, long timestamp)
	{
		this.name = name;
		this.title = title;
		this.description = description;
		this.isMore = isMore;
		this.isSection = isSection;
		this.isDisabled = isDisabled;
		this.parent = null;
		this.children = null;
		this.indented = false;
		this.expanded = false;
		this.selected = false;
		this.timestamp = timestamp;
		this.app = null;
	}

	// Only indented ancestors add a level of depth
	public int getDepth()
	{
		// Walks up the parent chain recursively. For root → A (indented) → B (not indented) → C, C
		// takes B's depth, and B gets A's depth 0 plus 1, so C's depth is 1. A cycle in the parent
		// links would overflow the stack.
		if (this.parent != null)
		{
			if (!this.parent.indented)
			{
				return this.parent.getDepth();
			}
			else
			{
				return this.parent.getDepth() + 1;
			}
		}
		return 0;
	}

	public void setChildren(ArrayList<TreeNode> children)
	{
		// Copies the list, so later changes to the caller's list do not reach this node; a null
		// argument throws in addAll. Null entries are kept but get no parent, and children that
		// were replaced keep their old parent link.
		this.children = new ArrayList<TreeNode>();
		this.children.addAll(children);
		for (int i = 0; i < this.children.size(); i++)
		{
			TreeNode ch = this.children.get(i);
			if (ch != null)
			{
				ch.parent = this;
			}
		}
	}

	public String getName()
	{
		// The attached Element's title wins over name, even when name is set.
		if (this.app != null)
		{
			return this.app.getTitle();
		}
		else
		{
			return this.name;
		}
	}
}
