/*
 * Supplies the validator for the chosen store; AFInAppManagerFactory calls it only when it first
 * builds its manager.
 */
package com.ralvavan.inappgeneric;

import android.content.Context;

/**
 * Gives AFInAppManagerFactory the validator for the store it builds a manager for.
 */
public interface AFInAppValidatorFactory {
    AFInAppValidator createValidator(Context context, AFInAppManagerFactory.InAppStoreProfile store);
}
