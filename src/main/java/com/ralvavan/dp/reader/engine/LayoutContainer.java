/*
 * A FrameLayout holding the views of one page, taken through the same lifecycle as its screen.
 * updateModel sets the page and resets to ModelAdded, and initBounds sets the scale from the
 * document's best layout. Each state change is announced to the OnLoadingListeners over a copy of
 * the list, so a listener may unregister while being told. Elements get the activity's action
 * controller when the context is a ReaderActivity.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.controller.AVEDocumentController;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the elements of one Page, scaled to fit the screen and centred. Elements are built at
 * preload, loaded at load (their touch wells then join the activity's EventWellLayout), kept by
 * unload and freed by destroy.
 */
public class LayoutContainer extends FrameLayout
{
    private Page _model;
    /**
     * Filled only by preload and emptied only by destroyElements; an empty list is how preload
     * knows it must build.
     */
    private List<LayoutElement<?>> _layoutElements = new ArrayList<LayoutElement<?>>();
    private List<OnLoadingListener> _onLoadingListeners = new ArrayList<OnLoadingListener>();
    private ILayoutPager.ComponentStateType _componentStateType = ILayoutPager.ComponentStateType.WaitingModel;

    private Constants.Rect _bounds;
    /**
     * Design units to screen pixels.
     */
    private double _screenFitScale = 1;

    /**
     * Hidden until its parent has given it bounds.
     */
    public LayoutContainer(Context context)
    {
        super(context);
        setVisibility(INVISIBLE);
    }

    public void addOnLoadingListener(OnLoadingListener listener)
    {
        // Duplicates are ignored.
        if (!_onLoadingListeners.contains(listener))
        {
            _onLoadingListeners.add(listener);
        }
    }

    public void removeOnLoadingListener(OnLoadingListener listener)
    {
        _onLoadingListeners.remove(listener);
    }

    public List<LayoutElement<?>> getLayoutElements()
    {
        return _layoutElements;
    }

    public ILayoutPager.ComponentStateType getComponentStateType()
    {
        return _componentStateType;
    }

    public double getScreenFitScale()
    {
        return _screenFitScale;
    }

    /**
     * Drops the elements of the previous page; the new ones are built by the next preload.
     */
    public void updateModel(Page model)
    {
        // The old elements are destroyed and their wells removed before the model changes, so the
        // next preload builds from the new page.
        destroyElements();
        _model = model;
        _componentStateType = ILayoutPager.ComponentStateType.ModelAdded;
    }

    /**
     * Takes the space given by the parent (pixels): the document's design size is scaled to fit in
     * it and centred.
     */
    public void initBounds(Constants.Rect bounds)
    {
        _bounds = bounds;
        // Requires a document loaded through AVEDocumentController and a context that is an
        // Activity; the document picks the best layout for that activity.
        LayoutDescription layout = AVEDocumentController.getDocumentController().getCurrentDocument().getBestLayout((Activity) getContext());
        // The smaller ratio fits the whole page: a page twice as wide as tall, placed in a square
        // space, is scaled by width, leaving bands above and below.
        _screenFitScale = Math.min(bounds.size.width / layout.getWidth(), bounds.size.height / layout.getHeight());
        // Sizes are truncated to whole pixels; Gravity.CENTER centres the container within a
        // FrameLayout parent.
        setLayoutParams(new FrameLayout.LayoutParams((int) (layout.getWidth() * _screenFitScale), (int) (layout.getHeight() * _screenFitScale), Gravity.CENTER));
    }

    /**
     * Places the elements built so far at the current scale, so the page can show before it loads.
     */
    public void initPreview(boolean preview)
    {
        // With false, nothing is placed.
        if (preview)
        {
            for (LayoutElement<?> element : _layoutElements)
            {
                placeElement(element);
            }
        }
    }

    /**
     * Fits again in the last bounds, e.g. after the best layout changed.
     */
    public void reinitBounds()
    {
        // Does nothing before the first initBounds.
        if (_bounds != null)
        {
            initBounds(_bounds);
            initPreview(true);
        }
    }

    private void placeElement(LayoutElement<?> element)
    {
        // Every element's design bounds are multiplied by the same scale, so the elements keep
        // their relative layout.
        element.setBounds(element.getLayoutElementDescription().getBounds().scaled(_screenFitScale));
    }

