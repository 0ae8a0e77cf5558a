/*
 * Shows the marks attached to one catalog element and lets the user create, edit, move and delete
 * them. It wires the widgets handed to bindViews and feeds rows to a MarkListAdapter. Background
 * tasks copy allMarks, marks, the open folder, the filter values and the high-water marks
 * currentFileId and currentElementId2 in their constructors. They query the database on those
 * copies and write the results back only in onPostExecute, before notifying the adapter. Filter
 * changes, folder navigation and lifecycle calls end in such a reload, while text search delivers
 * its rows through handleMessage. bindViews must run before the lifecycle methods, because
 * setupViews creates the lists and listeners they use.
 */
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
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import androidx.appcompat.widget.LinearLayoutCompat;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import ru.talvovan.app_288000059642.MarkEditActivity;
import ru.talvovan.app_288000059642.network.NetworkFile;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.BbCodeBuilder;
import ru.talvovan.app_288000059642.utils.StorageUtils;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.service.notification.StatusBarNotification;
import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.database.DbHelper;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextWatcher;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.GlobalSearchActivity;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.DragHelper;
import ru.talvovan.app_288000059642.utils.IndexUtils;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import android.os.Message;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import ru.talvovan.app_288000059642.catalog.Element.ChildElement;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ImagePickResult;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;
import ru.talvovan.app_288000059642.utils.AlarmPanelHelper;
import ru.talvovan.app_288000059642.utils.RowMapper;
import ru.talvovan.app_288000059642.utils.DateUtils;
import ru.talvovan.app_288000059642.utils.FolderDialog;
import java.util.List;
import ru.talvovan.app_288000059642.utils.BaseAsyncTask;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;

// Marks list view: holds its widgets, filter state and listeners.
public class MarkListView implements View.OnClickListener
{
    public int markState;
    /**
     * Together with currentElementId this picks the element through Catalog.getElement(chatId,
     * currentElementId). getCurrentElement, notifyItemAction and notifyPermissionNeeded do nothing
     * unless both values are positive, so -1 means no element.
     */
    public int                  chatId              = -1;
    public int                  currentElementId    = -1;
    /**
     * A row to scroll to once after the first load. onResume turns this pair into an IntPair
     * request only when both halves are at least 0, and passes startMarkId as the position. When
     * selectRowForElement finds the row, all three fields are set back to -1 so later reloads
     * leave the scroll position alone.
     */
    public int                  startMarkSerId          = -1;
    public int                  startMarkNumId          = -1;
    public int                  startMarkId        = -1;

    /**
     * Read once, in setupViews. When it is set and the element has a pending alarm, the reminder
     * spinner starts on its third entry and filterMode starts at 2.
     */
    private boolean             tryOpenReminder          = false;

    /**
     * Text that opens the search panel already filled in. setupViews applies it when the views are
     * bound, and loadFromStorage applies it again on resume and then replaces it with an empty
     * string, so the panel is not reopened on every resume.
     */
    private String              initialSearchText   = null;

    /**
     * Copy or cut entry waiting to be pasted. bindMarkRow shows it as an extra row in
     * bottomLayout. Every load task captures this field in its constructor and rebinds it after
     * the reload, so the row survives list refreshes until it is pasted or closed.
     */
    private MarkClipboardItem        pendingMarkClipboard = null;

    /**
     * Set as the last step of setupViews; on later calls setupViews returns at once, so listeners
     * and adapters are created only once.
     */
    private boolean             dirty               = false;
    /**
     * Set by fixNavWidth after it sizes contentLayout2 the first time; later calls to fixNavWidth
     * return before measuring again.
     */
    private boolean             isSearchMode        = false;

    /**
     * Created lazily by getRefreshRunnable and then handed out as the same instance on every call.
     */
    public Runnable              onClosed            = null;

    private BaseActivity        activity;
    private BaseFragment        fragment;

    private LinearLayout        alarmsLayout;
    private ImageView           alarmIcon;
    private ItemHolder          alarmHolder;
    private RelativeLayout      alarmCountLayout;
    private TextView            alarmCountText;

    private LinearLayout        baseLayout       = null;
    private LinearLayout        contentLayout2      = null;
    private LinearLayout        dropFiltersLayout        = null;
    private ImageView           closeButton          = null;

    private LinearLayout        colorFilterLayout       = null;
    private Spinner             categorySpinner     = null;
    private ImageView           categoryArrow       = null;

    private LinearLayout        reminderFilterLayout          = null;
    private Spinner             spinner             = null;
    private ImageView           reminderFilterArrow            = null;

    private LinearLayout        controlsLayout      = null;
    private ImageView           iconView        = null;
    private LinearLayout        inputLayout         = null;
    private ImageView           searchButton           = null;
    private EditText            inputText           = null;
    private ImageView           loadingIcon     = null;
    private LinearLayout        searchNextLayout    = null;
    private ImageView           searchNextIcon      = null;
    private LinearLayout        counterLayout       = null;
    private TextView            counterText         = null;

    private ImageView           nextMatchIcon          = null;
    private ImageView           prevMatchIcon        = null;
    private LinearLayout        searchCloseLayout       = null;
    private ImageView           searchCloseIcon          = null;

    private ScrollView          emptyScroll         = null;
    private LinearLayout        noMarksHint         = null;
    private TextView            titleText           = null;
    private TextView            noMarksDismiss      = null;
    private TextView            noMarksCaption      = null;
    private LinearLayout        colorLayout         = null;
    private TextView            colorLabel          = null;
    private LinearLayout        dateLabel          = null;
    private TextView            noMarksInfoText     = null;

    private LinearLayout        marksPanel          = null;
    private LinearLayout        footerLayout        = null;
    private LinearLayout        bottomLayout        = null;
    private ListView            marksList           = null;

    private LinearLayout        folderLayout        = null;
    private Spinner             fieldSpinner        = null;
    private ImageButton         flagButton        = null;
    private ImageButton         reminderButton        = null;
    private LinearLayout        bottomBar           = null;

    private EditTextWithKeyPrelistener messageInput   = null;
    private ImageView               attachIcon         = null;

    private LinearLayout        sendLayout        = null;
    private ImageView           sendIcon          = null;
    private TextView            pathText            = null;
    private ScrollView          pathScroll          = null;
    private FlowLayout          markFlowLayout      = null;
    private ImageView           backIcon            = null;

    private LinearLayout        preloaderLayout    = null;
    private ImageView           preloaderIcon      = null;
    private LinearLayout        favoriteLayout   = null;
    private ImageView           favoriteIcon     = null;

    /**
     * Backing list of the adapter: the rows on screen, folders and marks mixed. It is assigned
     * only in setupViews, before the adapter is built from it. Every later update clears and
     * refills this same list and then calls notifyDataSetChanged, mostly from Runnables posted to
     * the UI thread.
     */
    private ArrayList<SearchItem> allMarks;
    private MarkListAdapter     adapter;
    private MarkFilterAdapter   categoryAdapter;
    /**
     * Spinner entries for the composer's colour picker (fieldSpinner). Position i holds colour
     * MarkManager.mapRemindLevel(i), and the spinner listener maps positions back the same way.
     */
    private ArrayList<SpinnerItem> allFilters;
    private MarkFilterAdapter   filterAdapter;
    /**
     * Entries of the reminder filter spinner. The selected position becomes filterMode directly: 0
     * for the first entry, 1 and 2 for the two clock entries.
     */
    private ArrayList<SpinnerItem> attachedItems;
    private MarkFilterAdapter   attachedAdapter;

    private int filterCount = 0;

    /**
     * Folder currently shown, or null for the element's top level. getCurrentMark falls back to
     * the element when it is null. The load tasks copy it at construction and write their copy
     * back in onPostExecute, so a folder change must happen before a reload starts.
     */
    private Element.ChildElement currentFolder = null;
    /**
     * High-water marks of the last load: currentFileId holds the greatest time value seen,
     * currentElementId2 the greatest mark id. -1 means nothing has been loaded. Both are passed
     * into the next query builder call. handleMessage code 67 sets both to -1, so the next
     * SearchLoadTask rebuilds its list instead of merging into it.
     */
    private int     currentFileId = -1;
    private int     currentElementId2 = -1;

    /**
     * Flag colour chosen in the composer. updateFlagButton sets it after normalising negative
     * values to 0.
     */
    private int     selectedIndex = -1;

    /**
     * Reminder time chosen in the composer, or -1 or 0 for none. flagText holds a periodic
     * reminder text instead. updateReminderButton and the reminder dialog callback keep the two
     * fields in step.
     */
    private int     currentPageId = -1;

    private String  flagText = null;

    /**
     * Flag-colour filter value picked in categorySpinner (position mapped through
     * MarkManager.mapRemindLevel), or 0 for no colour filter. Updated through updateIndex with
     * durable set to true.
     */
    private int     activeFilterCount = 0;

    /**
     * Reminder filter: the selected position of the reminder spinner, 0 meaning no reminder
     * filter. Updated through updateIndex with durable set to false.
     */
    private int     filterMode = 0;

    /**
     * Raised while code calls categorySpinner.setSelection. If the listener runs while it is
     * raised, the listener lowers it and skips applySelection, so resetting the spinner does not
     * start a second reload.
     */
    private boolean hasDateFilter = false;
    /**
     * Same one-shot guard as hasDateFilter, for the reminder spinner and its listener.
     */
    private boolean hidden    = false;
    private boolean  favorite    = false;

    /**
     * Colour popup opened from the flag button. setFlagPopupVisible dismisses any previous popup
     * before it creates a new one, so at most one is open.
     */
    private PopupWindow popup = null;

    /**
     * True while the search panel is open (showPanel sets it). startLoad skips its reload in that
     * state, so search results in allMarks are not overwritten.
     */
    private boolean isEditing = false;

    /**
     * Id returned by SearchTask.start for the running search, or -1 when no search runs.
     * handleMessage drops result messages whose arg1 differs, so results from a cancelled or older
     * search never reach allMarks.
     */
    private int popupAnchorId = -1;
    /**
     * Position of the current search hit in allMarks, or -1 when there is none. moveSelection
     * steps it and updateCounter shows it 1-based.
     */
    private int currentIndex = -1;

    /**
     * Reused between queries: runSearch creates the SearchTask once and afterwards only changes
     * its query text.
     */
    private SearchTask dialogState = null;

    /**
     * Prefix for log lines, in the form "elem <element id>:<chat id>"; setupViews recomputes it.
     */
    private String      elementLabel = "";

    /**
     * Attached images in insertion order. Keys are the Uris and values their MIME types. The same
     * keys are set as tags on the preview views in markFlowLayout, which is how removePreview
     * finds the view to remove.
     */
    private LinkedHashMap<Object, String> attachedUris = new LinkedHashMap<Object, String>();

    /**
     * Request code that onRequestPermissionsResult compares incoming results against.
     */
    private int mode;

    public interface ActionListener 
    {
        /**
         * Called when the gallery needs the storage read permission; the host asks for it and
         * later calls onRequestPermissionsResult.
         */
        void onDone();
    }

    public interface SelectionListener
    {
        /**
         * elementListener calls this with the tapped mark's element type and element id, in that
         * order.
         */
        void onChanged(int currentCount, int folderCount);
    }

    public interface AnchorProvider
    {
        /**
         * setFlagPopupVisible reads this point and compares the flag button's screen position
         * against it.
         */
        Point getPoint();
    }

    public interface ActionCallback
    {
        /**
         * notifyDone forwards to this callback when one is set.
         */
        void onDone();
    }

    /**
     * Folder rows of the current level, ordered by MarkManager.updateElementOrder. The reorder
     * entries of the folder context menu move rows in this list and save the new order with
     * MarkManager.saveElementOrder.
     */
    private ArrayList<SearchItem>    marks;
    /**
     * Opens the context menu of a row. The SearchItem is read from the tag of the clicked view,
     * and longClickListener reuses this listener for long presses.
     */
    private View.OnClickListener     clickListener;
    private MarkListAdapter.MarkActionListener   primaryActionListener;
    private MarkListAdapter.MarkActionListener           elementListener;
    private ItemCallback             itemCallback;
    private ActionListener           permissionListener;
    private ActionCallback           doneListener;
    private AnchorProvider           anchorProvider;
    private SelectionListener        elementSelectListener;

    /**
     * Remembers the raw screen position of the last ACTION_DOWN on a row. It returns false, so the
     * row still gets the event.
     */
    private View.OnTouchListener             touchListener;
    private View.OnLongClickListener         longClickListener;
    private View.OnDragListener              dragListener;
    private ArrayList<SpinnerItem>   categoryItems;

    private float fontScale;
    private float density;

    private android.widget.TextView linkLabel;
    /**
     * Folders that were left when a child folder was opened; goBack pops one. A null entry stands
     * for the element's top level.
     */
    public Stack<Element.ChildElement> folderStack;
    /**
     * Clipboard entry for a pending copy or paste. isCopy selects copy versus paste, and isMark
     * false marks a folder entry located by id.
     */
    public static class MarkClipboardItem
    {
        /**
         * False makes the paste move the source (a folder, or a mark's folder change) instead of
         * copying it.
         */
        public boolean isCopy;
        /**
         * False means the entry is a folder, found again by id when it is pasted.
         */
        public boolean isMark;
        public String itemName;
        public int color;
        /**
         * Used only when a mark is copied: createMark gets itemName, color and remindDate for the
         * new mark.
         */
        public int remindDate;
        public int id;
        /**
         * Id passed to MarkManager.setMarkFolder when a mark is moved; the mark menu fills it from
         * the row's peerId.
         */
        public int insId;
        /**
         * Folder the source came from. Pasting into that same folder does nothing, and 0 stands
         * for the top level.
         */
        public int folderId;
        /**
         * Text shown in the clipboard row.
         */
        public String title;

        /**
         * element is accepted but not stored.
         */
        public MarkClipboardItem(boolean isCopy, boolean isMark, Element element, String itemName, int color, int remindDate, int id, int insId, int folderId, String title)
        {
            this.isCopy       = isCopy;
            this.isMark       = isMark;
            this.itemName     = itemName;
            this.color        = color;
            this.remindDate   = remindDate;
            this.id           = id;
            this.insId        = insId;
            this.folderId     = folderId;
            this.title        = title;
        }
    }

    /**
     * Stores identifiers and callbacks only. No view exists yet, so nothing here touches widgets;
     * bindViews must follow before any lifecycle call.
     */
    public MarkListView(BaseActivity activity, BaseFragment fragment, int chatId, int elementId, int folderId, SessionManager.IntPair startMark, int startMarkId, boolean tryOpenReminder, String initialSearchText, int mode, ItemCallback itemCallback, ActionListener permissionListener, ActionCallback doneListener, AnchorProvider anchorProvider, SelectionListener elementSelectListener)
    {
        this.activity = activity;
        this.fragment = fragment;
        this.chatId = chatId;
        this.currentElementId = elementId;

        // Without startMark, startMarkSerId and startMarkNumId keep their -1 defaults.
        if (startMark != null)
        {
            this.startMarkSerId = startMark.x;
            this.startMarkNumId = startMark.y;
        }
        this.startMarkId = startMarkId;
        // findInfoItem relies on getCurrentElement, which is why chatId and currentElementId are
        // assigned above this line. The folder is accepted only when the current element lies on
        // its first-child chain; otherwise currentFolder starts as null.
        this.currentFolder = findInfoItem(folderId);
        this.tryOpenReminder = tryOpenReminder;
        this.initialSearchText = initialSearchText;
        this.mode = mode;
        this.itemCallback       = itemCallback;
        this.permissionListener = permissionListener;
        this.doneListener       = doneListener;
        this.anchorProvider     = anchorProvider;
        this.elementSelectListener = elementSelectListener;

        // For example, elementId 7 and chatId 3 give "elem 7:3".
        this.elementLabel = String.format("elem %d:%d", new Object[] { elementId, chatId });
        // Created here rather than in setupViews because setupViews first calls resetList, which
        // clears this stack.
        this.folderStack = new Stack<Element.ChildElement>();
    }

    /**
     * Reports the current element to itemCallback, with -1 as the second argument. It does nothing
     * without a callback or when either id is not positive.
     */
    private void notifyItemAction()
    {
        if ((this.itemCallback == null) || (this.currentElementId <= 0) || (this.chatId <= 0)) return;

        this.itemCallback.onItemAction(Catalog.getElement(this.chatId, this.currentElementId), -1);
    }

    /**
     * Follows only getFirstChild links downward from folder, recursing while each first child is
     * itself a ChildElement. It returns true when one of them equals element. Example: folder,
     * then child A (a ChildElement), then element gives true. A second child of folder is never
     * looked at.
     */
    private boolean isDescendantOf(Element.ChildElement folder, Element element)
    {
        if ((folder == null) || (element == null)) return false;

        Element child = folder.getFirstChild();
        if (child == null) return false;

        if (child.equals(element)) return true;

        if (child instanceof Element.ChildElement) return isDescendantOf((Element.ChildElement)child, element);

        return false;
    }

    private Point getAnchorPoint()
    {
        // Returns null when no provider was given.
        if (this.anchorProvider != null) return this.anchorProvider.getPoint();
        return null;
    }

