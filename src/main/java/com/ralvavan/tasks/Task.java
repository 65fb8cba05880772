/*
 * Base for background jobs run by TasksManagerProxy. execute runs doInBackground on the worker
 * thread and turns the outcome into a complete or an exception event. Every event is posted to the
 * main thread and delivered to a snapshot of the listeners that are still reachable, so an owner
 * must hold its listeners strongly. Cancellation is a volatile flag that doInBackground checks,
 * and cancel passes it down the linked chain. The proxy sets _proxy when the task is posted, so
 * that progress reaches the running notification.
 */
package com.ralvavan.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A job run by TasksManagerProxy on its worker thread. Tasks can be chained with linkedTo: the next task
 * runs only after this one succeeds, and the first task of the chain (head) stands for the whole chain.
 * Listeners are held weakly and are called on the main thread with the task as sender; complete and
 * exception events are not delivered once the task is cancelled.
 *
 * @param <Params> unused, kept for the AsyncTask-like shape
 * @param <Progress> value of the progress events
 * @param <Result> value of the complete event
 */
public abstract class Task<Params, Progress, Result> {

    /**
     * Shared counter that gives each task a unique id, counting up from 1, across threads.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    protected final Context _context;
    private final long _id = NEXT_ID.getAndIncrement();
    private volatile Object _tag;
    /**
     * Every task starts as its own head; linkedTo changes the head of each task after it.
     */
    private Task<?, ?, ?> _head = this;
    private Task<?, ?, ?> _next;
    private volatile boolean _cancelled;
    private volatile boolean _indeterminateProgress;
    /**
     * Set by postSerial; before that it is null, and publishProgress then only fires listeners.
     */
    TasksManagerProxy _proxy;

    private final List<WeakReference<SimpleEvent>> _cancelListeners = new ArrayList<WeakReference<SimpleEvent>>();
    private final List<WeakReference<GenericEvent<Exception>>> _exceptionListeners = new ArrayList<WeakReference<GenericEvent<Exception>>>();
    private final List<WeakReference<GenericEvent<Result>>> _completeListeners = new ArrayList<WeakReference<GenericEvent<Result>>>();
    private final List<WeakReference<GenericEvent<Progress>>> _progressListeners = new ArrayList<WeakReference<GenericEvent<Progress>>>();

    protected Task(Context context) {
        // Only the application context is kept, so a task that outlives its activity does not hold
        // that activity.
        _context = context.getApplicationContext();
    }

    /**
     * The work, run on the worker thread. It should return early once isCancelled() is true.
     */
    protected abstract Result doInBackground() throws Exception;

    public long getId() {
        return _id;
    }

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public Task<?, ?, ?> head() {
        return _head;
    }

    Task<?, ?, ?> next() {
        return _next;
    }

