/*
 * Callbacks that report the result of account operations on a KioskKitController. Each callback
 * receives that controller and, in most cases, the ConnectionError that describes the outcome.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.Map;

public interface KioskKitConnectionListener {

    void onAccountCreated(KioskKitController controller, ConnectionError error);

    /**
     * Reports the lookup result as a boolean rather than as an error.
     */
    void onAccountFounded(KioskKitController controller, boolean found);

    void onAccountLinked(KioskKitController controller, String userMail, ConnectionError error);

    void onAccountUnlinked(KioskKitController controller, ConnectionError error);

    void onAdvantageNumberTested(KioskKitController controller, ConnectionError error);

    void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> userInfo);

    void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error);
}
