/*
 * Describes a recorder element: its media channel, "default" unless given, and a record file name.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A sound recorder that plays back its record on a media channel. The record is kept under
 * fileName (a name, the element chooses the folder).
 */
@SuppressWarnings("serial")
public class LESoundRecorderDescription extends LayoutElementDescription {

    private String _channel = "default";
    private String _fileName;

    public String getChannel() {
        return _channel;
    }

    public String getFileName() {
        // Returned as written, without resolvePath, unlike the file names of other elements.
        return _fileName;
    }
}
