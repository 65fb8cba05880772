/*
 * Stands in for Google Play's in-app billing (v2) market service (IMarketBillingService and the RESPONSE_CODE /
 * PURCHASE_STATE_CHANGED broadcasts it answers with). It answers unpaid: a purchase comes back
 * RESULT_USER_CANCELED, a restore finds nothing and ends with RESULT_OK. Only a test's call to holdPaidPurchase
 * makes the next purchase of that product paid; its v2 receipt (purchaseState 0) carries the developer payload.
 */
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarketBillingServiceStandIn
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    /** What the market sends back for one request. */
    public interface Callback
    {
        void onResponseCode(int responseCode);

        void onPurchaseStateChanged(String signedData, String signature);
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sPaidProducts = new HashSet<String>();
    private static long sRequestId;

    /** Test hook: the next purchase of this product is paid. */
    public static synchronized void holdPaidPurchase(String productId)
    {
        sPaidProducts.add(productId);
    }

    public static int checkBillingSupported(String packageName)
    {
        return RESULT_OK;
    }

    /** @return the request id; the answer arrives later on the main thread. */
    public static synchronized long requestPurchase(final String packageName, final String productId, String itemType,
                                                    final String developerPayload, final Callback callback)
    {
        final long requestId = ++sRequestId;
        final boolean paid = sPaidProducts.remove(productId);
        sHandler.post(() -> {
            callback.onResponseCode(paid ? RESULT_OK : RESULT_USER_CANCELED);
            if (paid)
            {
                String receipt = receipt(packageName, productId, developerPayload, requestId);
                callback.onPurchaseStateChanged(receipt, "standin-signature");
            }
        });
        return requestId;
    }

    public static void restoreTransactions(String packageName, final Callback callback)
    {
        sHandler.post(() -> callback.onResponseCode(RESULT_OK));
    }

    /** The v2 receipt of one paid order. */
    public static String receipt(String packageName, String productId, String developerPayload, long orderNumber)
    {
        try
        {
            JSONObject order = new JSONObject().put("notificationId", "notif-" + orderNumber)
                    .put("orderId", "order-" + orderNumber + "-" + System.nanoTime())
                    .put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", "token-" + System.nanoTime());
            return new JSONObject().put("nonce", System.nanoTime()).put("orders", new JSONArray().put(order)).toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
