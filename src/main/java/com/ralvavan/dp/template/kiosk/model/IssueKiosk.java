/*
 * Extends the kit's Issue with flags and progress values that live only in memory. KioskController
 * sets them as download, extraction, cancelling and deletion advance, and the issue views read
 * them to choose what to draw. The state would be lost when the kit hands out fresh objects, so
 * copyState carries it from the old object to the new one. resetDownloadState ends a download
 * cycle.
 */
package com.ralvavan.dp.template.kiosk.model;

import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * Stored issue plus the transient download, extraction and deletion state that the issue views show.
 */
public class IssueKiosk extends Issue
{
    /**
     * Set once the download is requested and kept through extraction, until resetDownloadState.
     */
    private boolean _downloadStarted;
    private boolean _downloading;
    private boolean _extracting;
    private boolean _downloadCancelling;
    private boolean _deleting;
    /** 0..100, -1 = indeterminate */
    private int _downloadProgress;
    /** 0..100, 0 or less = not started */
    private int _extractProgress;

    /** Takes the transient state of the object this one replaces after a reload. */
    public void copyState(IssueKiosk other)
    {
        // The cover URL is carried over with the state, overwriting whatever the new object holds.
        setCoverURL(other.getCoverURL());
        _downloadStarted = other._downloadStarted;
        _downloading = other._downloading;
        _extracting = other._extracting;
        _downloadCancelling = other._downloadCancelling;
        _deleting = other._deleting;
        _downloadProgress = other._downloadProgress;
        _extractProgress = other._extractProgress;
    }

    /** Back to "no download running". */
    public void resetDownloadState()
    {
        // _deleting is left alone, so a deletion in progress survives a download reset.
        _downloadStarted = false;
        _downloading = false;
        _extracting = false;
        _downloadCancelling = false;
        // Both progress values go back to 0; -1, the indeterminate value, is only set when a
        // download starts.
        _downloadProgress = 0;
        _extractProgress = 0;
    }

    public boolean isDownloadStarted()
    {
        return _downloadStarted;
    }

    public void setDownloadStarted(boolean downloadStarted)
    {
        _downloadStarted = downloadStarted;
    }

    public boolean isDownloading()
    {
        return _downloading;
    }

    public void setDownloading(boolean downloading)
    {
        _downloading = downloading;
    }

    public boolean isExtracting()
    {
        return _extracting;
    }

    public void setExtracting(boolean extracting)
    {
        _extracting = extracting;
    }

    public boolean isDownloadCancelling()
    {
        return _downloadCancelling;
    }

    public void setDownloadCancelling(boolean downloadCancelling)
    {
        _downloadCancelling = downloadCancelling;
    }

    public boolean isDeleting()
    {
        return _deleting;
    }

    public void setDeleting(boolean deleting)
    {
        _deleting = deleting;
    }

    public int getDownloadProgress()
    {
        return _downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress)
    {
        _downloadProgress = downloadProgress;
    }

    public int getExtractProgress()
    {
        return _extractProgress;
    }

    public void setExtractProgress(int extractProgress)
    {
        _extractProgress = extractProgress;
    }
}
