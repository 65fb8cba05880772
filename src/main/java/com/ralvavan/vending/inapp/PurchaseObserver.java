/*
 * Declares the callbacks that receive billing results, and hands each delivery to a Handler so
 * that the callbacks run on that handler's thread rather than on the thread that produced the
 * result. ResponseHandler delivers through post, so a subclass must be registered there before any
 * result can reach it.
 */
package com.ralvavan.vending.inapp;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing answers, on the thread of its handler, through ResponseHandler.
 */
public abstract class PurchaseObserver
{
    /**
     * Every dispatched callback is posted to this handler; the activity given to the constructor
     * is not kept.
     */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler)
    {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    /**
     * A receipt arrived from the market; it is then sent for validation.
     */
    public abstract void onPurchaseStateChange(int startId, String jsonPurchaseData, String signature);

    public abstract void onPurchaseAveValidated(String productId);

    public abstract void onPurchaseAveNOTValidated(String productId);

    public abstract void onPurchaseAveError(String productId, String errorMsg);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    public abstract void onServiceConnected(BillingService service);

    /**
     * Package-private, so only dispatching code in this package can queue work. The Runnable runs
     * later on the handler's looper thread, not inside this call.
     */
    void post(Runnable call)
    {
        mHandler.post(call);
    }
}
