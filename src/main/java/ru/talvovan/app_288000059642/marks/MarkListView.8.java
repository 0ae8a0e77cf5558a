package ru.talvovan.app_288000059642.marks;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.Element.ChildElement;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.JobWorker;

public class MarkListView implements View.OnClickListener {

	private BaseActivity activity;
	private BaseFragment session;


	private Spinner spinner = null;
	private LinearLayout controlsLayout = null;
	private TextView titleText = null;
	private LinearLayout folderLayout = null;
	private Spinner fieldSpinner = null;
	private LinearLayout attachmentsLayout = null;
	private float density;
	private View.OnClickListener clickListener;
	private ArrayList<SearchItem> allMarks;
	private ArrayList<SearchItem> marks;
	private MarkListAdapter adapter;
	private ChildElement currentFolder = null;
	private int currentFileId = -1;
	private int currentElementId2 = -1;
	private String flagText = null;
	private int activeFilterCount = 0;
	private int filterMode = 0;
	private boolean hasDateFilter = false;
	private boolean favorite = false;
	private TextView counterView;
	private PopupWindow popup = null;
	private boolean isEditing = false;
	private int currentIndex = -1;
	private String elementLabel = "";
	private LinkedHashMap<Object, String> attachedUris = new LinkedHashMap<Object, String>();

	public int chatId = -1;
	public int currentElementId = -1;
	public int pendingRow = -1;
	public int parentType = -1;
	public int logEmrcEvent = -1;
	private FilterParams pendingMarkClipboard = null;
	private boolean dirty = false;

	public interface SelectionListener {

		public void onChanged(int id, int id2);
	}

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

