/*
 * Keeps the account mail, password and per-subscription flags in memory, loaded from private
 * shared preferences, together with the device id that identifies this install to the server. The
 * constructor loads the stored values and, the first time, creates and stores a random device id.
 * The setters change only memory until save writes them. reset clears everything stored except the
 * device id.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The user's stored credentials (SharedPreferences), read again by ConnectionHelper on each
 * connection, and the id of this device.
 */
public class UserData {

    private static final String PREFERENCES = "connection_user_data";
    private static final String KEY_MAIL = "mail";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_SUBSCRIPTION = "subscription_";

    private String _userMail;
    private String _password;
    private String _deviceId;
    private Map<String, Boolean> _subscriptions = new HashMap<String, Boolean>();

    public UserData(Context context) {
        SharedPreferences preferences = getPreferences(context);
        _userMail = preferences.getString(KEY_MAIL, null);
        _password = preferences.getString(KEY_PASSWORD, null);
        _deviceId = preferences.getString(KEY_DEVICE, null);
        if (_deviceId == null) {
            _deviceId = UUID.randomUUID().toString();
            // Committed at once so every later UserData, and so every later session, sends the
            // same id.
            preferences.edit().putString(KEY_DEVICE, _deviceId).commit();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getUserMail() {
        return _userMail;
    }

    public void setUserMail(String userMail) {
        _userMail = userMail;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    /**
     * @return the id the server knows this device by; it survives reset().
     */
    public String getDeviceId() {
        return _deviceId;
    }

    public boolean isLinked() {
        // An empty mail counts as not linked, the same as no mail.
        return _userMail != null && _userMail.length() > 0;
    }

    public void setSubscriptionValid(String id, boolean valid) {
        _subscriptions.put(id, valid);
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(KEY_MAIL, _userMail);
        editor.putString(KEY_PASSWORD, _password);
        for (Map.Entry<String, Boolean> subscription : _subscriptions.entrySet()) {
            // Each flag is stored under "subscription_" plus its id, such as "subscription_abc";
            // save adds or overwrites keys but never removes one.
            editor.putBoolean(KEY_SUBSCRIPTION + subscription.getKey(), subscription.getValue());
        }
        editor.commit();
    }

    /**
     * Forgets the credentials and subscriptions, here and in the stored preferences.
     */
    public void reset(Context context) {
        _userMail = null;
        _password = null;
        _subscriptions.clear();
        // clear() drops every key, subscriptions included. The device id is put back in the same
        // edit, so the server goes on knowing this device.
        getPreferences(context).edit().clear().putString(KEY_DEVICE, _deviceId).commit();
    }
}
