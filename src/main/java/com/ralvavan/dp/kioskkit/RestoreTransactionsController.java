/*
 * A singleton that tracks pending restorations by payload. addRestorationProcess is called for
 * each restoration started and restorationProcessIsDone for each one finished, and all methods
 * synchronize on the instance. When the pending list becomes empty, the collected error is posted
 * to the listener on the main looper.
 */
package com.ralvavan.dp.kioskkit;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.listener.OnAllTransactionsRestoredListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the restorations started by a store restore. When the last one is done, the listener
 * gets the first error met (or the last NoError) on the main thread.
 */
public class RestoreTransactionsController {

    private static RestoreTransactionsController sInstance;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<String> _pendingPayloads = new ArrayList<String>();
    private OnAllTransactionsRestoredListener _listener;
    private ConnectionError _error;

    public static synchronized RestoreTransactionsController getInstance() {
        if (sInstance == null) {
            sInstance = new RestoreTransactionsController();
        }
        return sInstance;
    }

    public synchronized void setListener(OnAllTransactionsRestoredListener listener) {
        _listener = listener;
    }

    public synchronized void addRestorationProcess(String payload) {
        _pendingPayloads.add(payload);
    }

    public synchronized void restorationProcessIsDone(String payload, ConnectionError error) {
        // Removes one occurrence, so a payload added twice needs two completions.
        _pendingPayloads.remove(payload);
        // The stored error is replaced while it is null or NoError. The first real error therefore
        // stays, and later results cannot hide it.
        if (_error == null || _error.getType() == ConnectionErrorType.NoError) {
            _error = error;
        }
        if (_pendingPayloads.isEmpty()) {
            final ConnectionError result = _error;
            final OnAllTransactionsRestoredListener listener = _listener;
            // Cleared before posting so the next restore round starts without the previous result.
            // The result and listener are copied into finals first, so the posted Runnable uses
            // the values from this moment.
            _error = null;
            if (listener != null) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAllTransactionsRestored(result);
                    }
                });
            }
        }
    }
}
