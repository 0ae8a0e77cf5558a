/*
 * Relays the view's own animation-end callback to one optional listener, so code that started an
 * animation on this layout can act once it finishes.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that tells a listener when an animation started on it has ended. */
public class LinearLayoutAnimEnd extends LinearLayout
{
    public interface AnimationEndListener
    {
        void onAnimationEnd();
    }

    private AnimationEndListener animationEndListener = null;

    public LinearLayoutAnimEnd(Context context)
    {
        super(context);
    }

    public LinearLayoutAnimEnd(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAnimationEndInterface(AnimationEndListener listener)
    {
        this.animationEndListener = listener;
    }

    @Override
    protected void onAnimationEnd()
    {
        super.onAnimationEnd();
        // The super call runs first, so the view ends its animation before the listener acts; with
        // no listener set, nothing more happens.
        if (animationEndListener != null) animationEndListener.onAnimationEnd();
    }
}
