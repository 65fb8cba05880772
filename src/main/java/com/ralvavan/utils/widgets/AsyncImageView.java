/*
 * Shows the image for the most recently set url. A memory hit is drawn at once with no load.
 * Otherwise the default image shows while ImageLoader fetches the image, and the callback checks
 * that the url still matches before drawing it. Only the memory level is checked on the calling
 * thread; storage and network lookups happen on loader threads.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.ImageProcessor;

/**
 * ImageView showing the image at an url, loaded off the main thread and cached (memory and storage). The
 * default image shows until the image arrives; an answer for an url that is no longer the current one is
 * dropped.
 */
public class AsyncImageView extends ImageView
{
    private String         _url;
    private int            _defaultImageResource;
    private ImageProcessor _imageProcessor;

    public AsyncImageView(Context context)
    {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public String getUrl()
    {
        return _url;
    }

    public void setDefaultImageResource(int resId)
    {
        _defaultImageResource = resId;
    }

    public void setImageProcessor(ImageProcessor imageProcessor)
    {
        _imageProcessor = imageProcessor;
    }

    public void setUrl(String url)
    {
        _url = url;
        // The key is built exactly as ImageLoader builds it, from the processor set at this
        // moment, so set the processor before the url.
        Bitmap cached = url == null ? null : GDUtils.getImageCache(getContext()).getFromMemory(ImageLoader.cacheKey(url, _imageProcessor));
        if (cached != null)
        {
            setImageBitmap(cached);
            return;
        }
        if (_defaultImageResource != 0)
        {
            setImageResource(_defaultImageResource);
        }
        if (url != null)
        {
            ImageLoader.loadImage(getContext(), url, _imageProcessor, new ImageLoader.ImageLoaderCallback()
            {
                @Override
                public void onImageLoaded(String loadedUrl, Bitmap bitmap)
                {
                    // Comparing with _url drops answers to earlier calls: a recycled row switched
                    // from url A to url B ignores A's late image. A failed load leaves the default
                    // image in place.
                    if (bitmap != null && loadedUrl.equals(_url))
                    {
                        setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
