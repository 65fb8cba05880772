/*
 * Adds a rubber-band overscroll at the ends of a `PagerLayout` by catching the scrolls that the
 * wrapped well refuses. A drag with no neighbour screen in its direction is moved by this
 * decorator with resistance, then snapped back when the gesture ends. In once mode the screen that
 * last bounced is remembered and skips the effect on its next edge drag. All other gestures pass
 * through to the wrapped well.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Rubber band past the first and last screens: a drag there moves the screens a third of the
 * finger's way, and they slide back at the end. With once, a screen bounces only once; the next
 * drag past it is left to the other wells (e.g. the article pager around a slideshow).
 */
public class EllasticEffectDecorator extends EffectDecorator
{
    private boolean _once;
    /**
     * -1 means no screen has bounced yet, so the first edge drag always bounces.
     */
    private int _bouncedScreen = -1;

    /**
     * Set while this decorator drags past an edge.
     */
    private Constants.Point _dragOrigin;
    private int _dragStartOffset;

    public EllasticEffectDecorator(PagerLayoutEventWell pagerLayoutEventWell)
    {
        this(pagerLayoutEventWell, false);
    }

    public EllasticEffectDecorator(PagerLayoutEventWell pagerLayoutEventWell, boolean once)
    {
        super(pagerLayoutEventWell);
        _once = once;
    }

    private boolean isBounce(GestureType type, GestureDirection direction)
    {
        // A bounce is a scroll the wrapped well refuses (no neighbour that way), in a drag mode,
        // along the orientation, and not on the screen that already bounced when once is set.
        return !super.isHandledScroll(type, direction) && isDragMode() && getStep(direction) != 0
                && !(_once && _bouncedScreen == getPagerLayout().getCurrentScreen());
    }

    @Override
    public boolean isHandledScroll(GestureType type, GestureDirection direction)
    {
        return super.isHandledScroll(type, direction) || isBounce(type, direction);
    }

    @Override
    public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point p)
    {
        // Once a bounce drag starts, `_dragOrigin` keeps the following scroll events here even if
        // `isBounce` would now say no.
        if (type == GestureType.Scroll && (_dragOrigin != null || isBounce(type, direction)))
        {
            if (_dragOrigin == null)
            {
                _dragOrigin = p;
                _dragStartOffset = getPagerLayout().getScrollOffset();
            }
            // Only outwards: a finger going left or up makes the scroll grow.
            int distance = getDistance(_dragOrigin, p) / 3;
            boolean grows = direction == GestureDirection.LEFT || direction == GestureDirection.TOP;
            getPagerLayout().dragTo(_dragStartOffset + (grows ? Math.max(distance, 0) : Math.min(distance, 0)));
            return true;
        }
        return super.beginGesture(type, direction, p);
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction)
    {
        if (_dragOrigin != null)
        {
            _dragOrigin = null;
            // Recorded on every bounce end; only once mode reads it, to skip this screen next
            // time.
            _bouncedScreen = getPagerLayout().getCurrentScreen();
            getPagerLayout().snapBackToCurrentScreen();
            return true;
        }
        return super.endGesture(type, direction);
    }
}
