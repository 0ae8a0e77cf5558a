/*
 * Arranges child views in rows that wrap, over two passes that must agree on the same wrapping
 * rule in wraps(). onMeasure walks the children to find the used width and the total height,
 * stores that height for getMaxAvailableHeight and then notifies the listener. onLayout repeats
 * the same walk to place each child. Children past the row limit get an empty frame. Each setter
 * stores its value and calls requestLayout, so both passes run again with it.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 * Rows are separated by the vertical offset. A listener hears of every measure pass.
 */
public class FlowLayout extends ViewGroup
{
    public interface MeasuredListener
    {
        void onMeasured(View view);
    }

    private int verticalOffset = 0;
    /**
     * Rewritten on every onMeasure. It counts only the rows kept under maxLinesCount.
     */
    private int contentHeight = 0;
    private boolean oneLineMode = false;
    private int maxLinesCount = 0;
    private MeasuredListener measuredListener = null;

    public FlowLayout(Context context)
    {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setVerticalOffset(int offset)
    {
        this.verticalOffset = offset;
        requestLayout();
    }

    /** With true, every child stays on the first row however wide the row gets. */
    public void setOneLineMode(boolean oneLine)
    {
        this.oneLineMode = oneLine;
        requestLayout();
    }

    /** Children that would start a row past this count are not shown; 0 means no limit. */
    public void setMaxLinesCount(int count)
    {
        this.maxLinesCount = count;
        requestLayout();
    }

    /**
     * A row wraps only after it already holds a child, so a child wider than the row sits alone on
     * its own row instead of leaving an empty row above it.
     */
    private boolean wraps(boolean rowStarted, int x, int w, int maxX)
    {
        return !oneLineMode && rowStarted && x + w > maxX;
    }

    public void setMeasuredListener(MeasuredListener listener)
    {
        this.measuredListener = listener;
    }

    /** Height, padding included, that shows every row of the last measure pass. */
    public int getMaxAvailableHeight()
    {
        return contentHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width gives no right edge, so nothing wraps and every child goes on the
        // first row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0, row = 1;
        boolean rowStarted = false;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (wraps(rowStarted, x, w, maxWidth))
            {
                // The loop stops rather than skips, so no later child is measured or counted.
                // Example: a limit of 2, a width of 100 and children 60, 60 and 60 wide. The
                // second child opens row 2, and the third breaks the loop.
                if (maxLinesCount > 0 && row >= maxLinesCount) break;
                row++;
                y += rowHeight + verticalOffset;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            rowStarted = true;
            rowHeight = Math.max(rowHeight, h);
            usedWidth = Math.max(usedWidth, x);
        }
        // This value is taken before resolveSize. Under an EXACTLY or AT_MOST height it can exceed
        // the measured height.
        contentHeight = y + rowHeight + getPaddingTop() + getPaddingBottom();
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
        // The listener runs after setMeasuredDimension, so it sees this pass's measured size and
        // contentHeight.
        if (measuredListener != null) measuredListener.onMeasured(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // x starts at the left padding here, not at 0, so the right edge is an absolute position.
        // onMeasure instead subtracts both paddings and counts from 0.
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0, row = 1;
        boolean hidden = false;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Once hidden is set, it stays set for the rest of the loop, so no later child is
            // checked or placed.
            if (!hidden && wraps(x > getPaddingLeft(), x, w, maxX))
            {
                hidden = maxLinesCount > 0 && row >= maxLinesCount;
                row++;
                y += rowHeight + verticalOffset;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            if (hidden)
            {
                // An empty frame at the origin hides the child without changing its visibility
                // flag.
                child.layout(0, 0, 0, 0);
                continue;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
