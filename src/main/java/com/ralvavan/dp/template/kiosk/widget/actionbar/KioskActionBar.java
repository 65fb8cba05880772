/*
 * Builds the kiosk's top bar from left to right: logo, section tabs separated by dividers, a
 * weighted spacer, the display-mode switch, then either separate subscribe and account buttons or,
 * on phones, one overflow menu holding both. Section tabs call `KioskActionBarListener.launchTab`
 * as soon as the finger goes down, while the subscribe and account buttons report through click.
 * Which views are added is decided once, in the constructor, from resource flags, device type and
 * subscription availability; only the logo and display-mode visibility are re-evaluated on
 * configuration changes. Sizes come from the static `KioskActionTab.ITEM_HEIGHT` and
 * `ITEM_PADDING`, and icon tinting comes from `ActionBarSettings`, all read while the bar is being
 * built.
 */
package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.KioskApplicationUtils;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.focusmediacom.ecotraveller.android.R;

public class KioskActionBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener
{
	/**
	 * Marks views whose id is a section id; `onClick` and `onTouch` forward only views carrying
	 * this tag.
	 */
	private static final String TAG_ACTION_TAB = "changeTABButton";
	/**
	 * Sentinel value: a tab-title resource equal to this string means the bar uses the stats
	 * library's built-in title instead.
	 */
	private static final String DEFAULT_TITLE = "default_title";

	private KioskActionTab _tabStore;
	private KioskActionTab _tabLibrary;
	private KioskActionTab _tabWeb;

	private ImageView _logo;

	private ImageView _logginButton;
	private ImageView _subscribeButton;

	private DisplayModeButton _displayModeButton;

