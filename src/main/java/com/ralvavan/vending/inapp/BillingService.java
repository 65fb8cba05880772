/*
 * Connects market billing calls to app observers. Each request goes out with a BillingRequest
 * callback; its response code is mapped to Consts.ResponseCode and broadcast through
 * ResponseHandler. A purchase state change is broadcast first, then its receipt goes to the
 * AFInAppValidator. The validator's answer returns through the ValidationListener methods and is
 * broadcast as validated, not validated or error for the receipt's product. Context, validator and
 * purchase listener must be set before any request method is used.
 */
package com.ralvavan.vending.inapp;

import android.content.Context;
import android.util.Log;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.ralvavan.inappgeneric.AFInAppValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (v2) client: sends purchase and restore requests to the market billing
 * service, hands each receipt it gets to the validator and reports every answer through ResponseHandler.
 */
public class BillingService implements AFInAppValidator.ValidationListener
{
    private static final String TAG = "BillingService";

    public interface PurchaseInitiatedListener
    {
        void onPurchaseInitiated(String sku, String requestId);
    }

    /**
     * A request sent to the market; the market answers it with a response code and, for a paid
     * purchase, a receipt.
     */
    abstract class BillingRequest implements MarketBillingServiceStandIn.Callback
    {
        /**
         * Purchase and restore requests share this path, so receipts from a restore are validated
         * the same way as new purchases.
         */
        @Override
        public void onPurchaseStateChanged(String signedData, String signature)
        {
            purchaseStateChanged(signedData, signature);
        }
    }

    public class RequestPurchase extends BillingRequest
    {
        public final String mProductId;

        RequestPurchase(String productId)
        {
            mProductId = productId;
        }

        @Override
        public void onResponseCode(int responseCode)
        {
            final Consts.ResponseCode code = Consts.ResponseCode.valueOf(responseCode);
            // The request itself goes with the code, so observers can read mProductId to see which
            // purchase was answered.
            ResponseHandler.dispatch(o -> o.onRequestPurchaseResponse(this, code));
        }
    }

    public class RestoreTransactions extends BillingRequest
    {
        @Override
        public void onResponseCode(int responseCode)
        {
            final Consts.ResponseCode code = Consts.ResponseCode.valueOf(responseCode);
            ResponseHandler.dispatch(o -> o.onRestoreTransactionsResponse(this, code));
        }
    }

    private Context mContext;
    private AFInAppValidator mValidator;
    private PurchaseInitiatedListener mInitPurchaseListener;

    public void setContext(Context context)
    {
        mContext = context;
    }

    public void setValidator(AFInAppValidator validator)
    {
        mValidator = validator;
        // Registers this service as the validator's listener, which is how validation answers
        // reach onResquestValidated and onRestoreValidated.
        validator.setListener(this);
    }

    public AFInAppValidator getValidator()
    {
        return mValidator;
    }

    public void setInitPurchaseListener(PurchaseInitiatedListener listener)
    {
        mInitPurchaseListener = listener;
    }

    public void checkBillingSupported()
    {
        final int code = MarketBillingServiceStandIn.checkBillingSupported(mContext.getPackageName());
        // Observers get a plain boolean, and only RESULT_OK counts as supported.
        ResponseHandler.dispatch(o -> o.onBillingSupported(code == MarketBillingServiceStandIn.RESULT_OK));
    }

    /**
     * @return false when the request could not be sent.
     */
    public boolean requestPurchase(String productId, String itemType, String developerPayload)
    {
        // The market's request id goes to mInitPurchaseListener as a string right after sending,
        // so that listener must be set beforehand.
        long requestId = MarketBillingServiceStandIn.requestPurchase(mContext.getPackageName(), productId, itemType,
                developerPayload, new RequestPurchase(productId));
        mInitPurchaseListener.onPurchaseInitiated(productId, String.valueOf(requestId));
        return true;
    }

    public void restoreTransactions()
    {
        MarketBillingServiceStandIn.restoreTransactions(mContext.getPackageName(), new RestoreTransactions());
    }

    /**
     * The observer stores the receipt as a pending validation before it is sent.
     */
    private void purchaseStateChanged(final String signedData, final String signature)
    {
        ResponseHandler.dispatch(o -> o.onPurchaseStateChange(0, signedData, signature));
        // The validation request carries a null request id, so answers are matched to purchases
        // only by the receipt's product id.
        sendAveValidPurchase(signedData, signature);
    }

    public void sendAveValidPurchase(String receiptJson, String signature)
    {
        mValidator.requestShouldBeValidated(null, receiptJson, signature);
    }

    @Override
    public void onResquestValidated(String requestId, String receiptJson, String signature,
                                    final AFInAppValidator.ValidationResponse response)
    {
        // A receipt without a readable productId gives null, and that null is still dispatched to
        // observers.
        final String productId = productIdOf(receiptJson);
        if (response == AFInAppValidator.ValidationResponse.RESULT_OK)
        {
            ResponseHandler.dispatch(o -> o.onPurchaseAveValidated(productId));
        }
        else if (response == AFInAppValidator.ValidationResponse.RESULT_NOT_OK)
        {
            ResponseHandler.dispatch(o -> o.onPurchaseAveNOTValidated(productId));
        }
        else
        {
            // Any other validator response is an error, which observers see by its enum constant
            // name.
            ResponseHandler.dispatch(o -> o.onPurchaseAveError(productId, response.name()));
        }
    }

    @Override
    public void onRestoreValidated(String requestId, String receiptJson, String signature,
                                   AFInAppValidator.ValidationResponse response)
    {
        // Restored receipts go through the same dispatch as new purchases.
        onResquestValidated(requestId, receiptJson, signature, response);
    }

    /**
     * The Google sku of the receipt's first order, which is how pending validations are erased.
     */
    private static String productIdOf(String receiptJson)
    {
        try
        {
            // Only orders[0] is read: {"orders":[{"productId":"a"},{"productId":"b"}]} gives a.
            return new JSONObject(receiptJson).getJSONArray("orders").getJSONObject(0).getString("productId");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "receipt without productId", e);
            return null;
        }
    }
}
