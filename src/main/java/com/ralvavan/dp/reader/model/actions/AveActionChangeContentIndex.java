/*
 * Carries the content index to use, read from the index attribute (0 when absent) or set in code
 * through setIndex.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionChangeContentIndex extends AveActionDescription {

    private int _index;

    public AveActionChangeContentIndex() {
        super(ACTION_TYPE_CHANGECONTENTINDEX);
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }
}
