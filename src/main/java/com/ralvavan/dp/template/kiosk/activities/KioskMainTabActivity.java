/*
 * Hosts a single content component chosen by a tab id: an issue list for the library or store tab,
 * or a web view. On creation and on every new intent, initialization reads the tab and display
 * mode from the intent, builds the component and its controller, makes it the whole content view,
 * marks the tab in the action bar and wires the display-mode buttons. The current
 * IComponentController receives the activity's start, resume and pause calls. The activity also
 * opens the reader for a chosen issue and shows yes/no dialogs for the kiosk controller.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.KioskApplicationUtils;
import com.ralvavan.dp.template.kiosk.KioskConstants;
import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesController;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesLayout;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewController;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewLayout;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.stats.R;
import com.ralvavan.utils.DialogUtils;

public class KioskMainTabActivity extends KioskBaseActivity implements IssuesController.IssueActionListener, KioskController.KioskDialogListener
        , DisplayModeButton.DisplayModeListener{

    //////////////////////////////////////////////
    // Class Constants
    //////////////////////////////////////////////
    public static final int REQUEST_CODE_PLAYER = 77;

    //////////////////////////////////////////////
    // Intent Constants
    //////////////////////////////////////////////
    public static final String EXTRA_TAB_ID = "extra_tab";
    /**
     * Extra holding the issue id.
     */
    public static final String EXTRA_ISSUE_ID = "extra_issueId";
    /**
     * Extra holding the display mode to show at start. A missing value, or any value at or below
     * zero, falls back to the saved default mode.
     */
    public static final String EXTRA_DEFAULT_DISPLAYMODE = "extra_displayMode";


    //////////////////////////////////////////////
    // MEMBER
    //////////////////////////////////////////////

    private ViewGroup _componentLayout;
    /**
     * Controller of the component currently shown. It is replaced on each initialization and
     * receives the lifecycle calls.
     */
    private IComponentController _componentController;

    /**
     * Up to two display-mode buttons, one in the action bar and one in the issue layout. Either
     * may be null, and showDisplayMode keeps both on the same mode.
     */
    private DisplayModeButton _displayModeButtonFromActionBar;
    private DisplayModeButton _displayModeButtonFromIssuesLayout;
    /**
     * Mode that configDisplayMode applies, taken from the intent or from the saved settings by
     * readIntent.
     */
    private int _extraDisplayMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The store tab and grid mode set below are only defaults; readIntent overwrites them when
		// the intent carries extras.
		super.onCreate(savedInstanceState);

        // store tab
        _currentTabID = SECTION_ID_STORE;
        _extraDisplayMode = ListIssueViewSwitcher.DISPLAY_MODE_GRID;

        // Starts with no issue-layout button; buildContentTab sets one for the library and store
        // tabs.
        _displayModeButtonFromIssuesLayout = null;

        initialization(getIntent());
	}

    @Override
    protected void onStart() {
        super.onStart();
        // The component controller is created during onCreate, so it is always set by the time
        // onStart runs.
        _componentController.onStart();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///// Kiosk Initialization
    public void initialization(Intent intent) {

        // Must run first: buildContentTab switches on the tab id and configDisplayMode applies the
        // mode that readIntent sets.
        readIntent(intent);

        buildContentTab();
        configActionBar();
        configDisplayMode();

        KioskController.getInstance(this).updateContext(this);

    }

    private void buildContentTab() {

        IssuesLayout layout;
        WebViewLayout webViewLayout;
        IssuesController issuesController;
        WebViewController webViewController;

        // Any tab id other than the library or web id, including an unknown one, builds the store
        // list.
        switch (_currentTabID) {
            case SECTION_ID_LIBRARY:
                //Library
                layout = new IssuesLayout(this, KioskController.getInstance(this));
                layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setEmptyMessage(getString(R.string.use_the_store_tab_to_purchase_issues__they_will_then_appear_in_your_library_));

                issuesController = new IssuesController(layout);
                issuesController.initialize(IssuesController.SectionType.LIBRARY, this, this);
                // The issue layout carries its own display-mode button, which configDisplayMode
                // wires and shows on the store tab only.
                _displayModeButtonFromIssuesLayout = layout.getDisplayModeButton();

                _componentLayout = layout;
                _componentController = issuesController;

                break;
            case SECTION_ID_WEB:
                //Web view
                webViewLayout = new WebViewLayout(this);
                webViewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webViewController = new WebViewController(webViewLayout);
                // The web view tab sets no issue-layout button.
                webViewController.initialize();

                _componentLayout = webViewLayout;
                _componentController = webViewController;

                break;


            default:

                //Store
                layout = new IssuesLayout(this, KioskController.getInstance(this));
                layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setEmptyMessage(getString(com.focusmediacom.ecotraveller.android.R.string.afdptek_issues_empty));
                issuesController = new IssuesController(layout);
                issuesController.initialize(IssuesController.SectionType.STORE, this, this);
                _displayModeButtonFromIssuesLayout = layout.getDisplayModeButton();

                _componentLayout = layout;
                _componentController = issuesController;

                break;
        }

        // Replaces the whole content view, so the component from an earlier initialization is no
        // longer shown.
        setContentView(_componentLayout);
    }

    private void configActionBar() {
        // Highlights the tab that was actually built, which may be the store after readIntent's
        // fallback.
        _actionBar.setSelectedTab(_currentTabID);
    }

    private void configDisplayMode() {

        // The action bar may have no display-mode button, in which case only the issue-layout
        // button is wired.
        _displayModeButtonFromActionBar = _actionBar.getDisplayModeButton();
        if(_displayModeButtonFromActionBar != null) {
            _displayModeButtonFromActionBar.setDisplayModeListener(this);
            // The display-mode buttons are shown only on tab 70. Any other id hides them.
            if(_currentTabID != SECTION_ID_STORE) {
                _displayModeButtonFromActionBar.setVisibility(View.GONE);
            } else {
                _displayModeButtonFromActionBar.setVisibility(View.VISIBLE);
            }
        }

        if(_displayModeButtonFromIssuesLayout != null) {
            _displayModeButtonFromIssuesLayout.setDisplayModeListener(this);
            if(_currentTabID != SECTION_ID_STORE) {
                _displayModeButtonFromIssuesLayout.setVisibility(View.GONE);
            } else {
                _displayModeButtonFromIssuesLayout.setVisibility(View.VISIBLE);
            }
        }

        // Applies the mode from the intent or settings without saving it: only the user's choice
        // becomes the stored default.
        showDisplayMode(_extraDisplayMode);
    }


	//////////////////////////////////////////////
    // ACTIVITY LIFECYCLE
    //////////////////////////////////////////////

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent rebuilds the content, so one activity instance can switch tabs and modes.
        initialization(intent);
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Forwards the resume to the controller of the component currently shown.
        _componentController.onResume();
	}

    @Override
    protected void onPause() {
        _componentController.onPause();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///// TAB INTENT
    private void readIntent(Intent intent){

        // Without extras the tab id is left as it was, so a new intent with no extras rebuilds the
        // same tab and takes only the saved display mode.
        if (intent != null && intent.getExtras() != null) {

            // A missing extra gives the store tab.
            _currentTabID = intent.getExtras().getInt(EXTRA_TAB_ID, SECTION_ID_STORE);

            // The library is enabled only when this resource string is exactly "true"; any other
            // value sends a library request to the store tab.
            boolean libTabEnable = getResources()
                    .getString(com.focusmediacom.ecotraveller.android.R.string.afdptek_public_lib_tab_enable).equals("true");

            // fall back to the store tab when the library tab is disabled
            if (_currentTabID == SECTION_ID_LIBRARY && !libTabEnable) {
                _currentTabID = SECTION_ID_STORE;
            }

            // getInt without a default returns 0 when the extra is absent. That result, like any
            // value at or below zero, falls back to the saved default mode.
            int displayMode = intent.getExtras().getInt(EXTRA_DEFAULT_DISPLAYMODE);

            if(displayMode <= 0){
                displayMode = SettingsManager.getInstance(this).getDefaultDisplayMode();
            }
            _extraDisplayMode = displayMode;
        } else {
            _extraDisplayMode = SettingsManager.getInstance(this).getDefaultDisplayMode();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///// READER
    @Override
    public void onStartReader(Issue issue) {

        // Opens the reader on the issue's local file, passing the hash stored for that issue id.
        String issueId = issue.getId();

        String zaveIssuePath = KioskConstants.buildIssueFilePath((KioskApplication) getApplicationContext(), issueId);
        String hash = SettingsManager.getIssueHash(this, issueId);

        startActivity(KioskApplicationUtils.getReaderIntent(this, zaveIssuePath, hash, issueId));
    }

    ///////////////////////////////////////////////////////////////////////////
    ///// KIOSK DIALOG LISTENER

    @Override
    public void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener){
        // Same dialog as the login screen's questions, with this app's own yes and no labels.
        DialogUtils.showSimpleQuestionDial(this,resourceIconID,title,content,getString(com.focusmediacom.ecotraveller.android.R.string.afdptek_dialog_yes),getString(com.focusmediacom.ecotraveller.android.R.string.afdptek_dialog_no),dialogListener);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///// Display Mode Listener

    @Override
    public void onDisplayModeActivated(int modeID) {

        // save the selected mode as the default one
        SettingsManager.getInstance(this).setDefaultDisplayMode(modeID);
        // Only a choice made through a button is saved; the mode applied in configDisplayMode is
        // shown but not stored.
        showDisplayMode(modeID);
    }

    /**
     * Updates every button that exists, then switches the layout only when the current component
     * is an issue list; the web view ignores the mode.
     */
    private void showDisplayMode(int modeID) {
        if(_displayModeButtonFromActionBar != null)
            _displayModeButtonFromActionBar.setSelectedDisplayMode(modeID);
        if(_displayModeButtonFromIssuesLayout != null)
            _displayModeButtonFromIssuesLayout.setSelectedDisplayMode(modeID);

        if(_componentController instanceof IssuesController) {
            ((IssuesController) _componentController).changeToDisplayMode(modeID);
        }
    }

}
