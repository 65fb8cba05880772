/*
 * Pairs a layout description with the pages drawn in it. AVEDocumentParser sets the description
 * from the layoutDescription attribute and appends nested page elements to _pages.
 */
package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an article in one layout. Its id is its description's id (the same String).
 */
public class Layout {

    private LayoutDescription _layoutDescription;
    private List<Page> _pages = new ArrayList<Page>();

    /**
     * Throws NullPointerException when no description was set.
     */
    public String getId() {
        return _layoutDescription.getId();
    }

    public LayoutDescription getLayoutDescription() {
        return _layoutDescription;
    }

    public List<Page> getPages() {
        return _pages;
    }
}
