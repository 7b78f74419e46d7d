/*
 * One-time jobs, with a helper that turns their extras back into a string map.
 */
package com.ibm.mce.sdk.job;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class MceSdkOneTimeJob extends MceSdkJob {
    /**
     * The job's extras as the string map its task was queued with.
     */
    protected static Map<String, String> toMap(Bundle extras) {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            // getString gives null for a value that is not a string, so such keys map to null.
            map.put(key, extras.getString(key));
        }
        return map;
    }
}
