package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

/**
 * Helper that builds the image processor drawing a drop shadow behind issue covers.
 */
public class CoverUtils
{
    /**
     * Generate an ImageProcessor to display shadow behind the cover
     * @return image processor object
     */
    public static ImageProcessor buildShadowImageProcessor(Context context)
    {
        ShadowImageProcessor ip = new ShadowImageProcessor();

        // The 8 dp size is converted to pixels, so the shadow keeps the same physical size on
        // every screen density.
        ip.setShadowSize(Pixels.convertDipsToPixels(context, 8));
        // Alpha 120 of 255 gives black at about 47% opacity.
        ip.setShadowColor(Color.argb(120, 0, 0, 0));

        return ip;
    }
}
