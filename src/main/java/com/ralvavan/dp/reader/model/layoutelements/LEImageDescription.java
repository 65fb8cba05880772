/*
 * Describes one image element. The file name is kept as written and resolved against the open
 * document on each getFilePath call.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * An image of the document folder, with its caption; a Ken Burns duration above 0 animates it
 * in a slideshow.
 */
@SuppressWarnings("serial")
public class LEImageDescription extends LayoutElementDescription {

    private String _filePath;
    private String _caption;
    /**
     * fullScreen and button default to false when their attributes are absent.
     */
    private boolean _fullScreen;
    private boolean _button;
    private long _kenBurnsMsDuration;

    /**
     * @return the absolute path of the image file
     */
    public String getFilePath() {
        // Null when no filePath was given.
        return resolvePath(_filePath);
    }

    public String getCaption() {
        return _caption;
    }

    public boolean isFullScreen() {
        return _fullScreen;
    }

    public boolean isButton() {
        return _button;
    }

    public long getKenBurnsMsDuration() {
        return _kenBurnsMsDuration;
    }
}
