/*
 * Gates touches and scroll reports on one flag. When disabled, it refuses touches and reports that
 * it cannot scroll either way. Its element's well gets this view as its scrollable view, so the
 * well keeps a drag only while the page can follow it.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * Web view of the text and web page elements. With gestures disabled it neither takes touches nor
 * scrolls, so the reader's wells get the gestures; enabled, its element's well keeps the drags the
 * page can follow.
 */
public class WebViewTouch extends WebView {

    private boolean _gestureEnable = true;

    public WebViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The well asks this view whether a drag can scroll, which the overrides below answer.
     */
    public void setLayoutElementEventWellRef(LayoutElementEventWellListener<?> eventWellListener) {
        eventWellListener.setScrollableView(this);
    }

    public void setGestureEnable(boolean gestureEnable) {
        _gestureEnable = gestureEnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, returns false without calling super, so the WebView never sees the event.
        return _gestureEnable && super.onTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting no scroll room makes the well pass horizontal drags on.
        return _gestureEnable && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return _gestureEnable && super.canScrollVertically(direction);
    }
}
