/*
 * Adds nothing to IssueActionPanelView: it passes the context and layout id to the base panel,
 * giving grid cells their own panel type.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;

import com.ralvavan.dp.template.kiosk.ui.IssueActionPanelView;

/**
 * Action panel of a grid cell.
 */
public class GridIssueActionPanelView extends IssueActionPanelView
{
    public GridIssueActionPanelView(Context context, int layoutId)
    {
        super(context, layoutId);
    }
}
