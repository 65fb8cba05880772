/*
 * Backs a list widget with a List. Count, items and ids come straight from that list, and each row
 * view is built by reflection from the given view class and then filled by updateModel. The
 * adapter holds the caller's list reference, so changes to it appear after notifyDataSetChanged.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list whose item views are instances of one AFIGenItem view class, built through its (Context)
 * constructor and reused when the list gives them back.
 */
public class AFGenAdapter<T> extends BaseAdapter {

    protected Context _context;
    protected List<T> _items;
    protected Class<?> _itemViewClass;

    public AFGenAdapter(Context context, List<T> items, Class<?> itemViewClass) {
        _context = context;
        _items = items;
        _itemViewClass = itemViewClass;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public T getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items move.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            try {
                // The view class needs a public constructor taking only a Context; any reflective
                // failure becomes an IllegalStateException.
                view = (View) _itemViewClass.getConstructor(Context.class).newInstance(_context);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot build item view " + _itemViewClass, e);
            }
        }
        ((AFIGenItem<T>) view).updateModel(getItem(position));
        return view;
    }
}
