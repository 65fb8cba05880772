/*
 * Contract between Pager and each screen it shows. Pager moves a screen through the
 * ComponentStateType states with preload, load, unload and destroy, and waits for the load
 * listener before snapping to it. getLayoutContainer exposes the page's elements, and getPager
 * exposes a nested page pager.
 */
package com.ralvavan.dp.reader.engine;

/**
 * A screen of a Pager. Pager calls preload from ModelAdded or Destroyed, load from Preloaded or
 * Unloaded, and unload, onPause, onResume, onStart and onPageTransitionStart from Loaded only.
 */
public interface ILayoutPager
{
    enum ComponentStateType
    {
        /**
         * WaitingModel is the state before any model has been given, as LayoutContainer starts.
         */
        WaitingModel, ModelAdded, Preloaded, Loaded, Unloaded, Destroyed
    }

    interface LayoutPagerLoadListener
    {
        /**
         * The screen finished loading its elements; Pager then snaps to it.
         */
        void onLayoutLoaded(Object sender);
    }

    ComponentStateType getComponentStateType();

    void refresh();

    void onPause();

    void onResume();

    void onStart();

    LayoutContainer getLayoutContainer();

    /**
     * The pager of the screen's pages, or null when it shows a single page.
     */
    Pager getPager();

    void preload(ReaderUtils.SnapDirection snapDirection);

    void load();

    /**
     * A switch away from this loaded screen begins.
     */
    void onPageTransitionStart();

    void unload(ReaderUtils.SnapDirection snapDirection);

    void destroy();

    void setLayoutPagerLoadListener(LayoutPagerLoadListener layoutPagerLoadListener);
}
