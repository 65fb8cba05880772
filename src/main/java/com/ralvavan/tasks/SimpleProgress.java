/*
 * Holds a percent value; only this Progress type reaches the running notification through
 * publishProgress.
 */
package com.ralvavan.tasks;

/**
 * Progress of a task, in percent (0..100).
 */
public class SimpleProgress {

    private final int _progress;

    public SimpleProgress(int progress) {
        _progress = progress;
    }

    public int getProgress() {
        return _progress;
    }
}
