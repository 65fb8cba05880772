/*
 * Notification texts, icons and intents for one task chain. TasksManagerProxy reads them for the
 * running notification's text and for the notification it shows when the chain ends. The fields
 * are package-private, so only the tasks package reads them.
 */
package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What the notifications of a task chain show. The head task carries it in its HashMap tag under the key
 * TaskInfo.class.getName(). Intents and icons may be null; the icon uri and the running intent
 * are not used (the large icon is; the running notification opens TasksManagerNotifView's intent).
 */
public class TaskInfo {

    final int _smallIcon;
    final Bitmap _largeIcon;
    /**
     * The end notification opens the success intent after success, and the failure intent after
     * either failure or cancellation.
     */
    final Intent _successIntent;
    final Intent _failureIntent;
    /**
     * Shown as the sub text of the end notification.
     */
    final String _groupTitle;
    /**
     * Becomes the content text of the running notification while any task of this chain runs.
     */
    final String _runningTitle;
    final String _successTitle;
    final String _successText;
    final String _failedTitle;
    final String _failedText;
    final String _cancelledTitle;
    final String _cancelledText;

    public TaskInfo(int smallIcon, Bitmap largeIcon, Uri iconUri, Intent runningIntent, Intent successIntent, Intent failureIntent, String groupTitle,
            String runningTitle, String successTitle, String successText, String failedTitle, String failedText, String cancelledTitle,
            String cancelledText) {
        _smallIcon = smallIcon;
        _largeIcon = largeIcon;
        _successIntent = successIntent;
        _failureIntent = failureIntent;
        _groupTitle = groupTitle;
        _runningTitle = runningTitle;
        _successTitle = successTitle;
        _successText = successText;
        _failedTitle = failedTitle;
        _failedText = failedText;
        _cancelledTitle = cancelledTitle;
        _cancelledText = cancelledText;
    }
}
