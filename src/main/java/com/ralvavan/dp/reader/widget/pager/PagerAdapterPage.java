/*
 * Adapts one article's pages to an adapter view. The article and its layout are chosen once, in
 * the constructor. After that, each position shows one `Page` in a `LayoutPagerPage` view.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.LayoutPagerPage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one article, in the document's best layout for the activity, as LayoutPagerPages.
 */
public class PagerAdapterPage extends BaseAdapter
{
    private ReaderActivity _activity;
    /**
     * Starts empty so that a negative article index yields a count of 0 instead of a null list.
     */
    private List<Page> _pages = new ArrayList<Page>();

    /**
     * An article index of -1 (an article not in the document) gives no page.
     */
    public PagerAdapterPage(ReaderActivity activity, AVEDocument document, int articleIndex)
    {
        _activity = activity;
        if (articleIndex >= 0)
        {
            // The layout is picked per activity, so the same article can give a different page
            // list on another device or screen.
            _pages = document.getArticles().get(articleIndex).getLayout(document.getBestLayout(activity)).getPages();
        }
    }

    @Override
    public int getCount()
    {
        return _pages.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _pages.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled view is reused and only its model swapped; the cast relies on this adapter's
        // views all being `LayoutPagerPage`.
        LayoutPagerPage view = convertView != null ? (LayoutPagerPage) convertView : new LayoutPagerPage(_activity);
        view.updateModel(_pages.get(position));
        return view;
    }
}
