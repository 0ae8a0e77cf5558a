/*
 * Serves ViewPager2 pages for the notification tabs. It creates one NotificationsTabFragment per
 * entry of tabKeys and passes each fragment its tab index. Created fragments are remembered by key
 * so getExistingFragment can fetch them by position. createTabView builds each tab header with a
 * styled title and a count badge.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.NotificationsTabFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.NotificationsRepresentationController;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Pages are driven by tabKeys, while titles come from the fixed three-entry tabTitles by each key's tab index.
 */
public class NotificationTabsAdapter extends FragmentStateAdapter {
	private Context context;

	private static int[] tabIndices = new int[]{0,1,2};
	private static String[] tabTitles = new String[]{
			"Все","Важные","Нужен ответ"};
	/**
	 * addAll copies the caller's order, so later edits to that list do not change the pages.
	 */
	private ArrayList<String> tabKeys = new ArrayList<>();

	/**
	 * Holds the newest fragment created for each key. A recreated page replaces the earlier entry.
	 */
	HashMap <String, NotificationsTabFragment> fragmentsByKey = new HashMap<>();


	public NotificationTabsAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, Context pContext, ArrayList<String> pNotificationsOrder) {
		super(fragmentManager, lifecycle);
		this.context = pContext;
		// A null order leaves no keys, so the adapter reports zero pages.
		if (pNotificationsOrder != null) {
			tabKeys.addAll(pNotificationsOrder);
		}
	}
	@NonNull
	@Override
	public Fragment createFragment(int position) {
		if (position < 0 || position > tabKeys.size() - 1) {
			return null;
		}
		String key = tabKeys.get(position);

		NotificationsTabFragment f = NotificationsTabFragment.newInstance(NotificationsRepresentationController.getTabIndex(key));
		fragmentsByKey.put(key, f);
		return f;
	}

	/**
	 * Returns null for a bad position or a page whose fragment has not been created yet.
	 */
	public Fragment getExistingFragment (int position) {
		if (position < 0 || position > tabKeys.size() - 1) {
			return null;
		}
		String key = tabKeys.get(position);
		return fragmentsByKey.get(key);
	}

	public View createTabView(int position) {
		View v = LayoutInflater.from(this.context).inflate(R.layout.talvovan_notification_tab_layout, null);
		TextView t = v.findViewById(R.id.talvovanNotificationTabCaption);
		if (t != null) {
			TextStyleUtils.applyTypeface(t,context);
			// The caption is 5/6 of the message text size; for example, 18 becomes 15.
			TextStyleUtils.setViewTextSize(t, FontSettingsController.getMessagesTextSize()*5f/6);
			// getTabIndex must return 0 to 2 here, or the tabTitles lookup throws.
			t.setText(tabTitles[NotificationsRepresentationController.getTabIndex(tabKeys.get(position))]);
			t.setTextColor(Color.parseColor("#ffffff"));
		}

		RelativeLayout l = v.findViewById(R.id.talvovanNotificationCircleLayout);
		if (l != null) {
			// Adds 5 dp on the caption's right to leave room for the badge.
			t.setPadding(0,0, TextStyleUtils.dpToPx(5f,this.context),0);
			t = v.findViewById(R.id.talvovanNotificationTabCount);
			if (t != null) {
				TextStyleUtils.applyTypeface(t,context);
				TextStyleUtils.setViewTextSize(t, FontSettingsController.getMessagesTextSize()*5f/6);
				t.setTextColor(Color.parseColor("#46647e"));
				t.setText(String.valueOf(position+10));
				// The text is set before sizing, so the badge layout fits the final text.
				BaseActivity.sizeLayoutToText(l, t);
				// The badge colour is chosen by page position, not by key.
				WebCompat.setBackgroundCompat(l,new NotificationsRepresentationController.CircleBadgeDrawable(NotificationsRepresentationController.getBadgeColor(position)));
			}
			// The badge is fully built but starts hidden.
			l.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public int getItemCount() {
		return tabKeys.size();
	}
}
