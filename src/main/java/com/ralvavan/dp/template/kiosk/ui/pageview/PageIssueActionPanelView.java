/*
 * Extends the shared action panel for page cells. setDualProgressBar hides the panel's own
 * progress bar and stores the cell's bar in its place. adjustLayout aligns the buttons of every
 * state panel to the screen orientation.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.template.kiosk.ui.IssueActionPanelView;

/**
 * Action panel of a page cell; the cell's own dual progress bar replaces the panel's.
 */
public class PageIssueActionPanelView extends IssueActionPanelView
{
    public PageIssueActionPanelView(Context context, int layoutId)
    {
        super(context, layoutId);
    }

    public void setDualProgressBar(ProgressBar dualProgressBar)
    {
        if (_dualProgressView != null)
        {
            // The replaced bar is hidden so only the cell's bar stays visible.
            _dualProgressView.setVisibility(View.GONE);
        }
        _dualProgressView = dualProgressBar;
    }

    /**
     * The panel sits right of the cover in landscape (buttons to the left) and under it in portrait (to the right).
     */
    public void adjustLayout(int orientation)
    {
        int gravity = (orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
        LinearLayout[] panels = { _panelStateLoading, _panelStateBuy, _panelStateDownload, _panelStateCancelDL, _panelStateRead };
        for (LinearLayout panel : panels)
        {
            // A state panel missing from the layout is null and is skipped.
            if (panel != null)
            {
                panel.setGravity(gravity);
            }
        }
    }
}
