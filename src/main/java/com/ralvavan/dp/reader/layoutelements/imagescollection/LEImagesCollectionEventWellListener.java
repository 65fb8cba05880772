/*
 * Decides through the base well whether a gesture concerns the collection, then hands drags and
 * every gesture end to the pager given through setPager. Every path except a double tap uses
 * _pager, so setPager must be called before any gesture reaches this well.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;

/**
 * Gesture well of an inline images collection: the drags that start on it move its own pager, and
 * a double tap opens it full screen when its description allows it.
 */
public class LEImagesCollectionEventWellListener extends LayoutElementEventWellListener<LEImagesCollection> {

    private PagerLayoutEventWell _pager;

    public LEImagesCollectionEventWellListener(LEImagesCollection layoutElement) {
        super(layoutElement);
    }

    public void setPager(PagerLayoutEventWell pager) {
        _pager = pager;
    }

    @Override
    public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point p) {
        // The base well's answer gates both cases below; when it declines, the well returns false.
        boolean isHandled = super.beginGesture(type, direction, p);
        if (isHandled && type == GestureType.Scroll) {
            return _pager.beginGesture(type, direction, p);
        }
        // Without the full-screen flag, a double tap is declined like any other gesture.
        if (isHandled && type == GestureType.DoubleTap && getLayoutElement().getLayoutElementDescription().isFullScreen()) {
            getLayoutElement().runFullscreenMode();
            return true;
        }
        return false;
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction) {
        // Every end goes to the pager, including ends of gestures it never began.
        return _pager.endGesture(type, direction);
    }

    @Override
    public boolean isHandledScroll(GestureType type, GestureDirection direction) {
        // A drag is kept only when it started inside the element and the pager can still move that
        // way.
        return isDownInside() && _pager.isHandledScroll(type, direction);
    }
}
