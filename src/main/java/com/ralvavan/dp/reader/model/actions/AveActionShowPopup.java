/*
 * Carries the popup text, read from the text attribute.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionShowPopup extends AveActionDescription {

    /**
     * Text shown in the popup.
     */
    private String _text;

    public AveActionShowPopup() {
        super(ACTION_TYPE_SHOWPOPUP);
    }

    public String getText() {
        return _text;
    }
}
