/*
 * Runs the global search screen. onCreate reads the search parameters from the launch intent and
 * builds a GlobalSearchController, giving it callbacks for the current screen width, for change
 * notices and for a lazily cached fragment manager. It then attaches the tab layout and the
 * vertically configured pager. Back presses and configuration changes go to the controller first.
 * Each action bar invalidation swaps the default title for an inflated search layout whose area
 * line shows the controller's current title.
 */
package ru.talvovan.app_288000059642;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.GlobalSearchController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UrlRoutes;
import ru.talvovan.app_288000059642.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity
        implements View.OnClickListener
{
    /**
     * Created only in onCreate, so every other method checks it for null before use and falls back
     * to default behaviour or logging.
     */
    private GlobalSearchController representationController;

    /**
     * Stays null until the controller first asks the provider for a fragment manager; later calls
     * reuse the cached instance.
     */
    FragmentManager fragmentManager = null;
    private TextView areaNameView = null;
    /**
     * Both strings are reset to empty in onCreate before the intent is read, so a missing extra
     * leaves an empty value.
     */
    private String checkboxString = "";
    private String pageHistory = "";

    /**
     * Static so the id is available without an instance; getScreenId returns the same value.
     */
    public static String getPageId() {
        return "main:globalsearch";
    }


    @Override
    public String getScreenTitle() {
        return UrlRoutes.getSearchUrl();
    }

    @Override
    public String getDebugInfo()
    {
        // Used when the controller does not exist yet, giving "GlobalSearchActivity>no_info".
        String string = "no_info";
        if (representationController != null)
            string = representationController.getCurrentTag();
        return String.format("GlobalSearchActivity>%s", string);
    }

    @Override
    public String getScreenId() {
        return getPageId();
    }

    @Override
    public void restoreState(Bundle savedInstanceState)
    {
        // Returns without action when there is no bundle or the controller has not been created
        // yet.
        if (savedInstanceState == null)
            return;

        try {
            if (representationController == null)
                return;

            representationController.saveState(savedInstanceState);
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed()
    {
        boolean callSuper = false;

        // goBack returning true means the controller consumed the back step; only when it returns
        // false, or there is no controller, does the default back behaviour run.
        if (representationController != null)
            callSuper = !representationController.goBack();
        else
            callSuper = true;

        if (callSuper)
            super.onBackPressed();
    }

    @Override
    public void onClick (View view) {
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // With no controller, the missing contract is logged through SessionManager rather than
        // thrown.
        if (representationController != null)
            representationController.handleConfigChange(newConfig);
        else
            SessionManager.logNullContract(
                    "globalSearchRepresentationController",
                    "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search_pager);

        Intent intent = getIntent();
        // Defaults used when the intent is null or an extra is absent: match type -1, empty
        // strings and no default element.
        int matchType = -1;
        String searchString = "";
        checkboxString = "";
        Element defaultElement = null;
        pageHistory = "";

        if (intent != null) {
            matchType = BundleUtils.getInt(intent, "global_search_type", -1);
            searchString = BundleUtils.getString(intent, "global_search_string", "");
            checkboxString = BundleUtils.getString(intent, "global_checkbox_string",
                    "");
            var defaultElementKey = Element.parseKey(BundleUtils.getString(intent,
                    "GLOBAL_SEARCH_DEFAULT_ELEMENT", ""));

            // The catalog lookup runs only when the parsed key reports a key; otherwise
            // defaultElement stays null.
            if (Element.hasKey(defaultElementKey))
                defaultElement = Catalog.getElement(
                        defaultElementKey.elementId,
                        defaultElementKey.elementType);

            pageHistory = BundleUtils.getString(intent,
                    "GLOBAL_SEARCH_PAGE_HISTORY", "");
        }

        var tabLayout = (TabLayout)findViewById(R.id.globalSearchTabLayout);
        var pager = (ViewPager2)findViewById(R.id.globalSearchViewPager);

        // The pager is configured before it is handed to the controller in attachViews.
        VerticalViewPager.configure(pager);

        representationController = new GlobalSearchController(this,
                new GlobalSearchController.WidthProvider()
                {
                    @Override
                    public int getWidth() {
                        // The width is read on each call, so after a rotation the controller gets
                        // the current screen width.
                        return getScreenSize().x;
                    }
                },
                new GlobalSearchController.ChangeListener() {
                    @Override
                    public void onChanged() {
                        // Each controller change rebuilds the action bar, which also refreshes the
                        // area title below.
                        invalidateActionBar();
                    }
                },
                new GlobalSearchController.FragmentManagerProvider() {
                    // The fragment manager is fetched once and cached
                    @Override
                    public FragmentManager get() {
                        if (fragmentManager == null)
                            fragmentManager = getSupportFragmentManager();

                        return fragmentManager;
                    }
                },
                R.id.globalSearchContent,
                matchType,
                searchString,
                checkboxString,
                defaultElement,
                pageHistory);
        // Only the tab layout and pager are supplied; the first three view slots are passed as
        // null.
        representationController.attachViews(null, null, null, tabLayout,
                pager);
    }


    @Override
    public void invalidateActionBar() {
        // The base class runs first, so the toolbar fields checked below reflect its state.
        super.invalidateActionBar();

        if (!isActionBarHidden()) {

            // Replace the default title with the search-specific action bar view
            if (titleTextView != null && customViewContainer != null && toolbarView != null) {
                // Gone, so the default title takes no space.
                titleTextView.setVisibility(View.GONE);
                // Clearing old children keeps repeated invalidations from stacking copies of the
                // search layout.
                customViewContainer.removeAllViews();

                var viewGroup = BaseActivity.getInflater(this);

                var groupView = viewGroup.inflate(
                        R.layout.global_search_action_bar_layout,
                        null);

                ImageButton imageButton = groupView.findViewById(
                        R.id.globalSearchAppBarBackBtn);

                String req = "@drawable;vmg_menu_dots_icon";
                imageButton.setImageDrawable(DrawableUtils.getDrawable(req));
                // The button gets an icon but stays hidden, so no back control shows in this
                // layout.
                imageButton.setVisibility(View.GONE);

                var nameView = groupView.findViewById(
                        R.id.AppBarGlobalSearchName);

                // Typeface and size are applied first; the bold step then reuses the current
                // typeface, so its family is kept.
                TextStyleUtils.applyTypeface((TextView)nameView, this);
                TextStyleUtils.setViewTextSize(
                        (TextView)nameView,
                        FontSettingsController.getContactsUserNameSize());

                ((TextView)nameView).setTypeface(
                        ((TextView)nameView).getTypeface(),
                        Typeface.BOLD);

                ((TextView)nameView).setText("Поиск");

                // Kept in a field so the title update below can reach the latest inflated view,
                // even on later calls where the action bar is hidden and no layout is inflated.
                areaNameView = groupView.findViewById(
                        R.id.AppBarGlobalSearchAreaName);

                TextStyleUtils.applyTypeface((TextView)areaNameView,
                        this);

                TextStyleUtils.setViewTextSize(
                        (TextView)areaNameView,
                        FontSettingsController.getContactsOrgNameSize());

                // Both values are 5dp: the toolbar gets 5dp on the left and right, while the
                // container gets 5dp on the left only.
                int padding = TextStyleUtils.dpToPx(5, this);
                int padding2 = TextStyleUtils.dpToPx(5, this);

                toolbarView.setPadding(
                        padding,
                        0,
                        padding2,
                        0);

                customViewContainer.addView(groupView);
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.setGravity(Gravity.CENTER_VERTICAL);
                customViewContainer.setPadding(
                        padding,
                        0,
                        0,
                        0);

                setCustomActionBarEnabled(true);
            }

        }

        // Skipped until the layout has been inflated once; after that the area text is refreshed
        // on every invalidation, and it is empty when there is no controller.
        if (areaNameView != null) {

            String title = "";

            if (representationController != null)
                title = representationController.getTitle();
            else
                SessionManager.logNullContract(
                        "globalSearchRepresentationController",
                        "invalidateActionBarForActivity");

            areaNameView.setText(title);
        }

        // Called last, after the custom view and title text are in place.
        refreshActionBar();
    }


}
