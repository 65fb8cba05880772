/*
 * Names the anchor to go to; it is null when the anchorName attribute is absent.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionGoToAnchor extends AveActionDescription {

    private String _anchorName;

    public AveActionGoToAnchor() {
        super(ACTION_TYPE_GOTOANCHOR);
    }

    public String getAnchorName() {
        return _anchorName;
    }
}
