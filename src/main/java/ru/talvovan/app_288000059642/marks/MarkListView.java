package ru.talvovan.app_288000059642.marks;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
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
import java.util.LinkedHashMap;
import java.util.Stack;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.ItemHolder;
import ru.talvovan.app_288000059642.adapters.MarkFilterAdapter;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.SearchTask;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

// Marks list view: holds its widgets, filter state and listeners.
public class MarkListView implements View.OnClickListener
{
    /**
     * The -1 defaults below mean unset. Callbacks that need chatId and currentElementId fire only
     * when both are positive.
     */
    public int markState;
    public int                  chatId              = -1;
    public int                  currentElementId    = -1;
    public int                  pendingRow          = -1;
    public int                  parentType          = -1;
    public int                  logEmrcEvent        = -1;

    private boolean             isReadOnly          = false;

    private String              initialSearchText   = null;

    /**
     * Non-null while a copy or paste is pending; bindMarkRow shows or hides the clipboard row from
     * it.
     */
    private FilterParams        pendingMarkClipboard = null;

    private boolean             dirty               = false;
    private boolean             isSearchMode        = false;

    public Runnable              onClosed            = null;

    private BaseActivity        activity;
    private BaseFragment        fragment;

    private LinearLayout        rootLayout;
    private ImageView           headerIcon;
    private ItemHolder          itemHolder;
    private RelativeLayout      topPanel;
    private TextView            dateLabel;

    private LinearLayout        headerLayout2       = null;
    private LinearLayout        contentLayout2      = null;
    private LinearLayout        filterLayout        = null;
    private ImageView           filterIcon          = null;

    private LinearLayout        headerLayout3       = null;
    private Spinner             categorySpinner     = null;
    private ImageView           categoryArrow       = null;

    private LinearLayout        dateLayout          = null;
    private Spinner             spinner             = null;
    private ImageView           dateIcon            = null;

    private LinearLayout        controlsLayout      = null;
    private ImageView           controlsIcon        = null;
    private LinearLayout        inputLayout         = null;
    private ImageView           inputIcon           = null;
    private EditText            inputText           = null;
    private ImageView           loadingIcon     = null;
    private LinearLayout        searchNextLayout    = null;
    private ImageView           searchNextIcon      = null;
    private LinearLayout        counterLayout       = null;
    private TextView            counterText         = null;

    private ImageView           deleteIcon          = null;
    private ImageView           reminderIcon        = null;
    private LinearLayout        actionsLayout       = null;
    private ImageView           attachIcon2          = null;

    private ScrollView          emptyScroll         = null;
    private LinearLayout        noMarksHint         = null;
    private TextView            titleText           = null;
    private TextView            noMarksDismiss      = null;
    private TextView            noMarksCaption      = null;
    private LinearLayout        colorLayout         = null;
    private TextView            colorLabel          = null;
    private LinearLayout        infoLayout          = null;
    private TextView            noMarksInfoText     = null;

    private LinearLayout        marksPanel          = null;
    private LinearLayout        footerLayout        = null;
    private LinearLayout        bottomLayout        = null;
    private ListView            marksList           = null;

    private LinearLayout        folderLayout        = null;
    private Spinner             fieldSpinner        = null;
    private ImageButton         cancelButton        = null;
    private ImageButton         bottomButton        = null;
    private LinearLayout        bottomBar           = null;

    private EditTextWithKeyPrelistener messageInput   = null;
    private ImageView               attachIcon         = null;

    private LinearLayout        headerLayout        = null;
    private ImageView           clearIcon          = null;
    private TextView            pathText            = null;
    private ScrollView          pathScroll          = null;
    private FlowLayout          markFlowLayout      = null;
    private ImageView           backIcon            = null;

    private LinearLayout        breadcrumbLayout    = null;
    private ImageView           breadcrumbIcon      = null;
    private LinearLayout        attachmentsLayout   = null;
    private ImageView           attachmentsIcon     = null;

