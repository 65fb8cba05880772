/*
 * Adapts a list of issues to a grid, building each cell through the AFGenAdapter superclass and
 * attaching the one shared IssueActionListener to every cell it returns; every position is
 * reported as enabled.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.List;

public class IssueGridAdapter<Issue> extends AFGenAdapter<Issue> {

    IssueView.IssueActionListener _listener;

    public IssueView.IssueActionListener getListener() {
        return _listener;
    }

    public void setListener(IssueView.IssueActionListener listener) {
        _listener = listener;
    }

    public IssueGridAdapter(Context c, List<Issue> dataItems, Class<?> classItem) {
        super(c, dataItems, classItem);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    // Inject the action listener into each child view

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the cell class given to the constructor to extend IssueView. The
        // listener is set on each call, so recycled cells also pick up the current listener.
        IssueView v = ((IssueView) super.getView(position, convertView, parent));
        v.setIssueActionListener(_listener);

        return v;
    }

}
