/*
 * Classifies the device as a phone or a tablet and reads the display size, both from the context's
 * resources.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DeviceUtils {

    public enum DeviceType {
        PHONE, TABLET
    }

    /**
     * A screen whose smallest side is at least 600dp is a tablet, anything smaller a phone.
     */
    public static DeviceType getDeviceType(Context context) {
        // Smallest width ignores rotation, so the type is the same in portrait and landscape; 600
        // gives TABLET, 599 gives PHONE.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? DeviceType.TABLET : DeviceType.PHONE;
    }

    /**
     * Screen size in pixels: x is the width, y the height.
     */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
