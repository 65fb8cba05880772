/*
 * Base for kiosk screens that puts whatever content a subclass sets under a shared action bar,
 * with a translucent glass pane over it that swallows touches while TouchLocker reports a lock.
 * onCreate registers the activity with TouchLocker and builds the containers, so a subclass must
 * call super.onCreate before setContentView, which depends on them. Tab clicks arrive in
 * launchTab, which either starts KioskMainTabActivity for a section or opens the login or
 * subscription screen for a result. onActivityResult then asks KioskController to refresh issues
 * when those screens report a change.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.subscription.KioskSubscribeActivity;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionBar;
import com.focusmediacom.ecotraveller.android.R;

public abstract class KioskBaseActivity extends Activity implements KioskActionBar.KioskActionBarListener, TouchLocker.TouchLockListener
{
	private static final String LOG_TAG = "kioskBaseActivity";
	
	/**
	 * Request codes for the login and subscription screens; onActivityResult tells their results
	 * apart by these distinct values.
	 */
	public static final int REQUEST_LOGIN = 67;
	public static final int REQUEST_SUBSCRIPTION = 68;
	
    // ------------------------------------
    // SECTIONS :
    // ------------------------------------
    public static final int SECTION_ID_STORE = 70;
    /**
     * Section IDs double as the action bar's tab identifiers, and launchTab switches on them.
     */
    public static final int SECTION_ID_LIBRARY = 71;
    public static final int SECTION_ID_WEB = 72;
    public static final int SECTION_ID_ACCOUNT = 73;
    public static final int SECTION_ID_SUBSCRIPTION = 74;
	
    /**
     * Layering built in buildUI: the frame holds the vertical interface container (action bar plus
     * content), with the glass pane stacked over it.
     */
    private FrameLayout _globalContainer;
    private LinearLayout _interfaceContainer;
    private LinearLayout _glassPaneLayout;
    
	protected KioskActionBar _actionBar;
	/**
	 * Tab of the current screen, and launchTab ignores requests for it. Only subclasses can set
	 * it; until then it is 0, which matches no section ID.
	 */
	protected int _currentTabID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each screen starts with a reset lock count, and lock changes are routed to this
		// activity's glass pane.
		TouchLocker.getInstance().resetLockCount();
        TouchLocker.getInstance().setListener(this);
        
        buildUI();
	}
	
    /**
     * Only creates the views; nothing reaches the window until setContentView places them, so
     * setContentView needs these fields built first.
     */
    public void buildUI()
    {
    	_globalContainer = new FrameLayout(this);
    	_globalContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	_globalContainer.setBackgroundResource(R.drawable.afdptek_app_background_repeat);
    	
        _actionBar = new KioskActionBar(this);
        _actionBar.setGravity(Gravity.CENTER_VERTICAL);
        _actionBar.setActionBarListener(this);
        _actionBar.setBackgroundResource(R.drawable.afdptek_actionbar_background);
    	
    	_interfaceContainer = new LinearLayout(this);
    	_interfaceContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	_interfaceContainer.setOrientation(LinearLayout.VERTICAL);
    	
    	_glassPaneLayout = new LinearLayout(this);
    	_glassPaneLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	_glassPaneLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
    	_glassPaneLayout.setGravity(Gravity.CENTER);
    	// Returning true consumes every touch on the pane, so while it is visible the action bar
    	// and content beneath receive none.
    	_glassPaneLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
    	// Hidden by default; onTouchLockStateChanged shows it while locked.
    	_glassPaneLayout.setVisibility(View.GONE);
    }
    

    @Override
    public void setContentView(View v)
    {
    	// Both containers are emptied first so a repeated call replaces the content instead of
    	// stacking it. This also detaches the reused action bar and interface container before
    	// they are added again, since a view can have only one parent.
    	_interfaceContainer.removeAllViews();
    	_interfaceContainer.addView(_actionBar);
    	_interfaceContainer.addView(v);
    	
    	_globalContainer.removeAllViews();
    	_globalContainer.addView(_interfaceContainer);
    	_globalContainer.addView(_glassPaneLayout);
    	// The pane is added last and brought to front, so it draws above the interface and
    	// receives touches before it.
    	_globalContainer.bringChildToFront(_glassPaneLayout);
    	
        super.setContentView(_globalContainer);
    }

    @Override
    public void setContentView(int ressourceID)
    {
        LayoutInflater inflater =(LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the root layout params from XML. The view then goes
        // under the action bar and glass pane like any other content view.
        View v = inflater.inflate(ressourceID, null);
        setContentView(v);
    }

    @Override
    public void launchTab(int tabId)
    {
        // Selecting the already current tab is ignored. The action bar highlight changes before
        // the target is known, including for account and subscription, which open as separate
        // screens.
        if (tabId != _currentTabID){
        	_actionBar.setSelectedTab(tabId);
            // Launch activity corresponding to the tab
            Intent i = null;
            switch (tabId){
                case SECTION_ID_STORE:{
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing KioskMainTabActivity in the task
                    // and drops activities above it rather than stacking new copies.
                    i = new Intent(this, KioskMainTabActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra(KioskMainTabActivity.EXTRA_TAB_ID, tabId);
                    break;
                }

                case SECTION_ID_LIBRARY:{
                    i = new Intent(this, KioskMainTabActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra(KioskMainTabActivity.EXTRA_TAB_ID, tabId);
                    // Only the library section asks for the grid display mode.
                    i.putExtra(KioskMainTabActivity.EXTRA_DEFAULT_DISPLAYMODE, ListIssueViewSwitcher.DISPLAY_MODE_GRID);
                    break;
                }

                case SECTION_ID_WEB:{
                    i = new Intent(this, KioskMainTabActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra(KioskMainTabActivity.EXTRA_TAB_ID, tabId);
                	break;
                }
                
                case SECTION_ID_ACCOUNT:{
            		//start login activity
                	openAccountDialog();
                	
            		// Account returns here, so it neither starts an intent nor logs.
            		return;
                }
                case SECTION_ID_SUBSCRIPTION:{
                	//start subscription dialog
                	openSubscribeDialog();
                	break;
                }
            }
            if (i != null) {
                startActivity(i);
                // The fade pair replaces the default window transition for the section switch.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            else
            {
				Log.w("KioskActivity", " switching to unknown TAB : id = " + tabId);
            }
        }
    }

    private void openSubscribeDialog() {
    	Intent i = new Intent(this, KioskSubscribeActivity.class);
    	startActivityForResult(i, REQUEST_SUBSCRIPTION);
	}

	private void openAccountDialog()
    {
    	Intent i = new Intent(this, KioskLoginActivity.class);
    	startActivityForResult(i, REQUEST_LOGIN);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Linked, unlinked and restored login outcomes each lead to an issue refresh; other result
    	// codes are ignored.
    	if (requestCode == REQUEST_LOGIN)
    	{
    		if (resultCode == KioskLoginActivity.ACTIVITY_RESULT_NOW_LINKED)
    		{
    			performAccountLinked();
    		}
    		else if (resultCode == KioskLoginActivity.ACTIVITY_RESULT_NOW_UNLINKED)
    		{
    			performAccountUnlinked();
    		}
    		else if (resultCode == KioskLoginActivity.ACTIVITY_RESULT_NOW_RESTORED)
    		{
    			performAccountRestored();
    		}
		}
    	
    	if (requestCode == KioskBaseActivity.REQUEST_SUBSCRIPTION)
    	{
    		// A subscription refreshes issues only when the subscription screen returns RESULT_OK.
    		if (resultCode == RESULT_OK) {
    			KioskController.getInstance(this).updateIssues();
    		}
    	}
    	
    	// The superclass still receives every result, including the ones handled above.
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public and non-final, so a subclass may override any of the three account handlers; here
     * each just reloads issues.
     */
    public void performAccountLinked(){
    	KioskController.getInstance(this).updateIssues();
    }
    
    public void performAccountUnlinked(){
    	KioskController.getInstance(this).updateIssues();
    }
        
    public void performAccountRestored(){
    	KioskController.getInstance(this).updateIssues();
    }

	@Override
	public void onTouchLockStateChanged(final boolean locked) {
		// Posting to the pane runs the change on the UI thread, so lock state may be reported from
		// any thread.
		_glassPaneLayout.post(new Runnable() {
			
			@Override
			public void run() {
				if (locked) {
					// A fresh spinner replaces any earlier one on each lock, so repeated lock
					// notifications never stack spinners.
					_glassPaneLayout.removeAllViews();
					ProgressBar spinner = new ProgressBar(KioskBaseActivity.this);
					spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					_glassPaneLayout.addView(spinner);
					_glassPaneLayout.setVisibility(View.VISIBLE);
				}
				else {
					_glassPaneLayout.setVisibility(View.GONE);
				}
			}
		});
	}
}
