/*
 * Callback contract for events that pass only their sender.
 */
package com.ralvavan.events;

/**
 * Listener of an event without value.
 */
public interface SimpleEvent {
    void performed(Object sender);
}
