/*
 * Keeps CustomLocation rows and their CustomRule rows in step through the shared helper: add
 * writes the location and then replaces all of its rules, and loaded attaches the stored rules and
 * the Place found by place id to a location read back. The helper must be a
 * CognitiveLocationDatabaseHelper, as both casts assume.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.DatabaseHelper;

import java.util.List;

/**
 * Custom locations are stored with their rules, and read back with their rules and place.
 */
public class CustomLocationClassAccess extends DatabaseHelper.ClassAccess<CustomLocation> {
    CustomLocationClassAccess(DatabaseHelper helper) {
        super(helper, CustomLocation.class);
    }

    private CustomRuleClassAccess rules() {
        return ((CognitiveLocationDatabaseHelper) helper).getCustomRuleAccess();
    }

    /**
     * Stores the location, replacing a stored one with its id but keeping that one's place, and
     * replaces its rules.
     */
    @Override
    public long add(CustomLocation customLocation) {
        CustomLocation stored = getInstance(customLocation.getId());
        long row;
        if (stored == null) {
            row = super.add(customLocation);
        } else {
            customLocation.setPlaceId(stored.getPlaceId());
            row = update(customLocation);
        }
        // Deleting first means rules dropped from the new version don't linger and re-sent ones
        // aren't duplicated; an empty rule list leaves the location with none.
        rules().deleteRules(customLocation.getId());
        for (CustomRule rule : customLocation.getRules()) {
            rules().add(rule);
        }
        return row;
    }

    @Override
    protected CustomLocation loaded(CustomLocation customLocation) {
        customLocation.setRules(rules().getRules(customLocation.getId()));
        // A null place id yields a null place, since getPlaceById returns null for it without a
        // query.
        customLocation.setPlace(((CognitiveLocationDatabaseHelper) helper).getPlaceAccess().getPlaceById(customLocation.getPlaceId()));
        return customLocation;
    }

    /**
     * The locations that the analysis assigned a place.
     */
    public List<CustomLocation> getActiveCustomLocations() {
        return query("place_id IS NOT NULL", null, null, null);
    }
}
