/*
 * Callback posted on the main looper when the server marks a newly opened session as demo.
 */
package com.ralvavan.dp.connection.listener;

/**
 * Told when the server opens the session in demo mode.
 */
public interface DemoListener {

    void onDemoEnabled();
}
