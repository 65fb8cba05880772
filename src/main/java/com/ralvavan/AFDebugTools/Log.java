/*
 * Mirrors each message to the Android log and, while a file is set, appends it to that file as one
 * line of the form "level/tag: message". The d, w, e and exception methods log to the platform
 * first and then call write. write reopens the file in append mode for every line, so setFile can
 * switch or stop the file at any time.
 */
package com.ralvavan.AFDebugTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Static logger, written to the platform log and, while a file is set, to the end of that file.
 */
public final class Log {

    private static File sFile;

    /**
     * Passing null stops file output; lines already written stay in the old file.
     */
    public static void setFile(File file) {
        sFile = file;
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void exception(String tag, Throwable e) {
        android.util.Log.e(tag, String.valueOf(e.getMessage()), e);
        write("E", tag, String.valueOf(e.getMessage()) + "\n" + android.util.Log.getStackTraceString(e));
    }

    /**
     * Synchronized so lines from several threads are written whole and in turn. A failed write is
     * reported only to the platform log, under the tag "Log".
     */
    private static synchronized void write(String level, String tag, String msg) {
        if (sFile != null) {
            try {
                FileWriter writer = new FileWriter(sFile, true);
                writer.write(level + "/" + tag + ": " + msg + "\n");
                writer.close();
            } catch (IOException e) {
                android.util.Log.w("Log", String.valueOf(e.getMessage()));
            }
        }
    }
}
