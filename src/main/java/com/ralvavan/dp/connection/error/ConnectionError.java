/*
 * Pairs an error type with its localized text and an optional extra message from the server or the
 * parser. Success is itself a ConnectionError of type NoError, so callers check getType rather
 * than null.
 */
package com.ralvavan.dp.connection.error;

/**
 * Result of a server exchange: its type and the user-facing message.
 */
public class ConnectionError {

    /**
     * The order of the constants is the order of the connection_error_messages resource.
     */
    public enum ConnectionErrorType {
        NoError,
        SessionExistError,
        BadLoginError,
        BadParameterError,
        NoConnectionError,
        ConnectionCouldNotBeEstablishedError,
        TimeOutError,
        ActionFailedError,
        NoTitlesError,
        UserCancelNoError,
        DemoEnable
    }

    private ConnectionErrorType _type;
    private String _message;
    private String _aditionalMessage;

    /**
     * Package-private: ConnectionErrorFactory builds these and supplies the message for each type.
     */
    ConnectionError(ConnectionErrorType type, String message) {
        _type = type;
        _message = message;
    }

    public ConnectionErrorType getType() {
        return _type;
    }

    public void setAditionalMessage(String aditionalMessage) {
        _aditionalMessage = aditionalMessage;
    }

    /**
     * @return the localized message of the type, followed by the additional message if any.
     */
    public String getMessage() {
        // Example: message "No connection" with additional message "timeout" gives "No
        // connection\ntimeout".
        return _aditionalMessage == null ? _message : _message + "\n" + _aditionalMessage;
    }
}