    private ArrayList<SearchItem> allMarks;
    private MarkListAdapter     adapter;
    private MarkFilterAdapter   categoryAdapter;
    private ArrayList<SpinnerItem> allFilters;
    private MarkFilterAdapter   filterAdapter;
    private ArrayList<SpinnerItem> attachedItems;
    private MarkFilterAdapter   attachedAdapter;

    private int filterCount = 0;

    private Element.ChildElement currentFolder = null;
    private int     currentFileId = -1;
    private int     currentElementId2 = -1;

    private int     selectedIndex = -1;

    private int     currentPageId = -1;

    private String  flagText = null;

    private int     activeFilterCount = 0;

    private int     filterMode = 0;

    private boolean hasDateFilter = false;
    private boolean hidden    = false;
    private boolean  favorite    = false;

    private PopupWindow popup = null;

    private boolean isEditing = false;

    private int popupAnchorId = -1;
    private int selectionPos = -1;

    private SearchTask dialogState = null;

    private String      elementLabel = "";

    /**
     * LinkedHashMap keeps attachment entries in insertion order.
     */
    private LinkedHashMap<Object, String> attachedUris = new LinkedHashMap<Object, String>();

    private int mode;

    public interface ActionListener 
    {
        void onDone();
    }

    public interface SelectionListener
    {
        void onChanged(int currentCount, int folderCount);
    }

    public interface AnchorProvider
    {
        Point getPoint();
    }

    public interface ActionCallback
    {
        void onDone();
    }

    private ArrayList<SearchItem>    marks;
    private View.OnClickListener     clickListener;
    private MarkListAdapter.MarkActionListener   dataSource2;
    private MarkListAdapter.MarkActionListener           elementListener;
    private ItemCallback             itemCallback;
    private ActionListener           onLoadListener;
    private ActionCallback           doneListener;
    private AnchorProvider           anchorProvider;
    private SelectionListener        countListener;

    private View.OnTouchListener             touchListener;
    private View.OnLongClickListener         longClickListener;
    private View.OnDragListener              dragListener;
    private ArrayList<SpinnerItem>   categoryItems;

    private float fontScale;
    private float density;

    private android.widget.TextView linkLabel;
    public Stack<Element.ChildElement> folderStack;
    /**
     * Clipboard entry for a pending copy or paste. isCopy selects copy versus paste, and isLocked
     * false marks a folder entry located by index.
     */
    public static class FilterParams
    {
        public boolean isCopy;
        public boolean isLocked;
        public String itemName;
        public int defaultValue;
        public int displayMode;
        public int index;
        public int count;
        public int folderId;
        public String title;

        /**
         * paramElement is accepted but not stored.
         */
        public FilterParams(boolean paramBoolean, boolean paramBoolean2, Element paramElement, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, String paramString2)
        {
            this.isCopy       = paramBoolean;
            this.isLocked     = paramBoolean2;
            this.itemName     = paramString;
            this.defaultValue = paramInt1;
            this.displayMode  = paramInt2;
            this.index        = paramInt3;
            this.count        = paramInt4;
            this.folderId     = paramInt5;
            this.title        = paramString2;
        }
    }

    public MarkListView(BaseActivity paramBaseActivity, BaseFragment paramBaseFragment, int defFile, int elementId, int paramInt1, SessionManager.IntPair chatRef, int markPos, boolean paramBoolean, String editValue, int content, ItemCallback selectedItem, ActionListener onUpdate, ActionCallback countChanged, AnchorProvider anchorPosition, SelectionListener folderSelected)
    {
        this.activity = paramBaseActivity;
        this.fragment = paramBaseFragment;
        this.chatId = defFile;
        this.currentElementId = elementId;

        // Without chatRef, pendingRow and parentType keep their -1 defaults.
        if (chatRef != null)
        {
            this.pendingRow = chatRef.x;
            this.parentType = chatRef.y;
        }
        this.logEmrcEvent = markPos;
        this.currentFolder = findInfoItem(paramInt1);
        this.isReadOnly = paramBoolean;
        this.initialSearchText = editValue;
        this.mode = content;
        this.itemCallback       = selectedItem;
        this.onLoadListener     = onUpdate;
        this.doneListener       = countChanged;
        this.anchorProvider     = anchorPosition;
        this.countListener      = folderSelected;

        // For example, elementId 7 and defFile 3 give "elem 7:3".
        this.elementLabel = String.format("elem %d:%d", new Object[] { elementId, defFile });
        this.folderStack = new Stack<Element.ChildElement>();
    }

