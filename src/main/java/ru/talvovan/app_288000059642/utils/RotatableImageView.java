/*
 * Every touch goes to a pinch detector and a gesture detector, which call zoomBy or pan
 * zoomMatrix. While scale is above 1 the view draws in MATRIX mode, and resetScale returns it to
 * the remembered base scale type. rotationAngle is only stored for the caller, and animateRotation
 * turns the view itself, not the bitmap. While zoomed, the parent is kept from taking the drag.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the image viewer: keeps the rotation angle of its picture (the caller rotates the
 * bitmap itself), zooms with a pinch or a double tap and pans while zoomed.
 */
public class RotatableImageView extends AppCompatImageView {

    /**
     * Zoom is capped at five times the size the base scale type gives the picture.
     */
    private static final float MAX_SCALE = 5f;

    private int rotationAngle = 0;
    /**
     * A value of 1 means not zoomed; zoomBy keeps it between 1 and MAX_SCALE, and the gesture
     * handlers test it.
     */
    private float scale = 1f;
    private final Matrix zoomMatrix = new Matrix();
    /**
     * MATRIX is never stored here, so resetScale always leaves matrix mode.
     */
    private ScaleType baseScaleType = ScaleType.CENTER_INSIDE;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public RotatableImageView(Context context) {
        super(context);
        init(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Keeps the scale type set in XML unless that was MATRIX, in which case CENTER_INSIDE
        // stays.
        if (getScaleType() != ScaleType.MATRIX)
            baseScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: when zoomed it resets, otherwise it zooms twice at the tap
                // point.
                if (scale > 1f)
                    resetScale();
                else
                    zoomBy(2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale <= 1f)
                    return false;
                // The distances are the finger's movement since the last scroll event, so negating
                // them moves the picture with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(zoomMatrix);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The first zoom step copies the matrix that the base scale type produced, so the switch
        // to MATRIX leaves the picture in place. super.setScaleType bypasses the override, so
        // baseScaleType is kept.
        if (scale == 1f) {
            // zooming starts from the picture as the base scale type shows it
            zoomMatrix.set(getImageMatrix());
            super.setScaleType(ScaleType.MATRIX);
        }
        // The requested factor is reduced to what the cap allows. For example, scale 4 and factor
        // 1.5 give 6, clamped to 5, so the matrix scales by 1.25.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        scale = newScale;
        // Pinching back to or below 1 ends the zoom and drops any pan.
        if (scale == 1f) {
            resetScale();
            return;
        }
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        setImageMatrix(zoomMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // while zoomed the pager must not take the drag for a page swipe
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        // Always returns true so that the detectors keep getting the rest of the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.MATRIX)
            baseScaleType = scaleType;
        super.setScaleType(scaleType);
    }

    public void resetScale() {
        scale = 1f;
        zoomMatrix.reset();
        super.setScaleType(baseScaleType);
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(int angle) {
        this.rotationAngle = angle;
    }

    /**
     * Shows the turn of the already rotated picture: the view starts a quarter turn back and
     * turns into place.
     */
    public void animateRotation() {
        setRotation(-90f);
        animate().rotation(0f).setDuration(250).start();
    }
}
