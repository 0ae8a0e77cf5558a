/*
 * Supplies the pages of a ViewPager2 of search results, one GlobalSearchFragment per tab key in
 * tabNames, plus the icon-only views for the tab strip. Each fragment gets its search type from
 * GlobalSearchController and its title, subtitle and icon from the TabInfo with the same key.
 * Built fragments are remembered by key so getCachedFragment can return the one at a position.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.GlobalSearchFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.GlobalSearchController;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class TabFragmentStateAdapter extends FragmentStateAdapter {

    private ArrayList<TabInfo> tabInfos = new ArrayList<>();
    private Context context = null;
    /**
     * Keyed by tab key, so building a page again replaces the earlier fragment stored for that
     * key.
     */
    private HashMap<String, BaseFragment> fragments = new HashMap<>();
    private ArrayList<String> tabNames = new ArrayList<>();

    public static class TabInfo {
        public String title = null;
        public String subtitle = null;
        public String icon = null;
        public String tabKey = null;

        public TabInfo(String title, String subtitle, String icon, String tabKey) {
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
            this.tabKey = tabKey;
        }
    }

    public TabFragmentStateAdapter(FragmentManager fragmentManager, Lifecycle lifecycle,
                                   Context ctx, ArrayList<String> names, ArrayList<TabInfo> tabs) {
        super(fragmentManager, lifecycle);

        context = ctx;
        // Both lists are copied; a null argument leaves the matching list empty, and empty
        // tabNames means no pages.
        if (names != null)
            tabNames.addAll(names);
        if (tabs != null)
            tabInfos.addAll(tabs);
    }

    @Override
    public Fragment createFragment(int position) {
        return buildFragment(position);
    }

    public Fragment buildFragment(int position) {

        // Any position out of range, including every position when tabNames is empty, gives null.
        if ((position < 0) || (position > (tabNames.size() - 1)))
            return null;

        final String tabKey = tabNames.get(position);
        TabInfo foundTabInfo = null;

        if (tabKey != null) {
            for (int i = 0; i < tabInfos.size(); i++) {
                TabInfo tabInfo = tabInfos.get(i);

                if (tabInfo != null) {
                    // The first TabInfo with an equal key wins; a null tabKey matches nothing and
                    // leaves the empty defaults.
                    if (tabKey.equals(tabInfo.tabKey)) {
                            foundTabInfo = tabInfo;
                            break;
                    }
                }
            }
        }

        String title = "";
        String subtitle = "";
        String icon = "";

        if (foundTabInfo != null) {
            title = StringUtils.orDefault(foundTabInfo.title, "");
            subtitle = StringUtils.orDefault(foundTabInfo.subtitle, "");
            icon = StringUtils.orDefault(foundTabInfo.icon, "");
            // The matched TabInfo is removed after use, so building the same key again finds no
            // match and passes empty strings.
            tabInfos.remove(foundTabInfo);
        }

        GlobalSearchFragment newFragment
                = GlobalSearchFragment.newInstance(GlobalSearchController.searchTypeIndex(tabKey), title, subtitle, icon);
        fragments.put(tabKey, newFragment);
        return newFragment;
    }

    public Fragment getCachedFragment(int position) {
        if ((position < 0) || (position > (tabNames.size() - 1)))
            return null;

        String tabKey = tabNames.get(position);
        return fragments.get(tabKey);
    }

    public View createTabIndicator(int position) {
        String urlAsString = "";
        // Icons follow positions 0 to 3; any other position gets an empty name after the prefix.
        switch (position) {
            case 0:
                urlAsString = "vmg_search_contacts";
                break;
            case 1:
                urlAsString = "vmg_search_messages";
                break;
            case 2:
                urlAsString = "vmg_search_forums";
                break;
            case 3:
                urlAsString = "vmg_search_marks";
                break;
            default:
                urlAsString = "";
        }
        // mutate() on a new drawable from the constant state gives this indicator its own copy,
        // separate from other users of the resource.
        Drawable drawableTop = DrawableUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(urlAsString, "")).getConstantState().newDrawable().mutate();

        View v = BaseActivity.inflaterFor(context).inflate(R.layout.custom_tab_indicator,
                null, false);
        TextView tv = (TextView)v.findViewById(R.id.tabIndicatorText);
        // The label is hidden, so the indicator shows only the icon, sized to the full icon size.
        tv.setVisibility(View.GONE);

        ImageView img = (ImageView)v.findViewById(R.id.tabIndicatorImg);
        TextStyleUtils.setImageSize(img, DrawableUtils.getIconSize().width, DrawableUtils.getIconSize().height);
        img.setScaleType(ImageView.ScaleType.FIT_XY);

        Drawable d = drawableTop;
        img.setImageDrawable(d);

        return v;
    }

    @Override
    public int getItemCount() {
        return tabNames.size();
    }
}
