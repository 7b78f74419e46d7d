/*
 * Not a table: its fields are filled by column name from a query's result set through Access, a
 * ResultAccess.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.Database;
import com.ibm.mce.sdk.util.db.DatabaseHelper;

/**
 * One place's value from an operation's SQL.
 */
public class OperationResult {
    @Database.Column(name = "place_id")
    private String placeId;
    /**
     * A Number rather than a double, so either an integer or a real result column fits.
     */
    @Database.Column(name = "value")
    private Number value;

    OperationResult() {
    }

    public String getPlaceId() {
        return placeId;
    }

    public Number getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "OperationResult{" + placeId + " = " + value + "}";
    }

    public static class Access extends DatabaseHelper.ResultAccess<OperationResult> {
        Access(DatabaseHelper helper) {
            super(helper, OperationResult.class);
        }
    }
}
