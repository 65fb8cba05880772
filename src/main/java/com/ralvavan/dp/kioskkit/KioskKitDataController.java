/*
 * Opens the kiosk kit's SQLite database and owns one KioskKitDao per table, each handed this
 * helper so it can open readable or writable connections on demand. onCreate builds the three
 * tables at version 1. Their column names must match the ones the model classes write in toValues
 * and read in load.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;

/**
 * Local database of the kiosk kit: titles, their products and their issues.
 */
public class KioskKitDataController extends SQLiteOpenHelper {

    private final KioskKitDao<Title> _titleDao = new KioskKitDao<Title>(this, "title", Title::new);
    private final KioskKitDao<Product> _productDao = new KioskKitDao<Product>(this, "product", Product::new);
    /**
     * Built through Issue.newIssue, so rows load as whatever Issue subclass sStoredClass holds.
     */
    private final KioskKitDao<Issue> _issueDao = new KioskKitDao<Issue>(this, "issue", Issue::newIssue);

    public KioskKitDataController(Context context) {
        super(context, "kioskkit.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE title (id TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE product (id TEXT PRIMARY KEY, title TEXT, sku TEXT, typeOfIssue TEXT, kind TEXT, label TEXT,"
                + " subscriptionInterval TEXT, subscriptionFamily TEXT, subscribed TEXT, price TEXT, free TEXT)");
        db.execSQL("CREATE TABLE issue (id TEXT PRIMARY KEY, title TEXT, product TEXT, name TEXT, description TEXT,"
                + " publicationDate INTEGER, availability TEXT, available TEXT, acquired TEXT, free TEXT, buying TEXT,"
                + " read TEXT, readDate INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public KioskKitDao<Title> getTitleDao() {
        return _titleDao;
    }

    public KioskKitDao<Product> getProductDao() {
        return _productDao;
    }

    public KioskKitDao<Issue> getIssueDao() {
        return _issueDao;
    }
}
