/*
 * Provides one shared navigator through getInstance, created eagerly when the class loads.
 */
package com.ralvavan.dp.reader.navigation;

/**
 * Automated reading motion, which drives the pagers itself while it runs (the Pager then keeps
 * touches off after its switches). This reader starts none, so it never runs.
 */
public class ReadingMotionNavigator
{
    private static final ReadingMotionNavigator _instance = new ReadingMotionNavigator();

    public static ReadingMotionNavigator getInstance()
    {
        return _instance;
    }

    public boolean isRunning()
    {
        // Constant false, so callers that check for a running motion always take the not-running
        // branch.
        return false;
    }
}
