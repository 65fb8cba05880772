/*
 * The contract AFGenAdapter relies on to fill new and recycled row views.
 */
package com.ralvavan.utils.adapter;

/**
 * A view that shows one model item of an AFGenAdapter.
 */
public interface AFIGenItem<T> {
    void updateModel(T model);
}
