/*
 * Parses one issue, or the "issues" array of a server answer, from JSON into a value object that
 * has only getters. The constructor reads the required id, publicationDate and availability, plus
 * the optional name, description, product and flags. getIssues walks the array and builds one
 * IssueInfo per element, so a single malformed element aborts the whole list with its exception.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An issue as the server sends it for the current account.
 */
public class IssueInfo {

    private String _id;
    private String _name;
    private String _description;
    private Date _publicationDate;
    private IssueAvailability _availability;
    private boolean _free;
    private boolean _acquired;
    private String _productId;

    public IssueInfo(JSONObject json) throws JSONException {
        _id = json.getString("id");
        _name = json.optString("name", null);
        _description = json.optString("description", null);
        // The publication date is a day in yyyy-MM-dd form; US locale and UTC keep the result the
        // same on every device, so the day reads as midnight UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            _publicationDate = format.parse(json.getString("publicationDate"));
        } catch (ParseException e) {
            // Rethrown as JSONException so a bad date fails the same way as a missing field, and
            // callers handle a single exception type.
            throw new JSONException("publicationDate: " + e.getMessage());
        }
        // An availability name that IssueAvailability does not know makes valueOf throw
        // IllegalArgumentException, not JSONException.
        _availability = IssueAvailability.valueOf(json.getString("availability"));
        _free = json.optBoolean("free");
        _acquired = json.optBoolean("acquired");
        _productId = json.optString("product", null);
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

    public boolean isFree() {
        return _free;
    }

    /**
     * @return true when the current account holds the issue (bought, taken or subscribed).
     */
    public boolean isAcquired() {
        return _acquired;
    }

    /**
     * @return the id of the product the issue is sold with (a product of its title).
     */
    public String getProductId() {
        return _productId;
    }

    public static List<IssueInfo> getIssues(JSONObject answer) throws JSONException {
        // A missing "issues" key gives null here, and the loop then returns an empty list.
        JSONArray array = answer.optJSONArray("issues");
        List<IssueInfo> issues = new ArrayList<IssueInfo>();
        for (int i = 0; array != null && i < array.length(); i++) {
            issues.add(new IssueInfo(array.getJSONObject(i)));
        }
        return issues;
    }
}
