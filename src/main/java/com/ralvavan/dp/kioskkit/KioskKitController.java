package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.inapp.KKGoogleInAppValidator;
import com.ralvavan.dp.kioskkit.inapp.KKInAppValidatorFactory;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.OnAllTransactionsRestoredListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.inappgeneric.AFInAppManager;
import com.ralvavan.inappgeneric.AFInAppManagerFactory;
import com.ralvavan.inappgeneric.AFInAppValidator;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.vending.inapp.AFGoogleInAppBillManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * KKController. This class represents a library's wrapper. It will be use to
 * connect to the KioskKit and retrieve remote library's information.
 */
public final class KioskKitController implements ConnectionListener, AFInAppValidator.StoreAvailabilityListener, DemoListener {

    private static final String
            LOG_TAG = "KioskKitController";

    /**
     * Global switch for the diagnostic Log.e calls in this class; it is off by default and nothing
     * in this class turns it on.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * Singleton instance.
     */
    private static KioskKitController sInstance;

    /**
     * Simple enum to indicate the type of issues that the user want to
     * retrieve.
     * <p/>
     * <ul>
     * <li>AllIssue </li>
     * <li>LastIssue</li>
     * <li>MonthIssue</li>
     * <li>YearIssue</li>
     * </ul>
     */
    protected enum ControllerIssueRequestType {
        /**
         * The numeric codes 1 to 4 are what getControllerIssueRequestType maps back to constants,
         * so each constant must keep its code.
         */
        ControllerIssueRequestAll(1),
        ControllerIssueRequestLast(2),
        ControllerIssueRequestMonth(3),
        ControllerIssueRequestYear(4);
        private int _issueRequest;

        ControllerIssueRequestType(int issueRequestInt) {
            _issueRequest = issueRequestInt;
        }

        /**
         * Returns the numeric request code (1 to 4).
         */
        public int getRequestCode() {
            return _issueRequest;
        }

        /**
         * Any value outside 1 to 4 falls back to ControllerIssueRequestAll rather than failing.
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(int value) {
            ControllerIssueRequestType retrievedObject;
            switch (value) {
                case 1:
                    retrievedObject = ControllerIssueRequestAll;
                    break;
                case 2:
                    retrievedObject = ControllerIssueRequestLast;
                    break;
                case 3:
                    retrievedObject = ControllerIssueRequestMonth;
                    break;
                case 4:
                    retrievedObject = ControllerIssueRequestYear;
                    break;
                default:
                    retrievedObject = ControllerIssueRequestAll;
            }

            return retrievedObject;
        }
    }

    /**
     * Private Handler used to notify all listener registered as library
     * observers.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Application context.
     */
    private Context _context;

    private boolean _inAppCanRetreivePrices = false;
    private boolean _inAppCanRestorePurchases = false;

    /**
     * Helper class used to manage user information.
     */
    private UserData _userData;

    /**
     * Helper class used to manage all library data.
     */
    private KioskKitDataController _dataController;

    /**
     * Helper class usred to connect to the remote Folio library.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * All listener interested to have information about the library.
     */
    private List<KioskKitControllerListener> _kioskKitControllerListeners;


    private List<KioskKitSubscriptionListener> _kioskKitSubscriptionListeners;

    private List<KioskKitConnectionListener> _kioskKitConnectionListeners;

    /**
     * Indicate if the wrapper has been initialized or not. This value is false
     * by default.
     */
    private boolean _isInitialized;

    /**
     * Indicate the different type of the availability state that can have an
     * {@link Issue}.
     */
    private IssueAvailability _issueAvailability;

    /**
     * Indicate the last {@link ControllerIssueRequestType}.
     */
    private ControllerIssueRequestType _issueRequest;

    /**
     * If a the last {@link ControllerIssueRequestType} is a
     * MonthRequest/YearRequest, the target date of the data retrieved will be
     * saved here.
     */
    private Date _issueRequestDate;

    /**
     * Saved the current user mail when trying to link an account.
     */
    private String _userMailTmp;

    /**
     * Saved the current user password when trying to link an account.
     */
    private String _passwordTmp;

    /**
     * Default private constructor.
     *
     * @param context : Application context, NEVER CAN BE NULL
     */
    private KioskKitController(Context context) {
        // Keeps the context exactly as passed, while the connection helper below gets the
        // application context.
        _context = context;
        _isInitialized = false;
        _userData = new UserData(context);
        _dataController = new KioskKitDataController(context);
        _connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());
        // The controller receives every connection and demo callback from the shared helper, so
        // those callbacks all land in the overrides further down.
        _connectionHelper.setConnectionListener(this);
        _connectionHelper.setDemoListener(this);
        _kioskKitControllerListeners = new ArrayList<KioskKitControllerListener>();
        _kioskKitSubscriptionListeners = new ArrayList<KioskKitSubscriptionListener>();
        _kioskKitConnectionListeners = new ArrayList<KioskKitConnectionListener>();
        _issueAvailability = IssueAvailability.All;
    }

    // Singleton
    public synchronized static KioskKitController getInstance(Context context) {
        // The first non-null context creates the singleton and later contexts are ignored. A null
        // context before any instance exists returns null.
        if (sInstance == null && context != null) {
            sInstance = new KioskKitController(context);
        }

        return sInstance;
    }

    /**
     * Init the Handlers. It can be used outside of a looper thread. It should
     * be use in the application onCreate method.
     */
    public static void initHandler() {

        // The returned looper is discarded; the call only touches the static handler that all
        // perform* methods post to.
        sHandler.getLooper();

        ConnectionHelper.initHandler();

        AFGoogleInAppBillManager.initHandlers();
    }

    /**
     * Return if the library is initialized or not. Indicates if
     * {@link #initialize(OnKioskKitInitializedListener)}
     * has been called.
     *
     * @return true if it has already been called, false if not.
     */
    public boolean isInitialized() {
        return _isInitialized;
    }

    public String getInAppStoreDisplayName() {
        return AFInAppManagerFactory.getInstance().getCurrentInAppStoreTarget().getDisplayName();
    }

    public boolean isConnected() {
        return _connectionHelper.hasSessionOpen();
    }

