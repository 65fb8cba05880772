/*
 * Runs task chains one after another on a single worker thread, keeps track of their tasks for
 * lookup and cancellation, and shows two kinds of notification. postSerial registers every task of
 * a chain and then queues runChain. runChain executes the tasks in order until one fails or is
 * cancelled, posts the end notification, and unregisters the chain. Progress goes through
 * onProgress to the one running notification, which is removed once no task is left. _tasks is
 * shared between calling threads and the worker, and is only touched under its own lock.
 */
package com.ralvavan.tasks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.utils.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide runner of task chains, one chain after the other on a worker thread, so tasks outlive the
 * activities that started them. While a chain runs, the notification view shows its progress; when it
 * ends, a notification built from the head's TaskInfo (if its tag holds one) tells success, failure or
 * cancellation. A failure of a linked task is also reported to the head's exception listeners.
 */
public class TasksManagerProxy {

    public interface AllTasksRequestListener {
        void onAllTasksRequestReturned(Iterator<Task<?, ?, ?>> iter);
    }

    private static final String CHANNEL_ID = "tasks";
    /**
     * All chains share this running notification id, so it always shows the latest progress
     * update.
     */
    private static final int RUNNING_NOTIF_ID = 1;
    /**
     * End notifications use this tag together with the head's id, so each chain keeps its own end
     * notification and none of them replaces the running one.
     */
    private static final String END_NOTIF_TAG = "task_end";

    private static TasksManagerProxy _instance;

    /**
     * Notifications use the context of each chain's head task, so the context here is not kept.
     */
    public static synchronized TasksManagerProxy getInstance(Context context) {
        if (_instance == null) {
            _instance = new TasksManagerProxy();
        }
        return _instance;
    }

    private final ExecutorService _serialExecutor = Executors.newSingleThreadExecutor();
    /** Tasks of the chains posted and not ended yet. */
    private final List<Task<?, ?, ?>> _tasks = new ArrayList<Task<?, ?, ?>>();
    private volatile TasksManagerNotifView _notifView;
    /**
     * The last percent shown; -1 forces the next update through, and runChain resets it before
     * each task.
     */
    private int _lastProgress = -1;

    public void setNotifView(TasksManagerNotifView notifView) {
        _notifView = notifView;
    }

    /**
     * Tasks are registered before the chain is queued, so getTasks and cancelTask see them at
     * once, even while an earlier chain is still running.
     */
    public void postSerial(final Task<?, ?, ?> head) {
        synchronized (_tasks) {
            for (Task<?, ?, ?> t = head; t != null; t = t.next()) {
                t._proxy = this;
                _tasks.add(t);
            }
        }
        _serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runChain(head);
            }
        });
    }

    /**
     * Cancels the live task with this id and the tasks linked after it; for a chain's head, the whole chain.
     */
    public void cancelTask(long taskId) {
        Task<?, ?, ?> found = null;
        synchronized (_tasks) {
            for (Task<?, ?, ?> t : _tasks) {
                // Ids are unique per task, so every match is the same task, whatever the scan
                // order.
                if (t.getId() == taskId) {
                    found = t;
                }
            }
        }
        if (found != null) {
            found.cancel();
        }
    }

    /**
     * Answers on the main thread with the tasks of the chains not ended yet.
     */
    public void getTasks(final AllTasksRequestListener listener) {
        final List<Task<?, ?, ?>> copy;
        synchronized (_tasks) {
            // The list is copied under the lock, so the listener on the main thread iterates a
            // snapshot that later posts and removals cannot change.
            copy = new ArrayList<Task<?, ?, ?>>(_tasks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAllTasksRequestReturned(copy.iterator());
            }
        });
    }

    private void runChain(Task<?, ?, ?> head) {
        Context context = head._context;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TaskInfo info = infoOf(head);

        Exception failure = null;
        // The loop stops at the first non-null result, so tasks after a failed or cancelled one
        // never execute.
        for (Task<?, ?, ?> t = head; t != null && failure == null; t = t.next()) {
            _lastProgress = -1;
            onProgress(t, 0);
            failure = t.execute();
            // A real failure of a linked task is repeated to the head's exception listeners, since
            // the head stands for the whole chain; cancellations are not repeated.
            if (failure != null && t != head && !(failure instanceof CancellationException)) {
                head.fireException(failure);
            }
        }

        if (info != null) {
            // A cancelled chain gets the cancelled texts but opens the failure intent.
            boolean cancelled = failure instanceof CancellationException;
            Intent intent = failure == null ? info._successIntent : info._failureIntent;
            Notification.Builder builder = builder(context).setSmallIcon(info._smallIcon).setLargeIcon(info._largeIcon).setAutoCancel(true)
                    .setSubText(info._groupTitle)
                    .setContentTitle(failure == null ? info._successTitle : cancelled ? info._cancelledTitle : info._failedTitle)
                    .setContentText(failure == null ? info._successText : cancelled ? info._cancelledText : info._failedText);
            if (intent != null) {
                // Using the head's id as the request code keeps each chain's PendingIntent
                // separate under FLAG_UPDATE_CURRENT.
                builder.setContentIntent(pendingActivity(context, intent, (int) head.getId()));
            }
            nm.notify(END_NOTIF_TAG, (int) head.getId(), builder.build());
        }
        synchronized (_tasks) {
            for (Task<?, ?, ?> t = head; t != null; t = t.next()) {
                _tasks.remove(t);
            }
            // Example: with two chains posted, the end of the first leaves the second chain's
            // tasks registered, so the running notification stays until the second chain ends.
            if (_tasks.isEmpty()) {
                nm.cancel(RUNNING_NOTIF_ID);
            }
        }
    }

    /**
     * Updates the running notification when the running task's percentage changes.
     */
    void onProgress(Task<?, ?, ?> task, int progress) {
        TasksManagerNotifView notifView = _notifView;
        // Example: publishing 40 twice updates the notification once; a cancelled task or a
        // missing notification view updates nothing.
        if (notifView == null || progress == _lastProgress || task.isCancelled()) {
            return;
        }
        _lastProgress = progress;
        TaskInfo info = infoOf(task.head());
        NotificationManager nm = (NotificationManager) task._context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(RUNNING_NOTIF_ID, notifView.build(task._context, info != null ? info._runningTitle : null, progress, task.isIndeterminateProgress()));
    }

    /**
     * The notification data that the chain's head carries in its tag, if any.
     */
    private static TaskInfo infoOf(Task<?, ?, ?> head) {
        Object tag = head.getTag();
        // Any other tag type, or a map without the key, gives null, which means no end
        // notification and no running text.
        return tag instanceof HashMap ? (TaskInfo) ((HashMap<?, ?>) tag).get(TaskInfo.class.getName()) : null;
    }

    static Notification.Builder builder(Context context) {
        // Creating a channel that already exists is allowed, so it is done on every call; low
        // importance means the notifications make no sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.utils_tasks_channel), NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(context, CHANNEL_ID);
        }
        return new Notification.Builder(context);
    }

    static PendingIntent pendingActivity(Context context, Intent intent, int requestCode) {
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
