/*
 * Converts sizes between dp and pixels using the density of the context's display.
 */
package com.ralvavan.utils;

import android.content.Context;

/**
 * Conversions between density independent pixels and screen pixels, rounded to the nearest pixel.
 */
public class Pixels {

    public static int convertDipsToPixels(Context context, int dips) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int convertPixelsToDips(Context context, int pixels) {
        return (int) (pixels / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
