package ru.talvovan.app_288000059642.marks;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.MainFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.AlarmPanelHelper;
import ru.talvovan.app_288000059642.utils.SearchTask;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.RowMapper;
import ru.talvovan.app_288000059642.utils.DateUtils;
import ru.talvovan.app_288000059642.utils.FolderDialog;
import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.adapters.MarkFilterAdapter;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;

/**
 * Controller for the marks panel: it holds the bound views, the filter and reminder state for the
 * mark being composed, and the attachment previews, and it handles clicks on the panel's buttons.
 */
public class MarkListView implements View.OnClickListener {

	private LinearLayout headerLayout2 = null;
	private LinearLayout contentLayout2 = null;

	private LinearLayout headerLayout4 = null;
	private ImageView closeButton = null;
	private LinearLayout headerLayout3 = null;
	private Spinner categorySpinner = null;
	private ImageView categoryArrow = null;
	private LinearLayout dateLayout = null;
	private Spinner spinner = null;
	private ImageView dateIcon = null;
	private LinearLayout controlsLayout = null;
	private ImageView iconView = null;
	private LinearLayout inputLayout = null;
	private ImageView clearIcon2 = null;
	private EditText inputText = null;
	private ImageView loadingIcon = null;
	private LinearLayout searchNextLayout = null;
	private ImageView searchNextIcon = null;
	private LinearLayout counterLayout = null;
	private TextView counterText = null;
	private ImageView deleteIcon = null;
	private ImageView reminderIcon = null;
	private LinearLayout attachLayout = null;
	private ImageView attachIcon2 = null;

	private ScrollView emptyScroll = null;
	private LinearLayout noMarksHint = null;
	private TextView titleText = null;
	private TextView noMarksDismiss = null, noMarksCaption = null;
	private LinearLayout colorLayout = null;
	private TextView colorLabel = null;
	private LinearLayout dateLabel = null;
	private TextView noMarksInfoText = null;
	private LinearLayout marksPanel = null;
	private LinearLayout footerLayout = null;
	private LinearLayout bottomLayout = null;
	private ListView marksList = null;
	private LinearLayout folderLayout = null;
	private Spinner fieldSpinner = null;
	private ImageButton cancelButton = null;
	private ImageButton bottomButton = null;
	private LinearLayout bottomBar = null;
	private EditTextWithKeyPrelistener messageInput = null;
	private ImageView attachIcon = null;
	private LinearLayout headerLayout = null;
	private ImageView clearIcon = null;
	private TextView pathText = null;
	private ScrollView pathScroll = null;
	private FlowLayout markFlowLayout = null;
	private ImageView backIcon = null;
	private LinearLayout breadcrumbLayout = null;
	private ImageView breadcrumbIcon = null;
	private LinearLayout attachmentsLayout = null;
	private ImageView attachmentsIcon = null;
	private Element.ChildElement currentFolder = null;
	private int currentFileId = -1, selectedIndex = -1;
	private ArrayList<SpinnerItem> allFilters;
	private MarkFilterAdapter filterAdapter;
	private int currentPageId = -1;
	private String flagText = null;
	private TextView counterView;
	private int activeFilterCount = 0, filterMode = 0;
	private boolean hasDateFilter = false, hidden = false, favorite = false;
	private PopupWindow popup = null;
	private boolean isEditing = false;
	private int popupAnchorId = -1;
	private int currentIndex = -1;
	public int chatId = -1, currentElementId = -1;
	private RelativeLayout contentLayout;
	private AnchorProvider anchorProvider;
	private boolean isSearchMode = false;
	public Runnable onClosed = null;
	private SelectionListener countListener;
	private ArrayList<SearchItem> allMarks, marks;
	private SearchTask dialogState = null;
	/**
	 * Maps each attached Uri to its type, in the order the previews were added; the key is also
	 * the tag on the preview views.
	 */
	private LinkedHashMap<Object, String> attachedUris = new LinkedHashMap<Object, String>();
	private View.OnDragListener dragListener;
	private BaseActivity activity;
	private BaseFragment fragment;
	private MarkListAdapter adapter;
	private LinearLayout hintLayout;
	private ImageView logoImage;
	private TextView markTitle;
	private int mode;
	private ItemCallback dataSource;
	private ItemHolder helper;

