/*
 * A pager that changes index with a crossfade. A freshly built view of the old index is laid over
 * the pager and faded out, while the pager has already moved to the new index beneath it. The
 * optional OnFadeAnimationChangeIndex listener is told when the fade starts and when it ends. At
 * the end, the overlay is destroyed and removed. Scroll bars are hidden, and no activity is passed
 * to the base pager.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionItem;
import com.ralvavan.dp.reader.model.AVEDocument;

/**
 * Class used to have a Pager for a diaporama with a fade anim
 * 
 * 
 */
public class PagerDiaporama extends Pager implements Animation.AnimationListener
{
    public static final String TAG_VIEW_TEMP = "ViewTemp";

    /**
     * Overlay showing the previous index while a fade runs; null otherwise.
     */
    private View _viewTemp;

    private AlphaAnimation _animFadeOut;

    private OnFadeAnimationChangeIndex _fadeAnimationChangeIndexListener;

    public PagerDiaporama(Context context, AVEDocument.NavigationModeType navigationType)
    {
        super(context, null, navigationType);
        _showScrollBars = false;

    }

    /**
     * A second view of the current index is built with no view to reuse, preloaded as if snapping
     * right and laid on top. It then fades out while the pager jumps to the new index underneath.
     * A fade still running ends first. Asking for the current index does nothing.
     */
    public void goToArticleWithFadeAnim(int indexArticle, long duration)
    {
        if (lastIndex != indexArticle)
        {
            if (_viewTemp != null)
            {
                // Ending the running fade early destroys and removes its overlay and fires the end
                // callback, so only one overlay exists at a time.
                onAnimationEnd(_animFadeOut);
            }
            _viewTemp = adapter.getView(lastIndex, null, pagerLayout);
            _viewTemp.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            if (getLayoutPager(lastIndex) instanceof ImagesCollectionItem)
            {
                ((ImagesCollectionItem) getLayoutPager(lastIndex)).getKenBurnsImageView().stopAnimationWithCurrent();
                _viewTemp.setTag(((ImagesCollectionItem) getLayoutPager(lastIndex)).getKenBurnsImageView());
            }

            ((ILayoutPager) _viewTemp).preload(ReaderUtils.SnapDirection.RIGHT);
            _viewTemp.setTag(TAG_VIEW_TEMP);

            addView(_viewTemp, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // The pager jumps at once to page 0 of the new index; only the overlay animates.
            goToPageInArticle(indexArticle, 0);

            _animFadeOut = new AlphaAnimation(1f, 0f);
            _animFadeOut.setDuration(duration);
            // Fill-after keeps the overlay fully transparent between the last frame and its
            // removal in onAnimationEnd.
            _animFadeOut.setFillAfter(true);
            _animFadeOut.setAnimationListener(this);

            _viewTemp.startAnimation(_animFadeOut);

        }
    }

    public void goToArticleWithFadeAnim(int indexArticle)
    {
        // The default fade lasts 375 ms.
        goToArticleWithFadeAnim(indexArticle, 375L);
    }

    /**
     * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Callbacks from any animation other than the current fade are ignored.
        if (_animFadeOut == animation)
        {
            ((ILayoutPager) _viewTemp).destroy();
            removeView(_viewTemp);
            _viewTemp = null;

            performFadeAnimationChangeIndexEnded(animation);
        }
    }

    /**
     * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
     */
    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    /**
     * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
     */
    @Override
    public void onAnimationStart(Animation animation)
    {
        if (_animFadeOut == animation)
        {
            performFadeAnimationChangeIndexStart(animation);
        }
    }

    public void setFadeAnimationChangeIndexListener(OnFadeAnimationChangeIndex animationListener)
    {
        _fadeAnimationChangeIndexListener = animationListener;
    }

    public void performFadeAnimationChangeIndexStart(Animation animation)
    {
        if (_fadeAnimationChangeIndexListener != null)
        {
            _fadeAnimationChangeIndexListener.onFadeAnimationChangeIndexStart();
        }
    }

    public void performFadeAnimationChangeIndexEnded(Animation animation)
    {
        if (_fadeAnimationChangeIndexListener != null)
        {
            _fadeAnimationChangeIndexListener.onFadeAnimationChangeIndexEnded();
        }
    }

    public static interface OnFadeAnimationChangeIndex
    {
        public void onFadeAnimationChangeIndexEnded();

        public void onFadeAnimationChangeIndexStart();
    }

}
