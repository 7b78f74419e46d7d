/*
 * Turns an SDK feedback intent back into typed values and a single handler call. handleBroadcast
 * checks the action, reads the event time, and switches on the BroadcastAction name. It parses the
 * JSON extras for events, geofences, iBeacons and attribute operations. AttributesManager and
 * MceBluetoothScanner hand extras to DeliveryChannel.broadcastFeedback under the same keys read
 * here, including CHANNEL_EXTRA. Parse errors and unknown action names are not caught, so they
 * reach the caller as the declared Exception.
 */
package com.ibm.mce.sdk.api.broadcast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.ibm.mce.sdk.api.Constants.Feedback;
import com.ibm.mce.sdk.api.Constants.Feedback.BroadcastAction;
import com.ibm.mce.sdk.api.LocationEventType;
import com.ibm.mce.sdk.api.LocationType;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.beacons.IBeaconsJson;
import com.ibm.mce.sdk.location.MceLocation;
import com.ibm.mce.sdk.location.MceLocationJson;
import com.ibm.mce.sdk.util.AttributesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Decodes the SDK's feedback broadcasts (action {@link Feedback#BROADCAST_INTENT}, the
 * {@link BroadcastAction} under {@link Feedback#BROADCAST_KEY}, its data under the Feedback
 * extras) and hands each to its callback.
 */
public class EventBroadcastUtil {
    /**
     * Whether an attributes operation was on the channel's attributes, beside the Feedback extras.
     */
    public static final String CHANNEL_EXTRA = "com.ibm.mce.sdk.CHANNEL";

    /**
     * Calls at most one handler method per intent. A missing BROADCAST_KEY, or a name that is no
     * BroadcastAction, makes valueOf throw before any handler call.
     */
    public static void handleBroadcast(Context context, Intent intent, EventBroadcastHandler handler) throws Exception {
        if (!Feedback.BROADCAST_INTENT.equals(intent.getAction())) {
            handler.onNonMceBroadcast(context, intent);
            return;
        }
        // A missing time extra gives 0, so the time is the epoch rather than null; only the
        // session and notification action callbacks receive it.
        Date eventTime = new Date(intent.getLongExtra(Feedback.EVENT_TIME_EXTRA, 0));
        switch (BroadcastAction.valueOf(intent.getStringExtra(Feedback.BROADCAST_KEY))) {
            case MESSAGE_RECEIVED:
                // fromBundle returns null when the bundle has no alert, so onMessage can get null
                // details beside the raw extras.
                handler.onMessage(context, NotificationDetails.fromBundle(intent.getBundleExtra(Feedback.BUNDLE_EXTRAS)),
                        intent.getBundleExtra(Feedback.BUNDLE_EXTRAS));
                break;
            case SDK_REGISTERED:
                handler.onSdkRegistered(context);
                break;
            case DELIVERY_CHANNEL_REGISTERED:
                handler.onDeliveryChannelRegistered(context);
                break;
            case SDK_REGISTRATION_CHANGED:
                handler.onSdkRegistrationChanged(context);
                break;
            case SDK_REGISTRATION_UPDATED:
                handler.onSdkRegistrationUpdated(context);
                break;
            case SDK_ERROR:
                handler.onC2dmError(context, intent.getStringExtra(Feedback.ERROR_ID_EXTRA));
                break;
            case SESSION_START:
                handler.onSessionStart(context, eventTime);
                break;
            case SESSION_END:
                // The session length is 0 when its extra is absent.
                handler.onSessionEnd(context, eventTime, intent.getLongExtra(Feedback.SESSION_LENGTH_EXTRA, 0));
                break;
            case NOTIFICATION_ACTION:
                handler.onNotificationAction(context, eventTime, intent.getStringExtra(Feedback.PUSH_TYPE_EXTRA),
                        intent.getStringExtra(Feedback.ACTION_TYPE_EXTRA), intent.getStringExtra(Feedback.ACTION_VALUE_EXTRA));
                break;
            case ATTRIBUTES_OPERATION:
                handler.onAttributesOperation(context, attributesOperation(intent));
                break;
            case SEND_EVENTS:
                // The extra holds a JSON array of objects in Event.toJSON form; one bad element
                // throws, and then no events are delivered at all.
                JSONArray eventsJson = new JSONArray(intent.getStringExtra(Feedback.EVENTS_EXTRA));
                List<Event> events = new ArrayList<Event>();
                for (int i = 0; i < eventsJson.length(); i++) {
                    events.add(Event.fromJSON(eventsJson.getJSONObject(i)));
                }
                handler.onEventsSend(context, events);
                break;
            case ILLEGAL_MESSAGE_RECEIVED:
                handler.onIllegalNotification(context, intent);
                break;
            case GEOFENCE_ENTRY:
            case GEOFENCE_EXIT:
            case GEOFENCE_DWELL:
                // A geofence is filled in place by loadFromJSON, while an iBeacon comes back from
                // iBeaconFromJSON. Both go to the same location callback, with the enter, exit or
                // dwell kind from eventType.
                MceLocation geofence = new MceLocation();
                MceLocationJson.loadFromJSON(geofence, new JSONObject(intent.getStringExtra(Feedback.GEOFENCE_EXTRA)));
                handler.onLocationEvent(context, geofence, LocationType.geofence, eventType(intent));
                break;
            case IBEACON_ENTRY:
            case IBEACON_EXIT:
            case IBEACON_DWELL:
                handler.onLocationEvent(context, IBeaconsJson.iBeaconFromJSON(new JSONObject(intent.getStringExtra(Feedback.IBEACON_EXTRA))),
                        LocationType.ibeacon, eventType(intent));
                break;
            case LOCATION_UPDATE:
                // The location arrives as a Parcelable extra, not as JSON, and is null if the
                // extra is missing.
                handler.onLocationUpdate(context, (Location) intent.getParcelableExtra(Feedback.LOCATION_EXTRA));
                break;
            case ACTION_NOT_REGISTERED:
                handler.onActionNotRegistered(context, intent.getStringExtra(Feedback.ACTION_TYPE_EXTRA));
                break;
            case ACTION_NOT_YET_REGISTERED:
                handler.onActionNotYetRegistered(context, intent.getStringExtra(Feedback.ACTION_TYPE_EXTRA));
                break;
            case INBOX_COUNT_UPDATE:
                handler.onInboxCountUpdate(context);
                break;
            // Actions not listed above are dropped without any handler call.
            default:
                break;
        }
    }