    /**
     * Skipped unless a callback exists and both ids are positive, so a view built with the -1
     * defaults never reports.
     */
    private void notifyItemAction()
    {
        if ((this.itemCallback == null) || (this.currentElementId <= 0) || (this.chatId <= 0)) return;

        this.itemCallback.onItemAction(Catalog.getElement(this.chatId, this.currentElementId), -1);
    }

    /**
     * Follows only the first-child chain, descending while the first child is itself a
     * ChildElement. A match among later siblings is never seen.
     */
    private boolean isDescendantOf(Element.ChildElement paramChildElement, Element paramElement)
    {
        if ((paramChildElement == null) || (paramElement == null)) return false;

        Element localElement = paramChildElement.getFirstChild();
        if (localElement == null) return false;

        if (localElement.equals(paramElement)) return true;

        if (localElement instanceof Element.ChildElement) return isDescendantOf((Element.ChildElement)localElement, paramElement);

        return false;
    }

    /**
     * Null when no anchor provider was given; callers must handle that.
     */
    private Point getAnchorPoint()
    {
        if (this.anchorProvider != null) return this.anchorProvider.getPoint();
        return null;
    }

    private boolean isHeaderVisible()
    {
        // Visibility 0 is View.VISIBLE. A header that was never created counts as hidden.
        return (this.headerLayout != null) && (this.headerLayout.getVisibility() == 0);
    }

    private void openMarkCamera()
    {
        CameraUtils.openCameraFragment(this.fragment, "EMRC", "Пометки");
    }

    private void notifyDone()
    {
        if (this.doneListener != null) this.doneListener.onDone();
    }

    private void openMarkGallery()
    {
        CameraUtils.openGalleryFragment(this.fragment, (short)113, "EMRC");
    }

    private void goToMarkFolder(BaseActivity paramBaseActivity, SearchItem paramSearchItem)
    {
        if ((paramBaseActivity == null) || (paramSearchItem == null))
        {
            AppLogger.logError("EMRC", "goToMarkFolder input error");
        }
        else if (!paramSearchItem.hasCategory && !paramSearchItem.isHidden)
        {
            if (paramSearchItem.category == null)
            {
                AppLogger.logError("EMRC", "goToMarkFolder mark has no element");
            }
            else
            {
                Element localElement = getCurrentElement();
                // When the element is already shown, the folder is swapped in place and nothing
                // happens if it is the same folder. Any other element is handed to
                // openFolderForElement.
                if ((localElement != null) && (localElement.equals(paramSearchItem.category)))
                {
                    // Already showing this element: only switch folder if it differs
                    if ((this.currentFolder == null) && (paramSearchItem.categoryLevel == 0)) return;
                    if ((this.currentFolder != null) && (this.currentFolder.getId() == paramSearchItem.categoryLevel)) return;

                    // A categoryLevel of 0 means the element root, kept as a null currentFolder.
                    // The reload runs before resetFilters(false), which does not refresh, so the
                    // list loads once for the new folder.
                    this.currentFolder = (paramSearchItem.categoryLevel == 0 ? null : (Element.ChildElement)Catalog.getElement(paramSearchItem.categoryLevel, 13));
                    loadMarksSync(true, -1, true);
                    resetFilters(false);
                }
                else BaseActivity.openFolderForElement(paramBaseActivity, paramSearchItem.category, paramSearchItem.categoryLevel, false);
            }
        }
        else
            AppLogger.logError("EMRC", "goToMarkFolder mark is folder");
    }

