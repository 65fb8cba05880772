/*
 * Talks to the kiosk server for account, catalogue and purchase actions. Each public action wraps
 * its work in a Request, which the single request thread runs. send posts JSON to the server
 * address plus the action name, and call adds the session token, opening or reopening the session
 * as needed. run maps every failure to a ConnectionErrorType and hands the answer to done on the
 * main looper through the shared handler. The session token is the state all requests share:
 * openSession sets it, and a 401 answer or closeSession clears it.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.focusmediacom.ecotraveller.android.R;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.Internet;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the kiosk server (address: the afdptek_server_url string). Requests are JSON over
 * HTTP, sent one after the other on a background thread; each answer is posted on the main
 * looper to the listener given to the call or, when the call has none, to the global
 * ConnectionListener.
 */
public class ConnectionHelper {

    /**
     * Turns on logging of each request's result and of close failures to the platform log.
     */
    public static boolean LOG_ENABLE = false;

    private static final String LOG_TAG = "ConnectionHelper";

    /**
     * In milliseconds, applied separately to connecting and to reading, so one exchange may wait
     * about twice this long before it ends in TimeOutError.
     */
    private static final int TIMEOUT = 15000;

    private static ConnectionHelper sInstance;

    private static Handler sHandler;

    /**
     * One daemon thread runs requests strictly in call order, one at a time, so opening a session
     * and reusing it never race. Being a daemon, the thread does not keep the process alive.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, LOG_TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private Context _context;
    private String _serverUrl;
    private ConnectionErrorFactory _errorFactory;
    private ConnectionListener _connectionListener;
    private DemoListener _demoListener;
    private boolean _sandBoxMode;

    /**
     * Session token given by the server, null when no session is open.
     */
    private volatile String _session;

    /**
     * Called only from getInstance with the application context. The server address read here is
     * the prefix of every action URL and of every cover and source address.
     */
    private ConnectionHelper(Context context) {
        _context = context;
        _serverUrl = context.getString(R.string.afdptek_server_url);
        _errorFactory = ConnectionErrorFactory.getInstance(context);
    }

    /**
     * @param context : creates the helper on the first call; null returns the existing one.
     */
    public synchronized static ConnectionHelper getInstance(Context context) {
        // When there is no instance yet and the context is null, this returns null.
        if (sInstance == null && context != null) {
            sInstance = new ConnectionHelper(context.getApplicationContext());
        } else if (context != null) {
            // A later context only refreshes the stored application context; the server address
            // and error factory stay as first read.
            sInstance._context = context.getApplicationContext();
        }
        return sInstance;
    }

    /**
     * Creates the main-thread handler the answers are posted with.
     */
    public static void initHandler() {
        // Idempotent. post calls it too, so answers reach the main looper even if nobody called
        // this first.
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
    }

    private static void post(Runnable runnable) {
        initHandler();
        sHandler.post(runnable);
    }

    public void setConnectionListener(ConnectionListener listener) {
        _connectionListener = listener;
    }

    public void setDemoListener(DemoListener listener) {
        _demoListener = listener;
    }

    /**
     * Sessions opened from now on are in sandbox mode: the server accepts the store's test
     * receipts.
     */
    public void setInappSandBoxMode(boolean sandBoxMode) {
        _sandBoxMode = sandBoxMode;
    }

    public boolean hasSessionOpen() {
        return _session != null;
    }

    public ConnectionErrorFactory getErrorFactory() {
        return _errorFactory;
    }

    public void initialize(final OnConnectionHelperInitializedListener listener) {
        // Does no network work: it only reports success on the main looper, after anything already
        // posted there.
        post(new Runnable() {
            @Override
            public void run() {
                listener.OnConnectionHelperInitialized(true);
            }
        });
    }

    /**
     * Opens a session with the stored credentials (none: the device's own account).
     */
    public void connect(ConnectionListener listener) {
        sExecutor.execute(new Request<ConnectionListener, Void>("connect", listener) {
            @Override
            Void request() throws IOException, JSONException, ServerException {
                // A second connect while a session is open fails with SessionExistError instead of
                // opening another session.
                if (_session != null) {
                    throw new ServerException(ConnectionErrorType.SessionExistError, null);
                }
                openSession();
                return null;
            }

            @Override
            void done(ConnectionListener l, Void result, ConnectionError error) {
                l.onConnectionEtablished(error);
            }
        });
    }

