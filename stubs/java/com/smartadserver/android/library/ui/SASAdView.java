// Ad SDK stand-in: replaces SmartAdServer's com.smartadserver.android.library.ui.SASAdView (not available
// here), with only the members SmartAdActivity uses.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SASAdView extends FrameLayout {

    public interface OnStateChangeListener {
        void onStateChanged(StateChangeEvent stateChangeEvent);
    }

    public interface AdResponseHandler {
        void adLoadingFailed(Exception e);
    }

    /** Type 0 = expanded, 1 = default, 2 = hidden. */
    public static class StateChangeEvent {
        private final int _type;

        public StateChangeEvent(int type) {
            _type = type;
        }

        public int getType() {
            return _type;
        }
    }

    private final List<OnStateChangeListener> _stateListeners = new ArrayList<OnStateChangeListener>();

    public SASAdView(Context context) {
        super(context);
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
        _stateListeners.add(listener);
    }

    /**
     * No ad network is reachable: on the main thread the handler is told the loading failed and the
     * listeners that the ad is hidden (state 2).
     */
    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
        // Every argument except the handler is ignored, and no ad is ever shown; the SDK uses them
        // to request one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.adLoadingFailed(new Exception("No ad to display"));
                }
                for (OnStateChangeListener l : new ArrayList<OnStateChangeListener>(_stateListeners)) {
                    l.onStateChanged(new StateChangeEvent(2));
                }
            }
        });
    }

    public void onDestroy() {
        _stateListeners.clear();
    }
}
