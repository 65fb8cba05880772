/*
 * Custom view that paints a caller-managed list of drawables on its canvas.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

public class DrawableListView extends View
{
    private ArrayList<Drawable> _drawables;

    public DrawableListView(Context context)
    {
        super(context);
        _drawables = new ArrayList<Drawable>();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        for (int i = 0, count = _drawables.size(); i < count; i++)
        {
            Drawable d = _drawables.get(i);
            // Drawn in insertion order, so later drawables paint over earlier ones; each one draws
            // within its own bounds, which the caller must set.
            d.draw(canvas);
        }
    }

    public void clearDrawables()
    {
        _drawables.clear();
    }

    public void addDrawable(Drawable drawable)
    {
        _drawables.add(drawable);
    }
    
    /**
     * Returns the live list, so changes to it show on the next draw.
     */
    public ArrayList<Drawable> getDrawables()
    {
        return _drawables;
    }
}
