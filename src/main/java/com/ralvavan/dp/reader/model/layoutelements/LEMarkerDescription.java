/*
 * Describes a marker and its channel; Page.getMarkers collects the ones placed directly on a page.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A marker: an invisible point whose actions run when it becomes the main marker of its channel.
 */
@SuppressWarnings("serial")
public class LEMarkerDescription extends LayoutElementDescription {

    /**
     * Stays "default" unless channelID is given.
     */
    private String _channelID = "default";

    public String getChannelID() {
        return _channelID;
    }
}
