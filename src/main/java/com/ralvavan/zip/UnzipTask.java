/*
 * Extraction runs in doInBackground. The archive is opened, each entry's canonical path is checked
 * against the destination root, files are copied through a 16 KB buffer, and a SimpleProgress is
 * published only when the whole-number percentage changes. deleteTree is the recursive cleanup
 * used after cancellation or failure, and it is public static so other code can call it.
 */
package com.ralvavan.zip;

import android.content.Context;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive into a folder, with progress in percent of the entries. A failed or cancelled
 * extraction removes the folder. When asked, the archive is deleted at the end, whatever the outcome.
 * Completes with the destination folder.
 */
public class UnzipTask extends Task<Void, SimpleProgress, String> {

    private final String _zipFile;
    private final String _destDir;
    private final boolean _deleteZipAfter;

    public UnzipTask(Context context, String zipFile, String destDir, boolean deleteZipAfter) {
        super(context);
        _zipFile = zipFile;
        _destDir = destDir;
        _deleteZipAfter = deleteZipAfter;
    }

    @Override
    protected String doInBackground() throws Exception {
        File dest = new File(_destDir);
        // The trailing separator makes the prefix check exact. With root d/out/, a file under
        // d/outside/ does not match, and an entry named ../x resolves outside the root and is
        // rejected.
        String root = dest.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(_zipFile)) {
            // At least 1, so an empty archive does not cause a division by zero in the percentage.
            int total = Math.max(1, zip.size());
            int done = 0;
            int last = -1;
            // Cancellation is checked only between entries, so an entry that has started is always
            // written completely before the loop stops.
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements() && !isCancelled();) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Creates missing parent folders, because an archive may list a file without a
                    // separate entry for its folder.
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                    }
                }
                // Integer percentage. With 3 entries the progress goes 33, 66, 100. With 500
                // entries, five consecutive entries share each value and only the first of them
                // publishes.
                int percent = ++done * 100 / total;
                if (percent != last) {
                    publishProgress(new SimpleProgress(last = percent));
                }
            }
            // A cancelled run deletes what was already extracted but still returns the folder
            // path.
            if (isCancelled()) {
                deleteTree(dest);
            }
            return _destDir;
        } catch (Exception e) {
            // Any failure, including the path check, removes the partly filled folder and rethrows
            // to the task.
            deleteTree(dest);
            throw e;
        } finally {
            // Runs after success, cancellation and failure alike; the result of delete is ignored.
            if (_deleteZipAfter) {
                new File(_zipFile).delete();
            }
        }
    }

    /**
     * Depth-first: children go before their parent, because File.delete fails on a folder that is
     * not empty. listFiles returns null for a plain file or a missing path, which ends the
     * recursion.
     */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