    public void preload(ReaderUtils.SnapDirection snapDirection)
    {
        // Builds only when no elements exist, so a preload after unload reuses the existing
        // elements and their state.
        if (_layoutElements.isEmpty())
        {
            for (LayoutElementDescription description : _model.getLayoutElements())
            {
                LayoutElement<?> element = LayoutElementFactory.getLayoutElement(description, getContext());
                // Descriptions for which the factory returns null are skipped.
                if (element != null)
                {
                    // Outside a ReaderActivity, elements get no action listener.
                    if (getContext() instanceof ReaderActivity)
                    {
                        element.setAveActionListener(((ReaderActivity) getContext()).getAveActionController());
                    }
                    placeElement(element);
                    addView(element);
                    _layoutElements.add(element);
                }
            }
            // Sent once per build, before the elements are preloaded.
            for (OnLoadingListener listener : new ArrayList<OnLoadingListener>(_onLoadingListeners))
            {
                listener.onFinishedLECreated(this, _layoutElements);
            }
        }
        for (LayoutElement<?> element : _layoutElements)
        {
            element.preload();
        }
        _componentStateType = ILayoutPager.ComponentStateType.Preloaded;
        for (OnLoadingListener listener : new ArrayList<OnLoadingListener>(_onLoadingListeners))
        {
            listener.onFinishedPreloading(this);
        }
    }

    public void load()
    {
        // Wells go to the activity's layer, which is created if none is registered for this
        // context.
        EventWellLayout eventWell = EventWellLayout.getInstance(getContext());
        for (LayoutElement<?> element : _layoutElements)
        {
            element.load();
            if (element.getEventWellListener() != null)
            {
                eventWell.addViewToReceiveEvents(element.getEventWellListener());
            }
        }
        _componentStateType = ILayoutPager.ComponentStateType.Loaded;
        // Each listener gets the element-level callback first and the general one second.
        for (OnLoadingListener listener : new ArrayList<OnLoadingListener>(_onLoadingListeners))
        {
            listener.onFinishedLELoading(this, _layoutElements);
            listener.onFinishedLoading(this);
        }
    }

    /**
     * Media stop while the screen leaves; onStart resumes them if it stays.
     */
    public void onPageTransitionStart()
    {
        // Only pauses: the elements stay loaded and keep their wells.
        onPause();
    }

    /**
     * The elements keep their views and state, and stop receiving gestures.
     */
    public void unload(ReaderUtils.SnapDirection snapDirection)
    {
        // Wells are removed first, so no gesture reaches an element while it is being paused and
        // unloaded.
        removeEventWells();
        for (LayoutElement<?> element : _layoutElements)
        {
            element.onPause();
            element.unload();
        }
        _componentStateType = ILayoutPager.ComponentStateType.Unloaded;
        for (OnLoadingListener listener : new ArrayList<OnLoadingListener>(_onLoadingListeners))
        {
            listener.onFinishedUnloading(this);
        }
    }

    public void destroy()
    {
        // Unlike unload, this drops the elements and their views; the model is kept, and a later
        // preload rebuilds from it.
        destroyElements();
        _componentStateType = ILayoutPager.ComponentStateType.Destroyed;
    }

    private void destroyElements()
    {
        // Must run while the list still holds the elements, because the wells are found through
        // them.
        removeEventWells();
        for (LayoutElement<?> element : _layoutElements)
        {
            element.destroy();
        }
        _layoutElements.clear();
        removeAllViews();
    }

    private void removeEventWells()
    {
        for (LayoutElement<?> element : _layoutElements)
        {
            if (element.getEventWellListener() != null)
            {
                // getInstance creates a fresh layer if the activity's one is gone, and the removal
                // then has no effect.
                EventWellLayout.getInstance(getContext()).removeViewToReceiveEvents(element.getEventWellListener());
            }
        }
    }

    public void onStart()
    {
        for (LayoutElement<?> element : _layoutElements)
        {
            element.onStart();
        }
    }

    public void onPause()
    {
        for (LayoutElement<?> element : _layoutElements)
        {
            element.onPause();
        }
    }

    public void onResume()
    {
        for (LayoutElement<?> element : _layoutElements)
        {
            element.onResume();
        }
    }

    public interface OnLoadingListener
    {
        void onFinishedUnloading(LayoutContainer sender);

        void onFinishedPreloading(LayoutContainer sender);

        void onFinishedLoading(LayoutContainer sender);

        void onFinishedLECreated(LayoutContainer sender, List<LayoutElement<?>> layoutElements);

        void onFinishedLELoading(LayoutContainer sender, List<LayoutElement<?>> layoutElements);
    }
}
