package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

public class DrawableListView extends View
{
    private ArrayList<Drawable> _todraw;

    public DrawableListView(Context context)
    {
        super(context);
        _todraw = new ArrayList<Drawable>();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Drawables are painted in insertion order, so later ones cover earlier ones, each at its
        // own bounds.
        for (int i = 0, count = _todraw.size(); i < count; i++)
        {
            Drawable d = _todraw.get(i);
            d.draw(canvas);
        }
    }

    public void clearDrawables()
    {
        _todraw.clear();
    }

    public void addDrawable(Drawable todraw)
    {
        // Adding does not invalidate; redraw must be requested separately.
        _todraw.add(todraw);
    }
    
    public ArrayList<Drawable> getDrawables()
    {
        return _todraw;
    }
}
