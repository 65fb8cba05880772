/*
 * Maps an animation's elapsed fraction to its progress fraction; LINEAR returns the fraction
 * unchanged.
 */
package com.ralvavan.easing;

/**
 * Easing curves: map the elapsed fraction of an animation (0..1) to the fraction of its way done.
 */
public enum Easing {
    LINEAR;

    public float ease(float t) {
        return t;
    }
}
