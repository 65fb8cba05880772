/*
 * Update-text action, created from the name setText or the number 817. It carries an int in _text,
 * read through getText().
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionUpdateText extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private int _text;

    public int getText() {
        return _text;
    }

    public void setText(int text) {
        _text = text;
    }

    public AveActionUpdateText() {
        super(AveActionDescription.ACTION_TYPE_UPDATETEXT);
    }

}
