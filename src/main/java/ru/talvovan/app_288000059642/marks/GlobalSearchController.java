/*
 * Runs a global search screen with four categories (elements, messages, forums, marks) and keeps
 * the selected tab, the shown search fragment and the screen title in step. Depending on two flags
 * it builds its tabs as a ViewPager2 paired with a TabLayout, as a TabStrip, or as a TabHost; the
 * TabStrip and TabHost modes show fragments by committing transactions into containerId. The host
 * creates it with the constructor and then calls attachViews, which builds the tabs and selects
 * initialTab. After that the host can call goBack, saveState and handleConfigChange. Title changes
 * and fragment close events go to the ChangeListener, and the pager's page history is kept as an
 * int stack, read from historyState and written out by saveState.
 */
package ru.talvovan.app_288000059642.marks;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.GlobalSearchFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.TabFragmentStateAdapter;
import ru.talvovan.app_288000059642.adapters.TabFragmentStateAdapter.TabInfo;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.callbacks.SectionFactory;

public class GlobalSearchController implements View.OnClickListener
{
    /**
     * Chosen once when the class loads, from GroupSeeder.isSingleOrganization(); it is the title
     * for tab 0 and the starting value of title.
     */
    public static final String defaultTitle = GroupSeeder.isSingleOrganization()
            ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества";
    private TabHost tabHost ;
	private TabStrip tabsController ;
	private TabFragmentStateAdapter pagerAdapter ;
	/**
	 * Holds pages shown earlier. The pager callback pushes onto it, goBack pops from it, and
	 * saveState writes it out.
	 */
	private Stack<Integer> pageHistory ;
	/**
	 * While this is false, the next onPageSelected records nothing in pageHistory and sets it back
	 * to true. goBack clears it so that its own page change is not pushed again.
	 */
	private boolean pageSelectionSeen ;
	private boolean useTabsController = true ;
	private LinearLayout tabContainer = null ;
	private HorizontalScrollView tabScroll = null ;
	private TabLayout tabLayout = null ;
	private ViewPager2 viewPager = null ;
	/**
	 * Set just before a programmatic setCurrentTabByTag so that onTabChanged skips one
	 * showSearchTab call; the listener then clears it.
	 */
	private boolean tabChangeIgnored = false ;
	private String title = defaultTitle ;
	/**
	 * Tab labels in the order they were added, so the position of a label equals its search type
	 * index (0 to 3).
	 */
	private ArrayList<String> tabTags = new ArrayList<>() ;
	FragmentManager fragmentManager = null ;
	private BaseActivity activity ;
	private int initialTab = -1 ;
	private String searchString = "",checkboxString = "" ;
	public Element defaultElement = null ;
	public String historyState = "" ;
	private boolean usePager = true ;
	/**
	 * Last page selected in the pager. It starts at -1, and restoreSelection sets it to
	 * initialTab.
	 */
	private int currentPage = -1 ;
	private WidthProvider widthProvider ;
	private ChangeListener changeListener ;
	private FragmentManagerProvider fragmentManagerProvider ;
	private int containerId ;
	public interface WidthProvider
	{
		int getWidth() ;
	}
	public interface ChangeListener
	{
		void onChanged() ;
	}
	public interface FragmentManagerProvider
	{
		FragmentManager get() ;
	}
	/**
	 * Only stores its arguments; no view is touched until attachViews, which needs every one of
	 * these values.
	 */
	@SuppressWarnings("deprecation")
	public GlobalSearchController(BaseActivity activity_in, WidthProvider width_in, ChangeListener listener_in,
								  FragmentManagerProvider provider_in, int container_in, int tab_in, String string_in, String check_in,
								  Element element_in, String history_in)
	{
		activity = activity_in ;
		widthProvider = width_in ;
		changeListener = listener_in ;
		fragmentManagerProvider = provider_in ;
		containerId = container_in ;
		initialTab = tab_in ;
		searchString = string_in ;
		checkboxString = check_in ;
		defaultElement = element_in ;
		historyState = history_in ;
	}
	/**
	 * Maps a tab tag to its search type index, for example "forums_search" gives 2.
	 * "services_search" gives -10, and null or an unknown tag gives -1.
	 */
	public static int searchTypeIndex(String tab_name)
	{
		if (tab_name != null)
			switch (tab_name)
			{
				case "elements_search" :
					return 0 ;

				case "messages_search" :
					return 1 ;

				case "forums_search" :
					return 2 ;

				case "marks_search" :
					return 3 ;

				case "services_search" :
					return -10 ;
			}
		return -1 ;
	}
	/**
	 * Reverse of searchTypeIndex for 0 to 3. Every other index, including -1 and -10, falls back
	 * to "elements_search".
	 */
	public static String searchTypeName(int tab_index)
	{
		switch (tab_index)
		{
			case 0 :
				return "elements_search" ;

			case 1 :
				return "messages_search" ;

			case 2 :
				return "forums_search" ;

			case 3 :
				return "marks_search" ;
		}
		return "elements_search" ;
	}
	/**
	 * In TabStrip mode it only asks the strip to lay itself out. In TabHost mode it measures every
	 * tab and turns pixel widths that fill the screen into layout weights.
	 */
	private void invalidateTabsWidth()
	{
		AppLogger.logInfo("GSRC",">tabs:gsearch") ;
		int tab_count = 0 ;
		if (useTabsController)
		{
			if (tabsController != null) tabsController.layoutTabs() ;
			else AppLogger.logError("GSRC","globalsearch invalidateTabsWidth !!! no tabsController !!!") ;
			return ;
		}
		if (tabHost != null)
		{
			tab_count = tabHost.getTabWidget().getTabCount() ;
			ArrayList<Integer> pwidths = new ArrayList<Integer>() ;
			View child = null ;
			LinearLayout.LayoutParams lp = null ;
			int width = 0, total_width = 0, max_width = 0, max_height = 0 ;
			// First pass: measures each tab, keeping its width and the largest width, largest
			// height and total. A missing child counts as width 0.
			for (int i = 0 ; i < tab_count ; i++)
			{
				width = 0 ;
				child = tabHost.getTabWidget().getChildAt(i) ;
				if (child != null)
				{
					lp = (LinearLayout.LayoutParams) child.getLayoutParams() ;
					child.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT) ;
					width = child.getMeasuredWidth() ;
					int height = child.getMeasuredHeight() ;
					if (width > max_width) max_width = width ;
					if (height > max_height) max_height = height ;
					total_width += width ;
				}
				AppLogger.logInfo("GSRC", String.format(">tabs:gsearch %d need %d", i, width)) ;
				pwidths.add(width) ;
			}
			// Every tab gets the height of the tallest tab plus 10dp.
			int tab_height = max_height+TextStyleUtils.dpToPx(10.0F,activity) ;
			int screen_width = getScreenWidth() ;
			AppLogger.logInfo("GSRC", String.format(">tabs:gsearch max -> %d", max_width)) ;
			AppLogger.logInfo("GSRC", String.format(">tabs:gsearch screen - %d", screen_width)) ;
			AppLogger.logInfo("GSRC", String.format(">tabs:gsearch total - %d", total_width)) ;
			// Widths are redistributed only when something was measured and the total is not
			// already the screen width.
			if (screen_width != total_width && total_width > 0)
			{
				// scale tabs proportionally when they don't fit evenly, otherwise give each the same width
				float avg_width = (float) screen_width / (float) tab_count ;
				AppLogger.logInfo("GSRC",String.format(">tabs:gsearch avwidth -> %d",(int) avg_width)) ;
				boolean proportional = (avg_width < max_width) ;
				float total = total_width ;
				int pwidth = 0 ;
				total_width = 0 ;
				for (int i = 0 ; i < tab_count ; i++)
				{
					// Example with screen 1000 and tabs 200, 300, 260 and 140: the average is 250
					// and the widest tab is 300, so widths are proportional, giving 222, 333, 288
					// and 155 (total 998). If no tab were wider than 250, each tab would get 250.
					pwidth = (proportional ? (int)(pwidths.get(i) * (float) screen_width / total) : (int) avg_width) ;
					total_width += pwidth ;
					pwidths.set(i,pwidth) ;
				}
				// The shortfall plus tab_count-1 is spread out as one share per tab, and the
				// remainder goes one pixel each to the first tabs. For 998 this gives sp=5, one=1,
				// left=1, so the widths become 224, 334, 289 and 156. For four tabs of 250, sp=3,
				// so the widths become 251, 251, 251 and 250.
				int sp = screen_width - total_width + (tab_count - 1);
				if (sp > 0)
				{
					int one = (int) ((float) (sp) / tab_count) ;
					int left = sp - (one * tab_count) ;
					pwidth = 0 ;
					AppLogger.logInfo("GSRC",String.format(">tabs:gsearch left sp=%d one=%d l=%d",sp,one,left)) ;
					for (int i = 0 ; i < tab_count ; i++)
					{
						pwidth = pwidths.get(i) + one ;
						if (left > 0) { pwidth++ ; left-- ; }
						AppLogger.logInfo("GSRC",String.format(">tabs:gsearch %d w -> %d",i,pwidth)) ;
						pwidths.set(i,pwidth) ;
					}
				}
			}
			// The final widths become the weights, and their sum becomes the weight sum, so each
			// tab takes a proportional share whatever the real widget width is.
			int weights = 0 ;
			for (int i = 0 ; i < tab_count ; i++)
			{
				child = tabHost.getTabWidget().getChildAt(i);
				if (child != null)
				{
					lp = (LinearLayout.LayoutParams) child.getLayoutParams() ;
					width = pwidths.get(i) ;
					int weight = width ;
					lp.weight = weight ;
					weights += weight ;
					AppLogger.logInfo("GSRC", String.format(">tabs:gsearch %d w f -> %d", i, weight)) ;
					lp.height = tab_height ;
					child.setLayoutParams(lp) ;
				}
			}
			tabHost.getTabWidget().setWeightSum(weights) ;
		} else
			AppLogger.logError("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!") ;
	}
	/**
	 * Builds the tabs for the active mode. The pager mode also sets up page history, the TabStrip
	 * mode routes clicks by view tag, and the TabHost mode routes by tab change.
	 */
	private void initTabs()
	{
		if (usePager)
		{
			if (viewPager != null && tabLayout != null)
			{
				// The default element is passed on as "type:id", or as an empty string when there
				// is none.
				String element = (defaultElement != null ? String.format("%d%s%d",defaultElement.getType(),':',defaultElement.getId()) : "") ;
				// searchTextForTab gives the search string only to the initialTab page. The
				// checkbox string goes only to the elements page.
				TabInfo info_elements = new TabInfo(searchTextForTab(0,searchString),checkboxString,element,"elements_search") ;
				TabInfo info_messages = new TabInfo(searchTextForTab(1,searchString),"",element,"messages_search") ;
				TabInfo info_forums = new TabInfo(searchTextForTab(2,searchString),"",element,"forums_search") ;
				TabInfo info_marks = new TabInfo(searchTextForTab(3,searchString),"",element,"marks_search") ;
				ArrayList<TabInfo> tabs = new ArrayList<>() ;
				tabs.add(info_elements) ;
				tabs.add(info_messages) ;
				tabs.add(info_forums) ;
				tabs.add(info_marks) ;
				ArrayList<String> fragments = new ArrayList<>() ;
				fragments.add("elements_search") ;
				fragments.add("messages_search") ;
				fragments.add("forums_search") ;
				fragments.add("marks_search") ;
				// Page names and TabInfo entries follow the same order, so a page position is also
				// the search type index used by showSearchTab.
				pagerAdapter = new TabFragmentStateAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(), activity,fragments,tabs);
				viewPager.setAdapter(pagerAdapter);
				// A limit of size-1 (3) keeps all four pages alive, so getCachedFragment can still
				// find pages that are not on screen.
				viewPager.setOffscreenPageLimit(tabs.size() - 1);

				// The strategy leaves tabs blank; the loop at the end of this branch gives each
				// tab its custom view.
				new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
					@Override
					public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

					}
				}).attach();

				// Restores the history and pushes initialTab unless it is already on top. With
				// history [0,2], initialTab 2 is found at the top and nothing is pushed, while
				// initialTab 1 gives [0,2,1]. An empty or unparsed history starts as [initialTab].
				pageHistory = StringUtils.parseIntStack(historyState) ;
				boolean need_initial = false ;
				if (pageHistory != null && pageHistory.size() != 0) {
					int current = pageHistory.lastIndexOf(initialTab) ;
					need_initial = (current != (pageHistory.size() - 1)) ;
				} else {
					pageHistory = new Stack<>() ;
					need_initial = true ;
				}
				if (need_initial) pageHistory.push(initialTab) ;
				viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
					@Override
					public void onPageSelected(int position)
					{
						// Pushes the page being left before recording the new one. The first
						// selection after goBack pushes nothing.
						if (pageSelectionSeen) pageHistory.push(currentPage);
						else pageSelectionSeen = true ;
						currentPage = position ;
						updateTitleForPage(position);
					}
				});
				// From here on, page selections are recorded in history.
				pageSelectionSeen = true ;
				LinearLayout.LayoutParams tlp = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
				tabLayout.setLayoutParams(tlp);
				for (int a = 0; a < tabLayout.getTabCount(); a++) {
					tabLayout.getTabAt(a).setCustomView(pagerAdapter.createTabIndicator(a));
				}
			}
		} else if (useTabsController)
		{
			if (tabContainer != null) tabContainer.setVisibility(View.VISIBLE) ;
			if (tabScroll != null) tabScroll.setVisibility(View.VISIBLE) ;
			// TabStrip mode: the strip containers are shown, and each tab is drawn as an icon-only
			// indicator made by the factory below.
			tabsController = new TabStrip() ;
			int baseColor = DrawableUtils.getColor(activity,R.color.colorSearchPanel) ;
			int indicatorColor = DrawableUtils.getColor(activity,R.color.colorPrimary) ;
			tabsController.setup("search_tabs",activity,tabContainer, tabScroll,1,baseColor,indicatorColor) ;
			View.OnClickListener tab_clicked = new View.OnClickListener()
			{
				@Override
				public void onClick(View view_in)
				{
					if (view_in == null) return ;
					String tag = (String) view_in.getTag() ;
					if (tag == null) return ;
					// The view tag is the tab label, which showSearchTab resolves to an index.
					showSearchTab(tag,0,null,false) ;
				}
			} ;
			// Picks an icon by matching the localized label. A label that matches nothing gives an
			// empty icon suffix.
			SectionFactory image_with_icon = new SectionFactory()
			{
				@SuppressWarnings("deprecation")
				@Override
				public LinearLayout createSection(String text_in,boolean is_small_in)
				{
					if (text_in == null) return null ;
					if (!BaseActivity.isActive(activity)) return null ;
					String cmd = null ;
					if (text_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_elements))) cmd = "vmg_search_contacts" ;
					else if (text_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_messages))) cmd = "vmg_search_messages" ;
					else if (text_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_forums))) cmd = "vmg_search_forums" ;
					else if (text_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_marks))) cmd = "vmg_search_marks" ;
					Drawable drw = DrawableUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.valueOrDefault(cmd,""));
					// A new drawable from the constant state, made mutable, so changes to this
					// tab's image do not affect other users of the same drawable.
					Drawable img = drw.getConstantState().newDrawable().mutate() ;
					View vv = BaseActivity.inflaterOf(activity).inflate(R.layout.custom_tab_indicator, null, false);
					TextView text = (TextView) vv.findViewById(R.id.tabIndicatorText) ;
					text.setVisibility(View.GONE) ;
					ImageView imageView = (ImageView) vv.findViewById(R.id.tabIndicatorImg) ;
					TextStyleUtils.setImageSize(imageView, DrawableUtils.getIconSize().width, DrawableUtils.getIconSize().height);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setImageDrawable(img);
					LinearLayout ll = new LinearLayout(activity);
					ll.addView(vv);
					return ll ;
				}
			} ;
			// If the activity is no longer active, no tabs are added and no tab is selected.
			if (!BaseActivity.isActive(activity)) return ;
			String title = StringUtils.getResourceString(activity,R.string.action_global_search_elements) ;
			tabsController.addTab(title, tab_clicked,image_with_icon) ;
			tabTags.add(title) ;
			title = StringUtils.getResourceString(activity,R.string.action_global_search_messages) ;
			tabsController.addTab(title, tab_clicked,image_with_icon) ;
			tabTags.add(title) ;
			title = StringUtils.getResourceString(activity,R.string.action_global_search_forums) ;
			tabsController.addTab(title, tab_clicked,image_with_icon) ;
			tabTags.add(title) ;
			title = StringUtils.getResourceString(activity,R.string.action_global_search_marks) ;
			tabsController.addTab(title, tab_clicked,image_with_icon) ;
			tabTags.add(title) ;
			tabsController.layoutTabs() ;
			// Always selects the first tab. The fragment for initialTab is shown afterwards by
			// restoreSelection.
			tabsController.select(0) ;
		}
		else
		{
			// TabHost mode: the strip containers are hidden, and each tab is added through addTab.
			if (tabContainer != null) tabContainer.setVisibility(View.GONE) ;
			if (tabScroll != null) tabScroll.setVisibility(View.GONE) ;
			if (tabHost != null) 
			{
				tabHost.setup();
				tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);
				addTab(R.string.action_global_search_elements,"@drawable;vmg_empty;vmg_search_contacts") ;
				addTab(R.string.action_global_search_messages,"@drawable;vmg_empty;vmg_search_messages") ;
				addTab(R.string.action_global_search_forums,"@drawable;vmg_empty;vmg_search_forums") ;
				addTab(R.string.action_global_search_marks,"@drawable;vmg_empty;vmg_search_marks") ;
				// Widths are computed only after all four tabs exist, because they depend on the
				// total.
				invalidateTabsWidth() ;
				tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
				{
					@Override
					public void onTabChanged(String tab_name)
					{
						// A tab change made by syncTitleWithTab sets tabChangeIgnored, so it is
						// consumed here instead of showing the fragment again.
						if (!tabChangeIgnored) showSearchTab(tab_name,0,null,false) ;
						else tabChangeIgnored = false ;
					}
				}) ;
			} else AppLogger.logError("GSA","GlobalSearchActivity.initTabs !!! no tab host !!!") ;
		}
	}
	/**
	 * The tab spec, the tag and the entry in tabTags all use the localized label, which is what
	 * findTabTag and showSearchTab look up.
	 */
	@SuppressWarnings("deprecation")
	private void addTab(int label_res,String drawable_in)
	{
		if (!BaseActivity.isActive(activity)) return ;
		if (tabHost != null)
		{
			String name = activity.getString(label_res);
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(name);
			Drawable drw = DrawableUtils.getDrawable(drawable_in);
			Drawable img = drw.getConstantState().newDrawable().mutate() ;
			View vv = BaseActivity.inflaterOf(activity).inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);
			TextView text = (TextView) vv.findViewById(R.id.tabIndicatorText) ;
			text.setVisibility(View.GONE) ;
			ImageView image = (ImageView) vv.findViewById(R.id.tabIndicatorImg) ;
			TextStyleUtils.setImageSize(image,DrawableUtils.getIconSize().width,DrawableUtils.getIconSize().height) ;
			image.setScaleType(ImageView.ScaleType.FIT_XY) ;
			image.setImageDrawable(img);
			tabSpec.setIndicator(vv);
			tabSpec.setContent(android.R.id.tabcontent);
			tabHost.addTab(tabSpec) ;
			tabTags.add(name) ;
			// The tab just added is the last child of the widget.
			int itab = tabHost.getTabWidget().getTabCount() - 1 ;
			tabHost.getTabWidget().getChildAt(itab).setBackgroundResource(R.drawable.search_tab_background) ;
		} else AppLogger.logError("GSA","GlobalSearchActivity.addTab !!! no tab host !!!") ;
	}
	/**
	 * Must be called once the views exist. It immediately builds the tabs and shows initialTab
	 * through restoreSelection.
	 */
	public void attachViews(TabHost host_in,LinearLayout lcontainer_in, HorizontalScrollView hcontainer_in,
							TabLayout tab_in, ViewPager2 pager_in)
	{
		tabHost = host_in ;
		tabContainer = lcontainer_in ;
		tabScroll = hcontainer_in ;
		tabLayout = tab_in ;
		viewPager = pager_in ;
		restoreSelection() ;
	}
	/**
	 * Indexes outside 0 to 3 leave the title unchanged, but the listener is still notified.
	 */
	public void updateTitleForPage(int page)
	{
		switch (page)
		{
			case 0 : title = defaultTitle ; break ;
			case 1 : title = "В переписках" ; break ;
			case 2 : title = "В каналах" ; break ;
			case 3 : title = "В пометках" ; break ;
		}
		notifyListener() ;
	}
	/**
	 * Sets the title from a localized tab label, and a label that matches nothing leaves it
	 * unchanged. In TabHost mode it first selects the matching tab when the name does not start
	 * with the current tag. It does not notify the listener.
	 */
	public void syncTitleWithTab(String name_in)
	{
		if (usePager)
		{
			if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_elements))) title = defaultTitle;
			else if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_messages))) title = "В переписках";
			else if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_forums))) title = "В каналах";
			else if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_marks))) title = "В пометках";
			return ;
		} else if (tabHost != null)
		{
			String current = StringUtils.valueOrDefault(useTabsController ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(),"") ;
			if (name_in != null && !name_in.startsWith(current))
			{
				String tag = findTabTag(name_in) ;
				if (tag.length() > 0)
				{
					if (useTabsController)
					{
						if (tabsController != null) tabsController.selectTag(tag) ;
					} else
					{
						// Keeps onTabChanged from calling showSearchTab again for this
						// programmatic selection.
						tabChangeIgnored = true ;
						tabHost.setCurrentTabByTag(tag) ;
					}
				}
			}
			if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_elements))) title = defaultTitle ;
			else if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_messages))) title = "В переписках" ;
			else if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_forums))) title = "В каналах" ;
			else if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_marks))) title = "В пометках" ;
		} else
			AppLogger.logError("GSA",String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringUtils.valueOrDefault(name_in,"(null)"))) ;
	}
	/**
	 * Returns the stored tag equal to name_in, or "" when name_in is null, empty or not a known
	 * label.
	 */
	private String findTabTag(String name_in)
	{
		if (name_in != null && name_in.length() > 0)
		{
			for (int i = 0 ; i < tabTags.size() ; i++)
			{
				String tag = tabTags.get(i) ;
				if (name_in.equals(tag)) return tag ;
			}
		}
		return "" ;
	}
	@Override
	public void onClick(View view_in)
	{
	}
	/**
	 * Only the initial tab starts with the given search text; the other tabs start empty.
	 */
	private String searchTextForTab(int tab_in, String string_in)
	{
		return (tab_in == initialTab ? string_in : "") ;
	}
	/**
	 * Builds the tabs and then shows initialTab. The pager jumps straight to the page. The other
	 * modes run showSearchTab with the saved search and checkbox strings and orientation_changed
	 * set to true.
	 */
	@SuppressLint("NewApi")
	private void restoreSelection()
	{
		initTabs() ;
		HashMap<String,String> options = new HashMap<>() ;
		if (searchString.length() > 0) options.put("search_fragment_search_string",searchString) ;
		if (checkboxString.length() > 0) options.put("search_fragment_checkbox_string",checkboxString) ;
		if (usePager){
			viewPager.setCurrentItem(currentPage = initialTab, true) ;
		} else
			showSearchTab(getTabName(initialTab),0,options,true) ;
	}
	/**
	 * Any index outside 0 to 3 gives the elements label.
	 */
	public String getTabName(int index)
	{
		int resource ;
		switch (index) {
			case 0 :
				resource = R.string.action_global_search_elements;
				break;
			case 1 :
				resource = R.string.action_global_search_messages;
				break;
			case 2 :
				resource = R.string.action_global_search_forums;
				break;
			case 3 :
				resource = R.string.action_global_search_marks;
				break;
			default:
				resource = R.string.action_global_search_elements;
		}
		return activity.getString(resource);
	}
	/**
	 * Resolves the label to an index from 0 to 3, or -1. Pager mode hands a Bundle of options to
	 * the page's fragment and switches to it; a -1 label does nothing. The other modes detach the
	 * fragment in the container and add or reattach the fragment tagged with the label.
	 */
	public synchronized void showSearchTab(String name_in,int mode_in,HashMap<String,String> params_in,boolean orientation_changed_in)
	{
		int which = -1 ;
		if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_elements))) which = 0 ;
		else if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_messages))) which = 1 ;
		else if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_forums))) which = 2 ;
		else if (name_in.equals(StringUtils.getResourceString(activity, R.string.action_global_search_marks))) which = 3 ;
		if (usePager)
		{
			if (viewPager != null && pagerAdapter != null && which >= 0)
			{
				Bundle options = new Bundle();
				BundleUtils.putInt(options, "search_fragment_type", which);
				if (defaultElement != null) BundleUtils.putString(options, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
				if (params_in != null)
					for (Map.Entry<String, String> entry : params_in.entrySet())
						BundleUtils.putString(options, entry.getKey(), entry.getValue());
				// Uses the fragment the adapter already holds when there is one; otherwise it asks
				// the adapter to create one.
				BaseFragment target = (BaseFragment) pagerAdapter.getCachedFragment(which);
				if (target == null) target = (BaseFragment) pagerAdapter.createFragment(which);
				if (target != null) target.setSavedState(options);
				// Jumps without animation. The resulting onPageSelected still pushes the previous
				// page onto history.
				viewPager.setCurrentItem(which, false);
				syncTitleWithTab(name_in);
			}
			return ;
		}
		try
		{
			// The manager is fetched from the provider when it is first needed.
			ensureFragmentManager() ;
			Fragment target = null ;
			Fragment current = fragmentManager.findFragmentById(containerId) ;
			// True whenever the container already holds a fragment, which is then detached below.
			boolean needs_replacement = current != null ? current instanceof Fragment : false ;
			// Fragments are tagged by label, so a label seen before reattaches its existing
			// fragment instead of creating a new one.
			target = fragmentManager.findFragmentByTag(name_in) ;
			boolean is_found = (target != null);
			// A new fragment is created only for a known label. An unknown label with no existing
			// fragment leaves target null, and nothing is committed.
			if (!is_found && (which == 0 || which == 1 || which == 2 || which == 3)) target = new GlobalSearchFragment();
			if (target != null && target instanceof BaseFragment) 
			{
				((BaseFragment)target).setTextListener(new BaseFragment.TextListener() 
				{ 
					@Override
					public void accept(String text_in) 
					{
						if (BaseActivity.isActive(activity)) syncTitleWithTab(text_in) ;
					} 
				}) ;
				((BaseFragment)target).setCloseListener(new BaseFragment.Action()
				{
					@Override
					public void run()
					{
						if (BaseActivity.isActive(activity)) notifyListener() ;
					}
				}) ;
			}
			// Every call replaces the arguments with the type, the default element and all
			// params_in entries.
			if (target != null) 
			{
				Bundle options = new Bundle() ;
				BundleUtils.putInt(options,"search_fragment_type",which) ;
				if (defaultElement != null) BundleUtils.putString(options,"SEARCH_FRAGMENT_DEFAULT_ELEMENT",String.format("%d%s%d",defaultElement.getType(),':',defaultElement.getId())) ;
				if (params_in != null) for (Map.Entry<String, String> entry : params_in.entrySet()) BundleUtils.putString(options,entry.getKey(),entry.getValue()) ;
				target.setArguments(options) ;
			}
			if (target != null) 
			{
				FragmentManager fm = fragmentManager ;
				FragmentTransaction trans = fm.beginTransaction() ;
				// Detaches the current fragment and then adds or attaches the target. Each switch
				// is a back stack entry whose tag also carries the orientation flag.
				if (needs_replacement) { trans.detach(current) ; }
				if (!is_found) 
				{
					trans.add(containerId, target, name_in);
					trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN) ;
				}  else
					trans.attach(target) ;
				trans.addToBackStack(BaseActivity.backStackTag(name_in,orientation_changed_in));
				trans.commit() ;
				// Runs the transaction at once, so findFragmentById at once returns the new
				// fragment.
				fm.executePendingTransactions() ;
			}
		} catch (Exception e)
		{
			// Any failure in the transaction is logged and swallowed; the caller gets no signal.
			AppLogger.logException(e);
			AppLogger.logError("GSA","launchFragment exception " + e.getMessage()) ;
		}
	}
	/**
	 * Caches the provider's result. While the provider returns null, it asks again on every call.
	 */
	public FragmentManager ensureFragmentManager()
	{
		if (fragmentManager == null && fragmentManagerProvider != null){
			fragmentManager = fragmentManagerProvider.get() ;
		}
		return fragmentManager ;
	}
	public void notifyListener(){
		if (changeListener != null) changeListener.onChanged() ;
	}

	/**
	 * Returns true only after popping a page and selecting it in the pager. It returns false when
	 * the pager is not in use, when history is empty, or when the pop fails. pageSelectionSeen is
	 * cleared first so that this move is not pushed back onto history.
	 */
	public boolean goBack()
	{
		if (!usePager) return false ;
		if (pageHistory == null || pageHistory.size() == 0) return false ;
		if (viewPager == null) return false ;
		pageSelectionSeen = false ;
		try
		{
			Integer page = pageHistory.pop() ;
			if (page != null) {
				viewPager.setCurrentItem(page, true);
				return true ;
			}
			pageSelectionSeen = true ;
		} catch (Exception e) { }
		return false ;
	}
	/**
	 * Pager mode gives the current item, or 0 without a pager. The other modes give the searchType
	 * of the GlobalSearchFragment in the container, or -1.
	 */
	public int getCurrentSearchType(){
		if (usePager){
			return (viewPager != null ? viewPager.getCurrentItem() : 0) ;
		} else {
			int type = -1;
			ensureFragmentManager() ;
			if (fragmentManager != null)
			{
				Fragment current = fragmentManager.findFragmentById(containerId);
				if (current != null && current instanceof GlobalSearchFragment)
					type = ((GlobalSearchFragment) current).searchType;
			}
			return type ;
		}
	}
	/**
	 * A configuration change only re-runs the tab width layout.
	 */
	public void handleConfigChange(Configuration config_in)
	{
		invalidateTabsWidth() ;
	}
	/**
	 * Writes the current type, search text, checkbox params, default element as a pair string, and
	 * page history formatted as an int stack. A null bundle is ignored.
	 */
	@SuppressLint("NewApi")
	public void saveState(Bundle state_in)
	{
		if (state_in == null) return ;
		BundleUtils.putInt(state_in,"global_search_type",getCurrentSearchType()) ;
		BundleUtils.putString(state_in,"global_search_string",getSearchText()) ;
		BundleUtils.putString(state_in,"global_checkbox_string",getFragmentText(checkboxString)) ;
		if (defaultElement != null) BundleUtils.putString(state_in,"GLOBAL_SEARCH_DEFAULT_ELEMENT",Element.toPairString(defaultElement)) ;
		BundleUtils.putString(state_in,"GLOBAL_SEARCH_PAGE_HISTORY",StringUtils.formatIntStack(pageHistory)) ;
	}
	public String getTitle(){
		return title ;
	}
	/**
	 * The WidthProvider takes precedence; without one, the activity's screen width is used.
	 */
	public int getScreenWidth()
	{
		return (widthProvider != null ? widthProvider.getWidth() : activity.getScreenSize().x) ;
	}
	/**
	 * Lets the current GlobalSearchFragment build checkbox params from the string. Otherwise the
	 * string is returned unchanged.
	 */
	public String getFragmentText(String string_in)
	{
		Fragment target = getCurrentFragment() ;
		if (target != null && target instanceof GlobalSearchFragment) return ((GlobalSearchFragment) target).buildCheckboxParams(string_in) ;
		return string_in ;
	}
	public String getCurrentTag(){
		return BaseFragment.describeFragment(getCurrentFragment()) ;
	}
	/**
	 * Returns an empty string when the current fragment is not a GlobalSearchFragment.
	 */
	public String getSearchText(){
		Fragment target = getCurrentFragment();
		if (target instanceof GlobalSearchFragment) return((GlobalSearchFragment) target).getSearchText();
		return "" ;
	}
	/**
	 * Pager mode returns the cached fragment of the current page, or null when the cast fails.
	 * Without a pager or adapter, it falls back to the fragment in containerId.
	 */
	private Fragment getCurrentFragment(){
		if (usePager){
			if (viewPager != null && pagerAdapter != null){
				try {
					return (GlobalSearchFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
				} catch (Exception ex) {
					return null;
				}
			}
		}
		Fragment target = null;
		ensureFragmentManager();
		if (fragmentManager != null)
		{
			target = fragmentManager.findFragmentById(containerId);
		}
		return target;
	}
}
