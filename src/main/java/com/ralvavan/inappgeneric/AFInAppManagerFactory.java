/*
 * Keeps one process-wide choice of in-app store and builds that store's manager once. Callers add
 * allowed stores in order of preference and may flag a tester session. The first allowed store
 * decides whether a Google Play or an Amazon Appstore manager is built, with a validator from the
 * supplied factory. The built manager is cached, so the store choice and the tester flag are read
 * only on the first successful build. Two static helpers read the developer payload from either
 * store's receipt JSON.
 */
package com.ralvavan.inappgeneric;

import android.content.Context;

import com.ralvavan.amazon.inapp.AFAmazonInAppManager;
import com.ralvavan.vending.inapp.AFGoogleInAppBillManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds, once, the in-app manager of the first allowed store.
 */
public class AFInAppManagerFactory {

    public enum InAppStoreProfile {
        GOOGLE("Google Play"),
        AMAZON("Amazon Appstore");

        private final String _displayName;

        InAppStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    private static AFInAppManagerFactory sInstance;

    /**
     * Keeps the order in which stores were first added; duplicates are ignored, so adding a store
     * again never changes the order.
     */
    private final List<InAppStoreProfile> _allowedStores = new ArrayList<InAppStoreProfile>();
    private boolean _testerSession;
    private AFInAppManager _inAppManager;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized AFInAppManagerFactory getInstance() {
        if (sInstance == null) {
            sInstance = new AFInAppManagerFactory();
        }
        return sInstance;
    }

    /**
     * @return the first allowed store, or null when none is allowed.
     */
    public InAppStoreProfile getCurrentInAppStoreTarget() {
        return _allowedStores.isEmpty() ? null : _allowedStores.get(0);
    }

    /**
     * Example: adding AMAZON and then GOOGLE makes AMAZON the target; adding AMAZON a second time
     * leaves the list unchanged.
     */
    public void addAllowedStore(InAppStoreProfile store) {
        if (!_allowedStores.contains(store)) {
            _allowedStores.add(store);
        }
    }

    public void setTesterSession(boolean testerSession) {
        _testerSession = testerSession;
    }

    public boolean isTesterSession() {
        return _testerSession;
    }

    /**
     * With no availability listener, the validator drops the store's open or closed answer.
     */
    public AFInAppManager instantiateInAppManager(Context context, AFInAppValidatorFactory validatorFactory) {
        return instantiateInAppManager(context, validatorFactory, null);
    }

    /**
     * The first call builds the manager and asks whether its store is open; the answer reaches the
     * listener. Later calls return the same manager. Returns null when no store is allowed.
     */
    public synchronized AFInAppManager instantiateInAppManager(Context context, AFInAppValidatorFactory validatorFactory,
                                                               AFInAppValidator.StoreAvailabilityListener listener) {
        InAppStoreProfile store = getCurrentInAppStoreTarget();
        if (_inAppManager == null && store != null) {
            // The listener is set before requestIsBillingSupported runs, so the store's answer
            // cannot arrive before the listener is in place.
            AFInAppValidator validator = validatorFactory.createValidator(context, store);
            validator.setStoreAvailabilityListener(listener);
            // Any store other than GOOGLE gets the Amazon manager.
            if (store == InAppStoreProfile.GOOGLE) {
                _inAppManager = new AFGoogleInAppBillManager(context, validator);
            } else {
                _inAppManager = new AFAmazonInAppManager(context, validator);
            }
            _inAppManager._isTesterMode = _testerSession;
            _inAppManager.requestIsBillingSupported();
        }
        return _inAppManager;
    }

    /**
     * @return the developer payload of the first order of a Google Play (billing v2) receipt
     * {"nonce":…,"orders":[{…,"developerPayload":…}]}, or null.
     */
    public static String payloadFromGoogleReceip(String receiptJson) {
        // A missing orders key, an empty orders array or malformed JSON throws JSONException, and
        // the method then returns null.
        try {
            return new JSONObject(receiptJson).getJSONArray("orders").getJSONObject(0).optString("developerPayload", null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the developer payload of an Amazon Appstore receipt {…,"developerPayload":…}, or null.
     */
    public static String payloadFromAmazonReceip(String receiptJson) {
        try {
            return new JSONObject(receiptJson).optString("developerPayload", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