    private void refreshMarks(boolean paramBoolean)
    {
        refreshMarksFromRow(paramBoolean, -1);
    }

    /**
     * Always reloads with the boolean third argument set to true.
     */
    private void refreshMarksFromRow(boolean paramBoolean, int paramInt)
    {
        loadMarksSync(paramBoolean, paramInt, true);
    }

    private void loadMarksAsync(final boolean paramBoolean1, final int paramInt, final SessionManager.IntPair paramIntPair, final boolean paramBoolean2, final boolean paramBoolean3, final boolean paramBoolean4)
    {
        // The Runnable is created and run() is called directly, so it runs on the caller's thread
        // with no hop. Any asynchrony comes only from the task's execute call.
        new java.lang.Runnable()
        {
            public void run()
            {
                MarkListView.LoadMarksTask localLoadMarksTask = new MarkListView.LoadMarksTask(MarkListView.this, paramBoolean1, paramInt, paramIntPair, paramBoolean2, paramBoolean3, paramBoolean4);
                localLoadMarksTask.execute(new Void[0]);
            }
        }

        .run();
    }

    /**
     * Despite the name, this goes through loadMarksAsync, always with no target pair and the last
     * two flags false.
     */
    private void loadMarksSync(boolean paramBoolean1, int paramInt, boolean paramBoolean2)
    {
        loadMarksAsync(paramBoolean1, paramInt, null, paramBoolean2, false, false);
    }

    /**
     * Same guard as notifyItemAction: a listener plus two positive ids.
     */
    private void notifyLoadDone()
    {
        if ((this.onLoadListener != null) && (this.currentElementId > 0) && (this.chatId > 0)) this.onLoadListener.onDone();
    }

    private void resetFiltersNotify()
    {
        resetFilters(true);
    }

    /**
     * Finds the first mark matching either the id (used only when paramInt > 0) or the peer pair
     * (used only when both parts are >= 0). Example: paramInt 0 with pair (5, 2) selects the first
     * row whose peerId is 5 and peerType is 2. Returns false when neither key is usable or the
     * list is empty. Returns true on a match even when marksList is null and no row is scrolled
     * to.
     */
    private boolean selectRowForElement(int paramInt, SessionManager.IntPair paramIntPair)
    {
        if ((paramInt <= 0) && ((paramIntPair == null) || (paramIntPair.x < 0) || (paramIntPair.y < 0))) return false;

        if (this.allMarks.size() == 0) return false;

        int i = -1;
        boolean bool = (paramIntPair != null) && (paramIntPair.x >= 0) && (paramIntPair.y >= 0);
        for (int j = 0; j < this.allMarks.size(); j++)
        {
            SearchItem localSearchItem = (SearchItem)this.allMarks.get(j);
            if ((localSearchItem == null) || (((paramInt <= 0) || (localSearchItem.id != paramInt)) && (!bool || (localSearchItem.peerId != paramIntPair.x) || (localSearchItem.peerType != paramIntPair.y)))) continue;
            i = j;
            break;
        }

        if (i < 0) return false;

        if (this.marksList != null) this.marksList.setSelection(i);
        return true;
    }

    /**
     * Resets both spinners and the favorite flag, then refreshes only when asked. Returns early
     * when none of the three was set, so an already-clean state causes no reload. The two
     * updateIndex results decide which spinner actually needs its selection reset.
     */
    private void resetFilters(boolean paramBoolean)
    {
        boolean bool1 = this.updateIndex(0, true);
        boolean bool2 = this.updateIndex(0, false);
        boolean bool3 = this.favorite;
        boolean bool4 = bool1 || bool2 || bool3;

        if (!bool4) return;

        if (bool1)
        {
            // The flag is raised only for the duration of setSelection. The finally block drops it
            // even if setSelection throws, so it can never stay stuck at true.
            this.hasDateFilter = true;
            try { this.categorySpinner.setSelection(0); } finally { this.hasDateFilter = false; }
        }
        if (bool2)
        {
            this.hidden = true;
            try { this.spinner.setSelection(0); } finally { this.hidden = false; }
        }
        setFavorite(false, false);

        setToggleVisible(true);
        if (paramBoolean) refreshMarks(true);
    }

