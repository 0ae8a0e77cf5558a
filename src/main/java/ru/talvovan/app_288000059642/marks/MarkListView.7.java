package ru.talvovan.app_288000059642.marks;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class MarkListView implements View.OnClickListener {
    private BaseActivity activity;
    private LinearLayout contentLayout2 = null;
    private LinearLayout headerLayout3 = null;
    private LinearLayout controlsLayout = null;
    private LinearLayout inputLayout = null;
    private LinearLayout counterLayout = null;
    private TextView counterText = null;
    private ImageView deleteIcon = null;
    private ImageView reminderIcon = null;
    private TextView titleText = null;
    private LinearLayout folderLayout = null;
    private Spinner fieldSpinner = null;
    private ImageButton cancelButton = null;
    private ImageButton bottomButton = null;
    private EditTextWithKeyPrelistener messageInput = null;
    private LinearLayout attachmentsLayout = null;
    private BaseFragment session;
    private ArrayList<SpinnerItem> attachedItems;
    public interface ActionListener {
        void onDone();
    }

    public interface SelectionListener {
        void onChanged(int first, int second);
    }

    private Element.ChildElement currentFolder = null;
    /**
     * currentFileId and currentElementId2 carry maxRow and maxKey from one load to the next, so
     * later loads can ask only for newer rows.
     */
    private int currentFileId = -1;
    private int currentElementId2 = -1;
    public int chatId = -1;
    public int currentElementId = -1;
    private String flagText = null;
    private int activeFilterCount = 0;
    private int filterMode = 0;
    private boolean favorite = false;
    private int currentIndex = -1;
    private String elementLabel = "";
    private LinkedHashMap<Object, String> attachedUris = new LinkedHashMap<Object, String>();
    private TextView counterView;
    private MarkListAdapter adapter;
    private View.OnClickListener clickListener;
    private boolean dirty = false;
    private boolean isSearchMode = false;
    private ArrayList<SearchItem> allMarks;
    private ArrayList<SearchItem> marks;

    public static class SearchLoadTask extends BaseAsyncTask {
        private List<SearchItem> results = new ArrayList<SearchItem>();
        private List<SearchItem> pending = new ArrayList<SearchItem>();
        private MarkListView owner;
        private int chatId;
        private int elementId;
        private int maxRow;
        private int maxKey;
        private int batchSize;
        private int batchOffset;
        private boolean checkRange;
        private String tagPrefix;
        private SearchItem anchor;
        private String statusText = null;
        private String summary = null;
        private String title = null;
        private Element.ChildElement parentNode;
        private FilterParams state = null;

        /**
         * Snapshots the owner's lists and paging state so the background thread works on its own
         * copies; the owner only sees the results when onPostExecute copies them back.
         */
        public SearchLoadTask(MarkListView owner) {
            this.owner = owner;
            if (owner.allMarks != null) {
                this.results.addAll(owner.allMarks);
            }
            if (owner.marks != null) {
                this.pending.addAll(owner.marks);
            }
            this.parentNode = owner.currentFolder;
            this.chatId = owner.chatId;
            this.elementId = owner.currentElementId;
            // Any non-zero filter count or mode, or the favorite flag, selects the filtered query
            // in doInBackground instead of reloadItems.
            this.batchSize = owner.activeFilterCount;
            this.batchOffset = owner.filterMode;
            this.checkRange = owner.favorite;
            this.maxRow = owner.currentFileId;
            this.maxKey = owner.currentElementId2;
            this.tagPrefix = owner.elementLabel;
            this.anchor = null;
            if (owner != null && owner.session != null) {
                this.title = owner.session.getTagString();
            }
            this.state = owner.pendingMarkClipboard;
        }

        // Non-zero once the load has been cancelled; checked between steps.
        private int cancelState;

        private void reset() {
            this.parentNode = null;
            this.maxRow = -1;
            this.maxKey = -1;
            this.pending.clear();
            this.results.clear();
        }

        /**
         * colorIds always starts with 0, so the spec is never built from an empty list. Only
         * positive colour ids are added after it. On cancel the loop stops and the spec is built
         * from what was read so far.
         */
        private String buildStatus() {
            ArrayList<Integer> colorIds = new ArrayList<Integer>();
            colorIds.add(0);
            Cursor c = null;
            try {
                c = DbHelper.queryRaw(SqlQueries.Marks.selectColorsForElement(this.chatId, this.elementId));
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        if (this.cancelState > 0)  break;
                        int colorId = c.getInt(0);
                        if (colorId > 0) {
                            colorIds.add(colorId);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return buildFilterImageSpec(colorIds);
        }

        /**
         * Returns null for a negative id or after cancellation. Callers recheck cancelState before
         * treating null as "new row". Linear scan over results.
         */
        private SearchItem findItem(int id) {
            if (this.cancelState > 0) {
                return null;
            }
            if (id < 0) {
                return null;
            }
            if (this.cancelState > 0) {
                return null;
            }
            for (int i1 = 0; i1 < this.results.size(); ++i1) {
                SearchItem item = this.results.get(i1);
                if (this.cancelState > 0) {
                    return null;
                }
                if (item != null && item.id == id) {
                    return item;
                }
            }
            return null;
        }

        private void reloadItems(boolean loadAll) {
            if (this.cancelState > 0) {
                return;
            }

            // maxKey and maxRow are the high-water marks passed to the range query; setting them
            // to -1 makes the query return every row instead of only newer ones.
            if (loadAll) {
                this.maxKey = -1;
                this.maxRow = -1;
                this.results.clear();
            }
            Element rootElement = Catalog.getElement(this.chatId, this.elementId);
            // Drops the folder entries built by the previous run before they are rebuilt below, so
            // they do not appear twice.
            this.results.removeAll(this.pending);
            if (this.cancelState > 0) {
                return;
            }
            this.pending.clear();
            boolean hasCurrentFolder = false;
            Element currentNode = null;
            int folderOrderNumber = 0;
            int fallbackOrder = 0;
            // A hidden folder counts as no folder, and the children of the root element are listed
            // instead. fallbackOrder stays 0 unless the first child is a ChildElement.
            if (this.parentNode != null && !this.parentNode.isHidden()) {
                hasCurrentFolder = true;
                currentNode = this.parentNode;
                folderOrderNumber = currentNode.getId();
                Element firstChild = currentNode.getFirstChild();
                if (firstChild instanceof Element.ChildElement) {
                    fallbackOrder = firstChild.getId();
                }
            }
            if (this.cancelState > 0) {
                return;
            }
            Element parentNode = currentNode == null ? rootElement : currentNode;
            if (parentNode != null) {
                for (Element linkedEl : parentNode.getChildLinks().getItems()) {
                    if (!(linkedEl instanceof Element.ChildElement) || linkedEl.isHidden()) {
                        continue;
                    }
                    if (this.cancelState > 0) {
                        return;
                    }
                    String st = MarkListAdapter.getMarkTitle(linkedEl);
                    // Folder entries have id -1 and cannot collide with the ids of mark rows found
                    // by findItem.
                    SearchItem searchItem = new SearchItem(
                            rootElement, -1, st,
                            -1,
                            -1,
                            0,
                            0,
                            0,
                            linkedEl.getId(),
                            folderOrderNumber,
                            true,
                            false,
                            -1,
                            -1);
                    this.pending.add(searchItem);
                }
            }
            if (hasCurrentFolder) {
                if (this.cancelState > 0) {
                    return;
                }
                // Header row for the open folder. It is built only inside a visible folder;
                // otherwise anchor stays null.
                this.anchor = new SearchItem(rootElement,
                        0, this.parentNode.getCaption(),
                        0,
                        0,
                        0,
                        0,
                        0,
                        fallbackOrder,
                        fallbackOrder,
                        true, true, -1, -1);
            }
            if (this.cancelState > 0) {
                return;
            }
            MarkManager.updateElementOrder(parentNode, this.pending);

            if (this.cancelState > 0) {
                return;
            }

            int maxRowTime = -1;
            int maxChangeCount = -1;
            if (this.cancelState > 0) {
                return;
            }
            Cursor c = null;
            try {

                c = DbHelper.queryRaw(SqlQueries.Marks.buildMarkRangeQuery(rootElement, this.maxKey, this.maxRow, loadAll));
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        if (this.cancelState > 0) {
                            return;
                        }
                        int idx = 0;
                        int id = c.getInt(idx++);
                        int startTime = c.getInt(idx++);
                        int currentTime = c.getInt(idx++);
                        int rowTime = c.getInt(idx++);
                        int viewHint = c.getInt(idx++);
                        int status = c.getInt(idx++);
                        String text = c.getString(idx++);
                        int importance = c.getInt(idx++);
                        int count = c.getInt(idx++);
                        int orderNumber = c.getInt(idx++);
                        SearchItem existing = this.findItem(id);
                        // A row is added only if it is not deleted (rowTime >= 0), not already
                        // listed, and belongs to the folder being shown.
                        boolean shouldAdd = (rowTime >= 0) && existing == null && orderNumber == folderOrderNumber;
                        boolean processed;
                        if (shouldAdd) {
                            if (this.cancelState > 0) {
                                return;
                            }
                            SearchItem rowInfo = new SearchItem(
                                    rootElement,
                                    id,
                                    text,
                                    viewHint,
                                    status,
                                    rowTime,
                                    startTime,
                                    currentTime,
                                    folderOrderNumber,
                                    -1,
                                    false,
                                    false,
                                    importance,
                                    count
                            );
                            this.results.add(rowInfo);
                            processed = true;
                        } else if (this.cancelState > 0) {
                            return;
                        } else if (existing != null) {
                            if (this.cancelState > 0) {
                                return;
                            }
                            // A known item is updated in place only while it stays in the same
                            // folder; a deleted row or one whose orderNumber no longer matches
                            // categoryLevel is dropped from the list.
                            if (rowTime > -1 && existing.categoryLevel == orderNumber) {
                                existing.fallbackTime = startTime;
                                existing.time = currentTime;
                                existing.badge = rowTime;
                                existing.status = viewHint;
                                existing.deadline = status;
                                existing.text = text;
                                processed = true;
                            } else {
                                this.results.remove(existing);
                                processed = false;
                            }
                        } else {
                            // A row that is neither new nor already listed cannot be placed, so it
                            // is only logged and does not move the high-water marks.
                            AppLogger.logError("EMRC", this.tagPrefix + "!!! not found changed mark with id=" + String.valueOf(id));
                            processed = false;
                        }
                        // Only rows that were added or updated move the high-water marks. For
                        // example, rows with ids 5, 9, 7 and times 100, 120, 110 give maxKey 9 and
                        // maxRow 120, if those exceed the previous values.
                        if (processed) {
                            if (id > maxChangeCount) {
                                maxChangeCount = id;
                            }
                            if (currentTime > maxRowTime) {
                                maxRowTime = currentTime;
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (this.cancelState > 0) {
                return;
            }
            if (maxChangeCount > this.maxKey) {
                this.maxKey = maxChangeCount;
            }
            if (this.cancelState > 0) {
                return;
            }
            if (maxRowTime > this.maxRow) {
                this.maxRow = maxRowTime;
            }
            if (this.cancelState > 0) {
                return;
            }
            // The folder entries are merged back in and the combined list is sorted. pending is
            // sorted too because it becomes the owner's marks list.
            this.results.addAll(this.pending);
            if (this.cancelState > 0) {
                return;
            }
            Collections.sort(this.results, new MarkOrderComparator());
            if (this.cancelState > 0) {
                return;
            }
            Collections.sort(this.pending, new MarkOrderComparator());
            if (this.cancelState > 0) {
                return;
            }
            SqlQueries.Marks.countForElement(this.elementId, this.chatId);
        }

        private void copyToOwner() {
            if (this.owner == null) {
                return;
            }
            this.owner.currentFolder = this.parentNode;
            this.owner.currentFileId = this.maxRow;
            this.owner.currentElementId2 = this.maxKey;
        }

        @Override
        public boolean isReady() {
            // Results are dropped if the activity has gone away, so views of a destroyed screen
            // are never touched.
            return this.owner != null && BaseActivity.isAlive(this.owner.activity);
        }

        @Override
        protected Void doInBackground(Void ... voidArray) {
            if (!this.isReady()) {
                return null;
            }
            if (this.cancelState > 0) {
                return null;
            }
            Element rootElement = Catalog.getElement(this.chatId, this.elementId);
            // With filters set only the filtered marks are loaded; otherwise the whole list is reloaded.
            if (this.batchSize > 0 || this.batchOffset > 0 || this.checkRange) {
                Cursor c = null;
                try {
                    c = DbHelper.queryRaw(SqlQueries.Marks.buildMarkListQuery(rootElement, this.maxRow, this.maxKey, this.batchSize, this.batchOffset, false));
                    int maxRowTime = -1;
                    int maxRowId = -1;
                    if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                        do {
                            if (this.cancelState > 0) {
                                return null;
                            }
                            int idx = 0;
                            int id = c.getInt(idx++);
                            int startTime = c.getInt(idx++);
                            int currentTime = c.getInt(idx++);
                            int rowTime = c.getInt(idx++);
                            int viewHint = c.getInt(idx++);
                            int status = c.getInt(idx++);
                            String text = c.getString(idx++);
                            int importance = c.getInt(idx++);
                            int isDone = c.getInt(idx++);
                            int category = c.getInt(idx++);
                            if (this.checkRange) {
                                boolean hasPending = MarkManager.hasPendingMark(isDone, category);
                                if (!hasPending) {
                                    // continue in a do-while jumps to the while condition, so the
                                    // cursor still advances past a skipped row.
                                    continue;
                                }
                            }
                            boolean processed = false;
                            SearchItem item = this.findItem(id);
                            if (rowTime >= 0 && item == null) {
                                if (this.cancelState > 0) {
                                    return null;
                                }
                                SearchItem rowInfo = new SearchItem(
                                        rootElement,
                                        id,
                                        text,
                                        viewHint,
                                        status,
                                        rowTime,
                                        startTime,
                                        currentTime,
                                        importance,
                                        -1,
                                        false, false,
                                        isDone,
                                        category);
                                processed = true;
                                this.results.add(rowInfo);
                            }
                            else if (this.cancelState > 0) {
                                return null;
                            }
                            else if (item != null) {
                                // A negative rowTime on a known item removes it from the list.
                                if (rowTime > -1) {
                                    item.fallbackTime = startTime;
                                    item.time = currentTime;
                                    item.badge = rowTime;
                                    item.status = viewHint;
                                    item.deadline = status;
                                    item.text = text;
                                    item.categoryId = importance;
                                    processed = true;
                                } else {
                                    this.results.remove(item);
                                }
                            }
                            else {
                                AppLogger.logError("EMRC", this.tagPrefix + "!!! not found changed mark with id=" + String.valueOf(id));
                            }
                            if (processed) {
                                if (currentTime > maxRowTime) {
                                    maxRowTime = currentTime;
                                }
                                if (id > maxRowId) {
                                    maxRowId = id;
                                }
                            }
                        } while (c.moveToNext());
                    }
                    if (this.cancelState > 0) {
                        return null;
                    }
                    if (maxRowTime > this.maxRow) {
                        this.maxRow = maxRowTime;
                    }
                    if (this.cancelState > 0) {
                        return null;
                    }
                    if (maxRowId > this.maxKey) {
                        this.maxKey = maxRowId;
                    }
                    if (this.cancelState > 0) {
                        return null;
                    }
                    Collections.sort(this.results, new MarkOrderComparator());
                    if (this.cancelState > 0) {
                        return null;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                if (this.cancelState > 0) {
                    return null;
                }
                this.reloadItems(false);
            }
            if (this.cancelState > 0) {
                return null;
            }
            this.statusText = buildStatus();
            this.summary = MarkListView.getMarkIcons(this.elementId, this.chatId);
            return null;
        }

        @Override
        protected void onPostExecute(Void voidArg) {
            try {
                if (!this.isReady()) {
                    return;
                }
                if (this.cancelState > 0) {
                    // A cancelled run may have stopped halfway, so its lists and high-water marks
                    // are discarded; copyToOwner then hands -1 marks back, and the next load
                    // starts from scratch instead of resuming from a partial position.
                    this.reset();
                }
                this.copyToOwner();
                // Keeps the owner's list objects and replaces their contents; allMarks and marks
                // must already be non-null here.
                this.owner.allMarks.clear();
                this.owner.allMarks.addAll(this.results);
                this.owner.marks.clear();
                this.owner.marks.addAll(this.pending);
                if (this.owner.adapter != null) {
                    this.owner.adapter.notifyDataSetChanged();
                }
                this.owner.updateMarksPanel();
                this.owner.updateFirstFilters(this.statusText, this.summary);
                this.owner.bindMarkRow(this.anchor);
                this.owner.applyFilterParams(this.state);
            } finally {
                // In finally so the waiting key added in onPreExecute is always removed, even when
                // the activity is gone or an update below throws.
                JobWorker.removeWaitingKey(this.title);
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears any earlier cancellation so the steps in doInBackground run.
            this.cancelState = 0;
            JobWorker.addWaitingKey(this.title);
            AppLogger.logInfo("EMRC", this.toString() + " onPreExecute");
        }
    }

    private FilterParams pendingMarkClipboard = null;

    public static class FilterParams {

        public boolean isCopy;
        public boolean isLocked;
        public String itemName;
        public int elementType;
        public int elementIndex;
        public int depth;
        public int folderId;
        public int count;
        public String title;

        public FilterParams(boolean isCopied, boolean isLocked, Element template, String itemName, int depth,
                            int count, int folderId, int elementIndex, int elementType, String title) {
            this.isCopy = isCopied;
            this.isLocked = isLocked;
            this.itemName = itemName;
            this.elementType = elementType;
            this.elementIndex = elementIndex;
            this.depth = depth;
            this.folderId = folderId;
            this.count = count;
            this.title = title;
        }
    }

    /**
     * Runs at most once: isSearchMode is set at the end, and every later call returns at the first
     * check. It gives contentLayout2 full width and the measured height of inputLayout.
     */
    public void fixNavWidth() {
        if (this.isSearchMode) return;
        if (this.inputLayout == null)  return;
        if (this.contentLayout2 == null) return;
        int curWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        this.inputLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int curHeight = this.inputLayout.getMeasuredHeight();
        LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(curWidth, curHeight);
        this.contentLayout2.setLayoutParams(lpView);
        this.isSearchMode = true;
    }


    /**
     * Button tags hold numeric strings. A missing or unparsable tag counts as 0. The tags must be
     * Strings, and messageInput and both buttons must already be bound.
     */
    public boolean hasAnyFilter() {
        String messageInputTxt = this.messageInput.getText().toString();
        String cancelBtnTag = (String) this.cancelButton.getTag();
        int cancelBtnTagInt = cancelBtnTag != null ? StringUtils.parseInt(cancelBtnTag, 0) : 0;
        String bottomBtnTag = (String) this.bottomButton.getTag();
        int bottomBtnTagInt = bottomBtnTag != null ? StringUtils.parseInt(bottomBtnTag, 0) : 0;
        int tagCount = getTagCount();
        return messageInputTxt.length() != 0 || cancelBtnTagInt > 0 || bottomBtnTagInt > 0 || tagCount > 0;
    }

    public void updateCounter() {
        if (this.inputLayout == null) {
            return;
        }
        // The counter is hidden when the list is empty or nothing is selected (currentIndex -1).
        boolean elemExists = this.currentIndex >= 0;
        if (this.allMarks.size() <= 0 || !elemExists) {
            this.counterLayout.setVisibility(View.GONE);
        } else {
            // Shown 1-based: currentIndex 0 of 5 marks reads "1 из 5".
            String st1 = String.valueOf(this.currentIndex + 1);
            String st2 = String.valueOf(this.allMarks.size());
            this.counterText.setText(String.format("%s из %s", st1, st2));
            TextStyleUtils.setSmallTextSize(this.counterText);
            this.counterLayout.setVisibility(View.VISIBLE);
            // True when at least one mark follows the current one. With 5 marks, index 3 gives 5 -
            // 3 = 2 > 1 (true) and index 4 gives 1 (false).
            boolean b2 = this.currentIndex >= 0 && this.allMarks.size() - this.currentIndex > 1;
            // True when a mark precedes the current one.
            boolean b3 = this.currentIndex > 0;
            if (this.deleteIcon != null) {
                int deleteId = b2 ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                Drawable deleteDrawable = DrawableUtils.getDrawable(this.activity, deleteId);
                if (deleteDrawable != null) {
                    // Copies and mutates the drawable so that changing this view's background does
                    // not alter the shared constant state used by other views of the same
                    // resource.
                    deleteDrawable = deleteDrawable.getConstantState().newDrawable().mutate();
                    WebCompat.setBackgroundCompat(this.deleteIcon, deleteDrawable);
                }
            }
            if (this.reminderIcon != null) {
                int reminderId = b3 ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                Drawable reminderDrawable = DrawableUtils.getDrawable(this.activity, reminderId);
                if (reminderDrawable != null) {
                    reminderDrawable = reminderDrawable.getConstantState().newDrawable().mutate();
                    WebCompat.setBackgroundCompat(this.reminderIcon, reminderDrawable);
                }
            }
        }
    }
}
