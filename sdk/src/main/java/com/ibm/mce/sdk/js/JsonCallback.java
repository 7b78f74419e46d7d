/*
 * The JSON API reports through this callback: one success overload per result type, a bare success
 * or noResult when there is nothing to return, and failure with either a message or a JSON error.
 */
package com.ibm.mce.sdk.js;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the results of the SDK's JSON API. persistent keeps the caller's callback for later results.
 */
public interface JsonCallback {
    void noResult();

    void success(boolean persistent);

    void success(JSONObject result, boolean persistent);

    void success(JSONArray result, boolean persistent);

    void success(String result, boolean persistent);

    void success(Number result, boolean persistent);

    void success(Boolean result, boolean persistent);

    void failure(String message, boolean persistent);

    void failure(JSONObject error, boolean persistent);
}
