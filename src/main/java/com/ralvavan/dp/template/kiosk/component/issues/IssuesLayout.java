/*
 * Builds a vertical issue screen. At the top is a warnings banner, then a display mode button,
 * then a container that fills the rest. The container holds the grid/page switcher with an
 * empty-list message over it. The controller supplies issues through `setIssues`. `refresh`
 * redraws the cells, shows the empty message when there are no issues, and adds or removes the
 * warnings for connectivity and external storage. `buildIssueList` must be called before
 * `setIssues`, `refresh` or `showDisplayMode`, since they use the switcher it creates.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.KioskApplicationUtils;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.Internet;
import com.focusmediacom.ecotraveller.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue list screen: the warnings banner, the display mode button used when the action bar hides its own
 * (phone portrait), and the grid/page switcher with its empty message.
 */
public class IssuesLayout extends LinearLayout
{
    private KioskController _kioskController;
    private ErrorView _errorView;
    private DisplayModeButton _displayModeButton;
    private FrameLayout _listContainer;
    private TextView _emptyView;
    private ListIssueViewSwitcher _switcher;
    /**
     * `setIssues` refills this same list instead of replacing it; it is the list handed to the
     * switcher.
     */
    private List<Issue> _issues = new ArrayList<Issue>();

    public IssuesLayout(Context context, KioskController kioskController)
    {
        super(context);
        _kioskController = kioskController;
        setOrientation(VERTICAL);

        _errorView = new ErrorView(context);
        _errorView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Warnings appear and disappear on every `refresh`, without animation.
        _errorView.setAnimationEnable(false);
        addView(_errorView);

        _displayModeButton = new DisplayModeButton(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, KioskActionTab.ITEM_HEIGHT);
        buttonParams.gravity = Gravity.RIGHT;
        _displayModeButton.setLayoutParams(buttonParams);
        addView(_displayModeButton);
        // Set once at build time; rotation updates it through `onConfigurationChanged`.
        updateDisplayModeButton();

        _listContainer = new FrameLayout(context);
        // Zero height with weight 1 gives the list all the height left below the banner and the
        // button.
        _listContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        _emptyView = new TextView(context);
        _emptyView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _emptyView.setGravity(Gravity.CENTER);
        _emptyView.setTextColor(getResources().getColor(R.color.afdptek_public_text_issue));
        _emptyView.setTextSize(18);
        // Hidden until `refresh` finds the issue list empty.
        _emptyView.setVisibility(View.GONE);
        _listContainer.addView(_emptyView);
        addView(_listContainer);
    }

    public KioskController getKioskController()
    {
        return _kioskController;
    }

    public DisplayModeButton getDisplayModeButton()
    {
        return _displayModeButton;
    }

    public void setEmptyMessage(String message)
    {
        _emptyView.setText(message);
    }

    /** Builds the grid/page switcher; its cells report their button clicks to listener. */
    public void buildIssueList(IssueView.IssueActionListener listener)
    {
        // Each call creates a new switcher, so it is meant to run once per layout.
        _switcher = new ListIssueViewSwitcher(getContext(), _issues, listener);
        _switcher.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The grid (child 0) starts on screen, as the switcher's display id says.
        _switcher.setDisplayedChild(0);
        // Inserted at index 0, below the empty view, so the frame draws the empty message on top
        // of the switcher.
        _listContainer.addView(_switcher, 0);
    }

    public void showDisplayMode(int modeId)
    {
        _switcher.showId(modeId);
    }

    public void setIssues(List<Issue> issues)
    {
        _issues.clear();
        // Copies the entries, so later changes to the caller's list do not reach the screen.
        _issues.addAll(issues);
        refresh();
    }

    /** Redraws the cells, the empty message and the warnings. */
    public void refresh()
    {
        _switcher.notifyDataSetChange(-1);
        // Shown exactly when the list holds no issue, over the switcher.
        _emptyView.setVisibility(_issues.isEmpty() ? View.VISIBLE : View.GONE);

        // Re-checked on every `refresh`, so the warning clears as soon as the connection returns.
        if (Internet.checkInternetConnection(getContext()))
            _errorView.removeErrorType(ErrorView.ErrorKioskType.INTERNET_UNVAILABLE);
        else
            _errorView.addErrorType(ErrorView.ErrorKioskType.INTERNET_UNVAILABLE);

        // Any external storage state other than mounted shows the storage warning.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            _errorView.removeErrorType(ErrorView.ErrorKioskType.SDCARD_UNVAILABLE);
        else
            _errorView.addErrorType(ErrorView.ErrorKioskType.SDCARD_UNVAILABLE);
    }

    /** Shown only where the action bar hides its own button. */
    private void updateDisplayModeButton()
    {
        _displayModeButton.setEnableDisplayMode(KioskApplicationUtils.isDevicePhoneVertical(getContext()));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A rotation can turn a phone from portrait to landscape, which changes whether this
        // button is needed.
        updateDisplayModeButton();
    }
}
