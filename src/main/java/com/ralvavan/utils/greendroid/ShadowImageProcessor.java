/*
 * Paints a rectangle in the shadow colour, offset by shadowSize and blurred, then the unchanged
 * source at the top left, onto a new ARGB bitmap.
 */
package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a drop shadow below and right of the image: the result is shadowSize pixels wider and higher
 * than the source.
 */
public class ShadowImageProcessor implements ImageProcessor {

    private int _shadowSize;
    private int _shadowColor = Color.BLACK;

    public void setShadowSize(int px) {
        _shadowSize = px;
    }

    public void setShadowColor(int argb) {
        _shadowColor = argb;
    }

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + _shadowSize, bitmap.getHeight() + _shadowSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(_shadowColor);
        if (_shadowSize > 0) {
            // The blur radius is half the offset. For a 100x80 image and size 8, the result is
            // 108x88, the rectangle runs from (8,8) to (104,84), and it blurs about 4px past its
            // edges.
            shadow.setMaskFilter(new BlurMaskFilter(_shadowSize / 2f, BlurMaskFilter.Blur.NORMAL));
        }
        canvas.drawRect(_shadowSize, _shadowSize, result.getWidth() - _shadowSize / 2f, result.getHeight() - _shadowSize / 2f, shadow);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    @Override
    public String getProcessId() {
        // The id carries both settings, so changing either one makes a new cache entry; size 8
        // with opaque black gives shadow8_ff000000.
        return "shadow" + _shadowSize + "_" + Integer.toHexString(_shadowColor);
    }
}
