/*
 * Carries the visibility change to apply, read from the hidden attribute as an int.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionHideElement extends AveActionDescription {

    /**
     * 0 shows, 1 hides, any other value toggles.
     */
    private int _hidden;

    public AveActionHideElement() {
        super(ACTION_TYPE_HIDEELEMENT);
    }

    public int getHidden() {
        return _hidden;
    }
}
