/*
 * Renders one action-bar tab as an icon, a bold single-line title, or both. The layout is fixed in
 * `buildUI`, based on the tab-icons resource flag and the device type. Sizes come from the static
 * `ITEM_HEIGHT` and `ITEM_PADDING`, which are read at construction, so they must be assigned
 * before any tab is built. The icon gets the `ActionBarSettings` tint when tinting is enabled.
 */
package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.DeviceUtils;
import com.focusmediacom.ecotraveller.android.R;

public class KioskActionTab extends LinearLayout
{
	/**
	 * Both start at -1 until assigned; a -1 size passed to LayoutParams is the same value as
	 * MATCH_PARENT.
	 */
	public static int ITEM_HEIGHT = -1;
	public static int ITEM_PADDING = -1;

	private String _tabTitle;
	private TextView _textView;

	private int _iconResourceID = -1;
	private ImageView _iconImageView;

	public KioskActionTab(Context context)
	{
		super(context);
		buildUI();
	}

	protected void buildUI()
	{
		setGravity(Gravity.CENTER_VERTICAL);

		_iconImageView = new ImageView(getContext());
		_iconImageView.setLayoutParams(new LinearLayout.LayoutParams(ITEM_HEIGHT, ITEM_HEIGHT));
		_iconImageView.setPadding(ITEM_PADDING, ITEM_PADDING, ITEM_PADDING, ITEM_PADDING);
		_iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		_textView = new TextView(getContext());
		_textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ITEM_HEIGHT));
		_textView.setPadding(0, 0, ITEM_PADDING, 0);
		_textView.setSingleLine();
		_textView.setTypeface(Typeface.DEFAULT_BOLD);
		_textView.setTextSize(16.f);
		_textView.setGravity(Gravity.CENTER);
		// Text colors come from an XML color state list so they follow the selected state. If
		// loading fails, the stack trace is printed and the text keeps its default color.
		try
		{
			XmlResourceParser xpp = getResources().getXml(R.color.afdptek_actionbar_tab_text_color_selector);
			_textView.setTextColor(ColorStateList.createFromXml(getResources(), xpp));
			xpp.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// With icons enabled, the icon is always shown and the text only on non-phones. With icons
		// disabled, only the text is shown, padded on both sides.
		if (getResources().getString(R.string.afdptek_public_tab_icons_enable).equalsIgnoreCase("true"))
		{
			addView(_iconImageView);
			DeviceUtils.DeviceType deviceType = DeviceUtils.getDeviceType(getContext());
			if (deviceType != DeviceUtils.DeviceType.PHONE)
			{
				addView(_textView);
			}
		}
		else
		{
			_textView.setPadding(ITEM_PADDING, 0, ITEM_PADDING, 0);
			addView(_textView);
		}
	}

	public void setTabIcon(int iconResourceID)
	{
		_iconResourceID = iconResourceID;
		_iconImageView.setImageResource(_iconResourceID);
		// The tint is applied to the drawable just set, so it must follow `setImageResource`.
		if (ActionBarSettings.getInstance().isIconColorFilterEnabled())
		{
			_iconImageView.getDrawable().setColorFilter(ActionBarSettings.getInstance().getIconColorFilter(), PorterDuff.Mode.MULTIPLY);
		}
	}

	public void setTabTitle(String title)
	{
		_tabTitle = title;
		_textView.setText(_tabTitle);
	}

	/**
	 * Resolves the string resource and delegates to the String overload.
	 */
	public void setTabTitle(int resourceID)
	{
		setTabTitle(getResources().getString(resourceID));
	}

}
