/*
 * Because it implements IAveActionXML, the parser stores the whole action element as XML text
 * after setting the fields, next to the countdown read from timeLeft.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionStartGame extends AveActionDescription implements IAveActionXML {

    private String _xml;
    /**
     * Seconds of the countdown the web page asks for; 0 for none.
     */
    private int _timeLeft;

    public AveActionStartGame() {
        super(ACTION_TYPE_START);
    }

    @Override
    public String getXML() {
        return _xml;
    }

    @Override
    public void setXML(String xml) {
        _xml = xml;
    }

    public int getTimeLeft() {
        return _timeLeft;
    }
}
