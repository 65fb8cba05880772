/*
 * Runs work in the background and hands its result to the main thread. submit gives the work to a
 * shared cached thread pool, so submitted tasks run in parallel, not in order.
 */
package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread, then onPostExecute with its result on the main thread.
 * It may be submitted from any thread.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    /**
     * Shared by all subclasses; idle threads are reused, and new ones are created when needed.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void submit(final Params... params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, the exception ends the worker's runnable and
                // onPostExecute is never called.
                final Result result = doInBackground(params);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
