// Ad SDK stand-in: replaces SmartAdServer's com.smartadserver.android.library.SASInterstitialView (not
// available here), with only the members SmartAdActivity uses.
package com.smartadserver.android.library;

import android.content.Context;
import android.view.View;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {

    public SASInterstitialView(Context context) {
        super(context);
    }

    /**
     * Ignores the loader, unlike the SDK.
     */
    public void setLoaderView(View loader) {
    }
}
