/*
 * One type's JSON mapping, which JsonUtil.ListTemplate applies to each item when converting whole
 * lists.
 */
package com.ibm.mce.sdk.util.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns objects of one type into JSON and back.
 */
public interface JsonTemplate<T> {
    T fromJSON(JSONObject json) throws JSONException;

    JSONObject toJSON(T object) throws JSONException;
}
