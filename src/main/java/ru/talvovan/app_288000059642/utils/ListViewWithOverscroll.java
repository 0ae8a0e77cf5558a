package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports pulls past its ends: once for every overscroll step and once more,
 * with leave set, when the finger is lifted after one. The drag direction flags are kept by the
 * caller's touch listener.
 */
public class ListViewWithOverscroll extends ListView
{
    public interface OverScrollListener
    {
        void onOverScroll(ListView v, int deltaX, int deltaY, boolean touch, boolean leave);
    }

    public boolean draggingUp = false;
    public boolean draggingDown = false;

    private OverScrollListener overScrollListener = null;
    private boolean overScrolled = false;
    private int lastDeltaX = 0;
    private int lastDeltaY = 0;

    public ListViewWithOverscroll(Context context)
    {
        super(context);
    }

    public ListViewWithOverscroll(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListViewWithOverscroll(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnOverScrollListener(OverScrollListener listener)
    {
        this.overScrollListener = listener;
    }

    /** How far, in pixels, the list content is scrolled from its top. */
    public int getYScrollOffset()
    {
        return computeVerticalScrollOffset();
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        overScrolled = true;
        lastDeltaX = deltaX;
        lastDeltaY = deltaY;
        if (overScrollListener != null) overScrollListener.onOverScroll(this, deltaX, deltaY, isTouchEvent, false);
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean result = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && overScrolled)
        {
            overScrolled = false;
            if (overScrollListener != null) overScrollListener.onOverScroll(this, lastDeltaX, lastDeltaY, true, true);
        }
        return result;
    }
}
