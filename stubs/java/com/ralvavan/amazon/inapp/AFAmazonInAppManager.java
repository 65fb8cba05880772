/*
 * Stands in for the Amazon Appstore In-App Purchasing SDK together with the store manager built on it (the AMAZON
 * profile of AFInAppManagerFactory). It answers unpaid: a purchase fails (reported as not sent), a restore finds no
 * purchase and then tells RestoreTransactionsController that the restore is done (a restoration done with no error). Only a test's call to
 * holdPaidPurchase makes the next purchase of that sku paid; its receipt carries the developer payload and goes to
 * the validator.
 */
package com.ralvavan.amazon.inapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.RestoreTransactionsController;
import com.ralvavan.inappgeneric.AFInAppManager;
import com.ralvavan.inappgeneric.AFInAppManagerFactory;
import com.ralvavan.inappgeneric.AFInAppValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AFAmazonInAppManager extends AFInAppManager implements AFInAppValidator.ValidationListener
{
    private static final Set<String> sPaidSkus = new HashSet<String>();
    private static int sRequestId;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Context _context;

    public AFAmazonInAppManager(Context context, AFInAppValidator validator)
    {
        super(context, validator);
        _context = context;
        validator.setListener(this);
    }

    /** Test hook: the next purchase of this sku is paid. */
    public static synchronized void holdPaidPurchase(String sku)
    {
        sPaidSkus.add(sku);
    }

    @Override
    public AFInAppManagerFactory.InAppStoreProfile getInAppStoreProfile()
    {
        return AFInAppManagerFactory.InAppStoreProfile.AMAZON;
    }

    @Override
    public void requestIsBillingSupported()
    {
        _handler.post(() -> _validator.onStoreAvailabilityChange(this, true));
    }

    @Override
    public void checkPendingValidations()
    {
        // The Appstore delivers unfinished purchases again by itself.
    }

    @Override
    public void purchase(final String sku, String itemType, HashMap<String, String> developerPayload)
    {
        final String requestId;
        final boolean paid;
        synchronized (AFAmazonInAppManager.class)
        {
            requestId = "amazon-" + (++sRequestId);
            paid = sPaidSkus.remove(sku);
        }
        final String receipt = paid ? receipt(sku, itemType, developerPayload, requestId) : null;
        performPurchaseInitiated(sku, requestId);
        _handler.post(() -> {
            if (paid)
            {
                _validator.requestShouldBeValidated(requestId, receipt, "");
            }
            else
            {
                performPurchaseRequestNOTSend(sku, "FAILED");
            }
        });
    }

    @Override
    public boolean canRestoreTransactions()
    {
        return true;
    }

    @Override
    public void restoreTransactions()
    {
        _handler.post(() -> RestoreTransactionsController.getInstance().restorationProcessIsDone(null,
                ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError)));
    }

    @Override
    public void onResquestValidated(String requestId, String receiptJson, String signature,
                                    AFInAppValidator.ValidationResponse response)
    {
        String sku = null;
        try
        {
            sku = new JSONObject(receiptJson).getString("sku");
        }
        catch (JSONException e)
        {
            // Not a receipt of this store: its sku stays unknown.
        }
        if (response == AFInAppValidator.ValidationResponse.RESULT_OK)
        {
            performPurchaseValidated(sku);
        }
        else
        {
            performPurchaseNOTValidated(sku, response.name());
        }
    }

    @Override
    public void onRestoreValidated(String requestId, String receiptJson, String signature,
                                   AFInAppValidator.ValidationResponse response)
    {
        // RestoreTransactionsController follows the restorations.
    }

    private static String receipt(String sku, String itemType, HashMap<String, String> developerPayload, String token)
    {
        try
        {
            return new JSONObject().put("sku", sku).put("itemType", itemType).put("purchaseToken", token)
                    .put("developerPayload", developerPayload == null ? null : new JSONObject(developerPayload).toString())
                    .toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
