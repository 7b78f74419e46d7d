/*
 * Converts attribute lists and attribute-key lists to and from JSON strings so that each pair of
 * methods round-trips. Dates go out as text and come back as Date only for attributes typed
 * Attribute.DATE.
 */
package com.ibm.mce.sdk.util;

import com.ibm.mce.sdk.api.attribute.Attribute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The server's JSON for attributes: an array of {"key", "type", "value"} objects, dates in ISO 8601.
 */
public class AttributesUtil {
    public static String getAttributesAsString(List<Attribute> attributes) throws JSONException {
        JSONArray array = new JSONArray();
        for (Attribute attribute : attributes) {
            Object value = attribute.getValue();
            // Only a Date is turned into text; any other value is put as it stands, so a number
            // stays a JSON number and a string stays a string.
            if (value instanceof Date) {
                value = Iso8601.toString((Date) value);
            }
            array.put(new JSONObject().put("key", attribute.getKey()).put("type", attribute.getType()).put("value", value));
        }
        return array.toString();
    }

    public static String getAttributeKeysAsString(List<String> keys) {
        // Gives a JSON array of the keys in list order, for example ["a","b"] for keys a and b.
        return new JSONArray(keys).toString();
    }

    public static List<Attribute> getAttributesFromString(String json) throws JSONException, ParseException {
        JSONArray array = new JSONArray(json);
        List<Attribute> attributes = new ArrayList<Attribute>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String type = item.getString("type");
            Object value = item.get("value");
            // The type, not the value, decides the date conversion: a DATE attribute's value must
            // be a string or the cast fails, and text that does not parse throws ParseException.
            if (Attribute.DATE.equals(type)) {
                value = Iso8601.toDate((String) value);
            }
            // A missing key, type or value throws JSONException and stops the whole list, so no
            // partial result is returned.
            attributes.add(new Attribute(item.getString("key"), type, value));
        }
        return attributes;
    }

    public static List<String> getAttributeKeysFromString(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            keys.add(array.getString(i));
        }
        return keys;
    }
}
