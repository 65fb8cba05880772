/*
 * Image view that picks its scale type from the bitmap's aspect ratio: FIT_END when the bitmap is
 * wider than the padded content area, FIT_CENTER otherwise. Both a size change and a new bitmap
 * re-run the choice, and it waits until a ratio and a positive content size are both known.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class FitBottomImageView extends AsyncImageView
{
    /**
     * Width/height of the last non-null bitmap; -1 means no bitmap yet, since a real ratio is
     * always positive.
     */
    private float _imgRatio = -1f;

    private int   _thisImgMaxWidth;
    private int   _thisImgMaxHeight;

    public FitBottomImageView(Context context)
    {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        _thisImgMaxWidth = w - getPaddingLeft() - getPaddingRight();
        _thisImgMaxHeight = h - getPaddingTop() - getPaddingBottom();

        refreshScaleType();
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        if (bm != null)
        {
            // A null bitmap keeps the previous ratio.
            _imgRatio = bm.getWidth() * (1f / bm.getHeight());
        }
        refreshScaleType();
        super.setImageBitmap(bm);
    }


    private void refreshScaleType()
    {
        if (_imgRatio != -1f && _thisImgMaxWidth > 0 && _thisImgMaxHeight > 0)
        {

            // Example: a 400x100 bitmap (ratio 4) in a 300x150 area (ratio 2) is wider, so FIT_END
            // is chosen.
            float contRatio = (_thisImgMaxWidth * 1f / _thisImgMaxHeight);
            if (_imgRatio > contRatio)
            {
                // image wider than the container: stick it to the bottom
                if (!getScaleType().equals(ImageView.ScaleType.FIT_END))
                {
                    setScaleType(ScaleType.FIT_END);
                }
            }
            else
            {
                if (!getScaleType().equals(ImageView.ScaleType.FIT_CENTER))
                {
                    setScaleType(ScaleType.FIT_CENTER);
                }
            }
        }
    }

}
