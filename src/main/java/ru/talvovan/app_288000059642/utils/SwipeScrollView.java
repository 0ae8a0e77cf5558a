/*
 * A ScrollView that, once enableSwipe has been called, also feeds every touch event to a
 * GestureDetector whose listener turns fast flings into swipe callbacks. Horizontal flings are
 * reported as left or right directly. Vertical flings count only when the content was already at
 * the matching edge at touch down and still cannot scroll that way, so ordinary scrolling is not
 * taken over. Until enableSwipe runs, touches behave as in a plain ScrollView.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SwipeScrollView extends ScrollView {

    private GestureDetector gestureDetector = null;
    private SwipeActionListener swipeActionListener = null;

    public SwipeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces both the listener and the detector, and the detector gets fresh
     * thresholds.
     */
    public void enableSwipe(float swipeFactor, int minFlingVelocity, int minSwipeDistance, SwipeActionListener swipeActionListener) {
        this.swipeActionListener = swipeActionListener;
        // Detect swipes
        SwipeGestureListener swipeGestureListener = new SwipeGestureListener();
        swipeGestureListener.scrollView = this;
        swipeGestureListener.swipeFactor = swipeFactor;
        swipeGestureListener.minFlingVelocity = minFlingVelocity;
        swipeGestureListener.minSwipeDistance = minSwipeDistance;
        gestureDetector = new GestureDetector(getContext(), swipeGestureListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // The non-short-circuit | makes both the detector and the ScrollView see every event;
            // the result is true if either one handled it.
            return gestureDetector.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Swaps only the callback target; the gesture listener reads it from the view at fling time,
     * so the change applies to the next fling.
     */
    public void setSwipeActionInterface(SwipeActionListener swipeActionListener) {
        this.swipeActionListener = swipeActionListener;
    }

    /**
     * Callbacks for the directions that onFling derives from the finger's movement.
     */
    public interface SwipeActionListener {
        void onSwipeDown();
        void onSwipeUp();
        void onSwipeLeft();
        void onSwipeRight();
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Own copy of the latest down event, used when onFling receives a null start event.
         */
        protected MotionEvent lastDownEvent = null;
        public SwipeScrollView scrollView;
        // Swipe properties, you can change it to make the swipe
        // longer or shorter and speed
        public float swipeFactor = 2.0F;
        /**
         * Defaults of 800 and 50, overwritten by enableSwipe.
         */
        public int minFlingVelocity = (int)(400 * 2.0F);
        public int minSwipeDistance = (int)(25 * 2.0F);

        /**
         * Edge state captured at touch down, so a fling that merely scrolls to an edge does not
         * count as an edge swipe.
         */
        private boolean atTop = false;
        private boolean atBottom = false;

        @Override
        public boolean onDown(MotionEvent e) {
            if (lastDownEvent != null) {
                // The previous copy is recycled before a new one is obtained, so only one copy is
                // held at a time.
                lastDownEvent.recycle();
            }
            lastDownEvent = MotionEvent.obtain(e);
            atTop = !scrollView.canScrollVertically(-1);
            atBottom = !scrollView.canScrollVertically(1);
            // Returning false leaves the down event unclaimed by the detector, so the ScrollView's
            // own handling decides the result.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = 0;
            float distanceY = 0;
            float currentTouchRawX = 0;
            float currentTouchRawY = 0;
            float lastTouchRawX = 0;
            float lastTouchRawY = 0;
            boolean isHorizontal = false;
                // e1 can arrive as null, so the stored down event of the same gesture is used instead.
                if (e1 == null && lastDownEvent != null && e2 != null
                        && lastDownEvent.getDownTime() == e2.getDownTime()) {
                    e1 = lastDownEvent;
                }
                if (e1 != null && e2 != null) {

                    currentTouchRawX = e1.getRawX();
                    currentTouchRawY = e1.getRawY();
                    lastTouchRawX = e2.getRawX();
                    lastTouchRawY = e2.getRawY();

                    // Distances are start minus end: a fling from x=500 to x=300 gives
                    // distanceX=200, which is positive and is reported as a left swipe.
                    distanceX = currentTouchRawX - lastTouchRawX;
                    distanceY = currentTouchRawY - lastTouchRawY;
                    // A tie counts as horizontal, e.g. |dx| = |dy| = 120.
                    isHorizontal = Math.abs(distanceX) >= Math.abs(distanceY);


            } else {
                return false;
            }

            if (isHorizontal) {
                // Both thresholds must be exceeded; with the defaults, a 200 px move at 1000 px/s
                // passes (200 > 50, 1000 > 800), while the same move at 700 px/s does not.
                if (Math.abs(distanceX) > minSwipeDistance && Math.abs(velocityX) > minFlingVelocity) {
                    if (distanceX > 0) { // left
                        if (scrollView != null && scrollView.swipeActionListener != null) {
                            scrollView.swipeActionListener.onSwipeLeft();
                        }
                        return true;
                    } else { // right
                        if (scrollView != null && scrollView.swipeActionListener != null) {
                            scrollView.swipeActionListener.onSwipeRight();
                        }
                        return true;
                    }
                }
            } else {
                if ((Math.abs(distanceY) > minSwipeDistance) && Math.abs(velocityY) > minFlingVelocity) {
                    if (distanceY > 0) { // up
                        // An upward swipe is reported only if the view was at the bottom at touch
                        // down and still cannot scroll down; otherwise false is returned and the
                        // fling is left to the ScrollView.
                        if (scrollView != null && (!atBottom || scrollView.canScrollVertically(1))) {
                            return false;
                        }
                        if (scrollView != null && scrollView.swipeActionListener != null) {
                            scrollView.swipeActionListener.onSwipeUp();
                        }
                        return true;
                    } else { // down
                        // The same rule applies at the top for a downward swipe.
                        if (scrollView != null && (!atTop || scrollView.canScrollVertically(-1))) {
                            return false;
                        }
                        if (scrollView != null && scrollView.swipeActionListener != null) {
                            scrollView.swipeActionListener.onSwipeDown();
                        }
                        return true;
                    }
                }
            }
            // Flings below either threshold are not consumed.
            return false;
        }
    }
}