	/**
	 * Supplies a point.
	 */
	public static interface AnchorProvider {
		Point getPoint();
	}

	/**
	 * Callback without arguments.
	 */
	public static interface ActionListener {
		void onDone();
	}

	/**
	 * Callback receiving two integer values.
	 */
	public interface SelectionListener {
		void onChanged(int previous, int current);
	}

	/**
	 * This must be called before any other method: every view is stored first and setupViews runs
	 * last, after all fields are assigned.
	 */
	public void bindViews(final LinearLayout hintLayout, final ImageView logoImage, final TextView markTitle, 
                          final RelativeLayout contentLayout, final TextView counterView, 
                          final LinearLayout headerLayout2, final LinearLayout contentLayout2, 
                          final LinearLayout headerLayout4, final ImageView closeButton, 
                          final LinearLayout headerLayout3, final Spinner categorySpinner, 
                          final ImageView categoryArrow, final LinearLayout dateLayout, 
                          final Spinner spinner, final ImageView dateIcon, 
                          final LinearLayout controlsLayout, final ImageView iconView, 
                          final LinearLayout inputLayout, final ImageView clearIcon2, 
                          final LinearLayout loadingLayout, final EditText inputText, 
                          final ImageView loadingIcon, final LinearLayout searchNextLayout, 
                          final ImageView searchNextIcon, final LinearLayout counterLayout, 
                          final TextView counterText, final ImageView deleteIcon, 
                          final ImageView reminderIcon, final LinearLayout attachLayout, 
                          final ImageView attachIcon2, final ScrollView emptyScroll, 
                          final LinearLayout emptyHeaderLayout, final LinearLayout emptyFooterLayout, 
                          final LinearLayout noMarksHint, final TextView titleText, 
                          final TextView noMarksDismiss, final TextView noMarksCaption, 
                          final LinearLayout colorLayout, final TextView colorLabel, 
                          final LinearLayout dateLabel, final TextView noMarksInfoText, 
                          final LinearLayout marksPanel, final LinearLayout footerLayout, 
                          final LinearLayout bottomLayout, final ListView marksList, 
                          final LinearLayout folderLayout, final Spinner fieldSpinner, 
                          final ImageButton cancelButton, final ImageButton bottomButton, 
                          final LinearLayout bottomBar, final EditTextWithKeyPrelistener messageInput, 
                          final ImageView attachIcon, final LinearLayout headerLayout, 
                          final ImageView clearIcon, final TextView pathText, 
                          final ScrollView pathScroll, final FlowLayout markFlowLayout, 
                          final RelativeLayout breadcrumbRelativeLayout, final ImageView backIcon, 
                          final LinearLayout breadcrumbLayout, final ImageView breadcrumbIcon, 
                          final LinearLayout attachmentsLayout, final ImageView attachmentsIcon) {

        // Store references to views
        this.hintLayout = hintLayout;
        this.logoImage = logoImage;
        this.markTitle = markTitle;
        this.contentLayout = contentLayout;
        this.counterView = counterView;
        this.headerLayout2 = headerLayout2;
        this.contentLayout2 = contentLayout2;
        this.headerLayout4 = headerLayout4;
        this.closeButton = closeButton;
        this.headerLayout3 = headerLayout3;
        this.categorySpinner = categorySpinner;
        this.categoryArrow = categoryArrow;
        this.dateLayout = dateLayout;
        this.spinner = spinner;
        this.dateIcon = dateIcon;
        this.controlsLayout = controlsLayout;
        this.iconView = iconView;
        this.inputLayout = inputLayout;
        this.clearIcon2 = clearIcon2;
        this.inputText = inputText;
        this.loadingIcon = loadingIcon;
        this.searchNextLayout = searchNextLayout;
        this.searchNextIcon = searchNextIcon;
        this.counterLayout = counterLayout;
        this.counterText = counterText;
        this.deleteIcon = deleteIcon;
        this.reminderIcon = reminderIcon;
        this.attachLayout = attachLayout;
        this.attachIcon2 = attachIcon2;
        this.emptyScroll = emptyScroll;
        this.noMarksHint = noMarksHint;
        this.titleText = titleText;
        this.noMarksDismiss = noMarksDismiss;
        this.noMarksCaption = noMarksCaption;
        this.colorLayout = colorLayout;
        this.colorLabel = colorLabel;
        this.dateLabel = dateLabel;
        this.noMarksInfoText = noMarksInfoText;
        this.marksPanel = marksPanel;
        this.footerLayout = footerLayout;
        this.bottomLayout = bottomLayout;
        this.marksList = marksList;
        this.folderLayout = folderLayout;
        this.fieldSpinner = fieldSpinner;
        this.cancelButton = cancelButton;
        this.bottomButton = bottomButton;
        this.bottomBar = bottomBar;
        this.messageInput = messageInput;
        this.attachIcon = attachIcon;
        this.headerLayout = headerLayout;
        this.clearIcon = clearIcon;
        this.pathText = pathText;
        this.pathScroll = pathScroll;
        this.markFlowLayout = markFlowLayout;
        this.backIcon = backIcon;
        this.breadcrumbLayout = breadcrumbLayout;
        this.breadcrumbIcon = breadcrumbIcon;
        this.attachmentsLayout = attachmentsLayout;
        this.attachmentsIcon = attachmentsIcon;

        // Set up views
        setupViews();
    }

