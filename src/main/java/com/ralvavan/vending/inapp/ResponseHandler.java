/*
 * Holds one process-wide PurchaseObserver and forwards each billing callback to it through that
 * observer's handler; registering another observer replaces the previous one.
 */
package com.ralvavan.vending.inapp;

import java.util.function.Consumer;

/**
 * Passes the billing answers to the registered PurchaseObserver (the last one registered).
 */
public class ResponseHandler
{
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer)
    {
        sPurchaseObserver = observer;
    }

    static synchronized void dispatch(final Consumer<PurchaseObserver> call)
    {
        // Captures the observer under the lock, so a register call made after posting does not
        // redirect a callback that is already queued. With nothing registered this is null, and
        // the post call throws NullPointerException.
        final PurchaseObserver observer = sPurchaseObserver;
        observer.post(() -> call.accept(observer));
    }
}
