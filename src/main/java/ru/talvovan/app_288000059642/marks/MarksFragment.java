/*
 * Shows every stored mark as a list read from the database. It adds two spinner filters (mark and
 * reminder), an in-list text search with previous/next navigation, and an empty-state panel.
 * bindViews must run first: it stores the views and calls setupViews, which builds the adapter
 * over the shared marks list and wires every listener. Background tasks fill marks, then call back
 * to refresh the adapter, empty state and spinner headers; full loads recompute the
 * loadedMaxMarkId and loadedMaxDate watermarks, while ReloadMarksTask starts from them to merge
 * newer or changed rows. handleMessage turns change notifications into reloads outside search mode
 * and accepts search batches matching pendingSearchId.
 */
package ru.talvovan.app_288000059642.marks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.GlobalSearchActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.MarkFilterAdapter;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.RowMapper;
import ru.talvovan.app_288000059642.utils.SearchTask;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Фрагмент отображения списка всех пометок.
 *
 */
public class MarksFragment implements
        View.OnClickListener {

    // текущий активити, из которого вызван фрагмент
    private BaseActivity activity;
    // список пометок
    private ArrayList<SearchItem> marks;
    // режим поиска
    private boolean searchMode = false;

    // обработчик действий
    private ItemCallback listener;

    /**
     * The view fields below are all supplied by bindViews; none is created in this class, and
     * setupViews uses most of them directly, so they must be bound before anything else runs.
     */
    private LinearLayout headerLayout;
    private LinearLayout listLayout = null;

    private ListView marksList;
    private ScrollView noMarksScroll;
    private LinearLayout noMarksReminderLayout;
    private TextView descriptionView;
    private TextView hideHintButton;
    private TextView noMarksCaption;
    private TextView secondaryEmptyText;
    private LinearLayout counterRow;
    private LinearLayout buttonRow;
    private LinearLayout actionRow;
    private LinearLayout noMarksContainer;
    private ImageView emptyIcon;
    private LinearLayout reminderContainer;
    private LinearLayout searchLayout;
    private LinearLayout navPanel;
    private LinearLayout closeSearchLayout;
    private EditText searchEdit;
    private ImageView globalSearchButton;

    private MarkListAdapter marksAdapter;

    /**
     * Watermarks of the last load: the largest column 8 value and the largest column 2 value seen,
     * -1 when nothing is loaded. ReloadMarksTask passes them to buildMarksQuery and treats a row
     * whose column 2 exceeds loadedMaxDate as new; every task writes its own values back in
     * applyResults.
     */
    private int loadedMaxMarkId = -1;
    private int loadedMaxDate = -1;

    /**
     * Both stay -1 in this class and are only passed into the single-mark query of refreshMark.
     */
    private int markEditId = -1;
    private int searchMarkId = -1;
    /**
     * Current filter values, equal to the selected spinner positions: markFilterType 0 to 5 from
     * the six mark items, reminderFilterType 0 to 2 from the three reminder items. 0 on both means
     * no filter, see hasFilter. Each load task copies them when it is constructed, so a change
     * made later needs a new load.
     */
    private int markFilterType = 0;
    private int reminderFilterType = 0;
    /**
     * One-shot guards: when set, the matching spinner listener swallows the next selection event
     * and clears the flag, so a programmatic setSelection does not start another load.
     */
    private boolean ignoreMarkSelection = false;
    private boolean ignoreReminderSelection = false;
    private ArrayList<SpinnerItem> markFilterItems;
    private ArrayList<SpinnerItem> reminderFilterItems;
    private MarkFilterAdapter markFilterAdapter;
    private MarkFilterAdapter reminderFilterAdapter;

    private ImageView searchProgressIcon;
    private ImageView searchUpButton;
    private ImageView searchDownButton;
    private TextView positionText;
    private LinearLayout markFilterButton;
    private Spinner markFilterSpinner;
    private ImageView markFilterArrow;
    private LinearLayout searchOpenButton;
    private LinearLayout reminderFilterButton;
    private Spinner reminderFilterSpinner;
    private ImageView reminderFilterArrow;

    /**
     * pendingSearchId holds the id returned by SearchTask.start; result messages whose arg1
     * differs are dropped, and -1 means none pending. selectedPosition is the 0-based row shown by
     * the navigation panel, -1 when nothing is selected.
     */
    private int pendingSearchId = -1;
    private int selectedPosition = -1;
    /**
     * Created on the first non-empty search and reused afterwards through setQuery; cancelSearch
     * stops it but keeps the reference.
     */
    private SearchTask searchTask = null;
    private ImageView closeSearchButton;
    private LinearLayout loadingLayout;
    private ImageView loadingIcon;
    /**
     * When true, setupViews preselects the third reminder item (position 2), but only if
     * Element.getActiveCount() is positive.
     */
    private boolean openReminderOnStart = false;

    /**
     * Only stores its arguments; no view exists yet, so bindViews must follow before any method
     * that touches views.
     */
    public MarksFragment(
            BaseActivity activity,
            ItemCallback listener,
            boolean openReminderOnStart) {
        this.activity = activity;
        this.listener = listener;
        this.openReminderOnStart = openReminderOnStart;
    }

    /**
     * True when either spinner is off its first item.
     */
    private boolean hasFilter() {
        return markFilterType > 0
                || reminderFilterType > 0;
    }

    /**
     * Reloads only when the value actually changed, so reselecting the current spinner item starts
     * no load.
     */
    private void applyFilter(int index, boolean isMark) {
        if (setFilterValue(index, isMark)) {
            loadMarks(true);
        }
    }

    /**
     * Writes the value into the mark or reminder filter and reports whether it differed. Example:
     * with markFilterType 3, value 3 returns false and leaves it; value 0 sets it to 0 and returns
     * true.
     */
    private boolean setFilterValue(int value, boolean isMark) {
        if (isMark) {
            if (markFilterType != value) {
                markFilterType = value;
                return true;
            }
            return false;
        }
        if (reminderFilterType != value) {
            reminderFilterType = value;
            return true;
        }
        return false;
    }

    /**
     * After the mark editor returns, checks whether the edited mark still matches the active
     * filters; if not, both filters are cleared and the list reloaded so the mark stays visible.
     * With no filter active every mark is listed already, so it returns at once.
     */
    private void refreshMark(int markId) {
        if (reminderFilterType == 0
                && markFilterType == 0) {
            return;
        }
        // Negative ids cannot be looked up.
        if (markId < 0) {
            return;
        }
        int bSource = -1;
        int unixTime = -1;
        boolean found = false;
        Cursor cursor = null;
        try {
            // Reads the edited row; column 11 is compared with the mark filter, and column 12, a
            // Unix time in seconds, becomes the reminder state 0, 1 or 2 matching the reminder
            // spinner positions.
            String sql = SqlQueries.Marks.selectByIncrementElementCat(markId, searchMarkId, markEditId);
            cursor = DbHelper.queryRaw(sql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                bSource = cursor.getInt(11);
                int unixTimeOriginal = cursor.getInt(12);
                // Example: a stored time of 1000 with the clock at 1500 seconds gives 2, a time of
                // 2000 gives 1, and 0 or below gives 0.
                if (unixTimeOriginal > 0) {
                    // 2 - напоминание уже сработало, 1 - только установлено
                    unixTime = (unixTimeOriginal <= System.currentTimeMillis() / 1000L)
                            ? 2
                            : 1;
                } else {
                    unixTime = 0;
                }
                found = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // An unknown id leaves filters and list unchanged.
        if (!found) {
            return;
        }
        // Both values must equal the current filters exactly for them to be kept. Example:
        // markFilterType 0, reminderFilterType 1, column 11 = 0 and a future time in column 12
        // give 0 and 1, so the method returns; the same row under reminder filter 2 falls through
        // to the reset.
        if (bSource == markFilterType && unixTime == reminderFilterType) {
            return;
        }
        // The fields are cleared before the spinners move, so even if a selection event gets past
        // the guards, applyFilter sees an unchanged value and does not load a second time.
        markFilterType = 0;
        reminderFilterType = 0;
        ignoreMarkSelection = true;
        try {
            markFilterSpinner.setSelection(0);
        } finally {
            ignoreMarkSelection = false;
        }
        ignoreReminderSelection = true;
        try {
            // reminderFilterType is already 0 here, so this selects the first item.
            reminderFilterSpinner.setSelection(reminderFilterType);
        } finally {
            ignoreReminderSelection = false;
        }
        // Full reload that scrolls to the edited mark once the list is rebuilt.
        loadMarksFor(true, markId);
    }

    /**
     * Clears both filters, moves only the spinners whose value changed, and reloads once; with
     * both already at 0 it does nothing.
     */
    private void resetFilters() {
        boolean markChanged = setFilterValue(0, true);
        boolean reminderChanged = setFilterValue(0, false);
        if (markChanged || reminderChanged) {
            if (markChanged) {
                ignoreMarkSelection = true;
                try {
                    markFilterSpinner.setSelection(0);
                } finally {
                    ignoreMarkSelection = false;
                }
            }
            if (reminderChanged) {
                ignoreReminderSelection = true;
                try {
                    reminderFilterSpinner.setSelection(0);
                } finally {
                    ignoreReminderSelection = false;
                }
            }
            loadMarks(true);
        }
    }

    /**
     * Returns the text only while the search panel is visible, otherwise null; the result is
     * handed on to the mark editor when a row is tapped.
     */
    private String getSearchText() {
        if (searchLayout == null) {
            return null;
        }
        if (searchLayout.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (searchEdit == null) {
            return null;
        }
        Editable editable = searchEdit.getEditableText();
        if (editable != null) {
            return editable.toString();
        }
        return null;
    }

    /**
     * Styles the bound views, creates the adapter over a fresh marks list, fills both filter
     * spinners and attaches every listener. It runs once from bindViews; running it again would
     * replace marks and the adapter.
     */
    private void setupViews() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        BaseActivity.stopAnimation(loadingIcon);

        if (headerLayout != null) {
            headerLayout.setBackgroundColor(Color.parseColor("#F3F4F8"));
        }
        applyIcon(markFilterButton, R.drawable.mark_filter);
        applyIcon(markFilterArrow, R.drawable.vmg_contact_group_down);
        applyIcon(reminderFilterButton, R.drawable.mark_filter);
        applyIcon(reminderFilterArrow, R.drawable.vmg_contact_group_down);
        searchLayout.setBackgroundColor(DrawableUtils.getColor(activity, R.color.colorSearchPanel));
        applyIcon(searchDownButton, R.drawable.vmg_search_round_down);
        applyIcon(searchUpButton, R.drawable.vmg_search_round_up);

        TextStyleUtils.setMediumTextSize(descriptionView);
        TextStyleUtils.setMediumTextSize(hideHintButton);
        TextStyleUtils.setMediumTextSize(noMarksCaption);
        TextStyleUtils.setMediumTextSize(secondaryEmptyText);
        TextStyleUtils.setMediumTextSize(searchEdit);
        searchEdit.setSingleLine(true);

        // marks is created here and handed to the adapter; every later update clears and refills
        // this same list instead of replacing it, so the adapter keeps seeing current data.
        marks = new ArrayList<SearchItem>();
        marksList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        marksList.setDivider(null);
        marksList.setScrollbarFadingEnabled(false);
        ListViewUtils.styleListView(marksList, activity, true);

        notifyItemAction();

        // Shared by the row menu buttons and the long-click handler; the clicked view's tag must
        // hold the row's SearchItem, otherwise no popup opens.
        final View.OnClickListener markMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                final SearchItem mark = (SearchItem) view.getTag();
                if (mark == null) {
                    return;
                }
                final PopupMenu popup = new PopupMenu(activity, view, Gravity.LEFT);
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.one_mark_menu, popup.getMenu());
                TextStyleUtils.setMenuTextSize(popup.getMenu(), activity);
                // Each menu choice works on the mark read from the tag when the popup was opened.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item == null) {
                            return true;
                        }
                        int itemId = item.getItemId();
                        if (itemId == R.id.action_mark_change) {
                            MarkListView.openMarkEditorForElement(activity, mark, mark.category, "all_marks_popup:change");
                        } else if (itemId == R.id.action_mark_delete) {
                            // Confirmation dialog; only the choice value 2 deletes the mark, any
                            // other answer leaves it.
                            ChoiceSet choice = new ChoiceSet(
                                    "Пометка",
                                    "Удалить пометку?",
                                    2,
                                    -1);
                            DialogActivity.showDialog(activity, choice, new ChoiceSet.OnChoiceListener() {
                                @Override
                                public void onChoice(ChoiceSet choice, int which) {
                                    if (which == 2) {
                                        if (mark == null) {
                                            AppLogger.logWarning("AORC", "MarksSubscriber.uiRemoveMark no markItem");
                                            return;
                                        }
                                        // Deletion goes through MarkManager by category and id;
                                        // this handler does not edit marks itself, so the row
                                        // changes only when a later load rebuilds the list.
                                        MarkManager.deleteMarkById(mark.category, mark.id);
                                    }
                                }
                            }, false);
                        } else if (itemId == R.id.action_mark_go_to_folder) {
                            MarkListView.openMarkFolder(activity, mark);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        };
        // Tapping a row opens the editor with the current search text. The category's getId and
        // getType values are passed as cat and id and must both be 0 or greater; a row without a
        // category gets -1 for both and is ignored.
        marksAdapter = new MarkListAdapter(activity, marks, markMenuListener, new MarkListAdapter.MarkActionListener() {
            @Override
            public void onMarkSelected(SearchItem markItem) {
                if (markItem != null) {
                    int cat = -1;
                    int id = -1;
                    if (markItem.category != null) {
                        cat = markItem.category.getId();
                        id = markItem.category.getType();
                    }
                    if ((cat >= 0) && (id >= 0)) {
                        MarkListView.openMarkEditorWithSearch(activity, markItem, cat, id, "all_marks:click", getSearchText());
                    }
                }
            }
        }, null, null, new View.OnLongClickListener() {
            // Long press finds the row's menu button and replays its click, so the popup is
            // anchored to that button and reads its tag. Any exception from the lookup or cast
            // leaves menuBtn null; for any non-null view the press is reported as handled.
            @Override
            public boolean onLongClick(View view) {
                if (view == null) {
                    return false;
                }
                ImageView menuBtn = null;
                try {
                    menuBtn = (ImageView) view.findViewById(R.id.oneMarkMenuBtn);
                } catch (Exception e) {
                }
                if (menuBtn != null) {
                    markMenuListener.onClick(menuBtn);
                }
                return true;
            }
        }, null, activity, true);
        marksList.setAdapter(marksAdapter);
        // The empty panel starts hidden; updateEmptyState sets it after each load.
        noMarksScroll.setVisibility(View.GONE);

        TextStyleUtils.applyButtonStyle(hideHintButton, activity, true);
        descriptionView.setText(StringUtils.getStringRes(activity, R.string.no_marks_description_text));
        hideHintButton.setText("Я понял, больше не показывать");
        noMarksCaption.setText("Нет пометок");

        counterRow.setVisibility(View.GONE);
        actionRow.setVisibility(View.GONE);
        buttonRow.setWeightSum(2);

        // This size from FontSettingsController overrides the medium size set earlier for
        // descriptionView and hideHintButton, because it is applied later.
        float fontSize = FontSettingsController.getContactsUserNameSize();
        TextStyleUtils.setViewTextSize(descriptionView, fontSize);
        TextStyleUtils.setViewTextSize(hideHintButton, fontSize);

        TextStyleUtils.applyTypeface(descriptionView, activity);

        TextStyleUtils.applyTypeface(noMarksCaption, activity);
        TextStyleUtils.setMediumTextSize(noMarksCaption);

        TextStyleUtils.applyTypeface(secondaryEmptyText, activity);
        TextStyleUtils.setMediumTextSize(secondaryEmptyText);

        TextStyleUtils.applyTypeface(hideHintButton, activity);
        hideHintButton.setTypeface(hideHintButton.getTypeface(), Typeface.BOLD);
        hideHintButton.setTextColor(Color.parseColor("#FFFFFF"));

        noMarksCaption.setTextColor(Color.parseColor("#000000"));
        descriptionView.setTextColor(Color.parseColor("#000000"));

        // Hides the hint now and stores "hide", which updateEmptyState compares against "show"
        // each time the list is empty.
        hideHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noMarksReminderLayout.setVisibility(View.GONE);
                PrefsCache.putString("marks_list_settings",
                        "show_no_marks_reminder_message",
                        "hide", true);
            }
        });
        emptyIcon.setVisibility(View.GONE);
        reminderContainer.setBackgroundColor(0);
        reminderContainer.setVisibility(View.GONE);

        // Six mark filter items; position i shows the name and image for
        // MarkManager.mapRemindLevel(i), while the stored filter value is the position itself.
        markFilterItems = new ArrayList<SpinnerItem>();
        for (int i = 0; i < 6; i++) {
            int filterValue = MarkManager.mapRemindLevel(i);
            String imageSpec = MarkListView.getUserImageSpec(filterValue, true);
            markFilterItems.add(new SpinnerItem(
                    MarkListView.getColorFilterName(filterValue),
                    imageSpec,
                    false,
                    imageSpec,
                    false));
        }
        // The arrow only opens the spinner's dropdown.
        markFilterArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markFilterSpinner.performClick();
            }
        });
        markFilterAdapter = new MarkFilterAdapter(activity, markFilterItems, activity);
        markFilterSpinner.setAdapter(markFilterAdapter);
        // A selected position becomes the mark filter through applyFilter, which reloads only on
        // change.
        markFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ignoreMarkSelection) {
                    ignoreMarkSelection = false;
                    return;
                }
                applyFilter(position, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Three reminder items; positions 0, 1 and 2 are the reminder filter values and match the
        // states 0, 1 and 2 computed in refreshMark. The third differs from the second only in its
        // two boolean flags.
        reminderFilterItems = new ArrayList<SpinnerItem>();
        reminderFilterItems.add(new SpinnerItem(
                "Все",
                MarkListView.clockIcon(false, true),
                false,
                MarkListView.clockIcon(false, true),
                false));
        reminderFilterItems.add(new SpinnerItem(
                "Установлен",
                MarkListView.clockIcon(true, true),
                false,
                MarkListView.clockIcon(true, true),
                false));
        reminderFilterItems.add(new SpinnerItem(
                "Активен",
                MarkListView.clockIcon(true, true),
                true,
                MarkListView.clockIcon(true, true),
                true));
        reminderFilterArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderFilterSpinner.performClick();
            }
        });
        reminderFilterAdapter = new MarkFilterAdapter(activity, reminderFilterItems, activity);
        reminderFilterSpinner.setAdapter(reminderFilterAdapter);
        // Preselected without animation before the listener is attached, and the field is set
        // directly. A later selection event for the same position changes nothing in applyFilter.
        // Only happens when Element.getActiveCount() is positive.
        if (openReminderOnStart) {
            if (Element.getActiveCount() > 0) {
                reminderFilterSpinner.setSelection(2, false);
                reminderFilterType = 2;
            }
        }
        reminderFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ignoreReminderSelection) {
                    ignoreReminderSelection = false;
                    return;
                }
                applyFilter(position, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Hands the current search text, possibly empty, to GlobalSearchActivity with search type
        // 3.
        globalSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(activity, GlobalSearchActivity.class);
                String searchQuery = StringUtils.valueOrDefault(searchEdit.getText().toString(), "");
                BundleUtils.putInt(searchIntent, "global_search_type", 3);
                BundleUtils.putString(searchIntent, "global_search_string", searchQuery);
                BaseActivity.startActivityLogged(activity, searchIntent, "aorc:global_search marks text=" + searchQuery);
            }
        });

        // The search panel starts hidden until openSearch shows it.
        searchLayout.setVisibility(View.GONE);
        searchProgressIcon.setVisibility(View.GONE);
        searchOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });
        // Every text change reruns the search, so typing restarts it per keystroke; an emptied
        // field ends the search and restores the full list if a search had run.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                runTextSearch();
            }
        });
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.showKeyboard(activity, searchEdit);
            }
        });
        // The keyboard's search action runs the same search and consumes the event; any other
        // action is left to the default handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                    runTextSearch();
                    return true;
                }
                return false;
            }
        });
        // Both close controls share one listener that leaves search mode.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        };
        closeSearchLayout.setOnClickListener(closeListener);
        closeSearchButton.setOnClickListener(closeListener);
        // Up moves to the previous result and down to the next; moveSelection refuses moves past
        // either end.
        searchUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelection(true);
            }
        });
        searchDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelection(false);
            }
        });
    }

    /**
     * Replaces the header image of the first item of each spinner with a spec built by a load task
     * from the database, so the collapsed spinner reflects current data. A null spec leaves that
     * spinner unchanged; the first mark item also gets its animation flag cleared.
     */
    private void updateFilterLabels(String markSpec, String reminderSpec) {
        if ((markFilterItems != null) && (markFilterItems.size() > 0)) {
            if (markSpec != null) {
                SpinnerItem item = markFilterItems.get(0);
                item.headerAnimated = false;
                item.headerImageName = markSpec;
                if (markFilterAdapter != null) {
                    markFilterAdapter.notifyDataSetChanged();
                }
            }
        }
        if ((reminderFilterItems != null) && (reminderFilterItems.size() > 0)) {
            if (reminderSpec != null) {
                SpinnerItem item = reminderFilterItems.get(0);
                item.headerImageName = reminderSpec;
                item.headerAnimated = false;
                if (reminderFilterAdapter != null) {
                    reminderFilterAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the empty-state texts and the visibility of the list, empty panel, noMarksContainer and
     * hint. The database count runs only for an empty list. Example: a filter is active, no rows
     * match, but countMarks returns 5: the caption gains the reset line, tapping it clears
     * filters, and noMarksContainer hides; with no filter the plain caption shows and has no click
     * action.
     */
    private void updateEmptyState() {
        final boolean empty = (marks == null) || (marks.size() == 0);
        final boolean hasAny = empty && (SqlQueries.Marks.countMarks() > 0);
        String message = "Нет пометок";
        boolean allowReset = false;
        if (empty && hasAny && hasFilter()) {
            message = "Нет пометок\r\n(сбросить фильтры)";
            allowReset = true;
        }
        if (noMarksCaption != null) {
            noMarksCaption.setText(message);
            if (allowReset) {
                noMarksCaption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hasFilter()) {
                            resetFilters();
                        }
                    }
                });
            } else {
                noMarksCaption.setOnClickListener(null);
            }
        }
        if (secondaryEmptyText != null) {
            secondaryEmptyText.setText(message);
        }
        if (listLayout != null) {
            // listLayout is visible only with items, and noMarksScroll only without.
            listLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        // Hidden in search mode; with an empty list it is hidden only in the reset case.
        if (noMarksContainer != null) {
            if (searchMode) {
                noMarksContainer.setVisibility(View.GONE);
            } else if (!empty) {
                noMarksContainer.setVisibility(View.VISIBLE);
            } else {
                noMarksContainer.setVisibility(allowReset ? View.GONE : View.VISIBLE);
            }
        }
        if (noMarksScroll != null) {
            noMarksScroll.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (empty) {
                // The hint about having no marks shows only when the database holds none at all
                // and the stored setting is still "show".
                if (noMarksReminderLayout != null) {
                    boolean showReminder = PrefsCache.getString(
                            "marks_list_settings",
                            "show_no_marks_reminder_message",
                            "show",
                            true).equals("show");
                    noMarksReminderLayout.setVisibility((showReminder && !hasAny)
                            ? View.VISIBLE
                            : View.GONE);
                }
            }
        }
    }

    /**
     * Starts an incremental ReloadMarksTask; the Runnable runs at once on the calling thread, so
     * execute is called from that thread.
     */
    private void reloadMarks() {
        new Runnable() {
            @Override
            public void run() {
                new ReloadMarksTask(MarksFragment.this).execute();
            }
        }.run();
    }

    /**
     * Full reload with no mark to scroll to; scrollToMark ignores -1.
     */
    private void loadMarks(boolean reset) {
        loadMarksFor(reset, -1);
    }

    /**
     * Starts a FullLoadMarksTask with the current filters; with reset false the list is refilled
     * without notifying the adapter or scrolling.
     */
    private void loadMarksFor(boolean reset, int markIdToSelect) {
        final boolean _reset = reset;
        final int _markIdToSelect = markIdToSelect;
        new Runnable() {
            @Override
            public void run() {
                new FullLoadMarksTask(MarksFragment.this,
                        _reset, _markIdToSelect).execute();
            }
        }.run();
    }

    /**
     * Selects the row whose id equals markID; an id of 0 or below, an empty list or an absent id
     * does nothing.
     */
    private void scrollToMark(int markID) {
        if (markID <= 0) {
            return;
        }
        int size = marks.size();
        if (size == 0) {
            return;
        }
        int scrollTo = -1;
        for (int i = 0; i < marks.size(); i++) {
            SearchItem mark = marks.get(i);
            if ((mark != null) && (mark.id == markID)) {
                scrollTo = i;
                break;
            }
        }
        if (scrollTo < 0) {
            return;
        }
        if (marksList != null) {
            marksList.setSelection(scrollTo);
        }
    }

    /**
     * Sets a copy of the drawable as the view's background; newDrawable().mutate() gives this view
     * its own drawable state, so later changes to it do not reach other users of the same
     * resource.
     */
    private void applyIcon(View view, int resId) {
        if (view == null) {
            return;
        }
        Drawable drawable = DrawableUtils.getDrawable(activity, resId);
        if (drawable != null) {
            WebCompat.setBackgroundCompat(view, drawable.getConstantState().newDrawable().mutate());
        }
    }

    /**
     * Handles messages sent to the activity's handler. 64, 65 and 67 start an incremental reload
     * outside search mode and return false; 15221 and 15222 carry search batches for
     * pendingSearchId and return true when matched; anything else returns false.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 64:
            case 65:
            case 67: {
                if (!searchMode) {
                    reloadMarks();
                }
                return false;
            }
            case 15221:
            case 15222: {
                // Batches from an older or cancelled search carry another id and are dropped.
                if (msg.arg1 != pendingSearchId) {
                    return false;
                }
                // Only 15222 stops the progress spinner; 15221 leaves it running.
                if (msg.what == 15222) {
                    setSearchSpinning(false);
                }
                // arg2 above 0 merges the batch into the current list; otherwise the batch
                // replaces it and the selection moves to the first result.
                final boolean isNew = (msg.arg2 > 0);
                int searchResultsCount = 0;
                final ArrayList<SearchItem> appendToList = new ArrayList<SearchItem>();
                final boolean resetOrReload = !isNew;
                if ((msg.obj != null) && (msg.obj instanceof ArrayList)) {
                    @SuppressWarnings("rawtypes")
                    ArrayList compat = (ArrayList) msg.obj;
                    for (int i = 0; i < compat.size(); i++) {
                        Object o = compat.get(i);
                        if (o instanceof SearchItem) {
                            SearchItem item = (SearchItem) o;
                            appendToList.add(item);
                            searchResultsCount++;
                        }
                    }
                    // Merge: previous items not found in the batch by List.contains are kept in
                    // front, then the whole list is sorted. Example: marks A, B, C and batch B, D
                    // give A, C, B, D before sorting.
                    if (isNew && (marks != null) && (marks.size() > 0)) {
                        ArrayList<SearchItem> copyPreviousList = new ArrayList<SearchItem>();
                        copyPreviousList.addAll(marks);
                        for (int i = 0; i < appendToList.size(); i++) {
                            SearchItem item = appendToList.get(i);
                            if (copyPreviousList.contains(item)) {
                                copyPreviousList.remove(item);
                            }
                        }
                        appendToList.addAll(0, copyPreviousList);
                    }
                    // A batch without any SearchItem leaves the list and selection as they are;
                    // the swap into marks is posted so the adapter's list changes only on the UI
                    // thread.
                    if (searchResultsCount > 0) {
                        if (resetOrReload) {
                            selectedPosition = 0;
                        }
                        Collections.sort(appendToList, new MarkListView.MarkOrderComparator());
                        BaseActivity.postToUi(activity, new Runnable() {
                            @Override
                            public void run() {
                                marks.clear();
                                marks.addAll(appendToList);
                                if (marksAdapter != null) {
                                    marksAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
                // Runs for every matching batch, even an empty one, to refresh the position text
                // and arrows.
                updateNavButtons();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Returns true when the result is consumed here; missing data counts as consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data == null) {
            return true;
        }

        // Выбор пункта из списка
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            // Example: "base_activity_attention_on" loses its prefix, leaves "attention_on" and is
            // consumed; any other value falls through to false.
            String chosenItem = BundleUtils.getString(data, "chosen_item_fragment", "");
            if (chosenItem.startsWith("base_activity_")
                    && chosenItem.replace("base_activity_", "").equals("attention_on")) {
                return true;
            }
        // Возврат из редактора пометки, создание/правка
        } else if (requestCode == 3113 && resultCode == Activity.RESULT_OK) {
            // A positive id from the mark editor leads to refreshMark, which may clear the filters
            // so the edited mark stays visible; 0 or a missing value returns false.
            int markIncrementElementCategory
                    = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            if (markIncrementElementCategory > 0) {
                refreshMark(markIncrementElementCategory);
                return true;
            }
        }

        return false;
    }

    /**
     * With the extra set and a positive active count, selects the third reminder item; its
     * listener is attached by then, so this goes through applyFilter and reloads if the value
     * changed. Afterwards FilterIdsTask refreshes the spinner headers in the background.
     */
    public void onNewIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        boolean really = BundleUtils.getBoolean(intent, "marks_try_open_reminder", false);
        if (really && (reminderFilterSpinner != null)) {
            int cnt = Element.getActiveCount();
            if (cnt > 0) {
                reminderFilterSpinner.setSelection(2);
            }
        }

        final MarksFragment _this = this;
        new Runnable() {
            @Override
            public void run() {
                new FilterIdsTask(_this).execute();
            }
        }.run();

    }

    /**
     * Clears the flag, then closeSearch leaves search mode through setSearchMode.
     */
    public void exitSearch() {
        searchMode = false;
        closeSearch();
    }

    /**
     * Sizes the filter panel once, then reloads fully outside search mode, or restarts search
     * mode, which clears the query and selection.
     */
    public void refreshView() {
        updateFilterPanelHeight();
        if (!searchMode) {
            loadMarks(true);
        } else {
            setSearchMode(searchMode);
        }
    }

    /**
     * Shows or hides the loading panel and starts or stops its icon through IconAnimator under key
     * 444; nothing happens until both views are bound.
     */
    public void setLoadingVisible(boolean flag) {
        if (loadingLayout == null || loadingIcon == null) {
            return;
        }
        if (flag) {
            IconAnimator.registerTarget(444, loadingIcon, true, "aorc.load->show", activity);
        } else {
            IconAnimator.registerTarget(444, loadingIcon, false, "aorc.load->hide", activity);
        }
        loadingLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Empty; pausing does not stop load or search tasks here.
     */
    public void onPause() {
    }

    /**
     * Only clears the flag; the panel and keyboard are left as they are.
     */
    public void clearSearchMode() {
        searchMode = false;
    }

    /**
     * Stops any running search and clears the pending id and selection. Returns whether a search
     * was pending or a SearchTask exists; since searchTask is kept after stop, once any search has
     * run this returns true. With clearResults the list is emptied on the UI thread.
     */
    public boolean cancelSearch(boolean clearResults) {
        boolean isSearching = (pendingSearchId >= 0) || (searchTask != null);
        pendingSearchId = -1;
        selectedPosition = -1;
        setSearchSpinning(false);
        if (searchTask != null) {
            searchTask.stop();
        }
        if (clearResults && (marksAdapter != null)) {
            BaseActivity.postToUi(activity, new Runnable() {
                @Override
                public void run() {
                    marks.clear();
                    if (marksAdapter != null) {
                        marksAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        return isSearching;
    }

    /**
     * Leaving search mode also reloads the list or refreshes the empty state, see setSearchMode.
     */
    public void closeSearch() {
        setSearchMode(false);
    }

    /**
     * Stores the views and finishes setup; call once, before refreshView or any other method that
     * touches views.
     */
    public void bindViews(
            LinearLayout headerLayout,
            LinearLayout listLayout,
            ListView marksList,
            ScrollView noMarksScroll,
            LinearLayout noMarksReminderLayout,
            TextView descriptionView,
            TextView hideHintButton,
            TextView noMarksCaption,
            TextView secondaryEmptyText,
            LinearLayout counterRow,
            LinearLayout buttonRow,
            LinearLayout actionRow,
            LinearLayout noMarksContainer,
            ImageView emptyIcon,
            RelativeLayout emptyLayout,
            LinearLayout reminderContainer,
            LinearLayout searchLayout,
            LinearLayout navPanel,
            LinearLayout closeSearchLayout,
            ImageView closeSearchButton,
            LinearLayout reserved,
            EditText searchEdit,
            ImageView globalSearchButton,
            ImageView searchProgressIcon,
            ImageView searchExtraIcon,
            ImageView searchUpButton,
            ImageView searchDownButton,
            TextView positionText,
            LinearLayout markFilterButton,
            Spinner markFilterSpinner,
            ImageView markFilterArrow,
            LinearLayout searchOpenButton,
            ImageView filterExtraIcon,
            LinearLayout reminderFilterButton,
            Spinner reminderFilterSpinner,
            ImageView reminderFilterArrow,
            LinearLayout loadingLayout,
            ImageView loadingIcon) {
        this.headerLayout = headerLayout;
        this.listLayout = listLayout;
        this.marksList = marksList;
        this.noMarksScroll = noMarksScroll;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.descriptionView = descriptionView;
        this.hideHintButton = hideHintButton;
        this.noMarksCaption = noMarksCaption;
        this.secondaryEmptyText = secondaryEmptyText;
        this.counterRow = counterRow;
        this.buttonRow = buttonRow;
        this.actionRow = actionRow;
        this.noMarksContainer = noMarksContainer;
        this.emptyIcon = emptyIcon;
        this.reminderContainer = reminderContainer;
        this.searchLayout = searchLayout;
        this.navPanel = navPanel;
        this.closeSearchLayout = closeSearchLayout;
        this.searchEdit = searchEdit;
        this.globalSearchButton = globalSearchButton;
        this.searchProgressIcon = searchProgressIcon;
        this.searchUpButton = searchUpButton;
        this.searchDownButton = searchDownButton;
        this.positionText = positionText;
        this.markFilterButton = markFilterButton;
        this.markFilterSpinner = markFilterSpinner;
        this.markFilterArrow = markFilterArrow;
        this.searchOpenButton = searchOpenButton;
        this.reminderFilterButton = reminderFilterButton;
        this.reminderFilterSpinner = reminderFilterSpinner;
        this.reminderFilterArrow = reminderFilterArrow;
        this.closeSearchButton = closeSearchButton;
        this.loadingLayout = loadingLayout;
        this.loadingIcon = loadingIcon;
        // setupViews uses the fields set above, so it must come last.
        setupViews();
    }

    /**
     * Incremental reload: starts from a copy of the current list and the fragment's watermarks,
     * reads rows from buildMarksQuery with those watermarks, appends new marks, replaces or drops
     * changed ones, sorts, and builds both spinner header specs. The worker never touches
     * fragment.marks; onPostExecute swaps the result in and writes the new watermarks back.
     */
    public static class ReloadMarksTask extends BaseAsyncTask {
        private MarksFragment fragment;
        private int maxMarkId = -1;
        private int maxDate = -1;
        private int filterType;
        private int reminderFilterType;
        private ArrayList<SearchItem> changedMarks = new ArrayList<SearchItem>();
        /**
         * Checked throughout; any positive value stops the work early. onPreExecute resets it to
         * 0.
         */
        private int cancelled;

        /**
         * Job key of the activity, registered with JobWorker while the task runs and removed in
         * onPostExecute.
         */
        private String activityTag = null;
        private String markIdsText;
        private String statusIdsText;

        public ReloadMarksTask(MarksFragment fragment) {
            this.fragment = fragment;
            this.maxMarkId = fragment.loadedMaxMarkId;
            this.maxDate = fragment.loadedMaxDate;
            this.filterType = fragment.markFilterType;
            this.reminderFilterType = fragment.reminderFilterType;
            // Only item references are copied, so changed items are replaced with new objects
            // rather than edited, leaving the ones the adapter shows untouched.
            this.changedMarks.addAll(fragment.marks);
            if (fragment != null) {
                if (fragment.activity != null) {
                    activityTag = fragment.activity.getJobKey();
                }
            }
        }

        /**
         * Used when the run was cancelled: the fragment then receives watermarks of -1 and an
         * empty list, so the next ReloadMarksTask passes -1 to the query.
         */
        private void clearResults() {
            maxMarkId = -1;
            maxDate = -1;
            changedMarks.clear();
        }

        /**
         * Builds the mark spinner's header spec from 0 followed by each positive column-0 value.
         * Example: rows 3, 0, 5 give the list 0, 3, 5. Cancelling stops the scan but still returns
         * a spec of what was read.
         */
        private String collectMarkIds() {
            ArrayList<Integer> markIds = new ArrayList<Integer>();
            markIds.add(0);
            Cursor cursor = null;
            try {
                String sql = SqlQueries.Marks.selectDistinctColors();
                cursor = DbHelper.queryRaw(sql);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int mark = cursor.getInt(0);
                        if (mark > 0) {
                            markIds.add(mark);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return MarkListView.buildFilterImageSpec(markIds);
        }

        /**
         * Builds the reminder header spec from 0 plus states per row, comparing each row's
         * earliest and latest times with the clock in seconds. Example: clock 1000, min 900, max
         * 1100 adds 1 and 2; max 950 adds only 2; max 0 adds nothing. Values may repeat across
         * rows.
         */
        private String collectStatusIds() {
            ArrayList<Integer> imageStatusIds = new ArrayList<Integer>();
            imageStatusIds.add(0);
            Cursor cursor = null;
            try {
                String sql = SqlQueries.Marks.selectRemindMinMaxAll();
                cursor = DbHelper.queryRaw(sql);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int unixTimeMin = cursor.getInt(0);
                        int unixTimeMax = cursor.getInt(1);
                        if (unixTimeMax > 0) {
                            int currentUnixTime = (int) (System.currentTimeMillis() / 1000);
                            // 2 - сработавшее напоминание, 1 - установленное
                            if (unixTimeMax <= currentUnixTime) {
                                imageStatusIds.add(2);
                            } else {
                                imageStatusIds.add(1);
                                if (unixTimeMin > 0 && unixTimeMin <= currentUnixTime) {
                                    imageStatusIds.add(2);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return MarkListView.buildAlarmFilter(imageStatusIds);
        }

        /**
         * Writes the watermarks back to the fragment; called on the UI thread before the list
         * swap.
         */
        private void applyResults() {
            if (fragment == null) {
                return;
            }
            fragment.loadedMaxMarkId = maxMarkId;
            fragment.loadedMaxDate = maxDate;
        }

        /**
         * Work and delivery go ahead only while the fragment's activity is alive.
         */
        @Override
        public boolean isReady() {
            return (fragment != null)
                    && BaseActivity.isAlive(fragment.activity);
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (!isReady()) {
                return null;
            }

            if (cancelled > 0) {
                return null;
            }
            Cursor cursor = null;
            try {
                // The watermarks and filter snapshot are passed with false; FullLoadMarksTask
                // passes -1, -1 and true instead.
                String sql = SqlQueries.Marks.buildMarksQuery(
                        maxMarkId,
                        maxDate,
                        filterType,
                        reminderFilterType,
                        false);
                cursor = DbHelper.queryRaw(sql);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int loadMaxMarkId = -1;
                    int loadMaxDate = -1;
                    do {
                        if (cancelled > 0) {
                            return null;
                        }
                        // Column layout shared with FullLoadMarksTask and the search RowMapper:
                        // column 2 is the value findMark compares with each item's id, column 8
                        // feeds maxMarkId, and column 10 is the status whose value -1 or lower
                        // removes an item.
                        int increment = cursor.getInt(0);
                        int image = cursor.getInt(1);
                        int elementCatId = cursor.getInt(5);
                        int elementId = cursor.getInt(4);
                        int elementCatType = cursor.getInt(2);
                        int fallbackTime = cursor.getInt(7);
                        int time = cursor.getInt(8);
                        int status = cursor.getInt(10);
                        int color = cursor.getInt(11);
                        int reminderValue = cursor.getInt(12);
                        String text = cursor.getString(13);
                        int elementCategoryType = cursor.getInt(14);
                        // This batch's maxima are tracked separately and raise the stored
                        // watermarks only after the whole scan.
                        if (time > loadMaxMarkId) {
                            loadMaxMarkId = time;
                        }
                        if (elementCatType > loadMaxDate) {
                            loadMaxDate = elementCatType;
                        }
                        // A row whose column 2 exceeds the previous maxDate is treated as new and
                        // appended. Any other row must already be in changedMarks. It is replaced
                        // by a fresh item, or removed when column 10 is -1 or lower.
                        boolean newMark = elementCatType > maxDate;
                        if (cancelled > 0) {
                            return null;
                        }
                        // Example: with maxDate 40, a row whose column 2 is 41 is appended, while
                        // one with 37 is looked up as id 37.
                        if (newMark) {
                            Element category = Catalog.getElement(elementCatId, elementId);
                            SearchItem newMarkItem = new SearchItem(category, elementCatType, text, color,
                                    reminderValue, status, fallbackTime, time, -1, elementCategoryType,
                                    false, false, increment, image);
                            changedMarks.add(newMarkItem);
                        } else {
                            SearchItem mark = findMark(elementCatType);
                            if (cancelled > 0) {
                                return null;
                            }
                            if (mark != null) {
                                if (status <= -1) {
                                    changedMarks.remove(mark);
                                } else {
                                    SearchItem updated = new SearchItem(Catalog.getElement(elementCatId, elementId),
                                            elementCatType, text, color, reminderValue, status, fallbackTime, time,
                                            -1, elementCategoryType, false, false, increment, image);
                                    // Replaced at the same index, so it keeps its place until the
                                    // sort below.
                                    changedMarks.set(changedMarks.indexOf(mark), updated);
                                }
                            } else {
                                // A changed row missing from the list is only logged, not added.
                                AppLogger.logError("ALLMARKS", "!!! not found changed mark with id=" + String.valueOf(elementCatType));
                            }
                        }
                    } while (cursor.moveToNext());
                    if (cancelled > 0) {
                        return null;
                    }
                    // Example: a stored maxDate of 40 and a batch maximum of 45 give 45; an empty
                    // cursor leaves both watermarks unchanged.
                    if (loadMaxDate > maxDate) {
                        maxDate = loadMaxDate;
                    }
                    if (cancelled > 0) {
                        return null;
                    }
                    if (loadMaxMarkId > maxMarkId) {
                        maxMarkId = loadMaxMarkId;
                    }
                    if (cancelled > 0) {
                        return null;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (cancelled > 0) {
                return null;
            }
            // Sorting is needed because new items were appended at the end.
            Collections.sort(changedMarks, new MarkListView.MarkOrderComparator());
            if (cancelled > 0) {
                return null;
            }
            // Header specs are built after the list so onPostExecute can refresh list and headers
            // together.
            markIdsText = collectMarkIds();
            statusIdsText = collectStatusIds();
            return null;
        }

        /**
         * On the UI thread: applies the watermarks, refills the fragment's list, notifies the
         * adapter, updates the empty state and headers. The finally block releases the job key
         * even on an early return.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (cancelled > 0) {
                    clearResults();
                }
                if (!isReady()) {
                    return;
                }
                applyResults();
                fragment.marks.clear();
                fragment.marks.addAll(changedMarks);
                if (fragment.marksAdapter != null) {
                    fragment.marksAdapter.notifyDataSetChanged();
                }
                fragment.updateEmptyState();
                fragment.updateFilterLabels(markIdsText, statusIdsText);
            } finally {
                JobWorker.removeActiveKey(activityTag);
            }
        }

        /**
         * Runs before doInBackground on the calling thread and registers the job key that
         * onPostExecute removes.
         */
        @Override
        protected void onPreExecute() {
            cancelled = 0;
            JobWorker.addActiveKey(activityTag);
            AppLogger.logInfo("AORC", this.toString() + " onPreExecute");
        }

        /**
         * Linear lookup by id in the working copy; a negative id or a cancelled run gives null.
         */
        public SearchItem findMark(int markId) {
            if (cancelled > 0) {
                return null;
            }
            if (markId < 0) {
                return null;
            }
            for (int i = 0; i < changedMarks.size(); i++) {
                if (cancelled > 0) {
                    return null;
                }
                SearchItem mark = changedMarks.get(i);
                if ((mark != null) && (mark.id == markId)) {
                    return mark;
                }
            }
            return null;
        }
    }

    /**
     * Refreshes only the two spinner header specs, leaving the list and watermarks alone; used
     * from onNewIntent. It registers itself with JobWorker.enqueue, is removed in onPostExecute,
     * and has no cancellation checks.
     */
    public static class FilterIdsTask extends BaseAsyncTask {
        private MarksFragment fragment;
        private String markIds;
        private String statusIds;

        public FilterIdsTask(MarksFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Same spec as ReloadMarksTask.collectMarkIds, built without cancellation checks.
         */
        private String collectMarkIds() {
            ArrayList<Integer> markIds = new ArrayList<Integer>();
            markIds.add(0);
            Cursor cursor = null;
            try {
                String sql = SqlQueries.Marks.selectDistinctColors();
                cursor = DbHelper.queryRaw(sql);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int mark = cursor.getInt(0);
                        if (mark > 0) {
                            markIds.add(mark);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return MarkListView.buildFilterImageSpec(markIds);
        }

        /**
         * Same reminder-state rules as the other tasks: 2 when the latest time has passed,
         * otherwise 1, plus 2 if the earliest has passed.
         */
        private String collectStatusIds() {
            ArrayList<Integer> imageStatusIds = new ArrayList<Integer>();
            imageStatusIds.add(0);
            Cursor cursor = null;
            try {
                String sql = SqlQueries.Marks.selectRemindMinMaxAll();
                cursor = DbHelper.queryRaw(sql);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int unixTimeMin = cursor.getInt(0);
                        int unixTimeMax = cursor.getInt(1);
                        if (unixTimeMax > 0) {
                            int currentUnixTime = (int) (System.currentTimeMillis() / 1000);
                            if (unixTimeMax <= currentUnixTime) {
                                imageStatusIds.add(2);
                            } else {
                                imageStatusIds.add(1);
                                if (unixTimeMin > 0 && unixTimeMin <= currentUnixTime) {
                                    imageStatusIds.add(2);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return MarkListView.buildAlarmFilter(imageStatusIds);
        }

        @Override
        public boolean isReady() {
            return (fragment != null)
                    && BaseActivity.isAlive(fragment.activity);
        }

        /**
         * Both queries run on the worker; the views are touched only in onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!isReady()) {
                return null;
            }
            markIds = collectMarkIds();
            statusIds = collectStatusIds();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (!isReady()) {
                    return;
                }
                fragment.updateFilterLabels(markIds, statusIds);
            } finally {
                JobWorker.removeTask(this);
            }
        }

        @Override
        protected void onPreExecute() {
            JobWorker.enqueue(this);
        }
    }

    /**
     * Full load: reads every row matching the copied filters, builds a new list, recomputes both
     * watermarks from -1, sorts, and builds the header specs. onPostExecute replaces the
     * fragment's list; with fullReload true it also notifies the adapter and scrolls to
     * scrollToId.
     */
    public static class FullLoadMarksTask extends BaseAsyncTask {
        private int cancelled;
        private MarksFragment fragment;
        private ArrayList<SearchItem> marks = new ArrayList<SearchItem>();
        private int maxMarkId = -1;
        private int maxDate = -1;
        private int filterType;
        private int reminderFilterType;
        private String activityTag = null;
        private boolean fullReload;
        private String markIdsText;
        private String statusIdsText;
        /**
         * Mark id to select after a full reload; 0 or below selects nothing.
         */
        private int scrollToId;

        public FullLoadMarksTask(MarksFragment fragment, boolean fullReload, int scrollToId) {
            this.fragment = fragment;
            // These watermark copies are reset in doInBackground before the query; only the filter
            // copies shape it.
            this.maxMarkId = fragment.loadedMaxMarkId;
            this.maxDate = fragment.loadedMaxDate;
            this.filterType = fragment.markFilterType;
            this.reminderFilterType = fragment.reminderFilterType;
            this.fullReload = fullReload;
            this.scrollToId = scrollToId;
            if (fragment != null) {
                if (fragment.activity != null) {
                    activityTag = fragment.activity.getJobKey();
                }
            }
        }

        private void clearResults() {
            maxMarkId = -1;
            maxDate = -1;
            marks.clear();
        }

        private String collectMarkIds() {
            ArrayList<Integer> markIds = new ArrayList<Integer>();
            markIds.add(0);
            Cursor cursor = null;
            try {
                String sql = SqlQueries.Marks.selectDistinctColors();
                cursor = DbHelper.queryRaw(sql);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int mark = cursor.getInt(0);
                        if (mark > 0) {
                            markIds.add(mark);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return MarkListView.buildFilterImageSpec(markIds);
        }

        private String collectStatusIds() {
            ArrayList<Integer> imageStatusIds = new ArrayList<Integer>();
            imageStatusIds.add(0);
            Cursor cursor = null;
            try {
                String sql = SqlQueries.Marks.selectRemindMinMaxAll();
                cursor = DbHelper.queryRaw(sql);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int unixTimeMin = cursor.getInt(0);
                        int unixTimeMax = cursor.getInt(1);
                        if (unixTimeMax > 0) {
                            int currentUnixTime = (int) (System.currentTimeMillis() / 1000);
                            if (unixTimeMax <= currentUnixTime) {
                                imageStatusIds.add(2);
                            } else {
                                imageStatusIds.add(1);
                                if (unixTimeMin > 0 && unixTimeMin <= currentUnixTime) {
                                    imageStatusIds.add(2);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return MarkListView.buildAlarmFilter(imageStatusIds);
        }

        private void applyResults() {
            if (fragment == null) {
                return;
            }
            fragment.loadedMaxMarkId = maxMarkId;
            fragment.loadedMaxDate = maxDate;
        }

        @Override
        public boolean isReady() {
            return (fragment != null)
                    && BaseActivity.isAlive(fragment.activity);
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (!isReady()) {
                return null;
            }

            if (cancelled > 0) {
                return null;
            }
            // Starts from empty so the watermarks reflect only this load. Example: rows whose
            // column 2 values are 12, 30 and 7 end with maxDate 30.
            marks.clear();
            maxMarkId = -1;
            maxDate = -1;
            Cursor cursor = null;
            try {
                // -1 watermarks with true, the same arguments runTextSearch uses except that the
                // current filters are passed here.
                String sql = SqlQueries.Marks.buildMarksQuery(
                        -1,
                        -1,
                        filterType,
                        reminderFilterType,
                        true);
                cursor = DbHelper.queryRaw(sql);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            return null;
                        }
                        int increment = cursor.getInt(0);
                        int image = cursor.getInt(1);
                        int elementCatId = cursor.getInt(5);
                        int elementId = cursor.getInt(4);
                        int elementCatType = cursor.getInt(2);
                        int fallbackTime = cursor.getInt(7);
                        int time = cursor.getInt(8);
                        int status = cursor.getInt(10);
                        int color = cursor.getInt(11);
                        int reminderValue = cursor.getInt(12);
                        String text = cursor.getString(13);
                        int elementCategoryType = cursor.getInt(14);
                        if (time > maxMarkId) {
                            maxMarkId = time;
                        }
                        if (elementCatType > maxDate) {
                            maxDate = elementCatType;
                        }
                        Element category = Catalog.getElement(elementCatId, elementId);
                        SearchItem newMarkItem = new SearchItem(category, elementCatType, text, color,
                                reminderValue, status, fallbackTime, time, -1, elementCategoryType,
                                false, false, increment, image);
                        marks.add(newMarkItem);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (cancelled > 0) {
                return null;
            }
            Collections.sort(marks, new MarkListView.MarkOrderComparator());
            if (cancelled > 0) {
                return null;
            }
            markIdsText = collectMarkIds();
            statusIdsText = collectStatusIds();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (cancelled > 0) {
                    clearResults();
                }
                if (!isReady()) {
                    return;
                }
                applyResults();
                // With fullReload false the list is refilled but the adapter is not notified and
                // no scroll happens.
                if (fullReload) {
                    fragment.marks.clear();
                    fragment.marks.addAll(marks);
                    if (fragment.marksAdapter != null) {
                        fragment.marksAdapter.notifyDataSetChanged();
                    }
                    fragment.updateEmptyState();
                    fragment.updateFilterLabels(markIdsText, statusIdsText);
                    fragment.scrollToMark(scrollToId);
                } else {
                    fragment.marks.clear();
                    fragment.marks.addAll(marks);
                    fragment.updateEmptyState();
                    fragment.updateFilterLabels(markIdsText, statusIdsText);
                }
            } finally {
                JobWorker.removeActiveKey(activityTag);
            }
        }

        @Override
        protected void onPreExecute() {
            cancelled = 0;
            JobWorker.addActiveKey(activityTag);
            AppLogger.logInfo("AORC", this.toString() + " onPreExecute");
        }
    }

    /**
     * Gives noMarksContainer the measured height of the search panel, once; searchPanelMeasured
     * blocks repeats. If either view is unbound it does nothing and stays unmeasured.
     */
    public void updateFilterPanelHeight() {
        if((searchLayout != null) && (noMarksContainer != null)) {
            if (searchPanelMeasured) {
                return;
            }
            searchLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int height = searchLayout.getMeasuredHeight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            noMarksContainer.setLayoutParams(params);
            searchPanelMeasured = true;
        }
    }

    /**
     * Set after the first measurement and never cleared in this class.
     */
    private boolean searchPanelMeasured = false;

    /**
     * Shows the counter and arrow states for the current selection, or hides the navigation panel
     * when nothing is selected or the list is empty. Example: selectedPosition 0 with 5 marks
     * shows "1 из 5", the normal down arrow and the dark up arrow; at position 4 the down arrow
     * turns dark.
     */
    public void updateNavButtons() {

        if (searchLayout == null) {
            return;
        }

        boolean hasData = (selectedPosition >= 0);
        if ((marks.size() <= 0) || !hasData) {
            navPanel.setVisibility(View.GONE);
            return;
        }
        String front = String.valueOf(selectedPosition + 1);
        String back = String.valueOf(marks.size());
        positionText.setText(front + " из " + back);
        TextStyleUtils.setSmallTextSize(positionText);

        boolean canMoveNext = (selectedPosition >= 0) && (marks.size() - selectedPosition > 1);
        boolean canMovePrev = (selectedPosition > 0);

        navPanel.setVisibility(View.VISIBLE);

        if (searchDownButton != null) {
            int imageResource = canMoveNext ? R.drawable.vmg_search_round_down
                    : R.drawable.vmg_search_round_down_dark;
            Drawable drawable = DrawableUtils.getDrawable(activity, imageResource);
            if (drawable != null) {
                Drawable tinted = drawable.getConstantState().newDrawable().mutate();
                WebCompat.setBackgroundCompat(searchDownButton, tinted);
            }
        }

        if (searchUpButton != null) {
            int imageResource = canMovePrev ? R.drawable.vmg_search_round_up
                    : R.drawable.vmg_search_round_up_dark;
            Drawable drawable = DrawableUtils.getDrawable(activity, imageResource);
            if (drawable != null) {
                Drawable tinted = drawable.getConstantState().newDrawable().mutate();
                WebCompat.setBackgroundCompat(searchUpButton, tinted);
            }
        }

    }

    /**
     * Reports action 3 with a null item to the listener, if one was given; called from setupViews.
     */
    public void notifyItemAction() {
        if (listener != null) {
            listener.onItemAction(null, 3);
        }
    }

    /**
     * Moves the selection one row up when decrement is true, otherwise down. Example: at 2 of 5,
     * up targets 1 and down targets 3; from 4, down is refused. The list selection,
     * selectedPosition and arrows change in a task posted to the list, so true only means the move
     * was queued.
     */
    public boolean moveSelection(boolean decrement) {
        int max = marks.size();
        if ((selectedPosition < 0) || (max == 0)) {
            return false;
        }
        final int _target = decrement ? selectedPosition - 1 : selectedPosition + 1;
        if ((_target < 0) || (_target >= max)) {
            return false;
        }
        if (marksList != null) {
            marksList.post(new Runnable() {
                @Override
                public void run() {
                    if (marksList != null) {
                        marksList.setSelection(_target);
                        selectedPosition = _target;
                        updateNavButtons();
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Switches the search panel on or off and in both cases resets the query, pending id,
     * selection and spinner. Clearing the text fires the TextWatcher, so runTextSearch also sees
     * an empty query. Entering hides noMarksContainer and shows the keyboard 100 ms later; leaving
     * reloads the full list if a search had run, otherwise only refreshes the empty state, then
     * hides the keyboard.
     */
    public void setSearchMode(boolean searchMode) {

        if (searchLayout == null) {
            return;
        }

        updateFilterPanelHeight();

        this.searchMode = searchMode;
        pendingSearchId = -1;
        selectedPosition = -1;
        setSearchSpinning(false);
        if (searchEdit != null) {
            searchEdit.setText("");
        }
        searchLayout.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        if (this.searchMode) {
            if (noMarksContainer != null) {
                noMarksContainer.setVisibility(View.GONE);
            }
            searchLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchEdit != null) {
                        BaseActivity.showKeyboard(activity, searchEdit);
                    }
                }
            }, 100);
            updateNavButtons();
        } else {
            if (cancelSearch(false)) {
                loadMarks(true);
            } else {
                updateEmptyState();
            }
            BaseActivity.hideKeyboard(activity, searchEdit);
        }
    }

    /**
     * Spins the progress icon around its centre, one turn per 2000 ms without end, or stops and
     * hides it.
     */
    public void setSearchSpinning(boolean flag) {
        if (searchProgressIcon == null) {
            return;
        }
        if (flag) {
            RotateAnimation spin = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            spin.setDuration(2000);
            spin.setRepeatCount(Animation.INFINITE);
            searchProgressIcon.setAnimation(spin);
            searchProgressIcon.setVisibility(View.VISIBLE);
        } else {
            searchProgressIcon.clearAnimation();
            searchProgressIcon.setVisibility(View.GONE);
        }
    }

    public void openSearch() {
        setSearchMode(true);
    }

    /**
     * Runs the text search over all marks. An empty or missing query ends any search and reloads
     * if one existed. Otherwise the current list is cleared and the single SearchTask is started
     * with the query; its results arrive in handleMessage, tagged with the id returned by start.
     */
    public void runTextSearch() {
        final String search;
        if ((searchEdit != null) && searchEdit.getEditableText() != null) {
            search = searchEdit.getEditableText().toString();
        } else {
            search = null;
        }
        if ((search == null) || (search.length() == 0)) {
            if (cancelSearch(false)) {
                loadMarks(true);
            }
            updateNavButtons();
            return;
        }
        cancelSearch(true);
        if (searchTask == null) {
            // Built with -1 for both watermarks and both filters, unlike the load tasks, which
            // pass the current filter values.
            String sql = SqlQueries.Marks.buildMarksQuery(-1, -1, -1, -1, true);
            searchTask = new SearchTask(search, sql, "MRK_TEXT",
                    activity.getHandler(),
                    10, -1,
                    new RowMapper() {
                        // Maps a row with the same columns and SearchItem arguments as the load
                        // tasks.
                        @Override
                        public Object mapRow(Cursor cursor) {
                            if (cursor == null) {
                                return null;
                            }
                            int increment = cursor.getInt(0);
                            int image = cursor.getInt(1);
                            int elementCatType = cursor.getInt(2);
                            int fallbackTime = cursor.getInt(7);
                            int elementId = cursor.getInt(4);
                            int elementCatId = cursor.getInt(5);
                            int time = cursor.getInt(8);
                            int status = cursor.getInt(10);
                            int color = cursor.getInt(11);
                            int reminderValue = cursor.getInt(12);
                            String text = cursor.getString(13);
                            int elementCategoryType = cursor.getInt(14);
                            Element category = Catalog.getElement(elementCatId, elementId);
                            return new SearchItem(category, elementCatType, text,
                                    color, reminderValue, status, fallbackTime,
                                    time, -1, elementCategoryType,
                                    false, false,
                                    increment, image);
                        }
                    });
        } else {
            searchTask.setQuery(search);
        }
        // The returned id becomes pendingSearchId; batches carrying another id are ignored.
        pendingSearchId = searchTask.start();
        setSearchSpinning(true);
    }

    /**
     * Required by View.OnClickListener; clicks routed here do nothing.
     */
    @Override
    public void onClick(View v) {
    }
}
