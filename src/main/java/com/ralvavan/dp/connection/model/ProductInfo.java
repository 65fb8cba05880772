/*
 * Parses server products from JSON, recursively: a product's "subscriptions" array goes through
 * the same getProducts, so each subscription offer becomes a ProductInfo of its own. Only "id" is
 * required; the other fields fall back to null, an empty label, false or the Single kind.
 * getProducts is shared with TitleInfo and accepts a null array.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A product as the server sends it: a single issue product, or a subscription family whose
 * offers are its subscription products.
 */
public class ProductInfo {

    private String _productId;
    private String _sku;
    private String _label;
    private String _price;
    private boolean _free;
    private ProductKind _kind;
    private String _subscriptionInterval;
    private String _typeOfIssue;
    private List<ProductInfo> _subscriptionProducts;

    public ProductInfo(JSONObject json) throws JSONException {
        _productId = json.getString("id");
        _sku = json.optString("sku", null);
        _label = json.optString("label", "");
        _price = json.optString("price", null);
        _free = json.optBoolean("free");
        // A missing kind means Single, while a kind name that ProductKind does not know makes
        // valueOf throw IllegalArgumentException.
        _kind = ProductKind.valueOf(json.optString("kind", ProductKind.Single.name()));
        _subscriptionInterval = json.optString("interval", null);
        _typeOfIssue = json.optString("typeOfIssue", null);
        JSONArray subscriptions = json.optJSONArray("subscriptions");
        // The list stays null when the key is absent, while an empty array gives an empty list, so
        // a product without an offers list differs from a family with zero offers.
        if (subscriptions != null) {
            _subscriptionProducts = getProducts(subscriptions);
        }
    }

    public String getProductId() {
        return _productId;
    }

    /**
     * @return the store sku, null for a product given without a store purchase.
     */
    public String getSku() {
        return _sku;
    }

    public String getLabel() {
        return _label;
    }

    /**
     * @return the price label the server gives (for example "2.99 EUR"), null if none.
     */
    public String getPrice() {
        return _price;
    }

    public boolean isFree() {
        return _free;
    }

    public ProductKind getKind() {
        return _kind;
    }

    /**
     * @return the subscription interval (for example "12 months"), null for a single product.
     */
    public String getSubscriptionInterval() {
        return _subscriptionInterval;
    }

    public String getTypeOfIssue() {
        return _typeOfIssue;
    }

    /**
     * @return the offers of a subscription family, null for any other product.
     */
    public List<ProductInfo> getSubscriptionProducts() {
        return _subscriptionProducts;
    }

    public static List<ProductInfo> getProducts(JSONArray array) throws JSONException {
        List<ProductInfo> products = new ArrayList<ProductInfo>();
        // The null check lets callers pass optJSONArray results straight in; a null array and an
        // empty array both give an empty, modifiable list.
        for (int i = 0; array != null && i < array.length(); i++) {
            products.add(new ProductInfo(array.getJSONObject(i)));
        }
        return products;
    }
}
