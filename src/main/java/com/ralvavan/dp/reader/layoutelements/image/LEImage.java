/*
 * Shows one image file in either a KenBurnsImageView or a PanZoomImageView, chosen by the
 * constructor, with an optional caption strip at the bottom. load decodes the file and rebuilds
 * the caption; by default the file is subsampled by a power of two that still covers the screen.
 * The Ken Burns start runs through one posted Runnable. It only acts once a duration is set, the
 * drawable is present and the view has a width, so it is posted again when the size changes or
 * autostart is turned on.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.widgets.KenBurnsImageView;

/**
 * Image element. KenBurns shows the image fitted and, when its description gives a duration,
 * slowly pans and zooms it; PanZoom lets the user zoom and pan it (full screen).
 */
public class LEImage extends LayoutElement<LEImageDescription> {

    public enum LEImageType {
        KenBurns, PanZoom
    }

    /**
     * Set once in the constructor; the two getters below return null for the other type.
     */
    private LEImageType _type;
    private ImageView _imageView;
    private TextView _caption;
    private int _offsetForCaption = -1;
    /**
     * When true, showImage decodes at full size with no subsampling.
     */
    private boolean _bestQualityKept;
    private boolean _kenBurnsEnabled = true;
    private boolean _autoStartKenburns = true;

    private Runnable _startKenBurnsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isKenBurnsActivated() && isKenBurnsReady()) {
                // Reaching this line proves the type is KenBurns, so the getter does not return
                // null.
                getKenBurnsImageView().startKenBurns(_layoutElementDescription.getKenBurnsMsDuration());
            }
        }
    };

    public LEImage(Context context) {
        this(context, LEImageType.KenBurns);
    }

    public LEImage(Context context, LEImageType type) {
        super(context);
        _type = type;
        if (type == LEImageType.PanZoom) {
            _imageView = new PanZoomImageView(context);
        } else {
            _imageView = new KenBurnsImageView(context);
        }
        addView(_imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public KenBurnsImageView getKenBurnsImageView() {
        return _type == LEImageType.KenBurns ? (KenBurnsImageView) _imageView : null;
    }

    public PanZoomImageView getPanZoomImageViewEventWell() {
        return _type == LEImageType.PanZoom ? (PanZoomImageView) _imageView : null;
    }

    public void setBestQualityKept(boolean bestQualityKept) {
        _bestQualityKept = bestQualityKept;
    }

    /**
     * -1 shows no caption; otherwise the caption sits this many pixels above the bottom.
     */
    public void setOffsetForCaption(int offsetForCaption) {
        _offsetForCaption = offsetForCaption;
    }

    public void enableKenBurns(boolean enabled) {
        _kenBurnsEnabled = enabled;
    }

    public void autoStartKenburns(boolean autoStart) {
        _autoStartKenburns = autoStart;
        if (autoStart) {
            post(_startKenBurnsRunnable);
        }
    }

    public boolean isKenBurnsActivated() {
        return _type == LEImageType.KenBurns && _kenBurnsEnabled && _layoutElementDescription != null && _layoutElementDescription.getKenBurnsMsDuration() > 0;
    }

    public boolean isKenBurnsReady() {
        // The width is zero before the first layout, so a start posted that early does nothing.
        return _imageView.getDrawable() != null && _imageView.getWidth() > 0;
    }

    public void startDelayedAnimationKenburns() {
        // Cancelling first leaves only one delayed start pending; the 375 ms delay matches the
        // fade length in setVisibilityWithAnimation.
        removeCallbacks(_startKenBurnsRunnable);
        postDelayed(_startKenBurnsRunnable, 375);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_autoStartKenburns) {
            post(_startKenBurnsRunnable);
        }
    }

    @Override
    public void preload() {
    }

    @Override
    public void load() {
        setVisibility(getDPVisibility() ? VISIBLE : INVISIBLE);
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());
        showImage(_layoutElementDescription.getFilePath());

        // The old caption is removed first, so repeated loads never stack captions.
        removeView(_caption);
        String caption = _layoutElementDescription.getCaption();
        if (_offsetForCaption >= 0 && caption != null && caption.length() > 0) {
            _caption = new TextView(getContext());
            _caption.setText(caption);
            _caption.setTextColor(Color.WHITE);
            // An alpha of 150 out of 255 leaves the dark strip partly see-through.
            _caption.setBackgroundColor(Color.argb(150, 50, 50, 50));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.bottomMargin = _offsetForCaption;
            addView(_caption, params);
        }
    }

    /**
     * Decodes the file, reduced to about the screen's size unless the best quality is kept.
     */
    protected void showImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (!_bestQualityKept) {
            // This pass reads only the dimensions into outWidth and outHeight and allocates no
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int sampleSize = 1;
            // Doubling continues while one more halving still covers the screen in both axes. A
            // 4320 x 7680 file on a 1080 x 1920 screen gives 2, then 4, then stops since 540 <
            // 1080, and decodes at 1080 x 1920.
            while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
                sampleSize *= 2;
            }
            // Fresh options drop inJustDecodeBounds, which would otherwise return no bitmap.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            Log.w("LEImage", "Cannot load image " + filePath);
        }
        // A failed decode still reaches this line with null, which clears the previous image.
        _imageView.setImageBitmap(bitmap);
    }

    /**
     * Frees the bitmap.
     */
    @Override
    public void destroy() {
        removeCallbacks(_startKenBurnsRunnable);
        if (getKenBurnsImageView() != null) {
            getKenBurnsImageView().stopAnimationWithCurrent();
        }
        // Clearing the drawable releases the view's hold on the bitmap.
        _imageView.setImageDrawable(null);
    }

    /**
     * Grays the image while it is pressed.
     */
    public void enableColorFilter() {
        // MULTIPLY with gray darkens every pixel by the same factor.
        _imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }

    public void disableColorFilter() {
        _imageView.clearColorFilter();
    }

    public void onSelectionChange(boolean selected) {
    }

    /**
     * Full screen belongs to images collections; a single image has none.
     */
    public void runFullscreenMode() {
        Log.d("LEImage", "FullScreen isn't allowed.");
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }
}
