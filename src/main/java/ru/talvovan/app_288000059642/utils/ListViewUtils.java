/*
 * Makes a ListView's selection invisible: it can turn off choice mode, then sets a transparent
 * selector and cache color hint; a null list or context leaves everything unchanged.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.widget.ListView;

public class ListViewUtils {

    public static void styleListView(ListView listView, Context context, boolean removeChoiceMode) {

        if( listView == null || context == null ) {
            return;
        }

        if( removeChoiceMode ) {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        listView.setSelector(android.R.color.transparent);

        int colorCacheHint = DrawableUtils.getColor(context, android.R.color.transparent);
        listView.setCacheColorHint(colorCacheHint);
    }
}
