/*
 * Hosts the screen for editing one mark. onCreate restores the mark's ids, element, flag,
 * reminder, text, folder and search query from a state bundle and hands copies to a
 * MarkEditController together with listener callbacks. It then binds every view of the inflated
 * layout to that controller. After that, most lifecycle, keyboard, permission, result, message and
 * option-menu events are forwarded to the controller, and a null-contract entry is logged instead
 * when it is missing. The controller calls back through the listeners to open global search, set a
 * device alarm, finish, go back or publish the edited mark's increment id as the activity result.
 */
package ru.talvovan.app_288000059642;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.MarkEditController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.Alarmer;
import ru.talvovan.app_288000059642.callbacks.PointProvider;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Mark identity and content as received at creation; -1 means an id was not given, and 0 means
     * no flag or reminder. These fields are assigned only in onCreate, so saveState,
     * getStateDescription and getLogTag report the values as received, not edits made inside the
     * controller.
     */
    private int markIncrementId = -1;
    private int markSerId = -1;
    private int markNumId = -1;
    private int elementSubId = -1;
    private int elementId = -1;
    private int folderId = -1;
    private int flag = 0;
    private int reminder = 0;
    /**
     * saveState writes null as "" and the restore default is also "", so after one save/restore
     * round trip this holds "" rather than null.
     */
    private String periodicReminder = null;
    /**
     * Unlike the other fields, onCreate does not reset this one; it keeps its initializer value 0
     * unless the bundle carries mark_date_modify.
     */
    private int dateModify = 0;
    private String text = "";

    /**
     * Created in onCreate. Every forwarding method checks it for null and logs through
     * SessionManager.logNullContract instead of throwing, for example when a callback arrives
     * before the constructor has run.
     */
    private MarkEditController controller;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is not called here; the permission result goes only to the controller.
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            SessionManager.logNullContract("markRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The base class sees the new configuration first, then the controller adapts its views.
        super.onConfigurationChanged(configuration);
        if (controller != null) {
            controller.onConfigurationChanged(configuration);
        } else {
            SessionManager.logNullContract("markRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = BaseActivity.getInflater(this);

        View markEditLayout = inflater.inflate(R.layout.activity_mark_edit_layout, null);

        setContentView(markEditLayout);

        // markEditLayout is the content view, so lookups through the activity and through
        // markEditLayout below search the same view tree.
        LinearLayout flagLayout = findViewById(R.id.activityMarkEditMarkFlagLayout);
        ImageView flagColor= findViewById(R.id.activityMarkEditMarkFlagColor);
        TextView flagText = findViewById(R.id.activityMarkEditMarkFlagText);
        ImageView flagDropDown = findViewById(R.id.activityMarkEditMarkFlagDropdownImg);
        LinearLayout reminderLayout = findViewById(R.id.activityMarkEditMarkReminderLayout);
        ImageView reminderIcon = findViewById(R.id.activityMarkEditMarkReminder);
        TextView reminderText = findViewById(R.id.activityMarkEditMarkReminderText);
        ImageView reminderDropDown = findViewById(R.id.activityMarkEditMarkReminderDropdownImg);
        EditTextWithKeyPrelistener textInput = findViewById(R.id.activityMarkEditMarkText);

        LinearLayout searchBtnLayout = findViewById(R.id.activityMarkEditMarkSearchLayout);
        ImageView searchBtnIcon = findViewById(R.id.activityMarkEditMarkSearchImg);

        LinearLayout searchLayout = findViewById(R.id.markEditSearchLayout);
        ImageView searchBtnDefault = findViewById(R.id.markEditSearchBtnDefault);
        LinearLayout searchNavigationLayout = findViewById(R.id.markEditSearchNavigationLayout);
        ImageView searchNavigationPrevBtn = findViewById(R.id.markEditSearchNavigationPrevBtn);
        ImageView searchNavigationNextBtn = findViewById(R.id.markEditSearchNavigationNextBtn);
        TextView searchNavigationText = findViewById(R.id.markEditSearchNavigationText);
        LinearLayout searchCancelLayout = findViewById(R.id.markEditSearchCloseLay);
        ImageView searchCancelBtn = findViewById(R.id.markEditSearchClose);
        EditText searchText = findViewById(R.id.markEditSearchText);
        ImageView searchBtn = findViewById(R.id.markEditSearchBtn);

        ScrollView mainScrollView = findViewById(R.id.activityMarkEditScrollView);
        LinearLayout reminderCancelLayout = findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
        ImageView reminderCancelIcon = findViewById(R.id.activityMarkEditMarkAlarmImg);
        TextView reminderCancelProlongTv = findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
        TextView reminderCancelCancelTv = findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);

        ScrollView attachmentsScrollView = findViewById(R.id.activityMarkEditAttachmentsScrollView);
        FlowLayout attachmentsLayout = findViewById(R.id.activityMarkEditAttachmentsLayout);
        LinearLayout addAttachmentLayout = findViewById(R.id.activityMarkEditAddImgLayout);
        TextView addAttachmentTv = findViewById(R.id.activityMarkEditAddImgBtn);

        TextView reminderCaption = findViewById(R.id.activityMarkEditMarkAlarmCaption);

        Button saveBtn = findViewById(R.id.activityMarkEditBtnSave);
        Button deleteBtn = findViewById(R.id.activityMarkEditBtnDelete);
        Button cancelBtn = findViewById(R.id.activityMarkEditBtnCancel);
        LinearLayout btnLayout = findViewById(R.id.activityMarkEditBtnLayout);

        RelativeLayout textLoadingProgressLayout = markEditLayout.findViewById(R.id.activityMarkEditTextLayout);
        Spinner flagPicker = markEditLayout.findViewById(R.id.activityMarkEditFlagSpinner);
        Spinner reminderPicker = markEditLayout.findViewById(R.id.activityMarkEditAlarmSpinner);

        LinearLayout favoriteLayout = markEditLayout.findViewById(R.id.activityMarkEditFavoriteLayout);
        ImageView favoriteBtn = markEditLayout.findViewById(R.id.activityMarkEditFavoriteImg);

        LinearLayout goToMessageLayout = markEditLayout.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
        TextView goToMessageBtn = markEditLayout.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);

        // Resets every restorable field before the bundle is read, so values from an earlier
        // creation of this instance cannot leak in when the bundle lacks a key.
        markIncrementId = -1;
        markSerId = -1;
        markNumId = -1;
        elementSubId = -1;
        elementId = -1;
        folderId = -1;
        flag = 0;
        reminder = 0;
        periodicReminder = null;
        text = "";

        // Stays "" when there is no bundle, and startSearch receives it as is.
        String searchQuery = "";
        // getStateBundle may return null; in that case every default above stands.
        Bundle bundle = getStateBundle(savedInstanceState);
        if (bundle != null) {
            markIncrementId = BundleUtils.getInt(bundle, "mark_increment_id", -1);
            markSerId = BundleUtils.getInt(bundle, "mark_ser_id", -1);
            markNumId = BundleUtils.getInt(bundle, "mark_num_id", -1);
            // The element is stored as one string and split into a pair: x becomes elementId and y
            // becomes elementSubId, the inverse of Element.formatPair in saveState. The pair is
            // dereferenced without a check, so a pair must come back for any stored string,
            // including the default "".
            SessionManager.IntPair point = Element.parseElementString(BundleUtils.getString(bundle, "bundle_param_element", ""));
            elementId = point.x;
            elementSubId = point.y;
            flag = BundleUtils.getInt(bundle, "mark_flag", 0);
            reminder = BundleUtils.getInt(bundle, "mark_reminder", 0);
            dateModify = BundleUtils.getInt(bundle, "mark_date_modify", 0);
            text = BundleUtils.getString(bundle, "mark_text", "");
            folderId = BundleUtils.getInt(bundle, "mark_folder_id", -1);
            // saveState never writes mark_search_text, so a query is restored only when the
            // incoming bundle already carries it.
            searchQuery = BundleUtils.getString(bundle, "mark_search_text", "");
            periodicReminder = BundleUtils.getString(bundle, "mark_periodic_reminder", "");
        }

        // Primitive copies passed to the constructor; changes the controller makes to its own
        // values do not flow back into these fields. In the argument order, elementSubId (elid)
        // comes before elementId (eid).
        int incid = markIncrementId;
        int serid = markSerId;
        int numid = markNumId;
        int elid = elementSubId;
        int eid = elementId;
        int markFlag = flag;
        int markReminder = reminder;
        String periodicRem = periodicReminder;
        int markModify = dateModify;
        String markText = text;
        int folder = folderId;

        controller = new MarkEditController(
                this,
                incid,
                serid,
                numid,
                elid,
                eid,
                markFlag,
                markReminder,
                periodicRem,
                markModify,
                markText,
                folder,
                new MarkEditController.OnSendListener() {
                    @Override
                    public void onSend(String searchString) {
                        // Opens global search with search type 3 and the controller's string; a
                        // null string becomes "" before it is stored and written into the log
                        // message.
                        Intent intent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
                        String cleanedString = StringUtils.valueOrDefault(searchString, "");
                        BundleUtils.putInt(intent, "global_search_type", 3);
                        BundleUtils.putString(intent, "global_search_string", cleanedString);
                        BaseActivity.startActivityWithLog(MarkEditActivity.this, intent, String.format("mea:goto global_search from mark_edit t=%s", cleanedString));
                    }
                },
                new MarkEditController.OnAlarmSetListener() {
                    @Override
                    public void onAlarmSet(int incid, int serid, int numid, long alarmTime) {
                        // The ids and time are passed through unchanged to setMarkAlarm.
                        MarkEditActivity.this.setMarkAlarm(incid, serid, numid, alarmTime);
                    }
                },
                new MarkEditController.OnCloseListener() {
                    @Override
                    public void onClose() {
                        // Closes the screen directly, without running any back handling.
                        MarkEditActivity.this.finish();
                    }
                },
                new MarkEditController.OnDoneListener() {
                    @Override
                    public void onDone() {
                        // goBack runs the base back behaviour, so the controller's own
                        // onBackPressed is not entered again.
                        MarkEditActivity.this.goBack();
                    }
                },
                new MarkEditController.OnModifyListener() {
                    @Override
                    public void onModified(int incrementId) {
                        // Only a positive id sets RESULT_OK, stored under
                        // mark_edit_increment_id_param. For example, onModified(42) returns 42 to
                        // the caller, while onModified(0) or onModified(-1) leaves the result as
                        // it was. A later positive call overwrites an earlier one.
                        if (incrementId > 0) {
                            SessionManager.logEvent("MARKINCRID", "setModifyResult");
                            Intent result = new Intent();
                            BundleUtils.putInt(result, "mark_edit_increment_id_param", incrementId);
                            MarkEditActivity.this.setResult(Activity.RESULT_OK, result);
                        }
                    }
                },
                new PointProvider() {
                    @Override
                    public Point getScreenSize() {
                        // Gives the controller the screen size measured by BaseActivity, without
                        // exposing the activity itself.
                        return MarkEditActivity.this.getScreenSize();
                    }
                }
        );
        // The controller is built and the mark's reminder alarm armed before any views are bound.
        // startSearch runs last, with the restored query or "", once the search views are bound.
        controller.notifyReminder();
        // The argument order must match the controller's parameter list exactly. Adjacent
        // parameters share view types, so a swap would still compile but would wire the wrong
        // views.
        controller.bindAllViews(
                flagLayout,
                flagColor,
                flagText,
                flagDropDown,
                reminderLayout,
                reminderIcon,
                reminderText,
                reminderDropDown,
                textInput,
                mainScrollView,
                saveBtn,
                deleteBtn,
                cancelBtn,
                reminderCancelLayout,
                reminderCancelIcon,
                reminderCaption,
                reminderCancelProlongTv,
                reminderCancelCancelTv,
                attachmentsScrollView,
                attachmentsLayout,
                addAttachmentLayout,
                reminderPicker,
                flagPicker,
                textLoadingProgressLayout,
                searchText,
                searchLayout,
                searchBtnDefault,
                searchNavigationLayout,
                searchNavigationPrevBtn,
                searchNavigationNextBtn,
                searchNavigationText,
                searchCancelLayout,
                searchCancelBtn,
                searchBtnLayout,
                searchBtnIcon,
                searchBtn,
                addAttachmentTv,
                btnLayout,
                favoriteLayout,
                favoriteBtn,
                goToMessageLayout,
                goToMessageBtn
        );
        controller.startSearch(searchQuery);
    }

    /**
     * The activity is declared as a click listener but handles no clicks itself; the views' clicks
     * are left to the controller.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void onPause() {
        // Only the base class is told about pausing; the controller gets no pause notification.
        super.onPause();
    }

    @Override
    public void onResume() {
        // The base class resumes first, then the controller refreshes its state.
        super.onResume();
        if (controller != null) {
            controller.onResume();
        } else {
            SessionManager.logNullContract("markRepresentationController", "onResume");
        }
    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            controller.onBackPressed();
        } else {
            SessionManager.logNullContract("markRepresentationController", "onBackPressed");
        }
    }

    public void goBack() {
        // Reaches BaseActivity's back handling directly, skipping this class's override that
        // routes back presses to the controller.
        super.onBackPressed();
    }

    @Override
    public void onBackIconClick() {
        if (controller != null) {
            // The toolbar's back icon goes to controller.onUpPressed, which is separate from the
            // hardware back path in onBackPressed.
            controller.onUpPressed();
        } else {
            SessionManager.logNullContract("markRepresentationController", "onBackIconClick");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            // Runs after super.onStart, so the controller starts once the activity is visible.
            controller.onStart();
        } else {
            SessionManager.logNullContract("markRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        // As with onPause, the controller receives no stop notification.
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from activities the controller launched are handed to it after the base class
        // has seen them.
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            SessionManager.logNullContract("markRepresentationController", "onActivityResult");
        }
    }

    /**
     * The keyboard events map to controller.onTabSelected(height) when the keyboard shows and
     * controller.onTabUnselected(height) when it hides, both with the reported keyboard height.
     */
    @Override
    public void onKeyboardShowing(int height) {
        super.onKeyboardShowing(height);
        if (controller != null) {
            controller.onTabSelected(height);
        } else {
            SessionManager.logNullContract("markRepresentationController", "beforeKeyboardShow");
        }
    }

    @Override
    public void onKeyboardHiding(int height) {
        super.onKeyboardHiding(height);
        if (controller != null) {
            controller.onTabUnselected(height);
        } else {
            SessionManager.logNullContract("markRepresentationController", "beforeKeyboardHide");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (controller != null) {
            // Focus changes are passed on unchanged, after the base class has handled them.
            controller.onWindowFocusChanged(focus);
        } else {
            SessionManager.logNullContract("markRepresentationController", "onWindowFocusChanged");
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        // A null bundle is ignored. Any exception while writing is swallowed, so a failure partway
        // leaves the earlier keys written and the later ones missing.
        if (bundle == null) {
            return;
        }

        try {
            BundleUtils.putInt(bundle, "mark_increment_id", markIncrementId);
            BundleUtils.putInt(bundle, "mark_ser_id", markSerId);
            BundleUtils.putInt(bundle, "mark_num_id", markNumId);
            // Written as a single string by Element.formatPair; onCreate reads it back with
            // Element.parseElementString.
            BundleUtils.putString(bundle, "bundle_param_element", Element.formatPair(elementId, elementSubId));
            BundleUtils.putInt(bundle, "mark_flag", flag);
            BundleUtils.putInt(bundle, "mark_reminder", reminder);
            BundleUtils.putString(bundle, "mark_periodic_reminder", StringUtils.valueOrDefault(periodicReminder, ""));
            BundleUtils.putInt(bundle, "mark_date_modify", dateModify);
            // A null text is saved as "", which matches the default onCreate uses when the key is
            // absent.
            BundleUtils.putString(bundle, "mark_text", StringUtils.valueOrDefault(text, ""));
            BundleUtils.putInt(bundle, "mark_folder_id", folderId);
        } catch (Exception ignored) {
        }
    }

    public static String formatMarkKey(int incid) {
        // Builds the log key from the increment id; for example, 17 gives "mark=17", and an unset
        // mark gives "mark=-1".
        return String.format("mark=%d", incid);
    }

    /**
     * Sets the device alarm for a mark reminder; alarmTime is in Unix seconds and 0 or less sets
     * none.
     */
    public void setMarkAlarm(int incid, int serid, int numid, long alarmTime) {
        // The three ids appear only in the log line; only alarmTime is passed to Alarmer.
        SessionManager.logEvent("MARKALARM", String.format("setMarkAlarm incid=%d mark=%d:%d time=%d", incid, serid, numid, alarmTime));
        Alarmer.setAlarmAtTime((int) alarmTime);
    }

    @Override
    public String getStateDescription() {
        // With ids 5, 2 and 9, element 3 and sub-id 7, and no folder, this gives
        // "MarkEditActivity>markIncrementId=5;markSerId=2;markNumId=9;markEl=3:7;markFolderId=-1".
        return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", markIncrementId, markSerId, markNumId, elementId, elementSubId, folderId);
    }

    @Override
    public String getLogTag() {
        // The log tag comes only from the increment id, so two screens for different marks that
        // both have id -1 share the tag "mark=-1".
        return formatMarkKey(markIncrementId);
    }

    @Override
    public String getRvsInfo(SessionManager.IntPair rvsId) {
        if (controller != null) {
            // Returns the controller's images XML for the given pair, or "" when there is no
            // controller.
            return controller.getImagesXmlFor(rvsId);
        } else {
            SessionManager.logNullContract("markRepresentationController", "getInfoForRVSID");
        }
        return "";
    }

    @Override
    public void invalidateActionBar() {
        // Builds the custom header only while isActionBarInitialized is false. Later calls skip
        // the build and only refresh the header text and the layout.
        super.invalidateActionBar();

        if (!isActionBarInitialized()) {
            // If any of the three base views is missing, nothing is built, but the initialized
            // flag is still set below, so the build is not retried.
            if ((actionBarTitleView != null) && (actionBarCustomLayout != null) && (actionBarContainer != null)) {
                actionBarTitleView.setVisibility(View.GONE);
                actionBarCustomLayout.removeAllViews();

                final LayoutInflater inflater = BaseActivity.getInflater(this);

                // Reuses the message-form action bar layout and hides its back button, side
                // layouts and typing animation. Only the name and extra-status text views remain
                // in use, and the controller fills them.
                View actionBar = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout llUserPhoto = actionBar.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout userLeftLayout = actionBar.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout userRightLayout = actionBar.findViewById(R.id.AppBarUserRightLayout);
                ImageButton appBarBackBtn = actionBar.findViewById(R.id.AppBarBackBtn);
                appBarBackBtn.setVisibility(View.GONE);
                ImageView ivUserPhoto = actionBar.findViewById(R.id.AppBarUserPhoto);
                ImageView ivUserStatus = actionBar.findViewById(R.id.AppBarUserStatus);
                ImageView ivStatusAnimation = actionBar.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView ivUserTypingStatus = actionBar.findViewById(R.id.AppBarUserTypingAnimation);
                TextView tvUserName = actionBar.findViewById(R.id.AppBarUserName);
                TextStyleUtils.applyTypeface(tvUserName, this);
                TextStyleUtils.setViewTextSize(tvUserName, FontSettingsController.getContactsUserNameSize());
                // Bold is applied on top of the typeface chosen by applyTypeface, so the custom
                // font is kept rather than replaced.
                tvUserName.setTypeface(tvUserName.getTypeface(), Typeface.BOLD);
                ivUserTypingStatus.setVisibility(View.GONE);
                // Clicks on the name are cleared so that the header does not react like the
                // message-form header it is borrowed from.
                tvUserName.setOnClickListener(null);

                TextView tvUserExStatus = actionBar.findViewById(R.id.AppBarUserExStatus);
                TextStyleUtils.applyTypeface(tvUserExStatus, this);
                TextStyleUtils.setViewTextSize(tvUserExStatus, FontSettingsController.getContactsOrgNameSize());
                // 5dp on each side of the container, converted to pixels for this display.
                int leftPadding = TextStyleUtils.dpToPx(5.0f, this);
                int rightPadding = TextStyleUtils.dpToPx(5.0f, this);
                actionBarContainer.setPadding(leftPadding, 0, rightPadding, 0);

                if (llUserPhoto != null) {
                    llUserPhoto.setOnClickListener(null);
                }
                if (userLeftLayout != null) {
                    userLeftLayout.setVisibility(View.GONE);
                }
                if (userRightLayout != null) {
                    userRightLayout.setVisibility(View.GONE);
                }

                actionBarCustomLayout.addView(actionBar);
                actionBarCustomLayout.setVisibility(View.VISIBLE);
                actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
                // The custom layout gets left padding only; the container already carries the
                // right padding.
                actionBarCustomLayout.setPadding(leftPadding, 0, 0, 0);

                if (controller != null) {
                    // The controller receives the two text views before the header is enabled, so
                    // updateHeader has targets to write into. On the first build, updateHeader
                    // therefore runs twice: here and again below.
                    controller.setInfoViews(tvUserName, tvUserExStatus);
                    controller.setHeaderEnabled(true);
                    controller.updateHeader();
                } else {
                    SessionManager.logNullContract("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }

            // Set whether or not the views existed, which makes the build above a one-time
            // attempt.
            setActionBarInitialized(true);
        }

        if (controller != null) {
            // Runs on every invalidation, so the header text follows changes to the mark.
            controller.updateHeader();
        } else {
            SessionManager.logNullContract("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }

        if (actionBarCustomLayout != null) {
            // requestLayout re-measures the header after its text changes, and invalidate redraws
            // it.
            actionBarCustomLayout.requestLayout();
            actionBarCustomLayout.invalidate();
        }
    }

    // Action bar option ids handled by this screen
    @Override
    public void addOptionIds(ArrayList<Integer> idList) {
        if (idList == null) {
            return;
        }
        idList.add(10022);
        idList.add(10023);
        idList.add(10024);
        idList.add(10025);
    }

    @Override
    public boolean isOptionVisible(int id) {
        if (controller == null) {
            SessionManager.logNullContract("markRepresentationController", "isOptionVisible");
            return super.isOptionVisible(id);
        }
        final boolean visibility = controller.isMenuItemAvailable(id);
        if (visibility) {
            return true;
        }
        return super.isOptionVisible(id);
    }

    @Override
    public boolean processOptionClick(int id) {
        // The controller gets the click first; super handles it only when the controller does not
        // consume it or there is no controller.
        boolean result = false;
        if (controller != null) {
            result = controller.onMenuItemSelected(id);
        } else {
            SessionManager.logNullContract("markRepresentationController", "processOptionClick");
        }
        if (result) {
            return true;
        }

        return super.processOptionClick(id);
    }

    @Override
    public String getOptionCaption(int id) {
        if (controller != null) {
            // A null title from the controller means it has no caption for this id, so super's
            // caption is used.
            String result = controller.getMenuItemTitle(id);
            if (result != null) {
                return result;
            }
        } else {
            SessionManager.logNullContract("markRepresentationController", "getOptionCaptionById");
        }
        return super.getOptionCaption(id);
    }

    public boolean isOptionSelectable(int id) {
        // Invisible options are never selectable. Ids outside 10022 to 10025 return false.
        if (!isOptionVisible(id)) {
            return false;
        }
        switch (id) {
            case 10022:
                return true;
            case 10023:
                // 10022 and 10023 act as a pair. When both are visible, 10022 is selectable and
                // 10023 is not; when only 10023 is visible, it becomes selectable.
                return !isOptionVisible(10022);
            case 10024:
            case 10025:
                return true;
            default:
                return false;
        }
    }

    public boolean isOptionHidden(int id) {
        // Always false, so no option is treated as hidden on this screen.
        return false;
    }

    public boolean isSecondaryVisible(int id) {
        // When 10023 is also visible, 10022 is marked as the pair's secondary. Every other id
        // returns false.
        if (id == 10022) {
            return isOptionVisible(10023);
        } else {
            return false;
        }
    }

    public boolean isPrimaryVisible(int id) {
        // Mirrors isSecondaryVisible: when 10022 is also visible, 10023 is marked as the primary.
        // With both visible, 10023 is primary and 10022 secondary.
        if (id == 10023) {
            return isOptionVisible(10022);
        } else {
            return false;
        }
    }

    @Override
    public ActionBarConfig getOptionDrawable(int id) {
        // The description strings name the drawable and its empty-state scale in the format
        // createOptionConfig reads. Only the four ids of this screen build a config here; any
        // other id goes to super.
        String drawableDescription = null;

        switch (id) {
            case 10022:
            case 10023:
            case 10024:
            case 10025:
                // The four flags are computed from the methods above, so the pairing rules for
                // 10022 and 10023 flow into the config.
                boolean selectable = isOptionSelectable(id);
                boolean hidden = isOptionHidden(id);
                boolean primaryVisible = isPrimaryVisible(id);
                boolean secondaryVisible = isSecondaryVisible(id);
                switch (id) {
                    case 10022: {
                        drawableDescription = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
                        break;
                    }
                    case 10023: {
                        drawableDescription = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
                        break;
                    }
                    case 10024: {
                        drawableDescription = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
                        break;
                    }
                    case 10025: {
                        drawableDescription = "@drawable;vmg_empty_scale=2f;vmg_app_close";
                        break;
                    }
                }
                if (hidden) {
                    drawableDescription = "vmg_menu_tick";
                }
                return createOptionConfig(id, selectable, primaryVisible, secondaryVisible, drawableDescription);
        }

        return super.getOptionDrawable(id);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance at the message; the controller sees only messages
        // that super did not handle.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            SessionManager.logNullContract("markRepresentationController", "handleMessage");
        }
        return false;
    }

    @Override
    public boolean postRunnable(Runnable runnable) {
        // With a controller, the runnable goes to confirmSave and its return value is returned;
        // super runs the runnable only when there is no controller. Unlike the other forwarding
        // methods, this path logs nothing.
        if (controller != null) {
            return controller.confirmSave(runnable);
        }
        return super.postRunnable(runnable);
    }
}
