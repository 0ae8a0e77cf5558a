/*
 * Shows, for one contact (catalog kind 2), its attention mark, its reminder, and a history of
 * changes to both. initViews reads the contact id from the element string in the arguments and
 * binds the views. It then creates the AttentionPanel and ReminderEditor helpers and fills both
 * sections and the history list. onResume refreshes the same three parts, and handleMessage
 * reloads the history plus the section named by arg1 (37 for the mark, 36 for the reminder). Both
 * sections read ObjectStore objects keyed by the contact id as a decimal string, and the
 * controllers must exist before either refresh runs, because the update methods call them without
 * null checks.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.adapters.HistoryItem;
import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.adapters.RemindHistoryAdapter;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AttentionPanel;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.ReminderEditor;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class OtherUserReminderFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stays -1 unless the parsed element string has 2 as its first part; the stores, activities
     * and history query all use this id.
     */
    private int objectId;
    private Contact objectEntity;

    private LinearLayout attentionOnCaptionLayout;
    private LinearLayout reminderCaptionLayout;

    private ImageView attentionOnDropdown;
    private ImageView reminderDropdown;
    private ImageView cancelButton;

    private ImageView attentionOnImage;
    private TextView attentionOnText;
    private ImageView reminderImage;
    private TextView reminderTimeText;
    private TextView realReminderText;
    private TextView defaultReminderText;
    private LinearLayout realReminderLayout;

    private ListView historyListView;
    private LinearLayout historyLayout;
    private List<HistoryItem> historyItems;
    private RemindHistoryAdapter historyAdapter;

    /**
     * Stops initViews from running twice on the same content view; onCreateView sets it back to
     * false before binding a newly inflated layout.
     */
    private boolean initialized;

    /**
     * The mark store maps the id to "privacy;escapedComment"; the reminder store maps the id to a
     * time and "xmsg" plus the id to an escaped comment.
     */
    private ObjectStore.StoredObject attentionOnStore;
    private ObjectStore.StoredObject reminderStore;

    private AttentionPanel attentionOnController;
    private ReminderEditor reminderController;

    public OtherUserReminderFragment() {
        objectId = -1;
        objectEntity = null;
        initialized = false;
    }

    /**
     * The element string is saved under "bundle_param_element", the key initViews reads and
     * saveStateExtra writes; with a null tabState the arguments bundle is empty.
     */
    public static OtherUserReminderFragment newInstance(NumberedTabFragmentStateAdapter.TabState tabState) {
        Bundle args = new Bundle();
        if (tabState != null) {
            args.putString("bundle_param_element", tabState.elementString);
        }
        OtherUserReminderFragment fragment = new OtherUserReminderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the panel only once per fragment instance; later calls keep the existing panel and
     * its data.
     */
    private void ensureAttentionOnController() {
        if (attentionOnController == null) {
            attentionOnController = new AttentionPanel((BaseActivity) getActivity());
            attentionOnController.bindViews(
                null,
                null,
                null,
                null,
                null,
                null,
                null
            );
        }
    }

    /**
     * load(objectId, 2) runs only when the editor is first created, so objectId must already be
     * parsed, which initViews does before calling this.
     */
    private void ensureReminderController() {
        if (reminderController == null) {
            reminderController = new ReminderEditor((BaseActivity) getActivity());
            reminderController.init(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
            );
            reminderController.load(objectId, 2);
        }
    }

    /**
     * Splits the stored mark at the first ';'. For "3;Call back", privacy is 3 and the comment is
     * the unescaped "Call back". A missing entry reads as "", and when the first token doesn't
     * parse, parseInt's default of 0 applies, so the empty state is shown.
     */
    private void refreshAttentionOnSection() {
        String idKey = String.valueOf(objectId);
        String mark = attentionOnStore.getValueOr(idKey, "");
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(mark);
        int privacy = StringUtils.parseInt(tokenizer.nextToken(';'), 0);
        String comment = StringUtils.unescape(tokenizer.rest());

        updateAttentionOn(privacy, comment);

        // Invalidates and re-lays out the caption after the update, then resets its background to
        // the msg_bg_in nine-patch.
        if (attentionOnCaptionLayout != null) {
            attentionOnCaptionLayout.invalidate();
            attentionOnCaptionLayout.forceLayout();

            NinePatchDrawable bgDefault = (NinePatchDrawable) DrawableUtils
                    .getDrawable(getContext(), R.drawable.msg_bg_in);

            WebCompat.setBackgroundCompat(attentionOnCaptionLayout, bgDefault);
        }
    }

    private void refreshReminderSection() {
        String idKey = String.valueOf(objectId);
        // The comment lives under a separate key, "xmsg" followed by the id (for example
        // "xmsg42"), while the time sits under the bare id.
        String commentKey = "xmsg" + String.valueOf(objectId);
        String timeRaw = reminderStore.getValueOr(idKey, "");
        String comment = StringUtils.unescape(reminderStore.getValueOr(commentKey, ""));

        // With a loaded contact that has alarms of kind 3, the icon is registered as target 111
        // and animated when registration returns 0 or more. Without a contact, registerTarget is
        // called with false, and when it returns 0 the pivot and rotation are set back to zero so
        // the icon is drawn unrotated.
        if (objectEntity != null) {
            boolean hasAlarm = (objectEntity.getAlarmCount(3) > 0);
            if (hasAlarm && IconAnimator.registerTarget(
                    111, reminderImage, true, "userReminderAlarm", this) >= 0) {
                BaseActivity.startIconAnimation(reminderImage);
            }
        } else {
            if (IconAnimator.registerTarget(
                    111, reminderImage, false, "userReminderAlarm", this) == 0) {
                reminderImage.setPivotX(0);
                reminderImage.setPivotY(0);
                reminderImage.setRotation(0);
            }
        }

        // A missing or unparsable time parses to 0 before toServerTime converts it; updateReminder
        // treats any non-positive result as no reminder.
        long epoch = StringUtils.parseLong(timeRaw, 0L);
        epoch = SessionManager.toServerTime(epoch);

        updateReminder(epoch, comment);

        if (reminderCaptionLayout != null) {
            reminderCaptionLayout.invalidate();
            reminderCaptionLayout.forceLayout();

            NinePatchDrawable bgDefault = (NinePatchDrawable) DrawableUtils
                    .getDrawable(getContext(), R.drawable.msg_bg_in);

            WebCompat.setBackgroundCompat(reminderCaptionLayout, bgDefault);
        }
    }

    /**
     * A positive privacy loads the panel, shows an icon from getAttentionDrawable at 0.75 scale,
     * and shows the comment. Otherwise the panel is reset to privacy 0 with an empty comment, the
     * icon is hidden and the prompt text is shown.
     */
    private void updateAttentionOn(int privacy, String comment) {
        if (privacy > 0) {
            attentionOnController.setData(37, objectId, privacy, comment, false);

            showView(attentionOnImage);

            attentionOnController.setIconSized(attentionOnImage,
                AttentionPanel.getAttentionDrawable(privacy), 0.75f);

            attentionOnText.setText(comment);
        } else {
            attentionOnController.setData(37, objectId, 0, "", false);

            attentionOnText.setText("Создать пометку");
            attentionOnImage.setVisibility(View.GONE);
        }
    }

    /**
     * The editor is loaded first, whatever the epoch, so it always matches what is displayed. The
     * hide branch calls setVisibility directly, so those views must be non-null even though
     * showView tolerates null.
     */
    private void updateReminder(long epoch, String comment) {
        reminderController.loadFromEpoch(epoch, comment);

        if (epoch > 0) {
            defaultReminderText.setVisibility(View.GONE);

            showView(realReminderLayout);
            showView(cancelButton);
            showView(reminderImage);
            reminderTimeText.setText(StringUtils.formatDateTime(epoch));
            showView(realReminderText);
            realReminderText.setText(comment);
        } else {
            reminderImage.setVisibility(View.GONE);
            realReminderText.setVisibility(View.GONE);
            realReminderLayout.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            defaultReminderText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing for null and sets visibility only when the view is not already visible.
     */
    private void showView(View view) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes subtype 37 and the contact id to the activity; the string is the tag passed to
     * startActivityLogged.
     */
    private void openAttentionOnActivity() {
        Intent intent = new Intent(getActivity(), OneAttOnActivity.class);
        BundleUtils.putInt(intent, "oosubtype", 37);
        BundleUtils.putInt(intent, "objectID", objectId);
        BaseActivity.startActivityLogged(this, intent, "ouraf:showAttOnActivity");
    }

    /**
     * Passes catalog kind 2 and the contact id to the reminder activity.
     */
    private void openReminderActivity() {
        Intent intent = new Intent(getActivity(), OneReminderActivity.class);
        BundleUtils.putInt(intent, "objectCatID", 2);
        BundleUtils.putInt(intent, "objectID", objectId);
        BaseActivity.startActivityLogged(this, intent, "ouraf:showReminderActivity");
    }

    /**
     * Builds history rows from changelog records for this contact under the reminder and mark
     * codes. Column 1 holds the code, column 2 the time, column 3 a stored-object snapshot and
     * column 4 a list of "<id>" entries. Only entries whose id equals objectId are read, and each
     * row becomes one HistoryItem.
     */
    private void loadReminderHistory() {
        boolean isReminder;
        boolean dateIsNull;
        String objRaw;
        String action;
        String item;
        int pos;
        String value;
        final List<HistoryItem> items_ = new ArrayList<>();
        int codeReminder = NetworkCodes.code(3, 36);
        int codeAttentionOn = NetworkCodes.code(3, 37);

        Cursor cursor = null;
        try {
            cursor = DbHelper.queryRaw(
                SqlQueries.SerObjHistory.selectChangelog(objectId, codeReminder, codeAttentionOn)
            );
            // Rows are read only when the cursor exists, has at least one row and can move to the
            // first one.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    isReminder = (cursor.getInt(1) == codeReminder);
                    long epoch = cursor.getLong(2);
                    SessionManager.passThroughTime(epoch);
                    String dateFormatted = StringUtils.formatDateTime(epoch);

                    // A throwaway StoredObject is built per row so each row's snapshot is read on
                    // its own, apart from the live stores.
                    ObjectStore.StoredObject storedObject = new ObjectStore.StoredObject(0, 0);

                    storedObject.loadContent(cursor.getString(3), null);

                    objRaw = cursor.getString(4);
                    StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(objRaw);
                    action = "";
                    int attentionOnPriority = -1;
                    dateIsNull = false;
                    // Each segment up to '>' is cut after its '<'. For "...<42>" this gives "42",
                    // and any segment with no '<' or an id other than objectId is skipped.
                    while (!tokenizer.isAtEnd()) {
                        item = tokenizer.nextUntil(">");
                        if (item.length() <= 0) {
                            continue;
                        }
                        pos = item.indexOf("<");
                        if (pos < 0) {
                            continue;
                        }
                        item = item.substring(pos + 1);
                        if ((item.length() <= 0) || (StringUtils.parseInt(item, -1) != objectId)) {
                            continue;
                        }

                        // An empty stored value for the id means the marker was cleared in this
                        // record.
                        value = storedObject.getValueOr(item, "");
                        dateIsNull = (value.length() == 0);
                        if (dateIsNull) {
                            continue;
                        }
                        // For the reminder code the value is an epoch: 0 means cleared, and any
                        // other value becomes a "set" message with the time converted by
                        // toServerTime and formatted.
                        if (isReminder) {
                            dateIsNull = (StringUtils.parseLong(value, 0L) == 0L);
                            if (!dateIsNull) {
                                action = "Установлено напоминание на "
                                    + StringUtils.formatDateTime(SessionManager.toServerTime(Long.valueOf(value)));
                            }
                            continue;
                        }
                        // For the mark code the value's leading integer before ';' is the
                        // priority; 0 means removed and is reported as -1 with the cleared flag.
                        attentionOnPriority = new StringUtils.Tokenizer(value).nextInt(";", 0);
                        if (attentionOnPriority == 0) {
                            attentionOnPriority = -1;
                            dateIsNull = true;
                            continue;
                        }
                        action = "Установлен флаг";
                    }
                    // The flag left by the last matching entry decides the row. A cleared row gets
                    // the removal text, while a row with no matching entry keeps an empty action.
                    if (dateIsNull) {
                        action = isReminder ? "Снято напоминание" : "Снят флаг";
                    }
                    // Type 0 marks a reminder row and 1 a mark row.
                    items_.add(new HistoryItem(isReminder ? 0 : 1,
                        dateFormatted, action, attentionOnPriority, dateIsNull));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // historyItems is the list the adapter was built with, so it is cleared and refilled on
        // the UI thread rather than replaced, keeping the adapter and list in step.
        Runnable toUi = new Runnable() {
            @Override
            public void run() {
                historyItems.clear();
                historyItems.addAll(items_);
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
            }
        };

        BaseActivity.runOnUi(this, toUi);

        // Hides the whole history block when no rows were read.
        if (items_.size() == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    private String dropdownIconName(boolean collapsed) {
        return String.format("@drawable;vmg_contact_group%s",
            collapsed ? "_right" : "_down");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long millis2 = SessionManager.getLongStub("OURAF.onActivityCreated>", 0L);
        SessionManager.getLongStub("OURAF.onActivityCreated<", millis2);
    }

    @Override
    public void onClick(View view) {
        // The two captions open the full activities; the other ids pass to the matching save or
        // clear method of a controller.
        switch (view.getId()) {
            case R.id.otherUserAttentionOnLayoutCaption:
                openAttentionOnActivity();
                break;
            case R.id.otherUserReminderLayoutCaption:
                openReminderActivity();
                break;
            case R.id.attentionOnBtnSet:
                attentionOnController.saveAttention();
                break;
            case R.id.attentionOnBtnRemove:
                attentionOnController.clearAttention();
                break;
            case R.id.oneReminderBtnSave:
                reminderController.saveReminder();
                break;
            case R.id.oneReminderBtnDelete:
                reminderController.clearReminder();
                break;
            default:
                break;
        }
    }

    /**
     * Reacts only to what == 66, and always returns false, even after handling arg1 37 or 36.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 66) {
            return false;
        }
        if (msg.arg1 == 37) {
            loadReminderHistory();
            refreshAttentionOnSection();
        } else if (msg.arg1 == 36) {
            loadReminderHistory();
            refreshReminderSection();
        }
        return false;
    }

    public void initViews(View view, Bundle bundle) {
        if (initialized) {
            return;
        }
        if (view == null) {
            return;
        }

        // The list is created before the adapter so the adapter and the UI-thread runnable share
        // the same instance.
        historyItems = new ArrayList<>();
        // Both stores must be fetched before the first refresh, which reads them without a null
        // check.
        attentionOnStore = ObjectStore.getObject(NetworkCodes.code(3, 37));
        reminderStore = ObjectStore.getObject(NetworkCodes.code(3, 36));

        LinearLayout marksLayout = (LinearLayout) view
            .findViewById(R.id.otherUserMarksLayout);

        attentionOnCaptionLayout = (LinearLayout) view
            .findViewById(R.id.otherUserAttentionOnLayoutCaption);

        reminderCaptionLayout = (LinearLayout) view
            .findViewById(R.id.otherUserReminderLayoutCaption);

        attentionOnDropdown = (ImageView) view
            .findViewById(R.id.otherUserRemindersAttentionOnDropdown);

        reminderDropdown = (ImageView) view
            .findViewById(R.id.otherUserRemindersReminderDropdown);

        cancelButton = (ImageView) view
            .findViewById(R.id.otherUserRemindersCancelBtn);

        attentionOnImage = (ImageView) view
            .findViewById(R.id.otherUserRemindersAttentionOnImg);
        attentionOnText = (TextView) view
            .findViewById(R.id.otherUserRemindersAttentionOnText);
        TextStyleUtils.applyFont(attentionOnText);

        reminderImage = (ImageView) view
            .findViewById(R.id.otherUserRemindersReminderImg);
        reminderTimeText = (TextView) view
            .findViewById(R.id.otherUserRemindersReminderTimeText);
        TextStyleUtils.applyFont(reminderTimeText);

        realReminderText = (TextView) view
            .findViewById(R.id.otherUserReminderLayoutRealReminderText);
        TextStyleUtils.applyFont(realReminderText);

        defaultReminderText = (TextView) view
            .findViewById(R.id.otherUserReminderLayoutCaptionDefText);
        TextStyleUtils.applyFont(defaultReminderText);

        realReminderLayout = (LinearLayout) view
            .findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);

        attentionOnCaptionLayout.setOnClickListener(this);
        reminderCaptionLayout.setOnClickListener(this);

        historyLayout = (LinearLayout) view
            .findViewById(R.id.otherUserRemindersHistoryLayout);

        historyListView = (ListView) view
            .findViewById(R.id.otherUserRemindersHistoryListView);
        historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        historyAdapter = new RemindHistoryAdapter(getActivity(), historyItems);
        historyListView.setAdapter(historyAdapter);
        historyListView.setDivider(null);

        ListViewUtils.styleListView(historyListView, getActivity(), true);

        // The arguments, or the default bundle from getArgsOrDefault, give an element string. For
        // a string that parses to (2, 42), objectId becomes 42; any other first part leaves it at
        // -1.
        SessionManager.IntPair ser = null;
        objectId = -1;
        objectEntity = null;
        Bundle sourceBundle = getArgsOrDefault(bundle);
        if (sourceBundle != null) {
            String elemStr = BundleUtils.getString(sourceBundle, "bundle_param_element", "");
            ser = Element.parseElementString(elemStr);
            objectId = (ser.x == 2) ? ser.y : -1;
        }
        // With id -1 the lookup may give no contact, which sends the reminder refresh down the
        // no-contact branch.
        objectEntity = (Contact) Catalog.getElement(objectId, 2);

        reminderImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_alarm"));
        // Both dropdown icons start in the expanded "_down" form.
        attentionOnDropdown.setImageDrawable(DrawableUtils.getDrawable(dropdownIconName(false)));
        reminderDropdown.setImageDrawable(DrawableUtils.getDrawable(dropdownIconName(false)));

        // Controllers are created before the refreshes because updateAttentionOn and
        // updateReminder call them directly.
        ensureAttentionOnController();
        ensureReminderController();

        refreshAttentionOnSection();
        refreshReminderSection();
        loadReminderHistory();

        initialized = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Inflates and binds the layout only when no content view is cached. Otherwise it calls
     * clearContentView and returns getContentView without running initViews again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View contentView = getContentView();
        if (contentView == null) {
            contentView =
                inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);
            initialized = false;
            setContentView(contentView);
            initViews(contentView, bundle);
        } else {
            clearContentView();
        }
        return getContentView();
    }

    /**
     * Builds a label from the fixed prefix and the pair (2, objectId).
     */
    @Override
    public String describe() {
        return String.format("OtherUserMessagesFragment>%s",
            Element.formatPair(2, objectId));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads both sections and the history, so values changed while the fragment was paused
     * appear when it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshAttentionOnSection();
        refreshReminderSection();
        loadReminderHistory();
        notifyTextListener(getTag());
    }

    @Override
    public void onStart() {
        super.onStart();
        notifyTextListener(getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Writes the element string under the same key newInstance uses, so initViews can parse the
     * contact id from it again.
     */
    @Override
    public void saveStateExtra(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            BundleUtils.putString(bundle,
                "bundle_param_element",
                Element.formatPair(2, objectId));
        } catch (Exception e) {
        }
    }
}
