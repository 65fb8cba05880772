/*
 * Parses titles from a server answer's "titles" array, and a missing key gives an empty list. Each
 * title keeps its id, an optional name and the products parsed by ProductInfo.getProducts.
 */
package com.ralvavan.dp.connection.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A title (magazine) as the server sends it, with its products.
 */
public class TitleInfo {

    private String _id;
    private String _name;
    private List<ProductInfo> _products;

    public TitleInfo(JSONObject json) throws JSONException {
        _id = json.getString("id");
        _name = json.optString("name", null);
        // A missing "products" key passes null, which getProducts turns into an empty list; that
        // is why getProducts here never returns null.
        _products = ProductInfo.getProducts(json.optJSONArray("products"));
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * @return the title's products, never null.
     */
    public List<ProductInfo> getProducts() {
        return _products;
    }

    public static List<TitleInfo> getTitles(JSONObject answer) throws JSONException {
        JSONArray array = answer.optJSONArray("titles");
        List<TitleInfo> titles = new ArrayList<TitleInfo>();
        for (int i = 0; array != null && i < array.length(); i++) {
            titles.add(new TitleInfo(array.getJSONObject(i)));
        }
        return titles;
    }
}
