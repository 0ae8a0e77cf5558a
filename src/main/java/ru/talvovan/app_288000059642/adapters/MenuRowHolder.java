/*
 * Holds the icon, title and container views of one menu row, plus an optional string key that
 * stays null until set.
 */
package ru.talvovan.app_288000059642.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuRowHolder {
    public ImageView icon;
    public TextView title;
    public LinearLayout container;
    public String key = null;
}
