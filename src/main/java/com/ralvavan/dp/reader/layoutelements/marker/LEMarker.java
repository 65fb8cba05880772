/*
 * Loads nothing and has no gesture well. LESubLayout.checkMarkers polls isVisibleFromParentRect
 * after scrolls and loads, and calls the two trigger methods only when the marker gains or loses
 * its channel's active place.
 */
package com.ralvavan.dp.reader.layoutelements.marker;

import android.content.Context;
import android.graphics.Rect;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

/**
 * Invisible place in a layout. Among the markers of one channel, the one on screen is the active
 * one: it fires its Scroll actions when it becomes active.
 */
public class LEMarker extends LayoutElement<LEMarkerDescription> {

    public LEMarker(Context context) {
        super(context);
    }

    /**
     * Whether part of the marker shows inside its parents' visible area (e.g. a scrolled sublayout).
     */
    public boolean isVisibleFromParentRect() {
        // getGlobalVisibleRect returns false when every ancestor clips the marker away; the
        // rectangle itself is thrown away.
        return getGlobalVisibleRect(new Rect());
    }

    public void trigerActivatedMarker() {
        // Runs every Scroll action in the description's order, again each time the marker becomes
        // active.
        for (AveActionDescription aveAction : _layoutElementDescription.getAveActions(AveActionDescription.TriggerType.Scroll)) {
            performOnAveAction(aveAction);
        }
    }

    public void trigerDeactivatedMarker() {
    }

    @Override
    public void preload() {
    }

    @Override
    public void load() {
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        // No well: LESubLayout passes this null on to EventWellLayout when it registers and
        // unregisters its children.
        return null;
    }
}
