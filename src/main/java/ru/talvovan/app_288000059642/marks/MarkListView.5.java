package ru.talvovan.app_288000059642.marks;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.adapters.MarkFilterAdapter;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.Element.ChildElement;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.SearchTask;
import ru.talvovan.app_288000059642.utils.WebCompat;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.ImagePickResult;

/**
 * Список пометок: фильтры, избранное, поиск, вложения и навигация по папкам.
 */
public class MarkListView implements View.OnClickListener {

	public int isMarkPanelVisible = 0;
	private ArrayList<SearchItem> marks;
	private ArrayList<SearchItem> allMarks;
	private TextView counterView;
	private float touchOffset;
	private MarkListAdapter adapter;
	private ArrayList<SpinnerItem> categoryItems;
	private ArrayList<SpinnerItem> attachedItems;
	private MarkFilterAdapter categoryAdapter;
	private MarkFilterAdapter bottomFilterAdapter;
	private ArrayList<SpinnerItem> filterItems;
	private MarkFilterAdapter filterAdapter;
	private View.OnDragListener dragListener;
	private LinearLayout contentLayout2 = null;
	private LinearLayout filterBar = null;
	private ImageView closeButton = null;
	private Spinner spinner = null;
	private ImageView clearIcon2 = null;

	private ScrollView emptyScroll = null;
	private LinearLayout noMarksHint = null;
	private TextView titleText = null;
	private TextView noMarksCaption = null;
	private LinearLayout colorLayout = null;
	private TextView colorLabel = null;
	private LinearLayout dateLabel = null;
	private TextView noMarksInfoText = null;
	private LinearLayout marksPanel = null;
	private ListView marksList = null;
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
	private int filterCount = 0;
	private ChildElement currentFolder = null;
	private String flagText = null;
	private int activeFilterCount = 0;
	private int filterMode = 0;
	private boolean favorite = false;
	private boolean isEditing = false;
	private int popupAnchorId = -1;
	private int currentIndex = -1;
	private SearchTask dialogState = null;
	private String elementLabel = "";
	private LinkedHashMap<Object, String> attachedUris = new LinkedHashMap<>();
	public int currentElementId = -1;
	public int isState = -1;
	public int pendingOffset = -1;
	public int pendingLength = -1;
	public int pendingPosition = -1;
	private boolean externalMode = false;
	private String initialSearchText = null;
	private boolean pendingRefresh = false;

	private BaseActivity activity;
	private BaseFragment session;
	private int permissionRequestCode;
	private ActionListener onLoadListener;
	private ActionCallback doneListener;
	private AnchorProvider anchorProvider;
	private SelectionListener countListener;

	public Stack<ChildElement> folderStack;

	public interface SelectionListener {
		void onChanged(int currentIndex, int totalCount);
	}

