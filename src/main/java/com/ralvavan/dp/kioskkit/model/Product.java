/*
 * Local model of a title's product, stored in the product table. getProductFromProductInfo copies
 * the server fields and the title id, and load fills every column from a cursor and keeps the data
 * controller. toValues writes the same columns back. A subscription offer is linked to its family
 * only by the family's stored id. getSubscriptions finds the offers again by querying that column,
 * which works only on a product read from the database.
 */
package com.ralvavan.dp.kioskkit.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.kioskkit.KioskKitDao;
import com.ralvavan.dp.kioskkit.KioskKitDataController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A product of a title: a single issue offer or a subscription. Subscriptions point to their
 * family product. Two products are equal when their ids are.
 */
public class Product implements KioskKitDao.Row {

    private String _id;
    private String _titleId;
    private String _sku;
    private String _typeOfIssue;
    private ProductKind _kind;
    private String _label;
    private String _subscriptionInterval;
    private String _subscriptionFamilyId;
    private boolean _subscribed;
    private String _price;
    private boolean _free;

    /**
     * Set when the product is read from the database; its subscriptions are read through it.
     */
    private KioskKitDataController _data;

    /**
     * The subscription family and the subscribed flag are left unset here; setSubscriptionFamily
     * and setSubscribed fill them before the product is saved.
     */
    public static Product getProductFromProductInfo(ProductInfo productInfo, Title title) {
        Product product = new Product();
        product._id = productInfo.getProductId();
        product._sku = productInfo.getSku();
        product._typeOfIssue = productInfo.getTypeOfIssue();
        product._kind = productInfo.getKind();
        product._label = productInfo.getLabel();
        product._subscriptionInterval = productInfo.getSubscriptionInterval();
        product._price = productInfo.getPrice();
        product._free = productInfo.isFree();
        product.setTitle(title);
        return product;
    }

    /**
     * @return a new unique id for a product made locally; it starts with "auto".
     */
    public static String getAutoId() {
        // The fixed "auto" prefix lets such rows be matched together, for example by
        // KioskKitDao.deleteBeginWith on the id column.
        return "auto" + UUID.randomUUID();
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getSku() {
        return _sku;
    }

    public ProductKind getKind() {
        return _kind;
    }

    public void setKind(ProductKind kind) {
        _kind = kind;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    public String getSubscriptionInterval() {
        return _subscriptionInterval;
    }

    /**
     * @return the server's price label, "amount currency" (for example "2.99 EUR").
     */
    public String getPrice() {
        return _price;
    }

    public boolean isFree() {
        return _free;
    }

    public void setTitle(Title title) {
        // Only the id is kept; the product holds no reference to the Title object.
        _titleId = title.getId();
    }

    public void setSubscribed(boolean subscribed) {
        _subscribed = subscribed;
    }

    public void setSubscriptionFamily(Product family) {
        // Stores only the family's id, which the family's getSubscriptions later matches.
        _subscriptionFamilyId = family.getId();
    }

    /**
     * @return the stored products whose subscription family is this product.
     */
    public List<Product> getSubscriptions() {
        // Returns an empty list for a product not read from the database, since _data is then
        // null. Otherwise every call runs a fresh query.
        return _data == null ? new ArrayList<Product>() : _data.getProductDao().queryEqual("subscriptionFamily", _id);
    }

    @Override
    public boolean equals(Object o) {
        // A product with a null id is never equal to any product, and hashCode uses 0 for that
        // case.
        return o instanceof Product && _id != null && _id.equals(((Product) o)._id);
    }

    @Override
    public int hashCode() {
        return _id == null ? 0 : _id.hashCode();
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("id", _id);
        values.put("title", _titleId);
        values.put("sku", _sku);
        values.put("typeOfIssue", _typeOfIssue);
        values.put("kind", _kind == null ? null : _kind.name());
        values.put("label", _label);
        values.put("subscriptionInterval", _subscriptionInterval);
        values.put("subscriptionFamily", _subscriptionFamilyId);
        values.put("subscribed", String.valueOf(_subscribed));
        values.put("price", _price);
        values.put("free", String.valueOf(_free));
        return values;
    }

    @Override
    public void load(Cursor cursor, KioskKitDataController data) {
        _id = KioskKitDao.text(cursor, "id");
        _titleId = KioskKitDao.text(cursor, "title");
        _sku = KioskKitDao.text(cursor, "sku");
        _typeOfIssue = KioskKitDao.text(cursor, "typeOfIssue");
        _kind = KioskKitDao.enumValue(ProductKind.class, cursor, "kind");
        _label = KioskKitDao.text(cursor, "label");
        _subscriptionInterval = KioskKitDao.text(cursor, "subscriptionInterval");
        _subscriptionFamilyId = KioskKitDao.text(cursor, "subscriptionFamily");
        _subscribed = KioskKitDao.bool(cursor, "subscribed");
        _price = KioskKitDao.text(cursor, "price");
        _free = KioskKitDao.bool(cursor, "free");
        // Kept so that getSubscriptions queries the same database this row came from.
        _data = data;
    }
}
