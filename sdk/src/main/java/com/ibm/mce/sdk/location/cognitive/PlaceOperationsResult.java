/*
 * A LinkedHashMap keeps places in the order they were first reported, which getPlaceIds copies
 * out. Reporting the same place and operation twice keeps the last value.
 */
package com.ibm.mce.sdk.location.cognitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The operations' values per place: place id to operation name to value.
 */
public class PlaceOperationsResult {
    private final Map<String, Map<String, Double>> results = new LinkedHashMap<String, Map<String, Double>>();

    public void reportOperationResult(String placeId, String operationName, double value) {
        Map<String, Double> placeResults = results.get(placeId);
        if (placeResults == null) {
            placeResults = new HashMap<String, Double>();
            results.put(placeId, placeResults);
        }
        placeResults.put(operationName, value);
    }

    public List<String> getPlaceIds() {
        // A copy, so changing the list leaves the results alone.
        return new ArrayList<String>(results.keySet());
    }

    public Map<String, Double> getPlaceOperationsResults(String placeId) {
        // The live inner map, or null for a place never reported.
        return results.get(placeId);
    }
}