    private void tintView(View paramView, int paramInt) 
    {
        if (paramView != null)
        {
            Drawable localDrawable = DrawableUtils.getThemedDrawable(this.activity, paramInt);
            // newDrawable().mutate() gives this view its own drawable state, so later changes to
            // it do not reach other views using the same themed resource.
            if (localDrawable != null) WebCompat.setBackgroundCompat(paramView, localDrawable.getConstantState().newDrawable().mutate());
        }
    }

    /**
     * Only ChildElement children count; any one not yet saved makes this true.
     */
    private boolean hasUnsavedChildren(Element paramElement)
    {
        if (paramElement == null) return false;

        for (Element localElement : paramElement.getChildren().getItems())
        {
            if (!(localElement instanceof Element.ChildElement)) continue;
            if ((localElement.isSaved() ? 1 : 0) == 0) return true;
        }
        return false;
    }

    /**
     * Shows a single clipboard row in bottomLayout for p, or clears and hides bottomLayout when p
     * is null. The old row is always removed first, so repeated calls never stack rows.
     */
    private void bindMarkRow(final FilterParams p)
    {
        boolean bool = p != null;

        if (this.bottomLayout == null) return;

        this.bottomLayout.removeAllViews();
        if (bool)
        {
            View localView = this.activity.getLayoutInflater().inflate(R.layout.one_mark_row_layout, null);
            this.bottomLayout.addView(localView);
            View.OnClickListener local15 = new View.OnClickListener()
            {
                public void onClick(View paramView) 
                {
                    // The target folder id is 0 at the root. Clicking in the folder the entry came
                    // from does nothing.
                    boolean bool1 = !p.isLocked;
                    boolean bool2 = !p.isCopy;
                    int i = MarkListView.this.currentFolder == null ? 0 : MarkListView.this.currentFolder.getId();
                    if (p.folderId == i) return;

                    Element.ChildElement localChildElement = null;
                    // When isLocked is false the entry is a folder taken from p.index. Pasting is
                    // refused when that folder sits under the current folder.
                    if (bool1)
                    {
                        localChildElement = MarkListView.this.findInfoItem(p.index);
                        if ((MarkListView.this.currentFolder != null) && (MarkListView.this.currentFolder.hasDescendant(localChildElement, false))) return;
                    }

                    // Four cases follow. A folder is moved when isCopy is false and copied
                    // recursively when it is true. A single mark has its folder changed when
                    // isCopy is false, or a new mark is created from p's name, value and mode when
                    // isCopy is true.
                    if (bool1)
                    {
                        if (bool2)
                        {
                            MarkManager.moveFavoriteElement(localChildElement, MarkListView.this.currentFolder);
                        }
                        else
                        {
                            MarkListView.this.loadMarksRecursive(localChildElement, MarkListView.this.currentFolder, MarkListView.this.getCurrentElement());
                        }
                    }
                    else if (bool2)
                    {
                        MarkManager.setMarkFolder(MarkListView.this.getCurrentElement(), p.count, i);
                    }
                    else
                    {
                        MarkManager.createMark(MarkListView.this.getCurrentElement(), p.itemName, p.defaultValue, p.displayMode, MarkListView.this.currentFolder, "", false, null, null, null);
                    }
                    // After any completed action the clipboard is emptied and the row is rebuilt,
                    // which hides it.
                    MarkListView.this.pendingMarkClipboard = null;
                    MarkListView.this.bindMarkRow(MarkListView.this.pendingMarkClipboard);
                }
            };

            LinearLayout localLinearLayout = (LinearLayout)localView.findViewById(R.id.oneMarkActionTextLayout);
            localLinearLayout.setOnClickListener(local15);
            localLinearLayout.setVisibility(View.VISIBLE);
            localLinearLayout.setGravity(16);

            TextView localTextView1 = (TextView)localView.findViewById(R.id.oneMarkActionTextView);
            TextStyleUtils.applyTypeface(localTextView1, this.activity);
            TextStyleUtils.setViewTextSize(localTextView1, ServerConfig.getActionTextSize());
            localTextView1.setTextColor(Color.parseColor("#FFFFFF"));
            localTextView1.setSingleLine(true);
            localTextView1.setEllipsize(TextUtils.TruncateAt.END);
            localTextView1.setText(p.title);
            localTextView1.setOnClickListener(local15);

            RelativeLayout localRelativeLayout1 = (RelativeLayout)localView.findViewById(R.id.oneMarkAllTextParentLayout);
            LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-2, -2);

            localRelativeLayout1.setGravity(16);
            localRelativeLayout1.setLayoutParams(localLayoutParams);

            LinearLayout localLinearLayout2 = (LinearLayout)localView.findViewById(R.id.oneMarkContentLayout);
            localLinearLayout2.setBackgroundColor(DrawableUtils.getThemedColor(this.activity, R.color.colorSearchPanel));

            RelativeLayout localRelativeLayout2 = (RelativeLayout)localView.findViewById(R.id.oneMarkImageRelativeLay);
            localRelativeLayout2.setOnClickListener(local15);

            ImageView localImageView1 = (ImageView)localView.findViewById(R.id.oneMarkAlarmAnimationImage);
            localImageView1.setVisibility(View.GONE);

            ImageView localImageView2 = (ImageView)localView.findViewById(R.id.oneMarkImageView);
            // The icon and the bold action caption both follow isCopy, so copy and paste rows
            // differ only in these.
            String str = p.isCopy ? "@drawable;vmg_copy_icon" : "@drawable;vmg_paste_icon";

            localImageView2.setImageDrawable(DrawableUtils.getDrawableByKey(str));
            localImageView2.setOnClickListener(local15);

            RelativeLayout localRelativeLayout3 = (RelativeLayout)localView.findViewById(R.id.oneMarkAllTextLayout);
            RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-2, -2);
            localRelativeLayout3.setGravity(16);
            localRelativeLayout3.setLayoutParams(localLayoutParams1);
            localRelativeLayout3.setOnClickListener(local15);

