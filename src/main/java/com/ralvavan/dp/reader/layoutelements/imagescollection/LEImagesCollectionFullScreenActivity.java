/*
 * A full-screen activity that shows the collection in a pan/zoom Pager, started by
 * LEImagesCollection with the description and start index as extras. When no images arrive it
 * finishes at once with RESULT_CANCELED. An EventWellLayout on top forwards touches to the pager
 * and to the current item's pan/zoom well, and isAtIndex swaps that item on each page change. Back
 * and double-tap both return RESULT_OK with the current index and the description.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.Pager;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class LEImagesCollectionFullScreenActivity extends Activity implements Pager.OnPagerChangeListener {

    /**
     * This key carries the start index in and the final index back in the result.
     */
    public static final String EXTRA_DIAPORAMA_INDEX = "ExtraDiaporamaIndex";
    public static final String EXTRA_DESCRIPTION = "ExtraDescription";
    private Pager _pager;
    private EventWellLayout _eventWell;
    private ImagesCollectionAdapter _pagerAdapter;
    private List<LEImageDescription> _layoutElementImageDesc;
    private LEImageCollectionDescription _layoutElemImageCollDesc;
    private int _extraImagesCollectionIndex;
    private int _currentIndex;
    /**
     * LEImagesCollection starts this activity with this request code.
     */
    public static final int REQUEST_CODE_LEIMAGESCOLLECTION = 4900;
    private PageIndicator _pagerIndicator;
    private ImagesCollectionItem _currentImagesColItem;
    private int _heightBottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _layoutElementImageDesc = new ArrayList<LEImageDescription>();
        _heightBottomBar = Pixels.convertPixelsToDips(this, 30);
        _currentIndex = 0;

        // Recuperation de l'intent
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            _layoutElemImageCollDesc = (LEImageCollectionDescription) intent.getSerializableExtra(EXTRA_DESCRIPTION);
            // The start index defaults to 0. _currentIndex starts from it until the pager reports
            // an arrival.
            _extraImagesCollectionIndex = intent.getIntExtra(EXTRA_DIAPORAMA_INDEX, 0);
            _currentIndex = _extraImagesCollectionIndex;
            _layoutElementImageDesc.addAll(_layoutElemImageCollDesc.getLayoutElementsImageDescription());
        }

        // With no images, the activity cancels and finishes before any view is built, which is why
        // onDestroy checks _pager.
        if (_layoutElementImageDesc.size() == 0) {
            Log.e("FullScreenImageCollectionActivity", "IMAGE_PATH Parameter : load error. finishing fullscreen activity");
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            buildUI();
        }
    }

    protected void buildUI() {
    	FrameLayout rootLayout = new FrameLayout(this);
    	rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	
        _eventWell = new EventWellLayout(this);
        _eventWell.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        _pager = new Pager(this, null, AVEDocument.NavigationModeType.SCROLL);
        _pager.addEffect(EffectDecorator.EffectType.ELLASTIC);
        _pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _pager.setBackgroundColor(_layoutElemImageCollDesc.getCellBackgroundColor());
        _pager.addListener(this);
        // A double-tap on the pager returns the result and closes, like the back button.
        _pager.setActionOnDoubleClick(finishActivityRunnable);

        //Setup the pager indicator
        _pagerIndicator = new PageIndicator(this);
        FrameLayout.LayoutParams paramsPagerIndicator = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsPagerIndicator.gravity = Gravity.BOTTOM;
        _pagerIndicator.setLayoutParams(paramsPagerIndicator);
        
        _pagerIndicator.setBackgroundColor(Color.argb(150, 50, 50, 50));
        int paddingTB = Pixels.convertPixelsToDips(this, 8);
        _pagerIndicator.setPadding(0, paddingTB, 0, paddingTB);
        _pagerIndicator.setDotCount(_layoutElementImageDesc.size());

        if (_layoutElemImageCollDesc.isShowPageControlFullScreen()) {
            _pagerIndicator.setVisibility(View.VISIBLE);
        }
        else {
            _pagerIndicator.setVisibility(View.GONE);
        }

        // Full screen uses PanZoom items, where the inline element uses KenBurns.
        _pagerAdapter = new ImagesCollectionAdapter(this, _layoutElementImageDesc, LEImage.LEImageType.PanZoom, true);

        // The caption offset follows the same rule as inline, but with the full-screen
        // page-control flag.
        if (_layoutElemImageCollDesc.hasCaptionShowed() && _layoutElemImageCollDesc.isShowPageControlFullScreen()) {
            _pagerAdapter.setOffsetForCaption(_heightBottomBar);
        }
        else {
            _pagerAdapter.setOffsetForCaption(-1);
        }

        _pager.setAdapter(_pagerAdapter, true);
        // This registration and the per-item one in isAtIndex both depend on
        // isCanScrollFullScreen; when it is false, the event well gets no targets.
        if (_layoutElemImageCollDesc.isCanScrollFullScreen()) {
            _eventWell.addViewToReceiveEvents(_pager.getPagerLayoutEventWell());
        }
        
        rootLayout.addView(_pager);
        rootLayout.addView(_pagerIndicator);
        // The event well is added last, so it sits on top of the FrameLayout and receives touches
        // first.
        rootLayout.addView(_eventWell);
        setContentView(rootLayout);

        // The pager jumps to the start index without animation; the index is not range-checked
        // here.
        _pager.goToArticle(_extraImagesCollectionIndex, false);
    }

    public void setResult() {
        Intent result = new Intent();
        result.putExtra(EXTRA_DIAPORAMA_INDEX, _currentIndex);
        result.putExtra(EXTRA_DESCRIPTION, _layoutElemImageCollDesc);
        setResult(RESULT_OK, result);
    }

    @Override
    public void onBackPressed() {
        setResult();
        super.onBackPressed();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public void isAtIndex(Pager sender, int article) {
        _currentIndex = article;

        // set the pager indicator
        _pagerIndicator.setActiveDot(article);

        if (_layoutElemImageCollDesc.isCanScrollFullScreen()) {
            if (_currentImagesColItem != null) {
                // The previous item's well is unregistered before the new one is registered, so
                // only the visible image pans and zooms.
                _eventWell.removeViewToReceiveEvents(_currentImagesColItem.getPanZoomImageViewEventWell());
            }
            // The current layout pager is cast as an ImagesCollectionItem, the item type this
            // adapter is expected to produce.
            _currentImagesColItem = ((ImagesCollectionItem) sender.getCurrentLayoutPager());
            _eventWell.addViewToReceiveEvents(_currentImagesColItem.getPanZoomImageViewEventWell());
        }
    }
    
    @Override
    protected void onDestroy() {
    	// The pager is not built when the activity finished early in onCreate
    	if (_pager != null) {
    		for (int i = 0; i < _pager.getPagerLayout().getChildCount(); i++) {
    			if (((Pager.PagerCell) _pager.getPagerLayout().getChildAt(i)).container != null) {
    				ImagesCollectionItem viewCell = (ImagesCollectionItem) ((Pager.PagerCell) _pager.getPagerLayout().getChildAt(i)).container;
    				viewCell.destroy();
    			}
    		}
    	}
    	super.onDestroy();
    }

    /**
     * This is the double-click action. It sets RESULT_OK, finishes, and applies the same fade-out
     * as the back button.
     */
    private Runnable finishActivityRunnable = new Runnable() {
        @Override
        public void run() {
            setResult();
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    };
}
