/*
 * Shows one article either as a single page view or, when the article's best layout has more than
 * one page, as a vertical or horizontal pager of its pages. updateModel picks the mode, and
 * _isMultiplePages then routes every lifecycle, loading and lookup call to whichever child view is
 * attached. The view must be created with a ReaderActivity as its context. The current document is
 * read from the shared document controller both when the view is built and when its model is
 * updated. Call updateModelNavigationPosition before updateModel so the start page reflects the
 * direction of travel.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderConstants;
import com.ralvavan.dp.reader.controller.AVEDocumentController;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.widget.pager.PagerAdapterPage;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFIGenItem;

/**
 * This class is used to drawn LayoutContainer for a given Article model
 * 
 */
public class LayoutPagerArticle extends FrameLayout implements AFIGenItem<Article>, ILayoutPager
{
    private Article _model;
    private Pager _pagerForPages;
    private PagerAdapterPage _readerAdapter;
    private LayoutPagerPage _layoutPagerPage;
    /**
     * Chooses the attached child. True means _pagerForPages is shown and false means
     * _layoutPagerPage is shown. Both children are built once in buildUI and kept for later
     * models.
     */
    private boolean _isMultiplePages = false;
    /**
     * Reset on each multi-page updateModel, so that the first load afterwards registers the
     * activity as a pager listener again.
     */
    private boolean _isFirstMultiplePagesLoad = true;

    private ReaderUtils.SnapDirection _snapDirection = ReaderUtils.SnapDirection.LEFT;
    private int _savedPageInPagerBeginUnload = 0;

    // Booleen to know if the navigation comes from a forward or a backward link
    private boolean _navigationPositionForward = true;

    private AVEDocument _document;

    public LayoutPagerArticle(Context context)
    {
        super(context);

        buildUI();
    }

