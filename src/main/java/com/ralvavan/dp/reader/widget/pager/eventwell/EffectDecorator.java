/*
 * Base class for wells that wrap another well and add an effect to it. The wrapper is built on the
 * wrapped well's layout and navigation mode, so the inherited helpers (step, distance, drag mode)
 * behave the same in both. Every gesture call is forwarded unchanged to the wrapped well; a
 * subclass overrides the calls it wants to intercept and calls `super` to pass on the rest.
 * Because the wrapped well is itself a `PagerLayoutEventWell`, decorators can be stacked.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.view.View;

import com.ralvavan.dp.reader.model.Constants;

/**
 * A well that adds an effect to the well it wraps, to which it hands everything else.
 */
public abstract class EffectDecorator extends PagerLayoutEventWell
{
    public enum EffectType
    {
        /**
         * Effects a decorator can provide; `ELLASTICONCE` is the bounce-only-once variant.
         */
        ELLASTIC, ELLASTICONCE
    }

    /**
     * Receives every call the subclass does not handle itself, and owns the real drag state.
     */
    private PagerLayoutEventWell _pagerLayoutEventWell;

    public EffectDecorator(PagerLayoutEventWell pagerLayoutEventWell)
    {
        // The superclass fields are filled from the wrapped well only so that the helpers
        // inherited by subclasses read the same layout and mode.
        super(pagerLayoutEventWell.getPagerLayout(), pagerLayoutEventWell.getSwitchPageEventType());
        _pagerLayoutEventWell = pagerLayoutEventWell;
    }

    public PagerLayoutEventWell getPagerLayoutEventWell()
    {
        return _pagerLayoutEventWell;
    }

    @Override
    public View getNewLayout()
    {
        return _pagerLayoutEventWell.getNewLayout();
    }

    @Override
    public void setActionOnDoubleClick(Runnable actionOnDoubleClick)
    {
        _pagerLayoutEventWell.setActionOnDoubleClick(actionOnDoubleClick);
    }

    @Override
    public boolean isHandledScroll(GestureType type, GestureDirection direction)
    {
        return _pagerLayoutEventWell.isHandledScroll(type, direction);
    }

    @Override
    public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point p)
    {
        return _pagerLayoutEventWell.beginGesture(type, direction, p);
    }

    @Override
    public boolean endGesture(GestureType type, GestureDirection direction)
    {
        return _pagerLayoutEventWell.endGesture(type, direction);
    }
}
