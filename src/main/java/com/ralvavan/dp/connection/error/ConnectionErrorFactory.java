/*
 * Loads the connection_error_messages string array once and builds each ConnectionError with the
 * entry at its type's ordinal.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

import com.focusmediacom.ecotraveller.android.R;

/**
 * Builds connection errors with their localized messages.
 */
public class ConnectionErrorFactory {

    private static ConnectionErrorFactory sInstance;

    private String[] _messages;

    private ConnectionErrorFactory(Context context) {
        _messages = context.getResources().getStringArray(R.array.connection_error_messages);
    }

    public synchronized static ConnectionErrorFactory getInstance(Context context) {
        // Only the first context is used, so the messages stay in the language of that first load.
        if (sInstance == null) {
            sInstance = new ConnectionErrorFactory(context);
        }
        return sInstance;
    }

    /**
     * @return a new error each call, so callers may add their own message to it.
     */
    public ConnectionError getError(ConnectionError.ConnectionErrorType type) {
        // The array needs one entry for every ConnectionErrorType constant, in order; a constant
        // past its end throws ArrayIndexOutOfBoundsException.
        return new ConnectionError(type, _messages[type.ordinal()]);
    }
}
