/*
 * Slides the layout by its own height. show makes it VISIBLE and moves it from one height above
 * into place; hide moves it up and sets GONE when the animation ends. The private _shown flag
 * guards both directions, so repeated show or hide calls do nothing, and only the controller
 * changes it.
 */
package com.ralvavan.utils.widgets.animatedlayout;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * LinearLayout that its controller shows by sliding it down into place and hides by sliding it up, or
 * shows and hides at once. It starts hidden (GONE).
 */
public class AnimatedLinearLayout extends LinearLayout
{
    public class AnimatedLayoutController
    {
        private static final long DURATION = 300;

        public void show()
        {
            if (!_shown)
            {
                _shown = true;
                setVisibility(View.VISIBLE);
                // The view is made visible before animating because a GONE view does not draw its
                // animation.
                startAnimation(slide(-1f, 0f, null));
            }
        }

        public void hide()
        {
            if (_shown)
            {
                _shown = false;
                // GONE is applied only at the end, so the slide stays visible while it runs.
                startAnimation(slide(0f, -1f, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setVisibility(View.GONE);
                    }
                }));
            }
        }

        public void showWithoutAnimation()
        {
            _shown = true;
            clearAnimation();
            setVisibility(View.VISIBLE);
        }

        public void hideWithoutAnimation()
        {
            _shown = false;
            clearAnimation();
            setVisibility(View.GONE);
        }

        private Animation slide(float fromY, float toY, final Runnable onEnd)
        {
            // RELATIVE_TO_SELF with -1 means one full height of the layout, so the layout starts
            // or ends just above its place.
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY,
                    Animation.RELATIVE_TO_SELF, toY);
            anim.setDuration(DURATION);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // A show that starts during a hide sets _shown back to true, so the stale hide
                    // does not set GONE after the view is visible again.
                    if (onEnd != null && !_shown)
                    {
                        onEnd.run();
                    }
                }
            });
            return anim;
        }
    }

    private boolean _shown;

    private final AnimatedLayoutController _controller = new AnimatedLayoutController();

    public AnimatedLinearLayout(Context context)
    {
        super(context);
        setVisibility(View.GONE);
    }

    public AnimatedLayoutController getAnimatedLayoutController()
    {
        return _controller;
    }
}
