/*
 * Supplies a single page to a ViewPager, with the page's content built by the ChatFragment given
 * to the constructor. instantiateItem adds the view to the container and returns that same view as
 * the page key, which is why isViewFromObject compares the two directly.
 */
package ru.talvovan.app_288000059642.adapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import ru.talvovan.app_288000059642.ChatFragment;

public class MainPagerAdapter extends PagerAdapter {

	private ChatFragment activity = null;

	public MainPagerAdapter(ChatFragment activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// With a count of 1 the pager asks only for position 0, which gets the fragment's content
		// view; any other position would get an empty full-size LinearLayout.
		return 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View l;
		if (position == 0)
			l = activity.createContentView();
		else {
			LinearLayout linearLayout = new LinearLayout(activity.getHostContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			linearLayout.setLayoutParams(layoutParams);
			l = linearLayout;
		}
		container.addView(l);

		return l;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(container.getChildAt(position));
	}

	@Override
	public Parcelable saveState() {
		// Returning null saves nothing, and restoreState below ignores its argument, so no page
		// state is carried across recreation here.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public void finishUpdate(View view) {
	}

	@Override
	public void startUpdate(View container) {
	}

}
