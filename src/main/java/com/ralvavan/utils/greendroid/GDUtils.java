/*
 * Fetches the shared ImageCache; the application object must be a GDApplication.
 */
package com.ralvavan.utils.greendroid;

import android.content.Context;

public class GDUtils {

    public static ImageCache getImageCache(Context context) {
        return ((GDApplication) context.getApplicationContext()).getImageCache();
    }
}
