/*
 * Holds the action-bar icon tint settings in a process-wide singleton, created lazily by the
 * holder class on first `getInstance`. `init` reads the enable flag and the tint color from
 * resources. The getters return `false` and `0` until `init` has run.
 */
package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.content.Context;

import com.focusmediacom.ecotraveller.android.R;

public class ActionBarSettings
{

	// BEGIN -- SINGLETON
	public static ActionBarSettings getInstance()
	{
		return ActionBarSettingsHolder.sInstance;
	}

	private ActionBarSettings()
	{
	}

	private static class ActionBarSettingsHolder
	{

		private static ActionBarSettings sInstance = new ActionBarSettings();
	}
	// END -- SINGLETON

	private Context _context;

	private boolean _isIconColorFilterEnabled;

	private int _iconColorFilter;

	public void init(Context c)
	{
		// Keeps the application context rather than the caller's context, so no activity is
		// retained by the singleton.
		_context = c.getApplicationContext();

		// The flag is a string resource compared case-insensitively with "true".
		_isIconColorFilterEnabled = _context.getResources().getString(R.string.afdptek_public_actionbar_icon_colorfilter_enable)
				.equalsIgnoreCase("true");
		_iconColorFilter = _context.getResources().getColor(R.color.afdptek_public_actionbar_icon_colorfilter);
	}

	public boolean isIconColorFilterEnabled()
	{
		return _isIconColorFilterEnabled;
	}

	public int getIconColorFilter()
	{
		return _iconColorFilter;
	}
}