    private boolean isHeaderVisible()
    {
        // Visibility 0 is View.VISIBLE.
        return (this.sendLayout != null) && (this.sendLayout.getVisibility() == 0);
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
        // Request code 113 is the value mapKeyToAction turns into action 1, a single image pick,
        // when the result comes back.
        CameraUtils.openGalleryFragment(this.fragment, (short)113, "EMRC");
    }

    /**
     * Rejects folder rows (hasCategory or isHidden) and marks without an element, logging each
     * case. When the mark belongs to the element already on screen, it switches currentFolder in
     * place and reloads, unless that folder is already open. Otherwise it hands off to
     * BaseActivity.openFolderForElement. canGoToMarkFolder applies the same tests before this menu
     * entry is offered.
     */
    private void goToMarkFolder(BaseActivity activity, SearchItem mark)
    {
        if ((activity == null) || (mark == null))
        {
            AppLogger.logError("EMRC", "goToMarkFolder input error");
        }
        else if (!mark.hasCategory && !mark.isHidden)
        {
            if (mark.category == null)
            {
                AppLogger.logError("EMRC", "goToMarkFolder mark has no element");
            }
            else
            {
                Element current = getCurrentElement();
                if ((current != null) && (current.equals(mark.category)))
                {
                    // Already showing this element: only switch folder if it differs
                    if ((this.currentFolder == null) && (mark.categoryLevel == 0)) return;
                    if ((this.currentFolder != null) && (this.currentFolder.getId() == mark.categoryLevel)) return;

                    // categoryLevel 0 means the top level, so currentFolder becomes null. Any
                    // other value is looked up as a folder with the same type argument 13 used by
                    // every folder lookup here.
                    this.currentFolder = (mark.categoryLevel == 0 ? null : (Element.ChildElement)Catalog.getElement(mark.categoryLevel, 13));
                    loadMarksSync(true, -1, true);
                    // Passes false so resetting the filters does not start a second reload on top
                    // of the one just started.
                    resetFilters(false);
                }
                else BaseActivity.openFolderForElement(activity, mark.category, mark.categoryLevel, false);
            }
        }
        else
            AppLogger.logError("EMRC", "goToMarkFolder mark is folder");
    }

    private void refreshMarks(boolean restoreSelection)
    {
        refreshMarksFromRow(restoreSelection, -1);
    }

    private void refreshMarksFromRow(boolean restoreSelection, int position)
    {
        loadMarksSync(restoreSelection, position, true);
    }

    /**
     * The anonymous Runnable is run at once on the calling thread, so the task is built and
     * executed right here. Its constructor copies this object's lists, filter values and folder,
     * so changes made after this call do not affect this load.
     */
    private void loadMarksAsync(final boolean restoreSelection, final int position, final SessionManager.IntPair request, final boolean reloadFolder, final boolean loadResources, final boolean silent)
    {
        new java.lang.Runnable()
        {
            public void run()
            {
                MarkListView.LoadMarksTask task = new MarkListView.LoadMarksTask(MarkListView.this, restoreSelection, position, request, reloadFolder, loadResources, silent);
                task.execute(new Void[0]);
            }
        }

        .run();
    }

    private void loadMarksSync(boolean restoreSelection, int position, boolean reloadFolder)
    {
        // Starts the same task as loadMarksAsync, with no row request and with loadResources and
        // silent both false, so the filter headers are not rebuilt.
        loadMarksAsync(restoreSelection, position, null, reloadFolder, false, false);
    }

    private void notifyPermissionNeeded()
    {
        // Same guards as notifyItemAction: a listener is needed and both ids must be positive.
        if ((this.permissionListener != null) && (this.currentElementId > 0) && (this.chatId > 0)) this.permissionListener.onDone();
    }

    private void resetFiltersNotify()
    {
        resetFilters(true);
    }

    /**
     * Finds the first mark matching either the id (used only when markId > 0) or the peer pair
     * (used only when both parts are >= 0). Example: markId 0 with pair (5, 2) selects the first
     * row whose peerId is 5 and peerType is 2. Returns false when neither key is usable or the
     * list is empty. Returns true on a match even when marksList is null and no row is scrolled
     * to.
     */
    private boolean selectRowForElement(int markId, SessionManager.IntPair peer)
    {
        if ((markId <= 0) && ((peer == null) || (peer.x < 0) || (peer.y < 0))) return false;

        if (this.allMarks.size() == 0) return false;

        int i = -1;
        boolean hasPeer = (peer != null) && (peer.x >= 0) && (peer.y >= 0);
        for (int j = 0; j < this.allMarks.size(); j++)
        {
            SearchItem item = this.allMarks.get(j);
            if ((item == null) || (((markId <= 0) || (item.id != markId)) && (!hasPeer || (item.peerId != peer.x) || (item.peerType != peer.y)))) continue;
            i = j;
            break;
        }

        if (i < 0) return false;

        // setSelection scrolls the ListView so that row i is shown.
        if (this.marksList != null) this.marksList.setSelection(i);
        return true;
    }

    /**
     * Sets both filter values to 0 through updateIndex, which reports whether each one changed,
     * and then moves only the changed spinners back to position 0. hasDateFilter and hidden are
     * raised around setSelection so the spinner listeners skip applySelection. When no filter and
     * no favourites toggle was set, nothing happens. Example: colour filter 3, reminder filter 0
     * and favourites off reset categorySpinner only.
     */
    private void resetFilters(boolean refresh)
    {
        boolean bool1 = this.updateIndex(0, true);
        boolean bool2 = this.updateIndex(0, false);
        boolean bool3 = this.favorite;
        boolean bool4 = bool1 || bool2 || bool3;

        if (!bool4) return;

        if (bool1)
        {
            this.hasDateFilter = true;
            try { this.categorySpinner.setSelection(0); } finally { this.hasDateFilter = false; }
        }
        if (bool2)
        {
            this.hidden = true;
            try { this.spinner.setSelection(0); } finally { this.hidden = false; }
        }
        // Passes false for reload; the caller's refresh flag decides whether a reload follows.
        setFavorite(false, false);

        // true hides the reset-filters row without checking hasFilters, since every filter is off
        // by now.
        setToggleVisible(true);
        if (refresh) refreshMarks(true);
    }

    /**
     * Sets a new, mutated copy of the drawable as the view's background. Changing the background
     * of one view then does not affect other views built from the same resource.
     */
    private void tintView(View view, int drawableId) 
    {
        if (view != null)
        {
            Drawable drawable = DrawableUtils.getDrawable(this.activity, drawableId);
            if (drawable != null) WebCompat.setBackgroundCompat(view, drawable.getConstantState().newDrawable().mutate());
        }
    }

    /**
     * Only ChildElement children count; any one not deleted (state 1) makes this true.
     */
    private boolean hasUnsavedChildren(Element element)
    {
        if (element == null) return false;

        for (Element child : element.getChildLinks().snapshot())
        {
            if (!(child instanceof Element.ChildElement)) continue;
            if ((child.isState1() ? 1 : 0) == 0) return true;
        }
        return false;
    }

