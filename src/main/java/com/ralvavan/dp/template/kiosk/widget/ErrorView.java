/*
 * Shows a single error message in a banner, chosen from the set of error types currently active.
 * Adding or removing a type triggers `refresh`, which displays the text of the first listed type,
 * or hides the banner when none remain. Showing and hiding go through the `AnimatedLinearLayout`
 * controller, either animated or immediate depending on `setAnimationEnable`.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.animatedlayout.AnimatedLinearLayout;
import com.focusmediacom.ecotraveller.android.R;

import java.util.ArrayList;
import java.util.List;

public class ErrorView extends AnimatedLinearLayout
{
	public static enum ErrorKioskType
	{
		INTERNET_UNVAILABLE, SDCARD_UNVAILABLE;
	}

	private TextView _errorTextView;

	/**
	 * Ordered newest first, with no duplicates because `addErrorType` checks membership; index 0
	 * is the message displayed.
	 */
	private List<ErrorKioskType> _errors = new ArrayList<ErrorKioskType>();

	private boolean _isAnimated = true;

	public ErrorView(Context context)
	{
		super(context);
		buildUI();
	}

	protected void buildUI()
	{
		int paddingLR = Pixels.convertDipsToPixels(getContext(), 8);
		
		setBackgroundResource(R.drawable.afdptek_issues_label_error);
		setPadding(paddingLR, 0, paddingLR, 0);

		_errorTextView = new TextView(getContext());
		_errorTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_errorTextView.setGravity(Gravity.CENTER);
		_errorTextView.setTextSize(16);
		_errorTextView.setTypeface(Typeface.DEFAULT_BOLD);
		_errorTextView.setTextColor(Color.WHITE);

		addView(_errorTextView);
	}

	public void setAnimationEnable(boolean isEnable)
	{
		_isAnimated = isEnable;
	}

	protected void refresh()
	{
		if (_errors.size() > 0)
		{
			// If the text for the first type is empty, neither the text nor the visibility
			// changes.
			String result = getText(_errors.get(0));
			if (!StringUtils.isNullOrEmpty(result))
			{
				_errorTextView.setText(result);

				if (_isAnimated)
					getAnimatedLayoutController().show();
				else
					getAnimatedLayoutController().showWithoutAnimation();
			}
		}
		else
		{
			if (_isAnimated)
				getAnimatedLayoutController().hide();
			else
				getAnimatedLayoutController().hideWithoutAnimation();
		}
	}

	public void addErrorType(ErrorKioskType errorType)
	{
		if (!_errors.contains(errorType))
		{
			// Inserting at the front makes the newest error win. For example, adding INTERNET then
			// SDCARD shows SDCARD, and removing SDCARD shows INTERNET again.
			_errors.add(0, errorType);
			refresh();
		}
	}

	public void removeErrorType(ErrorKioskType errorType)
	{
		// Refreshes even when the type was not in the list.
		_errors.remove(errorType);
		refresh();
	}

	protected String getText(ErrorKioskType errorType)
	{
		// A type matched by neither branch yields the empty string, which `refresh` skips.
		String result = "";

		if (errorType == ErrorKioskType.INTERNET_UNVAILABLE)
		{
			result = getResources().getString(R.string.afdptek_warning_label_internet);
		}
		else if (errorType == ErrorKioskType.SDCARD_UNVAILABLE)
		{
			result = getResources().getString(R.string.afdptek_warning_label_sdcard);
		}

		return result;
	}
}
