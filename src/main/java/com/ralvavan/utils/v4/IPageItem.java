/*
 * Contract for a pager page: it is filled like an adapter row, returns its model, and can be
 * flagged as current.
 */
package com.ralvavan.utils.v4;

import com.ralvavan.utils.adapter.AFIGenItem;

/**
 * A page of a pager that shows one model item and can be marked as the current page.
 */
public interface IPageItem<T> extends AFIGenItem<T> {
    void highLightAsCurrentItem(boolean isCurrent);

    T getModel();
}
