/*
 * An action with no fields of its own; only its type sets it apart.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionShowOverlayFullScreen extends AveActionDescription {

    public AveActionShowOverlayFullScreen() {
        super(ACTION_TYPE_SHOWOVERLAYFULLSCREEN);
    }
}
