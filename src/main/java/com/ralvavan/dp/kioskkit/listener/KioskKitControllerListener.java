/*
 * Callbacks through which a KioskKitController reports login success or failure, issue purchases
 * with their request ids, changes to the issue list, and errors. Every callback except
 * onPurchaseRequestInitiated receives the controller itself.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

public interface KioskKitControllerListener {

    void onLoginSuccess(KioskKitController controller);

    void onLoginFailed(KioskKitController controller, ConnectionError error);

    void onIssueBought(KioskKitController controller, Issue issue, String requestId);

    /**
     * @param issue the issue being bought, or null for a subscription.
     */
    void onPurchaseRequestInitiated(String itemId, String requestId, Issue issue);

    void onIssueListUpdated(KioskKitController controller);

    void onError(KioskKitController controller, ConnectionError error);
}
