/*
 * Lays out the pager's screens in a strip, each screen exactly the layout's size. It moves between
 * screens by scrolling the whole layout. Moves are instant (`setCurrentScreen`), animated
 * (`snapToScreen`, `snapBackToCurrentScreen`) or follow a finger (`dragTo`). `_currentScreen`,
 * `_dragging` and `_animator` together decide whether `onLayout` may re-align the scroll.
 * Screen-switch listeners hear a begin event when a switch is requested and a switched event once
 * the screen is in place. A scroll listener sees every scroll change relative to the current
 * screen's offset.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.ralvavan.dp.reader.engine.Pager;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens of the pager's size side by side, horizontally or vertically, with a margin between
 * them; in inversed reading screen 0 is the last one (right-to-left). Its scroll shows one screen.
 * It takes no touch itself: the event wells move it.
 */
public class PagerLayout extends ViewGroup
{
    /**
     * Milliseconds used by the default snaps.
     */
    private static final long SNAP_DURATION = 375;

    private int _orientation = Pager.HORIZONTAL;
    private boolean _inversedReading;
    private int _marginViews;
    /**
     * Set when a switch starts, not when its animation ends, so during a snap it already names the
     * target screen.
     */
    private int _currentScreen;
    /**
     * True between a `dragTo` and the next snap or `setCurrentScreen`; it stops `onLayout` from
     * yanking the scroll back under the finger.
     */
    private boolean _dragging;
    /**
     * Non-null only while a snap runs; `onLayout` leaves the scroll alone meanwhile.
     */
    private ValueAnimator _animator;

    /**
     * Duplicates are skipped on add, so each listener hears an event once.
     */
    private List<OnScreenSwitchListener> _onScreenSwitchListeners = new ArrayList<OnScreenSwitchListener>();
    private OnScrollListener _onScrollListener;

    public PagerLayout(Context context)
    {
        super(context);
    }

    public void addOnScreenSwitchListener(OnScreenSwitchListener listener)
    {
        if (!_onScreenSwitchListeners.contains(listener))
        {
            _onScreenSwitchListeners.add(listener);
        }
    }

    public void removeOnScreenSwitchListener(OnScreenSwitchListener listener)
    {
        _onScreenSwitchListeners.remove(listener);
    }

    public void setOnScrollListener(OnScrollListener listener)
    {
        _onScrollListener = listener;
    }

    /**
     * Pager.HORIZONTAL or Pager.VERTICAL.
     */
    public void setOrientation(int orientation)
    {
        _orientation = orientation;
        requestLayout();
    }

    public int getOrientation()
    {
        return _orientation;
    }

    public void setInversedReading(boolean inversedReading)
    {
        _inversedReading = inversedReading;
        requestLayout();
    }

    public boolean isInversedReading()
    {
        return _inversedReading;
    }

    /**
     * Gap between two screens, in pixels.
     */
    public void setMarginViews(int marginViews)
    {
        _marginViews = marginViews;
        requestLayout();
    }

    public int getMarginViews()
    {
        return _marginViews;
    }

    public int getCurrentScreen()
    {
        return _currentScreen;
    }

    /**
     * The scroll, along the orientation, that shows this screen.
     */
    public int getScreenOffset(int index)
    {
        // Example: 3 screens, width 1000, margin 20. Screen 2 gives offset 2 × 1020 = 2040. In
        // inversed reading screen 0 maps to position 2, also 2040, so the first screen sits on the
        // far right.
        int position = _inversedReading ? getChildCount() - 1 - index : index;
        return position * ((_orientation == Pager.HORIZONTAL ? getWidth() : getHeight()) + _marginViews);
    }

    public int getScrollOffset()
    {
        return _orientation == Pager.HORIZONTAL ? getScrollX() : getScrollY();
    }

    /**
     * Moves the screens to this scroll, e.g. under a dragging finger; a running snap stops there.
     * The drag ends with a snap.
     */
    public void dragTo(int offset)
    {
        // Stopping drops the snap's end listener, so an interrupted snap never reports
        // `onScreenSwitched`.
        stopAnimation();
        _dragging = true;
        scrollToOffset(offset);
    }

    /**
     * Shows the screen at once. The listeners are told, begin then switched.
     */
    public void setCurrentScreen(int index)
    {
        stopAnimation();
        _dragging = false;
        index = clamp(index);
        performScreenBeginSwitching(index);
        // Assigned after the begin event, so listeners still see the previous screen as current
        // while it is announced.
        _currentScreen = index;
        scrollToOffset(getScreenOffset(index));
        performScreenSwitched(index);
    }

