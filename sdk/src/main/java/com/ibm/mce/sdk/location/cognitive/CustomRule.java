/*
 * One row per rule, linked to its location by custom_location_id; CustomRuleClassAccess reads and
 * deletes a location's rules by that column.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.Database;

/**
 * A custom location's rule: when the named operation's value compares to the threshold as the
 * operation ("<", "<=", ">", ">=", "=", "!=") says, a place's score grows by delta.
 */
@Database.Table(name = "custom_rule")
public class CustomRule {
    /**
     * Indexed ascending because every read and every delete of rules filters on this column.
     */
    @Database.Column(name = "custom_location_id", index = Database.Column.ASC_INDEX)
    private String customLocationId;
    @Database.Column(name = "name")
    private String name;
    @Database.Column(name = "threshold")
    private double threshold;
    @Database.Column(name = "operation")
    private String operation;
    @Database.Column(name = "delta")
    private double delta;

    CustomRule() {
    }

    public CustomRule(String customLocationId, String name, double threshold, String operation, double delta) {
        this.customLocationId = customLocationId;
        this.name = name;
        this.threshold = threshold;
        this.operation = operation;
        this.delta = delta;
    }

    public String getName() {
        return name;
    }

    public double getThreshold() {
        return threshold;
    }

    public String getOperation() {
        return operation;
    }

    public double getDelta() {
        return delta;
    }

    @Override
    public String toString() {
        // Example: name "a", operation ">=", threshold 3 and delta 0.5 print "a >= 3.0 adds 0.5".
        return name + " " + operation + " " + threshold + " adds " + delta;
    }
}
