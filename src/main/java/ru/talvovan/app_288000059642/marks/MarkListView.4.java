package ru.talvovan.app_288000059642.marks;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextWatcher;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Stack;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.GlobalSearchActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DragHelper;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IndexUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.adapters.MarkFilterAdapter;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;

public class MarkListView implements View.OnClickListener {

    /**
     * This holds the payload of a pending copy or cut from a row's context menu. isCopy tells copy
     * (true) from cut (false). The menu builds mark entries with isLocked true and folder entries
     * with isLocked false.
     */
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

        public FilterParams(boolean isCopy, boolean isLocked, ru.talvovan.app_288000059642.catalog.Element parentElement, String itemName, int elementType, int elementIndex, int depth, int folderId, int count, String title) {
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

    private ru.talvovan.app_288000059642.BaseActivity activity;

    private ru.talvovan.app_288000059642.BaseFragment session;

    private LinearLayout headerLayout2 = null;

    private LinearLayout contentLayout2 = null;

    private LinearLayout closeRow = null;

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

    private ImageView deleteIcon = null;

    private ImageView reminderIcon = null;

    private LinearLayout attachLayout = null;

    private ImageView attachIcon2 = null;

    private ScrollView emptyScroll = null;

    private LinearLayout noMarksHint = null;

    private TextView titleText = null;

    private TextView noMarksDismiss = null;

    private TextView noMarksCaption = null;

    private LinearLayout colorLayout = null;

    private TextView colorLabel = null;

    private TextView noMarksInfoText = null;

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

    private FlowLayout markFlowLayout = null;

    private ImageView backIcon = null;

    private LinearLayout breadcrumbLayout = null;

    private ImageView breadcrumbIcon = null;

    private LinearLayout attachmentsLayout = null;

    private ImageView attachmentsIcon = null;

    private MarkListAdapter adapter;

    private MarkFilterAdapter filterAdapter;

    private MarkFilterAdapter categoryAdapter;

    private MarkFilterAdapter bottomFilterAdapter;

    private ArrayList<SpinnerItem> allFilters;

    private ArrayList<SpinnerItem> categoryItems;

    private ArrayList<SpinnerItem> attachedItems;

    private ArrayList<SearchItem> allMarks;

    private ArrayList<SearchItem> marks;

    private RelativeLayout contentLayout;

    private TextView markTitle;

    private TextView counterView;

    private LinearLayout hintLayout;

    /**
     * This counts user touches on fieldSpinner. onItemSelected acts only while it is positive and
     * resets it to 0.
     */
    private int spinnerTouchCount = 0;

    /**
     * This holds the folders left on the way down. A null entry stands for the top level.
     */
    public Stack<ru.talvovan.app_288000059642.catalog.Element.ChildElement> folderStack;

    /**
     * This is the folder being listed; null means the top level.
     */
    private ru.talvovan.app_288000059642.catalog.Element.ChildElement currentFolder = null;

    private int selectedIndex = -1;

    private int currentPageId = -1;

    private String flagText = null;

    private int filterMode = 0;

    /**
     * When set, the next category selection skips applySelection; the listener then clears the
     * flag.
     */
    private boolean categoryChangeSuppressed = false;

    private boolean dateChangeSuppressed = false;

    private boolean favorite = false;

    private PopupWindow popup = null;

    private String elementLabel = "";

    public int chatId = -1;

    public int currentElementId = -1;

    public int pendingRow = -1;

    public int parentType = -1;

    public int logEmrcEvent = -1;

    private boolean hasDateFilter = false;

    private String initialSearchText = null;

    private FilterParams pendingMarkClipboard = null;

    /**
     * This turns true only after setupViews has finished, and makes later calls return at once.
     */
    private boolean dirty = false;

    private boolean searchModeOn = false;

    public Runnable onClosed = null;

    private View.OnClickListener clickListener;

    private MarkListAdapter.MarkActionListener dataSource2;

    private MarkListAdapter.MarkActionListener elementListener;

    private View.OnTouchListener touchListener;

    private View.OnLongClickListener longClickListener;

    private View.OnDragListener dragListener;

    private float touchX;

    private float touchY;

    private ActionCallback doneListener;

    private SelectionListener selectionListener;

    public interface ActionListener {

        void onDone();

    }

    public interface SelectionListener {

        void onChanged(int elementType, int elementId);

    }

    public interface AnchorProvider {

        android.graphics.Point getPoint();

    }

    // Builds the views and listeners once; later calls return immediately.
    private void setupViews() {
        // setupViews is guarded by dirty, which is set only on the last line. If any step throws
        // before the end, the next call runs the whole setup again.
        if(dirty) {
            return;
        }
        if (markTitle != null) {
            TextStyleUtils.applyTypeface(markTitle, activity);
            markTitle.setIncludeFontPadding(false);
            TextStyleUtils.setViewTextSize(markTitle, FontSettingsController.getMessagesTextSize() * 1.0f);
        }
        if (counterView != null) {
            TextStyleUtils.applyTypeface(counterView, activity);
            counterView.setIncludeFontPadding(false);
            // The counter text is five sixths of the message-date size; for example, 12 gives 10.
            // The counter starts at "0".
            TextStyleUtils.setViewTextSize(counterView, FontSettingsController.getMessagesDateSize() * 5.0f / 6.0f);
            TextStyleUtils.setDefaultPadding(counterView, activity);
            counterView.setText("0");
        }
        if (hintLayout != null) {
            hintLayout.setVisibility(View.GONE);
        }
        resetList();
        allMarks = new ArrayList<SearchItem>();
        marks = new ArrayList<SearchItem>();

        marksList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        marksList.setDivider(null);
        marksList.setScrollbarFadingEnabled(false);
        ListViewUtils.styleListView(marksList, activity, true);
        // This is used as a label. For example, currentElementId 5 and chatId 7 give "elem 5:7".
        elementLabel = String.format("elem %d:%d", Integer.valueOf(currentElementId), Integer.valueOf(chatId));
        if (headerLayout2 != null) {
            headerLayout2.setBackgroundColor(Color.parseColor("#F3F4F8"));
        }
        tintView(headerLayout3, R.drawable.mark_filter);
        tintView(dateLayout, R.drawable.mark_filter);
        tintView(categoryArrow, R.drawable.vmg_contact_group_down);
        tintView(dateIcon, R.drawable.vmg_contact_group_down);
        inputLayout.setBackgroundColor(DrawableUtils.resolveColor(activity, R.color.colorSearchPanel));
        inputText.setSingleLine(true);
        tintView(deleteIcon, R.drawable.vmg_search_round_down);
        tintView(reminderIcon, R.drawable.vmg_search_round_up);
        tintView(bottomBar, R.drawable.rounded_corner_for_send_panel);
        clearIcon.setBackgroundColor(DrawableUtils.resolveColor(activity, android.R.color.transparent));
        android.view.View.OnClickListener closeClickListener = new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                // The panel closes only while hasFilters() reports true; otherwise the tap does
                // nothing.
                if (hasFilters()) {
                    closePanel();
                }
            }

        };
        if (closeRow != null) {
            closeRow.setOnClickListener(closeClickListener);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(closeClickListener);
        }
        if (breadcrumbLayout != null) {
            breadcrumbLayout.setVisibility(View.GONE);
        }
        BaseActivity.tintIcon(breadcrumbIcon);
        TextStyleUtils.setSmallTextSize(inputText);
        TextStyleUtils.setSmallTextSize(titleText);
        TextStyleUtils.setSmallTextSize(noMarksDismiss);
        TextStyleUtils.setSmallTextSize(noMarksCaption);
        TextStyleUtils.setSmallTextSize(colorLabel);
        TextStyleUtils.setSmallTextSize(noMarksInfoText);
        TextStyleUtils.setSmallTextSize(messageInput);
        TextStyleUtils.setSmallTextSize(pathText);
        colorLayout.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                onQueryChanged("noMarksCaptionLayout");
            }

        });
        noMarksCaption.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                onQueryChanged("noMarksCaptionText");
            }

        });
        float descriptionTextSize = FontSettingsController.getMessagesDateSize();
        TextStyleUtils.applyTypeface(noMarksCaption, activity);
        TextStyleUtils.setViewTextSize(noMarksCaption, descriptionTextSize);
        TextStyleUtils.applyTypeface(noMarksInfoText, activity);
        TextStyleUtils.setViewTextSize(noMarksInfoText, descriptionTextSize);
        // The padding on all sides equals the caption's text size in pixels. For example, 42 px
        // text gives 42 px padding around the caption and around the info text's parent layout.
        int descriptionPadding = (int) noMarksCaption.getTextSize();
        noMarksCaption.setPadding(descriptionPadding, descriptionPadding, descriptionPadding, descriptionPadding);
        android.view.ViewParent parent = noMarksInfoText.getParent();
        // The padding is applied to the parent only when it is a LinearLayout; any other parent is
        // left untouched.
        if (parent != null && parent instanceof LinearLayout) {
            LinearLayout parentLayout = (LinearLayout) parent;
            parentLayout.setPadding(descriptionPadding, descriptionPadding, descriptionPadding, descriptionPadding);
        }
        TextStyleUtils.applyTypeface(colorLabel, activity);
        TextStyleUtils.setViewTextSize(colorLabel, descriptionTextSize);
        colorLabel.setIncludeFontPadding(false);
        // The vertical padding is half the label's text size, and the horizontal padding twice
        // that, with integer truncation. For example, 33 px gives 16 and 32.
        int actionVerticalPadding = (int) (colorLabel.getTextSize() * 0.5f);
        LinearLayout linearLayout = colorLayout;
        int actionHorizontalPadding = actionVerticalPadding * 2;
        linearLayout.setPadding(actionHorizontalPadding, actionVerticalPadding, actionHorizontalPadding, actionVerticalPadding);
        android.view.View.OnClickListener colorActionClickListener = new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                onQueryChanged("noMarksAdd");
            }

        };
        // This listener replaces the one set on colorLayout earlier in this method, so a tap there
        // reports "noMarksAdd".
        colorLayout.setOnClickListener(colorActionClickListener);
        colorLabel.setOnClickListener(colorActionClickListener);
        TextStyleUtils.setPadding(noMarksDismiss, activity, true);
        attachIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_attach"));
        attachIcon.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view4) {
                java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2> items = new java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2>();
                items.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_photo", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_camera_attach), new android.view.View.OnClickListener() {

                    public void onClick(android.view.View view) {
                        openCamera();
                    }

                }));
                items.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_picture", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_gallery_attach), new android.view.View.OnClickListener() {

                    public void onClick(android.view.View view) {
                        // Below SDK 16 the gallery item does nothing. From 16 on, it opens the
                        // gallery only once READ_EXTERNAL_STORAGE is granted (checkSelfPermission
                        // returns 0); otherwise it only requests the permission.
                        if (ru.talvovan.app_288000059642.network.SessionManager.isSdkAtLeast(16)) {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(DrawableUtils.getAppContext(), "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                                AppLogger.logInfo("EMRC", "need get permissions");
                                requestStoragePermission();
                                return;
                            }
                            openGallery();
                        }
                    }

                }));
                android.graphics.Point point = activity.getScreenPoint();
                int x = point.x;
                int y = point.y;
                ru.talvovan.app_288000059642.utils.ContextMenus.showMenu(items, activity, view4, x, y, activity.getMarginX(), activity.getMarginY(), false);
            }

        });
        markFlowLayout.setMeasuredListener(new FlowLayout.MeasuredListener() {

            public void onMeasured(android.view.View view) {
                // The listener reacts only when the measured view is this flow layout.
                if (view != null && view == markFlowLayout) {
                    updateTagsHeight();
                }
            }

        });
        markFlowLayout.setVisibility(View.GONE);
        emptyScroll.setVisibility(View.GONE);
        titleText.setText(ru.talvovan.app_288000059642.bbcode.StringUtils.getStringWithContext(activity, ru.talvovan.app_288000059642.R.string.no_marks_description_text));
        noMarksDismiss.setText("Я понял, больше не показывать");
        StringBuilder message = new StringBuilder("Нет моих пометок");
        int elementId = currentElementId;
        // The element's title is appended only when both ids are positive and the catalog returns
        // an element. Otherwise the plain message is shown. The caption and the info text get the
        // same string.
        if (elementId > 0) {
            int chatId2 = chatId;
            if (chatId2 > 0) {
                ru.talvovan.app_288000059642.catalog.Element element = ru.talvovan.app_288000059642.catalog.Catalog.getElement(chatId2, elementId);
                if (element != null) {
                    message.append(" к\r\n");
                    message.append(element.getTitle());
                }
            }
        }
        noMarksCaption.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        noMarksCaption.setText(message.toString());
        noMarksInfoText.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        noMarksInfoText.setText(message.toString());
        float titleTextSize = FontSettingsController.getContactsOrgNameSize();
        TextStyleUtils.setViewTextSize(titleText, titleTextSize);
        TextStyleUtils.setViewTextSize(noMarksDismiss, titleTextSize);
        TextStyleUtils.applyTypeface(titleText, activity);
        TextStyleUtils.applyTypeface(noMarksCaption, activity);
        TextStyleUtils.setSmallTextSize(noMarksCaption);
        TextStyleUtils.applyTypeface(noMarksInfoText, activity);
        TextStyleUtils.setSmallTextSize(noMarksInfoText);
        TextStyleUtils.applyTypeface(noMarksDismiss, activity);
        noMarksDismiss.setTypeface(noMarksDismiss.getTypeface(), android.graphics.Typeface.BOLD);
        noMarksDismiss.setTextColor(Color.parseColor("#FFFFFF"));
        titleText.setTextColor(Color.parseColor("#000000"));
        noMarksDismiss.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                noMarksHint.setVisibility(View.GONE);
                // Dismissing the hint stores "hide" under the marks list settings, in addition to
                // hiding the view now.
                PrefsCache.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
            }

        });
        DragHelper.setListeners(new DragHelper.DragStartListener() {

            public boolean onDragStart(SearchItem searchItem, SearchItem searchItem2) {
                // A drag may start only while the view is idle and DragHelper accepts the pair of
                // rows.
                return isIdle() && DragHelper.canDrop(searchItem, searchItem2);
            }

        }, new DragHelper.DragEnterListener() {

            public void onDragEnter(android.view.View view, SearchItem searchItem, SearchItem searchItem2) {
                // Only a folder row, or no row at all, is highlighted as a drop target. Enter,
                // exit and end all use the same condition, so a highlight that was set is also
                // cleared.
                if (searchItem2 == null || searchItem2.isFolder) {
                    if (view != null && view.getBackground() != null) {
                        // The multiply filter is applied to the row's existing background drawable
                        // and later removed with clearColorFilter. The drawable itself is never
                        // replaced.
                        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(Color.parseColor("#3300ff00"), PorterDuff.Mode.MULTIPLY);
                        view.getBackground().setColorFilter(porterDuffColorFilter);
                        view.invalidate();
                    }
                }
            }

        }, new DragHelper.DragExitListener() {

            public void onDragExit(android.view.View view, SearchItem searchItem, SearchItem searchItem2) {
                if (searchItem2 == null || searchItem2.isFolder) {
                    if (view != null && view.getBackground() != null) {
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                    }
                }
            }

        }, new DragHelper.DragEndListener() {

            public void onDragEnd(android.view.View view, SearchItem searchItem, SearchItem searchItem2) {
                if (searchItem2 == null || searchItem2.isFolder) {
                    if (view != null && view.getBackground() != null) {
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                    }
                }
            }

        }, new DragHelper.DropListener() {

            public void onDrop(android.view.View view, final SearchItem dest, final SearchItem source, java.lang.String tag) {
                if (dest == null || source == null) {
                    return;
                }
                // Only a drop that carries a tag, whose source is a folder and whose target is not
                // a parent link, opens the confirmation. The tag text becomes the dialog prompt.
                // Every other drop is ignored.
                if (tag != null && source.isFolder && !dest.isParentLink) {
                    final ChoiceSet ask = new ChoiceSet("Пометки", tag, 2, -1);
                    DialogActivity.showDialog(activity, ask, new ChoiceSet.OnChoiceListener() {

                        public void onChoice(ChoiceSet choiceSet, int code) {
                            // Only choice code 2 carries out the move; any other answer leaves the
                            // marks unchanged.
                            if (code != 2) {
                                return;
                            }
                            if (!dest.isFolder) {
                                // The folder a drop refers to is the source's parentId for a
                                // parent-link row, and its own id otherwise. The same rule is used
                                // at the folder branch below.
                                int folderId = source.isParentLink ? source.parentId : source.id;
                                ru.talvovan.app_288000059642.appinfo.MarkManager.setMarkFolder(ru.talvovan.app_288000059642.catalog.Catalog.getElement(chatId, currentElementId), dest.markId, folderId);
                                return;
                            }
                            ru.talvovan.app_288000059642.catalog.Element sourceElement = source.element;
                            int folderId = source.isParentLink ? source.parentId : source.id;
                            // If the folder id is not positive, the source row's own element is
                            // used as the parent instead of a catalog lookup.
                            ru.talvovan.app_288000059642.catalog.Element parent = folderId > 0 ? ru.talvovan.app_288000059642.catalog.Catalog.getElement(folderId, 13) : sourceElement;
                            ru.talvovan.app_288000059642.appinfo.MarkManager.moveFavoriteElement((Element.ChildElement) ru.talvovan.app_288000059642.catalog.Catalog.getElement(dest.id, 13), parent);
                        }

                    }, false);
                }
            }

        });
        // Context menu of a folder or mark row.
        clickListener = new android.view.View.OnClickListener() {

            public void onClick(android.view.View view4) {
                if (view4 == null) {
                    return;
                }
                // Each row view carries its SearchItem as its tag. A view without a tag opens no
                // menu.
                final SearchItem item = (SearchItem) view4.getTag();
                if (item == null) {
                    return;
                }
                if (item.isFolder) {
                    boolean showOrderOptions = false;
                    boolean canMoveUp = false;
                    boolean canMoveDown = false;
                    if (!item.isParentLink) {
                        // In search mode the row at index 0 is not a movable slot, so the first
                        // position a folder can take is 1. For example, in search mode a folder at
                        // index 1 cannot move up; outside search mode only index 0 is blocked. If
                        // the item is not in the list, indexOf returns -1 and fails both checks.
                        int index = marks.indexOf(item);
                        boolean valid = true;
                        if (isSearchMode()) {
                            if (index <= 1) {
                                valid = false;
                            }
                        } else if (index <= 0){
                            valid = false;
                        }
                        canMoveUp = valid;
                        canMoveDown = IndexUtils.isAfterFirst(index, marks.size());
                        showOrderOptions = (canMoveUp || canMoveDown);
                    }
                    java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2> list = new java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2>();
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_copy", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_folder_mark_copy), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || !item.isFolder || item.isParentLink) {
                                return;
                            }
                            ru.talvovan.app_288000059642.catalog.Element.ChildElement handler = getFolderElement(item.id);
                            // Folder clipboard entries are built with isLocked false and no item
                            // name. Copy passes isCopy true; cut (below) passes false. The title
                            // comes from the folder's catalog element.
                            pendingMarkClipboard = new FilterParams(true, false, getCurrentElement(), null, -1, -1, item.id, -1, item.parentId, MarkListAdapter.getMarkTitle(handler));
                            bindMarkRow(pendingMarkClipboard);
                        }

                    }));
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_move_from", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_folder_mark_cut), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || !item.isFolder || item.isParentLink) {
                                return;
                            }
                            ru.talvovan.app_288000059642.catalog.Element.ChildElement handler = getFolderElement(item.id);
                            pendingMarkClipboard = new FilterParams(false, false, getCurrentElement(), null, -1, -1, item.id, -1, item.parentId, MarkListAdapter.getMarkTitle(handler));
                            bindMarkRow(pendingMarkClipboard);
                        }

                    }));
                    if (showOrderOptions) {
                        // "To top" shares the move-up condition, and "to bottom" shares the
                        // move-down condition. This makes the submenu either all up entries, all
                        // down entries, both pairs, or nothing.
                        final boolean showMoveUp = canMoveUp;
                        final boolean showMoveTop = canMoveUp;
                        final boolean showMoveDown = canMoveDown;
                        final boolean showMoveBottom = canMoveDown;
                        java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2> sub = new java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2>();
                        if (showMoveTop) {
                            sub.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_move_item_to_list_start), new android.view.View.OnClickListener() {

                                public void onClick(android.view.View view) {
                                    if (item == null || !item.isFolder || item.isParentLink) {
                                        return;
                                    }
                                    int position = marks.indexOf(item);
                                    int target = -1;
                                    // The top target mirrors the rule used when building the menu:
                                    // index 1 in search mode, index 0 otherwise. If the item is
                                    // already there, nothing happens.
                                    if (isSearchMode()) {
                                        if (position > 1) {
                                            target = 1;
                                        }
                                    } else if (position > 0) {
                                        target = 0;
                                    }
                                    if (target < 0) {
                                        return;
                                    }
                                    // The list is reordered in memory first, then the whole list
                                    // is handed to saveElementOrder. The stored order therefore
                                    // follows the list as it stands after the move.
                                    marks.remove(item);
                                    marks.add(target, item);
                                    ru.talvovan.app_288000059642.appinfo.MarkManager.saveElementOrder(getCurrentNode(), marks);
                                }

                            }));
                        }
                        if (showMoveUp) {
                            sub.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_move_item_in_list_higher), new android.view.View.OnClickListener() {

                                public void onClick(android.view.View view) {
                                    if (item == null || !item.isFolder || item.isParentLink) {
                                        return;
                                    }
                                    int position = marks.indexOf(item);
                                    int target = -1;
                                    boolean okUp = false;
                                    if (isSearchMode()) {
                                        // Move-up applies the same lower bound as move-to-top, so
                                        // a folder never passes the first movable slot.
                                        okUp = (position > 1);
                                    } else {
                                        okUp = (position > 0);
                                    }
                                    if (okUp) {
                                        target = position - 1;
                                    }
                                    if (target < 0) {
                                        return;
                                    }
                                    marks.remove(item);
                                    marks.add(target, item);
                                    ru.talvovan.app_288000059642.appinfo.MarkManager.saveElementOrder(getCurrentNode(), marks);
                                }

                            }));
                        }
                        if (showMoveDown) {
                            sub.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_move_item_in_list_lower), new android.view.View.OnClickListener() {

                                public void onClick(android.view.View view) {
                                    if (item == null || !item.isFolder || item.isParentLink) {
                                        return;
                                    }
                                    int position = marks.indexOf(item);
                                    // The target index is taken before removal, and removing the
                                    // item shifts the later rows up by one. For example, in
                                    // [a,b,c,d,e], moving c (position 2) gives target 3. After
                                    // removal the list is [a,b,d,e], and inserting at 3 yields
                                    // [a,b,d,c,e]. The item ends up after its former next
                                    // neighbour.
                                    int target = position + 1;
                                    if (position < 0 || target > marks.size() - 1) {
                                        return;
                                    }
                                    marks.remove(item);
                                    // After removal the list is one shorter, so a target equal to
                                    // its size means appending at the end.
                                    if (target == marks.size()) {
                                        marks.add(item);
                                    } else {
                                        marks.add(target, item);
                                    }
                                    ru.talvovan.app_288000059642.appinfo.MarkManager.saveElementOrder(getCurrentNode(), marks);
                                }

                            }));
                        }
                        if (showMoveBottom) {
                            sub.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_move_item_to_list_end), new android.view.View.OnClickListener() {

                                public void onClick(android.view.View view) {
                                    if (item == null || !item.isFolder || item.isParentLink) {
                                        return;
                                    }
                                    int position = marks.indexOf(item);
                                    // An item that is already last, or is no longer in the list
                                    // (indexOf returns -1), is left where it is.
                                    if (position < 0 || position >= marks.size() - 1) {
                                        return;
                                    }
                                    marks.remove(item);
                                    marks.add(item);
                                    ru.talvovan.app_288000059642.appinfo.MarkManager.saveElementOrder(getCurrentNode(), marks);
                                }

                            }));
                        }
                        list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_folder_move_in_list), false, false, true, false, false, false, new android.view.View.OnClickListener() {

                            public void onClick(android.view.View view) {
                                if (view == null) {
                                    return;
                                }
                                if (item == null || !item.isFolder || item.isParentLink) {
                                    return;
                                }
                                // The submenu may be triggered from the menu item's outer layout
                                // or from one of its children. In either case it is anchored to
                                // the outer LinearLayout. Any other view shape fails the cast.
                                LinearLayout layout = (LinearLayout) (view.getId() == R.id.contextMenuItemLayoutTotalLayout ? view : (android.view.View) view.getParent());
                                android.graphics.Point point = activity.getScreenPoint();
                                int x = point.x;
                                int y = point.y;
                                ru.talvovan.app_288000059642.utils.ContextMenus.showMenu(sub, activity, layout, x, y, activity.getMarginX(), activity.getMarginY(), true);
                            }

                        }));
                    }
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_folder_mark_delete), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || !item.isFolder || item.isParentLink) {
                                return;
                            }
                            final Element.ChildElement handler = (Element.ChildElement) ru.talvovan.app_288000059642.catalog.Catalog.getElement(item.id, 13);
                            android.graphics.Point size = ru.talvovan.app_288000059642.appinfo.MarkManager.computeElementBounds(handler);
                            String prompt = "Удалить папку?";
                            // The prompt grows only for non-zero counts. x is listed with the
                            // subfolder wording and y with the mark wording, and each count gets
                            // its own line. With both at zero, only the short question is shown.
                            if (size.x > 0 || size.y > 0) {
                                String extra = "";
                                if (size.x > 0) {
                                    extra = " - " + formatCountWithNoun("подпап", size.x);
                                }
                                if (size.y > 0) {
                                    if (extra.length() > 0) {
                                        extra += "\r\n";
                                    }
                                    extra += " - " + formatCountWithNoun("помет", size.y);
                                }
                                if (extra.length() > 0) {
                                    prompt = "Удалить папку?\r\n" + String.format("Также будет удалено:\r\n%s", extra);
                                }
                            }
                            final ChoiceSet ask = new ChoiceSet("Пометки", prompt, 2, -1);
                            DialogActivity.showDialog(activity, ask, new ChoiceSet.OnChoiceListener() {

                                public void onChoice(ChoiceSet choiceSet, int code) {
                                    if (code == 2) {
                                        ru.talvovan.app_288000059642.catalog.Element newParent = ru.talvovan.app_288000059642.catalog.Catalog.getElement(chatId, currentElementId);
                                        ru.talvovan.app_288000059642.appinfo.MarkManager.moveElement(newParent, handler);
                                    }
                                }

                            }, false);
                        }

                    }));
                    android.graphics.Point point = activity.getScreenPoint();
                    int x = point.x;
                    int y = point.y;
                    ru.talvovan.app_288000059642.utils.ContextMenus.showMenu(list, activity, view4, x, y, activity.getMarginX(), activity.getMarginY(), false);
                } else {
                    java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2> list = new java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2>();
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_copy", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_copy), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || item.isFolder || item.isParentLink) {
                                return;
                            }
                            // Mark clipboard entries are built with isLocked true and carry the
                            // mark's text, type and index. Copy passes isCopy true and cut passes
                            // false. The title is the text with leading spaces trimmed.
                            pendingMarkClipboard = new FilterParams(true, true, getCurrentElement(), item.text, item.elementType, item.elementIndex, item.id, item.markId, item.id, SearchItem.trimLeadingSpaces(item.text));
                            bindMarkRow(pendingMarkClipboard);
                        }

                    }));
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_move_from", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_cut), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || item.isFolder || item.isParentLink) {
                                return;
                            }
                            pendingMarkClipboard = new FilterParams(false, true, getCurrentElement(), item.text, item.elementType, item.elementIndex, item.id, item.markId, item.id, SearchItem.trimLeadingSpaces(item.text));
                            bindMarkRow(pendingMarkClipboard);
                        }

                    }));
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_change_name), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || item.isFolder || item.isParentLink) {
                                return;
                            }
                            openMarkEditorForMark(activity, item, chatId, currentElementId, "emrc_popup:change_mark");
                        }

                    }));
                    if (canGoToMarkFolder(activity, item)) {
                        list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_open", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_go_to_folder), new android.view.View.OnClickListener() {

                            public void onClick(android.view.View view) {
                                goToMarkFolder(activity, item);
                            }

                        }));
                    }
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_delete_name), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            // The deletion path accepts only a plain mark row, never a folder or a
                            // parent link. It still asks for confirmation, and only choice code 2
                            // deletes.
                            if (item != null && !item.isFolder) {
                                if (item.isParentLink) {
                                    return;
                                }
                                ChoiceSet ask = new ChoiceSet("Пометка", "Удалить пометку?", 2, -1);
                                DialogActivity.showDialog(activity, ask, new ChoiceSet.OnChoiceListener() {

                                    public void onChoice(ChoiceSet choiceSet, int code) {
                                        if (code == 2) {
                                            SearchItem _markItem = item;
                                            if (_markItem == null) {
                                                AppLogger.logWarning("EMRC", "MarksSubscriber.uiRemoveMark no markItem");
                                                return;
                                            }
                                            ru.talvovan.app_288000059642.appinfo.MarkManager.deleteMarkById(_markItem.element, _markItem.markId);
                                        }
                                    }

                                }, false);
                            }
                        }

                    }));
                    android.graphics.Point point = activity.getScreenPoint();
                    int x = point.x;
                    int y = point.y;
                    ru.talvovan.app_288000059642.utils.ContextMenus.showMenu(list, activity, view4, x, y, activity.getMarginX(), activity.getMarginY(), false);
                }
            }

        };
        dataSource2 = new MarkListAdapter.MarkActionListener() {

            public void onMarkSelected(SearchItem searchItem) {
                if (searchItem == null) {
                    return;
                }
                if (searchItem.isFolder) {
                    // The folder being left is pushed before currentFolder changes, so backing out
                    // can restore it. A null currentFolder stands for the top level. It is pushed
                    // as-is, so the stack can hold null entries.
                    folderStack.push(currentFolder);
                    // A parent-link row points at its parentId; a normal folder row points at its
                    // own id. An id of 0 means the top level.
                    int folderId = searchItem.isParentLink ? searchItem.parentId : searchItem.id;
                    if (folderId == 0) {
                        currentFolder = null;
                    } else {
                        currentFolder = (Element.ChildElement) ru.talvovan.app_288000059642.catalog.Catalog.getElement(searchItem.id, 13);
                    }
                    // Search mode is turned off before the reload, so the new folder is listed
                    // without the search state.
                    setSearchMode(false);
                    reloadList(true, -1, true);
                    return;
                }
                openMarkEditorForMark(activity, searchItem, chatId, currentElementId, "one_element:mark_click");
            }

        };
        elementListener = new MarkListAdapter.MarkActionListener() {

            public void onMarkSelected(SearchItem searchItem) {
                if (searchItem == null) {
                    return;
                }
                if (searchItem.isFolder) {
                    return;
                }
                if (searchItem.element == null) {
                    return;
                }
                if (selectionListener != null) {
                    selectionListener.onChanged(searchItem.element.getElementType(), searchItem.element.getElementId());
                }
            }

        };
        touchListener = new android.view.View.OnTouchListener() {

            public boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {
                // Action 0 is MotionEvent.ACTION_DOWN. Only the down position is recorded, in
                // screen coordinates. Returning false leaves the touch to the row's click and
                // long-click handling.
                if (motionEvent != null && motionEvent.getAction() == 0) {
                    touchX = motionEvent.getRawX();
                    touchY = motionEvent.getRawY();
                }
                return false;
            }

        };
        longClickListener = new android.view.View.OnLongClickListener() {

            public boolean onLongClick(android.view.View view) {
                if (view == null) {
                    return false;
                }
                android.widget.ImageView menuImage = null;
                // The row may not contain the menu button, so both an exception and a null result
                // are tolerated.
                try {
                    menuImage = (android.widget.ImageView) view.findViewById(R.id.oneMarkMenuBtn);
                } catch (java.lang.Exception e) {
                }
                // A long press replays a tap on the row's menu button. clickListener reads the
                // SearchItem from that button's tag. The press is consumed even when no button is
                // found.
                if (menuImage != null) {
                    clickListener.onClick(menuImage);
                }
                return true;
            }

        };
        dragListener = DragHelper.dragListener;
        adapter = new MarkListAdapter(activity, allMarks, clickListener, dataSource2, elementListener, touchListener, longClickListener, dragListener, session, false);
        marksList.setAdapter(adapter);
        // The back icon is sized at 1.25 times the width and height from getScreenSize, truncated
        // to int. For example, 40 gives 50.
        int backWidth = (int) (DrawableUtils.getScreenSize().width * 1.25f);
        int backHeight = (int) (DrawableUtils.getScreenSize().height * 1.25f);
        TextStyleUtils.setImageSize(backIcon, backWidth, backHeight);
        backIcon.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        backIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_new_message"));
        backIcon.setOnClickListener(this);
        // A view whose layout params are not RelativeLayout params keeps its margins unchanged
        // instead of failing.
        try {
            android.widget.RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams) backIcon.getLayoutParams();
            if (layout != null) {
                layout.setMargins(0, 0, 0, TextStyleUtils.getIconSizePx(activity));
                backIcon.setLayoutParams(layout);
            }
        } catch (java.lang.Exception e) {
        }
        headerLayout.setBackgroundColor(0);
        // The left padding is twice the 2.5 dp base and the bottom padding equals it; the top and
        // right are 0.
        int padding = TextStyleUtils.dpToPx(2.5f, activity);
        folderLayout.setPadding(padding * 2, 0, 0, padding);
        folderLayout.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
            }

        });
        TextStyleUtils.setViewTextSize(messageInput, FontSettingsController.getMarksTextSize());
        messageInput.setFocusableInTouchMode(true);
        messageInput.setFocusable(true);
        WebCompat.setBackgroundCompat(messageInput, null);
        messageInput.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                BaseActivity.showKeyboard(activity, messageInput);
            }

        });
        messageInput.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {

            public boolean onKeyPre(android.widget.EditText editText, int keyCode, android.view.KeyEvent event) {
                // Key code 4 is KeyEvent.KEYCODE_BACK. While the message input has focus, Back
                // leaves search mode and is consumed, so it does not also close the screen.
                if (editText != null && editText == messageInput && keyCode == 4) {
                    setSearchMode(false);
                    return true;
                }
                return false;
            }

        });
        // The keyboard follows focus: it is shown on gain and hidden on loss. The search field
        // below does the same.
        messageInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

            public void onFocusChange(android.view.View view, boolean hasFocus) {
                if (hasFocus) {
                    BaseActivity.showKeyboard(activity, messageInput);
                } else {
                    BaseActivity.hideKeyboard(activity, messageInput);
                }
            }

        });
        messageInput.setIncludeFontPadding(false);
        backIcon.setVisibility(View.VISIBLE);
        folderLayout.setVisibility(View.GONE);
        clearIcon.setImageDrawable(DrawableUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=1.25f;vmg_send"));
        clearIcon.setOnClickListener(this);
        headerLayout.setOnClickListener(this);
        WebCompat.setBackgroundCompat(cancelButton, new ColorSpecs.Solid("#E2E6F1"));
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                if (fieldSpinner != null) {
                    // The counter is raised before performClick so that the selection the user
                    // then makes passes the gate in onItemSelected.
                    spinnerTouchCount++;
                    fieldSpinner.performClick();
                }
            }

        });
        fieldSpinner.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {
                // Returning false lets the spinner handle the touch normally; this listener only
                // counts touches.
                spinnerTouchCount++;
                return false;
            }

        });
        allFilters = new ArrayList<SpinnerItem>();
        // This builds six colour entries in spinner order; position i holds level
        // mapRemindLevel(i). categoryItems below uses the same mapping with filter names, so both
        // spinners list the levels in the same order.
        for (int i = 0; i < 6; i++) {
            int level = ru.talvovan.app_288000059642.appinfo.MarkManager.mapRemindLevel(i);
            String spec = getUserImageSpec(level, false);
            allFilters.add(new SpinnerItem(getColorName(level), spec, false, spec, false));
        }
        filterAdapter = new MarkFilterAdapter(activity, allFilters, session);
        fieldSpinner.setAdapter(filterAdapter);
        fieldSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int pos, long id) {
                // The spinner also reports a selection when its adapter is set, and for any
                // selection made in code. Only selections preceded by a touch on the spinner or a
                // tap on cancelButton get past this gate. The counter is reset after each accepted
                // selection, so one touch lets exactly one selection through.
                if (spinnerTouchCount <= 0) {
                    return;
                }
                spinnerTouchCount = 0;
                // This uses the same mapRemindLevel mapping that built allFilters, so spinner
                // position i and level mapRemindLevel(i) stay paired. A negative position falls
                // back to level 0.
                int level = pos >= 0 ? ru.talvovan.app_288000059642.appinfo.MarkManager.mapRemindLevel(pos) : 0;
                updateFlagButton(level);
            }

            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }

        });
        // cancelButton is measured by hand because at this point it has not been laid out, and
        // getMeasuredHeight would otherwise be 0.
        cancelButton.measure(-2, -2);
        int measuredHeight = cancelButton.getMeasuredHeight();
        // The spinner must sit in a LinearLayout, otherwise this cast throws. Its top margin is
        // set to the height measured for cancelButton.
        android.widget.LinearLayout.LayoutParams layout2 = (android.widget.LinearLayout.LayoutParams) fieldSpinner.getLayoutParams();
        layout2.setMargins(0, measuredHeight, 0, 0);
        fieldSpinner.setLayoutParams(layout2);
        WebCompat.setBackgroundCompat(bottomButton, new ColorSpecs.Solid("#E2E6F1"));
        bottomButton.setOnClickListener(this);
        pathText.setText("");
        TextStyleUtils.styleText(pathText);
        categoryArrow.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                categorySpinner.performClick();
            }

        });
        categoryItems = new ArrayList<SpinnerItem>();
        for (int i = 0; i < 6; i++) {
            int flag = ru.talvovan.app_288000059642.appinfo.MarkManager.mapRemindLevel(i);
            String color = getUserImageSpec(flag, true);
            categoryItems.add(new SpinnerItem(getColorFilterName(flag), color, false, color, false));
        }
        categoryAdapter = new MarkFilterAdapter(activity, categoryItems, session);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int pos, long id) {
                int arrowId;
                // Position 0 is the unfiltered entry and keeps the plain filter icon. Any other
                // position switches to the selected-filter icon.
                if (pos > 0) {
                    arrowId = R.drawable.mark_filter_selected;
                } else {
                    arrowId = R.drawable.mark_filter;
                }
                tintView(headerLayout3, arrowId);
                // This is a one-shot flag. Code that sets it before changing the selection skips
                // applySelection once, and the flag clears itself. The arrow tint above is updated
                // first, so the icon matches the selection even when applySelection is skipped.
                if (categoryChangeSuppressed) {
                    categoryChangeSuppressed = false;
                    return;
                }
                applySelection(pos, true);
            }

            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }

        });
        dateIcon.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                spinner.performClick();
            }

        });
        attachedItems = new ArrayList<SpinnerItem>();
        // These are three date-filter positions: 0 shows all, 1 the set ones, 2 the active ones.
        // Only position 2 passes true for both flags. The position-0 check in the listener relies
        // on "Все" being first.
        attachedItems.add(new SpinnerItem("Все", clockIcon(false, true), false, clockIcon(false, true), false));
        attachedItems.add(new SpinnerItem("Установлен", clockIcon(true, true), false, clockIcon(true, true), false));
        attachedItems.add(new SpinnerItem("Активен", clockIcon(true, true), true, clockIcon(true, true), true));
        bottomFilterAdapter = new MarkFilterAdapter(activity, attachedItems, session);
        spinner.setAdapter(bottomFilterAdapter);
        if (hasDateFilter && ru.talvovan.app_288000059642.catalog.Element.hasPendingAlarm(getCurrentElement())) {
            // The selection is made before the date listener is attached below. filterMode is
            // therefore set here directly instead of through applySelection. Position 2 is the
            // third entry added to attachedItems.
            spinner.setSelection(2, false);
            filterMode = 2;
        }
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int pos, long id) {
                int arrowId;
                if (pos > 0) {
                    arrowId = R.drawable.mark_filter_selected;
                } else {
                    arrowId = R.drawable.mark_filter;
                }
                tintView(dateLayout, arrowId);
                // This is a one-shot flag, like categoryChangeSuppressed. The icon tint is still
                // refreshed before the early return.
                if (dateChangeSuppressed) {
                    dateChangeSuppressed = false;
                    return;
                }
                applySelection(pos, false);
            }

            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }

        });
        // The flag and reminder buttons start from the current field values. With no selection
        // made, selectedIndex is -1.
        updateFlagButton(selectedIndex);
        updateReminderButton(currentPageId, flagText);
        inputLayout.setVisibility(View.GONE);
        loadingIcon.setVisibility(View.GONE);
        android.view.View.OnClickListener searchClick = new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                runSearch();
            }

        };
        searchNextIcon.setOnClickListener(searchClick);
        searchNextLayout.setOnClickListener(searchClick);
        clearIcon2.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                Intent intent = new Intent(activity, GlobalSearchActivity.class);
                // A blank query is sent as an empty string, so the extra is always present.
                String text = ru.talvovan.app_288000059642.bbcode.StringUtils.defaultIfBlank(inputText.getText().toString(), "");
                ru.talvovan.app_288000059642.utils.BundleUtils.putInt(intent, "global_search_type", 3);
                ru.talvovan.app_288000059642.utils.BundleUtils.putString(intent, "global_search_string", text);
                BaseActivity.startActivityWithLog(activity, intent, "emrc:global_search marks text=" + text);
            }

        });
        android.view.View.OnClickListener newClick = new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                showNewPanel();
            }

        };
        iconView.setOnClickListener(newClick);
        controlsLayout.setOnClickListener(newClick);
        inputText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(android.text.Editable editable) {
                // Every edit of the search text re-runs the search; no delay or batching is
                // applied here.
                runSearch();
            }

            public void beforeTextChanged(java.lang.CharSequence charSequence, int i, int i4, int i5) {
            }

            public void onTextChanged(java.lang.CharSequence charSequence, int i, int i4, int i5) {
            }

        });
        inputText.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                BaseActivity.showKeyboard(activity, inputText);
            }

        });
        inputText.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

            public void onFocusChange(android.view.View view, boolean hasFocus) {
                if (hasFocus) {
                    BaseActivity.showKeyboard(activity, inputText);
                } else {
                    BaseActivity.hideKeyboard(activity, inputText);
                }
            }

        });
        attachLayout.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                hidePanel();
            }

        });
        attachIcon2.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                hidePanel();
            }

        });
        reminderIcon.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                // reminderIcon carries the round "up" drawable and deleteIcon the round "down"
                // drawable (tinted above). The flag passed to moveSelection follows those
                // drawables, not the field names.
                moveSelection(false);
            }

        });
        deleteIcon.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                moveSelection(true);
            }

        });
        // showPanel runs only when there is initial search text to show.
        if (inputText != null && initialSearchText.length() > 0) {
            showPanel(true, initialSearchText);
        }
        android.view.View.OnClickListener favoriteClick = new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                setFavorite(!favorite, true);
            }

        };
        if (attachmentsIcon != null) {
            WebCompat.setBackgroundCompat(attachmentsIcon, DrawableUtils.getDrawable("@drawable;vmg_favorites_star_standard"));
            attachmentsIcon.setOnClickListener(favoriteClick);
        }
        if (attachmentsLayout != null) {
            attachmentsLayout.setOnClickListener(favoriteClick);
        }
        // This is set last so that only a setup that ran to completion blocks later calls.
        dirty = true;
    }

}
