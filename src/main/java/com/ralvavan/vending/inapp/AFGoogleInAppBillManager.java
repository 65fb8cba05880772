/*
 * Connects the generic in-app manager to Google Play billing through a BillingService and an inner
 * PurchaseObserver registered with ResponseHandler. The constructor gives the observer the static
 * Handler last set by initHandlers, which is null if initHandlers was never called. A purchase
 * goes from purchase() to BillingService.requestPurchase. Purchase-state changes are then written
 * to numbered SharedPreferences slots, and validation results erase them and notify the base
 * class. Slots are keys header+1, header+2, and so on; each holds the signature, the separator and
 * the JSON, and reading stops at the first empty slot, so the slots must stay contiguous.
 */
package com.ralvavan.vending.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.inappgeneric.AFInAppManager;
import com.ralvavan.inappgeneric.AFInAppManagerFactory;
import com.ralvavan.inappgeneric.AFInAppValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Google billing backend. Each purchase received is stored in SharedPreferences until the server
 * validates or refuses it, so it can be resent by checkPendingValidations.
 */
public class AFGoogleInAppBillManager extends AFInAppManager implements BillingService.PurchaseInitiatedListener
{
	private static final String TAG = "AFInApp";

	private CustomPurchaseObserver mPurchaseObserver;
	private BillingService mBillingService;
	private Context _mContext;
	/**
	 * Static, so every instance shares the Handler that initHandlers created.
	 */
	private static Handler mHandler;

	private static final String AVE_PENDING_VALIDATION_SAVE = "AFAveDataFile";

	private static final String PV_DATA_HEADER = "<AFPendingBillData>";
	private static final String PV_DATA_SEPARATOR = "<separator>";

	public AFGoogleInAppBillManager(Context context, AFInAppValidator validator)
	{
		super(context, validator);
		_mContext = context;

		// The context must be an Activity; the cast throws ClassCastException otherwise.
		mPurchaseObserver = new CustomPurchaseObserver((Activity) context, mHandler);

		mBillingService = new BillingService();
		mBillingService.setContext(_mContext);
		mBillingService.setValidator(_validator);
		mBillingService.setInitPurchaseListener(this);

		ResponseHandler.register(mPurchaseObserver);
	}

	public static void initHandlers()
	{
		mHandler = new Handler();
	}

	@Override
	public AFInAppManagerFactory.InAppStoreProfile getInAppStoreProfile()
	{
		return AFInAppManagerFactory.InAppStoreProfile.GOOGLE;
	}

	@Override
	public AFInAppValidator getValidator()
	{
		return mBillingService.getValidator();
	}

	@Override
	public void requestIsBillingSupported()
	{
		// When the validator disallows in-app, no check is sent, so onBillingSupported is not
		// called.
		if (mBillingService.getValidator().shouldSupportInnApp())
		{
			mBillingService.checkBillingSupported();
		}
	}

	@Override
	public boolean isItemDataSupported()
	{
		return false;
	}

	@Override
	public void requestItemData(Set<String> skus)
	{

	}

