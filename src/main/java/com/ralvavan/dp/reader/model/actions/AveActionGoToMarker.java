/*
 * Names a marker to go to; its setter lets code build one under the special marker type without
 * parsing.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionGoToMarker extends AveActionDescription {

    private String _markerId;

    public AveActionGoToMarker() {
        super(SPECIAL_ACTION_TYPE_GOTO_MARKER);
    }

    public String getMarkerId() {
        return _markerId;
    }

    public void setMarkerId(String markerId) {
        _markerId = markerId;
    }
}