    /**
     * Initialize the Kiosk Library.
     *
     * @param listener : Listener to be notify to know if the initialization has
     *                 been successfully done. It will be called after the initialization
     *                 done in background part.
     * @throws CertificateNotFoundException
     */
    public void initialize(final OnKioskKitInitializedListener listener) throws CertificateNotFoundException {

        // Store setup runs inside the callback whether or not the helper reports success.
        _connectionHelper.initialize(new OnConnectionHelperInitializedListener() {
            @Override
            public void OnConnectionHelperInitialized(boolean initialized) {

                // The sandbox mode and tester session must be set before instantiateInAppManager
                // below, so the manager is created in the right mode.
                _connectionHelper.setInappSandBoxMode(ConnectionGlobals.MARKET_INN_APP_TESTER_MODE);
                // Market type id "2" allows the Google store profile and "4" the Amazon one. Any
                // other id adds no allowed store.
                if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
                    AFInAppManagerFactory.getInstance().addAllowedStore(AFInAppManagerFactory.InAppStoreProfile.GOOGLE);
                } else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
                    AFInAppManagerFactory.getInstance().addAllowedStore(AFInAppManagerFactory.InAppStoreProfile.AMAZON);
                }
                AFInAppManagerFactory.getInstance().setTesterSession(ConnectionGlobals.MARKET_INN_APP_TESTER_MODE);
                // Registers this controller as the store availability listener, which is how
                // onStoreAvailabilityChange gets called.
                AFInAppManagerFactory.getInstance().instantiateInAppManager(_context,
                        new KKInAppValidatorFactory(),
                        KioskKitController.this);

                // Set before the listener runs, so isInitialized() already gives the reported
                // result inside onKioskKitInitialized.
                _isInitialized = initialized;
                if (listener != null) {
                    listener.onKioskKitInitialized(_isInitialized);
                }
            }
        });

    }

    /**
     * Called when the in-app store becomes available or unavailable.
     */
    @Override
    public void onStoreAvailabilityChange(AFInAppManager storeManager, boolean isOpen) {
        // Only an opening store updates the restore flag. A closing store leaves it at its last
        // value.
        if (isOpen) {
            _inAppCanRestorePurchases = storeManager.canRestoreTransactions();
            storeManager.checkPendingValidations();
        }
    }

    @Override
    public void onDemoEnabled() {
        // Demo mode reaches controller listeners as a DemoEnable error through onError.
        performError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.DemoEnable));
    }

    /**
     * Add a listener to observe library's information changes.
     *
     * @param listener : listener to be notify for each change.
     */
    public void addKioskKitControllerListener(
            KioskKitControllerListener listener) {
        // Duplicates are ignored, so a listener registered twice is still notified once per event.
        if (!_kioskKitControllerListeners.contains(listener)) {
            _kioskKitControllerListeners.add(listener);
        }
    }

    public void addKioskKitSubscriptionListener(KioskKitSubscriptionListener subscriptionListener) {
        if (!_kioskKitSubscriptionListeners.contains(subscriptionListener)) {
            _kioskKitSubscriptionListeners.add(subscriptionListener);
        }
    }

    public void addKioskKitConnectionListener(KioskKitConnectionListener connectionListener) {
        if (!_kioskKitConnectionListeners.contains(connectionListener)) {
            _kioskKitConnectionListeners.add(connectionListener);
        }
    }

    /**
     * Remove a listener from the list of the library's listener.
     *
     * @param listener : listener to remove.
     */
    public void removeKioskKitControllerListener(
            KioskKitControllerListener listener) {
        if (_kioskKitControllerListeners.contains(listener)) {
            _kioskKitControllerListeners.remove(listener);
        }
    }

    public void removekioskKitSubscriptionListener(KioskKitSubscriptionListener subscriptionListener) {
        if (_kioskKitSubscriptionListeners.contains(subscriptionListener)) {
            _kioskKitSubscriptionListeners.remove(subscriptionListener);
        }
    }

    public void removekioskKitConnectionListener(KioskKitConnectionListener connectionListener) {
        if (_kioskKitConnectionListeners.contains(connectionListener)) {
            _kioskKitConnectionListeners.remove(connectionListener);
        }
    }

    /**
     * Save the userData personal information
     *
     * @param user
     * @param password
     */
    public void saveUser(String user, String password) {
        _userData.setUserMail(user);
        _userData.setPassword(password);

        _userData.save(_context);
    }

    public boolean isLinked() {
        return _userData.isLinked();
    }

    public String getLinkedLogin() {
        return _userData.getUserMail();
    }

    public void connect() {
        _connectionHelper.connect(null);
    }

    /**
     * Link this device with the given remote Folio user.
     *
     * @param user     : the Folio user login.
     * @param password : the Folio user password.
     */
    public void linkDeviceWithUser(String user, String password) {
        // Proceeds if either field is non-empty; only both empty gives BadParameterError. Both
        // arguments must be non-null.
        if (user.length() > 0 || password.length() > 0) {
            // The credentials are held here until onAccountLinked decides whether to persist them.
            _userMailTmp = user;
            _passwordTmp = password;
            _connectionHelper.linkDeviceWithUser(user, password, this);
        } else {
            performAccountLinked(
                    user,
                    ConnectionErrorFactory.getInstance(_context)
                            .getError(
                                    ConnectionError.ConnectionErrorType.BadParameterError));
        }
    }

    /**
     * Unlink this device with the current linked Folio user.
     */
    public void unlinkDeviceWithUser() {
        _connectionHelper.unlinkDeviceWithUser(_userData.getUserMail(),
                _userData.getPassword(), this);
    }

    /**
     * Search for a remote Folio user.
     *
     * @param user : the login user to search for.
     */
    public void lookUpUserAccount(String user) {
        // A non-null user is required. An empty login is reported to connection listeners as a
        // failed lookup without any request.
        if (user.length() > 0) {
            _connectionHelper.lookupUser(user, this);
        } else {
            performAccountFounded(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
        }
    }

    /**
     * Create on the remote Folio server a Folio user and then link this device
     * with. If a user already exists, a {@link KioskKitConnectionListener} will
     * be called.
     *
     * @param user     : the fodlio user's login.
     * @param password : the fodlio user's password.
     */
    public void createUserAccount(String user, String password) {
        // Unlike linking, account creation requires both login and password to be non-empty.
        if (user.length() > 0 && password.length() > 0) {
            _connectionHelper.createAccountWithUser(user, password, this);
        } else {
            performAccountCreated(ConnectionErrorFactory.getInstance(_context)
                    .getError(ConnectionError.ConnectionErrorType.BadParameterError));
        }
    }

    /**
     * Request all issues for all library's title.
     */
    public void requestAllIssues() {
        // The request type is set before the title fetch so onAllIssuesFinished later takes its
        // default branch and sends performIssueListUpdated. The date is cleared because only month
        // and year requests use it.
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestLast;
        _issueRequestDate = null;

        _connectionHelper.getAllTitles(this);
    }

    /**
     * HTTP request to retrieve a small JSON string containing different url or
     * information to retrieve a file for the issue identify by
     * <code>issueId</code>.
     *
     * @param issueId           : The issue ID.
     * @param options           : Optional list of alternative media types accepted by
     *                          the client.
     * @param sourceIssueListener : Listener that will be trigger on finished.
     */
    public void requestSourceForIssue(String issueId,
                                      HashMap<String, Object> options, SourceIssueListener sourceIssueListener) {
        _connectionHelper.getSourceForIssue(issueId, options,
                sourceIssueListener);
    }

    /**
     * Return the URL thumbnail of the issue identify by <code>issueId</code>.
     *
     * @param issueId : the issue ID.
     * @return the corresponding URL String.
     */
    public String getThumbUrlForIssue(String issueId) {
        return _connectionHelper.getImageUrlForIssue(IssueImageType.AFDPConnectionIssueImageThumb, issueId);
    }

    public String getThumbUrlForIssue(String issueId, Point imageSize) {
        return _connectionHelper.getImageUrlForIssue(IssueImageType.AFDPConnectionIssueImageThumb, issueId, imageSize);
    }

    /**
     * Get on the remote Folio server all subscriptions purchases the Folio user
     * has order for the given title.
     *
     * @param titleId : the title ID
     */
    public void requestUserSubscriptionsForTitleId(String titleId) {
        if (titleId != null && titleId.length() > 0) {
            _connectionHelper.getUserSubscriptionsForTitle(titleId, this);
        }
    }

    /**
     * Return the first date of issues recovered.
     *
     * @return Date : the first date of issues
     */
    public Date getFirstDate() {
        Date firstDate = null;
        // Ascending by publicationDate, so element 0 is the earliest issue for sale. -1 is the
        // limit getAllIssues uses to fetch every issue.
        List<Issue> issueArray = getIssues(-1, null, IssueAvailability.ReadyForSale, "publicationDate", true);

        if (issueArray != null && issueArray.size() >= 1) {
            Issue issue = issueArray.get(0);
            firstDate = issue.getPublicationDate();
        }

        return firstDate;
    }

    /**
     * Return the last forSale issues recovered.
     *
     * @return Issue : the last forSale issues
     */
    public Issue getLastIssue() {
        // Descending order puts the most recent for-sale issue at index 0. An empty store returns
        // null.
        List<Issue> issueArray = getIssues(-1, null, IssueAvailability.ReadyForSale, "publicationDate", false);

        return (issueArray != null && issueArray.size() >= 1) ? issueArray.get(0) : null;
    }

    /**
     * Return all issues bought by the current Folio user.
     *
     * @return a {@link List} of {@link Issue}.
     */
    public List<Issue> getAllIssues() {
        return getIssues(-1);
    }

    /**
     * Return <code>limit</code> issues bought by the current Folio user.
     *
     * @return a {@link List} of {@link Issue}.
     */
    public List<Issue> getIssues(int limit) {
        return getIssues(limit, null);
    }

    /**
     * Return <code>limit</code> issues bought by the current Folio user which
     * verify the <code>equalCond</code> conditions.
     *
     * @param limit     : the number of expected issues.
     * @param equalCond : a HashMap object in which the key is the model parameter
     *                  and the value is the expected value. Used to modify SQL key's
     *                  condition.
     * @return a {@link List} of {@link Issue}.
     */
    public List<Issue> getIssues(int limit, HashMap<String, Object> equalCond) {
        return getIssues(limit, equalCond, IssueAvailability.All);
    }

    /**
     * Return <code>limit</code> issues with the given
     * {@link IssueAvailability} bought by the current Folio user which verify
     * the <code>equalCond</code> conditions.
     *
     * @param limit           : the number of expected issues.
     * @param equalCond       : a HashMap object in which the key is the model parameter
     *                        and the value is the expected value. Used to modify SQL key's
     *                        condition.
     * @param availabilityCond: The {@link IssueAvailability} condition expected.
     * @return a {@link List} of Issue.
     */
    public List<Issue> getIssues(int limit,
                                 HashMap<String, Object> equalCond, IssueAvailability availabilityCond) {
        return getIssues(limit, equalCond, availabilityCond, "publicationDate", false);
    }

    /**
     * Return <code>limit</code> issues with the given
     * {@link IssueAvailability} bought by the current Folio user which verify
     * the <code>equalCond</code> conditions, sorted by <code>order</code>.
     *
     * @param limit           : the number of expected issues.
     * @param equalCond       : a HashMap object in which the key is the model parameter
     *                        and the value is the expected value. Used to modify SQL key's
     *                        condition.
     * @param availabilityCond: The {@link IssueAvailability} condition expected.
     * @param col             The name of the column
     * @param order           Return results in ascending order if true; descending otherwise.
     * @return a {@link List} of {@link Issue}.
     */
    public List<Issue> getIssues(long limit, HashMap<String, Object> equalCond,
                                 IssueAvailability availabilityCond, String col, boolean order) {
        // A caller-supplied map is modified in place: the "available" key below is added to it.
        if (equalCond == null) {
            equalCond = new HashMap<String, Object>();
        }

        // Null or All adds no filter. ReadyForSale filters on available = true, and every other
        // availability filters on available = false.
        if (availabilityCond != null && availabilityCond != IssueAvailability.All) {
            if (availabilityCond == IssueAvailability.ReadyForSale) {
                equalCond.put("available", true);
            } else {
                equalCond.put("available", false);
            }
        }

        return _dataController.getIssueDao().query(equalCond, col, order, limit);
    }

    public List<Issue> getIssuesBetweenDates(Date fromDate, Date toDate) {
        return _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate,
                "publicationDate", true, -1);
    }

    /**
     * Request to retrieve all information about all issues available for the
     * month of the given Date <code>d</code>.
     *
     * @param d : an Date used to determine the month where the research should be
     *          done.
     */
    public void updateIssuesForMonthInDate(Date d) {
        // Month requests run updateIssueInDate twice, once now and again after the titles reply,
        // using the date stored here.
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;

        _issueRequestDate = d;
        updateIssueInDate(_issueRequestDate, Calendar.MONTH);

        _connectionHelper.getAllTitles(new AllTitlesListener() {

            @Override
            public void onAllTitlesFinished(List<TitleInfo> titles,
                                            ConnectionError error) {
                updateIssueInDate(_issueRequestDate, Calendar.MONTH);
            }
        });
    }

    /**
     * Request to retrieve all information about all issues available for the
     * year of the given Date <code>d</code>.
     *
     * @param d : an Date used to determine the year where the research should be
     *          done.
     */
    public void updateIssuesForYearInDate(Date d) {
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;

        _issueRequestDate = d;
        updateIssueInDate(d, Calendar.YEAR);
    }

    /**
     * Update the issues for the given date and interval. Currently does nothing.
     *
     * @param d        : The date specifying the period to search for
     * @param interval : the interval type: month or year
     */
    private void updateIssueInDate(Date d, int interval) {

    }

    /**
     * Return all local titles.
     *
     * @return a {@link List} of {@link Title} objects.
     */
    public List<Title> getTitles() {
        return _dataController.getTitleDao().fetchAll();
    }

    /**
     * Return the {@link Issue} object which has the same ID as
     * <code>issueId</code>.
     *
     * @param issueId : the Issue ID to search for
     * @return an {@link Issue} object, or null.
     */
    public Issue getIssue(String issueId) {
        Issue issue = null;
        // Null or empty ids return null without touching the database. When several rows match,
        // the first one returned wins.
        if (issueId != null && issueId.length() > 0) {
            List<Issue> issues = _dataController.getIssueDao().queryEqual("id",
                    issueId);
            if (issues.size() > 0) {
                issue = issues.get(0);
            }
        }

        return issue;
    }

    /**
     * Return the {@link Title} object which has the same ID as
     * <code>titleId</code>.
     *
     * @param titleId : the Title ID to search for
     * @return an {@link Title} object, or null.
     */
    public Title getTitleWithId(String titleId) {
        Title title = null;
        if (titleId != null && titleId.length() > 0) {
            List<Title> titles = _dataController.getTitleDao().queryEqual("id",
                    titleId);
            if (titles.size() > 0) {
                title = titles.get(0);
            }
        }

        return title;
    }

    /**
     * Return the {@link Product} object which has the same ID as
     * <code>productId</code>.
     *
     * @param productId : the Product ID to search for
     * @return an {@link Product} object, or null.
     */
    public Product getProductWithId(String productId) {

        Product product = null;
        if (productId != null && productId.length() > 0) {
            List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }

        return product;
    }

    /**
     * Return the {@link Product} object which has the same SKU as
     * <code>sku</code>.
     *
     * @param sku : the Product SKU to search for
     * @return an {@link Product} object, or null.
     */
    public Product getProductWithSku(String sku) {

        Product product = null;
        if (sku != null && sku.length() > 0) {
            List<Product> products = _dataController.getProductDao().queryEqual("sku", sku);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }

        return product;
    }

    public Product getProductWithTypeOfIssue(String typeOfIssue) {

        HashMap<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("typeOfIssue", typeOfIssue);

        // Sorted by id ascending with limit 1, so when several products share the type, the one
        // with the lowest id is returned.
        List<Product> products = _dataController.getProductDao().query(conditions, "id", true, 1);

        Product res = null;

        if (products != null && !products.isEmpty())
            res = products.get(0);

        return res;
    }

    public boolean hasSubscriptions() {
        boolean hasOne = false;
        List<Title> titles = getTitles();

        // The loop scans every product even after a match.
        for (Title t : titles) {
            List<Product> products = t.getProducts();
            for (Product p : products) {
                if (isOfferedSubscription(p)) {
                    hasOne = true;
                }
            }

        }
        return hasOne;
    }

    /**
     * Subscriptions with a null interval or an "Unlimited" interval are not offered.
     */
    public static boolean isOfferedSubscription(Product p) {
        return p.getKind() == ProductKind.Subscription
                && p.getSubscriptionInterval() != null
                && !p.getSubscriptionInterval().contentEquals("Unlimited");
    }

    public long numberOfPurchasedIssues() {
        HashMap<String, String> equalCond = new HashMap<String, String>();
        // The acquired flag is matched as the string "true", not a boolean.
        equalCond.put("acquired", "true");

        return _dataController.getIssueDao().countQuery(equalCond, "id", true, -1);
    }

    /**
     * Save or update, if necessary, the given {@link Title}.
     *
     * @param title : {@link Title} to instert or update
     */
    private void saveTitle(Title title) {
        // Title, issue and product writes are serialized on the data controller because they come
        // from several background tasks.
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(title);
        }
    }

    /**
     * Save or update, if necessary, the given {@link Issue}.
     *
     * @param issue : {@link Issue} to instert or update
     */
    public void saveIssue(Issue issue) {
        // check if it's an update or create
        Issue oldIssue = getIssue(issue.getId());
        // Acquired issues are always kept. Unacquired issues that are removed from sale or sold
        // out are deleted if stored, and otherwise never stored.
        if (issue.isAcquired() || (issue.getAvailability() != IssueAvailability.RemoveFromSale && issue.getAvailability() != IssueAvailability.SoldOut)) {
            if (oldIssue != null) {

                // An issue rebuilt from server data lacks local reading state, so the stored read
                // date and read flag are carried over. A stored unread flag never clears an
                // incoming read flag.
                if (oldIssue.getReadDate() != null) {
                    issue.setReadDate(oldIssue.getReadDate());
                }
                if (oldIssue.isRead()) {
                    issue.setRead(oldIssue.isRead());
                }
            }
            synchronized (_dataController) {
                _dataController.getIssueDao().createOrUpdate(issue);
            }
        } else if (oldIssue != null) {
            // Reached only for an unacquired issue that is no longer sellable and is already
            // stored.
            deleteIssue(issue);
        }
    }

    /**
     * Save or update, if necessary, the given {@link Product}.
     *
     * @param product : {@link Product} to instert or update
     */
    protected final void saveProduct(Product product) {
        // Products with an "Unlimited" interval are never written, but an existing row is not
        // removed. A null interval is stored.
        if (product.getSubscriptionInterval() == null || !product.getSubscriptionInterval().contentEquals("Unlimited")) {
            synchronized (_dataController) {
                _dataController.getProductDao().createOrUpdate(product);
            }
        }
    }

    /**
     * Compare the current local titles with all remote titles:<br>
     * - verify which local titles have been removed<br>
     * - removed local titles from the list
     *
     * @param allTitleInfo : all title information
     */
    private void clearDifferencesForTitles(List<TitleInfo> allTitleInfo) {
        List<Title> titles = getTitles();

        // A local title whose id is missing from the remote list is deleted with its issues and
        // products. An empty remote list therefore deletes every local title.
        for (Title t : titles) {
            String idTitle = t.getId();
            boolean haveIt = false;
            for (TitleInfo ti : allTitleInfo) {
                if (ti.getId().contentEquals(idTitle)) {
                    haveIt = true;
                }
            }
            if (!haveIt) {
                deleteTitle(t);
            }
        }
    }

    /**
     * Compare the current local issues with all remote issues:<br>
     * - verify which local issues have been removed<br>
     * - removed local issues from the list
     *
     * @param allIssueInfo : all issue information
     * @param title        : the local remote title. Represent by its {@link Title}
     *                     representation.
     */
    private void clearDifferencesForIssues(List<IssueInfo> allIssueInfo,
                                           Title title) {
        List<Issue> issues = title.getIssues();

        for (Issue i : issues) {
            String idIssue = i.getId();
            boolean foundIt = false;
            for (IssueInfo ti : allIssueInfo) {
                if (ti.getId().contentEquals(idIssue)) {
                    foundIt = true;
                }
            }
            if (!foundIt) {
                deleteIssue(i);
            }
        }
    }

    /**
     * Process of removing a title: For each title objects, it will delete all
     * its local {@link Issue} then all its local {@link Product}.
     *
     * @param toRemove : the title to remove.
     * @return boolean : represent if the removing has been successfully done.
     */
    private boolean deleteTitle(Title toRemove) {
        boolean result = true;

        // Issues and products are removed before the title row. A failed step makes the result
        // false but does not stop the remaining deletions.
        List<Issue> issues = toRemove.getIssues();
        for (Issue i : issues) {
            result &= deleteIssue(i);
        }
        List<Product> products = toRemove.getProducts();
        for (Product p : products) {
            result &= deleteProduct(p);
        }

        // The title row counts as removed when at least one row was deleted.
        result &= _dataController.getTitleDao().delete("id", toRemove.getId()) > 0;

        return result;
    }

    /**
     * Process of removing an issue.
     *
     * @param toRemove : the issue to remove.
     * @return boolean : represent if the removing has been successfully done.
     */
    private boolean deleteIssue(Issue toRemove) {
        // True only when exactly one row was deleted, so a missing issue reports false.
        return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
    }

    /**
     * Process of removing a product. For each product objects, it will delete
     * all its subscriptions.
     *
     * @param toRemove : the product to remove.
     * @return boolean : represent if the removing has been successfully done.
     */
    private boolean deleteProduct(Product toRemove) {
        boolean result = true;
        boolean deleted = true;

        // Child subscriptions are deleted recursively before the product itself.
        List<Product> products = toRemove.getSubscriptions();
        for (Product p : products) {
            result &= deleteProduct(p);
        }

        // A product with a null id has no row to delete and counts as success, so only its
        // children matter.
        if (toRemove.getId() != null) {
            deleted = 1 == _dataController.getProductDao().delete("id", toRemove.getId());
            result &= deleted;
        }
        return result;
    }

    private int deleteAutoProducts() {
        // Removes every product whose id starts with "auto" and returns the count.
        return _dataController.getProductDao().deleteBeginWith("id", "auto");
    }

    /**
     * Check if the current inApp store is available for the user. Also check if
     * the user can retrieve item's price.
     *
     * @return boolean value. Represents if this user inApp store can retrieves
     * price or not.
     */
    public boolean canRetrievePrices() {
        return _inAppCanRetreivePrices;
    }

    /**
     * Check if the current inApp store is available for the user. Also check if
     * the user can restore purchases.
     *
     * @return boolean value. Represents if this user inApp store can restore
     * purchases or not.
     */
    public boolean canRestoreInAppTransactions() {
        return _inAppCanRestorePurchases;
    }

    /**
     * Validate the purchase request on the inApp store.
     *
     * @param c      : a base context. Here it can be the Application Context.
     * @param locker : the {@link Issue} to buy.
     * @return {@link ConnectionError} code retrieve locally
     */
    public ConnectionError buyIssue(Context c, Issue locker) {
        ConnectionErrorFactory errorFactory = _connectionHelper.getErrorFactory();
        ConnectionError res = errorFactory.getError(ConnectionErrorType.NoError);

        String aSku = null;

        // Free issues keep a null sku, and so does a paid issue whose product has an empty sku.
        // Both take the direct account route below.
        if (!locker.isFree()) {
            aSku = locker.getProduct().getSku();
        }
        String issueId = locker.getId();

        if (StringUtils.isNullOrEmpty(aSku)) {

            // The buying flag is saved before the request so the stored issue reflects the pending
            // purchase. onIssueAdded clears it whatever the outcome.
            locker.setBuying(true);
            saveIssue(locker);

            // No store transaction happens here: the issue is added to the account directly with
            // empty receipt fields.
            _connectionHelper.addIssueToCurrentAccount(locker.getId(), "", "", KioskKitController.this);

        } else if (Internet.checkInternetConnection(c)) {

            // In a tester session, or for the "android.test.purchased" sku, the issue id is stored
            // in a static field on KKGoogleInAppValidator. A later test purchase overwrites it.
            if (aSku.contentEquals("android.test.purchased") || AFInAppManagerFactory.getInstance().isTesterSession()) {
                KKGoogleInAppValidator.TEST_ISSUE_ID = locker.getId();
            }

            // The issue id travels with the purchase as the developer payload.
            HashMap<String, String> developerPayload = new HashMap<String, String>();
            developerPayload.put("issueId", issueId);

            InnAppIssueValidator listener = new InnAppIssueValidator(issueId, KioskKitController.this);

            AFInAppManager aInappManager = AFInAppManagerFactory.getInstance().instantiateInAppManager(_context, new KKInAppValidatorFactory());
            // With no store manager, the purchase fails locally and the buying flag is not set.
            if (aInappManager == null) {
                res = errorFactory.getError(ConnectionErrorType.ActionFailedError);
                res.setAditionalMessage("Can't use inApp paiment.");

            } else {
                locker.setBuying(true);
                saveIssue(locker);

                aInappManager.setInAppBillingListener(listener);
                aInappManager.purchase(aSku, "inapp",
                        developerPayload);
            }

        } else {
            res = errorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
        }

        // NoError only means the request was started. The outcome arrives later through
        // onIssueAdded and the controller listeners.
        return res;
    }

    public ConnectionError subscribeForProduct(Product product) {
        return this.subscribeForProduct(product, null);
    }

    public ConnectionError subscribeForProduct(Product product, String titleId) {

        ConnectionErrorFactory errorFactory = _connectionHelper.getErrorFactory();
        ConnectionError res = errorFactory.getError(ConnectionErrorType.NoError);

        String aSku = product.getSku();
        String productId = product.getId();
        // A null titleId falls back to the first stored title, so at least one title must be
        // stored in that case.
        String finalTitleId = titleId == null ? getTitles().get(0).getId() : titleId;

        if (StringUtils.isNullOrEmpty(aSku)) {

            _connectionHelper.addSubscriptionToCurrentAccount(productId, finalTitleId, "", "", this);
        } else {

            if (Internet.checkInternetConnection(_context)) {
                // Tester sessions record the product and title ids in static fields on
                // KKGoogleInAppValidator, overwriting any earlier values.
                if (aSku.contentEquals("android.test.purchased") || AFInAppManagerFactory.getInstance().isTesterSession()) {
                    KKGoogleInAppValidator.TEST_SUBSCRIPTION_ID = product.getId();
                    KKGoogleInAppValidator.TEST_TITLE_ID = finalTitleId;
                }
                HashMap<String, String> dataDict = new HashMap<String, String>();
                dataDict.put("subscriptionId", productId);
                dataDict.put("titleId", finalTitleId);

                InnAppSubsciptionValidator listener = new InnAppSubsciptionValidator(productId, finalTitleId, KioskKitController.this);

                AFInAppManager aInappManager = AFInAppManagerFactory.getInstance().instantiateInAppManager(_context, new KKInAppValidatorFactory());
                if (aInappManager == null) {
                    res = errorFactory.getError(ConnectionErrorType.ActionFailedError);
                    res.setAditionalMessage("Can't use inApp paiment.");
                } else {
                    aInappManager.setInAppBillingListener(listener);
                    // Uses the "subs" purchase type, while issue purchases use "inapp". No buying
                    // flag is stored for subscriptions.
                    aInappManager.purchase(aSku, "subs",
                            dataDict);
                }
            } else {
                res = errorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
            }
        }
        return res;
    }

    public void restoreInAppTransactions(OnAllTransactionsRestoredListener onTransactionResored) {
        AFInAppManager aInappManager = AFInAppManagerFactory.getInstance().instantiateInAppManager(_context, new KKInAppValidatorFactory());

        // The restore listener is registered on the shared RestoreTransactionsController before
        // restoring starts, replacing any previous one.
        if (aInappManager.canRestoreTransactions()) {
            RestoreTransactionsController.getInstance().setListener(onTransactionResored);
            aInappManager.restoreTransactions();
        } else {
            ConnectionError ce = _connectionHelper.getErrorFactory().getError(ConnectionErrorType.ActionFailedError);
            ce.setAditionalMessage("Can't restore transactions from this market place.");
            // When restore is unsupported, the listener is called synchronously on the caller's
            // thread with ActionFailedError.
            onTransactionResored.onAllTransactionsRestored(ce);
        }
    }

    // /////////////////////CONNCETION HELPER LISTENER
    @Override
    public void onConnectionEtablished(ConnectionError error) {
        // An existing session counts as success. Either success case triggers a full titles and
        // issues refresh.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError
                || error.getType() == ConnectionError.ConnectionErrorType.SessionExistError) {
            performLoginSuccess();

            requestAllIssues();
        } else {
            performLoginFailed(error);
        }

        // On a bad login with a linked account, the stored credentials are reset before
        // reconnecting, so the retry does not reuse the rejected ones. This runs after
        // performLoginFailed has been posted.
        if (error.getType() == ConnectionError.ConnectionErrorType.BadLoginError) {
            if (_userData.isLinked()) {
                _userData.reset(_context);
                connect();
            }
        }
    }

    /*
     * CONNECTION HELPER LISTENERS
     */
    @Override
    public void onAccountCreationFinished(ConnectionError error) {
        performAccountCreated(error);
    }

    @Override
    public void onLookUpAccountFinished(ConnectionError error) {
        performAccountFounded(error);
    }

    @Override
    public void onAccountLinked(ConnectionError error) {
        // The mail is copied first because the temporary fields are cleared before listeners are
        // notified.
        String userMailTmp = _userMailTmp;

        if (error.getType() == ConnectionErrorType.NoError) {
            saveUser(_userMailTmp, _passwordTmp);
        }

        // The temporary credentials are dropped on every outcome; only a NoError reply persists
        // them above.
        _userMailTmp = null;
        _passwordTmp = null;

        performAccountLinked(userMailTmp, error);
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {

        // The order is: close the session, strip acquired flags, clear stored credentials, then
        // reconnect. Listeners are notified last, whatever the error.
        _connectionHelper.closeSession();
        resetAllAcquiredIssues();
        _userData.reset(_context);
        connect();
        performAccountUnlinked(error);
    }

    private void resetAllAcquiredIssues() {
        List<Issue> issues = getAllIssues();
        for (int i = 0; i < issues.size(); i++) {
            Issue locker = issues.get(i);
            // Saving an unacquired issue that is removed from sale or sold out deletes it, so such
            // issues disappear here.
            locker.setAcquired(false);
            saveIssue(locker);
        }
    }

    @Override
    public void onAllTitlesFinished(final List<TitleInfo> allTitles, ConnectionError error) {
        // On error nothing is stored and no listener is notified.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            initKioskContentWithTitles(allTitles);
        }
    }

    private void initKioskContentWithTitles(final List<TitleInfo> allTitles){
        // Runs the whole synchronization off the calling thread. Database writes are serialized
        // through the synchronized save methods.
        BaseAsyncTask<Void, Void, Void> contentTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                Set<String> skus = new HashSet<String>();

                // Titles absent from the reply are deleted before the remaining ones are saved.
                clearDifferencesForTitles(allTitles);

                // Runs once, before any title's products are saved and its subscriptions asked for.
                int nOfDeleteItem = deleteAutoProducts();
                if (LOG_ENABLE) {
                    Log.e(LOG_TAG, " autoProduct deletion : " + nOfDeleteItem);
                }

                for (TitleInfo titleInfo : allTitles) {
                    String titleId = titleInfo.getId();
                    Title title = getTitleWithId(titleId);
                    // An already stored title is saved again as stored; it is rebuilt from
                    // titleInfo only when it is missing.
                    if (title == null) {
                        title = Title.getTitleFromTitleInfo(titleInfo);
                    }

                    saveTitle(title);

                    for (ProductInfo p : titleInfo.getProducts()) {
                        Product product = getProductWithId(p.getProductId());
                        // check if it's an update or create
                        if (product == null) {
                            product = Product.getProductFromProductInfo(
                                    p, title);
                        }

                        Product parentSubscriptionProduct = product;// for product with subscription, make it family.

                        saveProduct(product);

                        if (!StringUtils.isNullOrEmpty(product.getSku())) {
                            skus.add(product.getSku());
                        }

                        List<ProductInfo> AllsubProducts = p.getSubscriptionProducts();
                        if (AllsubProducts != null) {
                            for (ProductInfo productInfoSubscription : AllsubProducts) {

                                Product subscription = getProductWithId(productInfoSubscription.getProductId());

                                if (subscription == null) {
                                    subscription = Product.getProductFromProductInfo(productInfoSubscription, title);
                                }

                                // Each subscription product is linked to the product it was listed
                                // under, which becomes its family.
                                subscription.setSubscriptionFamily(parentSubscriptionProduct);

                                saveProduct(subscription);
                                if (!StringUtils.isNullOrEmpty(subscription.getSku())) {
                                    skus.add(subscription.getSku());
                                }
                            }
                        }
                    }

                    Title localTitle = title;
                    if (localTitle.getId() != null) {
                        // Date(0) is the epoch, so issues from all dates are requested, filtered
                        // by the controller availability, which the constructor sets to All.
                        _connectionHelper.getIssuesForTitle(localTitle.getId(), new Date(0), _issueAvailability, KioskKitController.this);
                        requestUserSubscriptionsForTitleId(localTitle.getId());
                    }

                }
                // Before getting issues, we look if titles is equal to 0
                if (allTitles.size() == 0) {
                    // Reported after the loop, which for an empty list did nothing except delete
                    // every local title.
                    performError(_connectionHelper.getErrorFactory()
                            .getError(
                                    ConnectionErrorType.NoTitlesError));
                }
                return null;
            }
        };
        contentTitlesAsyncTask.submit();
    }

    @Override
    public void onAllCategoriesFinished(List<CategoryInfo> categories,
                                        ConnectionError error) {

    }

    @Override
    public void onIssuesForCategoriesFinished(
            final List<IssueInfo> issues,
            List<CategoryInfo> categories, HashMap<String, Object> other,
            ConnectionError error) {

    }

    @Override
    public void onIssueAdded(final String issueId, final ConnectionError error, final String requestId) {
        BaseAsyncTask<Void, Void, Issue> issueAddedAsyncTask = new BaseAsyncTask<Void, Void, Issue>() {

            @Override
            protected Issue doInBackground(Void... params) {
                // The issue must already be stored (buyIssue saves it first); otherwise getIssue
                // returns null.
                Issue issue = getIssue(issueId);
                issue.setBuying(false);
                // Buying is cleared on every outcome, but acquired is set only on NoError.
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                    issue.setAcquired(true);
                }

                saveIssue(issue);
                return issue;
            }

            @Override
            protected void onPostExecute(Issue result) {
                super.onPostExecute(result);
                // Runs after the save, so listeners see the stored state. A user cancellation also
                // reaches onError, as UserCancelNoError.
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                    performIssueBought(result, requestId);
                } else {
                    performError(error);
                }

            }
        };

        issueAddedAsyncTask.submit();
    }

    @Override
    public void onAllIssuesFinished(final String titleId,
                                    final List<IssueInfo> allIssues, ConnectionError error) {
        // A NoError reply with a null list still goes to performError, so listeners get onError
        // carrying NoError.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError
                && allIssues != null) {

            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    Title title = getTitleWithId(titleId);
                    clearDifferencesForIssues(allIssues, title);

                    for (IssueInfo issueInfo : allIssues) {
                        // Issues are rebuilt from the reply. saveIssue restores local read state
                        // and drops issues that are no longer sellable.
                        Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title);
                        saveIssue(issue);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Month and year requests skip the list-updated notification. Every other
                    // type, including the Last type set by requestAllIssues, sends it.
                    switch (_issueRequest) {
                        case ControllerIssueRequestMonth:
                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                            break;
                        case ControllerIssueRequestYear:
                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                            break;
                        default:
                            performIssueListUpdated();
                            break;
                    }
                }
            };

            saveIssueAsyncTask.submit();
        } else {
            performError(error);
        }
    }

    @Override
    public void onIssueSourceFinished(String issueID, String source, String hash, ConnectionError error) {
    }

    @Override
    public void onSubscriptionAdded(String titleId, String subscriptionId,
                                    ConnectionError error, String requestId) {

        // A failed or cancelled subscription is reported like a refused issue purchase.
        if (error.getType() == ConnectionErrorType.NoError) {
            performSubscriptionSuccess();
        } else {
            performError(error);
        }
    }

    @Override
    public void onUserSubscriptionsFinished(final String titleId, final List<ProductInfo> newUserSubscriptions,
                                            ConnectionError error) {

        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

            // A null or empty reply marks the title id invalid. Each received product marks its
            // own product id valid, so the two cases use different keys.
            BaseAsyncTask<Void, Void, Void> saveSubscriptions = new BaseAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // For each sub retreived
                    if (newUserSubscriptions != null && !newUserSubscriptions.isEmpty()) {
                        for (ProductInfo pi : newUserSubscriptions) {
                            // get current Title and its subscriptionFamilys to match with newProduct Info.
                            Title currentTitle = getTitleWithId(titleId);

                            List<Product> subscriptionFamilies = new ArrayList<Product>();
                            List<Product> allProducts = currentTitle.getProducts();

                            for (Product p : allProducts) {
                                List<Product> subscriptions = p.getSubscriptions();
                                if (p.getKind() == ProductKind.Subscription && subscriptions != null && !subscriptions.isEmpty()) {
                                    subscriptionFamilies.add(p);
                                }
                            }

                            // For no checking subscription position (cause sub can be removed), a variable
                            // to know if we found the corresponding subscriptionFamily is set.
                            // A new subscriptionFamily is created if we couldn't find a corresponding subfamily.
                            Product p = Product.getProductFromProductInfo(pi, currentTitle);
                            // Stays true unless the product is already in a family or a family has
                            // the same label.
                            boolean needToAddAfamily = true;

                            for (Product familyP : subscriptionFamilies) {
                                if (familyP.getSubscriptions().contains(p)) {
                                    needToAddAfamily = false;
                                }

                                // WE match subsFamily & Sub product with their Labels. (i.e monthly subscription / yearly Subscription)
                                if (familyP.getLabel().contentEquals(p.getLabel())) {
                                    // Families are matched by label, for example a monthly or
                                    // yearly subscription. If several families share a label, the
                                    // last one wins.
                                    p.setSubscriptionFamily(familyP);
                                    needToAddAfamily = false;
                                }
                            }

                            // A synthetic subscribed family is created when no match exists. It is
                            // saved before the product so the product's family reference already
                            // exists.
                            if (needToAddAfamily) {
                                Product newFamily = new Product();
                                newFamily.setId(Product.getAutoId());
                                newFamily.setKind(ProductKind.Subscription);
                                newFamily.setTitle(currentTitle);
                                newFamily.setSubscribed(true);
                                newFamily.setLabel(p.getLabel());
                                p.setSubscriptionFamily(newFamily);
                                saveProduct(newFamily);
                            }

                            saveProduct(p);

                            _userData.setSubscriptionValid(pi.getProductId(), true);

                        }
                    } else {
                        _userData.setSubscriptionValid(titleId, false);
                    }
                    // Subscription validity is persisted once, after all products are processed.
                    _userData.save(_context);

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    performSubscriptionsUpdated();
                }
            };
            saveSubscriptions.submit();
        } else {
            performError(error);
            if (LOG_ENABLE) {
                Log.e(LOG_TAG, "AllsubscriptionsDidFinish Error:" + error.getMessage());
            }
        }
    }

    @Override
    public void onIssueThumbFinished(HashMap<String, Object> issueInfo) {
    }

    @Override
    public void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo) {
    }

    @Override
    public void onIssuePreviewFinished(HashMap<String, Object> issueInfo) {
    }

    public void onMetadataValueFinished(HashMap<String, Object> metadataInfo,
                                        ConnectionError error) {

    }

    @Override
    public void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo,
                                         ConnectionError error) {

    }

    @Override
    public void onNotificationSubscribed(ConnectionError error) {

    }

    @Override
    public void onNotificationUnsubscribed(ConnectionError error) {

    }

    @Override
    public void onTransactionRestored(ConnectionError error, String payload) {
    }

    @Override
    public void onIssueSummaryFinished(HashMap<String, Object> issueInfo) {

    }

    // //////////////////////LISTENER HANDLER
    private void performAccountCreated(final ConnectionError connectionError) {
        // Every perform* method posts to the shared handler, so listeners run on its thread and
        // see the listener list as it is when the runnable runs.
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                // Listeners must not add or remove themselves from inside this callback, because
                // the ArrayList iterator would throw ConcurrentModificationException.
                for (KioskKitConnectionListener l : _kioskKitConnectionListeners) {
                    l.onAccountCreated(KioskKitController.this,
                            connectionError);
                }
            }
        });
    }

    private void performAccountFounded(final ConnectionError connectionError) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitConnectionListener l : _kioskKitConnectionListeners) {
                    // Only success or failure is passed on; the error details are dropped.
                    l.onAccountFounded(KioskKitController.this,
                            connectionError.getType() == ConnectionError.ConnectionErrorType.NoError);
                }
            }
        });
    }

    private void performAccountLinked(final String userMail,
                                      final ConnectionError connectionError) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitConnectionListener l : _kioskKitConnectionListeners) {
                    l.onAccountLinked(KioskKitController.this, userMail,
                            connectionError);
                }
            }
        });
    }

    private void performAccountUnlinked(final ConnectionError connectionError) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitConnectionListener l : _kioskKitConnectionListeners) {
                    l.onAccountUnlinked(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performLoginSuccess() {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitControllerListener l : _kioskKitControllerListeners) {
                    l.onLoginSuccess(KioskKitController.this);
                }
            }
        });
    }

    private void performLoginFailed(final ConnectionError error) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitControllerListener l : _kioskKitControllerListeners) {
                    l.onLoginFailed(KioskKitController.this, error);
                }
            }
        });
    }

    private void performIssueBought(final Issue issue, final String requestId) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitControllerListener l : _kioskKitControllerListeners) {
                    l.onIssueBought(KioskKitController.this, issue, requestId);
                }
            }
        });
    }

    private void performPurchaseRequestInitiated(final String aItemID, final String requestId, final Issue pIssue) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitControllerListener l : _kioskKitControllerListeners) {
                    l.onPurchaseRequestInitiated(aItemID, requestId, pIssue);
                }
            }
        });
    }


    private void performIssueListUpdated() {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitControllerListener l : _kioskKitControllerListeners) {
                    l.onIssueListUpdated(KioskKitController.this);
                }
            }
        });
    }

    private void performError(final ConnectionError error) {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitControllerListener l : _kioskKitControllerListeners) {
                    l.onError(KioskKitController.this, error);
                }
            }
        });
    }


    private void performSubscriptionSuccess() {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (KioskKitSubscriptionListener l : _kioskKitSubscriptionListeners) {
                    l.onSubscriptionSuccess(KioskKitController.this);
                }
            }
        });
    }

    private void performSubscriptionsUpdated() {
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < _kioskKitSubscriptionListeners.size(); i++) {
                    _kioskKitSubscriptionListeners.get(i).onSubscritionsUpdated(KioskKitController.this);
                }
            }
        });
    }


    /**
     * Local inner Class representing the validation listener of the market for
     * an item purchase. I just redirect the different complete/cancelation to
     * the connection listener.
     */
    private class InnAppIssueValidator implements AFInAppManager.InAppBillingListener {

        String issueId;
        ConnectionListener parentListener;

        /**
         * Stays null until inAppPurchaseInitiated runs, so earlier outcomes carry a null request
         * id.
         */
        private String _purchaseRequestId;

        public InnAppIssueValidator(String id, ConnectionListener listener) {
            issueId = id;
            parentListener = listener;
        }

        @Override
        public void inAppPurchaseValidated(String sku) {

            parentListener.onIssueAdded(issueId, _connectionHelper.getErrorFactory()
                    .getError(ConnectionError.ConnectionErrorType.NoError), _purchaseRequestId);

        }

        @Override
        public void inAppPurchaseNOTValidated(String sku, String msg) {
            ConnectionError error = _connectionHelper.getErrorFactory().getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            error.setAditionalMessage(msg);
            parentListener.onIssueAdded(issueId, error, _purchaseRequestId);
        }

        @Override
        public void inAppPurchaseInitiated(String sku, String requestId) {
            _purchaseRequestId = requestId;
            performPurchaseRequestInitiated(sku, requestId, getIssue(issueId));
        }

        @Override
        public void inAppPurchaseRequestNOTSend(String sku, String message) {
            // A request that was never sent is reported as a user cancellation, which onIssueAdded
            // still routes to onError.
            ConnectionError error = _connectionHelper.getErrorFactory().getError(ConnectionError.ConnectionErrorType.UserCancelNoError);

            parentListener.onIssueAdded(issueId, error, _purchaseRequestId);
        }

        @Override
        public void warning(String msg) {
            // Store warnings reach listeners only in a tester session; otherwise they are ignored.
            if (AFInAppManagerFactory.getInstance().isTesterSession()) {
                ConnectionError ce = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                ce.setAditionalMessage(msg);
                performError(ce);
            }
        }
    }

    /**
     * Local Inner class listener destined to handle and pass inApp subscription
     * event to the connection listener.
     */
    private class InnAppSubsciptionValidator implements AFInAppManager.InAppBillingListener {

        String productId;
        ConnectionListener parentListener;
        String titleId;
        private String _purchaseRequestId;

        public InnAppSubsciptionValidator(String id, String subscriptionTitleId, ConnectionListener listener) {
            productId = id;
            titleId = subscriptionTitleId;
            parentListener = listener;
        }

        @Override
        public void inAppPurchaseValidated(String sku) {
            parentListener.onSubscriptionAdded(titleId, productId, _connectionHelper.getErrorFactory()
                    .getError(ConnectionError.ConnectionErrorType.NoError), _purchaseRequestId);

        }

        @Override
        public void inAppPurchaseNOTValidated(String sku, String msg) {
            HashMap<String, Object> userInfo = new HashMap<String, Object>();
            userInfo.put("titleId", titleId);
            userInfo.put("productId", productId);

            ConnectionError error = _connectionHelper.getErrorFactory().getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            error.setAditionalMessage(msg);

            parentListener.onSubscriptionAdded(titleId, productId, error, _purchaseRequestId);
        }

        @Override
        public void inAppPurchaseInitiated(String sku, String requestId) {
            _purchaseRequestId = requestId;

            // Subscriptions have no issue to pass, so listeners receive null here.
            performPurchaseRequestInitiated(sku, requestId, null);
        }

        @Override
        public void inAppPurchaseRequestNOTSend(String sku, String message) {
            ConnectionError error = _connectionHelper.getErrorFactory().getError(ConnectionError.ConnectionErrorType.UserCancelNoError);

            parentListener.onSubscriptionAdded(titleId, productId, error, _purchaseRequestId);
        }

        @Override
        public void warning(String msg) {
            if (AFInAppManagerFactory.getInstance().isTesterSession()) {
                ConnectionError ce = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                ce.setAditionalMessage(msg);
                performError(ce);
            }
        }
    }
}
