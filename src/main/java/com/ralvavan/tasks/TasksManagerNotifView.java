/*
 * Holds the fixed parts of the running notification and rebuilds it on each progress update from
 * TasksManagerProxy.onProgress.
 */
package com.ralvavan.tasks;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * The ongoing notification shown while tasks run: its icon, ticker and title, with the running task's
 * title and progress.
 */
public class TasksManagerNotifView {

    private final int _iconRes;
    private final String _ticker;
    private final String _title;
    private final Intent _contentIntent;

    public TasksManagerNotifView(Context context, int iconRes, String ticker, String title, Intent contentIntent) {
        _iconRes = iconRes;
        _ticker = ticker;
        _title = title;
        _contentIntent = contentIntent;
    }

    /**
     * Progress is a percent out of 100. onlyAlertOnce keeps repeated updates of the same
     * notification from alerting again, and ongoing keeps the user from swiping it away.
     */
    Notification build(Context context, String text, int progress, boolean indeterminate) {
        Notification.Builder builder = TasksManagerProxy.builder(context).setSmallIcon(_iconRes).setTicker(_ticker).setContentTitle(_title)
                .setContentText(text).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, progress, indeterminate);
        if (_contentIntent != null) {
            // Every update uses request code 0, and FLAG_UPDATE_CURRENT keeps a single
            // PendingIntent for that code.
            builder.setContentIntent(TasksManagerProxy.pendingActivity(context, _contentIntent, 0));
        }
        return builder.build();
    }
}
