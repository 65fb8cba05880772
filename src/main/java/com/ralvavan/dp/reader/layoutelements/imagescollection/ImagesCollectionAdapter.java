/*
 * Feeds a list widget from the list it was given, reading the size and items live, so a refill
 * shows once the widget is told the data changed. Every bound view, new or recycled, gets the
 * type, quality flag and caption offset before its model.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.util.List;

/**
 * One ImagesCollectionItem per image of the list it was given (the same list instance, which its
 * owner may refill).
 */
public class ImagesCollectionAdapter extends BaseAdapter {

    private Context _context;
    private List<LEImageDescription> _items;
    private LEImage.LEImageType _type;
    private boolean _bestQualityKept;
    /**
     * -1 until setOffsetForCaption is called. Items only see a new value when they are bound
     * again.
     */
    private int _offsetForCaption = -1;

    public ImagesCollectionAdapter(Context context, List<LEImageDescription> items, LEImage.LEImageType type, boolean bestQualityKept) {
        _context = context;
        _items = items;
        _type = type;
        _bestQualityKept = bestQualityKept;
    }

    public void setOffsetForCaption(int offsetForCaption) {
        _offsetForCaption = offsetForCaption;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across a refill.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView only when it is an item. Every item is created with this adapter's
        // _type, so a recycled one already has the right type.
        ImagesCollectionItem item = convertView instanceof ImagesCollectionItem ? (ImagesCollectionItem) convertView : new ImagesCollectionItem(_context, _type);
        // Both flags are set on every bind, so a recycled item never keeps values from an earlier
        // position.
        item.setBestQualityKept(_bestQualityKept);
        item.setOffsetForCaption(_offsetForCaption);
        item.updateModel(_items.get(position));
        return item;
    }
}