    public void snapToScreen(int index)
    {
        snapToScreen(index, SNAP_DURATION);
    }

    /**
     * Slides to the screen in that time (ms): onScreenBeginSwitching now, onScreenSwitched at the
     * end, even when it is the current screen.
     */
    public void snapToScreen(int index, long duration)
    {
        index = clamp(index);
        performScreenBeginSwitching(index);
        // The animation uses `_currentScreen` only through its captured index, so a later drag or
        // snap back aims at this target.
        _currentScreen = index;
        animateTo(index, duration, true);
    }

    /**
     * Slides back to the current screen without telling the listeners, e.g. after a short drag.
     */
    public void snapBackToCurrentScreen()
    {
        animateTo(_currentScreen, SNAP_DURATION, false);
    }

    /**
     * Only announces the switch: in the modes that load before the animation, the Pager loads the
     * screen and then snaps to it.
     */
    public void performScreenBeginSwitching(int index)
    {
        // Iterates over a copy so a listener may add or remove listeners from inside its callback.
        for (OnScreenSwitchListener listener : new ArrayList<OnScreenSwitchListener>(_onScreenSwitchListeners))
        {
            listener.onScreenBeginSwitching(this, clamp(index));
        }
    }

    private void performScreenSwitched(int index)
    {
        for (OnScreenSwitchListener listener : new ArrayList<OnScreenSwitchListener>(_onScreenSwitchListeners))
        {
            listener.onScreenSwitched(this, index);
        }
    }

    private int clamp(int index)
    {
        // With no children, `min(index, -1)` is -1 and `max` lifts it to 0, so the result is 0
        // even on an empty layout.
        return Math.max(0, Math.min(index, getChildCount() - 1));
    }

    private void animateTo(final int index, long duration, final boolean notify)
    {
        stopAnimation();
        // Cleared so that, once the snap ends, layout passes re-align to the current screen again.
        _dragging = false;
        // Starts from the present scroll, so a snap after a drag continues from where the finger
        // let go.
        _animator = ValueAnimator.ofInt(getScrollOffset(), getScreenOffset(index));
        _animator.setDuration(duration);
        _animator.setInterpolator(new DecelerateInterpolator());
        _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                scrollToOffset((Integer) animation.getAnimatedValue());
            }
        });
        _animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Cleared before notifying, so a listener that starts another move finds no
                // running animator to cancel.
                _animator = null;
                if (notify)
                {
                    performScreenSwitched(index);
                }
            }
        });
        _animator.start();
    }

    private void stopAnimation()
    {
        if (_animator != null)
        {
            // `ValueAnimator.cancel` also fires `onAnimationEnd`; removing the listeners first
            // keeps a cancelled snap from reporting a switch.
            _animator.removeAllListeners();
            _animator.cancel();
            _animator = null;
        }
    }

    private void scrollToOffset(int offset)
    {
        if (_orientation == Pager.HORIZONTAL)
        {
            scrollTo(offset, 0);
        }
        else
        {
            scrollTo(0, offset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++)
        {
            // Every child is forced to the layout's own size, matching the one-screen stride used
            // by `getScreenOffset`.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Outside a drag or a snap, the scroll follows the current screen when sizes change.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            int offset = getScreenOffset(i);
            if (_orientation == Pager.HORIZONTAL)
            {
                // Each child sits at its own screen offset, so scrolling to that offset shows
                // exactly that child.
                child.layout(offset, 0, offset + getWidth(), getHeight());
            }
            else
            {
                child.layout(0, offset, getWidth(), offset + getHeight());
            }
        }
        if (_animator == null && !_dragging)
        {
            // After rotation or a size change the stride changes; re-scrolling keeps the current
            // screen in view.
            scrollToOffset(getScreenOffset(_currentScreen));
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_onScrollListener != null)
        {
            // The current screen's offset goes on the orientation's axis and 0 on the other, so a
            // listener can subtract it to know how far the screens have moved from rest.
            int initial = getScreenOffset(_currentScreen);
            _onScrollListener.onScroll(_orientation == Pager.HORIZONTAL ? initial : 0, _orientation == Pager.HORIZONTAL ? 0 : initial, l, t, oldl, oldt);
        }
    }

    public interface OnScreenSwitchListener
    {
        void onScreenBeginSwitching(PagerLayout layout, int index);

        void onScreenSwitched(PagerLayout layout, int index);
    }

    public interface OnScrollListener
    {
        /**
         * h and v are the scroll; initialX and initialY the scroll of the current screen.
         */
        void onScroll(int initialX, int initialY, int h, int v, int oldh, int oldv);
    }
}
