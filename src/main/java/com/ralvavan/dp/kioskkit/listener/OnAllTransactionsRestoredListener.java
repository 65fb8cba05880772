/*
 * Receives the combined result once every tracked restoration has finished.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnAllTransactionsRestoredListener {

    void onAllTransactionsRestored(ConnectionError error);
}
