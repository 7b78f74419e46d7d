/*
 * Maps one in-app message between server JSON and a database row. fromJSON turns dates into
 * milliseconds and turns rules, actions and template content into JSON text for storage. toJSON
 * parses that text back, so the nested values survive a round trip. The views count is neither
 * read from nor written to JSON; it changes only through addView and is kept in the table.
 */
package com.ibm.mce.sdk.plugin.inapp;

import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.db.Database;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.text.ParseException;

/**
 * An in-app message, read from and written as JSON with its field names as keys. Dates are
 * milliseconds (ISO 8601 text is read too); 0 means none. A JSON null reads as absent. Rules,
 * actions and the template content keep whatever JSON they were given.
 */
@Database.Table(name = "inapp_message")
public class InAppMessage {
    /**
     * id is the primary key and the value that put, delete and view look messages up by.
     */
    @Database.Column(name = "id", primaryKey = true, id = true)
    private int id;
    @Database.Column(name = "expirationDate")
    private long expirationDate;
    @Database.Column(name = "rules")
    private String rules;
    @Database.Column(name = "maxViews")
    private int maxViews;
    @Database.Column(name = "views")
    private int views;
    /**
     * Indexed ascending; getInForce filters by templateName.
     */
    @Database.Column(name = "templateName", index = Database.Column.ASC_INDEX)
    private String templateName;
    @Database.Column(name = "templateContent")
    private String templateContent;
    @Database.Column(name = "attribution")
    private String attribution;
    @Database.Column(name = "mailingId")
    private String mailingId;
    @Database.Column(name = "actions")
    private String actions;
    @Database.Column(name = "triggerDate")
    private long triggerDate;

    /**
     * fromJSON sets the fields directly after calling this empty constructor.
     */
    InAppMessage() {
    }

    /**
     * Reads a message; its id, templateName and maxViews are required.
     */
    public static InAppMessage fromJSON(JSONObject json) throws JSONException {
        InAppMessage message = new InAppMessage();
        message.id = json.getInt("id");
        message.templateName = json.getString("templateName");
        message.maxViews = json.getInt("maxViews");
        message.expirationDate = date(json, "expirationDate");
        message.triggerDate = date(json, "triggerDate");
        message.rules = text(json, "rules");
        message.templateContent = text(json, "templateContent");
        message.actions = text(json, "actions");
        message.attribution = json.isNull("attribution") ? null : json.getString("attribution");
        message.mailingId = json.isNull("mailingId") ? null : json.getString("mailingId");
        return message;
    }

    /**
     * A string is parsed as ISO 8601 into milliseconds, and a parse failure becomes a
     * JSONException that names the key. A number is taken as is, and a missing key or JSON null
     * gives 0. For example, 1500 stays 1500 and null gives 0.
     */
    private static long date(JSONObject json, String key) throws JSONException {
        Object value = json.opt(key);
        if (value instanceof String) {
            try {
                return Iso8601.toDate((String) value).getTime();
            } catch (ParseException e) {
                throw new JSONException(key + " is not a date: " + value);
            }
        }
        return json.isNull(key) ? 0 : json.getLong(key);
    }

    private static String text(JSONObject json, String key) {
        Object value = json.opt(key);
        // Stores the value as JSON text. A string is quoted so that toJSON's JSONTokener reads it
        // back as a string, while objects and arrays use their own toString. For example, the
        // string hi is stored as "hi", and a JSON null is stored as the text null.
        return value == null ? null : value instanceof String ? JSONObject.quote((String) value) : value.toString();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("templateName", templateName).put("maxViews", maxViews)
                .put("expirationDate", expirationDate).put("triggerDate", triggerDate)
                .put("attribution", attribution).put("mailingId", mailingId);
        // Each stored text is parsed back into its JSON value; a null field is put as null, which
        // makes JSONObject leave the key out.
        json.put("rules", rules == null ? null : new JSONTokener(rules).nextValue());
        json.put("templateContent", templateContent == null ? null : new JSONTokener(templateContent).nextValue());
        json.put("actions", actions == null ? null : new JSONTokener(actions).nextValue());
        return json;
    }

    public int getId() {
        return id;
    }

    /**
     * Changes only the in-memory count; the access class's view writes it to the table.
     */
    void addView() {
        views++;
    }
}