		public FilterParams(boolean isCopy, boolean isLocked, Element element, String itemName, int elementType, int elementIndex, int depth, int folderId, int count, String title) {
			this.isCopy = isCopy;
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

	public static class LoadMarksTask extends BaseAsyncTask {

		private MarkListView view;
		private List<SearchItem> marks = new ArrayList<SearchItem>();
		private List<SearchItem> folderMarks = new ArrayList<SearchItem>();
		private boolean restoreSelection;
		private int position;
		private IntPair request = null;
		private int elementId;
		private int elementType;
		private int minFlag;
		private int minReminder;
		private boolean filterByDate;
		private int maxPriority;
		private int maxMarkId;
		private String filterText;
		private ChildElement folder;
		private boolean reloadFolder;
		private boolean silent = false;
		private boolean loadResources;
		private String flagResource = null;
		private String reminderResource = null;
		private SearchItem navigationItem;
		private String filterIds = null;
		private FilterParams savedState = null;
		// Non-zero aborts loading at the next check.
		private int cancelled;

		/**
		 * Takes a snapshot of the view's lists and filter state so the background work reads only
		 * task fields. The lists are copied by contents, so the items themselves stay shared with
		 * the view.
		 */
		public LoadMarksTask(MarkListView view, boolean restoreSelection, int position, IntPair request, boolean reloadFolder, boolean loadResources, boolean silent) {
			this.view = view;
			this.restoreSelection = restoreSelection;
			this.position = position;
			this.request = request;
			if (view.allMarks != null) {
				marks.addAll(view.allMarks);
			}
			if (view.marks != null) {
				folderMarks.addAll(view.marks);
			}
			this.elementId = view.chatId;
			this.elementType = view.currentElementId;
			this.minFlag = view.activeFilterCount;
			this.minReminder = view.filterMode;
			this.filterByDate = view.favorite;
			this.maxPriority = view.currentFileId;
			this.maxMarkId = view.currentElementId2;
			this.filterText = view.elementLabel;
			this.folder = view.currentFolder;
			this.reloadFolder = reloadFolder;
			this.loadResources = loadResources;
			this.navigationItem = null;
			this.silent = silent;
			if (view != null && view.session != null) {
				this.filterIds = view.session.getTagString();
			}
			this.savedState = view.pendingMarkClipboard;
		}

		private void reset() {
			folder = null;
			maxPriority = -1;
			maxMarkId = -1;
			folderMarks.clear();
			marks.clear();
		}

		/**
		 * Builds the filter image spec from the element's mark ids. The list always starts with 0,
		 * so it is never empty. Ids of 0 or below are skipped. On cancellation it stops early and
		 * returns whatever was collected so far.
		 */
		private String queryIdList() {
			ArrayList<Integer> marks = new ArrayList<Integer>();
			marks.add(0);
			Cursor cursor = null;
			try {
				cursor = DbHelper.queryRaw(SqlQueries.Marks.selectColorsForElement(elementId, elementType));
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					do {
						if (cancelled > 0)
							break;
						int id = cursor.getInt(0);
						if (id > 0)
							marks.add(id);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return MarkListView.buildFilterImageSpec(marks);
		}

		/**
		 * Linear scan of the snapshot that returns the first item with a matching id. It returns
		 * null for a negative id, when nothing matches, or once the task is cancelled.
		 */
		private SearchItem findMarkById(int id) {
			if (cancelled > 0)
				return null;
			SearchItem mark = null;
			if (id < 0) {
				return mark;
			}
			if (cancelled > 0)
				return null;
			for (int i = 0; i < marks.size(); i++) {
				SearchItem m = marks.get(i);
				if (cancelled > 0)
					return null;
				if ((m != null) && (m.id == id)) {
					mark = m;
					break;
				}
			}
			return mark;
		}

		/**
		 * Incremental reload. Unless fullReload is set, existing marks are kept and the query only
		 * asks for rows beyond the maxMarkId/maxPriority watermarks. A full reload resets both
		 * watermarks to -1 and clears the list.
		 */
		private void reloadMarks(boolean fullReload) {
			if (cancelled > 0)
				return;
			boolean reloadAll = false;
			if (fullReload) {
				maxMarkId = -1;
				maxPriority = -1;
				marks.clear();
				reloadAll = true;
			}
			Element parent = Catalog.getElement(elementId, elementType);
			// Folder entries from the previous pass are taken out here and rebuilt below. They are
			// appended again before sorting, so they are never duplicated.
			marks.removeAll(folderMarks);
			if (cancelled > 0)
				return;
			folderMarks.clear();
			Element ownMarkFolders = parent;
			int grandFolderNumber = 0;
			int parentFolderId = 0;
			boolean hasFolderUpItem = false;
			// A deleted folder is ignored and the parent's own children are listed instead. In
			// that case no "up" item is shown.
			if (folder != null && !folder.isDeleted()) {
				ownMarkFolders = folder;
				hasFolderUpItem = true;
				parentFolderId = ownMarkFolders.getId();
				Element grandFolder = ownMarkFolders.getFirstChild();
				// The "up" entry points at the folder's first child. It uses 0 when that child is
				// not a ChildElement.
				grandFolderNumber = grandFolder instanceof ChildElement ? grandFolder.getId() : 0;
			}
			if (cancelled > 0)
				return;
			SessionManager.logEvent("MARKSTEST", "before ownMarkFolders");
			if (ownMarkFolders != null) {
				for (Element element : ownMarkFolders.getChildLinks().getItems()) {
					if (element instanceof ChildElement && !element.isDeleted()) {
						if (cancelled > 0)
							return;
						SearchItem item = new SearchItem(parent, -1, MarkListAdapter.getMarkTitle(element), -1, -1, 0, 0, 0, element.getId(), parentFolderId, true, false, -1, -1);
						folderMarks.add(item);
					}
				}
			}
			SessionManager.logEvent("MARKSTEST", "after ownMarkFolders");
			if (hasFolderUpItem) {
				if (cancelled > 0)
					return;
				navigationItem = new SearchItem(parent, 0, folder.getCaption(), 0, 0, 0, 0, 0, grandFolderNumber, grandFolderNumber, true, true, -1, -1);
			}
			SessionManager.logEvent("MARKSTEST", "after navigationFolderUpMarkItem");
			if (cancelled > 0)
				return;
			MarkManager.updateElementOrder(ownMarkFolders, folderMarks);
			SessionManager.logEvent("MARKSTEST", "after setPriorityToFolders");
			if (cancelled > 0)
				return;
			if (cancelled > 0)
				return;
			Cursor cursor0 = null;
			int newMaxPriority = -1;
			int newMaxMarkId = -1;
			try {
				cursor0 = DbHelper.queryRaw(SqlQueries.Marks.buildMarkRangeQuery(parent, maxMarkId, maxPriority, reloadAll));
				SessionManager.logEvent("MARKSTEST", "after query getAllMarksForElement");
				if (cursor0 != null && cursor0.getCount() > 0 && cursor0.moveToFirst()) {
					do {
						if (cancelled > 0)
							return;
						int id = cursor0.getInt(0);
						int date0 = cursor0.getInt(1);
						int dueDate = cursor0.getInt(2);
						int flagId = cursor0.getInt(3);
						int reminderN = cursor0.getInt(4);
						int alarmTaskId = cursor0.getInt(5);
						String text = cursor0.getString(6);
						int userNumber = cursor0.getInt(7);
						int groupId = cursor0.getInt(8);
						int categoryLevel = cursor0.getInt(9);
						SearchItem mark = findMarkById(id);
						// flagId >= 0 marks a live row. A row is added as new only when it is not
						// already known and belongs to the folder being shown.
						boolean hasNewMark = flagId >= 0;
						boolean folderChanged = hasNewMark && mark == null && categoryLevel == parentFolderId;
						boolean changedMark = false;
						if (!folderChanged) {
							if (cancelled > 0)
								return;
							if (mark != null) {
								if (cancelled > 0)
									return;
								// A known mark is updated in place only if it is still live and in
								// the same category. Otherwise it is dropped from the list.
								if (flagId > -1 && mark.categoryLevel == categoryLevel) {
									mark.fallbackTime = date0;
									mark.time = dueDate;
									mark.badge = flagId;
									mark.status = reminderN;
									mark.deadline = alarmTaskId;
									mark.text = text;
									changedMark = true;
								} else {
									marks.remove(mark);
								}
							} else {
								AppLogger.logError("EMRC", filterText + "!!! not found changed mark with id=" + String.valueOf(id));
							}
						} else {
							if (cancelled > 0)
								return;
							mark = new SearchItem(parent, id, text, reminderN, alarmTaskId, flagId, date0, dueDate, parentFolderId, -1, false, false, userNumber, groupId);
							marks.add(mark);
							changedMark = true;
						}
						// Only rows that were added or updated move the watermarks. Unmatched rows
						// are logged and leave the watermarks unchanged.
						if (changedMark) {
							if (dueDate > newMaxPriority) {
								newMaxPriority = dueDate;
							}
							if (id > newMaxMarkId) {
								newMaxMarkId = id;
							}
						}
					} while (cursor0.moveToNext());
				}
			} finally {
				if (cursor0 != null) {
					cursor0.close();
				}
			}
			SessionManager.logEvent("MARKSTEST", "after query getAllMarksForElement parse");
			if (cancelled > 0)
				return;
			// Watermarks only move forward. For example, with maxMarkId 40 and changed rows up to
			// id 57, it becomes 57. A pass that changes nothing keeps it at 40.
			if (newMaxMarkId > maxMarkId) {
				maxMarkId = newMaxMarkId;
			}
			if (cancelled > 0)
				return;
			if (newMaxPriority > maxPriority) {
				maxPriority = newMaxPriority;
			}
			if (cancelled > 0)
				return;
			marks.addAll(folderMarks);
			if (cancelled > 0)
				return;
			// Sorting happens after the folder entries are merged back, so folders and marks are
			// ordered together by MarkOrderComparator.
			Collections.sort(marks, new MarkOrderComparator());
			SessionManager.logEvent("MARKSTEST", "after ownMarks sort");
			if (cancelled > 0)
				return;
			Collections.sort(folderMarks, new MarkOrderComparator());
			SessionManager.logEvent("MARKSTEST", "after ownMarkFolders sort");
			if (cancelled > 0)
				return;
			if (!this.reloadFolder) {
				SqlQueries.Marks.countForElement(elementType, elementId);
			}
		}

		/**
		 * Writes the folder and watermarks back so the next task resumes incrementally. After
		 * reset() they are null and -1, which forces a full reload next time.
		 */
		private void saveState() {
			if (view == null)
				return;
			view.currentFolder = folder;
			view.currentFileId = maxPriority;
			view.currentElementId2 = maxMarkId;
		}

		/**
		 * Work is applied only while the owning activity is alive.
		 */
		@Override
		public boolean isReady() {
			return view != null && BaseActivity.isAlive(view.activity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isReady())
				return null;
			if (cancelled > 0)
				return null;
			if (reloadFolder) {
				reloadMarks(true);
			} else {
				// The filtered path always starts from an empty list with -1 watermarks.
				// folderMarks is left untouched and keeps its snapshot.
				marks.clear();
				maxPriority = -1;
				maxMarkId = -1;
				Element parent = Catalog.getElement(elementId, elementType);
				// With no flag, reminder or date filter active, this falls back to a full folder
				// reload.
				if (minFlag <= 0 && minReminder <= 0 && !filterByDate) {
					if (cancelled > 0)
						return null;
					reloadMarks(true);
					if (cancelled > 0)
						return null;
				} else {
					SessionManager.logEvent("MARKSTEST", "before query getAllMarksForElement no reload folder");
					Cursor cursor0 = null;
					try {
						cursor0 = DbHelper.queryRaw(SqlQueries.Marks.buildMarkListQuery(parent, maxPriority, maxMarkId, minFlag, minReminder, true));
						SessionManager.logEvent("MARKSTEST", "after query getAllMarksForElement no reload folder");
						if (cursor0 != null && cursor0.getCount() > 0 && cursor0.moveToFirst()) {
							do {
								if (cancelled > 0)
									return null;
								int count = cursor0.getInt(0);
								int index = cursor0.getInt(1);
								int id = cursor0.getInt(2);
								int labelId = cursor0.getInt(3);
								int appState = cursor0.getInt(4);
								int auth = cursor0.getInt(5);
								String title = cursor0.getString(6);
								int level = cursor0.getInt(7);
								int number = cursor0.getInt(8);
								int factor = cursor0.getInt(9);
								// Inside do/while, continue still advances the cursor, so rows
								// that fail the date filter are simply skipped.
								if (filterByDate && !MarkManager.hasPendingMark(number, factor))
									continue;
								boolean isMark = labelId >= 0;
								if (isMark) {
									// In this query, column 2 drives maxPriority and column 0
									// drives maxMarkId.
									if (id > maxPriority) {
										maxPriority = id;
									}
									if (count > maxMarkId) {
										maxMarkId = count;
									}
									SearchItem mark = new SearchItem(parent, count, title, appState, auth, labelId, index, id, level, -1, false, false, number, factor);
									marks.add(mark);
								} else {
									AppLogger.logInfo("EMRC", "deleted mark ");
								}
							} while (cursor0.moveToNext());
						}
					} finally {
						if (cursor0 != null)
							cursor0.close();
					}
					SessionManager.logEvent("MARKSTEST", "after query getAllMarksForElement no reload folder parse");
					if (cancelled > 0)
						return null;
					Collections.sort(marks, new MarkOrderComparator());
					SessionManager.logEvent("MARKSTEST", "after no reload folder marks sort");
					if (cancelled > 0)
						return null;
				}
			}
			SessionManager.logEvent("MARKSTEST", "after get marks and folders");
			if (loadResources) {
				flagResource = queryIdList();
				SessionManager.logEvent("MARKSTEST", "after getFlagResourceForFilter");
				reminderResource = MarkListView.getMarkIcons(elementType, elementId);
				SessionManager.logEvent("MARKSTEST", "after getReminderResourceForFilter");
			}
			return null;
		}

		/**
		 * Runs on the UI thread. A cancelled task still publishes, but reset() empties its lists
		 * first, so the view is cleared rather than left stale.
		 */
		@Override
		protected void onPostExecute(Void result) {
			SessionManager.logEvent("MARKSTEST", toString() + " onPostExecute");
			try {
				if (!isReady())
					return;
				if (cancelled > 0)
					reset();
				saveState();
				boolean showAdapter = !silent;
				if (reloadFolder) {
					view.allMarks.clear();
					view.allMarks.addAll(marks);
					view.marks.clear();
					view.marks.addAll(folderMarks);
					view.updateMarksPanel();
					if (showAdapter && view.adapter != null) {
						view.adapter.notifyDataSetChanged();
					}
				} else if (restoreSelection) {
					view.allMarks.clear();
					view.allMarks.addAll(marks);
					view.marks.clear();
					view.marks.addAll(folderMarks);
					view.updateMarksPanel();
					if (showAdapter && view.adapter != null) {
						view.adapter.notifyDataSetChanged();
					}
					// The pending selection fields are cleared only once the row has actually been
					// selected, so a failed attempt can be retried by a later load.
					if (view.selectRowForElement(position, request)) {
						view.parentType = -1;
						view.pendingRow = -1;
						view.logEmrcEvent = -1;
					}
				} else {
					view.allMarks.clear();
					view.allMarks.addAll(marks);
					view.marks.clear();
					view.marks.addAll(folderMarks);
					view.updateMarksPanel();
				}
				if (loadResources) {
					view.updateFirstFilters(flagResource, reminderResource);
				}
				view.bindMarkRow(navigationItem);
				view.applyFilterParams(savedState);
			} finally {
				// Always releases the key taken in onPreExecute, even when the activity is gone or
				// an update throws.
				JobWorker.removeWaitingKey(filterIds);
			}
		}

		@Override
		protected void onPreExecute() {
			// Each run starts uncancelled. The waiting key is registered before background work
			// begins and is released in onPostExecute.
			this.cancelled = 0;
			JobWorker.addWaitingKey(filterIds);
			AppLogger.logInfo("MARKSTEST", toString() + " onPreExecute");
		}
	}

}
