/*
 * Main-looper callback for adding an issue; ConnectionHelper passes null as purchaseRequestId.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnIssueAddedListener {

    void onIssueAdded(String issueId, ConnectionError error, String purchaseRequestId);
}