	public void showPanel(boolean add, String data) {
		// Does nothing until the views are bound.
		if (inputLayout == null) return;
		fixNavWidth();
		this.isEditing = add;
		// Opening or closing the panel forgets the current popup anchor and index and stops the
		// loading spinner.
		popupAnchorId = -1;
		currentIndex = -1;
		setLoading(false);
		if (add) {
			if (inputText != null) {
				// A null or empty value clears the input, so a reopened panel never shows earlier
				// text.
				if (data != null && data.length() > 0) {
					inputText.setText(data);
				}
				else {
					inputText.setText("");
				}
			}
		}
		inputLayout.setVisibility(add ? View.VISIBLE : View.GONE);
		if (add) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
                            PanelLoadTask task = new PanelLoadTask(MarkListView.this);
                            task.execute();
						}
					};
					runnable.run();
					if (inputText != null && (data == null || data.length() <= 0)) {
						BaseActivity.showKeyboard(activity, inputText);
					}
				}
			};
			// The load task starts 100 ms after the panel is shown; the keyboard opens only when
			// no initial text was given.
			inputLayout.postDelayed(runnable, 100);
			updateCounter();
		} 
		else {
			clearSelection(false);
			refreshMarks(true);
			activity.updateToolbar();
		}
		if (contentLayout2 != null) {
			// The paste area is shown only while the panel is closed and the current element and
			// folder allow pasting.
			contentLayout2.setVisibility(canPaste(getCurrentElement(), currentFolder) && !add ? View.VISIBLE : View.GONE);
		}
		if (folderLayout != null && add && isFilterPanelHidden()) {
			setSearchMode(false);
		}
	}

	public void resetSpinners() {
		// The flag is true only while the selection is set programmatically and is cleared in
		// finally even if setSelection throws; the same applies to hidden below.
		hasDateFilter = true;
		try {
			categorySpinner.setSelection(0);
		} finally {
			hasDateFilter = false;
		}
		hidden = true;
		try {
			spinner.setSelection(2);
		} finally {
			hidden = false;
		}
		refreshMarks(true);
	}

	public void reloadMark() {
		FolderDialog.showCreateFolderForGroup(this.activity, getCurrentMark(), new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * The runnable is built once and kept in the public onClosed field, so a runnable assigned
	 * there from outside is returned in its place.
	 */
	public Runnable getRefreshRunnable() {
		if (this.onClosed == null) {
			this.onClosed = new Runnable() {
				@Override
				public void run() {
					// The new order is written from marks first; then both lists are sorted with
					// the same comparator so allMarks and marks stay in the same order.
					MarkManager.updateElementOrder(getCurrentNode(), marks);
					Collections.sort(allMarks, new MarkOrderComparator());
					Collections.sort(marks, new MarkOrderComparator());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			};
		}
		return this.onClosed;
	}

	public Element getCurrentMark() {
		// An open folder takes precedence; without one, the element is looked up by chatId and
		// currentElementId.
		return this.currentFolder == null ? Catalog.getElement(this.chatId, this.currentElementId) : this.currentFolder;
	}

	public void setLoading(boolean isLoading) {
	    final ImageView loadingIcon = this.loadingIcon;
		if (loadingIcon == null) return;
		
		if (isLoading) {
			// One full turn about the icon's centre every 2 seconds, repeated until
			// setLoading(false) clears the animation.
			RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			rotation.setDuration(2000L);
			rotation.setRepeatCount(Animation.INFINITE);
			loadingIcon.setAnimation(rotation);
			loadingIcon.setVisibility(View.VISIBLE);
		}
		else {
			loadingIcon.clearAnimation();
			loadingIcon.setVisibility(View.GONE);
		}
	}

	public void showNewPanel() {
		showPanel(true, null);
	}

	public void runSearch() {
	    String query = null;
		final EditText inputText = this.inputText;
		if (inputText != null) {
            final Editable editable = inputText.getEditableText();
			if (editable != null) {
				query = editable.toString();
			}
		}
		if (query != null && query.length() != 0) {
			clearSelection(true);
			// The SearchTask is created on the first non-empty query and then reused with only the
			// query swapped, so its SQL stays bound to the element current at that first search.
			if (this.dialogState == null) {
				final Element element = Catalog.getElement(chatId, currentElementId);
				final String sql = SqlQueries.Marks.buildMarkListQuery(element, -1, -1, -1, -1, true);
				RowMapper mapper = new RowMapper() {
					@Override
					public Object mapRow(Cursor cursor) {
						// Column indexes 0 to 9 must match the select order of buildMarkListQuery;
						// a null cursor maps to null.
						if (cursor != null) {
							int id = cursor.getInt(0);
							int typeId = cursor.getInt(1);
							int typeFlag = cursor.getInt(2);
							int markId = cursor.getInt(3);
							int parentId = cursor.getInt(4);
							int level = cursor.getInt(5);
							String title = cursor.getString(6);
							int depth = cursor.getInt(7);
							int flags = cursor.getInt(8);
							int createdDate = cursor.getInt(9);
							return new SearchItem(element, id, title, parentId, level, markId, typeId, typeFlag, depth, -1, false, false, flags, createdDate);
						}
						return null;
					}
				};
				this.dialogState = new SearchTask(query, sql, "MRK_TEXT", this.activity.getDatabase(), 10, -1, mapper);
			} 
			else {
                this.dialogState.setQuery(query);
			}
			this.popupAnchorId = this.dialogState.start();
			setLoading(true);
		} 
		else {
			// An empty or missing query clears the selection and reloads only if clearSelection
			// reports a change; the counter is refreshed either way.
			if (clearSelection(false)) {
			    refreshMarks(true);
			}
			updateCounter();
		}
	}

	/**
	 * Any key other than -1 yields -1; with key -1, mode 113 maps to 1, mode 12 maps to 2 and
	 * every other mode to -1.
	 */
	public int mapKeyToAction(int mode, int key) {
		if (key != -1) return -1;
		if (mode == 113) return 1;
		if (mode == 12) return 2;
		return -1;
	}

	@Override
	public void onClick(final View view) {
		if (view == null) return;
		
		final int id = view.getId();
		switch (id) {
			case R.id.otherUserMarksAddMarkImg:
				setSearchMode(true);
				return;
			case R.id.otherUserMarksBtnFlag:
				setFlagPopupVisible(true);
				return;
			case R.id.otherUserMarksBtnReminder:
				ReminderDialogs.showSimpleReminderDialog(activity, currentPageId, flagText, true, new ReminderDialogs.ReminderCallback() {
					@Override
					public void onResult(int result, int time, String text) {
						// Result 0 stores the chosen time and text, result 1 clears the reminder,
						// and any other result keeps the current values; the button is refreshed
						// in all three cases.
						if (result != 0) {
							if (result == 1) {
								currentPageId = -1;
								flagText = null;
							}
						} 
						else {
							currentPageId = time;
							flagText = text;
						}
						updateReminderButton(currentPageId, flagText);
					}
				});
				return;
			case R.id.otherUserMarksBtnSend:
			case R.id.otherUserMarksBtnSendLayout:
				if (hasAnyFilter()) {
                    String text = getRightId();
                    final int parsed = StringUtils.parseInt(text, -1);
					// A value that parses to a non-negative integer travels only as parsed and the
					// text is dropped; otherwise the text is kept only when DateUtils accepts it
					// as a time string.
					if (parsed >= 0 || !DateUtils.isTimeString(text)) {
						text = null;
					}
					final Element ele = Catalog.getElement(chatId, currentElementId);
					final int markId = MarkManager.createMark(ele, buildAttachmentsText(), getLeftId(), parsed, currentFolder, "", false, null, null, null);
					MarkManager.storeMark(ele, 0, markId, text);
					Toast.makeText(activity, "Пометка сохранена", Toast.LENGTH_SHORT).show();
					activity.updateToolbar();
					// After saving, the reminder, flag, message and attachment tags are reset so
					// the next mark starts empty; loadMarkState then syncs the filters to the
					// saved mark before search mode is turned off.
					currentPageId = -1;
					flagText = null;
					selectedIndex = -1;
					updateFlagButton(-1);
					updateReminderButton(currentPageId, flagText);
					messageInput.setText("");
					clearFilterTags();
					loadMarkState(markId);
					setSearchMode(false);
				}
				else {
					// Nothing is saved unless at least one of text, color or reminder date is set.
					Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
				}
				return;
		}
	}

	public void addPreview(final Object uri, final String type) {
		// Null arguments, a Uri that is already attached and non-Uri keys are ignored, so each Uri
		// gets at most one preview.
		if (uri == null || type == null) return;
		if (attachedUris.containsKey(uri)) return;
		if (!(uri instanceof Uri)) return;
		
		// Skipped when the activity is no longer alive, because the content resolver and resources
		// below come from it.
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream((Uri) uri));
			final int max = Math.max(DrawableUtils.getInstance().previewSize, DrawableUtils.getInstance().maxPreviewSize);
			final int height = bitmap.getHeight();
			final int width = bitmap.getWidth();
			// The longer side is capped at max with the aspect ratio kept, using integer division;
			// e.g. 1600x1200 with max 400 becomes 400x300.
			if (Math.max(height, width) > max) {
				final int newWidth, newHeight;
				if (width > height) {
					newWidth = max;
					newHeight = height * newWidth / width;
				} else {
					newHeight = max;
					newWidth = width * newHeight / height;
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			}
			if (bitmap == null) return;
			final BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
			final int dpPx = TextStyleUtils.dpToPx(10.0F, activity);
			
			final LinearLayout layout = new LinearLayout(activity);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, max + dpPx * 2);
			layout.setLayoutParams(layoutParams);
			layout.setTag(uri);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(dpPx, dpPx, dpPx, dpPx);
			
			final ImageView imageView = new ImageView(activity);
			imageView.setImageDrawable(bitmapDrawable);
			
			final ImageView deleteView = new ImageView(activity);
			deleteView.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
			deleteView.setPadding(dpPx, 0, 0, 0);
			// The delete button carries the same Uri tag as the row, so removeFilterTag receives
			// the key used in attachedUris.
			deleteView.setTag(uri);
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view != null) {
						removeFilterTag(view.getTag());
					}
				}
			});
			
			layout.addView(imageView);
			layout.addView(deleteView);
			
			final ViewGroup parent = markFlowLayout;
			if (parent != null) {
				parent.addView(layout);
				markFlowLayout.setVisibility(View.VISIBLE);
			}
			// The Uri is recorded only after the preview is built; if decoding or layout throws,
			// nothing is recorded and the same Uri can be attached again.
			attachedUris.put(uri, type);
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logError("EMRC", String.format("error when adding preview for uri=%s type=%s", uri.toString(), type));
		}
	}

	public void hidePanel() {
		showPanel(false, null);
	}

	public void initFolderHelper() {
		helper = AlarmPanelHelper.bindAlarmPanel(this.fragment, getCurrentElement(), this.hintLayout, this.logoImage, this.markTitle, this.helper, this.contentLayout, this.counterView, 
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlarmPanelHelper.openAlarmMark((MainFragment) fragment);
				}
			});
	}

	public void updateTagsHeight() {
		if (markFlowLayout == null || pathScroll == null) return;
		int height = markFlowLayout.getMaxAvailableHeight();
		// A hidden tag area counts as height 0; any non-positive height makes the scroll view wrap
		// its content instead of taking a fixed height.
		if (markFlowLayout.getVisibility() == View.GONE) {
			height = 0;
		}
		
		pathScroll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : height));
	}

	/**
	 * Checks if the element list is idle (no input mode and no active filters).
	 *
	 * @return True if idle, false otherwise.
	 */
	public boolean isIdle() {
		// Visibility 0 is View.VISIBLE: an open input panel means the list is not idle.
		if (inputLayout != null && inputLayout.getVisibility() == 0) return false;
		return activeFilterCount == 0 && filterMode == 0;
	}

	public boolean canGoToMarkFolder(BaseActivity activity, SearchItem searchItem) {
		if (activity == null || searchItem == null) {
			AppLogger.logError("EMRC", "canGoToMarkFolder input error");
			return false;
		}
		// Navigation is refused for folder or hidden items, for items without an element, and when
		// the mark already lies in the folder on screen (folderId 0 stands for the root when no
		// folder is open).
		if (searchItem.hasCategory || searchItem.isHidden) {
			AppLogger.logError("EMRC", "canGoToMarkFolder mark is folder");
			return false;
		}
		final Element markElement = searchItem.category;
		if (markElement == null) {
			AppLogger.logError("EMRC", "canGoToMarkFolder mark has no element");
			return false;
		}
		final Element element = getCurrentElement();
		if (element != null && element.equals(markElement)) {
			final Element folder = currentFolder;
			if (folder == null && searchItem.folderId == 0) {
				return false;
			}
			if (folder != null && folder.getId() == searchItem.folderId) {
				return false;
			}
		}
		return true;
	}

	public void loadMarkState(final int markId) {
		// Nothing is reloaded while no filter is active or for a non-positive mark id.
		if (this.filterMode == 0 && this.activeFilterCount == 0) return;
		if (markId <= 0) return;
		
		Cursor cursor = null;
		boolean found = false;
		int status = -1, remindType = -1;
		try {
			cursor = DbHelper.queryRaw(SqlQueries.Marks.selectByIncrementElementCat(markId, chatId, currentElementId));
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				found = true;
				// Columns 11 and 12 hold the status and the reminder time in epoch seconds; the
				// reminder type becomes 0 for none, 1 for a future reminder and 2 for one that is
				// due or past.
				status = cursor.getInt(11);
				final int remind = cursor.getInt(12);
				if (remind > 0) {
					final long time = System.currentTimeMillis() / 1000L;
					remindType = remind <= time ? 2 : 1;
				} else {
					remindType = 0;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (!found) return;
		
		// When the stored status and reminder type already match the filters, the list is left as
		// it is; otherwise both filters drop to 0 and the spinners follow under their guard flags.
		if (status == this.activeFilterCount && remindType == this.filterMode) return;
		this.activeFilterCount = 0;
        this.filterMode = 0;
		this.hasDateFilter = true;
		try {
			this.categorySpinner.setSelection(0);
		} finally {
			this.hasDateFilter = false;
		}
		this.hidden = true;
		try {
			// filterMode was just reset, so this selects position 0.
			this.spinner.setSelection(this.filterMode);
		} finally {
			this.hidden = false;
		}
        refreshMarksFromRow(true, markId);
	}

}
