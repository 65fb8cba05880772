/*
 * Wraps one private SharedPreferences file. Instances read and write the display mode and the last
 * coverflow page. Static helpers store one hash per issue under a prefixed key, so KioskController
 * can save a hash without an instance. Every write uses apply: memory is updated at once and disk
 * in the background.
 */
package com.ralvavan.dp.template.kiosk.dal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;

/**
 * Kiosk settings kept in SharedPreferences: display mode, last coverflow page, issue hashes.
 */
public class SettingsManager
{
    private static final String PREF_NAME = "KioskSettings";
    private static final String KEY_DISPLAY_MODE = "displayMode";
    private static final String KEY_COVERFLOW_POSITION = "coverFlowPosition";
    /**
     * Prefix of the per-issue key: issue "42" is stored under "hash_42".
     */
    private static final String KEY_HASH = "hash_";

    private SharedPreferences _prefs;

    private SettingsManager(Context context)
    {
        _prefs = getPrefs(context);
    }

    /** Cheap: the preferences object behind it is shared by the platform. */
    public static SettingsManager getInstance(Context context)
    {
        return new SettingsManager(context);
    }

    private static SharedPreferences getPrefs(Context context)
    {
        // Going through the application context makes every caller reach the same file, whatever
        // context it passes.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** ListIssueViewSwitcher.DISPLAY_MODE_GRID or DISPLAY_MODE_PAGE. */
    public int getDefaultDisplayMode()
    {
        return _prefs.getInt(KEY_DISPLAY_MODE, ListIssueViewSwitcher.DISPLAY_MODE_GRID);
    }

    public void setDefaultDisplayMode(int mode)
    {
        _prefs.edit().putInt(KEY_DISPLAY_MODE, mode).apply();
    }

    public int getLastCoverFlowPosition()
    {
        // -1 means no page has been saved yet.
        return _prefs.getInt(KEY_COVERFLOW_POSITION, -1);
    }

    public void setLastCoverFlowPosition(int position)
    {
        _prefs.edit().putInt(KEY_COVERFLOW_POSITION, position).apply();
    }

    public static String getIssueHash(Context context, String issueId)
    {
        // Null when no hash was saved for this issue.
        return getPrefs(context).getString(KEY_HASH + issueId, null);
    }

    public static void setIssueHash(Context context, String issueId, String hash)
    {
        getPrefs(context).edit().putString(KEY_HASH + issueId, hash).apply();
    }
}
