/*
 * Reads and deletes the rules of one custom location by its custom_location_id, the two steps
 * CustomLocationClassAccess uses to load rules and to replace them.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.DatabaseHelper;

import java.util.List;

public class CustomRuleClassAccess extends DatabaseHelper.ClassAccess<CustomRule> {
    CustomRuleClassAccess(DatabaseHelper helper) {
        super(helper, CustomRule.class);
    }

    public List<CustomRule> getRules(String customLocationId) {
        return query("custom_location_id = ?", new String[]{customLocationId}, null, null);
    }

    public void deleteRules(String customLocationId) {
        delete("custom_location_id = ?", new String[]{customLocationId});
    }
}
