/*
 * Animates CropImageView's _relativeContentRect between random zoomed frames. startKenBurns builds
 * an AnimationMultiple over the rect's four edges, and each change callback copies the values into
 * the rect and calls applyTransform. Starting again, or reset, first stops the running animation,
 * so only one animation drives the rect at a time. The end callback does nothing, so further
 * movement needs another start.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.RectF;

import com.ralvavan.utils.AnimationMultiple;

import java.util.Random;

/**
 * Ken Burns effect: the image is zoomed in and slowly pans and zooms from one random frame to another.
 * A frame is the relative content rect of CropImageView (the image's place as fractions of the view), so a
 * frame wider than (0, 0, 1, 1) shows part of the image enlarged.
 */
public class KenBurnsImageView extends CropImageView implements AnimationMultiple.AnimationMultipleListener
{
    private final Random      _random = new Random();
    private AnimationMultiple _animation;

    public KenBurnsImageView(Context context)
    {
        super(context);
    }

    /**
     * Starts moving from the current frame (a random zoomed one when the image is not zoomed yet) to a new
     * random frame over durationMs.
     */
    public void startKenBurns(long durationMs)
    {
        stopAnimationWithCurrent();
        if (_relativeContentRect.width() <= 1f)
        {
            _relativeContentRect.set(randomFrame());
        }
        RectF to = randomFrame();
        _animation = new AnimationMultiple(new float[] { _relativeContentRect.left, _relativeContentRect.top, _relativeContentRect.right, _relativeContentRect.bottom },
                new float[] { to.left, to.top, to.right, to.bottom }, durationMs);
        _animation.addAnimationMultipleListener(this);
        _animation.startAnimation();
    }

    /**
     * Stops the movement and keeps the frame reached so far.
     */
    public void stopAnimationWithCurrent()
    {
        if (_animation != null)
        {
            _animation.stopAnimation();
        }
    }

    public RectF getCurrentFrame()
    {
        return new RectF(_relativeContentRect);
    }

    @Override
    public void reset()
    {
        stopAnimationWithCurrent();
        super.reset();
    }

    private RectF randomFrame()
    {
        // Frames are square in relative units with a scale of 1.15 to 1.40. They are shifted only
        // left and up, by at most scale minus 1, so a frame always covers the whole view; scale
        // 1.2 with both randoms at 0.5 gives (-0.1, -0.1, 1.1, 1.1).
        float scale = 1.15f + _random.nextFloat() * 0.25f;
        float left = -(scale - 1f) * _random.nextFloat();
        float top = -(scale - 1f) * _random.nextFloat();
        return new RectF(left, top, left + scale, top + scale);
    }

    @Override
    public void onAnimationMultipleStarted(Object sender)
    {
    }

    @Override
    public void onAnimationMultipleChanged(Object sender, float[] values)
    {
        _relativeContentRect.set(values[0], values[1], values[2], values[3]);
        applyTransform();
    }

    @Override
    public void onAnimationMultipleEnded(Object sender)
    {
    }
}
