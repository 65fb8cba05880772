/*
 * One shared instance hands out a new main-looper Handler on every call; nothing is cached and
 * callers keep the handlers.
 */
package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Gives handlers bound to the main looper, whatever thread asks for them, so posted work may touch views.
 */
public class SafeHandler {

    private static final SafeHandler _instance = new SafeHandler();

    public static SafeHandler getInstance() {
        return _instance;
    }

    public Handler createHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
