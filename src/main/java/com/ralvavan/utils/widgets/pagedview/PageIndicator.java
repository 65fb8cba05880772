/*
 * Draws one dot drawable repeatedly with half a dot's width between dots, and measures itself from
 * the dot count and padding. setDotCount re-measures and redraws, while setActiveDot only redraws.
 * The active dot looks different only through the drawable's selected state.
 */
package com.ralvavan.utils.widgets.pagedview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralvavan.utils.R;

/**
 * A row of dots, one per page; the active page's dot is drawn in its selected state.
 */
public class PageIndicator extends View
{
    private final Drawable _dot;
    private final int      _spacing;
    private int            _dotCount;
    private int            _activeDot;

    public PageIndicator(Context context)
    {
        super(context);
        _dot = context.getResources().getDrawable(R.drawable.paged_indicator_dot);
        _spacing = _dot.getIntrinsicWidth() / 2;
    }

    public void setDotCount(int dotCount)
    {
        _dotCount = dotCount;
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int activeDot)
    {
        _activeDot = activeDot;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width is n dots plus n-1 gaps plus padding: 5 dots 10px wide with 5px gaps give 70px
        // before padding, and zero dots give only the padding.
        int width = _dotCount * _dot.getIntrinsicWidth() + Math.max(0, _dotCount - 1) * _spacing + getPaddingLeft() + getPaddingRight();
        int height = _dot.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = _dot.getIntrinsicWidth();
        int h = _dot.getIntrinsicHeight();
        // the row of dots is centred in the view
        int x = (getWidth() - _dotCount * w - Math.max(0, _dotCount - 1) * _spacing) / 2;
        int y = (getHeight() - h) / 2;
        for (int i = 0; i < _dotCount; i++)
        {
            // An active index outside 0 to count-1 leaves every dot unselected.
            _dot.setState(i == _activeDot ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            _dot.setBounds(x, y, x + w, y + h);
            _dot.draw(canvas);
            x += w + _spacing;
        }
    }
}