	public KioskActionBar(Context context)
	{
		super(context);

		Log.e("ActionBar", "Density : " + getResources().getDisplayMetrics().density);
		Log.e("ActionBar", "KioskActionTab.ITEM_HEIGHT : " + KioskActionTab.ITEM_HEIGHT);
		Log.e("ActionBar", "KioskActionTab.ITEM_PADDING : " + KioskActionTab.ITEM_PADDING);
		Log.e("ActionBar", "Icon size : " + (KioskActionTab.ITEM_HEIGHT - KioskActionTab.ITEM_PADDING));

		// The bar height also sizes the square subscribe, account and menu buttons below.
		int actionBarHeight = KioskActionTab.ITEM_HEIGHT;

		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, actionBarHeight));
		// Logo
		int paddingTBLogo = Pixels.convertDipsToPixels(getContext(), 4);
		_logo = new ImageView(context);
		_logo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		_logo.setPadding(KioskActionTab.ITEM_PADDING, paddingTBLogo, KioskActionTab.ITEM_PADDING, paddingTBLogo);
		_logo.setImageResource(R.drawable.afdptek_actionbar_logo);
		_logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Tab Store
		_tabStore = new KioskActionTab(context);
		_tabStore.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		_tabStore.setTabIcon(R.drawable.afdptek_actionbar_ic_store_selector);
		_tabStore.setBackgroundResource(R.drawable.afdptek_actionbar_tab_background_selector);
		_tabStore.setTag(TAG_ACTION_TAB);
		_tabStore.setId(KioskBaseActivity.SECTION_ID_STORE);
		// Tabs use a touch listener rather than a click listener, so they switch on touch-down
		// instead of waiting for release.
		_tabStore.setOnTouchListener(this);
		// `setTabText` identifies the tab by comparing with the field, so the field must already
		// be assigned when it is called.
		setTabText(_tabStore);

		// Tab Library
		_tabLibrary = new KioskActionTab(context);
		_tabLibrary.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		_tabLibrary.setTabIcon(R.drawable.afdptek_actionbar_ic_library_selector);
		_tabLibrary.setBackgroundResource(R.drawable.afdptek_actionbar_tab_background_selector);
		_tabLibrary.setTag(TAG_ACTION_TAB);
		_tabLibrary.setId(KioskBaseActivity.SECTION_ID_LIBRARY);
		_tabLibrary.setOnTouchListener(this);
		setTabText(_tabLibrary);

		// Tab Web
		_tabWeb = new KioskActionTab(context);
		_tabWeb.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		_tabWeb.setTabIcon(R.drawable.afdptek_actionbar_ic_website_selector);
		_tabWeb.setBackgroundResource(R.drawable.afdptek_actionbar_tab_background_selector);
		_tabWeb.setTag(TAG_ACTION_TAB);
		_tabWeb.setId(KioskBaseActivity.SECTION_ID_WEB);
		_tabWeb.setOnTouchListener(this);
		setTabText(_tabWeb);

		// Blank
		View blankSpaceView = new View(context);
		// Weight 1 lets this spacer take the remaining width, pushing every later view to the
		// right end.
		blankSpaceView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.f));

		// Display mode
		_displayModeButton = new DisplayModeButton(getContext());
		_displayModeButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		_subscribeButton = new ImageView(context);
		_subscribeButton.setLayoutParams(new LinearLayout.LayoutParams(actionBarHeight, actionBarHeight));
		_subscribeButton.setPadding(KioskActionTab.ITEM_PADDING, KioskActionTab.ITEM_PADDING, KioskActionTab.ITEM_PADDING,
			KioskActionTab.ITEM_PADDING);
		_subscribeButton.setImageResource(R.drawable.afdptek_actionbar_ic_subscribe_selector);
		_subscribeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		_subscribeButton.setTag(TAG_ACTION_TAB);
		_subscribeButton.setId(KioskBaseActivity.SECTION_ID_SUBSCRIPTION);
		_subscribeButton.setOnClickListener(this);
		if (ActionBarSettings.getInstance().isIconColorFilterEnabled())
		{
			// The tint multiplies the drawable just loaded, so it must follow `setImageResource`.
			_subscribeButton.getDrawable().setColorFilter(ActionBarSettings.getInstance().getIconColorFilter(), PorterDuff.Mode.MULTIPLY);
		}

		// Login
		_logginButton = new ImageView(context);
		_logginButton.setLayoutParams(new LinearLayout.LayoutParams(actionBarHeight, actionBarHeight));
		_logginButton.setPadding(KioskActionTab.ITEM_PADDING, KioskActionTab.ITEM_PADDING, KioskActionTab.ITEM_PADDING,
			KioskActionTab.ITEM_PADDING);
		_logginButton.setImageResource(R.drawable.afdptek_actionbar_ic_account_selector);
		_logginButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		_logginButton.setTag(TAG_ACTION_TAB);
		_logginButton.setId(KioskBaseActivity.SECTION_ID_ACCOUNT);
		_logginButton.setOnClickListener(this);
		if (ActionBarSettings.getInstance().isIconColorFilterEnabled())
		{
			_logginButton.getDrawable().setColorFilter(ActionBarSettings.getInstance().getIconColorFilter(), PorterDuff.Mode.MULTIPLY);
		}

		// Remains null except on phones at Honeycomb or later; the layout code below relies on
		// that null check.
		ImageView menuBut = null;
		DeviceUtils.DeviceType deviceType = DeviceUtils.getDeviceType(getContext());
		
		// `android.widget.PopupMenu` exists only from API 11 (Honeycomb), so the overflow menu is
		// built only on those versions.
		if (deviceType == DeviceUtils.DeviceType.PHONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{

			// On créé le bouton si on est sur téléphone
			menuBut = new ImageView(context);
			menuBut.setLayoutParams(new LinearLayout.LayoutParams(actionBarHeight, actionBarHeight));
			menuBut.setPadding(KioskActionTab.ITEM_PADDING, KioskActionTab.ITEM_PADDING, KioskActionTab.ITEM_PADDING,
				KioskActionTab.ITEM_PADDING);
			menuBut.setScaleType(ImageView.ScaleType.FIT_CENTER);
			menuBut.setImageResource(R.drawable.afdptek_actionbar_ic_menu_selector);
			// This listener is replaced further down by one that opens the popup.
			menuBut.setOnClickListener(this);
			if (ActionBarSettings.getInstance().isIconColorFilterEnabled())
			{
				menuBut.getDrawable().setColorFilter(ActionBarSettings.getInstance().getIconColorFilter(), PorterDuff.Mode.MULTIPLY);
			}

			// On créé le popup menu
			final PopupMenu popup = new PopupMenu(getContext(), menuBut);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.account_menu, popup.getMenu());

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					boolean result = true;
					switch (item.getItemId())
					{
						case R.id.menu_subscription:
							// Menu items reuse `onClick` with the real buttons, so the listener
							// receives their section ids even when those buttons are not in the
							// layout.
							onClick(_subscribeButton);
							break;
						case R.id.menu_account:
							onClick(_logginButton);
							break;
						default:
							result = false;
							break;
					}

					return result;
				}
			});

			// On fixe le listener de la creation du popup
			menuBut.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					popup.show();
				}
			});

		}

		// Both run before the views are added. `updateLogoVisibility` only changes the logo's
		// visibility, never whether it is in the bar.
		updateLogoVisibility();
		updateDisplayModeButton();

		// These flags are compared case-sensitively with "true", unlike the icon flags, which
		// ignore case.
		boolean libTabEnable = getResources().getString(R.string.afdptek_public_lib_tab_enable).equals("true");
		boolean webTabEnable = getResources().getString(R.string.afdptek_public_web_tab_enable).equals("true");

		boolean displaySubscription = shouldDisplaySubscriptions();
		boolean displayAccount = getResources().getString(R.string.afdptek_public_account_window_enable).contentEquals("true");

		// Add view on the layout
		addView(_logo);
		// The store tab appears only when at least one other tab is enabled; with no extra tabs,
		// the left side holds just the logo.
		if (libTabEnable || webTabEnable)
		{
			addView(createSeparator());
			addView(_tabStore);
			addView(createSeparator());
		}

		if (libTabEnable)
		{
			addView(_tabLibrary);
			addView(createSeparator());
		}

		if (webTabEnable)
		{
			addView(_tabWeb);
			addView(createSeparator());
		}

		addView(blankSpaceView);
		addView(_displayModeButton);
		// The combined menu is used only when both subscription and account are on and the phone
		// menu exists. Otherwise each enabled button is added separately with its own divider.
		if (displaySubscription && displayAccount && menuBut != null)
		{
			addView(createSeparator());
			addView(menuBut);
		}
		else
		{
			if (displaySubscription)
			{
				addView(createSeparator());
				addView(_subscribeButton);
			}
			if (displayAccount)
			{
				addView(createSeparator());
				addView(_logginButton);
			}
		}
	}

	/**
	 * The store and library titles fall back to the stats library strings when their resource
	 * equals `DEFAULT_TITLE`; the web title always comes from its resource. Any other view is
	 * ignored.
	 */
	protected void setTabText(View v)
	{
		if (v != null)
		{
			if (v == _tabStore)
			{
				if (getResources().getString(R.string.afdptek_public_store_tab_title).equals(DEFAULT_TITLE))
				{
					_tabStore.setTabTitle(com.ralvavan.stats.R.string.store);
				}
				else
				{
					_tabStore.setTabTitle(R.string.afdptek_public_store_tab_title);
				}
			}
			else if (v == _tabLibrary)
			{
				if (getResources().getString(R.string.afdptek_public_lib_tab_title).equals(DEFAULT_TITLE))
				{
					_tabLibrary.setTabTitle(com.ralvavan.stats.R.string.library);
				}
				else
				{
					_tabLibrary.setTabTitle(R.string.afdptek_public_lib_tab_title);
				}
			}
			else if (v == _tabWeb)
			{
				_tabWeb.setTabTitle(R.string.afdptek_public_web_tab_title);
			}
		}
	}

	protected View createSeparator()
	{
		View separator = new View(getContext());
		// The divider is 1 pixel wide and 23 dp tall.
		separator.setLayoutParams(new LinearLayout.LayoutParams(1, Pixels.convertDipsToPixels(getContext(), 23)));
		separator.setBackgroundResource(R.drawable.afdptek_actionbar_separator);

		return separator;
	}

	/**
	 * Ids other than the three tabs, such as the subscription or account ids, leave the current
	 * selection untouched.
	 */
	public void setSelectedTab(int tabId)
	{
		switch (tabId)
		{
			case KioskBaseActivity.SECTION_ID_STORE:
				_tabStore.setSelected(true);
				_tabLibrary.setSelected(false);
				_tabWeb.setSelected(false);
				break;
			case KioskBaseActivity.SECTION_ID_LIBRARY:
				_tabStore.setSelected(false);
				_tabLibrary.setSelected(true);
				_tabWeb.setSelected(false);
				break;
			case KioskBaseActivity.SECTION_ID_WEB:
				_tabStore.setSelected(false);
				_tabLibrary.setSelected(false);
				_tabWeb.setSelected(true);
				break;
			default:
				break;
		}
	}

	/**
	 * Only phones are affected. In landscape the logo is shown; in portrait it is hidden when a
	 * library or web tab is enabled, and otherwise its visibility is left as it was.
	 */
	protected void updateLogoVisibility()
	{
		boolean libTabEnable = getResources().getString(R.string.afdptek_public_lib_tab_enable).equals("true");
		boolean webTabEnable = getResources().getString(R.string.afdptek_public_web_tab_enable).equals("true");

		DeviceUtils.DeviceType deviceType = DeviceUtils.getDeviceType(getContext());
		
		if (deviceType == DeviceUtils.DeviceType.PHONE)
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				_logo.setVisibility(View.VISIBLE);
			}
			else
			{
				if (libTabEnable || webTabEnable)
				{
					_logo.setVisibility(View.GONE);
				}
			}
		}

	}

	protected void updateDisplayModeButton()
	{
		// The display-mode switch is disabled, and therefore GONE, on a phone held vertically.
		_displayModeButton.setEnableDisplayMode(!KioskApplicationUtils.isDevicePhoneVertical(getContext()));
	}
	
	public DisplayModeButton getDisplayModeButton()
	{
		return _displayModeButton;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Re-applies the orientation-dependent rules when the configuration change reaches this
		// view.
		updateLogoVisibility();
		updateDisplayModeButton();
	}

	private boolean shouldDisplaySubscriptions()
	{
		return (KioskKitController.getInstance(getContext()).hasSubscriptions());
	}

	// //////////////////////////////////////////////////////////
	// TAB LISTENER
	// //////////////////////////////////////////////////////////
	public static interface KioskActionBarListener
	{
		void launchTab(int tabId);
	}

	private KioskActionBarListener _kioskActionBarListener;

	public void setActionBarListener(KioskActionBarListener kioskActionBarListener)
	{
		_kioskActionBarListener = kioskActionBarListener;
	}

	@Override
	public void onClick(View v)
	{
		// Forwards only when a listener is set and the view carries the tab tag, so a view without
		// that tag is ignored.
		if ((_kioskActionBarListener != null) && ((v.getTag()).equals(TAG_ACTION_TAB)))
			_kioskActionBarListener.launchTab(v.getId());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only ACTION_DOWN is acted on, giving one `launchTab` per press. Returning true there
		// consumes the down event, and later events of the same gesture fall through with false.
		boolean isHandled = false;
		if (((v.getTag()).equals(TAG_ACTION_TAB)))
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (_kioskActionBarListener != null)
				{
					_kioskActionBarListener.launchTab(v.getId());
				}
				isHandled = true;
			}
		}
		return isHandled;
	}
}