    public void closeSession() {
        // The session is cleared at once on the caller's thread, so any request queued after this
        // opens a new session. The close message runs on the executor after the requests already
        // queued, and its failure is only logged.
        final String session = _session;
        _session = null;
        if (session != null) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        send("close", new JSONObject().put("session", session));
                    } catch (Exception e) {
                        if (LOG_ENABLE) {
                            Log.d(LOG_TAG, "close: " + e);
                        }
                    }
                }
            });
        }
    }

    public void lookupUser(final String user, ConnectionListener listener) {
        sExecutor.execute(new Request<ConnectionListener, JSONObject>("lookup", listener) {
            @Override
            JSONObject request() throws IOException, JSONException, ServerException {
                // Sent without a session, like create and connect. The answer's content is
                // dropped; only the error reaches the listener.
                return send("lookup", new JSONObject().put("mail", user));
            }

            @Override
            void done(ConnectionListener l, JSONObject result, ConnectionError error) {
                l.onLookUpAccountFinished(error);
            }
        });
    }

    public void createAccountWithUser(final String user, final String password, ConnectionListener listener) {
        sExecutor.execute(new Request<ConnectionListener, JSONObject>("create", listener) {
            @Override
            JSONObject request() throws IOException, JSONException, ServerException {
                return send("create", new JSONObject().put("mail", user).put("password", password));
            }

            @Override
            void done(ConnectionListener l, JSONObject result, ConnectionError error) {
                l.onAccountCreationFinished(error);
            }
        });
    }

    /**
     * Links this device with the account; the session then works for that account.
     */
    public void linkDeviceWithUser(final String user, final String password, ConnectionListener listener) {
        sExecutor.execute(new Request<ConnectionListener, JSONObject>("link", listener) {
            @Override
            JSONObject request() throws IOException, JSONException, ServerException {
                // Goes through call, so it runs inside a session and opens one first if none is
                // open.
                return call("link", new JSONObject().put("mail", user).put("password", password));
            }

            @Override
            void done(ConnectionListener l, JSONObject result, ConnectionError error) {
                l.onAccountLinked(error);
            }
        });
    }

    public void unlinkDeviceWithUser(final String mail, final String password, ConnectionListener listener) {
        sExecutor.execute(new Request<ConnectionListener, JSONObject>("unlink", listener) {
            @Override
            JSONObject request() throws IOException, JSONException, ServerException {
                return call("unlink", new JSONObject().put("mail", mail).put("password", password));
            }

            @Override
            void done(ConnectionListener l, JSONObject result, ConnectionError error) {
                l.onAccountUnlinked(error);
            }
        });
    }

    public void getAllTitles(AllTitlesListener listener) {
        sExecutor.execute(new Request<AllTitlesListener, List<TitleInfo>>("titles", listener) {
            @Override
            List<TitleInfo> request() throws IOException, JSONException, ServerException {
                return TitleInfo.getTitles(call("titles", new JSONObject()));
            }

            @Override
            void done(AllTitlesListener l, List<TitleInfo> result, ConnectionError error) {
                l.onAllTitlesFinished(result, error);
            }
        });
    }

    /**
     * Issues of the title published since <code>from</code>, with the given availability (All:
     * any), each telling whether the current account holds it.
     */
    public void getIssuesForTitle(final String titleId, final Date from, final IssueAvailability availability,
                                  ConnectionListener listener) {
        sExecutor.execute(new Request<ConnectionListener, List<IssueInfo>>("issues", listener) {
            @Override
            List<IssueInfo> request() throws IOException, JSONException, ServerException {
                // from is sent as milliseconds since the epoch and availability as its constant
                // name, such as "ReadyForSale".
                return IssueInfo.getIssues(call("issues", new JSONObject().put("title", titleId)
                        .put("from", from.getTime()).put("availability", availability.name())));
            }

            @Override
            void done(ConnectionListener l, List<IssueInfo> result, ConnectionError error) {
                l.onAllIssuesFinished(titleId, result, error);
            }
        });
    }

    /**
     * The subscription offers of the title that the current account holds.
     */
    public void getUserSubscriptionsForTitle(final String titleId, ConnectionListener listener) {
        sExecutor.execute(new Request<ConnectionListener, List<ProductInfo>>("subscriptions", listener) {
            @Override
            List<ProductInfo> request() throws IOException, JSONException, ServerException {
                return ProductInfo.getProducts(call("subscriptions", new JSONObject().put("title", titleId))
                        .optJSONArray("products"));
            }

            @Override
            void done(ConnectionListener l, List<ProductInfo> result, ConnectionError error) {
                l.onUserSubscriptionsFinished(titleId, result, error);
            }
        });
    }

    /**
     * Asks the download address of the issue archive and the hex digest of its document. The
     * server refuses (ActionFailedError) an issue that is neither free nor held by the account.
     *
     * @param options : not used by this server.
     */
    public void getSourceForIssue(final String issueId, HashMap<String, Object> options, SourceIssueListener listener) {
        sExecutor.execute(new Request<SourceIssueListener, String[]>("source", listener) {
            @Override
            String[] request() throws IOException, JSONException, ServerException {
                JSONObject answer = call("source", new JSONObject().put("issue", issueId));
                // The server gives a path relative to its own address: with address S and path
                // "issues/7.zip" the source is S + "issues/7.zip". The hash is passed on
                // unchanged.
                return new String[]{_serverUrl + answer.getString("path"), answer.getString("hash")};
            }

            @Override
            void done(SourceIssueListener l, String[] result, ConnectionError error) {
                // On any error the result is null, so both the address and the hash reach the
                // listener as null.
                l.onIssueSourceFinished(issueId, result == null ? null : result[0],
                        result == null ? null : result[1], error);
            }
        });
    }

    public String getImageUrlForIssue(IssueImageType type, String issueId) {
        // type is not used: every image kind maps to the cover address, S + "cover/" + issueId.
        return _serverUrl + "cover/" + issueId;
    }

    public String getImageUrlForIssue(IssueImageType type, String issueId, Point size) {
        // Example: issue "42" with size (200, 300) gives S + "cover/42?w=200&h=300".
        return getImageUrlForIssue(type, issueId) + "?w=" + size.x + "&h=" + size.y;
    }

    /**
     * Adds the issue to the current account: a free one needs no receipt, a paid one a store
     * receipt naming its product.
     */
    public void addIssueToCurrentAccount(final String issueId, final String receiptJson, final String signature,
                                         OnIssueAddedListener listener) {
        sExecutor.execute(new Request<OnIssueAddedListener, JSONObject>("addIssue", listener) {
            @Override
            JSONObject request() throws IOException, JSONException, ServerException {
                // JSONObject.put with a null value removes the key, so a free issue with no
                // receipt or signature is sent with only its issue id and the session.
                return call("addIssue", new JSONObject().put("issue", issueId).put("receipt", receiptJson)
                        .put("signature", signature));
            }

            @Override
            void done(OnIssueAddedListener l, JSONObject result, ConnectionError error) {
                // This helper passes null as the purchase request id; only the error tells
                // success.
                l.onIssueAdded(issueId, error, null);
            }
        });
    }

    public void addSubscriptionToCurrentAccount(final String productId, final String titleId, final String receiptJson,
                                                final String signature, OnSubscriptionAddedListener listener) {
        sExecutor.execute(new Request<OnSubscriptionAddedListener, JSONObject>("addSubscription", listener) {
            @Override
            JSONObject request() throws IOException, JSONException, ServerException {
                return call("addSubscription", new JSONObject().put("product", productId).put("title", titleId)
                        .put("receipt", receiptJson).put("signature", signature));
            }

            @Override
            void done(OnSubscriptionAddedListener l, JSONObject result, ConnectionError error) {
                l.onSubscriptionAdded(titleId, productId, error, null);
            }
        });
    }

    /**
     * Asks the server to restore the purchase the receipt names from the account's purchases.
     *
     * @param payload : handed back unchanged to the listener.
     */
    public void restoreTransaction(final String receiptJson, final String payload,
                                   OnTransactionRestoredListener listener) {
        sExecutor.execute(new Request<OnTransactionRestoredListener, JSONObject>("restore", listener) {
            @Override
            JSONObject request() throws IOException, JSONException, ServerException {
                return call("restore", new JSONObject().put("receipt", receiptJson));
            }

            @Override
            void done(OnTransactionRestoredListener l, JSONObject result, ConnectionError error) {
                // payload comes from the caller and is never sent to the server.
                l.onTransactionRestored(error, payload);
            }
        });
    }

    /**
     * Reads the stored credentials anew each time, so credentials saved through UserData take
     * effect at the next session. A user with no stored mail and password sends only device,
     * market and sandbox, because put drops null values.
     */
    private void openSession() throws IOException, JSONException, ServerException {
        UserData user = new UserData(_context);
        JSONObject answer = send("connect", new JSONObject().put("device", user.getDeviceId())
                .put("mail", user.getUserMail()).put("password", user.getPassword())
                .put("market", ConnectionGlobals.MARKET_TYPE_ID).put("sandbox", _sandBoxMode));
        // getString throws JSONException when the answer has no session. run turns that into
        // ActionFailedError, and no session is left open.
        _session = answer.getString("session");
        // The demo callback is posted while the request is still running, so on the main looper it
        // runs before the connect listener's done.
        if (answer.optBoolean("demo") && _demoListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    _demoListener.onDemoEnabled();
                }
            });
        }
    }

    /**
     * Sends a request in the session; opens one first if none is open, and again once if the
     * server no longer knows it.
     */
    private JSONObject call(String action, JSONObject params) throws IOException, JSONException, ServerException {
        // A missing session is opened before the action, without the caller asking.
        if (_session == null) {
            openSession();
        }
        try {
            return send(action, params.put("session", _session));
        } catch (SessionLostException e) {
            openSession();
            // params still holds the old session key; put overwrites it with the new one.
            return send(action, params.put("session", _session));
        }
    }

    private JSONObject send(String action, JSONObject params) throws IOException, JSONException, ServerException {
        // Each action is posted to the server address followed by the action name, with the
        // parameters as a UTF-8 JSON body.
        HttpURLConnection connection = (HttpURLConnection) new URL(_serverUrl + action).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes("UTF-8"));
            out.close();
            // A 401 answer means the session is lost: the token is cleared so call can reopen it.
            // Any other error status makes getInputStream throw an IOException.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                _session = null;
                throw new SessionLostException();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, and the loop copies until then.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            // An answer naming an error, such as {"error":"BadLoginError","message":"x"}, becomes
            // a ServerException of type BadLoginError with message "x". The name must match a
            // ConnectionErrorType constant.
            if (answer.has("error")) {
                throw new ServerException(ConnectionErrorType.valueOf(answer.getString("error")),
                        answer.optString("message", null));
            }
            return answer;
        } finally {
            // Runs on success and on every failure, so no connection is left open.
            connection.disconnect();
        }
    }

    /**
     * One server exchange: request() runs on the request thread, done() on the main looper.
     */
    private abstract class Request<L, R> implements Runnable {

        private final String _action;
        private final L _listener;

        /**
         * The global listener is taken when the request is built, so replacing it later does not
         * reroute requests already queued.
         */
        @SuppressWarnings("unchecked")
        Request(String action, L listener) {
            _action = action;
            // A listener given to the call replaces the global one for this answer.
            _listener = listener != null ? listener : (L) _connectionListener;
        }

        abstract R request() throws IOException, JSONException, ServerException;

        abstract void done(L listener, R result, ConnectionError error);

        @Override
        public void run() {
            // Starts as NoError, so a successful request still gives its listener an error object,
            // of type NoError.
            ConnectionErrorType type = ConnectionErrorType.NoError;
            String message = null;
            R result = null;
            try {
                // Checked before every request, so an offline device fails at once with
                // NoConnectionError without touching the session.
                if (!Internet.checkInternetConnection(_context)) {
                    throw new ServerException(ConnectionErrorType.NoConnectionError, null);
                }
                result = request();
            } catch (ServerException e) {
                type = e._type;
                message = e.getMessage();
            } catch (SocketTimeoutException e) {
                type = ConnectionErrorType.TimeOutError;
            } catch (IOException e) {
                type = ConnectionErrorType.ConnectionCouldNotBeEstablishedError;
            } catch (JSONException e) {
                type = ConnectionErrorType.ActionFailedError;
                message = e.getMessage();
            }
            if (LOG_ENABLE) {
                Log.d(LOG_TAG, _action + ": " + type + (message == null ? "" : " (" + message + ")"));
            }
            // A fresh error is built for every exchange; it carries the server's or the parser's
            // message as its additional text.
            final ConnectionError error = _errorFactory.getError(type);
            error.setAditionalMessage(message);
            final R finalResult = result;
            // When neither the call nor the global setting gives a listener, the result is dropped
            // without a callback.
            if (_listener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        done(_listener, finalResult, error);
                    }
                });
            }
        }
    }

    /**
     * An error answered by the server (or found before sending).
     */
    private static class ServerException extends Exception {

        private final ConnectionErrorType _type;

        ServerException(ConnectionErrorType type, String message) {
            super(message);
            _type = type;
        }
    }

    /**
     * The server no longer knows the session (it answered 401).
     */
    private static class SessionLostException extends IOException {
    }
}