    /**
     * Both children are built up front, so updateModel only has to choose one and attach it.
     * Documents with swipe disabled get NONE navigation whatever their article navigation setting
     * is, and paging mode 0 adds the elastic edge effect.
     */
    public void buildUI()
    {
        _layoutPagerPage = new LayoutPagerPage(getContext());
        _layoutPagerPage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        _layoutPagerPage.setBackgroundColor(ReaderConstants.READER_BACKGROUND_COLOR);

        AVEDocument document = AVEDocumentController.getDocumentController().getCurrentDocument();

        AVEDocument.NavigationModeType navigationType = document.getArticleNavigation();
        if (!document.isSwipeEnabled())
        {
            navigationType = AVEDocument.NavigationModeType.NONE;
        }
        // Throws ClassCastException unless the context is a ReaderActivity.
        _pagerForPages = new Pager(getContext(), (ReaderActivity) getContext(), navigationType);

        if (document.getPagingMode() == 0)
        {
            _pagerForPages.addEffect(EffectDecorator.EffectType.ELLASTIC);
        }

        _pagerForPages.setPagerType(Pager.PagerType.PagerPages);
        _pagerForPages.setForceClearEventWell(true);

        _pagerForPages.setBackgroundColor(ReaderConstants.READER_BACKGROUND_COLOR);

        _pagerForPages.setPagerMarginViews(Pixels.convertPixelsToDips(getContext(), 12));

        _pagerForPages.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Only read in paging mode 1. Forward opens the article on its first page, and backward opens
     * it on its last page.
     */
    public void updateModelNavigationPosition(boolean isDirectionForward)
    {
        _navigationPositionForward = isDirectionForward;
    }

    @Override
    public void updateModel(Article model)
    {
        _model = model;

        // Empty the views as we need to draw the new LayoutElements
        this.removeAllViews();

        _document = AVEDocumentController.getDocumentController().getCurrentDocument();

        // The page count of the layout that best fits the activity decides the mode. A single page
        // goes straight into _layoutPagerPage.
        LayoutDescription layoutDescription = _document.getBestLayout((Activity) getContext());
        if (_model.getLayout(layoutDescription).getPages().size() > 1)
        {
            _isMultiplePages = true;

            // Position of this article in the document. The adapter uses it and persistence uses
            // it as its key. It is -1 if the model is not in the document's list.
            int indexArticle = _document.getArticles().indexOf(_model);

            // Paging mode 0 is vertical and never inverts reading. Other modes are horizontal
            // and invert only for right-to-left documents.
            if (_document.getPagingMode() == 0)
            {
                _pagerForPages.setPagerOrientation(Pager.VERTICAL);
                _pagerForPages.setPagerInversedReading(false);
            }
            else
            {
                _pagerForPages.setPagerOrientation(Pager.HORIZONTAL);
                _pagerForPages.showScrollBars(false);
                if (!_document.isRightToLeftMode())
                {
                    _pagerForPages.setPagerInversedReading(false);
                }
                else
                {
                    _pagerForPages.setPagerInversedReading(true);
                    _pagerForPages.setForceSnapEndDirection(true);
                }
            }

            // The activity stops listening while the pager is rebuilt. load() adds it back on the
            // first load that follows.
            _pagerForPages.removeListener((ReaderActivity) getContext());

            _isFirstMultiplePagesLoad = true;
            _readerAdapter = new PagerAdapterPage((ReaderActivity) getContext(), _document, indexArticle);
            _pagerForPages.setAdapter(_readerAdapter, false);
            _pagerForPages.unload();

            // Example for paging mode 1 with a 5-page article: arriving forward starts at page 0,
            // and arriving backward starts at page 4. Other modes resume the page saved for this
            // article index when the document saves article sessions and persistence is available;
            // otherwise they start at page 0.
            int pageToNavigateOnStartIndex = 0;
            if (_document.getPagingMode() == 1)
            {
                if (_navigationPositionForward)
                {
                    pageToNavigateOnStartIndex = 0;
                }
                else
                {
                    pageToNavigateOnStartIndex = _model.getLayout(layoutDescription).getPages().size() - 1;
                }
            }
            else
            {
                if (_document.isArticleSessionSaved())
                {
                    ReaderPersistance persis = ReaderPersistance.getInstance();
                    if (persis != null)
                    {
                        pageToNavigateOnStartIndex = persis.getPageIndexForArticle(indexArticle);
                    }
                }
            }

            // The pager's screen-switch listener is detached while the layout jumps to the start
            // page, so the jump is not reported to it as a switch. It is then attached again.
            _pagerForPages.getPagerLayout().removeOnScreenSwitchListener(
                    _pagerForPages);
            _pagerForPages.getPagerLayout().setCurrentScreen(pageToNavigateOnStartIndex);
            _pagerForPages.getPagerLayout().addOnScreenSwitchListener(
                    _pagerForPages);

            // Reused cells are prepared for the same index the layout was just set to.
            _pagerForPages.prepareReuseCell(pageToNavigateOnStartIndex);

            addView(_pagerForPages);
        }
        else
        {
            _isMultiplePages = false;
            _layoutPagerPage.updateModel(_model.getLayout(layoutDescription).getPages().get(0));
            addView(_layoutPagerPage);
            Log.d("LayoutPagerArticle", "addView(_layoutPagerPage)");
        }
    }

    @Override
    public ComponentStateType getComponentStateType()
    {
        // In multi-page mode the state is that of the page the pager currently shows.
        return _isMultiplePages ? _pagerForPages
            .getCurrentLayoutPager().getComponentStateType() : _layoutPagerPage
            .getComponentStateType();
    }

    @Override
    public void refresh()
    {
        // Rebuilds the adapter against the current document but keeps the page the reader is on.
        // It then removes and re-adds the pager so the pager is attached again.
        if (_isMultiplePages)
        {
            _document = AVEDocumentController.getDocumentController().getCurrentDocument();
            int indexArticle = _document.getArticles().indexOf(_model);

            int indexPage = _pagerForPages.getCurrentPage();

            _readerAdapter = new PagerAdapterPage((ReaderActivity) getContext(), _document, indexArticle);
            _pagerForPages.setAdapter(_readerAdapter, false);

            _pagerForPages.getPagerLayout().removeOnScreenSwitchListener(
                    _pagerForPages);
            _pagerForPages.getPagerLayout().setCurrentScreen(indexPage);
            _pagerForPages.getPagerLayout().addOnScreenSwitchListener(
                    _pagerForPages);

            _pagerForPages.unload();
            _pagerForPages.prepareReuseCell(indexPage);

            removeView(_pagerForPages);
            addView(_pagerForPages);
        }
        else
        {
            // Single-page mode looks up the best layout again from the current document,
            // re-applies its first page and recomputes bounds.
            LayoutDescription layoutDescription = AVEDocumentController.getDocumentController().getCurrentDocument()
                    .getBestLayout((Activity) getContext());
            _layoutPagerPage.updateModel(_model.getLayout(layoutDescription).getPages().get(0));

            _layoutPagerPage.reinitBounds();
        }
    }

    @Override
    public void onStart()
    {
        if (!_isMultiplePages)
        {
            _layoutPagerPage.onStart();
        }
        else
        {
            _pagerForPages.onStart();
        }
    }

    @Override
    public void onPause()
    {
        if (!_isMultiplePages)
        {
            _layoutPagerPage.onPause();
        }
        else
        {
            _pagerForPages.onPause();
        }
    }

    @Override
    public void onResume()
    {
        if (!_isMultiplePages)
        {
            _layoutPagerPage.onResume();
        }
        else
        {
            _pagerForPages.onResume();
        }
    }

    @Override
    public LayoutContainer getLayoutContainer()
    {
        // Null when the pager has no current page yet.
        LayoutContainer layoutContainer = null;
        if (_isMultiplePages)
        {
            if (_pagerForPages.getCurrentLayoutPager() != null)
            {
                layoutContainer = _pagerForPages.getCurrentLayoutPager().getLayoutContainer();
            }
        }
        else
        {
            layoutContainer = _layoutPagerPage.getLayoutContainer();
        }
        return layoutContainer;
    }

    @Override
    public Pager getPager()
    {
        // Callers get null in single-page mode, which matches LayoutPagerPage.getPager.
        return _isMultiplePages ? _pagerForPages : null;
    }

    @Override
    public void preload(ReaderUtils.SnapDirection snapDirection)
    {
        _snapDirection = snapDirection;
        if (!_isMultiplePages)
        {
            _layoutPagerPage.preload(snapDirection);
        }
        else
        {
            // When the article is reached by a snap to the right, the pager is told to snap toward
            // its end before its index 0 is preloaded.
            if (_snapDirection.equals(ReaderUtils.SnapDirection.RIGHT))
            {
                _pagerForPages.setForceSnapEndDirection(true);
            }
            _pagerForPages.preload(0);
        }
    }

    @Override
    public void load()
    {
        if (!_isMultiplePages)
        {
            _layoutPagerPage.load();
        }
        else
        {
            _pagerForPages.load();
            // The activity listener removed in updateModel is registered again only once per
            // update, on the first load.
            if (_isFirstMultiplePagesLoad)
            {
                _isFirstMultiplePagesLoad = false;
                _pagerForPages.addListener((ReaderActivity) getContext());
            }
        }
    }

    /**
     * @see com.ralvavan.dp.reader.engine.ILayoutPager#onPageTransitionStart()
     */
    @Override
    public void onPageTransitionStart()
    {
        if (!_isMultiplePages)
        {
            _layoutPagerPage.onPageTransitionStart();
        }
        else
        {
            _pagerForPages.onPageTransitionStart();
        }
    }

    @Override
    public void unload(ReaderUtils.SnapDirection snapDirection)
    {
        if (!_isMultiplePages)
        {
            _layoutPagerPage.unload(snapDirection);
        }
        else
        {
            _savedPageInPagerBeginUnload = _pagerForPages.getCurrentPage();
            _pagerForPages.unload(0);
            // Without saved sessions, the cells are reset to the first index so the next visit
            // starts again from there.
            if(!_document.isArticleSessionSaved())
            {
                _pagerForPages.prepareReuseCellForFirstIndex();
            }
        }
    }

    @Override
    public void destroy()
    {
        if (!_isMultiplePages)
        {
            _layoutPagerPage.destroy();
        }
        else
        {
            // The indices -1, 0 and 1 are all destroyed. Reuse is then reset to the first index
            // whether or not the session is saved.
            _savedPageInPagerBeginUnload = _pagerForPages.getCurrentPage();
            _pagerForPages.destroy(-1);
            _pagerForPages.destroy(0);
            _pagerForPages.destroy(1);
            _pagerForPages.prepareReuseCellForFirstIndex();
        }
    }

    @Override
    public void setLayoutPagerLoadListener(LayoutPagerLoadListener layoutPagerLoadListener)
    {
        // When there is only one LayoutPagerPage, set the listener !
        if (!_isMultiplePages)
        {
            _layoutPagerPage.setLayoutPagerLoadListener(layoutPagerLoadListener);
        }
        else
        {
            // Only the page that is current at this moment receives the listener.
            _pagerForPages
                    .getCurrentLayoutPager()
                    .setLayoutPagerLoadListener(layoutPagerLoadListener);
        }
    }
}
