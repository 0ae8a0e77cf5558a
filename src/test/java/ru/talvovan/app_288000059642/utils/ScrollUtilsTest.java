/*
 * Lays out a view inside a LinearLayout inside a ScrollView by hand, then checks that
 * calcTopOffset adds up the top of each view from the given one up to the scroll view.
 */
package ru.talvovan.app_288000059642.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollUtilsTest {

    @Test
    public void topOffsetSumsTheTopsUpToTheScrollView() {
        Context context = RuntimeEnvironment.getApplication();
        ScrollView scrollView = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        View view = new View(context);
        layout.addView(view);
        scrollView.addView(layout);
        // The layout's top of 10 plus the view's top of 30, with a starting offset of 0, gives the
        // expected 40.
        layout.layout(0, 10, 100, 300);
        view.layout(0, 30, 100, 60);

        assertEquals(40, ScrollUtils.calcTopOffset(scrollView, view.getParent(), view, 0));
    }
}
