/*
 * Handles geofence transitions delivered by Google Play services location, but only when locations
 * are enabled in preferences. For enter, exit or dwell transitions it processes the triggering
 * geofences on a new thread while holding GeofenceStateManager.SYNC_OBJ. For each geofence it
 * checks the stored state to drop repeated transitions, updates that state, sends a location event
 * and broadcasts feedback carrying the location as JSON. IDs with the custom-location prefix are
 * looked up as custom locations once the prefix is stripped; other IDs go through LocationManager,
 * with a placeholder geofence when nothing is found.
 */
package com.ibm.mce.sdk.location;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.Logger;

import java.util.List;

import org.json.JSONException;

/**
 * Handles geofencing events received from the Location Services.
 */
public class GeofenceIntentService extends IntentService {
	public GeofenceIntentService() { 
        // The simple class name names the IntentService worker.
        super(GeofenceIntentService.class.getSimpleName());
	}
	private static final String TAG = "@Location.@Geofence.@IntentService";
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// With locations disabled, events are dropped before they are parsed or logged.
		if(!LocationPreferences.isEnableLocations(this.getApplicationContext())) {
			return;
		}
		
		Logger.d(TAG, "onHandleIntent: event received.");
		
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On error only the code is logged; no state changes and nothing is broadcast.
        if(geofencingEvent.hasError()) {
        	int errorCode = geofencingEvent.getErrorCode();
            Logger.e(TAG, "Location Services error: " + Integer.toString(errorCode));
        } else {
        	final int transitionType = geofencingEvent.getGeofenceTransition();
        	
        	Logger.v(TAG, "onHandleIntent: receive transition type: " + transitionType);
        	
        	// Any other transition value skips processing and reaches the log in the final else
        	// branch.
        	if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || 
        		transitionType == Geofence.GEOFENCE_TRANSITION_EXIT ||
        		transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {
        		
            	final List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();
            	Logger.v(TAG, "onHandleIntent: received geofences: " + createGeofencesRegionIdListString(triggeredGeofences));

            	// A null or empty list means no thread is started.
            	if(triggeredGeofences != null && !triggeredGeofences.isEmpty()) {
            		// onHandleIntent returns before this thread finishes. Taking SYNC_OBJ makes
            		// concurrent event threads run their read, check and update of geofence state
            		// one at a time, so two deliveries of the same entry cannot both see it as not
            		// entered.
            		new Thread(new Runnable() {
                		@Override
                		public void run() {
                			synchronized(GeofenceStateManager.SYNC_OBJ) {
                				GeofenceStateManager manager = GeofenceStateManager.getInstance(getApplicationContext());
                				for(Geofence geofence : triggeredGeofences) {
                					// State is keyed by the full request ID, prefix included,
                					// which is also the key written back below.
                					GeofenceState geofenceState = manager.getGeofenceState(geofence.getRequestId());
                					
                					String locationType = "geofence";
                					boolean custom = false;
                 					String geofenceRegionId = geofence.getRequestId();
                					// For example, an ID made of the prefix followed by store1
                					// becomes region store1 with type custom and is looked up as a
                					// custom location.
                					if(geofenceRegionId.startsWith(CustomLocation.CUSTOM_LOCATION_GEOFENCE_ID_PREFIX)) {
                						locationType = "custom";
                						geofenceRegionId = geofenceRegionId.substring(CustomLocation.CUSTOM_LOCATION_GEOFENCE_ID_PREFIX.length());
                						custom = true;
                					}

                					if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                						// The same geofence ID may be reported more than once, so the
                						// entry is only handled when the geofence is not already entered.
                						if(geofenceState == null || !geofenceState.isEntered()) {
                							manager = GeofenceStateManager.getInstance(getApplicationContext());
                							manager.setGeofenceEntered(geofence.getRequestId(), true);
                							LocationEventsIntentService.sendLocationEvent(
                        							getApplicationContext(), 
                        							locationType, 
                        							geofenceRegionId, 
                        							"enter");
                							
                							// A JSONException only skips the broadcast; the state
                							// change and location event above remain in effect.
                							try {
                								// Create and broadcast associated intent.
                								LocationApi locationApi = getlocationApi(geofenceRegionId, custom);
                								Bundle extra = new Bundle();
                								// The location, or its placeholder, is serialized as
                								// the GEOFENCE_EXTRA string of the feedback
                								// broadcast.
                								extra.putString(Constants.Feedback.GEOFENCE_EXTRA, MceLocationJson.locationToJSON(locationApi).toString());
                								DeliveryChannel.broadcastFeedback(
                										GeofenceIntentService.this.getApplicationContext(), 
                										Constants.Feedback.BroadcastAction.GEOFENCE_ENTRY, 
                										extra,
                										null);
                            				} catch (JSONException e) {
                            				}
                						}
                					} else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                						// Exit is handled when there is no stored state or the
                						// geofence is marked entered, so only the first of
                						// repeated exits is reported. An exit with no prior state
                						// is still recorded as not entered and reported.
                						if(geofenceState == null || geofenceState.isEntered() ){
                							manager = GeofenceStateManager.getInstance(getApplicationContext());
                							manager.setGeofenceEntered(geofence.getRequestId(), false);
                							LocationEventsIntentService.sendLocationEvent(
                        							getApplicationContext(), 
                        							locationType, 
                        							geofenceRegionId, 
                        							"exit");

                							try {
                								// Create and broadcast associated intent.
                								LocationApi locationApi = getlocationApi(geofenceRegionId, custom);
                								Bundle extra = new Bundle();
                								extra.putString(Constants.Feedback.GEOFENCE_EXTRA, MceLocationJson.locationToJSON(locationApi).toString());
                								DeliveryChannel.broadcastFeedback(
                										GeofenceIntentService.this.getApplicationContext(), 
                										Constants.Feedback.BroadcastAction.GEOFENCE_EXIT, 
                										extra,
                										null);
                							} catch (JSONException e) {
                							}
                						}
                					} else if (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {
                						// Dwell is reported only while the stored state is not yet
                						// marked dwelled, so repeated dwell events are dropped.
                						if(geofenceState == null || !geofenceState.isDwelled() ){
                							manager = GeofenceStateManager.getInstance(getApplicationContext());
                							manager.setGeofenceDwelled(geofence.getRequestId());
                							LocationEventsIntentService.sendLocationEvent(
                        							getApplicationContext(), 
                        							locationType, 
                        							geofenceRegionId, 
                        							"dwell");
                							
                							try {
                								// Create and broadcast associated intent.
                								LocationApi locationApi = getlocationApi(geofenceRegionId, custom);
                								Bundle extra = new Bundle();
                								extra.putString(Constants.Feedback.GEOFENCE_EXTRA, MceLocationJson.locationToJSON(locationApi).toString());
                								DeliveryChannel.broadcastFeedback(
                										GeofenceIntentService.this.getApplicationContext(), 
                										Constants.Feedback.BroadcastAction.GEOFENCE_DWELL, 
                										extra,
                										null);
                							} catch (JSONException e) {
                							}
                						}
                					}
                				}
                			}
                		}
                	}).start();
            		
            		
            	}
        	} else {
        		Logger.v(TAG, "onHandleIntent: unhandled transition type: " + transitionType);
        	}
        }
	}
	
	/**
	 * Expects the region ID with any custom prefix already removed. Custom IDs are read from the
	 * custom-location store and others from LocationManager. When neither finds a location, it
	 * returns an MceGeofence with that ID, zero coordinates and -1 for the last two values, so the
	 * JSON broadcast always has a location to serialize.
	 */
	private LocationApi getlocationApi(String geofenceRegionId, boolean custom) {
		LocationApi locationApi = null;
		if(custom) {
			locationApi = CognitiveLocationDatabaseHelper.getInstance(getApplicationContext()).getCustomLocationAccess().getInstance(geofenceRegionId);
		} else {
			locationApi = LocationManager.getLocation(getApplicationContext(), geofenceRegionId);
		}
		if(locationApi == null) {
			locationApi = new MceGeofence(geofenceRegionId, 0.0f, 0.0f, -1, -1);
		}
		return locationApi;
	}
	
	/** Create a String value of received geofence IDs for logging. */
	private String createGeofencesRegionIdListString(List<Geofence> geofences) {
		// For example, IDs a and b give {a, b}, and a null or empty list gives {}.
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		if(geofences != null && !geofences.isEmpty()) {
            builder.append(geofences.get(0).getRequestId());
            for(int nextIndex = 1; nextIndex < geofences.size(); nextIndex++) {
                builder.append(", ");
            	builder.append(geofences.get(nextIndex).getRequestId());
            }
		}
        builder.append("}");
        return builder.toString();
	}
	
    public static final String COPYRIGHT = "\n\n"
    		+ "Licensed Materials - Property of Example Corp\n"
            + "5725E28, 5725S01, 5725I03\n"
            + "© Copyright Example Corp. 2016, ${YEAR}.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Example Corp." 
    		+ "\n\n";
}
