/*
 * Holds one page of Notice entries for a peer, with the page size and page offset parsed from the
 * peer id by Element.parseTalvovanId. appendEntries merges each new batch into the list. Before
 * merging, it drops a trailing expanded entry. If asked, it then adds a terminating Notice whose
 * order and debug tag carry the running loaded count. Finally it re-sorts the whole list with
 * ContactListAdapter.ContactComparator. canLoadMore looks only at the last entry. setFinished
 * makes getPageSize and getPageInfo report a page size of 0.
 */
package ru.talvovan.app_288000059642.adapters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.CatalogPanel.MembersTask;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;

/**
 * Holds a chunk of history entries together with its paging parameters.
 */
public class HistoryChunk {
    private int pageSize;
    private int position;
    /**
     * Counts every entry passed to appendEntries, not the list size, so it can differ from
     * getEntryCount. Example: 5 entries appended with terminate gives loadedCount 5 and 6 list
     * items; 3 more give loadedCount 8.
     */
    private int loadedCount; // in entries
    private boolean outgoing;
    private int pageOffset;
    private String peerId;
    private String title;
    private String subtitle;
    private String footer;
    private String debugNote;

    /**
     * When true, getPageSize and getPageInfo report 0 instead of the parsed page size.
     */
    private boolean finished;
    private ArrayList<Notice> entries;

    /**
     * Store chunk parameters and prepare its body to load contained entries.
     *
     * @param isOutgoing True if entries in chunk are outgoing
     * @param chunkTitle Title of the chunk
     * @param pageKey Key from which page size and page offset are parsed
     * @param chunkSubtitle Optional subtitle
     * @param groupTitle Not used
     * @param chunkFooter Optional footer
     */
    public HistoryChunk(boolean isOutgoing, String chunkTitle, String pageKey, String chunkSubtitle, String groupTitle, String chunkFooter) {
        outgoing = isOutgoing;
        title = chunkTitle;
        subtitle = chunkSubtitle;
        footer = chunkFooter;
        // The page key is stored as the peer id, and pageSize and pageOffset are parsed from it;
        // if parsing fails, both stay 0.
        setPeerId(pageKey);
    }

    public void appendEntries(ArrayList<Notice> adds, boolean terminate, String term) {
        // A null or empty batch changes nothing, and no terminating Notice is added even when
        // terminate is true.
        if (null == adds || adds.size() == 0) {
            return;
        }
        // The running total comes from loadedCount, so the placeholder entry is never counted.
        int oldSize = loadedCount;
        if (null != entries && entries.size() > 0) {
            int eix = entries.size() - 1;
            Notice lastEntry = entries.get(eix);
            if (null != lastEntry && lastEntry.expanded) {
                entries.remove(eix); // remove last expanded placeholder
            }
        }
        // store entries
        if (null == entries) {
            entries = new ArrayList<Notice>();
        }
        entries.addAll(adds);
        loadedCount = oldSize + adds.size();
        if (terminate) {
            Notice ntc = new Notice(outgoing, "", "", "", "", "",
                    true, peerId, -1);
            // The terminator's order is the new loaded count, e.g. 8 after 5 + 3 appended entries;
            // the comparator below uses it to place the entry.
            ntc.setOrder(loadedCount);
            // The debug tag joins term and a members URL built from peerId, using the loaded count
            // as its offset.
            ntc.setDebugTag(String.format("%s\r\n%s", term,
                    MembersTask.buildMembersUrl(peerId, loadedCount, false, false)));
            entries.add(ntc);
        }
        // Sorting runs after every append, so the final position of new entries and of the
        // terminator depends on the comparator.
        Collections.sort(entries, new ContactListAdapter.ContactComparator());
    }

    public boolean canLoadMore() {
        // With nothing loaded yet, more can always be requested, so the first page can be fetched.
        if (null == entries || entries.size() == 0) {
            return true;
        }
        Notice ntc = entries.get(entries.size() - 1);
        // A null last entry stops further loading, and an expanded last entry does too.
        return ntc == null ? false : !ntc.isExpanded();
    }

    public int getPageSize() {
        if (finished) {
            return 0;
        }
        return pageSize;
    }

    public int getPosition() {
        return position;
    }

    public int getEntryCount() {
        return null == entries ? 0 : entries.size();
    }

    public int getPageOffset() {
        return pageOffset;
    }

    public String getFooter() {
        return footer;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * Return HistoryChunk's title, or pageOffset if none has been set.
     * @return String title/pageOffset
     */
    public String getTitle() {
        return StringUtils.isBlank(title) ? String.valueOf(pageOffset) : title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public SessionManager.IntPair getPageInfo() {
        // The size part is 0 once the chunk is finished, while the offset stays as parsed.
        return new SessionManager.IntPair(getPageSize(), getPageOffset());
    }

    public ArrayList<Notice> getEntries() {
        return entries;
    }

    public Iterator<Notice> entryIterator() {
        // Creates the list on demand so the iterator is never null; getEntries can still return
        // null before the first append.
        if (null == entries) {
            entries = new ArrayList<Notice>();
        }
        return entries.iterator();
    }

    public boolean isFinished() {
        return finished;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public void setDebugNote(String dn) {
        debugNote = dn;
    }

    public void setPeerId(String id) {
        peerId = id;
        // A null parse result leaves the previous pageSize and pageOffset unchanged.
        SessionManager.IntPair lim = Element.parseTalvovanId(id);
        if (null != lim) {
            pageSize = lim.x;
            pageOffset = lim.y;
        }
    }

    public void setFinished(boolean value) {
        finished = value;
    }

    public void logDebugNote() {
        if (null != debugNote) {
            // Logs only after a note has been set through setDebugNote.
            AppLogger.logWarning("UCVC>>", debugNote);
        }
    }
}
