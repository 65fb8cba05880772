/*
 * An action with no fields of its own, identified by its type alone.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionStopAnimation extends AveActionDescription {

    public AveActionStopAnimation() {
        super(ACTION_TYPE_STOPANIMATION);
    }
}
