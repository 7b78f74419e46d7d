/*
 * Converts lists by applying a JsonTemplate to each item in order, so array index i always matches
 * list index i in both directions.
 */
package com.ibm.mce.sdk.util.json;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class JsonUtil {
    /**
     * Turns lists into JSON arrays and back with a {@link JsonTemplate} for their items.
     */
    public static class ListTemplate<T> {
        public JSONArray toJsonArray(List<T> list, JsonTemplate<T> template) throws JSONException {
            JSONArray array = new JSONArray();
            for (T item : list) {
                // An exception from the template stops the whole conversion, and no partial array
                // is returned.
                array.put(template.toJSON(item));
            }
            return array;
        }

        public List<T> fromJSONArray(JSONArray array, JsonTemplate<T> template) throws JSONException {
            List<T> list = new ArrayList<T>();
            for (int i = 0; i < array.length(); i++) {
                // Every element must be a JSON object, or getJSONObject throws JSONException.
                list.add(template.fromJSON(array.getJSONObject(i)));
            }
            return list;
        }
    }
}
