/*
 * Sits above the reader's other views and takes every touch. A GestureDetector turns the touches
 * into gestures for the registered wells, while a target found among the lower siblings receives a
 * copy of each event. A down resets the per-touch state. The first scroll fixes the drag's
 * direction and its well, and a pager well cancels the lower target. Up or cancel ends the drag on
 * its well and sends TouchUp to all wells. Instances are kept per context in a weak map, so views
 * can find their activity's layer.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Transparent layer laid on top of the reader: it turns the touches into gestures for its wells
 * (see ITouchEventWell) and passes them through to the views below, until a pager well takes a
 * drag. Each activity has one, returned by getInstance.
 */
public class EventWellLayout extends FrameLayout
{
    /**
     * Weak keys and weak values let a finished activity and its layer be collected; entries are
     * keyed by the context object.
     */
    private static final Map<Context, WeakReference<EventWellLayout>> _instances = new WeakHashMap<Context, WeakReference<EventWellLayout>>();

    /**
     * Registration order matters: getOrderedWells reverses it, so later wells are asked first.
     */
    private List<ITouchEventWell> _wells = new ArrayList<ITouchEventWell>();
    private GestureDetector _gestureDetector;
    /**
     * Checked on every event. A touch that began while active keeps passing to its target after
     * desactivate, but a new down finds no target.
     */
    private boolean _active = true;

    /**
     * Per-touch state, reset on each ACTION_DOWN: the view below that receives the events, the
     * well owning the drag, the drag and fling directions, and the down point in raw pixels.
     */
    private View _touchTarget;
    private ITouchEventWell _scrollWell;
    private GestureDirection _scrollDirection;
    private GestureDirection _flingDirection;
    private Constants.Point _down;

    /**
     * Becomes the instance of its context.
     */
    public EventWellLayout(Context context)
    {
        super(context);
        _instances.put(context, new WeakReference<EventWellLayout>(this));
        _gestureDetector = new GestureDetector(context, new GestureListener());
        // With long press enabled, GestureDetector stops reporting scrolls once a hold is
        // detected; turning it off keeps slow drags reaching onScroll.
        _gestureDetector.setIsLongpressEnabled(false);
    }

    public static EventWellLayout getInstance(Context context)
    {
        WeakReference<EventWellLayout> reference = _instances.get(context);
        EventWellLayout instance = reference != null ? reference.get() : null;
        // When none is registered, or it was collected, a new instance is created and registered,
        // but it is not attached to any view.
        return instance != null ? instance : new EventWellLayout(context);
    }

    public void addViewToReceiveEvents(ITouchEventWell well)
    {
        // Null and duplicates are ignored, so registering the same well on every arrival has no
        // effect.
        if (well != null && !_wells.contains(well))
        {
            _wells.add(well);
        }
    }

    public void removeViewToReceiveEvents(ITouchEventWell well)
    {
        _wells.remove(well);
    }

    public void replaceViewToReceiveEvents(ITouchEventWell oldWell, ITouchEventWell newWell)
    {
        // The new well keeps the old well's place in the order; nothing changes when the old well
        // is not registered.
        int index = _wells.indexOf(oldWell);
        if (index != -1)
        {
            _wells.set(index, newWell);
        }
    }

    public void clearViewToReceiveEvents()
    {
        _wells.clear();
    }

    public void activate()
    {
        _active = true;
    }

