/*
 * Validates Amazon in-app purchase receipts by registering the bought product with the account
 * server and reporting the outcome to the validator's listener. requestShouldBeValidated reads the
 * payload embedded in the receipt, and addProductToCurrentAccount then chooses to add a
 * subscription, add an issue or restore the transaction. Each of those posts a ConnectionHelper
 * call onto the UI thread of the Activity held in _context. The server callbacks arrive in
 * onProductAdded or onProductRestored, which turn the ConnectionError into a ValidationResponse
 * and look up the original request id in requestIds, keyed by the receipt JSON.
 */
package com.ralvavan.dp.kioskkit.inapp;

import android.app.Activity;
import android.content.Context;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.kioskkit.RestoreTransactionsController;
import com.ralvavan.inappgeneric.AFInAppManagerFactory;
import com.ralvavan.inappgeneric.AFInAppValidator;
import com.ralvavan.utils.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KKAmazonInAppValidator extends AFInAppValidator {
	
	public final static String PAYLOAD_ISSUE_ID_OLD = "issueID";
	public final static String PAYLOAD_ISSUE_ID = "issueId";
	public final static String PAYLOAD_SUBSCRIPTION_ID = "subscriptionId";
	public final static String PAYLOAD_TITLE_ID = "titleId";
	
	private static final String TAG = "AFBillingService";
	
	/**
	 * Maps each receipt JSON with a request in flight to the request id it came with, so the
	 * asynchronous callbacks, which only know the receipt, can report under the right id; a second
	 * identical receipt sent before the first answer replaces the earlier id.
	 */
	private HashMap<String, String> requestIds = new HashMap<String, String>();	
	
	/** Context used to post requests on the UI thread; must be an Activity */
	protected Context _context;

	/**
	 * @param applicationContext context, expected to be an Activity
	 */	
	public KKAmazonInAppValidator (Context applicationContext) {		
		super(applicationContext);
		
		_context = applicationContext;
	}

	@Override
	public boolean requestShouldBeValidated(String requestId, String receipJson, String signature) {
		
		boolean requestlaunch = false;				
		
		if (!StringUtils.isNullOrEmpty(receipJson)) {
			// Amazon receipts carry no separate signature, so the literal "none" is sent in its
			// place; the request id is stored only after a request was launched, and the callbacks
			// remove it again.
			if (addProductToCurrentAccount(receipJson, "none")) { 
				requestIds.put(receipJson, requestId);
				requestlaunch = true;
			}
		}
		
		return requestlaunch;
	}
	
	/*
	 * Reports the server's answer for an added product to the listener
	 */
	public void onProductAdded(String receipJson, String signature, ConnectionError error) {	
		// Only NoError gives RESULT_OK and only the two connection failure types give
		// RESULT_SERVICE_UNAVAILABLE; a null error falls through to RESULT_NOT_OK.
		ValidationResponse validResponse = ValidationResponse.RESULT_SERVICE_UNAVAILABLE;
		if(error!=null && error.getType()==ConnectionError.ConnectionErrorType.NoError)
		{
			Log.w(TAG, "addProductToCurrentAccount RESULT_OK");
			validResponse = ValidationResponse.RESULT_OK;
		}
		else if(error!=null && (error.getType()==ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError || error.getType()==ConnectionError.ConnectionErrorType.TimeOutError))
		{							
			Log.w(TAG, "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
			validResponse = ValidationResponse.RESULT_SERVICE_UNAVAILABLE;
		}
		else
		{
			Log.w(TAG, "addProductToCurrentAccount RESULT_NOT_OK");
			validResponse = ValidationResponse.RESULT_NOT_OK;
		}
		
		// Removing the entry keeps the map from growing; a receipt with no entry gives the
		// listener a null request id.
		String requestId = requestIds.remove(receipJson);
		getListener().onResquestValidated(requestId, receipJson, signature, validResponse);
    }
	
	/**
	 * Uses the same error-to-response mapping as onProductAdded but reports through
	 * onRestoreValidated; restoreTransaction calls it with an empty signature.
	 */
	public void onProductRestored(String receipJson, String signature, ConnectionError error) {	
		ValidationResponse validResponse = ValidationResponse.RESULT_SERVICE_UNAVAILABLE;
		if(error!=null && error.getType()==ConnectionError.ConnectionErrorType.NoError)
		{
			Log.w(TAG, "restore ProductToCurrentAccount RESULT_OK");
			validResponse = ValidationResponse.RESULT_OK;
		}
		else if(error!=null && (error.getType()==ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError || error.getType()==ConnectionError.ConnectionErrorType.TimeOutError))
		{							
			Log.w(TAG, "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
			validResponse = ValidationResponse.RESULT_SERVICE_UNAVAILABLE;
		}
		else
		{
			Log.w(TAG, "restore ProductToCurrentAccount RESULT_NOT_OK");
			validResponse = ValidationResponse.RESULT_NOT_OK;
		}
		
		String requestId = requestIds.remove(receipJson);
		getListener().onRestoreValidated(requestId, receipJson, signature, validResponse);
    }
		 
	@Override
	public boolean shouldSupportInnApp() {
		return true;
	}
	

	/**
	 * Every branch below launches a request, so this always returns true; a receipt whose payload
	 * is missing or not JSON ends in the restore branch.
	 */
	protected boolean addProductToCurrentAccount (String receipJson, String signature) {
		boolean requestlaunch = false;
		String subscriptionID = null;
		String titleID = null;
		String issueID = null;
		JSONObject payloadJSON = null;		
		
		String payload = AFInAppManagerFactory.payloadFromAmazonReceip(receipJson);
		
		if (payload != null) {
			
			try {
				payloadJSON = new JSONObject(payload);
				
			} catch (JSONException e) {
				Log.exception(TAG, e);
			}
			
			if (payloadJSON != null) {
				
				try {
					// getString throws when the key is absent, which leaves issueID null so the
					// older key spelling is tried next.
					issueID = payloadJSON.getString(PAYLOAD_ISSUE_ID);
				} catch (JSONException e) {
					Log.exception(TAG, e);
				}
				
				if (issueID == null) {
					try {
						issueID = payloadJSON.getString(PAYLOAD_ISSUE_ID_OLD);
					} catch (JSONException e) {
						Log.exception(TAG, e);
					}
				}
				
				// Both ids share one try block: with subscriptionId present but titleId missing,
				// subscriptionID is set while titleID stays null, so the receipt falls through to
				// the issue or restore branch.
				try {
					subscriptionID = payloadJSON.getString(PAYLOAD_SUBSCRIPTION_ID);
					titleID = payloadJSON.getString(PAYLOAD_TITLE_ID);
				} catch (JSONException e) {
					Log.exception(TAG, e);
				}
				
			}	
			
		}
		
		// A subscription wins over an issue: a payload with issueId 12, subscriptionId s1 and
		// titleId t1 is added as subscription s1 of title t1.
		if (subscriptionID != null && titleID != null) {
			addSubscription(subscriptionID, titleID, receipJson, signature);
			requestlaunch = true;
		} else if (issueID != null) {
			addIssue(issueID, receipJson, signature);
			requestlaunch = true;
		} else {
			// try to restore
			requestlaunch = true;
			restoreTransaction(receipJson);
		}
		
		return requestlaunch;
	}

	private void addSubscription(final String productID, final String titleID, final String receipJson, final String signature) {
		Log.d("addSubscription","String productID, String titleID, String receipJson, String signature");
		Log.d("addSubscription","String productID = "+productID);
		Log.d("addSubscription","String titleId = "+titleID);
		Log.d("addSubscription","String receipJson = "+receipJson);
		Log.d("addSubscription","String signature = "+signature);

		((Activity) _context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConnectionHelper.getInstance(_context).addSubscriptionToCurrentAccount(productID, titleID, receipJson, signature, new OnSubscriptionAddedListener() {
					
					@Override
					public void onSubscriptionAdded(String titleId, String subscriptionId,
							ConnectionError error, String purchaseRequestId) {
						onProductAdded(receipJson, signature, error);
					}
				});		
			}
		});
	}

	private void addIssue (final String issueID, final String receipJson, final String signature) {
		Log.d("addIssue","String productID, String titleID, String receipJson, String signature");
		Log.d("addIssue","String receipJson = "+receipJson);
		Log.d("addIssue","String signature = "+signature);

		((Activity) _context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConnectionHelper.getInstance(_context).addIssueToCurrentAccount(issueID, receipJson, signature, new OnIssueAddedListener() {
					
					@Override
					public void onIssueAdded(String issueId,
							ConnectionError error, String purchaseRequestId) {
						onProductAdded(receipJson, signature, error);
					}
				});
			}
		});
	}

	private void restoreTransaction (final String receipJson){

		String purchaseToken = "";

		try {
			final JSONObject receipJsonObj = new JSONObject(receipJson);
			// The purchaseToken field of the receipt identifies this restoration; if the receipt
			// cannot be parsed, the token keeps its initial value.
			purchaseToken = receipJsonObj.getString("purchaseToken");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String payload = purchaseToken;

		// The restoration is registered with the controller before the server call is posted; the
		// callback marks it done with the payload the server returns, then reports through
		// onProductRestored.
		RestoreTransactionsController.getInstance().addRestorationProcess(payload);

		((Activity) _context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConnectionHelper.getInstance(_context).restoreTransaction(receipJson, payload, new OnTransactionRestoredListener() {
					@Override
					public void onTransactionRestored(ConnectionError error, String payload) {
						RestoreTransactionsController.getInstance().restorationProcessIsDone(payload, error);
						onProductRestored(receipJson, "", error);
						
					}
				});
			}
		});
	}
}
