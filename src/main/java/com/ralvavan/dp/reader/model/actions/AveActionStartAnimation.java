/*
 * An action with no fields of its own, identified by its type alone.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionStartAnimation extends AveActionDescription {

    public AveActionStartAnimation() {
        super(ACTION_TYPE_STARTANIMATION);
    }
}
