/*
 * Builds one fragment per tab key for a ViewPager2 and a matching tab icon view. createTabFragment
 * maps each known key to a fragment, hands it a one-shot flag from that tab's TabState, clears the
 * flags and records the fragment by key so getFragment can return it later. putTabState sets flags
 * that the next creation of that tab consumes. The key list is the caller's own list, and its size
 * drives getItemCount.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000059642.AllMarksFragment;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.TalvovanHomepageFragment;
import ru.talvovan.app_288000059642.ContactListFragment;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.ForumFragment;
import ru.talvovan.app_288000059642.ForumsFragment;
import ru.talvovan.app_288000059642.MessagesHistoryFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.ServicesFragment;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.HomepageManager;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class TabsFragmentAdapter extends FragmentStateAdapter {

	private ArrayList<String> tabKeys = new ArrayList<String>();
	private HashMap<String, BaseFragment> fragmentsByKey = new HashMap<String, BaseFragment>();
	private HashMap<String, TabState> tabStates = new HashMap<String, TabState>();
	private BaseActivity activity;

	public static class TabState {
		public boolean historyFlag;
		public boolean forumsFlag;
		public boolean contactsFlag;
	}

	public TabsFragmentAdapter(FragmentManager fm, Lifecycle lc, BaseActivity activ, ArrayList<String> titles, HashMap<String, TabState> states) {
		super(fm, lc);
		activity = activ;
		// The caller's list is kept by reference rather than copied, so later changes to it alter
		// keys and item count.
		this.tabKeys = titles;
		// States are copied into the adapter's own map only when non-empty; a null or empty
		// argument leaves the map empty.
		if (states != null && states.size() > 0) {
			this.tabStates.clear();
			this.tabStates.putAll(states);
		}
	}

	@Override
	public Fragment createFragment(int position) {
		return createTabFragment(position);
	}

	public Fragment createTabFragment(int position) {
		String tabKey = null;
		try {
			// A position outside the list leaves tabKey null, so no fragment is built.
			tabKey = tabKeys.get(position);
		} catch (Exception e) {
		}
		BaseFragment fragment = null;
		TabState state = null;
		if (tabKey != null) {
			state = tabStates.get(tabKey);
			String tabTitle = ContactsMainMenuActivity.tabTitle(tabKey);
			if (tabKey.equals("startpage_fragment_code")) {

				// The start page becomes a ForumFragment for the homepage element when
				// HomepageManager reports that channel; with no page element an empty code is
				// passed.
				if (HomepageManager.isMinitelChannel()) {
					Element p = HomepageManager.getPage();
					String pageElemCode = "";
					if (p != null) {
						int e_id = p.getId();
						pageElemCode = Element.formatPair(p.getType(), e_id);
					}
					fragment = ForumFragment.newInstanceByTab(tabTitle, pageElemCode);
				} else {
					fragment = TalvovanHomepageFragment.newInstance(tabTitle);
				}
			} else if (tabKey.equals("contacts_fragment_code")) {
				fragment = ContactListFragment.newInstance(tabTitle);
			} else if (tabKey.equals("messages_history_fragment_code")) {
				boolean addnew = (state != null) ? state.historyFlag : false;
				fragment = MessagesHistoryFragment.newInstance(tabTitle, addnew);
			} else if (tabKey.equals("forums_fragment_code")) {
				boolean addnew = (state != null) ? state.forumsFlag : false;
				fragment = ForumsFragment.newInstance(tabTitle, addnew);
			} else if (tabKey.equals("services_fragment_code")) {
				fragment = ServicesFragment.newInstance(tabTitle);
			} else if (tabKey.equals("all_marks_fragment_code")) {
				boolean addnew = (state != null) ? state.contactsFlag : false;
				fragment = AllMarksFragment.newInstance(tabTitle, addnew);
			}
		}
		if (state != null) {
			// All three flags are cleared whichever tab used one, so a fragment recreated later
			// for this tab gets addnew false unless putTabState sets it again.
			state.contactsFlag = (state.forumsFlag = (state.historyFlag = false));
			tabStates.put(tabKey, state);
		}
		// The result is stored even when null, and under a null key for a bad position, so
		// getFragment then returns null.
		fragmentsByKey.put(tabKey, fragment);
		return fragment;
	}

	public Fragment getFragment(int position) {
		String tabKey = null;
		try {
			tabKey = tabKeys.get(position);
		} catch (Exception e) {
		}
		return fragmentsByKey.get(tabKey);
	}

	public View createTabIndicator(int position) {
		String tabKey = null;
		try {
			tabKey = tabKeys.get(position);
		} catch (Exception e1) {
		}
		View v = null;
		if (tabKey != null) {
			String suffix = "";
			// An unknown key keeps the empty suffix and gets the plain "@drawable;vmg_empty" icon.
			if (tabKey.equals("startpage_fragment_code")) suffix = ";vmg_main_menu_brandhome";
			else if (tabKey.equals("contacts_fragment_code")) suffix = ";vmg_main_menu_contacts";
			else if (tabKey.equals("messages_history_fragment_code")) suffix = ";vmg_main_menu_messages";
			else if (tabKey.equals("forums_fragment_code")) suffix = ";vmg_main_menu_forums";
			else if (tabKey.equals("services_fragment_code")) suffix = ";vmg_main_menu_notes";
			else if (tabKey.equals("all_marks_fragment_code")) suffix = ";vmg_main_menu_all_marks_alarm_off";
			String name = "@drawable;vmg_empty" + StringUtils.valueOrDefault(suffix, "");
			Drawable d = DrawableUtils.getDrawable(name);
			// The drawable is copied through its constant state and mutated, so converting it to a
			// bitmap does not change the shared instance.
			Bitmap b = DrawableUtils.toBitmap(d.getConstantState().newDrawable().mutate(), "", false);
			v = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
			ImageView img = v.findViewById(R.id.tabWithNumberIndicatorImg);
			int w = DrawableUtils.getIconSize().width;
			int h = DrawableUtils.getIconSize().height;
			AppLogger.logWarning("TABS", String.format("%s -> %d x %d bmp:%d x %d", tabKey, w, h, b.getWidth(), b.getHeight()));
			TextStyleUtils.setImageSize(img, w, h);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setAlpha(1.0f);
			img.setImageDrawable(new BitmapDrawable(DrawableUtils.getResources(), b));
			RelativeLayout rl = v.findViewById(R.id.tabWithNumberRelativeLayout);
			TextView tv = v.findViewById(R.id.tabWithNumberCountText);
			TextStyleUtils.applyTypeface(tv, activity);
			tv.setIncludeFontPadding(false);
			// The count text is five sixths of the message text size, for example 18 becomes 15.
			TextStyleUtils.setViewTextSize(tv, FontSettingsController.getMessagesTextSize() * 5.0f / 6.0f);
			TextStyleUtils.setDefaultPadding(tv, activity);
			// The count badge starts hidden; nothing in this class shows it.
			rl.setVisibility(View.GONE);
		}
		return v;
	}

	public void putTabState(String tabCode, TabState tabState) {
		if (tabCode != null && tabState != null) {
			// A null code or state is ignored; otherwise it replaces any stored flags for that
			// tab.
			tabStates.put(tabCode, tabState);
		}
	}

	@Override
	public int getItemCount() {
		return tabKeys.size();
	}

}
