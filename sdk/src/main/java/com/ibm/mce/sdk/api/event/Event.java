/*
 * Holds one immutable event and converts it to and from the JSON objects that EventBroadcastUtil
 * reads from a SEND_EVENTS broadcast.
 */
package com.ibm.mce.sdk.api.event;

import com.ibm.mce.sdk.util.Iso8601;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

/**
 * An event the SDK reports to the server.
 */
public class Event {
    private final String type;
    private final String name;
    private final Date timestamp;

    public Event(String type, String name, Date timestamp) {
        this.type = type;
        this.name = name;
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * The timestamp is written as an ISO 8601 string, which fromJSON reads back.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("type", type).put("name", name).put("timestamp", Iso8601.toString(timestamp));
    }

    /**
     * All three keys are required: a missing one throws JSONException, and an unreadable timestamp
     * throws ParseException.
     */
    public static Event fromJSON(JSONObject json) throws JSONException, ParseException {
        return new Event(json.getString("type"), json.getString("name"), Iso8601.toDate(json.getString("timestamp")));
    }
}
