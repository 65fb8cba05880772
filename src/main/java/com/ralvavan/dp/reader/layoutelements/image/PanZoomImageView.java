/*
 * Shows the drawable through one matrix that maps its intrinsic rectangle into the view. The
 * matrix is refitted whenever a drawable is set or the size changes, and it is changed by the
 * pinch listener and by one-finger moves in onTouchEvent. After every change, applyMatrix clamps
 * the mapped rectangle against the view. isHandledScroll reads that same rectangle, so the pager
 * only gets a drag once the image has no more room to move that way.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.ralvavan.dp.reader.ReaderExtraOptions;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Image fitted in the view that the user zooms with two fingers (when the reader allows it) and
 * pans with one. As a well it keeps the drags that pan the zoomed image, so the pager only gets
 * the drags past the image's edges.
 */
public class PanZoomImageView extends ImageView implements ITouchEventWell {

    /**
     * The one transform shared by reset, pinch, pan and the edge tests. Every change is pushed to
     * the view with setImageMatrix.
     */
    private Matrix _matrix = new Matrix();
    private ScaleGestureDetector _scaleDetector;
    /**
     * Position of the previous event of any kind (down, pointer change or move), so each move's
     * delta is measured from the event just before it and the image doesn't jump when a finger
     * lifts after a pinch.
     */
    private float _lastX;
    private float _lastY;

    public PanZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Floors the step so the zoom never drops below the fitted size: at zoom 1.5 the
                // floor is 1/1.5 ≈ 0.667, so a pinch factor of 0.5 becomes 0.667 and lands on
                // exactly 1.0.
                float scale = Math.max(detector.getScaleFactor(), 1f / getZoom());
                _matrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                // A zero move that only re-clamps, because scaling about the fingers' focus point
                // can open gaps at the edges.
                applyMatrix(0, 0);
                return true;
            }
        });
    }

    /**
     * Back to the whole image, fitted and centred.
     */
    public void resetPanZoom() {
        Drawable drawable = getDrawable();
        // Skips the fit until the view has a size (width 0 gives an empty target); onSizeChanged
        // runs it again once the size is known.
        if (drawable != null && getWidth() > 0) {
            _matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()),
                    Matrix.ScaleToFit.CENTER);
            setImageMatrix(_matrix);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetPanZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetPanZoom();
    }

    private RectF getImageRect() {
        // Expects a drawable. onTouchEvent and isHandledScroll check for it first, and onScale is
        // only reached through onTouchEvent.
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        _matrix.mapRect(rect);
        return rect;
    }

    private float getZoom() {
        RectF rect = getImageRect();
        // Zoom relative to the view: CENTER fitting makes one side equal to the view, so the
        // fitted image gives exactly 1.
        return Math.max(rect.width() / getWidth(), rect.height() / getHeight());
    }

    /**
     * Moves by (dx, dy), kept so that the image covers the view where it is larger than it, and
     * stays centred where it is smaller.
     */
    private void applyMatrix(float dx, float dy) {
        _matrix.postTranslate(dx, dy);
        RectF rect = getImageRect();
        // Larger: view 1000, image from 100 to 1900 gives max(1000-1900, -100) = -100, then min(0,
        // -100) = -100, so the left edge moves back to 0. Smaller: a 600-wide image is centred
        // with left = 200.
        float x = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left : Math.min(0, Math.max(getWidth() - rect.right, -rect.left));
        float y = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top : Math.min(0, Math.max(getHeight() - rect.bottom, -rect.top));
        _matrix.postTranslate(x, y);
        setImageMatrix(_matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        if (ReaderExtraOptions.getInstance().isAllowedPinchToZoom()) {
            _scaleDetector.onTouchEvent(event);
        }
        // Only one-finger moves pan, and never while a pinch is running.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !_scaleDetector.isInProgress()) {
            applyMatrix(event.getX() - _lastX, event.getY() - _lastY);
        }
        _lastX = event.getX();
        _lastY = event.getY();
        // Every event is consumed while a drawable is shown, so the view keeps getting the rest of
        // the gesture.
        return true;
    }

    @Override
    public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point p) {
        // Only drags are claimed; taps and other gestures go on to the other wells.
        return type == GestureType.Scroll;
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction) {
        return true;
    }

    /**
     * Keeps a drag while the image has more to show on the side it uncovers.
     */
    @Override
    public boolean isHandledScroll(GestureType type, GestureDirection direction) {
        if (getDrawable() == null) {
            return false;
        }
        RectF rect = getImageRect();
        switch (direction) {
        case LEFT:
            // A leftward drag uncovers the right side, so it is kept while the right edge is past
            // the view. One pixel of slack lets an image resting on the edge hand the drag to the
            // pager.
            return rect.right > getWidth() + 1;
        case RIGHT:
            return rect.left < -1;
        case TOP:
            return rect.bottom > getHeight() + 1;
        case BOTTOM:
            return rect.top < -1;
        default:
            return false;
        }
    }
}
