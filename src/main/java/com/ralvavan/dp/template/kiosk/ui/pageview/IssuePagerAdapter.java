/*
 * Feeds a ViewPager with one page per item. instantiateItem builds a view of the given class by
 * reflection, binds its issue and listener, and records it by position in _liveViews. That map
 * lets setListener, onPageSelected and getItemPosition reach the pages that exist, so
 * notifyDataSetChanged re-binds live pages still in range instead of rebuilding them. Items are
 * cast to IssueKiosk and views to IssueView and IPageItem, so itemViewClass must be both and have
 * a public (Context) constructor.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.v4.IPageItem;

import java.util.List;

/**
 * Pager adapter over the issue list: one itemViewClass page (built with its (Context) constructor) per issue.
 * A data set change re-binds the live pages in place.
 */
public class IssuePagerAdapter<T> extends PagerAdapter
{
    private Context _context;
    private List<T> _items;
    private Class<?> _itemViewClass;
    private IssueView.IssueActionListener _listener;
    private SparseArray<View> _liveViews = new SparseArray<View>();
    /**
     * Position of the highlighted page; pages created later compare their position against it.
     */
    private int _currentPosition;

    public IssuePagerAdapter(Context context, List<T> items, Class<?> itemViewClass)
    {
        _context = context;
        _items = items;
        _itemViewClass = itemViewClass;
    }

    public void setListener(IssueView.IssueActionListener listener)
    {
        _listener = listener;
        for (int i = 0; i < _liveViews.size(); i++)
        {
            ((IssueView) _liveViews.valueAt(i)).setIssueActionListener(listener);
        }
    }

    @Override
    public int getCount()
    {
        return _items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view;
        try
        {
            // getConstructor only finds a public constructor taking exactly a Context.
            view = (View) _itemViewClass.getConstructor(Context.class).newInstance(_context);
        }
        catch (Exception e)
        {
            // A class without that constructor fails here, on the first page, as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        ((IssueView) view).setIssueActionListener(_listener);
        ((IssueView) view).updateModel((IssueKiosk) _items.get(position));
        ((IPageItem<?>) view).highLightAsCurrentItem(position == _currentPosition);
        container.addView(view);
        _liveViews.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
        // Only a map entry that still points at this view is dropped, since the position may
        // already hold a newer view.
        if (_liveViews.get(position) == object)
        {
            _liveViews.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    /**
     * Live pages still in range take their issue again and stay; the others go.
     */
    @Override
    public int getItemPosition(Object object)
    {
        int index = _liveViews.indexOfValue((View) object);
        // Example: after the list shrinks from 5 to 3 items, a live page at key 4 gets
        // POSITION_NONE and is removed, while the page at key 1 takes item 1 again and stays.
        int position = index < 0 ? -1 : _liveViews.keyAt(index);
        if (position < 0 || position >= getCount())
        {
            if (index >= 0)
            {
                _liveViews.removeAt(index);
            }
            return POSITION_NONE;
        }
        ((IssueView) object).updateModel((IssueKiosk) _items.get(position));
        return position;
    }

    /** Highlights the page at position, dims the others. */
    public void onPageSelected(int position)
    {
        _currentPosition = position;
        for (int i = 0; i < _liveViews.size(); i++)
        {
            ((IPageItem<?>) _liveViews.valueAt(i)).highLightAsCurrentItem(_liveViews.keyAt(i) == position);
        }
    }
}
