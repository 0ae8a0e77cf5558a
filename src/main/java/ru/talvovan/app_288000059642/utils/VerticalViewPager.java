package ru.talvovan.app_288000059642.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.lang.reflect.Field;

/**
 * Sets up ViewPager2 pagers so that vertical scrolling inside a page wins over paging: the
 * pager's swipe needs a longer drag before it starts. makeVertical turns the pager itself to
 * vertical paging.
 */
public class VerticalViewPager {

    // how many times the platform touch slop a drag must cover before the pager takes it
    private static final int SLOP_FACTOR = 3;

    public static void configure(ViewPager2 pager) {
        if (pager == null)
            return;
        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        raiseTouchSlop(pager);
    }

    public static void makeVertical(ViewPager2 pager) {
        if (pager == null)
            return;
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        raiseTouchSlop(pager);
    }

    /**
     * ViewPager2 pages through its inner RecyclerView, whose touch slop is not public; it is set
     * through its field. If that fails the pager keeps the platform slop.
     */
    private static void raiseTouchSlop(ViewPager2 pager) {
        View child = pager.getChildAt(0);
        if (!(child instanceof RecyclerView))
            return;
        RecyclerView recycler = (RecyclerView) child;
        recycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        try {
            Field slopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            slopField.setAccessible(true);
            int slop = (Integer) slopField.get(recycler);
            slopField.set(recycler, slop * SLOP_FACTOR);
        } catch (Exception e) {
            AppLogger.logWarning("VVP", "touch slop not changed: " + e.getMessage());
        }
    }
}
