/*
 * Holds one notice's display data. setAddress parses the address through Element.parseTalvovanId
 * into slotCount and slotIndex, which then drive equality, hashing and the last-resort display
 * text. An expanded notice reports a count of zero. Two notices therefore compare equal when index
 * and visible count match, whatever their text.
 */
package ru.talvovan.app_288000059642.adapters;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.utils.AppLogger;

public class Notice {
    private int slotCount;
    private int slotIndex;
    private int order;
    boolean expanded;

    private String address;
    private String caption;
    private String fallbackText;
    private String text;
    private String linkText;
    private String subtitle;
    private boolean active;
    private String debugTag;

    public Notice(boolean active, String address, String caption, String fallbackText, String text, String linkText,
                  boolean expanded, String subtitle, int order) {
        this.active = active;
        this.caption = caption;
        this.fallbackText = fallbackText;
        this.text = text;
        this.linkText = linkText;
        this.expanded = expanded;
        this.subtitle = subtitle;
        this.order = order;
        // Called after the other fields are assigned. When parsing returns null, slotCount and
        // slotIndex keep their previous values, which are 0 for a new object.
        setAddress(address);
    }

    public String getCaption() {
        return caption;
    }

    public int getCount() {
        // Expanded notices hide their count, so getCount, equals and hashCode all see 0 for them.
        return expanded ? 0 : slotCount;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public String getLinkText() {
        return StringUtils.orDefault(linkText, "");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || Notice.class != other.getClass()) return false;

        Notice notice = (Notice) other;
        // Only slotIndex and the visible count take part. Caption, text and address are ignored,
        // which matches hashCode.
        if (slotIndex != notice.slotIndex) return false;
        return getCount() == notice.getCount();
    }

    @Override
    public int hashCode() {
        // Built from the same two values equals compares, so equal notices hash alike.
        return 31 * slotIndex + getCount();
    }

    public String getDisplayText() {
        // Falls back in order: text, then fallbackText, then the slot index. With both strings
        // empty and slotIndex 3, the result is "3".
        String s = text;
        if (StringUtils.isEmpty(s)) {
            s = fallbackText;
        }
        if (StringUtils.isEmpty(s)) {
            s = String.valueOf(slotIndex);
        }
        return s;
    }


    public int getOrder() { return order; }

    public String getSubtitle() { return subtitle; }

    public String getAddress() { return address; }

    public boolean isActive() { return active; }

    public boolean isExpanded() {
        return expanded;
    }

    public void setDebugTag(String debugTag) { this.debugTag = debugTag; }

    public void setAddress(String aAddress) {
        address = aAddress;

        IntPair p = Element.parseTalvovanId(address);
        if (p != null) {
            slotCount = p.x;
            slotIndex = p.y;
        }
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void logDebugTag() {
        // Logs only after setDebugTag has supplied a non-null tag.
        if (debugTag != null) {
            AppLogger.logWarning("UCVC>>", debugTag);
        }
    }
}
