/*
 * Callback contract for events whose value reaches the listener wrapped in EventArgs.
 */
package com.ralvavan.events;

/**
 * Listener of an event that carries a value.
 */
public interface GenericEvent<T> {
    void performed(Object sender, EventArgs<T> args);
}
