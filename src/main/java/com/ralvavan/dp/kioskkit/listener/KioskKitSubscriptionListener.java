/*
 * Callbacks from a KioskKitController for a successful subscription and for updated subscriptions.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.KioskKitController;

public interface KioskKitSubscriptionListener {

    void onSubscriptionSuccess(KioskKitController controller);

    void onSubscritionsUpdated(KioskKitController controller);
}
