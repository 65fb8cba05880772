/*
 * Holds the web address to open; it is null when the url attribute is absent.
 */
package com.ralvavan.dp.reader.model.actions;

@SuppressWarnings("serial")
public class AveActionGoToWeb extends AveActionDescription {

    private String _url;

    public AveActionGoToWeb() {
        super(ACTION_TYPE_GOTOWEB);
    }

    public String getUrl() {
        return _url;
    }
}
