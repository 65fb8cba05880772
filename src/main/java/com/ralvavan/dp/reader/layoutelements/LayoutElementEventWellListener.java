/*
 * Decides, for the touch engine's gesture wells, whether one layout element takes a gesture and
 * whether a drag belongs to its scrollable content. The down event records whether the touch
 * started inside the element's screen rectangle. Later gesture types reuse that record, both in
 * beginGesture and in isHandledScroll.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Gesture well of one layout element: it accepts the gestures that start inside the shown element
 * when the element allows user interaction, and keeps the drags its scrollable content can follow
 * (the content then scrolls itself with the touches passed through).
 */
public class LayoutElementEventWellListener<T extends LayoutElement<?>> implements ITouchEventWell {

    private T _layoutElement;
    /**
     * Null until setScrollableView is called; while it is null, no scroll is kept.
     */
    private View _scrollableView;
    private boolean _isDownInside;

    public LayoutElementEventWellListener(T layoutElement) {
        _layoutElement = layoutElement;
    }

    public T getLayoutElement() {
        return _layoutElement;
    }

    public void setScrollableView(View scrollableView) {
        _scrollableView = scrollableView;
    }

    protected boolean isDownInside() {
        return _isDownInside;
    }

    @Override
    public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point p) {
        if (type == GestureType.OnDown) {
            int[] location = new int[2];
            _layoutElement.getLocationOnScreen(location);
            // The rectangle is half-open: an element at screen x 100 that is 200 pixels wide
            // contains x 100 to 299 but not 300.
            _isDownInside = p.x >= location[0] && p.x < location[0] + _layoutElement.getWidth() && p.y >= location[1]
                    && p.y < location[1] + _layoutElement.getHeight();
        }
        // isShown also requires every ancestor to be visible and the view to be attached to a
        // window.
        return _isDownInside && _layoutElement.isShown() && _layoutElement.getLayoutElementDescription().isUserInteractionEnable();
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction) {
        // The element never claims the end of a gesture.
        return false;
    }

    /**
     * The direction is the finger's: a move to the left scrolls the content towards its right end.
     */
    @Override
    public boolean isHandledScroll(GestureType type, GestureDirection direction) {
        if (!_isDownInside || _scrollableView == null) {
            return false;
        }
        switch (direction) {
        case LEFT:
            // A positive argument tests scrolling towards the content's right or bottom end, a
            // negative one towards its left or top.
            return _scrollableView.canScrollHorizontally(1);
        case RIGHT:
            return _scrollableView.canScrollHorizontally(-1);
        case TOP:
            return _scrollableView.canScrollVertically(1);
        case BOTTOM:
            return _scrollableView.canScrollVertically(-1);
        default:
            return false;
        }
    }
}
