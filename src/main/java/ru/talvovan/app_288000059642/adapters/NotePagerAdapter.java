/*
 * Supplies pages to a ViewPager. Page 0 is the host fragment's createView result, and any other
 * position gets an empty full-size LinearLayout. The page view itself is returned as the key
 * object, matched by equals in isViewFromObject. Saving and restoring state do nothing.
 */
package ru.talvovan.app_288000059642.adapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import ru.talvovan.app_288000059642.ForumFragment;

public class NotePagerAdapter extends PagerAdapter
{
	private ForumFragment host = null;
	
	public NotePagerAdapter(ForumFragment host) {
		super();
		this.host = host;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the child at index position rather than looking up object in the container.
		View view = container.getChildAt(position);
		container.removeView(view);
	}
	
	@Override
	public void finishUpdate(View view) {
	}
	
	@Override
	public int getCount() {
		// With a count of 1, the pager asks only for position 0.
		return 1;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View stage = null;
		if (position == 0) {
			stage = host.createView();
		} else {
			stage = new LinearLayout(host.getMainActivity());
			stage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		container.addView(stage);
		return stage;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
	
	@Override
	public Parcelable saveState() {
		// No state is kept, so restoreState has nothing to read.
		return null;
	}
	
	@Override
	public void startUpdate(View view) {
	}
	
}
