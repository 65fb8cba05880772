/*
 * Describes a video and its media channel, which is "default" unless given.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A video of the document folder (or an address), played on a media channel.
 */
@SuppressWarnings("serial")
public class LEVideoDescription extends LayoutElementDescription {

    private String _channel = "default";
    private String _filePath;

    public String getChannel() {
        return _channel;
    }

    /**
     * @return the absolute path or the address of the video
     */
    public String getFilePath() {
        // A name containing "://" passes through unchanged; other relative names get the document
        // folder in front.
        return resolvePath(_filePath);
    }
}
