/*
 * Displays a bitmap through an image matrix that maps the whole bitmap into a sub-rectangle of the
 * view, where that rectangle is given as fractions of the view's width and height. The scale type
 * is locked to MATRIX. The bitmap's size comes from setImageBitmap and the view's size from
 * onSizeChanged, and the matrix is rebuilt once both are known. On the first such rebuild after
 * construction or reset(), the scale and scaled size of the fitted image are recorded.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

public class CropImageView extends ImageView
{
    /**
     * Content area as fractions of the view size; the default (0,0,1,1) covers the whole view.
     */
    protected RectF     _relativeContentRect = new RectF(0f, 0f, 1f, 1f);

    protected int       _viewWidth           = 0;
    protected int       _viewHeight          = 0;
    protected int       _imgWidth;
    protected int       _imgHeight;
    protected Matrix.ScaleToFit _fitMode            = Matrix.ScaleToFit.CENTER;
    /**
     * Bitmap bounds in pixels, the source rectangle of the matrix; rebuilt only when a positive
     * size is applied.
     */
    protected RectF     _originRect          = new RectF();
    protected RectF     _destRect            = new RectF();

    /**
     * Reused buffer for reading matrix values, so no array is allocated on each transform.
     */
    protected float[]   _matrixRecycle       = new float[9];

    protected Matrix       _currentCropMatrix;

    // references the width of the image if "fit" matrix transform was applied
    protected float           _fitImgWidth;
    // references the height of the image if "fit" matrix transform was applied
    protected float           _fitImgHeight;

    // references the transform of the image if "fit" matrix transform was applied
    protected float           _fitImgScaleX;
    // references the transform of the image if "fit" matrix transform was applied
    protected float           _fitImgScaleY;


    public CropImageView(Context context)
    {
        super(context);

        super.setScaleType(ScaleType.MATRIX);

        _currentCropMatrix = new Matrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType)
    {
        // keep only matrix scale type for cropping !
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        if (bm != null)
        {
            applySize(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        }
        else
        {
            applySize(0, 0);
        }
    }

    /**
     * If the view has not been measured yet, the transform waits for onSizeChanged. A zero width
     * or height leaves _originRect as it was.
     */
    protected void applySize(int width, int height)
    {
        _imgWidth = width;
        _imgHeight = height;

        if (_imgWidth > 0 && _imgHeight > 0 )
        {
            _originRect = new RectF(0f, 0f, _imgWidth, _imgHeight);

            if (_viewWidth > 0 && _viewHeight > 0)
            {
                applyTransform(_viewWidth, _viewHeight);
            }
        }
    }

    /**
     * Clearing _fitImgWidth lets the next applyTransform record the fit scale again. The matrix is
     * not reapplied here.
     */
    public void reset()
    {
        _currentCropMatrix.reset();
        _fitImgWidth = 0f;
        _fitImgHeight = 0;

        _imgWidth = 0;
        _imgHeight = 0;
        _relativeContentRect.set(0f, 0f, 1f, 1f);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        _viewWidth = w;
        _viewHeight = h;

        applyTransform(w, h);
    }

    protected void applyTransform()
    {
        applyTransform(getWidth(), getHeight());
    }

    public void setMatrixFitMode(Matrix.ScaleToFit fit)
    {
        _fitMode = fit;
    }

    public Matrix.ScaleToFit getFitMode()
    {
        return _fitMode;
    }

    /**
     * Example: relative rect (0.5,0,1,1) in a 200x100 view gives dest (100,0,200,100); a 400x100
     * bitmap with CENTER scales by min(100/400,100/100)=0.25, so the fit size is 100x25. If the
     * relative rect is empty, the previous matrix is applied again unchanged.
     */
    protected void applyTransform(int w, int h)
    {
        if (!_relativeContentRect.isEmpty())
        {
            _currentCropMatrix.reset();

            _destRect.left = _relativeContentRect.left * w;
            _destRect.top = _relativeContentRect.top * h;

            _destRect.right = _destRect.left + (_relativeContentRect.width() * w);
            _destRect.bottom = _destRect.top + (_relativeContentRect.height() * h);

            _currentCropMatrix.setRectToRect(_originRect, _destRect, _fitMode);

            // lets memorise and save some values regarding to the current "fit"
            // transform beeing applied...
            if (_fitImgWidth <= 0f && _imgWidth > 0 && _imgHeight > 0)
            {
                _currentCropMatrix.getValues(_matrixRecycle);
                _fitImgScaleX = _matrixRecycle[Matrix.MSCALE_X];
                _fitImgScaleY = _matrixRecycle[Matrix.MSCALE_Y];

                _fitImgWidth = _imgWidth * _fitImgScaleX;
                _fitImgHeight = _imgHeight * _fitImgScaleY;
            }
        }

        super.setScaleType(ScaleType.MATRIX);
        setImageMatrix(_currentCropMatrix);

        invalidate();
    }

    /**
     * Takes effect only on the next applyTransform, for example the next size change or bitmap.
     */
    public void setRelativeContentRect(RectF relativeRect)
    {
        _relativeContentRect.set(relativeRect);
    }

    public RectF getRelativeContentRect()
    {
        return _relativeContentRect;
    }

    /**
     * Converts pixel coords to fractions of the bitmap size. Example: a 400x200 bitmap and rect
     * (100,50,300,150) give (0.25,0.25,0.75,0.75).
     */
    public void setAbsoluteContentRect(RectF absContentRect)
    {
        if (_imgWidth == 0 || _imgHeight == 0)
        {
            throw new IllegalStateException("setAbsoluteContentRect() need a bitmap to be set in order to compute relative coords !");
        }

        _relativeContentRect.set(absContentRect.left / _imgWidth, absContentRect.top / _imgHeight, absContentRect.right / _imgWidth, absContentRect.bottom / _imgHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }
}