	public void setLoadingVisible(boolean visible) {
		if (breadcrumbLayout != null && breadcrumbIcon != null) {
			if (visible) {
				IconAnimator.registerTarget(444, breadcrumbIcon, true, "emrc.load->show", session);
			} else {
				IconAnimator.registerTarget(444, breadcrumbIcon, false, "emrc.load->hide", session);
			}
			breadcrumbLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void onStart() {
		SessionManager.logEvent("MARKSTEST", "doOnStart");
		refreshState();
	}

	/**
	 * Запускает загрузку пометок, если список не в режиме редактирования.
	 */
	public void startLoad() {
		// run() is called directly, not posted, so the load task is created and executed on the
		// calling thread right away; nothing is loaded while the list is in editing mode.
		if (!isEditing) {
			new Runnable() {
				@Override
				public void run() {
					new SearchLoadTask(MarkListView.this).execute();
				}
			}.run();
		}
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 3:
				// Перезагрузка только без активных фильтров
				if (msg.arg1 != 13 || activeFilterCount != 0 || filterMode != 0) return false;
				startLoad();
				return false;
			case 60:
				initFolderHelper();
				return false;
			case 158:
			case 159:
				BaseActivity.postToUi(activity, new Runnable() {
					@Override
					public void run() {
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				});
				return false;
			case 15221:
			case 15222: {
				if (msg.what == 15222)
					setLoading(false);
				// Replies whose arg1 is not the current popupAnchorId are dropped, so results from
				// a search stopped by cancelSearch (which sets the id to -1) never reach the list;
				// for 15222 the loading state is cleared before this check either way.
				if (msg.arg1 != popupAnchorId) return false;

				// When arg2 is positive, this batch is merged with the marks already shown instead
				// of replacing them, and currentIndex is kept.
				boolean isFirst = msg.arg2 > 0;
				if (msg.obj != null && msg.obj instanceof ArrayList) {
					ArrayList<SearchItem> input = new ArrayList<SearchItem>();
					boolean start = !isFirst;

					ArrayList<?> data = (ArrayList<?>) msg.obj;
					int x = 0;
					for (int i = 0; i < data.size(); i++) {
						Object pos = data.get(i);
						// Entries that are not SearchItem are skipped; x counts only the accepted
						// items.
						if (pos instanceof SearchItem) {
							input.add((SearchItem)pos);
							x++;
						}
					}


					// Earlier marks that are not in the new batch are put in front of it, e.g.
					// allMarks [A, B, C] and input [B, D] give [A, C, B, D] before sorting.
					if (isFirst) {
						if (this.allMarks != null && this.allMarks.size() > 0) {
							ArrayList<SearchItem> items = new ArrayList<SearchItem>();
							items.addAll(this.allMarks);
							for (int i = 0; i < input.size(); i++) {
								SearchItem item = input.get(i);
								if (items.contains(item)) {
									items.remove(item);
								}

							}
							input.addAll(0, items);
						}

					}

					// A batch with no SearchItem leaves the shown list untouched, but the counter
					// is still refreshed below.
					if (x > 0) {
						if (start) {
							// Новый набор результатов — сбрасываем позицию курсора
							this.currentIndex = 0;
						}
						Collections.sort(input, new MarkOrderComparator());
						final ArrayList<SearchItem> finalInput = input;
						// allMarks backs the adapter, so it is swapped on the UI thread together
						// with notifyDataSetChanged.
						BaseActivity.postToUi(activity, new Runnable() {
							@Override
							public void run() {
								allMarks.clear();
								allMarks.addAll(finalInput);
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						});
					}
				}

				updateCounter();
				// This is the only case that reports the message as handled.
				return true;
			}
			case 64:
			case 65:
			case 67:
				// 67 only reloads; 64 and 65 also re-run initFolderHelper first.
				if (msg.what != 67) {
					initFolderHelper();
				}
				startLoad();
				return false;
			case 66:
				if (msg.arg1 == 335) {
					BaseActivity.postToUi(activity, getRefreshRunnable());
				}
				return false;
			default:
				return false;
		}
	}

	public void resetAndReload() {
		isEditing = false;
		updateSearchPanel(false);
		updatePanel(false);
	}

	private void updateMarksPanel() {
		boolean inFolder = currentFolder != null;

		Element currentNode = getDisplayedElement();

		// Kept as 0/1 so that it can be zeroed in the showEmpty rule below.
		int hasNoMarks = allMarks == null || allMarks.size() == 0 ? 1 : 0;

		boolean expandList = hasMarksToShow(currentNode, currentFolder);

		String titleTitle = "Нет пометок";
		int showFilterText = 0;
		// The count query runs only when the list is empty and some filter is on; a positive count
		// turns the caption into a link that clears all filters.
		if (hasNoMarks != 0 && hasFilters()) {
			int count = SqlQueries.Marks.countForElement(
					currentNode.getType(), currentNode.getId());

			showFilterText = count > 0 ? 1 : 0;

			if (showFilterText != 0) {
				titleTitle = "Нет пометок\r\n(сбросить фильтры)";
			}
		}

		// The panel is shown inside any folder, even an empty one, and at the top level only when
		// there are marks to show.
		boolean isEmpty = inFolder || expandList;

		if (marksPanel != null) {
			marksPanel.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
			try {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) marksPanel.getLayoutParams();
				// With marks to show, the panel takes the remaining height through weight 1;
				// otherwise it shrinks to its content.
				if (expandList) {
					layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
					layoutParams.weight = 1.0F;
				} else {
					layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					layoutParams.weight = 0.0F;
				}
				marksPanel.setLayoutParams(layoutParams);
			} catch (Exception e) {
			}
		}

		if (contentLayout2 != null) {
			// While editing, this layout stays hidden whatever the marks state is.
			if (isEditing) {
				contentLayout2.setVisibility(View.GONE);
			} else {
				contentLayout2.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
			}
		}

		if (this.emptyScroll != null) {
			noMarksCaption.setOnClickListener(null);

			if (showFilterText != 0) {
				if (this.noMarksCaption != null) {
					noMarksCaption.setText(titleTitle);
					noMarksCaption.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (hasFilters()) {
								clearAllFilters();
							}
						}
					});
				}
				if (this.noMarksInfoText != null) {
					noMarksInfoText.setText(titleTitle);
				}
			} else {
				String parentMark = inFolder ? "Пометок нет" : "Нет моих пометок";

				StringBuilder builder = new StringBuilder(parentMark);
				if (!inFolder && currentNode != null) {
					builder.append(" к\r\n");
					builder.append(currentNode.getTitle());
				}

				if (this.noMarksCaption != null) {
					this.noMarksCaption.setText(builder.toString());
				}
				if (this.noMarksInfoText != null) {
					this.noMarksInfoText.setText(builder.toString());
				}
			}

			// Inside a folder with no marks and no filters the empty view stays hidden; in every
			// other case it follows hasNoMarks.
			int showEmpty = hasNoMarks != 0 && inFolder && !hasFilters() ? 0 : hasNoMarks;
			this.emptyScroll.setVisibility(showEmpty != 0 ? View.VISIBLE : View.GONE);
			if (inFolder) {
				if (this.noMarksHint != null) {
					this.noMarksHint.setVisibility(View.GONE);
				}
				if (this.colorLabel != null) {
					this.colorLabel.setVisibility(View.GONE);
				}
				if (this.colorLayout != null) {
					this.colorLayout.setVisibility(View.GONE);
				}
				if (this.dateLabel != null) {
					this.dateLabel.setVisibility(View.GONE);
				}
			} else if (!expandList) {
				if (this.noMarksHint != null) {
					// The reminder is shown unless the stored setting differs from "show".
					String status = PrefsCache.getString2("marks_list_settings", "show_no_marks_reminder_message", "show", true);
					boolean isEnabled = status.equals("show");
					this.noMarksHint.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
				}

				if (this.colorLabel != null) {
					this.colorLabel.setVisibility(View.VISIBLE);
				}
				if (this.colorLayout != null) {
					this.colorLayout.setVisibility(View.VISIBLE);
				}
				if (this.dateLabel != null) {
					this.dateLabel.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void setFavorite(boolean favorite, boolean reload) {
		// Setting the same value again is a no-op, so it never triggers a second reload.
		if (favorite == this.favorite) return;
		this.favorite = favorite;
		if (attachmentsIcon != null) {
			String s = "@drawable;vmg_favorites_star";
			// The non-favorite icon is the same drawable name with "_standard" appended.
			if (!favorite) {
				s += "_standard";
			}
			Drawable drawable3 = DrawableUtils.getDrawableByName(s);
			WebCompat.setBackgroundCompat(attachmentsIcon, drawable3);
		}
		if (reload) {
			refreshToggle();
			refreshMarks(true);
		}
	}


	/**
	 * Подписывает первые пункты обоих списков фильтров.
	 */
	private void updateFirstFilters(String selectedChildElement, String allElements) {
		// Only item 0 is relabelled and unchecked; a null label leaves that list as it is.
		if (this.categoryItems != null && categoryItems.size() > 0) {
			if (selectedChildElement != null) {
				SpinnerItem item = categoryItems.get(0);
				item.checked = false;
				item.label = selectedChildElement;
				if (categoryAdapter != null) {
					categoryAdapter.notifyDataSetChanged();
				}
			}
		}

		if (attachedItems != null && attachedItems.size() > 0) {
			if (allElements != null) {
				SpinnerItem item2 = attachedItems.get(0);
				item2.checked = false;
				item2.label = allElements;
				if (bottomFilterAdapter != null) {
					bottomFilterAdapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Есть ли активный фильтр или отбор по избранному.
	 */
	private boolean hasFilters() {
		// Favorites-only counts as a filter, so it also shows the reset bar and the "reset
		// filters" caption.
		return this.activeFilterCount > 0 || this.filterMode > 0 || this.favorite;
	}

	/**
	 * Выставляет значение фильтра и при изменении перезагружает список.
	 */
	private void applySelection(int index, boolean durable) {
		if (updateIndex(index, durable)) {
			refreshToggle();
			refreshMarks(true);
		}
	}

	private void refreshToggle() {
		setToggleVisible(false);
	}

	/**
	 * Показывает строку сброса фильтров, если фильтры активны, или скрывает её.
	 */
	private void setToggleVisible(boolean editable) {
		// true always hides the bar; false shows it only while hasFilters() holds.
		if (editable) {
			if (this.filterBar == null || this.closeButton == null) return;

			filterBar.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);

		} else {
			if (this.filterBar == null || this.closeButton == null) return;
			this.filterBar.setVisibility(this.hasFilters() ? View.VISIBLE : View.GONE);
			this.closeButton.setVisibility(this.hasFilters() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Сохраняет значение в один из двух фильтров; true, если оно изменилось.
	 */
	private boolean updateIndex(int value, boolean durable) {
		// durable selects activeFilterCount, otherwise filterMode; returning false when the value
		// is unchanged lets applySelection skip the reload.
		if (durable) {
			if (this.activeFilterCount == value) return false;
			this.activeFilterCount = value;
		} else {
			if (this.filterMode == value) return false;
			this.filterMode = value;
		}
		return true;
	}

	/**
	 * Рекурсивно копирует папку с её пометками и вложенными папками
	 * под родительский элемент; пометки создаются в корневом элементе.
	 */
	private void loadMarksRecursive(ChildElement folder, Element parentElement, Element rootElement) {
		if (parentElement == null || folder == null) return;

		// The copy is made even when the folder holds no marks, so empty subfolders are reproduced
		// too.
		ChildElement copy = MarkManager.createFolder(folder.getTitle(), parentElement);

		Cursor cursor = null;
		try {
			String query = SqlQueries.Marks.buildMarkRangeQuery(folder, -1, -1, false);
			cursor = DbHelper.queryRaw(query);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					// Columns 4, 5 and 6 are read by position, so they depend on the column order
					// of buildMarkRangeQuery.
					int tmpOffsetType = cursor.getInt(4);
					int tmpOffsetValue = cursor.getInt(5);
					String tmpText = cursor.getString(6);

					// Each mark is attached to rootElement and placed into the new copy of the
					// folder.
					MarkManager.createMark(rootElement, tmpText, tmpOffsetType, tmpOffsetValue, copy, "", false, null, null, null);
				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed even if creating a mark throws.
			if (cursor != null) cursor.close();
		}

		for (Element element : folder.getChildLinks().getItems()) {
			if (!(element instanceof ChildElement)) continue;

			ChildElement childElement = (ChildElement) element;
			// Children flagged by isState1() are not copied, and neither is anything below them.
			if (childElement.isState1()) continue;

			loadMarksRecursive(childElement, copy, rootElement);
		}
	}

	private boolean isFilterPanelHidden() {
		return backIcon != null
				&& backIcon.getVisibility() == View.GONE
				&& canCloseEditor();
	}

	public boolean goBack() {
		// Closing the editor panel takes priority over leaving the folder.
		if (isFilterPanelHidden()) {
			updateSearchPanel(false);
			return true;
		}
		// Возврат в предыдущую папку
		if (folderStack.size() > 0) {
			Element dec = folderStack.pop();
			if (dec == null || dec instanceof ChildElement) {
				// A null entry on the stack stands for the top level, so currentFolder becomes
				// null.
				currentFolder = dec == null ? null : (ChildElement) dec;
				updateSearchPanel(false);
				loadMarksSync(true, -1, true);
				return true;
			}
		}

		return false;
	}

	public Element getCurrentElement() {
		// Inside a folder the folder is returned; otherwise the element is looked up by
		// currentElementId and isState.
		return this.currentFolder != null ? this.currentFolder : Catalog.getElement(this.currentElementId, this.isState);
	}

	public void onSearchTextChanged(String text) {
		updateSearchPanel(true);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		int action = mapKeyToAction(requestCode, resultCode);
		// Codes that mapKeyToAction maps to 0 or less are not picker results and are ignored;
		// action 2 allows several images.
		if (action <= 0) {
			return;
		}
		LinkedHashMap<Object, String> picked = new LinkedHashMap<>();
		boolean multiple = action == 2;
		String error = ImagePickResult.formatErrors(ImagePickResult.collect(activity, picked, intent, multiple, 12));
		// If any error is reported, none of the picked images is added, not even the ones read
		// without error.
		if (error.length() > 0) {
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
		} else {
			for (Map.Entry<Object, String> entry : picked.entrySet()) {
				addPreview(entry.getKey(), entry.getValue());
			}
			updateSearchPanel(true);
		}
	}

	public void reopen() {
		isEditing = false;
		reloadView();
		updatePanel(false);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AppLogger.d("EMRC", "onRequestPermissionsResult");
		if (requestCode == permissionRequestCode) {
			AppLogger.d("EMRC", "onRequestPermissionsResult code is ok");
			// Below SDK 16 nothing happens here. A value of 0 is
			// PackageManager.PERMISSION_GRANTED.
			if (SessionManager.isSdkAtLeast(16)) {
				if (ContextCompat.checkSelfPermission(DrawableUtils.getAppContext(), "android.permission.READ_EXTERNAL_STORAGE") == 0) {
					openImagePicker();
				} else {
					AppLogger.w("EMRC", "onRequestPermissionsResult ! permission denied !");
					Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public void onResume() {
		SessionManager.logEvent("MARKSTEST", "doOnResume");
		filterCount = 0;
		loadFromStorage();
		initFolderHelper();
		refreshState();
		refreshToggle();
		int offset = pendingOffset;
		int length;
		SessionManager.IntPair range;
		// The pending range is consumed only when both offset and length are set, and then both
		// are reset so it is applied once.
		if (offset >= 0 && (length = pendingLength) >= 0) {
			range = new SessionManager.IntPair(offset, length);
			pendingOffset = -1;
			pendingLength = -1;
		} else {
			range = null;
		}
		int position = pendingPosition;
		// The position is cleared on every resume, even when it stays unused.
		pendingPosition = -1;
		loadMarks(true, position, range, true, true, false);
	}

	public void removePreview(Object tag) {
		if (tag == null) {
			return;
		}
		// The map entry is removed only when a view with the same tag is found.
		if (attachedUris.containsKey(tag) && markFlowLayout != null) {
			for (int i = 0; i < markFlowLayout.getChildCount(); i++) {
				View child = markFlowLayout.getChildAt(i);
				if (child != null && tag.equals(child.getTag())) {
					markFlowLayout.removeView(child);
					attachedUris.remove(tag);
					break;
				}
			}
		}
		// An empty map hides the strip whether or not anything was removed.
		if (attachedUris.size() == 0) {
			if (markFlowLayout != null) {
				markFlowLayout.setVisibility(View.GONE);
				updateTagsHeight();
			}
		}
	}

	public void clearPreviews() {
		attachedUris.clear();
		if (markFlowLayout != null) {
			markFlowLayout.removeAllViews();
			markFlowLayout.setVisibility(View.GONE);
			updateTagsHeight();
		}
	}

	/**
	 * Переходит к следующей или предыдущей найденной пометке.
	 */
	public boolean moveSelection(boolean forward) {
		int size = allMarks.size();
		int index = this.currentIndex;
		// Moving requires an active result position (currentIndex >= 0); e.g. with 5 marks and
		// index 4, moving forward gives 5, out of range, and returns false.
		if (index >= 0 && size != 0) {
			if (forward) {
				index++;
			} else {
				index--;
			}
			if (index >= 0 && index < size) {
				if (marksList != null) {
					final int target = index;
					// currentIndex changes only when the post runs, so two calls before that both
					// start from the same index.
					marksList.post(new Runnable() {
						@Override
						public void run() {
							if (marksList != null) {
								marksList.setSelection(target);
								currentIndex = target;
								updateCounter();
							}
						}
					});
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Останавливает текущий поиск; true, если он был активен.
	 */
	public boolean cancelSearch(boolean clear) {
		boolean wasActive = popupAnchorId >= 0 || this.dialogState != null;
		popupAnchorId = -1;
		currentIndex = -1;
		setLoading(false);
		SearchTask task = this.dialogState;
		if (task != null) {
			task.cancel();
		}
		// The list is emptied on the UI thread and only when an adapter exists.
		if (clear && adapter != null) {
			BaseActivity.postToUi(activity, new Runnable() {
				@Override
				public void run() {
					allMarks.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
		return wasActive;
	}

	public int getPreviewCount() {
		return attachedUris.size();
	}

	public int getCurrentFolderId() {
		Element folder = currentFolder;
		return folder != null ? folder.getId() : -1;
	}

	public void setExternalMode(boolean externalMode) {
		this.externalMode = externalMode;
	}

	public void setInitialSearchText(String text) {
		initialSearchText = text;
	}

}
