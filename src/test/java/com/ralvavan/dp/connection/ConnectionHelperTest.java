/*
 * Sends ConnectionHelper's requests to a local kiosk server loaded from stubs/data and checks what
 * each request reports back. A dynamic proxy records every ConnectionListener callback by method
 * name, and await polls that record until a given callback appears. The helper is a singleton, so
 * setUp closes its session and clears its global listener before each test, and tearDown stops the
 * server.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.template.kiosk.KioskTestSupport;
import com.ralvavan.stubs.server.KioskServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ConnectionHelper against the kiosk server stand-in and its sample catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {

    private static final String TITLE = "magazine";
    private static final String SKU = "sample.issue";

    private KioskServerStandIn _server;
    private ConnectionHelper _helper;
    /**
     * Latest arguments per callback name. A second call of the same callback overwrites the first
     * unless await has already removed it. It is a concurrent map because await reads it while
     * callbacks write it.
     */
    private final Map<String, Object[]> _answers = new ConcurrentHashMap<String, Object[]>();
    private final ConnectionListener _listener = recorder(_answers);

    @Before
    public void setUp() throws Exception {
        KioskServerStandIn server = new KioskServerStandIn(new File("stubs/data"));
        server.start(KioskServerStandIn.PORT);
        _server = server;
        // getInstance returns the shared helper, so the next two calls reset the state earlier
        // tests left behind.
        _helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        _helper.closeSession();
        _helper.setConnectionListener(null);
    }

    @After
    public void tearDown() {
        if (_server != null) {
            _server.stop();
        }
    }

    /**
     * Every listener method stores its argument array under its own name and returns null. Null
     * suits void methods; a method with a primitive return type would throw NullPointerException
     * when called.
     */
    private static ConnectionListener recorder(final Map<String, Object[]> answers) {
        return (ConnectionListener) Proxy.newProxyInstance(ConnectionListener.class.getClassLoader(),
                new Class<?>[]{ConnectionListener.class}, (proxy, method, args) -> {
                    answers.put(method.getName(), args);
                    return null;
                });
    }

    /** Waits for the callback on the main looper and returns its arguments. */
    private Object[] await(String callback) throws Exception {
        // Polls for up to 5000 ms. Removing the entry lets a later step await the same callback
        // again, as the account test does repeatedly.
        KioskTestSupport.waitFor(5000, () -> _answers.containsKey(callback));
        return _answers.remove(callback);
    }

    /**
     * Returns the type of the first ConnectionError among the callback's arguments, or null if
     * there is none, so a test need not know at which position each callback carries the error.
     */
    private ConnectionErrorType error(String callback) throws Exception {
        for (Object arg : await(callback)) {
            if (arg instanceof ConnectionError) {
                return ((ConnectionError) arg).getType();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<IssueInfo> issues(Date from) throws Exception {
        _helper.getIssuesForTitle(TITLE, from, IssueAvailability.All, _listener);
        return (List<IssueInfo>) await("onAllIssuesFinished")[1];
    }

    @Test
    @SuppressWarnings("unchecked")
    public void titlesAndIssuesArriveAtTheCallsOwnListenerElseTheGlobalOne() throws Exception {
        Map<String, Object[]> global = new ConcurrentHashMap<String, Object[]>();
        _helper.setConnectionListener(recorder(global));
        // A null listener sends the reply to the global listener recorded just above.
        _helper.getAllTitles(null);
        KioskTestSupport.waitFor(5000, () -> !global.isEmpty());
        List<TitleInfo> titles = (List<TitleInfo>) global.remove("onAllTitlesFinished")[0];
        assertEquals(TITLE, titles.get(0).getId());
        // The third product of the first sample title is a subscription family holding two
        // subscription products.
        ProductInfo family = titles.get(0).getProducts().get(2);
        assertEquals(ProductKind.Subscription, family.getKind());
        assertEquals(2, family.getSubscriptionProducts().size());

        // new Date(0) lies before every sample issue, so all three come back.
        List<IssueInfo> issues = issues(new Date(0));
        assertEquals(3, issues.size());
        assertTrue(issues.get(0).isFree());
        assertFalse(issues.get(1).isFree() || issues.get(1).isAcquired());
        // Starting from the second issue's own publication date still returns two issues, which
        // shows that an issue dated on the bound is kept.
        assertEquals(2, issues(issues.get(1).getPublicationDate()).size());
        // Calls that pass their own listener never reach the global one.
        assertTrue(global.isEmpty());
    }

    @Test
    public void accountIsCreatedLinkedUsedOnConnectAndUnlinked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        _helper.lookupUser("new@example.com", _listener);
        // Looking up the account fails because it has not been created yet, and creating it a
        // second time fails below.
        assertEquals(ConnectionErrorType.ActionFailedError, error("onLookUpAccountFinished"));
        _helper.createAccountWithUser("new@example.com", "pw", _listener);
        assertEquals(ConnectionErrorType.NoError, error("onAccountCreationFinished"));
        _helper.createAccountWithUser("new@example.com", "pw", _listener);
        assertEquals(ConnectionErrorType.ActionFailedError, error("onAccountCreationFinished"));
        _helper.linkDeviceWithUser("new@example.com", "bad", _listener);
        assertEquals(ConnectionErrorType.BadLoginError, error("onAccountLinked"));
        _helper.linkDeviceWithUser("new@example.com", "pw", _listener);
        assertEquals(ConnectionErrorType.NoError, error("onAccountLinked"));

        // connect takes no credentials, so they are saved in UserData before it is called.
        UserData user = new UserData(app);
        user.setUserMail("new@example.com");
        user.setPassword("pw");
        user.save(app);
        _helper.closeSession();
        _helper.connect(_listener);
        assertEquals(ConnectionErrorType.NoError, error("onConnectionEtablished"));
        // A second connect while the session is open reports SessionExistError instead of
        // reconnecting.
        _helper.connect(_listener);
        assertEquals(ConnectionErrorType.SessionExistError, error("onConnectionEtablished"));

        _helper.unlinkDeviceWithUser("new@example.com", "pw", _listener);
        assertEquals(ConnectionErrorType.NoError, error("onAccountUnlinked"));
        // After unlinking, the same saved credentials are refused at connect.
        _helper.closeSession();
        _helper.connect(_listener);
        assertEquals(ConnectionErrorType.BadLoginError, error("onConnectionEtablished"));
    }

    @Test
    public void issueIsAddedFreeOrWithAReceiptNamingItsProduct() throws Exception {
        // An empty receipt and signature add the free issue.
        _helper.addIssueToCurrentAccount("issue-001", "", "", _listener);
        assertEquals(ConnectionErrorType.NoError, error("onIssueAdded"));
        // A receipt whose sku is not the product of issue-002 is refused.
        _helper.addIssueToCurrentAccount("issue-002", "{\"sku\":\"other\",\"purchaseToken\":\"t1\"}", "", _listener);
        assertEquals(ConnectionErrorType.ActionFailedError, error("onIssueAdded"));
        // The same purchase can also arrive as an orders list, with the sku under productId; this
        // form is accepted with a signature.
        _helper.addIssueToCurrentAccount("issue-002", "{\"nonce\":1,\"orders\":[{\"productId\":\"" + SKU
                + "\",\"purchaseToken\":\"t2\"}]}", "sig", _listener);
        assertEquals(ConnectionErrorType.NoError, error("onIssueAdded"));

        List<IssueInfo> issues = issues(new Date(0));
        assertTrue(issues.get(0).isAcquired() && issues.get(1).isAcquired());
        assertFalse(issues.get(2).isAcquired());

        // Token t1 was only in the refused receipt, so restoring it fails, and argument 1 of the
        // callback echoes the token. Token t2 belongs to the accepted purchase and restores.
        _helper.restoreTransaction("{\"sku\":\"" + SKU + "\",\"purchaseToken\":\"t1\"}", "t1", _listener);
        Object[] restored = await("onTransactionRestored");
        assertEquals(ConnectionErrorType.ActionFailedError, ((ConnectionError) restored[0]).getType());
        assertEquals("t1", restored[1]);
        _helper.restoreTransaction("{\"sku\":\"" + SKU + "\",\"purchaseToken\":\"t2\"}", "t2", _listener);
        assertEquals(ConnectionErrorType.NoError, error("onTransactionRestored"));
    }

    @Test
    public void sourceIsRefusedForAnIssueNotHeldAndGivenForAFreeOne() throws Exception {
        _helper.getSourceForIssue("issue-002", null, _listener);
        Object[] refused = await("onIssueSourceFinished");
        // For onIssueSourceFinished, argument 3 is the error, argument 1 the source and argument 2
        // a 40-character lowercase hex value. A refused issue has no source.
        assertEquals(ConnectionErrorType.ActionFailedError, ((ConnectionError) refused[3]).getType());
        assertNull(refused[1]);

        _helper.getSourceForIssue("issue-001", null, _listener);
        Object[] given = await("onIssueSourceFinished");
        assertEquals(ConnectionErrorType.NoError, ((ConnectionError) given[3]).getType());
        assertTrue(((String) given[1]).startsWith("http://127.0.0.1:8765/zave/issue-001?"));
        assertTrue(((String) given[2]).matches("[0-9a-f]{40}"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void freeSubscriptionIsAddedAndHoldsTheTitlesIssues() throws Exception {
        // Without a receipt, s-year is refused while s-trial is accepted. Argument 0 of the
        // callback is the title and argument 2 the error.
        _helper.addSubscriptionToCurrentAccount("s-year", TITLE, "", "", _listener);
        assertEquals(ConnectionErrorType.ActionFailedError, error("onSubscriptionAdded"));
        _helper.addSubscriptionToCurrentAccount("s-trial", TITLE, "", "", _listener);
        Object[] added = await("onSubscriptionAdded");
        assertEquals(TITLE, added[0]);
        assertEquals(ConnectionErrorType.NoError, ((ConnectionError) added[2]).getType());

        _helper.getUserSubscriptionsForTitle(TITLE, _listener);
        assertEquals("s-trial", ((List<ProductInfo>) await("onUserSubscriptionsFinished")[1]).get(0).getProductId());
        // The subscription marks as acquired the third issue, which was never added on its own.
        assertTrue(issues(new Date(0)).get(2).isAcquired());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // Cleared after stopping, so tearDown does not stop the server a second time.
        _server.stop();
        _server = null;
        _helper.addIssueToCurrentAccount("issue-001", "", "", _listener);
        assertEquals(ConnectionErrorType.ConnectionCouldNotBeEstablishedError, error("onIssueAdded"));
    }
}