            LinearLayout localLinearLayout3 = (LinearLayout)localView.findViewById(R.id.oneMarkTextLayout);
            localLinearLayout3.setGravity(16);
            RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
            localLinearLayout3.setLayoutParams(localLayoutParams2);
            localLinearLayout3.setPadding(0, 0, TextStyleUtils.dpToPx(15.0F, this.activity), 0);
            localLinearLayout3.setOnClickListener(local15);

            TextView localTextView2 = (TextView)localView.findViewById(R.id.oneMarkTextView);
            TextStyleUtils.applyTypeface(localTextView2, this.activity);
            TextStyleUtils.setViewTextSize(localTextView2, ServerConfig.getMarkTextSize());
            localTextView2.setTextColor(Color.parseColor("#FFFFFF"));
            localTextView2.setTypeface(localTextView2.getTypeface(), 1);
            localTextView2.setSingleLine(true);
            localTextView2.setEllipsize(TextUtils.TruncateAt.END);
            localTextView2.setText(p.isCopy ? "Копировать" : "Вставить");
            localTextView2.setOnClickListener(local15);

            TextView localTextView3 = (TextView)localView.findViewById(R.id.oneMarkElementTextView);
            localTextView3.setVisibility(View.GONE);

            TextView localTextView4 = (TextView)localView.findViewById(R.id.oneMarkDateModTextTop);
            localTextView4.setVisibility(View.GONE);

