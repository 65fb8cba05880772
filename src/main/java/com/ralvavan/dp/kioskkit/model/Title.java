/*
 * Local model of a title that holds only its id. A title built from server data has no data
 * controller, so its getProducts and getIssues return empty lists. A title read by load keeps the
 * controller and answers both by querying the product and issue tables on their "title" column.
 */
package com.ralvavan.dp.kioskkit.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.KioskKitDao;
import com.ralvavan.dp.kioskkit.KioskKitDataController;

import java.util.ArrayList;
import java.util.List;

/**
 * A title (magazine) stored locally.
 */
public class Title implements KioskKitDao.Row {

    private String _id;

    /**
     * Set when the title is read from the database; its products and issues are read through it.
     */
    private KioskKitDataController _data;

    public static Title getTitleFromTitleInfo(TitleInfo titleInfo) {
        Title title = new Title();
        // Only the id is taken; the TitleInfo's name and products are not stored here.
        title._id = titleInfo.getId();
        return title;
    }

    public String getId() {
        return _id;
    }

    /**
     * @return the stored products of this title, subscription families included.
     */
    public List<Product> getProducts() {
        return _data == null ? new ArrayList<Product>() : _data.getProductDao().queryEqual("title", _id);
    }

    public List<Issue> getIssues() {
        return _data == null ? new ArrayList<Issue>() : _data.getIssueDao().queryEqual("title", _id);
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("id", _id);
        return values;
    }

    @Override
    public void load(Cursor cursor, KioskKitDataController data) {
        _id = KioskKitDao.text(cursor, "id");
        _data = data;
    }
}
