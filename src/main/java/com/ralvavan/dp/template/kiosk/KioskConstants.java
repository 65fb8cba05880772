/*
 * Holds the kiosk's local storage paths and builds them from the root folder. The root is filled
 * lazily through the application when it is still unset.
 */
package com.ralvavan.dp.template.kiosk;

/**
 * Paths of the kiosk's local content.
 */
public class KioskConstants
{
    /** Root folder of the kiosk's files, always ending with "/"; set by KioskApplication.initializeConstants. */
    public static String PATH_DIR;

    /**
     * Folder of an issue's extracted content, without extension: PATH_DIR + "issues/" + id.
     */
    public static String buildIssueFilePath(KioskApplication app, String issueId)
    {
        // If the root has not been set yet, the application is asked to fill it before the path is
        // built.
        if (PATH_DIR == null)
        {
            app.initializeConstants();
        }
        return PATH_DIR + "issues/" + issueId;
    }
}
