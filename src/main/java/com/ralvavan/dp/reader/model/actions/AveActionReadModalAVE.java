/*
 * An action with no fields of its own; only its type sets it apart.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionReadModalAVE extends AveActionDescription {

    public AveActionReadModalAVE() {
        super(ACTION_TYPE_READMODALAVE);
    }
}
