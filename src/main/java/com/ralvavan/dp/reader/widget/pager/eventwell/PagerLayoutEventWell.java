/*
 * Translates touch gestures into navigation on one `PagerLayout`, according to the navigation mode
 * fixed at construction. A caller asks `isHandledScroll` before routing a scroll. It then sends
 * each scroll, tap or fling through `beginGesture`, and closes the gesture with `endGesture`. A
 * drag keeps its origin, last point and starting scroll in fields between those calls.
 * `endGesture` uses them to pick the neighbour screen or to snap back, and then clears them.
 * Switches in SWIPE and TAB modes only announce the target through `performScreenBeginSwitching`;
 * a listener is expected to move the layout.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.Pager;
import com.ralvavan.dp.reader.model.AVEDocument.NavigationModeType;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

/**
 * Turns gestures into PagerLayout navigation for one navigation mode:
 * <ul>
 * <li>SCROLL: the screens follow the dragging finger, then snap to the neighbour when the drag
 * passed a third of a screen or was thrown, else back.</li>
 * <li>SWIPE: a drag or a throw towards a neighbour switches to it; the Pager loads it, then slides.</li>
 * <li>TAB, TAB_OVERLAY: a tap in the first or last quarter of the screen switches to the neighbour
 * on that side.</li>
 * <li>NONE: no navigation.</li>
 * </ul>
 * In every mode a double tap runs the double-click action.
 */
public class PagerLayoutEventWell implements ITouchEventWell
{
    private PagerLayout _pagerLayout;
    private NavigationModeType _navigationModeType;
    /**
     * Run on any double tap, whatever the mode; null disables it.
     */
    private Runnable _actionOnDoubleClick;

    /**
     * First and last points of the drag in progress, null outside a drag.
     */
    private Constants.Point _dragOrigin;
    private Constants.Point _dragPoint;
    /**
     * Scroll of the layout when the drag began; finger distances are added to it.
     */
    private int _dragStartOffset;

    public PagerLayoutEventWell(PagerLayout pagerLayout, NavigationModeType navigationModeType)
    {
        _pagerLayout = pagerLayout;
        _navigationModeType = navigationModeType;
    }

    public PagerLayout getPagerLayout()
    {
        return _pagerLayout;
    }

    /**
     * The view the Pager shows: the PagerLayout itself.
     */
    public View getNewLayout()
    {
        return _pagerLayout;
    }

    public NavigationModeType getSwitchPageEventType()
    {
        return _navigationModeType;
    }

    public void setActionOnDoubleClick(Runnable actionOnDoubleClick)
    {
        _actionOnDoubleClick = actionOnDoubleClick;
    }

    /**
     * +1 for the next screen, -1 for the previous one, 0 for a move across the orientation.
     */
    protected int getStep(GestureDirection direction)
    {
        int step = 0;
        if (_pagerLayout.getOrientation() == Pager.HORIZONTAL)
        {
            // Example: horizontal, finger moving left gives +1 (next screen), right gives -1, up
            // or down gives 0.
            step = direction == GestureDirection.LEFT ? 1 : direction == GestureDirection.RIGHT ? -1 : 0;
        }
        else
        {
            step = direction == GestureDirection.TOP ? 1 : direction == GestureDirection.BOTTOM ? -1 : 0;
        }
        // Inversed reading lays screens right to left, so the same finger move means the opposite
        // screen.
        return _pagerLayout.isInversedReading() ? -step : step;
    }

    protected boolean isValidScreen(int index)
    {
        return index >= 0 && index < _pagerLayout.getChildCount();
    }

    /**
     * How far the finger went from one point to the other along the orientation, positive when the
     * scroll grows.
     */
    protected int getDistance(Constants.Point from, Constants.Point to)
    {
        // Example: from x = 500 to x = 300 is 200, a leftward finger that raises the scroll.
        return (int) (_pagerLayout.getOrientation() == Pager.HORIZONTAL ? from.x - to.x : from.y - to.y);
    }

    protected boolean isDragMode()
    {
        return _navigationModeType == NavigationModeType.SCROLL || _navigationModeType == NavigationModeType.SWIPE;
    }

