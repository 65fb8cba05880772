/*
 * Reports the result of adding a subscription to a title, with its error and purchase request id.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnSubscriptionAddedListener {

    void onSubscriptionAdded(String titleId, String subscriptionId, ConnectionError error, String purchaseRequestId);
}
