/*
 * Drives the store tab of KioskMainTabActivity through KioskTestSupport by clicking buy buttons
 * and closing dialogs. It checks acquired flags, the pending-receipt preferences and the
 * validators' answers. Pending receipts live in the AFAveDataFile preferences under PENDING, and a
 * listener on those preferences records every value written, so a test can see a receipt that was
 * stored and later erased. The validator tests call requestShouldBeValidated directly and collect
 * the answers by receipt in _answers.
 */
package com.ralvavan.dp.kioskkit.inapp;

import static com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity.SECTION_ID_STORE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.focusmediacom.ecotraveller.android.R;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.KioskTestSupport;
import com.ralvavan.dp.template.kiosk.activities.KioskLoginActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.inappgeneric.AFInAppValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Purchases and restores through the store stand-ins, receipts through the validators to the kiosk server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest extends KioskTestSupport
{
    private static final String SKU = "sample.issue";
    private static final String PAID = "Slow Travel";
    /**
     * Preferences key for the receipt awaiting validation; an empty or absent value means nothing
     * is pending.
     */
    private static final String PENDING = "<AFPendingBillData>1";

    /**
     * Validation answers keyed by receipt text. Restores are prefixed with "restore " so that a
     * purchase and a restore of the same receipt do not collide.
     */
    private final Map<String, String> _answers = new ConcurrentHashMap<String, String>();
    private final AFInAppValidator.ValidationListener _recorder = new AFInAppValidator.ValidationListener()
    {
        @Override
        public void onResquestValidated(String id, String receipt, String sig, AFInAppValidator.ValidationResponse r)
        {
            _answers.put(receipt, r.name());
        }

        @Override
        public void onRestoreValidated(String id, String receipt, String sig, AFInAppValidator.ValidationResponse r)
        {
            _answers.put("restore " + receipt, r.name());
        }
    };
    private final List<String> _stored = new ArrayList<String>();
    /**
     * Records the new value of every changed key; a removed key reads as the empty default.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener _storeWatcher = (p, key) -> _stored.add(p.getString(key, ""));

    private static SharedPreferences pending()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AFAveDataFile", 0);
    }

    @Test
    public void unpaidPurchaseComesBackCancelledWithItsError() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        // Without a held purchase, the buy ends in a cancellation dialog. Afterwards the buy
        // button is still shown and issue-002 stays unacquired.
        button(store, PAID, R.id.AF_issueBuyButton).performClick();
        closeDialog("The purchase was cancelled.");
        button(store, PAID, R.id.AF_issueBuyButton);
        assertFalse(KioskKitController.getInstance(null).getIssue("issue-002").isAcquired());
    }

    @Test
    public void paidPurchaseIsKeptPendingThenValidatedErasedAndAcquired() throws Exception
    {
        pending().registerOnSharedPreferenceChangeListener(_storeWatcher);
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        MarketBillingServiceStandIn.holdPaidPurchase(SKU);
        // Unlike the previous test, this purchase completes, so the row then offers a download
        // button.
        button(store, PAID, R.id.AF_issueBuyButton).performClick();
        button(store, PAID, R.id.AF_issueDownloadButton);
        // The first write to the pending store is the receipt, naming both the product and the
        // issue. Once the receipt is validated, the key is emptied.
        assertTrue(_stored.get(0).contains("\"productId\":\"" + SKU + "\"") && _stored.get(0).contains("issue-002"));
        assertEquals("", pending().getString(PENDING, ""));
        assertTrue(KioskKitController.getInstance(null).getIssue("issue-002").isAcquired());
    }

    @Test
    public void paidPurchaseThatCannotReachTheServerStaysPending() throws Exception
    {
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        MarketBillingServiceStandIn.holdPaidPurchase(SKU);
        // Finding the buy button first lets the store load while the server is still up.
        button(store, PAID, R.id.AF_issueBuyButton);
        _server.stop();
        button(store, PAID, R.id.AF_issueBuyButton).performClick();
        // Waits for any message, then checks that the receipt was kept for a later attempt.
        waitFor(() -> !latestMessage().isEmpty());
        assertTrue(pending().getString(PENDING, "").contains("issue-002"));
    }

    @Test
    public void pendingValidationIsSentAgainWhenTheStoreOpens() throws Exception
    {
        String receipt = MarketBillingServiceStandIn.receipt("app", SKU, "{\"issueId\":\"issue-003\"}", 1);
        // Stored as signature, separator, then receipt, before the store opens.
        pending().edit().putString(PENDING, "sig<separator>" + receipt).commit();
        startTab(SECTION_ID_STORE);
        // Opening the store resends the receipt, and the key is emptied once it has been
        // validated.
        waitFor(() -> pending().getString(PENDING, "").isEmpty());
        KioskKitController kkc = KioskKitController.getInstance(null);
        // Issues are reloaded so that the acquired flag comes from the server.
        kkc.requestAllIssues();
        waitFor(() -> kkc.getIssue("issue-003") != null && kkc.getIssue("issue-003").isAcquired());
    }

    @Test
    public void amazonRestoreEndsWithTheSuccessDialog() throws Exception
    {
        // Set before the tab starts, since the restore text and flow checked below depend on it.
        ConnectionGlobals.MARKET_TYPE_ID = "4";
        KioskMainTabActivity store = startTab(SECTION_ID_STORE);
        // The restore button is used only after the controller reports that restoring is possible.
        waitFor(() -> KioskKitController.getInstance(null).canRestoreInAppTransactions());
        KioskLoginActivity login = openLogin(store);
        assertEquals("Restore purchases and subscriptions related to your Amazon Appstore account",
                ((TextView) login.findViewById(R.id.account_layout_restore_textview)).getText().toString());
        login.findViewById(R.id.restore_button).performClick();
        // Confirms the restore prompt, then closes the success dialog, after which the login
        // screen finishes with ACTIVITY_RESULT_NOW_RESTORED.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closeDialog("Your purchases have been restored.");
        waitFor(login::isFinishing);
        assertEquals(KioskLoginActivity.ACTIVITY_RESULT_NOW_RESTORED, shadowOf(login).getResultCode());
    }

    @Test
    public void googleValidatorReadsThePayloadAndMapsTheServerAnswers() throws Exception
    {
        // Creates the ConnectionHelper singleton on the application before the validator is built.
        ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        KKGoogleInAppValidator google = new KKGoogleInAppValidator(RuntimeEnvironment.getApplication());
        google.setListener(_recorder);
        String newKey = receipt(SKU, "{\"issueId\":\"issue-002\"}");
        // The payload key spelled issueID is also read.
        String oldKey = receipt(SKU, "{\"issueID\":\"issue-003\"}");
        // A subscription pair wins over an issue id: the year sku names the offer, not the issue.
        String pair = receipt("sample.year", "{\"issueId\":\"issue-002\",\"subscriptionId\":\"s-year\",\"titleId\":\"magazine\"}");
        // The sample.year sku with only an issue id is answered RESULT_NOT_OK.
        String otherSku = receipt("sample.year", "{\"issueId\":\"issue-002\"}");
        // With TEST_ISSUE_ID set, a receipt with no payload is validated for that issue.
        KKGoogleInAppValidator.TEST_ISSUE_ID = "issue-002";
        String testId = receipt(SKU, null);
        for (String r : new String[] { newKey, oldKey, pair, otherSku, testId })
        {
            assertTrue(google.requestShouldBeValidated(null, r, "sig"));
        }
        // A receipt built with the same arguments as testId is not accepted again, so the map ends
        // with five answers.
        assertFalse(google.requestShouldBeValidated(null, receipt(SKU, null), "sig"));
        // Validation is asynchronous, so all five answers are awaited before comparing.
        waitFor(() -> _answers.size() == 5);
        assertEquals("RESULT_OK RESULT_OK RESULT_OK RESULT_NOT_OK RESULT_OK", _answers.get(newKey) + " " + _answers.get(oldKey)
                + " " + _answers.get(pair) + " " + _answers.get(otherSku) + " " + _answers.get(testId));

        // With the server stopped, the answer is RESULT_SERVICE_UNAVAILABLE rather than
        // RESULT_NOT_OK.
        _server.stop();
        String offline = receipt(SKU, "{\"issueId\":\"issue-002\"}");
        google.requestShouldBeValidated(null, offline, "sig");
        waitFor(() -> _answers.containsKey(offline));
        assertEquals("RESULT_SERVICE_UNAVAILABLE", _answers.get(offline));
    }

    @Test
    public void amazonValidatorAddsAPurchaseThenRestoresIt() throws Exception
    {
        ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        // The Amazon validator takes an activity, built and set up by Robolectric.
        KKAmazonInAppValidator amazon = new KKAmazonInAppValidator(Robolectric.buildActivity(Activity.class).setup().get());
        amazon.setListener(_recorder);
        // The issue travels in a developerPayload that is itself JSON, escaped inside the receipt.
        String bought = "{\"sku\":\"" + SKU + "\",\"purchaseToken\":\"t1\",\"developerPayload\":\"{\\\"issueId\\\":\\\"issue-002\\\"}\"}";
        String restored = "{\"sku\":\"" + SKU + "\",\"purchaseToken\":\"t1\"}";
        amazon.requestShouldBeValidated("r1", bought, "");
        waitFor(() -> _answers.containsKey(bought));
        // The same token without a payload is answered through onRestoreValidated, hence the
        // "restore " key.
        amazon.requestShouldBeValidated("r2", restored, "");
        waitFor(() -> _answers.containsKey("restore " + restored));
        assertEquals("RESULT_OK RESULT_OK", _answers.get(bought) + " " + _answers.get("restore " + restored));
    }

    private static String receipt(String sku, String payload)
    {
        // A null payload builds a receipt without one.
        return MarketBillingServiceStandIn.receipt("app", sku, payload, 1);
    }
}