    /**
     * next (and the tasks linked after it) will run after this task succeeds; post only the head.
     */
    public void linkedTo(Task<?, ?, ?> next) {
        // Example: a.linkedTo(b) then b.linkedTo(c) makes a the head of b and c, because c takes
        // b's head, which is already a. Linking in the other order ends the same way, because the
        // loop resets the head of the whole tail. Linking replaces any earlier next task.
        _next = next;
        for (Task<?, ?, ?> t = next; t != null; t = t._next) {
            t._head = _head;
        }
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    public boolean isIndeterminateProgress() {
        return _indeterminateProgress;
    }

    protected void setIndeterminateProgress(boolean indeterminate) {
        _indeterminateProgress = indeterminate;
    }

    /**
     * Cancels this task and the tasks linked after it; each tells its cancel listeners.
     */
    void cancel() {
        // Later calls return here, so cancel listeners fire at most once and the recursion down
        // the chain stops.
        if (_cancelled) {
            return;
        }
        _cancelled = true;
        post(new Runnable() {
            @Override
            public void run() {
                for (SimpleEvent l : live(_cancelListeners)) {
                    l.performed(Task.this);
                }
            }
        });
        if (_next != null) {
            _next.cancel();
        }
    }

    /**
     * Progress events are delivered even after cancellation, unlike complete and exception events.
     */
    protected void publishProgress(Progress progress) {
        if (_proxy != null && progress instanceof SimpleProgress) {
            _proxy.onProgress(this, ((SimpleProgress) progress).getProgress());
        }
        fire(_progressListeners, progress, false);
    }

    /**
     * Runs the task on the calling thread: null when it succeeded, else the exception it threw or a
     * CancellationException.
     */
    Exception execute() {
        // The flag is checked before and after doInBackground, so a task cancelled while queued
        // never runs, and one cancelled during its work reports cancellation instead of its
        // result.
        if (_cancelled) {
            return new CancellationException();
        }
        try {
            Result result = doInBackground();
            if (_cancelled) {
                return new CancellationException();
            }
            // The complete event is only queued for the main thread; a cancel that arrives before
            // delivery still suppresses it.
            fire(_completeListeners, result, true);
            return null;
        } catch (Exception e) {
            if (!_cancelled) {
                fireException(e);
            }
            // A cancelled task reports cancellation even when doInBackground threw some other
            // exception.
            return _cancelled ? new CancellationException() : e;
        }
    }

    void fireException(Exception e) {
        fire(_exceptionListeners, e, true);
    }

    /**
     * EventArgs is built on the calling thread, but the cancelled flag is read again on the main
     * thread when the event is delivered.
     */
    private <T> void fire(final List<WeakReference<GenericEvent<T>>> listeners, T value, final boolean unlessCancelled) {
        final EventArgs<T> args = new EventArgs<T>(value);
        post(new Runnable() {
            @Override
            public void run() {
                if (unlessCancelled && _cancelled) {
                    return;
                }
                for (GenericEvent<T> l : live(listeners)) {
                    l.performed(Task.this, args);
                }
            }
        });
    }

    private static void post(Runnable r) {
        // Each call creates a new Handler on the main looper; because all of them share one
        // message queue, events are delivered in the order they were posted.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void addWeakCancelListener(SimpleEvent listener) {
        addWeak(_cancelListeners, listener);
    }

    public void removeWeakCancelListener(SimpleEvent listener) {
        removeWeak(_cancelListeners, listener);
    }

    public void addWeakExceptionListener(GenericEvent<Exception> listener) {
        addWeak(_exceptionListeners, listener);
    }

    public void removeWeakExceptionListener(GenericEvent<Exception> listener) {
        removeWeak(_exceptionListeners, listener);
    }

    public void addWeakCompleteListener(GenericEvent<Result> listener) {
        addWeak(_completeListeners, listener);
    }

    public void removeWeakCompleteListener(GenericEvent<Result> listener) {
        removeWeak(_completeListeners, listener);
    }

    public void addWeakProgressListener(GenericEvent<Progress> listener) {
        addWeak(_progressListeners, listener);
    }

    public void removeWeakProgressListener(GenericEvent<Progress> listener) {
        removeWeak(_progressListeners, listener);
    }

    /**
     * Duplicates are found by equals among the live listeners, so adding the same listener twice
     * registers it once.
     */
    private static <L> void addWeak(List<WeakReference<L>> list, L listener) {
        synchronized (list) {
            if (!live(list).contains(listener)) {
                list.add(new WeakReference<L>(listener));
            }
        }
    }

    private static <L> void removeWeak(List<WeakReference<L>> list, L listener) {
        synchronized (list) {
            for (Iterator<WeakReference<L>> it = list.iterator(); it.hasNext();) {
                L l = it.next().get();
                // This also removes references whose listener has already been collected.
                if (l == null || l == listener) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns a copy, so a listener may add or remove listeners while it is being called without
     * disturbing the iteration.
     */
    private static <L> List<L> live(List<WeakReference<L>> list) {
        List<L> result = new ArrayList<L>();
        synchronized (list) {
            for (WeakReference<L> ref : list) {
                L l = ref.get();
                if (l != null) {
                    result.add(l);
                }
            }
        }
        return result;
    }
}
