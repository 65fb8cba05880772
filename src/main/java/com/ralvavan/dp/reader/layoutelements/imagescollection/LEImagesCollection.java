/*
 * A layout element that shows a horizontal slideshow of image descriptions in a PagerDiaporama,
 * with a dot indicator strip along the bottom. load copies the image descriptions into the list
 * shared with the adapter, restores the saved index and jumps to it. Each isAtIndex callback from
 * the pager updates the index and the dots, fires the Scroll-triggered actions and re-arms the
 * advance timer. Automatic play therefore runs as a loop: timer, then goToArticle, then isAtIndex,
 * then the timer again. _indexImagesCollection is the one current position: changeContentIndex,
 * goToIndex and the pager callback write it, while fullscreen and state saving read it.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.reader.engine.Pager;
import com.ralvavan.dp.reader.engine.PagerDiaporama;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class LEImagesCollection extends LayoutElement<LEImageCollectionDescription> implements Pager.OnPagerChangeListener,
    PagerDiaporama.OnFadeAnimationChangeIndex {

    private ImagesCollectionAdapter _imageAdapter;
    private PagerDiaporama _pager;
    private LinearLayout _layoutPagerIndicator;
    private PageIndicator _pagerIndicator;
    /**
     * This handler runs automaticForwardRunnable. runAutomatic and removeAutomatic make sure at
     * most one advance is pending.
     */
    private Handler _runAutomaticHandler = SafeHandler.getInstance().createHandler();
    private LEImagesCollectionEventWellListener _gestureDetector;
    /**
     * Moves to the next image and wraps at the end. With the fade effect every step fades. Other
     * effects slide forward, but the wrap back to 0 still fades. For example, with 3 images at
     * index 2, the index becomes 3, which is at least 3, so it is set to 0 and the pager fades
     * back to the first image.
     */
    private Runnable automaticForwardRunnable = new Runnable() {

        @Override
        public void run() {
            if (LEImagesCollection.this._layoutElementDescription.getSlideshowEffect() == LEImageCollectionDescription.SLIDESHOW_EFFECT_FADE) {
                _indexImagesCollection++;
                if (_indexImagesCollection >= _layoutElementImageDesc.size())
                    _indexImagesCollection = 0;
                _pager.goToArticleWithFadeAnim(_indexImagesCollection, _layoutElementDescription.getSlideshowTransitionMsDuration());
            }
            else {
                _indexImagesCollection++;

                if (_indexImagesCollection >= _layoutElementImageDesc.size()) {
                    _indexImagesCollection = 0;
                    _pager.goToArticleWithFadeAnim(_indexImagesCollection, _layoutElementDescription.getSlideshowTransitionMsDuration());
                }
                else {
                    _pager.goToArticle(_indexImagesCollection, _layoutElementDescription.getSlideshowTransitionMsDuration());
                }
            }
        }
    };
    /**
     * This same list instance is given to the adapter in buildUI. load clears and refills it
     * rather than assigning a new list.
     */
    private ArrayList<LEImageDescription> _layoutElementImageDesc = new ArrayList<LEImageDescription>();
    /**
     * The 30 goes through Pixels.convertPixelsToDips. The result sets the indicator bar height and
     * the caption offset.
     */
    private int _heightBottomBar = Pixels.convertPixelsToDips(getContext(), 30);
    private int _indexImagesCollection = 0;
    /**
     * True while a changeContentIndex fade is running, so further requests are dropped until
     * onFadeAnimationChangeIndexEnded clears it.
     */
    private boolean _isRunningActionCCI = false;

    public LEImagesCollection(Context context) {
        super(context);
        buildUI();
        // The gesture listener is created after buildUI because it needs the pager's event well.
        _gestureDetector = new LEImagesCollectionEventWellListener(this);
        _gestureDetector.setPager(_pager.getPagerLayoutEventWell());
    }

    protected void buildUI() {
        _imageAdapter = new ImagesCollectionAdapter(getContext(), _layoutElementImageDesc, LEImage.LEImageType.KenBurns, false);

        //Set the pagerDiaporama
        _pager = new PagerDiaporama(getContext(), AVEDocument.NavigationModeType.SCROLL);
        _pager.addEffect(EffectDecorator.EffectType.ELLASTICONCE);
        _pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _pager.setPagerOrientation(Pager.HORIZONTAL);
        _pager.addListener(this);
        // The adapter is attached here while the list is still empty; load attaches it again after
        // filling the list.
        _pager.setAdapter(_imageAdapter, false);

        //Set the indicator
        _layoutPagerIndicator = new LinearLayout(getContext());
        // The indicator bar is _heightBottomBar tall and is pinned to the bottom, over the pager.
        FrameLayout.LayoutParams paramsPagerIndicator = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _heightBottomBar);
        paramsPagerIndicator.gravity = Gravity.BOTTOM;
        _layoutPagerIndicator.setLayoutParams(paramsPagerIndicator);

        int paddingTB = Pixels.convertPixelsToDips(getContext(), 4);
        _layoutPagerIndicator.setBackgroundColor(Color.argb(150, 50, 50, 50));

        _pagerIndicator = new PageIndicator(getContext());
        _pagerIndicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _layoutPagerIndicator.addView(_pagerIndicator);

        addView(_pager);
        addView(_layoutPagerIndicator);
    }

    public Pager getPager() {
        return _pager;
    }

    protected int getDPChangeContentIndex() {
        // The per-element saved index, falling back to the description's start index, is passed as
        // the default to the group lookup, whose result is returned.
        int changeContentIndex = LEPersistance.getInstance(getContext()).getLEEntry(_layoutElementDescription.getID(), "change_content_index",
            _layoutElementDescription.getStartIndex());
        
        changeContentIndex = LEPersistance.getInstance(getContext()).getGroupIDEntry(_layoutElementDescription.getGroupsIDs(), "change_content_index", changeContentIndex);       
        
        return changeContentIndex;
    }

    @Override
    protected boolean onSaveLEState() {
        // The index is written only when the base class reports that it saved state.
        boolean isSavedLEState = super.onSaveLEState();
        if (isSavedLEState) {
            LEPersistance.getInstance(getContext()).addLEEntry(_layoutElementDescription.getID(), "change_content_index", _indexImagesCollection);
        }
        return isSavedLEState;
    }

    @Override
    public void load() {
        setVisibility(getDPVisibility() ? VISIBLE : INVISIBLE);

        setBackgroundColor(_layoutElementDescription.getBackgroundColor());

        if (_layoutElementDescription.isShowPageControl()) {
            _layoutPagerIndicator.setVisibility(View.VISIBLE);
        }
        else {
            _layoutPagerIndicator.setVisibility(View.GONE);
        }

        // Images are offset for the caption only when both the caption and the page control are
        // shown. Otherwise -1 is passed.
        if (_layoutElementDescription.hasCaptionShowed() && _layoutElementDescription.isShowPageControl()) {
            _imageAdapter.setOffsetForCaption(_heightBottomBar);
        }
        else {
            _imageAdapter.setOffsetForCaption(-1);
        }

        // Set Current ImageIndex
        _indexImagesCollection = getDPChangeContentIndex();

        // Keep LayoutElementDescription for Fullscreen
        _layoutElementImageDesc.clear();
        _layoutElementImageDesc.addAll(_layoutElementDescription.getLayoutElementsImageDescription());

        // Set Indicator
        _pagerIndicator.setDotCount(_layoutElementImageDesc.size());
        
        // The adapter is set again after the list is refilled, then the pager jumps to the
        // restored index without animation.
        _pager.setAdapter(_imageAdapter, false);
        _pager.goToArticle(_indexImagesCollection, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void preload() {

    }

    @Override
    public void destroy() {
        removeAutomatic();
        // Each pager cell that holds a container is destroyed, cast as an ImagesCollectionItem.
        // The timer is removed first so no advance fires during teardown.
        for (int i = 0; i < _pager.getPagerLayout().getChildCount(); i++) {
            if (((Pager.PagerCell) _pager.getPagerLayout().getChildAt(i)).container != null) {
                ImagesCollectionItem viewCell = (ImagesCollectionItem) ((Pager.PagerCell) _pager.getPagerLayout().getChildAt(i)).container;
                viewCell.destroy();
            }
        }
    }

    /**
     * Go to index.
     * 
     * @param index the index.
     */
    public void goToIndex(int index) {
        // An out-of-range index is ignored. Otherwise the transition follows the slideshow effect,
        // as in the automatic advance.
        if (index >= 0 && index < _layoutElementImageDesc.size()) {
            this._indexImagesCollection = index;
            if (_layoutElementDescription.getSlideshowEffect() == LEImageCollectionDescription.SLIDESHOW_EFFECT_FADE) {
                _pager.goToArticleWithFadeAnim(this._indexImagesCollection);
            }
            else {
                _pager.goToArticle(_indexImagesCollection, true);
            }
        }
    }

    @Override
    public void changeContentIndex(final int index) {
        // The work is posted to the view's message queue, so the checks run later against the
        // state at that time.
        post(new Runnable() {

            @Override
            public void run() {
                if (!_isRunningActionCCI) {
                    // Requests for the current index or an out-of-range index are ignored. The
                    // pager gets this element as its fade listener so the end callback can clear
                    // the busy flag.
                    if (index != _indexImagesCollection && index >= 0 && index < _layoutElementImageDesc.size()) {
                        _indexImagesCollection = index;
                        _isRunningActionCCI = true;
                        _pager.setFadeAnimationChangeIndexListener(LEImagesCollection.this);
                        _pager.goToArticleWithFadeAnim(_indexImagesCollection);
                    }
                }
            }
        });

    }

    @Override
    public void startFullscreen() {
        runFullscreenMode();
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureDetector;
    }

    public void runFullscreenMode() {
        // The full-screen screen starts only when the description allows it. It receives the
        // description and current index and is started for a result with
        // REQUEST_CODE_LEIMAGESCOLLECTION. The context must be an Activity for the casts to
        // succeed.
        if (_layoutElementDescription.isFullScreen()) {
            Intent intent = new Intent(getContext(), LEImagesCollectionFullScreenActivity.class);
            intent.putExtra(LEImagesCollectionFullScreenActivity.EXTRA_DESCRIPTION, _layoutElementDescription);
            intent.putExtra(LEImagesCollectionFullScreenActivity.EXTRA_DIAPORAMA_INDEX, _indexImagesCollection);

            ((Activity) getContext()).startActivityForResult(intent, LEImagesCollectionFullScreenActivity.REQUEST_CODE_LEIMAGESCOLLECTION);
            ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
        }
        else {
            Log.d("LEImageCollection", "FullScreen isn't allowed.");
        }
    }

    public static void logHeap(final Class<?> clazz) {
    }

    @Override
    public void onFadeAnimationChangeIndexStart() {
    }

    @Override
    public void onFadeAnimationChangeIndexEnded() {
        _pager.setFadeAnimationChangeIndexListener(null);
        _isRunningActionCCI = false;
    }

    public LEImageDescription getCurrentLEImageDescription() {
        LEImageDescription imageDescription = null;
        if (_indexImagesCollection >= 0 && _indexImagesCollection < _layoutElementImageDesc.size()) {
            imageDescription = _layoutElementImageDesc.get(_indexImagesCollection);
        }
        return imageDescription;
    }

    @Override
    public void isAtIndex(Pager sender, int article) {
        // Called by the pager on each arrival. It keeps the index, dots and actions in step and
        // restarts the timer.
        _indexImagesCollection = article;

        //set the indicator
        _pagerIndicator.setActiveDot(article);
        logHeap(LEImagesCollection.class);

        if (getCurrentLEImageDescription() != null) {
            List<AveActionDescription> listAvaActionScroll = getCurrentLEImageDescription().getAveActions(AveActionDescription.TriggerType.Scroll);
            for (AveActionDescription actionDescription : listAvaActionScroll) {
                performOnAveAction(actionDescription);
            }
        }
        runAutomatic();
    }

    public void runAutomatic() {
        // An effect of 0 means no automatic play.
        if (this._layoutElementDescription.getSlideshowEffect() != 0) {
            long timeMs = this._layoutElementDescription.getSlideshowImageMsDuration();
            // The wait is the image duration, but at least the transition plus 250 ms, and 200 ms
            // more is added when posting. With image 1000 and transition 900: 1000 - 250 = 750,
            // which is less than 900, so the wait is 1150, and the post is after 1350 ms. With
            // image 3000 and transition 500, the post is after 3200 ms.
            if (this._layoutElementDescription.getSlideshowImageMsDuration() - 250 < this._layoutElementDescription.getSlideshowTransitionMsDuration())
                timeMs = this._layoutElementDescription.getSlideshowTransitionMsDuration() + 250;
            // Any pending advance is removed before posting, so repeated arrivals never stack
            // timers.
            this._runAutomaticHandler.removeCallbacks(automaticForwardRunnable);
            this._runAutomaticHandler.postDelayed(automaticForwardRunnable, timeMs + 200l);
        }
    }

    public void removeAutomatic() {
        this._runAutomaticHandler.removeCallbacks(automaticForwardRunnable);
    }
}
