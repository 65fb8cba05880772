/*
 * Picks the receipt validator for an in-app store profile: AMAZON gets KKAmazonInAppValidator, and
 * every other profile gets KKGoogleInAppValidator.
 */
package com.ralvavan.dp.kioskkit.inapp;

import android.content.Context;

import com.ralvavan.inappgeneric.AFInAppManagerFactory;
import com.ralvavan.inappgeneric.AFInAppValidator;
import com.ralvavan.inappgeneric.AFInAppValidatorFactory;

/**
 * Gives each store the validator that sends its receipts to the kiosk server.
 */
public class KKInAppValidatorFactory implements AFInAppValidatorFactory {

    @Override
    public AFInAppValidator createValidator(Context context, AFInAppManagerFactory.InAppStoreProfile store) {
        if (store == AFInAppManagerFactory.InAppStoreProfile.AMAZON) {
            return new KKAmazonInAppValidator(context);
        }
        // This is the fallback for any profile that is not AMAZON, including null.
        return new KKGoogleInAppValidator(context);
    }
}
