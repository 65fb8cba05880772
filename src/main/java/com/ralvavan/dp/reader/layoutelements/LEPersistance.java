/*
 * Stores layout element and group state as ints and booleans in one private SharedPreferences
 * file. Keys prefix element ids with "le." and group ids with "group.". Writes go through apply,
 * so they reach memory at once and disk later. Reads of a group entry scan a list of group ids and
 * stop at the first one that holds the key.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Keeps layout element state (visibility, content index) across pages and sessions, per element id
 * and per group id.
 */
public class LEPersistance {

    /**
     * Every instance opens the same named file, so an entry written through one instance is seen
     * by all the others.
     */
    private SharedPreferences _preferences;

    private LEPersistance(Context context) {
        _preferences = context.getApplicationContext().getSharedPreferences("LEPersistance", Context.MODE_PRIVATE);
    }

    /**
     * The entries of the context's application (the preferences themselves are shared).
     */
    public static LEPersistance getInstance(Context context) {
        return new LEPersistance(context);
    }

    /**
     * For leID "p1" and key "hidden" this gives "le.p1.hidden"; the prefix keeps element keys
     * apart from group keys with the same id.
     */
    private static String leKey(String leID, String key) {
        return "le." + leID + "." + key;
    }

    private static String groupKey(String groupID, String key) {
        return "group." + groupID + "." + key;
    }

    public void addLEEntry(String leID, String key, int value) {
        _preferences.edit().putInt(leKey(leID, key), value).apply();
    }

    public void addLEEntry(String leID, String key, boolean value) {
        _preferences.edit().putBoolean(leKey(leID, key), value).apply();
    }

    public int getLEEntry(String leID, String key, int defaultValue) {
        return _preferences.getInt(leKey(leID, key), defaultValue);
    }

    public boolean getLEEntry(String leID, String key, boolean defaultValue) {
        return _preferences.getBoolean(leKey(leID, key), defaultValue);
    }

    public void addGroupIDEntry(String groupID, String key, int value) {
        _preferences.edit().putInt(groupKey(groupID, key), value).apply();
    }

    public void addGroupIDEntry(String groupID, String key, boolean value) {
        _preferences.edit().putBoolean(groupKey(groupID, key), value).apply();
    }

    /**
     * Returns the entry of the first group that holds the key, or the default when none does.
     */
    public int getGroupIDEntry(List<String> groupsIDs, String key, int defaultValue) {
        if (groupsIDs != null) {
            for (String groupID : groupsIDs) {
                // contains is checked first because getInt would return the default for a group
                // with no entry and end the scan early; with groups ["a","b"] and only "b" holding
                // the key, b's value is returned.
                if (_preferences.contains(groupKey(groupID, key))) {
                    return _preferences.getInt(groupKey(groupID, key), defaultValue);
                }
            }
        }
        return defaultValue;
    }

    public boolean getGroupIDEntry(List<String> groupsIDs, String key, boolean defaultValue) {
        if (groupsIDs != null) {
            for (String groupID : groupsIDs) {
                if (_preferences.contains(groupKey(groupID, key))) {
                    return _preferences.getBoolean(groupKey(groupID, key), defaultValue);
                }
            }
        }
        return defaultValue;
    }
}
