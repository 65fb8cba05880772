/*
 * Runs on a loader thread between download and caching; the id becomes part of the cache key.
 */
package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Transforms a loaded image before it is cached and shown. The cache key of a processed image is its url
 * followed by getProcessId(), so two processors with different settings must give different ids.
 */
public interface ImageProcessor {
    Bitmap processImage(Bitmap bitmap);

    String getProcessId();
}