    /**
     * Derives the kind from the action name's suffix: IBEACON_ENTRY gives enter and GEOFENCE_EXIT
     * gives exit. Anything else, such as GEOFENCE_DWELL, gives dwell.
     */
    private static LocationEventType eventType(Intent intent) {
        String action = intent.getStringExtra(Feedback.BROADCAST_KEY);
        return action.endsWith("ENTRY") ? LocationEventType.enter
                : action.endsWith("EXIT") ? LocationEventType.exit : LocationEventType.dwell;
    }

    /**
     * Rebuilds the operation from the extras that AttributesManager.result adds: the type name,
     * the channel flag, and either the attributes or the keys JSON. Whichever of the two is absent
     * stays null.
     */
    private static AttributesOperation attributesOperation(Intent intent) throws Exception {
        final AttributesOperation.Type type = AttributesOperation.Type.valueOf(intent.getStringExtra(Feedback.OPERATION_TYPE_EXTRA));
        // A missing channel flag means a user attribute operation.
        final boolean channel = intent.getBooleanExtra(CHANNEL_EXTRA, false);
        String attributes = intent.getStringExtra(Feedback.ATTRIBUTES_EXTRA);
        String keys = intent.getStringExtra(Feedback.ATTRIBUTE_KEYS_EXTRA);
        final List<Attribute> attributeList = attributes == null ? null : AttributesUtil.getAttributesFromString(attributes);
        final List<String> keyList = keys == null ? null : AttributesUtil.getAttributeKeysFromString(keys);
        // The lists are parsed once here, and every getter call returns the same instances.
        return new AttributesOperation() {
            @Override
            public List<Attribute> getAttributes() {
                return attributeList;
            }

            @Override
            public List<String> getAttributeKeys() {
                return keyList;
            }

            @Override
            public Type getType() {
                return type;
            }

            @Override
            public boolean isChannel() {
                return channel;
            }
        };
    }
}
