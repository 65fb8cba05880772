/*
 * Main-looper callback for getSourceForIssue. On error, source and hash are both null and the
 * error says why.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface SourceIssueListener {

    /**
     * @param source : the download address of the issue archive.
     * @param hash   : the hex digest of the issue's document.
     */
    void onIssueSourceFinished(String issueID, String source, String hash, ConnectionError error);
}
