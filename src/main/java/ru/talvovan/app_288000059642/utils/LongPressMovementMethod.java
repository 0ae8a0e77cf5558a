/*
 * A movement method for TextViews that tells short presses from long ones. ACTION_DOWN records the
 * time and position, builds a PressState and posts a delayed check for the system long-press
 * timeout. A move past a small threshold drops the press, and so do cancel, outside or
 * second-pointer events. The press is confirmed as long either by the delayed check or by an up
 * after the timeout, and an earlier up reports it as short. All steps share pressTime, where 0
 * means no press is pending, and pressState. Instances must come from create or
 * createWithListener, since only those set the handler and runnable.
 */
package ru.talvovan.app_288000059642.utils;

import android.os.Handler;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.app_288000059642.BaseActivity;

public class LongPressMovementMethod extends ArrowKeyMovementMethod {

    /**
     * Snapshot of one touch: screen-raw and widget-local coordinates plus the touched text and
     * widget. A new instance is made on each down and each small move, so a listener can keep the
     * one it was handed.
     */
    static public class PressState {
        public float rawX,rawY;
        public float localX,localY;
        public Spannable text;
        public TextView view;
    }

    public interface PressListener {
        void onPressEvent(PressState pressState, boolean longPress);
    }

    /**
     * May be null; both dispatch methods then skip the call but still clear pressState.
     */
    private PressListener listener = null;

    /**
     * Raw position of the last down. Moves are measured against it, not against the previous move,
     * so slow drift adds up toward the threshold.
     */
    private float downX = 0.f;
    private float  downY = 0.f;

    private PressState pressState = null;

    private BaseActivity owner = null;

    /**
     * Wall-clock time of the current down in ms; 0 means no press is pending.
     */
    private long pressTime = 0;
    /**
     * Read once, when the class loads, and shared by every instance.
     */
    private static long longPressTimeout = ViewConfiguration.getLongPressTimeout();

    private Handler handler;
    private Runnable longPressRunnable;

    /**
     * Reports a short press (longPress false) with the latest snapshot; ACTION_UP calls it when
     * the finger lifts before the timeout.
     */
    private void dispatchCancel() {
        if( listener != null ) {
            listener.onPressEvent(pressState,false);
        }
        pressState = null;
    }

    /**
     * Reports a long press only if the widget still shows the pressed state. Otherwise nothing is
     * sent, though the snapshot is still dropped.
     */
    private void dispatchConfirm() {
        if( listener != null ) {
            boolean isPressed = (pressState != null
                    && pressState.view != null
                    && pressState.view.isPressed());

            if( isPressed ) {
                listener.onPressEvent(pressState,true);
            }
        }
        pressState = null;
    }

    public static MovementMethod create(BaseActivity owner) { return createWithListener(owner,null); }
    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the UI thread.
     */
    public static MovementMethod createWithListener(BaseActivity owner, PressListener listener) {

        LongPressMovementMethod movementMethod = new LongPressMovementMethod();
        movementMethod.owner = owner;
        movementMethod.listener = listener;
        movementMethod.handler = new Handler();
        movementMethod.longPressRunnable = new Runnable() {
            @Override
            public void run() {

                // The check re-tests both the pending press and the elapsed time, so a run left
                // from an earlier press does nothing. With a 500 ms timeout and a new down 200 ms
                // earlier, diffTime is 200 and it returns.
                if (movementMethod.pressTime != 0) {

                    long time = System.currentTimeMillis();
                    long diffTime = time - movementMethod.pressTime;
                    if( diffTime >= longPressTimeout ) {
                        // Clearing pressTime before dispatching makes the later ACTION_UP take its
                        // pressTime == 0 branch and fall through to super, so one press is
                        // confirmed once.
                        movementMethod.pressTime = 0;
                        movementMethod.dispatchConfirm();
                    }
                }
            }
        };

        return movementMethod;
    }

    @Override
    public boolean canSelectArbitrarily() {
        return false;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getActionMasked();
        switch (action) {

            case MotionEvent.ACTION_DOWN:

                handler.removeCallbacksAndMessages(longPressRunnable);

                // Starts a new press and overwrites any earlier one; a stale delayed check is then
                // ignored because of the elapsed-time test in the runnable.
                pressTime = System.currentTimeMillis();
                downX = event.getRawX();
                downY = event.getRawY();

                pressState = new PressState();
                pressState.rawX = event.getRawX();
                pressState.rawY = event.getRawY();
                pressState.localX = event.getX();
                pressState.localY = event.getY();
                pressState.text = buffer;
                pressState.view = widget;

                handler.postDelayed(longPressRunnable, longPressTimeout);
                break;

            case MotionEvent.ACTION_MOVE:

                if (pressTime > 0) {

                    float eventX = event.getRawX();
                    float eventY = event.getRawY();

                    float mdx = Math.abs(eventX - downX);
                    float mdy = Math.abs(eventY - downY);
                    // Threshold is 5 converted by TextStyleUtils.toPx for the owner. Exceeding it
                    // on either axis ends the press without notifying the listener.
                    float maxDelta = TextStyleUtils.toPx(5.0f, owner);
                    if( mdx > maxDelta || mdy > maxDelta ) {

                        handler.removeCallbacksAndMessages(longPressRunnable);
                        pressTime = 0;
                        pressState = null;
                    } else {

                        // Still within the threshold, so the snapshot is refreshed and a later
                        // report carries the latest position.
                        pressState = new PressState();
                        pressState.rawX = event.getRawX();
                        pressState.rawY = event.getRawY();
                        pressState.localX = event.getX();
                        pressState.localY = event.getY();
                        pressState.text = buffer;
                        pressState.view = widget;
                    }
                } else {
                    // A move with no pending press, for example after the long press already
                    // fired, keeps the state cleared.
                    handler.removeCallbacksAndMessages(longPressRunnable);
                    pressTime = 0;
                    pressState = null;
                }
                break;

            case MotionEvent.ACTION_UP:

                handler.removeCallbacksAndMessages(longPressRunnable);

                // A widget that no longer shows pressed, or a press already confirmed or dropped,
                // gets only the default handling.
                if( !widget.isPressed() ) {
                    return super.onTouchEvent(widget, buffer, event);
                }
                if (pressTime == 0) {
                    return super.onTouchEvent(widget, buffer, event);
                }

                long time = System.currentTimeMillis();
                long diffTime = time - pressTime;
                pressTime = 0;

                // With a 500 ms timeout, an up after 300 ms is a short press: it is reported and
                // consumed, and super never sees this up.
                if (diffTime < longPressTimeout) {
                    dispatchCancel();
                    return true;
                }

                // Lets the default up handling run before the long press is reported.
                super.onTouchEvent(widget, buffer, event);
                dispatchConfirm();
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            // A second pointer or a cancel drops the press silently.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                handler.removeCallbacksAndMessages(longPressRunnable);

                pressTime = 0;
                pressState = null;
                break;
        }
        // Down, move and any other action also get the default ArrowKeyMovementMethod handling.
        return super.onTouchEvent(widget,buffer,event);
    }
}
