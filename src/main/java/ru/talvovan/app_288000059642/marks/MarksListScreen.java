/*
 * Shows the user's marks either as a flat list (viewMode 0) or as day groups (viewMode 1), with
 * type, status and favorite-only filters and a text search inside the list. bindViews stores the
 * views and runs initViews, which wires the spinners and buttons and builds two adapters over the
 * shared marks and groups lists; those lists are only ever refilled in place. A filter change goes
 * through updateSearchVisibility, which picks the mode, and then loadMarks, which runs
 * MarksLoadTask to query and filter rows in the background and copy them into this object in
 * onPostExecute. Search runs a SearchTask whose batches, like loading and sync events, come back
 * through handleMessage. Most members assume bindViews has already run.
 */
package ru.talvovan.app_288000059642.marks;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.GlobalSearchActivity;
import ru.talvovan.app_288000059642.MessagesHistoryFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.DayGroup;
import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.adapters.MarkFilterAdapter;
import ru.talvovan.app_288000059642.adapters.MarksHistoryAdapter;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AlarmPanelHelper;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.RowMapper;
import ru.talvovan.app_288000059642.utils.SearchTask;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class MarksListScreen {
    /**
     * Static, so it is shared by every instance. setReloadPending sets it, and resetFilters reads
     * and clears it; only then are the filters forced back to type 0 and status 2 with favorites
     * off.
     */
    private static boolean reloadPending;

    private ImageView statusSpinnerArrow;
    private LinearLayout openSearchLayout;
    private LinearLayout listLayout;
    private ListView marksListView;
    private LinearLayout groupedLayout;
    private ExpandableListView groupedListView;
    private LinearLayout emptyLayout;
    private LinearLayout reminderLayout;
    private TextView reminderTextView;
    private TextView reminderDismissView;
    private TextView emptyTextView;
    private LinearLayout loadingLayout;

    private ImageView loadingIcon;
    private LinearLayout favoriteLayout;
    private ImageView favoriteIcon;
    private ArrayList<SpinnerItem> typeItems;
    private ArrayList<SpinnerItem> statusItems;

    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    private RelativeLayout alarmCountLayout;
    private TextView alarmCountText;
    private LinearLayout searchPanel;
    private ImageView globalSearchButton;
    private EditText searchInput;
    private ImageView searchProgressIcon;
    private LinearLayout matchCounterLayout;
    private TextView matchCounterText;
    private ImageView nextMatchButton;
    private ImageView prevMatchButton;
    private LinearLayout cancelSearchLayout;
    private ImageView cancelSearchIcon;
    private LinearLayout filterToggleLayout;
    private ImageView filterToggleIcon;
    private LinearLayout listHeaderLayout;
    private LinearLayout typeFilterLayout;
    private Spinner typeSpinner;
    private ImageView typeSpinnerArrow;
    private LinearLayout statusFilterLayout;
    private Spinner statusSpinner;

    /**
     * Holds the mapped remind level taken from MarkManager.mapRemindLevel, not the spinner
     * position. 0 or less means no type filter, and MarksLoadTask then keeps rows of every type.
     */
    private int selectedTypeFilter;
    /**
     * Holds the status spinner position directly, because the status listener passes the position
     * unchanged. 0 keeps all rows, 1 needs a remind time, and 2 also needs that time to have
     * passed.
     */
    private int selectedStatusFilter;

    /**
     * Set just before a spinner setSelection made by the code and cleared in a finally block.
     * While it is true, the item-selected listener skips applyFilterChange and clears the flag
     * itself, so a reset done by the code does not start a second load.
     */
    private boolean suppressTypeEvent;
    private boolean suppressStatusEvent;
    private boolean favoriteOnly;
    private MarkFilterAdapter typeAdapter;
    private MarkFilterAdapter statusAdapter;

    private BaseActivity activity;
    private BaseFragment host;

    /**
     * The adapters are built over these exact list objects, so the code clears and refills them
     * and never reassigns them. MarksLoadTask.onPostExecute locks on each list while it swaps the
     * contents.
     */
    public ArrayList<SearchItem> marks;
    public ArrayList<DayGroup> groups;

    /**
     * Starts at -1 until initViews applies pendingViewMode. After that, updateSearchVisibility,
     * setViewMode, onSearchTextChanged and setSearchVisible all write it, and MarksLoadTask reads
     * it to choose which query to run and which list to fill.
     */
    private int viewMode;
    /**
     * Stored by the constructor because the views do not exist yet. initViews applies it without a
     * reload and then sets it back to -1.
     */
    private int pendingViewMode;
    /**
     * Tags made by newRequestTag, one per loadMarks call. A what-21 message for a listed tag
     * drives the loading indicator and removes the tag once loading ends; resetMarkList clears the
     * whole list.
     */
    private ArrayList<String> pendingRequestIds;

    private boolean searchActive;
    private SearchTask searchTask;
    /**
     * The id returned by searchTask.start(). Search result messages whose arg1 differs from it are
     * dropped as stale, and -1 means no search is in progress.
     */
    private int requestId;
    private boolean showHeader;
    /**
     * Set by adjustHeaderHeight so the measurement and the layout change run only once per
     * instance.
     */
    private boolean headerLayoutSet;

    /**
     * Index in marks of the current search match, or -1 when there is none. updateMatchCounter and
     * navigateMatch read it, and cancelSearchTask and setSearchVisible reset it.
     */
    private int selectedIndex;

    /**
     * Returned by AlarmPanelHelper.bindAlarmPanel and passed back into the next call, so the alarm
     * panel reuses its holder.
     */
    private ItemHolder alarmHolder;

    private MarkListAdapter marksAdapter;
    private MarksHistoryAdapter groupedAdapter;

    /**
     * Only stores the arguments; no view is touched here. The requested view mode is kept in
     * pendingViewMode and applied by initViews once bindViews has supplied the views.
     */
    public MarksListScreen(BaseActivity activity, BaseFragment host, int viewMode, boolean showHeader, int typeFilter, int statusFilter) {
        this.favoriteOnly = false;
        this.selectedTypeFilter = 0;
        this.selectedStatusFilter = 0;
        this.suppressTypeEvent = false;
        this.suppressStatusEvent = false;
        this.marks = new ArrayList<>();
        this.groups = new ArrayList<>();
        this.viewMode = -1;
        this.pendingViewMode = -1;
        this.pendingRequestIds = new ArrayList<>();
        this.searchActive = false;
        this.requestId = -1;
        this.selectedIndex = -1;
        this.searchTask = null;
        this.showHeader = false;
        this.headerLayoutSet = false;
        this.activity = activity;
        this.host = host;
        this.pendingViewMode = viewMode;
        this.showHeader = showHeader;
        this.selectedTypeFilter = typeFilter;
        this.selectedStatusFilter = statusFilter;
    }

    /**
     * True when any of the three filters narrows the list. It decides the view mode and whether
     * the clear-filters controls are shown and active.
     */
    private boolean hasActiveFilters() {
        return this.selectedTypeFilter > 0 || this.selectedStatusFilter > 0 || this.favoriteOnly;
    }

    /**
     * Both the mode recompute and the reload run only when the value really changed. Reselecting
     * the same spinner entry therefore costs nothing.
     */
    private void applyFilterChange(int value, boolean typeFilter) {
        if (this.updateFilterValue(value, typeFilter)) {
            this.updateSearchVisibility();
            this.loadMarks();
        }

    }

    /**
     * Returns at once when the state is unchanged. Otherwise it swaps the star drawable; the name
     * gets the "_standard" suffix when favorites are off. It reloads only when asked, so
     * clearFilters can fold this change into its own single reload.
     */
    private void setFavoriteOnly(boolean favorite, boolean reload) {
        if (favorite == this.favoriteOnly) {
            return;
        }

        this.favoriteOnly = favorite;
        if (this.favoriteIcon != null) {
            String spec = String.format("@drawable;vmg_favorites_star%s", favorite ? "" : "_standard");
            WebCompat.setBackgroundCompat(this.favoriteIcon, DrawableUtils.getDrawable(spec));
        }

        if (reload) {
            this.updateSearchVisibility();
            this.loadMarks();
        }

    }

    /**
     * Writes the value into the type or status field and reports whether it differed. Example:
     * status 2 with value 2 returns false and changes nothing; status 2 with value 0 stores 0 and
     * returns true.
     */
    private boolean updateFilterValue(int value, boolean typeFilter) {
        if (typeFilter) {
            if (this.selectedTypeFilter == value) {
                return false;
            } else {
                this.selectedTypeFilter = value;
                return true;
            }
        } else if (this.selectedStatusFilter == value) {
            return false;
        } else {
            this.selectedStatusFilter = value;
            return true;
        }
    }

    /**
     * Accepts only 0 and 1; any other mode, or the current one, returns without changes. The list
     * header is shown only for mode 0. The search panel is hidden but searchActive is left as it
     * is.
     */
    private void setViewMode(int mode, boolean reload) {
        if (this.viewMode == mode) {
            return;
        }

        if (mode != 0 && mode != 1) {
            return;
        }

        this.viewMode = mode;
        boolean allMode = this.isViewModeAll();
        if (this.listHeaderLayout != null) {
            int visibility;
            if (allMode) {
                visibility = 0;
            } else {
                visibility = 8;
            }

            this.listHeaderLayout.setVisibility(visibility);
        }

        if (this.searchPanel != null) {
            this.searchPanel.setVisibility(8);
        }

        if (reload) {
            this.loadMarks();
        }

    }

    /**
     * Resets the stored values first, then moves the spinners under the suppress flags so their
     * listeners do not load, then turns favorites off without reloading, and ends with one
     * loadMarks.
     */
    private void clearFilters() {
        boolean typeChanged = this.updateFilterValue(0, true);
        boolean statusChanged = this.updateFilterValue(0, false);
        boolean changed;
        // favoriteOnly counts as a change even though updateFilterValue does not touch it.
        // Example: type 0, status 0 and favorites on gives two false results, yet changed is true
        // and the reset goes ahead.
        if (typeChanged || statusChanged || this.favoriteOnly) {
            changed = true;
        } else {
            changed = false;
        }

        if (!changed) {
            return;
        } else {
            if (typeChanged) {
                this.suppressTypeEvent = true;

                try {
                    this.typeSpinner.setSelection(0);
                } finally {
                    this.suppressTypeEvent = false;
                }
            }

            if (statusChanged) {
                this.suppressStatusEvent = true;

                try {
                    this.statusSpinner.setSelection(0);
                } finally {
                    this.suppressStatusEvent = false;
                }
            }

            this.setFavoriteOnly(false, false);
            this.updateSearchVisibility();
            if (this.filterToggleIcon != null) {
                this.filterToggleIcon.setVisibility(8);
            }

            this.loadMarks();
        }
    }

    private void closeSearch() {
        this.setSearchVisible(false);
    }

    /**
     * Runs once from bindViews. Several views, such as searchPanel, searchInput, both spinners,
     * both arrows and the list views, are used without null checks, so bindViews must pass them
     * non-null.
     */
    private void initViews() {
        if (this.alarmCaption != null) {
            TextStyleUtils.applyTypeface(this.alarmCaption, this.activity);
            this.alarmCaption.setIncludeFontPadding(false);
            TextStyleUtils.setViewTextSize(this.alarmCaption, FontSettingsController.getContactsGroupNameSize() * 1.0F);
        }

        if (this.alarmCountText != null) {
            TextStyleUtils.applyTypeface(this.alarmCountText, this.activity);
            this.alarmCountText.setIncludeFontPadding(false);
            // The count badge uses five sixths of the message text size, so a size of 18 gives 15.
            TextStyleUtils.setViewTextSize(this.alarmCountText, FontSettingsController.getMessagesTextSize() * 5.0F / 6.0F);
            TextStyleUtils.setDefaultPadding(this.alarmCountText, this.activity);
            this.alarmCountText.setText("0");
        }

        if (this.alarmsLayout != null) {
            this.alarmsLayout.setVisibility(8);
        }

        if (this.loadingLayout != null) {
            this.loadingLayout.setVisibility(8);
        }

        // Makes sure the loading icon is not left spinning before any load has started.
        BaseActivity.stopSpin(this.loadingIcon);
        if (this.typeFilterLayout != null) {
            this.applyFilterIcon(this.typeFilterLayout, R.drawable.mark_filter);
        }

        if (this.statusFilterLayout != null) {
            this.applyFilterIcon(this.statusFilterLayout, R.drawable.mark_filter);
        }

        if (this.typeSpinnerArrow != null) {
            this.applyFilterIcon(this.typeSpinnerArrow, R.drawable.vmg_contact_group_down);
        }

        if (this.statusSpinnerArrow != null) {
            this.applyFilterIcon(this.statusSpinnerArrow, R.drawable.vmg_contact_group_down);
        }

        // Unlike most views here, searchPanel is used without a null check.
        this.searchPanel.setBackgroundColor(DrawableUtils.getColor(this.activity, R.color.colorSearchPanel));

        if (this.nextMatchButton != null) {
            this.applyFilterIcon(this.nextMatchButton, R.drawable.vmg_search_round_down);
        }

        if (this.prevMatchButton != null) {
            this.applyFilterIcon(this.prevMatchButton, R.drawable.vmg_search_round_up);
        }

        TextStyleUtils.setMediumTextSize(this.searchInput);
        this.searchInput.setSingleLine(true);

        // Shared by the filter toggle layout and its icon. It acts only while a filter is active,
        // so a tap on a control that is still visible after the reset does nothing.
        View.OnClickListener clearFiltersListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MarksListScreen.this.hasActiveFilters()) {
                    MarksListScreen.this.clearFilters();
                }

            }
        };
        if (this.filterToggleLayout != null) {
            this.filterToggleLayout.setOnClickListener(clearFiltersListener);
        }

        if (this.filterToggleIcon != null) {
            this.filterToggleIcon.setOnClickListener(clearFiltersListener);
        }

        this.typeItems = new ArrayList<>();

        // One entry per position 0 to 5, each labelled via MarkManager.mapRemindLevel. The mapped
        // level, not the spinner position, becomes selectedTypeFilter.
        for (int i = 0; i < 6; ++i) {
            int level = MarkManager.mapRemindLevel(i);
            // The same spec serves as both the header image and the item image of the entry.
            String imageSpec = MarkListView.getUserImageSpec(level, true);
            this.typeItems.add(new SpinnerItem(MarkListView.getColorFilterName(level), imageSpec, false, imageSpec, false));
        }

        // A tap on the arrow opens the spinner's dropdown, as if the spinner itself had been
        // tapped.
        this.typeSpinnerArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksListScreen.this.typeSpinner.performClick();
            }
        });

        // The adapter keeps typeItems, which updateFilterCounts later edits before calling
        // notifyDataSetChanged.
        this.typeAdapter = new MarkFilterAdapter(this.activity, this.typeItems, this.activity);
        this.typeSpinner.setAdapter(this.typeAdapter);
        // Only flags 0 to 2 are restored from the constructor argument, at their spinner positions.
        // Any other value leaves the spinner where it is, while selectedTypeFilter keeps that value.
        if (this.selectedTypeFilter >= 0 && this.selectedTypeFilter <= 2) {
            // typeToPosition converts the stored flag back into a spinner index, the reverse of
            // mapRemindLevel in the listener below.
            this.typeSpinner.setSelection(MarkManager.typeToPosition(this.selectedTypeFilter));
        }

        // The filter icon is highlighted for any position above 0, even when the change came from
        // the code under suppressTypeEvent.
        this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (MarksListScreen.this.typeFilterLayout != null) {
                    MarksListScreen.this.applyFilterIcon(MarksListScreen.this.typeFilterLayout, position > 0 ? R.drawable.mark_filter_selected : R.drawable.mark_filter);
                }

                if (MarksListScreen.this.suppressTypeEvent) {
                    MarksListScreen.this.suppressTypeEvent = false;
                } else {
                    MarksListScreen.this.applyFilterChange(MarkManager.mapRemindLevel(position), true);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Three fixed entries. Their positions 0, 1 and 2 are the values stored in
        // selectedStatusFilter.
        this.statusItems = new ArrayList<>();
        this.statusItems.add(new SpinnerItem("Все", MarkListView.clockIcon(false, true), false, MarkListView.clockIcon(false, true), false));
        this.statusItems.add(new SpinnerItem("Установлен", MarkListView.clockIcon(true, true), false,
                MarkListView.clockIcon(true, true), false));
        this.statusItems.add(new SpinnerItem("Активен", MarkListView.clockIcon(true, true), true, MarkListView.clockIcon(true, true), true));
        this.statusSpinnerArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksListScreen.this.statusSpinner.performClick();
            }
        });

        this.statusAdapter = new MarkFilterAdapter(this.activity, this.statusItems, this.activity);
        this.statusSpinner.setAdapter(this.statusAdapter);
        // With showHeader set and at least one active element, status 2 is forced whatever the
        // constructor asked for. The false argument makes setSelection skip the selection
        // animation.
        if (this.showHeader && Element.getActiveCount() > 0) {
            this.statusSpinner.setSelection(2, false);
            this.selectedStatusFilter = 2;
        } else if (this.selectedStatusFilter >= 0 && this.selectedStatusFilter <= 2) {
            this.statusSpinner.setSelection(this.selectedStatusFilter, false);
        }

        this.statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (MarksListScreen.this.statusFilterLayout != null) {
                    MarksListScreen.this.applyFilterIcon(MarksListScreen.this.statusFilterLayout, position > 0 ? R.drawable.mark_filter_selected : R.drawable.mark_filter);
                }

                if (MarksListScreen.this.suppressStatusEvent) {
                    MarksListScreen.this.suppressStatusEvent = false;
                } else {
                    // The position is passed through unchanged, so status values match the entry
                    // order built above.
                    MarksListScreen.this.applyFilterChange(position, false);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.globalSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MarksListScreen.this.activity, GlobalSearchActivity.class);
                // The current search text, or an empty string, goes to the global search screen
                // together with type 3.
                String text = StringUtils.valueOr(MarksListScreen.this.searchInput.getText().toString(), "");
                BundleUtils.putInt(intent, "global_search_type", 3);
                BundleUtils.putString(intent, "global_search_string", text);
                BaseActivity.startActivityWithLog(MarksListScreen.this.activity, intent, "amrc:global_search marks text=" + text);
            }
        });

        // Both start hidden; showSearchPanel shows the panel, and setSearchProgress controls the
        // spinner icon.
        this.searchPanel.setVisibility(8);
        this.searchProgressIcon.setVisibility(8);

        this.openSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksListScreen.this.showSearchPanel();
            }
        });

        // Each edit calls onSearchTextChanged, which cancels the running search and starts a new
        // one for the new text.
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                MarksListScreen.this.onSearchTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });
        this.searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.showKeyboard(MarksListScreen.this.activity, MarksListScreen.this.searchInput);
            }
        });
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // 3 is the IME "search" action
                if (actionId == 3) {
                    MarksListScreen.this.onSearchTextChanged();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Shared by the cancel icon and its layout. closeSearch resets the search state and
        // reloads the list, and the extra updateSearchVisibility then recomputes the view mode and
        // the visibility of the filter toggle.
        View.OnClickListener cancelSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksListScreen.this.closeSearch();
                MarksListScreen.this.updateSearchVisibility();
            }
        };
        this.cancelSearchIcon.setOnClickListener(cancelSearchListener);
        this.cancelSearchLayout.setOnClickListener(cancelSearchListener);

        // The up arrow passes true, which moves toward index 0 in navigateMatch; the down arrow
        // below moves toward the end of the list.
        this.prevMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksListScreen.this.navigateMatch(true);
            }
        });

        this.nextMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksListScreen.this.navigateMatch(false);
            }
        });

        // Transcript mode 0 turns off auto-scrolling to the bottom, and the scrollbar stays
        // visible instead of fading out.
        if (this.marksListView != null) {
            this.marksListView.setTranscriptMode(0);
            this.marksListView.setDivider(null);
            this.marksListView.setScrollbarFadingEnabled(false);
            ListViewUtils.styleListView(this.marksListView, this.activity, true);
        }

        // Acts only on a view tagged with a SearchItem that has a category. The long-click handler
        // and the grouped adapter both reuse it.
        final View.OnClickListener openElementListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof SearchItem) {
                        SearchItem item = (SearchItem) tag;
                        if (item.category != null) {
                            BaseActivity.openElement(MarksListScreen.this.activity, item.category, false);
                        }
                    }
                }

            }
        };
        // Builds the popup for one row: change the mark, go to its folder (only when categoryLevel
        // is above 0) and delete it after confirmation. Every action reads the SearchItem from the
        // tag of the tapped view.
        final View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof SearchItem) {
                        final SearchItem item = (SearchItem) tag;
                        ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<>();
                        menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
                                StringUtils.getResString(R.string.action_mark_change_name), new View.OnClickListener() {
                            @Override
                            public void onClick(View menuView) {
                                if (item.category != null) {
                                    MarkListView.openMarkEditorForElement(MarksListScreen.this.activity, item, item.category, "all_marks_popup:change");
                                }

                            }
                        }));
                        if (item.categoryLevel > 0) {
                            menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_open",
                                    StringUtils.getResString(R.string.action_mark_go_to_folder), new View.OnClickListener() {
                                @Override
                                public void onClick(View menuView) {
                                    if (item.category != null) {
                                        MarkListView.openMarkFolder(MarksListScreen.this.activity, item);
                                    }

                                }
                            }));
                        }

                        menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
                                StringUtils.getResString(R.string.action_mark_delete_name), new View.OnClickListener() {
                            @Override
                            public void onClick(View menuView) {
                                // Deletion runs only when the dialog reports choice 2; any other
                                // answer closes it and does nothing.
                                ChoiceSet choices = new ChoiceSet("Пометка", "Удалить пометку?", 2, -1);
                                DialogActivity.showDialog(MarksListScreen.this.activity, choices, new ChoiceSet.OnChoiceListener() {
                                    @Override
                                    public void onChoice(ChoiceSet set, int choice) {
                                        if (choice == 2) {
                                            if (item == null) {
                                                AppLogger.logError("AMRC", "MarksSubscriber.uiRemoveMark no clicked mark!");
                                                return;
                                            }

                                            MarkManager.deleteMarkById(item.category, item.id);
                                        }

                                    }
                                }, false);
                            }
                        }));
                        // The popup gets the full screen size and the activity's menu dimensions
                        // to place itself next to the tapped view.
                        Point point = MarksListScreen.this.activity.getScreenSize();
                        int x = point.x;
                        int y = point.y;
                        ContextMenus.showMenu(menuItems, MarksListScreen.this.activity, view, x, y, MarksListScreen.this.activity.getMenuWidth(), MarksListScreen.this.activity.getMenuHeight(), false);
                    }
                }

            }
        };
        // Arguments in order: the list, the menu listener, a row-click handler that opens the mark
        // editor, a second handler that opens the element by id, a long-click handler and the
        // activity.
        this.marksAdapter = new MarkListAdapter(this.activity, this.marks, menuListener, new MarkListAdapter.MarkActionListener() {
            @Override
            public void onMarkSelected(SearchItem item) {
                if (item != null) {
                    Element element = item.category;
                    int catId;
                    int catTalvovanId;
                    if (element != null) {
                        catId = element.getId();
                        catTalvovanId = item.category.getType();
                    } else {
                        catId = -1;
                        catTalvovanId = -1;
                    }

                    // Both the element id and its talvovan id must be non-negative. A row without a
                    // category gets -1 for both and does nothing on click.
                    if (catId >= 0 && catTalvovanId >= 0) {
                        MarkListView.openMarkEditorWithSearch(MarksListScreen.this.activity, item, catId, catTalvovanId, "all_marks:click", null);
                    }
                }

            }
        }, new MarkListAdapter.MarkActionListener() {
            // Same id check as the row-click handler, but this one opens the element itself
            // instead of the mark editor.
            @Override
            public void onMarkSelected(SearchItem item) {
                if (item != null) {
                    Element element = item.category;
                    int catId = -1;
                    int catTalvovanId;
                    if (element != null) {
                        catId = element.getId();
                        catTalvovanId = item.category.getType();
                    } else {
                        catTalvovanId = -1;
                    }

                    if (catId >= 0 && catTalvovanId >= 0) {
                        BaseActivity.openElementById(MarksListScreen.this.activity, catId, catTalvovanId);
                    }
                }

            }
        }, null, new View.OnLongClickListener() {
            // Looks up the row's menu button and passes it to openElementListener, which reads
            // that button's tag, so it opens the element only when the button carries a
            // SearchItem. It returns true for any non-null view, so the long click is always
            // consumed.
            @Override
            public boolean onLongClick(View view) {
                if (view != null) {
                    ImageView iconImage = null;

                    try {
                        // A failed cast is swallowed and leaves iconImage null, so nothing opens.
                        iconImage = (ImageView) view.findViewById(R.id.oneMarkMenuBtn);
                    } catch (Exception ignored) {
                    }

                    if (iconImage != null) {
                        openElementListener.onClick(iconImage);
                    }

                    return true;
                } else {
                    return false;
                }
            }
        }, null, this.activity, false);
        this.marksListView.setAdapter(this.marksAdapter);

        // Stays hidden until updateEmptyState or a search result decides whether the list is
        // empty.
        this.emptyLayout.setVisibility(8);
        TextStyleUtils.setPadding(this.reminderDismissView, this.activity, true);
        this.reminderTextView.setText(StringUtils.getResText(this.activity, R.string.no_marks_description_text));
        this.reminderTextView.setTextColor(Color.parseColor("#000000"));
        this.reminderDismissView.setText("Я понял, больше не показывать");
        this.emptyTextView.setText("Нет пометок");
        float textSize = FontSettingsController.getContactsOrgNameSize();
        TextStyleUtils.setViewTextSize(this.reminderTextView, textSize);
        TextStyleUtils.setViewTextSize(this.reminderDismissView, textSize);
        TextStyleUtils.applyTypeface(this.reminderTextView, this.activity);
        TextStyleUtils.applyTypeface(this.emptyTextView, this.activity);
        TextStyleUtils.setMediumTextSize(this.emptyTextView);
        TextStyleUtils.applyTypeface(this.reminderDismissView, this.activity);
        // Style 1 is bold, applied on top of the typeface set just before.
        this.reminderDismissView.setTypeface(this.reminderDismissView.getTypeface(), 1);
        this.reminderDismissView.setTextColor(Color.parseColor("#FFFFFF"));
        this.reminderDismissView.setTextColor(Color.parseColor("#000000"));
        // The "hide" value stored here makes updateEmptyState stop showing the reminder from then
        // on.
        this.reminderDismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksListScreen.this.reminderLayout.setVisibility(8);
                PrefsCache.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
            }
        });

        // Row clicks open the mark detail and pass -1 ids when the row has no category. The second
        // listener opens element info when the view is tagged with an Element. openElementListener
        // and the list view are passed on as well.
        this.groupedAdapter = new MarksHistoryAdapter(this.activity, this.groups, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }

                Object tag = view.getTag();
                if (tag != null && tag instanceof SearchItem) {
                    SearchItem item = (SearchItem) tag;
                    if (item != null) {
                        Element element = item.category;
                        int id;
                        int talvovanId;
                        if (element != null) {
                            talvovanId = element.getType();
                            id = item.category.getId();
                        } else {
                            id = -1;
                            talvovanId = -1;
                        }

                        BaseActivity.openMarkDetail(MarksListScreen.this.activity, id, talvovanId, item.categoryId, item.id,
                                new SessionManager.IntPair(item.peerId, item.peerType), false);
                    }
                }

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }

                Object tag = view.getTag();
                if (tag != null && tag instanceof Element) {
                    BaseActivity.openElementInfo(MarksListScreen.this.activity, (Element) tag);
                }

            }
        }, openElementListener, this.groupedListView, this.activity);
        this.groupedListView.setGroupIndicator(null);
        this.groupedListView.setAdapter(this.groupedAdapter);
        // Returning true marks the group click as handled, so a tap on a day header neither
        // collapses nor expands that group.
        this.groupedListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                return true;
            }
        });

        // Runs now, after the search panel has been styled, so its measured height can be copied
        // onto the list header.
        this.adjustHeaderHeight();
        // Flips favorites-only and reloads at once. It is shared by the star icon and its layout.
        View.OnClickListener favoriteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarksListScreen.this.setFavoriteOnly(!MarksListScreen.this.favoriteOnly, true);
            }
        };
        if (this.favoriteIcon != null) {
            WebCompat.setBackgroundCompat(this.favoriteIcon, DrawableUtils.getDrawable("@drawable;vmg_favorites_star_standard"));
            this.favoriteIcon.setOnClickListener(favoriteListener);
        }

        if (this.favoriteLayout != null) {
            this.favoriteLayout.setOnClickListener(favoriteListener);
        }

        // Applied without a reload; the first load comes later through resetFilters or another
        // call that runs loadMarks.
        if (this.pendingViewMode >= 0) {
            this.setViewMode(this.pendingViewMode, false);
            this.pendingViewMode = -1;
        }

    }

    /**
     * Overwrites the header image of the first ("all") entry of each spinner with the spec built by
     * MarksLoadTask. A null argument leaves that spinner untouched.
     */
    private void updateFilterCounts(String typeText, String statusText) {
        if (this.typeItems != null && this.typeItems.size() > 0 && typeText != null) {
            SpinnerItem item = this.typeItems.get(0);
            // Clearing headerAnimated means the new spec is drawn as a still image.
            item.headerAnimated = false;
            item.headerImageName = typeText;
            if (this.typeAdapter != null) {
                this.typeAdapter.notifyDataSetChanged();
            }
        }

        if (this.statusItems != null && this.statusItems.size() > 0 && statusText != null) {
            SpinnerItem item = this.statusItems.get(0);
            item.headerImageName = statusText;
            item.headerAnimated = false;
            if (this.statusAdapter != null) {
                this.statusAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * The mode is grouped only when no search is open and no filter is active. Example: favorites
     * on with no search gives mode 0. The listHeaderLayout is not touched here; updateEmptyState
     * and setSearchVisible handle it.
     */
    private void updateSearchVisibility() {
        if (!this.searchActive && !this.hasActiveFilters()) {
            this.viewMode = 1;
        } else {
            this.viewMode = 0;
        }

        // The layout and the icon show or hide together, and only when both exist.
        if (this.filterToggleLayout != null && this.filterToggleIcon != null) {
            int layoutVisibility;
            if (this.hasActiveFilters()) {
                layoutVisibility = 0;
            } else {
                layoutVisibility = 8;
            }

            this.filterToggleLayout.setVisibility(layoutVisibility);
            int iconVisibility;
            if (this.hasActiveFilters()) {
                iconVisibility = 0;
            } else {
                iconVisibility = 8;
            }

            this.filterToggleIcon.setVisibility(iconVisibility);
        }
    }

    /**
     * Each call registers a new tag in pendingRequestIds and starts its own task; earlier tasks
     * are not cancelled, and each one writes its results when it finishes.
     */
    private void loadMarks() {
        (new MarksListScreen.MarksLoadTask(this, true, this.newRequestTag())).execute();
    }

    /**
     * Only the adapter of the current mode is refreshed; with viewMode -1 neither one is.
     */
    private void notifyAdapters() {
        if (this.isViewModeGrouped()) {
            if (this.groupedAdapter != null) {
                this.groupedAdapter.notifyDataSetChanged();
            }
        } else if (this.isViewModeAll() && this.marksAdapter != null) {
            this.marksAdapter.notifyDataSetChanged();
        }

    }

    private void applyFilterIcon(View view, int drawableRes) {
        if (view != null) {
            Drawable drawable = DrawableUtils.getDrawable(this.activity, drawableRes);
            if (drawable != null) {
                // newDrawable().mutate() gives this view its own drawable, so a later state change
                // does not reach other views that share the resource's constant state.
                Drawable copy = drawable.getConstantState().newDrawable().mutate();
                WebCompat.setBackgroundCompat(view, copy);
            }
        }

    }

    /**
     * Only sets the flag; resetFilters acts on it at its next call.
     */
    public static void setReloadPending(boolean pending) {
        reloadPending = pending;
    }

    /**
     * hasItems means rows are left after filtering, and hasUnfilteredMarks means the query
     * returned at least one row before filtering. The two together choose between the reminder,
     * the plain empty text and the empty text that clears filters.
     */
    private void updateEmptyState(boolean hasItems, boolean hasUnfilteredMarks) {
        if (this.reminderLayout != null) {
            boolean showHint;
            if (!hasItems) {
                // The reminder shows only when the query returned nothing, the preference still
                // holds "show" and countMarks reports none. A non-empty list or filtered-out rows
                // hide it.
                showHint = !hasUnfilteredMarks;
                if (showHint) {
                    showHint = PrefsCache.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true).equals("show");
                    if (showHint) {
                        if (SqlQueries.Marks.countMarks() <= 0) {
                            showHint = true;
                        } else {
                            showHint = false;
                        }
                    }
                }
            } else {
                showHint = false;
            }

            this.reminderLayout.setVisibility(showHint ? 0 : 8);
        }

        if (this.emptyTextView != null) {
            this.emptyTextView.setOnClickListener(null);
            String text;
            if (!hasItems) {
                // When rows exist but the filters removed them all, the longer text is used and a
                // tap clears the filters. The listener was reset above, so the plain text never
                // keeps an old handler.
                text = hasUnfilteredMarks ? "Пометок нет (сбросить фильтры)" : "Пометок нет";
                if (hasUnfilteredMarks) {
                    this.emptyTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MarksListScreen.this.hasActiveFilters()) {
                                MarksListScreen.this.clearFilters();
                            }

                        }
                    });
                }
            } else {
                text = "";
            }

            this.emptyTextView.setText(text);
        }

        // Here the header follows only searchActive; the mode-based rule in setViewMode is
        // overridden by this later call.
        if (this.listHeaderLayout != null) {
            if (this.searchActive) {
                this.listHeaderLayout.setVisibility(8);
            } else {
                this.listHeaderLayout.setVisibility(0);
            }
        }

        if (this.emptyLayout != null) {
            this.emptyLayout.setVisibility(hasItems ? 8 : 0);
        }

        // Neither container shows when the list is empty; emptyLayout takes their place. Example:
        // mode 1 with groups shows only the grouped views.
        boolean showGrouped = hasItems && this.viewMode == 1;
        boolean showList = hasItems && this.viewMode == 0;

        if (this.groupedLayout != null) {
            this.groupedLayout.setVisibility(showGrouped ? 0 : 8);
        }

        if (this.groupedListView != null) {
            this.groupedListView.setVisibility(showGrouped ? 0 : 8);
        }

        if (this.listLayout != null) {
            this.listLayout.setVisibility(showList ? 0 : 8);
        }

        if (this.marksListView != null) {
            this.marksListView.setVisibility(showList ? 0 : 8);
        }

    }

    private void showSearchPanel() {
        this.setSearchVisible(true);
    }

    /**
     * A non-empty query switches to the flat list, cancels the previous search and clears the
     * list, then starts the search again with a new request id. An empty query recomputes the
     * mode, reloads only if a search had been active, and refreshes the counter.
     */
    private void onSearchTextChanged() {
        String query = null;
        if (this.searchInput != null) {
            Editable editable = this.searchInput.getEditableText();
            if (editable != null) {
                query = editable.toString();
            }
        }

        if (query != null && query.length() != 0) {
            this.viewMode = 0;
            this.cancelSearchTask(true);
            // cancelSearchTask stops the task but keeps the reference, so the SearchTask is built
            // once and later queries only call setQuery.
            if (this.searchTask == null) {
                // The query is built once, when the task is created, and then reused for every
                // later search text.
                String sql = SqlQueries.Marks.buildMarksQuery(-1, -1, -1, -1, true);
                this.searchTask = new SearchTask(query, sql, "MRK_TEXT", this.activity.getOwnerId(), 10, -1, new RowMapper() {
                    @Override
                    public Object mapRow(Cursor cursor) {
                        if (cursor != null) {
                            // The column indexes match the flat-mode reader in MarksLoadTask, so
                            // search results and loaded marks build the same kind of SearchItem.
                            int markId = cursor.getInt(0);
                            int markTalvovanId = cursor.getInt(1);
                            int peerId = cursor.getInt(2);
                            int peerType = cursor.getInt(7);
                            int elementTalvovanId = cursor.getInt(4);
                            int elementId = cursor.getInt(5);
                            int time = cursor.getInt(8);
                            int markColor = cursor.getInt(10);
                            int markType = cursor.getInt(11);
                            int remindTime = cursor.getInt(12);
                            String markText = cursor.getString(13);
                            int markOrder = cursor.getInt(14);
                            Element element = Catalog.getElement(elementId, elementTalvovanId);
                            return new SearchItem(element, peerId, markText, markType, remindTime, markColor, peerType, time, markOrder, -1, false, false, markId, markTalvovanId);
                        } else {
                            return null;
                        }
                    }
                });
            } else {
                this.searchTask.setQuery(query);
            }

            // Any result message carrying an older id is ignored after this point.
            this.requestId = this.searchTask.start();
            this.setSearchProgress(true);
        } else {
            // A cleared query ends the search mode, so the mode is recomputed from the filters
            // alone.
            this.updateSearchVisibility();
            if (this.cancelSearchTask(false)) {
                this.loadMarks();
            }

            this.updateMatchCounter();
        }
    }

    /**
     * Returns true only for a search batch matching requestId or a what-21 message for one of this
     * instance's tags. Codes 3 and 86 refresh the adapters, 60 refreshes the alarm panel, 64 and
     * 65 refresh it and reload, and 67 only reloads.
     */
    public boolean handleMessage(Message message) {
        int what = message.what;
        if (what != 3) {
            if (what != 21) {
                if (what != 60) {
                    if (what == 86) {
                        this.notifyAdapters();
                        return false;
                    }

                    // Code 67 skips updateSyncState but, like 64 and 65, reloads the list.
                    if (what == 67 || what == 64 || what == 65) {
                        if (what != 67) {
                            this.updateSyncState();
                        }

                        this.loadMarks();
                        return false;
                    }

                    // search results; 15222 carries the last batch
                    if (what == 15221 || what == 15222) {
                        // Batches from an older or cancelled search are dropped here, before any
                        // view changes.
                        if (message.arg1 != this.requestId) {
                            return false;
                        }

                        // Only the last batch stops the progress spinner; earlier batches leave it
                        // running.
                        if (what == 15222) {
                            this.setSearchProgress(false);
                        }

                        // arg2 above 0 means the batch adds to what is already shown; otherwise it
                        // replaces the list and selects the first match.
                        boolean addItems = message.arg2 > 0;
                        boolean hasContent = false;
                        if (message.obj != null && message.obj instanceof ArrayList) {
                            final ArrayList<SearchItem> mergedItems = new ArrayList<>();
                            boolean firstBatch = !addItems;
                            ArrayList<?> results = (ArrayList<?>) message.obj;
                            int foundCount = 0;

                            // Entries that are not SearchItem objects are skipped and not counted.
                            for (int i = 0; i < results.size(); ++i) {
                                Object o = results.get(i);
                                if (o instanceof SearchItem) {
                                    mergedItems.add((SearchItem) o);
                                    ++foundCount;
                                }
                            }

                            // Existing rows that are not in the new batch are kept and put in
                            // front. Example: marks [A, B] and batch [B, C] leave [A] to keep,
                            // giving [A, B, C] before sorting. Duplicates are found through
                            // SearchItem equality.
                            if (addItems && this.marks != null && this.marks.size() > 0) {
                                ArrayList<SearchItem> existing = new ArrayList<>();
                                existing.addAll(this.marks);

                                for (int k = 0; k < mergedItems.size(); ++k) {
                                    SearchItem cur = mergedItems.get(k);
                                    if (existing.contains(cur)) {
                                        existing.remove(cur);
                                    }
                                }

                                mergedItems.addAll(0, existing);
                            }

                            if (mergedItems.size() > 0) {
                                hasContent = true;
                            }

                            // An empty batch does not touch marks; the list is only replaced when
                            // this batch found at least one item.
                            if (foundCount > 0) {
                                if (firstBatch) {
                                    // On a replacing batch the first match is selected, so the
                                    // counter shows position 1.
                                    this.selectedIndex = 0;
                                }

                                Collections.sort(mergedItems, new MarkListView.MarkOrderComparator());
                                // The swap of the list contents is posted to the UI thread through
                                // runOnUi, with the sorted copy captured as a final variable.
                                BaseActivity.runOnUi(this.activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        marks.clear();
                                        marks.addAll(mergedItems);
                                        if (marksAdapter != null) {
                                            marksAdapter.notifyDataSetChanged();
                                        }

                                    }
                                });
                            }
                        }

                        // Search results always use the flat list, so the grouped views and the
                        // reminder are hidden whatever the mode.
                        if (this.groupedLayout != null) {
                            this.groupedLayout.setVisibility(8);
                        }

                        if (this.groupedListView != null) {
                            this.groupedListView.setVisibility(8);
                        }

                        if (this.reminderLayout != null) {
                            this.reminderLayout.setVisibility(8);
                        }

                        if (this.emptyTextView != null) {
                            this.emptyTextView.setOnClickListener(null);
                            String text;
                            if (hasContent) {
                                text = "";
                            } else {
                                text = "Ничего не найдено";
                            }

                            this.emptyTextView.setText(text);
                            int textVisibility;
                            if (hasContent) {
                                textVisibility = 8;
                            } else {
                                textVisibility = 0;
                            }

                            this.emptyTextView.setVisibility(textVisibility);
                        }

                        if (this.emptyLayout != null) {
                            int emptyVisibility;
                            if (hasContent) {
                                emptyVisibility = 8;
                            } else {
                                emptyVisibility = 0;
                            }

                            this.emptyLayout.setVisibility(emptyVisibility);
                        }

                        if (this.listLayout != null) {
                            int listLayoutVisibility;
                            if (hasContent) {
                                listLayoutVisibility = 0;
                            } else {
                                listLayoutVisibility = 8;
                            }

                            this.listLayout.setVisibility(listLayoutVisibility);
                        }

                        int listVisibility;
                        if (hasContent) {
                            listVisibility = 0;
                        } else {
                            listVisibility = 8;
                        }

                        if (this.marksListView != null) {
                            this.marksListView.setVisibility(listVisibility);
                        }

                        // Returning true tells the caller that this message was consumed.
                        this.updateMatchCounter();
                        return true;
                    }
                } else {
                    // Code 60 only refreshes the alarm panel and is not consumed.
                    this.updateSyncState();
                }

                return false;
            } else {
                // Only tags made by this instance's newRequestTag match. arg2 0 keeps the
                // indicator on; any other value hides it and removes the tag, so later messages
                // for that tag are ignored.
                if (message.obj != null && message.obj instanceof String) {
                    String requestTag = (String) message.obj;
                    if (this.pendingRequestIds.contains(requestTag)) {
                        boolean loading = message.arg2 == 0;
                        this.setLoadingVisible(loading);
                        if (!loading) {
                            this.pendingRequestIds.remove(requestTag);
                        }

                        return true;
                    }
                }

                return false;
            }
        } else {
            // Code 3 refreshes the adapter of the current mode and lets other handlers see the
            // message too.
            this.notifyAdapters();
            return false;
        }
    }

    /**
     * Hides the indicator and forgets every tag, so later what-21 messages for loads that are
     * still running have no effect.
     */
    public void resetMarkList() {
        this.setLoadingVisible(false);
        this.pendingRequestIds.clear();
    }

    /**
     * When a reload was flagged, it resets to type 0, status 2 and favorites off, with the
     * spinners moved under suppression. In every case it then refreshes the alarm panel,
     * recomputes the mode and reloads once. With status 2 set, updateSearchVisibility ends in mode
     * 0.
     */
    public void resetFilters() {
        if (reloadPending) {
            setReloadPending(false);
            this.setViewMode(0, false);
            this.suppressTypeEvent = true;

            try {
                this.typeSpinner.setSelection(0);
                this.selectedTypeFilter = 0;
            } finally {
                this.suppressTypeEvent = false;
            }

            this.suppressStatusEvent = true;

            try {
                this.statusSpinner.setSelection(2);
                this.selectedStatusFilter = 2;
            } finally {
                this.suppressStatusEvent = false;
            }

            this.setFavoriteOnly(false, false);
        }

        // These three steps run on every call, whether or not the filters were reset.
        this.updateSyncState();
        this.updateSearchVisibility();
        this.loadMarks();
    }

    public void setLoadingVisible(boolean visible) {
        if (this.loadingLayout != null && this.loadingIcon != null) {
            if (visible) {
                // The icon is registered with IconAnimator under the same id 444 for both states;
                // the boolean chooses show or hide.
                IconAnimator.registerTarget(444, this.loadingIcon, true, "amrc.load->show", this.host);
            } else {
                IconAnimator.registerTarget(444, this.loadingIcon, false, "armc.load->hide", this.host);
            }

            int visibility;
            if (visible) {
                visibility = 0;
            } else {
                visibility = 8;
            }

            this.loadingLayout.setVisibility(visibility);
        }

    }

    /**
     * Stops the running search, resets requestId and selectedIndex and hides the spinner. It
     * returns true when an id was set or a task exists. Since the task is kept after its first
     * use, every later call returns true.
     */
    public boolean cancelSearchTask(boolean clearList) {
        boolean isActive = this.requestId >= 0 || this.searchTask != null;
        this.requestId = -1;
        this.selectedIndex = -1;
        this.setSearchProgress(false);
        if (this.searchTask != null) {
            this.searchTask.stop();
        }

        // The list is emptied on the UI thread only when asked, so closing the search can leave
        // the rows until the reload replaces them.
        if (clearList && this.marksAdapter != null) {
            BaseActivity.runOnUi(this.activity, new Runnable() {
                @Override
                public void run() {
                    marks.clear();
                    if (marksAdapter != null) {
                        marksAdapter.notifyDataSetChanged();
                    }

                }
            });
        }

        return isActive;
    }

    public int getTypeFilter() {
        return this.selectedTypeFilter;
    }

    public int getViewMode() {
        return this.viewMode;
    }

    /**
     * Makes "<toString>_<millis>" and records it as pending. Two calls in the same millisecond
     * give equal strings, and each is stored as a separate entry.
     */
    public String newRequestTag() {
        String newTag = String.format("%s_%d", this.toString(), System.currentTimeMillis());
        this.pendingRequestIds.add(newTag);
        return newTag;
    }

    public int getStatusFilter() {
        return this.selectedStatusFilter;
    }

    /**
     * Must be called once, before any method that touches views. It stores the views used later
     * and then runs initViews.
     */
    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption, RelativeLayout alarmCountLayout,
            TextView alarmCountText, LinearLayout searchPanel, ImageView globalSearchButton, LinearLayout searchInputLayout,
            EditText searchInput, LinearLayout searchButtonsLayout, ImageView searchIcon, ImageView searchProgressIcon,
            LinearLayout matchCounterLayout, TextView matchCounterText, ImageView nextMatchButton, ImageView prevMatchButton,
            LinearLayout cancelSearchLayout, ImageView cancelSearchIcon, LinearLayout filterToggleLayout,
            ImageView filterToggleIcon, LinearLayout listHeaderLayout, LinearLayout typeFilterLayout, Spinner typeSpinner,
            ImageView typeSpinnerArrow, LinearLayout statusFilterLayout, Spinner statusSpinner, ImageView statusSpinnerArrow,
            LinearLayout openSearchLayout, ImageView openSearchIcon, LinearLayout listLayout, ListView marksListView,
            LinearLayout groupedLayout, ExpandableListView groupedListView, LinearLayout emptyLayout,
            LinearLayout reminderLayout, TextView reminderTextView, TextView reminderDismissView, TextView emptyTextView,
            LinearLayout loadingLayout, ImageView loadingIcon, LinearLayout favoriteLayout, ImageView favoriteIcon) {
        this.alarmsLayout = alarmsLayout;
        this.alarmImage = alarmImage;
        this.alarmCaption = alarmCaption;
        this.alarmCountLayout = alarmCountLayout;
        this.alarmCountText = alarmCountText;
        this.searchPanel = searchPanel;
        this.globalSearchButton = globalSearchButton;
        this.searchInput = searchInput;
        this.searchProgressIcon = searchProgressIcon;
        this.matchCounterLayout = matchCounterLayout;
        this.matchCounterText = matchCounterText;
        this.nextMatchButton = nextMatchButton;
        this.prevMatchButton = prevMatchButton;
        this.cancelSearchLayout = cancelSearchLayout;
        this.cancelSearchIcon = cancelSearchIcon;
        this.filterToggleLayout = filterToggleLayout;
        this.filterToggleIcon = filterToggleIcon;
        this.listHeaderLayout = listHeaderLayout;
        this.typeFilterLayout = typeFilterLayout;
        this.typeSpinner = typeSpinner;
        this.typeSpinnerArrow = typeSpinnerArrow;
        this.statusFilterLayout = statusFilterLayout;
        this.statusSpinner = statusSpinner;
        this.statusSpinnerArrow = statusSpinnerArrow;
        this.openSearchLayout = openSearchLayout;
        this.listLayout = listLayout;
        this.marksListView = marksListView;
        this.groupedLayout = groupedLayout;
        this.groupedListView = groupedListView;
        this.emptyLayout = emptyLayout;
        this.reminderLayout = reminderLayout;
        this.reminderTextView = reminderTextView;
        this.reminderDismissView = reminderDismissView;
        this.emptyTextView = emptyTextView;
        this.loadingLayout = loadingLayout;
        this.loadingIcon = loadingIcon;
        this.favoriteLayout = favoriteLayout;
        this.favoriteIcon = favoriteIcon;
        this.initViews();
    }

    public void updateSyncState() {
        // The returned ItemHolder is passed back on the next call, so alarmHolder must survive
        // between calls.
        this.alarmHolder = AlarmPanelHelper.bindAlarmPanel(this.host, null, this.alarmsLayout, this.alarmImage, this.alarmCaption, this.alarmHolder, this.alarmCountLayout, this.alarmCountText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the alarm panel opens the list of active reminders for the host
                // fragment.
                AlarmPanelHelper.openActiveReminders(MarksListScreen.this.host);
            }
        });
    }

    /**
     * Gives the list header the search panel's measured height at full width (-1 is match_parent),
     * so switching between the two keeps the screen height the same. It runs once, and only when
     * both views exist.
     */
    public void adjustHeaderHeight() {
        if (this.searchPanel != null && this.listHeaderLayout != null) {
            if (this.headerLayoutSet) {
                return;
            }

            // The panel may not have been laid out yet, so it is measured here to get a height.
            this.searchPanel.measure(-2, -2);
            int searchPanelHeight = this.searchPanel.getMeasuredHeight();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, searchPanelHeight);
            this.listHeaderLayout.setLayoutParams(layoutParams);
            this.headerLayoutSet = true;
        }

    }

    public void updateMatchCounter() {
        if (this.searchPanel != null) {
            boolean hasSelection = this.selectedIndex >= 0;

            // The counter needs both rows and a selected match; otherwise matchCounterLayout is
            // hidden.
            if (this.marks.size() > 0 && hasSelection) {
                // The shown position is 1-based. Example: selectedIndex 2 with 5 marks shows 3 of
                // 5, both arrows active; at index 4, 5 - 4 = 1 is not above 1, so the down arrow
                // turns dark.
                String position = String.valueOf(this.selectedIndex + 1);
                String total = String.valueOf(this.marks.size());
                this.matchCounterText.setText(String.format("%s из %s", position, total));
                TextStyleUtils.setSmallTextSize(this.matchCounterText);
                this.matchCounterLayout.setVisibility(0);
                // canMoveDown means a row follows the current one, and canMoveUp means one
                // precedes it. nextMatchButton carries the down arrow and moves to the next index.
                // prevMatchButton carries the up arrow and moves toward index 0. The "_dark" icon
                // marks the end in that direction.
                boolean canMoveDown = this.selectedIndex >= 0 && this.marks.size() - this.selectedIndex > 1;
                boolean canMoveUp = this.selectedIndex > 0;

                int drawableRes;
                Drawable drawable;
                Drawable copy;
                if (this.nextMatchButton != null) {
                    if (canMoveDown) {
                        drawableRes = R.drawable.vmg_search_round_down;
                    } else {
                        drawableRes = R.drawable.vmg_search_round_down_dark;
                    }

                    drawable = DrawableUtils.getDrawable(this.activity, drawableRes);
                    if (drawable != null) {
                        copy = drawable.getConstantState().newDrawable().mutate();
                        WebCompat.setBackgroundCompat(this.nextMatchButton, copy);
                    }
                }

                if (this.prevMatchButton != null) {
                    if (canMoveUp) {
                        drawableRes = R.drawable.vmg_search_round_up;
                    } else {
                        drawableRes = R.drawable.vmg_search_round_up_dark;
                    }

                    drawable = DrawableUtils.getDrawable(this.activity, drawableRes);
                    if (drawable != null) {
                        copy = drawable.getConstantState().newDrawable().mutate();
                        WebCompat.setBackgroundCompat(this.prevMatchButton, copy);
                    }
                }
            } else {
                this.matchCounterLayout.setVisibility(8);
            }
        }

    }

    public boolean isViewModeAll() {
        return this.viewMode == 0;
    }

    public boolean isViewModeGrouped() {
        return this.viewMode == 1;
    }

    /**
     * Moves one step with no wrap-around. Example: index 0 going up gives -1 and returns false.
     * The new selection, selectedIndex and the counter are updated in a runnable posted to the
     * list, so the method returns true before they change.
     */
    public boolean navigateMatch(boolean up) {
        int size = this.marks.size();
        int index = this.selectedIndex;
        // With no current match (-1) or an empty list, neither arrow does anything.
        if (index >= 0 && size != 0) {
            if (up) {
                --index;
            } else {
                ++index;
            }

            if (index >= 0 && index < size) {
                if (this.marksListView != null) {
                    final int target = index;
                    this.marksListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (marksListView != null) {
                                marksListView.setSelection(target);
                                selectedIndex = target;
                                updateMatchCounter();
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
     * Opening and closing both reset the request id and the selection and clear the input. setText
     * fires the TextWatcher, which runs onSearchTextChanged with an empty query. Both paths end
     * with loadMarks.
     */
    public void setSearchVisible(boolean visible) {
        if (this.searchPanel == null) {
            return;
        }

        this.searchActive = visible;
        // Set before the input is cleared, so any result still arriving for the old request is
        // ignored.
        this.requestId = -1;
        this.selectedIndex = -1;
        this.setSearchProgress(false);
        if (this.searchInput != null) {
            this.searchInput.setText("");
        }

        this.searchPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (this.searchActive) {
            if (this.listHeaderLayout != null) {
                this.listHeaderLayout.setVisibility(View.GONE);
            }

            // The keyboard request is posted to the panel's queue with a 100 ms delay rather than
            // made at once.
            this.searchPanel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchInput != null) {
                        BaseActivity.showKeyboard(activity, searchInput);
                    }

                }
            }, 100L);
            this.updateMatchCounter();
            // Set after updateMatchCounter and after the watcher ran through setText, so an open
            // search always ends in the flat list.
            this.viewMode = 0;
        } else {
            // On close the search is stopped without clearing the list, and the mode is rebuilt
            // from the filters alone.
            this.cancelSearchTask(false);
            this.updateSearchVisibility();
            BaseActivity.hideKeyboard(this.activity, this.searchInput);
        }

        this.loadMarks();
    }

    /**
     * Does nothing unless at least one element is active. It then applies the same default as
     * initViews (type 0, status 2), moving each spinner under suppression, and reloads once.
     */
    public void resetSpinners() {
        if (Element.getActiveCount() > 0) {
            this.suppressTypeEvent = true;

            try {
                if (this.typeSpinner != null) {
                    this.typeSpinner.setSelection(0);
                    this.selectedTypeFilter = 0;
                }
            } finally {
                this.suppressTypeEvent = false;
            }

            this.suppressStatusEvent = true;

            try {
                if (this.statusSpinner != null) {
                    this.statusSpinner.setSelection(2, false);
                    this.selectedStatusFilter = 2;
                }
            } finally {
                this.suppressStatusEvent = false;
            }

            this.updateSearchVisibility();
            this.loadMarks();
        }

    }

    public void setSearchProgress(boolean show) {
        if (this.searchProgressIcon != null) {
            if (show) {
                // Pivot type 1 with 0.5 rotates the icon about its own center. The animation takes
                // 2 seconds per turn, and repeat count -1 makes it run until clearAnimation.
                RotateAnimation animation = new RotateAnimation(0.0F, 360.0F, 1, 0.5F, 1, 0.5F);
                animation.setDuration(2000L);
                animation.setRepeatCount(-1);
                this.searchProgressIcon.setAnimation(animation);
                this.searchProgressIcon.setVisibility(0);
            } else {
                this.searchProgressIcon.clearAnimation();
                this.searchProgressIcon.setVisibility(8);
            }

        }
    }

    /**
     * doInBackground runs one query for the owner's mode, filters the rows into loadedMarks or
     * loadedGroups and builds the two header specs; onPostExecute copies the results into the
     * owner. The tag is registered with JobWorker in onPreExecute and removed in a finally block
     * in onPostExecute.
     */
    public static class MarksLoadTask extends BaseAsyncTask {

        private MarksListScreen owner;
        private boolean refreshAdapters;
        private String tag;
        /**
         * Counts every row the query returned, before any filter, so the empty state can tell "no
         * marks at all" from "all filtered out".
         */
        private int loadedCount;
        /**
         * Header image specs for the type and status spinners. They stay null if doInBackground
         * returns early, and updateFilterCounts then leaves both spinners unchanged.
         */
        private String folderFilter;
        private String statusFilter;

        private ArrayList<SearchItem> loadedMarks;
        private ArrayList<DayGroup> loadedGroups;

        public MarksLoadTask(MarksListScreen screen, boolean refresh, String tag) {
            loadedCount = 0;
            folderFilter = null;
            statusFilter = null;
            loadedMarks = new ArrayList<SearchItem>();
            loadedGroups = new ArrayList<DayGroup>();
            owner = screen;
            refreshAdapters = refresh;
            this.tag = tag;
        }

        /**
         * Starts the list with 0 and adds each positive value from the distinct query; zero and
         * negative values are skipped. Example: rows 3, 0, 5 give [0, 3, 5]. The spec is shown on
         * the type spinner header.
         */
        private String buildFolderIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(Integer.valueOf(0));
            Cursor cursor = null;

            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectDistinctColors());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int value = cursor.getInt(0);
                        if (value > 0) {
                            ids.add(Integer.valueOf(value));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return MarkListView.buildFilterImageSpec(ids);
        }

        /**
         * Always includes 0, adds 1 when any reminder is pending and 2 when any alarm applies, and
         * passes the list to buildAlarmFilter for the status spinner header.
         */
        private String buildStatusIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(Integer.valueOf(0));
            Cursor cursor = null;
            boolean hasReminder = false;
            boolean hasAlarm = false;

            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectRemindMinMaxAll());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int remindAfter = cursor.getInt(0);
                        int remindAt = cursor.getInt(1);
                        // Rows with remindAt 0 or below count for nothing. Example with now 1000:
                        // remindAt 1500 and remindAfter 900 sets both flags; remindAfter 0 sets
                        // only the reminder flag; remindAt 800 sets only the alarm flag.
                        if (remindAt > 0) {
                            int now = (int) (System.currentTimeMillis() / 1000L);
                            if (remindAt > now) {
                                hasReminder = true;
                                if (remindAfter <= 0 || remindAfter > now) {
                                    // continue in a do-while jumps to the loop condition, so
                                    // moveToNext still runs and the next row is read.
                                    continue;
                                }
                            }

                            hasAlarm = true;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Active periodic reminders also count as pending reminders when no mark row set the
            // flag.
            if (!hasReminder && SqlQueries.PeriodicReminders.countActive() > 0) {
                hasReminder = true;
            }

            // When no row gave an alarm, any active notification whose tag holds all three markers
            // counts as one. getActiveNotifications exists only from API 23, hence the SDK check.
            if (!hasAlarm) {
                NotificationManager manager = (NotificationManager) ApplicationCustom
                        .getAppContext().getSystemService("notification");
                if (manager != null && SessionManager.isSdkAtLeast(23)) {
                    StatusBarNotification[] notifications = manager.getActiveNotifications();
                    if (notifications != null && notifications.length > 0) {
                        for (StatusBarNotification notification : notifications) {
                            if (notification != null) {
                                String tagVal = notification.getTag();
                                if (tagVal != null && tagVal.contains("minitel=")
                                        && tagVal.contains(",objid=")
                                        && tagVal.contains(",objtype=")) {
                                    hasAlarm = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (hasReminder) {
                ids.add(Integer.valueOf(1));
            }

            if (hasAlarm) {
                ids.add(Integer.valueOf(2));
            }

            return MarkListView.buildAlarmFilter(ids);
        }

        /**
         * Returns true only when a notification tag holds all three markers and each piece cut out
         * by the tokenizer equals its argument. Blank arguments, a null manager or an SDK below 23
         * give false.
         */
        private boolean hasMatchingNotification(NotificationManager manager, String objType, String pathKey, String objId) {
            if (manager != null && !StringUtils.isBlank(objType) && !StringUtils.isBlank(pathKey)
                    && !StringUtils.isBlank(objId) && SessionManager.isSdkAtLeast(23)) {
                StatusBarNotification[] notifications = manager.getActiveNotifications();
                if (notifications != null && notifications.length > 0) {
                    for (StatusBarNotification notification : notifications) {
                        if (notification != null) {
                            String tagVal = notification.getTag();
                            if (tagVal != null && tagVal.contains("minitel=")
                                    && tagVal.contains(",objid=")
                                    && tagVal.contains(",objtype=")) {
                                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tagVal);
                                tokenizer.next("minitel=");
                                String objIdVal = tokenizer.next(",objid=");
                                String objTypeVal = tokenizer.next(",objtype=");
                                String pathVal = tokenizer.remainder();
                                if (objTypeVal.equals(objType) && pathVal.equals(pathKey)
                                        && objIdVal.equals(objId)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Checked both before the background work and again before any result is applied, so a
         * task whose activity has gone does nothing.
         */
        @Override
        public boolean isReady() {
            return owner != null && BaseActivity.isActivityAlive(owner.activity);
        }

        /**
         * Reads the owner's filters and mode from the background thread. In grouped mode type and
         * status are forced to 0, so only favoriteOnly can drop rows; flat mode applies all three.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!isReady()) {
                return null;
            }

            int typeFilterVal = owner.isViewModeAll() ? owner.selectedTypeFilter : 0;
            int statusFilterVal = owner.isViewModeAll() ? owner.selectedStatusFilter : 0;
            boolean favoriteOnly = owner.favoriteOnly;
            if (owner.isViewModeGrouped()) {
                ArrayList<SearchItem> items = new ArrayList<SearchItem>();
                Cursor cursor = null;

                try {
                    // The grouped query has its own column order, different from the flat query
                    // further down.
                    cursor = DbHelper.queryRaw(SqlQueries.Marks.selectOrderedByCatMax());
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        NotificationManager manager = null;

                        do {
                            ++loadedCount;
                            int elementId = cursor.getInt(0);
                            int elementTalvovanId = cursor.getInt(1);
                            int peerId = cursor.getInt(2);
                            int time = cursor.getInt(3);
                            int peerType = cursor.getInt(4);
                            int markColor = cursor.getInt(5);
                            String markText = cursor.getString(6);
                            int markType = cursor.getInt(7);
                            int remindTime = cursor.getInt(8);
                            int markOrder = cursor.getInt(9);
                            int markId = cursor.getInt(10);
                            int markTalvovanId = cursor.getInt(11);

                            // With a positive type filter, only rows of exactly that type pass.
                            if (typeFilterVal <= 0 || markType == typeFilterVal) {
                                if (statusFilterVal > 0) {
                                    boolean matchesFilter;
                                    // A row with a remind time passes status 1; status 2 also
                                    // needs that time to be now or earlier. Example: remindTime
                                    // 500, now 1000 passes status 2; remindTime 1500 fails it.
                                    if (remindTime > 0) {
                                        matchesFilter = true;
                                    } else {
                                        matchesFilter = false;
                                    }

                                    if (matchesFilter) {
                                        if (statusFilterVal == 2) {
                                            if (remindTime <= System.currentTimeMillis() / 1000L) {
                                                matchesFilter = true;
                                            } else {
                                                matchesFilter = false;
                                            }
                                        }
                                    } else {
                                        // Example: mark 7 with talvovan id 3 gives "mark=7:3", the
                                        // key used to look up the reminder or notification of a
                                        // mark that has no remind time of its own.
                                        String pathKey = String.format("mark=%d:%d", markId, markTalvovanId);
                                        if (statusFilterVal == 2) {
                                            // The notification manager is fetched once, on the
                                            // first row that needs it, and then reused for the
                                            // rest of the cursor.
                                            if (manager == null) {
                                                manager = (NotificationManager) ApplicationCustom
                                                        .getAppContext().getSystemService("notification");
                                            }

                                            matchesFilter = hasMatchingNotification(manager, pathKey, "mark", Element.buildTalvovanId(elementId, elementTalvovanId));
                                        } else {
                                            // Status 1 for a mark without a remind time passes
                                            // only when its first periodic reminder row has
                                            // positive values in columns 4 and 7.
                                            String sql = SqlQueries.PeriodicReminders.selectByObjectAll(pathKey, "mark");
                                            Cursor reminderCursor = null;

                                            try {
                                                reminderCursor = DbHelper.queryRaw(sql);
                                                if (reminderCursor != null && reminderCursor.getCount() > 0 && reminderCursor.moveToFirst()) {
                                                    int remindAt = reminderCursor.getInt(4);
                                                    int reminderState = reminderCursor.getInt(7);
                                                    matchesFilter = remindAt > 0 && reminderState > 0;
                                                }
                                            } finally {
                                                if (reminderCursor != null) {
                                                    reminderCursor.close();
                                                }
                                            }
                                        }
                                    }

                                    // A row failing the status check is skipped; continue moves to
                                    // the next row through the loop condition.
                                    if (!matchesFilter) {
                                        continue;
                                    }
                                }

                                // With favorites on, only marks for which
                                // MarkManager.hasPendingMark is true are kept.
                                if (!favoriteOnly || MarkManager.hasPendingMark(markId, markTalvovanId)) {
                                    Element category = Catalog.getElement(elementTalvovanId, elementId);
                                    items.add(new SearchItem(category, peerId, markText, markType, remindTime, markColor, peerType, time, markOrder, -1, false, false, markId,
                                            markTalvovanId));
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Items are sorted first, then a new DayGroup starts whenever an item's time is
                // not on the same day as the one that started the current group. Example: two
                // times on one day and a third on the next day give two groups.
                if (items.size() > 0) {
                    Collections.sort(items, new DayGroup.ItemComparator());
                    int currentDate = 0;
                    DayGroup currentGroup = null;

                    for (int i = 0; i < items.size(); ++i) {
                        SearchItem item = items.get(i);
                        if (item != null) {
                            int itemTime = item.time;
                            if (!MessagesHistoryFragment.isSameDay(currentDate, itemTime)) {
                                currentGroup = new DayGroup(itemTime);
                                loadedGroups.add(currentGroup);
                                currentDate = itemTime;
                            }

                            currentGroup.add(item);
                        }
                    }
                }
            } else if (owner.isViewModeAll()) {
                Cursor cursor = null;

                try {
                    // The flat query uses the same columns as the search mapper in
                    // onSearchTextChanged.
                    cursor = DbHelper.queryRaw(SqlQueries.Marks.buildMarksQuery(-1, -1, 0, 0, true));
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            ++loadedCount;
                            int markId = cursor.getInt(0);
                            int markTalvovanId = cursor.getInt(1);
                            int elementId = cursor.getInt(5);
                            int elementTalvovanId = cursor.getInt(4);
                            int peerId = cursor.getInt(2);
                            int peerType = cursor.getInt(7);
                            int time = cursor.getInt(8);
                            int markColor = cursor.getInt(10);
                            int markType = cursor.getInt(11);
                            int remindTime = cursor.getInt(12);
                            String markText = cursor.getString(13);
                            int markOrder = cursor.getInt(14);
                            // Here the status filter looks only at remindTime, so with status 1 or
                            // 2 a row whose remindTime is 0 is always dropped.
                            if (typeFilterVal <= 0 || markType == typeFilterVal) {
                                if (statusFilterVal > 0) {
                                    boolean matchesFilter;
                                    if (remindTime > 0) {
                                        matchesFilter = true;
                                    } else {
                                        matchesFilter = false;
                                    }

                                    if (matchesFilter && statusFilterVal == 2) {
                                        if (remindTime <= System.currentTimeMillis() / 1000L) {
                                            matchesFilter = true;
                                        } else {
                                            matchesFilter = false;
                                        }
                                    }

                                    if (!matchesFilter) {
                                        continue;
                                    }
                                }

                                if (!favoriteOnly || MarkManager.hasPendingMark(markId, markTalvovanId)) {
                                    Element category = Catalog.getElement(elementId, elementTalvovanId);
                                    SearchItem item = new SearchItem(category, peerId, markText, markType, remindTime, markColor, peerType, time, markOrder, -1, false, false, markId, markTalvovanId);
                                    loadedMarks.add(item);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Sorted with the same comparator the search merge uses, so both paths show rows
                // in the same order.
                Collections.sort(loadedMarks, new MarkListView.MarkOrderComparator());
            }

            // Both header specs are rebuilt on every load, whichever mode ran.
            folderFilter = buildFolderIds();
            statusFilter = buildStatusIds();
            return null;
        }

        /**
         * Which list is filled depends on the owner's mode read again now, not the mode
         * doInBackground saw. The finally block removes the JobWorker key even when the activity
         * is gone.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (!this.isReady()) {
                    return;
                }

                boolean hasItems;
                if (owner.isViewModeGrouped()) {
                    hasItems = loadedGroups.size() > 0;
                    // Locks on the shared list while its contents are replaced, and notifies the
                    // adapter only when refreshAdapters was requested.
                    synchronized (owner.groups) {
                        owner.groups.clear();
                        owner.groups.addAll(loadedGroups);
                    }

                    if (refreshAdapters && owner.groupedAdapter != null) {
                        owner.groupedAdapter.notifyDataSetChanged();
                    }
                } else {
                    hasItems = loadedMarks.size() > 0;
                    synchronized (owner.marks) {
                        owner.marks.clear();
                        owner.marks.addAll(loadedMarks);
                    }

                    if (refreshAdapters && owner.marksAdapter != null) {
                        owner.marksAdapter.notifyDataSetChanged();
                    }
                }

                // True when the query returned any row at all, even if every row was filtered out.
                boolean anyDataLoaded = loadedCount > 0;
                owner.updateEmptyState(hasItems, anyDataLoaded);
                owner.updateFilterCounts(folderFilter, statusFilter);
            } finally {
                JobWorker.removeActiveKey(tag);
            }

        }

        @Override
        protected void onPreExecute() {
            // Registers the tag before the background work starts and resets the row counter, so a
            // reused task does not carry over an old count.
            JobWorker.addActiveKey(tag);
            loadedCount = 0;
            AppLogger.logInfo("AMRC", this.toString() + " onPreExecute");
        }
    }

}