    @Override
    public boolean isHandledScroll(GestureType type, GestureDirection direction)
    {
        int step = getStep(direction);
        // Only claims scrolls that have a real neighbour to go to; a scroll at an end is left for
        // a decorator or the outer view.
        return isDragMode() && step != 0 && isValidScreen(_pagerLayout.getCurrentScreen() + step);
    }

    @Override
    public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point p)
    {
        boolean handled = false;
        if (type == GestureType.DoubleTap && _actionOnDoubleClick != null)
        {
            _actionOnDoubleClick.run();
            handled = true;
        }
        else if (type == GestureType.SingleTap && (_navigationModeType == NavigationModeType.TAB || _navigationModeType == NavigationModeType.TAB_OVERLAY))
        {
            int[] location = new int[2];
            _pagerLayout.getLocationOnScreen(location);
            // Tap position as a fraction of the layout's extent along the orientation, measured
            // from its on-screen origin.
            double position = _pagerLayout.getOrientation() == Pager.HORIZONTAL ? (p.x - location[0]) / _pagerLayout.getWidth()
                    : (p.y - location[1]) / _pagerLayout.getHeight();
            // Example: a tap at 90% of the width gives step 1; one at 50% gives 0 and nothing
            // happens.
            int step = position < 0.25 ? -1 : position > 0.75 ? 1 : 0;
            // A tap on the right edge means the previous screen in inversed reading.
            int target = _pagerLayout.getCurrentScreen() + (_pagerLayout.isInversedReading() ? -step : step);
            if (step != 0 && isValidScreen(target))
            {
                // Only announces the target; the listener does the actual switch.
                _pagerLayout.performScreenBeginSwitching(target);
                handled = true;
            }
        }
        else if (type == GestureType.Scroll && isDragMode())
        {
            if (_dragOrigin == null)
            {
                _dragOrigin = p;
                // Captured once per drag so later events measure from the same starting scroll.
                _dragStartOffset = _pagerLayout.getScrollOffset();
            }
            // Kept for `endGesture`, which gets no point of its own.
            _dragPoint = p;
            if (_navigationModeType == NavigationModeType.SCROLL)
            {
                // Between the two neighbours of the current screen, which are the ones alive.
                int current = _pagerLayout.getCurrentScreen();
                int a = _pagerLayout.getScreenOffset(Math.max(current - 1, 0));
                // `getScreenOffset` is also used at the ends, so on the first or last screen the
                // range stops at that screen.
                int b = _pagerLayout.getScreenOffset(Math.min(current + 1, _pagerLayout.getChildCount() - 1));
                int offset = _dragStartOffset + getDistance(_dragOrigin, p);
                // `min`/`max` of a and b handle inversed reading, where the previous screen has
                // the larger offset.
                _pagerLayout.dragTo(Math.max(Math.min(a, b), Math.min(Math.max(a, b), offset)));
            }
            // In SWIPE the screens do not follow the finger, but the event is still consumed so
            // the drag is tracked.
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction)
    {
        // Taps and gestures with no drag in progress are not this well's to finish.
        if (_dragOrigin == null)
        {
            return false;
        }
        int distance = getDistance(_dragOrigin, _dragPoint);
        int size = _pagerLayout.getOrientation() == Pager.HORIZONTAL ? _pagerLayout.getWidth() : _pagerLayout.getHeight();
        // Example: a positive distance in normal reading gives current + 1, and in inversed
        // reading current - 1.
        int target = _pagerLayout.getCurrentScreen() + ((distance > 0) != _pagerLayout.isInversedReading() ? 1 : -1);
        // Example: width 900 needs a drag over 300 px, unless the gesture ended as a fling, which
        // switches at any nonzero distance.
        boolean switches = distance != 0 && isValidScreen(target) && (type == GestureType.Fling || Math.abs(distance) > size / 3);
        if (_navigationModeType == NavigationModeType.SCROLL)
        {
            if (switches)
            {
                _pagerLayout.snapToScreen(target);
            }
            else
            {
                _pagerLayout.snapBackToCurrentScreen();
            }
        }
        else if (switches)
        {
            _pagerLayout.performScreenBeginSwitching(target);
        }
        // Cleared so the next scroll starts a new drag from its own origin.
        _dragOrigin = null;
        return true;
    }
}
