/*
 * Hosts the marks list screen as a fragment, while a MarksListScreen controller does the actual
 * work. bindViews reads a tab name, a reminder flag, a view mode and two filter values from
 * getArgsOrDefault, inflates one layout, and hands every view in it to that controller. After that
 * the fragment mostly forwards: pause resets the controller's list, resume resets its filters, and
 * messages the base class does not consume go to the controller. saveStateExtra writes the
 * controller's mode and filters back under the same keys bindViews reads, so a restored fragment
 * starts where it left off.
 */
package ru.talvovan.app_288000059642;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.app_288000059642.marks.MarksListScreen;
import ru.talvovan.app_288000059642.utils.BundleUtils;

public class AllMarksFragment extends BaseFragment
        implements Handler.Callback,
        View.OnClickListener {

    /**
     * Guards bindViews against building a second controller: it is set true only at the end of a
     * bind, and cleared just before each fresh inflate so the new root view does get bound.
     */
    private boolean viewsCreated;
    /**
     * Null until bindViews runs, so every method that uses it checks for null first and quietly
     * does nothing without it.
     */
    private MarksListScreen marksController;
    /**
     * Stays null until bindViews reads it from state, where a missing key gives an empty string;
     * it is passed to the host activity's invalidateTab on create, start and resume.
     */
    private String tabName;

    public AllMarksFragment() {
        this.viewsCreated = false;
    }

    /**
     * Also returned by getLogTag, so log output and this tag share one value.
     */
    public static String getAllMarksTag() {
        return "main:all_marks";
    }

    /**
     * The reminder flag is stored as a string, not a boolean extra; bindViews compares it with
     * String.valueOf(true), so "true" gives true and a missing or other value gives false. No view
     * mode or filters are put here, so a new fragment starts with bindViews' defaults: mode 1 and
     * both filters 0.
     */
    public static AllMarksFragment newInstance(String tabName, boolean needToShowActiveReminders) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(needToShowActiveReminders));
        AllMarksFragment f = new AllMarksFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (marksController != null) {
            // Clears the controller's list while the fragment is not visible.
            marksController.resetMarkList();
        }
    }

    /**
     * The cast requires the host activity to be a ContactsMainMenuActivity; any other host throws
     * ClassCastException here. The tab is invalidated before the filters are reset, each time the
     * fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "allMarksFragment_resume");
        if (marksController != null) {
            marksController.resetFilters();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "allMarksFragment_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Writes the tab name, then the mode and both filters under the keys bindViews reads. With no
     * controller only the tab name is saved, and a restore falls back to the defaults 1, 0 and 0.
     * An exception from any put is swallowed, which leaves whichever keys were written before it.
     */
    @Override
    public void saveStateExtra(Bundle state) {
        if (state == null) {
            return;
        }
        try {
            BundleUtils.putString(state, "tab_name", tabName);
            if (marksController != null) {
                BundleUtils.putInt(state, "MARKS_VIEW_MODE", marksController.getViewMode());
                BundleUtils.putInt(state, "COLOR_FILTER_VALUE", marksController.getTypeFilter());
                BundleUtils.putInt(state, "REMINDER_FILTER_VALUE", marksController.getStatusFilter());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getLogTag() {
        return getAllMarksTag();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets each message first, and a message it consumes never reaches the
        // controller.
        if (super.handleMessage(msg)) {
            return true;
        }
        // Returns false, meaning unhandled, while no controller exists.
        return marksController != null && marksController.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // On the first call the layout is inflated with attachToRoot false, since the container
        // attaches the returned view itself. viewsCreated is cleared before bindViews so its guard
        // does not skip the new root. Later calls take the else branch and return whatever
        // getContentView holds after clearContentView.
        if (getContentView() == null) {
            View rootView = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
            viewsCreated = false;
            setContentView(rootView);

            bindViews(rootView, savedInstanceState);
        } else {
            clearContentView();
        }
        return getContentView();
    }

    /**
     * Runs at most once per inflated root, and never for a null root. Values come from the bundle
     * when there is one; otherwise they stay at the defaults below, and tabName stays null.
     */
    public void bindViews(View rootView, Bundle savedInstanceState) {
        if (viewsCreated) {
            return;
        }
        if (rootView == null) {
            return;
        }
        int viewMode = 1;
        boolean needToShowActiveReminders = false;
        int colorFilterValue = 0;
        int reminderFilterValue = 0;
        // Example: a bundle from newInstance("t", true) holds only the tab name and the flag
        // string, so the result is tabName "t", flag true, mode 1 and both filters 0.
        Bundle state = getArgsOrDefault(savedInstanceState);
        if (state != null) {
            tabName = BundleUtils.getString(state, "tab_name", "");
            // equals is called on the default "" when the key is missing, so a missing flag never
            // causes a null dereference here.
            needToShowActiveReminders = BundleUtils.getString(state, "NEED_TO_SHOW_ACTIVE_REMINDERS", "").equals(String.valueOf(true));
            viewMode = BundleUtils.getInt(state, "MARKS_VIEW_MODE", 1);
            colorFilterValue = BundleUtils.getInt(state, "COLOR_FILTER_VALUE", 0);
            reminderFilterValue = BundleUtils.getInt(state, "REMINDER_FILTER_VALUE", 0);
        }
        addSubscription(null, 3);

        LinearLayout allMarksAlarmsLayout = (LinearLayout) rootView.findViewById(R.id.allMarksAlarmsLayout);
        ImageView allMarksAlarmImage = (ImageView) rootView.findViewById(R.id.allMarksAlarmImage);
        TextView allMarksAlarmCaption = (TextView) rootView.findViewById(R.id.allMarksAlarmCaption);
        RelativeLayout allMarksAlarmAnimationLayout = (RelativeLayout) rootView.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView allMarksAlarmAnimationCountText = (TextView) rootView.findViewById(R.id.allMarksAlarmAnimationCountText);

        LinearLayout allMarksFragmentSearchLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView allMarksFragmentSearchBtn = (ImageView) rootView.findViewById(R.id.allMarksFragmentSearchBtn);
        LinearLayout allMarksFragmentSearchEditLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText allMarksFragmentSearchText = (EditText) rootView.findViewById(R.id.allMarksFragmentSearchText);
        LinearLayout allMarksFragmentSearchBtnDefaultLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView allMarksFragmentSearchBtnDefault = (ImageView) rootView.findViewById(R.id.allMarksFragmentSearchBtnDefault);
        ImageView allMarksFragmentSearchProgress = (ImageView) rootView.findViewById(R.id.allMarksFragmentSearchProgress);
        LinearLayout allMarksFragmentSearchNavigationLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView allMarksFragmentSearchNavigationText = (TextView) rootView.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView allMarksFragmentSearchNavigationNextBtn = (ImageView) rootView.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView allMarksFragmentSearchNavigationPrevBtn = (ImageView) rootView.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);
        LinearLayout allMarksFragmentSearchCloseLay = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView allMarksFragmentSearchClose = (ImageView) rootView.findViewById(R.id.allMarksFragmentSearchClose);
        LinearLayout allMarksFragmentDropFiltersImgLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView allMarksFragmentDropFiltersImg = (ImageView) rootView.findViewById(R.id.allMarksFragmentDropFiltersImg);

        LinearLayout allMarksFragmentFilterLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentFilterLayout);
        LinearLayout allMarksFragmentColorFilterLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner allMarksFragmentColorFilter = (Spinner) rootView.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView allMarksFragmentColorFilterImage = (ImageView) rootView.findViewById(R.id.allMarksFragmentColorFilterImage);
        LinearLayout allMarksFragmentReminderFilterLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner allMarksFragmentReminderFilter = (Spinner) rootView.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView allMarksFragmentReminderFilterImage = (ImageView) rootView.findViewById(R.id.allMarksFragmentReminderFilterImage);

        LinearLayout allMarksFragmentSearchBtnLay = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView allMarksFragmentSearchBtnFromFilters = (ImageView) rootView.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

        LinearLayout marksFragmentTotalMarksListViewLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView marksFragmentTotalMarksListView = (ListView) rootView.findViewById(R.id.allMarksFragmentTotalMarksListView);

        LinearLayout marksFragmentLastMarksListViewLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView marksFragmentLastMarksExpandableListView = (ExpandableListView) rootView.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);

        LinearLayout marksFragmentNoMarksTotalLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);
        LinearLayout marksFragmentNoMarksReminderLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView allMarksFragmentNoMarksReminderMessage = (TextView) rootView.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView allMarksFragmentNoMarksReminderButtonHide = (TextView) rootView.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);
        TextView allMarksFragmentNoMarksCaptionText = (TextView) rootView.findViewById(R.id.allMarksFragmentNoMarksCaptionText);
        LinearLayout marksFragmentPreloaderLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView marksFragmentPreloaderImageView = (ImageView) rootView.findViewById(R.id.allMarksFragmentPreloaderImageView);
        LinearLayout marksFragmentFavoriteLayout = (LinearLayout) rootView.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView marksFragmentFavoriteImg = (ImageView) rootView.findViewById(R.id.allMarksFragmentFavoriteImg);
        // The controller gets the restored mode, flag and filters before it gets any views, so its
        // first bind already uses them.
        marksController = new MarksListScreen(getMainActivity(),
                this, viewMode, needToShowActiveReminders,
                colorFilterValue, reminderFilterValue);
        // Argument order must match MarksListScreen.bindViews exactly. Many neighbouring arguments
        // share a type (LinearLayout, ImageView, TextView), so a swap still compiles but wires the
        // wrong view to the wrong role.
        marksController.bindViews(allMarksAlarmsLayout, allMarksAlarmImage, allMarksAlarmCaption,
                allMarksAlarmAnimationLayout, allMarksAlarmAnimationCountText,
                allMarksFragmentSearchLayout, allMarksFragmentSearchBtn, allMarksFragmentSearchEditLayout,
                allMarksFragmentSearchText, allMarksFragmentSearchBtnDefaultLayout, allMarksFragmentSearchBtnDefault,
                allMarksFragmentSearchProgress, allMarksFragmentSearchNavigationLayout,
                allMarksFragmentSearchNavigationText, allMarksFragmentSearchNavigationNextBtn,
                allMarksFragmentSearchNavigationPrevBtn, allMarksFragmentSearchCloseLay, allMarksFragmentSearchClose,
                allMarksFragmentDropFiltersImgLayout, allMarksFragmentDropFiltersImg,
                allMarksFragmentFilterLayout, allMarksFragmentColorFilterLayout,
                allMarksFragmentColorFilter, allMarksFragmentColorFilterImage,
                allMarksFragmentReminderFilterLayout, allMarksFragmentReminderFilter,
                allMarksFragmentReminderFilterImage, allMarksFragmentSearchBtnLay,
                allMarksFragmentSearchBtnFromFilters, marksFragmentTotalMarksListViewLayout,
                marksFragmentTotalMarksListView, marksFragmentLastMarksListViewLayout,
                marksFragmentLastMarksExpandableListView, marksFragmentNoMarksTotalLayout,
                marksFragmentNoMarksReminderLayout, allMarksFragmentNoMarksReminderMessage,
                allMarksFragmentNoMarksReminderButtonHide, allMarksFragmentNoMarksCaptionText,
                marksFragmentPreloaderLayout, marksFragmentPreloaderImageView, marksFragmentFavoriteLayout,
                marksFragmentFavoriteImg);

        ((ContactsMainMenuActivity) getActivity()).invalidateTab(tabName, "allMarksFragment_create");

        // Set last, so an exception thrown earlier in the bind leaves it false and a later call
        // tries the bind again.
        viewsCreated = true;
    }

    /**
     * Does nothing before bindViews has created the controller.
     */
    public void reload() {
        if (marksController != null) {
            marksController.resetSpinners();
        }
    }
}
