/*
 * Groups a view, its host activity and an optional tag in public fields.
 */
package ru.talvovan.app_288000059642.utils;

import android.view.View;

import ru.talvovan.app_288000059642.BaseActivity;

public class ViewState
{
    public String tag = null;
    public View view;
    public BaseActivity host;
}
