/*
 * Local model of an issue, which KioskKitDao stores in the issue table. Instances come from
 * newIssue, which builds the class held in sStoredClass by reflection. They are filled either from
 * server data by getIssueFromIssueInfo or from a cursor row by load. toValues and load mirror each
 * other column by column, with two exceptions: load also looks up the issue's Product through the
 * data controller, and the derived "available" column is written but never read back.
 */
package com.ralvavan.dp.kioskkit.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.kioskkit.KioskKitDao;
import com.ralvavan.dp.kioskkit.KioskKitDataController;

import java.util.Date;
import java.util.List;

/**
 * An issue of a title, stored locally with the reading and buying state.
 */
public class Issue implements KioskKitDao.Row {

    /**
     * The class every issue is built as (by {@link #newIssue()}); an application sets its own
     * subclass before the first query. It needs a public no-arg constructor.
     */
    public static Class<? extends Issue> sStoredClass = Issue.class;

    private String _id;
    private String _titleId;
    private String _productId;
    /**
     * Filled only by load, from the product table row whose id equals _productId.
     */
    private Product _product;
    private String _name;
    private String _description;
    private Date _publicationDate;
    private IssueAvailability _availability;
    private boolean _acquired;
    private boolean _free;
    private boolean _buying;
    private boolean _read;
    private Date _readDate;

    /**
     * Cover URL cached by the views; not stored.
     */
    private String _coverURL;

    public static Issue newIssue() {
        try {
            // Class.newInstance needs an accessible no-arg constructor. Any reflection failure is
            // wrapped in IllegalStateException, so callers get an unchecked error.
            return sStoredClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The title id comes from the given Title, not from the IssueInfo. Buying, read and readDate
     * keep their defaults, and the product object stays null until the issue is loaded from the
     * database. Saving such an issue with createOrUpdate therefore writes read and buying as false
     * over the stored row.
     */
    public static Issue getIssueFromIssueInfo(IssueInfo issueInfo, Title title) {
        Issue issue = newIssue();
        issue._id = issueInfo.getId();
        issue._titleId = title.getId();
        issue._productId = issueInfo.getProductId();
        issue._name = issueInfo.getName();
        issue._description = issueInfo.getDescription();
        issue._publicationDate = issueInfo.getPublicationDate();
        issue._availability = issueInfo.getAvailability();
        issue._acquired = issueInfo.isAcquired();
        issue._free = issueInfo.isFree();
        return issue;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public Date getPublicationDate() {
        return _publicationDate;
    }

    public IssueAvailability getAvailability() {
        return _availability;
    }

    public boolean isAcquired() {
        return _acquired;
    }

    public void setAcquired(boolean acquired) {
        _acquired = acquired;
    }

    public boolean isFree() {
        return _free;
    }

    /**
     * @return the product of this issue, read with the issue from the database.
     */
    public Product getProduct() {
        return _product;
    }

    public boolean isBuying() {
        return _buying;
    }

    public void setBuying(boolean buying) {
        _buying = buying;
    }

    public boolean isRead() {
        return _read;
    }

    public void setRead(boolean read) {
        _read = read;
    }

    public Date getReadDate() {
        return _readDate;
    }

    public void setReadDate(Date readDate) {
        _readDate = readDate;
    }

    public String getCoverURL() {
        return _coverURL;
    }

    public void setCoverURL(String coverURL) {
        _coverURL = coverURL;
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("id", _id);
        values.put("title", _titleId);
        values.put("product", _productId);
        values.put("name", _name);
        values.put("description", _description);
        // A null date is stored as SQL NULL, which KioskKitDao.date reads back as null.
        values.put("publicationDate", _publicationDate == null ? null : _publicationDate.getTime());
        values.put("availability", _availability == null ? null : _availability.name());
        // This derived flag lets an equality query such as queryEqual("available", "true") select
        // the issues whose availability is ReadyForSale; load does not read it.
        values.put("available", String.valueOf(_availability == IssueAvailability.ReadyForSale));
        values.put("acquired", String.valueOf(_acquired));
        values.put("free", String.valueOf(_free));
        values.put("buying", String.valueOf(_buying));
        values.put("read", String.valueOf(_read));
        values.put("readDate", _readDate == null ? null : _readDate.getTime());
        return values;
    }

    @Override
    public void load(Cursor cursor, KioskKitDataController data) {
        _id = KioskKitDao.text(cursor, "id");
        _titleId = KioskKitDao.text(cursor, "title");
        _productId = KioskKitDao.text(cursor, "product");
        _name = KioskKitDao.text(cursor, "name");
        _description = KioskKitDao.text(cursor, "description");
        _publicationDate = KioskKitDao.date(cursor, "publicationDate");
        _availability = KioskKitDao.enumValue(IssueAvailability.class, cursor, "availability");
        _acquired = KioskKitDao.bool(cursor, "acquired");
        _free = KioskKitDao.bool(cursor, "free");
        _buying = KioskKitDao.bool(cursor, "buying");
        _read = KioskKitDao.bool(cursor, "read");
        _readDate = KioskKitDao.date(cursor, "readDate");
        if (_productId != null) {
            // Runs one extra query per loaded issue, and a product id with no matching row leaves
            // the product null.
            List<Product> products = data.getProductDao().queryEqual("id", _productId);
            _product = products.isEmpty() ? null : products.get(0);
        }
    }
}
