/*
 * Drives push handling end to end: ADM.deliverMessage hands a Bundle to the SDK, which passes the
 * parsed message to the test receiver and, when notifications are enabled, posts an Android
 * notification built from the saved NotificationsPreference settings. A message carries an "alert"
 * JSON and an "mce" JSON, and a bundle with neither is reported as illegal. lastCall reads the
 * receiver's records in arrival order, and the Robolectric shadow NotificationManager shows what
 * was posted. Other tests cover preference round trips, the enable and disable switches, and
 * validation of custom layouts.
 */
package com.ibm.mce.sdk.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.ibm.mce.sdk.R;
import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.api.TestReceiver;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.api.notification.NotificationsPreference;
import com.amazon.device.messaging.ADM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationsClientImpl client = new NotificationsClientImpl();
    private final NotificationsPreference settings = client.getNotificationsPreference();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestReceiver.calls.clear();
    }

    /**
     * Builds a message whose "mce" block carries the attribution "spring", later used as the
     * notification group.
     */
    private Bundle message(String alert) {
        Bundle data = new Bundle();
        data.putString("alert", alert);
        data.putString("mce", "{\"attribution\":\"spring\",\"mailingId\":\"m9\"}");
        return data;
    }

    /**
     * Blocks until the test receiver has recorded a call, then removes the oldest and checks its
     * name; index 0 is the callback name and later entries are its arguments. Unread calls stay
     * queued for the next lastCall, and setUp clears them between tests.
     */
    private List<Object> lastCall(String name) throws Exception {
        TestApp.waitFor(() -> !TestReceiver.calls.isEmpty());
        List<Object> call = TestReceiver.calls.remove(0);
        assertEquals(name, call.get(0));
        return call;
    }

    @Test
    public void admMessageBecomesANotificationWithTheAppsSettings() throws Exception {
        manager.createNotificationChannel(new NotificationChannel("promo", "Promotions", NotificationManager.IMPORTANCE_HIGH));
        settings.setNotificationChannelId(context, "promo");
        settings.setVibrateEnabled(context, true);
        settings.setVibrationPattern(context, new long[]{0, 100, 200});
        settings.setLightsEnabled(context, true);
        // The array holds colour, on time and off time in milliseconds; the test checks the colour
        // and the 700 ms off time.
        settings.setLights(context, new int[]{0xff00ff00, 500, 700});
        settings.setSoundEnabled(context, true);
        // A sound is a resource number, which comes back as an android.resource URI on the app
        // package.
        settings.setSound(context, 42);
        settings.setIcon(context, android.R.drawable.star_on);
        settings.setGroupByAttribution(context, true);
        // After the layout come the text view, the image view, then the action views.
        client.setCustomNotificationLayout(context, "rich", R.layout.custom_notification, R.id.text, R.id.image, R.id.action);
        // A real 7 by 5 PNG in the cache directory lets the rich layout load an image from its
        // file URI.
        File png = new File(context.getCacheDir(), "sale.png");
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);

        // The subject becomes the title and the message the text, and the "rich" expandable type
        // selects the custom layout registered above.
        ADM.deliverMessage(context, message("{\"subject\":\"Sale\",\"message\":\"Half price today\","
                + "\"expandable\":{\"type\":\"rich\",\"text\":\"All shoes half price\",\"image\":\"" + png.toURI()
                + "\",\"expandable-actions\":[{\"name\":\"Shop\"}]}}"));
        NotificationDetails details = (NotificationDetails) lastCall("onMessage").get(1);
        assertEquals("Half price today", details.getMessage());

        // Every stored setting shows up on the posted notification, and the group comes from the
        // attribution because grouping by attribution is on.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("promo", notification.getChannelId());
        assertArrayEquals(new long[]{0, 100, 200}, notification.vibrate);
        assertEquals(0xff00ff00, notification.ledARGB);
        assertEquals(700, notification.ledOffMS);
        assertEquals("android.resource://com.ibm.mce.sdk/42", notification.sound.toString());
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals("spring", notification.getGroup());
        assertEquals(R.layout.custom_notification, notification.bigContentView.getLayoutId());
        // Inflating the big view shows the image view holding a bitmap decoded from the PNG, so
        // its width is 7.
        ImageView image = notification.bigContentView.apply(context, null).findViewById(R.id.image);
        assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void disabledOrForeignMessagesPostNothing() throws Exception {
        // With notifications switched off, the receiver still gets onMessage but nothing is
        // posted.
        NotificationPreferences.enableNotification(context, false);
        ADM.deliverMessage(context, message("{\"message\":\"Quiet\"}"));
        assertEquals("Quiet", ((NotificationDetails) lastCall("onMessage").get(1)).getMessage());
        NotificationPreferences.enableNotification(context, true);
        // Turning off only the default notification also suppresses the post while onMessage still
        // fires.
        client.enableDefaultNotification(context, false);
        ADM.deliverMessage(context, message("{\"message\":\"Quiet too\"}"));
        lastCall("onMessage");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        client.enableDefaultNotification(context, true);
        // A bundle with neither "alert" nor "mce" goes to onIllegalNotification, whose intent
        // carries the original bundle under the SDK extras key.
        Bundle foreign = new Bundle();
        foreign.putString("text", "not ours");
        ADM.deliverMessage(context, foreign);
        Intent illegal = (Intent) lastCall("onIllegalNotification").get(1);
        assertEquals("not ours", illegal.getBundleExtra("com.ibm.mce.sdk.BUNDLE_EXTRAS").getString("text"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void settingsRoundTripAndEnablingNeedsARegisteredChannel() throws Exception {
        // Sound is off and unset by default, and setting null clears a stored sound.
        assertFalse(settings.isSoundEnabled(context));
        assertNull(settings.getSound(context));
        settings.setSound(context, 7);
        assertEquals(Integer.valueOf(7), settings.getSound(context));
        settings.setSound(context, null);
        assertNull(settings.getSound(context));
        settings.setLargeIcon(context, 5);
        assertEquals(5, settings.getLargeIcon(context));
        // Flags are ORed onto a default that already holds FLAG_ACTIVITY_NEW_TASK.
        settings.addFlags(context, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, (int) settings.getFlags(context));
        settings.setVibrationPattern(context, new long[]{5, 10});
        assertArrayEquals(new long[]{5, 10}, settings.getVibrationPattern(context));
        settings.setLights(context, new int[]{1, 2, 3});
        assertArrayEquals(new int[]{1, 2, 3}, settings.getLights(context));

        // waitFor polls until disabling shows; after enabling, the flag is still off 200 ms later,
        // and this test never creates a notification channel.
        client.disableNotification(context);
        TestApp.waitFor(() -> !client.isNotificationEnabled(context));
        client.enableNotification(context);
        Thread.sleep(200);
        assertFalse(client.isNotificationEnabled(context));
    }

    @Test
    public void customLayoutIsCheckedAndStored() {
        try {
            // Passing the image view as the text view with no image view is rejected, as is
            // reusing the text view as the image view; neither call stores anything under "bad".
            client.setCustomNotificationLayout(context, "bad", R.layout.custom_notification, R.id.image, 0);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            client.setCustomNotificationLayout(context, "bad", R.layout.custom_notification, R.id.text, R.id.text);
            fail();
        } catch (RuntimeException expected) {
        }
        assertNull(NotificationPreferences.getCustomNotificationLayout(context, "bad"));
        // An image id of 0 is accepted, and the two trailing ids become the action views in order;
        // only R.id.action is marked as able to show text.
        client.setCustomNotificationLayout(context, "rich", R.layout.custom_notification, R.id.text, 0, R.id.action, R.id.image);
        NotificationsUtility.CustomLayout layout = NotificationPreferences.getCustomNotificationLayout(context, "rich");
        assertEquals(R.layout.custom_notification, layout.layoutId);
        assertArrayEquals(new int[]{R.id.action, R.id.image}, layout.actionViewIds);
        assertTrue(layout.actionSupportText[0]);
        assertFalse(layout.actionSupportText[1]);
    }
}
