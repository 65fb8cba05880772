/*
 * Connects a store or library tab to the `KioskController`. `initialize` must run first: it builds
 * the layout's switcher and registers this object as the switcher's button listener. The component
 * registers with the controller on resume and reloads its issues at that point. It unregisters on
 * pause. Buy, download, cancel and delete clicks become controller calls. Read is handed to the
 * tab's own listener.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.view.View;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.IssueView;

/**
 * Store or library tab: fills its IssuesLayout with the issues of its section and turns the issue buttons into
 * KioskController actions.
 */
public class IssuesController implements IComponentController, IssueView.IssueActionListener
{
    public enum SectionType
    {
        STORE, LIBRARY
    }

    /**
     * Lets the host open the reader, which this controller does not do itself.
     */
    public interface IssueActionListener
    {
        void onStartReader(Issue issue);
    }

    private IssuesLayout _layout;
    private KioskController _kioskController;
    private SectionType _section;
    private IssueActionListener _issueActionListener;
    private KioskController.KioskDialogListener _dialogListener;

    public IssuesController(IssuesLayout layout)
    {
        _layout = layout;
        // Shares the layout's controller, so both act on the same kiosk data.
        _kioskController = layout.getKioskController();
    }

    public void initialize(SectionType section, IssueActionListener issueActionListener, KioskController.KioskDialogListener dialogListener)
    {
        _section = section;
        _issueActionListener = issueActionListener;
        _dialogListener = dialogListener;
        // Must run before `refresh` or `changeToDisplayMode`, which use the switcher built here.
        _layout.buildIssueList(this);
    }

    /** ListIssueViewSwitcher.DISPLAY_MODE_GRID or DISPLAY_MODE_PAGE. */
    public void changeToDisplayMode(int modeId)
    {
        _layout.showDisplayMode(modeId);
    }

    /**
     * @param reload true to read the section's issues again, false to redraw their states only
     */
    public void refresh(boolean reload)
    {
        if (reload)
        {
            // The flag selects library issues when true and store issues when false.
            _layout.setIssues(_kioskController.getIssues(_section == SectionType.LIBRARY));
        }
        else
        {
            _layout.refresh();
        }
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onResume()
    {
        // Registered with the controller only while resumed, then the list is reloaded so it
        // reflects changes made while paused.
        _kioskController.addComponent(this);
        refresh(true);
    }

    @Override
    public void onPause()
    {
        _kioskController.removeComponent(this);
    }

    // ------------------------------------
    // Issue buttons
    // ------------------------------------

    @Override
    public void onBuyButtonClicked(View buttonsPanelView, IssueKiosk issue)
    {
        _kioskController.buyIssue(issue);
    }

    @Override
    public void onDownloadButtonClicked(View buttonsPanelView, IssueKiosk issue)
    {
        _kioskController.downloadIssue(issue);
    }

    @Override
    public void onDownloadCancelButtonClicked(View buttonsPanelView, IssueKiosk issue)
    {
        _kioskController.cancelDownload(issue);
    }

    @Override
    public void onReadButtonClicked(View buttonsPanelView, IssueKiosk issue)
    {
        // Reading is the host's job, so it goes to the listener given in `initialize`.
        _issueActionListener.onStartReader(issue);
    }

    @Override
    public void onDeleteButtonClicked(View buttonsPanelView, IssueKiosk issue)
    {
        // Deletion may need dialogs, which go to the dialog listener given in `initialize`.
        _kioskController.deleteIssue(issue, _dialogListener);
    }

    @Override
    public void onBackgroundClicked(View backgroundView, IssueKiosk issue)
    {
    }
}
