package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.location.LocationApi;
import com.ibm.mce.sdk.util.db.Database;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A custom location whose place is chosen by scoring the visit
 * analysis results of each place against the location's rules.
 */
@Database.Table(name = "custom")
public class CustomLocation implements LocationApi {

    public static final String CUSTOM_LOCATION_GEOFENCE_ID_PREFIX = "custom_";
    private static final String TAG = "CustomLocation";
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2017, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    
    @Database.Column(name = "_id", primaryKey = true, id = true)
    private String id;
    
    @Database.Column(name = "radius")
    private int radius;
    
    @Database.Column(name = "dwell_time")
    private int dwellTime;
    
    @Database.Column(name = "place_id")
    private String placeId;
    
    /**
     * Scoring state only, not stored as columns. It accumulates across updatePlaceScore calls and
     * is not reset by finishUpdate.
     */
    private String bestPlaceId;
    private double bestPlaceScore;
    private List<CustomRule> rules;
    private Place place;


    /**
     * constructor
     */
    public CustomLocation() {
        this(null, 0, 0, null, new LinkedList<CustomRule>());
    }


    /**
     * constructor with additional info
     */
    public CustomLocation(String id,
                          int radius,
                          int dwellTime,
                          Place place, 
                          List<CustomRule> rules) {
        
        this.id = id;
        this.radius = radius;
        this.dwellTime = dwellTime;
        this.rules = rules;
        this.place = place;
        
        placeId = null;
        bestPlaceId = null;
        // Starts below zero. Combined with the positive-score check in updatePlaceScore, the first
        // positive score always becomes the best.
        bestPlaceScore = -1.0d;
    }


    /**
     * getId
     * Returns the ID of this custom location.
     *
     * @return custom location ID
     */
    @Override
    public String getId() {
        return id;
    }


    /**
     * getRadius
     * Returns the size of this location.
     *
     * @return Radius of the location.
     */
    @Override
    public int getRadius() {
        return radius;
    }


    /**
     * getDwellTime
     * Returns this location's dwell time, which is the length of time the user 
     * must stay in this location before they are considered to have visited.
     *
     * @return Dwell time.
     */
    @Override
    public int getDwellTime() {
        return dwellTime;
    }


    /**
     * getLatitude
     * Returns the center latitude of the assigned place, or
     * Float.MAX_VALUE if no place is assigned.
     *
     * @return Location center latitude or Float.MAX_VALUE
     */
    @Override
    public float getLatitude() {
        if (place != null) {
            return place.getCenterLatitude();
        } else {
            return Float.MAX_VALUE;
        }
    }


    /**
     * getLongitude
     * Returns the center longitude of the assigned place, or
     * Float.MAX_VALUE if no place is assigned.
     *
     * @return Location center longitude or Float.MAX_VALUE
     */
    @Override
    public float getLongitude() {
        if (place != null) {
            return place.getCenterLongitude();
        } else {
            return Float.MAX_VALUE;
        }
    }


    public String getPlaceId() {
        return placeId;
    }


    void setPlaceId(String placeId) {
        this.placeId = placeId;
    }


    /**
     * Only strictly positive scores can become the best, and a tie keeps the earlier candidate.
     * For example, scores 2, 3 and 3 leave the second place as best.
     */
    public void updatePlaceScore(String candidatePlaceId, Map<String, Double> operationResults) {
        double candidatePlaceScore = getPlaceScore(operationResults);
        if (candidatePlaceScore > 0 && candidatePlaceScore > bestPlaceScore) {
            bestPlaceId = candidatePlaceId;
            bestPlaceScore = candidatePlaceScore;
        }
    }


    /**
     * Assigns the best place only when no place is assigned yet. An existing assignment is never
     * replaced here, even by a different, better place. Returns true only when a place was newly
     * assigned.
     */
    public boolean finishUpdate() {
        if (placeId != null && placeId.equals(bestPlaceId)) {
            return false;
        } else if (placeId == null && bestPlaceId != null) {
            placeId = bestPlaceId;
            return true;
        } else {
            return false;
        }
    }

    
    List<CustomRule> getRules() {
        return rules;
    }


    void setRules(List<CustomRule> rules) {
        this.rules = rules;
    }


    Place getPlace() {
        return place;
    }


    void setPlace(Place place) {
        this.place = place;
    }


    /**
     * The score is the sum of the deltas of rules whose named operation result meets their
     * threshold. For example, with rules "dailyProportion > 0.5 adds 1" and "hourlyProportion >=
     * 0.3 adds 2", and results 0.6 and 0.2, the score is 1.
     */
    public double getPlaceScore(Map<String, Double> operationResults) {
        // for now - a simple interpretation tool:
        // for every rule that passes, we add delta,
        // for every rule that's false, we add zero
        double rv = 0;
        if (rules != null) {
            for (CustomRule rule : rules) {
                Double value = operationResults.get(rule.getName());
                // A rule with no result for this place, or with an operator not listed below, adds
                // nothing.
                if (value != null) {
                    double delta = 0.0;
                    double threshold = rule.getThreshold();
                    if (rule.getOperation().equals("<")) {
                        if (value < threshold) {
                            delta = rule.getDelta();
                        }
                    } else if (rule.getOperation().equals("<=")) {
                        if (value <= threshold) {
                            delta = rule.getDelta();
                        }
                    } else if (rule.getOperation().equals(">")) {
                        if (value > threshold) {
                            delta = rule.getDelta();
                        }
                    } else if (rule.getOperation().equals(">=")) {
                        if (value >= threshold) {
                            delta = rule.getDelta();
                        }
                    } else if (rule.getOperation().equals("=")) {
                        // This is an exact double comparison, so computed proportions rarely match
                        // "=" and almost always match "!=".
                        if (value == threshold) {
                            delta = rule.getDelta();
                        }
                    } else if (rule.getOperation().equals("!=")) {
                        if (value != threshold) {
                            delta = rule.getDelta();
                        }
                    }
                    rv += delta;
                }
            }
        }
        return rv;
    }


    @Override
    public String toString() {
        return "CustomLocation{" +
                "id='" + id + '\'' +
                ", radius=" + radius +
                ", dwellTime=" + dwellTime +
                ", placeId='" + placeId + '\'' +
                ", bestPlaceId='" + bestPlaceId + '\'' +
                ", bestPlaceScore=" + bestPlaceScore +
                ", rules = " + rules +
                '}';
    }
    
}
