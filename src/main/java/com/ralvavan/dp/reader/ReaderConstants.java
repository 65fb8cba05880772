/*
 * Holds app-wide reader settings: fixed version strings, plus mutable static debug switches and a
 * background color that defaults to black.
 */
package com.ralvavan.dp.reader;

import android.graphics.Color;

/**
 * Constants for the AFReader!
 * 
 */
public class ReaderConstants {
    
    public static final String versionCode = "1";
    public static final String versionName = "1.0b37";
    
    public static boolean DEBUG_MODE = false;
    public static boolean DEBUG_ENABLE_HIERARCHY_VIEWER = false;
    public static int READER_BACKGROUND_COLOR = Color.BLACK;
}
