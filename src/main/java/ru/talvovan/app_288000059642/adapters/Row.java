package ru.talvovan.app_288000059642.adapters;

/**
 * One row of a search or contact result list: a found element, a search history entry (isHistory,
 * isHeader for the history caption) or the trailing "more" row (isMore), which carries the offset
 * of the next page.
 */
public class Row {
    public boolean isHistory;
    public boolean isHeader;
    public String caption;
    public String subCaption;
    public String avatarKey;
    public int elementId;
    public int elementType;
    public int searchType;
    public int numFound;
    public String searchText;

    public boolean isMore = false;
    public int offset = 0;
    public String addParams = null;

    /** Row found in the locally loaded catalog rather than by the server search. */
    public boolean isCatalogItem = false;
    public boolean isFired = false;
    public String iconName = null;

    public Row(boolean isHistory, boolean isHeader, String caption, String subCaption, String avatarKey,
               int elementId, int elementType, int searchType, int numFound, String searchText) {
        this.isHistory = isHistory;
        this.isHeader = isHeader;
        this.caption = caption;
        this.subCaption = subCaption;
        this.avatarKey = avatarKey;
        this.elementId = elementId;
        this.elementType = elementType;
        this.searchType = searchType;
        this.numFound = numFound;
        this.searchText = searchText;
    }
}