	@Override
	public void checkPendingValidations()
	{
		// Runs on a background thread. It reads slots from 1 up to the first empty one and skips a
		// slot that holds only the separator. It then resends entries newest first, with item[1]
		// as the JSON and item[0] as the signature. An entry like "sig<separator>" splits to one
		// part, because trailing empty strings are dropped, so it is not sent.
		Thread checkValidations = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				SharedPreferences sp = _mContext.getSharedPreferences(AVE_PENDING_VALIDATION_SAVE, 0);
				ArrayList<String[]> items = new ArrayList<String[]>();
				int i = 1;
				String data = sp.getString(PV_DATA_HEADER + i, "");
				while (!data.equals(""))
				{
					if (!data.equals(PV_DATA_SEPARATOR))
					{
						String[] pv = data.split(PV_DATA_SEPARATOR);
						items.add(pv);
					}
					i++;
					data = sp.getString(PV_DATA_HEADER + i, "");
				}
				// Check and send pending validations
				for (int j = items.size() - 1; j >= 0; j--)
				{
					String[] item = items.get(j);
					if (item.length == 2)
					{
						mBillingService.sendAveValidPurchase(item[1], item[0]);
					}
				}
			}
		});
		// Priority 4, one below Thread.NORM_PRIORITY.
		checkValidations.setPriority(4);
		checkValidations.start();

	}

	/**
	 * Appends at the first empty slot; with slots 1 and 2 filled it writes slot 3. commit() writes
	 * synchronously.
	 */
	private void savePendingValidation(String dataJson, String sign)
	{
		// no save if emty orders
		if (dataJson.contains("\"orders\":[]"))
		{
			return;
		}

		SharedPreferences sp = _mContext.getSharedPreferences(AVE_PENDING_VALIDATION_SAVE, 0);
		int i = 1;
		String data = sp.getString(PV_DATA_HEADER + i, "");
		while (!data.equals(""))
		{
			i++;
			data = sp.getString(PV_DATA_HEADER + i, "");
		}

		SharedPreferences.Editor prefEdit = sp.edit();
		prefEdit.putString(PV_DATA_HEADER + i, "" + sign + PV_DATA_SEPARATOR + dataJson);
		prefEdit.commit();
	}

	/**
	 * Reads every slot and writes a blank to each key read, plus the first empty key, then
	 * commits. It then drops entries whose JSON contains the product id or empty orders and
	 * rewrites the rest from slot 1. Example: with A, B, C in slots 1-3, erasing B leaves A in 1,
	 * C in 2 and 3 empty. Entries that did not split into two parts are not rewritten.
	 */
	private void erasePendingValidation(String productId)
	{
		SharedPreferences sp = _mContext.getSharedPreferences(AVE_PENDING_VALIDATION_SAVE, 0);

		ArrayList<String[]> items = new ArrayList<String[]>();

		SharedPreferences.Editor prefEdit = sp.edit();

		int i = 1;
		String data = sp.getString(PV_DATA_HEADER + i, "");
		prefEdit.putString(PV_DATA_HEADER + i, "");

		while (!data.equals(""))
		{
			String[] pv = data.split(PV_DATA_SEPARATOR);
			items.add(pv);

			i++;
			data = sp.getString(PV_DATA_HEADER + i, "");
			prefEdit.putString(PV_DATA_HEADER + i, "");
		}

		prefEdit.commit();

		int index = 0;
		while (index < items.size())
		{
			String[] currentItem = items.get(index);
			if (currentItem.length == 2
					&& (currentItem[1].contains("\"productId\":\"" + productId) || currentItem[1].contains("\"orders\":[]")))
			{
				items.remove(index);
			}
			else
			{
				index++;
			}
		}

		// replace the lost data.
		prefEdit = sp.edit();
		int slot = 1;
		for (int j = 0; j < items.size(); j++)
		{
			String[] item = items.get(j);
			if (item.length == 2)
			{
				prefEdit.putString(PV_DATA_HEADER + slot, "" + item[0] + PV_DATA_SEPARATOR + item[1]);
				slot++;
			}
		}

		prefEdit.commit();
	}

	@Override
	public void purchase(String skuAndroid)
	{
		purchase(skuAndroid, null, null);
	}

	@Override
	public void purchase(String skuAndroid, String itemType)
	{
		purchase(skuAndroid, itemType, null);
	}

	@Override
	public void purchase(String skuAndroid, String itemType, HashMap<String, String> developperPayload)
	{
		// A listener must be set before any purchase, or this throws NullPointerException.
		if (_inAppBillingListener == null)
		{
			throw new NullPointerException(
					"AFInAppBillManager : listener has never been set when request for purchase");
		}

		// Tester mode replaces the SKU with Google's static test id, which the code below forces
		// to the inapp type, so subscriptions get a warning.
		if (_isTesterMode)
		{
			Log.w("GoogleInApp",
							"In App Billing, google play test mode : sku will be replaced by : 'android.test.purchased'");
			skuAndroid = "android.test.purchased";
			if ("subs".equals(itemType))
			{
				_inAppBillingListener.warning("Google in App, Tester Mode can't valid subscriptions!");
			}
		}

		String jsonPayload = null;
		if (developperPayload != null)
		{
			// The payload map is serialized as one JSON object string.
			jsonPayload = new JSONObject(developperPayload).toString();
		}

		if (itemType == null)
		{
			itemType = "inapp";
		}
		if (skuAndroid.equals("android.test.purchased"))
		{
			itemType = "inapp";
		}

		// A refused request is only logged; no listener callback is made.
		if (!mBillingService.requestPurchase(skuAndroid, itemType, jsonPayload))
		{
			Log.e("AFInApp", "can't request purchase,  is in App billing supported ?");
		}
	}

	@Override
	public void onPurchaseInitiated(String sku, String requestId)
	{
		this.performPurchaseInitiated(sku, requestId);
	}

	/**
	 * A {@link PurchaseObserver} that stores, validates and reports purchases received from the billing
	 * service.
	 */
	private class CustomPurchaseObserver extends PurchaseObserver
	{
		public CustomPurchaseObserver(Activity activity, Handler handler)
		{
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
			// Forwards availability to the validator together with this manager.
			mBillingService.getValidator().onStoreAvailabilityChange(AFGoogleInAppBillManager.this, supported);
		}

		@Override
		public void onPurchaseStateChange(int startId,
										  String jsonPurchaseData,
										  String signature)
		{
			Log.i(TAG, "onPurchaseStateChange : save pending validation.");
			// Saved before any validation so checkPendingValidations can resend it if the app
			// stops first.
			savePendingValidation(jsonPurchaseData, signature);
		}

		@Override
		public void onPurchaseAveValidated(String productId)
		{
			Log.e(TAG, "onPurchaseAveValidated");
			// Erased before reporting, so a validated receipt is not resent.
			erasePendingValidation(productId);
			performPurchaseValidated(productId);
		}

		@Override
		public void onPurchaseAveNOTValidated(String productId)
		{
			Log.e(TAG, "onPurchaseAveNOTValidated");
			// A refused receipt is also erased, so it will not be resent.
			erasePendingValidation(productId);
			performPurchaseNOTValidated(productId, "Validation Error.");
		}

		@Override
		public void onPurchaseAveError(String productId, String errorMsg)
		{
			Log.e(TAG, "onPurchaseAveError");
			// The server was not reached: the receipt stays pending.
			performPurchaseNOTValidated(productId, errorMsg);
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
											  Consts.ResponseCode responseCode)
		{
			// RESULT_OK is only logged, since the purchase result arrives later through
			// onPurchaseStateChange. A user cancel and every other code are reported as a request
			// that was not sent, with a label.
			Log.d(TAG, request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				Log.i(TAG, " Purchase was successfully sent to server.");
			}
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
			{
				Log.i(TAG, "User canceled purchase.");
				performPurchaseRequestNOTSend(request.mProductId, "RESULT_USER_CANCELED");
			}
			else
			{
				Log.i(TAG, "Purchase failed.");
				performPurchaseRequestNOTSend(request.mProductId, "FAILED");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
												  Consts.ResponseCode responseCode)
		{
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				Log.d(TAG, "completed RestoreTransactions request");
			}
			else
			{
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}

		@Override
		public void onServiceConnected(BillingService service)
		{
			// Gives the connected service the same validator and purchase-initiated listener that
			// the constructor set.
			service.setValidator(_validator);
			service.setInitPurchaseListener(AFGoogleInAppBillManager.this);

		}

	}

	@Override
	public boolean canRestoreTransactions()
	{
		return false;
	}

	@Override
	public void restoreTransactions()
	{
		// Delegates to the billing service; results come back through
		// onRestoreTransactionsResponse, which only logs them.
		mBillingService.restoreTransactions();
	}

	@Override
	public void runTest(String receipt, String signature)
	{
		// Passes the fixed "42" with the given receipt and signature straight to the validator.
		mBillingService.getValidator().requestShouldBeValidated("42", receipt, signature);
	}

}
