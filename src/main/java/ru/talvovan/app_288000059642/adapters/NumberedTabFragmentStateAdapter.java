/*
 * Supplies the pages of a ViewPager2 that shows one element's tabs, building a fragment for each
 * tab name and the styled header views for the tab strip. tabNames fixes the page order and count,
 * while tabInfos holds per-tab TabState keyed by an integer slot but looked up by matching
 * tabName. createFragment takes the name at a position, finds its state, picks a fragment class
 * from the name and the newUi, publicFilesEnabled and feedEnabled flags, and records the result in
 * fragmentCache. Item ids hash position and name together, so renaming or reordering tabs makes
 * ViewPager2 see the affected pages as new.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.ChatFragment;
import ru.talvovan.app_288000059642.ForumFragment;
import ru.talvovan.app_288000059642.OneElementInfoFragment;
import ru.talvovan.app_288000059642.OneElementMarksFragment;
import ru.talvovan.app_288000059642.OneElementMessagesFragment;
import ru.talvovan.app_288000059642.OtherUserInfoFragment;
import ru.talvovan.app_288000059642.OtherUserMarksFragment;
import ru.talvovan.app_288000059642.OtherUserPublicFilesFragment;
import ru.talvovan.app_288000059642.OtherUserReminderFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class NumberedTabFragmentStateAdapter extends FragmentStateAdapter {

    /**
     * Mutable per-tab data handed to the fragment factories; its tabName links it to an entry of
     * tabNames.
     */
    public static class TabState {
        public String elementString = null;
        public String tabName = null;
        public String titleText = null;
        public String subtitleKey = null;
        public int tabId = -1;
        public int extraCount = 0;
        public int numberCount = -1;
        public int countLimit = -1;
        public int firstIndex = -1;
        public int lastIndex = -1;
        public boolean selected = false;
        public String label = null;
        public String iconUrl = null;
        public String subtitleText = null;
        public String badgeText = null;
        public Element chatInfo = null;
        public String caption = null;
        public int tabWidth;
        public int tabHeight;
        public boolean enabled = false;
        public int tabGravity;
        public int marginStart;
        public int marginEnd;

        /**
         * Margins start at -1 here, while the other constructor leaves them at 0.
         */
        public TabState() {
            marginStart = -1;
            marginEnd = -1;
        }

        /**
         * Only the assigned fields are set; tabName keeps its null default, so a state built here
         * matches no page until its tabName field is set.
         */
        public TabState(boolean isLoaded,
                        String elementStr,
                        String tabName,
                        String titleText,
                        String subtitleKey,
                        int tabId,
                        int numberCount, int countLimit,
                        int firstIndex, int lastIndex,
                        String label) {
            this.elementString = elementStr;
            this.titleText = titleText;
            this.subtitleKey = subtitleKey;
            this.tabId = tabId;
            this.numberCount = numberCount;
            this.countLimit = countLimit;
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
            this.label = label;
        }

        @Override
        public String toString() {
            // Writes only the element string and tab name, each as key=value followed by a
            // semicolon; with both null the result is empty.
            StringBuilder statesStringBuilderNew = new StringBuilder();

            if (elementString != null) {
                statesStringBuilderNew.append("el_as_str=").append(elementString).append(";");
            }
            if (tabName != null) {
                statesStringBuilderNew.append("tabName=").append(tabName).append(";");
            }

            return statesStringBuilderNew.toString();
        }
    }

    /**
     * Keyed by an integer slot chosen in setFragmentInfo; createFragmentAt ignores the keys and
     * searches the values by tabName.
     */
    private HashMap<Integer, TabState> tabInfos = new HashMap();
    private ArrayList<String> tabNames = new ArrayList<String>();
    /**
     * Largest natural tab height seen by createMeasuredTab; it starts at -2 so the first measured
     * height, which is at least 0, replaces it.
     */
    public int maxTabHeight = -2;
    private BaseActivity activity;
    private boolean newUi;
    /**
     * Maps a position to the fragment last built for it, holding null where a tab was disabled;
     * only clearFragments empties it.
     */
    private HashMap<Integer, BaseFragment> fragmentCache = new HashMap<>();
    private boolean publicFilesEnabled;
    private boolean feedEnabled;

    public NumberedTabFragmentStateAdapter(FragmentManager fragmentManager, Lifecycle lifecycle,
                                           BaseActivity activity,
                                           boolean newUi, boolean publicFilesEnabled, boolean feedEnabled,
                                           boolean unused,
                                           HashMap<Integer, TabState> tabInfos,
                                           ArrayList<String> tabNames) {
        super(fragmentManager, lifecycle);

        this.activity = activity;
        this.newUi = newUi;
        this.publicFilesEnabled = publicFilesEnabled;
        this.feedEnabled = feedEnabled;

        // Copied only when non-empty, so a null or empty argument leaves the new empty containers;
        // the caller's map and list are not kept.
        if ((tabInfos != null) && (tabInfos.size() > 0)) {
            this.tabInfos.clear();
            this.tabInfos.putAll(tabInfos);
        }

        if ((tabNames != null) && (tabNames.size() > 0)) {
            this.tabNames.clear();
            this.tabNames.addAll(tabNames);
        }
    }

    private View createTabView(String icon, boolean tabEnabled, boolean animate,
                               float widthDeterm, float heightDeterm) {
        // An icon name without "@drawable" gets the "@drawable;vmg_empty;" prefix, while null or
        // an already prefixed name is passed on as is. newDrawable().mutate() gives this tab its
        // own drawable so later changes to it do not reach other users of the shared constant
        // state.
        Drawable drawableTop = DrawableUtils.getDrawable(
                (icon != null) && (!icon.contains("@drawable")) ? "@drawable;vmg_empty;" + StringUtils.orDefault(icon, "") : icon)
                .getConstantState().newDrawable().mutate();

        int paddingTop = TextStyleUtils.dpToPx(3.75f, activity);

        View v = BaseActivity.inflaterFor(activity).inflate(R.layout.tab_indicator_with_number,
                null, false);

        RelativeLayout rl = v.findViewById(R.id.tabWithNumberLayout);
        if (animate)
            rl.setId(SessionManager.generateViewIdCompat());
        rl.setPadding(0, paddingTop, 0, paddingTop);
        int imgId = R.id.tabWithNumberIndicatorImg;
        ImageView img = v.findViewById(R.id.tabWithNumberIndicatorImg);
        // With animate, every inflated view gets a fresh id so several copies of this layout can
        // sit in one hierarchy; imgId tracks the image's new id for the layout rules below.
        if (animate) {
            imgId = SessionManager.generateViewIdCompat();
            img.setId(imgId);
        }
        // A non-positive divisor becomes 1. For example, -1 gives an image half the icon's width
        // and half its height.
        float widthDetrm = (widthDeterm > 0.0f) ? widthDeterm : 1.0f;
        float heightDetrm = (heightDeterm > 0.0f) ? heightDeterm : 1.0f;
        TextStyleUtils.setImageSize(img,
                (int)((DrawableUtils.getIconSize().width * 0.5f) / widthDetrm),
                (int)((DrawableUtils.getIconSize().height * 0.5f) / heightDetrm));
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        // A disabled tab shows its icon at 30% opacity.
        img.setAlpha(tabEnabled ? 1.0f : 0.3f);
        img.setImageDrawable(drawableTop);

        RelativeLayout RL = (RelativeLayout) ((RelativeLayout) v.findViewById(R.id.tabWithNumberRelativeLayout));
        if (animate)
            RL.setId(SessionManager.generateViewIdCompat());

        TextView textT = ((TextView)v.findViewById(R.id.tabWithNumberCountText));
        if (animate)
            textT.setId(SessionManager.generateViewIdCompat());
        ImageView alarmImg = ((ImageView)v.findViewById(R.id.tabWithNumberAlarmImg));
        if (alarmImg != null) {
            if (animate)
                alarmImg.setId(SessionManager.generateViewIdCompat());
        }
        TextStyleUtils.applyTypeface(textT, activity);
        textT.setIncludeFontPadding(false);
        // Text size is the message font setting scaled by 17/24: a setting of 24 gives 17, and 30
        // gives 21.25.
        TextStyleUtils.setViewTextSize(textT, 17.0f * FontSettingsController.getMessagesTextSize() / 24.0f);
        TextStyleUtils.setDefaultPadding(textT, activity);
        RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relLayoutParams.setMargins(0, 0, 0, 0);
        // The count block sits right of the image and aligned with its top; using imgId keeps the
        // rules pointing at the image after its id is regenerated.
        relLayoutParams.addRule(RelativeLayout.RIGHT_OF, imgId);
        relLayoutParams.addRule(RelativeLayout.ALIGN_TOP, imgId);

        RL.setLayoutParams(relLayoutParams);

        // The count block starts hidden, and nothing in this class makes it visible.
        RL.setVisibility(View.GONE);

        return v;
    }

    private void logState(String where) {
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = createFragmentAt(position);
        // FragmentStateAdapter needs a non-null fragment, so a disabled or unknown tab gets an
        // empty Fragment while the cache holds null for that position.
        return (fragment != null) ? fragment : new Fragment();
    }

    public void clearFragments() {
        // Only forgets the cached references; fragments already handed to ViewPager2 are not
        // touched.
        fragmentCache.clear();
    }

    public Fragment createFragmentAt(int position) {
        logState("getItem > " + position);

        // Any position out of range, including every position when tabNames is empty, gives null.
        if ((position < 0) || (position > (tabNames.size() - 1)))
            return null;

        String tabName = tabNames.get(position);
        BaseFragment newFragment = null;

        TabState tabState = null;
        // The first state whose tabName matches is used, and HashMap order decides among
        // duplicates; with no match tabState stays null and the factories receive null.
        for (TabState s: tabInfos.values()) {
            if (s == null)
                continue;

            if ((s.tabName != null) && s.tabName.equals(tabName)) {
                tabState = s;
                break;
            }
        }

        // public_files_tab and feed_tab need their flag, reminders_tab ignores newUi, and any
        // other name leaves newFragment null.
        switch (tabName) {
            case "messages_tab":
                if (newUi)
                    newFragment = ChatFragment.newInstance(tabState);
                else
                    newFragment = OneElementMessagesFragment.newInstance(tabState);
                break;
            case "public_files_tab":
                if (publicFilesEnabled)
                    newFragment = OtherUserPublicFilesFragment.newInstance(tabState, (tabState != null) ? tabState.extraCount : 0);
                break;
            case "feed_tab":
                if (feedEnabled)
                    newFragment = ForumFragment.newInstanceFromMessage(tabState);
                break;
            case "marks_tab":
                if (newUi)
                    newFragment = OtherUserMarksFragment.newInstance(tabState);
                else
                    newFragment = OneElementMarksFragment.newInstance(tabState);
                break;
            case "info_tab":
                if (newUi)
                    newFragment = OtherUserInfoFragment.newInstance(tabState);
                else
                    newFragment = OneElementInfoFragment.newInstance(tabState);
                break;
            case "reminders_tab":
                newFragment = OtherUserReminderFragment.newInstance(tabState);
                break;
        }

        // Stored even when null, so getCachedFragment then returns null for this position.
        fragmentCache.put(position, newFragment);
        return newFragment;
    }

    public Fragment getCachedFragment(int position) {
        if (fragmentCache.containsKey(position))
            return fragmentCache.get(position);
        return null;
    }

    public View createMeasuredTab(String tabName, boolean commonIcon, boolean tabEnabled) {

        View tabViewView = null;

        if (tabName == null)
            return tabViewView;

        // Maps each known tab name to an icon name; an unknown name gives an empty string, which
        // createTabView then prefixes.
        String urlApproximate = tabName.equals("messages_tab") ?
                "vmg_new_messages" : (tabName.equals("feed_tab") ? "vmg_forums_white" :
                (tabName.equals("public_files_tab") ? (commonIcon ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab") :
                        (tabName.equals("marks_tab") ? "vmg_flag_important" :
                                (tabName.equals("info_tab") ? "vmg_tabs_info" :
                                        (tabName.equals("reminders_tab") ? "vmg_alarm" : "")))));

        // animate is false, so the layout keeps its own ids, and the -1 divisors give the
        // half-size image.
        tabViewView = createTabView(urlApproximate, tabEnabled, false, -1.0F, -1.0F);

        // UNSPECIFIED specs let the view report its natural size, which is what maxTabHeight keeps
        // the largest of.
        tabViewView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int viewHeight = tabViewView.getMeasuredHeight();

        if (viewHeight > maxTabHeight)
            maxTabHeight = viewHeight;

        return tabViewView;
    }

    public void setFeedEnabled(boolean value) {
        // Only fragments built after this call see the new value.
        feedEnabled = value;
    }

    /** Rebuilds the pages from the names and feed flag set. */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setFragmentInfo(TabState tabState) {
        if (tabState == null)
            return;
        if (tabState.tabName == null)
            return;

        // Reuses the slot of an existing state with the same name, otherwise takes the name's page
        // index, and drops a name found in neither. For example, with tabNames [messages_tab,
        // info_tab] and no info_tab state, a new info_tab state goes into slot 1.
        int eid = -1;
        for (Map.Entry<Integer, TabState> e : tabInfos.entrySet()) {
            if (e == null)
                continue;
            TabState state = e.getValue();
            if (state == null)
                continue;
            if ((state.tabName != null) && state.tabName.equals(tabState.tabName)) {
                eid = e.getKey().intValue();
                break;
            }
        }
        if (eid < 0) {
            eid = tabNames.indexOf(tabState.tabName);
        }
        if (eid < 0)
            return;

        // Replaces whatever state was in that slot; fragments already built keep the object they
        // were given.
        tabInfos.put(eid, tabState);

        logState("setFragmentInfo");
    }

    public void setTabNames(ArrayList<String> tabNames) {
        // The list is copied, so later changes to the caller's list are not seen; a null argument
        // leaves no tabs.
        this.tabNames.clear();
        if (tabNames != null)
            this.tabNames.addAll(tabNames);
    }

    @Override
    public int getItemCount() {
        return tabNames.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of position and name, for example "0->messages_tab", so the same name
        // at another position counts as a different page.
        return String.format("%d->%s", position, tabNames.get(position)).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Rebuilds ids exactly as getItemId does; otherwise ViewPager2 would treat live pages as
        // removed.
        for (int q = 0; q < tabNames.size(); q++) {
            if (String.format("%d->%s", q, tabNames.get(q)).hashCode() == itemId)
                return true;
        }
        return false;
    }
    
}
