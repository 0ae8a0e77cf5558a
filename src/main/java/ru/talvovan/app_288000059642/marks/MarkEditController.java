/*
 * Drives the screen that edits one mark: the text editor with in-text search, image previews of
 * attachments, a type spinner, a reminder, a favorite link back to the source message, and the
 * save and delete flows that go through MarkManager. The host builds it with the mark's ids and
 * stored values, then hands every view to bindAllViews, whose bindViews wires the listeners and
 * loads those values into the widgets. The stored values in the original* fields, reminderTag and
 * originalText form a baseline; collectState compares the widgets against it to choose between
 * doing nothing, saving or offering deletion. The chosen type and reminder live in the tags of the
 * two spinners and are read back through getSelectedType and getReminderTag. The host forwards
 * lifecycle, menu, permission, activity-result and Handler messages to the public on* and handle*
 * methods.
 */
package ru.talvovan.app_288000059642.marks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.OneElementActivity;
import ru.talvovan.app_288000059642.OtherUserActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.WebAppUrlActivity;
import ru.talvovan.app_288000059642.adapters.MarkFilterAdapter;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.bbcode.ResourceUrls;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.callbacks.PointProvider;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BbCodeBuilder;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.CameraUtils;
import ru.talvovan.app_288000059642.utils.ChoiceSet;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.ImagePickResult;
import ru.talvovan.app_288000059642.utils.LinkClickHandler;
import ru.talvovan.app_288000059642.utils.LinkTouchMovementMethod;
import ru.talvovan.app_288000059642.utils.DateUtils;
import ru.talvovan.app_288000059642.utils.ReminderDialogs;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class MarkEditController
        implements View.OnClickListener {
    /**
     * Tag set on the ImageView inside each preview row, so that refreshPreviewImages can tell the
     * picture apart from the delete button beside it in the same row.
     */
    private static final String MARK_PREVIEW_IMG_CONTAINER_TAG = "PREVIEW_IMG_TAG";
    private LinearLayout flagLayout;
    private ImageView flagColorImg;
    private TextView flagText;
    private ImageView flagDropdownImg;
    private LinearLayout reminderLayout;
    private ImageView reminderImg;
    private TextView reminderText;
    private ArrayList<SpinnerItem> typeItems;
    private ImageView reminderDropdownImg;
    private ArrayList<SpinnerItem> reminderItems;
    private EditTextWithKeyPrelistener markTextEdit;
    private MarkFilterAdapter typeAdapter;
    private ScrollView scrollView;
    private MarkFilterAdapter reminderAdapter;
    private Button btnSave;
    private Button btnDelete;
    /**
     * Index into matchPositions of the match shown as current, or -1 when none is; updateSearchNav
     * and selectSearchResult keep it in range.
     */
    private int searchIndex;
    private Button btnCancel;
    private LinearLayout alarmLayout;
    private ImageView alarmIcon;
    private TextView alarmText;
    private TextView alarmProlongText;
    private TextView alarmCancelText;
    private ScrollView attachScroll;
    private FlowLayout previewFlow;
    private LinearLayout attachLayout;
    private Spinner reminderSpinner;
    private Spinner typeSpinner;
    private EditText searchInput;
    private LinearLayout searchBar;
    private ImageView searchButton;
    private LinearLayout searchCountLayout;
    private ImageView searchPrevBtn;
    private ImageView searchNextBtn;
    private TextView searchCountText;
    private LinearLayout searchCloseLayout;
    private ImageView searchCloseIcon;
    private LinearLayout attachBtn;
    private ImageView attachImg;
    private ImageView sendBtn;
    private TextView attachMenuText;
    private LinearLayout mediaLayout;
    private LinearLayout favoriteLayout;
    private ImageView favoriteIcon;
    private LinearLayout sourceLayout;
    private TextView sourceText;
    private TextView titleText;
    private TextView folderPathText;
    /**
     * Ids start at -1 so the "no id" checks work: markId below 0 means the mark has not been
     * created yet, and the save paths call createMark instead of updateMark.
     */
    private int markId = -1;
    private int elementId = -1;
    private int messageId = -1;
    private int userId = -1;
    private int elementType = -1;
    private int forumId = -1;
    private Element element = null;
    /**
     * Baseline type; the constructor turns a negative value into 0, and setTypeSelection,
     * confirmSave and handleMessage move it forward after each load or write.
     */
    private int originalType = 0;
    /**
     * Baseline reminder time in seconds, 0 when none; setReminder turns any non-positive input
     * into 0 before storing it here.
     */
    private int originalDateTs = 0;
    /**
     * Baseline periodic reminder config, or null; the constructor drops any value that
     * DateUtils.isValidConfigString rejects.
     */
    private String reminderTag = null;
    /**
     * Modification stamp of the loaded mark; handleMessage compares the database value against it
     * to decide whether a newer copy exists.
     */
    private int originalDate = 0;
    private String originalText = "";
    /**
     * Whether the mark should be linked to a favorite; setFavoriteLink receives it on save and
     * collectState compares it with whether a favorite record exists.
     */
    private boolean favorite = false;
    private PopupWindow flagPopup = null;
    /**
     * Counts touches on the type spinner since the last handled pick; a value of 0 marks a
     * selection as programmatic so it is ignored.
     */
    private int tapCount = 0;
    /**
     * Once true, onStart and onWindowFocusChanged stop scrolling the text back to the top;
     * startSearch sets it so an opening search is not scrolled away.
     */
    private boolean searchActive = false;
    /**
     * Keys are the picked content Uris shown as previews and values are what buildAttachmentsText
     * reads as their MIME type; the map also blocks adding the same Uri twice.
     */
    private LinkedHashMap<Object, String> previewUriMap = new LinkedHashMap<Object, String>();
    /**
     * Image tags that loadAttachments turned into preview rows; handleMessage refreshes a row only
     * if its tag is in this set.
     */
    private HashSet<String> previewTags;
    private boolean ready;
    private boolean headerEnabled;
    /**
     * The same list instance is passed to markTextEdit.setSearchPositions in bindViews. That is why
     * code here clears and refills it instead of assigning a new list.
     */
    private ArrayList<Integer> matchPositions;
    private String searchQuery;
    /**
     * Set by toggleSearch to whether the search bar is open; updateSearchNav and the delayed
     * runnable in toggleSearch test it.
     */
    private boolean loadFinished;
    /**
     * Padding of the mark background nine-patch, held at -1 until initPadding reads it once.
     */
    private int padTop;
    private int padLeft;
    private int padRight;
    private int padBottom;
    private BaseActivity activity;
    private OnSendListener sendListener;
    private OnAlarmSetListener alarmListener;
    private OnCloseListener closeListener;
    private OnDoneListener doneListener;
    private OnModifyListener modifyListener;

    /**
     * Only stores the ids and the stored values as the baseline and clamps them; no view exists
     * yet, so bindAllViews must be called before any method that touches the UI.
     */
    public MarkEditController(BaseActivity activity, int markId, int elementId, int messageId, int userId, int elementType, int originalType, int originalDateTs, String tag, int originalDate, String originalText, int forumId, OnSendListener sendListener, OnAlarmSetListener alarmListener, OnCloseListener closeListener, OnDoneListener doneListener, OnModifyListener modifyListener, PointProvider pointProvider) {
        this.previewTags = new HashSet<String>();
        this.ready = false;
        this.headerEnabled = false;
        this.matchPositions = new ArrayList<Integer>();
        this.searchQuery = "";
        this.loadFinished = false;
        this.padTop = -1;
        this.padLeft = -1;
        this.padRight = -1;
        this.padBottom = -1;
        this.activity = activity;
        this.markId = markId;
        this.elementId = elementId;
        this.messageId = messageId;
        this.userId = userId;
        this.elementType = elementType;
        this.forumId = forumId;
        this.originalType = originalType;
        this.originalDateTs = originalDateTs;
        this.reminderTag = tag;
        this.originalDate = originalDate;
        this.originalText = originalText;
        // Has to stay after elementId and messageId are set, since getAlarmState reads them; the
        // result is true when a favorite record exists for the pair, active or not.
        this.favorite = getAlarmState() >= 0;
        this.sendListener = sendListener;
        this.alarmListener = alarmListener;
        this.closeListener = closeListener;
        this.doneListener = doneListener;
        this.modifyListener = modifyListener;
        // The element is looked up only when both the user id and the element type are
        // non-negative; otherwise it stays null and is passed to MarkManager as null.
        if (this.userId >= 0 && this.elementType >= 0) {
            this.element = Catalog.getElement(userId, elementType);
        }
        if (this.originalType < 0) {
            this.originalType = 0;
        }
        if (this.originalDateTs < 0) {
            this.originalDateTs = 0;
        }
        if (!DateUtils.isValidConfigString(this.reminderTag)) {
            this.reminderTag = null;
        }
    }

    private void onFlagOptionChanged(boolean save) {
    }

    private void initPadding() {
        if (this.activity == null) {
            return;
        }
        if (this.padTop < 0 || this.padLeft < 0 || this.padRight < 0 || this.padBottom < 0) {
            // The resource has to be a nine-patch or this cast throws; getPadding reports false
            // when the drawable has no padding, and then the four fields keep their -1.
            NinePatchDrawable ndPhoto = (NinePatchDrawable) DrawableUtils.getDrawable(this.activity, R.drawable.mark_bg);
            Rect rect = new Rect();
            if (ndPhoto.getPadding(rect)) {
                this.padTop = Math.abs(rect.top);
                this.padLeft = Math.abs(rect.left);
                this.padRight = Math.abs(rect.right);
                this.padBottom = Math.abs(rect.bottom);
            }
            if (this.scrollView != null) {
                // Left and right padding follow the background, while top and bottom are fixed at
                // 1.25 dp and 2.5 dp turned into pixels for this screen.
                int topPad = TextStyleUtils.dpToPx(1.25f, this.activity);
                int bottomPad = TextStyleUtils.dpToPx(2.5f, this.activity);
                this.scrollView.setPadding(this.padLeft, topPad, this.padRight, bottomPad);
            }
        }
    }

    private void updateSourceView() {
        // The source row appears only when a favorite record for (elementId, messageId) exists and
        // is active; 0 and 8 are View.VISIBLE and View.GONE.
        MarkManager.MarkRecord mr = MarkManager.findFavorite(new SessionManager.IntPair(this.elementId, this.messageId));
        boolean hasMark = mr != null ? mr.isActive() : false;
        if (hasMark && this.sourceText != null) {
            this.sourceText.setText("\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0443");
        }
        if (this.sourceLayout != null) {
            this.sourceLayout.setVisibility(hasMark ? 0 : 8);
        }
    }

    private int getAlarmState() {
        // Returns three states: -1 when either id is not positive or no record exists, 0 for an
        // inactive record and 1 for an active one. Callers that test for a value of at least 0
        // only ask whether a record exists.
        if (this.elementId > 0 && this.messageId > 0) {
            MarkManager.MarkRecord mr = MarkManager.findFavorite(new SessionManager.IntPair(this.elementId, this.messageId));
            if (mr == null) {
                return -1;
            }
            return mr.isActive() ? 1 : 0;
        }
        return -1;
    }

    private void attachFromCamera() {
        // The picture comes back through onActivityResult, where resolveRequest handles request
        // code 12 as the camera kind.
        CameraUtils.openCameraActivity(this.activity, "MEAct", "\u041f\u043e\u043c\u0435\u0442\u043a\u0430");
    }

    private void attachFromGallery() {
        // Request code 114 is what resolveRequest maps to kind 1, the gallery pick, when the
        // result returns in onActivityResult.
        CameraUtils.openGalleryActivity(this.activity, 114, "MEAct");
    }

    /**
     * Refreshes the match counter and the look of the up and down arrows from matchPositions and
     * the part of markTextEdit scrolled into view. It does nothing while the search bar is closed or
     * before the editor has a layout. With no matches or an empty query it hides the counter.
     */
    private void updateSearchNav() {
        if (!this.loadFinished) {
            return;
        }
        if (this.markTextEdit == null) {
            return;
        }
        if (this.matchPositions.size() != 0 && this.searchQuery != null && this.searchQuery.length() != 0) {
            // The layout is null until the editor has been measured and laid out, so nothing can
            // be placed before then.
            Layout layout = this.markTextEdit.getLayout();
            if (layout == null) {
                return;
            }
            Rect vis = new Rect();
            this.markTextEdit.getLocalVisibleRect(vis);
            // Narrows the visible area to lines shown in full: a line cut at the top or bottom
            // edge is skipped. Example: with the visible top at 50 and the line there spanning 40
            // to 60, firstLine moves one line down because 40 is below 50.
            int firstLine = layout.getLineForVertical(vis.top);
            int lastLine = layout.getLineForVertical(vis.bottom);
            if (layout.getLineTop(firstLine) < vis.top) {
                ++firstLine;
            }
            if (layout.getLineBottom(lastLine) > vis.bottom) {
                --lastLine;
            }
            // If less than one full line is shown, lastLine can fall to -1 and the counter is left
            // as it was.
            if (firstLine >= 0 && lastLine >= 0) {
                int firstChar = layout.getLineStart(firstLine);
                int lastChar = layout.getLineEnd(lastLine);
                int searchIndexLocal = this.searchIndex;
                int currentPos;
                // The current index is kept only if it is in range and its match starts inside the
                // visible characters; otherwise a new one is picked below. The assignment to
                // currentPos happens only after the range checks pass.
                if (searchIndexLocal < 0 || searchIndexLocal >= this.matchPositions.size() || (currentPos = this.matchPositions.get(this.searchIndex)) < firstChar || currentPos > lastChar) {
                    searchIndexLocal = -1;
                }
                if (searchIndexLocal < 0) {
                    // prefer a visible match, then the last one above the view, then the first one below it
                    int afterIndex = -1;
                    int i = 0;
                    // Example: matches at 5, 80 and 200. If characters 60 to 150 are visible, the
                    // loop stops at i = 1. If 100 to 150 are visible, it ends with i = -1, the
                    // last match above at index 1 and the first below at index 2, so index 1 wins.
                    // If only 0 to 3 are visible, index 0 is used as the first match below.
                    while (true) {
                        if (i >= this.matchPositions.size()) {
                            i = -1;
                            break;
                        }
                        int pos = this.matchPositions.get(i);
                        if (pos >= firstChar && pos <= lastChar) {
                            break;
                        }
                        if (pos < firstChar) {
                            searchIndexLocal = i;
                        } else if (pos > lastChar && afterIndex < 0) {
                            afterIndex = i;
                        }
                        ++i;
                    }
                    if (i >= 0) {
                        searchIndexLocal = i;
                    } else if (searchIndexLocal < 0) {
                        searchIndexLocal = afterIndex;
                    }
                }
                this.searchIndex = searchIndexLocal;
                int matchesCount = this.matchPositions.size();
                // The counter is one-based, with "?" in place of the index when none is set.
                // Example: searchIndex 2 with 5 matches shows 3 and 5.
                String label = String.format("%s \u0438\u0437 %s", this.searchIndex >= 0 ? String.valueOf(this.searchIndex + 1) : "?", String.valueOf(matchesCount));
                this.searchCountText.setText(label);
                TextStyleUtils.applyFont(this.searchCountText);
                this.searchCountLayout.setVisibility(0);
                // atBottom is true when a match follows the current one and atTop when one comes
                // before it; these turn the next and previous arrows on. Example: 3 matches at
                // index 2 give 3 - 2 = 1, which is not above 1, so next is off and previous is on.
                boolean atBottom = this.searchIndex >= 0 && matchesCount - this.searchIndex > 1;
                boolean atTop = this.searchIndex > 0;
                boolean single = this.matchPositions.size() == 1;
                // With exactly one match neither flag can be true, so the arrow that points toward
                // the lone match is turned on when that match lies outside the visible lines, and
                // both stay off when it is shown.
                if (!atBottom && !atTop && single) {
                    int matchStart = this.matchPositions.get(0);
                    int cmpStart;
                    if (matchStart > lastChar) {
                        cmpStart = 1;
                    } else if (matchStart < firstChar) {
                        cmpStart = -1;
                    } else {
                        cmpStart = 0;
                    }
                    atBottom = cmpStart == 1;
                    atTop = cmpStart == -1;
                }
                if (this.searchNextBtn != null) {
                    int nextDrawable = atBottom ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                    Drawable drawable = DrawableUtils.getDrawable(this.activity, nextDrawable);
                    if (drawable != null) {
                        // A copy of the drawable is mutated so that changing this button's
                        // background does not change other views that share the same constant
                        // state.
                        drawable = drawable.getConstantState().newDrawable().mutate();
                        WebCompat.setBackgroundCompat(this.searchNextBtn, drawable);
                    }
                    // The click listeners set up in bindViews read this tag and call
                    // navigateSearch only when it is "true".
                    this.searchNextBtn.setTag(atBottom ? "true" : "false");
                }
                if (this.searchPrevBtn != null) {
                    int prevDrawable = atTop ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                    Drawable drawable = DrawableUtils.getDrawable(this.activity, prevDrawable);
                    if (drawable != null) {
                        drawable = drawable.getConstantState().newDrawable().mutate();
                        WebCompat.setBackgroundCompat(this.searchPrevBtn, drawable);
                    }
                    this.searchPrevBtn.setTag(atTop ? "true" : "false");
                }
            }
            return;
        }
        this.searchCountLayout.setVisibility(8);
    }

    /**
     * Builds one row of the type popup, with the icon and color name from MarkListView. The type
     * is stored as a string tag on the clickable layout and parsed back when the row is clicked.
     */
    private void addFilterItem(Context ctx, LinearLayout layout, int markType) {
        if (layout == null || ctx == null) {
            return;
        }
        if (!BaseActivity.isAlive(this.activity)) {
            return;
        }
        LayoutInflater inflater = BaseActivity.getInflater(this.activity);
        View item = inflater.inflate(R.layout.mark_filter_item_layout, null, false);
        ImageView img = (ImageView) item.findViewById(R.id.markFilterImg);
        ImageView animImg = (ImageView) item.findViewById(R.id.markFilterAnimatedImg);
        TextView text = (TextView) item.findViewById(R.id.markFilterText);
        LinearLayout total = (LinearLayout) item.findViewById(R.id.markFilterTotalLayout);
        Drawable icon = DrawableUtils.getDrawable(MarkListView.getUserImageSpec(markType, false));
        img.setImageDrawable(icon);
        animImg.setVisibility(8);
        TextStyleUtils.setTextSize(text, ctx, TextStyleUtils.baseTextSize * 1.5f);
        text.setText(MarkListView.getColorName(markType));
        text.setPadding(0, 0, TextStyleUtils.dpToPx(5.0f, ctx), 0);
        total.setTag(String.valueOf(markType));
        total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                // A missing or unparsable tag falls back to type 0; the pick is saved through
                // setTypeSelection and the popup is then closed.
                int type = tag != null ? StringUtils.parseInt(tag, 0) : 0;
                MarkEditController.this.setTypeSelection(type, true);
                MarkEditController.this.showFlagPopup(false);
            }
        });
        layout.addView(item);
    }

    /**
     * Used by the back and up handlers. It returns true when the caller should finish at once, and
     * false when this method has already finished or a dialog will call notifyFinish later. The
     * action values come from collectState: -1 for all fields empty, 0 for no change from the
     * baseline, 1 for a change.
     */
    private boolean confirmSaveChanges() {
        final boolean hasMark = this.markId >= 0;
        final MarkState state = this.collectState();
        int action = state.action;
        if (action != -1) {
            if (action != 1) {
                return true;
            }
            String content;
            boolean unchanged;
            if (hasMark) {
                content = state.content;
                // When the text equals the baseline, only the type, reminder or favorite differ,
                // so they are written without asking. A new mark cannot take this path, because
                // unchanged is false whenever there is no mark.
                unchanged = this.originalText.equals(content);
            } else {
                content = "";
                unchanged = false;
            }
            if (unchanged) {
                if (hasMark) {
                    MarkManager.updateMark(this.element, this.markId, content, state.typeId, state.dateValue);
                    MarkManager.storeMark(this.element, this.elementId, this.messageId, state.dateText);
                    MarkManager.setFavoriteLink(this.element, this.elementId, this.messageId, this.favorite, null, null, null, null, null);
                    this.notifyModified();
                    this.notifyFinish();
                }
            } else {
                // In the listener, choice 2 saves and finishes, -3 finishes without saving, and
                // any other value returns and leaves the screen open.
                ChoiceSet dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u0432 \u0442\u0435\u043a\u0441\u0442\u0435 \u043f\u043e\u043c\u0435\u0442\u043a\u0438?", 2, -3, -1);
                DialogActivity.showDialog(this.activity, dlgChoice, new ChoiceSet.OnChoiceListener() {

                    @Override
                    public void onChoice(ChoiceSet item, int choice) {
                        if (choice != -3) {
                            if (choice != 2) {
                                return;
                            }
                            if (!hasMark) {
                                // The folder is looked up in the root category only for a positive
                                // forumId; otherwise the mark is created with no folder.
                                Element.ChildElement chEl = MarkEditController.this.forumId > 0
                                        ? (Element.ChildElement) MarkManager.getRootCategory().get(MarkEditController.this.forumId) : null;
                                // The id returned by createMark is kept so that later saves update
                                // this mark and notifyModified can report it.
                                MarkEditController.this.markId = MarkManager.createMark(MarkEditController.this.element, MarkEditController.this.getText(true), state.typeId, state.dateValue, chEl, "", false, null, null, null);
                            } else {
                                MarkManager.updateMark(MarkEditController.this.element, MarkEditController.this.markId, MarkEditController.this.getText(true), state.typeId, state.dateValue);
                                MarkManager.storeMark(MarkEditController.this.element, MarkEditController.this.elementId, MarkEditController.this.messageId, state.dateText);
                                MarkManager.setFavoriteLink(MarkEditController.this.element, MarkEditController.this.elementId, MarkEditController.this.messageId, MarkEditController.this.favorite, null, null, null, null, null);
                            }
                            MarkEditController.this.notifyModified();
                        }
                        MarkEditController.this.notifyFinish();
                    }
                }, false);
            }
        } else {
            // With every field empty there is nothing to keep. For a mark that does not exist yet
            // the caller just finishes; for a saved one the dialog offers deletion, and any answer
            // then finishes.
            if (!hasMark) {
                return true;
            }
            ChoiceSet dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e \u043d\u0438 \u043e\u0434\u043d\u043e \u0438\u0437 \u043f\u043e\u043b\u0435\u0439, \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043c\u0435\u0442\u043a\u0443?", 2, -3);
            DialogActivity.showDialog(this.activity, dlgChoice, new ChoiceSet.OnChoiceListener() {

                @Override
                public void onChoice(ChoiceSet item, int choice) {
                    if (choice == 2) {
                        MarkManager.deleteMarkById(MarkEditController.this.element, MarkEditController.this.markId);
                    }
                    MarkEditController.this.notifyFinish();
                }
            }, false);
        }
        return false;
    }

    /**
     * The spinner tag is what getSelectedType reads back, and typeToPosition has to invert the
     * mapRemindLevel mapping used to fill the spinner in bindViews. Called with save false while
     * loading, the type simply becomes the new baseline.
     */
    private void setTypeSelection(int type, boolean save) {
        if (this.typeSpinner != null) {
            if (type < 0) {
                type = 0;
            }
            this.typeSpinner.setTag(String.valueOf(type));
            int position = MarkManager.typeToPosition(type);
            this.typeSpinner.setSelection(position);
            boolean changed = this.originalType != type;
            // A mark that does not exist yet is written by the save paths, so originalType keeps
            // its value and collectState still sees the new type.
            if (save && this.markId < 0) {
                return;
            }
            this.originalType = type;
            // For an existing mark only the type is written, with null text and null date, and
            // only when it differs from the old baseline.
            if (save && changed) {
                MarkManager.updateMark(this.element, this.markId, null, type, null);
                this.notifyModified();
            }
        }
    }

    /**
     * Only changes the field and the icon; toggleFavorite and the save paths are what write the
     * link through setFavoriteLink.
     */
    private void setFavorite(boolean enabled) {
        this.favorite = enabled;
        if (this.favoriteIcon != null) {
            Drawable favIcon = DrawableUtils.getDrawable(String.format("@drawable;vmg_favorites_star%s", enabled ? "" : "_standard"));
            this.favoriteIcon.setImageDrawable(favIcon);
        }
        this.updateSourceView();
    }

    /**
     * Timestamps are in seconds. The reminder spinner's tag holds the timestamp as text when it is
     * positive, otherwise the config string, or null when neither is set; getReminderTag and
     * collectState read it back.
     */
    private void setReminder(int timestampSecs, String config, boolean save) {
        if (this.reminderSpinner != null) {
            boolean reminderEnabled = timestampSecs > 0 || config != null;
            String tag = timestampSecs > 0 ? String.valueOf(timestampSecs) : config;
            // The list is cut down to a single item describing the current state, and the adapter
            // is told so the spinner redraws.
            this.reminderItems.clear();
            if (!reminderEnabled) {
                this.reminderItems.add(new SpinnerItem("\u041d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d", MarkListView.clockIcon(false, false), false, MarkListView.clockIcon(false, false), false));
            } else {
                String text = timestampSecs > 0 ? SearchItem.formatDate(timestampSecs, true) : "\u041f\u0435\u0440\u0438\u043e\u0434\u0438\u0447\u0435\u0441\u043a\u0438";
                this.reminderItems.add(new SpinnerItem(text, MarkListView.clockIcon(true, true), false, MarkListView.clockIcon(true, true), false));
            }
            if (this.reminderAdapter != null) {
                this.reminderAdapter.notifyDataSetChanged();
            }
            this.reminderSpinner.setTag(tag);
            // The alarm strip shows only for a set time that is now or already past, with both
            // sides compared in seconds. Example: a reminder at 1000 with the clock at 2000 shows
            // the strip.
            this.setAlarmVisible(timestampSecs > 0 && timestampSecs <= System.currentTimeMillis() / 1000L);
            // The change test runs before the input is normalized. Example: cancel passes -1
            // against a baseline of 5000, so modified is true, the baseline becomes 0 and 0 is
            // written.
            boolean modified = this.originalDateTs != timestampSecs || !StringUtils.equalsNullable(this.reminderTag, config);
            if (timestampSecs <= 0) {
                timestampSecs = 0;
            }
            this.originalDateTs = timestampSecs;
            this.reminderTag = config;
            if (save && modified) {
                MarkManager.updateMark(this.element, this.markId, null, null, timestampSecs);
                // The time goes through updateMark and the periodic config through storeMark as
                // two separate writes.
                MarkManager.storeMark(this.element, this.elementId, this.messageId, this.reminderTag);
                this.notifyModified();
            }
        }
    }

    private void showFlagPopup(boolean show) {
        // Any open popup is closed first, so at most one exists; a call with false only closes it.
        BaseActivity.dismissPopup(this.flagPopup);
        this.flagPopup = null;
        if (!show) {
            return;
        }
        if (this.flagColorImg != null) {
            BaseActivity act = this.activity;
            LinearLayout layout = new LinearLayout(act);
            layout.setOrientation(1);
            layout.setLayoutParams(new androidx.appcompat.widget.LinearLayoutCompat.LayoutParams(-2, -2));
            // Six rows are added in the fixed order 0, 1, 5, 2, 3, 4 of mark types.
            this.addFilterItem(act, layout, 0);
            this.addFilterItem(act, layout, 1);
            this.addFilterItem(act, layout, 5);
            this.addFilterItem(act, layout, 2);
            this.addFilterItem(act, layout, 3);
            this.addFilterItem(act, layout, 4);
            int[] location = new int[2];
            this.flagColorImg.getLocationOnScreen(location);
            // Both specs are MeasureSpec.UNSPECIFIED with size 0, letting the anchor take its
            // natural size before the popup drops down below it.
            this.flagColorImg.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            this.flagPopup = new PopupWindow(act);
            this.flagPopup.setContentView(layout);
            this.flagPopup.setBackgroundDrawable(DrawableUtils.getDrawable(this.activity, android.R.color.white));
            this.flagPopup.setWidth(-2);
            this.flagPopup.setHeight(-2);
            this.flagPopup.setOutsideTouchable(true);
            this.flagPopup.showAsDropDown(this.flagColorImg);
        }
    }

    private void toggleFavorite() {
        // The link is written right away only for a mark that already exists; for a new mark the
        // flag is written later by the save path through setFavoriteLink.
        boolean next = !this.favorite;
        if (this.markId >= 0) {
            MarkManager.setFavoriteLink(this.element, this.elementId, this.messageId, next, null, null, null, null, null);
        }
        this.setFavorite(next);
    }

    private void notifyModified() {
        // Only ids above 0 are reported, so a mark that has not been created never reaches the
        // listener.
        if (this.markId > 0) {
            SessionManager.logEvent("MARKINCRID", "setModifyResult");
            if (this.modifyListener != null) {
                this.modifyListener.onModified(this.markId);
            }
        }
    }

    private void showReminderMenu() {
        // Gravity 8388613 is Gravity.END; each menu item id is the index of its label and is used
        // to look up the matching entry of relativeTimeOffsets.
        PopupMenu popup = new PopupMenu(this.activity, this.alarmProlongText, 8388613);
        Menu menu = popup.getMenu();
        int index = 0;
        while (index < ReminderDialogs.relativeTimeLabels.length) {
            menu.add(0, index, 0, ReminderDialogs.relativeTimeLabels[index]);
            ++index;
        }
        TextStyleUtils.setMenuTextSize(popup.getMenu(), this.activity);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == null) {
                    return false;
                }
                int itemId = item.getItemId();
                // Ids outside the offsets array are ignored, which covers a label list longer than
                // the offsets list.
                if (itemId < 0 || itemId >= ReminderDialogs.relativeTimeOffsets.length) {
                    return false;
                }
                // x is a Calendar field and y the amount added to it. Example: an entry with x =
                // Calendar.DATE and y = -1 would add one day and then move to the default start
                // time.
                Point point = ReminderDialogs.relativeTimeOffsets[itemId];
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                // a negative amount also means "at the default time of day"
                boolean setTime = point.y < 0;
                int diff = point.y;
                if (diff < 0) {
                    diff = -diff;
                }
                cal.add(point.x, diff);
                if (setTime) {
                    // Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE; fields 13 and
                    // 14 below are SECOND and MILLISECOND, zeroed so the reminder falls on a whole
                    // minute.
                    cal.set(11, ReminderDialogs.getDefaultStartHour());
                    cal.set(12, ReminderDialogs.getDefaultStartMinute());
                }
                cal.set(13, 0);
                cal.set(14, 0);
                int newReminderTs = (int) (cal.getTimeInMillis() / 1000L);
                // The new time replaces any periodic config, which is passed as null, and is saved
                // at once.
                MarkEditController.this.setReminder(newReminderTs, null, true);
                return true;
            }
        });
        popup.show();
    }

    private boolean isLinkedToFavorite() {
        // True only for an active record, the same case in which getAlarmState returns 1.
        MarkManager.MarkRecord markRecord = MarkManager.findFavorite(new SessionManager.IntPair(this.elementId, this.messageId));
        if (markRecord != null) {
            return markRecord.isActive();
        }
        return false;
    }

    /**
     * Runs once from bindAllViews. Listeners and both spinner adapters are set up first, because
     * the baseline is loaded at the end through setTypeSelection, setReminder and setContent, and
     * those need the adapters and tags in place.
     */
    private void bindViews() {
        this.initPadding();
        TextStyleUtils.setTextSize(this.flagText, this.activity, TextStyleUtils.baseTextSize * 1.5f);
        this.flagDropdownImg.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        TextStyleUtils.setTextSize(this.reminderText, this.activity, TextStyleUtils.baseTextSize * 1.5f);
        this.reminderDropdownImg.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        this.setEditorState(this.markTextEdit, false);
        WebCompat.setBackgroundCompat(this.markTextEdit, null);
        TextStyleUtils.styleInput(this.searchInput);
        this.searchInput.setSingleLine(true);
        this.markTextEdit.setSearchPositions(this.matchPositions);
        this.markTextEdit.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {

            @Override
            public boolean onKeyPre(EditText editText, int keyCode, KeyEvent keyEvent) {
                // keyCode 4 is KeyEvent.KEYCODE_BACK. While the keyboard is up, back ends editing;
                // returning false still lets the key go on to its usual handling.
                if (editText != null && editText == MarkEditController.this.markTextEdit && keyCode == 4 && MarkEditController.this.activity != null && MarkEditController.this.activity.keyboardShown) {
                    MarkEditController.this.markTextEdit.finishEditing();
                }
                return false;
            }
        });
        this.markTextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                AppLogger.logVerbose("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
            }
        });
        this.markTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Links are marked again after every edit, since typing can create or break a
                // link.
                StringUtils.applyLinks(editable, true);
                // The search is run again only while a query with matches is active. The list is
                // replaced only if the edited text still contains the query; otherwise the old
                // positions stay and highlighting is turned off.
                if (MarkEditController.this.searchQuery != null && MarkEditController.this.searchQuery.length() != 0 && MarkEditController.this.matchPositions != null && MarkEditController.this.matchPositions.size() != 0 && MarkEditController.this.markTextEdit != null && editable != null) {
                    ArrayList<Integer> newMatches = MarkEditController.this.findMatches(MarkEditController.this.searchQuery, editable);
                    MarkEditController.this.markTextEdit.setShowSelection(false);
                    if (newMatches.size() > 0) {
                        MarkEditController.this.markTextEdit.setSearchStr(MarkEditController.this.searchQuery);
                        // Locks the list shared with the editor, the same way performSearch does
                        // while rebuilding it.
                        synchronized (MarkEditController.this.matchPositions) {
                            MarkEditController.this.matchPositions.clear();
                            MarkEditController.this.matchPositions.addAll(newMatches);
                        }
                        MarkEditController.this.markTextEdit.setShowSelection(true);
                    }
                    MarkEditController.this.updateSearchNav();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
            }
        });
        this.applyEditorStyle();
        this.attachBtn.setVisibility(0);
        // Shared by the attach button and its image. Below SDK 16 the gallery entry does nothing.
        // If READ_EXTERNAL_STORAGE is not granted (0 is PERMISSION_GRANTED), it asks with request
        // code 19, and onRequestPermissionsResult opens the gallery once access is granted.
        View.OnClickListener attachMenuListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<ContextMenus.MenuEntry>();
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_take_photo", StringUtils.getString(R.string.action_camera_attach), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MarkEditController.this.attachFromCamera();
                    }
                }));
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_take_picture", StringUtils.getString(R.string.action_gallery_attach), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (!SessionManager.isSdkAtLeast(16)) {
                            return;
                        }
                        if (ContextCompat.checkSelfPermission(MarkEditController.this.activity, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                            AppLogger.logInfo("OMRC", "need get permissions");
                            ActivityCompat.requestPermissions(MarkEditController.this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 19);
                        } else {
                            MarkEditController.this.attachFromGallery();
                        }
                    }
                }));
                Point sr = MarkEditController.this.activity.getLastTouchPoint();
                // The menu opens at the last touch point reported by the activity, kept inside the
                // screen size.
                ContextMenus.showMenu(menuItems, MarkEditController.this.activity, view, sr.x, sr.y, MarkEditController.this.activity.getScreenWidth(), MarkEditController.this.activity.getScreenHeight(), false);
            }
        };
        this.attachBtn.setOnClickListener(attachMenuListener);
        this.attachImg.setOnClickListener(attachMenuListener);
        View.OnClickListener clearListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closing goes through toggleSearch, which clears the query, the matches and the
                // highlighting as well as hiding the bar.
                MarkEditController.this.toggleSearch(false, null);
            }
        };
        this.searchCloseIcon.setOnClickListener(clearListener);
        this.searchCloseLayout.setOnClickListener(clearListener);
        this.searchPrevBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                if (tag == null) {
                    return;
                }
                if (!tag.equals("true")) {
                    return;
                }
                MarkEditController.this.navigateSearch(false);
            }
        });
        this.searchNextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                if (tag == null) {
                    return;
                }
                if (!tag.equals("true")) {
                    return;
                }
                MarkEditController.this.navigateSearch(true);
            }
        });
        this.searchBar.setVisibility(8);
        // The text of the search input is passed to the listener, not the text of the mark.
        this.sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (MarkEditController.this.sendListener != null) {
                    MarkEditController.this.sendListener.onSend(MarkEditController.this.searchInput.getText().toString());
                }
            }
        });
        this.searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MarkEditController.this.performSearch();
            }
        });
        this.scrollView.setSmoothScrollingEnabled(true);
        this.scrollView.setScrollbarFadingEnabled(false);
        // Each scroll runs updateSearchNav again, so the current match and the arrows follow the
        // lines that are in view.
        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                MarkEditController.this.updateSearchNav();
            }
        });
        // Both rows start hidden; type and reminder are edited through the two spinners set up
        // further down.
        this.flagLayout.setVisibility(8);
        this.reminderLayout.setVisibility(8);
        this.attachScroll.setSmoothScrollingEnabled(true);
        this.attachScroll.setScrollbarFadingEnabled(false);
        // Only the previewFlow's own measure pass resizes the attachment scroll area.
        this.previewFlow.setMeasuredListener(new FlowLayout.MeasuredListener() {

            @Override
            public void onMeasured(View view) {
                if (view == null) {
                    return;
                }
                if (view != MarkEditController.this.previewFlow) {
                    return;
                }
                MarkEditController.this.updatePreviewHeight();
            }
        });
        this.previewFlow.setVisibility(8);
        this.attachLayout.setVisibility(8);
        TextStyleUtils.setTextSize(this.attachMenuText, this.activity, TextStyleUtils.textSizeDefault);
        this.attachMenuText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<ContextMenus.MenuEntry>();
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_take_photo", StringUtils.getString(R.string.action_camera_attach), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MarkEditController.this.attachFromCamera();
                    }
                }));
                menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_take_picture", StringUtils.getString(R.string.action_gallery_attach), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (!SessionManager.isSdkAtLeast(16)) {
                            return;
                        }
                        if (ContextCompat.checkSelfPermission(MarkEditController.this.activity, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                            AppLogger.logInfo("OMRC", "need get permissions");
                            ActivityCompat.requestPermissions(MarkEditController.this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 19);
                        } else {
                            MarkEditController.this.attachFromGallery();
                        }
                    }
                }));
                Point sr = MarkEditController.this.activity.getLastTouchPoint();
                ContextMenus.showMenu(menuItems, MarkEditController.this.activity, view, sr.x, sr.y, MarkEditController.this.activity.getScreenWidth(), MarkEditController.this.activity.getScreenHeight(), false);
            }
        });
        this.alarmText.setIncludeFontPadding(false);
        TextStyleUtils.applyFont(this.alarmText);
        this.alarmProlongText.setIncludeFontPadding(false);
        TextStyleUtils.applyFont(this.alarmProlongText);
        this.alarmCancelText.setIncludeFontPadding(false);
        TextStyleUtils.applyFont(this.alarmCancelText);
        this.alarmLayout.setVisibility(8);
        this.alarmProlongText.setOnClickListener(this);
        this.alarmCancelText.setOnClickListener(this);
        this.mediaLayout.setVisibility(8);
        this.updateSourceView();
        if (this.sourceText != null) {
            this.sourceText.setIncludeFontPadding(false);
            TextStyleUtils.applyFont(this.sourceText);
            // Depends on the type of an active favorite record. "feed_msgs" opens the element with
            // the message position from record.cell. "msgs_with_user" opens the conversation with
            // userId and scrolls to that message. Any other type does nothing, and a missing or
            // inactive record shows a toast.
            this.sourceText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MarkManager.MarkRecord record = MarkManager.findFavorite(new SessionManager.IntPair(MarkEditController.this.elementId, MarkEditController.this.messageId));
                    if (record != null && record.isActive()) {
                        String source = record.type;
                        if (!source.equals("feed_msgs")) {
                            if (source.equals("msgs_with_user")) {
                                int uid = MarkEditController.this.userId;
                                Intent intent = new Intent(MarkEditController.this.activity, OtherUserActivity.class);
                                BundleUtils.putString(intent, "bundle_param_element", Element.formatKey(2, uid));
                                BundleUtils.putBoolean(intent, "from_default", true);
                                BundleUtils.putString(intent, "user_activity", StringUtils.getString(MarkEditController.this.activity, R.string.action_messages_with_user));
                                BundleUtils.putString(intent, "msg_to_scroll_to_on_start", record.cell.toString());
                                BundleUtils.putBoolean(intent, "scroll_to_msg_from_mark", true);
                                BaseActivity.startActivitySafe(MarkEditController.this.activity, intent, String.format("favorite_mark:user_msgs > u=%d msg=%s", uid, record.cell.toString()));
                            }
                        } else {
                            int type = MarkEditController.this.elementType;
                            int id = MarkEditController.this.userId;
                            // Element type 2 opens OtherUserActivity and any other type opens
                            // OneElementActivity; type 10 is passed in the key as 4.
                            boolean isForum = type == 2;
                            Class<?> targetActivity = isForum ? OtherUserActivity.class : OneElementActivity.class;
                            int paramType = type == 10 ? 4 : type;
                            Intent intent = new Intent(MarkEditController.this.activity, targetActivity);
                            BundleUtils.putString(intent, "bundle_param_element", Element.formatKey(paramType, id));
                            BundleUtils.putBoolean(intent, "from_default", true);
                            BaseActivity owner = MarkEditController.this.activity;
                            if (isForum) {
                                BundleUtils.putString(intent, "user_activity", StringUtils.getString(owner, R.string.action_forum_with_user));
                            } else {
                                BundleUtils.putString(intent, "one_element_start_fragment", StringUtils.getString(owner, R.string.action_element_forums));
                            }
                            BundleUtils.putInt(intent, "forum_msg_ser_id", record.cell.x);
                            BundleUtils.putInt(intent, "forum_msg_num_id", record.cell.y);
                            BundleUtils.putBoolean(intent, "scroll_to_msg_from_corresponding_mark", true);
                            BaseActivity.startActivitySafe(MarkEditController.this.activity, intent, String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s", MarkEditController.this.elementType, MarkEditController.this.userId, record.cell.toString()));
                        }
                    } else {
                        Toast.makeText(MarkEditController.this.activity, "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e", 1).show();
                    }
                }
            });
        }
        // Every flag and reminder view, plus the save, delete and cancel buttons, goes through
        // this class's onClick, which tells them apart by view id.
        this.flagLayout.setOnClickListener(this);
        this.flagColorImg.setOnClickListener(this);
        this.flagText.setOnClickListener(this);
        this.flagDropdownImg.setOnClickListener(this);
        this.reminderLayout.setOnClickListener(this);
        this.reminderImg.setOnClickListener(this);
        this.reminderText.setOnClickListener(this);
        this.reminderDropdownImg.setOnClickListener(this);
        this.btnSave.setOnClickListener(this);
        this.btnDelete.setOnClickListener(this);
        this.btnCancel.setOnClickListener(this);
        this.onFlagOptionChanged(false);
        this.typeItems = new ArrayList<SpinnerItem>();
        int i = 0;
        // Position i maps to a type through mapRemindLevel, and onItemSelected maps the position
        // back with the same call, so this order is the spinner's order.
        while (i < 6) {
            int type = MarkManager.mapRemindLevel(i);
            String emptyIcon = MarkListView.getUserImageSpec(type, false);
            this.typeItems.add(new SpinnerItem(MarkListView.getColorName(type), emptyIcon, false, emptyIcon, false));
            ++i;
        }
        this.typeAdapter = new MarkFilterAdapter(this.activity, this.typeItems, this.activity);
        this.typeSpinner.setAdapter(this.typeAdapter);
        // Each touch raises tapCount; onResume and onStart reset it to 0.
        this.typeSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MarkEditController.this.tapCount = MarkEditController.this.tapCount + 1;
                return false;
            }
        });
        this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int n, long l) {
                // react only to selections made by the user's touch
                if (MarkEditController.this.tapCount <= 0) {
                    return;
                }
                // Reset so that the next selection set by code, for example from setTypeSelection,
                // is ignored again.
                MarkEditController.this.tapCount = 0;
                int type = MarkManager.mapRemindLevel(n);
                MarkEditController.this.setTypeSelection(type, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.typeSpinner.setVisibility(0);
        // Three items exist only while the spinner heights are measured below; setReminder, called
        // at the end of this method, cuts the list down to one.
        this.reminderItems = new ArrayList<SpinnerItem>();
        this.reminderItems.add(new SpinnerItem("\u041d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d", MarkListView.clockIcon(false, true), false, MarkListView.clockIcon(false, true), false));
        this.reminderItems.add(new SpinnerItem("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d", MarkListView.clockIcon(true, true), false, MarkListView.clockIcon(true, true), false));
        this.reminderItems.add(new SpinnerItem("\u0410\u043a\u0442\u0438\u0432\u0435\u043d", MarkListView.clockIcon(true, true), true, MarkListView.clockIcon(true, true), true));
        this.reminderAdapter = new MarkFilterAdapter(this.activity, this.reminderItems, this.activity);
        this.reminderSpinner.setAdapter(this.reminderAdapter);
        this.reminderSpinner.setVisibility(0);
        // The spinner cannot be clicked and its touch listener returns true, so the dropdown never
        // opens; lifting the finger (action 1 is ACTION_UP) opens the reminder dialog instead.
        this.reminderSpinner.setClickable(false);
        this.reminderSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == 1) {
                    String configString = MarkEditController.this.getReminderTag();
                    int reminderTs = 0;
                    // A positive number in the tag is a timestamp and clears the config; anything
                    // else goes to the dialog as a config string with time 0.
                    int parsedTs = StringUtils.parseInt(configString, 0);
                    if (parsedTs > 0) {
                        reminderTs = parsedTs;
                        configString = null;
                    }
                    ReminderDialogs.showSimpleReminderDialog(MarkEditController.this.activity, reminderTs, configString, true, new ReminderDialogs.ReminderCallback() {

                        @Override
                        public void onResult(int mode, int newReminderTs, String newConfig) {
                            // Mode 0 applies the chosen values, mode 1 clears the reminder by
                            // passing -1 and null, and any other mode is ignored.
                            if (mode != 0) {
                                if (mode != 1) {
                                    return;
                                }
                                newReminderTs = -1;
                                newConfig = null;
                            }
                            MarkEditController.this.setReminder(newReminderTs, newConfig, true);
                        }
                    });
                }
                return true;
            }
        });
        // Both spinners get the height of the tallest item across the two lists and equal weight,
        // so they line up side by side.
        Point typeSize = MarkFilterAdapter.measureMaxSize(this.typeItems, this.activity, true, this.activity);
        Point reminderSize = MarkFilterAdapter.measureMaxSize(this.reminderItems, this.activity, true, this.activity);
        int maxHeight = Math.max(typeSize.y, reminderSize.y);
        LinearLayout.LayoutParams lpType = (LinearLayout.LayoutParams) this.typeSpinner.getLayoutParams();
        lpType.height = maxHeight;
        lpType.weight = 1.0f;
        this.typeSpinner.setLayoutParams(lpType);
        LinearLayout.LayoutParams lpReminder = (LinearLayout.LayoutParams) this.reminderSpinner.getLayoutParams();
        lpReminder.height = maxHeight;
        lpReminder.weight = 1.0f;
        this.reminderSpinner.setLayoutParams(lpReminder);
        // Loads the baseline with save false, so nothing is written and modified is not reported
        // while the screen opens.
        this.setTypeSelection(this.originalType, false);
        this.setReminder(this.originalDateTs, this.reminderTag, false);
        if (this.markTextEdit != null) {
            this.setContent(this.originalText, true);
            this.markTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v2, int actionId, KeyEvent event) {
                    // Action id 6 is EditorInfo.IME_ACTION_DONE; returning false keeps the default
                    // handling.
                    if (actionId == 6) {
                        MarkEditController.this.onSearchAction(false);
                    }
                    return false;
                }
            });
        }
        this.markTextEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v2, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                AppLogger.logVerbose("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d", l, t, r, b, ol, ot, or, ob));
            }
        });
        this.markTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s2, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s2, int start, int before, int count) {
            }
        });
        this.setFavorite(this.favorite);
        View.OnClickListener favoriteClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Runs only for an active favorite record, and first asks whether the linked
                // message is still in favorites, a check that depends on the record type. For a
                // type other than "feed_msgs" and "msgs_with_user", record.text is opened as a
                // URL, with a toast when it is empty, and the message counts as not in favorites.
                if (MarkEditController.this.isLinkedToFavorite()) {
                    final MarkManager.MarkRecord record = MarkManager.findFavorite(new SessionManager.IntPair(MarkEditController.this.elementId, MarkEditController.this.messageId));
                    boolean inFavorites;
                    if (record != null && record.isActive()) {
                        String source = record.type;
                        if (source.equals("feed_msgs")) {
                            int type = MarkEditController.this.elementType;
                            int id = MarkEditController.this.userId;
                            SessionManager.IntPair key = record.cell;
                            inFavorites = ForumModule.isFavorite(type, id, key.x, key.y);
                        } else if (source.equals("msgs_with_user")) {
                            SessionManager.IntPair key = record.cell;
                            // The same value 123 is passed to OnlineTable.saveEmptyMessage below;
                            // the two calls must agree.
                            inFavorites = OnlineTable.hasPendingValue(123, key.x, key.y);
                        } else {
                            String url = record.text;
                            if (StringUtils.isEmpty(url)) {
                                Toast.makeText(MarkEditController.this.activity, "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u0430 \u0441\u0441\u044b\u043b\u043a\u0430", 1).show();
                            } else {
                                Intent intent = new Intent(MarkEditController.this.activity, WebAppUrlActivity.class);
                                BundleUtils.putString(intent, "web_app_title_param", "\u0421\u0441\u044b\u043b\u043a\u0430 \u043a \u043f\u043e\u043c\u0435\u0442\u043a\u0435");
                                BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(url, ""));
                                BundleUtils.putString(intent, "web_app_own_urls_param", "");
                                BundleUtils.putString(intent, "web_app_element_ids_param", "");
                                BaseActivity.startActivitySafe(MarkEditController.this.activity, intent, "mark:goToUrl");
                            }
                            inFavorites = false;
                        }
                    } else {
                        inFavorites = false;
                    }
                    ChoiceSet dlgChoice;
                    BaseActivity owner;
                    ChoiceSet.OnChoiceListener listener;
                    // In favorites: the dialog offers to remove the message from its source list.
                    // Otherwise it offers to restore the link, which on choice 2 writes
                    // setFavoriteLink with true.
                    if (inFavorites) {
                        dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u0423\u0431\u0440\u0430\u0442\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0438\u0437 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u044b\u0445?", 2, -3);
                        owner = MarkEditController.this.activity;
                        listener = new ChoiceSet.OnChoiceListener() {

                            @Override
                            public void onChoice(ChoiceSet choice, int which) {
                                boolean removed;
                                if (which == 2) {
                                    // record is the final copy captured when the dialog opened, so
                                    // the check uses the state from that moment.
                                    if (record != null && record.isActive()) {
                                        removed = true;
                                        String recordSource = record.type;
                                        if (!recordSource.equals("feed_msgs")) {
                                            if (recordSource.equals("msgs_with_user")) {
                                                SessionManager.IntPair key = record.cell;
                                                OnlineTable.saveEmptyMessage(123, key.x, key.y);
                                            }
                                        } else {
                                            SessionManager.IntPair key = record.cell;
                                            ForumModule.removeFavorite(key.x, key.y, MarkEditController.this.elementType, MarkEditController.this.userId);
                                        }
                                    } else {
                                        removed = false;
                                    }
                                } else {
                                    removed = false;
                                }
                                // Flips favorite, which was true in this branch, and writes it at
                                // once for a saved mark.
                                if (removed) {
                                    MarkEditController.this.toggleFavorite();
                                }
                            }
                        };
                    } else {
                        dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0443 \u043a \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u043c\u0443?", 2, -3);
                        owner = MarkEditController.this.activity;
                        listener = new ChoiceSet.OnChoiceListener() {

                            @Override
                            public void onChoice(ChoiceSet choice, int which) {
                                if (which == 2 && record != null && record.isActive()) {
                                    MarkManager.setFavoriteLink(MarkEditController.this.element, MarkEditController.this.elementId, MarkEditController.this.messageId, true, null, null, null, null, null);
                                    MarkEditController.this.setFavorite(true);
                                }
                            }
                        };
                    }
                    DialogActivity.showDialog(owner, dlgChoice, listener, false);
                } else if (!MarkEditController.this.favorite) {
                    ChoiceSet dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u041d\u0435\u043b\u044c\u0437\u044f \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0443 \u043a \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u043c\u0443, \u0440\u0430\u043d\u0435\u0435 \u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0438 \u043d\u0435 \u0431\u044b\u043b\u043e.", 0);
                    DialogActivity.showDialog(MarkEditController.this.activity, dlgChoice, new ChoiceSet.OnChoiceListener() {

                        @Override
                        public void onChoice(ChoiceSet choice, int which) {
                        }
                    }, false);
                }
            }
        };
        if (this.favoriteLayout != null) {
            this.favoriteLayout.setOnClickListener(favoriteClick);
        }
        if (this.favoriteIcon != null) {
            this.favoriteIcon.setOnClickListener(favoriteClick);
        }
    }

    public void updateHeader() {
        // Stays a no-op until setHeaderEnabled(true), and setInfoViews has to supply the two text
        // views first.
        if (!this.headerEnabled) {
            return;
        }
        View.OnClickListener openMarks = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                BaseActivity.openElementMarks(MarkEditController.this.activity, MarkEditController.this.element, false);
            }
        };
        if (this.titleText != null) {
            // The title gets a " >" suffix for a mark on a user message; the title, its
            // LinearLayout parent and the folder path all open the element's mark list.
            String title = MarkManager.isUserMessageMark(this.elementId, this.messageId)
                    ? String.format("%s >", "\u041f\u043e\u043c\u0435\u0442\u043a\u0430")
                    : "\u041f\u043e\u043c\u0435\u0442\u043a\u0430";
            this.titleText.setText(title);
            this.titleText.setVisibility(0);
            this.titleText.setOnClickListener(openMarks);
            ViewParent parent = this.titleText.getParent();
            if (parent != null && parent instanceof LinearLayout) {
                ((LinearLayout) parent).setOnClickListener(openMarks);
            }
        }
        if (this.folderPathText != null) {
            String path = SearchItem.categoryPath(this.element, this.forumId);
            this.folderPathText.setText(path);
            this.folderPathText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // An empty folder path is hidden; a long one is shortened in the middle so both ends
            // stay readable.
            this.folderPathText.setVisibility(path.length() <= 0 ? 8 : 0);
            this.folderPathText.setOnClickListener(openMarks);
        }
    }

    public void updatePreviewHeight() {
        // Height 0 is used while the flow is GONE, and a non-positive height becomes WRAP_CONTENT
        // (-2). Example: a maximum of 300 px gives the scroll area exactly 300 px, while a hidden
        // flow gives wrap content.
        if (this.previewFlow != null && this.attachScroll != null) {
            int h = this.previewFlow.getMaxAvailableHeight();
            if (this.previewFlow.getVisibility() == 8) {
                h = 0;
            }
            this.attachScroll.setLayoutParams(new LinearLayout.LayoutParams(-1, h <= 0 ? -2 : h));
        }
    }

    public void applyEditorStyle() {
        // Font and size come from the app settings; onResume calls this again so a changed setting
        // takes effect.
        if (this.markTextEdit != null) {
            TextStyleUtils.setFont(this.markTextEdit, TextStyleUtils.getTypeface(this.activity));
            float textSize = TextStyleUtils.toPx(FontSettingsController.getContactsUserNameSize(), this.activity);
            TextStyleUtils.setTextSizePx(this.markTextEdit, textSize);
        }
    }

    public int refreshPreviewImages(String tag) {
        // Only rows whose tag equals the given string are changed, and within them only the child
        // tagged as the preview image gets a fresh drawable from loadPreview. The count of
        // replaced images becomes handleMessage's result.
        if (this.previewFlow != null && this.previewFlow.getChildCount() != 0 && tag != null && tag.length() != 0) {
            int childCount = this.previewFlow.getChildCount();
            int imgCount = 0;
            for (int i = 0; i < childCount; ++i) {
                View child = this.previewFlow.getChildAt(i);
                if (child == null) {
                    continue;
                }
                Object childTag = child.getTag();
                if (childTag != null && childTag instanceof String && ((String) childTag).equals(tag) && child instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) child;
                    for (int ii = 0; ii < container.getChildCount(); ++ii) {
                        View child1 = container.getChildAt(ii);
                        if (child1 != null && child1.getTag() != null && child1.getTag().equals(MARK_PREVIEW_IMG_CONTAINER_TAG)) {
                            ((ImageView) child1).setImageDrawable(this.loadPreview(tag));
                            ++imgCount;
                        }
                    }
                }
            }
            return imgCount;
        }
        return 0;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setEditorState(EditText editor, boolean enabled) {
    }

    public boolean hasChanges(String currentText) {
        // Null on either side counts as empty. Example: a null baseline against "" gives false.
        return !StringUtils.orDefault(this.originalText, "").equals(StringUtils.orDefault(currentText, ""));
    }

    public boolean addPreviewImage(String imgTag) {
        // Adds a row for an image URL found in the mark text. It returns false for an empty tag, a
        // dead activity, or when loadPreview gives no drawable. The row's String tag is what
        // buildAttachmentsText and getImagesXml read as a URL image.
        if (imgTag != null && imgTag.length() != 0) {
            final BaseActivity act = this.activity;
            if (!BaseActivity.isAlive(act)) {
                return false;
            }
            Drawable drawable = this.loadPreview(imgTag);
            if (drawable != null) {
                // The child count is read before the row is added, so it is the index the new row
                // will have.
                String slideTag = ResourceUrls.slideUrl(ResourceUrls.listUrl(null, this.elementType, this.userId), this.previewFlow.getChildCount());
                int imgSize = Math.max(DrawableUtils.getScreenSize().width, DrawableUtils.getScreenSize().height);
                int dp10 = TextStyleUtils.dpToPx(10.0f, act);
                final LinearLayout row = new LinearLayout(act);
                // Row height is the longer side of the screen plus 10 dp of padding above and
                // below, matching the bound that loadPreview scales the image to.
                row.setLayoutParams(new LinearLayout.LayoutParams(-2, imgSize + dp10 * 2));
                row.setTag(imgTag);
                row.setOrientation(0);
                row.setGravity(16);
                row.setPadding(dp10, dp10, dp10, dp10);
                ImageView imgContainer = new ImageView(act);
                imgContainer.setImageDrawable(drawable);
                imgContainer.setTag(MARK_PREVIEW_IMG_CONTAINER_TAG);
                imgContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            ViewParent parent = view.getParent();
                            if (parent != null && parent instanceof View) {
                                // The index is looked up when the image is clicked, so it stays
                                // correct after other rows have been deleted.
                                int idx = MarkEditController.this.previewFlow.indexOfChild((ViewGroup) parent);
                                if (idx >= 0) {
                                    LinkClickHandler.openUrl(ResourceUrls.slideUrl(ResourceUrls.listUrl(null, MarkEditController.this.elementType, MarkEditController.this.userId), idx), act, null, -1, -1, false);
                                }
                            }
                        }
                    }
                });
                ImageView delete = new ImageView(act);
                delete.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
                delete.setPadding(dp10, 0, 0, 0);
                delete.setTag(slideTag);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            ChoiceSet choice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435?", 2, -1);
                            DialogActivity.showDialog(act, choice, new ChoiceSet.OnChoiceListener() {

                                @Override
                                public void onChoice(ChoiceSet item, int choice) {
                                    if (choice == 2) {
                                        MarkEditController.this.previewFlow.removeView(row);
                                        MarkEditController.this.hidePreviewIfEmpty();
                                    }
                                }
                            }, false);
                        }
                    }
                });
                row.addView(imgContainer);
                row.addView(delete);
                if (this.previewFlow != null) {
                    this.previewFlow.addView(row);
                    this.previewFlow.setVisibility(0);
                }
                return true;
            }
        }
        return false;
    }

    public void addUriPreview(Object uri, String fileName) {
        // The Uri key blocks adding the same picture twice. The second argument is stored as the
        // map value, which buildAttachmentsText later reads as a MIME type.
        if (uri != null && fileName != null && !this.previewUriMap.containsKey(uri) && uri instanceof Uri) {
            final BaseActivity act = this.activity;
            if (!BaseActivity.isAlive(act)) {
                return;
            }
            try {
                InputStream in = act.getContentResolver().openInputStream((Uri) uri);
                Bitmap bm;
                try {
                    bm = BitmapFactory.decodeStream(in);
                } finally {
                    // The input stream is closed even if decoding throws.
                    closeQuietly(in);
                }
                int imgSize = Math.max(DrawableUtils.getScreenSize().width, DrawableUtils.getScreenSize().height);
                int bmH = bm.getHeight();
                int bmW = bm.getWidth();
                // A picture larger than the screen's longer side is scaled down with its aspect
                // ratio kept. Example: 4000x3000 with a bound of 1920 becomes 1920 by 3000 * 1920
                // / 4000 = 1440, using integer division.
                if (Math.max(bmH, bmW) > imgSize) {
                    int newBmH;
                    int newBmW;
                    if (bmW > bmH) {
                        newBmH = bmH * imgSize / bmW;
                        newBmW = imgSize;
                    } else {
                        newBmW = bmW * imgSize / bmH;
                        newBmH = imgSize;
                    }
                    bm = Bitmap.createScaledBitmap(bm, newBmW, newBmH, true);
                }
                if (bm != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(act.getResources(), bm);
                    int dp10 = TextStyleUtils.dpToPx(10.0f, act);
                    final LinearLayout row = new LinearLayout(act);
                    row.setLayoutParams(new LinearLayout.LayoutParams(-2, imgSize + dp10 * 2));
                    row.setTag(uri);
                    row.setOrientation(0);
                    row.setGravity(16);
                    row.setPadding(dp10, dp10, dp10, dp10);
                    ImageView imgContainer = new ImageView(act);
                    imgContainer.setImageDrawable(bitmapDrawable);
                    imgContainer.setTag(MARK_PREVIEW_IMG_CONTAINER_TAG);
                    imgContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view != null) {
                                ViewParent parent = view.getParent();
                                if (parent != null && parent instanceof View) {
                                    int idx = MarkEditController.this.previewFlow.indexOfChild((ViewGroup) parent);
                                    if (idx >= 0) {
                                        LinkClickHandler.openUrl(ResourceUrls.slideUrl(ResourceUrls.listUrl(null, MarkEditController.this.elementType, MarkEditController.this.userId), idx), act, null, -1, -1, false);
                                    }
                                }
                            }
                        }
                    });
                    ImageView delete = new ImageView(act);
                    delete.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
                    delete.setPadding(dp10, 0, 0, 0);
                    delete.setTag(null);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view != null) {
                                ChoiceSet choice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435?", 2, -1);
                                DialogActivity.showDialog(act, choice, new ChoiceSet.OnChoiceListener() {

                                    @Override
                                    public void onChoice(ChoiceSet item, int choice) {
                                        if (choice == 2) {
                                            MarkEditController.this.previewFlow.removeView(row);
                                            // The entry is dropped together with the row, so the
                                            // same Uri can be picked again later.
                                            MarkEditController.this.previewUriMap.remove(row.getTag());
                                            MarkEditController.this.hidePreviewIfEmpty();
                                        }
                                    }
                                }, false);
                            }
                        }
                    });
                    row.addView(imgContainer);
                    row.addView(delete);
                    if (this.previewFlow != null) {
                        this.previewFlow.addView(row);
                        this.previewFlow.setVisibility(0);
                    }
                    this.previewUriMap.put(uri, fileName);
                }
            } catch (Exception ex) {
                // Any failure while opening, decoding or scaling is logged, and no row is added.
                AppLogger.logException(ex);
                AppLogger.logWarning("OUMARKSF", String.format("error when adding preview for uri=%s type=%s", uri.toString(), fileName));
            }
        }
    }

    public void startSearch(String query) {
        // An empty query is ignored. searchActive is set so the opening scroll-to-top does not
        // move away from the found text.
        if (query != null && query.length() > 0) {
            this.searchActive = true;
            this.toggleSearch(true, query);
        }
    }

    public void loadAttachments(String text) {
        if (this.previewFlow == null) {
            return;
        }
        // Existing rows and tags are cleared first, so each call rebuilds the previews from
        // scratch.
        this.previewFlow.removeAllViews();
        this.previewTags.clear();
        int previewCount = 0;
        if (text != null && text.length() > 0) {
            // The text between each "[img]" and the following "[/img]" is used as an image tag.
            // Example: "[img]a[/img][img]b[/img]" adds rows for a and b when both load.
            StringUtils.Tokenizer tk = new StringUtils.Tokenizer(text);
            while (!tk.atEnd()) {
                tk.readUntil("[img]");
                String slideTag = tk.readUntil("[/img]");
                if (this.addPreviewImage(slideTag)) {
                    this.previewTags.add(slideTag);
                    ++previewCount;
                }
            }
        }
        // With no rows, the flow is hidden and the scroll area is resized to wrap content.
        if (previewCount == 0) {
            this.previewFlow.setVisibility(8);
            this.updatePreviewHeight();
        } else {
            this.previewFlow.setVisibility(0);
        }
    }

    /**
     * Takes the query from searchInput and searches markTextEdit without regard to case. An empty
     * query does nothing. No matches shows a toast and refreshes the counter; otherwise the
     * keyboard is hidden and the view scrolls to the first match.
     */
    public void performSearch() {
        Editable editableText;
        String query;
        if (this.searchInput != null && (editableText = this.searchInput.getEditableText()) != null) {
            query = editableText.toString();
        } else {
            query = null;
        }
        if (query != null && query.length() != 0) {
            // Highlighting is turned off while the shared list is rebuilt, and turned on again
            // only when something was found.
            this.markTextEdit.setShowSelection(false);
            this.searchQuery = query;
            synchronized (this.matchPositions) {
                this.matchPositions.clear();
                this.matchPositions.addAll(this.findMatches(this.searchQuery, this.markTextEdit.getText()));
            }
            if (this.matchPositions.size() == 0) {
                Toast.makeText(this.activity, "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e", 1).show();
                this.updateSearchNav();
            } else {
                BaseActivity.hideKeyboard(this.activity, this.markTextEdit);
                this.markTextEdit.setSearchStr(this.searchQuery);
                this.markTextEdit.setShowSelection(true);
                // Selects the first match, which scrolls it into view and refreshes the counter.
                this.selectSearchResult(0);
            }
        }
    }

    public boolean selectSearchResult(int matchIndex) {
        // Returns false for an empty list, an index out of range, a negative stored position, or
        // when the editor cannot give a vertical offset for that position.
        if (this.matchPositions.size() == 0) {
            return false;
        }
        if (matchIndex < 0 || matchIndex >= this.matchPositions.size()) {
            return false;
        }
        int matchPos = -1;
        try {
            matchPos = this.matchPositions.get(matchIndex);
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
        }
        if (matchPos < 0) {
            return false;
        }
        int targetY = this.markTextEdit.getOffsetTop(matchPos);
        if (targetY < 0) {
            return false;
        }
        // Scrolls the outer scroll view to the top of the match's line; updateSearchNav then
        // checks the index against the lines now in view.
        this.scrollView.scrollTo(0, targetY);
        this.searchIndex = matchIndex;
        this.updateSearchNav();
        return true;
    }

    /**
     * Makes the same decision as confirmSaveChanges but reports through onDone instead of the
     * listeners. It returns true when nothing has to be asked: action 0, an empty new mark, or a
     * direct save when the text is unchanged. It returns false when a dialog will run onDone on
     * choice 2 or -3.
     */
    public boolean confirmSave(final Runnable onDone) {
        final boolean hasMark = this.markId >= 0;
        final MarkState state = this.collectState();
        int action = state.action;
        if (action != -1) {
            if (action != 1) {
                return true;
            }
            String content;
            boolean unchanged;
            if (hasMark) {
                content = state.content;
                unchanged = this.originalText.equals(content);
            } else {
                content = "";
                unchanged = false;
            }
            if (unchanged) {
                if (hasMark) {
                    MarkManager.updateMark(this.element, this.markId, content, state.typeId, state.dateValue);
                    MarkManager.storeMark(this.element, this.elementId, this.messageId, state.dateText);
                    MarkManager.setFavoriteLink(this.element, this.elementId, this.messageId, this.favorite, null, null, null, null, null);
                    return true;
                }
            } else {
                ChoiceSet dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u0432 \u0442\u0435\u043a\u0441\u0442\u0435 \u043f\u043e\u043c\u0435\u0442\u043a\u0438?", 2, -3, -1);
                DialogActivity.showDialog(this.activity, dlgChoice, new ChoiceSet.OnChoiceListener() {

                    @Override
                    public void onChoice(ChoiceSet item, int choice) {
                        if (choice != -3) {
                            if (choice != 2) {
                                return;
                            }
                            if (!hasMark) {
                                Element.ChildElement chEl = MarkEditController.this.forumId > 0
                                        ? (Element.ChildElement) MarkManager.getRootCategory().get(MarkEditController.this.forumId) : null;
                                String formattedText = MarkEditController.this.getText(true);
                                MarkEditController.this.markId = MarkManager.createMark(MarkEditController.this.element, formattedText, state.typeId, state.dateValue, chEl, "", false, null, null, null);
                                // After the save the baseline takes the saved values, so a later
                                // collectState reports action 0.
                                MarkEditController.this.originalText = formattedText;
                                MarkEditController.this.originalType = state.typeId;
                                MarkEditController.this.originalDateTs = state.dateValue;
                                MarkEditController.this.favorite = false;
                            } else {
                                String formattedText = MarkEditController.this.getText(true);
                                MarkManager.updateMark(MarkEditController.this.element, MarkEditController.this.markId, formattedText, state.typeId, state.dateValue);
                                MarkManager.storeMark(MarkEditController.this.element, MarkEditController.this.elementId, MarkEditController.this.messageId, state.dateText);
                                MarkManager.setFavoriteLink(MarkEditController.this.element, MarkEditController.this.elementId, MarkEditController.this.messageId, MarkEditController.this.favorite, null, null, null, null, null);
                                MarkEditController.this.originalText = formattedText;
                                MarkEditController.this.originalType = state.typeId;
                                MarkEditController.this.originalDateTs = state.dateValue;
                            }
                            // Set on both paths; dateText is null whenever a timestamp was chosen
                            // instead of a periodic config.
                            MarkEditController.this.reminderTag = state.dateText;
                        }
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                }, false);
            }
        } else {
            if (!hasMark) {
                return true;
            }
            ChoiceSet dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e \u043d\u0438 \u043e\u0434\u043d\u043e \u0438\u0437 \u043f\u043e\u043b\u0435\u0439, \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043c\u0435\u0442\u043a\u0443?", 2, -3);
            DialogActivity.showDialog(this.activity, dlgChoice, new ChoiceSet.OnChoiceListener() {

                @Override
                public void onChoice(ChoiceSet item, int choice) {
                    if (choice == 2) {
                        MarkManager.deleteMarkById(MarkEditController.this.element, MarkEditController.this.markId);
                    }
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            }, false);
        }
        return false;
    }

    public boolean navigateSearch(boolean forward) {
        // There is no wrap-around. With one match it selects index 0 again, which scrolls back to
        // it; with more it steps by one and refuses at either end. Example: 3 matches at index 2
        // moving forward gives 3, which is out of range, so it returns false.
        if (this.searchIndex >= 0 && this.matchPositions.size() != 0) {
            int index = this.searchIndex;
            if (this.matchPositions.size() != 1) {
                if (forward) {
                    ++index;
                } else {
                    --index;
                }
                if (index < 0 || index >= this.matchPositions.size()) {
                    return false;
                }
            }
            return this.selectSearchResult(index);
        }
        return false;
    }

    public MarkState collectState() {
        // The type and reminder are read from the spinner tags, and the text through
        // getText(false), so Uri images appear as plain Uri strings and nothing is uploaded.
        int newType = this.getSelectedType();
        String newDate = this.getReminderTag();
        int newAction = 0;
        String content = this.getText(false);
        boolean isAlarm = this.getAlarmState() >= 0;
        int newDateTs = StringUtils.parseInt(newDate, 0);
        // A positive number means a timestamp and dateText becomes null; otherwise the tag stays
        // as the config and the time is 0.
        newDate = newDateTs > 0 ? null : newDate;
        // Action -1 needs type 0, no time, no config, empty text and no favorite record. Action 1
        // means any field differs from the baseline, including favorite against whether a record
        // exists. Example: a new mark with only type 3 chosen differs from baseline 0, so the
        // action is 1.
        if (newType == 0 && newDateTs == 0 && newDate == null && content.equals("") && !isAlarm) {
            newAction = -1;
        } else if (newType != this.originalType || newDateTs != this.originalDateTs || !StringUtils.equalsNullable(newDate, this.reminderTag) || !content.equals(this.originalText) || this.favorite != isAlarm) {
            newAction = 1;
        }
        return new MarkState(newAction, newType, newDateTs, newDate, content);
    }

    public void setHeaderEnabled(boolean enabled) {
        this.headerEnabled = enabled;
    }

    public void notifyReminder() {
        if (this.alarmListener != null) {
            // Reports kind 3 with the baseline time widened to long, with any negative value sent
            // as 0.
            int reminderTs = this.originalDateTs;
            this.alarmListener.onAlarmSet(this.elementId, this.messageId, 3, reminderTs < 0 ? 0L : reminderTs);
        }
    }

    public void onSearchAction(boolean backwards) {
    }

    public void notifyClose() {
        if (this.closeListener != null) {
            this.closeListener.onClose();
        }
    }

    public void notifyFinish() {
        if (this.doneListener != null) {
            this.doneListener.onDone();
        }
    }

    public String getImagesXmlFor(SessionManager.IntPair key) {
        // x is matched against elementType and y against userId; any other key, or null, gives
        // null.
        if (key != null && key.x == this.elementType && key.y == this.userId) {
            return this.getImagesXml();
        }
        return null;
    }

    public boolean isMenuItemAvailable(int itemId) {
        // Nothing is offered before the mark exists. Item 10022 needs a folder id, 10023 needs the
        // element, and 10024 and 10025 are always offered; onMenuItemSelected and getMenuItemTitle
        // use the same ids.
        if (this.markId < 0) {
            return false;
        }
        switch (itemId) {
            case 10022:
                return this.forumId > 0;
            case 10023:
                return this.element != null;
            case 10024:
            case 10025:
                return true;
            default:
                return false;
        }
    }

    public void setContent(String textWithAttachments, boolean parseFormatting) {
        if (this.markTextEdit == null) {
            return;
        }
        String attachmentsText = "";
        StringUtils.Tokenizer tk = new StringUtils.Tokenizer(StringUtils.orDefault(textWithAttachments, ""));
        // Only text that starts with "[attachments]" is split. Example:
        // "[attachments][img]u[/img][/attachments]Hello" adds a preview for u and puts "Hello" in
        // the editor; text without that prefix goes into the editor whole, and the previews are
        // cleared.
        if (textWithAttachments != null && textWithAttachments.startsWith("[attachments]")) {
            tk.readUntil("[attachments]");
            attachmentsText = tk.readUntil("[/attachments]");
        }
        String textPart = tk.remaining();
        this.markTextEdit.setText(textPart);
        this.loadAttachments(attachmentsText);
        // The link movement method makes the links clickable, and the link color is fixed; links
        // are then marked in the new text before editing mode ends.
        this.markTextEdit.setMovementMethod(LinkTouchMovementMethod.getInstance(this.activity));
        this.markTextEdit.setLinkTextColor(Color.parseColor("#002880"));
        StringUtils.applyLinks(this.markTextEdit.getText(), true);
        this.markTextEdit.finishEditing();
        if (this.attachLayout != null) {
            this.attachLayout.setVisibility(8);
        }
    }

    public String getMenuItemTitle(int itemId) {
        if (this.markId < 0) {
            return null;
        }
        switch (itemId) {
            case 10022:
                return "\u0412 \u043f\u0430\u043f\u043a\u0443 \u043f\u043e\u043c\u0435\u0442\u043a\u0438";
            case 10023:
                if (this.element != null) {
                    return "\u041f\u043e\u043c\u0435\u0442\u043a\u0438 \u043a " + this.element.getTitle();
                }
                return "\u041f\u043e\u043c\u0435\u0442\u043a\u0438 \u043a \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u0443";
            case 10024:
                return "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435";
            case 10025:
                return "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u043e\u043c\u0435\u0442\u043a\u0443";
            default:
                return null;
        }
    }

    /**
     * Shows or hides the alarm strip and its animated clock, driven by the result of
     * IconAnimator.registerTarget. When showing, a negative result leaves the icon alone and a positive
     * one also swaps in the clock drawable. When hiding, a result of 0 resets pivot and rotation.
     */
    public void setAlarmVisible(boolean visible) {
        if (this.alarmLayout == null && this.alarmIcon == null) {
            return;
        }
        ImageView icon = this.alarmIcon;
        if (visible) {
            // The same key 111 and the same name are passed when showing and when hiding, so both
            // calls refer to one animation target.
            int state = IconAnimator.registerTarget(111, icon, true, "oneMarkAlarm", this.activity);
            if (state >= 0) {
                if (state > 0) {
                    this.alarmIcon.setImageDrawable(DrawableUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                }
                this.alarmIcon.setVisibility(0);
                BaseActivity.startAlarmAnimation(this.alarmIcon);
            }
        } else {
            if (IconAnimator.registerTarget(111, icon, false, "oneMarkAlarm", this.activity) == 0) {
                this.alarmIcon.setPivotX(0.0f);
                this.alarmIcon.setPivotY(0.0f);
                this.alarmIcon.setRotation(0.0f);
            }
            this.alarmIcon.setVisibility(8);
        }
        this.alarmLayout.setVisibility(visible ? 0 : 8);
    }

    public boolean handleMessage(Message message) {
        int what = message.what;
        if (what == 64) {
            // the mark may have been changed or deleted on another device
            int modified = -1;
            String text = "";
            int type = 0;
            int dateTs = 0;
            String config = null;
            boolean found = false;
            boolean deleted = false;
            Cursor cursor = null;
            try {
                // The columns are read by position from a "*" select, so these indexes depend on
                // the column order of the marks table.
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectFieldByIncrementId("*", this.markId));
                if (cursor != null && cursor.moveToFirst()) {
                    found = true;
                    config = MarkManager.getMarkPeriod(cursor.getInt(0), cursor.getInt(1));
                    modified = cursor.getInt(8);
                    type = cursor.getInt(11);
                    dateTs = cursor.getInt(12);
                    text = cursor.getString(13);
                    deleted = cursor.getInt(10) < 0;
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A missing or deleted row only shows a toast and logs a warning; the screen is not
            // closed here.
            if (!found || deleted) {
                AppLogger.logWarning("OMRC", String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s", this.markId, String.valueOf(found), String.valueOf(deleted)));
                Toast.makeText(this.activity, "\u041f\u043e\u043c\u0435\u0442\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0430 \u0441 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430!", 1).show();
                return false;
            }
            // The prompt appears only when the stored copy is newer and its text differs; a newer
            // copy that changes only the type or reminder leaves the screen as it is.
            boolean newer = modified > this.originalDate;
            boolean textChanged = this.hasChanges(text);
            if (newer && textChanged) {
                String dateInfo = newer ? String.format("old=%d -> new=%d", this.originalDate, modified) : "";
                String textInfo = textChanged
                        ? String.format("old=\"%s\" -> new=\"%s\"", StringUtils.orDefault(this.originalText, "(null)"), StringUtils.orDefault(text, "(null)")) : "";
                AppLogger.logInfo("OMRC", String.format("mark inc_id=%d changed date=%s text=%s", this.markId, dateInfo, textInfo));
                ChoiceSet dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u0434\u0440\u0443\u0433\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u043f\u043e\u043c\u0435\u0442\u043a\u0438. \u0410\u043a\u0442\u0443\u0430\u043b\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0435\u0435?\r\n \u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435 - \u043f\u0440\u0438 \u0430\u043a\u0442\u0443\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u0438 \u0442\u0435\u043a\u0443\u0449\u0438\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u0443\u0442\u0435\u0440\u044f\u043d\u044b!", 2, -1);
                final int newType = type;
                final int newDateTs = dateTs;
                final String newConfig = config;
                final String newText = text;
                final int newModified = modified;
                DialogActivity.showDialog(this.activity, dlgChoice, new ChoiceSet.OnChoiceListener() {

                    @Override
                    public void onChoice(ChoiceSet item, int choice) {
                        // Choice 2 closes the search and loads the new values with save false, so
                        // nothing is written back; the whole baseline, including originalDate,
                        // then moves to the new copy.
                        if (choice == 2) {
                            MarkEditController.this.toggleSearch(false, null);
                            MarkEditController.this.setTypeSelection(newType, false);
                            MarkEditController.this.setReminder(newDateTs, newConfig, false);
                            MarkEditController.this.setContent(newText, false);
                            MarkEditController.this.originalType = newType;
                            MarkEditController.this.originalDateTs = newDateTs;
                            MarkEditController.this.reminderTag = newConfig;
                            MarkEditController.this.originalDate = newModified;
                            MarkEditController.this.originalText = newText;
                        }
                    }
                }, false);
            }
        } else if (what == 65 || what == 67) {
            // Reloads type and reminder, then favorite and header. Any query error is ignored, and
            // the header is still refreshed.
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(SqlQueries.Marks.selectFieldByIncrementId("*", this.markId));
                if (cursor != null && cursor.moveToFirst()) {
                    int type = cursor.getInt(11);
                    int dateTs = cursor.getInt(12);
                    this.setTypeSelection(type, false);
                    this.setReminder(dateTs, MarkManager.getMarkPeriod(this.elementId, this.messageId), false);
                    this.setFavorite(this.getAlarmState() >= 0);
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            this.updateHeader();
        } else if (what == 86) {
            // Only tags already shown as previews are refreshed; the result is true when at least
            // one image was replaced.
            Object obj = message.obj;
            if (obj instanceof String) {
                String tag = (String) obj;
                if (this.previewTags.contains(tag)) {
                    return this.refreshPreviewImages(tag) > 0;
                }
            }
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results that are not RESULT_OK, and unknown request codes, stop here; kind 2 means the
        // camera.
        int kind = this.resolveRequest(requestCode, resultCode);
        if (kind <= 0) {
            return;
        }
        LinkedHashMap<Object, String> picked = new LinkedHashMap<Object, String>();
        boolean fromCamera = kind == 2;
        // A non-empty error string is shown as a toast and no preview is added; otherwise the
        // picked images are added in the order the map kept.
        String error = ImagePickResult.errorMessageFor(ImagePickResult.collectImageUris(this.activity, picked, intent, fromCamera, 12));
        if (error.length() > 0) {
            Toast.makeText(this.activity, error, 1).show();
        } else {
            for (Map.Entry<Object, String> entry : picked.entrySet()) {
                this.addUriPreview(entry.getKey(), entry.getValue());
            }
        }
    }

    public void onUpPressed() {
        // Finishes here only on true; on false, confirmSaveChanges has already finished or left it
        // to a dialog.
        if (this.confirmSaveChanges()) {
            this.notifyFinish();
        }
    }

    public void toggleSearch(boolean show, final String query) {
        // Every call resets the search, whether it opens or closes. updateSearchNav returns early
        // once the bar is closed, which is why the counter is hidden explicitly afterwards.
        this.loadFinished = show;
        if (this.markTextEdit != null) {
            this.markTextEdit.setShowSelection(false);
            this.markTextEdit.setSearchStr(null);
        }
        this.searchQuery = "";
        this.matchPositions.clear();
        this.updateSearchNav();
        if (this.searchCountLayout != null) {
            this.searchCountLayout.setVisibility(8);
        }
        if (this.searchBar != null) {
            // On opening, the input gets the query, or is cleared when no query is given.
            if (this.loadFinished && this.searchInput != null) {
                if (query != null && query.length() != 0) {
                    this.searchInput.setText(query);
                } else {
                    this.searchInput.setText("");
                }
            }
            this.searchBar.setVisibility(!this.loadFinished ? 8 : 0);
            // The delayed task reads loadFinished when it runs, so a toggle made within those 100
            // ms decides what it does. With a query it moves the cursor to the end and searches,
            // without one it focuses the input and shows the keyboard, and when closed it hides
            // the keyboard.
            this.searchBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MarkEditController.this.searchInput != null) {
                        if (MarkEditController.this.loadFinished) {
                            if (query != null && query.length() != 0) {
                                MarkEditController.this.searchInput.setSelection(query.length());
                                MarkEditController.this.performSearch();
                            } else {
                                MarkEditController.this.searchInput.requestFocus();
                                BaseActivity.showKeyboard(MarkEditController.this.activity, MarkEditController.this.searchInput);
                            }
                        } else {
                            BaseActivity.hideKeyboard(MarkEditController.this.activity, MarkEditController.this.searchInput);
                        }
                    }
                }
            }, 100L);
        }
    }

    public void onBackPressed() {
        // Unless ready is set, back follows the same save check as the up button.
        if (this.isReady()) {
            this.onSearchAction(false);
            return;
        }
        if (this.confirmSaveChanges()) {
            this.notifyFinish();
        }
    }

    public void onTabSelected(int position) {
    }

    public void onTabUnselected(int position) {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logInfo("MEAct", "onRequestPermissionsResult");
        // Code 19 is the code used by the attach menus; once the permission is granted the gallery
        // opens, and otherwise a toast is shown.
        if (requestCode == 19) {
            AppLogger.logInfo("OUMF", "onRequestPermissionsResult code is ok");
            if (SessionManager.isSdkAtLeast(16)) {
                if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_EXTERNAL_STORAGE") == 0) {
                    this.attachFromGallery();
                } else {
                    AppLogger.logVerbose("OUMF", "onRequestPermissionsResult ! permission denied !");
                    Toast.makeText(this.activity, "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432 \u0434\u043b\u044f \u0447\u0442\u0435\u043d\u0438\u044f \u0441 \u043a\u0430\u0440\u0442\u044b", 1).show();
                }
            }
        }
    }

    public void onResume() {
        // Applies the reminder again without saving, so the alarm strip appears if the set time
        // has passed while the screen was in the background.
        this.tapCount = 0;
        this.applyEditorStyle();
        this.setReminder(this.originalDateTs, this.reminderTag, false);
    }

    public void onStart() {
        this.tapCount = 0;
        if (!this.searchActive) {
            if (this.scrollView != null) {
                // Posted so that the scroll happens after layout; it is skipped once searchActive
                // is set.
                this.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MarkEditController.this.scrollView != null) {
                            MarkEditController.this.scrollView.scrollTo(0, 0);
                        }
                    }
                });
            }
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !this.searchActive) {
            // Scrolls to the top on the first focus gain only: setting searchActive afterwards
            // stops later focus changes and onStart from scrolling again.
            BaseActivity.runWhenReady(this.activity, new Runnable() {
                @Override
                public void run() {
                    if (MarkEditController.this.markTextEdit != null && MarkEditController.this.scrollView != null) {
                        MarkEditController.this.markTextEdit.post(new Runnable() {
                            @Override
                            public void run() {
                                if (MarkEditController.this.scrollView != null) {
                                    MarkEditController.this.scrollView.scrollTo(0, 0);
                                    MarkEditController.this.searchActive = true;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    public boolean onMenuItemSelected(int itemId) {
        // Returns true when the item was handled. Item 10022 opens the folder, 10023 the element's
        // marks, and 10024 clicks the attach image to show its menu; 10025 asks first and deletes
        // and closes on choice 2, returning true before the answer.
        if (this.markId < 0) {
            return false;
        }
        switch (itemId) {
            case 10022: {
                int folderId = this.forumId;
                if (folderId > 0) {
                    BaseActivity.openFolder(this.activity, this.element, folderId, false);
                    return true;
                }
                break;
            }
            case 10023: {
                if (this.element != null) {
                    BaseActivity.openElementMarks(this.activity, this.element, false);
                    return true;
                }
                break;
            }
            case 10024: {
                if (this.attachImg != null) {
                    this.attachImg.performClick();
                    return true;
                }
                break;
            }
            case 10025: {
                ChoiceSet dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u043e\u043c\u0435\u0442\u043a\u0443?", 2, -1);
                DialogActivity.showDialog(this.activity, dlgChoice, new ChoiceSet.OnChoiceListener() {

                    @Override
                    public void onChoice(ChoiceSet item, int choice) {
                        if (choice == 2) {
                            MarkManager.deleteMarkById(MarkEditController.this.element, MarkEditController.this.markId);
                            MarkEditController.this.notifyClose();
                        }
                    }
                }, false);
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Walks the preview rows in order. String tags become image entries as they are. Uri tags
     * become their Uri string, or, when upload is true, are scaled, stored in ImageCache and
     * replaced by the returned local URL. It returns "" when there are no rows or no entries.
     */
    public String buildAttachmentsText(boolean upload) {
        String result = "";
        if (this.previewFlow != null && this.previewFlow.getChildCount() != 0) {
            int childCount = this.previewFlow.getChildCount();
            // In the save paths for a new mark, getText(true) is evaluated before createMark
            // returns, so this id is still -1 there.
            int currentMarkId = this.markId;
            ContentResolver resolver = null;
            BbCodeBuilder builder = BbCodeBuilder.newDefaultBuilder();
            int uploaded = 0;
            for (int i = 0; i < childCount; ++i) {
                View child = this.previewFlow.getChildAt(i);
                if (child == null) {
                    continue;
                }
                Object tag = child.getTag();
                if (tag == null) {
                    continue;
                }
                if (tag instanceof String) {
                    String url = (String) tag;
                    builder.appendImage(url, url);
                } else if (tag instanceof Uri) {
                    if (upload) {
                        String mime = this.previewUriMap.get(tag);
                        // In upload mode, a Uri row with no map entry is left out.
                        if (mime != null) {
                            if (resolver == null) {
                                resolver = this.activity.getContentResolver();
                            }
                            Uri uri = (Uri) tag;
                            String loggedContent = "";
                            InputStream stream = null;
                            InputStream compressed = null;
                            try {
                                stream = resolver.openInputStream(uri);
                                // The format is PNG when the MIME subtype contains "png",
                                // otherwise JPEG. Example: "image/png" gives PNG, while
                                // "image/jpeg" and "image/", which falls back to "jpg", give JPEG.
                                String ext = mime.replace("image/", "");
                                if (ext.length() == 0) {
                                    ext = "jpg";
                                }
                                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                                if (ext.toLowerCase().contains("png")) {
                                    format = Bitmap.CompressFormat.PNG;
                                }
                                loggedContent = mime;
                                compressed = ScreenUtils.scaleBitmapToStream(stream, 1600, format);
                                PacketBuffer buffer = new PacketBuffer();
                                try {
                                    buffer.readFrom(compressed);
                                    buffer.setPosition(0);
                                    String localUrl = ImageCache.storeWithId("MARKS", this.elementType, this.userId, currentMarkId, uploaded, mime, buffer.getBytes());
                                    // The counter rises only after a successful store, so stored
                                    // images get consecutive indexes 0, 1, 2 and so on.
                                    ++uploaded;
                                    builder.appendImage(localUrl, localUrl);
                                } catch (Exception ex) {
                                    AppLogger.logException(ex);
                                    AppLogger.logWarning("MEA", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s", uri == null ? "(null)" : uri.getPath(), ext, StringUtils.orDefault(mime, "(null)")));
                                }
                            } catch (Exception ex) {
                                // A failure while opening or scaling is logged, and that image is
                                // left out of the result.
                                AppLogger.logException(ex);
                                AppLogger.logWarning("MEA", String.format("getattachments except processing image obj=%s content=%s", tag == null ? "(null)" : tag.toString(), StringUtils.orDefault(loggedContent, "(null)")));
                            } finally {
                                closeQuietly(compressed);
                                closeQuietly(stream);
                            }
                        }
                    } else {
                        String uriText = ((Uri) tag).toString();
                        builder.appendImage(uriText, uriText);
                    }
                }
            }
            if (builder.hasItems()) {
                result = builder.build();
            }
        }
        return result;
    }

    public int getSelectedType() {
        String tag;
        int type;
        // A missing or unparsable tag gives 0, and negative values also become 0.
        if (this.typeSpinner != null && (tag = (String) this.typeSpinner.getTag()) != null) {
            type = StringUtils.parseInt(tag, 0);
        } else {
            type = 0;
        }
        return type >= 0 ? type : 0;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Save: action -1 shows a toast and stays; action 1 creates or updates the mark. Both 0
        // and 1 then fall through to notifyClose at the end of the method.
        if (id == R.id.activityMarkEditBtnSave) {
            MarkState state = this.collectState();
            int action = state.action;
            if (action == -1) {
                Toast.makeText(this.activity, "\u041d\u0430\u0434\u043e \u0437\u0430\u0434\u0430\u0442\u044c \u0442\u0435\u043a\u0441\u0442, \u0446\u0432\u0435\u0442 \u0438\u043b\u0438 \u0434\u0430\u0442\u0443 \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f", 1).show();
                return;
            }
            if (action != 0) {
                if (action != 1) {
                    return;
                }
                if (this.markId < 0) {
                    Element.ChildElement chEl = this.forumId > 0
                            ? (Element.ChildElement) MarkManager.getRootCategory().get(this.forumId) : null;
                    this.markId = MarkManager.createMark(this.element, this.getText(true), state.typeId, state.dateValue, chEl, "", false, null, null, null);
                } else {
                    MarkManager.updateMark(this.element, this.markId, this.getText(true), state.typeId, state.dateValue);
                    MarkManager.storeMark(this.element, this.elementId, this.messageId, state.dateText);
                    MarkManager.setFavoriteLink(this.element, this.elementId, this.messageId, this.favorite, null, null, null, null, null);
                }
                this.notifyModified();
            }
        } else {
            switch (id) {
                case R.id.activityMarkEditMarkAlarmCancelBtn:
                    // Passing -1 clears the time; setReminder stores 0 as the new baseline and
                    // writes it at once.
                    this.setReminder(-1, null, true);
                    return;
                case R.id.activityMarkEditBtnCancel:
                    break;
                case R.id.activityMarkEditBtnDelete: {
                    ChoiceSet dlgChoice = new ChoiceSet("\u041f\u043e\u043c\u0435\u0442\u043a\u0430", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u043e\u043c\u0435\u0442\u043a\u0443?", 2, -1);
                    DialogActivity.showDialog(this.activity, dlgChoice, new ChoiceSet.OnChoiceListener() {

                        @Override
                        public void onChoice(ChoiceSet item, int choice) {
                            if (choice == 2) {
                                MarkManager.deleteMarkById(MarkEditController.this.element, MarkEditController.this.markId);
                                MarkEditController.this.notifyClose();
                            }
                        }
                    }, false);
                    return;
                }
                case R.id.activityMarkEditMarkAlarmProlongBtn:
                    if (!ReminderDialogs.canScheduleReminderAlarms(this.activity)) {
                        // When exact alarms cannot be scheduled, the system settings screen for
                        // that permission opens for this package instead of the menu.
                        BaseActivity.startActivitySafe(this.activity, new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + this.activity.getPackageName())), "activityMarkEditMarkAlarmProlongBtn");
                        return;
                    }
                    this.showReminderMenu();
                    return;
                case R.id.activityMarkEditMarkFlagColor:
                case R.id.activityMarkEditMarkFlagDropdownImg:
                case R.id.activityMarkEditMarkFlagLayout:
                case R.id.activityMarkEditMarkFlagText:
                    this.showFlagPopup(true);
                    return;
                case R.id.activityMarkEditMarkReminder:
                case R.id.activityMarkEditMarkReminderDropdownImg:
                case R.id.activityMarkEditMarkReminderLayout:
                case R.id.activityMarkEditMarkReminderText: {
                    String tag = this.getReminderTag();
                    int reminderTs = 0;
                    String configString = null;
                    // Same tag split as the spinner's touch listener: a positive number is a time,
                    // and anything else is passed on as a config.
                    int parsedTs = StringUtils.parseInt(tag, 0);
                    if (parsedTs <= 0) {
                        configString = tag;
                    } else {
                        reminderTs = parsedTs;
                    }
                    ReminderDialogs.showSimpleReminderDialog(this.activity, reminderTs, configString, true, new ReminderDialogs.ReminderCallback() {

                        @Override
                        public void onResult(int mode, int newReminderTs, String newConfig) {
                            if (mode != 0) {
                                if (mode != 1) {
                                    return;
                                }
                                newReminderTs = -1;
                                newConfig = null;
                            }
                            MarkEditController.this.setReminder(newReminderTs, newConfig, true);
                        }
                    });
                    return;
                }
                default:
                    return;
            }
        }
        // Reached only by Save with action 0 or 1 and by Cancel; every other branch returns
        // earlier.
        this.notifyClose();
    }

    public String getReminderTag() {
        // The tag holds a time as text, a config string, or null; callers tell a time from a
        // config by parsing it as a positive number.
        if (this.reminderSpinner != null) {
            Object tag = this.reminderSpinner.getTag();
            if (tag != null && tag instanceof String) {
                return (String) tag;
            }
        }
        return null;
    }

    public String getImagesXml() {
        // Entries are numbered in row order, with "url" for String tags and "uri" for Uri tags,
        // followed by the count. Example: one row tagged a gives
        // <img_url_0>a</img_url_0><img_url_type_0>url</img_url_type_0><img_count>1</img_count>.
        // With no rows the result is "".
        if (this.previewFlow != null && this.previewFlow.getChildCount() != 0) {
            StringBuilder builder = new StringBuilder();
            int count = 0;
            for (int i = 0; i < this.previewFlow.getChildCount(); ++i) {
                View child = this.previewFlow.getChildAt(i);
                String url = null;
                String kind;
                if (child != null) {
                    Object tag = child.getTag();
                    if (tag instanceof String) {
                        url = (String) tag;
                        kind = "url";
                    } else if (tag instanceof Uri) {
                        url = ((Uri) tag).toString();
                        kind = "uri";
                    } else {
                        kind = null;
                    }
                } else {
                    kind = null;
                }
                if (url != null && kind != null) {
                    String urlKey = String.format("img_url_%d", count);
                    builder.append(String.format("<%s>%s</%s>", urlKey, url, urlKey));
                    String typeKey = String.format("img_url_type_%d", count);
                    builder.append(String.format("<%s>%s</%s>", typeKey, kind, typeKey));
                    ++count;
                }
            }
            return builder.append(String.format("<%s>%d</%s>", "img_count", count, "img_count")).toString();
        }
        return "";
    }

    public String getText(boolean prepareFormat) {
        // Attachments come first and the editor text after them, which is the layout setContent
        // splits; before the editor is bound, the baseline text is returned. With true, Uri images
        // are uploaded as the text is built.
        String res = this.originalText;
        return this.markTextEdit != null ? this.buildAttachmentsText(prepareFormat) + StringUtils.orDefault(this.markTextEdit.getText().toString(), "") : res;
    }

    public Drawable loadPreview(String slideTag) {
        BitmapDrawable bitmapDrawable = null;
        // An empty tag gives null. An image missing from the cache shows the loading placeholder
        // until refreshPreviewImages replaces it.
        if (slideTag != null && slideTag.length() != 0) {
            int imgSize = Math.max(DrawableUtils.getScreenSize().width, DrawableUtils.getScreenSize().height);
            Bitmap bm = ImageCache.getBitmap(null, slideTag);
            if (bm == null) {
                bm = DrawableUtils.toBitmap(DrawableUtils.getDrawable("@drawable;vmg_empty;vmg_ic_img_loading"), "vmg_ic_img_loading", true);
            }
            int bmH = bm.getHeight();
            int bmW = bm.getWidth();
            // Scaled so the longer side fits the screen's longer side. Example: 3000x1000 against
            // 2400 becomes 2400 by 1000 * 2400 / 3000 = 800.
            if (Math.max(bmH, bmW) > imgSize) {
                int newBmH;
                int newBmW;
                if (bmW > bmH) {
                    newBmW = imgSize;
                    newBmH = bmH * imgSize / bmW;
                } else {
                    newBmH = imgSize;
                    newBmW = bmW * imgSize / bmH;
                }
                bm = Bitmap.createScaledBitmap(bm, newBmW, newBmH, true);
            }
            if (bm != null) {
                bitmapDrawable = new BitmapDrawable(this.activity.getResources(), bm);
            }
        }
        return bitmapDrawable;
    }

    public ArrayList<Integer> findMatches(String query, Editable text) {
        ArrayList<Integer> r = new ArrayList<Integer>();
        if (query != null && query.length() != 0 && text != null) {
            // Both sides are lowercased, so matching ignores case; each new search starts after
            // the previous match, so matches never overlap. Example: "aa" in "aaaa" gives 0 and 2.
            String queryLow = query.toLowerCase();
            String textLow = null;
            try {
                textLow = text.toString().toLowerCase();
            }
            catch (Exception ex) {
            }
            if (textLow == null) {
                return r;
            }
            int idx = textLow.indexOf(queryLow);
            int qLen = queryLow.length();
            while (idx >= 0) {
                r.add(idx);
                idx = textLow.indexOf(queryLow, idx + qLen);
            }
        }
        return r;
    }

    public int resolveRequest(int requestCode, int resultCode) {
        // -1 is Activity.RESULT_OK; any other result, or any code other than 114 and 12, gives -1.
        if (resultCode != -1) {
            return -1;
        }
        if (requestCode == 114) {
            return 1;
        }
        if (requestCode == 12) {
            return 2;
        }
        return -1;
    }

    public void hidePreviewIfEmpty() {
        // Called after a row is deleted; an empty flow is hidden and the scroll area resized to
        // wrap content.
        if (this.previewFlow != null && this.previewFlow.getChildCount() == 0) {
            this.previewFlow.setVisibility(8);
            this.updatePreviewHeight();
        }
    }

    private static void closeQuietly(InputStream in) {
        // A null stream is ignored and errors on close are logged, so this can be used in finally
        // blocks.
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Has to be called before updateHeader, which leaves these views alone while they are null.
     */
    public void setInfoViews(TextView titleText, TextView folderPathText) {
        this.titleText = titleText;
        this.folderPathText = folderPathText;
    }

    /**
     * Has to be called once, before any method that uses the views; bindViews registers text
     * watchers and a scroll listener, which a second call would add again.
     */
    public void bindAllViews(LinearLayout flagLayout, ImageView flagColorImg, TextView flagText, ImageView flagDropdownImg, LinearLayout reminderLayout, ImageView reminderImg, TextView reminderText, ImageView reminderDropdownImg, EditTextWithKeyPrelistener markTextEdit, ScrollView scrollView, Button btnSave, Button btnDelete, Button btnCancel, LinearLayout alarmLayout, ImageView alarmIcon, TextView alarmText, TextView alarmProlongText, TextView alarmCancelText, ScrollView attachScroll, FlowLayout previewFlow, LinearLayout attachLayout, Spinner reminderSpinner, Spinner typeSpinner, RelativeLayout rootLayout, EditText searchInput, LinearLayout searchBar, ImageView searchButton, LinearLayout searchCountLayout, ImageView searchPrevBtn, ImageView searchNextBtn, TextView searchCountText, LinearLayout searchCloseLayout, ImageView searchCloseIcon, LinearLayout attachBtn, ImageView attachImg, ImageView sendBtn, TextView attachMenuText, LinearLayout mediaLayout, LinearLayout favoriteLayout, ImageView favoriteIcon, LinearLayout sourceLayout, TextView sourceText) {
        this.flagLayout = flagLayout;
        this.flagColorImg = flagColorImg;
        this.flagText = flagText;
        this.flagDropdownImg = flagDropdownImg;
        this.reminderLayout = reminderLayout;
        this.reminderImg = reminderImg;
        this.reminderText = reminderText;
        this.reminderDropdownImg = reminderDropdownImg;
        this.markTextEdit = markTextEdit;
        this.scrollView = scrollView;
        this.btnSave = btnSave;
        this.btnDelete = btnDelete;
        this.btnCancel = btnCancel;
        this.alarmLayout = alarmLayout;
        this.alarmIcon = alarmIcon;
        this.alarmText = alarmText;
        this.alarmProlongText = alarmProlongText;
        this.alarmCancelText = alarmCancelText;
        this.attachScroll = attachScroll;
        this.previewFlow = previewFlow;
        this.attachLayout = attachLayout;
        this.reminderSpinner = reminderSpinner;
        this.typeSpinner = typeSpinner;
        this.searchInput = searchInput;
        this.searchBar = searchBar;
        this.searchButton = searchButton;
        this.searchCountLayout = searchCountLayout;
        this.searchPrevBtn = searchPrevBtn;
        this.searchNextBtn = searchNextBtn;
        this.searchCountText = searchCountText;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseIcon = searchCloseIcon;
        this.attachBtn = attachBtn;
        this.attachImg = attachImg;
        this.sendBtn = sendBtn;
        this.attachMenuText = attachMenuText;
        this.mediaLayout = mediaLayout;
        this.favoriteLayout = favoriteLayout;
        this.favoriteIcon = favoriteIcon;
        this.sourceLayout = sourceLayout;
        this.sourceText = sourceText;
        this.bindViews();
    }

    /**
     * Called with the mark id after a write, but only when that id is above 0.
     */
    public interface OnModifyListener {
        void onModified(int markId);
    }

    /**
     * Called by notifyFinish, from the back and up save checks and their dialogs.
     */
    public interface OnDoneListener {
        void onDone();
    }

    /**
     * Called by notifyClose after a confirmed delete and after the save or cancel buttons.
     */
    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Called by notifyReminder with kind 3 and the baseline time in seconds.
     */
    public interface OnAlarmSetListener {
        void onAlarmSet(int elementId, int messageId, int kind, long timestamp);
    }

    /**
     * Receives the text of the search input when the send button is clicked.
     */
    public interface OnSendListener {
        void onSend(String text);
    }

    /**
     * Result of collectState: action is -1, 0 or 1; typeId is the type; dateValue is the time in
     * seconds, or 0; dateText is the periodic config, or null when a time was chosen; content is
     * the text as getText(false) builds it.
     */
    public static class MarkState {
        int action;
        int typeId;
        int dateValue;
        String dateText;
        String content;

        public MarkState(int action, int typeId, int dateValue, String dateText, String content) {
            this.action = action;
            this.typeId = typeId;
            this.dateValue = dateValue;
            this.dateText = dateText;
            this.content = content;
        }
    }
}
