/*
 * Abstract activity that creates an interstitial ad view from the SmartAdServer library when it is
 * created and destroys that view with the activity. Subclasses supply the ad response handler and
 * three hooks, which the view's state-change listener calls. They call loadInterstitialAd when
 * they want an ad, and it reads its placement settings from string resources, using a tablet set
 * on tablet devices.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ralvavan.utils.DeviceUtils;
import com.focusmediacom.ecotraveller.android.R;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

public abstract class SmartAdActivity extends Activity {

    private SASInterstitialView _interstitialView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad view exists from here on; loadInterstitialAd and onDestroy use it without a null
        // check.
        initInterstitialView();
    }

    private void initInterstitialView() {
        _interstitialView = new SASInterstitialView(this);

        // Set loader view with a white background
        View loader = new SASRotatingImageLoader(this);
        loader.setBackgroundColor(Color.WHITE);
        _interstitialView.setLoaderView(loader);
        _interstitialView.setBackgroundColor(Color.WHITE);

        // Register an implementation of OnStateChangeListener to react to close/show events.
        _interstitialView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
            @Override
            public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
                // Each of the three handled event types goes to its own abstract hook; any other
                // type is ignored.
                switch (stateChangeEvent.getType()) {
                    case 0: // expanded
                        Log.i("Sample", "Interstitial MRAID state : EXPANDED");
                        onSmartAdViewExapanded();
                        break;
                    case 2: // hidden
                        Log.i("Sample", "Interstitial MRAID state : HIDDEN");
                        onSmartAdViewHidden();
                        break;
                    case 1: // default
                        Log.i("Sample", "Interstitial MRAID state : DEFAULT");
                        onSmartAdViewDefault();
                        break;
                }
            }
        });
    }

    protected void loadInterstitialAd() {
        // The phone settings are read first and the tablet set replaces all four on a tablet. Any
        // failure, such as a site or format id string that Integer.parseInt cannot read, is
        // printed and no ad is requested.
        try {

            // set format, siteId, page and target parameters, default values
            int siteId = Integer.parseInt(getResources().getString(R.string.afdptek_public_smartad_setting_phone_site_id));
            String pageId = getResources().getString(R.string.afdptek_public_smartad_setting_phone_page_id);
            int formatId = Integer.parseInt(getResources().getString(R.string.afdptek_public_smartad_setting_phone_format_id));
            String target = getResources().getString(R.string.afdptek_public_smartad_setting_phone_target);

            // set tablet values for site id, page id, format id and target if the device is a tablet
            if (DeviceUtils.getDeviceType(this) == DeviceUtils.DeviceType.TABLET) {
                siteId = Integer.parseInt(getResources().getString(R.string.afdptek_public_smartad_setting_tablet_site_id));
                pageId = getResources().getString(R.string.afdptek_public_smartad_setting_tablet_page_id);
                formatId = Integer.parseInt(getResources().getString(R.string.afdptek_public_smartad_setting_tablet_format_id));
                target = getResources().getString(R.string.afdptek_public_smartad_setting_tablet_target);
            }

            // The response handler comes from the subclass, which receives the outcome of the
            // load.
            _interstitialView.loadAd(siteId, pageId, formatId, true, target, getAdResponseHandler());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad view is released after the activity's own teardown.
        _interstitialView.onDestroy();
    }

    protected abstract SASAdView.AdResponseHandler getAdResponseHandler();

    protected abstract void onSmartAdViewExapanded();
    protected abstract void onSmartAdViewHidden();
    protected abstract void onSmartAdViewDefault();

}
