/*
 * Holds one item's attributes as a string map keyed by fixed tag names, and exposes typed getters
 * that turn missing text into "" and missing numbers into 0. List items also carry a tree string
 * of catalog and element id pairs, which getTreeItems, getTreeItem and getTreeGroups parse and
 * resolve through Catalog. isList gates all three, so they work only when the list flag, a
 * positive list count and the tree string are all present.
 */
package ru.talvovan.app_288000059642.adapters;

import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;

public class ListItemData {
    /**
     * Public and mutable; they start as false and -1.
     */
    public boolean selected;
    public int index;

    private HashMap<String, String> values = new HashMap<>();

    public ListItemData(HashMap<String,String> _values) {
        // The entries are copied, so later changes to _values do not reach this item. A null map
        // throws NullPointerException from putAll.
        values.putAll(_values);

        index = -1;
        selected = false;
    }

    /**
     * Unlike most getters here, this returns null when the tag is absent.
     */
    public String getCopyText() {
        return values.get("item_copy_text_tag");
    }

    /**
     * Reads every pair, expecting a catalog id ended by ':' and an element id ended by ';', as in
     * "3:17;3:20;". A pair whose id fails to parse or is negative is skipped, duplicates collapse
     * in the set, and a non-list item gives an empty set.
     */
    public HashSet<Element> getTreeItems() {
        HashSet<Element> res = new HashSet<>();

        if(!isList()) {
            return res;
        }

        String tree = values.get("item_list_tree_tag");

        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tree);

        while(!tokenizer.atEnd()) {
            String catalogIdStr = tokenizer.nextToken(":");
            String elementIdStr = tokenizer.nextToken(";");

            int catalogId = StringUtils.parseIntOr(catalogIdStr, -1);
            int elementId = StringUtils.parseIntOr(elementIdStr, -1);

            if(catalogId<0||elementId<0) {
                continue;
            }

            Element el = Catalog.getElement(elementId, catalogId);

            res.add(el);
        }

        return res;
    }

    /**
     * Returns null, not an empty set, both for a non-list item and for a tree that yields no
     * elements.
     */
    public HashSet<UserNode> getTreeGroups() {
        if(!isList()) {
            return null;
        }

        HashSet<Element> elements = getTreeItems();

        if(elements.size()==0) {
            return null;
        }

        return UserNode.buildTrees(elements);
    }

    /**
     * Resolves only the first pair of the tree string, and returns null when either of its ids is
     * missing or negative.
     */
    public Element getTreeItem() {
        if(!isList()) {
            return null;
        }

        String tree = values.get("item_list_tree_tag");

        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tree);
        String catalogIdStr = tokenizer.nextToken(":");
        String elementIdStr = tokenizer.nextToken(";");

        int catalogId = StringUtils.parseIntOr(catalogIdStr, -1);
        int elementId = StringUtils.parseIntOr(elementIdStr, -1);

        if(catalogId<0||elementId<0) {
            return null;
        }

        Element el = Catalog.getElement(elementId, catalogId);

        return el;
    }

    public String getGoogleMapInfo() {
        return StringUtils.nonNullOr(values.get("item_google_map_info_html_tag"), "");
    }

    public String getIconResName() {
        return StringUtils.nonNullOr(values.get("icon_res_name_tag"), "");
    }

    public String getCaption() {
        return StringUtils.nonNullOr(values.get("item_caption_tag"), "");
    }

    /**
     * A missing or unparsable value gives priority 0.
     */
    public int getPriority() {
        return StringUtils.parseIntOr(values.get("item_priority_tag"), 0);
    }

    public String getUrlValue() {
        return StringUtils.nonNullOr(values.get("item_url_value_tag"), "");
    }

    public String getValue() {
        return StringUtils.nonNullOr(values.get("item_value_tag"), "");
    }

    public String getSecondLineCopyText() {
        return values.get("item_second_line_copy_text_tag");
    }

    /**
     * Returns the internal map itself, so changes made through it alter this item.
     */
    public HashMap<String, String> getMap() {
        return values;
    }

    /**
     * Only the key's presence counts; any value, even "", makes this true.
     */
    public boolean isActualizing() {
        return values.get("item_actualizing_tag") != null;
    }

    public boolean isAvatar() {
        return values.get("item_is_avatar_tag") != null;
    }

    /**
     * For example, an item with the list flag and tree but a count of "0", or a count that is
     * missing or not a number, is not a list.
     */
    public boolean isList() {
        if(values.get("item_is_list_tag")==null) {
            return false;
        }
        if(StringUtils.parseIntOr(values.get("item_list_count_tag"), 0)<=0) {
            return false;
        }
        if (values.get("item_list_tree_tag") == null) {
            return false;
        }
        return true;
    }

    public boolean isText() {
        return values.get("item_is_text_tag") != null;
    }
}
