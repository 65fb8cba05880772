/*
 * A lazily created singleton that turns a product's server price label into a currency string for
 * the device locale.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;

import com.ralvavan.dp.kioskkit.model.Product;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * Price labels of the products.
 */
public class KioskKitProductController {

    private static KioskKitProductController sInstance;

    public static synchronized KioskKitProductController getInstance() {
        if (sInstance == null) {
            sInstance = new KioskKitProductController();
        }
        return sInstance;
    }

    /**
     * @return the "free" label for a free product, else its price ("2.99 EUR" from the server)
     * formatted in its currency for the device locale.
     */
    public String getFormatedPriceForProduct(Context context, Product product) {
        // A null price is shown with the free label, the same as a free product.
        if (product.isFree() || product.getPrice() == null) {
            return context.getString(com.ralvavan.stats.R.string.free);
        }
        // Example: "2.99 EUR" splits into "2.99" and "EUR". The amount is parsed as a double and
        // formatted with the EUR currency in the device's default locale.
        String[] price = product.getPrice().split(" ");
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(price[1]));
        return format.format(Double.parseDouble(price[0]));
    }
}
