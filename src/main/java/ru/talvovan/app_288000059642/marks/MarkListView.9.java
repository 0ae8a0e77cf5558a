package ru.talvovan.app_288000059642.marks;

import android.database.Cursor;
import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;

public class MarkListView implements View.OnClickListener {
    public int chatId = -1;
    public int currentElementId = -1;
    private ArrayList<SearchItem> marks;
    private ArrayList<SearchItem> allMarks;
    private MarkListAdapter adapter = null;
    private LinearLayout headerLayout1 = null;
    private Spinner spinner = null;
    private LinearLayout headerLayout2 = null;
    private int selectionIndex = -1;
    private String helperText = null;
    private int selectionFlag = 0;
    private boolean isHidden = false;
    private String strAllMarks = "";
    private LinkedHashMap<Object, String> invulnImages = new LinkedHashMap<>();

    private boolean resourceIconsInitialized = false;

    private BaseActivity activity;

    public static class LoadMarksTask2 extends BaseAsyncTask {
        // Positive once loading should stop; checked between rows and steps.
        private int cancelRequested;
        private List<SearchItem> marks = new ArrayList<>();
        private String flagList = null;
        private String rflagList = null;
        private String releaseKey = null;
        private MarkListView owner;
        private int chatId;
        private int currentElementId;

        /**
         * chatId and currentElementId are copied here, so changing them on the view later does not
         * affect a load that is already running.
         */
        public LoadMarksTask2(MarkListView pmc) {
            super();
            owner = pmc;
            chatId = pmc.chatId;
            currentElementId = pmc.currentElementId;
            String allMarksText = pmc.strAllMarks;
        }

        private void clearLists() {
            marks.clear();
        }

        /**
         * Builds the color filter spec for the current element. The list always starts with 0, so
         * the spec gets at least one entry even when the query returns no rows. Only positive
         * colors are added after it, and repeated colors are kept as they come.
         */
        private String getFlagSetForFilter() {
            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(Integer.valueOf(0));
            Cursor cursor = null;

            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectColorsForElement(chatId, currentElementId));
                if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
                    do {
                        // On cancel, the colors collected so far are still turned into a spec.
                        if (cancelRequested > 0) {
                            break;
                        }
                        int color = cursor.getInt(0);
                        if (color > 0) {
                            colors.add(Integer.valueOf(color));
                    }
                } while (cursor.moveToNext());
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return MarkListView.buildFilterImageSpec(colors);
        }

        @Override
        public boolean isReady() {
            // Not ready once the owner is gone or its activity is no longer alive. Both ends of
            // the task check this before touching the view.
            MarkListView view = owner;
            return (view != null) && (BaseActivity.isAlive(view.activity));
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (!isReady()) return null;
            clearLists();

            Element element = Catalog.getElement(chatId, currentElementId);

            SessionManager.logEvent("MARKSTEST","before query getAllMarksForElement no reload folder");

            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.buildMarkListQuery(element, -1, -1, 0, 0, true));

                // Columns are read by position 0 to 9, so the select list built by
                // buildMarkListQuery must keep this order.
                if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
                    do {
                        // Returning here skips the sort and both filter specs, which then stay
                        // null. The finally block still closes the cursor.
                        if (cancelRequested > 0) return null;

                        int id = cursor.getInt(0);
                        int flag = cursor.getInt(1);
                        int createdAt = cursor.getInt(2);
                        int parentId = cursor.getInt(3);
                        int tag = cursor.getInt(4);
                        int counter = cursor.getInt(5);
                        String text = cursor.getString(6);
                        int template = cursor.getInt(7);
                        int reminderAt = cursor.getInt(8);
                        int reminderState = cursor.getInt(9);

                        // Rows with a negative parentId are treated as deleted and are only
                        // logged, not listed.
                        boolean isValid = (parentId >= 0);
                        if (isValid) {
                            marks.add(new SearchItem(element, id, text, tag, counter, parentId, flag, createdAt,
                                    template, -1, false, false, reminderAt, reminderState));
                        } else {
                            AppLogger.logInfo("EMRC", "deleted mark ");
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            SessionManager.logEvent("MARKSTEST","after query getAllMarksForElement no reload folder parse");

            if (cancelRequested > 0) return null;
            // Sorting runs before the flag set is built and before anything is handed to the
            // owner, so the panel always receives marks in MarkOrderComparator order.
            Collections.sort(marks, new MarkOrderComparator());

            SessionManager.logEvent("MARKSTEST","after no reload folder marks sort");
            if (cancelRequested > 0) return null;
            flagList = getFlagSetForFilter();

            SessionManager.logEvent("MARKSTEST","after getFlagResourceForFilter");

            rflagList = MarkListView.buildReminderFilterSpec(currentElementId, chatId);

            SessionManager.logEvent("MARKSTEST","after getReminderResourceForFilter");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            SessionManager.logEvent("MARKSTEST",toString() + " onPostExecute");
            try {
                if (!isReady()) return;
                // A cancelled load still runs the code below, but with an empty list, so the
                // owner's marks are cleared rather than left partly filled.
                if (cancelRequested > 0) {
                    clearLists();
                }

                owner.allMarks.clear();
                owner.allMarks.addAll(marks);
                // The filtered list is emptied and the panel refreshed before the filters are
                // rebuilt, and applyFilterParams runs last so it works on the new allMarks.
                owner.marks.clear();
                owner.updateMarksPanel();

                if (owner.adapter != null) {
                    owner.adapter.notifyDataSetChanged();
                }

                owner.updateFirstFilters(flagList, rflagList);

                owner.bindMarkRow(null);
                owner.applyFilterParams(null);
            } finally {
                // This is in finally so the waiting key is released on every path, including when
                // the activity has already died.
                JobWorker.removeWaitingKey(releaseKey);
            }
        }
    }

    public static final class MarkOrderComparator implements Comparator<SearchItem> {
        @Override
        public int compare(SearchItem m1, SearchItem m2) {
            if ((m1 == null) && (m2 == null)) return 0;
            if (m2 == null) return -1;
            if (m1 == null) return 1;

            boolean p1 = m1.isPinned;
            boolean p2 = m2.isPinned;

            if ((p1) && (!p2)) return -1;
            if ((p2) && (!p1)) return 1;

            boolean hasFlag = m1.hasFlag;
            boolean emptyFlag = m2.hasFlag;

            if (hasFlag != emptyFlag) return  (hasFlag) ? -1 : 1;
            else if (hasFlag) {
                return m1.flag - m2.flag;
            } else {
                return m2.displayTime() - m1.displayTime();
            }
        }
    }

    public static class FilterParams {
        public boolean enabled;
        public boolean selected;
        public String title;
        public int type;
        public int start;
        public int end;
        public int offset;
        public int count;
        public String value;

        public FilterParams(boolean enabled, boolean selected, Element element, String title, int type, int start, int end, int offset, int count, String value) {
            this.enabled = enabled;
            this.selected = selected;
            this.title = title;
            this.type = type;
            this.start = start;
            this.end = end;
            this.offset = offset;
            this.count = count;
            this.value = value;
        }
    }

    public interface SelectionListener {
        void onChanged(int position, int value);
    }

    public interface AnchorProvider {
        Point getAnchor();
    }

    public static interface ActionListener {
        void onDone();
    }

    public static interface ActionCallback {
        void onDone();
    }

}
