/*
 * Creates the process's single ImageCache on first request; synchronization stops concurrent first
 * callers from building two.
 */
package com.ralvavan.utils.greendroid;

import android.app.Application;

/**
 * Application that holds the process-wide image cache.
 */
public class GDApplication extends Application {

    private ImageCache _imageCache;

    public synchronized ImageCache getImageCache() {
        if (_imageCache == null) {
            _imageCache = new ImageCache(this);
        }
        return _imageCache;
    }
}
