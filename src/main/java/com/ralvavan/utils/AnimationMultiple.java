/*
 * Interpolates an array of floats from start to end values, timed by the system uptime clock.
 * startAnimation records the start time and posts a frame runnable to the main looper. Each frame
 * eases the elapsed fraction, writes all values and notifies listeners. The frame posts itself
 * again until the fraction reaches 1, then reports the end.
 */
package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralvavan.easing.Easing;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates one or more float values together from their start to their end values over a duration,
 * through an easing curve. Frames are computed on the main thread, about every 16 ms.
 */
public class AnimationMultiple {

    public interface AnimationMultipleListener {
        void onAnimationMultipleStarted(Object sender);

        void onAnimationMultipleChanged(Object sender, float[] values);

        void onAnimationMultipleEnded(Object sender);
    }

    private final float[] _from;
    private final float[] _to;
    /**
     * The same array is reused every frame and handed to listeners as is, so a listener that keeps
     * it sees it change; the to array must be at least as long as from.
     */
    private final float[] _values;
    private final long _duration;
    private Easing _easing = Easing.LINEAR;
    private final List<AnimationMultipleListener> _listeners = new ArrayList<AnimationMultipleListener>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private long _startTime;
    private boolean _running;

    private final Runnable _frame = new Runnable() {
        @Override
        public void run() {
            // Example: with a 300 ms duration and 150 ms elapsed, t is 0.5, so a value going from
            // 0 to 10 is 5 under LINEAR; the clamp makes the last frame land exactly on the end
            // values.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - _startTime) / (float) _duration);
            float eased = _easing.ease(t);
            for (int i = 0; i < _values.length; i++) {
                _values[i] = _from[i] + (_to[i] - _from[i]) * eased;
            }
            // Listeners are copied first, so a listener may add another during the callback.
            for (AnimationMultipleListener l : new ArrayList<AnimationMultipleListener>(_listeners)) {
                l.onAnimationMultipleChanged(AnimationMultiple.this, _values);
            }
            if (t < 1f) {
                _handler.postDelayed(this, 16);
            } else {
                _running = false;
                for (AnimationMultipleListener l : new ArrayList<AnimationMultipleListener>(_listeners)) {
                    l.onAnimationMultipleEnded(AnimationMultiple.this);
                }
            }
        }
    };

    public AnimationMultiple(float from, float to, long durationMs) {
        this(new float[] { from }, new float[] { to }, durationMs);
    }

    public AnimationMultiple(float[] from, float[] to, long durationMs) {
        _from = from;
        _to = to;
        _values = from.clone();
        // The duration is at least 1 ms, so the frame never divides by zero; a zero duration ends
        // on the first frame.
        _duration = Math.max(1, durationMs);
    }

    public void setAnimationEasing(Easing easing) {
        _easing = easing;
    }

    public void addAnimationMultipleListener(AnimationMultipleListener listener) {
        _listeners.add(listener);
    }

    public boolean isAnimationRunning() {
        return _running;
    }

    public void startAnimation() {
        // A queued frame is dropped first so that a restart cannot run two frame loops; the values
        // restart from the start values.
        _handler.removeCallbacks(_frame);
        _running = true;
        _startTime = SystemClock.uptimeMillis();
        // Started callbacks run on the caller's thread; change and end callbacks run on the main
        // thread.
        for (AnimationMultipleListener l : new ArrayList<AnimationMultipleListener>(_listeners)) {
            l.onAnimationMultipleStarted(this);
        }
        _handler.post(_frame);
    }

    /**
     * Stops at the current values, without the ended callback.
     */
    public void stopAnimation() {
        _handler.removeCallbacks(_frame);
        _running = false;
    }
}
