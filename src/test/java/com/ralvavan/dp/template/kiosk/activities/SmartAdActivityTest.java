package com.ralvavan.dp.template.kiosk.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.smartadserver.android.library.ui.SASAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartAdActivityTest {

    public static class AdActivity extends SmartAdActivity {
        final List<String> events = new ArrayList<String>();

        void load() {
            loadInterstitialAd();
        }

        @Override
        protected SASAdView.AdResponseHandler getAdResponseHandler() {
            return e -> events.add("failed");
        }

        @Override
        protected void onSmartAdViewExapanded() {
            events.add("expanded");
        }

        @Override
        protected void onSmartAdViewHidden() {
            events.add("hidden");
        }

        @Override
        protected void onSmartAdViewDefault() {
            events.add("default");
        }
    }

    @Test
    public void interstitialWithoutAdReportsHidden() {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        activity.load();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("failed", "hidden"), activity.events);
    }
}
