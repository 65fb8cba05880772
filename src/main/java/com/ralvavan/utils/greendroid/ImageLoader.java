/*
 * Runs each image request on a shared two-thread pool. The cache is checked first; on a miss the
 * image is fetched from the url, passed through the optional processor and stored under a key that
 * includes the processor id. The result is always posted back to the main thread. Failures are
 * logged and reported as a null bitmap, never thrown to the caller.
 */
package com.ralvavan.utils.greendroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread: from the image cache, else from their url (http or file), processed
 * and then cached.
 */
public class ImageLoader {

    /**
     * Folder of the storage image cache.
     */
    public static String CACHE_SDCARD_DIR_PATH;

    /**
     * Two workers cap how many loads run at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    public interface ImageLoaderCallback {
        /**
         * Called on the main thread; bitmap is null when the image could not be loaded.
         */
        void onImageLoaded(String url, Bitmap bitmap);
    }

    /**
     * A processed image is cached under its url followed by the processor's id.
     */
    public static String cacheKey(String url, ImageProcessor processor) {
        // Without a processor the key is the bare url, so the plain and processed versions of one
        // image are cached separately.
        return url + (processor != null ? processor.getProcessId() : "");
    }

    public static void loadImage(Context context, final String url, final ImageProcessor processor, final ImageLoaderCallback callback) {
        final ImageCache cache = GDUtils.getImageCache(context);
        final String key = cacheKey(url, processor);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = cache.get(key);
                if (bitmap == null) {
                    // URL.openStream serves both http and file urls. A stream that does not decode
                    // leaves bitmap null, so nothing is cached and a later call tries again.
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        android.util.Log.w("ImageLoader", "Cannot load " + url + ": " + e);
                    }
                    if (bitmap != null) {
                        if (processor != null) {
                            bitmap = processor.processImage(bitmap);
                        }
                        cache.put(key, bitmap);
                    }
                }
                final Bitmap result = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(url, result);
                    }
                });
            }
        });
    }
}
