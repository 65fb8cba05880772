/*
 * Holds a target position and a playing flag. Both have setters, so code can build one under the
 * special media type.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionMediaGoTo extends AveActionDescription {

    private boolean _playing;
    private int _targetPosition;

    public AveActionMediaGoTo() {
        super(SPECIAL_ACTION_TYPE_MEDIA_GOTO);
    }

    public boolean isPlaying() {
        return _playing;
    }

    public void setPlaying(boolean playing) {
        _playing = playing;
    }

    public int getTargetPosition() {
        return _targetPosition;
    }

    public void setTargetPosition(int targetPosition) {
        _targetPosition = targetPosition;
    }
}
