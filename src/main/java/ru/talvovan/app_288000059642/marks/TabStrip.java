/*
 * Builds and lays out a horizontal row of tab views inside a caller-supplied LinearLayout and
 * HorizontalScrollView, and keeps the tabs in a list whose indices drive selection and coloring.
 * setup must run first to supply the layout, colors and gravity mode. insertTab then creates each
 * tab through a SectionFactory, tags it with its name and wires a click handler that selects the
 * tab and forwards the click only when the selected tab changes. layoutTabs measures the visible
 * tabs and, depending on the gravity mode, keeps their natural widths (scrollable on overflow),
 * splits the width equally, scales them proportionally, or pads them to fill the width. Selecting
 * by index or tag only recolors tabs and never calls the external listener.
 */
package ru.talvovan.app_288000059642.marks;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.callbacks.PointProvider;
import ru.talvovan.app_288000059642.callbacks.SectionFactory;

public class TabStrip
{
	/**
	 * Read only by describe for log messages; clear leaves it unchanged.
	 */
	private String selectedTag = null;

	/**
	 * Tabs in insertion order; these indices are the ones used by select, getTabView and the click
	 * handler. The list is created on the first insert, so null means no tab has been added yet.
	 */
	private ArrayList<LinearLayout> tabViews;
	private LinearLayout tabsLayout;
	private HorizontalScrollView scrollView;

	/**
	 * -1 means nothing is selected; clear resets it to -1.
	 */
	private int selectedIndex = -1;
	private PointProvider sizeProvider;
	private BaseActivity activity;
	private int selectedColor, normalColor;

	/**
	 * 0 keeps natural widths, scrolling on overflow or padding to fill the width; 1 gives equal
	 * widths; 2 gives widths proportional to the measured size; any other value keeps the measured
	 * widths.
	 */
	private int gravityMode = 0;


	/**
	 * Prefers the optional size provider and falls back to the activity's screen size; layoutTabs
	 * uses only x, as the width the tabs must fill.
	 */
	private Point getAvailableSize()
	{
		if (sizeProvider != null) { return sizeProvider.getScreenSize(); }
		return activity.getScreenSize();
	}

	private String describe() { return String.format("info=%s", StringUtils.valueOrDefault(selectedTag, "(null)")); }

	/**
	 * Returns -1 for a null view or for one that is not in the list.
	 */
	private int indexOfTab(View v)
	{
		if (v == null || tabViews == null) { return -1; }
		return tabViews.indexOf(v);
	}

	/**
	 * The tab at selectedIndex gets selectedColor and every other non-null tab gets normalColor;
	 * with selectedIndex -1 all tabs get normalColor.
	 */
	private void updateColors()
	{
		if (tabViews == null) { return; }

		final int count = tabViews.size();
		for (int i = 0; i < count; i++)
		{
			final LinearLayout tab = tabViews.get(i);
			if (tab == null) { continue; }
			final int color = (i == selectedIndex) ? selectedColor : normalColor;
			tab.setBackgroundColor(color);
		}
	}

	private void selectView(View v)
	{
		if (tabViews == null) { return; }
		select(tabViews.indexOf(v));
	}

	/**
	 * Adds the tab visible and enabled.
	 */
	public void addTab(final String name, final View.OnClickListener listener, SectionFactory factory)
	{
		insertTab(name, listener, factory, true, true);
	}

