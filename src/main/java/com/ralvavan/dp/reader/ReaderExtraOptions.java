/*
 * Holds reader display and logging options in one lazily created shared instance. Callers get it
 * through getInstance, fill it from a Bundle with readExtras, then read or override each option
 * through its getter and setter. Each field starts at the same default that readExtras uses when
 * its key is missing.
 */
package com.ralvavan.dp.reader;

import android.os.Bundle;

public class ReaderExtraOptions {
    
    private static ReaderExtraOptions _instance;

    /**
     * Creates the instance on the first call and returns that same object afterward. The
     * constructor is public, so separately built instances do not share these values.
     */
    public static ReaderExtraOptions getInstance() {
        if (_instance == null) {
            _instance = new ReaderExtraOptions();
        }
        return _instance;
    }
    
    private boolean _logEnable = false;
    private String _logFileName = null;
    private boolean _sublayoutScrollBarsEnable = false;
    private boolean _sublayoutScrollBarsAlwaysVisible = false;
    private boolean _richTextScrollBarAlwaysVisible = false;
    private boolean _allowsPinchToZoom = true;
    private boolean _displayLoadingErrors = true;
    
    public ReaderExtraOptions() {
        
    }
    
    /**
     * Overwrites every option from the Bundle. A missing key resets the option to its default, not
     * to its current value: false for the flags, true for pinch-to-zoom and loading errors.
     */
    public void readExtras(Bundle extra) {
        _logEnable = extra.getBoolean("ExtraOptionLogEnable", false);
        // getString is called without a default, so a missing key sets the log file name to null.
        _logFileName = extra.getString("ExtraOptionLogFile");
        _sublayoutScrollBarsEnable = extra.getBoolean("ExtraOptionSubLayoutScrollBarEnable", false);
        _sublayoutScrollBarsAlwaysVisible = extra.getBoolean("ExtraOptionSubLayoutScrollBarAlwaysVisible", false);
        _richTextScrollBarAlwaysVisible = extra.getBoolean("ExtraOptionRichTextScrollBarAlwaysVisible", false);
        _allowsPinchToZoom = extra.getBoolean("ExtraOptionAlloxsPinchToZoom", true);
        _displayLoadingErrors = extra.getBoolean("ExtraOptionDisplayloadingErrors", true);
    }
    
    public boolean isLogEnable() {
        return _logEnable;
    }
    
    public void setLogEnable(boolean logEnable) {
        this._logEnable = logEnable;
    }
    
    public String getLogFileName() {
        return _logFileName;
    }
    
    public void setLogFileName(String logFileName) {
        this._logFileName = logFileName;
    }
    
    public boolean isSublayoutScrollBarsEnable() {
        return _sublayoutScrollBarsEnable;
    }
    
    public void setSublayoutScrollBarsEnable(boolean sublayoutScrollBarsEnable) {
        this._sublayoutScrollBarsEnable = sublayoutScrollBarsEnable;
    }
    
    public boolean isSublayoutScrollBarsAlwaysVisible() {
        return _sublayoutScrollBarsAlwaysVisible;
    }
    
    public void setSublayoutScrollBarsAlwaysVisible(boolean sublayoutScrollBarsAlwaysVisible) {
        this._sublayoutScrollBarsAlwaysVisible = sublayoutScrollBarsAlwaysVisible;
    }
    
    public boolean isRichTextScrollBarAlwaysVisible() {
        return _richTextScrollBarAlwaysVisible;
    }
    
    public void setRichTextScrollBarAlwaysVisible(boolean richTextScrollBarAlwaysVisible) {
        this._richTextScrollBarAlwaysVisible = richTextScrollBarAlwaysVisible;
    }

    public void setAllowsPinchToZoom(boolean allowsPinchToZoom) {
        _allowsPinchToZoom = allowsPinchToZoom;
    }

    public boolean isAllowedPinchToZoom() {
        return _allowsPinchToZoom;
    }

    public void setDisplayLoadingErrors(boolean displayLoadingErrors) {
        this._displayLoadingErrors = displayLoadingErrors;
    }
    
    public boolean displayLoadingErrors() {
        return _displayLoadingErrors;
    }
}
