/*
 * Builds a two-icon switch between a grid and a page display mode, and reports which one the user
 * picked. Each icon's view id is the mode constant itself, so the touch and click handlers pass
 * `getId()` straight to `setSelectedDisplayMode` and to the listener. A touch only changes which
 * icon looks selected, while a click also notifies the registered `DisplayModeListener`.
 * Visibility is split between an enabled flag and the last requested visibility, so the widget can
 * be forced to GONE and later restored to whatever callers asked for in the meantime.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.focusmediacom.ecotraveller.android.R;

public class DisplayModeButton extends LinearLayout implements View.OnClickListener, View.OnTouchListener
{
	public interface DisplayModeListener
	{
		void onDisplayModeActivated(int displayModeId);
	}

	/**
	 * Marks the two mode icons; the touch and click handlers act only on views carrying this tag.
	 */
	private final static String TAG_ACTION_DISPLAYMODE = "TAG_ACTION_DISPLAYMODE";

	private ImageView _modePage;
	private ImageView _modeGrid;

	private DisplayModeListener _displayModeListener;

	/**
	 * Last visibility requested through `setVisibility`, kept even while disabled so that
	 * re-enabling can restore it.
	 */
	private int _lastVisibility = View.VISIBLE;
	private boolean _isEnabled = true;

	public DisplayModeButton(Context context)
	{
		super(context);
		buildUI();
	}

	protected void buildUI()
	{
		LinearLayout rootLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams displaySubscribeLayoutParams =
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The margins read the static `KioskActionTab.ITEM_PADDING` at build time, so they use
		// whatever value it holds when this widget is constructed.
		displaySubscribeLayoutParams.setMargins(0, KioskActionTab.ITEM_PADDING, 0, KioskActionTab.ITEM_PADDING);
		rootLayout.setLayoutParams(displaySubscribeLayoutParams);

		// Grid mode uses id 20, page (coverflow) mode uses id 21
		_modeGrid = new ImageView(getContext());
		_modeGrid.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		_modeGrid.setImageResource(R.drawable.afdptek_issues_ic_grid_selector);
		_modeGrid.setScaleType(ImageView.ScaleType.FIT_END);
		_modeGrid.setTag(TAG_ACTION_DISPLAYMODE);
		// The id doubles as the mode value that `onTouch` and `onClick` forward.
		_modeGrid.setId(ListIssueViewSwitcher.DISPLAY_MODE_GRID);
		_modeGrid.setOnClickListener(this);
		_modeGrid.setOnTouchListener(this);

		_modePage = new ImageView(getContext());
		_modePage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		_modePage.setImageResource(R.drawable.afdptek_issues_ic_coverflow_selector);
		_modePage.setScaleType(ImageView.ScaleType.FIT_START);
		_modePage.setTag(TAG_ACTION_DISPLAYMODE);
		_modePage.setId(ListIssueViewSwitcher.DISPLAY_MODE_PAGE);
		_modePage.setOnClickListener(this);
		_modePage.setOnTouchListener(this);

		// on ajoute sur la page
		rootLayout.addView(_modeGrid);
		rootLayout.addView(_modePage);

		addView(rootLayout);
	}

	/**
	 * Disabling calls `super.setVisibility` directly so that the remembered `_lastVisibility` is
	 * not overwritten with GONE. Enabling brings that remembered value back.
	 */
	public void setEnableDisplayMode(boolean enable)
	{
		if (enable)
		{
			super.setVisibility(_lastVisibility);
		}
		else
		{
			super.setVisibility(View.GONE);
		}
		_isEnabled = enable;
	}

	@Override
	public void setVisibility(int visibility)
	{
		// While disabled, a request is only recorded. For example, `setVisibility(INVISIBLE)`
		// while disabled followed by `setEnableDisplayMode(true)` ends INVISIBLE.
		if (_isEnabled)
			super.setVisibility(visibility);
		_lastVisibility = visibility;
	}

	public void setSelectedDisplayMode(int displayMode)
	{
		// Any id other than the grid constant selects the page icon.
		if (displayMode == ListIssueViewSwitcher.DISPLAY_MODE_GRID)
		{
			_modeGrid.setSelected(true);
			_modePage.setSelected(false);
		}
		else
		{
			_modeGrid.setSelected(false);
			_modePage.setSelected(true);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (((v.getTag()).equals(TAG_ACTION_DISPLAYMODE)))
		{
			setSelectedDisplayMode(v.getId());
		}
		// Returning false leaves the event to the view's normal handling, so `onClick` still
		// fires; the selection is updated on every touch event, including down, move and up.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (((v.getTag()).equals(TAG_ACTION_DISPLAYMODE)))
		{
			setSelectedDisplayMode(v.getId());
			performDisplayModeActivated(v.getId());
		}
	}

	// ////////////////////////////////////////////
	// LISTENER
	// ////////////////////////////////////////////
	public void setDisplayModeListener(DisplayModeListener displayModeListener)
	{
		_displayModeListener = displayModeListener;
	}

	public void performDisplayModeActivated(int modeID)
	{
		// Without a registered listener, activation has no effect beyond the selection change.
		if (_displayModeListener != null)
		{
			_displayModeListener.onDisplayModeActivated(modeID);
		}
	}
}
