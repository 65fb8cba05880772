/*
 * Runs a blocking HTTP download in the Task's background step, streaming the body to the
 * destination in 16 KB chunks and publishing progress in whole percents. Cancellation is checked
 * between chunks. On cancel the file is removed but the result pair is still returned; any error
 * removes the file and is rethrown to the Task.
 */
package com.ralvavan.utils.web;

import android.content.Context;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads an url into a file. Progress is in percent of the announced length (indeterminate when the
 * server gives none). An answer other than 200 is a failure; a failed or cancelled download leaves no file.
 * Completes with { url, destination path }.
 */
public class DownloadUrlTask extends Task<Void, SimpleProgress, String[]> {

    private final URL _url;
    private final String _destFilePath;

    /**
     * The url is parsed here, so a malformed one fails when the task is built rather than inside
     * it.
     */
    public DownloadUrlTask(Context context, String url, String destFilePath) throws MalformedURLException {
        super(context);
        _url = new URL(url);
        _destFilePath = destFilePath;
    }

    @Override
    protected String[] doInBackground() throws Exception {
        File dest = new File(_destFilePath);
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + _url);
            }
            int length = connection.getContentLength();
            // An unknown length is -1, which makes progress indeterminate, so the only percent
            // published is a single 0.
            setIndeterminateProgress(length <= 0);
            dest.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                int last = -1;
                int read;
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Progress is sent only when the whole percent changes: a 10 MB body read in
                    // 640 chunks gives at most 101 updates.
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != last) {
                        publishProgress(new SimpleProgress(last = percent));
                    }
                }
            }
            if (isCancelled()) {
                dest.delete();
            }
            return new String[] { _url.toString(), _destFilePath };
        } catch (Exception e) {
            dest.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
