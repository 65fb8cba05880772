package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.utils.DeviceUtils;
import com.focusmediacom.ecotraveller.android.R;

/**
 * Sub activity base class, used for activitie's style management and to display dialog 
 * adapter depending on the device type (phone/tablet).
 */
public abstract class KioskBaseDialogActivity extends Activity implements View.OnTouchListener {

	private LinearLayout _glassPane;
	protected boolean interfaceEnable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Tablet = dialog form
		// Phone = Activity
		if (DeviceUtils.getDeviceType(this) != DeviceUtils.DeviceType.TABLET) {
			// requestWindowFeature must come before any content is set, which is why it precedes
			// buildUI.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
		buildUI();
		refreshUI();
		// onCreate always ends with the spinner hidden.
		setSpinnerVisibility(false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// If we have been touch outside the dialog (for tablets architecture), close it.
		super.onTouchEvent(event);
		// From API 11 on, a touch reaching the activity itself finishes it on a tablet while the
		// interface is enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && interfaceEnable
				&& DeviceUtils.getDeviceType(this) == DeviceUtils.DeviceType.TABLET) {
			finish();
		}
		return true;
	}
	
	
	protected void buildUI() {
		// glass screen
		// define the lock "pane" for touch operations
		_glassPane = new LinearLayout(this);
		_glassPane.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// A light translucent white pane (alpha 150) covering the form.
		_glassPane.setBackgroundColor(Color.argb(150, 250, 250, 250));
		_glassPane.setGravity(Gravity.CENTER);
		_glassPane.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { return true; } });
		_glassPane.setVisibility(View.GONE);
		ProgressBar spinner = new ProgressBar(this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		_glassPane.addView(spinner);
		
		// The pane is attached only if the layout set by this point contains form_content.
		// Otherwise showing it on a tablet changes nothing on screen.
		ViewGroup formContener = (ViewGroup) findViewById(R.id.form_content);		
		if (formContener != null) {
			formContener.addView(_glassPane);
			formContener.bringChildToFront(_glassPane);
		}
	}
	
	/**
	 * Refresh UI
	 */
	abstract protected void refreshUI();
	
	/**
	 * Set interface status 
	 * @param enable if true, a tap outside closes the activity
	 */
	protected void setInterfaceEnable(boolean enable) {
		this.interfaceEnable = enable;
		refreshUI();
	}
	
	public void setSpinnerVisibility(boolean visible) {
		// Non-tablets use the title-bar progress requested in onCreate; tablets use the glass
		// pane.
		if (DeviceUtils.getDeviceType(this) != DeviceUtils.DeviceType.TABLET) {
			setProgressBarIndeterminateVisibility(visible);
		}
		else {
			if (visible) {
				// show progress bar 
				_glassPane.removeAllViews();
				ProgressBar spinner = new ProgressBar(this);
				spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				_glassPane.addView(spinner);
				_glassPane.setVisibility(View.VISIBLE);
			}
			else {
				_glassPane.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While the interface is disabled, taps here do not close the activity. Returning false
		// lets the event continue to other handlers.
		if (interfaceEnable) {
			finish(); // activity finish
		}
		return false;
	}

}
