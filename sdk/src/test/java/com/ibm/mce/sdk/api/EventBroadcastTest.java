/*
 * Sends each SDK feedback action through DeliveryChannel.broadcastFeedback and checks that
 * TestReceiver gets the matching callback with values decoded from the extras. The send helper
 * posts one broadcast and drains the main looper so Robolectric delivers it. It then pops exactly
 * one recorded call from the shared TestReceiver.calls list, which setUp empties before every
 * test. A recorded call is a list holding the callback name followed by its arguments, so tests
 * compare whole lists or pick arguments by index.
 */
package com.ibm.mce.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.ibm.mce.sdk.api.Constants.Feedback;
import com.ibm.mce.sdk.api.Constants.Feedback.BroadcastAction;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastUtil;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.beacons.IBeacon;
import com.ibm.mce.sdk.beacons.IBeaconsJson;
import com.ibm.mce.sdk.location.MceGeofence;
import com.ibm.mce.sdk.location.MceLocation;
import com.ibm.mce.sdk.location.MceLocationJson;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.AttributesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBroadcastTest {
    /**
     * The Robolectric application; TestReceiver gets broadcasts sent from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // calls is static and outlives a test, so leftovers would break the size check in send and
        // shift the indices the tests read.
        TestReceiver.calls.clear();
    }

    /**
     * Idling the main looper runs the queued broadcast delivery on the spot; without it calls
     * would still be empty when checked. The size check proves one broadcast gives exactly one
     * callback. remove(0) leaves the list empty for the next send in the same test.
     */
    private List<Object> send(BroadcastAction action, Bundle extras, String error) {
        DeliveryChannel.broadcastFeedback(context, action, extras, error);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestReceiver.calls.size());
        return TestReceiver.calls.remove(0);
    }

    @Test
    public void feedbackReachesItsCallbackWithItsValues() {
        assertEquals(Arrays.asList("onSdkRegistered"), send(BroadcastAction.SDK_REGISTERED, null, null));
        assertEquals(Arrays.asList("onDeliveryChannelRegistered"), send(BroadcastAction.DELIVERY_CHANNEL_REGISTERED, null, null));
        assertEquals(Arrays.asList("onSdkRegistrationChanged"), send(BroadcastAction.SDK_REGISTRATION_CHANGED, null, null));
        assertEquals(Arrays.asList("onSdkRegistrationUpdated"), send(BroadcastAction.SDK_REGISTRATION_UPDATED, null, null));
        // The third argument of broadcastFeedback reaches onC2dmError as errorId. The null extras
        // above show that actions without values need no bundle.
        assertEquals(Arrays.asList("onC2dmError", "e42"), send(BroadcastAction.SDK_ERROR, null, "e42"));

        // One bundle serves both session actions. Start reads only the event time, giving
        // Date(5000). End also reads the session length, giving Date(5000) and 1200.
        Bundle session = new Bundle();
        session.putLong(Feedback.EVENT_TIME_EXTRA, 5000L);
        session.putLong(Feedback.SESSION_LENGTH_EXTRA, 1200L);
        assertEquals(Arrays.asList("onSessionStart", new Date(5000L)), send(BroadcastAction.SESSION_START, session, null));
        assertEquals(Arrays.asList("onSessionEnd", new Date(5000L), 1200L), send(BroadcastAction.SESSION_END, session, null));

        // One bundle serves three actions. The two not-registered callbacks get only the action
        // type "url" and ignore the time, push type and value.
        Bundle action = new Bundle();
        action.putLong(Feedback.EVENT_TIME_EXTRA, 7000L);
        action.putString(Feedback.PUSH_TYPE_EXTRA, "push1");
        action.putString(Feedback.ACTION_TYPE_EXTRA, "url");
        action.putString(Feedback.ACTION_VALUE_EXTRA, "http://localhost/x");
        assertEquals(Arrays.asList("onNotificationAction", new Date(7000L), "push1", "url", "http://localhost/x"),
                send(BroadcastAction.NOTIFICATION_ACTION, action, null));
        assertEquals(Arrays.asList("onActionNotRegistered", "url"), send(BroadcastAction.ACTION_NOT_REGISTERED, action, null));
        assertEquals(Arrays.asList("onActionNotYetRegistered", "url"), send(BroadcastAction.ACTION_NOT_YET_REGISTERED, action, null));
        // Only the name is compared, because the second element is the delivered Intent itself.
        assertEquals("onIllegalNotification", send(BroadcastAction.ILLEGAL_MESSAGE_RECEIVED, null, null).get(0));
    }

    @Test
    public void messagesAttributesAndEventsAreDecoded() throws Exception {
        // The alert and payload JSON strings ride inside a nested bundle under BUNDLE_EXTRAS. The
        // receiver gets them parsed into NotificationDetails and also gets the inner bundle as the
        // third argument, read back below.
        Bundle message = new Bundle();
        message.putString(Constants.Notifications.ALERT_KEY, "{\"subject\":\"Hi\",\"message\":\"Sale today\"}");
        message.putString(Constants.Notifications.MCE_PAYLOAD_KEY, "{\"attribution\":\"spring\",\"mailingId\":\"m7\"}");
        Bundle extras = new Bundle();
        extras.putBundle(Feedback.BUNDLE_EXTRAS, message);
        List<Object> call = send(BroadcastAction.MESSAGE_RECEIVED, extras, null);
        NotificationDetails details = (NotificationDetails) call.get(1);
        assertEquals(Arrays.asList("Hi", "Sale today", "spring", "m7"),
                Arrays.asList(details.getSubject(), details.getMessage(), details.getAttribution(), details.getMailingId()));
        assertEquals(message.getString(Constants.Notifications.ALERT_KEY), ((Bundle) call.get(2)).getString(Constants.Notifications.ALERT_KEY));

        // The operation type travels as the enum name, and the channel flag travels as a boolean.
        Bundle operation = new Bundle();
        operation.putString(Feedback.OPERATION_TYPE_EXTRA, AttributesOperation.Type.updateAttributes.name());
        operation.putBoolean(EventBroadcastUtil.CHANNEL_EXTRA, true);
        // Attributes travel as one string built by AttributesUtil. Decoding must restore the
        // number 42 and the Date with its exact millis, 86400000 ms being one day after the epoch.
        operation.putString(Feedback.ATTRIBUTES_EXTRA, AttributesUtil.getAttributesAsString(Arrays.asList(
                new Attribute("age", Attribute.NUMBER, 42), new Attribute("since", Attribute.DATE, new Date(86400000L)))));
        AttributesOperation decoded = (AttributesOperation) send(BroadcastAction.ATTRIBUTES_OPERATION, operation, null).get(1);
        assertEquals(AttributesOperation.Type.updateAttributes, decoded.getType());
        assertTrue(decoded.isChannel());
        assertEquals(42, decoded.getAttributes().get(0).getValue());
        assertEquals(new Date(86400000L), decoded.getAttributes().get(1).getValue());

        Bundle events = new Bundle();
        // The events extra must be a JSON array string, built here by wrapping one event's toJSON
        // output in brackets.
        events.putString(Feedback.EVENTS_EXTRA, "[" + new Event("application", "appOpened", new Date(3000L)).toJSON() + "]");
        Event event = ((List<Event>) send(BroadcastAction.SEND_EVENTS, events, null).get(1)).get(0);
        assertEquals(Arrays.asList("application", "appOpened", new Date(3000L)),
                Arrays.asList(event.getType(), event.getName(), event.getTimestamp()));
    }

    @Test
    public void locationBroadcastsCarryTheLocationAndItsTypes() throws Exception {
        Bundle geofence = new Bundle();
        geofence.putString(Feedback.GEOFENCE_EXTRA, MceLocationJson.locationToJSON(new MceGeofence("g1", 32.5f, 34.75f, 100, 60)).toString());
        // The two arrays are read by the same index, so GEOFENCE_ENTRY pairs with enter, EXIT with
        // exit and DWELL with dwell. Their order must match.
        BroadcastAction[] actions = {BroadcastAction.GEOFENCE_ENTRY, BroadcastAction.GEOFENCE_EXIT, BroadcastAction.GEOFENCE_DWELL};
        LocationEventType[] types = {LocationEventType.enter, LocationEventType.exit, LocationEventType.dwell};
        for (int i = 0; i < actions.length; i++) {
            List<Object> call = send(actions[i], geofence, null);
            MceLocation location = (MceLocation) call.get(1);
            assertEquals(Arrays.asList("g1", 32.5f, 34.75f, 100, 60), Arrays.asList(location.getId(), location.getLatitude(),
                    location.getLongitude(), location.getRadius(), location.getDwellTime()));
            // Index 1 is the decoded location; indices 2 and 3 are the location type and the event
            // type.
            assertEquals(Arrays.asList(LocationType.geofence, types[i]), call.subList(2, 4));
        }

        Bundle beacon = new Bundle();
        // The iBeacon travels as JSON. Only id, UUID, major and minor are compared after decoding,
        // and the exit action gives the ibeacon and exit types.
        beacon.putString(Feedback.IBEACON_EXTRA, IBeaconsJson.iBeaconToJSON(new IBeacon("b1", "uuid-1", 3, 4, 1f, 2f, 0)).toString());
        List<Object> call = send(BroadcastAction.IBEACON_EXIT, beacon, null);
        IBeacon decoded = (IBeacon) call.get(1);
        assertEquals(Arrays.asList("b1", "uuid-1", 3, 4), Arrays.asList(decoded.getId(), decoded.getProximityUUID(), decoded.getMajor(), decoded.getMinor()));
        assertEquals(Arrays.asList(LocationType.ibeacon, LocationEventType.exit), call.subList(2, 4));

        Location where = new Location("gps");
        where.setLatitude(10.5);
        Bundle update = new Bundle();
        update.putParcelable(Feedback.LOCATION_EXTRA, where);
        // The Location is passed as a Parcelable, not JSON, and arrives with latitude 10.5 (delta
        // 0, so exact).
        assertEquals(10.5, ((Location) send(BroadcastAction.LOCATION_UPDATE, update, null).get(1)).getLatitude(), 0);
    }

    @Test
    public void otherBroadcastsActionlessIntentsAndFailingCallbacks() {
        // A broadcast with a foreign action, limited to this package, is checked directly on calls
        // rather than through send. It reaches the receiver as onNonMceBroadcast with the action
        // name.
        context.sendBroadcast(new Intent("com.example.OTHER").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList("onNonMceBroadcast", "com.example.OTHER")), TestReceiver.calls);
        TestReceiver.calls.clear();

        // An Intent with no action, handed straight to onReceive, records nothing at all.
        new TestReceiver().onReceive(context, new Intent());
        assertTrue(TestReceiver.calls.isEmpty());

        // onInboxCountUpdate records and then throws. send still sees exactly one call, so the
        // exception does not escape delivery and fail the test.
        assertEquals(Arrays.asList("onInboxCountUpdate"), send(BroadcastAction.INBOX_COUNT_UPDATE, null, null));
        // TestReceiver has no callback for this action, so the list stays empty.
        DeliveryChannel.broadcastFeedback(context, BroadcastAction.DELIVERY_CHANNEL_UNREGISTERED, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestReceiver.calls.isEmpty());
    }
}
