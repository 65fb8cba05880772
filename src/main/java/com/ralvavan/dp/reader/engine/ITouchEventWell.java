/*
 * Lets any object receive gestures from EventWellLayout without being in its touch path.
 * beginGesture carries single gestures and each drag step, endGesture closes a drag, and
 * isHandledScroll is asked once per drag to claim it.
 */
package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Receiver of the gestures that EventWellLayout reads from the touches. Points are in screen
 * pixels (raw coordinates).
 * <ul>
 * <li>OnDown and TouchUp go to every well; TouchUp has the drag's direction when a well took the
 * drag (the touch was then no tap), else NONE.</li>
 * <li>SingleTap and DoubleTap go to the wells in turn until one returns true.</li>
 * <li>A drag goes to the first well whose isHandledScroll accepts its direction: beginGesture(Scroll)
 * for each move, then endGesture(Fling) when the finger is thrown in the drag's direction, else
 * endGesture(Scroll).</li>
 * </ul>
 * The direction is the way the finger moves: LEFT means a move to the left.
 */
public interface ITouchEventWell
{
    enum GestureType
    {
        OnDown, TouchUp, SingleTap, DoubleTap, Scroll, Fling
    }

    enum GestureDirection
    {
        NONE, LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * The return value matters only for taps, where true stops the dispatch; EventWellLayout
     * ignores it for the other types.
     */
    boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point p);

    boolean endGesture(GestureType type, GestureDirection direction);

    /**
     * EventWellLayout always calls this with GestureType.Scroll.
     */
    boolean isHandledScroll(GestureType type, GestureDirection direction);
}
