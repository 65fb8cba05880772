/*
 * Groups the reader-wide callback types; ReaderActivity calls its listener after arriving at a
 * page, passing the page's container and indices.
 */
package com.ralvavan.dp.reader;

import com.ralvavan.dp.reader.engine.LayoutContainer;

/**
 * Listener types of the reader as a whole.
 */
public class ReaderGlobalListener {

    /**
     * Told when the reader has arrived at a page, after the navigation loaded it.
     */
    public interface OnGoToPageInArticleListener {

        void onGoToPageInArticle(LayoutContainer sender, int articleIndex, int pageIndexInArticle);
    }
}
