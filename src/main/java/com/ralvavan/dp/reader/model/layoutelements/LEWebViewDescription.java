/*
 * Holds the settings of one web view layout element as plain mutable state: its source area as
 * absolute and relative rectangles, where content comes from (a file source, an initial HTML
 * string, an online flag), scrolling and background transparency, and an optional replacement
 * image. Setters store arguments unchecked and getters return them as stored.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LEWebViewDescription extends LayoutElementDescription {

    /**
     * Fixed version for Java serialization; changing it stops earlier serialized instances from
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Independent of the relative rectangle; setting one never updates the other.
     */
    private Constants.Rect _srcRect;

    private Constants.Rect _srcRectRelative;

    /**
     * Stays null until setFileSource is called, so readers must handle a missing source.
     */
    private FileSource _fileSource = null;

    /**
     * Scrolling is enabled unless explicitly turned off.
     */
    private boolean _canScroll = true;

    /**
     * used to display a initial html
     */
    private String _htmlContent;

    /**
     * determine content is online or not
     */
    private boolean _contentOnline;

    /**
     * used to set webview background transparent
     */
    private boolean _backgroundTransparent = true;
    
    /**
     * used to display an image instead of the initial webview
     */
    private LEImageDescription alternateImageDescription;

    public Constants.Rect getSrcRect() {
        return _srcRect;
    }

    public void setSrcRect(Constants.Rect srcRect) {
        _srcRect = srcRect;
    }

    public void setSrcRectRelative(Constants.Rect srcRectRelative) {
        this._srcRectRelative = srcRectRelative;
    }

    public Constants.Rect getSrcRectRelative() {
        return _srcRectRelative;
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        _fileSource = fileSource;
    }

    public void setHtmlContent(String htmlContent) {
        this._htmlContent = htmlContent;
    }

    public String getHtmlContent() {
        return _htmlContent;
    }

    public boolean isContentOnline() {
        return _contentOnline;
    }

    public void setContentOnline(boolean contentOnline) {
        this._contentOnline = contentOnline;
    }

    /**
     * Returns true for a freshly built description, because of the field's default.
     */
    public boolean canScroll() {
        return _canScroll;
    }

    public void setCanScroll(boolean canScroll) {
        this._canScroll = canScroll;
    }

    public boolean isBackgroundTransparent() {
        return _backgroundTransparent;
    }

    public void setBackgroundTransparent(boolean backgroundTransparent) {
        this._backgroundTransparent = backgroundTransparent;
    }

    public void setAlternateImageDescription(LEImageDescription alternateImageDescription) {
        this.alternateImageDescription = alternateImageDescription;
    }

    /**
     * Returns null when no alternate image was set.
     */
    public LEImageDescription getAlternateImageDescription() {
        return alternateImageDescription;
    }
}