	/**
	 * Does nothing before setup (tabsLayout null) or when the factory returns null. It does not
	 * lay out the strip, so call layoutTabs after adding tabs for widths and heights to take
	 * effect.
	 */
	public void insertTab(final String name,
						  final View.OnClickListener listener, SectionFactory factory,
						  boolean canVisible, boolean canEnabled)
	{
		if (tabsLayout == null || factory == null) { return; }

		final LinearLayout tab = factory.createSection(name, canEnabled);
		if (tab == null) { return; }

		// The name becomes the tag that selectTag, setTabVisible and getSelectedTag match against.
		tab.setTag(name);

		// Select the tab and call the external click listener only if it was not selected yet
		tab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The index is read before selecting, so isSelected reflects the state before this
				// click; selecting first would make it always true and the listener would never
				// fire.
				final int index = indexOfTab(v);
				final boolean isSelected = index == selectedIndex;
				// select tab first
				if (v != null) { selectView(v); }
				if (!isSelected)
				{
					listener.onClick(v);
				}
			}
		});

		// The tab goes into the layout and the list in the same call, so their positions stay in
		// step while nothing else adds children to tabsLayout.
		tabsLayout.addView(tab);

		if (tabViews == null) { tabViews = new ArrayList<LinearLayout>(); }

		tab.setEnabled(canEnabled);
		tab.setVisibility(canVisible ? View.VISIBLE: View.GONE);

		tabViews.add(tab); // store reference
	}

	/**
	 * Returns the tag of the selected tab, or null when nothing is selected or the index is out of
	 * range.
	 */
	public String getSelectedTag()
	{
		if (selectedIndex < 0) { return null; }
		if (tabViews == null || selectedIndex > tabViews.size()-1) { return null; }

		final LinearLayout view = tabViews.get(selectedIndex);
		if (view == null) { return null; }

		return (String)view.getTag();
	}

	public int getTabCount() { return tabViews == null ? 0 : tabViews.size(); }

	/**
	 * Measures the whole strip on each call; returns 0 before setup.
	 */
	public int getHeight()
	{
		if (tabsLayout == null) { return 0; }

		tabsLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return tabsLayout.getMeasuredHeight();
	}

	public View getTabView(int index)
	{
		if (tabViews == null) { return null; }
		if (index < 0 || index > tabViews.size()-1) { return null; }
		return tabViews.get(index);
	}

	/**
	 * Must run before insertTab. tabsLayout is dereferenced without a check, so it must not be
	 * null. Forces bottom gravity and horizontal orientation.
	 */
	public void setup(String selectedTag,
					  BaseActivity activity,
					  LinearLayout tabsLayout,
					  HorizontalScrollView scrollView,
					  int gravityMode, int selectedColor, int normalColor)
	{
		this.selectedTag = selectedTag;
		this.activity = activity;

		this.tabsLayout = tabsLayout;
		this.scrollView = scrollView;
		this.gravityMode = gravityMode;

		this.selectedColor = selectedColor;
		this.normalColor = normalColor;

		tabsLayout.setGravity(Gravity.BOTTOM);
		this.tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * Measures every visible tab unconstrained, computes a width per tab from gravityMode, then
	 * writes fixed widths and the tallest height into each tab's layout params. Hidden tabs are
	 * skipped and take no space.
	 */
	public void layoutTabs()
	{
		int tabHeight = 0;
		int	tabWidthSum = 0, tabMaxWidth = 0;

		boolean scrollable = false;

		if (tabViews == null || tabViews.size() <= 0)
		{
			AppLogger.logError("TABS", String.format("%s -> no tabs", describe()));
		}
		else
		{
			final int count = tabViews.size();
			// One entry per visible tab, indexed by visible position rather than by tab index.
			final ArrayList<Integer> widths = new ArrayList<Integer>();
			int visibleCount = 0;

			for (int i = 0; i < count; i++)
			{
				final View v = tabViews.get(i);
				if (v == null || v.getVisibility() != View.VISIBLE) { continue; }

				v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

				final int tabW = v.getMeasuredWidth();

				widths.add(tabW);

				if (tabW > tabMaxWidth) { tabMaxWidth = tabW; }

				final int tabH = v.getMeasuredHeight();

				if (tabH > tabHeight) { tabHeight = tabH; }

				tabWidthSum += tabW;
				visibleCount++;
			}

       		if (visibleCount > 0)
       		{
				final int screenWidth = getAvailableSize().x;

				// Mode 0 with overflow: measured widths are kept and the strip is marked
				// scrollable.
				if (gravityMode == 0 && screenWidth < tabWidthSum)
				{
            		scrollable = true;  // strip will be scrollable
       			}
       			else if (gravityMode == 1)
       			{
              		// Example: width 1000 with 3 visible tabs gives 333 each with remainder 1, so
              		// the first tab gets 334 and the total is exactly 1000.
              		final int eachTabW = screenWidth / visibleCount;
					final int reminder = screenWidth - (eachTabW * visibleCount);

					int reminderSum = reminder;
					for (int i = 0; i < visibleCount; i++)
					{
						final int delta = reminderSum > 0 ? 1 : 0;
						if (reminderSum > 0) { reminderSum--; }
						widths.set(i, eachTabW + delta);
					}
       			}
       			else if (gravityMode == 2)
       			{
					int visibleWidthSum = 0;

					// First, all tabs resized proportional to nominal width
					for (int i = 0; i < visibleCount; i++)
					{
						// Example: measured 100, 200 and 300 (sum 600) on width 1000 become 166,
						// 333 and 500, which total 999.
						final int eachTabW = widths.get(i) * screenWidth / tabWidthSum;

						visibleWidthSum += eachTabW;
						widths.set(i, eachTabW);
					}

					// Add 1 px to each tab starting from head until the remaining width is used up
					int reminderSum = screenWidth - visibleWidthSum;
					// Truncation loses under one pixel per tab, so the remainder is smaller than
					// visibleCount and the loop breaks within the visible entries; in the example
					// above the first tab becomes 167.
					if (reminderSum > 0)
					{
						for (int i = 0; i < count; i++)
						{
							final int w = widths.get(i);
							if (reminderSum <= 0) { break; }
							reminderSum--;
							widths.set(i, w+1);
						}
					}
				}
				else if (gravityMode == 0)
				{
					// Mode 0 when the tabs fit: spread the spare width. Example: width 1001 with
					// measured 300 and 400 gives leftOver 301, eachAdd 150 and remainder 1, so the
					// widths become 451 and 550.
					int leftOver = screenWidth - tabWidthSum;
					int eachAdd = 0;
					if (leftOver > 0)
					{
						eachAdd = leftOver / visibleCount;
						final int wrapRemainder = leftOver - eachAdd * visibleCount;
						leftOver = wrapRemainder;
					}
					// Reached only when the measured widths exactly fill the screen width.
					if (leftOver <= 0 && eachAdd <= 0)
					{
						// do not change widths
					}
					else
					{
						for (int i = 0, reminder = leftOver ; i < visibleCount; i++)
						{
							int eachTabW = widths.get(i);
							if (eachAdd > 0) { eachTabW += eachAdd; }
							if (reminder > 0) { reminder--; eachTabW++; }
							widths.set(i, eachTabW);
						}
					}
				}
        	}

			// i walks all tabs and j counts only visible ones, so j lines up with the entries in
			// widths.
			for (int i = 0, j = 0; i < count; i++)
			{
				final View v = tabViews.get(i);
				if (v == null || v.getVisibility() != View.VISIBLE) { continue; }

				final LinearLayout.LayoutParams ps =
						(LinearLayout.LayoutParams)v.getLayoutParams();

				final LinearLayout.LayoutParams ps2 = ps == null ? new LinearLayout.LayoutParams
						(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) : ps;
				ps2.height = tabHeight;
				// Zero weight keeps LinearLayout from redistributing the computed widths.
				ps2.weight = 0.0f;
				ps2.width = widths.get(j);
				v.setLayoutParams(ps2);

				AppLogger.logWarning("TABS", String.format("%s > tab_%d : %d x %d", describe(), j, ps2.height, ps2.width));

				final LinearLayout tab = (LinearLayout)v;
				tab.setGravity(Gravity.CENTER);
				j++;
			}

			// Scroll bars stay visible when the strip can scroll and fade otherwise.
			if (scrollView != null) { scrollView.setScrollbarFadingEnabled(!scrollable); }
		}

		if (tabsLayout != null)
		{
			final ViewGroup.LayoutParams ps = tabsLayout.getLayoutParams();
			final ViewGroup.LayoutParams ps2 = ps == null ?
					new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) : ps;
			// tabHeight is 0 when no tab is visible, which collapses the strip.
			ps2.height = tabHeight;
			// allow natural size if we have a lot of tabs
			if (gravityMode == 0 && scrollable) { ps2.width = tabWidthSum; }
			tabsLayout.setLayoutParams(ps2);
			AppLogger.logWarning("TABS", String.format("%s : totalHeight -> %d", describe(), tabHeight));
		}
	}

	/**
	 * Empties both the layout and the list and clears the selection; tabs must be inserted and
	 * laid out again.
	 */
	public void clear()
	{
		if (tabsLayout != null) { tabsLayout.removeAllViews(); }
		if (tabViews != null && tabViews.size() > 0) { tabViews.clear(); }
		selectedIndex = -1;
	}

	/**
	 * Selects the first tab whose tag equals name; a null or unknown name leaves the selection
	 * unchanged.
	 */
	public void selectTag(String name)
	{
		if (tabViews == null) { return; }

		final int count = tabViews.size();
		for (int i = 0; i < count; i++)
		{
			final LinearLayout tab = tabViews.get(i);
			if (tab == null) { continue; }
			final String tag = (String)tab.getTag();
			if (tag == null || !tag.equals(name)) { continue; }
			select(i);
			break;
		}
	}

	/**
	 * An out-of-range or already selected index is ignored. Only colors change, and no click
	 * listener runs.
	 */
	public void select(int tabIndex)
	{
		if (tabViews == null || (tabIndex < 0 || tabIndex > tabViews.size()-1)) return;

		if (selectedIndex == tabIndex) { return; }

		selectedIndex = tabIndex;

		updateColors();
	}

	/**
	 * Lays the strip out again only when the visibility actually changes. The selection is not
	 * adjusted, so a hidden tab can stay selected.
	 */
	public void setTabVisible(String tabName, boolean canShow)
	{
		if (tabViews == null) { return; }

		final int count = tabViews.size();
		for (int i = 0; i < count; i++)
		{
			final LinearLayout tab = tabViews.get(i);
			if (tab == null) { continue; }
			final String tag = (String)tab.getTag();
			if (tag == null || !tag.equals(tabName)) { continue; }
			final View v = getTabView(i);
			if (v != null && (v.getVisibility() == View.VISIBLE) != canShow)
			{
				v.setVisibility(canShow ? View.VISIBLE: View.GONE);
				layoutTabs();
			}
			break;
		}
	}
}
