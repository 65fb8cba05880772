/*
 * Declares a main-thread callback for every kind of answer. By extending the narrower listener
 * interfaces, it lets one object stand in for all of them when ConnectionHelper falls back to its
 * global listener. The helper never passes a null error; its type is NoError on success.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Receives every ConnectionHelper answer for which the call gave no listener of its own.
 */
public interface ConnectionListener extends AllTitlesListener, OnIssueAddedListener, OnSubscriptionAddedListener,
        SourceIssueListener, OnTransactionRestoredListener {

    /**
     * Called after connect; the error is SessionExistError if a session was already open.
     */
    void onConnectionEtablished(ConnectionError error);

    void onAccountCreationFinished(ConnectionError error);

    void onLookUpAccountFinished(ConnectionError error);

    void onAccountLinked(ConnectionError error);

    void onAccountUnlinked(ConnectionError error);

    void onAllCategoriesFinished(List<CategoryInfo> categories, ConnectionError error);

    void onIssuesForCategoriesFinished(List<IssueInfo> issues, List<CategoryInfo> categories,
                                       HashMap<String, Object> other, ConnectionError error);

    /**
     * titleId is the one passed to getIssuesForTitle; issues is null whenever the request failed.
     */
    void onAllIssuesFinished(String titleId, List<IssueInfo> issues, ConnectionError error);

    /**
     * titleId is the one passed to the request; subscriptions is null whenever the request failed.
     */
    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> subscriptions, ConnectionError error);

    void onIssueThumbFinished(HashMap<String, Object> issueInfo);

    void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo);

    void onIssuePreviewFinished(HashMap<String, Object> issueInfo);

    void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo, ConnectionError error);

    void onNotificationSubscribed(ConnectionError error);

    void onNotificationUnsubscribed(ConnectionError error);

    void onIssueSummaryFinished(HashMap<String, Object> issueInfo);
}
