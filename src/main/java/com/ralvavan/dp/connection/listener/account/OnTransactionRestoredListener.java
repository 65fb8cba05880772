/*
 * Main-looper callback for ConnectionHelper.restoreTransaction. Success arrives as a NoError
 * error, and the payload lets the caller match the answer to its request.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnTransactionRestoredListener {

    /**
     * @param payload : the payload given to ConnectionHelper.restoreTransaction, unchanged.
     */
    void onTransactionRestored(ConnectionError error, String payload);
}
