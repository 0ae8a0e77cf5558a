package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.util.AttributeSet;

/** The flow layout of message file attachments; its rows are spaced by a vertical padding. */
public class FixedLineNumberLayout extends FlowLayout
{
    public FixedLineNumberLayout(Context context)
    {
        super(context);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPAD_V(int padding)
    {
        setVerticalOffset(padding);
    }
}
