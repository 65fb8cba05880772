/*
 * Base view for the reader's layout elements. It positions itself from pixel bounds inside a
 * FrameLayout, forwards its actions to an AveActionListener, and reads or writes its visibility in
 * LEPersistance. Subclasses fill in preload, load and getEventWellListener, and override the empty
 * lifecycle hooks as they need. The description must be set before load or getDPVisibility, since
 * both read it without a null check.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.AveActionListener;
import com.ralvavan.dp.reader.engine.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * Base of every layout element: a frame placed at its bounds in its container, bound to one
 * description, that fires the description's actions and keeps its state in LEPersistance.
 */
public abstract class LayoutElement<T extends LayoutElementDescription> extends FrameLayout {

    protected T _layoutElementDescription;

    /**
     * Bounds in the container's pixels.
     */
    protected Constants.Rect _bounds = new Constants.Rect(0, 0, 0, 0);

    /**
     * Element scale on top of the container's screen fit scale (bounds already hold both).
     */
    protected double _scale = 1;

    private AveActionListener _aveActionListener;

    public LayoutElement(Context context) {
        super(context);
    }

    public T getLayoutElementDescription() {
        return _layoutElementDescription;
    }

    /**
     * The cast is unchecked, so a description of the wrong subtype only fails later, where a
     * subclass uses it as T.
     */
    @SuppressWarnings("unchecked")
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        _layoutElementDescription = (T) layoutElementDescription;
    }

    public Constants.Rect getBounds() {
        return _bounds;
    }

    /**
     * Places the element at these bounds (pixels) inside its FrameLayout parent.
     */
    public void setBounds(Constants.Rect bounds) {
        _bounds = bounds;
        // Coordinates are doubles and the casts truncate: an origin of (10.7, 20.2) with size
        // 100.9 x 50.5 gives margins 10 and 20 and a 100 x 50 frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) bounds.size.width, (int) bounds.size.height);
        params.leftMargin = (int) bounds.origin.x;
        params.topMargin = (int) bounds.origin.y;
        setLayoutParams(params);
    }

    public AveActionListener getAveActionListener() {
        return _aveActionListener;
    }

    public void setAveActionListener(AveActionListener aveActionListener) {
        _aveActionListener = aveActionListener;
    }

    /**
     * The nearest LayoutContainer up the view tree, or null outside one (e.g. full screen).
     */
    public LayoutContainer getLayoutContainerParent() {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof LayoutContainer)) {
            parent = parent.getParent();
        }
        // Casting null is allowed, so a walk that reaches the root returns null.
        return (LayoutContainer) parent;
    }

    public abstract void preload();

    public abstract void load();

    public abstract LayoutElementEventWellListener<?> getEventWellListener();

    /**
     * Called by the container when it leaves a loaded page: the element keeps its state.
     */
    public void unload() {
        // The result is ignored here; only what an override saves matters.
        onSaveLEState();
    }

    public void destroy() {
    }

    public void cancelLoading() {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void performOnAveAction(AveActionDescription aveAction) {
        // With no listener set, the action is dropped silently.
        if (_aveActionListener != null) {
            _aveActionListener.onAveActionHappened(this, aveAction);
        }
    }

    public void changeContentIndex(int index) {
    }

    public void startFullscreen() {
    }

    public void startAnimation() {
    }

    public void stopAnimation() {
    }

    /**
     * True when visible: the group's persisted "hidden" entry wins over the element's, which wins
     * over the description's default.
     */
    public boolean getDPVisibility() {
        LEPersistance persistance = LEPersistance.getInstance(getContext());
        // The element's entry defaults to the description's hidden flag, and that result becomes
        // the default for the group lookup, so a group entry, when any listed group has one,
        // decides alone.
        boolean hidden = persistance.getLEEntry(_layoutElementDescription.getID(), "hidden", _layoutElementDescription.isHidden());
        hidden = persistance.getGroupIDEntry(_layoutElementDescription.getGroupsIDs(), "hidden", hidden);
        return !hidden;
    }

    /**
     * Fades to VISIBLE or INVISIBLE and keeps the new visibility.
     */
    public void setVisibilityWithAnimation(int visibility) {
        if (visibility != getVisibility()) {
            // GONE also takes the fade-out branch, since anything but VISIBLE fades from 1 to 0.
            AlphaAnimation fade = visibility == VISIBLE ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
            fade.setDuration(375);
            // Visibility changes before the animation starts; the fade-out still shows because a
            // parent keeps drawing a child whose animation is running.
            setVisibility(visibility);
            startAnimation(fade);
        }
        // This runs even when visibility did not change, so the persisted hidden flag is rewritten
        // on every call when the description saves state.
        if (onSaveLEState()) {
            LEPersistance.getInstance(getContext()).addLEEntry(_layoutElementDescription.getID(), "hidden", visibility != VISIBLE);
        }
    }

    /**
     * Saves the element's state when its description asks for it; returns whether it does.
     */
    protected boolean onSaveLEState() {
        return _layoutElementDescription != null && _layoutElementDescription.isStateSaved();
    }
}
