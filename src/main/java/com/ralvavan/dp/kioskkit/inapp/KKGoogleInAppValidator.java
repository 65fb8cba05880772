/*
 * Validates Google Play in-app receipts by reading the ids embedded in the receipt's payload and
 * adding the matching subscription or issue to the current account through ConnectionHelper.
 * requestShouldBeValidated goes ahead only when both the receipt and its signature are non-empty,
 * and it records the request id in requestIds, keyed by the receipt. The server callback reaches
 * onProductAdded, which turns the ConnectionError into a ValidationResponse for the listener.
 * ConnectionHelper is called directly rather than posted to a UI thread. The static TEST_ fields
 * let a payload without ids be matched to preset ids, each used once.
 */
package com.ralvavan.dp.kioskkit.inapp;

import android.content.Context;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.inappgeneric.AFInAppManagerFactory;
import com.ralvavan.inappgeneric.AFInAppValidator;
import com.ralvavan.utils.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KKGoogleInAppValidator extends AFInAppValidator {
	
	private static final String TAG = "KioskKitGooglePlayValidator";
	
	public final static String PAYLOAD_ISSUE_ID_OLD = "issueID";
	public final static String PAYLOAD_ISSUE_ID = "issueId";
	public final static String PAYLOAD_SUBSCRIPTION_ID = "subscriptionId";
	public final static String PAYLOAD_TITLE_ID = "titleId";
	
	/**
	 * Preset ids consulted only when the payload yields none; addProductToCurrentAccount clears
	 * each one after use, so a value applies to a single receipt.
	 */
	public static String TEST_SUBSCRIPTION_ID = "";
	public static String TEST_TITLE_ID = "";
	public static String TEST_ISSUE_ID = "";
	
	/**
	 * Maps the receipt JSON of each request in flight to its request id; onProductAdded removes
	 * the entry when the server answers.
	 */
	private HashMap<String, String> requestIds = new HashMap<String, String>();
	

	public KKGoogleInAppValidator (Context applicationContext) {		
		super(applicationContext);
	}

	/*
	 * Sends the receipt to the server when both receipt and signature are present;
	 * returns true if a request was launched
	 */
	@Override
	public boolean requestShouldBeValidated(String requestId, String receipJson, String signature) {
		
		boolean requestlaunch = false;

		if (!StringUtils.isNullOrEmpty(receipJson) && !StringUtils.isNullOrEmpty(signature)) {
			
			// When no id can be found and no test id is set, nothing is launched and the request
			// id is not stored, so false is returned.
			if (addProductToCurrentAccount(receipJson, signature)) { 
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
		// Only NoError yields RESULT_OK and only the two connection failure types yield
		// RESULT_SERVICE_UNAVAILABLE; a null error ends in RESULT_NOT_OK.
		ValidationResponse validResponse = ValidationResponse.RESULT_SERVICE_UNAVAILABLE;
		if(error!=null && error.getType()==ConnectionError.ConnectionErrorType.NoError)
		{
			Log.w("KioskKitGooglePlayValidator", "addProductToCurrentAccount RESULT_OK");
			validResponse = ValidationResponse.RESULT_OK;
		}
		else if(error!=null && (error.getType()==ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError || error.getType()==ConnectionError.ConnectionErrorType.TimeOutError))
		{							
			Log.w("KioskKitGooglePlayValidator", "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
			validResponse = ValidationResponse.RESULT_SERVICE_UNAVAILABLE;
		}
		else
		{
			Log.w("KioskKitGooglePlayValidator", "addProductToCurrentAccount RESULT_NOT_OK");
			validResponse = ValidationResponse.RESULT_NOT_OK;
		}
		
		// The entry is removed here; an unknown receipt gives the listener a null request id.
		String requestId = requestIds.remove(receipJson);
		getListener().onResquestValidated(requestId, receipJson, signature, validResponse);
    }
	
	
	@Override
	public boolean shouldSupportInnApp() {
		return true;
	}
	

	protected boolean addProductToCurrentAccount (String receipJson, String signature) {
		boolean requestlaunch = false;
		String subscriptionID = null;
		String titleID = null;
		String issueID = null;
		JSONObject payloadJSON = null;		
		
		String payload = AFInAppManagerFactory.payloadFromGoogleReceip(receipJson);
		
		if (payload != null) {
			
			try {
				payloadJSON = new JSONObject(payload);
				
			} catch (JSONException e) {
				Log.exception(TAG, e);
			}
			
			if (payloadJSON != null) {
				
				try {
					// getString throws for an absent key, so issueID stays null and the older
					// issueID spelling is tried.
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
				
				// A payload with subscriptionId but no titleId keeps subscriptionID set and
				// titleID null, so it is not treated as a subscription.
				try {
					subscriptionID = payloadJSON.getString(PAYLOAD_SUBSCRIPTION_ID);
					titleID = payloadJSON.getString(PAYLOAD_TITLE_ID);
				} catch (JSONException e) {
					Log.exception(TAG, e);
				}
			}	
		}
		else
		{
			Log.e(TAG, " can't add product, no payload sent !");
		}

		Log.d(TAG, " JSON payload values");
		Log.d(TAG, " issueId =  "+issueID);
		Log.d(TAG, " subscriptionId =  "+subscriptionID);
		Log.d(TAG, " titleId =  "+titleID);
		
		// The order of precedence is real subscription, real issue, test issue, then test
		// subscription; for example, a payload with issueId 7 and no subscription keys is added as
		// issue 7, and the test ids stay untouched.
		if (subscriptionID != null && titleID != null) {
			addSubscription(subscriptionID, titleID, receipJson, signature);
			requestlaunch = true;
		} else if (issueID != null) {
			addIssue(issueID, receipJson, signature);
			requestlaunch = true;
		} else if (issueID == null && !StringUtils.isNullOrEmpty(TEST_ISSUE_ID)){
			
			//TEST PURPOSE ONLY || use the preset test issue id once
			Log.w(TAG, "using Test issue id :" +TEST_ISSUE_ID);
			issueID = TEST_ISSUE_ID;
			TEST_ISSUE_ID = "";
			addIssue(issueID, receipJson, signature);
			requestlaunch = true;
		} else if (subscriptionID == null && !StringUtils.isNullOrEmpty(TEST_SUBSCRIPTION_ID)  && !StringUtils.isNullOrEmpty(TEST_TITLE_ID)) {
			//TEST PURPOSE ONLY || use the preset test subscription and title ids once
			Log.w(TAG, "using Test subscription id :" +TEST_SUBSCRIPTION_ID);
			subscriptionID = TEST_SUBSCRIPTION_ID;
			TEST_SUBSCRIPTION_ID = "";
			addSubscription(subscriptionID, TEST_TITLE_ID, receipJson,  signature);
			TEST_TITLE_ID = "";
			requestlaunch = true;
			
		}
		
		return requestlaunch;
	}
	
	private void addSubscription(String productID, String titleID, final String receipJson, final String signature) {
		Log.d("addSubscription","String productID, String titleID, String receipJson, String signature");
		Log.d("addSubscription","String productID = "+productID);
		Log.d("addSubscription","String titleId = "+titleID);
		Log.d("addSubscription","String receipJson = "+receipJson);
		Log.d("addSubscription","String signature = "+signature);
		
		// The listener passes the answer to onProductAdded with the same receipt, which is the key
		// that finds the request id.
		ConnectionHelper.getInstance(null).addSubscriptionToCurrentAccount(productID, titleID, receipJson, signature, new OnSubscriptionAddedListener() {
			
			@Override
			public void onSubscriptionAdded(String titleId, String subscriptionId,
					ConnectionError error, String purchaseRequestId) {
				onProductAdded(receipJson, signature, error);
			}
		});		
	}

	private void addIssue (String issueID, final String receipJson, final String signature) {
		Log.d("addIssue","String productID, String titleID, String receipJson, String signature");
		Log.d("addIssue","String receipJson = "+receipJson);
		Log.d("addIssue","String signature = "+signature);
		// The issue id is not carried into the callback; onProductAdded identifies the request
		// only by its receipt.
		ConnectionHelper.getInstance(null).addIssueToCurrentAccount(issueID, receipJson, signature, new OnIssueAddedListener() {
			
			@Override
			public void onIssueAdded(String issueId,
					ConnectionError error, String purchaseRequestId) {
				onProductAdded(receipJson, signature, error);
			}
		});
	}
}
