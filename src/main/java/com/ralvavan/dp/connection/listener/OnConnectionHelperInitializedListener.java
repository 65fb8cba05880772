/*
 * Called on the main looper by ConnectionHelper.initialize, which always reports true.
 */
package com.ralvavan.dp.connection.listener;

public interface OnConnectionHelperInitializedListener {

    void OnConnectionHelperInitialized(boolean initialized);
}
