/*
 * Abstract base for one store's billing. Subclasses implement purchases, restores and the
 * availability check, and report their outcomes through the protected perform methods. Each
 * perform method forwards to the InAppBillingListener only when one is set, so an outcome that
 * arrives with no listener is dropped. The validator is fixed at construction, and runTest uses it
 * to check a receipt directly.
 */
package com.ralvavan.inappgeneric;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

/**
 * One store's in-app billing: purchases go to the store, their receipts to the validator, and the
 * outcomes to the InAppBillingListener.
 */
public abstract class AFInAppManager {

    public interface InAppBillingListener {
        void inAppPurchaseValidated(String sku);

        void inAppPurchaseNOTValidated(String sku, String msg);

        void inAppPurchaseInitiated(String sku, String requestId);

        void inAppPurchaseRequestNOTSend(String sku, String message);

        void warning(String msg);
    }

    /**
     * Set once by the constructor; getValidator and runTest both use it.
     */
    protected AFInAppValidator _validator;
    /**
     * Stays null until setInAppBillingListener is called, which is why every perform method checks
     * it before calling.
     */
    protected InAppBillingListener _inAppBillingListener;
    /**
     * Set by AFInAppManagerFactory from its tester session.
     */
    protected boolean _isTesterMode;

    public AFInAppManager(Context context, AFInAppValidator validator) {
        _validator = validator;
    }

    /**
     * Replaces any earlier listener; passing null stops outcome reports.
     */
    public void setInAppBillingListener(InAppBillingListener listener) {
        _inAppBillingListener = listener;
    }

    public abstract AFInAppManagerFactory.InAppStoreProfile getInAppStoreProfile();

    /**
     * Asks the store whether it is open; the answer reaches the validator's onStoreAvailabilityChange.
     */
    public abstract void requestIsBillingSupported();

    public abstract void checkPendingValidations();

    public abstract void purchase(String sku, String itemType, HashMap<String, String> developerPayload);

    public abstract boolean canRestoreTransactions();

    public abstract void restoreTransactions();

    public AFInAppValidator getValidator() {
        return _validator;
    }

    /**
     * Defaults to false, and requestItemData does nothing, so a subclass that supports item data
     * must override both.
     */
    public boolean isItemDataSupported() {
        return false;
    }

    public void requestItemData(Set<String> skus) {
    }

    /**
     * These shorthands pass null for the item type and the payload, so a subclass's three-argument
     * purchase must accept nulls.
     */
    public void purchase(String sku) {
        purchase(sku, null, null);
    }

    public void purchase(String sku, String itemType) {
        purchase(sku, itemType, null);
    }

    /**
     * Sends the receipt to the validator with a null request id and never involves the store; the
     * answer reaches the validator's ValidationListener, not the billing listener.
     */
    public void runTest(String receipt, String signature) {
        _validator.requestShouldBeValidated(null, receipt, signature);
    }

    // Outcomes, reported to the listener when one is set (pending validations sent when the store
    // opens have none).

    protected void performPurchaseInitiated(String sku, String requestId) {
        if (_inAppBillingListener != null) {
            _inAppBillingListener.inAppPurchaseInitiated(sku, requestId);
        }
    }

    protected void performPurchaseValidated(String productId) {
        if (_inAppBillingListener != null) {
            _inAppBillingListener.inAppPurchaseValidated(productId);
        }
    }

    protected void performPurchaseNOTValidated(String productId, String msg) {
        if (_inAppBillingListener != null) {
            _inAppBillingListener.inAppPurchaseNOTValidated(productId, msg);
        }
    }

    protected void performPurchaseRequestNOTSend(String productId, String msg) {
        if (_inAppBillingListener != null) {
            _inAppBillingListener.inAppPurchaseRequestNOTSend(productId, msg);
        }
    }
}
