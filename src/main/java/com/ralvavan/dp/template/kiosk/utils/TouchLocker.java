/*
 * Shared as a singleton so overlapping operations use one lock; every lock must be matched by one
 * unlock, and all members synchronize on the instance.
 */
package com.ralvavan.dp.template.kiosk.utils;

/**
 * Counting lock of the screen's touches: the listener hears when the count leaves or reaches 0.
 */
public class TouchLocker
{
    public interface TouchLockListener
    {
        void onTouchLockStateChanged(boolean locked);
    }

    private static TouchLocker _instance;

    private int _lockCount;
    private TouchLockListener _listener;

    public static synchronized TouchLocker getInstance()
    {
        if (_instance == null)
        {
            _instance = new TouchLocker();
        }
        return _instance;
    }

    public synchronized void setListener(TouchLockListener listener)
    {
        _listener = listener;
    }

    public synchronized void resetLockCount()
    {
        _lockCount = 0;
    }

    public synchronized void lock()
    {
        // Example: two locks in a row notify once, on the first; the second only raises the count
        // to 2.
        if (++_lockCount == 1 && _listener != null)
        {
            _listener.onTouchLockStateChanged(true);
        }
    }

    public synchronized void unlock()
    {
        // Checking for a positive count first keeps extra unlocks from driving it below 0.
        if (_lockCount > 0 && --_lockCount == 0 && _listener != null)
        {
            _listener.onTouchLockStateChanged(false);
        }
    }
}