    /**
     * Touches are swallowed until activate.
     */
    public void desactivate()
    {
        _active = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            // A new touch clears all per-touch state before the detector sees it.
            _touchTarget = null;
            _scrollWell = null;
            _scrollDirection = null;
            _flingDirection = null;
            _down = toPoint(event);
        }
        else if (_touchTarget != null)
        {
            // Later events of the touch are copied to the target found at down before the gestures
            // run, so the view below gets them even when this layer is inactive.
            passThrough(_touchTarget, event);
        }
        if (_active)
        {
            // The detector runs before the target search and the up handling. So onDown has
            // already told the wells, and onScroll and onFling have set the drag state, by the
            // time up is processed.
            _gestureDetector.onTouchEvent(event);
            if (action == MotionEvent.ACTION_DOWN)
            {
                findTouchTarget(event);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                if (_scrollWell != null)
                {
                    // It is a fling only when the throw matches the drag's direction. A leftward
                    // drag ending in a leftward throw ends as Fling. A rightward flick at the end,
                    // or no fling at all (null), ends as Scroll.
                    _scrollWell.endGesture(_flingDirection == _scrollDirection ? GestureType.Fling : GestureType.Scroll, _scrollDirection);
                }
                // Iterates a copy, so a well may add or remove wells while handling TouchUp.
                for (ITouchEventWell well : new ArrayList<ITouchEventWell>(_wells))
                {
                    well.beginGesture(GestureType.TouchUp, _scrollWell != null ? _scrollDirection : GestureDirection.NONE, toPoint(event));
                }
            }
        }
        // Always consumes the event, so the parent never sends the touch to the siblings itself;
        // they only get what passThrough forwards.
        return true;
    }

    /**
     * The first visible view below this one, under the finger, that takes the down event gets the
     * rest of the touch.
     */
    private void findTouchTarget(MotionEvent event)
    {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) parent;
            // Converts to the parent's coordinates by adding this view's offset; for example, a
            // touch at (10, 20) in a layer placed at (0, 50) is tested at (10, 70).
            float x = event.getX() + getLeft();
            float y = event.getY() + getTop();
            // Walks the siblings below this one from the top-most down, stopping at the first that
            // contains the point and accepts the down event.
            for (int i = group.indexOfChild(this) - 1; i >= 0 && _touchTarget == null; i--)
            {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()
                        && passThrough(child, event))
                {
                    _touchTarget = child;
                }
            }
        }
    }

    private boolean passThrough(View child, MotionEvent event)
    {
        MotionEvent copy = MotionEvent.obtain(event);
        // The copy is moved from this layer's coordinates into the child's. It is recycled after
        // dispatch because MotionEvent.obtain takes it from a pool.
        copy.offsetLocation(getLeft() - child.getLeft(), getTop() - child.getTop());
        boolean handled = child.dispatchTouchEvent(copy);
        copy.recycle();
        return handled;
    }

    private static Constants.Point toPoint(MotionEvent event)
    {
        // Raw screen coordinates, not coordinates local to a view.
        return new Constants.Point(event.getRawX(), event.getRawY());
    }

    /**
     * Element wells first (the last added first), then pager wells, the most deeply nested pager
     * first.
     */
    private List<ITouchEventWell> getOrderedWells()
    {
        List<ITouchEventWell> wells = new ArrayList<ITouchEventWell>(_wells);
        // Reverses first, then sorts stably, so wells of equal depth keep newest-first order.
        // Element wells have depth MAX_VALUE and sort ahead of pager wells. A pager 12 parents
        // deep comes before one 9 deep.
        Collections.reverse(wells);
        Collections.sort(wells, (a, b) -> Integer.compare(getDepth(b), getDepth(a)));
        return wells;
    }

    private static int getDepth(ITouchEventWell well)
    {
        // Counts the parents up to the root; element wells keep MAX_VALUE.
        int depth = Integer.MAX_VALUE;
        if (well instanceof PagerLayoutEventWell)
        {
            depth = 0;
            for (ViewParent parent = ((PagerLayoutEventWell) well).getPagerLayout().getParent(); parent != null; parent = parent.getParent())
            {
                depth++;
            }
        }
        return depth;
    }

    private static GestureDirection getDirection(float dx, float dy)
    {
        // Ties go vertical: dx = 5, dy = -5 gives TOP, while dx = -8, dy = 3 gives LEFT.
        if (Math.abs(dx) > Math.abs(dy))
        {
            return dx < 0 ? GestureDirection.LEFT : GestureDirection.RIGHT;
        }
        return dy < 0 ? GestureDirection.TOP : GestureDirection.BOTTOM;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            for (ITouchEventWell well : new ArrayList<ITouchEventWell>(_wells))
            {
                // Uses the point saved at ACTION_DOWN and reaches every well; the return values
                // are ignored.
                well.beginGesture(GestureType.OnDown, GestureDirection.NONE, _down);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // GestureDetector confirms a single tap only after the double-tap timeout, so a double
            // tap never also arrives as a single tap.
            return dispatchUntilHandled(GestureType.SingleTap, e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return dispatchUntilHandled(GestureType.DoubleTap, e);
        }

        private boolean dispatchUntilHandled(GestureType type, MotionEvent e)
        {
            for (ITouchEventWell well : getOrderedWells())
            {
                if (well.beginGesture(type, GestureDirection.NONE, toPoint(e)))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * The first move picks the drag's direction and its well; a pager well takes the touch
         * from the view below.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (_scrollDirection == null)
            {
                // The direction comes from the total movement since down, not from this step; a
                // down at (100, 100) moved to (60, 110) gives LEFT.
                _scrollDirection = getDirection((float) (e2.getRawX() - _down.x), (float) (e2.getRawY() - _down.y));
                // The first well that accepts the direction owns the rest of the drag. If none
                // does, the drag goes nowhere, and later moves do not search again because the
                // direction is already set.
                for (ITouchEventWell well : getOrderedWells())
                {
                    if (well.isHandledScroll(GestureType.Scroll, _scrollDirection))
                    {
                        _scrollWell = well;
                        break;
                    }
                }
                // When a pager takes the drag, the view below gets ACTION_CANCEL and forwarding
                // stops; element wells leave the target receiving events.
                if (_scrollWell instanceof PagerLayoutEventWell && _touchTarget != null)
                {
                    MotionEvent cancel = MotionEvent.obtain(e2);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    passThrough(_touchTarget, cancel);
                    cancel.recycle();
                    _touchTarget = null;
                }
            }
            if (_scrollWell != null)
            {
                _scrollWell.beginGesture(GestureType.Scroll, _scrollDirection, toPoint(e2));
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // The direction comes from the release velocity and is compared with the drag's
            // direction at ACTION_UP.
            _flingDirection = getDirection(velocityX, velocityY);
            return true;
        }
    }
}
