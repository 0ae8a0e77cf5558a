/*
 * Hosts the marks list for one user and element pair inside a tab, and hands the list behaviour to
 * a MarkListView controller. newInstance packs a tab's state into the fragment arguments.
 * onCreateView inflates the layout, and initAllViews reads those arguments (or the saved state),
 * builds the controller with callbacks into this fragment and its activity, then binds every
 * looked-up view to it. The user, element and folder ids live both in this fragment's fields and
 * in the controller, and saveStateExtra and restoreSavedState carry them across recreation.
 * Back-press, message, activity-result, permission and start/resume/pause/stop callbacks go to the
 * controller, and each of these logs a null-contract event when the controller has not been built.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.app_288000059642.adapters.NumberedTabFragmentStateAdapter;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.callbacks.ItemCallback;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000059642.utils.FlowLayout;

public class OtherUserMarksFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Both stay -1 until initAllViews or restoreSavedState parses an element string.
     * restoreSavedState offers no default element key while either one is negative.
     */
    private int elementId = -1;
    private int userId = -1;

    /**
     * This is the folder from the arguments or the saved state, and it is handed to the controller
     * when the controller is built. getFolderId does not read this field: it asks the controller,
     * so the two can differ once the list has moved to another folder.
     */
    private int folderId = -1;

    /**
     * These are the starting mark values from the arguments. Ser and num become a start pair only
     * when both are non-negative. The increment id goes to the controller as it is, and stays -1
     * when absent.
     */
    private int startMarkSerId = -1;
    private int startMarkNumId = -1;
    private int startMarkIncrementId = -1;

    /**
     * The key is built as userId, colon, elementId, then "=marks". For example, userId 5 and
     * elementId 12 give "5:12=marks".
     */
    public static String formatMarksKey(int userId, int elementId) {
        return String.format("%d:%d=marks", userId, elementId);
    }

    /**
     * A null tab gives empty arguments, so every BundleUtils read in initAllViews falls back to
     * its default. Each tab field is stored under the key that initAllViews later reads: tabId is
     * the folder, tabWidth the increment id, tabHeight the ser id and tabGravity the num id.
     */
    public static OtherUserMarksFragment newInstance(NumberedTabFragmentStateAdapter.TabState tab) {
        Bundle arguments = new Bundle();

        if (tab != null) {
            arguments.putString("bundle_param_element", tab.elementString  );
            arguments.putString("marks_try_open_reminder", tab.titleText);
            arguments.putString("marks_search_string", tab.subtitleKey);
            arguments.putInt("marks_folder_id", tab.tabId);
            arguments.putInt("start_mark_increment_id", tab.tabWidth);
            arguments.putInt("start_mark_ser_id", tab.tabHeight);
            arguments.putInt("start_mark_num_id", tab.tabGravity);
        }

        OtherUserMarksFragment fragment = new OtherUserMarksFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * This is created in initAllViews and is null before that, so each delegating method below
     * checks it first.
     */
    private MarkListView marksController;

    /**
     * This returns the folder the controller is showing now, not the folderId field. The result is
     * -1 before initAllViews has built the controller.
     */
    public int getFolderId() {
        if(marksController != null) return marksController.getCurrentFolderId();
        else return -1;
    }

    public int getElementId() {
        return elementId;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * This is set true only after bindViews returns. If anything before that throws, the flag
     * stays false and the next call starts again.
     */
    private boolean viewsInitialized = false;

    public void initAllViews(final View view, Bundle savedInstanceState) {
        SessionManager.logEvent("MARKSTEST", "initAllViews ->");
        // Runs once per content view. onCreateView clears this flag before calling here with a freshly
        // inflated view, so a repeated call for the same view returns at once.
        if(viewsInitialized) return;
        if(view == null) return;

        // The ids are reset before reading, so a missing argument leaves -1 rather than a value
        // from an earlier view.
        elementId = -1;
        userId = -1;

        startMarkSerId = -1;
        startMarkNumId = -1;
        folderId = -1;
        startMarkIncrementId = -1;

        SessionManager.IntPair startMassRead = null;
        boolean startReminder = false;
        String startSearch = "";

        // Saved state takes precedence over the fragment arguments
        Bundle arguments = getArgsOrDefault(savedInstanceState);

        // With no arguments the controller is still built, with every id -1, no start pair, the
        // reminder flag off and an empty search.
        if (arguments != null) {
            String elementString = BundleUtils.getString(arguments, "bundle_param_element", "");

            SessionManager.IntPair elementIds = Element.parseElementString(elementString);

            // x is the user id and y is the element id. formatPair(userId, elementId) in
            // saveStateExtra writes them in the same order.
            userId = elementIds.x;
            elementId = elementIds.y;

            startReminder = BundleUtils.getBoolean(arguments, "marks_try_open_reminder", false);
            startSearch = BundleUtils.getString(arguments, "marks_search_string", "");
            folderId = BundleUtils.getInt(arguments, "marks_folder_id", -1);

            startMarkSerId = BundleUtils.getInt(arguments, "start_mark_ser_id", -1);
            startMarkNumId = BundleUtils.getInt(arguments, "start_mark_num_id", -1);

            // For example, ser 3 and num 0 give the pair (3, 0). Ser 3 with num -1 leaves
            // startMassRead null.
            if(startMarkSerId >= 0 && startMarkNumId >= 0) {
                startMassRead = new SessionManager.IntPair(startMarkSerId, startMarkNumId);
            }
            startMarkIncrementId = BundleUtils.getInt(arguments, "start_mark_increment_id", -1);
        }

        // The controller gets the ids and start values read above, then five callbacks: item
        // action, permission request, text notification, screen size and selection change. The
        // argument order follows the MarkListView constructor.
        marksController = new MarkListView(getMainActivity(), this, elementId, userId, folderId, startMassRead, startMarkIncrementId, startReminder, startSearch, 18, new ItemCallback() {
                    @Override
                    public void onItemAction(Element item, int action) {
                        // The action code is ignored, and each non-null item is subscribed with
                        // the fixed value 3. A null item does nothing.
                        if (item != null) {
                            addSubscription(item, 3);
                        }
                    }
                }, new MarkListView.ActionListener() {
                    @Override
                    public void onDone() {
                        // The request code is 18. The result comes back through
                        // onRequestPermissionsResult, which passes it to the controller.
                        OtherUserMarksFragment.this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 18);
                    }
                }, new MarkListView.ActionCallback() {
                    @Override
                    public void onDone() {
                        // The text listener is notified with this fragment's tag as the key.
                        notifyTextListener(getTag());
                    }
                }, new MarkListView.AnchorProvider() {
                    @Override
                    public Point getPoint() {
                        // The controller asks for the screen size when it needs it, so the size is
                        // read at that moment rather than once at construction.
                        return getScreenSize();
                    }
                }, new MarkListView.SelectionListener() {
                    @Override
                    public void onChanged(int userId, int elementId)
                    {
                        // When the selected pair matches this fragment's own user and element, the
                        // host activity shows its user-info fragment. Any other pair opens that
                        // user's element instead.
                        if((OtherUserMarksFragment.this.userId == userId) &&(OtherUserMarksFragment.this.elementId == elementId)) {
                            BaseActivity baseActivity = getMainActivity();
                            // The instanceof test is already false for null. A matching selection
                            // does nothing unless the host is an OtherUserActivity whose
                            // userRepresentationController is set.
                            if((baseActivity != null)&&(baseActivity instanceof OtherUserActivity)) {
                                if (((OtherUserActivity)getMainActivity()).userRepresentationController != null) {
                                    ((OtherUserActivity)getMainActivity()).userRepresentationController.launchFragment(StringUtils.getString(baseActivity, R.string.action_other_user_info), null, false);
                                }
                            }
                        } else {
                            BaseActivity.openUserElement(getMainActivity(),elementId, userId);
                        }
                    }
                }
        );

        SessionManager.logEvent("MARKSTEST", "initAllViews findViewById>");

        // Every lookup below reads from the passed view, so a layout without one of these ids
        // yields null for that slot.
        LinearLayout otherUserMarksAlarmsLayout = view.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView otherUserMarksAlarmImage = view.findViewById(R.id.otherUserMarksAlarmImage);
        TextView otherUserMarksAlarmCaption = view.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout otherUserMarksAlarmAnimationLayout = view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView otherUserMarksAlarmAnimationCountText = view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);

        LinearLayout otherUserMarksBaseLayout = view.findViewById(R.id.otherUserMarksBaseLayout);

        LinearLayout otherUserMarksFilterLayout = view.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout otherUserMarksDropFiltersImgLayout = view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView otherUserMarksDropFiltersImg = view.findViewById(R.id.otherUserMarksDropFiltersImg);

        LinearLayout otherUserMarksColorFilterLayout = view.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner otherUserMarksColorFilter = view.findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = view.findViewById(R.id.otherUserMarksColorFilterImage);

        LinearLayout otherUserMarksReminderFilterLayout = view.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = view.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = view.findViewById(R.id.otherUserMarksReminderFilterImage);

        LinearLayout otherUserMarksSearchBtnLay = view.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchBtnFromFilters = view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);

        LinearLayout otherUserMarksSearchLayout = view.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView otherUserMarksSearchBtn = view.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout otherUserMarksSearchEditLayout = view.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = view.findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchProgress = view.findViewById(R.id.otherUserMarksSearchProgress);

        LinearLayout otherUserMarksSearchBtnDefaultLayout = view.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView otherUserMarksSearchBtnDefault = view.findViewById(R.id.otherUserMarksSearchBtnDefault);

        LinearLayout otherUserMarksSearchNavigationLayout = view.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView otherUserMarksSearchNavigationText = view.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView otherUserMarksSearchNavigationNextBtn = view.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView otherUserMarksSearchNavigationPrevBtn = view.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);

        LinearLayout otherUserMarksSearchCloseLay = view.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchClose = view.findViewById(R.id.otherUserMarksSearchClose);

        ScrollView otherUserMarksNoMarksScrollView = view.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksTotalLayout = view.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarksNoMarksCaptionTopLayout = view.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout otherUserMarksNoMarksReminderLayout = view.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = view.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderButtonHide = view.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView otherUserMarksNoMarksCaptionText = view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout otherUserMarksNoMarksAddMarkLayout = view.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView otherUserMarksNoMarksAddMarkAddText = view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout otherUserMarksNoMarksDummyBottomLayout = view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView otherUserMarksNoMarksCaptionTextInvisible = view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);


        LinearLayout otherUserMarksListViewLayout = view.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout otherUserMarksListViewUpFolderLayout = view.findViewById(R.id.otherUserMarksListViewUpFolderLayout);

        LinearLayout otherUserMarksListViewCopyCutLayout = view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);

        ListView otherUserMarksListView = view.findViewById(R.id.otherUserMarksListView);

        LinearLayout otherUserMarksSendMarkPanel = view.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner otherUserMarksDummySpinner = view.findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton otherUserMarksBtnFlag = view.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton otherUserMarksBtnReminder = view.findViewById(R.id.otherUserMarksBtnReminder);

        LinearLayout otherUserMarksMarkTextLayout = view.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener otherUserMarksMarkText = view.findViewById(R.id.otherUserMarksMarkText);

        ImageView otherUserMarksMenuImg = view.findViewById(R.id.otherUserMarksMenuImg);

        LinearLayout otherUserMarksBtnSendLayout = view.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView otherUserMarksBtnSend = view.findViewById(R.id.otherUserMarksBtnSend);
        TextView otherUserMarksSendMarkPanelReminderText = view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);

        ScrollView otherUserMarksSendAttachmentsScrollView = view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout otherUserMarksSendAttachmentsPanel = view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);

        ImageView otherUserMarksAddMarkImg = view.findViewById(R.id.otherUserMarksAddMarkImg);

        // These two use ids with the oneElementMarksFragment prefix, so the inflated layout must
        // define them under those names.
        LinearLayout otherUserMarksPreloaderLayout = view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView otherUserMarksPreloaderImageView = view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        LinearLayout otherUserMarksFavoriteLayout = view.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView otherUserMarksFavoriteImg = view.findViewById(R.id.otherUserMarksFavoriteImg);

        // setViews takes its views by position, so this order must match the parameter order of
        // MarkListView.bindViews. The single null fills the slot just before
        // otherUserMarksAddMarkImg.
        marksController.bindViews(otherUserMarksAlarmsLayout, otherUserMarksAlarmImage, otherUserMarksAlarmCaption, otherUserMarksAlarmAnimationLayout, otherUserMarksAlarmAnimationCountText,
                otherUserMarksBaseLayout, otherUserMarksFilterLayout, otherUserMarksDropFiltersImgLayout, otherUserMarksDropFiltersImg, otherUserMarksColorFilterLayout, otherUserMarksColorFilter, otherUserMarksColorFilterImage,
                otherUserMarksReminderFilterLayout, otherUserMarksReminderFilter, otherUserMarksReminderFilterImage, otherUserMarksSearchBtnLay, otherUserMarksSearchBtnFromFilters,
                otherUserMarksSearchLayout, otherUserMarksSearchBtn, otherUserMarksSearchEditLayout, otherUserMarksSearchText, otherUserMarksSearchProgress,
                otherUserMarksSearchBtnDefaultLayout, otherUserMarksSearchBtnDefault, otherUserMarksSearchNavigationLayout, otherUserMarksSearchNavigationText, otherUserMarksSearchNavigationNextBtn, otherUserMarksSearchNavigationPrevBtn,
                otherUserMarksSearchCloseLay, otherUserMarksSearchClose,
                otherUserMarksNoMarksScrollView, otherUserMarksNoMarksTotalLayout,
                otherUserMarksNoMarksCaptionTopLayout, otherUserMarksNoMarksReminderLayout, otherUserMarksNoMarksReminderMessage, otherUserMarksNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText, otherUserMarksNoMarksAddMarkLayout, otherUserMarksNoMarksAddMarkAddText, otherUserMarksNoMarksDummyBottomLayout, otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksListViewLayout, otherUserMarksListViewUpFolderLayout, otherUserMarksListViewCopyCutLayout, otherUserMarksListView, otherUserMarksSendMarkPanel, otherUserMarksDummySpinner,
                otherUserMarksBtnFlag, otherUserMarksBtnReminder, otherUserMarksMarkTextLayout, otherUserMarksMarkText,
                otherUserMarksMenuImg, otherUserMarksBtnSendLayout, otherUserMarksBtnSend, otherUserMarksSendMarkPanelReminderText, otherUserMarksSendAttachmentsScrollView, otherUserMarksSendAttachmentsPanel,
                null, otherUserMarksAddMarkImg, otherUserMarksPreloaderLayout, otherUserMarksPreloaderImageView, otherUserMarksFavoriteLayout, otherUserMarksFavoriteImg);

        SessionManager.logEvent("MARKSTEST", "initAllViews setViews<");

        viewsInitialized = true;
        SessionManager.logEvent("MARKSTEST", "initAllViews <");
    }

    @Override
    public void onKeyboardShown(int active) {
        super.onKeyboardShown(active);
    }

    @Override
    public void saveStateExtra(Bundle outState) {
        // A null bundle is skipped. Only the element key and the folder are written here.
        if(outState == null) return;
        // Any exception from either put is swallowed. If the folder put fails, the element key
        // written just before it still stays in the bundle.
        try {
            // Element.formatKey(userId, elementId) writes the pair in the order that
            // restoreSavedState later parses back as x and y.
            BundleUtils.putString(outState, "bundle_param_element", Element.formatKey(userId, elementId));
            // This stores the controller's current folder through getFolderId, not the folderId
            // field, and stores -1 when no controller exists.
            BundleUtils.putInt(outState, "marks_folder_id", getFolderId());
        }
        catch (Exception ignored) {}
    }

    @Override
    protected void restoreSavedState(Bundle savedState) {
        // The base class restores first, then this fragment applies its own keys on top.
        super.restoreSavedState(savedState);
        if(savedState == null) return;

        String elementIdDefault = "";
        // For example, userId 5 and elementId 12 make formatKey(5, 12) the default. If either id
        // is still -1, the default is the empty string.
        if((elementId >= 0)&&(userId >= 0)) elementIdDefault = Element.formatKey(userId, elementId);

        BundleUtils.BundleValue elementIdLoader = BundleUtils.findString(savedState, "bundle_param_element", elementIdDefault);
        // Only a key that is present in the bundle replaces the ids. An absent key leaves both
        // fields as they are.
        if((elementIdLoader != null)&&(elementIdLoader.present)) {
            SessionManager.IntPair parsed = Element.parseElementString(elementIdLoader.value);
            int userId = parsed.x;
            int elementId = parsed.y;
            this.userId = userId;
            this.elementId = elementId;
            // The controller keeps the same pair in its own two fields. getActivityInfoForLast
            // formats them back in this same order.
            if(marksController != null) {
                marksController.currentElementId = userId;
                marksController.chatId = elementId;
            }
        }
        // The reminder flag and the search text reach only the controller. This fragment keeps no
        // field for them, so they are dropped when the controller is still null.
        BundleUtils.BundleValue reminderLoader = BundleUtils.findBoolean(savedState, "marks_try_open_reminder", false);
        if((reminderLoader != null)&&(reminderLoader.present)) {
            boolean reminderIsOpened = reminderLoader.booleanValue;
            if(marksController != null) marksController.setTryOpenReminder(reminderIsOpened);
        }
        BundleUtils.BundleValue searchLoader = BundleUtils.findString(savedState, "marks_search_string", "");
        if((searchLoader != null)&&(searchLoader.present)) {
            String marksSearchString = searchLoader.value;
            if(marksController != null) marksController.setInitialSearchText(marksSearchString);
        }
        // The default is the current folderId, so a missing key leaves the folder unchanged.
        BundleUtils.BundleValue folderLoader = BundleUtils.findInt(savedState, "marks_folder_id", folderId);
        if((folderLoader!= null)&&(folderLoader.present)) {
            int loadedFolderId = folderLoader.intValue;
            this.folderId = loadedFolderId;
            // On the controller side the folder is held in markState.
            if(marksController != null) marksController.markState = loadedFolderId;
        }
    }

    @Override
    public String getActivityInfoForLast() {
        // The key comes from the controller's fields, not this fragment's. For example, a
        // controller holding 5 and 12 gives "5:12=marks".
        if(marksController != null) return formatMarksKey(marksController.currentElementId, marksController.chatId);
        else {
            SessionManager.logNullContract("elementMarksRepresentationController", "user.getActivityInfoForLast");
            // Without a controller the result is the empty string, and the missing controller is
            // logged.
            return "";
        }
    }

    @Override
    public String describe() {
        // For example, userId 5 and elementId 12 give "OtherUserMarksFragment>5:12". Before the
        // ids are parsed it reads "OtherUserMarksFragment>-1:-1".
        return String.format("OtherUserMarksFragment>%s", String.format("%d:%d", userId, elementId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only when no content view exists. The flag is cleared first so
        // that initAllViews runs for the new view.
        if(getContentView() == null) {
            View view = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            viewsInitialized = false;
            setContentView(view);
            initAllViews(view, savedInstanceState);
        }
        else clearContentView();
        return getContentView();
    }

    @Override
    public boolean consumeBackPress() {
        if(marksController != null) {
            // The controller handles the back press first, for example by leaving a folder or
            // closing search. Only when it returns false does the base class decide.
            if(marksController.goBack()) return true;
        } else SessionManager.logNullContract("elementMarksRepresentationController", "user.handleBackPressed");
        return super.consumeBackPress();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The controller's answer is returned as is. Without a controller the message counts as
        // not handled.
        if(marksController != null) return marksController.handleMessage(msg);
        else {
            SessionManager.logNullContract("elementMarksRepresentationController", "user.handleMessage");
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result before the controller does.
        super.onActivityResult(requestCode, resultCode, data);
        if(marksController != null) marksController.onActivityResult(requestCode, resultCode, data);
        else SessionManager.logNullContract("elementMarksRepresentationController", "user.onActivityResult");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause makes the controller reset and reload, so the next time the fragment is shown
        // it starts from freshly loaded data.
        if(marksController != null) marksController.resetAndReload();
        else SessionManager.logNullContract("elementMarksRepresentationController", "user.onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class is not called here. Every result goes to the controller, including the
        // one for request code 18 started above.
        if(marksController != null) marksController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else SessionManager.logNullContract("elementMarksRepresentationController", "user.onRequestPermissionsResult");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The base class runs before the controller for start, resume and stop alike.
        if(marksController != null) marksController.onResume();
        else SessionManager.logNullContract("elementMarksRepresentationController", "user.onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        if(marksController != null) marksController.onStart();
        else SessionManager.logNullContract("elementMarksRepresentationController", "user.onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if(marksController != null) marksController.onStop();
        else SessionManager.logNullContract("elementMarksRepresentationController", "user.onStop");
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSelected(boolean isSelected) {
        // The controller's loading indicator follows the tab selection: it is shown while selected
        // and hidden otherwise.
        if(marksController != null) marksController.setLoadingVisible(isSelected);
    }

    public void applyMarkFilter(int filterMarkId) {
        // The controller is asked to load the state for the given mark id. Without a controller
        // the request is dropped and only logged.
        if(marksController != null) marksController.loadMarkState(filterMarkId);
        else SessionManager.logNullContract("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
    }

    public void reloadMarks() {
        // Unlike most delegators here, this one logs nothing when the controller is missing, so
        // the reload silently does nothing.
        if(marksController != null) marksController.startLoad();
    }

    public void createFolder() {
        // This passes the call to the controller's reloadMark. With no controller it is a logged
        // no-op.
        if(marksController != null) marksController.reloadMark();
        else SessionManager.logNullContract("elementMarksRepresentationController", "user.showCreateFolderDialog");
    }
}
