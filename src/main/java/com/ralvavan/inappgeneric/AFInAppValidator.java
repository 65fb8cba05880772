/*
 * Base for receipt checking. Subclasses implement requestShouldBeValidated and report each answer
 * through the ValidationListener. The store manager reports its availability through
 * onStoreAvailabilityChange, which passes it on to the StoreAvailabilityListener. Both listeners
 * start null, and getListener may return null.
 */
package com.ralvavan.inappgeneric;

import android.content.Context;

/**
 * Checks store receipts and reports each answer to its listener (the store side). It also hands the
 * store's availability on to the StoreAvailabilityListener.
 */
public abstract class AFInAppValidator {

    /**
     * The three outcomes a validation can report: accepted, rejected, or not decided because the
     * service was unavailable.
     */
    public enum ValidationResponse {
        RESULT_OK, RESULT_NOT_OK, RESULT_SERVICE_UNAVAILABLE
    }

    public interface StoreAvailabilityListener {
        void onStoreAvailabilityChange(AFInAppManager storeManager, boolean isOpen);
    }

    /**
     * Receives the answers for receipts given to requestShouldBeValidated.
     */
    public interface ValidationListener {
        /**
         * Each callback receives the request id, receipt and signature of the request, so the
         * listener can tell which request an answer belongs to.
         */
        void onResquestValidated(String requestId, String receiptJson, String signature, ValidationResponse response);

        void onRestoreValidated(String requestId, String receiptJson, String signature, ValidationResponse response);
    }

    private ValidationListener _listener;
    private StoreAvailabilityListener _storeAvailabilityListener;

    public AFInAppValidator(Context applicationContext) {
    }

    /**
     * @return true if a validation request was launched; its answer then reaches the listener.
     */
    public abstract boolean requestShouldBeValidated(String requestId, String receiptJson, String signature);

    public abstract boolean shouldSupportInnApp();

    public ValidationListener getListener() {
        return _listener;
    }

    public void setListener(ValidationListener listener) {
        _listener = listener;
    }

    public void setStoreAvailabilityListener(StoreAvailabilityListener listener) {
        _storeAvailabilityListener = listener;
    }

    /**
     * The call is passed on unchanged; with no listener set, it does nothing.
     */
    public void onStoreAvailabilityChange(AFInAppManager storeManager, boolean isOpen) {
        if (_storeAvailabilityListener != null) {
            _storeAvailabilityListener.onStoreAvailabilityChange(storeManager, isOpen);
        }
    }
}