    /**
     * Rebuilds bottomLayout from scratch. With a clipboard item it inflates one row with a copy or
     * paste icon, a label, the item's title and a close button. With null it leaves bottomLayout
     * empty and hides it. Every tap target in the row except the close button shares actionClick,
     * which pastes into the folder open at tap time.
     */
    private void bindMarkRow(final MarkClipboardItem p)
    {
        boolean hasItem = p != null;

        if (this.bottomLayout == null) return;

        this.bottomLayout.removeAllViews();
        if (hasItem)
        {
            View rowView = this.activity.getLayoutInflater().inflate(R.layout.one_mark_row_layout, null);
            this.bottomLayout.addView(rowView);
            View.OnClickListener actionClick = new View.OnClickListener()
            {
                public void onClick(View view) 
                {
                    boolean isFolder = !p.isMark;
                    boolean isMove = !p.isCopy;
                    // Id of the open folder, or 0 at the top level. Example: an item cut from
                    // folder 7 while folder 7 is open returns here, and the row stays in place.
                    int i = MarkListView.this.currentFolder == null ? 0 : MarkListView.this.currentFolder.getId();
                    if (p.folderId == i) return;

                    Element.ChildElement folder = null;
                    // When isMark is false the entry is a folder taken from p.id. Pasting is
                    // refused when that folder sits under the current folder.
                    if (isFolder)
                    {
                        folder = MarkListView.this.findInfoItem(p.id);
                        if ((MarkListView.this.currentFolder != null) && (MarkListView.this.currentFolder.hasDescendant(folder, false))) return;
                    }

                    // Four cases follow. A folder is moved when isCopy is false and copied
                    // recursively when it is true. A single mark has its folder changed when
                    // isCopy is false, or a new mark is created from p's name, color and remind date when
                    // isCopy is true.
                    if (isFolder)
                    {
                        if (isMove)
                        {
                            MarkManager.moveFavoriteElement(folder, MarkListView.this.currentFolder);
                        }
                        else
                        {
                            MarkListView.this.loadMarksRecursive(folder, MarkListView.this.currentFolder, MarkListView.this.getCurrentElement());
                        }
                    }
                    else if (isMove)
                    {
                        MarkManager.setMarkFolder(MarkListView.this.getCurrentElement(), p.insId, i);
                    }
                    else
                    {
                        MarkManager.createMark(MarkListView.this.getCurrentElement(), p.itemName, p.color, p.remindDate, MarkListView.this.currentFolder, "", false, null, null, null);
                    }
                    // Clearing the field and rebinding with null removes the row after the paste.
                    MarkListView.this.pendingMarkClipboard = null;
                    MarkListView.this.bindMarkRow(MarkListView.this.pendingMarkClipboard);
                }
            };

            LinearLayout actionTextLayout = (LinearLayout)rowView.findViewById(R.id.oneMarkActionTextLayout);
            actionTextLayout.setOnClickListener(actionClick);
            actionTextLayout.setVisibility(View.VISIBLE);
            // 16 is Gravity.CENTER_VERTICAL.
            actionTextLayout.setGravity(16);

            TextView actionText = (TextView)rowView.findViewById(R.id.oneMarkActionTextView);
            TextStyleUtils.applyTypeface(actionText, this.activity);
            TextStyleUtils.setViewTextSize(actionText, FontSettingsController.getContactsOrgNameSize());
            actionText.setTextColor(Color.parseColor("#FFFFFF"));
            actionText.setSingleLine(true);
            actionText.setEllipsize(TextUtils.TruncateAt.END);
            actionText.setText(p.title);
            actionText.setOnClickListener(actionClick);

            RelativeLayout allTextParentLayout = (RelativeLayout)rowView.findViewById(R.id.oneMarkAllTextParentLayout);
            // -2 is LayoutParams.WRAP_CONTENT for both width and height.
            LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(-2, -2);

            allTextParentLayout.setGravity(16);
            allTextParentLayout.setLayoutParams(parentLayoutParams);

            LinearLayout rowContentLayout = (LinearLayout)rowView.findViewById(R.id.oneMarkContentLayout);
            rowContentLayout.setBackgroundColor(DrawableUtils.getColor(this.activity, R.color.colorSearchPanel));

            RelativeLayout imageLayout = (RelativeLayout)rowView.findViewById(R.id.oneMarkImageRelativeLay);
            imageLayout.setOnClickListener(actionClick);

            ImageView alarmImage = (ImageView)rowView.findViewById(R.id.oneMarkAlarmAnimationImage);
            alarmImage.setVisibility(View.GONE);

            ImageView iconImage = (ImageView)rowView.findViewById(R.id.oneMarkImageView);
            // The icon follows isCopy, like the "Копировать" / "Вставить" label set further down.
            String str = p.isCopy ? "@drawable;vmg_copy_icon" : "@drawable;vmg_paste_icon";

            iconImage.setImageDrawable(DrawableUtils.getDrawable(str));
            iconImage.setOnClickListener(actionClick);

            RelativeLayout allTextLayout = (RelativeLayout)rowView.findViewById(R.id.oneMarkAllTextLayout);
            RelativeLayout.LayoutParams allTextLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
            allTextLayout.setGravity(16);
            allTextLayout.setLayoutParams(allTextLayoutParams);
            allTextLayout.setOnClickListener(actionClick);

            LinearLayout textLayout = (LinearLayout)rowView.findViewById(R.id.oneMarkTextLayout);
            textLayout.setGravity(16);
            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
            textLayout.setLayoutParams(textLayoutParams);
            textLayout.setPadding(0, 0, TextStyleUtils.dpToPx(15.0F, this.activity), 0);
            textLayout.setOnClickListener(actionClick);

            TextView markText = (TextView)rowView.findViewById(R.id.oneMarkTextView);
            TextStyleUtils.applyTypeface(markText, this.activity);
            TextStyleUtils.setViewTextSize(markText, FontSettingsController.getMarksTextSize());
            markText.setTextColor(Color.parseColor("#FFFFFF"));
            markText.setTypeface(markText.getTypeface(), 1);
            markText.setSingleLine(true);
            markText.setEllipsize(TextUtils.TruncateAt.END);
            markText.setText(p.isCopy ? "Копировать" : "Вставить");
            markText.setOnClickListener(actionClick);

            TextView elementText = (TextView)rowView.findViewById(R.id.oneMarkElementTextView);
            elementText.setVisibility(View.GONE);

            TextView dateText = (TextView)rowView.findViewById(R.id.oneMarkDateModTextTop);
            dateText.setVisibility(View.GONE);

            RelativeLayout menuButtonLayout = (RelativeLayout)rowView.findViewById(R.id.oneMarkMenuBtnLayout);
            ImageView menuButton = (ImageView)rowView.findViewById(R.id.oneMarkMenuBtn);
            // Discards the clipboard without pasting it.
            View.OnClickListener closeClick = new View.OnClickListener()
            {
                public void onClick(View view) 
                {
                    MarkListView.this.pendingMarkClipboard = null;
                    MarkListView.this.bindMarkRow(MarkListView.this.pendingMarkClipboard);
                }
            };
            menuButton.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_copy_cut_close_icon_scale=2.5f"));
            menuButton.setOnClickListener(closeClick);
            menuButtonLayout.setOnClickListener(closeClick);

            HorizontalScrollView elementScroll = (HorizontalScrollView)rowView.findViewById(R.id.oneMarkElementScrollView);
            elementScroll.setVisibility(View.GONE);

            LinearLayout datesLayout = (LinearLayout)rowView.findViewById(R.id.oneMarkDatesLayout);
            datesLayout.setVisibility(View.GONE);
        }

        this.bottomLayout.setVisibility(hasItem ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the database holds marks for the element, or for the element inside the given
     * folder. Otherwise falls back to non-deleted child folders of the folder, or of the element when
     * no folder is given. A null element always gives false.
     */
    private boolean canPaste(Element element, Element.ChildElement folder)
    {
        if (element == null) return false;

        int i = element.getType();
        int j = element.getId();
        boolean bool;
        if (folder != null) bool = SqlQueries.Marks.countForElementInFolder(i, j, folder.getId()) > 0;
        else bool = SqlQueries.Marks.countForElement(i, j) > 0;

        if (!bool)
        {
            Element target = folder != null ? folder : element;
            bool = this.hasUnsavedChildren(target);
        }
        return bool;
    }

    /**
     * Switches between the composer (folderLayout shown, back icon hidden) and the list (the
     * reverse). goBack and isFilterPanelHidden take a GONE back icon to mean the composer is open.
     * The keyboard is shown from a Runnable posted to folderLayout, so it runs after this call
     * returns and the panel has been made visible.
     */
    private void setSearchMode(boolean searching)
    {
        if (searching)
        {
            if (this.backIcon != null)
            {
                this.backIcon.setVisibility(View.GONE);
                this.backIcon.clearFocus();
            }
            if (this.folderLayout != null)
            {
                this.folderLayout.setVisibility(View.VISIBLE);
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
            this.activity.hideKeyboard();
            if (this.folderLayout != null) this.folderLayout.setVisibility(View.GONE);
            if (this.backIcon != null) this.backIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts with "filter_alarm;" and adds one token per state. 1 adds "static_alarm;" and 2 adds
     * "ringing_alarm;". Other positive values add an empty token, and values of 0 or less are
     * skipped. Example: [0, 1, 2] gives "filter_alarm;static_alarm;ringing_alarm;". states must
     * not be null.
     */
    public static String buildAlarmFilter(ArrayList<Integer> states)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("filter_alarm;");

        for (int i = 0; i < states.size(); i++)
        {
            int state = states.get(i).intValue();
            if (state <= 0) continue;
            String token;
            if (state == 1) token = "static_alarm;";
            else
                if (state == 2) token = "ringing_alarm;";
                else token = "";

            sb.append(token);
        }

        return sb.toString();
    }


    /**
     * Turns negative colours into 0, moves fieldSpinner to the matching position through
     * MarkManager.typeToPosition, draws the flag icon and stores the colour as the button's String
     * tag. getLeftId and hasAnyFilter parse that tag back, so it must stay a decimal String.
     * Calling fieldSpinner.setSelection here does not loop back, because the spinner listener lets
     * through only selections preceded by a touch.
     */
    private void updateFlagButton(int ftype)
    {
        if(flagButton == null) return;

        if(ftype < 0)
        {
            ftype = 0;
        }

        if(fieldSpinner != null)
        {
            fieldSpinner.setSelection(MarkManager.typeToPosition(ftype));
        }

        String str = getUserImageSpec(ftype, false);
        Drawable vect = DrawableUtils.getDrawable(str);
        flagButton.setImageDrawable(vect);
        flagButton.setTag(String.valueOf(ftype));
        selectedIndex = ftype;
    }

    /**
     * A reminder exists when period is positive or flagTxt is not null. The button tag then holds
     * the period as a decimal String, or else the periodic text. getRightId and hasAnyFilter read
     * it back. Example: period 0 and flagTxt null give the plain clock icon, a null tag and a
     * hidden pathText. Period 5000 gives the colour clock, tag "5000" and a "Напомнить:" caption
     * built with SearchItem.formatDate.
     */
    private void updateReminderButton(int period, String flagTxt)
    {
        if(reminderButton == null)
        {
            return;
        }
        boolean hasReminder = (period > 0) || (flagTxt != null);
        int reminderPeriod = hasReminder ? period : 0;
        String reminderTag = hasReminder ? flagTxt : null;

        String str = clockIcon(hasReminder, false);
        Drawable vect = DrawableUtils.getDrawable(str);
        reminderButton.setImageDrawable(vect);
        if(period > 0)
        {
            reminderButton.setTag(String.valueOf(reminderPeriod));
        }
        else
        {
            reminderButton.setTag(flagTxt != null ? flagTxt : null);
        }

        // With no reminder, both fields are normalised here to 0 and null.
        currentPageId = reminderPeriod;
        flagText = reminderTag;

        if(pathText != null)
        {
            pathText.setVisibility(!hasReminder ? View.GONE : View.VISIBLE);
            if(hasReminder)
            {
                String txt;
                if(reminderPeriod > 0)
                {
                    txt = "Напомнить: " + SearchItem.formatDate(reminderPeriod, true);
                }
                else
                {
                    txt = "Периодическое напоминание";
                }
                pathText.setText(txt);
            }
        }
    }

    /**
     * Appends a Russian count ending to nounBase. Counts of 0 or less and counts whose tens digit
     * is 1 get "ок", a last digit of 1 gets "ка", a last digit of 2 to 4 gets "ки", and anything
     * else gets "ок". Examples with "помет": 1 gives "1 пометка", 3 gives "3 пометки", 12 gives
     * "12 пометок", 21 gives "21 пометка". A null base counts as empty.
     */
    public static String formatCountWithNoun(String nounBase, int count)
    {
        nounBase = StringUtils.nvl(nounBase, "");
        if(count <= 0) return String.valueOf(count) + " " + nounBase + "ок";

        int lastDigit = count % 10;
        int secondLastDigit = (count % 100) / 10;
        if(secondLastDigit == 1) return String.valueOf(count) + " " + nounBase + "ок";
        if(lastDigit == 1) return String.valueOf(count) + " " + nounBase + "ка";

        if(lastDigit == 2 || lastDigit == 3 || lastDigit == 4) return String.valueOf(count) + " " + nounBase + "ки";

        return String.valueOf(count) + " " + nounBase + "ок";
    }

    /**
     * Shows one row in footerLayout, drawn by MarkListAdapter like a normal mark row. Tapping it
     * goes to primaryActionListener, which opens a folder for folder rows and the editor for
     * marks. With null only the visibility changes: the old child views stay inside the hidden
     * layout until the next non-null call replaces them.
     */
    private void bindMarkRow(final SearchItem mark)
    {
        boolean hasMark = mark != null;

        if(footerLayout == null) return;
        if(hasMark)
        {
            footerLayout.removeAllViews();
            View itemView = this.activity.getLayoutInflater().inflate(R.layout.one_mark_row_layout, null);
            footerLayout.addView(itemView);

            MarkListAdapter.MarkViewHolder viewHolder = MarkListAdapter.createViewHolder(itemView);
            MarkListAdapter.fillViewForMark(activity, mark, viewHolder, 0, 0, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    primaryActionListener.onMarkSelected(mark);
                }
            }, null, touchListener, dragListener, longClickListener, clickListener, fragment, false, false);
        }
        footerLayout.setVisibility(hasMark ? View.VISIBLE : View.GONE);
    }

    private Element getCurrentElement()
    {
        // null unless both ids are positive.
        return (this.currentElementId > 0 && this.chatId > 0) ? Catalog.getElement(this.chatId, this.currentElementId) : null;
    }

    /**
     * Colour ids 1 to 5 get their names. Any other id, 0 included, gives "Не установлен".
     * getColorFilterName below returns the plural forms used in the filter spinner, with "Все" for
     * other ids.
     */
    public static String getColorName(int colorId)
    {
        String name = "Не установлен";
        switch(colorId)
        {
            case 1:
                name = "Синий";
                break;
            case 2:
                name = "Черный";
                break;
            case 3:
                name = "Желтый";
                break;
            case 4:
                name = "Не забыть!";
                break;
            case 5:
                name = "Зеленый";
                break;
        }
        return name;
    }

    public static String getColorFilterName(int colorId)
    {
        String name = "Все";
        switch(colorId)
        {
            case 1:
                name = "Синие";
                break;
            case 2:
                name = "Черные";
                break;
            case 3:
                name = "Желтые";
                break;
            case 4:
                name = "Не забыть!";
                break;
            case 5:
                name = "Зеленые";
                break;
        }
        return name;
    }

    public static String getUserImageSpec(int selectedIndex, boolean isEnabled)
    {
        // Example: colour 2 with isEnabled false gives
        // "$user_image;@drawable;vmg_empty_scale=1.25f;vmg_atton_black*scale=2f".
        String userSpec = "$user_image;@drawable;vmg_empty_scale=1.25f;" + getFlagDrawableName(selectedIndex, isEnabled) + "*scale=2f";
        return userSpec;
    }

    /**
     * Sorts the caller's list in place and appends "next=N,flag;" for each positive entry,
     * duplicates included. The comparator puts nulls last and otherwise orders 0, 1, 5, 2, 3, 4,
     * the same order in which setFlagPopupVisible lists the colours. Example: [0, 3, 5, 1] becomes
     * [0, 1, 5, 3] and gives "$filter_image;base=0,flag;next=1,flag;next=5,flag;next=3,flag;". A
     * null or empty list returns only the prefix.
     */
    public static String buildFilterImageSpec(ArrayList<Integer> filters)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("$filter_image;base=0,flag;");

        if(filters == null || filters.size() == 0) return sb.toString();

        class IntegerFlagComparator implements Comparator<Integer>
        {
            @Override
            public int compare(Integer o1, Integer o2)
            {
                if(o1 == null && o2 == null) return 0;

                if(o1 == null) return 1;

                if(o2 == null) return -1;

                if(o1.intValue() == o2.intValue()) return 0;

                // 5 ставится перед 2, 3 и 4, но после 0 и 1
                if(o1 == 5)
                {
                    if(o2 >= 2)
                    {
                        return -1;
                    }
                    return 1;
                }
                if(o2 == 5)
                {
                    if(o1 >= 2)
                    {
                        return 1;
                    }
                    return -1;
                }

                // иначе сортировка по возрастанию
                return o1 - o2;
            }
        }

        Collections.sort(filters, new IntegerFlagComparator());

        for(int i = 0; i < filters.size(); i++)
        {
            int f = filters.get(i).intValue();
            if(f > 0)
            {
                String spec = String.format("next=%d,flag;", f);
                sb.append(spec);
            }
        }

        return sb.toString();
    }

    /**
     * Builds the MarkEditActivity intent from raw values instead of a SearchItem. The mark extras
     * are written only when markId is 0 or more, so a negative id opens the editor for a new mark.
     * Request code 3113 and the callsign format match openMarkEditorWithSearch.
     */
    public static void openMarkEditorForIds(
            final BaseActivity activity,
            int markId, int markSerId, int markNumId, int peerLevel, int deadlineSeconds, int timeSeconds, String text,
            int folderId, int parentElementId, int entityType, String attributesStr, String searchString
                                           )
    {
        if(activity == null) return;

        int elementId = parentElementId;
        int elType = entityType;

        Intent intent = new Intent(activity, MarkEditActivity.class);
        BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(elType, elementId));

        int id = markId;

        String nextStr = "(none)";
        if(id >= 0)
        {
            nextStr = String.valueOf(id);

            // The periodic reminder text is looked up from the ser/num pair. An empty string is
            // stored when there is none.
            String period = MarkManager.getMarkPeriod(markSerId, markNumId);
            BundleUtils.putInt(intent, "mark_ser_id", markSerId);
            BundleUtils.putInt(intent, "mark_num_id", markNumId);
            BundleUtils.putInt(intent, "mark_increment_id", id);
            BundleUtils.putInt(intent, "mark_flag", peerLevel);
            BundleUtils.putInt(intent, "mark_reminder", deadlineSeconds);
            BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.nvl(period, ""));
            BundleUtils.putInt(intent, "mark_date_modify", timeSeconds);
            BundleUtils.putString(intent, "mark_text", text);
            BundleUtils.putInt(intent, "mark_folder_id", folderId);
            if(!StringUtils.isEmpty(searchString))
            {
                BundleUtils.putString(intent, "mark_search_text", searchString);
            }
        }
        final String callsign = String.format("emrc:mark_edit e=%d:%d incr=%s r=%s", elType, elementId, nextStr, StringUtils.nvl(attributesStr, "(null)"));
        BaseActivity.startActivityLogged(activity, intent, 3113, callsign);
    }

    /**
     * Colours 1 to 5 pick a coloured flag. Colour 0 and unknown ids keep the outline, gray when
     * isEnabled and white otherwise.
     */
    public static String getFlagDrawableName(int colorType, boolean isEnabled)
    {
        String flagSpec = isEnabled ? "vmg_flag_outline_gray" : "vmg_flag_outline_white";

        switch(colorType)
        {
            case 1:
                flagSpec = "vmg_atton_blue";
                break;
            case 2:
                flagSpec = "vmg_atton_black";
                break;
            case 3:
                flagSpec = "vmg_atton_yellow";
                break;
            case 4:
                flagSpec = "vmg_atton_red";
                break;
            case 5:
                flagSpec = "vmg_atton_green";
                break;
            case 0:
            default:
                break;
        }

        return flagSpec;
    }

    public static void openMarkEditorForMark(
            BaseActivity act,
            SearchItem mark,
            int parentElementId,
            int entityType,
            String attributesStr
                                            )
    {
        openMarkEditorWithSearch(act, mark, parentElementId, entityType, attributesStr, null);
    }

    /**
     * Looks up a folder by id and keeps it only when the current element lies on its first-child
     * chain (see isDescendantOf). Ids of 0 or less, a missing current element or a failed check
     * give null. currentFolder and the clipboard folder lookups rely on this null.
     */
    private Element.ChildElement findInfoItem(int itemPeerId)
    {
        if(itemPeerId <= 0) return null;

        Element rootEl = getCurrentElement();
        if(rootEl == null) return null;

        int searchedType = 13;

        Element.ChildElement target = (Element.ChildElement) Catalog.getElement(itemPeerId, searchedType);
        if(!isDescendantOf(target, rootEl))
        {
            return null;
        }
        return target;
    }

    /**
     * A null mark opens the editor for a new mark: only the element extra is set and the log
     * callsign shows "incr=(none)". For an existing mark the periodic reminder is looked up from
     * peerId and peerType, and the folder extra takes categoryLevel. The search text is passed
     * only when it is not empty.
     */
    public static void openMarkEditorWithSearch(
            BaseActivity act,
            final SearchItem mark,
            int parentElementId,
            int entityType,
            String attributeStr,
            String searchString
                                               )
    {
        if(act == null) return;

        Intent intent = new Intent(act, MarkEditActivity.class);
        BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(entityType, parentElementId));

        int id = mark != null ? mark.id : -1;

        String nextStr = "(none)";
        if(mark != null)
        {
            nextStr = String.valueOf(id);

            String period = MarkManager.getMarkPeriod(mark.peerId, mark.peerType);
            BundleUtils.putInt(intent, "mark_ser_id", mark.peerId);
            BundleUtils.putInt(intent, "mark_num_id", mark.peerType);
            BundleUtils.putInt(intent, "mark_increment_id", id);
            BundleUtils.putInt(intent, "mark_flag", mark.status);
            BundleUtils.putInt(intent, "mark_reminder", mark.deadline);
            BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.nvl(period, ""));
            BundleUtils.putInt(intent, "mark_date_modify", mark.time);
            BundleUtils.putString(intent, "mark_text", mark.text);
            BundleUtils.putInt(intent, "mark_folder_id", mark.categoryLevel);
            if(!StringUtils.isEmpty(searchString))
            {
                BundleUtils.putString(intent, "mark_search_text", searchString);
            }
        }
        final String callsign = String.format("emrc:mark_edit e=%d:%d incr=%s r=%s", entityType, parentElementId, nextStr, StringUtils.nvl(attributeStr, "(null)"));
        BaseActivity.startActivityLogged(act, intent, 3113, callsign);
    }

    public static void openMarkEditorForElement(BaseActivity act, SearchItem mark, Element element, String attrStr)
    {
        if(element == null)
        {
            AppLogger.logError("EMRC", "showMarkEditActivity no element");
            return;
        }
        openMarkEditorWithSearch(act, mark, element.getId(), element.getType(), attrStr, null);
    }

    // Текст сообщения вместе со ссылками на приложенные изображения
    private String getMessageWithAttachments()
    {
        // Builds the body of a new mark. Each attached Uri is read, passed through
        // ScreenUtils.scaleBitmapToStream with argument 1600, stored as a NetworkFile and appended
        // as a BBCode image link. The typed text is appended after all images. An image that fails
        // is logged and skipped, and index grows only after a link was built, so stored images get
        // consecutive numbers.
        String text = messageInput.getText().toString();
        int attachmentCount = getPreviewCount();
        BbCodeBuilder composer = BbCodeBuilder.newDefaultBuilder();
        if(attachmentCount > 0)
        {
            // One timestamp for the whole message, so all links of one send share it and differ
            // only by index.
            int timestamp = ru.talvovan.app_288000059642.network.NClient.getElapsedSeconds();
            ContentResolver resolver = null;
            int index = 0;
            for(Map.Entry<Object, String> entry : attachedUris.entrySet())
            {
                Object key = entry.getKey();
                if(key == null) continue;

                if(resolver == null)
                {
                    resolver = activity.getContentResolver();
                }
                if(key instanceof Uri)
                {
                    Uri uri = (Uri) key;
                    try
                    {
                        InputStream source = resolver.openInputStream(uri);
                        String mimeType = entry.getValue();
                        String ext = "";
                        if(mimeType != null)
                        {
                            // The extension is the MIME type without "image/", or "jpg" when
                            // nothing is left. Only a type containing "png" keeps PNG compression;
                            // everything else is compressed as JPEG. Example: "image/webp" gives
                            // ext "webp" and JPEG output.
                            ext = mimeType.replace("image/", "");
                        }
                        if(ext.length() == 0)
                        {
                            ext = "jpg";
                        }
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        if(ext.toLowerCase().contains("png"))
                        {
                            format = Bitmap.CompressFormat.PNG;
                        }
                        InputStream scaled = ScreenUtils.scaleBitmapToStream(source, 1600, format);
                        NetworkFile file = new NetworkFile();
                        try
                        {
                            file.setData(scaled);
                            file.store(0);
                            String link = StorageUtils.buildAttachmentLink("MARKS", currentElementId, chatId, timestamp, index, mimeType, file.getLocalUrl());
                            index++;
                            composer.appendImage(link, link);
                        }
                        catch(Exception e)
                        {
                            AppLogger.logException(e);
                            AppLogger.logError("EMRC", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                    uri == null ? "(null)" : uri.getPath(), ext, StringUtils.nvl(mimeType, "(null)")));
                        }
                        finally
                        {
                            if(source != null)
                            {
                                source.close();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        AppLogger.logException(e);
                        AppLogger.logError("EMRC", String.format("getattachments except processing image obj=%s content=%s",
                                key == null ? "(null)" : key.toString(), StringUtils.nvl(entry.getValue(), "(null)")));
                    }
                }
            }
        }
        composer.appendPlain(text);
        return composer.build();
    }

    /**
     * Always dismisses the current popup first, so calling with false only closes it. With true it
     * fills a vertical list with the six colours and shows it anchored to flagButton. The vertical
     * offset is minus the button height minus the popup height, so the popup opens above the
     * button. Example: a 40 px button and a 300 px popup give an offset of -340.
     */
    private void setFlagPopupVisible(boolean show)
    {
        if(popup != null)
        {
            BaseActivity.dismissPopup(popup);
            popup = null;
        }

        if(!show) return;

        if(flagButton != null)
        {
            final BaseActivity act = activity;
            LinearLayout layout = new LinearLayout(act);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));

            addFilterItem(act, layout, 0);
            addFilterItem(act, layout, 1);
            addFilterItem(act, layout, 5);
            addFilterItem(act, layout, 2);
            addFilterItem(act, layout, 3);
            addFilterItem(act, layout, 4);

            int[] location = new int[2];
            flagButton.getLocationOnScreen(location);

            int x = location[0];
            int y = location[1];

            flagButton.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, 0), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, 0));
            Point screen = getAnchorPoint();
            int width = screen.x;
            int height = screen.y;
            int offsetX = 0;
            int offsetY = 0;
            if(x + flagButton.getMeasuredWidth() > width)
            {
                offsetX = flagButton.getMeasuredWidth();
            }
            if(y + flagButton.getMeasuredHeight() > height)
            {
                offsetY = flagButton.getMeasuredHeight();
            }

            popup = new PopupWindow(act);
            popup.setContentView(layout);

            popup.setBackgroundDrawable(DrawableUtils.getDrawable(activity, android.R.color.white));
            popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            // The popup layout is measured by hand, before it is shown, because its height is
            // needed for the offset below.
            layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int popupHeight = layout.getMeasuredHeight();
            int buttonHeight = flagButton.getMeasuredHeight();
            int requiredY = -(buttonHeight + popupHeight);

            popup.showAsDropDown(flagButton, 0, requiredY);
        }
    }



    private LinearLayout rootLayout = null;


    /**
     * Builds the alarm filter spec for one element. It starts with state 0, adds 1 when a mark has
     * a future reminder or periodic reminders exist, and adds 2 when a reminder time or stop date
     * has passed, or an active notification's tag names this element. Example: one mark reminding
     * 60 seconds from now gives "filter_alarm;static_alarm;". One reminding 10 seconds ago gives
     * "filter_alarm;ringing_alarm;".
     */
    public static String getMarkIcons(int folderId, int folderLevel) {

        ArrayList<Integer> icons = new ArrayList<>();
        icons.add(0);

        boolean hasReminder = false;
        boolean hasOverdue = false;
        Cursor cursor = null;
        try {
            String remindSql = SqlQueries.Marks.selectRemindMinMax(folderLevel, folderId);
            cursor = DbHelper.queryRaw(remindSql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int dateStop = cursor.getInt(0);
                    int dateRemind = cursor.getInt(1);
                    // Rows without a reminder time count for neither state. A passed reminder
                    // marks the element overdue but does not count as a pending reminder.
                    if (dateRemind <= 0) {
                        continue;
                    }
                    int nowSeconds = (int) (System.currentTimeMillis() / 1000L);
                    if (dateRemind <= nowSeconds) {
                        hasOverdue = true;
                        continue;
                    }
                    if (dateStop > 0 && dateStop <= nowSeconds) {
                        hasOverdue = true;
                    }
                    hasReminder = true;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String talvovanId = Element.buildTalvovanId(folderId, folderLevel);
        if (!hasReminder) {
            // Periodic reminders count only when no dated reminder was found.
            int periodicCount = SqlQueries.PeriodicReminders.countByElement(talvovanId);
            if (periodicCount > 0) {
                hasReminder = true;
            }
        }

        // An active reminder notification for this element also counts as overdue
        if (!hasOverdue) {
            NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // getActiveNotifications needs API level 23, so on older systems only the database
            // decides the overdue state.
            if (notificationManager != null && SessionManager.isSdkAtLeast(23)) {
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                if (notifications != null && notifications.length > 0) {
                    for (StatusBarNotification statusBarNotification : notifications) {
                        if (statusBarNotification == null) {
                            continue;
                        }
                        String tag = statusBarNotification.getTag();
                        // Only tags that contain all three keys are parsed; any other notification
                        // is skipped.
                        if (tag == null || !tag.contains("minitel=") || !tag.contains(",objid=") || !tag.contains(",objtype=")) {
                            continue;
                        }

                        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                        tokenizer.readUntil("minitel=");
                        // Text between "minitel=" and ",objid=" is the element id; it must equal
                        // buildTalvovanId exactly to match.
                        String tagTalvovanId = tokenizer.readUntil(",objid=");
                        if (tagTalvovanId.equals(talvovanId)) {
                            hasOverdue = true;
                            break;
                        }
                    }
                }
            }
        }

        if (hasReminder) {
            icons.add(1);
        }
        if (hasOverdue) {
            icons.add(2);
        }

        return buildAlarmFilter(icons);
    }

    public static String clockIcon(boolean animated, boolean asSprite) {
        return clockIconScaled(animated, asSprite, false);
    }

    public static String clockIconScaled(boolean animated, boolean asSprite, boolean large) {
        // The large form uses scale 2.75f and drops the trailing "*scale=2f".
        String scale = large ? "2.75f;" : "1.25f;";
        String spec = "$user_image;@drawable;vmg_empty_scale=" + scale;
        if (!animated) {
            spec += asSprite ? "vmg_clock_outline_gray" : "vmg_clock_outline_white";
        } else {
            spec += "vmg_clock_color";
        }
        if (!large) {
            spec += "*scale=2f";
        }
        return spec;
    }

    /**
     * Colour stored on the flag button by updateFlagButton. A missing or unparsable tag gives 0.
     */
    private int getLeftId() {
        int id = 0;
        if (flagButton != null) {
            String tag = (String) flagButton.getTag();
            if (tag != null) {
                id = StringUtils.parseIntOr(tag, 0);
            }
        }
        return id;
    }

    /**
     * The reminder button's raw tag: period digits, periodic text, or null when no reminder is
     * set.
     */
    private String getRightId() {
        String id = null;
        if (reminderButton != null) {
            Object tag = reminderButton.getTag();
            if (tag != null && tag instanceof String) {
                id = (String) tag;
            }
        }
        return id;
    }
    /**
     * Static form of goToMarkFolder with the same checks and log texts. It always opens the folder
     * through BaseActivity.openFolder, without the in-place switch used when the mark's element is
     * already on screen.
     */
    public static void openMarkFolder(BaseActivity activity, SearchItem item) {
        if (activity == null || item == null) {
            AppLogger.logError("EMRC", "goToMarkFolder input error");
            return;
        }

        if (item.hasCategory || item.isHidden) {
            AppLogger.logError("EMRC", "goToMarkFolder mark is folder");
            return;
        }

        Element category = item.category;
        if (category == null) {
            AppLogger.logError("EMRC", "goToMarkFolder mark has no element");
            return;
        }

        BaseActivity.openFolder(activity, category, item.categoryLevel, false);
    }




    /**
     * True when the first entry of marks has isHidden set. The reorder entries in the folder menu
     * then keep that entry at index 0 and count movable positions from 1.
     */
    private boolean firstIsFolder() {
        boolean isFolder = false;
        if (marks != null && marks.size() != 0) {
            SearchItem item = marks.get(0);
            if (item != null && item.isHidden) {
                isFolder = true;
            }
        }
        return isFolder;
    }

    /**
     * Adds one popup entry. Its layout carries the colour as a String tag; a tap parses it back,
     * applies it with updateFlagButton and closes the popup. Nothing is added once the activity is
     * no longer active.
     */
    private void addFilterItem(Context context, LinearLayout parent, int color) {
        if (parent == null || context == null || !BaseActivity.isActive(activity)) {
            return;
        }
        View v = BaseActivity.getInflater(activity).inflate(R.layout.mark_filter_item_layout, null, false);

        ImageView icon = v.findViewById(R.id.markFilterImg);
        ImageView iconAnimated = v.findViewById(R.id.markFilterAnimatedImg);
        TextView text = v.findViewById(R.id.markFilterText);
        LinearLayout layout = v.findViewById(R.id.markFilterTotalLayout);

        icon.setImageDrawable(DrawableUtils.getDrawable(getUserImageSpec(color, false)));
        iconAnimated.setVisibility(View.GONE);

        TextStyleUtils.applyTextStyle(text, context, 1.5f * TextStyleUtils.textSize9);
        text.setText(getColorName(color));
        text.setPadding(0, 0, TextStyleUtils.dpToPx(5.0F, context), 0);
        layout.setTag(String.valueOf(color));
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                int index = tag != null ? StringUtils.parseIntOr(tag, 0) : 0;
                updateFlagButton(index);
                setFlagPopupVisible(false);
            }
        });

        parent.addView(v);
    }


    private MarkFilterAdapter bottomFilterAdapter;

    private TextView alarmCaption;

    /**
     * Counts user touches on fieldSpinner and taps on flagButton. The spinner listener accepts a
     * selection only while this is positive and then sets it back to 0.
     */
    private int spinnerTouchCount = 0;


    /**
     * Raw screen coordinates of the last ACTION_DOWN on a row, written by touchListener.
     */
    private float touchX;

    private float touchY;

    // Builds the views and listeners once; later calls return immediately.
    private void setupViews() {
        if(dirty) {
            return;
        }
        if (alarmCaption != null) {
            TextStyleUtils.applyTypeface(alarmCaption, activity);
            alarmCaption.setIncludeFontPadding(false);
            TextStyleUtils.setViewTextSize(alarmCaption, FontSettingsController.getMessagesTextSize() * 1.0f);
        }
        if (alarmCountText != null) {
            TextStyleUtils.applyTypeface(alarmCountText, activity);
            alarmCountText.setIncludeFontPadding(false);
            TextStyleUtils.setViewTextSize(alarmCountText, FontSettingsController.getMessagesDateSize() * 5.0f / 6.0f);
            TextStyleUtils.setDefaultPadding(alarmCountText, activity);
            alarmCountText.setText("0");
        }
        if (alarmsLayout != null) {
            alarmsLayout.setVisibility(View.GONE);
        }
        resetList();
        // Created here, before the adapter below is built from allMarks; the load tasks later fill
        // these same instances.
        allMarks = new ArrayList<SearchItem>();
        marks = new ArrayList<SearchItem>();

        // TRANSCRIPT_MODE_DISABLED keeps the list from jumping to the bottom when its data
        // changes.
        marksList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        marksList.setDivider(null);
        marksList.setScrollbarFadingEnabled(false);
        ListViewUtils.styleListView(marksList, activity, true);
        elementLabel = String.format("elem %d:%d", Integer.valueOf(currentElementId), Integer.valueOf(chatId));
        if (baseLayout != null) {
            baseLayout.setBackgroundColor(Color.parseColor("#F3F4F8"));
        }
        tintView(colorFilterLayout, R.drawable.mark_filter);
        tintView(reminderFilterLayout, R.drawable.mark_filter);
        tintView(categoryArrow, R.drawable.vmg_contact_group_down);
        tintView(reminderFilterArrow, R.drawable.vmg_contact_group_down);
        inputLayout.setBackgroundColor(DrawableUtils.getColor(activity, R.color.colorSearchPanel));
        inputText.setSingleLine(true);
        tintView(nextMatchIcon, R.drawable.vmg_search_round_down);
        tintView(prevMatchIcon, R.drawable.vmg_search_round_up);
        tintView(bottomBar, R.drawable.rounded_corner_for_send_panel);
        sendIcon.setBackgroundColor(DrawableUtils.getColor(activity, android.R.color.transparent));
        android.view.View.OnClickListener closeClickListener = new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                // The filters reset only while hasFilters() reports true; otherwise the tap does
                // nothing.
                if (hasFilters()) {
                    resetFiltersNotify();
                }
            }

        };
        if (dropFiltersLayout != null) {
            dropFiltersLayout.setOnClickListener(closeClickListener);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(closeClickListener);
        }
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
        }
        BaseActivity.tintIcon(preloaderIcon);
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
                // onSearchTextChanged ignores its argument and only opens the composer, so the
                // different strings passed by these listeners only label the callers.
                onSearchTextChanged("noMarksCaptionLayout");
            }

        });
        noMarksCaption.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                onSearchTextChanged("noMarksCaptionText");
            }

        });
        float descriptionTextSize = FontSettingsController.getMessagesDateSize();
        TextStyleUtils.applyTypeface(noMarksCaption, activity);
        TextStyleUtils.setViewTextSize(noMarksCaption, descriptionTextSize);
        TextStyleUtils.applyTypeface(noMarksInfoText, activity);
        TextStyleUtils.setViewTextSize(noMarksInfoText, descriptionTextSize);
        // The padding equals the caption's text size in pixels. Example: a 36 px text size gives
        // 36 px of padding on every side of the caption and of the info text's parent.
        int descriptionPadding = (int) noMarksCaption.getTextSize();
        noMarksCaption.setPadding(descriptionPadding, descriptionPadding, descriptionPadding, descriptionPadding);
        android.view.ViewParent parent = noMarksInfoText.getParent();
        if (parent != null && parent instanceof LinearLayout) {
            LinearLayout parentLayout = (LinearLayout) parent;
            parentLayout.setPadding(descriptionPadding, descriptionPadding, descriptionPadding, descriptionPadding);
        }
        TextStyleUtils.applyTypeface(colorLabel, activity);
        TextStyleUtils.setViewTextSize(colorLabel, descriptionTextSize);
        colorLabel.setIncludeFontPadding(false);
        // The vertical padding is half of colorLabel's text size and the horizontal padding twice
        // that. Example: 30 px text gives 15 px top and bottom and 30 px left and right.
        int actionVerticalPadding = (int) (colorLabel.getTextSize() * 0.5f);
        LinearLayout linearLayout = colorLayout;
        int actionHorizontalPadding = actionVerticalPadding * 2;
        linearLayout.setPadding(actionHorizontalPadding, actionVerticalPadding, actionHorizontalPadding, actionVerticalPadding);
        android.view.View.OnClickListener colorActionClickListener = new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                onSearchTextChanged("noMarksAdd");
            }

        };
        colorLayout.setOnClickListener(colorActionClickListener);
        colorLabel.setOnClickListener(colorActionClickListener);
        TextStyleUtils.setPadding(noMarksDismiss, activity, true);
        attachIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_attach"));
        attachIcon.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view4) {
                java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry> items = new java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry>();
                items.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_take_photo", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_camera_attach), new android.view.View.OnClickListener() {

                    public void onClick(android.view.View view) {
                        openMarkCamera();
                    }

                }));
                items.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_take_picture", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_gallery_attach), new android.view.View.OnClickListener() {

                    public void onClick(android.view.View view) {
                        // Below API level 16 the gallery entry does nothing. From 16 on, a missing
                        // READ_EXTERNAL_STORAGE grant (0 is PERMISSION_GRANTED) goes to
                        // permissionListener, and onRequestPermissionsResult opens the gallery
                        // once access is given.
                        if (ru.talvovan.app_288000059642.network.SessionManager.isSdkAtLeast(16)) {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(DrawableUtils.getContext(), "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                                AppLogger.logInfo("EMRC", "need get permissions");
                                notifyPermissionNeeded();
                                return;
                            }
                            openMarkGallery();
                        }
                    }

                }));
                android.graphics.Point point = activity.getScreenPoint();
                int x = point.x;
                int y = point.y;
                ru.talvovan.app_288000059642.utils.ContextMenus.showMenu(items, activity, view4, x, y, activity.getMarginX(), activity.getMarginY(), false);
            }

        });
        // When the flow of attachment previews is measured, pathScroll is resized to fit it.
        markFlowLayout.setMeasuredListener(new FlowLayout.MeasuredListener() {

            public void onMeasured(android.view.View view) {
                if (view != null && view == markFlowLayout) {
                    updateTagsHeight();
                }
            }

        });
        markFlowLayout.setVisibility(View.GONE);
        emptyScroll.setVisibility(View.GONE);
        titleText.setText(ru.talvovan.app_288000059642.bbcode.StringUtils.getStringWithContext(activity, ru.talvovan.app_288000059642.R.string.no_marks_description_text));
        noMarksDismiss.setText("Я понял, больше не показывать");
        // Default empty-list text: "Нет моих пометок", plus " к" and the element title on a new
        // line when the element exists. updateMarksPanel rewrites it after every load.
        StringBuilder message = new StringBuilder("Нет моих пометок");
        int elementId = currentElementId;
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
                // Stored as "hide", which updateMarksPanel reads to keep the hint hidden on later
                // screens.
                PrefsCache.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
            }

        });
        // A drag may start only while the list is idle (no search panel and no filters) and
        // DragHelper.canDrop accepts the pair. The enter, exit and end listeners add or clear a
        // colour filter on the target's background, but only when the target is a folder row or
        // missing.
        DragHelper.setListeners(new DragHelper.DragStartListener() {

            public boolean onDragStart(SearchItem searchItem, SearchItem searchItem2) {
                return isIdle() && DragHelper.canDrop(searchItem, searchItem2);
            }

        }, new DragHelper.DragEnterListener() {

            public void onDragEnter(android.view.View view, SearchItem searchItem, SearchItem searchItem2) {
                if (searchItem2 == null || searchItem2.hasCategory) {
                    if (view != null && view.getBackground() != null) {
                        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(Color.parseColor("#3300ff00"), PorterDuff.Mode.MULTIPLY);
                        view.getBackground().setColorFilter(porterDuffColorFilter);
                        view.invalidate();
                    }
                }
            }

        }, new DragHelper.DragExitListener() {

            public void onDragExit(android.view.View view, SearchItem searchItem, SearchItem searchItem2) {
                if (searchItem2 == null || searchItem2.hasCategory) {
                    if (view != null && view.getBackground() != null) {
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                    }
                }
            }

        }, new DragHelper.DragEndListener() {

            public void onDragEnd(android.view.View view, SearchItem searchItem, SearchItem searchItem2) {
                if (searchItem2 == null || searchItem2.hasCategory) {
                    if (view != null && view.getBackground() != null) {
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                    }
                }
            }

        }, new DragHelper.DropListener() {

            // Acts only when a tag text is given, source is a folder row and dest does not have
            // isHidden set. The tag text is shown in a dialog and code 2 confirms. If dest is a
            // mark, its peerId is moved into the folder that source stands for. If dest is a
            // folder, it is moved under that folder, or under source's element when the folder id
            // is 0.
            public void onDrop(android.view.View view, final SearchItem dest, final SearchItem source, java.lang.String tag) {
                if (dest == null || source == null) {
                    return;
                }
                if (tag != null && source.hasCategory && !dest.isHidden) {
                    final ChoiceSet ask = new ChoiceSet("Пометки", tag, 2, -1);
                    DialogActivity.showDialog(activity, ask, new ChoiceSet.OnChoiceListener() {

                        public void onChoice(ChoiceSet choiceSet, int code) {
                            if (code != 2) {
                                return;
                            }
                            if (!dest.hasCategory) {
                                int folderId = source.isHidden ? source.categoryLevel : source.id;
                                ru.talvovan.app_288000059642.appinfo.MarkManager.setMarkFolder(ru.talvovan.app_288000059642.catalog.Catalog.getElement(chatId, currentElementId), dest.peerId, folderId);
                                return;
                            }
                            ru.talvovan.app_288000059642.catalog.Element sourceElement = source.category;
                            int folderId = source.isHidden ? source.categoryLevel : source.id;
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
                final SearchItem item = (SearchItem) view4.getTag();
                if (item == null) {
                    return;
                }
                // Folder rows get copy, cut, an optional reorder submenu and delete. Mark rows get
                // copy, cut, rename, go-to-folder when allowed, and delete. Each action checks the
                // row type again before it runs.
                if (item.hasCategory) {
                    boolean showOrderOptions = false;
                    boolean canMoveUp = false;
                    boolean canMoveDown = false;
                    if (!item.isHidden) {
                        // The row's index in marks decides which reorder entries appear. With a
                        // reserved first slot (firstIsFolder) a folder can move up only from index
                        // 2. Example: with firstIsFolder, index 1 makes canMoveUp false.
                        int index = marks.indexOf(item);
                        boolean valid = true;
                        if (firstIsFolder()) {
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
                    java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry> list = new java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry>();
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_copy", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_folder_mark_copy), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || !item.hasCategory || item.isHidden) {
                                return;
                            }
                            ru.talvovan.app_288000059642.catalog.Element.ChildElement handler = findInfoItem(item.id);
                            // Folder copy entry: isMark false, id holds the folder id and folderId
                            // its parent level. Colour and reminder are not used for folders and
                            // get -1.
                            pendingMarkClipboard = new MarkClipboardItem(true, false, getCurrentElement(), null, -1, -1, item.id, -1, item.categoryLevel, MarkListAdapter.getMarkTitle(handler));
                            bindMarkRow(pendingMarkClipboard);
                        }

                    }));
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_move_from", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_folder_mark_cut), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || !item.hasCategory || item.isHidden) {
                                return;
                            }
                            ru.talvovan.app_288000059642.catalog.Element.ChildElement handler = findInfoItem(item.id);
                            pendingMarkClipboard = new MarkClipboardItem(false, false, getCurrentElement(), null, -1, -1, item.id, -1, item.categoryLevel, MarkListAdapter.getMarkTitle(handler));
                            bindMarkRow(pendingMarkClipboard);
                        }

                    }));
                    if (showOrderOptions) {
                        final boolean showMoveUp = canMoveUp;
                        final boolean showMoveTop = canMoveUp;
                        final boolean showMoveDown = canMoveDown;
                        final boolean showMoveBottom = canMoveDown;
                        java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry> sub = new java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry>();
                        if (showMoveTop) {
                            sub.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_move_item_to_list_start), new android.view.View.OnClickListener() {

                                public void onClick(android.view.View view) {
                                    if (item == null || !item.hasCategory || item.isHidden) {
                                        return;
                                    }
                                    // The new first position is 1 when the first slot is reserved,
                                    // else 0. Example: [A, B, C] with no reserved slot, moving C,
                                    // gives [C, A, B], and that order is saved for the current
                                    // folder or element.
                                    int position = marks.indexOf(item);
                                    int target = -1;
                                    if (firstIsFolder()) {
                                        if (position > 1) {
                                            target = 1;
                                        }
                                    } else if (position > 0) {
                                        target = 0;
                                    }
                                    if (target < 0) {
                                        return;
                                    }
                                    marks.remove(item);
                                    marks.add(target, item);
                                    ru.talvovan.app_288000059642.appinfo.MarkManager.saveElementOrder(getCurrentMark(), marks);
                                }

                            }));
                        }
                        if (showMoveUp) {
                            sub.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_move_item_in_list_higher), new android.view.View.OnClickListener() {

                                public void onClick(android.view.View view) {
                                    if (item == null || !item.hasCategory || item.isHidden) {
                                        return;
                                    }
                                    // Swaps with the previous row. Example: B at index 1 in [A, B,
                                    // C] becomes [B, A, C] when no slot is reserved.
                                    int position = marks.indexOf(item);
                                    int target = -1;
                                    boolean okUp = false;
                                    if (firstIsFolder()) {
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
                                    ru.talvovan.app_288000059642.appinfo.MarkManager.saveElementOrder(getCurrentMark(), marks);
                                }

                            }));
                        }
                        if (showMoveDown) {
                            sub.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_move_item_in_list_lower), new android.view.View.OnClickListener() {

                                public void onClick(android.view.View view) {
                                    if (item == null || !item.hasCategory || item.isHidden) {
                                        return;
                                    }
                                    int position = marks.indexOf(item);
                                    // target is computed before the removal. If it then equals the
                                    // shorter size, the row is appended. Example: [A, B, C] moving
                                    // B gives target 2; after removal the size is 2, so B is
                                    // appended and the result is [A, C, B]. Moving A gives [B, A,
                                    // C].
                                    int target = position + 1;
                                    if (position < 0 || target > marks.size() - 1) {
                                        return;
                                    }
                                    marks.remove(item);
                                    if (target == marks.size()) {
                                        marks.add(item);
                                    } else {
                                        marks.add(target, item);
                                    }
                                    ru.talvovan.app_288000059642.appinfo.MarkManager.saveElementOrder(getCurrentMark(), marks);
                                }

                            }));
                        }
                        if (showMoveBottom) {
                            sub.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_move_item_to_list_end), new android.view.View.OnClickListener() {

                                public void onClick(android.view.View view) {
                                    if (item == null || !item.hasCategory || item.isHidden) {
                                        return;
                                    }
                                    int position = marks.indexOf(item);
                                    // The last row and rows not found in the list stay where they
                                    // are.
                                    if (position < 0 || position >= marks.size() - 1) {
                                        return;
                                    }
                                    marks.remove(item);
                                    marks.add(item);
                                    ru.talvovan.app_288000059642.appinfo.MarkManager.saveElementOrder(getCurrentMark(), marks);
                                }

                            }));
                        }
                        list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_folder_move_in_list), false, false, true, false, false, false, new android.view.View.OnClickListener() {

                            public void onClick(android.view.View view) {
                                if (view == null) {
                                    return;
                                }
                                if (item == null || !item.hasCategory || item.isHidden) {
                                    return;
                                }
                                // The click may come from the entry's whole layout or from a child
                                // view, in which case its parent layout anchors the submenu.
                                LinearLayout layout = (LinearLayout) (view.getId() == R.id.contextMenuItemLayoutTotalLayout ? view : (android.view.View) view.getParent());
                                android.graphics.Point point = activity.getScreenPoint();
                                int x = point.x;
                                int y = point.y;
                                ru.talvovan.app_288000059642.utils.ContextMenus.showMenu(sub, activity, layout, x, y, activity.getMarginX(), activity.getMarginY(), true);
                            }

                        }));
                    }
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_folder_mark_delete), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || !item.hasCategory || item.isHidden) {
                                return;
                            }
                            final Element.ChildElement handler = (Element.ChildElement) ru.talvovan.app_288000059642.catalog.Catalog.getElement(item.id, 13);
                            // x counts subfolders and y counts marks. Example: x = 2 and y = 5
                            // make the prompt list " - 2 подпапки" and " - 5 пометок" under "Также
                            // будет удалено:". With both 0 only "Удалить папку?" is shown.
                            android.graphics.Point size = ru.talvovan.app_288000059642.appinfo.MarkManager.computeElementBounds(handler);
                            String prompt = "Удалить папку?";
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
                                        ru.talvovan.app_288000059642.appinfo.MarkManager.deleteFolder(newParent, handler);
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
                    java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry> list = new java.util.ArrayList<ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry>();
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_copy", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_copy), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || item.hasCategory || item.isHidden) {
                                return;
                            }
                            // Mark copy entry: the text, status and deadline become the new mark's
                            // name, colour and reminder date, and peerId goes into insId for the
                            // move case.
                            pendingMarkClipboard = new MarkClipboardItem(true, true, getCurrentElement(), item.text, item.status, item.deadline, item.id, item.peerId, item.categoryLevel, SearchItem.trimLeadingSpaces(item.text));
                            bindMarkRow(pendingMarkClipboard);
                        }

                    }));
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_move_from", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_cut), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || item.hasCategory || item.isHidden) {
                                return;
                            }
                            pendingMarkClipboard = new MarkClipboardItem(false, true, getCurrentElement(), item.text, item.status, item.deadline, item.id, item.peerId, item.categoryLevel, SearchItem.trimLeadingSpaces(item.text));
                            bindMarkRow(pendingMarkClipboard);
                        }

                    }));
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_change_name), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item == null || item.hasCategory || item.isHidden) {
                                return;
                            }
                            openMarkEditorForMark(activity, item, chatId, currentElementId, "emrc_popup:change_mark");
                        }

                    }));
                    // The go-to-folder entry appears only when the mark's folder differs from the
                    // one already on screen (see canGoToMarkFolder).
                    if (canGoToMarkFolder(activity, item)) {
                        list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_open", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_go_to_folder), new android.view.View.OnClickListener() {

                            public void onClick(android.view.View view) {
                                goToMarkFolder(activity, item);
                            }

                        }));
                    }
                    list.add(new ru.talvovan.app_288000059642.utils.ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete", ru.talvovan.app_288000059642.bbcode.StringUtils.getString(ru.talvovan.app_288000059642.R.string.action_mark_delete_name), new android.view.View.OnClickListener() {

                        public void onClick(android.view.View view) {
                            if (item != null && !item.hasCategory) {
                                if (item.isHidden) {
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
                                            // Deletes by the mark's element and peerId after code
                                            // 2 confirms.
                                            ru.talvovan.app_288000059642.appinfo.MarkManager.deleteMarkById(_markItem.category, _markItem.peerId);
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
        primaryActionListener = new MarkListAdapter.MarkActionListener() {

            // Folder rows push the current folder (null at the top level) so goBack can return to
            // it. They then switch currentFolder, using categoryLevel for rows with isHidden and
            // id otherwise, where 0 means the top level. The composer is closed and the list
            // reloaded. Mark rows open the editor.
            public void onMarkSelected(SearchItem searchItem) {
                if (searchItem == null) {
                    return;
                }
                if (searchItem.hasCategory) {
                    folderStack.push(currentFolder);
                    int folderId = searchItem.isHidden ? searchItem.categoryLevel : searchItem.id;
                    if (folderId == 0) {
                        currentFolder = null;
                    } else {
                        currentFolder = (Element.ChildElement) ru.talvovan.app_288000059642.catalog.Catalog.getElement(folderId, 13);
                    }
                    setSearchMode(false);
                    loadMarksSync(true, -1, true);
                    return;
                }
                openMarkEditorForMark(activity, searchItem, chatId, currentElementId, "one_element:mark_click");
            }

        };
        elementListener = new MarkListAdapter.MarkActionListener() {

            // Only mark rows with an element are reported; folder rows and marks without an
            // element are ignored.
            public void onMarkSelected(SearchItem searchItem) {
                if (searchItem == null) {
                    return;
                }
                if (searchItem.hasCategory) {
                    return;
                }
                if (searchItem.category == null) {
                    return;
                }
                if (elementSelectListener != null) {
                    elementSelectListener.onChanged(searchItem.category.getType(), searchItem.category.getId());
                }
            }

        };
        touchListener = new android.view.View.OnTouchListener() {

            public boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {
                if (motionEvent != null && motionEvent.getAction() == 0) {
                    touchX = motionEvent.getRawX();
                    touchY = motionEvent.getRawY();
                }
                return false;
            }

        };
        longClickListener = new android.view.View.OnLongClickListener() {

            // Forwards a long press to the row's menu button, so it opens the same context menu as
            // a tap on that button. The press is consumed even when the button is not found.
            public boolean onLongClick(android.view.View view) {
                if (view == null) {
                    return false;
                }
                android.widget.ImageView menuImage = null;
                try {
                    menuImage = (android.widget.ImageView) view.findViewById(R.id.oneMarkMenuBtn);
                } catch (java.lang.Exception e) {
                }
                if (menuImage != null) {
                    clickListener.onClick(menuImage);
                }
                return true;
            }

        };
        dragListener = DragHelper.dragListener;
        // The adapter is built from the allMarks instance created above, together with every
        // listener defined in this method.
        adapter = new MarkListAdapter(activity, allMarks, clickListener, primaryActionListener, elementListener, touchListener, longClickListener, dragListener, fragment, false);
        marksList.setAdapter(adapter);
        // The back icon is sized at 1.25 times the width and height from getIconSize, truncated
        // to int. For example, 40 gives 50.
        int backWidth = (int) (DrawableUtils.getIconSize().width * 1.25f);
        int backHeight = (int) (DrawableUtils.getIconSize().height * 1.25f);
        TextStyleUtils.setImageSize(backIcon, backWidth, backHeight);
        backIcon.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        backIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_new_message"));
        backIcon.setOnClickListener(this);
        try {
            android.widget.RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams) backIcon.getLayoutParams();
            if (layout != null) {
                // The bottom margin of the back icon equals TextStyleUtils.getIconSizePx, applied
                // only when the icon's parent uses RelativeLayout params; any exception here is
                // ignored.
                layout.setMargins(0, 0, 0, TextStyleUtils.getIconSizePx(activity));
                backIcon.setLayoutParams(layout);
            }
        } catch (java.lang.Exception e) {
        }
        // Colour 0 is fully transparent.
        sendLayout.setBackgroundColor(0);
        int padding = TextStyleUtils.dpToPx(2.5f, activity);
        folderLayout.setPadding(padding * 2, 0, 0, padding);
        // An empty listener makes folderLayout clickable, so taps on empty parts of the panel are
        // consumed there.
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
                // Key code 4 is KEYCODE_BACK. Back while typing closes the composer instead of
                // reaching the activity.
                if (editText != null && editText == messageInput && keyCode == 4) {
                    setSearchMode(false);
                    return true;
                }
                return false;
            }

        });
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
        sendIcon.setImageDrawable(DrawableUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=1.25f;vmg_send"));
        sendIcon.setOnClickListener(this);
        sendLayout.setOnClickListener(this);
        WebCompat.setBackgroundCompat(flagButton, new NotificationsRepresentationController.CircleBadgeDrawable("#E2E6F1"));
        // Counting the tap first lets the selection made in the opened spinner pass the listener's
        // gate below.
        flagButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                if (fieldSpinner != null) {
                    spinnerTouchCount++;
                    fieldSpinner.performClick();
                }
            }

        });
        fieldSpinner.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {
                spinnerTouchCount++;
                return false;
            }

        });
        allFilters = new ArrayList<SpinnerItem>();
        // Six entries: position i shows colour MarkManager.mapRemindLevel(i), with the name from
        // getColorName and a flag drawn for a disabled state.
        for (int i = 0; i < 6; i++) {
            int level = ru.talvovan.app_288000059642.appinfo.MarkManager.mapRemindLevel(i);
            String spec = getUserImageSpec(level, false);
            allFilters.add(new SpinnerItem(getColorName(level), spec, false, spec, false));
        }
        filterAdapter = new MarkFilterAdapter(activity, allFilters, fragment);
        fieldSpinner.setAdapter(filterAdapter);
        fieldSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int pos, long id) {
                // The spinner also reports a selection when its adapter is set, and for any
                // selection made in code. Only selections preceded by a touch on the spinner or a
                // tap on flagButton get past this gate. The counter is reset after each accepted
                // selection, so one touch lets exactly one selection through.
                if (spinnerTouchCount <= 0) {
                    return;
                }
                spinnerTouchCount = 0;
                int level = pos >= 0 ? ru.talvovan.app_288000059642.appinfo.MarkManager.mapRemindLevel(pos) : 0;
                updateFlagButton(level);
            }

            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }

        });
        // flagButton is measured by hand because at this point it has not been laid out, and
        // getMeasuredHeight would otherwise be 0.
        flagButton.measure(-2, -2);
        int measuredHeight = flagButton.getMeasuredHeight();
        // The spinner must sit in a LinearLayout, otherwise this cast throws. Its top margin is
        // set to the height measured for flagButton.
        android.widget.LinearLayout.LayoutParams layout2 = (android.widget.LinearLayout.LayoutParams) fieldSpinner.getLayoutParams();
        layout2.setMargins(0, measuredHeight, 0, 0);
        fieldSpinner.setLayoutParams(layout2);
        WebCompat.setBackgroundCompat(reminderButton, new NotificationsRepresentationController.CircleBadgeDrawable("#E2E6F1"));
        reminderButton.setOnClickListener(this);
        pathText.setText("");
        TextStyleUtils.styleText(pathText);
        categoryArrow.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                categorySpinner.performClick();
            }

        });
        categoryItems = new ArrayList<SpinnerItem>();
        // Same mapping as allFilters, but with plural filter names and flag icons drawn for an
        // enabled state.
        for (int i = 0; i < 6; i++) {
            int flag = ru.talvovan.app_288000059642.appinfo.MarkManager.mapRemindLevel(i);
            String color = getUserImageSpec(flag, true);
            categoryItems.add(new SpinnerItem(getColorFilterName(flag), color, false, color, false));
        }
        categoryAdapter = new MarkFilterAdapter(activity, categoryItems, fragment);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int pos, long id) {
                int arrowId;
                // Any position other than the first highlights the filter's background to show
                // that a filter is active.
                if (pos > 0) {
                    arrowId = R.drawable.mark_filter_selected;
                } else {
                    arrowId = R.drawable.mark_filter;
                }
                tintView(colorFilterLayout, arrowId);
                if (hasDateFilter) {
                    hasDateFilter = false;
                    return;
                }
                // Applied as the durable filter, so the mapped colour goes into activeFilterCount.
                applySelection(MarkManager.mapRemindLevel(pos), true);
            }

            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }

        });
        reminderFilterArrow.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                spinner.performClick();
            }

        });
        attachedItems = new ArrayList<SpinnerItem>();
        // Three entries whose positions become filterMode: 0 for "Все", 1 and 2 for the two clock
        // entries.
        attachedItems.add(new SpinnerItem("Все", clockIcon(false, true), false, clockIcon(false, true), false));
        attachedItems.add(new SpinnerItem("Установлен", clockIcon(true, true), false, clockIcon(true, true), false));
        attachedItems.add(new SpinnerItem("Активен", clockIcon(true, true), true, clockIcon(true, true), true));
        bottomFilterAdapter = new MarkFilterAdapter(activity, attachedItems, fragment);
        spinner.setAdapter(bottomFilterAdapter);
        // filterMode is set to 2 directly and the listener is attached only afterwards. If the
        // spinner later reports position 2, updateIndex sees no change and no extra reload starts.
        if (tryOpenReminder && ru.talvovan.app_288000059642.catalog.Element.hasPendingAlarm(getCurrentElement())) {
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
                tintView(reminderFilterLayout, arrowId);
                // This is a one-shot flag, like hasDateFilter above. The icon tint is still
                // refreshed before the early return.
                if (hidden) {
                    hidden = false;
                    return;
                }
                applySelection(pos, false);
            }

            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }

        });
        // Draws both composer buttons from the current selectedIndex, currentPageId and flagText.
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
        searchButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                // Hands the typed text to GlobalSearchActivity with search type 3.
                Intent intent = new Intent(activity, GlobalSearchActivity.class);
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
        // Every edit re-runs the search. runSearch cancels the previous run first, so only the
        // newest query's results are accepted.
        inputText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(android.text.Editable editable) {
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
        searchCloseLayout.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                hidePanel();
            }

        });
        searchCloseIcon.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                hidePanel();
            }

        });
        prevMatchIcon.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                // prevMatchIcon carries the round "up" drawable and nextMatchIcon the round "down"
                // drawable (tinted above). The flag passed to moveSelection follows those
                // drawables.
                moveSelection(false);
            }

        });
        nextMatchIcon.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                moveSelection(true);
            }

        });
        // The panel opens right away when a start text was given to the constructor.
        if (inputText != null && initialSearchText != null && initialSearchText.length() > 0) {
            showPanel(true, initialSearchText);
        }
        android.view.View.OnClickListener favoriteClick = new android.view.View.OnClickListener() {

            public void onClick(android.view.View view) {
                setFavorite(!favorite, true);
            }

        };
        if (favoriteIcon != null) {
            WebCompat.setBackgroundCompat(favoriteIcon, DrawableUtils.getDrawable("@drawable;vmg_favorites_star_standard"));
            favoriteIcon.setOnClickListener(favoriteClick);
        }
        if (favoriteLayout != null) {
            favoriteLayout.setOnClickListener(favoriteClick);
        }
        dirty = true;
    }


	private boolean externalMode = false;

	/**
	 * preloaderLayout is shown or hidden together with the registration of preloaderIcon in
	 * IconAnimator; both widgets must exist.
	 */
	public void setLoadingVisible(boolean visible) {
		if (preloaderLayout != null && preloaderIcon != null) {
			if (visible) {
				IconAnimator.registerTarget(444, preloaderIcon, true, "emrc.load->show", fragment);
			} else {
				IconAnimator.registerTarget(444, preloaderIcon, false, "emrc.load->hide", fragment);
			}
			preloaderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void onStart() {
		SessionManager.logEvent("MARKSTEST", "doOnStart");
		// refreshState only updates the search counter.
		refreshState();
	}

	/**
	 * Запускает загрузку пометок, если список не в режиме редактирования.
	 */
	public void startLoad() {
		// Skipped while the search panel is open, so the hits in allMarks are not replaced by a
		// full reload. The Runnable runs at once on the calling thread.
		if (!isEditing) {
			new Runnable() {
				@Override
				public void run() {
					new SearchLoadTask(MarkListView.this).execute();
				}
			}.run();
		}
	}

	/**
	 * Reacts to the message codes below. It returns true only for a search result whose arg1
	 * matches the running search; every other case returns false.
	 */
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
				// Code 15222 hides the loading icon even when the result turns out to belong to an
				// older search.
				if (msg.what == 15222)
					setLoading(false);
				if (msg.arg1 != popupAnchorId) return false;

				// arg2 greater than 0 marks the first batch of a search. Only later batches reset
				// currentIndex to 0.
				boolean isFirst = msg.arg2 > 0;
				if (msg.obj != null && msg.obj instanceof ArrayList) {
					ArrayList<SearchItem> input = new ArrayList<SearchItem>();
					boolean start = !isFirst;

					ArrayList<?> data = (ArrayList<?>) msg.obj;
					int x = 0;
					for (int i = 0; i < data.size(); i++) {
						Object pos = data.get(i);
						if (pos instanceof SearchItem) {
							input.add((SearchItem)pos);
							x++;
						}
					}


					// For the first batch, entries already in allMarks that are not in the batch
					// are put in front of it, so rows shown before the search are kept. Example:
					// allMarks [A, B] and batch [B, C] give [A, B, C] before sorting.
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

					// x counts the SearchItems in the message. With none, allMarks keeps its rows
					// and only the counter is refreshed.
					if (x > 0) {
						if (start) {
							// Новый набор результатов — сбрасываем позицию курсора
							this.currentIndex = 0;
						}
						// Sorted on the calling thread; the sorted list is copied into allMarks on
						// the UI thread.
						Collections.sort(input, new MarkOrderComparator());
						final ArrayList<SearchItem> finalInput = input;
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
				return true;
			}
			case 64:
			case 65:
			case 67:
				// 67 loads the list from scratch (marks changed in place, as a sent mark taking
				// the server's ids); 64 and 65 re-run initFolderHelper and load the newer rows.
				if (msg.what != 67) {
					// Codes 64 and 65 also rebind the alarm panel before the reload.
					initFolderHelper();
				} else {
					currentFileId = -1;
					currentElementId2 = -1;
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
		// Leaves the editing state, closes the composer and closes the search panel. Closing the
		// panel reloads the list.
		isEditing = false;
		setSearchMode(false);
		hidePanel();
	}

	/**
	 * Decides what appears around the list. marksPanel and contentLayout2 show while a folder is
	 * open or canPaste finds marks or folders. The empty view shows when allMarks is empty, except
	 * in a folder with no filters. With filters on and nothing listed, the caption offers a reset
	 * when the element has any marks at all.
	 */
	private void updateMarksPanel() {
		boolean inFolder = currentFolder != null;

		Element currentNode = getCurrentMark();

		int hasNoMarks = allMarks == null || allMarks.size() == 0 ? 1 : 0;

		// Also sizes marksPanel: MATCH_PARENT with weight 1 when true, WRAP_CONTENT with weight 0
		// otherwise.
		boolean expandList = canPaste(currentNode, currentFolder);

		String titleTitle = "Нет пометок";
		int showFilterText = 0;
		if (hasNoMarks != 0 && hasFilters()) {
			int count = SqlQueries.Marks.countForElement(
					currentNode.getType(), currentNode.getId());

			showFilterText = count > 0 ? 1 : 0;

			if (showFilterText != 0) {
				titleTitle = "Нет пометок\r\n(сбросить фильтры)";
			}
		}

		boolean isEmpty = inFolder || expandList;

		if (marksPanel != null) {
			marksPanel.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
			try {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) marksPanel.getLayoutParams();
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
			// While the search panel is open, contentLayout2 stays hidden whatever the list holds.
			if (isEditing) {
				contentLayout2.setVisibility(View.GONE);
			} else {
				contentLayout2.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
			}
		}

		if (this.emptyScroll != null) {
			// Cleared first, so the caption reacts to taps only in the reset-filters case below.
			noMarksCaption.setOnClickListener(null);

			if (showFilterText != 0) {
				if (this.noMarksCaption != null) {
					noMarksCaption.setText(titleTitle);
					noMarksCaption.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (hasFilters()) {
								resetFiltersNotify();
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
					// The hint shows unless the user dismissed it, which stored "hide" under this
					// key.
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
					// INVISIBLE keeps the space of dateLabel in the layout.
					this.dateLabel.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void setFavorite(boolean favorite, boolean reload) {
		// Does nothing when the value is unchanged. The icon drawable takes the "_standard" suffix
		// when the toggle is off.
		if (favorite == this.favorite) return;
		this.favorite = favorite;
		if (favoriteIcon != null) {
			String s = "@drawable;vmg_favorites_star";
			if (!favorite) {
				s += "_standard";
			}
			Drawable drawable3 = DrawableUtils.getDrawable(s);
			WebCompat.setBackgroundCompat(favoriteIcon, drawable3);
		}
		// With reload false the caller is expected to refresh; resetFilters relies on this to
		// avoid a second load.
		if (reload) {
			refreshToggle();
			refreshMarks(true);
		}
	}


	/**
	 * Подписывает первые пункты обоих списков фильтров.
	 */
	private void updateFirstFilters(String selectedChildElement, String allElements) {
		// Only item 0 of each list changes, and a null argument leaves that header untouched.
		// headerAnimated is cleared whenever a new image is set.
		if (this.categoryItems != null && categoryItems.size() > 0) {
			if (selectedChildElement != null) {
				SpinnerItem item = categoryItems.get(0);
				item.headerAnimated = false;
				item.headerImageName = selectedChildElement;
				if (categoryAdapter != null) {
					categoryAdapter.notifyDataSetChanged();
				}
			}
		}

		if (attachedItems != null && attachedItems.size() > 0) {
			if (allElements != null) {
				SpinnerItem item2 = attachedItems.get(0);
				item2.headerAnimated = false;
				item2.headerImageName = allElements;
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
		return this.activeFilterCount > 0 || this.filterMode > 0 || this.favorite;
	}

	/**
	 * Выставляет значение фильтра и при изменении перезагружает список.
	 */
	private void applySelection(int index, boolean durable) {
		// durable true sets the colour filter and false the reminder filter. The reset row and the
		// list update only when the value actually changed.
		if (updateIndex(index, durable)) {
			refreshToggle();
			refreshMarks(true);
		}
	}

	private void refreshToggle() {
		// false shows the reset row exactly when hasFilters() holds.
		setToggleVisible(false);
	}

	/**
	 * Показывает строку сброса фильтров, если фильтры активны, или скрывает её.
	 */
	private void setToggleVisible(boolean editable) {
		// true hides the row and its close button without checking any filter.
		if (editable) {
			if (this.dropFiltersLayout == null || this.closeButton == null) return;

			dropFiltersLayout.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);

		} else {
			if (this.dropFiltersLayout == null || this.closeButton == null) return;
			this.dropFiltersLayout.setVisibility(this.hasFilters() ? View.VISIBLE : View.GONE);
			this.closeButton.setVisibility(this.hasFilters() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Сохраняет значение в один из двух фильтров; true, если оно изменилось.
	 */
	private boolean updateIndex(int value, boolean durable) {
		// Example: a durable value of 3 while activeFilterCount is already 3 returns false and
		// nothing changes; a value of 0 while it is 3 stores 0 and returns true.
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
		// The copy folder is created under parentElement first, so each copied mark can be placed
		// inside it.
		if (parentElement == null || folder == null) return;

		ChildElement copy = MarkManager.createElement(folder.getTitle(), parentElement);

		Cursor cursor = null;
		try {
			String query = SqlQueries.Marks.buildMarkRangeQuery(folder, -1, -1, false);
			cursor = DbHelper.queryRaw(query);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					// Columns 4 and 5 go into createMark's colour and reminder-date arguments and
					// column 6 is the text, matching the single-mark paste path. The new marks
					// belong to rootElement.
					int tmpOffsetType = cursor.getInt(4);
					int tmpOffsetValue = cursor.getInt(5);
					String tmpText = cursor.getString(6);

					MarkManager.createMark(rootElement, tmpText, tmpOffsetType, tmpOffsetValue, copy, "", false, null, null, null);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		for (Element element : folder.getChildLinks().snapshot()) {
			if (!(element instanceof ChildElement)) continue;

			ChildElement childElement = (ChildElement) element;
			// Child folders with isState1 set are not copied, the same test hasUnsavedChildren
			// applies.
			if (childElement.isState1()) continue;

			loadMarksRecursive(childElement, copy, rootElement);
		}
	}

	private boolean isFilterPanelHidden() {
		// True when the composer is open (back icon GONE) and no search panel or filter is active.
		return backIcon != null
				&& backIcon.getVisibility() == View.GONE
				&& isIdle();
	}

	public boolean goBack() {
		// Back first closes the composer. Then it returns to the previous folder. False means
		// there was nothing to undo, and the caller handles back itself.
		if (isFilterPanelHidden()) {
			setSearchMode(false);
			return true;
		}
		// Возврат в предыдущую папку
		if (folderStack.size() > 0) {
			Element dec = folderStack.pop();
			// The stack holds only ChildElement or null, so this check passes for every popped
			// entry; null returns to the top level.
			if (dec == null || dec instanceof ChildElement) {
				currentFolder = dec == null ? null : (ChildElement) dec;
				setSearchMode(false);
				loadMarksSync(true, -1, true);
				return true;
			}
		}

		return false;
	}

	public void onSearchTextChanged(String text) {
		setSearchMode(true);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK results for request 113 (single pick) or 12 (multiple pick) get through.
		int action = mapKeyToAction(requestCode, resultCode);
		if (action <= 0) {
			return;
		}
		LinkedHashMap<Object, String> picked = new LinkedHashMap<>();
		boolean multiple = action == 2;
		String error = ImagePickResult.errorMessageFor(ImagePickResult.collectImageUris(activity, picked, intent, multiple, 12));
		// A non-empty error from ImagePickResult is shown as a toast and nothing is attached.
		// Otherwise each picked image becomes a preview and the composer opens.
		if (error.length() > 0) {
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
		} else {
			for (Map.Entry<Object, String> entry : picked.entrySet()) {
				addPreview(entry.getKey(), entry.getValue());
			}
			setSearchMode(true);
		}
	}

	public void reopen() {
		isEditing = false;
		reloadView();
		hidePanel();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AppLogger.logVerbose("EMRC", "onRequestPermissionsResult");
		// Only results for the request code stored in mode are handled. A granted read permission
		// opens the gallery; a denial shows a toast.
		if (requestCode == mode) {
			AppLogger.logVerbose("EMRC", "onRequestPermissionsResult code is ok");
			if (SessionManager.isSdkAtLeast(16)) {
				if (ContextCompat.checkSelfPermission(DrawableUtils.getContext(), "android.permission.READ_EXTERNAL_STORAGE") == 0) {
					openMarkGallery();
				} else {
					AppLogger.logWarning("EMRC", "onRequestPermissionsResult ! permission denied !");
					Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Order on resume: apply any pending search text, rebind the alarm panel, refresh the counter
	 * and reset row, then consume the one-time start mark and reload with loadResources set so the
	 * filter headers are rebuilt.
	 */
	public void onResume() {
		SessionManager.logEvent("MARKSTEST", "doOnResume");
		filterCount = 0;
		loadFromStorage();
		initFolderHelper();
		refreshState();
		refreshToggle();
		int serId = startMarkSerId;
		int numId;
		SessionManager.IntPair range;
		// The pending range is consumed only when both serId and numId are set, and then both
		// are reset so it is applied once.
		if (serId >= 0 && (numId = startMarkNumId) >= 0) {
			range = new SessionManager.IntPair(serId, numId);
			startMarkSerId = -1;
			startMarkNumId = -1;
		} else {
			range = null;
		}
		// startMarkId is consumed on every resume, even when selectRowForElement later finds no
		// row.
		int position = startMarkId;
		startMarkId = -1;
		loadMarksAsync(true, position, range, true, true, false);
	}

	/**
	 * Removes the first child of markFlowLayout whose tag equals the key, and its map entry with
	 * it. When no attachment remains, the flow layout is hidden and pathScroll shrinks back.
	 */
	public void removePreview(Object tag) {
		if (tag == null) {
			return;
		}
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
		if (attachedUris.size() == 0) {
			if (markFlowLayout != null) {
				markFlowLayout.setVisibility(View.GONE);
				updateTagsHeight();
			}
		}
	}

	public void clearPreviews() {
		// Empties both the map and the flow layout, so getPreviewCount returns 0 for the next
		// send.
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
		// The index stays within 0 to size-1. currentIndex changes inside the posted Runnable,
		// after setSelection. Example: currentIndex 0 and 3 hits, forward, goes to row 1. Backward
		// from 0 gives -1 and returns false. Without a running search (currentIndex -1) nothing
		// moves.
		int size = allMarks.size();
		int index = this.currentIndex;
		if (index >= 0 && size != 0) {
			if (forward) {
				index++;
			} else {
				index--;
			}
			if (index >= 0 && index < size) {
				if (marksList != null) {
					final int target = index;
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
		// Resets the search id and position and stops the task. With clear set, allMarks is
		// emptied on the UI thread, as runSearch does before it starts a new query.
		boolean wasActive = popupAnchorId >= 0 || this.dialogState != null;
		popupAnchorId = -1;
		currentIndex = -1;
		setLoading(false);
		SearchTask task = this.dialogState;
		if (task != null) {
			task.stop();
		}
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
		// -1 at the top level.
		return folder != null ? folder.getId() : -1;
	}

	public void setTryOpenReminder(boolean tryOpenReminder) {
		this.tryOpenReminder = tryOpenReminder;
	}

	/**
	 * Stops a running search when the screen is no longer visible.
	 */
	public void onStop() {
		cancelSearch(false);
	}

	private void resetList() {
		// Also clears folderStack, so back no longer returns to folders visited earlier.
		folderStack.clear();
		currentIndex = -1;
	}

	private void refreshState() {
		updateCounter();
	}

	private void reloadView() {
		refreshMarks(true);
	}

	/**
	 * Applies a search text given through setInitialSearchText after the views were bound.
	 */
	private void loadFromStorage() {
		if (inputText != null && initialSearchText != null && initialSearchText.length() > 0) {
			showPanel(true, initialSearchText);
			initialSearchText = "";
		}
	}

	public void setExternalMode(boolean externalMode) {
		this.externalMode = externalMode;
	}

	public void setInitialSearchText(String text) {
		initialSearchText = text;
	}


	/**
	 * Stores the widgets and then runs setupViews. setupViews uses many of them, such as
	 * marksList, inputLayout, inputText, sendIcon, colorLayout and flagButton, without null
	 * checks, so those must not be null.
	 */
	public void bindViews(final LinearLayout alarmsLayout, final ImageView alarmIcon, final TextView alarmCaption, 
                          final RelativeLayout alarmCountLayout, final TextView alarmCountText, 
                          final LinearLayout baseLayout, final LinearLayout contentLayout2, 
                          final LinearLayout dropFiltersLayout, final ImageView closeButton, 
                          final LinearLayout colorFilterLayout, final Spinner categorySpinner, 
                          final ImageView categoryArrow, final LinearLayout reminderFilterLayout, 
                          final Spinner spinner, final ImageView reminderFilterArrow, 
                          final LinearLayout controlsLayout, final ImageView iconView, 
                          final LinearLayout inputLayout, final ImageView searchButton, 
                          final LinearLayout loadingLayout, final EditText inputText, 
                          final ImageView loadingIcon, final LinearLayout searchNextLayout, 
                          final ImageView searchNextIcon, final LinearLayout counterLayout, 
                          final TextView counterText, final ImageView nextMatchIcon, 
                          final ImageView prevMatchIcon, final LinearLayout searchCloseLayout, 
                          final ImageView searchCloseIcon, final ScrollView emptyScroll, 
                          final LinearLayout emptyHeaderLayout, final LinearLayout emptyFooterLayout, 
                          final LinearLayout noMarksHint, final TextView titleText, 
                          final TextView noMarksDismiss, final TextView noMarksCaption, 
                          final LinearLayout colorLayout, final TextView colorLabel, 
                          final LinearLayout dateLabel, final TextView noMarksInfoText, 
                          final LinearLayout marksPanel, final LinearLayout footerLayout, 
                          final LinearLayout bottomLayout, final ListView marksList, 
                          final LinearLayout folderLayout, final Spinner fieldSpinner, 
                          final ImageButton flagButton, final ImageButton reminderButton, 
                          final LinearLayout bottomBar, final EditTextWithKeyPrelistener messageInput, 
                          final ImageView attachIcon, final LinearLayout sendLayout, 
                          final ImageView sendIcon, final TextView pathText, 
                          final ScrollView pathScroll, final FlowLayout markFlowLayout, 
                          final RelativeLayout breadcrumbRelativeLayout, final ImageView backIcon, 
                          final LinearLayout preloaderLayout, final ImageView preloaderIcon, 
                          final LinearLayout favoriteLayout, final ImageView favoriteIcon) {

        // Store references to views
        this.alarmsLayout = alarmsLayout;
        this.alarmIcon = alarmIcon;
        this.alarmCaption = alarmCaption;
        this.alarmCountLayout = alarmCountLayout;
        this.alarmCountText = alarmCountText;
        this.baseLayout = baseLayout;
        this.contentLayout2 = contentLayout2;
        this.dropFiltersLayout = dropFiltersLayout;
        this.closeButton = closeButton;
        this.colorFilterLayout = colorFilterLayout;
        this.categorySpinner = categorySpinner;
        this.categoryArrow = categoryArrow;
        this.reminderFilterLayout = reminderFilterLayout;
        this.spinner = spinner;
        this.reminderFilterArrow = reminderFilterArrow;
        this.controlsLayout = controlsLayout;
        this.iconView = iconView;
        this.inputLayout = inputLayout;
        this.searchButton = searchButton;
        this.inputText = inputText;
        this.loadingIcon = loadingIcon;
        this.searchNextLayout = searchNextLayout;
        this.searchNextIcon = searchNextIcon;
        this.counterLayout = counterLayout;
        this.counterText = counterText;
        this.nextMatchIcon = nextMatchIcon;
        this.prevMatchIcon = prevMatchIcon;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseIcon = searchCloseIcon;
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
        this.flagButton = flagButton;
        this.reminderButton = reminderButton;
        this.bottomBar = bottomBar;
        this.messageInput = messageInput;
        this.attachIcon = attachIcon;
        this.sendLayout = sendLayout;
        this.sendIcon = sendIcon;
        this.pathText = pathText;
        this.pathScroll = pathScroll;
        this.markFlowLayout = markFlowLayout;
        this.backIcon = backIcon;
        this.preloaderLayout = preloaderLayout;
        this.preloaderIcon = preloaderIcon;
        this.favoriteLayout = favoriteLayout;
        this.favoriteIcon = favoriteIcon;

        // Set up views
        setupViews();
    }

	/**
	 * Opens (add true) or closes the search panel. Opening resets the search state, fills the
	 * text, and after 100 ms starts LoadAllMarksTask, which lists every mark without filters; the
	 * keyboard appears only when no text was given. Closing cancels the search, reloads the list
	 * and updates the toolbar.
	 */
	public void showPanel(boolean add, String data) {
		if (inputLayout == null) return;
		fixNavWidth();
		this.isEditing = add;
		popupAnchorId = -1;
		currentIndex = -1;
		setLoading(false);
		if (add) {
			if (inputText != null) {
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
                            LoadAllMarksTask task = new LoadAllMarksTask(MarkListView.this);
                            task.execute();
						}
					};
					runnable.run();
					if (inputText != null && (data == null || data.length() <= 0)) {
						BaseActivity.showKeyboard(activity, inputText);
					}
				}
			};
			inputLayout.postDelayed(runnable, 100);
			updateCounter();
		} 
		else {
			cancelSearch(false);
			refreshMarks(true);
			activity.updateToolbar();
		}
		if (contentLayout2 != null) {
			// contentLayout2 is shown only with the panel closed and when canPaste finds marks or
			// folders.
			contentLayout2.setVisibility(canPaste(getCurrentElement(), currentFolder) && !add ? View.VISIBLE : View.GONE);
		}
		// An open composer is closed when the search panel opens.
		if (folderLayout != null && add && isFilterPanelHidden()) {
			setSearchMode(false);
		}
	}

	/**
	 * Moves categorySpinner to position 0 and the reminder spinner to position 2 with the guard
	 * flags raised, then reloads. activeFilterCount and filterMode are not changed by this method.
	 */
	public void resetSpinners() {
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
		// Opens the create-folder dialog for the current folder or element; the callback after
		// creation does nothing.
		FolderDialog.showCreateFolderForGroup(this.activity, getCurrentMark(), new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public Runnable getRefreshRunnable() {
		if (this.onClosed == null) {
			this.onClosed = new Runnable() {
				@Override
				public void run() {
					// Reassigns the folder order, re-sorts both lists with the same comparator the
					// loads use, and redraws.
					MarkManager.updateElementOrder(getCurrentMark(), marks);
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
		// Falls back to the element when no folder is open.
		return this.currentFolder == null ? Catalog.getElement(this.chatId, this.currentElementId) : this.currentFolder;
	}

	public void setLoading(boolean isLoading) {
	    final ImageView loadingIcon = this.loadingIcon;
		if (loadingIcon == null) return;
		
		if (isLoading) {
			// One turn every 2000 ms around the icon's centre, repeated until setLoading(false)
			// clears it.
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

	/**
	 * Non-empty text cancels and clears the current hits, then starts the SearchTask over all
	 * marks of the element. The id from start() becomes popupAnchorId, so handleMessage accepts
	 * only this run's results. Empty or missing text ends the search instead.
	 */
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
			cancelSearch(true);
			if (this.dialogState == null) {
				final Element element = Catalog.getElement(chatId, currentElementId);
				final String sql = SqlQueries.Marks.buildMarkListQuery(element, -1, -1, -1, -1, true);
				RowMapper mapper = new RowMapper() {
					@Override
					public Object mapRow(Cursor cursor) {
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
				// Built on the first search only. Later searches call setQuery on it and keep the
				// element and SQL chosen here.
				this.dialogState = new SearchTask(query, sql, "MRK_TEXT", this.activity.getDatabase(), 10, -1, mapper);
			} 
			else {
                this.dialogState.setQuery(query);
			}
			this.popupAnchorId = this.dialogState.start();
			setLoading(true);
		} 
		else {
			// An empty or missing query clears the selection and reloads only if cancelSearch
			// reports a change; the counter is refreshed either way.
			if (cancelSearch(false)) {
			    refreshMarks(true);
			}
			updateCounter();
		}
	}

	public int mapKeyToAction(int mode, int key) {
		// key is the result code: anything other than -1 (RESULT_OK) gives -1. Request 113 gives 1
		// (one image) and 12 gives 2 (several images).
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
				// Dialog result 0 stores the new time and text, 1 clears both, and any other
				// result keeps the current values. The button is redrawn in every case.
				ReminderDialogs.showSimpleReminderDialog(activity, currentPageId, flagText, true, new ReminderDialogs.ReminderCallback() {
					@Override
					public void onResult(int result, int time, String text) {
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
				// Saving needs text, a colour, a reminder or an attachment; otherwise a toast
				// explains what is missing.
				if (hasAnyFilter()) {
                    String text = getRightId();
                    // A numeric reminder tag becomes the reminder time and the text is dropped. A
                    // non-numeric tag is kept as periodic text only if DateUtils accepts it.
                    // Example: tag "600" gives a time of 600 and no text; a periodic text
                    // DateUtils rejects is dropped and the time stays -1.
                    final int parsed = StringUtils.parseInt(text, -1);
					if (parsed >= 0 || !DateUtils.isValidConfigString(text)) {
						text = null;
					}
					final Element ele = Catalog.getElement(chatId, currentElementId);
					// The body, colour, time and open folder go into createMark. The returned id
					// is then passed to storeMark along with the periodic text.
					final int markId = MarkManager.createMark(ele, getMessageWithAttachments(), getLeftId(), parsed, currentFolder, "", false, null, null, null);
					MarkManager.storeMark(ele, 0, markId, text);
					Toast.makeText(activity, "Пометка сохранена", Toast.LENGTH_SHORT).show();
					activity.updateToolbar();
					// Resets the composer to empty so the next mark starts clean.
					currentPageId = -1;
					flagText = null;
					selectedIndex = -1;
					updateFlagButton(-1);
					updateReminderButton(currentPageId, flagText);
					messageInput.setText("");
					clearPreviews();
					// Clears the filters when they would hide the new mark, and scrolls to it.
					loadMarkState(markId);
					setSearchMode(false);
				}
				else {
					Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
				}
				return;
		}
	}

	/**
	 * Decodes the image and scales it so its longer side is at most getMaxImageSize, keeping its
	 * aspect ratio. It then adds a thumbnail with a delete button to markFlowLayout. Example: max
	 * 200 and an 800 by 400 image give 200 by 100. Null, repeated or non-Uri keys are ignored. The
	 * map entry is added last, so a failure leaves no entry.
	 */
	public void addPreview(final Object uri, final String type) {
		if (uri == null || type == null) return;
		if (attachedUris.containsKey(uri)) return;
		if (!(uri instanceof Uri)) return;
		
		if (!BaseActivity.isAlive(activity)) {
			return;
		}
		try {
			Bitmap bitmap;
			try (InputStream stream = activity.getContentResolver().openInputStream((Uri) uri)) {
				bitmap = BitmapFactory.decodeStream(stream);
			}
			if (bitmap == null) return;
			final int max = DrawableUtils.getInstance().getMaxImageSize();
			final int height = bitmap.getHeight();
			final int width = bitmap.getWidth();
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
			deleteView.setTag(uri);
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view != null) {
						removePreview(view.getTag());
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
		// The holder returned by bindAlarmPanel is stored and passed back on the next call.
		// Tapping the panel opens the element's alarm mark.
		alarmHolder = AlarmPanelHelper.bindAlarmPanel(this.fragment, getCurrentElement(), this.alarmsLayout, this.alarmIcon, this.alarmCaption, this.alarmHolder, this.alarmCountLayout, this.alarmCountText, 
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlarmPanelHelper.openAlarmMark(fragment, currentElementId, chatId, MarkListView.this);
				}
			});
	}

	public void updateTagsHeight() {
		if (markFlowLayout == null || pathScroll == null) return;
		// Uses the flow layout's maximum available height, or 0 when it is hidden. Heights of 0 or
		// less switch pathScroll to WRAP_CONTENT. pathScroll's parent must accept LinearLayout
		// params.
		int height = markFlowLayout.getMaxAvailableHeight();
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
		if (inputLayout != null && inputLayout.getVisibility() == 0) return false;
		return activeFilterCount == 0 && filterMode == 0;
	}

	/**
	 * Same rules as goToMarkFolder. It returns false for folder rows, for marks without an
	 * element, and for marks whose folder is already open in the same element.
	 */
	public boolean canGoToMarkFolder(BaseActivity activity, SearchItem searchItem) {
		if (activity == null || searchItem == null) {
			AppLogger.logError("EMRC", "canGoToMarkFolder input error");
			return false;
		}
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
			if (folder == null && searchItem.categoryLevel == 0) {
				return false;
			}
			if (folder != null && folder.getId() == searchItem.categoryLevel) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs after a send. It returns at once when no colour or reminder filter is set. It reads the
	 * new mark's colour (column 11) and reminder (column 12), mapping the reminder to 0 for none,
	 * 1 for future and 2 for passed. If either differs from the active filter, both filters are
	 * cleared, the spinners reset with guards raised, and the list reloads scrolled to the mark.
	 */
	public void loadMarkState(final int markId) {
		if (this.filterMode == 0 && this.activeFilterCount == 0) return;
		if (markId <= 0) return;
		
		Cursor cursor = null;
		boolean found = false;
		int status = -1, remindType = -1;
		try {
			cursor = DbHelper.queryRaw(SqlQueries.Marks.selectByIncrementElementCat(markId, chatId, currentElementId));
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				found = true;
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
		
		// Example: colour filter 3 and reminder filter 0, with a new mark of colour 3 and no
		// reminder, keep the filters.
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
			this.spinner.setSelection(this.filterMode);
		} finally {
			this.hidden = false;
		}
		setToggleVisible(true);
        refreshMarksFromRow(true, markId);
	}


    /**
     * Reload started by startLoad and handleMessage. The constructor copies the owner's lists,
     * folder, filters and high-water marks, doInBackground works on these copies, and
     * onPostExecute writes everything back. With a filter set it queries matching marks only;
     * otherwise reloadItems rebuilds the folder rows and merges the mark rows.
     */
    public static class SearchLoadTask extends BaseAsyncTask {
        private List<SearchItem> results = new ArrayList<SearchItem>();
        private List<SearchItem> pending = new ArrayList<SearchItem>();
        private MarkListView owner;
        private int chatId;
        private int elementId;
        private int maxRow;
        private int maxKey;
        /**
         * batchSize holds the owner's colour filter, batchOffset the reminder filter and
         * checkRange the favourites toggle.
         */
        private int batchSize;
        private int batchOffset;
        private boolean checkRange;
        private String tagPrefix;
        private SearchItem anchor;
        private String statusText = null;
        private String summary = null;
        private String title = null;
        private Element.ChildElement parentNode;
        private MarkClipboardItem state = null;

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
            this.batchSize = owner.activeFilterCount;
            this.batchOffset = owner.filterMode;
            this.checkRange = owner.favorite;
            this.maxRow = owner.currentFileId;
            this.maxKey = owner.currentElementId2;
            this.tagPrefix = owner.elementLabel;
            this.anchor = null;
            if (owner != null && owner.fragment != null) {
                this.title = owner.fragment.getTagString();
            }
            this.state = owner.pendingMarkClipboard;
        }

        // Non-zero once the load has been cancelled; checked between steps.
        private int cancelState;

        /**
         * Used after a cancel: the owner then gets empty lists and -1 high-water marks, so the
         * next load starts from scratch.
         */
        private void reset() {
            this.parentNode = null;
            this.maxRow = -1;
            this.maxKey = -1;
            this.pending.clear();
            this.results.clear();
        }

        /**
         * Collects the distinct colour ids of the element's marks (0 always first) and turns them
         * into the header image for the colour spinner.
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
         * Linear search of results by mark id. Negative ids and a cancelled load give null.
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

        /**
         * Folder rows from the previous run are removed from results and rebuilt from the child
         * links of the open folder or the element. Mark rows from buildMarkRangeQuery are then
         * added, updated or dropped by id. Finally the folder rows are appended and both lists
         * sorted.
         */
        private void reloadItems(boolean loadAll) {
            if (this.cancelState > 0) {
                return;
            }

            if (loadAll) {
                this.maxKey = -1;
                this.maxRow = -1;
                this.results.clear();
            }
            Element rootElement = Catalog.getElement(this.chatId, this.elementId);
            this.results.removeAll(this.pending);
            if (this.cancelState > 0) {
                return;
            }
            this.pending.clear();
            boolean hasCurrentFolder = false;
            Element currentNode = null;
            int folderOrderNumber = 0;
            int fallbackOrder = 0;
            // A folder with isState11 set is treated as not open, so the element's top level is
            // listed and folderOrderNumber stays 0.
            if (this.parentNode != null && !this.parentNode.isState11()) {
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
                for (Element linkedEl : parentNode.getChildLinks().snapshot()) {
                    if (!(linkedEl instanceof Element.ChildElement) || linkedEl.isState11()) {
                        continue;
                    }
                    if (this.cancelState > 0) {
                        return;
                    }
                    String st = MarkListAdapter.getMarkTitle(linkedEl);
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
                // Folder-up row captioned with the open folder's name. onPostExecute binds it to
                // footerLayout.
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
            // Must come before the sort below, because the comparator orders folder rows by the
            // value assigned here.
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
                        // A row is added when it is not deleted (rowTime at least 0), is not
                        // present yet, and belongs to the open folder (0 at the top level).
                        // Example: row 42, rowTime 0, folder 0, at the top level with no row 42 is
                        // added.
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
                            // a mark received again takes a new row id: its row replaces the item under its server ids
                            this.results.remove(rowInfo);
                            this.results.add(rowInfo);
                            processed = true;
                        } else if (this.cancelState > 0) {
                            return;
                        } else if (existing != null) {
                            if (this.cancelState > 0) {
                                return;
                            }
                            // A known row is updated only while it stays in the same folder. A
                            // deleted row (rowTime -1) or one moved elsewhere is removed.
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
                            AppLogger.logError("EMRC", this.tagPrefix + "!!! not found changed mark with id=" + String.valueOf(id));
                            processed = false;
                        }
                        if (processed) {
                            // Only rows that were added or updated raise the high-water marks.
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
                    // The stored high-water marks and both filter values go into the query
                    // builder.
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
                            // The favourites toggle keeps only rows that
                            // MarkManager.hasPendingMark accepts.
                            if (this.checkRange) {
                                boolean hasPending = MarkManager.hasPendingMark(isDone, category);
                                if (!hasPending) {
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
                // with no high-water marks (the first load, after a cancelled one or event 67) from scratch
                this.reloadItems(this.maxKey < 0 && this.maxRow < 0);
            }
            if (this.cancelState > 0) {
                return null;
            }
            // Both filter headers are rebuilt after every load: colours from the marks, alarm
            // states from getMarkIcons.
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
                // A cancelled run resets its copies first, so the owner receives empty lists
                // rather than half-built ones.
                if (this.cancelState > 0) {
                    this.reset();
                }
                this.copyToOwner();
                this.owner.allMarks.clear();
                this.owner.allMarks.addAll(this.results);
                this.owner.marks.clear();
                this.owner.marks.addAll(this.pending);
                if (this.owner.adapter != null) {
                    this.owner.adapter.notifyDataSetChanged();
                }
                this.owner.updateMarksPanel();
                this.owner.updateFirstFilters(this.statusText, this.summary);
                // The folder-up row goes to footerLayout and the clipboard row to bottomLayout;
                // null hides either one.
                this.owner.bindMarkRow(this.anchor);
                this.owner.bindMarkRow(this.state);
            } finally {
                // Runs in finally, so the waiting key added in onPreExecute is removed even when
                // the activity is gone.
                JobWorker.removeWaitingKey(this.title);
            }
        }

        @Override
        protected void onPreExecute() {
            this.cancelState = 0;
            JobWorker.addWaitingKey(this.title);
            AppLogger.logInfo("EMRC", this.toString() + " onPreExecute");
        }
    }

    public void fixNavWidth() {
        // Runs once: it gives contentLayout2 the full width and the measured height of
        // inputLayout.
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
     * Tells whether the composer holds something to save: text, a positive colour tag, a reminder
     * tag that parses to a positive number, or attachments. Example: empty text, tag "0", a null
     * reminder tag and no images give false, and the send button shows a toast.
     */
    public boolean hasAnyFilter() {
        String messageInputTxt = this.messageInput.getText().toString();
        String flagButtonTag = (String) this.flagButton.getTag();
        int flagButtonTagInt = flagButtonTag != null ? StringUtils.parseInt(flagButtonTag, 0) : 0;
        String reminderButtonTag = (String) this.reminderButton.getTag();
        int reminderButtonTagInt = reminderButtonTag != null ? StringUtils.parseInt(reminderButtonTag, 0) : 0;
        int tagCount = getPreviewCount();
        return messageInputTxt.length() != 0 || flagButtonTagInt > 0 || reminderButtonTagInt > 0 || tagCount > 0;
    }

    public void updateCounter() {
        if (this.inputLayout == null) {
            return;
        }
        // Shows a 1-based "i из n". Example: currentIndex 2 of 5 shows "3 из 5" with both arrows
        // active. At index 4 the down arrow switches to its dark form, because 5 - 4 is not
        // greater than 1.
        boolean elemExists = this.currentIndex >= 0;
        if (this.allMarks.size() <= 0 || !elemExists) {
            this.counterLayout.setVisibility(View.GONE);
        } else {
            String st1 = String.valueOf(this.currentIndex + 1);
            String st2 = String.valueOf(this.allMarks.size());
            this.counterText.setText(String.format("%s из %s", st1, st2));
            TextStyleUtils.setSmallTextSize(this.counterText);
            this.counterLayout.setVisibility(View.VISIBLE);
            boolean hasNext = this.currentIndex >= 0 && this.allMarks.size() - this.currentIndex > 1;
            boolean hasPrevious = this.currentIndex > 0;
            if (this.nextMatchIcon != null) {
                int nextId = hasNext ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                Drawable nextDrawable = DrawableUtils.getDrawable(this.activity, nextId);
                if (nextDrawable != null) {
                    nextDrawable = nextDrawable.getConstantState().newDrawable().mutate();
                    WebCompat.setBackgroundCompat(this.nextMatchIcon, nextDrawable);
                }
            }
            if (this.prevMatchIcon != null) {
                int prevId = hasPrevious ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                Drawable prevDrawable = DrawableUtils.getDrawable(this.activity, prevId);
                if (prevDrawable != null) {
                    prevDrawable = prevDrawable.getConstantState().newDrawable().mutate();
                    WebCompat.setBackgroundCompat(this.prevMatchIcon, prevDrawable);
                }
            }
        }
    }


	/**
	 * Reload used on resume, on folder changes and on filter changes. It follows the same copy,
	 * query and write-back scheme as SearchLoadTask. request and position choose a row to scroll
	 * to, loadResources rebuilds the filter headers, and silent skips the adapter update.
	 */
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
		private MarkClipboardItem savedState = null;
		// Non-zero aborts loading at the next check.
		private int cancelled;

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
			if (view != null && view.fragment != null) {
				this.filterIds = view.fragment.getTagString();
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
		 * Same colour collection as SearchLoadTask.buildStatus, feeding the colour spinner's
		 * header image.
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
		 * Linear search of the copied rows by id. Negative ids and a cancelled load give null.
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
		 * Rebuilds the folder rows of the open level and merges the mark rows from
		 * buildMarkRangeQuery by id. When fullReload is set it empties the copies and clears both
		 * high-water marks before querying.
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
			marks.removeAll(folderMarks);
			if (cancelled > 0)
				return;
			folderMarks.clear();
			Element ownMarkFolders = parent;
			int grandFolderNumber = 0;
			int parentFolderId = 0;
			boolean hasFolderUpItem = false;
			// A folder with isState1 set is not opened; its element's top level is listed instead.
			if (folder != null && !folder.isState1()) {
				ownMarkFolders = folder;
				hasFolderUpItem = true;
				parentFolderId = ownMarkFolders.getId();
				Element grandFolder = ownMarkFolders.getFirstChild();
				grandFolderNumber = grandFolder instanceof ChildElement ? grandFolder.getId() : 0;
			}
			if (cancelled > 0)
				return;
			SessionManager.logEvent("MARKSTEST", "before ownMarkFolders");
			if (ownMarkFolders != null) {
				for (Element element : ownMarkFolders.getChildLinks().snapshot()) {
					if (element instanceof ChildElement && !element.isState1()) {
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
				// Folder-up row captioned with the open folder's name. Its categoryLevel is the id
				// of the folder's first child when that child is a ChildElement, else 0.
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
						boolean hasNewMark = flagId >= 0;
						// True for a row that is not deleted, is not listed yet, and belongs to
						// the open folder (0 at the top level). Example: row 42, flag 0, folder 0,
						// at the top level with no row 42 becomes a new item.
						boolean folderChanged = hasNewMark && mark == null && categoryLevel == parentFolderId;
						boolean changedMark = false;
						if (!folderChanged) {
							if (cancelled > 0)
								return;
							if (mark != null) {
								if (cancelled > 0)
									return;
								// A known row keeps its place only while it stays in the same
								// folder and is not deleted; otherwise it is dropped.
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

		private void saveState() {
			if (view == null)
				return;
			view.currentFolder = folder;
			view.currentFileId = maxPriority;
			view.currentElementId2 = maxMarkId;
		}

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
			// Callers always reload; a set flag, reminder or favourites filter still takes the
			// filtered query below instead of the whole folder.
			if (reloadFolder && minFlag <= 0 && minReminder <= 0 && !filterByDate) {
				reloadMarks(true);
			} else {
				// This branch always starts from empty rows and cleared high-water marks, so it
				// rebuilds instead of merging.
				marks.clear();
				maxPriority = -1;
				maxMarkId = -1;
				Element parent = Catalog.getElement(elementId, elementType);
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
								// The favourites toggle keeps only rows that
								// MarkManager.hasPendingMark accepts.
								if (filterByDate && !MarkManager.hasPendingMark(number, factor))
									continue;
								// Rows with a negative column 3 are logged as deleted and skipped.
								boolean isMark = labelId >= 0;
								if (isMark) {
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
				if (reloadFolder && !restoreSelection) {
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
					if (view.selectRowForElement(position, request)) {
						view.startMarkNumId = -1;
						view.startMarkSerId = -1;
						view.startMarkId = -1;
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
				// The folder-up row goes to footerLayout and the saved clipboard entry to
				// bottomLayout.
				view.bindMarkRow(navigationItem);
				view.bindMarkRow(savedState);
			} finally {
				JobWorker.removeWaitingKey(filterIds);
			}
		}

		@Override
		protected void onPreExecute() {
			this.cancelled = 0;
			JobWorker.addWaitingKey(filterIds);
			AppLogger.logInfo("MARKSTEST", toString() + " onPreExecute");
		}
	}



    /**
     * Loads every mark of the element, with no folders and no filters, for the search panel opened
     * by showPanel. It then swaps them into allMarks, clears marks and hides the footer and
     * clipboard rows.
     */
    public static class LoadAllMarksTask extends BaseAsyncTask {
        // Positive once loading should stop; checked between rows and steps.
        private int cancelRequested;
        private List<SearchItem> marks = new ArrayList<>();
        private String flagList = null;
        private String rflagList = null;
        private String releaseKey = null;
        private MarkListView owner;
        private int chatId;
        private int currentElementId;

        public LoadAllMarksTask(MarkListView view) {
            super();
            owner = view;
            chatId = view.chatId;
            currentElementId = view.currentElementId;
            String allMarksText = view.elementLabel;
        }

        private void clearLists() {
            marks.clear();
        }

        private String getFlagSetForFilter() {
            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(Integer.valueOf(0));
            Cursor cursor = null;

            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectColorsForElement(chatId, currentElementId));
                if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
                    do {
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

                if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
                    do {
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

                        // Rows with a negative column 3 are logged as deleted and skipped.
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
            Collections.sort(marks, new MarkOrderComparator());

            SessionManager.logEvent("MARKSTEST","after no reload folder marks sort");
            if (cancelRequested > 0) return null;
            // Both filter headers are rebuilt from the full set of marks.
            flagList = getFlagSetForFilter();

            SessionManager.logEvent("MARKSTEST","after getFlagResourceForFilter");

            rflagList = MarkListView.getMarkIcons(currentElementId, chatId);

            SessionManager.logEvent("MARKSTEST","after getReminderResourceForFilter");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            SessionManager.logEvent("MARKSTEST",toString() + " onPostExecute");
            try {
                if (!isReady()) return;
                if (cancelRequested > 0) {
                    clearLists();
                }

                owner.allMarks.clear();
                owner.allMarks.addAll(marks);
                // The filtered list is emptied and the panel refreshed before the filters are
                // rebuilt, and the clipboard row is bound last so it works on the new allMarks.
                owner.marks.clear();
                owner.updateMarksPanel();

                if (owner.adapter != null) {
                    owner.adapter.notifyDataSetChanged();
                }

                owner.updateFirstFilters(flagList, rflagList);

                // Binding null hides the folder-up row and the clipboard row. pendingMarkClipboard
                // itself is kept, so the next LoadMarksTask or SearchLoadTask shows that row
                // again.
                owner.bindMarkRow((SearchItem) null);
                owner.bindMarkRow((MarkClipboardItem) null);
            } finally {
                JobWorker.removeWaitingKey(releaseKey);
            }
        }
    }

    /**
     * Puts nulls last and folder rows (hasCategory) before marks, ordering folders by ascending
     * sortOrder. Marks with a positive status come before those without; flagged marks are ordered
     * by ascending status, unflagged ones newest first by displayTime. Example: statuses 3, 0 and
     * 1 sort as 1, 3, then the 0 row.
     */
    public static final class MarkOrderComparator implements Comparator<SearchItem> {
        @Override
        public int compare(SearchItem m1, SearchItem m2) {
            if ((m1 == null) && (m2 == null)) return 0;
            if (m2 == null) return -1;
            if (m1 == null) return 1;

            boolean p1 = m1.hasCategory;
            boolean p2 = m2.hasCategory;

            if ((p1) && (!p2)) return -1;
            if ((p2) && (!p1)) return 1;
            // Folders keep the order MarkManager.updateElementOrder gives them.
            if (p1 && m1.sortOrder != m2.sortOrder) return m1.sortOrder < m2.sortOrder ? -1 : 1;

            boolean hasFlag = m1.status > 0;
            boolean emptyFlag = m2.status > 0;

            if (hasFlag != emptyFlag) return  (hasFlag) ? -1 : 1;
            else if (hasFlag) {
                // Folders with the same sortOrder also end up here and are ordered by these status
                // and time rules.
                return m1.status - m2.status;
            } else {
                return m2.displayTime() - m1.displayTime();
            }
        }
    }
}