            RelativeLayout localRelativeLayout4 = (RelativeLayout)localView.findViewById(R.id.oneMarkMenuBtnLayout);
            ImageView localImageView3 = (ImageView)localView.findViewById(R.id.oneMarkMenuBtn);
            // The close button discards the clipboard entry without acting on it.
            View.OnClickListener local16 = new View.OnClickListener()
            {
                public void onClick(View paramView) 
                {
                    MarkListView.this.pendingMarkClipboard = null;
                    MarkListView.this.bindMarkRow(MarkListView.this.pendingMarkClipboard);
                }
            };
            localImageView3.setImageDrawable(DrawableUtils.getDrawableByKey("@drawable;vmg_copy_cut_close_icon_scale=2.5f"));
            localImageView3.setOnClickListener(local16);
            localRelativeLayout4.setOnClickListener(local16);

            HorizontalScrollView localHorizontalScrollView = (HorizontalScrollView)localView.findViewById(R.id.oneMarkElementScrollView);
            localHorizontalScrollView.setVisibility(View.GONE);

            LinearLayout localLinearLayout4 = (LinearLayout)localView.findViewById(R.id.oneMarkDatesLayout);
            localLinearLayout4.setVisibility(View.GONE);
        }

        this.bottomLayout.setVisibility(bool ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the database holds marks for the element, or for the element inside the given
     * folder. Otherwise falls back to unsaved child folders of the folder, or of the element when
     * no folder is given. A null element always gives false.
     */
    private boolean canPaste(Element paramElement, Element.ChildElement paramChildElement)
    {
        if (paramElement == null) return false;

        int i = paramElement.getType();
        int j = paramElement.getId();
        boolean bool;
        if (paramChildElement != null) bool = SqlQueries.Marks.countForElementInFolder(i, j, paramChildElement.getId()) > 0;
        else bool = SqlQueries.Marks.countForElement(i, j) > 0;

        if (!bool)
        {
            Element localElement = paramChildElement != null ? paramChildElement : paramElement;
            bool = this.hasUnsavedChildren(localElement);
        }
        return bool;
    }

    private void setSearchMode(boolean paramBoolean)
    {
        if (paramBoolean)
        {
            if (this.backIcon != null)
            {
                this.backIcon.setVisibility(View.GONE);
                this.backIcon.clearFocus();
            }
            if (this.folderLayout != null)
            {
                this.folderLayout.setVisibility(View.VISIBLE);
                // The keyboard request is posted so that it runs after the layout has been made
                // visible, rather than in the same pass.
                this.folderLayout.post(new java.lang.Runnable()
                {
                    public void run() 
                    {
                        BaseActivity.showKeyboard(MarkListView.this.activity, MarkListView.this.messageInput);
                    }
                });
            }
        }
        else
        {
            // Leaving search hides the keyboard before hiding the input area and restoring the
            // back icon.
            this.activity.hideKeyboard();
            if (this.folderLayout != null) this.folderLayout.setVisibility(View.GONE);
            if (this.backIcon != null) this.backIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The prefix is always written. Values <= 0 are skipped, 1 and 2 add their token, and other
     * positives add nothing. Example: [1, 0, 2, 3] gives
     * "filter_alarm;static_alarm;ringing_alarm;". Duplicates repeat tokens, and an empty list
     * gives just "filter_alarm;". A null list throws NullPointerException.
     */
    public static String buildAlarmFilter(ArrayList<Integer> paramArrayList)
    {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("filter_alarm;");

        for (int i = 0; i < paramArrayList.size(); i++)
        {
            int j = ((Integer)paramArrayList.get(i)).intValue();
            if (j <= 0) continue;
            String str;
            if (j == 1) str = "static_alarm;";
            else
                if (j == 2) str = "ringing_alarm;";
                else str = "";

            localStringBuilder.append(str);
        }

        return localStringBuilder.toString();
    }

}
